/*
 * Rewrites query criteria and runs the configured request and response mappers for a service. The
 * criteria path copies filters, order-by and select fields into a fresh Criteria, renaming each
 * field through a field map and dropping fields that have no mapping. It then builds the expand
 * tree from the service's object-source node map. The mapper paths gather request or response data
 * into a map of named nodes, such as "request_in", "response_in", "identity", "criteria",
 * "queryparams", "request_headers" and "session". A MapperEngine runs over that map, with the
 * service's functions registered, and the "request_out" or "response_out" node is unwrapped. When
 * a notifier is given, an event is raised before and after each mapper run.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.JsonElement;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.adapter.event.EventDetail;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.mapper.MapperEngine;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeCreator;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.registry.vo.Function;
import com.wellato.mapper.registry.vo.Functions;
import com.wellato.mapper.registry.vo.Mapper;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.mapper.CriteriaNode;
import com.solvavo.middleware.mapper.DCRNodeFactory;
import com.solvavo.middleware.mapper.EntityNode;
import com.solvavo.middleware.mapper.EntityNodeCreator;
import com.solvavo.middleware.mapper.IdentityNode;
import com.solvavo.middleware.mapper.MapNode;
import com.solvavo.middleware.mapper.ResultNode;
import com.solvavo.middleware.mapper.ResultNodeCreator;
import com.solvavo.middleware.mapper.RowNodeCreator;
import com.solvavo.middleware.mapper.ServiceDataInputNodeCreator;
import com.solvavo.middleware.mapper.ServiceDataNode;
import com.solvavo.middleware.mapper.ServiceInputNode;
import com.solvavo.middleware.mapper.ServiceInputNodeCreator;
import com.solvavo.middleware.mapper.ServiceOutputNode;
import com.solvavo.middleware.mapper.SessionNode;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.ResultRow;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.session.Session;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class MapperUtility {

	private static final Logger LOGGER = Logger.getLogger(MapperUtility.class);

	/**
	 * Returns null when criteria is null and the service object's source node has no children;
	 * otherwise returns a new Criteria. When fieldMap is null or empty, no filters, order-by or
	 * select fields are copied, and only the object's child mappings reach the expand tree.
	 * DataAdapterConnectorException from expandHierarchy passes through as it is. Any other
	 * exception becomes a generic ERROR_MAPPER_UTILITY error.
	 */
	public static Criteria applyMapperOnCriteria(Service service, Criteria criteria, Map<String, String> fieldMap)
            throws DataAdapterConnectorException {
		try {
			LOGGER.debug("Applying the criteria based on the mapper for service " + service.getId());
			Map<String, List<TreeNode<String>>> srcTreeMap = MiddlewareUtils.getServiceMetadata(service)
					.getObjectSrcNodeMap();

			boolean hasMultipleObjMappings = false;
			Criteria finalcriteria = new Criteria();
			TreeNode<String> finalExpandTreeNode = finalcriteria.getExpandTree();
			// The three applyMapperOn calls and expandHierarchy all write into finalcriteria,
			// which starts empty. The order of these calls sets only the order in which entries
			// are added.
			if (criteria != null && fieldMap != null && fieldMap.size() != 0) {

				applyMapperOnFilter(criteria, finalcriteria, fieldMap);

				applyMapperOnOrderBy(criteria, finalcriteria, fieldMap);

				applyMapperOnSelect(criteria, finalcriteria, fieldMap);

				TreeNode<String> expandTreeNode = criteria.getExpandTree();
				expandHierarchy(finalExpandTreeNode, expandTreeNode, srcTreeMap);
			}

			// Takes only the first source node registered under the service's object id. Each of
			// its children is added directly to the expand tree, without cloning, so the expand
			// tree always contains the object's own child mappings, even when nothing was
			// requested.
			List<TreeNode<String>> currentObjectTree = srcTreeMap
					.get(MiddlewareUtils.getServiceMetadata(service).getObjectId());
			TreeNode<String> currentObject = (currentObjectTree != null && !currentObjectTree.isEmpty())
					? currentObjectTree.get(0) : null;
			if (currentObject != null) {
				List<TreeNode<String>> childTreeList = currentObject.getChildren();
				for (TreeNode<String> childTree : childTreeList) {
					hasMultipleObjMappings = true;
					finalExpandTreeNode.addChildNode(childTree);

				}
			}
			if (criteria == null && !hasMultipleObjMappings) {

				return criteria;
			}
			finalcriteria.setExpandTree(finalExpandTreeNode);
			return finalcriteria;
		} catch (DataAdapterConnectorException ex) {
			LOGGER.error("DataAdapterConnectorException in applyMapperOnCriteria", ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("exception in applyMapperOnCriteria", ex);
			String errorCode = DataAdapterConnectorException.ERROR_MAPPER_UTILITY;
			String errorMessage = DataAdapterConnectorException.getErrorCodeMessage(errorCode);
			throw new DataAdapterConnectorException(errorCode, errorMessage);
		}

	}

	/**
	 * Each select field is looked up in fieldMap, and any field whose mapped name is null or empty
	 * is skipped. For example, with {"name"→"FULL_NAME"}, the fields [name, age] become
	 * [FULL_NAME]. fieldMap must be non-null, because getMappedValue calls get on it.
	 */
	public static void applyMapperOnSelect(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnSelect method.");
		if (criteria == null || finalcriteria == null) {
			return;
		}
		List<String> selectFields = criteria.getSelectFields();
		for (String field : selectFields) {
			String mappedColumn = getMappedValue(fieldMap, field);
			if (mappedColumn != null && !mappedColumn.isEmpty())
				finalcriteria.addSelectField(mappedColumn);
		}
	}

	/**
	 * Keeps each column's ascending or descending flag and renames only the column. Columns with
	 * no non-empty mapping are dropped, and the remaining columns keep their original order.
	 */
	public static void applyMapperOnOrderBy(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnOrderBy method.");
		if (criteria == null || finalcriteria == null) {
			return;
		}
		List<ColumnOrder> columnOrders = criteria.getOrderByFields();
		for (ColumnOrder columnOrder : columnOrders) {
			String mappedColumn = getMappedValue(fieldMap, columnOrder.getColumnName());
			if (mappedColumn != null && !mappedColumn.isEmpty())
				finalcriteria.addOrderByField(mappedColumn, columnOrder.isAscending());
		}
	}

	/**
	 * Each top-level filter is translated by prepareFilter. A filter that yields null is dropped,
	 * so the remaining filters are still added.
	 */
	public static void applyMapperOnFilter(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnFilter method.");
		if (criteria == null || finalcriteria == null) {
			return;
		}
		List<IFilter> filters = criteria.getFilters();
		for (IFilter filter : filters) {
			IFilter mappedFilter = prepareFilter(fieldMap, filter);
			if (mappedFilter != null) {
				finalcriteria.addFilter(mappedFilter);
			}
		}
	}

	/**
	 * Walks the requested expand tree depth-first. For each requested child, the first source node
	 * registered under its name is looked up and deep-cloned. The clone is attached to the
	 * matching position in the final tree, and the recursion continues below the node that
	 * addChildNode returns. If any requested name has no source mapping, the walk stops with
	 * OBJECT_SOURCE_MAPPING_ERROR, and that name is formatted into the message.
	 */
	private static void expandHierarchy(TreeNode<String> finalTreeNode, TreeNode<String> treeNode,
			Map<String, List<TreeNode<String>>> srcTreeMap) throws DataAdapterConnectorException {
		List<TreeNode<String>> childList = treeNode.getChildren();
		for (TreeNode<String> node : childList) {
			TreeNode<String> srcNode = srcTreeMap.get(node.getData()) == null ? null
					: srcTreeMap.get(node.getData()).get(0);
			if (srcNode != null) {
				TreeNode<String> clonedNode = srcNode.deepClone();
				expandHierarchy(finalTreeNode.addChildNode(clonedNode), node, srcTreeMap);
			} else {
				String errorCode = DataAdapterConnectorException.OBJECT_SOURCE_MAPPING_ERROR;
				String errorMessage = DataAdapterConnectorException.getErrorCodeMessage(errorCode);
				errorMessage = MessageFormat.format(errorMessage, node.getData());
				throw new DataAdapterConnectorException(errorCode, errorMessage);
			}
		}

	}

	/**
	 * A null mapper causes a NullPointerException here. An unknown key yields null, which callers
	 * treat as "drop this field".
	 */
	private static String getMappedValue(Map<String, String> mapper, String key) {
		return mapper.get(key);
	}

	/**
	 * Returns null when the filter cannot be expressed in mapped fields. A simple Filter keeps its
	 * value and type and takes the mapped key, or is dropped when the key has no mapping. A
	 * CompositeFilter is mapped recursively, one child at a time. For example, AND(a=1, b=2) with
	 * only a→colA mapped becomes the plain filter colA=1, while the same map keeps both children
	 * when b→colB is also present. Filter types other than Filter and CompositeFilter also yield
	 * null.
	 */
	private static IFilter prepareFilter(Map<String, String> mapper, IFilter filter) {
		if (filter == null) {
			return null;
		}
		IFilter finalFilter = null;
		if (filter instanceof Filter) {
			Filter origFilter = (Filter) filter;
			String filterKey = origFilter.getFilterKey();
			filterKey = getMappedValue(mapper, filterKey);
			if (filterKey != null) {
				finalFilter = new Filter(filterKey, origFilter.getFilterValue(), origFilter.getFilterType());
			}
		} else if (filter instanceof CompositeFilter) {
			CompositeFilter origFilter = (CompositeFilter) filter;
			IFilter[] childFilters = origFilter.getFilters();
			List<IFilter> mappedchildFilters = new ArrayList<IFilter>();
			for (IFilter filterEntry : childFilters) {
				IFilter childFilter = prepareFilter(mapper, filterEntry);
				if (childFilter != null) {
					mappedchildFilters.add(childFilter);
				}
			}
			// an AND left with a single mapped child collapses to that child; an OR left with one is dropped
			if (mappedchildFilters.size() >= 2)
				finalFilter = new CompositeFilter(origFilter.getOperator(),
						mappedchildFilters.toArray(new IFilter[mappedchildFilters.size()]));
			else if (mappedchildFilters.size() == 1 && origFilter.getOperator() == CompositeFilter.LogicalOperator.AND) {
				finalFilter = mappedchildFilters.get(0);
			}
		}
		return finalFilter;
	}

	/**
	 * The result comes back unchanged when the service has no output mapper or the result is null.
	 * Otherwise the output mapper produces a new Result. If the mapper throws
	 * MapperRuntimeException, it is rethrown as a checked MapperException.
	 */
	public static Result applyMapperOnResult(DataControllerRequest dcr, Service service, Result result,
			DataAdapterEventNotifier notifier) throws MapperException {
		LOGGER.debug("Inside applyMapperOnResult method for service " + service.getId());
		if (isMapperInServiceOutPut(service) && result != null) {
			Node resultInput = new ResultNode(result);
			Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsOutput().getMapper();
			Result finalResult = null;

			Map<String, NodeElement> map = new HashMap<String, NodeElement>();
			map.put("response_in", resultInput);
			map.put("identity", new IdentityNode(MiddlewareMBaasUtils.getGatewayFromDCR(dcr)));
			// The "criteria" node is added only when the request already carries a Criteria
			// attribute. Unlike the request path, it is never derived from a $filter query
			// parameter here.
			if (dcr.getAttribute("criteria") != null) {
				Criteria criteria = (Criteria) dcr.getAttribute("criteria");
				map.put("criteria", new CriteriaNode(criteria));
			}
			addQueryParams(dcr, map);
			addRequestHeaders(dcr, map);
			addSessionAttributes(dcr, map);
			AbstractNodeCreator nodeCreator = null;
			// A RowNodeCreator stored on the request takes priority, and otherwise a
			// ResultNodeCreator is used. The choice decides whether "response_out" holds a Row or
			// a ResultNode.
			if (dcr.getAttribute("RowNodeCreator") != null) {
				nodeCreator = (RowNodeCreator) dcr.getAttribute("RowNodeCreator");
			} else {
				nodeCreator = new ResultNodeCreator();
			}
			MapperEngine outputmapper = new MapperEngine(mappingMetaData, nodeCreator,
					TenantUtilities.getJavaScriptEngineFromRequest(dcr));
			addFunctions(outputmapper, service);
			Node consolidatedNode = new ServiceOutputNode(map);
			try {
				createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperInput, consolidatedNode);
				ServiceOutputNode serviceOutputNode = (ServiceOutputNode) outputmapper.process(consolidatedNode);
				Object responseOutput = serviceOutputNode.getValue("response_out");
				// A Row output is wrapped in a new ResultRow. Any other output is cast to
				// ResultNode, so an output of another type fails with a ClassCastException.
				if (responseOutput instanceof Row) {
					finalResult = new ResultRow();
					((ResultRow) finalResult).setRow((Row) responseOutput);
				} else {
					finalResult = ((ResultNode) responseOutput).getResult();
				}
				createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperOutput, serviceOutputNode);
				// The status parameters must be copied before clearResult empties the original.
				// Reversing these two calls would leave nothing to copy.
				copyMWConstants(result, finalResult);
				clearResult(result);
				return finalResult;
			} catch (MapperRuntimeException e) {
				throw new MapperException("Exception while applying mapper on request", e);
			}
		}
		return result;
	}

	/**
	 * Empties the original result's datasets, params and records after mapping has replaced it.
	 */
	private static void clearResult(Result result) {
		result.clearDatasets();
		result.clearParams();
		result.clearRecords();
	}

	/**
	 * Carries the six status parameters, such as opstatus and httpStatusCode, from the original
	 * result to the mapped one. Names that are absent from the source are skipped, and nothing is
	 * copied if either result is null.
	 */
	private static void copyMWConstants(Result source, Result target) {
		if (source != null && target != null) {
			String[] constants = { "opstatus", "httpStatusCode", "results", "errmsg", "updatedRecords",
					"deletedRecords" };
			for (String constant : constants) {
				setParamTarget(source, target, constant);
			}

		}

	}

	private static void setParamTarget(Result source, Result target, String param) {
		Param paramValue = source.getParamByName(param);
		if (paramValue != null) {
			target.addParam(paramValue);
		}
	}

	/**
	 * The "queryparams" attribute is assumed to be a Map<String, Object>. The node is added only
	 * when that attribute is present.
	 */
	private static void addQueryParams(DataControllerRequest dcr, Map<String, NodeElement> map) {
		Object attribute = dcr.getAttribute("queryparams");
		Map<String, Object> query = (Map<String, Object>) attribute;
		if (query != null)
			map.put("queryparams", new MapNode(query));
	}

	private static void addRequestHeaders(DataControllerRequest dcr, Map<String, NodeElement> map) {
		Map<String, Object> requestHeaders = dcr.getHeaderMap();
		if (requestHeaders != null)
			map.put("request_headers", new MapNode(requestHeaders));
	}

	/**
	 * Registers every function declared in the service metadata under its name. Nothing is
	 * registered when the metadata has no functions.
	 */
	private static void addFunctions(MapperEngine mapper, Service service) {
		Functions functions = MiddlewareUtils.getServiceMetadata(service).getFunctions();
		if (mapper != null && functions != null) {
			for (Function function : functions.getFunction())
				mapper.addMappingFunction(function.getName(), function);
		}
	}

	static void addSessionAttributes(DataControllerRequest dcr, Map<String, NodeElement> map) {
		Session session = dcr.getSession();
		if (session != null)
			map.put("session", new SessionNode(session));
	}

	/**
	 * Returns null when the service has no input mapper, dcr is null, or the mapper produces no
	 * "request_out". Otherwise "request_out" is expected to be an EntityNode, because an
	 * EntityNodeCreator is supplied for that data adapter and entity metadata.
	 */
	public static Entity prepareEntity(Service service, DataControllerRequest dcr, DataAdapter dataAdapter,
			EntityMetadata entityMetaData, DataAdapterEventNotifier notifier) throws MapperException {
		if (isMapperInServiceInput(service) && dcr != null) {
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap,
					new EntityNodeCreator(dataAdapter, entityMetaData));
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			NodeElement nodeElement = prepareRequestNode(service, serviceInputNodeCreator, requestMap, notifier,
					jsEngineWrapper);
			return nodeElement != null ? ((EntityNode) nodeElement).getEntity() : null;
		}
		return null;
	}

	/**
	 * Follows the same steps as prepareEntity but uses a ServiceDataInputNodeCreator. The output
	 * is therefore read as a ServiceDataNode, and its service object is returned.
	 */
	public static ServiceData prepareServiceData(Service service, DataControllerRequest dcr,
			DataAdapterEventNotifier notifier) throws MapperException {
		if (isMapperInServiceInput(service) && dcr != null) {
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap,
					new ServiceDataInputNodeCreator());
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			NodeElement nodeElement = prepareRequestNode(service, serviceInputNodeCreator, requestMap, notifier,
					jsEngineWrapper);
			return nodeElement != null ? ((ServiceDataNode) nodeElement).getServiceObject() : null;
		}
		return null;
	}

	/**
	 * Assumes getServiceMappings() is non-null. A mapper counts as present only when the input
	 * section and its mapper both exist.
	 */
	public static boolean isMapperInServiceInput(Service service) {
		return service.getServiceMappings().getServiceMappingsInput() != null && service.getServiceMappings()
				.getServiceMappingsInput().getMapper() != null;
	}

	/**
	 * Applies the same rule as isMapperInServiceInput, but checks the output section.
	 */
	public static boolean isMapperInServiceOutPut(Service service) {
		return service.getServiceMappings().getServiceMappingsOutput() != null
				&& service.getServiceMappings().getServiceMappingsOutput().getMapper() != null;
	}

	/**
	 * Follows the same steps as prepareEntity but uses a ResultNodeCreator. The "request_out" node
	 * is read as a MapNode, and its map is returned.
	 */
	public static Map<String, Object> prepareInputMap(Service service, DataControllerRequest dcr,
			DataAdapterEventNotifier notifier) throws MapperException {
		if (isMapperInServiceInput(service) && dcr != null) {
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap,
					new ResultNodeCreator());
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			NodeElement nodeElement = prepareRequestNode(service, serviceInputNodeCreator, requestMap, notifier,
					jsEngineWrapper);
			return nodeElement != null ? ((MapNode) nodeElement).getInputMap() : null;
		}
		return null;
	}

	/**
	 * Does nothing without a notifier. Otherwise the node is attached under the detail key "Node".
	 */
	private static void createAndNotifyEvent(DataAdapterEventNotifier notifier, DataAdapterEventType eventType,
			NodeElement nodeElement) {
		if (notifier != null) {
			DataAdapterEvent event = new DataAdapterEvent(eventType);
			event.addEventDetails("Node", createNodeEventDetail(nodeElement));
			notifier.notify(event);
		}
	}

	/**
	 * Requires an input mapper, which the public callers check first with isMapperInServiceInput.
	 * The named request nodes are wrapped in a ServiceInputNode, and the engine processes them
	 * with the service functions registered.
	 */
	private static NodeElement prepareRequestNode(Service service, NodeCreator serviceInputNodeCreator,
			Map<String, NodeElement> map, DataAdapterEventNotifier notifier, JavaScriptEngineWrapper jsEngineWrapper)
			throws MapperException {
		Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsInput().getMapper();
		MapperEngine inputMapper = new MapperEngine(mappingMetaData, serviceInputNodeCreator, jsEngineWrapper);
		addFunctions(inputMapper, service);
		Node consolidatedNode = new ServiceInputNode(map);
		return processMapperOnRequestNode(notifier, inputMapper, consolidatedNode);
	}

	private static Criteria getCriteriaFromOdataFilter(String odataFilter) throws DataAdapterException {
		return CriteriaBuilderFactory.create(odataFilter).getCriteria();
	}

	/**
	 * Query parameters are added before the criteria step, because setCriteriaNodeFromODataFilter
	 * reads $filter from the "queryparams" node. A Criteria attribute on the request takes
	 * precedence over $filter.
	 */
	private static Map<String, NodeElement> getRequestMap(DataControllerRequest dcr) throws MapperException {
		Map<String, NodeElement> map = new HashMap<String, NodeElement>();
		Node dcrNode = DCRNodeFactory.getNode(dcr);
		map.put("request_in", dcrNode);
		map.put("identity", new IdentityNode(MiddlewareMBaasUtils.getGatewayFromDCR(dcr)));
		addQueryParams(dcr, map);
		if (dcr.getAttribute("criteria") != null) {
			Criteria criteria = (Criteria) dcr.getAttribute("criteria");
			map.put("criteria", new CriteriaNode(criteria));
		} else {
			setCriteriaNodeFromODataFilter(map);
		}
		addRequestHeaders(dcr, map);
		addSessionAttributes(dcr, map);
		return map;
	}

	/**
	 * Builds criteria only when "queryparams" has a non-blank $filter. The value is encoded and
	 * parsed as "$filter=<encoded>". If parsing fails, the error is logged and "criteria" is left
	 * out, so mapping continues without it.
	 */
	private static void setCriteriaNodeFromODataFilter(Map<String, NodeElement> map) throws MapperException {
		if (map.containsKey("queryparams")) {
			String filterValue = (String) ((MapNode) map.get("queryparams")).getInputMap().get("$filter");
			if (StringUtils.isNotBlank(filterValue)) {
				try {
					Criteria criteria = getCriteriaFromOdataFilter("$filter=" + EncodeUtils.encode(filterValue));
					map.put("criteria", new CriteriaNode(criteria));
				} catch (DataAdapterException e) {
					LOGGER.error("Exception while preparing criteria from odatafilter ", e);
				}
			}
		}
	}

	/**
	 * Raises RequestMapperInput before processing and RequestMapperOutput after it. The
	 * "request_out" value may be null, and callers then return null.
	 */
	private static NodeElement processMapperOnRequestNode(DataAdapterEventNotifier notifier, MapperEngine inputMapper,
			Node consolidatedNode) throws MapperException {
		try {
			createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperInput, consolidatedNode);
			ServiceInputNode serviceInputNode = (ServiceInputNode) inputMapper.process(consolidatedNode);
			createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperOutput, serviceInputNode);
			return serviceInputNode.getValue("request_out");
		} catch (MapperRuntimeException e) {
			throw new MapperException("Exception while applying mapper on result", e);
		}
	}

	/**
	 * The JSON is built lazily, inside toJson. It therefore reflects the node as it is when a
	 * listener asks for it, not when the event was created.
	 */
	public static EventDetail createNodeEventDetail(final NodeElement nodeElement) {
		return new EventDetail() {

			private static final long serialVersionUID = 1L;

			@Override
			public JsonElement toJson() {
				return JsonMapperUtility.nodeElementToJsonElement(nodeElement);
			}
		};
	}

	/**
	 * The Integer and Double checks must come before the Number check, or they would report
	 * "number". For example, 5 gives "int", 5L gives "number", true gives "boolean", and a String
	 * or null gives "".
	 */
	public static String getType(Object object) {
		if (object instanceof java.lang.Integer) {
			return "int";
		} else if (object instanceof java.lang.Double) {
			return "double";
		} else if (object instanceof java.lang.Number) {
			return "number";
		} else if (object instanceof java.lang.Boolean) {
			return "boolean";
		} else {
			return "";
		}
	}

	/**
	 * The private constructor blocks instantiation, because every member of this class is static.
	 */
	private MapperUtility() {
	}
}
