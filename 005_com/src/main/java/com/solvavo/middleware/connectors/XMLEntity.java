/*
 * Parses one XML response and evaluates configured XPath sources against it to fill the params,
 * datasets and records of result objects. The constructor turns the string into bytes in the given
 * encoding and parses them into a navigator. It also collects xmlns prefix declarations from the
 * raw text with a regex and binds a shared pilot that knows those prefixes. evalXPath, fillParams
 * and evalErrorDetailXPath reuse that shared pilot, while fillDatasets, fillRecords and their
 * helpers create their own pilots over the same navigator. A matched node becomes text by its
 * token type: an attribute value, character data, element text, or the serialized element fragment
 * decoded with the response encoding. A source wrapped in a core XPath function is evaluated in
 * two passes: first the inner node path, then the function with each hit's value put back in as a
 * literal.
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

/**
 * Holds the parse state for a single response: the navigator, the shared pilot, the namespace map
 * and the encoding. All pilots move the one navigator cursor, and getParentOrder saves and
 * restores that cursor with push and pop.
 */
public class XMLEntity {
    private static final Logger logger = Logger.getLogger(XMLEntity.class);
    /**
     * Read once when the class loads, so a log level changed later does not affect printLog or the
     * expression debug line in fillParams.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    /**
     * Compiled in the static block. isFunction uses it to spot a source that is a single call to
     * one of the listed functions.
     */
    private static Pattern xPathPattern = null;
    /**
     * Compiled in the static block. getNamespace uses it to pull prefix and URI pairs out of the
     * raw response text.
     */
    private static Pattern xmlTagPattern = null;
    private static final String COMMA = ",";
    private static final String SESSION_CONST = "session";
    /**
     * Navigator over the parsed bytes. It is shared by every pilot, and its cursor position is
     * what getParentOrder climbs from.
     */
    private VTDNav vn = null;
    /**
     * Shared pilot bound in the constructor and used by evalXPath, fillParams and
     * evalErrorDetailXPath. Each use ends with resetXPath so the next selectXPath starts fresh.
     */
    private AutoPilot ap = null;
    /**
     * Prefix to URI map from getNamespace. It is declared on every pilot before any selectXPath so
     * that prefixed paths resolve.
     */
    private Map<String, String> namespaces = null;
    private String responseEncoding = null;

    static {
        // Group 4 captures everything between the first opening parenthesis and the last closing
        // one, because matches() anchors the whole string and .+ is greedy. For example,
        // "substring-before(/a/b, '-')" gives group 4 "/a/b, '-'". Backtracking lets longer names
        // such as string-length match even though string is listed first.
        xPathPattern = Pattern.compile("((^(" + "last|position|count|" +
            "local-name|namespace-uri|name|" + "string|concat|contains|substring-before|substring-after|substring|string-length|normalize-space|translate|" +
            "boolean|not|true|false|lang|" + "number" + "))\\((.+)\\)$)");
        // Matches only prefixed declarations of the form xmlns:prefix= followed by a delimited
        // value; a default xmlns="..." has no colon and is not collected. Group 2 is the prefix
        // and group 3 is the value up to the next delimiter.
        xmlTagPattern = 
                Pattern.compile("(xmlns:([a-zA-Z0-9-_*\\.A-Za-z0-9]+)=[\"|']([^\"|']+)[\"|'])");
    }

