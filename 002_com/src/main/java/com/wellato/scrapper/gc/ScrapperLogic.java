/*
 * Runs one scrape request from start to end. scrapperMain builds the input tree from the service
 * DSL, sets NTLM and proxy options, and asks getUrlDataCookie for a response. getUrlDataCookie
 * builds post parameters, headers and a Cookie header from the caller's postdata, then requests
 * each configured URL in turn, or loads a local file instead. The response body is parsed into a
 * DOM, and evaluateCommandTree applies the output tree to it, filling plain fields by XPath or
 * regex and records through one of several record evaluators. checkHiddenKeyValue then folds
 * hidden key/value rows into a JSON field. Any ScraperException, and any failure while building
 * the DOM, is returned as a flds_only map that holds errmsg and opstatus.
 */
package com.wellato.scrapper.gc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvavo.middleware.connectors.XPathEngine;
import com.solvavo.middleware.connectors.XPathEngineImpl;
import com.solvavo.middleware.connectors.XPathUtil;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScrapperLogic {

	private static final Logger LOGGER = LogManager.getLogger(ScrapperLogic.class);

	/**
	 * Prefix of the top-level result key under which evaluateCommandTree stores a non-empty
	 * colparsingnew result. For example, recid "accts" gives "newparsingdatasetaccts". Recids
	 * ending in hiddenkeyvalue do not use this prefix.
	 */
	protected static final String NEW_PARSING_DATASET_KEY_PREFIX = "newparsingdataset";
	/**
	 * Prefix of the top-level result key for a non-empty colparsing record result. For example,
	 * recid "accts" gives "parsingdatasetaccts".
	 */
	protected static final String PARSING_DATASET_KEY_PREFIX = "parsingdataset";

	/**
	 * When a context's xpath equals this marker, evaluate_context skips its own XPath step and
	 * evaluates each field directly against the row node.
	 */
	final static String context_reset_id = "{{reset}}";

	/**
	 * Separator placed between collected error texts in evaluateCommandTree. The field is static,
	 * and scrapperMain overwrites it on every call from the request's "channel" entry, so it
	 * always holds the value set by the most recent call.
	 */
	private static String channel_seperator_string = "\n";

	/**
	 * Matches a whole bracketed index such as "[3]" and captures its digits. evaluateField tests
	 * it with matches(), so text such as "[3]/a" is not accepted as an index.
	 */
	private static final String reg_index_expr = "\\[(\\d+)\\]";

	/**
	 * Returns the trimmed text of the first node a field selects, or an empty string when nothing
	 * matches. With expr_possible false, startctx must be a Node and the field's xpath runs
	 * against it. With it true, startctx must be a context's NodeList and the xpath must be an
	 * index: "[2]" picks item 2 (zero-based) only if the list holds at least three items. Any
	 * other xpath in index mode, and any index past the end, yields "".
	 */
	public static String evaluateField(HashMap fld, Object startctx, Boolean expr_possible) throws ScraperException {

		String result = "";
		String xpath = (String) fld.get("xpath");
		if (!expr_possible) {
			NodeList res = null;
			try {
				res = XmlUtils.evalXPath(xpath, (Node) startctx);
			} catch (Exception e) {
				// XPath failures are rethrown with the not-supported error code, which
				// scrapperMain later reports as opstatus.
				throw new ScraperException(ScrapperMain.Xpath_Not_Supported_ERROR, e.toString() + " problem in X-Path : " + xpath, e);
			}

			// Only the first matching node is used; any later matches are ignored.
			if (res != null && res.getLength() > 0) {
				result = res.item(0).getTextContent().trim();
			}
		} else {
			xpath = xpath.trim();
			if (xpath.startsWith("[")) {
				Pattern p = Pattern.compile(reg_index_expr);
				Matcher m = p.matcher(xpath);
				if (m.matches()) {
					int idx = Integer.parseInt(m.group(1));
					if (idx < ((NodeList) startctx).getLength()) {
						result = ((NodeList) startctx).item(idx).getTextContent().trim();
					}
				}
			}
		}

		return result;

	}

	/**
	 * Evaluates one context block against a row node and returns a map from field name to value.
	 * With the {{reset}} marker, the row node stays the context and each field runs as normal
	 * XPath. Any other xpath is evaluated once to a NodeList, and each field then picks an item
	 * from it by a "[n]" index through evaluateField. Example: context "td" over a row with cells
	 * A and B, with fields a="[0]" and b="[1]", gives {a=A, b=B}.
	 */
	private static HashMap evaluate_context(HashMap ctx, Object node) throws ScraperException {

		HashMap result = new HashMap();

		List fields = (List) ctx.get("fields");
		String xpath = (String) ctx.get("xpath");

		Object curcontext;
		Boolean expr_possible;
		if (xpath.equals(ScrapperLogic.context_reset_id)) {
			curcontext = node;
			expr_possible = false;
		} else {
			expr_possible = true;
			try {
				curcontext = XmlUtils.evalXPath(xpath, (Node) node);
			} catch (Exception e) {
				throw new ScraperException(ScrapperMain.Xpath_Not_Supported_ERROR, " problem in X-Path : " + xpath, e);
			}
		}

		// Fields that share a fldname overwrite each other, so the last one wins.
		Iterator it = fields.iterator();
		while (it.hasNext()) {
			HashMap f = (HashMap) it.next();
			result.put(f.get("fldname"), evaluateField(f, curcontext, expr_possible));
		}

		return result;

	}

	/**
	 * Builds the rows of one nested record beneath a parent row node; the caller stores the list
	 * under the record's recid. With no fields and no contexts, each matched node's trimmed text
	 * becomes a plain string entry: for example, "li" over three items gives three strings.
	 * Otherwise each node becomes a map filled first from its fields and then from its contexts,
	 * and context values overwrite fields of the same name.
	 */
	private static List evaluate_innerrecord(HashMap rec, Node doc) throws ScraperException {

		List result = new ArrayList();

		String xpstr = (String) rec.get("xpath");

		NodeList rowsets = null;
		try {
			rowsets = XmlUtils.evalXPath(xpstr, doc);
		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.Xpath_Not_Supported_ERROR, " problem in X-Path :" + xpstr, e);
		}

		int rowsets_length = rowsets.getLength();

		if (rowsets_length > 0) {

			List fields = (List) rec.get("fields");
			List contexts = (List) rec.get("contexts");

			if (fields.size() == 0 && contexts.size() == 0) {
				// No fields and contexts => just output nest records as list
				// records
				for (int i = 0; i < rowsets.getLength(); i++) {
					result.add(rowsets.item(i).getTextContent().trim());
				}
			} else {
				for (int i = 0; i < rowsets.getLength(); i++) {
					HashMap h = new HashMap();
					Iterator it = fields.iterator();
					while (it.hasNext()) {
						HashMap f = (HashMap) it.next();
						String res = "";
						res = evaluateField(f, rowsets.item(i), false);
						h.put(f.get("fldname"), res);
					}
					Iterator cit = contexts.iterator();
					while (cit.hasNext()) {
						HashMap res = evaluate_context((HashMap) cit.next(), rowsets.item(i));
						h.putAll(res);
					}
					result.add(h);

				}
			}

		}

		return result;

	}

	/**
	 * Evaluates a top-level record against the whole DOM. Each node matched by the record xpath
	 * becomes one map, filled first from fields, then from contexts, then with an "innerrecord"
	 * entry. That entry maps each inner recid to the list evaluate_innerrecord returns for that
	 * row. When the record defines no fields, no contexts and no inner records, the result stays
	 * empty even if rows match.
	 */
	private static List evaluate_record(HashMap rec, Document doc) throws ScraperException {

		List result = new ArrayList();

		String xpstr = (String) rec.get("xpath");

		NodeList rowsets = null;
		try {
			rowsets = XmlUtils.evalXPath(xpstr, doc);
		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.Xpath_Not_Supported_ERROR, " problem in X-Path : " + xpstr, e);
		}

		if (rowsets != null && rowsets.getLength() > 0) {

			List fields = (List) rec.get("fields");
			List contexts = (List) rec.get("contexts");
			List innerrecord = (List) rec.get("innerrecord");

			if (fields.size() != 0 || contexts.size() != 0 || innerrecord.size() != 0) {

				for (int i = 0; i < rowsets.getLength(); i++) {

					HashMap h = new HashMap();

					Iterator it = fields.iterator();
					while (it.hasNext()) {
						HashMap f = (HashMap) it.next();
						String res = evaluateField(f, rowsets.item(i), false);
						h.put(f.get("fldname"), res);
					}

					Iterator cit = contexts.iterator();
					while (cit.hasNext()) {
						HashMap res = evaluate_context((HashMap) cit.next(), rowsets.item(i));
						h.putAll(res);
					}

					int innerrecord_size = innerrecord.size();
					if (innerrecord_size > 0) {

						// A fresh map is created for each row, so inner record lists from one row
						// never appear under another.
						HashMap put_data = new HashMap();

						for (int c = 0; c < innerrecord_size; c++) {
							List inner_rec = evaluate_innerrecord((HashMap) innerrecord.get(c), rowsets.item(i));
							String inner_rec_name = (String) ((HashMap) innerrecord.get(c)).get("recid");
							put_data.put(inner_rec_name, inner_rec);
							// After the loop, the row's innerrecord entry holds one list per inner
							// recid.
							h.put("innerrecord", put_data);
						}

					}

					result.add(h);
				}

			}

		}

		return result;

	}

	/**
	 * Handles a colparsing record by converting its definition into a Dataset and letting the
	 * shared XPathEngine fill it. The engine's list of filled datasets becomes the single element
	 * of the returned list, so the result has size one whatever the engine returns. Any engine
	 * failure becomes the XML parser error code.
	 */
	private static List evaluateRecord(HashMap rec, XPathEngine xPathEngine) throws ScraperException {

		List result = new ArrayList();

		Dataset sdataset = ScrapperHelper.mainConvertHashToDataset(rec);

		ArrayList<Dataset> datasetArray = new ArrayList<Dataset>();

		datasetArray.add(sdataset);

		try {

			List<com.solvavo.middleware.dataobject.Dataset> final_rec = xPathEngine.fillDatasets(datasetArray);

			result.add(final_rec);

			return result;

		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.XML_parser_ERROR, e.getMessage(), e);
		}

	}

	/**
	 * Applies a regex to the HTML text with case-insensitive, multiline and dot-all matching and
	 * returns capture group 1, so each pattern needs at least one capturing group. For "regex",
	 * only the first match is used and no match gives "". For "repregex", every match is joined
	 * with a backtick: for example, "<b>(.*?)</b>" on "<b>a</b><b>c</b>" gives "a`c".
	 */
	private static String evaluate_regex_for_field(String regex, String htmltext, String regexFlag) {
		StringBuffer res = new StringBuffer();

		// case insensitive (Unicode aware), multiline and dot-all matching
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(htmltext);

		String ret = "";

		if (regexFlag.equalsIgnoreCase("repregex")) {
			while (m.find()) {
				res.append(m.group(1)).append("`");
			}
			ret = res.toString();
			// Strips the backtick added after the last match. With no match the buffer is empty
			// and lastIndexOf returns -1, so "" is returned.
			int lastIndexOfDelimiter = ret.lastIndexOf("`");
			if (lastIndexOfDelimiter >= 0) {
				ret = res.substring(0, lastIndexOfDelimiter);
			}
		} else {
			if (m.find()) {
				ret = m.group(1);
			}
		}

		return ret;

	}

	/**
	 * Normalises the body before parsing. Each newline, tab, carriage return, "&nbsp;" entity or
	 * run of two or more whitespace characters becomes one space, so "a  b\tc" becomes "a b c".
	 */
	public static String replacejunkdata(String input) {

		return input.replaceAll("\\n|\\s{2,}|\\t|\\r|\\&nbsp;", " ");

	}

	/**
	 * Applies the output command tree to one response. It returns a map holding "flds_only" (field
	 * values), "records" (record results), "founderror" (joined error texts) and, for dataset
	 * records, extra top-level keys built from the two prefixes. The DOM is serialised back to XML
	 * with a charset declaration and reparsed into a second document that backs an XPathEngine.
	 * colparsing and colparsingnew entries use that second document, plain XPath entries use the
	 * original doc, and regex entries use htmlString.
	 */
	private static HashMap evaluateCommandTree(HashMap tree, Document doc, String htmlString, BufferedWriter writer) throws ScraperException {

		HashMap result = new HashMap();

		String error_string = "";

		// Limits the debug dump of the reparsed XML to the first colparsing field or record that
		// needs it.
		boolean printBody = true;

		String xmlString = ScrapperHelper.convertDoc2xml(doc);

		xmlString = xmlString.trim();

		XPathEngine xpathEngine = null;

		Document document = null;

		try {

			// The declaration names the configured response charset, or ISO-8859-1 when none is
			// configured; the resulting string is then handed to XPathUtil with UTF-8.
			if (StringUtils.isNotBlank(ScrapperMain.RES_CHARSET_ENCODING)) {
				xmlString = "<?xml version = \"1.0\" encoding=\"" + ScrapperMain.RES_CHARSET_ENCODING + "\"?>\n" + xmlString;
			} else {
				xmlString = "<?xml version = \"1.0\" encoding=\"iso-8859-1\"?>\n" + xmlString;
			}

			document = XPathUtil.createDocument(xmlString, "UTF-8");

			xpathEngine = new XPathEngineImpl(document);

		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.XML_parser_ERROR, e.getMessage(), e);
		}

		List flds_only = (List) tree.get("flds_only");

		HashMap h = new HashMap();
		result.put("flds_only", h);

		long startTimeField = 0l;
		long endTimeField = 0l;
		String fld_only_key = "";

		Iterator it1 = flds_only.iterator();
		while (it1.hasNext()) {
			startTimeField = System.currentTimeMillis();
			HashMap f = (HashMap) it1.next();
			// Each field must carry an extras value. Its trimmed text picks one of the evaluators
			// below, and any unknown or empty value falls back to plain XPath on the original doc.
			String extras = (String) f.get("extras");
			extras = extras.trim();
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				ScrapperUtil.print("EXTRAS :::  " + extras, writer);
				ScrapperUtil.print(f.get("xpath").toString().trim(), writer);
			}

			String res = "";
			if (extras.equalsIgnoreCase("regex")) {
				res = ScrapperLogic.evaluate_regex_for_field(((String) f.get("xpath")).trim(), htmlString, "regex");
			} else if (extras.equalsIgnoreCase("repregex")) {
				res = ScrapperLogic.evaluate_regex_for_field(((String) f.get("xpath")).trim(), htmlString, "repregex");
			} else if (extras.equalsIgnoreCase("colparsing")) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") && printBody) {
					ScrapperUtil.print("================Printing HTML body for colparsing========================", writer);
					ScrapperUtil.print(xmlString, writer);
					ScrapperUtil.print("=================================End of HTML body========================", writer);
					printBody = false;
				}
				res = xpathEngine.evalXPath(((String) f.get("xpath")).trim());
			} else if (extras.equalsIgnoreCase("colparsingnew")) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") && printBody) {
					ScrapperUtil.print("================Printing HTML body for colparsing========================", writer);
					ScrapperUtil.print(xmlString, writer);
					ScrapperUtil.print("=================================End of HTML body========================", writer);
					printBody = false;
				}
				// A failing colparsingnew field is stored as "", so the remaining fields still
				// run.
				try {
					res = ScrapperLogic.evalParamNew(((String) f.get("xpath")).trim(), document);
				} catch (Exception e) {
					res = "";
					ScrapperUtil.print("Error Evaluating Field", writer);
				}
			} else {
				res = ScrapperLogic.evaluateField(f, doc, false);
			}

			endTimeField = System.currentTimeMillis();
			fld_only_key = (String) f.get("fldname");

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				ScrapperUtil.print("Time to parse Field :::" + fld_only_key + "  " + (endTimeField - startTimeField), writer);
			}

			// A field whose name starts with "error", in any case, also feeds founderror when its
			// value is not blank. For example, errorMsg="Invalid PIN" adds "Invalid PIN" followed
			// by the separator.
			if (fld_only_key.toLowerCase().startsWith("error")) {
				if (StringUtils.isNotBlank(res)) {
					error_string += res + ScrapperLogic.channel_seperator_string;
				}
			}
			h.put(fld_only_key, res);
		}

		List records = (List) tree.get("records");
		// A new map is created for records, so field values and record values stay in separate
		// sections of the result.
		h = new HashMap();
		result.put("records", h);

		long starttime = 0l;
		long endtime = 0l;
		List res = null;
		String rcid = "";
		HashMap first_record = null;
		Iterator rit = records.iterator();
		while (rit.hasNext()) {

			HashMap r = (HashMap) rit.next();
			rcid = (String) r.get("recid");
			String extras = (String) r.get("extras");
			starttime = System.currentTimeMillis();

			res = null;
			if (extras.equalsIgnoreCase("colparsing")) {

				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") && printBody) {
					ScrapperUtil.print("================Printing HTML body for colparsing========================", writer);
					ScrapperUtil.print(xmlString, writer);
					ScrapperUtil.print("=================================End of HTML body========================", writer);
					printBody = false;
				}

				res = ScrapperLogic.evaluateRecord(r, xpathEngine);
			} else if (extras.equalsIgnoreCase("colparsingnew")) {

				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") && printBody) {
					ScrapperUtil.print("================Printing HTML body for colparsing========================", writer);
					ScrapperUtil.print(xmlString, writer);
					ScrapperUtil.print("=================================End of HTML body========================", writer);
					printBody = false;
				}

				try {
					// A colparsingnew record whose recid ends in hiddenkeyvalue is built as plain
					// maps, so checkHiddenKeyValue can read hiddenkey and hiddenvalue from its
					// rows. Every other colparsingnew record becomes a Dataset.
					if (rcid.endsWith("hiddenkeyvalue")) {
						res = ScrapperLogic.evaluateRecordNew(r, xpathEngine, document);
					} else {
						res = ScrapperLogic.evaluateRecordNewDataset(r, xpathEngine, document);
					}
				} catch (Exception e) {
					res = new ArrayList();
					LOGGER.error(e.getMessage(), e);
				}
			} else {
				res = ScrapperLogic.evaluate_record(r, doc);
			}
			endtime = System.currentTimeMillis();

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				ScrapperUtil.print("TIME TO evaluate_record :::" + rcid + "   " + (endtime - starttime), writer);
			}

			// An error record adds every String or null value of each of its map rows to
			// founderror; a null value is appended as the text "null". Rows that are not maps,
			// such as the dataset lists from colparsing, are skipped.
			if (rcid.toLowerCase().startsWith("error")) {
				if (res != null && res.size() > 0) {

					for (int i = 0; i < res.size(); i++) {
						if (!(res.get(i) instanceof HashMap)) {
							continue;
						}
						first_record = (HashMap) res.get(i);

						for (Object key : first_record.keySet()) {

							Object value = first_record.get(key);
							if (value != null && !(value instanceof String)) {
								continue;
							}
							error_string += value + ScrapperLogic.channel_seperator_string;
						}
					}
				}
			}

			// Placement rule: a non-empty colparsing result goes to a prefixed top-level key. A
			// non-empty colparsingnew result also goes to a prefixed key, unless its recid ends in
			// hiddenkeyvalue. Everything else, including every empty result, goes into the records
			// map under its recid.
			if ("colparsing".equalsIgnoreCase(extras) && res != null && res.size() > 0) {
				result.put(PARSING_DATASET_KEY_PREFIX + rcid, res);
			} else if ("colparsingnew".equalsIgnoreCase(extras) && res != null && res.size() > 0) {

				if (rcid.endsWith("hiddenkeyvalue")) {
					h.put(rcid, res);
				} else {
					result.put(ScrapperLogic.NEW_PARSING_DATASET_KEY_PREFIX + rcid, res);
				}

			} else {
				h.put(rcid, res);
			}
		}

		// Removes the separator after the last error text: with a newline separator, "A\nB\n"
		// becomes "A\nB".
		if (error_string.trim().length() > 0) {
			error_string = error_string.substring(0, error_string.length() - ScrapperLogic.channel_seperator_string.length());
		}

		result.put("founderror", error_string);
		return result;
	}

	/**
	 * Expands a hidden JSON parameter into ordinary post parameters. Of the keys ending in
	 * _hiddenjson, the one the iteration meets last is used: its value is parsed as a JSON object
	 * of strings and its entries are added to post, replacing entries of the same name. That key
	 * is then removed, even when its value is null. For example, acct_hiddenjson = {"t":"9"}
	 * becomes t=9. Any parse failure becomes the hidden-parameter error code.
	 */
	private static HashMap inputHiddenParam(HashMap post) throws ScraperException {
		try {
			Iterator<?> it = post.entrySet().iterator();
			String hiddenKey = "";
			Object objectKey = null;
			String key = "";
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
				if (post.get(hiddenKey) != null) {
					String hiddenjson = (String) post.get(hiddenKey);
					Gson gson = new Gson();
					Type listType = new TypeToken<HashMap<String, String>>() {
					}.getType();
					HashMap obj = gson.fromJson(hiddenjson, listType);
					post.putAll(obj);
				}
				post.remove(hiddenKey);
			}
			return post;
		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.hidden_param_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Turns header entries into the final header map. Entries with a null value are dropped. The
	 * values of keys ending in _cookie are concatenated in iteration order, with no separator
	 * added, and then removed. The concatenated text is set as a single Cookie header.
	 */
	private static HashMap inputCookieParam(HashMap header, BufferedWriter writeruniq) throws ScraperException {
		try {
			String cookie = "";
			List putheaderkey = new ArrayList();
			Set<?> setheader = header.keySet();
			for (Object key : setheader) {
				if (null != key) {
					Object header_value = header.get(key);
					if (null == header_value) {
						LOGGER.warn("Header value for {} coming null", key);
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							ScrapperUtil.print("Header value for " + key + " coming null", writeruniq);
						}
						putheaderkey.add(key);
					} else if (((String) key).endsWith("_cookie")) {
						cookie += (String) header_value;
						putheaderkey.add(key);
					}
				}
			}
			// Keys are collected first and removed only after the loop, because removing entries
			// from the map while iterating its key set would fail.
			for (Object l : putheaderkey) {
				header.remove(l);
			}

			// No Cookie header is added when no _cookie entry had a value.
			if (!cookie.equals("")) {
				header.put("Cookie", cookie);
			}
			return header;
		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.cookie_param_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Fetches the response for the input tree and returns a list that scrapperMain reads as body
	 * at index 0, cookie at 1, final URL at 2 and, for network calls, status code at 3. A "file"
	 * entry short-circuits to a locally loaded scraper file, with an empty cookie and URL.
	 * Otherwise parameters, headers and cookies are built from postdata using the tree's key
	 * lists, and each urllist entry is requested in order. output is replaced on every request, so
	 * the last URL's response is returned.
	 */
	static List getUrlDataCookie(HashMap inputdata, HashMap postdata, String serviceid, String appid, String apiVersion, String postparamstr, String nativeapppath, String logfolderpath, Map tMap, Integer socketTimeOut,
			BufferedWriter writeruniq) throws ScraperException {
		List output = new ArrayList();

		long startTime = 0;
		long endTime = 0;

		if (inputdata.containsKey("file")) {
			String fileName = inputdata.get("file").toString();
			String fileContent = ScrapperMain.loadScraperFile(appid, apiVersion, nativeapppath, fileName);
			output.add(fileContent);
			// Only three entries are added here; scrapperMain reads index 3 only when the tree had
			// no file entry.
			output.add("");
			output.add("");
			return output;
		} else {

			// The tree must supply paramkey, headerkey, repurlparamkey, optionalpostparam and
			// optionalheaderparam, because they are used without null checks.
			List urllist = (List) inputdata.get("urllist");
			List paramlist = (List) inputdata.get("paramkey");
			List headerlist = (List) inputdata.get("headerkey");
			List urlparamlist = (List) inputdata.get("repurlparamkey");
			List propkeyname = (List) inputdata.get("propkeyname");

			// repeated post param keys
			ArrayList repeatedArrayFormation = null;

			HashMap repeatedParamForUrlConnection = null;

			// Repeat keys are taken out of postdata before the param and header lists are checked,
			// so a key listed here and also as a param or header key is then reported as not
			// found.
			if (inputdata.containsKey("repeatpostparamkey")) {

				// With urlconnection, the comma-separated value is kept whole for UrlUtil. With
				// the other library it is split into pairs: ids="1, 2" becomes (ids,1) and
				// (ids,2).
				if (ScrapperMain.connectionLibrary.equals("urlconnection")) {
					repeatedParamForUrlConnection = new HashMap();

					List repeatpostparamlist = (List) inputdata.get("repeatpostparamkey");

					for (int i = 0; i < repeatpostparamlist.size(); i++) {
						String repeatKey = (String) repeatpostparamlist.get(i);
						if (postdata.containsKey(repeatKey)) {
							String repeatValue = (String) postdata.get(repeatKey);

							repeatedParamForUrlConnection.put(repeatKey, repeatValue);
							postdata.remove(repeatKey);

						} else {
							throw new ScraperException(ScrapperMain.repeatparam_not_found_ERROR, "Pass comma seperated values for repeatpostparam " + repeatKey);
						}
					}

				} else {
					repeatedArrayFormation = new ArrayList();

					List repeatpostparamlist = (List) inputdata.get("repeatpostparamkey");
					for (int i = 0; i < repeatpostparamlist.size(); i++) {

						String repeatKey = (String) repeatpostparamlist.get(i);
						if (postdata.containsKey(repeatKey)) {

							String repeatValue = (String) postdata.get(repeatKey);
							String[] repeatPostParamArray = repeatValue.split(",");
							int repeatPostParamArraylength = repeatPostParamArray.length;

							for (int j = 0; j < repeatPostParamArraylength; j++) {
								String str = repeatPostParamArray[j].trim();
								repeatedArrayFormation.add(new BasicNameValuePair(repeatKey, str));
							}

							postdata.remove(repeatKey);

						} else {
							throw new ScraperException(ScrapperMain.repeatparam_not_found_ERROR, "Pass comma seperated values for repeatpostparam " + repeatKey);
						}
					}

				}

			}

			HashMap post;

			post = new HashMap();

			for (int j = 0; j < paramlist.size(); j++) {
				String k = (String) paramlist.get(j);
				// A backtick renames a parameter: "src`dest" sends postdata's src value under the
				// name dest. A plain key is sent under its own name. Either way, the source key
				// must exist in postdata.
				String[] kSplit = k.split("`");
				if (kSplit.length == 1) {
					if (!postdata.containsKey(k)) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							ScrapperUtil.print("Post Param key not found:::" + k, writeruniq);
						}
						throw new ScraperException(ScrapperMain.postdata_key_Not_Found_ERROR, "Param key " + k + " not found");
					}
					post.put(k, postdata.get(k));
				} else {
					if (!postdata.containsKey(kSplit[0])) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							ScrapperUtil.print("Post Param key not found:::" + kSplit[0], writeruniq);
						}
						throw new ScraperException(ScrapperMain.postdata_key_Not_Found_ERROR, "Param key " + kSplit[0] + " not found in postdata");
					}
					post.put(kSplit[1], postdata.get(kSplit[0]));
				}
			}

			// A non-blank postparamstr names a postdata entry holding comma-separated name/value
			// items, split by the configured delimiter (":" when it is blank). For example, "a:1,
			// b:2, c" adds a=1, b=2 and c="". Items containing more than one delimiter are
			// skipped. Because split takes a regex, the delimiter is read as a pattern.
			if (postparamstr.trim().length() > 0) {
				String dynamicStr = (String) postdata.get(postparamstr);
				String[] splitter = dynamicStr.split(",");
				String delimiter = ScrapperMain.DYNAMIC_POSTPARAM_DELIMITER;

				if (delimiter.trim().length() == 0) {
					delimiter = ":";
				}

				ScrapperUtil.print("Dynamic postparamstr delimiter " + delimiter, writeruniq);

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

			HashMap newpost = new HashMap();
			// Hidden JSON expansion runs after all other post params, so its entries override
			// them. Optional post params are added last and override both.
			newpost = inputHiddenParam(post);

			newpost.putAll((HashMap) inputdata.get("optionalpostparam"));

			HashMap headers = new HashMap();

			// Every header key must exist in postdata; otherwise the request fails before any URL
			// is called.
			for (int j = 0; j < headerlist.size(); j++) {

				String k = (String) headerlist.get(j);
				if (postdata.containsKey(k)) {
					headers.put(k, postdata.get(k));
				} else {
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						ScrapperUtil.print("Header key " + k + " not found", writeruniq);
					}
					throw new ScraperException(ScrapperMain.postdata_key_Not_Found_ERROR, "Header key " + k + " not found in postdata");
				}
			}

			HashMap newheaders = new HashMap();
			// Optional headers are added after cookie merging, so an optional header ending in
			// _cookie is not folded into the Cookie header.
			newheaders = inputCookieParam(headers, writeruniq);

			newheaders.putAll((HashMap) inputdata.get("optionalheaderparam"));

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				ScrapperUtil.print("User-Agent Boolean value " + ScrapperMain.USERAGENT, writeruniq);
			}

			// With USERAGENT off, the fixed User-Agent replaces any supplied one. With it on, the
			// fixed value is used only when none, or a blank one, was supplied.
			if (!ScrapperMain.USERAGENT) {
				newheaders.put("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_5; en-us) AppleWebKit/525.27.1 (KHTML, like Gecko) Version/3.2.1 Safari/525.27.1");
			} else {

				if (!newheaders.containsKey("User-Agent") || newheaders.get("User-Agent") == null || newheaders.get("User-Agent").toString().trim().length() == 0) {
					newheaders.put("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_5; en-us) AppleWebKit/525.27.1 (KHTML, like Gecko) Version/3.2.1 Safari/525.27.1");
				}
			}

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				ScrapperUtil.print("Headers ::: " + newheaders, writeruniq);
			}

			if (urllist != null && urllist.size() > 0) {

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
						ScrapperUtil.print("isEncodingReq ::: " + isEncodingReq, writeruniq);
					}

					// Property keys found inside the URL are replaced with values from
					// <appid>.properties: for example, key HOST in "HOST/login" is replaced by the
					// HOST property. A key present in the URL but without a property value fails
					// the request.
					if (propkeyname != null && propkeyname.size() > 0) {

						Properties scraperProps;

						String propFileName = appid + ".properties";

						String propFileContent = ScrapperMain.loadScraperFile(appid, apiVersion, nativeapppath, propFileName);

						if (!StringUtils.isNotBlank(propFileContent)) {
							throw new ScraperException(ScrapperMain.prop_file_Not_Found_ERROR, propFileName + " file not found");
						}

						scraperProps = new Properties();
						try {
							scraperProps.load(new StringReader(propFileContent));
						} catch (IOException e) {
							throw new ScraperException(ScrapperMain.prop_file_Not_Found_ERROR, e.getMessage(), e);
						}

						for (int j = 0; j < propkeyname.size(); j++) {
							String propkey = ((String) propkeyname.get(j)).trim();
							if (targetURL != null && targetURL.contains(propkey)) {

								String propvalue = scraperProps.getProperty(propkey);

								if (propvalue == null) {
									throw new ScraperException(ScrapperMain.prop_key_Not_Found_ERROR, propkey + "   key value pair not find in " + appid + ".properties");
								}

								targetURL = targetURL.replace(propkey, propvalue);
							}
						}
					}

					// Runs after property substitution, so placeholders introduced by a property
					// value are also replaced.
					targetURL = replaceDynamicParamsInURL(targetURL, postdata, urlparamlist, newpost, writeruniq);

					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						ScrapperUtil.print("targetURL :::::" + targetURL, writeruniq);
					}

					// If encoding fails, the unencoded URL is used and the failure is only
					// printed.
					if (isEncodingReq) {
						try {
							targetURL = urlencoder(targetURL);
						} catch (Exception e) {
							if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
								ScrapperUtil.print("problem with target URL:::::" + targetURL + "   Exception is :" + e.getMessage(), writeruniq);
							}
						}
					}

					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						ScrapperUtil.print("targetURL after Encoding:::::" + targetURL, writeruniq);
					}

					// calltype "get" is matched in any case, but "post" only in lower case. Any
					// other value sends no request and leaves output as it was.
					if (calltype.equalsIgnoreCase("get")) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							ScrapperUtil.print("Enter Inside GET", writeruniq);
						}
						output.clear();

						startTime = System.currentTimeMillis();

						// A per-URL conlib overrides the global connection library; an empty
						// conlib means the global setting is used.
						if (!conLib.equalsIgnoreCase("")) {
							if (conLib.equals("urlconnection")) {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside urlconnection", writeruniq);
								}
								output = UrlUtil.urlConnGetMethod(targetURL, newheaders, javascrenbl, socketTimeOut, writeruniq);
							} else {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside httpclient", writeruniq);
								}
								output = UrlUtil.httpClientGet(targetURL, newheaders, javascrenbl, socketTimeOut, writeruniq);
							}
						} else {
							if (ScrapperMain.connectionLibrary.equals("urlconnection")) {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside urlconnection", writeruniq);
								}
								output = UrlUtil.urlConnGetMethod(targetURL, newheaders, javascrenbl, socketTimeOut, writeruniq);
							} else {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside httpclient", writeruniq);
								}
								output = UrlUtil.httpClientGet(targetURL, newheaders, javascrenbl, socketTimeOut, writeruniq);
							}
						}

						endTime = System.currentTimeMillis();

						// serviceExecTime is overwritten for each URL, so it reports the time of
						// the last request.
						if (tMap != null) {
							tMap.put("serviceExecTime", (endTime - startTime) + "");
						}

						// In full debug mode, the body is written to
						// <logfolderpath>/<serviceid>_url_<i>.html. Any failure while writing
						// aborts the request with the HTML file error.
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {

							try {
								OutputStreamWriter out;

								if (logfolderpath != null) {
									out = new OutputStreamWriter(new FileOutputStream(logfolderpath + File.separator + serviceid + "_url_" + i + ".html"), "UTF-8");
									BufferedWriter writer = new BufferedWriter(out);
									ScrapperUtil.print(output.get(0).toString(), writer);
									writer.close();
								}

								ScrapperUtil.print("Cookies ::: _url_" + i + "    >>>  " + output.get(1).toString(), writeruniq);
								ScrapperUtil.print("TargerUrl output ---->>>>" + output.get(2), writeruniq);
								ScrapperUtil.print("TIME DOWNLOAD >>   " + (endTime - startTime), writeruniq);

							} catch (Exception e) {
								LOGGER.error(e.getMessage(), e);
								throw new ScraperException(ScrapperMain.HTML_file_ERROR, e.getMessage(), e);
							}

						}
						// Headers are cleared after each get or post, so headers, cookies and
						// User-Agent go only with the first request made. Later URLs are sent with
						// an empty header map.
						newheaders.clear();
					} else if (calltype.equals("post")) {

						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
							ScrapperUtil.print("Enter Inside POST", writeruniq);
							ScrapperUtil.printMap("POST PARAM :::  ", newpost, writeruniq);
						}
						output.clear();

						startTime = System.currentTimeMillis();
						if (!conLib.equalsIgnoreCase("")) {
							if (conLib.equals("urlconnection")) {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside urlconnection", writeruniq);
								}
								output = UrlUtil.urlConnPostMethod(targetURL, newpost, newheaders, javascrenbl, repeatedParamForUrlConnection, socketTimeOut, writeruniq);
							} else {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside httpclient", writeruniq);
								}
								output = UrlUtil.httpClientPost(targetURL, newpost, newheaders, javascrenbl, repeatedArrayFormation, socketTimeOut, writeruniq);
							}
						} else {
							if (ScrapperMain.connectionLibrary.equals("urlconnection")) {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside urlconnection", writeruniq);
								}
								output = UrlUtil.urlConnPostMethod(targetURL, newpost, newheaders, javascrenbl, repeatedParamForUrlConnection, socketTimeOut, writeruniq);
							} else {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
									ScrapperUtil.print("Enter Inside httpclient", writeruniq);
								}
								output = UrlUtil.httpClientPost(targetURL, newpost, newheaders, javascrenbl, repeatedArrayFormation, socketTimeOut, writeruniq);
							}
						}

						endTime = System.currentTimeMillis();
						if (tMap != null) {
							tMap.put("serviceExecTime", (endTime - startTime) + "");
						}

						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {

							try {
								if (logfolderpath != null) {
									OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logfolderpath + File.separator + serviceid + "_url_" + i + ".html"), "UTF-8");
									BufferedWriter writer = new BufferedWriter(out);

									ScrapperUtil.print(output.get(0).toString(), writer);
									writer.close();
								}

								ScrapperUtil.print("Cookies ::: _url_" + i + "    >>>  " + output.get(1).toString(), writeruniq);
								ScrapperUtil.print("TargerUrl output ---->>>>" + output.get(2), writeruniq);
								ScrapperUtil.print("TIME DOWNLOAD >>   " + (endTime - startTime), writeruniq);
							} catch (Exception e) {
								throw new ScraperException(ScrapperMain.HTML_file_ERROR, e.getMessage(), e);
							}

						}

						newheaders.clear();
						// Post parameters are cleared only after a post, so a get made before a
						// post leaves them in place for that post.
						newpost.clear();

					}

				} // end of for(URL Searching)

			} else {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					ScrapperUtil.print("post param should be 0", writeruniq);
				}
				// A missing or empty urllist fails with the URL-not-found error code.
				throw new ScraperException(ScrapperMain.url_param_Not_Found_ERROR, "pass atleast one url in dsl file");
			}

			return output;
		}

	}

	/**
	 * Replaces every occurrence of each listed key found in the URL with its postdata value. It
	 * also removes that key from newpost, so the value is not sent again as a body parameter.
	 * Example: key ACCT in "/acct/ACCT/info" with ACCT=42 gives "/acct/42/info". A key present in
	 * the URL but missing from postdata fails the request; keys absent from the URL are ignored.
	 */
	public static String replaceDynamicParamsInURL(String targetURL, HashMap postdata, List urlparamlist, HashMap newpost, BufferedWriter writer) throws ScraperException {

		for (int j = 0; j < urlparamlist.size(); j++) {

			String replKey = ((String) urlparamlist.get(j)).trim();

			if (targetURL != null && targetURL.contains(replKey)) {

				String postdataParam = (String) postdata.get(replKey);

				if (postdataParam == null) {
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
						ScrapperUtil.print("repurlparam key " + replKey + " not found", writer);
					}
					throw new ScraperException(ScrapperMain.postdata_key_Not_Found_ERROR, "repurlparam key " + replKey + " not found in postdata");
				}

				targetURL = targetURL.replace(replKey, postdataParam);

				newpost.remove(replKey);
			}
		}

		return targetURL;
	}

	/**
	 * Rebuilds the query string, passing each value through EncodeUtils.encode and leaving names
	 * unchanged. Items without "=" are copied as they are. "=" splits only once, so later equals
	 * signs stay inside the value: "p?a=x=y&b" encodes "x=y" and keeps "b". A URL without "?" is
	 * returned unchanged.
	 */
	private static String urlencoder(String url) {
		String tempUrl = "";

		if (url != null && url.contains("?")) {
			String[] parts = url.split("\\?");
			String[] input = parts[1].split("&");

			for (int i = 0; i < input.length; i++) {
				String[] keyvalue = input[i].split("=", 2);
				if (keyvalue.length == 1) {
					tempUrl += keyvalue[0] + "&";
				} else {
					tempUrl += keyvalue[0] + "=" + EncodeUtils.encode(keyvalue[1]) + "&";
				}
			}
			// Drops the "&" added after the last item.
			url = parts[0] + "?" + tempUrl.substring(0, tempUrl.length() - 1);
			return url;
		}
		return url;
	}

	/**
	 * Converts the first records entry whose key ends in hiddenkeyvalue into a JSON string field.
	 * Rows with a non-blank hiddenkey are merged into one map, and repeated keys are joined with a
	 * backtick: rows (sid,1) and (sid,2) give {"sid":"1`2"}. The JSON is stored in flds_only under
	 * the key's prefix plus "hiddenjson", so "login_hiddenkeyvalue" gives "login_hiddenjson". When
	 * the key starts with hiddenkeyvalue, <serviceid>_hiddenjson is used instead. The record is
	 * then removed.
	 */
	private static HashMap checkHiddenKeyValue(HashMap input, String serviceid) throws ScraperException {
		HashMap finaljson = new HashMap();
		HashSet jsonrecords = new HashSet();

		try {

			Iterator<?> it = ((HashMap) input.get("records")).entrySet().iterator();
			Object objectKey = null;
			String key = "";
			while (it.hasNext()) {

				Map.Entry o = (Map.Entry) it.next();
				objectKey = o.getKey();
				if (null != objectKey) {
					key = (String) objectKey;
					if (key.endsWith("hiddenkeyvalue")) {

						List keyvalue = (List) ((HashMap) input.get("records")).get(key);
						if (keyvalue != null && keyvalue.size() > 0) {
							for (int i = 0; i < keyvalue.size(); i++) {

								HashMap f = (HashMap) keyvalue.get(i);

								if (((String) f.get("hiddenkey")).trim().length() != 0) {
									if (!finaljson.containsKey(f.get("hiddenkey"))) {
										finaljson.put(f.get("hiddenkey"), f.get("hiddenvalue"));
									} else {
										String temp = "";
										temp = (String) finaljson.get(f.get("hiddenkey"));
										temp += "`" + f.get("hiddenvalue");
										finaljson.put(f.get("hiddenkey"), temp);
									}
								}
							}
						}

						jsonrecords.add(key);
						Gson gson = new Gson();
						String hidden_serviceid = gson.toJson(finaljson);

						int hidden_index = key.indexOf("hiddenkeyvalue");
						if (hidden_index == 0) {
							((HashMap) (input.get("flds_only"))).put(serviceid + "_hiddenjson", hidden_serviceid);
						} else {
							((HashMap) (input.get("flds_only"))).put(key.substring(0, hidden_index) + "hiddenjson", hidden_serviceid);
						}

						((HashMap) input.get("records")).remove(key);

						// Returning right after the removal ends the iteration, so the iterator
						// never runs over the changed map. Any further hiddenkeyvalue records stay
						// in records.
						return input;

					}
				}

			}
			return input;
		} catch (Exception e) {
			throw new ScraperException(ScrapperMain.gson_parser_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Entry point for one scrape. It reads request settings from serviceIDAppID, builds the input
	 * tree from the DSL, applies NTLM and proxy settings, fetches the response, parses it into a
	 * DOM and evaluates the output tree. It returns evaluateCommandTree's map, with the cookie,
	 * the final URL, opstatus "0" and, for network calls, httpStatusCode added to flds_only.
	 */
	public static HashMap scrapperMain(HashMap serviceIDAppID, HashMap postdata, HashMap tMap, ServiceDSL serviceDSL) throws ScraperException {

		String serviceid = "";
		String nativeapppath = "";
		String logfolderpath = "";
		String appid = "";
		String httpStatusCode = "-1";

		boolean isFile = true;

		Document doc = null;

		HashMap output = new HashMap();

		BufferedWriter writer = null;

		String htmlString = "";

		boolean normalSpace = false;

		long startTime = 0;
		long endTime = 0;

		List fileContent = null;

		try {

			writer = (BufferedWriter) serviceIDAppID.get("bufferedwriter");

			serviceid = (String) serviceIDAppID.get("serviceid");

			nativeapppath = (String) serviceIDAppID.get("nativeapppath");
			logfolderpath = (String) serviceIDAppID.get("logfolderpath");
			appid = (String) serviceIDAppID.get("appid");

			Integer socketTimeOut = (Integer) serviceIDAppID.get("sockettimeout");

			// Sets the static separator that evaluateCommandTree uses for this call.
			channel_seperator_string = (String) serviceIDAppID.get("channel");

			String inputDSLLogic = serviceDSL.getInputString();

			// Input DSL file Convert the input DSL file to Tree
			serviceDSL.setInputTree(inputDSLLogic, postdata, writer);

			HashMap inputTreeHash = serviceDSL.getInputTree();

			if (inputTreeHash.containsKey("file")) {
				isFile = true;
			} else {
				// Only the first URL entry decides normalspace. When set, extraction works on the
				// raw body instead of the output of replacejunkdata.
				List urlList = (List) inputTreeHash.get("urllist");
				HashMap url = (HashMap) urlList.get(0);
				if (url.containsKey("normalspace")) {
					normalSpace = true;
				}

				isFile = false;

			}

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				ScrapperUtil.printMap("POSTDATA FROM MIDDLEWARE  ::::   ", postdata, writer);
				ScrapperUtil.print("INPUT DSL FILE TREE   " + inputTreeHash, writer);
			}

			String isNtlm = (String) postdata.get("is_ntlm");
            // NTLM mode, user and password hold for this request only, not for the requests after it.
            ScrapperMain.NT_MODE = "";
            ScrapperMain.NT_USER = "";
            ScrapperMain.NT_PASS = "";
            if ("true".equals(isNtlm)) {
                String nt_domain = (String) postdata.get("ntlm_domain");
                String nt_host = (String) postdata.get("ntlm_host");
                String nt_user = (String) postdata.get("ntlm_user");
                String nt_pass = (String) postdata.get("ntlm_pass");
                ScrapperMain.NT_MODE = "ntlm";
                // Domain and host are replaced only when supplied, so otherwise they keep values
                // from an earlier call. Mode, user and password, by contrast, were reset above.
                if (nt_domain != null)
                    ScrapperMain.NT_DOMAIN = nt_domain;

                if (nt_host != null)
                    ScrapperMain.NT_HOST = nt_host;

                if (nt_user != null)
                    ScrapperMain.NT_USER = nt_user;

                if (nt_pass != null)
                    ScrapperMain.NT_PASS = nt_pass;

                UrlUtil.populateConfigMap();

                // The NTLM entries are removed, so they are no longer in postdata when the debug
                // print and getUrlDataCookie read it.
                postdata.remove("is_ntlm");
                postdata.remove("ntlm_domain");
                postdata.remove("ntlm_host");
                postdata.remove("ntlm_user");
                postdata.remove("ntlm_pass");

                if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
                    ScrapperUtil.printMap("AFTER REMOVING THE NTLM DETAILS IN POSTDATA FROM MIDDLEWARE  ::::   ", postdata, writer);
                }
            }
            // The proxy flag is passed on only when it is non-blank. populateConfigMap is called
            // with the map every time, even when the map is empty.
            Map<String, String> map = new HashMap<String, String>();
            String ignorehttpProxy = (String) serviceIDAppID.get("ignorehttpproxy");
            if (StringUtils.isNotBlank(ignorehttpProxy)) {
                map.put("ignorehttpproxy", (String) serviceIDAppID.get("ignorehttpproxy"));
            }
            UrlUtil.populateConfigMap(map);
			// Fetch the url data from this function and validate it
			String postparamstr = (String) inputTreeHash.get("postparamstr");

			String apiVersion = (String) serviceIDAppID.get("X-Kony-API-Version");
			fileContent = getUrlDataCookie(inputTreeHash, postdata, serviceid, appid, apiVersion, postparamstr, nativeapppath, logfolderpath, tMap, socketTimeOut, writer);

			// Both maps are emptied once the fetch succeeds. postdata is the caller's map, so the
			// caller sees it empty afterwards.
			if (inputTreeHash != null) {
				inputTreeHash.clear();
				inputTreeHash = null;
			}

			if (postdata != null) {
				postdata.clear();
				postdata = null;
			}

		} catch (ScraperException e) {
			LOGGER.error(e.getMessage(), e);
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
				ScrapperUtil.print(e.getErrorCode() + " " + e.getErrorMessage(), writer);
			}

			output = new HashMap();
			HashMap flds_only = new HashMap();
			flds_only.put("errmsg", e.getErrorMessage());
			flds_only.put("opstatus", e.getErrorCode());
			output.put("flds_only", flds_only);
			return output;

		}

		// fileContent is set whenever this line is reached, because every ScraperException in the
		// block above returns early.
		String htmlRawString = (String) fileContent.get(0);

		if (normalSpace) {
			htmlString = htmlRawString;

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
				ScrapperUtil.print("NormalSpace flag is enabled: Extraction will be done on Raw data", writer);
			}
		} else {
			htmlString = replacejunkdata((String) fileContent.get(0));
		}

		String cookie = (String) fileContent.get(1);

		String targetUrl = (String) fileContent.get(2);

		// Index 3 exists only for network calls. In file mode the list has three entries, and the
		// "-1" status never reaches the output.
		if (!isFile) {
			httpStatusCode = String.valueOf(fileContent.get(3));
		}

		// Creating Document format
		try {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				startTime = System.currentTimeMillis();
			}
			// The DOM is built from htmlString, so the normalspace choice also affects XPath
			// results.
			doc = XmlUtils.getDocument(htmlString, writer); // XML Doc

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				endTime = System.currentTimeMillis();
				ScrapperUtil.print("DOCUMENT FORMATION TIME ---->>>>" + (endTime - startTime), writer);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
				ScrapperUtil.print("opstatus:11130 " + e.toString(), writer);
			}

			output = new HashMap();
			HashMap flds_only = new HashMap();
			flds_only.put("errmsg", e.toString());
			flds_only.put("opstatus", ScrapperMain.String_to_Dom_Conversion_ERROR);

			if (!isFile) {
				flds_only.put("httpStatusCode", httpStatusCode);
			}

			output.put("flds_only", flds_only);
			return output;
		}

		try {
			// Command Tree function
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				startTime = System.currentTimeMillis();
			}

			HashMap inputCommandTree = serviceDSL.getOutputTree();

			// Command TREE
			output = evaluateCommandTree(inputCommandTree, doc, htmlString, writer);

			// Runs after the tree is evaluated, so hiddenkeyvalue records from colparsingnew are
			// already in records.
			output = checkHiddenKeyValue(output, serviceid);

			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
				endTime = System.currentTimeMillis();
				ScrapperUtil.print("Total Time Taken to parse Tree  ::::  " + (endTime - startTime), writer);
			}

			// A cookie entry in the output tree exposes the response cookie as <name>_cookie,
			// using the service id when the name is empty. Keys of this shape are the ones
			// inputCookieParam merges into a Cookie header.
			if (inputCommandTree.containsKey("cookie")) {
				String cookieNameStr = (String) inputCommandTree.get("cookie");
				if (cookieNameStr.equals("")) {
					((HashMap) (output.get("flds_only"))).put(serviceid + "_cookie", cookie);
				} else {
					((HashMap) (output.get("flds_only"))).put(cookieNameStr + "_cookie", cookie);
				}
			}

			((HashMap) (output.get("flds_only"))).put(serviceid + "_url", targetUrl);
			((HashMap) (output.get("flds_only"))).put("opstatus", "0");

			if (!isFile) {
				((HashMap) (output.get("flds_only"))).put("httpStatusCode", httpStatusCode);
			}

			return output;

		} catch (ScraperException e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR")) {
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
				ScrapperUtil.print(e.getErrorCode() + " " + e.getErrorMessage(), writer);
			}

			output = new HashMap();
			HashMap flds_only = new HashMap();
			flds_only.put("errmsg", e.getErrorMessage());
			flds_only.put("opstatus", e.getErrorCode());

			if (!isFile) {
				flds_only.put("httpStatusCode", httpStatusCode);
			}

			output.put("flds_only", flds_only);
			return output;
		}
	}

	/**
	 * Builds a colparsingnew record as a list of maps, one per node that the record xpath matches
	 * in the reparsed document; each field's value is taken as a string by XPathUtil. Only the
	 * first inner record definition is used. When it exists, each row gets an "innerrecord" map
	 * from the inner recid to a list of maps, one per inner node under that row.
	 * checkHiddenKeyValue later reads these rows' hiddenkey and hiddenvalue fields.
	 */
	public static List evaluateRecordNew(HashMap r, XPathEngine xpathEngine, Document document) throws Exception {

		List fields = (List) r.get("fields");

		List fieldResults = new ArrayList();

		HashMap innerRecord = null;

		// The record definition must contain an innerrecord list, even an empty one, because its
		// size is read directly.
		if (((List) r.get("innerrecord")).size() > 0) {
			innerRecord = (HashMap) ((List) r.get("innerrecord")).get(0);// only the first inner record is used
		}

		List innerFields = null;
		String innerRecId = "";
		String innerXpath = "";

		if (innerRecord != null && innerRecord.size() > 0) {
			innerRecId = (String) innerRecord.get("recid");
			innerXpath = (String) innerRecord.get("xpath");
			innerFields = (List) innerRecord.get("fields");
		}

		String recXpath = (String) r.get("xpath");
		NodeList nodeList = XPathUtil.evaluateAsNodeList(document, recXpath, null);
		Iterator it;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			HashMap fieldVals = new HashMap();
			it = fields.iterator();
			while (it.hasNext()) {
				HashMap fmap = (HashMap) it.next();
				String fXpath = (String) fmap.get("xpath");
				String name = (String) fmap.get("fldname");
				String value = XPathUtil.evaluateAsString(node, fXpath, null);
				fieldVals.put(name, value);
			}

			if (innerRecord != null && innerRecord.size() > 0) {
				NodeList innerNodeList = XPathUtil.evaluateAsNodeList(node, innerXpath, null);
				List innerRecordSave = new ArrayList();
				for (int j = 0; j < innerNodeList.getLength(); j++) {
					Node innerNode = innerNodeList.item(j);
					HashMap innerfieldVals = new HashMap();
					it = innerFields.iterator();
					while (it.hasNext()) {
						HashMap fmap = (HashMap) it.next();
						String fXpath = (String) fmap.get("xpath");
						String name = (String) fmap.get("fldname");
						String value = XPathUtil.evaluateAsString(innerNode, fXpath, null);
						innerfieldVals.put(name, value);
					}
					innerRecordSave.add(innerfieldVals);
				}

				HashMap InnerRecordMapping = new HashMap();
				InnerRecordMapping.put(innerRecId, innerRecordSave);

				fieldVals.put("innerrecord", InnerRecordMapping);
			}
			fieldResults.add(fieldVals);
		}
		return fieldResults;
	}

	/**
	 * Evaluates a colparsingnew field as a string over the reparsed document. It removes anything
	 * between < and >, then turns newline, carriage return, tab and backspace characters into
	 * spaces: "<b>Hi</b>\nthere" becomes "Hi there". A failing evaluation is logged and yields "".
	 */
	private static String evalParamNew(String fXpath, Document document) {
		String value = "";
		try {
			value = XPathUtil.evaluateAsString(document, fXpath, null);
			value = value.replaceAll("<(.*?)>|</\\w*>|<\\w*/>", "");
			value = value.replaceAll("\n|\r|\t|\b", " ");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Walks the document the same way as evaluateRecordNew, but builds Record objects in a Dataset
	 * whose id is the recid. Each row's inner rows form a nested Dataset with the inner recid. The
	 * returned list always holds that one Dataset, even when no node matches, so
	 * evaluateCommandTree always stores it under the newparsingdataset key.
	 */
	public static List evaluateRecordNewDataset(HashMap r, XPathEngine xpathEngine, Document document) throws Exception {

		String recId = (String) r.get("recid");
		com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
		dset.setId(recId);

		List fields = (List) r.get("fields");

		HashMap innerRecord = null;

		// As in evaluateRecordNew, the innerrecord list must be present, and only its first entry
		// is used.
		if (((List) r.get("innerrecord")).size() > 0) {
			innerRecord = (HashMap) ((List) r.get("innerrecord")).get(0);// only the first inner record is used
		}

		List innerFields = null;
		String innerRecId = "";
		String innerXpath = "";

		if (innerRecord != null && innerRecord.size() > 0) {
			innerRecId = (String) innerRecord.get("recid");
			innerXpath = (String) innerRecord.get("xpath");
			innerFields = (List) innerRecord.get("fields");
		}

		String recXpath = (String) r.get("xpath");
		NodeList nodeList = XPathUtil.evaluateAsNodeList(document, recXpath, null);
		Iterator it;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			Record record = new Record();
			it = fields.iterator();
			while (it.hasNext()) {
				HashMap fmap = (HashMap) it.next();
				String fXpath = (String) fmap.get("xpath");
				String name = (String) fmap.get("fldname");
				String value = XPathUtil.evaluateAsString(node, fXpath, null);
				record.addStringParam(name, value);
			}

			if (innerRecord != null && innerRecord.size() > 0) {
				NodeList innerNodeList = XPathUtil.evaluateAsNodeList(node, innerXpath, null);

				com.solvavo.middleware.dataobject.Dataset dsetInner = new com.solvavo.middleware.dataobject.Dataset();
				dsetInner.setId(innerRecId);

				for (int j = 0; j < innerNodeList.getLength(); j++) {
					Node innerNode = innerNodeList.item(j);
					Record recordInner = new Record();
					it = innerFields.iterator();
					while (it.hasNext()) {
						HashMap fmap = (HashMap) it.next();
						String fXpath = (String) fmap.get("xpath");
						String name = (String) fmap.get("fldname");
						String value = XPathUtil.evaluateAsString(innerNode, fXpath, null);
						recordInner.addStringParam(name, value);
					}
					dsetInner.addRecord(recordInner);
				}
				// The inner Dataset is attached to the row even when it has no records.
				record.addDataset(dsetInner);

			}
			dset.addRecord(record);
		}

		List res = new ArrayList();
		res.add(dset);
		return res;
	}
}
