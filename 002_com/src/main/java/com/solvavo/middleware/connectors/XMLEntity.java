/*
 * Parses an XML response once into a navigable token index and maps configured XPath sources onto
 * result objects: single params, which can also be copied into the session; datasets with nested
 * records and child datasets; and flat record lists. The constructor builds the VTDNav, collects
 * xmlns prefix declarations from the raw text with a regex, and declares them on the field
 * AutoPilot. evalXPath, fillParams and evalErrorDetailXPath reuse that AutoPilot and reset it
 * afterwards, while the other fill methods bind their own AutoPilots to the same navigator. When a
 * param source is a call to one of the listed XPath functions, its inner path is evaluated first,
 * and each value is substituted back as a quoted literal before the whole call is evaluated.
 * Records and datasets are grouped by an index from getParentOrder, which moves the cursor a
 * number of times taken from the source path and then restores it.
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
import com.solvavo.middleware.xml.NavException;
import com.solvavo.middleware.xml.ParseException;
import com.solvavo.middleware.xml.UnionExpr;
import com.solvavo.middleware.xml.VTDGen;
import com.solvavo.middleware.xml.VTDNav;
import com.solvavo.middleware.xml.XPathEvalException;
import com.solvavo.middleware.xml.XPathParseException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class XMLEntity {
	
	private static final Logger logger = Logger.getLogger(XMLEntity.class);
	/**
	 * Captured once when the class loads, so later changes to the logger level do not switch
	 * printLog or the expression debug line on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	/**
	 * Navigator over the parsed document; every AutoPilot in this class is bound to it, and
	 * getParentOrder pushes and pops its cursor position.
	 */
	private VTDNav vn = null;
	/**
	 * Bound in the constructor and reused by evalXPath, fillParams and evalErrorDetailXPath, each
	 * of which resets its XPath when done so the next call starts from a clean selection.
	 */
	private AutoPilot ap = null;
	/**
	 * Prefix-to-URI map built once from the raw response and declared on every AutoPilot before
	 * selectXPath, so prefixed steps can resolve.
	 */
	private Map<String, String> namespaces = null;
	/**
	 * Used both to turn the response into bytes and to decode element fragments back into strings;
	 * a null value reads back as UTF-8.
	 */
	private String responseEncoding = null;
	/**
	 * Matches a whole source of the form name(args) for the listed function names; group 4 holds
	 * the text inside the outer parentheses, e.g. "/a/b, 1, 3" for substring(/a/b, 1, 3).
	 */
	private static Pattern xPathPattern = Pattern.compile("((^(last|position|count|local-name|namespace-uri|name|string|concat|contains|substring-before|substring-after|substring|string-length|normalize-space|translate|boolean|not|true|false|lang|number))\\((.+)\\)$)");
	/**
	 * Finds prefixed namespace declarations in the raw text: group 2 is the prefix and group 3 the
	 * URI, so xmlns:s="urn:x" gives s -> urn:x; an unprefixed xmlns= has no colon and is not
	 * matched.
	 */
	private static Pattern xmlTagPattern = Pattern.compile("(xmlns:([a-zA-Z0-9-_*\\.A-Za-z0-9]+)=[\"|']([^\"|']+)[\"|'])");

	private static final String COMMA = ",";
	private static final String SESSION_CONST = "session";

	/**
	 * Parses the response bytes in the given encoding, then keeps the navigator, records the
	 * encoding and prepares the shared AutoPilot with the namespace prefixes. A parse failure
	 * becomes ConnectorException 8007 and an unknown encoding name becomes 8006; fields after the
	 * failing step stay unset.
	 */
	public XMLEntity(String response, String encoding) throws ConnectorException {
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(response.getBytes(encoding));
			vg.parse(true);
			this.setResponseEncoding(encoding);
			this.vn = vg.getNav();
			// Prefixes come from a regex scan of the raw text, not from the parser, and must be
			// declared on the AutoPilot before any prefixed XPath is selected.
			namespaces = getNamespace(response);
			ap = new AutoPilot();
			ap.bind(vn);
			populateNamespaces(ap, namespaces);
		} catch (ParseException ex) {
			MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter() + "8007" + MiddlewareValidationListener.getNDCdelimiter() + "Error parsing the XML response.", ex);
			throw new ConnectorException("XMLEntity", "8007", "Error parsing the XML response.");
		} catch (UnsupportedEncodingException ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException("XMLEntity", "8006", "Invalid XML Response "+ex.getMessage());
		}
	}
	/**
	 * Returns the text form of the first node index the expression selects, or null when nothing
	 * matches or selection or evaluation throws, in which case the error is only logged.
	 */
	public String evalXPath(String xpath) {
		try {
			ap.selectXPath(xpath);
			int i = 0;
			if((i = ap.evalXPath())== -1)
				return null;
			return vn.toString(i);
		} catch (Exception e) {
			logger.error("Unable to find xpath faultCode and faultString");
		}finally {
			ap.resetXPath();
		}
		return null;
	}
	/**
	 * Evaluates each param source against the document and adds one Param per non-blank source to
	 * result. Function-call sources are evaluated as a string, number or boolean; other sources
	 * are walked as node sets. Params whose target is session, in any case, are also stored as
	 * session attributes. An unparsable source is logged and skipped, any other evaluation failure
	 * becomes ConnectorException 8013, and a missing session for a session target becomes 6000.
	 */
	public void fillParams(Result result, ArrayList<Param> sparams, DataControllerRequest request) throws ConnectorException {

		String retValue = "";
		Param sparam = null;
		String source = null;
		String name = null;
		String srcDataType = null;
		String target = null;
		int txtIdx = 0;
		try {
			// Read once before the loop; a null session only matters for params whose target is
			// session.
			Session session = request.getSession();
				Iterator itr = sparams.iterator();
				while (itr.hasNext()) {
					sparam = (Param) itr.next();
					source = sparam.getSource();
					name = sparam.getName();
					srcDataType = sparam.getDataType();
					target = sparam.getTarget();

					// Blank sources produce no Param at all.
					if (source == null || source.trim().length() == 0) {
						continue;
					}

					try {
						try {
							ap.selectXPath(source);
						} catch (Exception e) {
							logger.error("The xpath " + source + "doesn't exist.");
							continue;
						}
						if (isDebug) logger.debug("expr string is "+ap.getExprString());
						int i = 0;
						
						
						// The parsed expression decides the route: a FuncExpr is evaluated to a
						// single scalar in one call, and anything else is iterated match by match.
						UnionExpr expr = (UnionExpr) ap.getExpr();
						if (expr.e instanceof com.solvavo.middleware.xml.FuncExpr) {
							com.solvavo.middleware.xml.FuncExpr fExpr = (com.solvavo.middleware.xml.FuncExpr) expr.e;
							if (fExpr.isString()) {
								retValue = ap.evalXPathToString();
							} else if (fExpr.isNumerical()) {
								double dd = ap.evalXPathToNumber();
								// opCode 2 results are cast to int before formatting, so 3.0 and
								// 3.7 both become "3"; other numeric functions keep the double
								// text, e.g. "3.0".
								if (fExpr.opCode == 2) {
									retValue = String.valueOf((int) dd);
								} else {
									retValue = String.valueOf(dd);
								}
							} else if (fExpr.isBoolean()) {
								retValue = String.valueOf(ap.evalXPathToBoolean());
							} 
							com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
									name, retValue, srcDataType, sparam.getFormat(), sparam.getFormatvalue());
							result.setParam(param);
						} else {
							// Each match overwrites retValue, so with several matches only the
							// last one reaches the Param, and no match leaves the empty string.
							while ((i = ap.evalXPath()) != -1) {
								// Token type 2 is read through getAttrVal using the token's text
								// as the name, and type 5 takes the token's own text; any other
								// type falls back to getText.
								if (vn.getTokenType(i) == 2) {
									retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
								} else if (vn.getTokenType(i) == 5) {
									retValue = vn.toString(i);
								} else {
									// When getText gives -1 and toElement(2) succeeds,
									// toElement(1) is called before the element fragment is read
									// and decoded with the response encoding; if toElement(2)
									// fails, the value is empty.
									txtIdx = vn.getText();
									if (txtIdx == -1) {
										if (vn.toElement(2)) {
											vn.toElement(1);
											com.solvavo.middleware.xml.ElementFragmentNs efn = vn.getElementFragmentNs();
											String resEnc = getResponseEncoding();
											retValue = new String(efn.toBytes(), resEnc);
										} else {
											retValue = "";
										}
									} else {
										retValue = vn.toString(txtIdx);
									}
								}
							} // while
							printLog(name, retValue);
							com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
									name, retValue, srcDataType, sparam.getFormat(), sparam.getFormatvalue());
							result.setParam(param);
						}
						ap.resetXPath();
					} catch (Exception ex) {
						MiddlewareUtils.maskTrace(ex.getMessage(), ex);
						throw new ConnectorException("plainxmlserviceConnector",
								"8013", "No value for expression.");
					}

					// session handling
					if (SESSION_CONST.equalsIgnoreCase(target)) {
						if (session != null) {
							session.setAttribute(name, retValue);
						} else {
							logger.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param " + name);
							throw new ConnectorException("plainxmlserviceConnector", "6000", "Session deosnt exist where as  source is mentioned as session."); 
						}
					}

					// Cleared so a param with no matches does not inherit the previous param's
					// value.
					retValue = "";
			}
		}finally {
			ap.resetXPath();
		}
	}
	/**
	 * Builds one result Dataset per node matched by each spec's source and fills its params,
	 * nested records and child datasets while that match is current. A local AutoPilot is used
	 * instead of the field because this method recurses for child datasets while its own evalXPath
	 * loop is still open. Blank sources are skipped, unparsable ones are logged and skipped, and
	 * navigation or evaluation errors are printed and rethrown unchanged.
	 */
	public ArrayList<com.solvavo.middleware.dataobject.Dataset> fillDatasets(ArrayList<Dataset> sdatasets) throws NavException,
			XPathEvalException, XPathParseException, UnsupportedEncodingException { 
		Dataset sdataset = null;
		String dsource = null;
		String id = null;
		int parentDepth = 0;
		int parentOrder = 0;
		String[] tokens = null;
		ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = new ArrayList<com.solvavo.middleware.dataobject.Dataset>();
		AutoPilot ap = new AutoPilot();
		try {
			ap.bind(vn);
			populateNamespaces(ap, namespaces);
			Iterator itr = sdatasets.iterator();
			while (itr.hasNext()) {
				sdataset = (Dataset) itr.next();
				dsource = sdataset.getSource();
				id = sdataset.getId();

				if (dsource == null || dsource.trim().length() == 0) {
					continue;
				}
				try {
					parentDepth = 0;
					// Depth is the number of parts after splitting on runs of slashes, including
					// the leading empty part of an absolute path: /a/b/c gives ["", a, b, c],
					// depth 4, and //x gives depth 2.
					tokens = dsource.split("/+");
					if (tokens != null) {
						parentDepth = tokens.length;
					}
					int i = 0;
					int j = 0;
					try {
						ap.selectXPath(dsource);
					} catch (XPathParseException e) {
						logger.error("The xpath " + dsource + "doesn't exist.");
						continue;
					}
					while ((i = ap.evalXPath()) != -1) {
						// Taken while the navigator still sits on this match, and getParentOrder
						// restores the position afterwards; the index becomes this dataset's
						// grouping key in its parent.
						parentOrder = getParentOrder(parentDepth);
						com.solvavo.middleware.dataobject.Dataset rdataset = new com.solvavo.middleware.dataobject.Dataset();
						rdataset.setId(id);
						rdataset.index = parentOrder;
						j++;
						ArrayList<Param> sparams = sdataset.getParams();
						if (sparams.size() > 0) {
							this.fillParamsForDataset(rdataset, sparams);
						}

						ArrayList<Record> sRecords = sdataset.getRecords();
						if (sRecords.size() > 0) {
							this.fillRecordsForDataset(rdataset, sRecords, vn, namespaces);
						}

						ArrayList<Dataset> datasets = sdataset.getDatasets();
						if (datasets.size() > 0) {
							// Each child spec is run through this method on its own, as a one-item
							// list, giving zero or more child datasets for the current match.
							Iterator it2 = datasets.iterator();
							while (it2.hasNext()) {
								Dataset chSDataset = (Dataset) it2.next();
								ArrayList<Dataset> chDatList = new ArrayList<Dataset>();
								chDatList.add(chSDataset);
								ArrayList<com.solvavo.middleware.dataobject.Dataset> chDatasetList = fillDatasets(chDatList);
								if (chDatasetList != null && chDatasetList.size() > 0) {
									for (com.solvavo.middleware.dataobject.Dataset chDataset : chDatasetList) {
										// Child datasets are grouped into records by the child's
										// index: the first child with a given index creates a
										// Record with that order, and later children with the same
										// index join it.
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
						if (rdataset != null) {
							datasetList.add(rdataset);
						}
					} // while
					ap.resetXPath();
				} catch (NavException e) {
					e.printStackTrace();
					throw e;
				} catch (XPathEvalException e) {
					e.printStackTrace();
					throw e;
				} catch (XPathParseException e) {
					e.printStackTrace();
					throw e;
				}
			}

		} finally {
			ap.resetXPath();
		}
		return datasetList;
	}
	/**
	 * Adds param values to rdataset, putting each match into the record whose order equals the
	 * match's parent index and creating that record on first use. ap1 iterates the matches and ap2
	 * evaluates the function form after substitution.
	 */
	private void fillParamsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset, ArrayList<Param> sparams)
			throws XPathEvalException, NavException, XPathParseException, UnsupportedEncodingException {

		AutoPilot ap2 = new AutoPilot();
		AutoPilot ap1 = new AutoPilot();
		Param sparam = null;
		String source = null;
		String name = null;
		String retValue = "";
		String xpath = null;
		ap1.bind(vn);
		populateNamespaces(ap1, namespaces);
		int parentOrder = 0;
		int parentDepth = 0;
		String[] tokens = null;

		Iterator it = sparams.iterator();
		while (it.hasNext()) {
			sparam = (Param) it.next();
			source = sparam.getSource();
			name = sparam.getName();
			int j = 0;

			// For a function source, xpath is its first argument that is not single-quoted, e.g.
			// /r/item/id for concat('ID-', /r/item/id); for a plain path it is null.
			xpath = isFunction(source);

			tokens = null;

			if (source == null || source.trim().length() == 0) {
				continue;
			}
			if (xpath == null) {
				try {
					ap1.selectXPath(source);
				} catch (XPathParseException e) {
					logger.error("The xpath " + source + "doesn't exist.");
					continue;
				}
				if (source != null) {
					tokens = source.split("/+");
				}
			} else {
				try {
					ap1.selectXPath(xpath);
				} catch (XPathParseException e) {
					logger.error("The xpath " + xpath + "doesn't exist.");
					continue;
				}
				// When a function is used, depth comes from the inner path, so the concat example
				// gives ["", r, item, id], depth 4.
				tokens = xpath.split("/+");
			}
			if (tokens != null) {
				parentDepth = tokens.length;
			}
			int i = 0;
			int txtIdx = 0;
			while ((i = ap1.evalXPath()) != -1) {
				if (vn.getTokenType(i) == 2) {
					retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
					parentOrder = getParentOrder(parentDepth);
				} else if (vn.getTokenType(i) == 5) {
					retValue = vn.toString(i);
					parentOrder = getParentOrder(parentDepth);
				} else {
					txtIdx = vn.getText();
					if (txtIdx == -1) {
						if (vn.toElement(2)) {
							vn.toElement(1);
							com.solvavo.middleware.xml.ElementFragmentNs efn = vn.getElementFragmentNs();
							String resEnc = getResponseEncoding();
							retValue = new String(efn.toBytes(), resEnc);
						} else
							retValue = "";
					} else {
						retValue = vn.toString(txtIdx);
					}
					parentOrder = getParentOrder(parentDepth);
				}

				// Each matched value is quoted and put in place of the first occurrence of the
				// inner path in source, and the rewritten call is then evaluated by the same
				// string, number and boolean rules as in fillParams: with id 42, concat('ID-',
				// /r/item/id) becomes concat('ID-', '42').
				if (xpath != null) {
					ap2.bind(vn);
					populateNamespaces(ap2, namespaces);
					int indx = source.indexOf(xpath);
					String nXpath = new StringBuffer(source).replace(indx, indx + xpath.length(), toXPathLiteral(retValue))
							.toString();
					ap2.selectXPath(nXpath);
					UnionExpr expr = (UnionExpr) ap2.getExpr();
					// If the rewritten expression is not a FuncExpr, the raw node value is kept.
					if (expr.e instanceof com.solvavo.middleware.xml.FuncExpr) {
						com.solvavo.middleware.xml.FuncExpr fExpr = (com.solvavo.middleware.xml.FuncExpr) expr.e;
						if (fExpr.isString) {
							retValue = ap2.evalXPathToString();
						} else if (fExpr.isNumerical) {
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

				// Matches with different parent indexes land in different records, and matches
				// that share a parent index share a record.
				com.solvavo.middleware.dataobject.Record record = rdataset.getRecordOrder(parentOrder);
				if (record == null) {
					record = new com.solvavo.middleware.dataobject.Record();
					record.order = parentOrder;
					rdataset.setRecord(record);
				}
				printLog(name, retValue);
				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name,
						retValue, sparam.getDataType(), sparam.getFormat(), sparam.getFormatvalue());
				record.setParam(param);
				j++;
			} // while
			ap1.resetXPath();
		}
		// Sorted by the records' natural ordering, once all params are placed.
		Collections.sort(rdataset.getRecords());
	}
	/**
	 * For each record spec, turns every match of its source into a new Record tagged with the spec
	 * id and the match's parent index, and fills its params from their own sources. It then nests
	 * that Record in the dataset record whose order equals that index, creating that record if
	 * absent, and sorts the dataset's records at the end. The vn and namespaces parameters shadow
	 * the fields of the same names.
	 */
	private void fillRecordsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset, ArrayList<Record> sRecords,
			VTDNav vn, Map<String, String> namespaces)
					throws NavException, XPathEvalException, XPathParseException, UnsupportedEncodingException {

		AutoPilot ap2 = new AutoPilot();
		AutoPilot ap1 = new AutoPilot();
		AutoPilot ap = new AutoPilot();
		Param sparam = null;
		String source = null;
		String name = null;
		String retValue = "";
		int i = 0;
		int j = 0;
		int parentDepth = 0;
		int parentOrder = 0;
		String[] tokens = null;
		String xpath = null;
		try {

			ap.bind(vn);
			populateNamespaces(ap, namespaces);

			Iterator itr = sRecords.iterator();
			while (itr.hasNext()) {
				Record sRecord = (Record) itr.next();
				String rsource = sRecord.getSource();
				String id = sRecord.getId();

				if (rsource == null || rsource.trim().length() == 0) {
					continue;
				}

				parentDepth = 0;
				tokens = rsource.split("/+");
				if (tokens != null) {
					parentDepth = tokens.length;
				}
				int idx = 0;
				int jdx = 0;
				try {

					ap.selectXPath(rsource);

				} catch (XPathParseException e) {
					logger.error("The xpath " + rsource + "doesn't exist.");
					continue;
				}


				// Every match yields a record, even when none of its params match.
				while ((idx = ap.evalXPath()) != -1) {
					parentOrder = getParentOrder(parentDepth);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					record.setID(id);
					record.index = parentOrder;
					int txtIdx = 0;

					try {
						// ap1 is bound and given the prefixes again for each match before the
						// param loop.
						ap1.bind(vn);
						populateNamespaces(ap1, namespaces);
						Iterator it = sRecord.getParams().iterator();
						while (it.hasNext()) {
							sparam = (Param) it.next();
							source = sparam.getSource();
							name = sparam.getName();

							xpath = isFunction(source);

							if (source == null || source.trim().length() == 0) {
								continue;
							}
							if (xpath == null)
								try {
									ap1.selectXPath(source);
								} catch (XPathParseException e) {
									logger.error("The xpath " + source + "doesn't exist.");
									continue;
								}
							else
								try {
									ap1.selectXPath(xpath);
								} catch (XPathParseException e) {
									logger.error("The xpath " + xpath + "doesn't exist.");
									continue;
								}
							i = 0;
							j = 0;
								// All matches of one param go into the same record, with one
								// setParam call per match.
								while ((i = ap1.evalXPath()) != -1) {
									if (vn.getTokenType(i) == 2) {
										retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
									} else if (vn.getTokenType(i) == 5) {
										retValue = vn.toString(i);
									} else {
										txtIdx = vn.getText();
										if (txtIdx == -1) {
											if (vn.toElement(2)) {
												vn.toElement(1);
												com.solvavo.middleware.xml.ElementFragmentNs efn = vn.getElementFragmentNs();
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
										String nXpath = new StringBuffer(source)
												.replace(indx, indx + xpath.length(), toXPathLiteral(retValue)).toString();
										ap2.selectXPath(nXpath);
										UnionExpr expr = (UnionExpr) ap2.getExpr();
										if (expr.e instanceof com.solvavo.middleware.xml.FuncExpr) {
											com.solvavo.middleware.xml.FuncExpr fExpr = (com.solvavo.middleware.xml.FuncExpr) expr.e;
											if (fExpr.isString) {
												retValue = ap2.evalXPathToString();
											} else if (fExpr.isNumerical) {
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
									com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
											name, retValue, sparam.getDataType(), sparam.getFormat(), sparam.getFormatvalue());
									record.setParam(param);
									j++;
								} // while
							ap1.resetXPath();
						}
						// The key is this match's parent index, so records from different specs
						// that share a parent index end up in one dataset record.
						com.solvavo.middleware.dataobject.Record recordDataset = rdataset.getRecordOrder(parentOrder);
						if (recordDataset == null) {
							recordDataset = new com.solvavo.middleware.dataobject.Record();
							recordDataset.order = parentOrder;
							rdataset.setRecord(recordDataset);
						}
						recordDataset.getRecords().add(record);
					}finally {
						ap1.resetXPath();
					}
					jdx++;
				} // while
				ap.resetXPath();
			}
		}finally {
			ap.resetXPath();
			ap1.resetXPath();
		}
		Collections.sort(rdataset.getRecords());
	}

	/**
	 * Returns a flat list with one Record per node matched by each spec's source, in match order,
	 * each filled with its params; no parent index is computed here. Blank sources are skipped,
	 * and a source that fails selection for any reason is logged and skipped.
	 */
	public ArrayList<com.solvavo.middleware.dataobject.Record> fillRecords(ArrayList<Record> records)
			throws XPathParseException, NavException, XPathEvalException, UnsupportedEncodingException {

		Record srecord = null;
		String source = null;
		String name = null;
		String retValue = "";
		String id = null;
		String rsource = null;
		int i = 0;
		int j = 0;
		ArrayList<com.solvavo.middleware.dataobject.Record> recordList = new ArrayList<com.solvavo.middleware.dataobject.Record>();
		Param sparam = null;
		String xpath = null;
		AutoPilot ap = new AutoPilot();
		AutoPilot ap1 = new AutoPilot();
		AutoPilot ap2 = new AutoPilot();
		try {
			ap.bind(vn);
			populateNamespaces(ap, namespaces);

			Iterator itr = records.iterator();
			while (itr.hasNext()) {
				srecord = (Record) itr.next();
				id = srecord.getId();
				rsource = srecord.getSource();

				if (rsource == null || rsource.trim().length() == 0)
					continue;

				int idx = 0;
				int jdx = 0;
				try {
					ap.selectXPath(rsource);

				} catch (Exception e) {
					logger.error("The xpath " + rsource + "doesn't exist.");
					continue;
				}
				while ((idx = ap.evalXPath()) != -1) {
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					record.setID(id);
					// Added before its params are filled, so the record is listed even if none of
					// its params match.
					recordList.add(record);
					int txtIdx = 0;

					try {
						ap1.bind(vn);
						populateNamespaces(ap1, namespaces);
						Iterator it = srecord.getParams().iterator();
						while (it.hasNext()) {
							sparam = (Param) it.next();
							source = sparam.getSource();
							name = sparam.getName();
							i = 0;
							j = 0;

							xpath = isFunction(source);

							if (source == null || source.trim().length() == 0) {
								continue;
							}
							if (xpath == null)
								try {
									ap1.selectXPath(source);
								} catch (XPathParseException e) {
									logger.error("The xpath " + source + "doesn't exist.");
									continue;
								}
							else
								try {
									ap1.selectXPath(xpath);
								} catch (XPathParseException e) {
									logger.error("The xpath " + xpath + "doesn't exist.");
									continue;
								}
							while ((i = ap1.evalXPath()) != -1) {
								// Reset for each match so a value never carries over from the
								// previous match.
								retValue = "";
								if (vn.getTokenType(i) == 2) {
									retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
								} else if (vn.getTokenType(i) == 5) {
									retValue = vn.toString(i);
								} else {
									txtIdx = vn.getText();

									if (txtIdx == -1) {
										if (vn.toElement(2)) {
											vn.toElement(1);
											com.solvavo.middleware.xml.ElementFragmentNs efn = vn.getElementFragmentNs();
											String resEnc = getResponseEncoding();
											retValue = new String(efn.toBytes(), resEnc);
										} else {
											retValue = "";
										}
									} else {
										retValue = vn.toString(txtIdx);
									}
								}

								// Same literal substitution and scalar evaluation as in
								// fillParamsForDataset.
								if (xpath != null) {
									ap2.bind(vn);
									populateNamespaces(ap2, namespaces);
									int indx = source.indexOf(xpath);
									String nXpath = new StringBuffer(source)
											.replace(indx, indx + xpath.length(), toXPathLiteral(retValue)).toString();
									ap2.selectXPath(nXpath);
									UnionExpr expr = (UnionExpr) ap2.getExpr();
									if (expr.e instanceof com.solvavo.middleware.xml.FuncExpr) {
										com.solvavo.middleware.xml.FuncExpr fExpr = (com.solvavo.middleware.xml.FuncExpr) expr.e;
										if (fExpr.isString) {
											retValue = ap2.evalXPathToString();
										} else if (fExpr.isNumerical) {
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
								com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
										name, retValue, sparam.getDataType(), sparam.getFormat(), sparam.getFormatvalue());
								record.setParam(param);
								j++;
							} // while
							ap1.resetXPath();
						}
					}finally {
						ap1.resetXPath();
					}
					jdx++;
				} // while
				ap.resetXPath();
			}
		} finally {
			ap.resetXPath();
		}
		return recordList;
	}

	// Quotes a value as an XPath string literal, using concat() when it holds both quote kinds.
	private static String toXPathLiteral(String value) {
		// String.valueOf turns a null value into the text null, so the result is 'null' rather
		// than an exception.
		String text = String.valueOf(value);
		if (text.indexOf('\'') == -1) {
			return "'" + text + "'";
		}
		// A value with single quotes but no double quotes, such as it's, is wrapped in double
		// quotes instead.
		if (text.indexOf('"') == -1) {
			return "\"" + text + "\"";
		}
		// Each single quote becomes its own double-quoted piece: a'b"c becomes
		// concat('a',"'",'b"c').
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Returns the navigator index reached after calling toElement(1) parentDepth-1 times from the
	 * current match; after a failed move the index of the last success is kept, and 0 is returned
	 * if none succeeds. With depth 1 it returns the current index. push and pop restore the
	 * cursor, so the caller's evalXPath loop resumes where it was.
	 */
	private int getParentOrder(int parentDepth) {
		int parentOrder = 0;
		vn.push();
		if ((parentDepth - 1) == 0) {
			parentOrder = vn.getCurrentIndex();
		} else {
			for (int idx = 0; idx < (parentDepth - 1); idx++) {
				try {
					boolean moved = vn.toElement(1);
					if (moved) {
						parentOrder = vn.getCurrentIndex();
					}

				} catch (NavException ex) {
					// A failed move is printed, and the loop goes on with the next attempt.
					ex.printStackTrace();
				}
			}
		}
		vn.pop();
		return parentOrder;
	}
	/**
	 * Scans the entire text, not just element tags, and a prefix declared twice keeps the URI of
	 * its last match, because the map holds one URI per prefix.
	 */
	private Map<String, String> getNamespace(String response) {
		Map<String, String> namespaces = new HashMap<String, String>();
		Matcher matcher = xmlTagPattern.matcher(response);
		while (matcher.find() == true) {
			String key = response.substring(matcher.start(2), matcher.end(2));
			String value = response.substring(matcher.start(3), matcher.end(3));
			namespaces.put(key, value);
		}
		return namespaces;
	}
	/**
	 * When src is a whole call to one of the listed functions, returns the first comma-separated
	 * argument, trimmed, that does not start with a single quote; otherwise returns null.
	 * substring(/a/b, 1, 3) splits into /a/b, 1 and 3 and returns /a/b, and contains('x', /a)
	 * returns /a. The split is a plain comma split, not an XPath parse.
	 */
	private String isFunction(String src) {
		String[] tokens;
		String value;
		String expr = null;
		if (src == null) {
			return null;
		}
		Matcher matcher = xPathPattern.matcher(src);
		if (matcher.matches() == true) {
			value = src.substring(matcher.start(4), matcher.end(4));
			if (value != null && value.trim().length() > 0) {
				tokens = value.split(COMMA);
				if (tokens != null) {
					for (int idx = 0; idx < tokens.length; idx++) {
						if (tokens[idx] != null && !tokens[idx].trim().startsWith("'")) {
							expr = tokens[idx].trim();
							break;
						}
					}
				}
			}
		}
		return expr;
	}

	/**
	 * Declares every prefix in the map on the given AutoPilot; with an empty map nothing is
	 * declared.
	 */
	private void populateNamespaces(AutoPilot ap, Map<String, String> namespaces) {
		for (Iterator itr = namespaces.keySet().iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			ap.declareXPathNameSpace(key, namespaces.get(key));
		}
	}
	/**
	 * Writes name:value at debug level, and names on the listener's key list have their value
	 * passed through maskString first; when debug was off at class load, nothing is logged.
	 */
	public static void printLog(String name, String retValue) {
		if (isDebug == true) {
			if(MiddlewareValidationListener.getKeyList().contains(name)) 
				logger.debug(name + ":" + MiddlewareUtils.maskString(retValue));
			else 
				logger.debug(name + ":" + retValue);
		}
	}
	/**
	 * Evaluates source on the shared AutoPilot the way fillParams does for a single param, with
	 * one difference: for an element without text, it joins the fragment reached by toElement(2)
	 * with each fragment reached by repeated toElement(4), then calls toElement(1). With several
	 * matches the last one wins, and any exception returns the value gathered so far, or null if
	 * none.
	 */
	public String evalErrorDetailXPath(String source) {
		String retValue = null;
		int i = 0;
		int txtIdx = 0;
		try {
			ap.selectXPath(source);
			UnionExpr expr = (UnionExpr) ap.getExpr();
			if (expr.e instanceof com.solvavo.middleware.xml.FuncExpr) {
				com.solvavo.middleware.xml.FuncExpr fExpr = (com.solvavo.middleware.xml.FuncExpr) expr.e;
				if (fExpr.isString) {
					retValue = ap.evalXPathToString();
				} else if (fExpr.isNumerical) {
					double dd = ap.evalXPathToNumber();
					if (fExpr.opCode == 2) {
						retValue = String.valueOf((int) dd);
					} else {
						retValue = String.valueOf(dd);
					}
				} else if (fExpr.isBoolean) {
					retValue = String.valueOf(ap.evalXPathToBoolean());
				} 
			} else {
				while ((i = ap.evalXPath()) != -1) {
					if (vn.getTokenType(i) == 2) {
						retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
					} else if (vn.getTokenType(i) == 5) {
						retValue = vn.toString(i);
					} else {
						txtIdx = vn.getText();
						if (txtIdx == -1) {
							if (vn.toElement(2)) {
								vn.toElement(1);
								com.solvavo.middleware.xml.ElementFragmentNs efn = vn.getElementFragmentNs();
								StringBuilder sb = new StringBuilder();
								String resEnc = getResponseEncoding();
								if(vn.toElement(2)) {
									efn = vn.getElementFragmentNs();
									sb.append(new String(efn.toBytes(), resEnc));

								}
								while(vn.toElement(4)){
									efn = vn.getElementFragmentNs();
									sb.append(new String(efn.toBytes(), resEnc));
								}
								vn.toElement(1);
								retValue = sb.toString();
							} else {
								retValue = "";
							}
						} else {
							retValue = vn.toString(txtIdx);
						}
					}
				}
			}
			ap.resetXPath();
		}catch(Exception ex) {
			//eat up exception
		}
		return retValue;
	}
	/**
	 * @return the responseEncoding
	 */
	public String getResponseEncoding() {
		// Defaults lazily, so the getter never returns null.
		if(responseEncoding == null) {
			responseEncoding = "UTF-8";
		}
		return responseEncoding;
	}
	/**
	 * @param responseEncoding the responseEncoding to set
	 */
	public void setResponseEncoding(String responseEncoding) {
		this.responseEncoding = responseEncoding;
	}
}
