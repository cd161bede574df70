/*
 * Maps service requests, query criteria and results between the service-facing shape and the
 * backend shape, using the service's mapping configuration and metadata. For criteria, field names
 * in filters, order-by and select lists are renamed through a field map, and an expand tree is
 * built from the metadata's object-source trees. For payloads, the request or result is placed in
 * a named map of nodes together with query parameters and headers, a MapperEngine loaded with the
 * service's functions processes it, and the named output node is read back. When a notifier is
 * given, events carrying a JSON view of the node are sent before and after each engine run. All
 * methods are static and the constructor is private.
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
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.mapper.MapperEngine;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.registry.vo.Function;
import com.wellato.mapper.registry.vo.Functions;
import com.wellato.mapper.registry.vo.Mapper;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.mapper.DCRNodeFactory;
import com.solvavo.middleware.mapper.EntityNode;
import com.solvavo.middleware.mapper.EntityNodeCreator;
import com.solvavo.middleware.mapper.MapNode;
import com.solvavo.middleware.mapper.ResultNode;
import com.solvavo.middleware.mapper.ResultNodeCreator;
import com.solvavo.middleware.mapper.ServiceInputNode;
import com.solvavo.middleware.mapper.ServiceInputNodeCreator;
import com.solvavo.middleware.mapper.ServiceOutputNode;
import com.solvavo.middleware.registry.vo.Service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * MapperUtility: Apply object source mapping.
 *
 */
public final class MapperUtility {

	/**
	 * Used for debug tracing and to log exceptions before they are rethrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(MapperUtility.class);

    /**
     * Always builds a new Criteria instead of editing the incoming one; filters, order-by and
     * select are mapped only when criteria is non-null and fieldMap is non-empty, otherwise the
     * result holds just the expand tree.
     */
    public static Criteria applyMapperOnCriteria(Service service, Criteria criteria, Map<String, String> fieldMap)
        throws DataAdapterConnectorException {
        try {
            LOGGER.debug("Applying the criteria based on the mapper for service " + service.getId());

            // Keys are object ids; for each key only the first tree in the list is used here and
            // in expandHierarchy.
            Map<String, List<TreeNode<String>>> srcTreeMap = MiddlewareUtils.getServiceMetadata(service).getObjectSrcNodeMap();
            boolean hasMultipleObjMappings = false;

            //Populate the final criteria from the original criteria and the mapper configuration
            Criteria finalcriteria = new Criteria();
            // The root is taken once so that expandHierarchy and the child loop below both attach
            // nodes to the same tree.
            TreeNode<String> finalExpandTreeNode = finalcriteria.getExpandTree();

            // With an empty field map nothing is copied, so the incoming filters, sort and select
            // fields are dropped rather than passed through unmapped, and the incoming expand tree
            // is not walked.
            if(criteria != null && fieldMap != null && fieldMap.size() != 0) {
                // The three calls each write to a separate part of finalcriteria, so their order
                // does not change the result.
                applyMapperOnFilter(criteria,finalcriteria,fieldMap);
                applyMapperOnOrderBy(criteria,finalcriteria,fieldMap);
                applyMapperOnSelect(criteria,finalcriteria,fieldMap);

                //Apply object source mapping
                TreeNode<String> expandTreeNode = criteria.getExpandTree();
                // Every object named in the incoming expand tree must exist in srcTreeMap, or
                // expandHierarchy throws and the first catch rethrows that exception unchanged.
                expandHierarchy(finalExpandTreeNode, expandTreeNode, srcTreeMap);
            }

            // Children of the service's own object tree are attached even when the caller asked
            // for no expansion.
            List<TreeNode<String>> currentObjectTree = srcTreeMap.get(MiddlewareUtils.getServiceMetadata(service).getObjectId());
            TreeNode<String> currentObject = (currentObjectTree != null && !currentObjectTree.isEmpty()) ? currentObjectTree.get(0) : null;

            if(currentObject != null) {
                List<TreeNode<String>> childTreeList = currentObject.getChildren();

                //Add all the other object mapped to current object as part of finalTree
                for(TreeNode<String> childTree : childTreeList) {
                    // Any child at all forces the new criteria to be returned below.
                    hasMultipleObjMappings = true;
                    finalExpandTreeNode.addChildNode(childTree);
                }
            }

            //Return the original criteria
            if(criteria == null && !hasMultipleObjMappings) {
                return criteria;
            }

            finalcriteria.setExpandTree(finalExpandTreeNode);
        	return finalcriteria;
        } catch(DataAdapterConnectorException ex) {
            LOGGER.error("DataAdapterConnectorException in applyMapperOnCriteria", ex);
            throw ex;
        } catch(Exception ex) {
            LOGGER.error("exception in applyMapperOnCriteria", ex);
            String errorCode = DataAdapterConnectorException.ERROR_MAPPER_UTILITY;
    		String errorMessage = DataAdapterConnectorException.getErrorCodeMessage(errorCode);
    		throw new DataAdapterConnectorException(errorCode, errorMessage);
        }
    }

