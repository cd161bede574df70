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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class with helper methods for {@link Criteria} functionality, such as
 * applying field mappings to a {@link Criteria} and building one from an OData filter.
 */
public final class CriteriaUtils {
	private static final Logger LOGGER = LogManager.getLogger(CriteriaUtils.class);

	/***
	 * Applies mapper on criteria if mapper exists for current service and imports
	 * child object hierarchy.
	 *
	 * @param service current service instance
	 * @param criteria the criteria object created from service + service operations
	 * @param fieldMap the field mappings for this service
	 * @return the mapped criteria, or the input criteria if it is null and there are no child object mappings
	 * @throws DataAdapterConnectorException if the mapping fails
	 */
	public static Criteria applyMapperOnCriteria(Service service, Criteria criteria, Map<String, String> fieldMap)
	        throws DataAdapterConnectorException {
		try {
			LOGGER.debug("Applying the criteria based on the mapper for service {}", service.getId());
			Map<String, List<TreeNode<String>>> srcTreeMap = ServiceUtils.getServiceMetadata(service)
			        .getObjectSrcNodeMap();
			boolean hasMultipleObjMappings = false;
			//create final criteria
			Criteria finalcriteria = new Criteria();
			TreeNode<String> finalExpandTreeNode = finalcriteria.getExpandTree();

			//apply mapper if present and criteria is not null
			if (criteria != null && fieldMap != null && fieldMap.size() != 0) {
				applyMapperOnFilter(criteria, finalcriteria, fieldMap);
				applyMapperOnOrderBy(criteria, finalcriteria, fieldMap);
				applyMapperOnSelect(criteria, finalcriteria, fieldMap);
				TreeNode<String> expandTreeNode = criteria.getExpandTree();
				// Each requested expand node is replaced by a deep clone of its mapped source
				// node, so later edits to the result do not touch the shared service metadata.
				expandHierarchy(finalExpandTreeNode, expandTreeNode, srcTreeMap);
			}

			// Only the first tree registered for the service's object id is used; a missing or
			// empty list means there are no children to add.
			List<TreeNode<String>> currentObjectTree = srcTreeMap
			        .get(ServiceUtils.getServiceMetadata(service).getObjectId());
			TreeNode<String> currentObject = (currentObjectTree == null || currentObjectTree.isEmpty()) ? null
			        : currentObjectTree.get(0);

			if (currentObject != null) {
				List<TreeNode<String>> childTreeList = currentObject.getChildren();
				// Every child of the current object is attached whether or not it was requested,
				// and any child at all counts as a multiple-object mapping.
				for (TreeNode<String> childTree : childTreeList) {
					hasMultipleObjMappings = true;
					finalExpandTreeNode.addChildNode(childTree);
				}
			}

			// A null criteria comes back as null unless the current object has child mappings; in
			// that case a fresh criteria carrying only those children is returned instead.
			if (criteria == null && !hasMultipleObjMappings) {
				return criteria;
			}
			// The expand tree was already fetched from this same instance and filled in place, so
			// this call does not add or replace anything it did not already hold.
			finalcriteria.setExpandTree(finalExpandTreeNode);
			return finalcriteria;
		} catch (DataAdapterConnectorException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DataAdapterConnectorException(ex, Opstatus.DATA_ADAPTER_ERROR_MAPPER_UTILITY, new Object[0]);
		}
	}

	/**
	 * Applies mapper on filter.
	 *
	 * @param criteria       the criteria object
	 * @param finalcriteria  the final criteria object
	 * @param fieldMap the field mappings for this service
	 */
	static void applyMapperOnFilter(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnFilter method.");
		if ((criteria == null || finalcriteria == null))
			return;

		List<IFilter> filters = criteria.getFilters();
		for (IFilter filter : filters) {
			// A filter whose key has no mapping is dropped, which means the mapped criteria can
			// filter on fewer fields than the input did.
			IFilter mappedFilter = prepareFilter(fieldMap, filter);
			if (mappedFilter != null) {
				finalcriteria.addFilter(mappedFilter);
			}
		}

	}

	/**
	 * Applies mapper on order by fields.
	 *
	 * @param criteria       the criteria object
	 * @param finalcriteria  the final criteria object
	 * @param fieldMap the field mappings for this service
	 */
	static void applyMapperOnOrderBy(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnOrderBy method.");
		if ((criteria == null || finalcriteria == null))
			return;

		List<ColumnOrder> columnOrders = criteria.getOrderByFields();
		for (ColumnOrder columnOrder : columnOrders) {
			// Order-by columns without a mapping are dropped silently, yet the ascending or
			// descending flag is kept for those that remain.
			String mappedColumn = fieldMap.get(columnOrder.getColumnName());
			if (mappedColumn != null) {
				finalcriteria.addOrderByField(mappedColumn, columnOrder.isAscending());
			}
		}
	}

	/**
	 * Applies mapper on select fields.
	 *
	 * @param criteria       the criteria object
	 * @param finalcriteria  the final criteria object
	 * @param fieldMap the field mappings for this service
	 */
	static void applyMapperOnSelect(Criteria criteria, Criteria finalcriteria, Map<String, String> fieldMap) {
		LOGGER.debug("Inside applyMapperOnSelect method.");
		if ((criteria == null || finalcriteria == null))
			return;

		List<String> selectFields = criteria.getSelectFields();
		for (String field : selectFields) {
			String mappedColumn = fieldMap.get(field);
			if (mappedColumn != null) {
				finalcriteria.addSelectField(mappedColumn);
			}
		}
	}

