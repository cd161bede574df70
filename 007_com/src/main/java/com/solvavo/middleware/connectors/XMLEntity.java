/*
 * Parses an XML response once into a navigator and copies values picked out by XPath sources onto
 * result objects: flat params, datasets of ordered records, and records that nest further records
 * and datasets. The constructor parses the text, collects its prefixed xmlns declarations, and
 * binds a shared AutoPilot that evalXPath, fillParams and evalErrorDetailXPath reuse. Every other
 * AutoPilot is bound to the same navigator and given the same prefixes. Recursive fill methods
 * push and pop the navigator cursor so each outer loop resumes from its own match. Values are
 * grouped into records by parentOrder, the index of an ancestor element found by climbing a number
 * of levels equal to the slash-split token count of the source path.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.xml.AutoPilot;
import com.solvavo.middleware.xml.BinaryExpr;
import com.solvavo.middleware.xml.ElementFragmentNs;
import com.solvavo.middleware.xml.Expr;
import com.solvavo.middleware.xml.FuncExpr;
import com.solvavo.middleware.xml.NavException;
import com.solvavo.middleware.xml.ParseException;
import com.solvavo.middleware.xml.UnionExpr;
import com.solvavo.middleware.xml.VTDGen;
import com.solvavo.middleware.xml.VTDNav;
import com.solvavo.middleware.xml.XPathEvalException;
import com.solvavo.middleware.xml.XPathParseException;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.MethodInvocationException;
import org.json.JSONArray;

public class XMLEntity {

	private static final Logger LOGGER = Logger.getLogger(XMLEntity.class);
	/**
	 * Captured once when the class loads, so printLog ignores later changes to the logger level.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();

	/**
	 * Matches only when the whole source is a call to one of the listed function names; group 4 is
	 * everything between the first opening parenthesis and the final closing one, e.g. "concat('Mr
	 * ', /a/name)" gives "'Mr ', /a/name".
	 */
	private static Pattern xPathPattern = Pattern
			.compile("((^(last|position|count|local-name|namespace-uri|name|string|concat|contains|substring-before|substring-after|substring|string-length|normalize-space|translate|boolean|not|true|false|lang|number))\\((.+)\\)$)");

	/**
	 * Finds prefixed declarations such as xmlns:soap="uri" anywhere in the raw text; group 2 is
	 * the prefix and group 3 the URI. An unprefixed xmlns="..." has no colon and is not matched.
	 */
	private static Pattern xmlTagPattern = Pattern.compile("(xmlns:([a-zA-Z0-9-_*\\.A-Za-z0-9]+)=[\"|']([^\"|']+)[\"|'])");
	
	private static final String COMMA = ",";

	/**
	 * Single navigator over the parsed document; all AutoPilots in this class bind to it, so
	 * moving its cursor affects every later evaluation.
	 */
	private VTDNav vn = null;
	private AutoPilot ap = null;
	
	/**
	 * Prefix-to-URI map built once from the raw response; populateNamespaces declares it on each
	 * AutoPilot before any prefixed XPath is selected.
	 */
	private Map<String, String> namespaces = null;
	
	/**
	 * Used both to encode the response before parsing and to decode serialized element fragments
	 * later, so both sides use the same charset.
	 */
	private String responseEncoding = null;
	
	/**
	 * An unknown encoding name fails in getBytes and is reported as code 8006; malformed XML fails
	 * in parse and is reported as code 8007. Both are logged through maskTrace before the
	 * ConnectorException is thrown.
	 */
	public XMLEntity(String response, String encoding) throws ConnectorException {
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(response.getBytes(encoding));
			// Parses with namespace awareness switched on, which is why prefixes must later be
			// declared on the AutoPilot for prefixed XPaths to match.
			vg.parse(true);
			setResponseEncoding(encoding);
			vn = vg.getNav();

			// Namespaces are read from the raw string, not from the parsed tree, so a prefix
			// declared twice keeps the URI of its last occurrence in the text.
			namespaces = getNamespace(response);

			ap = new AutoPilot();
			ap.bind(vn);
			// Must follow bind so the shared AutoPilot knows every collected prefix before the
			// first selectXPath call.
			populateNamespaces(ap, namespaces);
		}
		
		catch (ParseException ex) {
			MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter()+"8007"+
					MiddlewareValidationListener.getNDCdelimiter()+ "Error parsing the XML response.", ex);
			throw new ConnectorException(XMLEntity.class.getSimpleName(),
					"8007", "Error parsing the XML response.", ex);
		} catch (UnsupportedEncodingException ex) {
			// The exception message is logged here and also placed in the thrown exception's text.
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException(XMLEntity.class.getSimpleName(),
					"8006", "Invalid XML Response "+ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the navigator's string for the first node the path selects, or null when nothing
	 * matches or any exception is thrown; the error is only logged.
	 */
	public String evalXPath(String xpath) {
		try {
			ap.selectXPath(xpath);
			int i = 0;
			if ((i = ap.evalXPath()) == -1) {
				return null;
			}
			return vn.toString(i);
		} catch (Exception e) {
			LOGGER.error("Unable to find xpath faultCode and faultString",e);
			return null;
		} finally {
			// Runs on every path, including the early null return, so the shared AutoPilot starts
			// clean for the next caller.
			ap.resetXPath();
		}
	}

	/**
	 * For each source param, evaluates its XPath against the whole document with the shared
	 * AutoPilot and adds one result Param; params whose target is "session" also store retValue in
	 * the request session. An unparsable path is skipped with a warning, while an evaluation
	 * failure aborts with code 8013.
	 */
	public void fillParams(Result result, ArrayList<Param> sparams, 
			DataControllerRequest request) throws ConnectorException {

		String retValue = "";
		Param sparam = null;
		String source = null, name = null, srcDataType = null, target = null;
		Session session = null;
		try {
			session = request.getSession();
			
			for (Iterator<?> itr = sparams.iterator(); itr.hasNext();) {
				sparam = (Param) itr.next();
				source = sparam.getSource();
				name = sparam.getName();
				srcDataType = sparam.getDataType();
				target = sparam.getTarget();

				// A blank source produces no result param and no session write.
				if (source == null || source.trim().length() == 0) {
					continue;
				}

				try {
					try {
						ap.selectXPath(source);
					} catch (Exception e) {
						LOGGER.warn("The xpath " + source + "doesn't exist.");
						continue;
					}

					LOGGER.debug("expr string is " + ap.getExprString());

					Expr expr = ap.getExpr();
					// Comparison or arithmetic expressions yield one scalar; if the expression is
					// neither numeric nor boolean, retValue stays "" from the previous reset.
					if (expr instanceof BinaryExpr) {
						BinaryExpr be = (BinaryExpr) expr;
						if (be.isNumerical())
							retValue = String.valueOf(be.evalNumber(vn));
						else if (be.isBoolean())
							retValue = String.valueOf(be.evalBoolean(vn));
						// Only the copy sent to the result is formatted; the session write below
						// still uses the raw retValue.
						String origValue = retValue;
						
						// Formatting applies only when the declared data type is exactly "string";
						// e.g. format "Number" turns "1234567" into "1,234,567" in a locale that
						// groups with commas.
						if("string".equals(sparam.getDataType())){
							origValue = getFormatValue(retValue, sparam.getFormat(),sparam.getFormatvalue());
						}
						
						com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, origValue,sparam.getDataType(),
								sparam.getFormat(), sparam.getFormatvalue());
						result.setParam(param);
					} else if (expr instanceof FuncExpr) {
						FuncExpr fExpr = (FuncExpr) expr;
						if (fExpr.isString)
							retValue = ap.evalXPathToString();
						else if (fExpr.isNumerical) {
							double dd = ap.evalXPathToNumber();

							// For opCode 2 the double is cast to int, so 3.0 becomes "3" instead
							// of "3.0"; fractions are truncated, e.g. 2.7 becomes "2".
							if (fExpr.opCode == 2) {
								retValue = String.valueOf((int) dd);
							} else {
								retValue = String.valueOf(dd);
							}

						} else if (fExpr.isBoolean) {
							retValue = String.valueOf(ap.evalXPathToBoolean());
						}

						String origValue = retValue;
						
						if("string".equals(sparam.getDataType())){
							origValue = getFormatValue(retValue, sparam.getFormat(),sparam.getFormatvalue());
						}
						
						com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, origValue,sparam.getDataType(),
								sparam.getFormat(), sparam.getFormatvalue());
						result.setParam(param);
						
					} else {
						
						// Node-set paths collect every match, and the last match becomes the
						// scalar value; with no match retValue stays "".
						JSONArray array = processXPath();
						if (array.length() > 0) {
							retValue = array.getString(array.length() - 1);
						}
						printLog(name, retValue);
						com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue, srcDataType,
								sparam.getFormat(), sparam.getFormatvalue());
						// The full array is attached only when there are at least two matches and
						// the type is "collection"; a single match is kept only as the string
						// value.
						if (array.length() > 1 && "collection".equals(sparam.getDataType())) {
							param.setObjectValue(array);
						}
						result.setParam(param);
						
					}
					// Resets after a successful evaluation so the next param's selectXPath starts
					// from a fresh state.
					ap.resetXPath();
				} catch (Exception ex) {

					MiddlewareUtils.maskTrace(ex.getMessage(), ex);
					throw new ConnectorException(
							"plainxmlserviceConnector", "8013",
							"No value for expression.",ex);

				}
				// Checked after the param has been added to the result, so a missing session fails
				// with code 6000 only after that param was added.
				if ("session".equalsIgnoreCase(target)) {

					if (session != null) {
						session.setAttribute(name, retValue);
					} else {
						LOGGER.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "+name);
						throw new ConnectorException(
								"plainxmlserviceConnector",
								"6000",
								"Session deosnt exist where as  source is mentioned as session.");
					}

				}
				// Prevents a value from one param leaking into the next one when its expression
				// yields nothing.
				retValue = "";
			}// end for
		} 
		finally
		{
			// Also resets when an exception leaves the loop early.
			ap.resetXPath();
		}
	}
	
	/**
	 * Drains the currently selected XPath on the shared AutoPilot and returns one string per match
	 * in document order; the caller must have called selectXPath first.
	 */
	private JSONArray processXPath() throws XPathEvalException, NavException, UnsupportedEncodingException {
		int i;
		String value = null;
		JSONArray array = new JSONArray();
		while ((i = ap.evalXPath()) != -1) {

			// An attribute match yields its value, looked up by the attribute's name on the
			// current element; a text-node match yields the text itself.
			if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
				value = vn.toString(vn.getAttrVal(vn.toString(i)));
			} else if (vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
				value = vn.toString(i);
			}
			else {
				// For an element, its text token is used if it has one; otherwise an element with
				// children is serialized as a namespace-aware fragment, and an empty element gives
				// "".
				int txtIdx = vn.getText();
				if (txtIdx == -1) {

					// Moving to the first child only tests whether children exist; the step back
					// to the parent puts the cursor on the matched element so the fragment is the
					// whole element.
					if (vn.toElement(VTDNav.FC)) {
						vn.toElement(VTDNav.P);
						ElementFragmentNs efn = vn.getElementFragmentNs();
						String resEnc = getResponseEncoding();
						value = new String(efn.toBytes(), resEnc);
					} else {
						value = "";
					}
				} else {
					value = vn.toString(txtIdx);
				}
			}

			array.put(value);
		}
		return array;
	}
	
	/**
	 * For each dataset source, every match becomes one result Dataset whose index is the matched
	 * node's parentOrder, filled with params, records and child datasets evaluated from that
	 * match. Child datasets are attached to this dataset's record whose order equals the child's
	 * index. Blank sources are skipped, unparsable ones are skipped with a warning, and evaluation
	 * errors propagate.
	 */
	public ArrayList<com.solvavo.middleware.dataobject.Dataset> fillDatasets(ArrayList<Dataset> sdatasets) throws NavException, XPathEvalException, XPathParseException, UnsupportedEncodingException {

		Dataset sdataset = null;
		String dsource = null;
		String id = null;
		int i = 0, j = 0, parentDepth = 0, parentOrder = 0;
		String tokens[] = null;

		ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = new ArrayList<com.solvavo.middleware.dataobject.Dataset>();
		com.solvavo.middleware.dataobject.Dataset rdataset = null;

		// A local AutoPilot is used because this method recurses and is called from fillRecords;
		// using the shared one would reset the caller's selection.
		AutoPilot ap = new AutoPilot();
		try
		{

			ap.bind(vn);
			populateNamespaces(ap, namespaces);

			for (Iterator<?> itr = sdatasets.iterator(); itr.hasNext();) {
				sdataset = (Dataset) itr.next();
				dsource = sdataset.getSource();
				id = sdataset.getId();
				j = 0;
				if (dsource == null || dsource.trim().length() == 0)
					continue;

				parentDepth = 0;

				// Leading slashes give an empty first token, so "/a/b" splits into three tokens
				// and "a/b" into two; the count sets how many levels getParentOrder climbs.
				tokens = dsource.split("/+");
				if (tokens != null)
					parentDepth = tokens.length;

				try {
					try {
						ap.selectXPath(dsource);
					} catch (XPathParseException e) {
						LOGGER.warn("The xpath " + dsource + "doesn't exist.");
						continue;
					}
					i = 0;
					while ((i = ap.evalXPath()) != -1) {

						// Computed before push, but getParentOrder restores the cursor itself, so
						// the match position is unchanged either way.
						parentOrder = getParentOrder(parentDepth);
						// Saves the match position; the nested fills move the cursor, and pop puts
						// it back before the next evalXPath continues the iteration.
						vn.push();

						rdataset = new com.solvavo.middleware.dataobject.Dataset();
						rdataset.setId(id);
						rdataset.index = parentOrder;

						ArrayList<Param> sparams = sdataset.getParams();
						if (sparams.size() > 0) {
							fillParamsForDataset(rdataset, sparams);
						}

						ArrayList<Record> sRecords = sdataset.getRecords();

						if (sRecords.size() > 0) {
							fillRecordsForDataset(rdataset, sRecords, vn, namespaces);
						}


						ArrayList<Dataset> datasets = sdataset
								.getDatasets();

						if (datasets.size() > 0) {

							Iterator<?> it2 = datasets.iterator();
							while (it2.hasNext()) {
								Dataset chSDataset = (Dataset) it2.next();
								ArrayList<Dataset> chDatList =new ArrayList<Dataset>();
								chDatList.add(chSDataset);
								// Each child definition is filled on its own, so children from
								// different definitions are merged into records by index rather
								// than kept in separate lists.
								ArrayList<com.solvavo.middleware.dataobject.Dataset> chDatasetList = fillDatasets(chDatList);

								if (chDatasetList != null && chDatasetList.size() > 0) {
									for (Iterator<?> it = chDatasetList
											.iterator(); it.hasNext();) {

										com.solvavo.middleware.dataobject.Dataset chDataset = (com.solvavo.middleware.dataobject.Dataset) it.next();

										// Looks up the record with the child's index as its order,
										// creating it if needed, so all children that share a
										// parent element land in the same record.
										com.solvavo.middleware.dataobject.Record record = rdataset
												.getRecordOrder(chDataset.index);

										if (record == null) {
											record = new com.solvavo.middleware.dataobject.Record();
											record.order = chDataset.index;
											rdataset.setRecord(record);
										}

										record.setDataset(chDataset);
									}
								}
							}
						}

						// Must happen before the next evalXPath so the AutoPilot continues from
						// this match rather than from wherever the nested fills left the cursor.
						vn.pop();
						if (rdataset != null)
							datasetList.add(rdataset);
						j++;
					}

					ap.resetXPath();
				} catch (NavException e) {
					throw e;
				} catch (XPathEvalException e) {
					throw e;
				} catch (XPathParseException e) {
					throw e;
				}

			}
		}
		finally
		{
			ap.resetXPath();
		}
		return datasetList;



	}

	
	/**
	 * Adds one Param per match of each source to the record whose order equals that match's
	 * parentOrder, creating records as needed, then sorts the dataset's records. A function-style
	 * source is evaluated in two steps: its inner path is iterated first, and each value is
	 * substituted into the function and evaluated again.
	 */
	private void fillParamsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset,
			ArrayList<Param> sparams) throws XPathEvalException, NavException, XPathParseException, UnsupportedEncodingException {

		AutoPilot ap2 = new AutoPilot();
		AutoPilot ap1 = new AutoPilot();
		Param sparam = null;
		String source = null;
		String name = null;
		String retValue = "";
		ap1.bind(vn);
		populateNamespaces(ap1, namespaces);

		int i = 0, j = 0, parentDepth = 0, parentOrder = 0, indx = 0;
		String tokens[] = null;
		String xpath = null;

		for (Iterator<?> it = sparams.iterator(); it.hasNext();) {
			sparam = (Param) it.next();
			source = sparam.getSource();
			name = sparam.getName();
			// Returns the first unquoted argument inside a recognised function call, or null for a
			// plain path; e.g. "concat('Mr ', /a/name)" gives "/a/name".
			xpath = isFunction(source);
			parentOrder = 0;
			parentDepth = 0;
			tokens=null;
			if (source == null || source.trim().length() == 0) {
				continue;
			}
			j = 0;

			if (xpath == null) {
				try {
					ap1.selectXPath(source);
				} catch (XPathParseException e) {
					LOGGER.warn("The xpath " + source + "doesn't exist.");
					continue;
				}
				// For a plain path the depth comes from the source itself; for a function, from
				// the inner path alone, since the function name and quoted arguments are not
				// steps.
				if (source != null)
					tokens = source.split("/+");

			} else {
				try {
					ap1.selectXPath(xpath);
				} catch (XPathParseException e) {
					LOGGER.warn("The xpath " + xpath + "doesn't exist.");
					continue;
				}

				tokens = xpath.split("/+");

			}
			if (tokens != null)
				parentDepth = tokens.length;

			i = 0;
			j = 0;
			while ((i = ap1.evalXPath()) != -1) {

				if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
					retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
					parentOrder = getParentOrder(parentDepth);
				} else if (vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
					retValue = vn.toString(i);
					parentOrder = getParentOrder(parentDepth);
				}
				else {
					int txtIdx = vn.getText();
					if (txtIdx == -1) {

						if (vn.toElement(VTDNav.FC)) {
							vn.toElement(VTDNav.P);
							ElementFragmentNs efn = vn.getElementFragmentNs();
							String resEnc =getResponseEncoding();
							retValue = new String(efn.toBytes(), resEnc);
						} else {
							retValue = "";
						}
					} else {
						retValue = vn.toString(txtIdx);
					}
					parentOrder = getParentOrder(parentDepth);
				}

				// Second step for a function source, e.g. inner value Smith turns "concat('Mr ',
				// /a/name)" into "concat('Mr ', 'Smith')", which evaluates to "Mr Smith".
				if (xpath != null) {
					ap2.bind(vn);
					populateNamespaces(ap2, namespaces);
					
					// Replaces only the first occurrence of the inner path in the source text.
					indx = source.indexOf(xpath);
					// The value is wrapped by toXPathLiteral so quotes inside it cannot break the
					// substituted expression.
					String nXpath = (new StringBuffer(source).replace(indx,indx + xpath.length(), toXPathLiteral(retValue)))
					.toString();
					ap2.selectXPath(nXpath);

					Expr expr = ap2.getExpr();
					// The compiled expression may be a bare function or a union wrapping one; both
					// are evaluated by the function's result type, and any other shape leaves the
					// node value unchanged.
					if (expr instanceof FuncExpr) {
						FuncExpr fExpr = (FuncExpr) expr;
						if (fExpr.isString)
							retValue = ap2.evalXPathToString();
						else if (fExpr.isNumerical) {
							double dd = ap2.evalXPathToNumber();

							if (fExpr.opCode == 2) {
								retValue = String.valueOf((int) dd);
							} else {
								retValue = String.valueOf(dd);
							}

						} else if (fExpr.isBoolean) {
							retValue = String.valueOf(ap2.evalXPathToBoolean());
						}
					} else if (expr instanceof UnionExpr) {

						UnionExpr unionExpr = (UnionExpr) ap2.getExpr();
						if (unionExpr.e instanceof FuncExpr) {
							FuncExpr fExpr = (FuncExpr) unionExpr.e;

							if (fExpr.isString)
								retValue = ap2.evalXPathToString();
							else if (fExpr.isNumerical) {
								double dd = ap2.evalXPathToNumber();

								if (fExpr.opCode == 2) {
									retValue = String.valueOf((int) dd);
								} else {
									retValue = String.valueOf(dd);
								}

							} else if (fExpr.isBoolean) {
								retValue = String.valueOf(ap2.evalXPathToBoolean());
							}

						}
					}

				}

				// parentOrder was taken at the inner match, so every param whose match shares the
				// same ancestor element is added to one record.
				com.solvavo.middleware.dataobject.Record record = rdataset.getRecordOrder(parentOrder);

				if (record == null) {
					record = new com.solvavo.middleware.dataobject.Record();
					record.order = parentOrder;
					rdataset.setRecord(record);
				}

				printLog(name, retValue);
				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,
						sparam.getDataType(), sparam.getFormat(),
						sparam.getFormatvalue());
				record.setParam(param);
				j++;

			}
			ap1.resetXPath();
		}
		// Sorting uses the records' natural ordering, which puts record containers in a stable
		// order however the params were visited.
		Collections.sort(rdataset.getRecords());
	}

	
	/**
	 * For each record source, every match becomes a Record with its id and index set to
	 * parentOrder, filled with params, child records and child datasets from that match. Each
	 * record is then appended to the dataset's container record whose order equals parentOrder,
	 * created if missing, so matches under one ancestor share a container.
	 */
	private void fillRecordsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset,ArrayList<Record> sRecords, VTDNav vn,Map<String, String> namespaces) throws NavException, XPathEvalException, XPathParseException, UnsupportedEncodingException {
		
		AutoPilot ap2 = new AutoPilot();
		AutoPilot ap1 = new AutoPilot();
		AutoPilot ap = new AutoPilot();
		Param sparam = null;
		String source = null;
		String name = null;
		String retValue = "";
		int i = 0, j = 0, parentDepth = 0, parentOrder = 0, indx = 0, idx = 0, jdx = 0;
		String tokens[] = null;
		String xpath = null;
		try
		{
			ap.bind(vn);
			populateNamespaces(ap, namespaces);

			for (Iterator<?> itr = sRecords.iterator(); itr.hasNext();) {
				Record sRecord = (Record) itr.next();
				String rsource = sRecord.getSource();
				String id = sRecord.getId();
				
				jdx = 0;

				if (rsource == null || rsource.trim().length() == 0)
					continue;

				parentDepth = 0;

				tokens = rsource.split("/+");
				if (tokens != null)
					parentDepth = tokens.length;
				try {
					ap.selectXPath(rsource);
				} catch (XPathParseException e) {
					LOGGER.warn("The xpath " + rsource + "doesn't exist.");
					continue;
				}
				idx = 0;
				while ((idx = ap.evalXPath()) != -1) {

					// Taken at the record match before any param evaluation moves the cursor.
					parentOrder = getParentOrder(parentDepth);

					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					record.setID(id);
					record.index = parentOrder;

					try {

						// Bound again for every match; the same AutoPilot is reused across the
						// params of this record.
						ap1.bind(vn);
						populateNamespaces(ap1, namespaces);

						Iterator<?> it = sRecord.getParams().iterator();
						while (it.hasNext()) {
							sparam = (Param) it.next();
							source = sparam.getSource();
							name = sparam.getName();
							xpath = isFunction(source);

							if (source == null || source.trim().length() == 0) {
								continue;
							}
							if (xpath == null) {
								try {
									ap1.selectXPath(source);
								} catch (XPathParseException e) {
									LOGGER.warn("The xpath " + source + "doesn't exist."); 
									continue;
								}
							} else {
								try {
									ap1.selectXPath(xpath);
								} catch (XPathParseException e) {
									LOGGER.warn("The xpath " + xpath + "doesn't exist."); 
									continue;
								}
							}
							i = 0;
							j = 0;

							// Values are extracted as in processXPath, but each match overwrites
							// retValue and adds its own Param, so a multi-match param yields
							// several params with the same name.
							while ((i = ap1.evalXPath()) != -1) {
								if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
									retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
								} else if (vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
									retValue = vn.toString(i);
								}
								else {
									int txtIdx = vn.getText();
									if (txtIdx == -1) {

										if (vn.toElement(VTDNav.FC)) {
											vn.toElement(VTDNav.P);
											ElementFragmentNs efn = vn.getElementFragmentNs();
											String resEnc = getResponseEncoding();
											retValue = new String(efn.toBytes(), resEnc);
										} else {
											retValue = "";
										}
									} else {
										retValue = vn.toString(txtIdx);
									}

								}
								
								// Unlike fillParamsForDataset, the substituted expression is cast
								// straight to UnionExpr; only a function wrapped in the union
								// changes the value.
								if (xpath != null) {

									ap2.bind(vn);
									populateNamespaces(ap2, namespaces);

									indx = source.indexOf(xpath);

									String nXpath = (new StringBuffer(source).replace(indx, indx + xpath.length(),toXPathLiteral(retValue))).toString();

									ap2.selectXPath(nXpath);

									UnionExpr expr = (UnionExpr) ap2.getExpr();

									if (expr.e instanceof FuncExpr) {
										FuncExpr fExpr = (FuncExpr) expr.e;

										if (fExpr.isString)
											retValue = ap2.evalXPathToString();
										else if (fExpr.isNumerical) {
											double dd = ap2.evalXPathToNumber();

											if (fExpr.opCode == 2) {
												retValue = String.valueOf((int) dd);
											} else {
												retValue = String.valueOf(dd);
											}

										} else if (fExpr.isBoolean) {
											retValue = String.valueOf(ap2.evalXPathToBoolean());
										}

									}
								
								}
								printLog(name, retValue);
								com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,
										sparam.getDataType(), sparam.getFormat(),
										sparam.getFormatvalue());
								record.setParam(param);
								j++;

							}
							ap1.resetXPath();

						}
						// Children are evaluated from wherever the cursor stands after the param
						// loop.
						ArrayList<Record> childRecords = sRecord.getRecords();
						record.setRecords(fillRecords(childRecords));
						ArrayList<Dataset> childDataset = sRecord.getDatasets();
						record.setDatasets(fillDatasets(childDataset));

						// The container record groups every record that shares this parentOrder;
						// the record itself is added to its record list.
						com.solvavo.middleware.dataobject.Record recordDataset = rdataset.getRecordOrder(parentOrder);
						if (recordDataset == null) {
							recordDataset = new com.solvavo.middleware.dataobject.Record();
							recordDataset.order = parentOrder;
							rdataset.setRecord(recordDataset);
						
						}
						// Records are appended in match order within a container; only the
						// containers are sorted afterwards.
						recordDataset.getRecords().add(record);
					} finally {
						ap1.resetXPath();
					}
					jdx++;
								
				}
				ap.resetXPath();
			}
		}
		finally
		{
			ap.resetXPath();
			ap1.resetXPath();
		}

		// Sorts the container records of the dataset, not the records inside each container.
		Collections.sort(rdataset.getRecords());
		
	}


	
	/**
	 * Returns one Record per match of each record source, in match order, each holding its params
	 * plus recursively filled child records and datasets. Unlike datasets, these records carry no
	 * index and are not grouped; blank or unparsable sources are skipped and evaluation errors
	 * propagate.
	 */
	public ArrayList<com.solvavo.middleware.dataobject.Record> fillRecords(ArrayList<Record> records) throws XPathParseException, NavException, XPathEvalException, UnsupportedEncodingException {

		Record srecord = null;
		String id = null;
		String rsource = null;
		int i = 0, j = 0, idx = 0, jdx = 0;
		ArrayList<com.solvavo.middleware.dataobject.Record> recordList = new ArrayList<com.solvavo.middleware.dataobject.Record>();
		Param sparam = null;
		String source = null;
		String name = null;
		String retValue = "";
		AutoPilot ap = new AutoPilot();
		AutoPilot ap1 = new AutoPilot();
		AutoPilot ap2 = new AutoPilot();
		try
		{

			ap.bind(vn);
			populateNamespaces(ap, namespaces);
			for (Iterator<?> itr = records.iterator(); itr.hasNext();) {
				srecord = (Record) itr.next();
				id = srecord.getId();
				rsource = srecord.getSource();
				jdx = 0;
				if (rsource == null || rsource.trim().length() == 0)
					continue;
				try {
					ap.selectXPath(rsource);
				} catch (Exception e) {
					LOGGER.warn("The xpath " + rsource + "doesn't exist."); 
					continue;
				}
				idx = 0;

				while ((idx = ap.evalXPath()) != -1) {

					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					record.setID(id);
					// Added before filling, so the list order follows document order of the
					// matches.
					recordList.add(record);
					// Paired with the pop in the finally block so the cursor returns to this match
					// even when a nested fill throws, letting ap continue its iteration.
					vn.push();

					try {
						ap1.bind(vn);
						populateNamespaces(ap1, namespaces);
						Iterator<?> it = srecord.getParams().iterator();
						while (it.hasNext()) {
							sparam = (Param) it.next();
							source = sparam.getSource();
							name = sparam.getName();
							String xpath = isFunction(source);
							if (source == null || source.trim().length() == 0)
								continue;

							if (xpath == null) {
								try {
									ap1.selectXPath(source);
								} catch (XPathParseException e) {
									LOGGER.warn("The xpath " + source + "doesn't exist."); 
									continue;
								}
							} else {
								try {
									ap1.selectXPath(xpath);
								} catch (XPathParseException e) {
									LOGGER.warn("The xpath " + xpath + "doesn't exist.");
									continue;
								}
							}
							i = 0;
							j = 0;

							while ((i = ap1.evalXPath()) != -1) {
								// Cleared per match so an attribute or text lookup that sets
								// nothing does not reuse the previous value.
								retValue = "";
								if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
									retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
								} else if (vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
									retValue = vn.toString(i);
								}
								else {
									int txtIdx = vn.getText();
									if (txtIdx == -1) {

										if (vn.toElement(VTDNav.FC)) {
											vn.toElement(VTDNav.P);
											ElementFragmentNs efn = vn.getElementFragmentNs();
											String resEnc = getResponseEncoding();
											retValue = new String(efn.toBytes(), resEnc);
										} else {
											retValue = "";
										}
									} else {
										retValue = vn.toString(txtIdx);
									}
								}
								
								if (xpath != null) {

									ap2.bind(vn);
									populateNamespaces(ap2, namespaces);
									int indx = source.indexOf(xpath);

									String nXpath = (new StringBuffer(source).replace(indx, indx + xpath.length(),toXPathLiteral(retValue))).toString();

									ap2.selectXPath(nXpath);

									UnionExpr expr = (UnionExpr) ap2.getExpr();
									if (expr.e instanceof FuncExpr) {
										FuncExpr fExpr = (FuncExpr) expr.e;

										if (fExpr.isString)
											retValue = ap2.evalXPathToString();
										else if (fExpr.isNumerical) {
											double dd = ap2.evalXPathToNumber();

											if (fExpr.opCode == 2) {
												retValue = String.valueOf((int) dd);
											} else {
												retValue = String.valueOf(dd);
											}
										} else if (fExpr.isBoolean) {
											retValue = String.valueOf(ap2.evalXPathToBoolean());
										}
									}
								}
								printLog(name, retValue);
								com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,
										sparam.getDataType(), sparam.getFormat(),
										sparam.getFormatvalue());
								record.setParam(param);
								j++;

							}
							ap1.resetXPath();
						}
						ArrayList<Record> childRecords = srecord.getRecords();
						// Recursion runs with the cursor still inside this match, so child sources
						// can be relative to it.
						record.setRecords(fillRecords(childRecords));
						ArrayList<Dataset> childDataset = srecord.getDatasets();
						record.setDatasets(fillDatasets(childDataset));
					} finally {
						ap1.resetXPath();
						vn.pop();
					}
					jdx++;
				}
				ap.resetXPath();
			}
		}
		finally
		{
			ap.resetXPath();
		}
		return recordList;
	}

	/**
	 * Climbs parentDepth - 1 parent steps from the current node and returns the index of the last
	 * element reached; a failed step at the root keeps the last index. Depth 1 returns the node's
	 * own index, depth 0 or less returns 0. E.g. "/a/b/c" has four tokens, so a match on c climbs
	 * to b, then a, then stops at the root, returning a's index.
	 */
	private int getParentOrder(int parentDepth) {

		int parentOrder = 0;
		vn.push();

		// Depth 1 comes from a single-step relative path, so the matched node itself is the
		// grouping key.
		if (parentDepth - 1 == 0) {
			parentOrder = vn.getCurrentIndex();
		} else {
			for (int idx = 0; idx < parentDepth - 1; idx++) {
				boolean moved;
				try {
					moved = vn.toElement(VTDNav.P);
					
					if(moved)
						parentOrder = vn.getCurrentIndex();
				} catch (NavException ex) {
					LOGGER.error("exception occured while getting parent order",ex);
				}
			}
		}

		// Restores the cursor saved above so callers keep their match position.
		vn.pop();
		return parentOrder;
	}

	private Map<String, String> getNamespace(String response) {

		Map<String, String> namespaces = new HashMap<String, String>();
		Matcher matcher = xmlTagPattern.matcher(response);
		while (matcher.find()) {
			String key = response.substring(matcher.start(2), matcher.end(2));
			String value = response.substring(matcher.start(3), matcher.end(3));
			// A prefix that occurs again replaces the earlier URI, since the map keeps one entry
			// per prefix.
			namespaces.put(key, value);
		}
		return namespaces;

	}

	/**
	 * Returns null when src is null, is not a whole-string call to a listed function, or has only
	 * quoted arguments; splitting is on every comma, including commas inside quotes.
	 */
	private String isFunction(String src) {

		String expr = null;

		if (src == null) {
			return expr;
		}

		Matcher matcher = xPathPattern.matcher(src);

		if (matcher.matches()) {
			String value = src.substring(matcher.start(4), matcher.end(4));
				
			if (value != null && value.trim().length() > 0) {

				String[] tokens=value.split(COMMA);

				if (tokens != null) {

					for (int idx = 0; idx < tokens.length; idx++) {
						// Arguments beginning with a single quote are string literals; the first
						// that does not is returned trimmed as the inner path.
						if (tokens[idx] == null
								|| tokens[idx].trim().startsWith("'")) {
							continue;
						}
						expr = tokens[idx].trim();
						break;
					}
				}
			}
		}
		return expr;
	}

	/**
	 * Returns the value as an XPath string literal, choosing quotes that the value does not
	 * contain, or a concat() call when it contains both kinds.
	 */
	private static String toXPathLiteral(String value) {
		// E.g. Smith becomes 'Smith', and it's becomes "it's".
		if (value.indexOf('\'') < 0)
			return "'" + value + "'";
		if (value.indexOf('"') < 0)
			return "\"" + value + "\"";
		// For a'b"c each single quote becomes its own double-quoted argument, giving
		// concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Declares every collected prefix; an empty map declares none, so prefixed XPaths would fail
	 * to parse.
	 */
	private void populateNamespaces(AutoPilot ap, Map<String, String> namespaces) {
		Iterator<?> itr = namespaces.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			ap.declareXPathNameSpace(key, namespaces.get(key));
		}
	}
	
	/**
	 * Values whose name is in the validation listener's key list are passed through maskString
	 * before logging; nothing is logged unless debug was enabled at class load.
	 */
	public static void printLog(String name, String retValue){
		if(isDebug){
		if(MiddlewareValidationListener.getKeyList().contains(name)){
			 LOGGER.debug(name+":"+MiddlewareUtils.maskString(retValue));
		 }
		else{
			 LOGGER.debug(name+":"+retValue);
		 }
		}
	}
	
 /**
  * Evaluates an error-detail path with the shared AutoPilot: a function wrapped in a union gives a
  * typed scalar; anything else walks the node matches, keeping the last. Exceptions are logged and
  * whatever value was reached, possibly null, is returned.
  */
 public String evalErrorDetailXPath(String source){
	 String retValue = null;
	 try{
		 ap.selectXPath(source);
		 Object objExpr = ap.getExpr();
		 // Scalar handling mirrors fillParams, including truncation of numbers when opCode is 2.
		 if(objExpr instanceof UnionExpr){

			 UnionExpr expr = (UnionExpr) objExpr;
			 if(expr.e instanceof FuncExpr){
				 FuncExpr fExpr = (FuncExpr) expr.e;
				 if (fExpr.isString)
					 retValue = ap.evalXPathToString();
				 else if (fExpr.isNumerical) {
					 double dd = ap.evalXPathToNumber();

					 if (fExpr.opCode == 2) {
						 retValue = String.valueOf((int) dd);
					 } else {
						 retValue = String.valueOf(dd);
					 }

				 } else if (fExpr.isBoolean) {
					 retValue = String.valueOf(ap.evalXPathToBoolean());
				 }
			 }
			 else{
				// retValue is still null here, so with no matches the result stays null.
				retValue = evalErrorDetailsXPathForOtherExpr(retValue);
			 }
		 }
		 else{
			 retValue=evalErrorDetailsXPathForOtherExpr(retValue);
		 }

		 ap.resetXPath();
	 }

	 catch (MethodInvocationException e) {
		 LOGGER.error("Expection while evalErrorDetailXPath with parameter ",e);
	 } 
	 catch (XPathParseException e) {
		 LOGGER.error("Expection while evalErrorDetailXPath with parameter ",e);
	 } catch (NavException e) {
		 LOGGER.error("Expection while evalErrorDetailXPath with parameter ",e);
	 } catch (XPathEvalException e) {

		 LOGGER.error("Expection while evalErrorDetailXPath with parameter ",e);

	 } catch (Exception e) {


		 LOGGER.error("Expection while evalErrorDetailXPath with parameter ",e);
	 }
	 return retValue;
 }
 
 /**
  * Like processXPath but keeps only the last match, and for an element without text it
  * concatenates the serialized fragments of each child element in order, without the element's own
  * tags.
  */
 private String evalErrorDetailsXPathForOtherExpr(String retValue) throws XPathEvalException, NavException, UnsupportedEncodingException {
	 int i=0;
	 while((i=ap.evalXPath())!=-1)
	 {

		 if(vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
			 retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
		 } 
		 else if(vn.getTokenType(i)== VTDNav.TOKEN_CHARACTER_DATA) {
			 retValue = vn.toString(i);

		 }
		 else {
			 int txtIdx = vn.getText();
			 if(txtIdx== -1){

				 // The first move only tests for children; after returning to the parent, the next
				 // move to the first child starts the collection.
				 if(vn.toElement(VTDNav.FC)){
					 vn.toElement(VTDNav.P);
					 ElementFragmentNs efn = vn.getElementFragmentNs();
					 StringBuilder sb = new StringBuilder();

					 String resEnc = getResponseEncoding();
					 if(vn.toElement(VTDNav.FC) )
					 {
						 efn = vn.getElementFragmentNs();
						 sb.append(new String(efn.toBytes(),resEnc));
					 }

					 // Walks the following siblings of the first child, adding each one's fragment
					 // after it, in the response encoding.
					 while(vn.toElement(VTDNav.NS) )
					 {
						 efn = vn.getElementFragmentNs();
						 sb.append(new String(efn.toBytes(),resEnc));
					 }

					 retValue = sb.toString();
				 }
				 else{
					 retValue = "";
				 }
			 }
			 else{
				 retValue =vn.toString(txtIdx);
			 }

		 }
	 }

	 // Returns the argument unchanged when the selected path matches nothing.
	 return retValue;

 }
 
