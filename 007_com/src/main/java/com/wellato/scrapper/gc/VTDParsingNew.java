/*
 * Turns scraping rules into extracted data and prepares the HTML those rules run on.
 * convertHTML2XML turns raw HTML into well-formed XML for a VTDNav. convertHashToDataset and
 * mainConvertHashToDataset build the registry Dataset/Param rule tree from nested maps.
 * fillDatasets walks that tree against the navigator and produces result datasets whose records
 * group field values by the index of a shared ancestor element, with getParentOrder supplying that
 * index for both datasets and fields. Every XPath evaluation shares the caller's VTDNav, so its
 * cursor moves as matches are visited.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.xml.AutoPilot;
import com.solvavo.middleware.xml.NavException;
import com.solvavo.middleware.xml.VTDNav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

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

public class VTDParsingNew {
    private static final Logger LOGGER = Logger.getLogger(VTDParsingNew.class);
    public static final String ENCODING_UTF8 = "UTF-8";
    private static final String EMPTY_STRING = "";
    public static final String ENCODING_ISO8859_1 = "ISO-8859-1";

    public VTDParsingNew() {
    }

    /**
     * Evaluates xpath and returns the text of the last match, because each match overwrites xText;
     * with no match the result is "", and if an exception is thrown it is printed, not rethrown,
     * and the value reached before the failure is returned.
     */
    public String getVTDFieldText(VTDNav vn, String xpath) {
        String xText = "";

        try {
            AutoPilot ap = new AutoPilot(vn);
            int txtIdx = 0;
            int i = 0;
            ap.selectXPath(xpath);

            while((i = ap.evalXPath()) != -1) {
                // token type 2: attribute name, read its value
                if (vn.getTokenType(i) == 2) {
                    xText = vn.toString(vn.getAttrVal(vn.toString(i)));
                // token type 5: the matched token is the text itself
                } else if (vn.getTokenType(i) == 5) {
                    xText = vn.toString(i);
                } else {
                    // Any other match, such as an element, uses its text token; getText returns -1
                    // when there is none, which maps to "".
                    txtIdx = vn.getText();
                    if (txtIdx == -1) {
                        xText = "";
                    } else {
                        xText = vn.toString(txtIdx);
                    }
                }
            }

            ap.resetXPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xText;
    }

    /**
     * Builds one result dataset per node matched by each rule's source XPath, in rule order and
     * then match order, giving it the rule's id and the grouping index from getParentOrder. Param
     * rules fill its records, and each child rule is evaluated by a recursive call whose datasets
     * are hung on the record with the same index, so a child lands beside the fields that share
     * its ancestor. Any failure inside a rule is rethrown as ScraperException code "11133", which
     * stops the remaining rules.
     */
    public ArrayList<com.solvavo.middleware.dataobject.Dataset> fillDatasets(ArrayList<Dataset> sdatasets, VTDNav vn) throws ScraperException {
        Dataset sdataset = null;
        String dsource = null;
        String id = null;
        int parentDepth = 0;
        int parentOrder = 0;
        String[] tokens = null;
        ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = new ArrayList();
        AutoPilot ap = new AutoPilot();

        try {
            ap.bind(vn);
            Iterator itr = sdatasets.iterator();

            while(itr.hasNext()) {
                sdataset = (Dataset)itr.next();
                dsource = sdataset.getSource();
                id = sdataset.getId();

                try {
                    parentDepth = 0;
                    // The token count sets how far getParentOrder climbs; a leading slash yields
                    // an empty first token, so "/html/body/div" gives 4 tokens and 3 upward moves.
                    tokens = dsource.split("/+");
                    if (tokens != null) {
                        parentDepth = tokens.length;
                    }

                    ap.selectXPath(dsource);
                    int i = 0;
                    int j = 0;

                    while((i = ap.evalXPath()) != -1) {
                        parentOrder = this.getParentOrder(vn, parentDepth);
                        com.solvavo.middleware.dataobject.Dataset rdataset = new com.solvavo.middleware.dataobject.Dataset();
                        rdataset.setId(id);
                        rdataset.index = parentOrder;
                        ArrayList<Param> sparams = sdataset.getParams();
                        if (sparams.size() > 0) {
                            this.fillParamsForDataset(rdataset, sparams, vn);
                        }

                        ArrayList<Dataset> datasets = sdataset.getDatasets();
                        if (datasets.size() > 0) {
                            Iterator childIterator = datasets.iterator();

                            while(childIterator.hasNext()) {
                                Dataset chSDataset = (Dataset)childIterator.next();
                                ArrayList<Dataset> chDatList = new ArrayList();
                                chDatList.add(chSDataset);
                                // Each child rule is passed alone in a one-element list, so the
                                // recursion returns only that rule's datasets, one per node its
                                // XPath matches.
                                ArrayList<com.solvavo.middleware.dataobject.Dataset> chDatasetList = this.fillDatasets(chDatList, vn);
                                if (chDatasetList != null && chDatasetList.size() > 0) {
                                    Iterator chDatasetIterator = chDatasetList.iterator();

                                    while(chDatasetIterator.hasNext()) {
                                        com.solvavo.middleware.dataobject.Dataset chDataset = (com.solvavo.middleware.dataobject.Dataset)chDatasetIterator.next();
                                        // attach the child dataset to the record with the same order
                                        Record record = rdataset.getRecordOrder(chDataset.index);
                                        if (record == null) {
                                            record = new Record();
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

                        ++j;
                    }

                    ap.resetXPath();
                } catch (Exception ex) {
                    throw new ScraperException("11133", ex.getMessage(), ex);
                }
            }
        } finally {
            // Runs even when a ScraperException escapes, so the AutoPilot is reset on every exit
            // path.
            ap.resetXPath();
        }

        return datasetList;
    }

    // Index of the ancestor element that is parentDepth - 1 levels up from the current position.
    private int getParentOrder(VTDNav vn, int parentDepth) {
        // A depth of 1 takes the matched node's own index; a depth of 0 runs no loop iterations
        // and returns 0.
        int parentOrder = 0;
        // The push here and the pop below restore the cursor, so the caller's XPath iteration
        // resumes from the matched node.
        vn.push();
        if (parentDepth - 1 == 0) {
            parentOrder = vn.getCurrentIndex();
        } else {
            // Each of the parentDepth - 1 steps calls toElement(1); the index is recorded only
            // after a successful move and NavException is swallowed, so once moves stop succeeding
            // the last reached index is kept, or 0 if none worked.
            for(int idx = 0; idx < parentDepth - 1; ++idx) {
                try {
                    boolean moved = vn.toElement(1);
                    if (moved) {
                        parentOrder = vn.getCurrentIndex();
                    }
                } catch (NavException ex) {
                }
            }
        }

        vn.pop();
        return parentOrder;
    }

    /**
     * Adds each param rule's values to the dataset's records: every match of the rule's XPath is
     * read as an attribute value, a text token or element text, then stored as a Param with the
     * rule's name, data type and format in the record whose order equals the match's grouping
     * index. Fields whose matches share an ancestor index therefore end up in the same record.
     */
    private void fillParamsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset, ArrayList<Param> sparams, VTDNav vn) throws Exception {
        AutoPilot ap1 = new AutoPilot();
        Param sparam = null;
        String source = null;
        String name = null;
        String retValue = "";
        ap1.bind(vn);
        String[] tokens = null;
        Iterator it = sparams.iterator();

        while(it.hasNext()) {
            sparam = (Param)it.next();
            source = sparam.getSource();
            name = sparam.getName();
            String xpath = source;
            int i = 0;
            int parentOrder = 0;
            int parentDepth = 0;
            tokens = null;
            if (xpath == null) {
                ap1.selectXPath(source);
                if (source != null) {
                    tokens = source.split("/+");
                }
            } else {
                ap1.selectXPath(xpath);
                // Same depth rule as in fillDatasets: "/a/b" gives 3 tokens, so each match climbs
                // 2 levels before its index is taken.
                tokens = xpath.split("/+");
            }

            if (tokens != null) {
                parentDepth = tokens.length;
            }

            int j = 0;

            while((i = ap1.evalXPath()) != -1) {
                if (vn.getTokenType(i) == 2) {
                    retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
                    parentOrder = this.getParentOrder(vn, parentDepth);
                } else if (vn.getTokenType(i) == 5) {
                    retValue = vn.toString(i);
                    parentOrder = this.getParentOrder(vn, parentDepth);
                } else {
                    int txtIdx = vn.getText();
                    if (txtIdx == -1) {
                        retValue = "";
                    } else {
                        retValue = vn.toString(txtIdx);
                    }

                    parentOrder = this.getParentOrder(vn, parentDepth);
                }

                // Lookup by order lets a later param rule add its value to the record an earlier
                // rule created for the same ancestor.
                Record record = rdataset.getRecordOrder(parentOrder);
                if (record == null) {
                    record = new Record();
                    record.order = parentOrder;
                    rdataset.setRecord(record);
                }

                com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue, sparam.getDataType(), sparam.getFormat(), sparam.getFormatvalue());
                record.setParam(param);
                ++j;
            }

            ap1.resetXPath();
        }

        // Collections.sort uses Record's natural ordering, so Record must implement Comparable for
        // this call to work.
        Collections.sort(rdataset.getRecords());
    }

    /**
     * Builds the top rule from inputHash, then, when an "innerrecord" list is present and
     * non-empty, converts each of its maps into a child rule; only one level of nesting is read,
     * because convertHashToDataset ignores any "innerrecord" inside those maps.
     */
    public Dataset mainConvertHashToDataset(HashMap inputHash) {
        Dataset dataset = this.convertHashToDataset(inputHash);
        if (inputHash.containsKey("innerrecord")) {
            ArrayList innerrecord = (ArrayList)inputHash.get("innerrecord");
            ArrayList arraydataset = new ArrayList();
            int innerrecordSize = innerrecord.size();
            if (innerrecordSize > 0) {
                for(int i = 0; i < innerrecordSize; ++i) {
                    HashMap inrec = (HashMap)innerrecord.get(i);
                    Dataset innerdataset = this.convertHashToDataset(inrec);
                    arraydataset.add(innerdataset);
                }

                // With an empty or absent list setDatasets is never called, so the child list
                // stays as the new Dataset had it.
                dataset.setDatasets(arraydataset);
            }
        }

        return dataset;
    }

    /**
     * Expects "recid", "xpath" and "fields" keys, with each field map holding "fldname" and
     * "xpath"; a missing key fails with a NullPointerException when toString or size is called on
     * null, and an empty "fields" list leaves setParams uncalled.
     */
    public Dataset convertHashToDataset(HashMap inputHash) {
        String mainKey = inputHash.get("recid").toString();
        Dataset dataset = new Dataset();
        dataset.setSource(inputHash.get("xpath").toString());
        dataset.setId(mainKey);
        ArrayList recordFields = (ArrayList)inputHash.get("fields");
        int recordFieldsLength = recordFields.size();
        if (recordFieldsLength > 0) {
            ArrayList params = new ArrayList();

            for(int i = 0; i < recordFieldsLength; ++i) {
                HashMap field = (HashMap)recordFields.get(i);
                String name = field.get("fldname").toString();
                String source = field.get("xpath").toString();
                params.add(this.getKonyParam(name, source));
            }

            dataset.setParams(params);
        }

        return dataset;
    }

    /**
     * Only name and source are set, so data type, format and format value stay at whatever the new
     * Param holds when fillParamsForDataset copies them into results.
     */
    private Param getKonyParam(String name, String value) {
        Param param = new Param();
        param.setName(name);
        param.setSource(value);
        return param;
    }

    /**
     * Parses the HTML with the validator.nu HTML parser and streams its SAX events into an
     * XmlSerializer writing to a byte buffer, which is decoded back as UTF-8. ALTER_INFOSET makes
     * the parser adjust constructs XML cannot express instead of rejecting them, so the output is
     * well-formed XML for a VTDNav. Any failure becomes ScraperException code "11132".
     */
    public String convertHTML2XML(String inputFileContent) throws ScraperException {
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            in = new ByteArrayInputStream(inputFileContent.getBytes("UTF-8"));
            out = new ByteArrayOutputStream();
            ContentHandler serializer = new XmlSerializer(out);
            HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
            parser.setContentHandler(serializer);
            // Registering the serializer as the lexical handler as well passes comments and other
            // lexical events through to the output.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", serializer);
            InputSource source = new InputSource(in);
            // The declared encoding matches the UTF-8 bytes produced above, so the parser does not
            // have to detect the charset.
            source.setEncoding(ENCODING_UTF8);
            parser.parse(source);
            return new String(out.toByteArray(), "UTF-8");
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

            throw new ScraperException("11132", e.getMessage(), e);
        } finally {
            // Both streams are in-memory byte arrays, so closing them releases no external
            // resource; an error while closing is only logged.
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
     * Serializes only the first "body" element of doc, without an XML declaration, with secure
     * processing requested from the factory; any error is logged and "" is returned.
     */
    public String convertDoc2xml(Document doc) {
        String xmlString = "";

        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            transfac.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty("omit-xml-declaration", "yes");
            NodeList list = doc.getElementsByTagName("body");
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
