package com.wellato.mapper.model;

/**
 * A mapped value: its output name and the expression that computes it.
 */
public interface MappingParameter {

    String getName();

    String getMappingExpression();
}
