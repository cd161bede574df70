/*
 * Translates query criteria and request/response payloads between client-side field names and
 * backend names for one service. On the criteria side, applyMapperOnCriteria rebuilds the filters,
 * order-by and select fields through a field map, and it grows an expand tree from the service's
 * object source trees. On the payload side, named nodes (request_in or response_in, identity,
 * criteria, queryparams, request_headers, session) are gathered into a map and run through a
 * MapperEngine built from the service's mapper metadata and registered functions. The request_out
 * or response_out node is then unwrapped into an Entity, ServiceData, input map or Result. A
 * notifier event is sent before and after each mapper run, and every member is static.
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
import com.wellato.adapter.criteria.filter.FilterOperation;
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
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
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
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.ResultRow;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MapperUtility  {

	private static final Logger LOGGER = LogManager.getLogger(MapperUtility.class);

	/**
	 * Applies mapper on the Criteria.
	 *
	 * @param service
	 * @param criteria
	 * @param fieldMap
	 * @return mapped Criteria
	 * @throws DataAdapterConnectorException
	 */
	public static Criteria applyMapperOnCriteria(Service service, Criteria criteria, Map<String, String> fieldMap)
			throws DataAdapterConnectorException {
		try {
			LOGGER.debug("Applying the criteria based on the mapper for service {}", service.getId());
			// Keys of this map are object ids, and each value lists source trees; only the first
			// tree of a list is ever used, here and in expandHierarchy.
			Map<String, List<TreeNode<String>>> srcTreeMap = MiddlewareUtils.getServiceMetadata(service)
					.getObjectSrcNodeMap();
			boolean hasMultipleObjMappings = false;

			Criteria finalcriteria = new Criteria();

			TreeNode<String> finalExpandTreeNode = finalcriteria.getExpandTree();

			// If criteria is present but the field map is null or empty, no filters, order-by,
			// select fields or requested expands are carried over. The result then holds only the
			// current object's child trees.
			if (criteria != null) {
				if (fieldMap != null && fieldMap.size() != 0) {
					applyMapperOnFilter(criteria, finalcriteria, fieldMap);
					applyMapperOnOrderBy(criteria, finalcriteria, fieldMap);
					applyMapperOnSelect(criteria, finalcriteria, fieldMap);
					TreeNode<String> expandTreeNode = criteria.getExpandTree();
					// Every object named in the incoming expand tree must exist in srcTreeMap, or
					// expandHierarchy throws a source mapping error.
					expandHierarchy(finalExpandTreeNode, expandTreeNode, srcTreeMap);
				}
			}
			// The children of the current object's source tree are deep-cloned into the expand
			// tree. This way the query pulls those child objects even when the caller asked for no
			// expand.
			List<TreeNode<String>> currentObjectTree = srcTreeMap.get(MiddlewareUtils.getServiceMetadata(service).getObjectId());
			TreeNode<String> currentObject = (currentObjectTree == null || currentObjectTree.isEmpty()) ? null
					: currentObjectTree.get(0);
			if (currentObject != null) {
				List<TreeNode<String>> childTreeList = currentObject.getChildren();
				for (TreeNode<String> childTree : childTreeList) {
					hasMultipleObjMappings = true;
					finalExpandTreeNode.addChildNode(childTree.deepClone());
				}
			}

			// A null criteria stays null only when the object has no child mappings; otherwise a
			// fresh Criteria carrying just the expand tree is returned.
			if (criteria == null) {
				if (!hasMultipleObjMappings) {
					return criteria;
				}
			}
			finalcriteria.setExpandTree(finalExpandTreeNode);

			return finalcriteria;
		} catch (DataAdapterConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAdapterConnectorException(e, Opstatus.DATA_ADAPTER_ERROR_MAPPER_UTILITY, new Object[0]);
		}

	}

	/**
	 * Field order is kept, and a select field that has no mapping or maps to an empty string is
	 * dropped rather than passed through.
	 */
	public static void applyMapperOnSelect(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnSelect method.");
		if (criteria == null || finalcriteria == null) {
			return;
		}
		List<String> selectFields = criteria.getSelectFields();
		for (String field : selectFields) {
			String mappedColumn = getMappedValue(fieldMap, field);
			if (mappedColumn != null && !mappedColumn.isEmpty()) {
				finalcriteria.addSelectField(mappedColumn);
			}
		}
	}

	/**
	 * The ascending flag is kept and only the column name is translated. For example, "name"
	 * descending with name mapped to full_name becomes full_name descending, and unmapped columns
	 * are dropped.
	 */
	public static void applyMapperOnOrderBy(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnOrderBy method.");
		if (criteria == null || finalcriteria == null) {
			return;
		}
		List<ColumnOrder> columnOrders = criteria.getOrderByFields();
		for (ColumnOrder columnOrder : columnOrders) {
			String mappedColumn = getMappedValue(fieldMap, columnOrder.getColumnName());
			if (mappedColumn != null && !mappedColumn.isEmpty()) {
				finalcriteria.addOrderByField(mappedColumn, columnOrder.isAscending());
			}
		}
	}

	/**
	 * Each top-level filter is mapped on its own, and a filter that prepareFilter reduces to null
	 * is left out of finalcriteria.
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
	 * Walks the requested tree depth first. For each child it deep-clones the first source tree
	 * stored under the child's name and attaches it under finalTreeNode. The node returned by
	 * addChildNode becomes the parent for the next level. For example, a request of orders then
	 * items puts the items clone under the orders clone.
	 */
	private static void expandHierarchy(TreeNode<String> finalTreeNode, TreeNode<String> treeNode,
			Map<String, List<TreeNode<String>>> srcTreeMap) throws DataAdapterConnectorException {
		List<TreeNode<String>> childList = treeNode.getChildren();
		TreeNode<String> clonedNode;

		for (TreeNode<String> node : childList) {

			TreeNode<String> srcNode = srcTreeMap.get(node.getData()) == null ? null
					: srcTreeMap.get(node.getData()).get(0);
			if (srcNode != null) {
				clonedNode = srcNode.deepClone();
				expandHierarchy(finalTreeNode.addChildNode(clonedNode), node, srcTreeMap);
			} else {
				// An object name with no source tree aborts the whole expansion, and the name is
				// carried in the exception arguments.
				throw new DataAdapterConnectorException(Opstatus.DATA_ADAPTER_OBJECT_SOURCE_MAPPING_ERROR, new Object[] { node.getData() });
			}
		}
	}

	private static String getMappedValue(Map<String, String> mapper, String key) {
		// Returns null for unmapped keys; the map itself must be non-null.
		return mapper.get(key);
	}

	/**
	 * Returns null when nothing in the filter can be mapped. A leaf is kept only if its key has a
	 * mapping. A composite keeps both children when both map, collapses to the single mapped child
	 * when only one child of an AND maps, and is dropped when neither does or a child of an OR does
	 * not. For example, "a eq 1 and b eq 2" with only "a" mapped to "col_a" becomes "col_a eq 1".
	 */
	private static IFilter prepareFilter(Map<String, String> mapper, IFilter filter) {
		if (filter == null) {
			return null;
		}
		IFilter f = null;
		if (filter instanceof Filter) {
			Filter origFilter = (Filter) filter;
			// When the filter has an operation chain, the key comes from the operation rather than
			// from the filter itself.
			String filterKey = getFilterKey(origFilter);
			filterKey = getMappedValue(mapper, filterKey);
			if (filterKey != null) {
				f = buildFilter(filterKey, origFilter);
			}
		} else if (filter instanceof CompositeFilter) {
			CompositeFilter origFilter = (CompositeFilter) filter;
			IFilter childFilters[] = ((CompositeFilter) filter).getFilters();
			List<IFilter> mappedchildFilters = new ArrayList<>();

			for (IFilter filterEntry : childFilters) {
				IFilter childFilter = prepareFilter(mapper, filterEntry);
				if (childFilter != null) {
					mappedchildFilters.add(childFilter);
				}
			}
			// The rebuilt composite keeps the original operator and the mapped children in their
			// original order. An OR with one mapped child, or a composite with no mapped children,
			// leaves f null.
			if (mappedchildFilters.size() == 2)
				f = new CompositeFilter(origFilter.getOperator(), mappedchildFilters.toArray(new IFilter[2]));
			else if (mappedchildFilters.size() == 1 && origFilter.getOperator() == CompositeFilter.LogicalOperator.AND) {
				f = mappedchildFilters.get(0);
			}
		}
		return f;
	}
	
	/**
	 * Runs the output mapper only when the service defines one and result is non-null; otherwise
	 * the given result is returned untouched.
	 */
	@SuppressWarnings("unchecked")
	public static Result applyMapperOnResult(DataControllerRequest dcr, Service service, Result result, DataAdapterEventNotifier notifier) throws MapperException {
		LOGGER.debug("Inside applyMapperOnResult method for service {}", service.getId());
		if (isMapperInServiceOutPut(service) && result != null) {
			Node resultInput = new ResultNode(result);
			String eventObserverID = MiddlewareUtils.getEventObserverID(dcr);
			Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsOutput().getMapper();
			Map<String, NodeElement> map = new HashMap<>();
			map.put("response_in", resultInput);
			map.put("identity", new IdentityNode(MiddlewareMBaasUtils.getGatewayFromDCR(dcr)));

			// A criteria stored on the request by earlier processing is exposed to mapping scripts
			// under "criteria".
			if (dcr.getAttribute("criteria") != null) {
				Criteria criteria = (Criteria) dcr.getAttribute("criteria");
				map.put("criteria", new CriteriaNode(criteria));
			}

			addQueryParams(dcr, map);
			addRequestHeaders(dcr, map);
			addSessionAttributes(dcr, map);
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			AbstractNodeCreator nodeCreator= null;
			// A RowNodeCreator stored on the request makes the mapper build a Row; otherwise a
			// ResultNodeCreator builds a ResultNode.
			if(dcr.getAttribute("RowNodeCreator") != null) {
				nodeCreator = (RowNodeCreator)dcr.getAttribute("RowNodeCreator");
			}
			else {
				nodeCreator = new ResultNodeCreator();
			}
			MapperEngine outputmapper = new MapperEngine(mappingMetaData,nodeCreator, jsEngineWrapper);
			addFunctions(outputmapper, service);
			Node node = new ServiceOutputNode(map);
			try {
				// The timer is closed by try-with-resources, so the mapper duration is recorded
				// even when mapping throws.
				try (MWMetricsTimer timer = new MWMetricsTimer(dcr, FabricTimerCategory.RESPONSE_MAPPER, "respmapdur");) {
					createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperInput, node, eventObserverID);
					node = outputmapper.process(node);
					ServiceOutputNode serviceOutputNode = (ServiceOutputNode) node;
					Result finalResult= null;
					Object responseOutput = serviceOutputNode.getValue("response_out");
					// A Row output is wrapped in a ResultRow, and any other output is taken to be
					// a ResultNode.
					if(responseOutput instanceof Row) {
						finalResult = new ResultRow();
						((ResultRow) finalResult).setRow((Row)responseOutput);
					}else {
						finalResult =((ResultNode)responseOutput).getResult();
					}
					createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperOutput, serviceOutputNode, eventObserverID);
					// The status params are copied before the source result is cleared; reversing
					// these two calls would lose them.
					copyMWConstants(result, finalResult);
					clearResult(result);
					return finalResult;
				}
			}
			catch(MapperRuntimeException mex) {
				// Only the mapper's runtime exception becomes a checked MapperException; other
				// exceptions propagate as they are.
				throw new MapperException("Exception while applying mapper on request", mex);
			}
		}
		return result;
	}
	private static void clearResult(Result result) {
		result.clearDatasets();
		result.clearParams();
		result.clearRecords();

	}
	/**
	 * Copies each of the six listed params that the source holds; names absent from the source are
	 * skipped.
	 */
	private static void copyMWConstants(Result source, Result target) {
		if (source != null && target != null) {
			String constants[] = new String[] { "opstatus", "httpStatusCode", "results", "errmsg", "updatedRecords", "deletedRecords" };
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
	 * The "queryparams" attribute must be a Map of String to Object. When it is absent, no
	 * queryparams node is added, and setCriteriaNodeFromODataFilter then finds no $filter.
	 */
	private static void addQueryParams(DataControllerRequest dcr, Map<String, NodeElement> map) {
		Object attribute = dcr.getAttribute("queryparams");
		@SuppressWarnings("unchecked")
		Map<String, Object> query = (Map<String, Object>) attribute;
		if (query != null) {
			map.put("queryparams", new MapNode(query));
		}
	}
	
	private static void addRequestHeaders(DataControllerRequest dcr, Map<String, NodeElement> map) {
		Map<String, Object> requestHeaders = dcr.getHeaderMap();
		if (requestHeaders != null) {
			map.put("request_headers", new MapNode(requestHeaders));
		}
	}
	
	/**
	 * Registers each function from the service metadata under its name. Nothing is added when the
	 * engine or the function list is null.
	 */
	private static void addFunctions(MapperEngine mapper, Service service) {
		Functions functions = MiddlewareUtils.getServiceMetadata(service).getFunctions();
		if (mapper != null && functions != null) {
        	for (Function function : functions.getFunction()) {
        		mapper.addMappingFunction(function.getName(), function);
        	}
        }
	}
	
	static void addSessionAttributes(DataControllerRequest dcr, Map<String, NodeElement> map) {
		Session session = dcr.getSession();
		if (session != null) {
			map.put("session", new SessionNode(session));
		}
	}
	
	/**
	 * Returns null when the service has no input mapper, when dcr is null, or when the mapper
	 * leaves request_out empty. Any other output must be an EntityNode.
	 */
	public static Entity prepareEntity(Service service, DataControllerRequest dcr, DataAdapter dataAdapter, EntityMetadata entityMetaData, DataAdapterEventNotifier notifier) throws MapperException {
		if (isMapperInServiceInput(service) && dcr != null) {
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap, new EntityNodeCreator(dataAdapter, entityMetaData));
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			NodeElement nodeElement = prepareRequestNode(service, serviceInputNodeCreator, requestMap, notifier, jsEngineWrapper, MiddlewareUtils.getEventObserverID(dcr));
			return nodeElement != null ? ((EntityNode)nodeElement).getEntity() : null;
		}
		return null;
	}

	/**
	 * Same flow as prepareEntity, but the node creator builds ServiceData, so request_out must be
	 * a ServiceDataNode.
	 */
	public static ServiceData prepareServiceData(Service service, DataControllerRequest dcr, DataAdapterEventNotifier notifier) throws MapperException {
		if (isMapperInServiceInput(service) && dcr != null) {
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap, new ServiceDataInputNodeCreator());
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			NodeElement nodeElement = prepareRequestNode(service, serviceInputNodeCreator, requestMap, notifier, jsEngineWrapper, MiddlewareUtils.getEventObserverID(dcr));
			return nodeElement != null ? ((ServiceDataNode)nodeElement).getServiceObject() : null;
		}
		return null;
	}

	/**
	 * The service and its service mappings must be non-null; this is true only when both the input
	 * section and its mapper are present.
	 */
	public static boolean isMapperInServiceInput(Service service) {
	
		 return (service.getServiceMappings().getServiceMappingsInput() != null &&
		 service.getServiceMappings().getServiceMappingsInput().getMapper() != null);
	}
	
	public static boolean isMapperInServiceOutPut(Service service) {
			
		 return (service.getServiceMappings().getServiceMappingsOutput() != null &&
		 service.getServiceMappings().getServiceMappingsOutput().getMapper() != null);
	}
	
	/**
	 * Same flow as prepareEntity, but with a ResultNodeCreator; request_out must be a MapNode, and
	 * its input map is returned.
	 */
	public static Map<String, Object> prepareInputMap(Service service, DataControllerRequest dcr,
			DataAdapterEventNotifier notifier) throws MapperException {
		if (isMapperInServiceInput(service) && dcr != null) {
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap,
					new ResultNodeCreator());
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			NodeElement nodeElement = prepareRequestNode(service, serviceInputNodeCreator, requestMap, notifier,
					jsEngineWrapper, MiddlewareUtils.getEventObserverID(dcr));
			return nodeElement != null ? ((MapNode) nodeElement).getInputMap() : null;
		}
		return null;
	}


	/**
	 * Does nothing without a notifier. The node goes into the event under the detail name "Node".
	 */
	private static void createAndNotifyEvent(DataAdapterEventNotifier notifier, DataAdapterEventType eventType,
			NodeElement nodeElement, String servID) {
		if(notifier != null) {
			DataAdapterEvent event = new DataAdapterEvent(eventType, servID);
			event.addEventDetails("Node", createNodeEventDetail(nodeElement));
			notifier.notify(event);
		}
	}
	
	/**
	 * Shared by the three prepare methods, which differ only in the node creator. The caller must
	 * first check isMapperInServiceInput, because the input mapper is read here without null
	 * checks.
	 */
	private static NodeElement prepareRequestNode(Service service, NodeCreator serviceInputNodeCreator,
			Map<String, NodeElement> map, DataAdapterEventNotifier notifier, JavaScriptEngineWrapper jsEngineWrapper, String eventObserverID)
			throws MapperException {
		Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsInput().getMapper();
		MapperEngine inputMapper = new MapperEngine(mappingMetaData, serviceInputNodeCreator, jsEngineWrapper);
		addFunctions(inputMapper, service);
		Node node = new ServiceInputNode(map);
		return processMapperOnRequestNode(notifier, inputMapper, node, eventObserverID);
	}

	/**
	 * Expects a full query fragment of the form "$filter=..." and not a bare filter expression.
	 */
	private static Criteria getCriteriaFromOdataFilter(String odataFilter) throws DataAdapterException {
		return CriteriaBuilderFactory.create(odataFilter).getCriteria();
		

	}
	
	/**
	 * Query params are added before the criteria fallback because setCriteriaNodeFromODataFilter
	 * reads them from this map. A criteria attribute on the request takes precedence over any
	 * $filter.
	 */
	private static Map<String, NodeElement> getRequestMap(DataControllerRequest dcr) throws MapperException {
		Map<String, NodeElement> map = new HashMap<>();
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

	private static void setCriteriaNodeFromODataFilter(Map<String, NodeElement> map) throws MapperException {
		if (map.containsKey("queryparams")) {
			// if there is any odatafilter present in queryparams then convert it to criteria
			String filterValue = (String) ((MapNode) map.get("queryparams")).getInputMap().get("$filter");
			if (StringUtils.isNotBlank(filterValue)) {
				try {
					// The raw filter value is encoded and prefixed with "$filter=" before it is
					// parsed into a Criteria.
					Criteria criteria = getCriteriaFromOdataFilter("$filter=" + EncodeUtils.encode(filterValue));
					map.put("criteria", new CriteriaNode(criteria));
				} catch (DataAdapterException e) {
					// A filter that cannot be parsed is logged and ignored, so request mapping
					// continues without a criteria node.
					LOGGER.error("Exception while preparing criteria from odatafilter ", e);
				}
			}
		}
	}

	/**
	 * The input event fires before processing and the output event after it, and request_out is
	 * returned even when it is null. Runtime mapper failures become a checked MapperException.
	 */
	private static NodeElement processMapperOnRequestNode(DataAdapterEventNotifier notifier,
			MapperEngine inputMapper, Node node, String servID) throws MapperException {
		try {
			createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperInput, node, servID);
			// Apply input mapper and notify
			node = inputMapper.process(node);
			ServiceInputNode serviceInputNode = (ServiceInputNode) node;
			createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperOutput, serviceInputNode, servID);
			return serviceInputNode.getValue("request_out");
		} catch (MapperRuntimeException mex) {
			throw new MapperException("Exception while applying mapper on result", mex);
		}
	}

	/**
	 * The node is captured rather than converted, so the JSON reflects the node's state when
	 * toJson is called, not when the event is created.
	 */
	public static EventDetail createNodeEventDetail(NodeElement nodeElement) {
		return new EventDetail() {
			private static final long serialVersionUID = 1L;

			@Override
			public JsonElement toJson() {
				return JsonMapperUtility.nodeElementToJsonElement(nodeElement);
			}
			
		};
	}

	/**
	 * Integer and Double are tested before Number, so a Long or Float gives "number". A String,
	 * any other type, or null gives an empty string.
	 */
	public static String getType(Object object) {
		if (object instanceof Integer) {
			return "int";
		} else if (object instanceof Double) {
			return "double";
		} else if (object instanceof Number) {
			return "number";
		} else if (object instanceof Boolean) {
			return "boolean";
		}
		return "";
	}
	
    private static String getFilterKey(Filter filter) {
	        return filter.getFilterOperator() != null ? filter.getFilterOperator().getFilterKey() : filter.getFilterKey();
    }
    
    /**
     * The original filter's operation chain is modified in place so that every link carries the
     * mapped key. With an operation, the new filter keeps the filter's own key and shares that
     * modified chain. Without one, the mapped key becomes the filter key; for example, "a" mapped
     * to "col_a" gives a col_a filter with the same value and type.
     */
    static Filter buildFilter(String filterKeyFromMapper, Filter filter) {
		String filterValue = filter.getFilterValue();
		Filter.FilterType filterType = filter.getFilterType();
		FilterOperation operation = filter.getFilterOperator();
		setFilterKeyRecursively(operation, filterKeyFromMapper);
		return operation != null ? new Filter(filter.getFilterKey(), filterValue, filterType, operation)  : new Filter(filterKeyFromMapper, filterValue, filterType);
    }
	
	/**
	 * Follows the chain through getFilterOperation until it reaches null, setting the same key on
	 * each link.
	 */
	private static void setFilterKeyRecursively(FilterOperation operation, String filterKeyFromMapper) {
		if (operation != null) {
			operation.setFilterKey(filterKeyFromMapper);
			setFilterKeyRecursively(operation.getFilterOperation(), filterKeyFromMapper);
		}
	}

	private MapperUtility() {		
	}
}