    /**
     * A field missing from the map or mapped to an empty string is dropped; e.g. select [name,
     * age] with map {name=full_name} yields [full_name]. fieldMap must be non-null.
     */
    public static void applyMapperOnSelect(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
    	LOGGER.debug("Inside applyMapperOnSelect method.");
    	if(criteria == null || finalcriteria == null) {
    		return;
    	}
    	List<String> selectFields = criteria.getSelectFields();
        for(String field : selectFields) {
            String mappedColumn = getMappedValue(fieldMap, field);
            if(mappedColumn != null && !mappedColumn.isEmpty()) {
                finalcriteria.addSelectField(mappedColumn);
            }
        }
    }

    /**
     * Keeps the original sort order and each column's ascending flag; unmapped or empty-mapped
     * columns are skipped.
     */
    public static void applyMapperOnOrderBy(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
    	LOGGER.debug("Inside applyMapperOnOrderBy method.");
    	if(criteria == null || finalcriteria == null) {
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
     * Each top-level filter goes through prepareFilter, and filters that come back null are left
     * out.
     */
    public static void applyMapperOnFilter(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
    	LOGGER.debug("Inside applyMapperOnFilter method.");
    	if(criteria == null || finalcriteria == null) {
    		return;
    	}
    	List<IFilter> filters = criteria.getFilters();
        for (IFilter filter : filters) {
            IFilter mappedFilter = prepareFilter(fieldMap, filter);
            if(mappedFilter != null) {
                finalcriteria.addFilter(mappedFilter);
            }
        }
    }

    /**
     *
     * Recursively call the objects in the Object Source Mapping hierarchy and create the cloned node for whole hierarchy
     *
     * @param finalTreeNode The final expand tree with extended nested objects
     * @param treeNode The incoming expand tree with nested objects
     * @param srcTreeMap The map holding the relationship of source object mapping
     *
     * @throws DataAdapterConnectorException
     */
    private static void expandHierarchy(final TreeNode<String> finalTreeNode, TreeNode<String> treeNode,
        Map<String, List<TreeNode<String>>> srcTreeMap) throws DataAdapterConnectorException {

        // Walks the incoming tree depth-first and mirrors each level under finalTreeNode.
        List<TreeNode<String>> childList = treeNode.getChildren();

        for(TreeNode<String> node: childList) {
            TreeNode<String> srcNode = srcTreeMap.get(node.getData()) == null? null : srcTreeMap.get(node.getData()).get(0);

            if(srcNode != null) {
                // The recursion continues from the node that addChildNode returns, so the next
                // level of requested children is matched beneath the attached clone.
                TreeNode<String> clonedNode = srcNode.deepClone();
            	expandHierarchy(finalTreeNode.addChildNode(clonedNode), node, srcTreeMap);
            } else {
                // One unknown object name stops the whole criteria mapping; the name is inserted
                // into the message pattern by MessageFormat.
                String errorCode = DataAdapterConnectorException.OBJECT_SOURCE_MAPPING_ERROR;
                String errorMessage = DataAdapterConnectorException.getErrorCodeMessage(errorCode);
                errorMessage = MessageFormat.format(errorMessage, node.getData());
                throw new DataAdapterConnectorException(errorCode, errorMessage);
            }
        }
    }

    /**
     * Returns null for an unmapped key, which callers treat as "drop this item"; mapper must be
     * non-null.
     */
    private static String getMappedValue(Map<String, String> mapper, String key) {
    	return mapper.get(key);
    }

    /**
     * Maps the filter keys through the mapper; composite filters keep only their mapped children.
     */
    private static IFilter prepareFilter(Map<String, String> mapper, IFilter filter) {
    	if(filter == null) {
    		return null;
    	}
    	IFilter preparedFilter = null;
    	// For a leaf filter only the key is renamed; the value and filter type are reused, and an
    	// unmapped key yields null.
    	if (filter instanceof Filter) {
        	Filter origFilter = (Filter) filter;
            String filterKey = origFilter.getFilterKey();
            filterKey = getMappedValue(mapper, filterKey);
            if (filterKey != null) {
            	preparedFilter = new Filter(filterKey, origFilter.getFilterValue(), origFilter.getFilterType());
            }
        } else if (filter instanceof CompositeFilter) {
            CompositeFilter origFilter = (CompositeFilter) filter;
            // Children are handled recursively, so nested composites shrink or vanish by the same
            // rules before this level is counted.
            IFilter[] childFilters = origFilter.getFilters();
            List<IFilter> mappedchildFilters = new ArrayList<IFilter>();
            for(IFilter filterEntry : childFilters) {
            	IFilter childFilter = prepareFilter(mapper, filterEntry);
            	if(childFilter != null) {
            		mappedchildFilters.add(childFilter);
            	}
            }
            // Two mapped children keep the operator; one surviving child of an AND replaces the
            // composite, e.g. "a AND b" with only a mapped becomes just "a". Zero, more than two,
            // or one of an OR, returns null.
            if(mappedchildFilters.size() == 2) {
            	preparedFilter = new CompositeFilter(origFilter.getOperator(), mappedchildFilters.toArray(new IFilter[2]));
            } else if(mappedchildFilters.size() == 1 && origFilter.getOperator() == CompositeFilter.LogicalOperator.AND){
            	preparedFilter = mappedchildFilters.get(0);
            }
        }
    	return preparedFilter;
    }

    /**
     * Returns the result untouched when the service has no output mapper or result is null;
     * otherwise the engine's response_out node becomes the returned Result.
     */
    public static Result applyMapperOnResult(DataControllerRequest dcr, Service service, Result result, DataAdapterEventNotifier notifier)
            throws MapperException {
        LOGGER.debug("Inside applyMapperOnResult method for service " + service.getId());
        if (!isMapperInServiceOutPut(service) || result == null) {
            return result;
        }

        Node resultInput = new ResultNode(result);
        Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsOutput().getMapper();
        Map<String, NodeElement> map = new HashMap<String, NodeElement>();
        // The map keys are the names the mapping configuration uses to reach the response, query
        // parameters and headers.
        map.put("response_in", resultInput);
        addQueryParams(dcr, map);
        addRequestHeaders(dcr, map);
        ResultNodeCreator nodeCreator = new ResultNodeCreator();
        MapperEngine outputmapper = new MapperEngine(mappingMetaData, nodeCreator);
        addFunctions(outputmapper, service);
        Node consolidatedNode = new ServiceOutputNode(map);
        // Sent before process so listeners see the input as it was, not the engine's output.
        createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperInput, consolidatedNode);
        ServiceOutputNode serviceOutputNode = (ServiceOutputNode) outputmapper.process(consolidatedNode);
        ResultNode resultOutput = (ResultNode) serviceOutputNode.getValue("response_out");
        Result finalResult = resultOutput.getResult();
        createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperOutput, serviceOutputNode);

        // Status values from the unmapped result overwrite those in the mapped one, so opstatus
        // and similar keep the backend's values even if the mapping changed or omitted them.
        copyMWConstants(result, finalResult);

        return finalResult;
    }

