/*
 * Runs one scrape request from end to end. scrapperMain builds the input tree from the service DSL
 * and the caller's post data. getUrlDataCookie then assembles POST parameters, headers, cookies
 * and the target URL, and calls each configured URL in order; the response of the last call is
 * parsed into a DOM Document. evaluateCommandTree walks the output tree and fills plain fields and
 * record lists, using DOM XPath, regular expressions on the page text, or VTD navigation over an
 * XML re-serialisation of that document. checkHiddenKeyValue then folds one hidden key/value
 * record into a JSON field, and each failure path returns a flds_only map with errmsg and opstatus
 * codes; static fields of ScrapperMain and the separator field here are shared by all calls.
 */
package com.wellato.scrapper.gc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.xml.AutoPilot;
import com.solvavo.middleware.xml.ElementFragmentNs;
import com.solvavo.middleware.xml.NavException;
import com.solvavo.middleware.xml.VTDGen;
import com.solvavo.middleware.xml.VTDNav;
import com.solvavo.middleware.xml.XPathEvalException;
import com.solvavo.middleware.xml.XPathParseException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods, so concurrent calls share nothing here except the static separator
 * field and the static settings read from ScrapperMain.
 */
public class ScrapperLogic {

	/**
	 * Marker used as a context xpath to mean "do not navigate". evaluate_context then evaluates
	 * its fields with plain XPath from the row node instead of picking entries from a node list.
	 */
	static final String context_reset_id = "{{reset}}";
	static final Logger logger = Logger.getLogger(ScrapperLogic.class);
	/**
	 * Joins the collected error messages in the founderror output. It starts as a newline, but
	 * scrapperMain overwrites it with the request's channel value, and because the field is
	 * static, that value applies to every later call.
	 */
	private static String channel_seperator_string = "\n";
	/**
	 * Matches a whole bracketed index such as [3]; group 1 holds the digits.
	 */
	private static final String reg_index_expr = "\\[(\\d+)\\]";

	/**
	 * Returns the trimmed text of one field. When expr_possible is false, startctx must be a DOM
	 * Node: the field xpath runs from it, only the first match's text is kept, and no match gives
	 * an empty string. When expr_possible is true, startctx must be the NodeList built by a
	 * context, and the xpath must be a bare index. With three nodes, [2] gives the third node's
	 * text, while [5] or any other expression gives an empty string.
	 */
	public static String evaluateField(HashMap fld, Object startctx, Boolean expr_possible) throws ScraperException {

		String result = "";
		String xpath = (String) fld.get("xpath");

		if (expr_possible == false) {
			NodeList res = null;
			try {

				res = XmlUtils.evalXPath(xpath, (Node) startctx);
			} catch (Exception e) {
				throw new ScraperException("11131", e.toString() + " problem in X-Path : " + xpath, e);
			}
			if (res != null && res.getLength() > 0) {
				result = res.item(0).getTextContent().trim();
			}
		} else {

			// Trimming comes first so that leading blanks cannot hide the opening bracket.
			xpath = xpath.trim();

			// index expression of the form [n] applied to the context node list
			if (xpath.startsWith("[")) {
				// matches() requires the whole string to be the index, so something like [1]/a
				// leaves the field empty.
				Pattern p = Pattern.compile(reg_index_expr);
				Matcher m = p.matcher(xpath);
				if (m.matches()) {

					int idx = Integer.parseInt(m.group(1));
					// The index is zero-based, as NodeList.item is, and an index beyond the list
					// leaves the result empty instead of throwing.
					if (idx < ((NodeList) startctx).getLength()) {
						result = ((NodeList) startctx).item(idx).getTextContent().trim();
					}
				}
			}

		}

		return result;
	}

	/**
	 * Evaluates a context group against one row node and returns fldname-to-value pairs, which the
	 * caller merges into the row map. A normal context xpath runs once from the row to produce a
	 * node list, and each field then picks one node from that list by its [n] index. The reset
	 * marker skips that step, so the fields run their own XPath relative to the row.
	 */
	private static HashMap evaluate_context(HashMap ctx, Object node) throws ScraperException {
		HashMap result = new HashMap();
		ArrayList fields = (ArrayList) ctx.get("fields");
		String xpath = (String) ctx.get("xpath");
		Object curcontext = null;
		Boolean expr_possible = false;

		if (xpath.equals(context_reset_id)) {
			expr_possible = false;
			curcontext = node;

		} else {
			expr_possible = true;
			try {
				curcontext = XmlUtils.evalXPath(xpath, (Node) node);
			} catch (Exception e) {
				throw new ScraperException("11131", " problem in X-Path : " + xpath, e);
			}
		}

		// Fields run in list order, so when two fields share a fldname, the later one's value is
		// kept.
		for (Object f : fields) {
			result.put(((HashMap) f).get("fldname"), evaluateField((HashMap) f, curcontext, expr_possible));
		}
		return result;
	}

	/**
	 * Builds the list for one inner record beneath a parent row node. If the inner record defines
	 * neither fields nor contexts, the list is just the trimmed text of each matched node.
	 * Otherwise each match becomes a map built the same way as an outer row, but with no further
	 * nesting.
	 */
	private static ArrayList evaluate_innerrecord(HashMap rec, Node doc) throws ScraperException {

		ArrayList result = new ArrayList();

		String xpstr = (String) rec.get("xpath");
		NodeList rowsets = null;
		try {
			rowsets = XmlUtils.evalXPath(xpstr, doc);

		} catch (Exception e) {
			throw new ScraperException("11131", " problem in X-Path :" + xpstr, e);
		}

		int rowsets_length = rowsets.getLength();

		if (rowsets_length > 0) {

			ArrayList fields = (ArrayList) rec.get("fields");
			ArrayList contexts = (ArrayList) rec.get("contexts");

			// Text-only mode. For example, an xpath matching three li nodes, with no fields, gives
			// a list of three strings.
			if (fields.size() == 0 && contexts.size() == 0) {
				for (int i = 0; i < rowsets.getLength(); i++) {
					result.add(rowsets.item(i).getTextContent().trim());
				}

			} else

			{

				for (int i = 0; i < rowsets.getLength(); i++) {
					HashMap h = new HashMap();

					for (Object f : fields) {
						String res = "";
						// Inner-record fields always use plain XPath from the matched node, never
						// index mode.
						res = evaluateField((HashMap) f, rowsets.item(i), false);
						h.put(((HashMap) f).get("fldname"), res);
					}

					for (Object c : contexts) {
						HashMap res = evaluate_context((HashMap) c, rowsets.item(i));
						h.putAll(res);
					}

					result.add(h);
				}
			}
		}
		return result;
	}