/**
 * Formats by format name: "Currency" and "Number" use the default locale, and "Date" parses and
 * reformats with the pattern in formatValue. Any parse failure, an unknown format, or "Date"
 * without a pattern returns the input as is.
 */
public static String getFormatValue(String value, String format,String formatValue)
{
	if("Currency".equals(format))
	{
		try
		{
	    // E.g. "12.5" becomes "$12.50" in a US locale; a non-numeric value throws and falls back
	    // to the input.
	    Double doub = Double.parseDouble(value);
		String str = NumberFormat.getCurrencyInstance().format(doub);
		return str;
		}
		catch(Exception ex)
		{
			return value;
		}
	}
	else if("Number".equals(format))
	{
		try
		{
	
		// Only whole numbers parse as long, so "12.5" is returned unchanged.
		Long lon = Long.parseLong(value);
		String str = NumberFormat.getInstance().format(lon);
		return str;
		}
		catch(Exception ex)
		{
			return value;
		}
	}
	else if("Date".equals(format))
	{
		try
		{
		// Reformatting with the same pattern normalises the text; a lenient parse may accept input
		// that does not strictly follow the pattern.
		if(formatValue!=null && formatValue.trim().length()>0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(formatValue);
			Date date = sdf.parse(value);
			String st =sdf.format(date);
			return st;
		}
		}
		catch(Exception ex)
		{
			return value;
		}
	}

	return value;
	
	
}

/**
 * Falls back to UTF-8 when no encoding was set, and stores that default so later calls return it.
 */
public String getResponseEncoding() {

	if(responseEncoding == null){
		responseEncoding = "UTF-8";
	}

	return responseEncoding;
}

public void setResponseEncoding(String responseEncoding) {

	this.responseEncoding = responseEncoding;
}


}