    private static void copyMWConstants(Result source, Result target) {
        if (source == null || target == null) {
            return;
        }
        // Any of these names absent from source leaves the target's own value in place.
        String[] constants = new String[] { "opstatus", "httpStatusCode", "results", "errmsg",
                "updatedRecords", "deletedRecords" };
        for (String constant: constants) {
            setParamTarget(source, target, constant);
        }
    }

    /**
     * The Param object found in source is passed to target directly, not rebuilt.
     */
    private static void setParamTarget(Result source, Result target, String param) {
        Param paramValue = source.findParam(param);
        if (paramValue != null) {
            target.setParam(paramValue);
        }
    }

    /**
     * The queryparams attribute is assumed to be a Map; when it is absent no queryparams entry is
     * added for the mapping to read.
     */
    @SuppressWarnings("unchecked")
    private static void addQueryParams(DataControllerRequest dcr, Map<String, NodeElement> map) {
        Map<String, Object> queryParams = (Map<String, Object>) dcr.getAttribute("queryparams");
        if (queryParams != null) {
            map.put("queryparams", new MapNode(queryParams));
        }
    }

    /**
     * Headers are added under request_headers only when the request returns a header map.
     */
    private static void addRequestHeaders(DataControllerRequest dcr, Map<String, NodeElement> map) {
        Map<String, Object> requestHeaders = dcr.getHeaderMap();
        if (requestHeaders != null) {
            map.put("request_headers", new MapNode(requestHeaders));
        }
    }