	/**
	 * Evaluates one top-level record against the whole document. Each node matched by the record
	 * xpath becomes a map holding its fields, then its context values, then, under the key
	 * innerrecord, a map from each inner record's recid to that inner record's list. fields,
	 * contexts and innerrecord must all be present in the record definition, because their sizes
	 * are read without null checks.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList evaluate_record(HashMap rec, Document doc, String htmlString) throws ScraperException {

		ArrayList result = new ArrayList();

		String xpstr = (String) rec.get("xpath");
		NodeList rowsets = null;
		try {
			rowsets = XmlUtils.evalXPath(xpstr, doc);

		} catch (Exception e) {
			throw new ScraperException("11131", " problem in X-Path : " + xpstr, e);
		}

		// No matches, or a null result, gives an empty list, and the caller stores that list under
		// the record id.
		if (rowsets == null || rowsets.getLength() <= 0) {
			return result;
		}

		ArrayList fields = (ArrayList) rec.get("fields");

		ArrayList contexts = (ArrayList) rec.get("contexts");
		ArrayList innerrecord = (ArrayList) rec.get("innerrecord");
		// A record with no fields, no contexts and no inner records also gives an empty list, even
		// when nodes match.
		if (fields.size() == 0 && contexts.size() == 0 && innerrecord.size() == 0) {

			if (rowsets != null && rowsets.getLength() > 0)
				return result;
		}

		// Rows keep document order, because the NodeList is walked by index.
		for (int i = 0; i < rowsets.getLength(); i++) {
			HashMap h = new HashMap();

			for (Object f : fields) {
				String res = evaluateField((HashMap) f, rowsets.item(i), false);
				h.put(((HashMap) f).get("fldname"), res);
			}

			for (Object c : contexts) {
				HashMap res = evaluate_context((HashMap) c, rowsets.item(i));
				// Context values are merged after plain fields, so a context key equal to a field
				// name replaces that field's value.
				h.putAll(res);
			}

			int innerrecord_size = innerrecord.size();

			if (innerrecord_size > 0) {
				ArrayList inner_rec;
				String inner_rec_name;
				// One put_data map per row collects every inner record under its recid. Putting it
				// again under innerrecord on each pass stores the same map object, so the row ends
				// up holding all of the inner records.
				HashMap put_data = new HashMap();
				for (int c = 0; c < innerrecord_size; c++) {
					inner_rec = evaluate_innerrecord((HashMap) innerrecord.get(c), rowsets.item(i));
					inner_rec_name = (String) ((HashMap) innerrecord.get(c)).get("recid");
					put_data.put(inner_rec_name, inner_rec);
					h.put("innerrecord", put_data);

				}

			}
			result.add(h);
		}
		return result;
	}

	/**
	 * Handles colparsing records. VTDParsingNew converts the record definition into a Dataset
	 * description and fills it from the navigator. The returned list has one element, which is
	 * itself the list of filled datasets.
	 */
	private static ArrayList evaluateVTDRecord(HashMap rec, VTDParsingNew vtd, VTDNav vn) throws ScraperException {

		ArrayList result = new ArrayList();
		Dataset sdataset = vtd.mainConvertHashToDataset(rec);
		ArrayList<Dataset> datasetArray = new ArrayList<Dataset>();
		datasetArray.add(sdataset);
		ArrayList<com.solvavo.middleware.dataobject.Dataset> final_rec = vtd.fillDatasets(datasetArray, vn);
		result.add(final_rec);
		return result;
	}

	/**
	 * Applies a field regex to the page text and uses capturing group 1 as the value, so the
	 * pattern needs at least one capturing group, or group(1) throws once a match is found. With
	 * repregex, group 1 of every match is joined with backticks: matches a and b give a`b.
	 * Otherwise only the first match counts, and no match gives an empty string.
	 */
	private static String evaluate_regex_for_field(String regex, String htmltext, String regexFlag) {

		StringBuffer res = new StringBuffer();

		// Matching ignores case (Unicode-aware), lets the dot span line breaks, and lets ^ and $
		// match at each line.
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(htmltext);
		String ret = "";
		if (regexFlag.equalsIgnoreCase("repregex")) {
			while (m.find())
				res.append(m.group(1)).append("`");
			ret = res.toString();
			// Cuts off the backtick appended after the last match; lastIndexOf returns -1 only
			// when nothing matched.
			int lastIndexOfDelimiter = ret.lastIndexOf("`");
			if (lastIndexOfDelimiter >= 0)
				ret = res.substring(0, lastIndexOfDelimiter);
		} else {
			if (m.find())
				ret = m.group(1);
		}
		return ret;

	}

	/**
	 * Replaces each line feed, tab, carriage return, literal &nbsp; and each run of two or more
	 * whitespace characters with one space. The alternation order matters: "a\t\tb" becomes "a b"
	 * because the run matches first, but "a\n\nb" becomes "a  b" because the first alternative
	 * consumes each line feed on its own.
	 */
	public static String replacejunkdata(String input) {

		String res = input.replaceAll("\\n|\\s{2,}|\\t|\\r|\\&nbsp;", " ");
		return res;
	}

	/**
	 * Walks the output tree and returns a map holding: flds_only (field name to string); records
	 * (record id to list); vtdparsingdataset or newvtdparsingdataset entries, each keyed by that
	 * prefix plus the record id; and founderror. The DOM is serialised and parsed again with
	 * VTDGen before anything else, so a failure there (code 11140) stops the whole evaluation even
	 * when no field uses VTD.
	 */
	private static HashMap evaluateCommandTree(HashMap tree, Document doc, String htmlString, BufferedWriter writer) throws ScraperException {

		HashMap result = new HashMap();
		String error_string = "";
		// Ensures the serialised body is written to the debug writer at most once per call, by
		// whichever VTD field or record comes first.
		boolean printBody = true;

		VTDParsingNew vtd = new VTDParsingNew();
		String xmlString = vtd.convertDoc2xml(doc);

		xmlString = xmlString.trim();
		VTDGen vg = new VTDGen();
		byte[] ba = null;
		try {
			// VTDGen reads the bytes using the declared encoding, so the declaration and getBytes
			// both use the response charset when one is set, and UTF-8 otherwise.
			if (StringUtils.isNotBlank(ScrapperMain.RES_CHARSET_ENCODING)) {
				xmlString = "<?xml version = \"1.0\" encoding=\"" + ScrapperMain.RES_CHARSET_ENCODING + "\"?>\n" + xmlString;
				ba = xmlString.getBytes(ScrapperMain.RES_CHARSET_ENCODING);
			} else {
				xmlString = "<?xml version = \"1.0\" encoding=\"UTF-8\"?>\n" + xmlString;
				ba = xmlString.getBytes("UTF-8");
			}
			vg.setDoc(ba);
			vg.parse(true);
		} catch (Exception e) {
			throw new ScraperException("11140", e.getMessage(), e);
		}

		VTDNav vn = vg.getNav();
		// flds_only must be present in the tree, and so must records further down; both are
		// iterated without null checks.
		ArrayList flds_only = (ArrayList) tree.get("flds_only");

		String res = "";
		HashMap h = new HashMap();
		String fld_only_key = "";

		// The map is stored in the result before it is filled, so entries added in the loop still
		// appear in the result.
		result.put("flds_only", h);

		for (Object f : flds_only) {

			long startTimeVTDField = System.currentTimeMillis();

			// The extras value chooses the evaluator for each field: regex and repregex read the
			// page text; colparsing and colparsingnew navigate the VTD tree; any other value runs
			// DOM XPath from the document root. extras must be present, because a null value fails
			// on trim.
			String extras = ((String) ((HashMap) f).get("extras")).trim();
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("EXTRAS :::  " + extras, writer);
				MiddlewareUtils.print(((HashMap) f).get("xpath").toString().trim(), writer);
			}
			res = "";

			if (extras.equalsIgnoreCase("regex")) {

				res = evaluate_regex_for_field(((String) ((HashMap) f).get("xpath")).trim(), htmlString, "regex");
			} else if (extras.equalsIgnoreCase("repregex")) {

				res = evaluate_regex_for_field(((String) ((HashMap) f).get("xpath")).trim(), htmlString, "repregex");

			}
			else if (extras.equalsIgnoreCase("colparsing")) {
				// The body dump shows the XML that VTD actually navigates, with the declaration
				// prepended, not the raw page.
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")	&& printBody) {
					MiddlewareUtils.print("================Printing HTML body for colparsing========================", writer);
					MiddlewareUtils.print(xmlString, writer);
					MiddlewareUtils.print("=================================End of HTML body========================", writer);
					printBody = false;
				}
				res = vtd.getVTDFieldText(vn, ((String) ((HashMap) f).get("xpath")).trim());
			}
			else if (extras.equalsIgnoreCase("colparsingnew")) {

				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")	&& printBody) {
					MiddlewareUtils.print("================Printing HTML body for colparsing========================", writer);
					MiddlewareUtils.print(xmlString, writer);
					MiddlewareUtils.print("=================================End of HTML body========================", writer);
					printBody = false;
				}

