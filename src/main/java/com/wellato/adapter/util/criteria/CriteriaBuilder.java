package com.wellato.adapter.util.criteria;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.Criteria;

/**
 * Turns a query string into a {@link Criteria} and the batch (paging) state it asks for.
 */
public interface CriteriaBuilder {

    Criteria getCriteria();

    /** The batch state the query asks for, or null when it asks for none. */
    BatchContext getBatchContext();
}