    /**
     * Fails with ConnectorException code 8007 when the bytes do not parse and code 8006 when the
     * encoding name is unknown. In both cases no usable instance exists afterwards.
     */
    public XMLEntity(String response, String encoding) throws ConnectorException {
        try {
            VTDGen vg = new VTDGen();
            // The response is re-encoded with the caller's charset name. That same name is later
            // used to decode serialized fragments, so both directions agree.
            vg.setDoc(response.getBytes(encoding));
            vg.parse(true);
            // Stored only after a successful parse. getResponseEncoding falls back to UTF-8 if it
            // is ever null.
            setResponseEncoding(encoding);
            vn = vg.getNav();
            // The namespace scan reads the raw string rather than the parsed tree. Every matching
            // text is collected, and when a prefix is declared twice the later URI overwrites the
            // earlier one in the HashMap.
            this.namespaces = getNamespace(response);
            ap = new AutoPilot();
            ap.bind(vn);
            // Namespaces must be declared on the pilot before its first selectXPath; otherwise
            // prefixed sources in later calls cannot resolve.
            populateNamespaces(ap, this.namespaces);
        } catch (ParseException ex) {
            MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter() + "8007" + 
                    MiddlewareValidationListener.getNDCdelimiter() + "Error parsing the XML response.", ex);
            throw new ConnectorException("XMLEntity", "8007", "Error parsing the XML response.", ex);
        } catch (UnsupportedEncodingException ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("XMLEntity", "8006", "Invalid XML Response " + ex.getMessage(), 
                    ex);
        } 
    }

    /**
     * Returns vn.toString of the first hit's token index, or null when nothing matches. Any
     * exception is logged and also turns into null, and the finally block always resets the shared
     * pilot.
     */
    public String evalXPath(final String xpath) {
        try {
            ap.selectXPath(xpath);
            int i = 0;
            if((i = ap.evalXPath()) == -1)
                return null;
            return vn.toString(i);
        } catch (Exception e) {
            logger.error("Unable to find xpath faultCode and faultString");
            return null;
        } finally {
            ap.resetXPath();
        }
    }

    /**
     * Fills the result params by evaluating the XPath source of each param against the response xml.
     */
    public void fillParams(Result result, ArrayList<Param> sparams, DataControllerRequest request) throws ConnectorException {
        // Carries the value of the param being processed. It is cleared at the end of every
        // iteration, so a param whose branch assigns nothing ends up with an empty string.
        String retValue = "";
        Param sparam = null;
        String source = null;
        String name = null;
        String srcDataType = null;
        String target = null;
        int txtIdx = 0;
        try {
        // Fetched once per call. It is only needed when a param's target is "session", compared
        // case-insensitively further down.
        Session session = request.getSession();
        for (Iterator itr=sparams.iterator(); itr.hasNext();) {
            sparam = (Param)itr.next();
            source = sparam.getSource();
            name = sparam.getName();
            srcDataType = sparam.getDataType();
            target = sparam.getTarget();
            // A blank or null source skips the param entirely: no result param is added and
            // nothing is written to the session.
            if (source == null || "".equals(source.trim())) {
                continue;
            }
            try {
                try {
                    // A source that does not compile is logged and skipped here. If it reached the
                    // outer catch instead, it would abort the whole call with code 8013.
                    ap.selectXPath(source);
                } catch (Exception e) {
                    logger.warn("The xpath " + source + "doesn't exist.");
                    continue;
                }
                if (isDebug) {
                    logger.debug("expr string is " + ap.getExprString());
                }
                int i = 0;
                Expr expr = ap.getExpr();
                // A binary expression such as a comparison or an arithmetic step is evaluated as a
                // whole against the navigator. It yields a number or a boolean as text, and if it
                // is neither, retValue keeps the empty string from the previous reset.
                if(expr instanceof BinaryExpr) {
                    BinaryExpr be = (BinaryExpr)expr;
                    if(be.isNumerical())
                        retValue = String.valueOf(be.evalNumber(vn));
                    else if(be.isBoolean())
                        retValue = String.valueOf(be.evalBoolean(vn));
                    
                    String origValue = retValue ;
                    // Only params with data type "string" go through getFormatValue. The formatted
                    // text goes into the result, but the session write below still uses the raw
                    // retValue.
                    if("string".equals(sparam.getDataType())){
                        origValue = getFormatValue(retValue,sparam.getFormat(),sparam.getFormatvalue());
                    }
                    com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, origValue,sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());	
                    
                    result.setParam(param);
                }
                else if(expr instanceof FuncExpr) {
                    FuncExpr fExpr = (FuncExpr)expr;
                    if(fExpr.isString) 
                        retValue = ap.evalXPathToString();
                    else if(fExpr.isNumerical) {
                        double dd = ap.evalXPathToNumber();
                        // opcode 2 yields an integral result
                        if(fExpr.opCode == 2){
                            retValue = String.valueOf((int)dd);
                        }else{
                            retValue = String.valueOf(dd);    
                        }
                    }
                    else if(fExpr.isBoolean)
                        retValue = String.valueOf(ap.evalXPathToBoolean());
                    
                    String origValue = retValue ;
                    if("string".equals(sparam.getDataType())){
                        origValue = getFormatValue(retValue,sparam.getFormat(),sparam.getFormatvalue());
                    }
                    com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, origValue,sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());	
                    
                    result.setParam(param);
                    
                    
                }	 
                else {
                    // With several matching nodes the last one wins
                    while((i = ap.evalXPath()) != -1) {
                        // An attribute hit gives the attribute name token. Its value is found by
                        // looking that name up on the current element.
                        if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
                            retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
                        } else if (vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
                            retValue = vn.toString(i);
                        } else {
                            // getText returns -1 when the element has no text token. In that case
                            // an element with child elements is serialized as a whole fragment,
                            // and one with no children yields "".
                            txtIdx = vn.getText();
                            if (txtIdx == -1) {
                                if(vn.toElement(VTDNav.FIRST_CHILD)) {
                                    // Stepping into the first child only tests whether children
                                    // exist. Returning to the parent puts the cursor back on the
                                    // matched element so that its own fragment, tag included, is
                                    // taken.
                                    vn.toElement(VTDNav.PARENT);
                                    ElementFragmentNs efn = vn.getElementFragmentNs();
                                    String resEnc = getResponseEncoding();
                                    retValue = new String(efn.toBytes(), resEnc);
                                } else
                                    retValue = "";
                            }  else
                                retValue = vn.toString(txtIdx);
                            
                        }
                    }
                    
                    // When the node set is empty the loop never runs, and the param is still added
                    // with the empty string left from the previous reset.
                    printLog(name, retValue);        
                    
                    com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,srcDataType,sparam.getFormat(),sparam.getFormatvalue());	
                    
                    result.setParam(param);
                }
                // Clears the selection before the next param's selectXPath. The outer finally
                // covers the path where an exception leaves the loop early.
                ap.resetXPath();
            } catch (Exception ex) {
                MiddlewareUtils.maskTrace(ex.getMessage(), ex);
                throw new ConnectorException("plainxmlserviceConnector", "8013", "No value for expression.", ex);
            }
            // The session write happens only after the result param was set. If no session exists
            // for a session target, the call fails with code 6000 and later params are not
            // processed.
            if(SESSION_CONST.equalsIgnoreCase(target)) {
                if(session == null) { //Session doesn't exist
                    logger.error("Error MW6000: Session doesn't exist where as source " +
                    "is mentioned as session for the param " + name);
                    throw new ConnectorException("plainxmlserviceConnector", "6000", 
                            "Session deosnt exist where as  source is mentioned as session.");
                }
                session.setAttribute(name, retValue);
            }
            // Clears the value so that the next param cannot inherit it through a branch that
            // assigns nothing.
            retValue = "";
        }
        } finally {
            ap.resetXPath();            
        }
    }

    /**
    * Builds datasets by evaluating the XPath source of each configured dataset against the response xml.
    */
    public ArrayList<com.solvavo.middleware.dataobject.Dataset> fillDatasets(ArrayList<Dataset> sdatasets) throws NavException, 
    XPathEvalException, XPathParseException, UnsupportedEncodingException {
        // For every hit of a dataset source, builds one result dataset whose index is the hit's
        // ancestor order. It is filled with params, records and recursively built child datasets,
        // and the list is returned in configuration and then document order.
        Dataset sdataset = null;
        String dsource = null;
        String id = null;
        int parentDepth = 0;
        int parentOrder = 0;
        String[] tokens = null;
        ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = new ArrayList<com.solvavo.middleware.dataobject.Dataset>();
        // A local pilot keeps this loop's iteration apart from the shared pilot and from the
        // pilots created by the recursive calls below.
        AutoPilot ap = new AutoPilot();
        try {
            ap.bind(vn);
            populateNamespaces(ap, this.namespaces);
            for (Iterator itr=sdatasets.iterator(); itr.hasNext();) {
                sdataset = (Dataset)itr.next();
                dsource = sdataset.getSource();
                id = sdataset.getId();
                if (dsource == null || "".equals(dsource.trim())) {
                    continue;
                }
                com.solvavo.middleware.dataobject.Dataset rdataset = null;
                try {
                    parentDepth = 0;
                    // Depth is the number of pieces left after splitting on runs of slashes. A
                    // leading slash adds an empty first piece, so "/a/b/c" gives 4 and "b/c" gives
                    // 2.
                    tokens = dsource.split("/+");
                    if(tokens != null)
                        parentDepth = tokens.length;
                    try {
                        // Only a parse error skips the dataset with a warning. Evaluation and
                        // navigation errors propagate after their stack trace is printed.
                        ap.selectXPath(dsource);
                    } catch (XPathParseException e) {
                        logger.warn("The xpath " + dsource + "doesn't exist.");
                        continue;
                    }
                    int i = 0;
                    int j = 0;
                    while((i = ap.evalXPath()) != -1) {
                        // Taken right after evalXPath, while the cursor is on this hit.
                        // getParentOrder restores the cursor, so the params and records filled
                        // next start from the same node.
                        parentOrder = getParentOrder(parentDepth);
                        rdataset = new com.solvavo.middleware.dataobject.Dataset();
                        rdataset.setId(id);
                        // The index is the key under which this dataset is attached to a record of
                        // its parent dataset when this call is itself a child evaluation.
                        rdataset.index = parentOrder;
                        
                        //populate the params for the dataset
                        ArrayList<com.solvavo.middleware.registry.vo.Param> sparams = sdataset.getParams();
                        if (sparams.size() > 0) {
                            fillParamsForDataset(rdataset, sparams);
                        } 
                        ArrayList<com.solvavo.middleware.registry.vo.Record> sRecords = sdataset.getRecords();
                        if (sRecords.size() > 0) {
                            fillRecordsForDataset(rdataset, sRecords, vn, this.namespaces);
                        }
                        //fill child datasets
                        ArrayList<com.solvavo.middleware.registry.vo.Dataset> datasets = sdataset.getDatasets();
                        if(datasets.size() > 0) {
                            ArrayList<com.solvavo.middleware.dataobject.Dataset> chDatasetList = null;
                        
                            // Each child configuration is evaluated on its own through a recursive
                            // call with a one-element list, over the whole document and once per
                            // parent hit. Each resulting child is then filed under the record
                            // whose order equals the child's index, and that record is created on
                            // first use.
                            for(Iterator it=datasets.iterator(); it.hasNext();) {
                                com.solvavo.middleware.registry.vo.Dataset chSDataset = 
                                    (com.solvavo.middleware.registry.vo.Dataset)it.next(); 
                                ArrayList<com.solvavo.middleware.registry.vo.Dataset> chDatList = 
                                    new ArrayList<com.solvavo.middleware.registry.vo.Dataset>();
                                chDatList.add(chSDataset);
                                chDatasetList = fillDatasets(chDatList);
        
                                if(chDatasetList != null && chDatasetList.size() > 0) {
                                    for(Iterator it1=chDatasetList.iterator(); it1.hasNext();) {
                                        com.solvavo.middleware.dataobject.Dataset chDataset = (com.solvavo.middleware.dataobject.Dataset)it1.next();
                                        com.solvavo.middleware.dataobject.Record record = rdataset.getRecordOrder(chDataset.index);
                                        if(record == null){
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
                        j++;
                    }
                    // Clears the selection so the next dataset source can be selected. The finally
                    // block repeats this when an exception escapes.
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
     * Adds one param per hit of each param source to the dataset's record keyed by that hit's
     * ancestor order, so params under the same ancestor share a record. Records are sorted at the
     * end.
     */
    private void fillParamsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset, ArrayList<Param> sparams) 
    throws XPathEvalException, NavException, 
    XPathParseException, UnsupportedEncodingException {
        // Pilot for the second pass of function sources, where the whole call is evaluated with
        // the hit value inserted as a literal.
        AutoPilot ap2 = new AutoPilot();
        
        // Pilot that walks the node path: the plain source, or the inner path that isFunction
        // extracts.
        AutoPilot ap1 = new AutoPilot();
        Param sparam = null;
        String source = null;
        String name = null;
        String retValue = "";
        ap1.bind(this.vn);
        populateNamespaces(ap1, this.namespaces);
        String xpath = null;
        String[] tokens = null;
        
        for(Iterator it=sparams.iterator(); it.hasNext();) {
            sparam = (Param)it.next();
            source = sparam.getSource();
            name = sparam.getName();
            // Non-null only when the source is a single call to a listed function. For
            // "substring-before(/a/b, '-')" it returns "/a/b", and that inner path is what gets
            // matched first.
            xpath = isFunction(source);
            int parentOrder = 0;
            int parentDepth = 0;
            tokens = null;
            // The null check comes after isFunction, which returns null for a null source.
            // Reordering these lines does not change what a null source does.
            if(source == null || "".equals(source.trim())) {
                continue;
            }
            if(xpath == null) {
                try {
                    ap1.selectXPath(source);
                } catch (XPathParseException e) {
                    logger.warn("The xpath " + source + "doesn't exist.");
                    continue;
                }
                if(source != null)
                    tokens = source.split("/+");
            } else {
                try {
                    ap1.selectXPath(xpath);
                } catch (XPathParseException e) {
                    logger.warn("The xpath " + xpath + "doesn't exist.");
                    continue;
                }
                // Depth is measured on the inner path, so a function wrapper does not change which
                // ancestor groups the hits.
                tokens = xpath.split("/+");
            }
            if(tokens != null)
                parentDepth = tokens.length;
            int i = 0;
            int j = 0;
            // Every hit adds a param, so several hits of one source become several params. Those
            // hits land in the same record or in different records depending on their ancestor
            // index.
            while ((i = ap1.evalXPath()) != -1) {
                if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
                    retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
                    parentOrder = getParentOrder(parentDepth);
                } else if(vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
                    retValue = vn.toString(i);
                    parentOrder = getParentOrder(parentDepth);
                } else {
                    int txtIdx = vn.getText();
                    if (txtIdx == -1) {
                        if(vn.toElement(VTDNav.FIRST_CHILD)) {
                            vn.toElement(VTDNav.PARENT);
                            ElementFragmentNs efn = vn.getElementFragmentNs();
                            String resEnc = getResponseEncoding();
                            retValue = new String(efn.toBytes(), resEnc);
                        } else
                            retValue = "";
                    }  else
                        retValue = vn.toString(txtIdx);
                    parentOrder = getParentOrder(parentDepth);
                }
                if(xpath != null) {
                    ap2.bind(this.vn);
                    populateNamespaces(ap2, this.namespaces);
                    // The first occurrence of the inner path in the source is swapped for the
                    // quoted hit value. For example, hit text "12-34" turns the call into
                    // "substring-before('12-34', '-')", which evaluates to "12".
                    int indx = source.indexOf(xpath);
                    String nXpath = new StringBuffer(source).
                        replace(indx, indx+xpath.length(), toXPathLiteral(retValue)).toString();
                    ap2.selectXPath(nXpath);
                    Expr expr = ap2.getExpr();
                    // The reparsed call appears either as a function expression or as a union
                    // wrapping one in its e field. Any other shape leaves retValue as the raw hit
                    // value.
                    if(expr instanceof FuncExpr) {
                        FuncExpr fExpr = (FuncExpr)expr;
                        if(fExpr.isString) 
                            retValue = ap2.evalXPathToString();
                        else if(fExpr.isNumerical) {
                            double dd = ap2.evalXPathToNumber();
                            // Same integral narrowing as in fillParams: opCode 2 turns the double
                            // into an int before it becomes text.
                            if(fExpr.opCode == 2){
                                retValue = String.valueOf((int)dd);
                            }else{
                                retValue = String.valueOf(dd);    
                                               
                            }
                        }
                        else if(fExpr.isBoolean)
                            retValue = String.valueOf(ap2.evalXPathToBoolean());
                    } else if(expr instanceof UnionExpr) {
                        UnionExpr unionExpr = (UnionExpr)ap2.getExpr();
                        if(unionExpr.e instanceof FuncExpr) {
                            FuncExpr fExpr = (FuncExpr)unionExpr.e;
                            if (fExpr.isString)
                                retValue = ap2.evalXPathToString();
                            else if (fExpr.isNumerical) {
                                double dd = ap2.evalXPathToNumber();
                                if (fExpr.opCode == 2)
                                    retValue = String.valueOf((int)dd);
                                else
                                    retValue = String.valueOf(dd);
                            } else if (fExpr.isBoolean)
                                retValue = String.valueOf(ap2.evalXPathToBoolean());
                        }
                    }	 
                }
                //Populate the parsed params as part of the dataset
                com.solvavo.middleware.dataobject.Record record = rdataset.getRecordOrder(parentOrder);
                if(record == null){
                    record = new com.solvavo.middleware.dataobject.Record();
                    record.order = parentOrder;
                    rdataset.setRecord(record);
                }
                printLog(name, retValue);
                
                com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());	
                record.setParam(param);
                j++;
            }
            ap1.resetXPath();
        }
        // Sorts the dataset's records by Record's natural ordering. Insertion order follows
        // whichever param created a record first, not document order.
        Collections.sort(rdataset.getRecords());
    }

    /**
     * For each hit of a record source, builds a record of params and nests it under the dataset's
     * container record for the hit's ancestor order. The navigator and namespace parameters shadow
     * the fields of the same names.
     */
    private void fillRecordsForDataset(com.solvavo.middleware.dataobject.Dataset rdataset, ArrayList<Record> sRecords, 
    VTDNav vn, Map<String, String> namespaces) throws NavException, 
    XPathEvalException, XPathParseException, UnsupportedEncodingException {
        AutoPilot ap2 = new AutoPilot();
        AutoPilot ap1 = new AutoPilot();
        // Three pilots are used: this one for record sources, ap1 for param paths, and ap2 for the
        // substituted second pass of function sources.
        AutoPilot ap = new AutoPilot();
        
        Param sparam = null;
        String source = null;
        String name = null;
        String retValue = "";
        
        int parentDepth = 0;
        int parentOrder = 0;
        String[] tokens = null;
        try {
        ap.bind(vn);
        populateNamespaces(ap, namespaces);
        for(Iterator itr = sRecords.iterator(); itr.hasNext();) {
            com.solvavo.middleware.registry.vo.Record sRecord = 
                (com.solvavo.middleware.registry.vo.Record)itr.next();
            String rsource = sRecord.getSource();
            String id = sRecord.getId();
            if(rsource == null || "".equals(rsource.trim()))
                continue;
            parentDepth = 0;
            tokens = rsource.split("/+");
            if(tokens != null)
                parentDepth = tokens.length;
            int idx = 0;
            int jdx = 0;
            try {
                ap.selectXPath(rsource);
            } catch (XPathParseException e) {
                logger.warn("The xpath " + rsource + "doesn't exist.");
                continue;
            }
            while ((idx = ap.evalXPath()) != -1) {
                //find/fill param for each of the records
                parentOrder = getParentOrder(parentDepth);
                com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
                record.setID(id);
                record.index = parentOrder;
                try {
                    ap1.bind(vn);
                    populateNamespaces(ap1, namespaces);
                    // Params are evaluated while the cursor sits on the record hit. Each hit of a
                    // param source appends another param to the same record.
                    for (Iterator it = sRecord.getParams().iterator(); it.hasNext();) {
                        sparam = (Param)it.next();
                        source = sparam.getSource();
                        name = sparam.getName();
                        // Called before the blank check. It returns null for a null source, so the
                        // order of these two steps does not matter for null.
                        String xpath = isFunction(source);
                        if(source == null || "".equals(source.trim())) {
                            continue;
                        }
                        if(xpath == null) {
                            try {
                                ap1.selectXPath(source);
                            } catch (XPathParseException e) {
                                logger.warn("The xpath " + source + "doesn't exist.");
                                continue;
                            }
                        } else {
                            try {
                                ap1.selectXPath(xpath);
                            } catch (XPathParseException e) {
                                logger.warn("The xpath " + xpath + "doesn't exist.");
                                continue;
                            }
                        }
                        int i = 0;
                        int j = 0;
                        while ((i = ap1.evalXPath()) != -1) {
                            if(vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
                                retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
                            } else if(vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
                                retValue = vn.toString(i);
                            } else {
                                int txtIdx = vn.getText();
                                if (txtIdx == -1) {
                                    if(vn.toElement(VTDNav.FIRST_CHILD)) {
                                        vn.toElement(VTDNav.PARENT);
                                        ElementFragmentNs efn = vn.getElementFragmentNs();
                                        String resEnc = getResponseEncoding();
                                        retValue = new String(efn.toBytes(), resEnc);
                                    } else
                                        retValue = "";
                                }  else
                                    retValue = vn.toString(txtIdx);
                            
                            }
                            if(xpath != null) {
                                ap2.bind(vn);
                                populateNamespaces(ap2, namespaces);
                                int indx = source.indexOf(xpath);
                                String nXpath = new StringBuffer(source).
                                    replace(indx, indx+xpath.length(), toXPathLiteral(retValue)).toString();
                                ap2.selectXPath(nXpath);
                                // The substituted call is read through its union wrapper. Only
                                // when the wrapped e is a function expression is the value
                                // recomputed; otherwise the hit value stands.
                                UnionExpr expr = (UnionExpr)ap2.getExpr();
                                if(expr.e instanceof FuncExpr) {
                                    FuncExpr fExpr = (FuncExpr)expr.e;
                                    if(fExpr.isString) 
                                        retValue = ap2.evalXPathToString();
                                    else if(fExpr.isNumerical) {
                                        double dd = ap2.evalXPathToNumber();
                                        if(fExpr.opCode == 2){
                                            retValue = String.valueOf((int)dd);
                                        }else{
                                            retValue = String.valueOf(dd);    
                                        }
                                    }
                                    else if(fExpr.isBoolean)
                                        retValue = String.valueOf(ap2.evalXPathToBoolean());
                                }	 
                            }
                            printLog(name, retValue);        
                            //Populate the parsed params
                            com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());
                            record.setParam(param);
                            j++;
                        }
                        ap1.resetXPath();
                        
                    }
                    //Populate the record in the datset
                        com.solvavo.middleware.dataobject.Record recordDataset = rdataset.getRecordOrder(parentOrder);
                        if(recordDataset == null){
                        recordDataset = new com.solvavo.middleware.dataobject.Record();
                        recordDataset.order = parentOrder;
                        rdataset.setRecord(recordDataset);
                    } 
                    recordDataset.getRecords().add(record);
                } finally {
                    ap1.resetXPath();
                }
                jdx++;
            }
            ap.resetXPath();
        }
        } finally {
            ap.resetXPath();
            ap1.resetXPath();
        }
        // Sorts the containers by Record's natural ordering after all record sources are
        // processed.
        Collections.sort(rdataset.getRecords());
    }
    
    /**
    * Parses all the XPaths defined for the given records and their params.
    */
    public ArrayList<com.solvavo.middleware.dataobject.Record> fillRecords(ArrayList<com.solvavo.middleware.registry.vo.Record> records) 
    throws XPathParseException, NavException, XPathEvalException, UnsupportedEncodingException {
        // Returns a flat list with one record per hit of each record source, in configuration
        // order and then hit order, without ancestor grouping.
        Record srecord = null;
        String id = null;
        String rsource = null;
        ArrayList<com.solvavo.middleware.dataobject.Record> recordList = new ArrayList<com.solvavo.middleware.dataobject.Record>();
        
        Param sparam = null;
        String source = null;
        String name = null;
        String retValue = "";
        AutoPilot ap = new AutoPilot();
        
        AutoPilot ap1 = new AutoPilot();
        AutoPilot ap2 = new AutoPilot();
        try {
        ap.bind(vn);
        populateNamespaces(ap, this.namespaces);
        for(Iterator itr = records.iterator(); itr.hasNext();) {
            srecord = (Record)itr.next();
            id = srecord.getId();
            rsource = srecord.getSource();
            if(rsource == null || "".equals(rsource.trim()))
                continue;
            int idx = 0;
            int jdx = 0;
            try {
                ap.selectXPath(rsource);
            } catch (Exception e) {
                logger.warn("The xpath " + rsource + "doesn't exist.");
                continue;
            }
            while ((idx = ap.evalXPath()) != -1) {
                //find/fill param for each of the records
                com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
                record.setID(id);
                // The record is added to the list before its params are filled, so a record whose
                // param sources match nothing still appears, with no params.
                recordList.add(record);
                try {
                    ap1.bind(vn);
                    populateNamespaces(ap1, this.namespaces);
                    for(Iterator it=srecord.getParams().iterator(); it.hasNext();) {
                        sparam = (Param)it.next();
                        source = sparam.getSource();
                        name = sparam.getName();
                        String xpath = isFunction(source);
                        if(source == null || "".equals(source.trim())) {
                            continue;
                        }
                        if(xpath == null) {
                            try {
                                ap1.selectXPath(source);
                            } catch (XPathParseException e) {
                                logger.warn("The xpath " + source + "doesn't exist.");
                                continue;
                            }
                        } else {
                            try {
                                ap1.selectXPath(xpath);
                            } catch (XPathParseException e) {
                                logger.warn("The xpath " + xpath + "doesn't exist.");
                                continue;
                            }
                        }
                        int i = 0;
                        int j = 0;
                        while ((i = ap1.evalXPath()) != -1) {
                            // Cleared for each hit, so a token type that assigns nothing cannot
                            // reuse the previous hit's value.
                            retValue = "";
                            if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
                                retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
                            } else if(vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
                                retValue = vn.toString(i);
                            } else {
                                int txtIdx = vn.getText();
                                if (txtIdx == -1) {
                                    if(vn.toElement(VTDNav.FIRST_CHILD)) {
                                        vn.toElement(VTDNav.PARENT);
                                        ElementFragmentNs efn = vn.getElementFragmentNs();
                                        String resEnc = getResponseEncoding();
                                        retValue = new String(efn.toBytes(), resEnc);
                                    } else
                                        retValue = "";
                                }  else
                                    retValue = vn.toString(txtIdx);
                            
                            }
                            if(xpath != null) {
                                ap2.bind(vn);
                                // No parameter shadows the namespaces field here, so this reads
                                // the field, the same map the constructor declared on the shared
                                // pilot.
                                populateNamespaces(ap2, namespaces);
                                int indx = source.indexOf(xpath);
                                String nXpath = new StringBuffer(source).replace(indx, indx+xpath.length(), toXPathLiteral(retValue)).toString();
                                ap2.selectXPath(nXpath);
                                UnionExpr expr = (UnionExpr)ap2.getExpr();
                                if(expr.e instanceof FuncExpr) {
                                    FuncExpr fExpr = (FuncExpr)expr.e;
                                    if(fExpr.isString) 
                                        retValue = ap2.evalXPathToString();
                                    else if(fExpr.isNumerical) {
                                        double dd = ap2.evalXPathToNumber();
                                        if(fExpr.opCode == 2){
                                            retValue = String.valueOf((int)dd);
                                        }else{
                                            retValue = String.valueOf(dd);    
                                        }
                                    }
                                    else if(fExpr.isBoolean)
                                        retValue = String.valueOf(ap2.evalXPathToBoolean());
                                }	 
                            }
                            printLog(name, retValue);
                            com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue,sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());
                            record.setParam(param);
                            j++;
                        }
                        ap1.resetXPath();
                        
                    }
                    
                } finally {
                    ap1.resetXPath();
                }
                jdx++;
            }
            ap.resetXPath();
            
        }
        } finally {
            // Only the outer pilot is reset here. The param pilot is reset in the per-hit finally
            // block.
            ap.resetXPath();
        }
        return recordList;
    }

    /**
     * Returns the navigator index of the element parentDepth minus one levels above the current
     * node. For "b/c" (depth 2) a hit on c yields the index of its parent b. A move that fails at
     * the root keeps the last index reached, and depth 0 returns 0.
     */
    private int getParentOrder(int parentDepth) {
        int parentOrder = 0;
        // The cursor is saved before climbing and restored by pop, so the caller's iteration
        // continues from the hit.
        vn.push();
        if(parentDepth - 1 == 0) 
            parentOrder = vn.getCurrentIndex();
        else {
            for(int idx = 0; idx < parentDepth - 1; idx++) {
                try {
                    boolean moved = vn.toElement(VTDNav.PARENT);
                    if(moved)
                        parentOrder = vn.getCurrentIndex();
                } catch (NavException ex) {
                    ex.printStackTrace();
                }
            }
        }
        vn.pop();
        return parentOrder;
    }

    /**
     * Collects every prefix declaration found by the regex, wherever it sits in the text. When a
     * prefix repeats, the last URI found wins.
     */
    private Map<String, String> getNamespace(String response) {
        Map<String, String> namespaces = new HashMap<String, String>();
        Matcher matcher = xmlTagPattern.matcher(response);
        while(matcher.find()) {	
            String key = response.substring(matcher.start(2), matcher.end(2));
            String value = response.substring(matcher.start(3), matcher.end(3));
            namespaces.put(key, value);
        }
        return namespaces;
    }
    
    private String isFunction(String src) {
        String expr = null;
        if (src == null) {
            return null;
        }
        Matcher matcher = xPathPattern.matcher(src);
        if(matcher.matches()) {
            String value = src.substring(matcher.start(4), matcher.end(4));
            if (value != null && value.trim().length() > 0) {
                String[] tokens =value.split(XMLEntity.COMMA);
                if (tokens != null) {
                    for (int idx=0; idx<tokens.length; idx++) {
                        if (tokens[idx] != null && !tokens[idx].trim().startsWith("'")) {
                            //The first argument that is not a string literal is the node path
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
     * Quotes a value as an XPath string literal, falling back to concat() when it holds both quote kinds.
     */
    private static String toXPathLiteral(String value) {
        // A value with no apostrophe is wrapped in single quotes, and one with apostrophes but no
        // double quotes is wrapped in double quotes. For example, It's becomes "It's".
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // When both quote kinds are present, the value is split at apostrophes and rejoined with
        // concat. For example, a'b"c becomes concat('a', "'", 'b"c').
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Declares each collected prefix on the given pilot. This must run after bind and before
     * selectXPath on that pilot.
     */
    private void populateNamespaces(AutoPilot ap, Map<String, String> namespaces) {
        for(Iterator itr=namespaces.keySet().iterator(); itr.hasNext();) {
            String key = (String)itr.next();
            ap.declareXPathNameSpace(key, namespaces.get(key));
        }
    }
    
    /**
     * Logs a param value only when debug was enabled at class load. Names in the validation
     * listener's key list have their values masked first.
     */
    public static void printLog(String name, String retValue) {
        if (XMLEntity.isDebug) {
            if(MiddlewareValidationListener.getKeyList().contains(name)) {
                XMLEntity.logger.debug(name + ":" + MiddlewareUtils.maskString(retValue));
            } else {
                XMLEntity.logger.debug(name + ":" + retValue);
            }
        }
    }
    
    /**
* Evaluate XPath for the error Message and error code
*/
    public String evalErrorDetailXPath(String source) {
        // Returns null when evaluation throws, because retValue is assigned only after a step
        // completes. Every exception type is logged and none is rethrown. This method shares the
        // instance pilot with evalXPath and fillParams.
        String retValue  = null;
        int i = 0;
        int txtIdx = 0;
        try {
            ap.selectXPath(source);
            Object objExpr = ap.getExpr();
            // A function call comes back wrapped in a union, so its wrapped e is checked before
            // choosing scalar evaluation. Everything else is walked as a node set.
            if(objExpr instanceof UnionExpr) {
                UnionExpr expr = (UnionExpr)objExpr;
                if(expr.e instanceof FuncExpr) {
                    FuncExpr fExpr = (FuncExpr)expr.e;
                    if(fExpr.isString) 
                        retValue = ap.evalXPathToString();
                    else if(fExpr.isNumerical) {
                        double dd = ap.evalXPathToNumber();
                        if(fExpr.opCode == 2){
                            retValue = String.valueOf((int)dd);
                        }else{
                            retValue = String.valueOf(dd);    
                        }
                    }
                    else if(fExpr.isBoolean)
                        retValue = String.valueOf(ap.evalXPathToBoolean());
                } else {
                    // Passes the current null, so a node set with no hits returns null rather than
                    // an empty string.
                    retValue = evalErrorDetailsXPathForOtherExpr(retValue);
                }
            } else {
                retValue = evalErrorDetailsXPathForOtherExpr(retValue);
            }
            ap.resetXPath();
        } catch (MethodInvocationException e) {
            MiddlewareUtils.logError(logger,
                "Expection while evalErrorDetailXPath with parameter ", e);
        } catch (XPathParseException e) {
            MiddlewareUtils.logError(logger,
                "Expection while evalErrorDetailXPath with parameter ", e);
        } catch (NavException e) {
            MiddlewareUtils.logError(logger,
                "Expection while evalErrorDetailXPath with parameter ", e);
        } catch (UnsupportedEncodingException e) {
            MiddlewareUtils.logError(logger,
                "Expection while evalErrorDetailXPath with parameter ", e);
        } catch (XPathEvalException e) {
            MiddlewareUtils.logError(logger,
                "Expection while evalErrorDetailXPath with parameter ", e);
        } catch (Exception e) {
            MiddlewareUtils.logError(logger,
                "Expection while evalErrorDetailXPath with parameter ", e);
        }
        return retValue;
    }
    
    /**
     * Parse for the source received or any other expressions.
     */
    private String evalErrorDetailsXPathForOtherExpr(String retValue)
        throws XPathEvalException, NavException, UnsupportedEncodingException {
        // Walks every hit of the selected expression, and the last hit's text wins. The value
        // passed in is returned unchanged when nothing matches.
        int i;
        while((i=ap.evalXPath()) != -1) {
            if (vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME) {
                retValue = vn.toString(vn.getAttrVal(vn.toString(i)));
            } else if(vn.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) {
                retValue = vn.toString(i);
            } else {
                int txtIdx = vn.getText();
                if (txtIdx == -1) {
                    // Unlike the other extractors, an element without text yields the concatenated
                    // fragments of its child elements, without the element's own tags. For
                    // <e><a/><b/></e> the result is the text of <a/> followed by <b/>.
                    if(vn.toElement(VTDNav.FIRST_CHILD)) {
                        vn.toElement(VTDNav.PARENT);
                        ElementFragmentNs efn = vn.getElementFragmentNs();
                        StringBuilder sb = new StringBuilder();
                        String resEnc = getResponseEncoding();
                        if(vn.toElement(VTDNav.FIRST_CHILD)) {
                            efn = vn.getElementFragmentNs();
                            sb.append(new String(efn.toBytes(), resEnc));
                        }
                        // Siblings are appended in document order. Climbing back to the parent
                        // afterwards leaves the cursor on the matched element for the next
                        // evalXPath.
                        while(vn.toElement(VTDNav.NEXT_SIBLING)) {
                            efn= vn.getElementFragmentNs();
                            sb.append(new String(efn.toBytes(), resEnc));
                        }
                        vn.toElement(VTDNav.PARENT);
                        retValue = sb.toString();
                    } else
                        retValue = "";
                }  else
                    retValue = vn.toString(txtIdx);
                
            }
        }
        return retValue;
    }

    /**
     * Format the value taken from the backend based on the configured format.
     */
    public static String getFormatValue(String value, String format, String formatValue){
        String st=null;
        if("Currency".equals(format)){
            NumberFormat currencyFormatter;
            String amountOut;
            try{
                Double doub = Double.parseDouble(value);
                // Uses the default locale's currency style. In an en-US default locale, for
                // example, "1234.5" becomes "$1,234.50".
                currencyFormatter = NumberFormat.getCurrencyInstance();
                amountOut = currencyFormatter.format(doub);
                return amountOut;
            } catch(Exception ex){
                return value;
            }
        } else if ("Number".equals(format)){
            try {
                // Only whole numbers within the long range qualify. "1234567" becomes "1,234,567"
                // in an en-US default locale, while "12.5" fails to parse and is returned as
                // given.
                Long lon = Long.parseLong(value);
                NumberFormat numberFormatter = NumberFormat.getInstance();
                st = numberFormatter.format(lon);
                return st;
            }catch(Exception ex){
                return value;
            }
        } else if ("Date".equals(format)){
            try{
                // A date without a pattern is returned as is. With a pattern, the value is parsed
                // and formatted with the same pattern, which normalizes its layout.
                if(formatValue==null || formatValue.trim().length()<=0){
                    return value;
                }
                SimpleDateFormat sdf = new SimpleDateFormat(formatValue);
                Date date = sdf.parse(value);
                st = sdf.format(date);
                return st;
            } catch(Exception ex){
                return value;
            }
        }else {
            return value;
        }
    }
    
    public String getResponseEncoding() {
        // Falls back to UTF-8 when no encoding was ever stored. The value is kept, so later calls
        // return the same name.
        if(responseEncoding == null) {
            responseEncoding = "UTF-8";
        }
        return responseEncoding;
    }

    /**
     * Also changes how later element fragments are decoded, because the extract methods read this
     * value every time they decode one.
     */
    public void setResponseEncoding(String responseEncoding) {
        this.responseEncoding = responseEncoding;
    }
}
