/*
 * Converts a scraper record description held in nested maps into Dataset objects with Param
 * children, and turns HTML into well-formed XML text. A record map must carry "recid", "xpath" and
 * a "fields" list whose entries each have "fldname" and "xpath". mainConvertHashToDataset builds
 * the outer Dataset and one child Dataset for each map in an optional "innerrecord" list.
 * convertHTML2XML parses HTML with the validator.nu parser and serializes the events as UTF-8 XML,
 * while convertDoc2xml writes the first body element of a DOM back out as markup.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;
import nu.validator.htmlparser.sax.XmlSerializer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public final class ScrapperHelper {
	
	private static final Logger LOGGER = Logger.getLogger(ScrapperHelper.class);
	
	private ScrapperHelper() {
		
	}
	
	/**
	 * This method creates an instance of Dataset Object and assigns it to the
	 * result.
	 * @param inputHash
	 * @return Dataset 
	 */
	public static Dataset mainConvertHashToDataset(Map inputHash) {

		// Only one level of nesting is handled: inner maps go through convertHashToDataset, so any
		// "innerrecord" list inside them is not read.
		Dataset dataset= convertHashToDataset(inputHash);
		if(inputHash.containsKey("innerrecord")){
			List innerrecord = (List) inputHash.get("innerrecord");
			ArrayList<Dataset> arraydataset= new ArrayList<>();
			int innerrecordSize = innerrecord.size();
			// With an empty list, setDatasets is never called, so the dataset keeps whatever
			// default child list it has.
			if (innerrecordSize > 0) {
				for(int i=0;i<innerrecordSize;i++){
					Map Inrec=(Map) innerrecord.get(i);
					Dataset innerdataset= convertHashToDataset(Inrec);
					arraydataset.add(innerdataset);
				}
				dataset.setDatasets(arraydataset);
			}
		}
		return dataset;
	}

	public static Dataset convertHashToDataset(Map inputHash) {

		// A missing "recid", "xpath" or "fields" key causes a NullPointerException; "fields" must
		// be present even when its list is empty.
		String mainKey = inputHash.get("recid").toString();
		Dataset dataset = new Dataset();
		dataset.setSource(inputHash.get("xpath").toString());
		dataset.setId(mainKey);
		List recordFields = (List) inputHash.get("fields");
		int recordFieldsLength = recordFields.size();
		// An empty fields list leaves params unset instead of setting an empty list.
		if (recordFieldsLength > 0) {
			ArrayList<Param> params = new ArrayList<>();
			for (int i = 0; i < recordFieldsLength; i++) {

				Map field = (Map) recordFields.get(i);
				String name = field.get("fldname").toString();
				String source = field.get("xpath").toString();
				// The field's xpath is stored as the Param source, not its value.
				params.add(getKonyParam(name, source));

			}
			dataset.setParams(params);
		}
		return dataset;
	}

	/**
	 * This utility method sets the property of the param
	 * 
	 * @param name
	 * @param value
	 * @return Param with the given name and source
	 */
	private static Param getKonyParam(String name, String value) {

		Param param = new Param();
		param.setName(name);
		param.setSource(value);
		return param;
	}

	/**
	 * This method will convert HTML content to well formed HTML document
	 * 
	 * @param inputFileContent
	 * @return the serialized XML
	 * @throws ScraperException
	 */
	public static String convertHTML2XML(String inputFileContent) throws ScraperException {

		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			in = new ByteArrayInputStream(inputFileContent.getBytes("UTF-8"));
			out = new ByteArrayOutputStream();

			ContentHandler s = new XmlSerializer(out);
			// ALTER_INFOSET makes the parser adjust content that XML cannot represent instead of
			// rejecting it.
			HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
			parser.setContentHandler(s);
			// Registering the serializer as the lexical handler as well carries comments and
			// similar lexical events into the output.
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", s);

			parser.parse(new InputSource(in));
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// Release resource if not released
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Exception e1) {
				LOGGER.error(e, e);
			}

			// Any parse or encoding failure is rethrown as code "11132", with the original
			// exception kept as the cause.
			throw new ScraperException("11132", e.getMessage(), e);
		} finally {
			// Release resource
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Exception e) {
				LOGGER.error(e, e);
			}
		}

	}
	/**
	 * This method converts Document object to XML String
	 * 
	 * @param doc
	 * @return XML String
	 */
	public static String convertDoc2xml(Document doc) {
		String xmlString = "";
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			transfac.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			
			Transformer trans = transfac.newTransformer();
			// Leaving out the XML declaration makes the result a bare markup fragment.
			trans.setOutputProperty("omit-xml-declaration", "yes");
			// Only the first body element is serialized; any other content in the document is
			// dropped.
			NodeList list = doc.getElementsByTagName("body");
			Node node = list.item(0);

			// create string from xml tree
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(node);
			trans.transform(source, result);
			xmlString = sw.toString();
			
		} catch (Exception e) {

			// Failures are logged and not rethrown, so callers receive the empty string set above.
			LOGGER.error(e, e);
		}

		return xmlString;
	}
}
