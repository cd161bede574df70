/*
 * Helpers for the scraper that turn scrape definitions held in nested maps into Dataset objects
 * with Param entries, parse HTML into well-formed XML text, and serialize the body element of a
 * DOM document. The map conversion expects the keys recid, xpath and fields on each record, each
 * field holding fldname and xpath, plus an optional innerrecord list one level down. The HTML and
 * DOM methods work independently of the map conversion.
 */
package com.wellato.scrapper.gc;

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

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;
import nu.validator.htmlparser.sax.XmlSerializer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public final class ScrapperHelper {
    private static final Logger LOGGER = LogManager.getLogger(ScrapperHelper.class);

    private ScrapperHelper() {}

    /**
     * Main conversion method
     * 
     * @param inputHash
     *            scrap source
     * @return dataset including the inner record datasets
     */
    public static Dataset mainConvertHashToDataset(Map inputHash) {

        // The outer record is converted first, and inner records become its child datasets.
        Dataset dataset = convertHashToDataset(inputHash);
        // check if there is list of inner level records
        if (inputHash.containsKey("innerrecord")) {
            // get inner records has a list
            List<Map> innerrecord = (List<Map>) inputHash.get("innerrecord");
            ArrayList<Dataset> arraydataset = new ArrayList<Dataset>();

            int innerrecordSize = innerrecord.size();
            // An empty innerrecord list leaves the child datasets unset rather than set to an
            // empty list.
            if (innerrecordSize > 0) {
                for (int i = 0; i < innerrecordSize; i++) {
                    // Inner records go through convertHashToDataset, so an innerrecord key inside
                    // them is ignored and nesting stops at one level.
                    Map inrec = (Map) innerrecord.get(i);
                    // process each inner record and add it to list of datasets
                    Dataset innerdataset = convertHashToDataset(inrec);
                    arraydataset.add(innerdataset);
                }
                // set all process inner records as list of datasets on the
                // dataset
                dataset.setDatasets(arraydataset);
            }
        }

        return dataset;
    }

    /**
     * Process each inner record by field and add to param list and return the
     * dataset
     * 
     * @param inputHash
     *            record with its id, xpath and fields
     * @return dataset built from the record
     */
    public static Dataset convertHashToDataset(Map inputHash) {

        // recid, xpath and fields are required, and a missing key throws NullPointerException.
        // Example: {recid=1, xpath=//div, fields=[{fldname=title, xpath=h1}]} gives a dataset with
        // id 1 and source //div, holding one param named title with source h1.
        String mainKey = inputHash.get("recid").toString();
        Dataset dataset = new Dataset();
        dataset.setSource(inputHash.get("xpath").toString());
        dataset.setId(mainKey);
        List<Map> recordFields = (List<Map>) inputHash.get("fields");
        int recordFieldsLength = recordFields.size();

        // With an empty fields list, no params are set on the dataset.
        if (recordFieldsLength > 0) {

            ArrayList<Param> params = new ArrayList<Param>();

            for (int i = 0; i < recordFieldsLength; i++) {
                Map field = recordFields.get(i);
                String name = field.get("fldname").toString();
                String source = field.get("xpath").toString();
                params.add(getKonyParam(name, source));
            }

            dataset.setParams(params);

        }

        return dataset;
    }

    /**
     * The field's xpath becomes the param's source, and no other property is set.
     */
    private static Param getKonyParam(String name, String value) {
        Param param = new Param();
        param.setName(name);
        param.setSource(value);
        return param;
    }

    /**
     * Parses HTML with the validator.nu SAX parser and writes the events back out as XML through
     * an XmlSerializer buffered in memory, returning the bytes decoded as UTF-8.
     */
    public static String convertHTML2XML(String inputFileContent) throws ScraperException {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {

            in = new ByteArrayInputStream(EncodeUtils.getBytes(inputFileContent));

            out = new ByteArrayOutputStream();

            ContentHandler serializer = new XmlSerializer(out);

            // ALTER_INFOSET makes the parser adjust content that XML cannot represent instead of
            // failing on it.
            HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
            parser.setContentHandler(serializer);
            // Registering the serializer as the lexical handler as well passes comments and CDATA
            // sections through to the output, not just elements and text.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", serializer);

            parser.parse(new InputSource(in));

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
                LOGGER.error(e, e);
            }

            // Any parse or I/O failure is rethrown as ScraperException code 11132, carrying the
            // original message and cause.
            throw new ScraperException(11132, e.getMessage(), e);
        } finally {
            // Closing in-memory byte streams releases no outside resource, so a failure here is
            // only logged.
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
     * Serializes the document's body element without an XML declaration. Any failure is logged and
     * an empty string returned.
     */
    public static String convertDoc2xml(Document doc) {
        String xmlString = "";
        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            // Secure processing makes the transformer apply the JAXP processing limits.
            transfac.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            // create string from xml tree
            NodeList list = doc.getElementsByTagName("body");
            // Only the first body element is serialized, and any later ones are ignored.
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
