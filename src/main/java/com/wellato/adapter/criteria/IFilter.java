package com.wellato.adapter.criteria;

/**
 * A condition of a query: a single comparison ({@link Filter}) or two or more conditions joined by
 * and/or ({@link CompositeFilter}).
 */
public interface IFilter {
}
