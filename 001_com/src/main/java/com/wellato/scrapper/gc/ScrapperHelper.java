/*
 * Turns scraper record definitions held in untyped maps into Dataset and Param objects, and
 * converts HTML text to XML. A record map supplies recid as the id, xpath as the source and a
 * fields list whose entries give fldname and xpath for each Param. mainConvertHashToDataset adds
 * one level of child datasets from an innerrecord list. convertHTML2XML runs a tolerant HTML
 * parser whose SAX events are serialized straight to XML, and convertDoc2xml turns a DOM's body
 * element back into a string.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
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

	public static Dataset mainConvertHashToDataset(Map inputHash) {

		Dataset dataset = convertHashToDataset(inputHash);
		// Only one level of nesting is built: inner records go through convertHashToDataset, which
		// ignores any innerrecord they hold. An empty list leaves the child datasets unset rather
		// than setting an empty list.
		if (inputHash.containsKey("innerrecord")) {
			List innerrecord = (List) inputHash.get("innerrecord");
			ArrayList<Dataset> arraydataset = new ArrayList<>();
			int innerrecordSize = innerrecord.size();
			if (innerrecordSize > 0) {
				for (int i = 0; i < innerrecordSize; i++) {

					Map inrec = (Map) innerrecord.get(i);
					Dataset innerdataset = convertHashToDataset(inrec);
					arraydataset.add(innerdataset);
				}
				dataset.setDatasets(arraydataset);
			}

		}

		return dataset;
	}

	public static Dataset convertHashToDataset(Map inputHash) {
		// The keys recid, xpath and fields must all be present. A missing key makes toString or
		// size throw NullPointerException, and an entry that is not the expected type fails the
		// casts.
		String mainKey = inputHash.get("recid").toString();
		Dataset dataset = new Dataset();
		dataset.setSource(inputHash.get("xpath").toString());
		dataset.setId(mainKey);
		List recordFields = (List) inputHash.get("fields");
		int recordFieldsLength = recordFields.size();
		// With an empty fields list setParams is never called, so the dataset keeps whatever
		// params a new Dataset starts with.
		if (recordFieldsLength > 0) {
			ArrayList<Param> params = new ArrayList<>();
			for (int i = 0; i < recordFieldsLength; i++) {
				Map field = (Map) recordFields.get(i);

				String name = field.get("fldname").toString();
				String source = field.get("xpath").toString();
				params.add(getKonyParam(name, source));

			}
			dataset.setParams(params);

		}
		return dataset;

	}

	/**
	 * Generate a new Param object with name and value
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	private static Param getKonyParam(String name, String value) {

		Param param = new Param();
		param.setName(name);
		param.setSource(value);
		return param;
	}

	/**
	 * Convert HTML to XML
	 * 
	 * @param inputFileContent
	 * @throws ScraperException
	 */
	public static String convertHTML2XML(String inputFileContent) throws ScraperException {
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			in = new ByteArrayInputStream(EncodeUtils.getBytes(inputFileContent));
			out = new ByteArrayOutputStream();

			ContentHandler serializer = new XmlSerializer(out);

			// ALTER_INFOSET makes the parser adjust content that XML cannot represent instead of
			// failing, so the serialized output stays well-formed XML.
			HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
			parser.setContentHandler(serializer);
			// Registering the serializer as the SAX lexical handler also passes comments and CDATA
			// through. Without it only elements and text would reach the output.
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", serializer);

			parser.parse(new InputSource(in));
			return EncodeUtils.getString(out.toByteArray());

		} catch (Exception e) {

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

			// Any failure, including parse errors, is rethrown as ScraperException with code 11132
			// and the original cause. The streams are closed here and again in finally; closing
			// byte-array streams twice has no effect.
			throw new ScraperException("11132", e.getMessage(), e);
		} finally {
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
	 * Convert Doc to XML
	 * 
	 * @param doc
	 * @return
	 */
	public static String convertDoc2xml(Document doc) {
		String xmlString = "";
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			// Secure processing makes the transformer enforce the JAXP processing limits while
			// serializing.
			transfac.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer trans;

			trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			// create string from xml tree
			NodeList list = doc.getElementsByTagName("body");
			// Only the first body element is serialized, including its own tag. If anything fails,
			// the error is logged and the empty string is returned.
			Node node = list.item(0);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(node);
			trans.transform(source, result);
			xmlString = sw.toString();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
		return xmlString;
	}
}
