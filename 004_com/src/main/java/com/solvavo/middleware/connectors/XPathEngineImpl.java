/*
 * Maps an XML response onto middleware result objects, using XPath sources taken from service
 * metadata. A document is parsed or wrapped once, and its root element and a namespace context are
 * kept for every later evaluation. Top-level params, records and datasets are each evaluated from
 * the root. Records and datasets then recurse through the two populateChilds overloads, which walk
 * their params, nested datasets and nested records in that order. Inside a dataset, each matched
 * node is tied to a row through the ancestor reached by climbing one level fewer than its path has
 * segments. Function and operator sources are recognised by XPATH_PATTERN and evaluated as strings
 * rather than node sets.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathEngineImpl implements XPathEngine {
	private static final Logger LOGGER = Logger.getLogger(XPathEngineImpl.class);
	/**
	 * One or more slashes count as a single separator, so "a//b" and "a/b" both split into two
	 * segments. The segment count sets how far getParentNode climbs.
	 */
	private static final String XPATH_SEPARATOR_REGEX = "/+";
	private static final String COMMA = ",";
    /**
     * Built once from getXPathFunctionPattern and shared by prepareParam and
     * getExpressionFromFunction.
     */
    private static final Pattern XPATH_PATTERN = getXPathFunctionPattern();
    /**
     * Matches a bracketed predicate up to its first closing bracket. prepareParam blanks these to
     * "[]" before testing a source for expressions.
     */
    private static final Pattern PREDICATE_PATTERN = Pattern.compile("\\[[^\\]]*\\]");
    /**
     * Matches any string that contains "..", "::" or "//" anywhere.
     */
    private static final Pattern XPATH_PARENT_REFERENCE_PATTERN = getXPathParentReferencePattern(); 
	/**
	 * Root element from which every top-level param, record and dataset source is evaluated.
	 */
	private final Node documentElement;
	/**
	 * Prefix resolution used by most evaluations here. It is built from the Document in one
	 * constructor and from the raw payload text in the other.
	 */
	private final AbstractNamespaceContext namespaceContext;
	
	/**
	 * Wraps an already parsed document, so no BOM stripping or malformed-XML mapping happens on
	 * this path.
	 */
	public XPathEngineImpl(Document document) {
		this.documentElement = document.getDocumentElement();
		this.namespaceContext = new NamespaceCacheContext(document);
	}
	
    /**
     * The BOM is stripped before parsing, and the namespace map is built from the same stripped
     * text. Any failure, whether in parsing or in building the namespace context, surfaces as a
     * ConnectorException with CONNECTOR_MALFORMED_XML and the cause attached.
     */
    public XPathEngineImpl(String payload, String encoding) throws ConnectorException {
        try {
            payload = skipBOM(payload);
            Document document = XPathUtil.createDocument(payload, encoding);
            documentElement = document.getDocumentElement();
            namespaceContext = new NamespaceMapContextImpl(payload);
        } catch (Exception ex) {
            throw new ConnectorException("plainxmlserviceConnector", ex, Opstatus.CONNECTOR_MALFORMED_XML, new Object[0]);
        }
    }

	/**
	 * Evaluates each output param from the root and adds it to the result. A param whose target is
	 * "session", in any letter case, is also stored in the session under its name and is still
	 * added to the result afterwards. Params with no source or no compiled path are skipped. XPath
	 * and transform errors become CONNECTOR_XML_NO_VALUE.
	 */
	@Override
	public void fillParams(Service service, DataControllerRequest request, Result result)
			throws ConnectorException {
		try {
			for (Param metaParam : service.getServiceOutput().getParams()) {
				com.solvavo.middleware.dataobject.Param param = prepareParam(documentElement,
						metaParam);
				if (param == null)
					continue;
				
				if("session".equalsIgnoreCase(metaParam.getTarget())) {
					Session session = request.getSession();
					if(session == null) {
						// A session-targeted param with no session aborts the whole fill. Params
						// already added to the result stay there.
						throw new ConnectorException("plainxmlserviceConnector", Opstatus.CONNECTOR_SESSION_NOT_EXIST, new Object [] {service.getId()});
					}
					// Stores the string value. For a collection param this is the null value that
					// createParam was given, not the JSON array.
					session.setAttribute(metaParam.getName(), param.getValue());
				} 
				result.addParam(param);
			}
		} catch (XPathExpressionException | TransformerException e) {
			throw new ConnectorException("plainxmlserviceConnector", e, Opstatus.CONNECTOR_XML_NO_VALUE, new Object[0]);
		}
	}

	/**
	 * Error-detail sources go through the same single-node evaluation as evalXPath.
	 */
	@Override
	public String evalErrorDetailXPath(String source) {
		return evalXPath(source);
	}

	/**
	 * Returns the content of the node the expression selects, or null when nothing matches. Any
	 * exception is logged and also yields null, so callers cannot tell a failed expression from an
	 * empty match.
	 */
	@Override
	public String evalXPath(String xpath) {
		String value = null;
		try {
			Node node = XPathUtil.evaluateAsNode(this.documentElement, xpath, this.namespaceContext);
			value = node != null ?  XPathUtil.getNodeContent(node, this.namespaceContext) : null;
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Expection while evaluating XPath", e);
		}
		return value;
	}

	/**
	 * Builds one record per metadata record whose source selects a node. Sources that select
	 * nothing are skipped rather than producing empty records. Only TransformerException is
	 * wrapped; other exceptions from evaluation propagate unchanged.
	 */
	@Override
	public List<com.solvavo.middleware.dataobject.Record> fillRecords(List<Record> metaRecords) throws Exception {
		List<com.solvavo.middleware.dataobject.Record> records = new ArrayList<com.solvavo.middleware.dataobject.Record>();
		for (Record metaRecord : metaRecords) {
			try {
				com.solvavo.middleware.dataobject.Record record = prepareRecord(documentElement,
						metaRecord);
				if (record == null)
					continue;
				records.add(record);
			} catch (TransformerException e) {
				throw new ConnectorException("plainxmlserviceConnector", Opstatus.CONNECTOR_XML_NO_VALUE, new Object[] {"No value for expression.", e});
			}
		}
		return records;
	}

	/**
	 * Same flow as fillRecords, applied to datasets: unmatched sources are skipped and only
	 * TransformerException is wrapped.
	 */
	@Override
	public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<Dataset> metaDatasets) throws Exception {
		List<com.solvavo.middleware.dataobject.Dataset> datasets = new ArrayList<com.solvavo.middleware.dataobject.Dataset>();
		for (Dataset metaDataset : metaDatasets) {
			try {
				com.solvavo.middleware.dataobject.Dataset dataset = prepareDataset(documentElement,
						metaDataset);
				if (dataset == null)
					continue;
				datasets.add(dataset);
			} catch (TransformerException e) {
				throw new ConnectorException("plainxmlserviceConnector", Opstatus.CONNECTOR_XML_NO_VALUE, new Object[] {"No value for expression.", e});
			}
		}
		return datasets;
	}
	
	/**
	 * Removes the first U+FEFF character so the parser does not see it ahead of the XML. Any later
	 * occurrences stay in the text.
	 */
	public String skipBOM(String payload) {
		return payload.replaceFirst("\ufeff", ""); 
	}
	
	/**
	 * Builds a pattern matching a whole string that is either a call to a core XPath 1.0 function
	 * or two operands joined by a spaced operator. Group numbering matters: group 1 wraps
	 * everything, group 2 is the function form, groups 3 and 4 hold the function name, and group 5
	 * is the argument text that getExpressionFromFunction reads. Groups 6 to 8 belong to the
	 * operator form.
	 */
	public static Pattern getXPathFunctionPattern() {
        //Node-Set Functions
    	String or = "|";
        String nodeSetFuncs[] = new String[] {"last", "position", "count", "id",  "local-name", "namespace-uri", "name"};
        
        // String Functions   
        String stringFuncs[] = new String[] {"string", "concat", "contains", "starts-with", "substring-before", "substring-after", "substring", "string-length", "normalize-space", "translate"};
        
        //boolean Functions 
        String boolFuncs[] = new String[] {"boolean", "not", "true", "false", "lang"};
        
        //Number Functions
        String numberFuncs[] = new String[] {"number", "sum", "floor","ceiling", "round"}; 
        
        // Alternation tries the names in order, but matches() backtracks, so "string-length(x)"
        // still matches after "string" fails at the hyphen. The argument group is greedy and must
        // end at the final closing parenthesis.
        Pattern xPathFunctionPattern = Pattern.compile("((^(" + String.join(or, nodeSetFuncs) + or + String.join(or, stringFuncs) + 
        		or + String.join(or, boolFuncs) + or + String.join(or, numberFuncs) + "))\\((.*)\\)$)");
        
        // The operator needs whitespace on both sides. So "a - b" is an expression, while a name
        // such as "first-name" is not.
        Pattern xPathArithmeticOperatorsPattern = Pattern.compile("(.+)\\s(\\+|-|div|\\*|<|<=|>|>=|=|!=|\\||or|and|mod)\\s(.+)");
        return Pattern.compile("(" + xPathFunctionPattern.pattern() +  or + xPathArithmeticOperatorsPattern.pattern() + ")");
	}
	
	/**
	 * Creates param object
	 * @param param
	 * @param textContent
	 * @return 
	 */
	public com.solvavo.middleware.dataobject.Param createParam(Param param, String textContent) {
		// Every param value is XML-unescaped here, so "&amp;" becomes "&".
		return new com.solvavo.middleware.dataobject.Param(param.getName(),StringEscapeUtils.unescapeXml(textContent), param.getDataType(),
				param.getFormat(), param.getFormatvalue());
	}
	
	/***
	 * Prepares param object from metadata and parent node
	 * @param parent
	 * @param metaParam
	 * @return
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	private com.solvavo.middleware.dataobject.Param prepareParam(Node parent, Param metaParam)
			throws XPathExpressionException, TransformerException {
		// A blank source yields null, which fillParams treats as a skip.
		String sourceXPath = metaParam.getSource();
		if (StringUtils.isBlank(sourceXPath))
			return null;
		
		// Compiled before the expression test, so a function source must also compile. If
		// prepareXPath returns null, the param is skipped.
		XPathExpression compiledPath = XPathUtil.prepareXPath(sourceXPath, namespaceContext);
		if(compiledPath == null)
			return null;
		
		return prepareParam(parent, metaParam, sourceXPath, compiledPath);
	}
	
	/**
	 * Prepares param object
	 * @param parent
	 * @param metaParam
	 * @param sourceXPath
	 * @param compiledPath
	 * @return 
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	private com.solvavo.middleware.dataobject.Param prepareParam(Node parent, Param metaParam, 
			String sourceXPath, XPathExpression compiledPath) throws XPathExpressionException, TransformerException {
		// Functions and operator expressions are evaluated once, as a string, against the parent.
		// Plain paths are evaluated as a node set.
		// Predicate contents are blanked first, so a spaced operator inside a predicate does not
		// turn a node path into an expression.
		Matcher matcher = XPATH_PATTERN.matcher(PREDICATE_PATTERN.matcher(sourceXPath).replaceAll("[]"));
		// Example: "count(item[@t = 'x'])" is tested as "count(item[])" and matches the function
		// form. By contrast, "a[x = 1]/b" becomes "a[]/b" and stays a path.
		boolean isFunction = matcher.matches();
		if(isFunction) {
			// Evaluated from the uncompiled source string against parent. The compiled expression
			// is used only for plain paths.
			String textContent = XPathUtil.evaluateAsString(parent, sourceXPath, namespaceContext);
			return createParam(metaParam, textContent);
		} 
		
		NodeList nodeList = (NodeList) compiledPath.evaluate(parent, XPathConstants.NODESET);
		// No match gives an empty string rather than null, so the param still appears in the
		// result.
		if(nodeList.getLength() == 0){
			return createParam(metaParam, "");
		} else if (nodeList.getLength() > 1 && "collection".equals(metaParam.getDataType())) {
            com.solvavo.middleware.dataobject.Param param = createParam(metaParam, null);
            JSONArray array = new JSONArray();
            for(int i=0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String textContent = XPathUtil.getNodeContent(node, null);
                array.put(textContent);
            }
            param.setObjectValue(array);
            return param;
        } else {
            // One match, or several for any other type, takes the last node in the list. For
            // example, three item matches give the third item's text.
            Node node = nodeList.item(nodeList.getLength() - 1);
            // Node content here is read with a null namespace context, unlike in the dataset and
            // record paths.
            String textContent = XPathUtil.getNodeContent(node, null);
            return createParam(metaParam, textContent);
        }
	}
	
	/**
	 * Returns null when the source selects no node; otherwise fills the record from that node.
	 */
	private com.solvavo.middleware.dataobject.Record prepareRecord(Node parent, Record metaRecord)
			throws Exception {
		String recordXPathStr = metaRecord.getSource();
		com.solvavo.middleware.dataobject.Record record = null;
		Node recordNode = XPathUtil.evaluateAsNode(parent, recordXPathStr, namespaceContext);
		if (recordNode != null) {
			record = populateChilds(metaRecord,recordNode);
		}
		return record;
	}
	

	/**
	 * Returns null when the source selects no node, which fillDatasets treats as a skip.
	 */
	private com.solvavo.middleware.dataobject.Dataset prepareDataset(Node parent, Dataset metaDataset)
			throws Exception {
		com.solvavo.middleware.dataobject.Dataset dataset = null;
		String datasetXPathStr = metaDataset.getSource();
		Node datasetNode = XPathUtil.evaluateAsNode(parent, datasetXPathStr, namespaceContext);
		if (datasetNode != null) {
			dataset = populateChilds(metaDataset,datasetNode);
		}
		return dataset;
	}
	
	/**
	 * Merges child entities of dataset
	 * @param metaDataset
	 * @param datasetNode
	 * @return
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	private com.solvavo.middleware.dataobject.Dataset populateChilds(Dataset metaDataset, Node datasetNode) throws XPathExpressionException, TransformerException{
		// Rows are collected per ancestor node in this order: params first, then nested datasets,
		// then nested records. Each step hands recordList the node that identifies its row. The
		// dataset receives whatever records recordList holds afterwards, under the metadata id.
		OrderedRecordCreator recordList = new OrderedRecordCreator();
		processParamsInDataSets(metaDataset, datasetNode, recordList);
		processNestedDataSetsInDataSets(metaDataset, datasetNode, recordList);
		processNestedRecordsInDataSets(metaDataset, datasetNode, recordList);
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset(metaDataset.getId());
		dataset.addAllRecords(recordList.getRecords());
		return dataset;
	}
	
	/**
	 * Merges child entities of record
	 * @param recordMeta
	 * @param recordNode
	 * @return
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	private com.solvavo.middleware.dataobject.Record populateChilds(Record recordMeta, Node recordNode) throws XPathExpressionException, TransformerException{
		// A record is built from one node. Its params, nested datasets and nested records are all
		// read relative to that node and added to it directly, with no row grouping.
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(recordMeta.getId());
		processParamsInRecords(recordMeta, recordNode, record);
		processNestedDataSetsInRecords(recordMeta, recordNode, record);
		processNestedRecordsInRecords(recordMeta, recordNode, record);
		return record;
	}
	
	private void processParamsInDataSets(Dataset metaDataset, Node datasetNode,
			OrderedRecordCreator recordList) throws XPathExpressionException, TransformerException {

		// For a function source, nodes are selected by its first unquoted argument, and each value
		// is then put back into the function as a literal. Example: "string-length(item/name)"
		// selects item/name; for the value "abc" it evaluates "string-length('abc')" against the
		// dataset node and stores "3".
		for (Param metaParam: metaDataset.getParams())
		{
			String sourceXPath = metaParam.getSource();
			String functionArgumentXPath = getExpressionFromFunction(sourceXPath);
			String xpath = functionArgumentXPath == null ? sourceXPath : functionArgumentXPath;
			if(StringUtils.isBlank(xpath)) {
				continue;
			}
			// Example: "item/name" has two segments, so each name node climbs one level to its
			// item and joins that item's row. "item/@id" reaches item through the attribute's
			// owner element. A single segment leaves the node itself as the row node.
			int childDepth = xpath.split(XPATH_SEPARATOR_REGEX).length;
			NodeList paramNodeList = XPathUtil.evaluateAsNodeList(datasetNode, xpath, namespaceContext);
			if (paramNodeList == null) {
				continue;
			}
			for (int i = 0; i < paramNodeList.getLength(); i++) {
				Node paramNode = paramNodeList.item(i);
				Node paramParent = getParentNode(paramNode, childDepth);
				com.solvavo.middleware.dataobject.Record record = recordList.createRecord(paramParent);
				String textContent = XPathUtil.getNodeContent(paramNode,  namespaceContext);
				// Unescaped before substitution, so the literal holds the decoded text.
				// createParam unescapes it again.
				textContent = StringEscapeUtils.unescapeXml(textContent);
				
				if(functionArgumentXPath != null) {
					String nXpath = prepareFunctionXPath(sourceXPath, functionArgumentXPath, textContent);
					textContent = XPathUtil.evaluateAsString(datasetNode, nXpath, namespaceContext);
				}
				com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
				record.addParam(param);
			}
		}
	}
	
	private void processNestedRecordsInDataSets(Dataset metaDataset, Node datasetNode,
			OrderedRecordCreator recordList) throws XPathExpressionException,
			TransformerException {

		// Each node matched by a nested record source becomes one record, filled recursively and
		// attached to the row of its ancestor at the path's depth. Blank sources are skipped.
		for (Record nestedRecordMeta : metaDataset.getRecords()) {
			String nestedRecordXPathStr = nestedRecordMeta.getSource();
			if (StringUtils.isNotBlank(nestedRecordXPathStr)) {
				int childDepth = nestedRecordXPathStr.split(XPATH_SEPARATOR_REGEX).length;
				NodeList nestedRecordNodeList = XPathUtil.evaluateAsNodeList(
						datasetNode, nestedRecordXPathStr, namespaceContext);
				if (nestedRecordNodeList == null) {
					continue;
				}
				for (int i = 0; i < nestedRecordNodeList.getLength(); i++) {
					Node nestedRecordNode = nestedRecordNodeList.item(i);
					com.solvavo.middleware.dataobject.Record nestedRecord = populateChilds(
							nestedRecordMeta, nestedRecordNode);
					Node paramParent = getParentNode(nestedRecordNode, childDepth);
					com.solvavo.middleware.dataobject.Record record = recordList
							.createRecord(paramParent);
					record.addRecord(nestedRecord);
				}
			}
		}
	}

	
	private void processNestedDataSetsInDataSets(Dataset metaDataset, Node datasetNode,
			OrderedRecordCreator recordList) throws XPathExpressionException,
			TransformerException {

		// Paths that can reach outside the matched node, through "..", an axis or "//", are
		// processed in place. All other nested dataset paths are processed with each node briefly
		// detached.
		for (Dataset nestedDatasetMeta : metaDataset.getDatasets()) {
			String nestedDatasetXPathStr = nestedDatasetMeta.getSource();
			if (StringUtils.isNotBlank(nestedDatasetXPathStr)) {
				int childDepth = nestedDatasetXPathStr.split(XPATH_SEPARATOR_REGEX).length;
				NodeList nestedDatasetNodeList = XPathUtil.evaluateAsNodeList(
						datasetNode, nestedDatasetXPathStr, namespaceContext);
				if (nestedDatasetNodeList == null) {
					continue;
				}
				if(hasParentReference(nestedDatasetXPathStr)){
		            processNestedDS(recordList, nestedDatasetMeta, nestedDatasetNodeList, childDepth);
		            continue;
				} 
				removeParentNodeAndProcessNestedDS(recordList, nestedDatasetMeta, nestedDatasetNodeList, childDepth);
			}
		}
	}
	
    private void processParamsInRecords(Record recordMeta, Node recordNode, com.solvavo.middleware.dataobject.Record record)
            throws XPathExpressionException, TransformerException {

        // Each matched node adds one param, so a path matching several nodes adds several params
        // with the same name to the record. Function sources are handled as in
        // processParamsInDataSets, but evaluated against the record node.
        for (Param metaParam : recordMeta.getParams()) {
        	String sourceXPath = metaParam.getSource();
        	String functionArgumentXPath = getExpressionFromFunction(sourceXPath);
        	String xpath = functionArgumentXPath == null ? sourceXPath : functionArgumentXPath;
        	if(StringUtils.isBlank(xpath)) {
				continue;
			}
            NodeList paramNodeList = XPathUtil.evaluateAsNodeList(recordNode, xpath, namespaceContext);
            if (paramNodeList == null) {
            	continue;
            }
            for (int i = 0; i < paramNodeList.getLength(); i++) {
                Node paramNode = paramNodeList.item(i);
                String textContent = XPathUtil.getNodeContent(paramNode,  namespaceContext);
				textContent = StringEscapeUtils.unescapeXml(textContent);

				if (functionArgumentXPath != null) {
					String nXpath = prepareFunctionXPath(sourceXPath, functionArgumentXPath, textContent);
					textContent = XPathUtil.evaluateAsString(recordNode, nXpath, namespaceContext);
				}
                com.solvavo.middleware.dataobject.Param param = createParam(metaParam,textContent);
                record.addParam(param);
            }
        }
    }
    
    private void processNestedDataSetsInRecords(Record recordMeta, Node recordNode, com.solvavo.middleware.dataobject.Record record)
            throws XPathExpressionException, TransformerException {

        // Every matched node becomes a separate dataset added to this one record, filled
        // recursively through populateChilds.
        for (Dataset nestedDatasetMeta : recordMeta.getDatasets()) {
            String nestedDatasetXPathStr = nestedDatasetMeta.getSource();
            NodeList nestedDatasetNodeList = XPathUtil.evaluateAsNodeList(recordNode, nestedDatasetXPathStr, namespaceContext);
            if (nestedDatasetNodeList == null) {
                continue;
            }
            for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
                Node nestedDatasetNode = nestedDatasetNodeList.item(i);
                com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta, nestedDatasetNode);
                record.addDataset(nestedDataset);
            }
        }
    }
    
    private void processNestedRecordsInRecords(Record recordMeta, Node recordNode, com.solvavo.middleware.dataobject.Record record)
            throws XPathExpressionException, TransformerException {

        // Each matched node becomes a nested record, filled recursively through populateChilds and
        // appended in match order.
        for (Record nestedRecordMeta : recordMeta.getRecords()) {
            String nestedRecordXPathStr = nestedRecordMeta.getSource();
            NodeList nestedRecordNodeList = XPathUtil.evaluateAsNodeList(recordNode, nestedRecordXPathStr, namespaceContext);
            if (nestedRecordNodeList == null) {
                continue;
            }
            for (int i = 0; i < nestedRecordNodeList.getLength(); i++) {
                Node nestedRecordNode = nestedRecordNodeList.item(i);
                com.solvavo.middleware.dataobject.Record nestedRecord = populateChilds(nestedRecordMeta, nestedRecordNode);
                record.addRecord(nestedRecord);
            }
        }
    }
    
    private void removeParentNodeAndProcessNestedDS(OrderedRecordCreator recordList, Dataset nestedDatasetMeta,
                                                    NodeList nestedDatasetNodeList, int childDepth)
            throws XPathExpressionException, TransformerException { //each node is detached from its parent while its children are processed, then put back
        for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
            Node nestedDatasetNode = nestedDatasetNodeList.item(i);
            // The ancestor is found before detaching. After removal the node has no parent, and
            // getParentNode would return the node itself.
            Node parentAtHeight = getParentNode(nestedDatasetNode, childDepth);
            Node parent = nestedDatasetNode.getParentNode();
            Node nextSibling = nestedDatasetNode.getNextSibling();
            // While the node is detached, parent steps evaluated inside populateChilds find
            // nothing above it.
            parent.removeChild(nestedDatasetNode);
            com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta, nestedDatasetNode);
            // Re-inserted before its old next sibling, or appended when it had none. This keeps
            // sibling order unchanged for the remaining nodes and later evaluations.
            parent.insertBefore(nestedDatasetNode, nextSibling);
            com.solvavo.middleware.dataobject.Record record = recordList.createRecord(parentAtHeight);
            record.addDataset(nestedDataset);
        }
    }

    private void processNestedDS(OrderedRecordCreator recordList, Dataset nestedDatasetMeta,
                                                    NodeList nestedDatasetNodeList, int childDepth)
            throws XPathExpressionException, TransformerException {
        for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
            Node nestedDatasetNode = nestedDatasetNodeList.item(i);
            // Nodes stay attached here, so paths with parent references or axes keep working
            // inside the nested dataset.
            Node parentAtHeight = getParentNode(nestedDatasetNode, childDepth);
            com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta, nestedDatasetNode);
            com.solvavo.middleware.dataobject.Record record = recordList.createRecord(parentAtHeight);
            record.addDataset(nestedDataset);
        }
    }

	/**
	 * Replaces the first occurrence of the argument path after the opening parenthesis with its
	 * value as a literal. For example, "string-length(a/b)" with value "xy" becomes
	 * "string-length('xy')".
	 */
	private String prepareFunctionXPath(String sourceXPath, String functionArgumentXPath, String textContent) {
		// The search starts after the first '(' so the function name is not replaced when it also
		// appears as the argument. In "string(string)", the argument "string" is found at index 7.
		int indx = sourceXPath.indexOf(functionArgumentXPath, sourceXPath.indexOf('(') + 1);
		return new StringBuffer(sourceXPath)
				.replace(indx, indx + functionArgumentXPath.length(),  toXPathLiteral(textContent)).toString();
	}
	
	/**
	 * Quotes a value as an XPath string literal, using concat() when it holds both quote kinds
	 * @param value
	 * @return
	 */
	private static String toXPathLiteral(String value) {
		// A null value becomes the text "null".
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		// Example: O'Brien "x" contains both quote kinds and becomes concat('O', "'", 'Brien
		// "x"').
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}
	
	/***
	 * Returns node with given depth from current node<br>
	 * return same node if the node is at root level<br>
	 * and has no parent node
	 * 
	 * @param node
	 * @param depth
	 * @return
	 */
	private Node getParentNode(Node node, int depth) {
		// Climbs depth minus one levels. A depth of zero or one returns the node unchanged.
		for (int i = 0; i < depth-1; i++) {
			// Attributes have no DOM parent, so their owner element serves as the next level up.
			Node parentNode = node.getNodeType() == Node.ATTRIBUTE_NODE 
			                  ? ((Attr)node).getOwnerElement()
			                  : node.getParentNode();
			if (parentNode == null) {
	            return node; //returning same node as there is no parent node
	        }
			node = parentNode;
		}
		return node;
	}
	/**
	 * fetches first XPath function argument for xpath given  
	 * @param src
	 * @return
	 */
	private String getExpressionFromFunction(String src) {
		// Group 5 is the function-argument group. It is null when the operator form matched, so
		// operator sources return null and are evaluated as plain paths.
		int groupIndex = 5;
		String functionParameterXPath = null;
		if (src == null) {
			return null;
		}
		// Unlike in prepareParam, predicates are not blanked before this match.
		Matcher matcher = XPATH_PATTERN.matcher(src);
		if (matcher.matches()) {
			String functionParameters = matcher.group(groupIndex);
			if (functionParameters != null && functionParameters.trim().length() > 0) {
                // Arguments are split on every comma, and the first one not starting with a quote
                // is returned. For example, "substring(name, 1, 3)" gives "name", and a call whose
                // arguments are all quoted gives null.
                String[] functionParameterArray = functionParameters.split(COMMA);
                for (int idx = 0; idx < functionParameterArray.length; idx++) {
                	String functionParameter = functionParameterArray[idx].trim();
                	if (!functionParameter.startsWith("'")) {
                		functionParameterXPath = functionParameter;
                		break;
                	}
                }
            }	
		}
		return functionParameterXPath;
	}
    /**
     * Checks if xpath specified to select nested entity has a parent reference (..),
     * descendant-or-self (//) or axis specifier (::)
     * @param nestedDatasetXPathStr
     * @return
     */
    static boolean hasParentReference(String nestedDatasetXPathStr){
        // Example: "../item", "child::item" and "a//b" return true; "a/b" returns false.
        return XPATH_PARENT_REFERENCE_PATTERN.matcher(nestedDatasetXPathStr).matches();
    }
    static Pattern getXPathParentReferencePattern() {
        String parentRefPattern = ".*(\\.\\.|::|//).*";
        return Pattern.compile(parentRefPattern);
    }
}
