/*
 * Rewrites a query Criteria written in client field names into a new Criteria for a backend
 * service, using a map from client name to backend name. Filters, order-by columns and select
 * fields are translated, and entries with no mapping are dropped. The expand tree is rebuilt by
 * replacing each requested node with a deep clone of the service's source tree for that object,
 * and the children of the service's own object tree are appended when present. Two helpers put a
 * criteria into a node map under "criteria", either parsed from an OData "$filter" query parameter
 * or taken from a request attribute.
 */
package com.solvavo.middleware.utilities;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mapper.CriteriaNode;
import com.solvavo.middleware.mapper.MapNode;
import com.solvavo.middleware.registry.vo.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class CriteriaUtils {

    private static final Logger LOGGER = Logger.getLogger(CriteriaUtils.class);

    /**
     * Returns a new Criteria except when the input is null and nothing is appended, in which case
     * null comes back. With a null or empty fieldMap, none of the input's filters, orders or
     * selects are carried; for example, a filter on "name" with an empty map yields a result with
     * no filter. Errors other than DataAdapterConnectorException are wrapped with the mapper
     * opstatus.
     */
    public static Criteria applyMapperOnCriteria(Service service, Criteria criteria, Map<String, String> fieldMap)
            throws DataAdapterConnectorException {
        try {
            LOGGER.D().debugLog(Logger.T, "Applying the criteria based on the mapper for service {}", service.getId());
            Map<String, List<TreeNode<String>>> srcTreeMap = ServiceUtils.getServiceMetadata(service)
                    .getObjectSrcNodeMap();
            boolean hasMultipleObjMappings = false;
            Criteria finalcriteria = new Criteria();
            TreeNode<String> finalExpandTreeNode = finalcriteria.getExpandTree();
            if (criteria != null && fieldMap != null && fieldMap.size() != 0) {
                applyMapperOnFilter(criteria, finalcriteria, fieldMap);
                applyMapperOnOrderBy(criteria, finalcriteria, fieldMap);
                applyMapperOnSelect(criteria, finalcriteria, fieldMap);
                TreeNode<String> expandTreeNode = criteria.getExpandTree();
                // An expand name missing from srcTreeMap throws here, and the first catch rethrows
                // it with its own opstatus.
                expandHierarchy(finalExpandTreeNode, expandTreeNode, srcTreeMap);
            }
            // Only the first tree registered under the service's object id is used.
            List<TreeNode<String>> currentObjectTree = srcTreeMap
                    .get(ServiceUtils.getServiceMetadata(service).getObjectId());
            TreeNode<String> currentObject = currentObjectTree != null && !currentObjectTree.isEmpty()
                    ? currentObjectTree.get(0) : null;
            if (currentObject != null) {
                List<TreeNode<String>> childTreeList = currentObject.getChildren();
                for (TreeNode<String> childTree : childTreeList) {
                    // Set once any child is appended, which makes the method return finalcriteria
                    // even when the input criteria is null.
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
            throw ex;
        } catch (Exception ex) {
            throw new DataAdapterConnectorException(ex, Opstatus.DATA_ADAPTER_ERROR_MAPPER_UTILITY);
        }
    }

    /**
     * Each top-level filter is added separately; those that prepareFilter maps to null are
     * dropped.
     */
    static void applyMapperOnFilter(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
        LOGGER.D().debugLog(Logger.T, "Inside applyMapperOnFilter method.");
        if ((criteria == null) || (finalcriteria == null)) {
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
     * Unmapped columns are dropped and direction is kept. With {name→CUST_NAME}, "name desc, id
     * asc" becomes "CUST_NAME desc" only.
     */
    static void applyMapperOnOrderBy(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
        LOGGER.D().debugLog(Logger.T, "Inside applyMapperOnOrderBy method.");
        if ((criteria == null) || (finalcriteria == null)) {
            return;
        }
        List<ColumnOrder> columnOrders = criteria.getOrderByFields();
        for (ColumnOrder columnOrder : columnOrders) {
            String mappedColumn = fieldMap.get(columnOrder.getColumnName());
            if (mappedColumn != null) {
                finalcriteria.addOrderByField(mappedColumn, columnOrder.isAscending());
            }
        }
    }

    /**
     * Keeps the input order of the mapped select fields and drops unmapped ones.
     */
    static void applyMapperOnSelect(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
        LOGGER.D().debugLog(Logger.T, "Inside applyMapperOnSelect method.");
        if ((criteria == null) || (finalcriteria == null)) {
            return;
        }
        List<String> selectFields = criteria.getSelectFields();
        for (String field : selectFields) {
            String mappedColumn = fieldMap.get(field);
            if (mappedColumn != null) {
                finalcriteria.addSelectField(mappedColumn);
            }
        }
    }

    /**
     * Reads "$filter" from the input map of the queryparams MapNode, encodes it and prefixes
     * "$filter=" before parsing; a parse failure is logged and the map is left without a criteria
     * entry.
     */
    static void setCriteriaNodeFromODataFilter(Map<String, NodeElement> map) {

        if (map.containsKey("queryparams")) {
            String filterValue = (String) ((MapNode) map.get("queryparams")).getInputMap().get("$filter");
            if (StringUtils.isNotBlank(filterValue)) {
                try {
                    Criteria criteria = getCriteriaFromOdataFilter("$filter=" + EncodeUtils.encode(filterValue));
                    map.put("criteria", new CriteriaNode(criteria));
                } catch (DataAdapterException e) {
                    LOGGER.E().errorLog(Logger.T, "Exception while preparing criteria from odatafilter ", e);
                }
            }
        }
    }

    /**
     * Returns true only when a criteria request attribute exists and was wrapped into the map.
     */
    static boolean addCriteriaFromRequest(DataControllerRequest dcr, Map<String, NodeElement> map) {

        if (dcr.getAttribute("criteria") != null) {
            Criteria criteria = (Criteria) dcr.getAttribute("criteria");
            map.put("criteria", new CriteriaNode(criteria));
            return true;
        }
        return false;

    }

    /**
     * Walks the requested expand tree. Each node's name is looked up in srcTreeMap, the first
     * source tree is deep-cloned and attached, and recursion continues under the attached node.
     * Requesting accounts→transactions thus nests a clone of transactions' source tree inside the
     * clone of accounts' tree. An unknown name throws DATA_ADAPTER_OBJECT_SOURCE_MAPPING_ERROR
     * with that name.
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
                throw new DataAdapterConnectorException(Opstatus.DATA_ADAPTER_OBJECT_SOURCE_MAPPING_ERROR,
                        node.getData());
            }
        }
    }

    private static Criteria getCriteriaFromOdataFilter(String odataFilter) throws DataAdapterException {
        return CriteriaBuilderFactory.create(odataFilter).getCriteria();
    }

    /**
     * Prefers the operator's key when an operator is present; this is the key looked up in the
     * mapper.
     */
    private static String getFilterKey(Filter filter) {
        return filter.getFilterOperator() != null ? filter.getFilterOperator().getFilterKey() : filter.getFilterKey();
    }

    /**
     * Simple filters are mapped or dropped, and composites are rebuilt from their mapped children.
     * Any other IFilter type gives null.
     */
    private static IFilter prepareFilter(Map<String, String> mapper, IFilter filter) {
        if (filter == null) {
            return null;
        }
        IFilter result = null;
        if (filter instanceof Filter) {
            Filter origFilter = (Filter) filter;
            // No mapping means result stays null and the filter vanishes from the final criteria.
            String filterKey = mapper.get(getFilterKey(origFilter));
            if (filterKey != null) {
                result = buildFilter(filterKey, origFilter);
            }
        } else if (filter instanceof CompositeFilter) {
            CompositeFilter origFilter = (CompositeFilter) filter;
            IFilter[] childFilters = origFilter.getFilters();
            List<IFilter> mappedchildFilters = new ArrayList<>();
            for (IFilter filterEntry : childFilters) {
                IFilter childFilter = prepareFilter(mapper, filterEntry);
                if (childFilter != null) {
                    mappedchildFilters.add(childFilter);
                }
            }
            // A composite keeps its operator when two or more children map; with one left, that
            // child replaces an AND, and an OR, like a composite with none, is dropped.
            if (mappedchildFilters.size() >= 2) {
                result = new CompositeFilter(origFilter.getOperator(),
                        mappedchildFilters.toArray(new IFilter[mappedchildFilters.size()]));
            } else if (mappedchildFilters.size() == 1 && origFilter.getOperator() == CompositeFilter.LogicalOperator.AND) {
                result = mappedchildFilters.get(0);
            }
        }
        return result;
    }

    /**
     * Follows the chain of nested operations until null, setting the mapped key on every level.
     */
    private static void setFilterKeyRecursively(FilterOperation operation, String filterKeyFromMapper) {
        if (operation != null) {
            operation.setFilterKey(filterKeyFromMapper);
            setFilterKeyRecursively(operation.getFilterOperation(), filterKeyFromMapper);
        }
    }

    /**
     * The original filter's operation chain is modified in place and shared with the new Filter.
     * When an operation exists, the new Filter keeps the original filter key and only the
     * operations carry the mapped key; otherwise the mapped key becomes the filter key. Value and
     * type are copied in both cases.
     */
    private static Filter buildFilter(String filterKeyFromMapper, Filter filter) {
        String filterValue = filter.getFilterValue();
        Filter.FilterType filterType = filter.getFilterType();
        FilterOperation operation = filter.getFilterOperator();
        setFilterKeyRecursively(operation, filterKeyFromMapper);
        return operation != null ? new Filter(filter.getFilterKey(), filterValue, filterType, operation)
                : new Filter(filterKeyFromMapper, filterValue, filterType);
    }

    /**
     * Private constructor prevents instances; every member is static.
     */
    private CriteriaUtils() {
    }

}
