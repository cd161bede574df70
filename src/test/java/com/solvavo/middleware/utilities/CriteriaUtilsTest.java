package com.solvavo.middleware.utilities;

import static org.junit.Assert.assertEquals;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;

import java.util.Collections;

import org.junit.Test;

/** Object service queries: the field mapper turns the caller's $filter into the back end's columns. */
public class CriteriaUtilsTest {

    /** An OR of which only one side maps is dropped, not narrowed to that side. */
    @Test
    public void anOrWithOneUnmappedSideIsDropped() throws Exception {
        Criteria criteria = CriteriaBuilderFactory.create("$filter=" + EncodeUtils.encode("a eq 1 or b eq 2")).getCriteria();
        Criteria mapped = new Criteria();
        CriteriaUtils.applyMapperOnFilter(criteria, mapped, Collections.singletonMap("a", "col_a"));
        assertEquals(0, mapped.getFilters().size());
    }
}