	/***
         * Converts odatafilter into a criteria node inside the nodeElement map.
	 * @param map the node element map
	 */
	static void setCriteriaNodeFromODataFilter(Map<String, NodeElement> map) {
		if (map.containsKey("queryparams")) {
			String filterValue = (String) ((MapNode) map.get("queryparams")).getInputMap().get("$filter");
			if (StringUtils.isNotBlank(filterValue)) {
				try {
					// The raw filter text is encoded and given a "$filter=" prefix so the builder
					// receives a query-parameter string; a parse failure is only logged, and no
					// criteria node is added then.
					Criteria criteria = getCriteriaFromOdataFilter("$filter=" + EncodeUtils.encode(filterValue));
					map.put("criteria", new CriteriaNode(criteria));
				} catch (DataAdapterException e) {
					LOGGER.error("Exception while preparing criteria from odatafilter ", e);
				}
			}
		}
	}

	/***
         * Putting the criteria node into domain operation map
	 * @param dcr the request holding the criteria attribute
	 * @param map the domain operation map
	 * @return true if a criteria was found in the request and added
	 */
	static boolean addCriteriaFromRequest(DataControllerRequest dcr,Map<String, NodeElement> map) {
		if (dcr.getAttribute("criteria") != null) {
			Criteria criteria = (Criteria) dcr.getAttribute("criteria");
			map.put("criteria", new CriteriaNode(criteria));
			return true;
		}
		return false;
	}

	/**
	 * Expands hierarchy of objects from the multiple mappings and represents them as a hierarchical tree.
	 *
	 * @param finalTreeNode the final tree node
	 * @param treeNode      the tree node
	 * @param srcTreeMap    the source tree map
	 * @throws DataAdapterConnectorException if a node has no source mapping
	 */
	private static void expandHierarchy(TreeNode<String> finalTreeNode, TreeNode<String> treeNode,
			Map<String, List<TreeNode<String>>> srcTreeMap) throws DataAdapterConnectorException {
		List<TreeNode<String>> childList = treeNode.getChildren();
		// A requested child with no source mapping aborts the whole expansion, and its name is
		// passed as the message argument.
		for (TreeNode<String> node : childList) {
			TreeNode<String> srcNode = srcTreeMap.get(node.getData()) == null ? null
					: srcTreeMap.get(node.getData()).get(0);
			if (srcNode != null) {
				TreeNode<String> clonedNode = srcNode.deepClone();
				// Recursion goes on below the clone that was just attached, so the output tree
				// keeps the same depth as the requested expand tree.
				expandHierarchy(finalTreeNode.addChildNode(clonedNode), node, srcTreeMap);
			} else {
				throw new DataAdapterConnectorException(Opstatus.DATA_ADAPTER_OBJECT_SOURCE_MAPPING_ERROR,
						new Object[]{node.getData()});
			}
		}
	}

	private static Criteria getCriteriaFromOdataFilter(String odataFilter) throws DataAdapterException {
		return CriteriaBuilderFactory.create(odataFilter).getCriteria();
	}

	private static String getFilterKey(Filter filter) {
		// When an operation chain is present, its key is used for the mapper lookup in place of
		// the filter's own key.
		return filter.getFilterOperator() != null ? filter.getFilterOperator().getFilterKey() : filter.getFilterKey();
	}

	/***
	 * Prepares a mapped IFilter from the given filter.
	 * @param mapper the field mappings
	 * @param filter the filter to map
	 * @return the mapped filter, or null if nothing could be mapped
	 */
	private static IFilter prepareFilter(Map<String, String> mapper, IFilter filter) {
		if (filter == null) {
			return null;
		}

		IFilter result = null;
		if (filter instanceof Filter) {
			Filter origFilter = (Filter) filter;
			String filterKey = mapper.get(getFilterKey(origFilter));
			if (filterKey != null) {
				result = buildFilter(filterKey, origFilter);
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
			// A composite filter is rebuilt only when both children survive mapping; if one
			// survives it takes the place of the composite, and if none do the filter is dropped.
			if (mappedchildFilters.size() == 2) {
				result = new CompositeFilter(origFilter.getOperator(), mappedchildFilters.toArray(new IFilter[2]));
			} else if (mappedchildFilters.size() == 1 && origFilter.getOperator() == CompositeFilter.LogicalOperator.AND) {
				result = mappedchildFilters.get(0);
			}

		}
		return result;
	}

	private static void setFilterKeyRecursively(FilterOperation operation, String filterKeyFromMapper) {
		if (operation != null) {
			// Every operation in the chain is given the mapped key, because the rebuilt filter
			// below keeps the original top-level key when an operation exists.
			operation.setFilterKey(filterKeyFromMapper);
			setFilterKeyRecursively(operation.getFilterOperation(), filterKeyFromMapper);
		}
	}

	private static Filter buildFilter(String filterKeyFromMapper, Filter filter) {

		String filterValue = filter.getFilterValue();
		Filter.FilterType filterType = filter.getFilterType();
		FilterOperation operation = filter.getFilterOperator();
		setFilterKeyRecursively(operation, filterKeyFromMapper);
		// The operation instance is reused rather than copied, so the original filter's chain now
		// holds the mapped key as well.
		return operation != null ? (new Filter(filter.getFilterKey(), filterValue, filterType, operation))
				: new Filter(filterKeyFromMapper, filterValue, filterType);
	}

	/**
	 * Instantiates a new criteria utils.
	 */
	private CriteriaUtils() {
	}

}
