/*
 * Turns scraper configuration maps into Dataset and Param objects, and HTML text into XML strings.
 * mainConvertHashToDataset builds the top-level dataset and adds one child dataset for each
 * "innerrecord" entry. convertHashToDataset maps "recid", "xpath" and each "fields" entry's
 * "fldname" and "xpath". convertHTML2XML runs the validator.nu parser into an XML serializer, and
 * convertDoc2xml serializes only the first body element of a DOM.
 */
package com.wellato.scrapper.gc;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;
import nu.validator.htmlparser.sax.XmlSerializer;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public final class ScrapperHelper {
    private static final Logger LOGGER = Logger.getLogger(ScrapperHelper.class);

    /**
     * All members are static, so the class is not meant to be instantiated.
     */
    private ScrapperHelper() {
    }

    /**
     * Builds the dataset object from the input.
     * 
     * @param inputHash
     * @return
     */
    public static Dataset mainConvertHashToDataset(Map inputHash) {
        Map inrec;
        Dataset dataset = convertHashToDataset(inputHash);
        // Child datasets are built with convertHashToDataset, so nesting stops at one level. An
        // empty innerrecord list leaves the datasets unset rather than setting an empty list.
        if (inputHash.containsKey("innerrecord")) {
            Dataset innerdataset;
            // Each list element must be a Map with the keys convertHashToDataset needs; anything
            // else fails with ClassCastException.
            List innerrecord = (List)inputHash.get("innerrecord");
            ArrayList<Dataset> arraydataset = new ArrayList<>();
            int innerrecordSize = innerrecord.size();
            if (innerrecordSize > 0) {
                for (int i = 0; i < innerrecordSize; i++) {
                    inrec = (Map)innerrecord.get(i);
                    innerdataset = convertHashToDataset(inrec);
                    arraydataset.add(innerdataset);
                }
                dataset.setDatasets(arraydataset);
            }
        }
        return dataset;
    }

    /**
     * Builds the dataset object from the input which contains details.
     * 
     * @param inputHash
     * @return
     */
    public static Dataset convertHashToDataset(Map inputHash) {
        Map field;
        // The keys "recid", "xpath" and "fields" are required, and a missing one throws
        // NullPointerException. For example, {recid: 7, xpath: "//tr", fields: [{fldname: "amt",
        // xpath: "td[2]"}]} gives a Dataset with id "7", source "//tr" and one Param named "amt"
        // with source "td[2]".
        String mainKey = inputHash.get("recid").toString();
        Dataset dataset = new Dataset();
        dataset.setSource(inputHash.get("xpath").toString());
        dataset.setId(mainKey);
        List recordFields = (List)inputHash.get("fields");
        int recordFieldsLength = recordFields.size();
        // With an empty fields list, params is left unset.
        if (recordFieldsLength > 0) {
            String name;
            String source;
            ArrayList<Param> params = new ArrayList<>();
            for (int i = 0; i < recordFieldsLength; i++) {
                field = (Map)recordFields.get(i);
                name = field.get("fldname").toString();
                source = field.get("xpath").toString();
                params.add(getKonyParam(name, source));
            }

            dataset.setParams(params);
        }
        return dataset;
    }

    /**
     * Builds the {@link Param} object from the input.
     * 
     * @param name
     * @param value
     * @return
     */
    private static Param getKonyParam(String name, String value) {
        // The field's xpath becomes the Param source, and its fldname becomes the name.
        Param param = new Param();
        param.setName(name);
        param.setSource(value);
        return param;
    }

    /**
     * 
     * Converts html to xml using nu parser and returns it as a string.
     * 
     * @param inputFileContent
     * @return
     */
    public static String convertHTML2XML(String inputFileContent)
            throws ScraperException {
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            in = new ByteArrayInputStream(EncodeUtils.getBytes(inputFileContent));
            out = new ByteArrayOutputStream();
            ContentHandler serializer = new XmlSerializer(out);

            // ALTER_INFOSET makes the parser change constructs that XML cannot express instead of
            // rejecting the document.
            HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
            parser.setContentHandler(serializer);

            // Registering the serializer as the lexical handler as well lets comments and CDATA
            // sections reach the output, which the content handler alone does not receive.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", serializer);

            parser.parse(new InputSource(in));

            // The serialized bytes are decoded as UTF-8 to build the result.
            return StringUtils.toEncodedString(out.toByteArray(), StandardCharsets.UTF_8);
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
                LOGGER.E().errorLog(Logger.T, "", e, e);
            }

            // Any parse or serialization failure is rethrown as ScraperException code 11132,
            // carrying the cause's message and the cause itself.
            throw new ScraperException(11132, e.getMessage(), e);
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
                LOGGER.E().errorLog(Logger.T, "", e, e);
            }
        }
    }

    /**
     * Converts the document to String.
     * 
     * @param doc
     * @return
     */
    public static String convertDoc2xml(Document doc) {
        // Stays empty when any step fails, so callers receive "" rather than an exception.
        String xmlString = "";
        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            // Secure processing puts the transformer factory under the limits that the XML API
            // defines for that feature.
            transfac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Only the first body element and its subtree are serialized, without an XML
            // declaration.
            NodeList list = doc.getElementsByTagName("body");
            Node node = list.item(0);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(node);

            trans.transform(source, result);
            xmlString = sw.toString();
        } catch (Exception e) {
            // The error is logged and swallowed, so the empty string is returned.
            LOGGER.E().errorLog(Logger.T, "", e, e);
        }
        return xmlString;
    }

}