				// A failing colparsingnew field becomes an empty value plus a debug note, and the
				// request is not failed.
				try {
					res = evalParamNew(((String) ((HashMap) f).get("xpath")).trim(), vn);

				} catch (Exception e) {
					res = "";
					MiddlewareUtils.print("Error Evaluating VTD Field", writer);
				}
			}

			else {

				// Plain fields are evaluated from the Document itself, so absolute and relative
				// expressions behave the same.
				res = evaluateField((HashMap) f, doc, false);
			}
			long endTimeVTDField = System.currentTimeMillis();
			fld_only_key = (String) ((HashMap) f).get("fldname");

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("Time to parse Field :::" + fld_only_key + "  "	+ (endTimeVTDField - startTimeVTDField), writer);
			}

			// Fields whose lower-cased name starts with ScrapperMain.ERRORMSG also feed
			// founderror, but only when they are non-empty. For example, values A and B build A,
			// separator, B, separator, and the final separator is removed after the record loop.
			if ((((String) fld_only_key).toLowerCase()).startsWith(ScrapperMain.ERRORMSG)) {
				if (res != null && res.length() > 0) {
					error_string = error_string + res + channel_seperator_string;
				}
			}
			h.put(fld_only_key, res);
		}

		// Records are evaluated after all plain fields, so the error text from fields comes before
		// the error text from records.
		ArrayList records = (ArrayList) tree.get("records");

		ArrayList res1 = null;

		// A new map for records; the flds_only map already stored in the result keeps its entries.
		h = new HashMap();
		result.put("records", h);
		for (Object r : records) {

			String rcid = (String) ((HashMap) r).get("recid");

			// extras must also be non-null for records, because it is compared without a null
			// check.
			String extras = (String) ((HashMap) r).get("extras");

			long starttime = System.currentTimeMillis();

			res1 = null;
			if (extras.equalsIgnoreCase("colparsing")) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")
						&& printBody) {
					MiddlewareUtils
							.print("================Printing HTML body for colparsing========================",
									writer);
					MiddlewareUtils.print(xmlString, writer);
					MiddlewareUtils
							.print("=================================End of HTML body========================",
									writer);
					printBody = false;
				}
				res1 = evaluateVTDRecord((HashMap) r, vtd, vn);
			} else if (extras.equalsIgnoreCase("colparsingnew")) {

				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")
						&& printBody) {
					MiddlewareUtils
							.print("================Printing HTML body for colparsing========================",
									writer);
					MiddlewareUtils.print(xmlString, writer);
					MiddlewareUtils
							.print("=================================End of HTML body========================",
									writer);
					printBody = false;
				}

				try {
					// Record ids ending in hiddenkeyvalue produce plain maps, whose hiddenkey and
					// hiddenvalue pairs checkHiddenKeyValue reads later. Other colparsingnew
					// records produce a Dataset.
					if(rcid.endsWith("hiddenkeyvalue"))
					{
						res1 = evaluateVTDRecordNew((HashMap) r, vtd, vn);
					}
					else
					{
						res1 = evaluateVTDRecordNewDataset((HashMap) r, vtd, vn);
					}
				} catch (Exception e) {
					// A failure in either VTD evaluator is logged and turns into an empty record
					// list, so the request carries on.
					res1 = new ArrayList();
					logger.error(e.getMessage(), e);
				}
			}

			else {
				res1 = evaluate_record((HashMap) r, doc, htmlString);
			}

			long endtime = System.currentTimeMillis();
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("TIME TO evaluate_record :::" + rcid	+ "   " + (endtime - starttime), writer);
			}

			// For error records, only map rows are scanned. Each String or null value is appended
			// with the separator, while any other value, such as an inner-record map, is skipped.
			if (rcid.toLowerCase().startsWith(ScrapperMain.ERRORMSG)) {

				if (res1 != null && res1.size() > 0) {

					for (int i = 0; i < res1.size(); i++) {

						if (!(res1.get(i) instanceof HashMap)) {
							continue;
						}
						HashMap first_record = (HashMap) res1.get(i);
						for (Object key : first_record.keySet()) {
							Object value = first_record.get(key);
							if (value != null && !(value instanceof String)) {
								continue;
							}
							error_string = error_string + value + channel_seperator_string;
						}
					}
				}

			}

			// Non-empty colparsing results go to the top level of the result as vtdparsingdataset
			// plus the record id, and an empty result stays under records. colparsingnew follows
			// the same split, except that hiddenkeyvalue records always stay under records so that
			// checkHiddenKeyValue can find them.
			if (extras.equalsIgnoreCase("colparsing")) {
				if (res1 != null && res1.size() > 0) {
					result.put("vtdparsingdataset" + rcid, res1);
				}

				else {
					h.put(rcid, res1);
				}
			}

			else {
				
				if(extras.equalsIgnoreCase("colparsingnew") && res1 != null && res1.size() > 0)
				{
					if(rcid.endsWith("hiddenkeyvalue"))
					{
						h.put(rcid, res1);
					}
					else
					{
						result.put("newvtdparsingdataset" + rcid, res1);
					}
					
				}
				else
				{
					h.put(rcid, res1);
				}
			}

		} // for

		// Strips the trailing separator. The test uses trim, so a string made only of whitespace
		// and separators is returned unchanged.
		if (error_string.trim().length() > 0) {
			error_string = error_string.substring(0, error_string.length() - channel_seperator_string.length());
		}
		result.put("founderror", error_string);

		return result;
	}

	/**
	 * Expands a hidden JSON parameter into ordinary POST parameters. It looks for a key ending in
	 * _hiddenjson, the same shape checkHiddenKeyValue writes into flds_only; if there are several,
	 * the last one met in HashMap order is used. The key's value must be a JSON object of string
	 * pairs, and those pairs are merged into post, overwriting entries with the same name. Returns
	 * the same map it was given, and any error, JSON errors included, becomes code 11136.
	 */
	private static HashMap inputHiddenParam(HashMap post,String serviceid) throws ScraperException {

		try {
			
			Iterator<?> it = post.entrySet().iterator();
			String hiddenKey = "", key="";
			Object objectKey = null;
			while (it.hasNext()) {
				Map.Entry o = (Map.Entry) it.next();
				objectKey = o.getKey();
				if (null != objectKey) {
					key = (String) objectKey;
					if (key.endsWith("_hiddenjson")) {
						hiddenKey = key;
					}
				}
			}
			if (hiddenKey.length() > 0) {
					
				if(post.get(hiddenKey)!=null)
				{
					String hiddenjson =(String)post.get(hiddenKey);
					Gson gson = new Gson();
					Type listType = new TypeToken<HashMap<String, String>>() {
					}.getType();
					HashMap obj = gson.fromJson(hiddenjson, listType);
					post.putAll(obj);
				}
				// The key is removed even when its value is null, so it never reaches the request
				// as a parameter.
				post.remove(hiddenKey);
				

			}
				
			return post;
		} catch (Exception e) {
			throw new ScraperException("11136", e.getMessage(), e);
		}
	}

	/**
	 * Combines the header entries whose keys end in _cookie into one Cookie header, concatenating
	 * their values with nothing in between, in map order. For example, x=1; and y=2 can give
	 * x=1;y=2. Entries with null values are dropped with a warning. Keys are collected first and
	 * removed after the loop, because removing them while iterating keySet would throw
	 * ConcurrentModificationException.
	 */
	private static HashMap inputCookieParam(HashMap header,String serviceid, BufferedWriter writeruniq) throws ScraperException {

		try {
			String cookie = "";
			ArrayList putheaderkey = new ArrayList();
			for (Object key : header.keySet()) {
				if (null != key) {
					Object header_value = header.get(key);
					if (null == header_value) {
						logger.warn("Header value for " + key + " coming null");
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Header value for " + key + " coming null", writeruniq);
						}
						putheaderkey.add(key);
						continue;
					}
					if (((String) key).endsWith("_cookie")) {
						cookie += (String) header_value;
						putheaderkey.add(key);
					}
				}
			}
			// remove all cookie keys and keys with null values
			for (Object l : putheaderkey)
				header.remove(l);

			// No Cookie header is added when no cookie value was found. The same map is returned,
			// changed in place.
			if (!cookie.equals(""))
				header.put("Cookie", cookie);
			
			return header;
		} catch (Exception e) {
			throw new ScraperException("11137", e.getMessage(), e);
		}
	}

	/**
	 * Builds the request from the input tree and postdata, then calls every URL in urllist in
	 * order. Returns the last call's output list: element 0 is the body, 1 the cookie string, 2
	 * the final URL, and scrapperMain reads 3 as the HTTP status. A file entry instead loads a
	 * local scraper file and returns it with an empty cookie and an empty URL. Repeat parameters
	 * are removed from postdata along the way.
	 */
	static ArrayList getUrlDataCookie(HashMap inputdata, HashMap postdata, String serviceid, String appid, String apiVersion, String postparamstr,
			String nativeapppath, String logfolderpath, Map tMap, Integer socketTimeOut, BufferedWriter writeruniq) throws ScraperException {

		ArrayList output = new ArrayList();
		long startTime = 0L;
		long endTime = 0L;

		if (inputdata.containsKey("file")) {
			String fileName = inputdata.get("file").toString();
			// The file branch skips all parameter, header and URL handling, so none of their
			// checks apply.
			output.add(ScrapperMain.loadScraperFile(appid,apiVersion,nativeapppath,fileName));
			output.add("");
			output.add("");
			return output;
		}

		ArrayList urllist = (ArrayList) inputdata.get("urllist");
		ArrayList paramlist = (ArrayList) inputdata.get("paramkey");
		ArrayList headerlist = (ArrayList) inputdata.get("headerkey");
		ArrayList urlparamlist = (ArrayList) inputdata.get("repurlparamkey");
		ArrayList propkeyname = (ArrayList) inputdata.get("propkeyname");
		ArrayList repeatedArrayFormation = null;
		HashMap repeatedParamForUrlConnection = null;

		// Repeated POST parameters take one of two shapes, depending on the global connection
		// library. urlconnection keeps the raw comma-separated string for each key. httpclient
		// splits it into one name/value pair per trimmed value, so ids=1, 2 gives ids=1 and ids=2.
		// A repeat key that postdata lacks fails with 11117.
		if (inputdata.containsKey("repeatpostparamkey")) {
			if (ScrapperMain.connectionLibrary.equals("urlconnection")) {
				repeatedParamForUrlConnection = new HashMap();
				ArrayList repeatpostparamlist = (ArrayList) inputdata.get("repeatpostparamkey");
				for (int i = 0; i < repeatpostparamlist.size(); i++) {
					String repeatKey = (String) repeatpostparamlist.get(i);
					if (!postdata.containsKey(repeatKey))
						throw new ScraperException("11117", "Pass comma seperated values for repeatpostparam " + repeatKey);

					String repeatValue = (String) postdata.get(repeatKey);
					repeatedParamForUrlConnection.put(repeatKey, repeatValue);
					// Removing the key keeps the repeated values from also being sent as a single
					// ordinary parameter.
					postdata.remove(repeatKey);

				}

			}
			else{
		
			repeatedArrayFormation = new ArrayList();
			ArrayList repeatpostparamlist = (ArrayList) inputdata.get("repeatpostparamkey");
			for (int i = 0; i < repeatpostparamlist.size(); i++) {
				String repeatKey = (String) repeatpostparamlist.get(i);
				if (!postdata.containsKey(repeatKey))
					throw new ScraperException("11117", "Pass comma seperated values for repeatpostparam " + repeatKey);

				String repeatValue = (String) postdata.get(repeatKey);
				String[] repeatPostParamArray = repeatValue.split(",");
				int repeatPostParamArraylength = repeatPostParamArray.length;
				for (int j = 0; j < repeatPostParamArraylength; j++) {
					String str = repeatPostParamArray[j].trim();
					repeatedArrayFormation.add(new BasicNameValuePair(repeatKey, str));
				}
				postdata.remove(repeatKey);

			}
		}
			
	}
		HashMap post = new HashMap();
		// Each paramkey entry is either one name, used both in postdata and in the request, or
		// source`target. For example, user`j_username posts postdata's user value as j_username. A
		// missing source key fails with 11118.
		for (int j = 0; j < paramlist.size(); j++) {
			String k = (String) paramlist.get(j);
			String[] kSplit = k.split("`");
			// If not separated by ` then length will be 1 and key will be
			// same
			if (kSplit.length == 1) {
				if (postdata.containsKey(k)) {
					post.put(k, postdata.get(k));
				} else {
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						MiddlewareUtils.print("Post Param key not found:::" + k, writeruniq);
					}
					throw new ScraperException("11118", "Param key " + k + " not found");
				}
			
			} else {
				// If separated by ` then length will be more than 1.
				if (!postdata.containsKey(kSplit[0])) {
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						MiddlewareUtils.print("Post Param key not found:::" + kSplit[0], writeruniq);
					}
					throw new ScraperException("11118", "Param key " + kSplit[0] + " not found in postdata");
				}

				// kSplit[0] is the key in postdata, kSplit[1] the name of
				// the POST param
				post.put(kSplit[1], postdata.get(kSplit[0]));
			}

		}

		// postparamstr names a postdata entry that must exist and holds extra parameters as
		// comma-separated pairs. Each pair is split by the configured delimiter (a regular
		// expression, colon by default), so a:1, b yields a=1 and b with an empty value. A pair
		// that splits into more than two pieces adds nothing.
		if (postparamstr.trim().length() > 0) {

			String dynamicStr = (String) postdata.get(postparamstr);
			String[] splitter = dynamicStr.split(",");
			String delimiter = ScrapperMain.DYNAMIC_POSTPARAM_DELIMITER;
			if (delimiter.trim().length() == 0)
				delimiter = ":";
			MiddlewareUtils.print("Dynamic postparamstr delimiter " + delimiter, writeruniq);
			for (int i = 0; i < splitter.length; i++) {
				String[] keyvalue = splitter[i].trim().split(delimiter);
				if (keyvalue.length == 1) {
					String key = keyvalue[0].trim();
					String value = "";
					post.put(key, value);
				}
				if (keyvalue.length == 2) {
					String key = keyvalue[0].trim();
					String value = keyvalue[1].trim();
					post.put(key, value);

				}

			}

		}
		
		// The hidden JSON is expanded first and optionalpostparam is merged afterwards, so
		// optional values win over both. optionalpostparam must be present in the input tree.
		HashMap newpost = new HashMap();
		newpost = inputHiddenParam(post,serviceid);
		newpost.putAll((HashMap) inputdata.get("optionalpostparam"));
	
		// Capture header list from header data- same process as
		// for the parameters
		HashMap headers = new HashMap();
		// Every header key must be present in postdata; the first one that is absent fails with
		// 11118.
		for (int j = 0; j < headerlist.size(); j++) {
			String k = (String) headerlist.get(j);
			if (postdata.containsKey(k)) {
				headers.put(k, postdata.get(k));
			} else {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					MiddlewareUtils.print("Header key " + k + " not found", writeruniq);
				}
				throw new ScraperException("11118", "Header key " + k + " not found in postdata");
			}

		}

		HashMap newheaders = new HashMap();
		// Cookie folding runs before optionalheaderparam is merged, so an optional Cookie or other
		// header replaces the folded value.
		newheaders = inputCookieParam(headers,serviceid,writeruniq);
		newheaders.putAll((HashMap) inputdata.get("optionalheaderparam"));

		if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
			MiddlewareUtils.print("User-Agent Boolean value " + ScrapperMain.USERAGENT, writeruniq);
		}
		// When ScrapperMain.USERAGENT is false, a fixed User-Agent always replaces any supplied
		// one; when it is true, that value is only filled in if the header is absent or blank.
		if (!ScrapperMain.USERAGENT) {
			newheaders.put("User-Agent",
					"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_5; en-us) AppleWebKit/525.27.1 (KHTML, like Gecko) Version/3.2.1 Safari/525.27.1");
		} else if (!newheaders.containsKey("User-Agent")
				|| newheaders.get("User-Agent") == null
				|| newheaders.get("User-Agent").toString().trim().length() == 0) {
			newheaders.put("User-Agent",
					"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_5; en-us) AppleWebKit/525.27.1 (KHTML, like Gecko) Version/3.2.1 Safari/525.27.1");
		}

		if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
			MiddlewareUtils.print("Headers ::: " + newheaders, writeruniq);
		}
		
		// This check runs after parameters and headers are built, so their errors are reported
		// first.
		if (urllist == null || urllist.size() <= 0) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("post param should be 0", writeruniq);
			}
			throw new ScraperException("11119", "pass atleast one url in dsl file");
		}

		// URLs run strictly in list order, and each call replaces output. newheaders is emptied
		// after every GET or POST, and newpost after every POST, so a later URL in the list sends
		// only what is left in them.
		for (int i = 0; i < urllist.size(); i++) {
			HashMap u1 = (HashMap) urllist.get(i);
			String calltype = (String) u1.get("calltype");
			String javascrenbl = (String) u1.get("javascriptswitch");
			String targetURL = (String) u1.get("url");
			String conLib = "";
			if (u1.containsKey("conlib")) {
				conLib = (String) u1.get("conlib");
			}
			boolean isEncodingReq = false;
			if (u1.containsKey("encode")) {
				String value = (String) u1.get("encode");
				if (value.equalsIgnoreCase("encode")) {
					isEncodingReq = true;
				}
			}
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("isEncodingReq ::: " + isEncodingReq,writeruniq);
			}
			// Each propkeyname that occurs literally in the URL is replaced by its value from the
			// app's properties file; for example, key HOST in a URL containing HOST becomes the
			// HOST property. The file is loaded again for each URL. A blank or absent file fails
			// with 11110, and a key the file lacks fails with 11107.
			if (propkeyname != null && propkeyname.size() > 0) {
				String propFileName = appid + ".properties";
				String propFileContent = ScrapperMain.loadScraperFile(appid,apiVersion,nativeapppath,propFileName);
				if (StringUtils.isNotBlank(propFileContent)) {
					Properties scraperProps = new Properties();
					try {
						scraperProps.load(new StringReader(propFileContent));
					} catch (IOException e) {
						throw new ScraperException("11110", e.getMessage(), e);
					}
					for (int j = 0; j < propkeyname.size(); j++) {
						String propkey = ((String) propkeyname.get(j)).trim();
						if (targetURL != null && targetURL.contains(propkey)) {
							String propvalue = scraperProps.getProperty(propkey);
							if (propvalue != null) {
								targetURL = targetURL.replace(propkey,propvalue);
							} else {
								throw new ScraperException("11107", propkey+ "   key value pair not find in "+ appid+ ".properties");
							}
						}

					}
				} else {
					throw new ScraperException("11110", propFileName+ " file not found");
				}
			}
			// Substitution happens after properties, so a property value can itself contain a
			// repurlparamkey placeholder.
			targetURL = replaceDynamicParamsInURL(targetURL, postdata,urlparamlist, newpost,writeruniq);
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("targetURL :::::" + targetURL,writeruniq);
			}
			// Encoding errors are only logged, and the unencoded URL is then used.
			if (isEncodingReq) {
				try {
					targetURL = urlencoder(targetURL);
				} catch (Exception e) {
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")|| ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
						MiddlewareUtils.print("problem with target URL:::::"+ targetURL+ "   Exception is :"
								+ e.getMessage(),writeruniq);
					}
				}
			}
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.print("targetURL after Encoding:::::"+ targetURL,writeruniq);
			}
			if (calltype.equalsIgnoreCase("get")) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					MiddlewareUtils.print("Enter Inside GET",writeruniq);
				}
				// Clears the previous URL's output before the call, so a failed or empty call
				// cannot leave stale data behind.
				output.clear();
				startTime = System.currentTimeMillis();
				
				// the url level connection library overrides the global one
				if (!conLib.equalsIgnoreCase("")) {
					if (conLib.equals("urlconnection")) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside urlconnection",writeruniq);
						}
						output = UrlUtil.urlConnGetMethod(targetURL,newheaders, javascrenbl, socketTimeOut,writeruniq);
					} else {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside httpclient",writeruniq);
						}
						output = UrlUtil.httpClientGet(targetURL, newheaders,javascrenbl, socketTimeOut,writeruniq);
					}
				} else {
					if (ScrapperMain.connectionLibrary.equals("urlconnection")) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside urlconnection",writeruniq);
						}
						output = UrlUtil.urlConnGetMethod(targetURL,newheaders, javascrenbl, socketTimeOut,writeruniq);
					} else {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside httpclient",writeruniq);
						}
						output = UrlUtil.httpClientGet(targetURL, newheaders,javascrenbl, socketTimeOut,writeruniq);

					}
				}
				endTime = System.currentTimeMillis();
				// tMap keeps only the latest call's download time, in milliseconds, stored as a
				// string.
				if (tMap != null) {
					tMap.put("serviceExecTime", (endTime - startTime) + "");
				}

				// In debug mode, the body is written to serviceid_url_i.html in the log folder
				// when one is given. Any failure while dumping fails the request with code 11142.
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					try {
						if (logfolderpath != null) {
							OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logfolderpath+ File.separator + serviceid + "_url_"+ i + ".html"), "UTF-8");
							BufferedWriter writer = new BufferedWriter(out);
							MiddlewareUtils.print(output.get(0).toString(),writer);
							writer.close();
						}
						MiddlewareUtils.print("Cookies ::: _url_" + i + "    >>>  "+ output.get(1).toString(),writeruniq);
						MiddlewareUtils.print("TargerUrl output ---->>>>"+ output.get(2),writeruniq);
						MiddlewareUtils.print("TIME DOWNLOAD >>   "+ (endTime - startTime),writeruniq);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						throw new ScraperException("11142", e.getMessage(), e);
					}
				}
				// Headers apply to this call only.
				newheaders.clear();
			} else if (calltype.equals("post")) {

				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					MiddlewareUtils.print("Enter Inside POST",writeruniq);
					MiddlewareUtils.printMap("POST PARAM :::  ", newpost,writeruniq);
				}

				output.clear();
				startTime = System.currentTimeMillis();
				if (!conLib.equalsIgnoreCase("")) {
					if (conLib.equals("urlconnection")) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside urlconnection",writeruniq);
						}
						output = UrlUtil.urlConnPostMethod(targetURL, newpost,
								newheaders, javascrenbl,repeatedParamForUrlConnection, socketTimeOut,writeruniq);
					} else {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside httpclient",writeruniq);
						}
						output = UrlUtil.httpClientPost(targetURL, newpost,
								newheaders, javascrenbl,repeatedArrayFormation, socketTimeOut,writeruniq);
					}
				} else {
					if (ScrapperMain.connectionLibrary.equals("urlconnection")) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside urlconnection",writeruniq);
						}
						output = UrlUtil.urlConnPostMethod(targetURL, newpost,
								newheaders, javascrenbl,repeatedParamForUrlConnection, socketTimeOut,writeruniq);
					} else {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							MiddlewareUtils.print("Enter Inside httpclient",writeruniq);
						}
						output = UrlUtil.httpClientPost(targetURL, newpost,
								newheaders, javascrenbl,repeatedArrayFormation, socketTimeOut,writeruniq);

					}
				}
				endTime = System.currentTimeMillis();
				if (tMap != null) {
					tMap.put("serviceExecTime", (endTime - startTime) + "");
				}
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					try {
						// Writes the POST body to the same per-index file name as the GET branch;
						// a failure here is also reported as 11142.
						OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logfolderpath+ File.separator + serviceid + "_url_"+ i + ".html"), "UTF-8");
						BufferedWriter writer = new BufferedWriter(out);
						MiddlewareUtils.print(output.get(0).toString(),writer);
						MiddlewareUtils.print("Cookies ::: _url_" + i + "    >>>  "+ output.get(1).toString(),writeruniq);
						MiddlewareUtils.print("TargerUrl output ---->>>>"+ output.get(2),writeruniq);
						MiddlewareUtils.print("TIME DOWNLOAD >>   "+ (endTime - startTime),writeruniq);
						writer.close();
					} catch (Exception e) {
						throw new ScraperException("11142", e.getMessage(), e);
					}

				}
				
				// Both maps are emptied, so a following URL sends neither these headers nor these
				// parameters.
				newheaders.clear();
				newpost.clear();
			}
		}
		return output;
	}

	/**
	 * Replaces every literal occurrence of each repurlparamkey in the URL with its postdata value,
	 * and drops that key from newpost so it is not also sent as a POST parameter. For example, key
	 * ACC in a path .../ACC, with postdata ACC=42, gives .../42. Keys that do not occur in the URL
	 * are ignored; a key that occurs but has no postdata value fails with 11118. urlparamlist must
	 * be non-null.
	 */
	public static String replaceDynamicParamsInURL(String targetURL,HashMap postdata, ArrayList urlparamlist, HashMap newpost,BufferedWriter writer) throws ScraperException {
		for (int j = 0; j < urlparamlist.size(); j++) {
			String replKey = ((String) urlparamlist.get(j)).trim();

			if (targetURL != null && targetURL.contains(replKey)) {
				String postdataParam = (String) postdata.get(replKey);
				if (postdataParam != null) {
					targetURL = targetURL.replace(replKey, postdataParam);
					newpost.remove(replKey);
				} else {
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						MiddlewareUtils.print("repurlparam key " + replKey + " not found",writer);
					}
					throw new ScraperException("11118", "repurlparam key "
							+ replKey + " not found in postdata");

				}

			}

		}

		return targetURL;

	}

	/**
	 * URL-encodes each query value as UTF-8 form data, leaving the base URL and the parameter
	 * names as they are. For example, ?q=a b&x becomes ?q=a+b&x, and a parameter without = keeps
	 * its text as is. A URL without ? is returned unchanged.
	 */
	private static String urlencoder(String url)
			throws UnsupportedEncodingException {
		String tempUrl = "";
		if (url != null && url.contains("?")) {
			String[] parts = url.split("\\?");
			String[] input = parts[1].split("&");
			for (int i = 0; i < input.length; i++) {
				// The limit of 2 keeps any further = inside the value, so it is encoded along with
				// it.
				String[] keyvalue = input[i].split("=", 2);
				if (keyvalue.length == 1) {
					tempUrl = tempUrl + keyvalue[0] + "&";
				} else {
					tempUrl = tempUrl
							+ keyvalue[0]
							+ "="
							+ URLEncoder.encode(keyvalue[1],
									"UTF-8") + "&";
				}

			}
			// Removes the & appended after the last parameter.
			url = parts[0] + "?"
					+ tempUrl.substring(0, tempUrl.length() - 1);
			return url;
		}

		return url;

	}

	/**
	 * Turns the first records entry whose key ends in hiddenkeyvalue into a JSON object string in
	 * flds_only, then removes that entry from records. Each row maps hiddenkey to hiddenvalue;
	 * rows with a blank key are skipped, and a repeated key joins its values with backticks, so
	 * rows (t,1) and (t,2) give {"t":"1`2"}. The field is named serviceid_hiddenjson when the
	 * record id begins with the suffix; otherwise it is the id's prefix plus hiddenjson, so
	 * login_hiddenkeyvalue becomes login_hiddenjson.
	 */
	private static HashMap checkHiddenKeyValue(HashMap input, String serviceid) throws ScraperException {

		HashMap finaljson = new HashMap();
		HashSet jsonrecords = new HashSet();
		Gson gson = new Gson();
		int hidden_index;
		String hidden_serviceid = "";

		int i;
		HashMap f;

		try {
			Iterator<?> it = ((HashMap) ((HashMap) input.get("records"))).entrySet().iterator();
			Object objectKey = null;
			String key = "";
			while (it.hasNext()) {
				Map.Entry o = (Map.Entry) it.next();
				objectKey = o.getKey();
				if (null != objectKey) {
					key = (String) objectKey;

					if (key.endsWith("hiddenkeyvalue"))
					{

						ArrayList keyvalue = (ArrayList) ((HashMap) ((HashMap) input.get("records"))).get(key);
						if (keyvalue != null && keyvalue.size() > 0) {

							for (i = 0; i < keyvalue.size(); i++) {
								f = (HashMap) keyvalue.get(i);
								// Each row must be a map with a non-null hiddenkey; otherwise the
								// cast or trim throws, which is reported as 11134.
								if (((String) f.get("hiddenkey")).trim().length() != 0) {
									if (!finaljson.containsKey(f.get("hiddenkey"))) {
										finaljson.put(f.get("hiddenkey"), f.get("hiddenvalue"));
									} else {
										String temp = "";
										temp = (String) finaljson.get(f.get("hiddenkey"));
										temp = temp + "`" + f.get("hiddenvalue");
										finaljson.put(f.get("hiddenkey"), temp);
									}
								}

							}
						}
						jsonrecords.add(key);
						gson = new Gson();
						hidden_serviceid = gson.toJson(finaljson);
						hidden_index = key.indexOf("hiddenkeyvalue");
						if (hidden_index == 0) {
							((HashMap) input.get("flds_only")).put(serviceid+ "_hiddenjson", hidden_serviceid);
						} else {
							((HashMap) input.get("flds_only")).put(key.substring(0, hidden_index)+ "hiddenjson", hidden_serviceid);
						}
						((HashMap) ((HashMap) input.get("records"))).remove(key);
						// The break is required: the entry was just removed through the map, which
						// would make the iterator throw on its next step. As a result, only one
						// such record is handled per response.
						break;
					}
				}
			}
			return input;
		} catch (Exception e) {
			throw new ScraperException("11134", e.getMessage(), e);
		}
	}

	/**
	 * Entry point for one service call. serviceIDAppID supplies the writer, ids, paths, timeout,
	 * channel separator and proxy switch, while postdata holds the request values and is emptied
	 * once the download succeeds. A download error returns only errmsg and opstatus. An HTML parse
	 * error returns opstatus 11130 and, for URL requests, the httpStatusCode. Success adds the
	 * cookie field when configured, serviceid_url, opstatus 0 and, for URL requests, the
	 * httpStatusCode.
	 */
	public static HashMap scrapperMain(HashMap serviceIDAppID, HashMap postdata, HashMap tMap, ServiceDSL serviceDSL) throws ScraperException {

		String serviceid = "";
		String nativeapppath = "";
		String logfolderpath = "";
		String appid = "";
		String httpStatusCode = "-1";
		// Stays true only when the input tree has a file entry; it decides whether fileContent
		// holds a status code.
		boolean isFile = true;
		Document doc = null;
		HashMap output = new HashMap();
		BufferedWriter writer = null;
		String htmlString = "";
		boolean normalSpace = false;
		long startTime = 0L;
		long endTime = 0L;

		ArrayList fileContent = null;

		/************************************
		 * BEGIN DOWNLOADING THE HTML ***********************************
		 ****************/

		try {

			// Initialisations

			writer = (BufferedWriter) serviceIDAppID.get("bufferedwriter");
			serviceid = (String) serviceIDAppID.get("serviceid");
			nativeapppath = (String) serviceIDAppID.get("nativeapppath");
			logfolderpath = (String) serviceIDAppID.get("logfolderpath");
			appid = (String) serviceIDAppID.get("appid");
			Integer socketTimeOut = (Integer)serviceIDAppID.get("sockettimeout");
			// Sets the shared static separator that evaluateCommandTree uses for this call and for
			// any call after it.
			channel_seperator_string = (String) serviceIDAppID.get("channel");

			ServiceDSL serviceDslObj = serviceDSL;
			String inputDSLLogic = serviceDslObj
					.getInputString();

			serviceDslObj.setInputTree(inputDSLLogic, postdata, writer);
			HashMap inputTreeHash = serviceDslObj.getInputTree();

			// Only the first URL entry is checked for normalspace, and that setting applies to the
			// whole response. urllist must have at least one entry here, because its first element
			// is read before getUrlDataCookie makes its own check.
			if (!inputTreeHash.containsKey("file")) {
				ArrayList urlList = (ArrayList) inputTreeHash.get("urllist");
				HashMap url = (HashMap) urlList.get(0);
				if (url.containsKey("normalspace"))
					normalSpace = true;
				isFile = false;
			}

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				MiddlewareUtils.printMap("POSTDATA FROM MIDDLEWARE  ::::   ",postdata,writer);
				MiddlewareUtils.print("INPUT DSL FILE TREE   " + inputTreeHash,writer);
			}

			String isNtlm = (String)postdata.get(ScrapperMain.RQ_IS_NTLM);
			// NTLM mode, user and password hold for this request only, not for the requests after it.
			ScrapperMain.NT_MODE = "";
			ScrapperMain.NT_USER = "";
			ScrapperMain.NT_PASS = "";

			if("true".equals(isNtlm)){

				String nt_domain = (String)postdata.get("ntlm_domain");
				String nt_host = (String)postdata.get("ntlm_host");
				String nt_user = (String)postdata.get("ntlm_user");
				String nt_pass = (String)postdata.get("ntlm_pass");

				ScrapperMain.NT_MODE = "ntlm";
				if(nt_domain != null )
					ScrapperMain.NT_DOMAIN = nt_domain ;
				if(nt_host != null )
					ScrapperMain.NT_HOST = nt_host ;
				if(nt_user != null )
					ScrapperMain.NT_USER = nt_user ;
				if(nt_pass != null )
					ScrapperMain.NT_PASS = nt_pass ;

				UrlUtil.populateConfigMap();


				// The NTLM values are removed from postdata after use, so the parameter and header
				// steps no longer see them.
				postdata.remove(ScrapperMain.RQ_IS_NTLM);
				postdata.remove("ntlm_domain");
				postdata.remove("ntlm_host");
				postdata.remove("ntlm_user");
				postdata.remove("ntlm_pass");

				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					MiddlewareUtils.printMap("AFTER REMOVING THE NTLM DETAILS IN POSTDATA FROM MIDDLEWARE  ::::   ",postdata,writer);
				}
			}
			
			// The config map is passed on every call and is empty when ignorehttpproxy is blank.
			Map<String, String> map = new HashMap<String, String>();
			String ignorehttpProxy = (String)serviceIDAppID.get("ignorehttpproxy");
			if(StringUtils.isNotBlank(ignorehttpProxy))
				map.put("ignorehttpproxy", (String) serviceIDAppID.get("ignorehttpproxy"));
			UrlUtil.populateConfigMap(map);


			String postparamstr = (String) inputTreeHash.get("postparamstr");

			// DOWNLOAD THE HTML, GET THE COOKIES

			String appVersion = (String)serviceIDAppID.get("X-Kony-API-Version");
			fileContent = getUrlDataCookie(inputTreeHash, postdata, serviceid,
					appid,appVersion, postparamstr, nativeapppath, logfolderpath, tMap,socketTimeOut, writer);
			// Nullify all the parameters;
			if(inputTreeHash !=null){
				inputTreeHash.clear();
				inputTreeHash = null;
			}

			if(postdata !=null){
				postdata.clear();
				postdata = null;
			}

		} catch (ScraperException e) {
			logger.error(e.getMessage(), e);

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
				MiddlewareUtils.print(MiddlewareUtils.getStackTrace(e), writer);
				MiddlewareUtils.print(e.getErrorCode() + " " + e.getErrorMessage(), writer);
			}

			output = new HashMap();
			HashMap flds_only = new HashMap();
			flds_only.put("errmsg", e.getErrorMessage());
			flds_only.put("opstatus", e.getErrorCode());
			output.put("flds_only", flds_only);
			return output;
		}

		// An output list without a body would fail here, since element 0 is cast without a check.
		String htmlRawString = (String)fileContent.get(0);

		// With normalspace, regex and DOM parsing work on the raw body; otherwise they work on the
		// text cleaned by replacejunkdata.
		if(normalSpace){
			htmlString = htmlRawString;
			if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
				MiddlewareUtils.print("NormalSpace flag is enabled: Extraction will be done on Raw data" , writer);
		} else
			htmlString = replacejunkdata((String) fileContent.get(0));

		String cookie = (String) fileContent.get(1);
		String targetUrl = (String) fileContent.get(2);
		// Only URL downloads provide element 3; the file branch returns three elements.
		if(!isFile)
			httpStatusCode = String.valueOf(fileContent.get(3));

		/************************************
		 * END DOWNLOADING THE HTML ***********************************
		 ****************/

		/************************************
		 * START PARSING THE HTML ***********************************
		 ****************/

		try {

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				startTime = System.currentTimeMillis();
			}
			// Any error while building the Document becomes opstatus 11130, with the exception
			// text as errmsg.
			doc = XmlUtils.getDocument(htmlString, writer);
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				endTime = System.currentTimeMillis();
				MiddlewareUtils.print("DOCUMENT FORMATION TIME ---->>>>"	+ (endTime - startTime), writer);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {

				MiddlewareUtils.print(MiddlewareUtils.getStackTrace(e), writer);
				MiddlewareUtils.print("opstatus:11130 " + e.toString(), writer);

			}
			output = new HashMap();
			HashMap flds_only = new HashMap();
			flds_only.put("errmsg", e.toString());
			flds_only.put("opstatus", "11130");
			if(!isFile) flds_only.put("httpStatusCode", httpStatusCode);
			output.put("flds_only", flds_only);
			return output;
		}
		try {

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
				startTime = System.currentTimeMillis();

			HashMap inputCommandTree = serviceDSL.getOutputTree();

			output = evaluateCommandTree(inputCommandTree, doc, htmlString,
					writer);
			// Must run after evaluateCommandTree, because it reads the records map that call
			// produced, hiddenkeyvalue entries included.
			output = checkHiddenKeyValue(output, serviceid);
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				endTime = System.currentTimeMillis();
				MiddlewareUtils.print("Total Time Taken to parse Tree  ::::  "
						+ (endTime - startTime), writer);
			}
			
			
			// An empty cookie name falls back to serviceid_cookie. In either case the key ends in
			// _cookie, the suffix inputCookieParam folds into a Cookie header.
			if(inputCommandTree.containsKey("cookie")){
				String cookieNameStr = (String)inputCommandTree.get("cookie");
				if(cookieNameStr.equals(""))
					((HashMap)output.get("flds_only")).put(serviceid + "_cookie", cookie);
				else
					((HashMap)output.get("flds_only")).put(cookieNameStr+ "_cookie", cookie);
						
			}
			
			((HashMap)output.get("flds_only")).put(serviceid + "_url", targetUrl);

			((HashMap) output.get("flds_only")).put("opstatus", "0");
			if(!isFile){
				((HashMap)output.get("flds_only")).put("httpStatusCode",httpStatusCode);
			}
			return output;
		} catch (ScraperException e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
				MiddlewareUtils.print(MiddlewareUtils.getStackTrace(e), writer);
				MiddlewareUtils.print(e.getErrorCode() + " "+ e.getErrorMessage(),writer);
			}
			output = new HashMap();
			HashMap flds_only = new HashMap();
			flds_only.put("errmsg", e.getErrorMessage());
			flds_only.put("opstatus", e.getErrorCode());
			if(!isFile) flds_only.put("httpStatusCode", httpStatusCode);
			output.put("flds_only", flds_only);
		}

		return output;

		/************************************
		 * END PARSING THE HTML ***********************************
		 ****************/
	}

	/**
	 * Evaluates a colparsingnew record into a list of maps, one for each node matched by the
	 * record xpath. Each field is evaluated by evalParamNew from the current match. Only the first
	 * inner record is used, and each of its matches becomes a map in a list stored under
	 * innerrecord and that inner record's recid. VTD errors are thrown to evaluateCommandTree.
	 */
	public static ArrayList evaluateVTDRecordNew(HashMap r, VTDParsingNew vtd, VTDNav vn) throws XPathEvalException, NavException,
	XPathParseException {
		ArrayList fields = (ArrayList) r.get("fields");
		ArrayList fieldResults = new ArrayList();
		HashMap fmap = null;
		HashMap innerRecord = null;
		HashMap fieldVals = null,innerfieldVals =null ;
		Iterator it, it1;
		// innerrecord must be present in the record definition, because its size is read without a
		// null check.
		if (((ArrayList) r.get("innerrecord")).size() > 0) {
			innerRecord = (HashMap) ((HashMap) (((ArrayList) r.get("innerrecord")).get(0)));
		}
		ArrayList innerFields = null;
		String innerRecId = "";
		String innerXpath ="";
		
		if (innerRecord != null && innerRecord.size() > 0) {
			innerRecId = (String) innerRecord.get("recid");
			innerXpath = (String) innerRecord.get("xpath"); 
			innerFields = (ArrayList) innerRecord.get("fields");
		}
		
		String fXpath, name, value;

		String recXpath = (String) r.get("xpath");
		AutoPilot ap = new AutoPilot();
		ap.bind(vn);

		ap.selectXPath(recXpath);

		// Each evalXPath call moves the navigator to the next match. evalParamNew saves and
		// restores that position, so every field in the row is read from the same node.
		while (ap.evalXPath() != -1) {
			fieldVals = new HashMap();
			it = fields.iterator();
			while (it.hasNext()) {
				fmap = (HashMap) it.next();
				fXpath = (String) fmap.get("xpath");
				name = (String) fmap.get("fldname");
				value = evalParamNew(fXpath,vn);
				fieldVals.put(name, value);
			}
			
			if(innerRecord != null && innerRecord.size() >0){
				AutoPilot ap2 = new AutoPilot();
				ap2.bind(vn);
				ap2.selectXPath(innerXpath);
				ArrayList innerRecordSave = new ArrayList();
				while (ap2.evalXPath() != -1) {
					// push and pop around each inner match bring the cursor back to that match
					// after its fields are read, so ap2 continues from the right place.
					vn.push();
					innerfieldVals = new HashMap();
					it1 = innerFields.iterator();
					while (it1.hasNext()) {
						fmap = (HashMap) it1.next();
						fXpath = (String) fmap.get("xpath");
						name = (String) fmap.get("fldname");
						value = evalParamNew(fXpath,vn);
						innerfieldVals.put(name, value);
					}
					
					innerRecordSave.add(innerfieldVals);
					vn.pop();
				}
				
				HashMap InnerRecordMapping = new HashMap();
				InnerRecordMapping.put(innerRecId, innerRecordSave);
				fieldVals.put("innerrecord", InnerRecordMapping);
				ap2.resetXPath();
			}
			
			fieldResults.add(fieldVals);

		}
		ap.resetXPath();

		return fieldResults;
	}

	
	
	/**
	 * Evaluates one field XPath from the navigator's current position and returns the first
	 * match's text, or an empty string when nothing matches or evaluation throws; the error is
	 * logged. An attribute gives its value, an element gives its whole fragment with tags
	 * stripped, and a text token gives that text. Any other token type gives an empty string.
	 */
	private static String evalParamNew(String fXpath,VTDNav vn) {
		AutoPilot ap = new AutoPilot();
		int i;
		String value = "";
		vn.push();
		try {
			ap.bind(vn);
			ap.selectXPath(fXpath);
			i = ap.evalXPath();

			if (i != -1) {
				// token types: 2 = attribute name, 0 = element, 5 = character data
				if (vn.getTokenType(i) == 2) {
					// The attribute value token directly follows the attribute name token, hence i
					// + 1.
					value = vn.toString(i + 1);
				} else if (vn.getTokenType(i) == 0) {
					ElementFragmentNs efns = vn.getElementFragmentNs();
					// The fragment bytes are decoded with the response charset when one is set,
					// and with the platform default otherwise.
					if (StringUtils
							.isNotBlank(ScrapperMain.RES_CHARSET_ENCODING))
						value = new String(efns.toBytes(),
								ScrapperMain.RES_CHARSET_ENCODING);
					else
						value = new String(efns.toBytes());
					// Removes every tag and turns line breaks, tabs and backspaces into spaces;
					// for example, <td>12 <b>x</b></td> becomes 12 x.
					value = value.replaceAll("<(.*?)>|</\\w*>|<\\w*/>", "");
					value = value.replaceAll("\n|\r|\t|\b", " ");
				} else if (vn.getTokenType(i) == 5) {
					value = vn.toString(i);
				}

			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
		// The position is restored outside the try, so the navigator is back where it started even
		// after an error.
		vn.pop();
		ap.resetXPath();
		return value;

	}

	/**
	 * Follows the same traversal as evaluateVTDRecordNew but builds a single Dataset named by the
	 * record id. It has one Record per match, each field becomes a String Param, and the first
	 * inner record's matches are attached to each Record as a nested Dataset. The returned list
	 * always holds exactly that one Dataset, even when nothing matched, so evaluateCommandTree
	 * always stores it under the newvtdparsingdataset key.
	 */
	public static ArrayList evaluateVTDRecordNewDataset (HashMap r, VTDParsingNew vtd, VTDNav vn)throws XPathEvalException, NavException,
	XPathParseException {
		
		String recId = (String) r.get("recid");
		// Dataset to be returned with final parsed value from the HTML page
		com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
		dset.setId(recId);
		ArrayList fields = (ArrayList) r.get("fields");
		HashMap innerRecord = null;
		
		if (((ArrayList) r.get("innerrecord")).size() > 0) {
			innerRecord = (HashMap) ((HashMap) (((ArrayList) r.get("innerrecord")).get(0)));
		}
		
		ArrayList innerFields = null;
		String innerRecId = "";
		String innerXpath ="";
		
		if (innerRecord != null && innerRecord.size() > 0) {
			innerRecId = (String) innerRecord.get("recid");
			innerXpath = (String) innerRecord.get("xpath"); 
			innerFields = (ArrayList) innerRecord.get("fields");
		}
		
		String fXpath, name, value;
		String recXpath = (String) r.get("xpath");
		AutoPilot ap = new AutoPilot();
		ap.bind(vn);
		ap.selectXPath(recXpath);
		while (ap.evalXPath() != -1) {
			
			Record record = new Record();
			Iterator<?> it = fields.iterator();
			while (it.hasNext()) {
				HashMap fmap = (HashMap) it.next();
				fXpath = (String) fmap.get("xpath");
				name = (String) fmap.get("fldname");
				value = evalParamNew(fXpath,vn);
				record.setParam(new Param(name, value, "String"));
			}
			if(innerRecord != null && innerRecord.size() >0){
					
				AutoPilot ap2 = new AutoPilot();
				ap2.bind(vn);
				ap2.selectXPath(innerXpath);
				// A new inner Dataset is created for every outer match, so inner rows never leak
				// from one outer Record into the next.
				com.solvavo.middleware.dataobject.Dataset dsetInner = new com.solvavo.middleware.dataobject.Dataset();
				dsetInner.setId(innerRecId);
				
				while (ap2.evalXPath() != -1) {
					vn.push();
					Record recordInner = new Record();
					Iterator <?> it1 = innerFields.iterator();
					while (it1.hasNext()) {
						HashMap fmap = (HashMap) it1.next();
						fXpath = (String) fmap.get("xpath");
						name = (String) fmap.get("fldname");
						value = evalParamNew(fXpath,vn);
						recordInner.setParam(new Param(name, value,
								"String"));
					}	
				
					vn.pop();
					dsetInner.setRecord(recordInner);
				}
				ap2.resetXPath();
				record.setDataset(dsetInner);
			}
			
			
			dset.setRecord(record);
			
		}
		ap.resetXPath();

		ArrayList res = new ArrayList();
		res.add(dset);

		return res;
	}
}