    /**
     * Each configured function is registered under its own name; nothing is registered if the
     * engine or function set is null.
     */
    private static void addFunctions(MapperEngine mapper, Service service) {
        Functions functions = MiddlewareUtils.getServiceMetadata(service).getFunctions();
        if (mapper != null && functions != null) {
            for (Function function: functions.getFunction()) {
                mapper.addMappingFunction(function.getName(), function);
            }
        }
    }

    /**
     * Passing entity metadata makes request_out get built by EntityNodeCreator, so it is cast to
     * EntityNode; null when the service has no input mapper or dcr is null.
     */
    public static Entity prepareEntity(Service service, DataControllerRequest dcr, DataAdapter dataAdapter, EntityMetadata entityMetaData, DataAdapterEventNotifier notifier) throws MapperException {
        final NodeElement nodeElement = prepareRequestNode(service,dcr, dataAdapter, entityMetaData, notifier);
        return (nodeElement != null ? ((EntityNode) nodeElement).getEntity() : null);
    }

    /**
     * Both the input section and its mapper must be present; getServiceMappings itself is expected
     * non-null.
     */
    public static boolean isMapperInServiceInput(Service service) {
        return service.getServiceMappings().getServiceMappingsInput() != null
                && service.getServiceMappings().getServiceMappingsInput().getMapper() != null;
    }

    public static boolean isMapperInServiceOutPut(Service service) {
        return service.getServiceMappings().getServiceMappingsOutput() != null
                && service.getServiceMappings().getServiceMappingsOutput().getMapper() != null;
    }

    /**
     * Passing null metadata selects the ResultNodeCreator path; the output is cast to MapNode and
     * its input map returned.
     */
    public static Map<String, Object> prepareInputMap(Service service, DataControllerRequest dcr, DataAdapterEventNotifier notifier) throws MapperException {
        final NodeElement nodeElement = prepareRequestNode(service,dcr, null, null, notifier);
        return (nodeElement != null ? ((MapNode) nodeElement).getInputMap() : null);
    }

    /**
     * Does nothing without a notifier; each event carries a single detail under the key "Node".
     */
    private static void createAndNotifyEvent(DataAdapterEventNotifier notifier, DataAdapterEventType eventType, final NodeElement nodeElement) {
        if(notifier != null) {
            DataAdapterEvent event = new DataAdapterEvent(eventType);
            event.addEventDetails("Node", createNodeEventDetail(nodeElement));
            notifier.notify(event);
        }
    }

    private static NodeElement prepareRequestNode(Service service, DataControllerRequest dcr, DataAdapter dataAdapter, EntityMetadata entityMetaData,
            DataAdapterEventNotifier notifier) throws MapperException {
        // Callers rely on this null return to tell that no input mapping was applied.
        if (!isMapperInServiceInput(service) || dcr == null) {
            return null;
        }
        final Node dcrNode = DCRNodeFactory.getNode(dcr);
        Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsInput().getMapper();
        ServiceInputNodeCreator serviceInputNodeCreator = null;
        Map<String, NodeElement> map = new HashMap<String, NodeElement>();
        map.put("request_in", dcrNode);
        addQueryParams(dcr, map);
        addRequestHeaders(dcr, map);
        // The same map is handed to the node creator and later wrapped as the engine input, so the
        // creator and the input node see the same entries.
        serviceInputNodeCreator = entityMetaData != null ? new ServiceInputNodeCreator(map, new EntityNodeCreator(dataAdapter, entityMetaData))
                : new ServiceInputNodeCreator(map, new ResultNodeCreator());
        MapperEngine inputMapper = new MapperEngine(mappingMetaData, serviceInputNodeCreator);
        addFunctions(inputMapper, service);
        final Node consolidatedNode = new ServiceInputNode(map);
        createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperInput, consolidatedNode);
        ServiceInputNode serviceInputNode = (ServiceInputNode) inputMapper.process(consolidatedNode);
        createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperOutput, serviceInputNode);
        // request_out is the node the input mapping must produce; prepareEntity and
        // prepareInputMap cast it to their own node type.
        return serviceInputNode.getValue("request_out");
    }

    /**
     * The JSON conversion runs only when toJson is called, so it reflects the node's state at that
     * moment rather than when the event was made.
     */
    public static EventDetail createNodeEventDetail(final NodeElement nodeElement) {
        return new EventDetail() {

            @Override
            public JsonElement toJson() {
                return JsonMapperUtility.nodeElementToJsonElement(nodeElement);
            }

        };
    }

    /**
     * Private so the class cannot be instantiated; all access is through static methods.
     */
    private MapperUtility() {
        // Util class
    }

}
