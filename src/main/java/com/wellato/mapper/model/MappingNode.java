package com.wellato.mapper.model;

/**
 * One level of a mapping: the input expression it reads, its parameters, child mappings and
 * variables.
 */
public interface MappingNode {

    String getName();

    String getExpression();

    Iterable<MappingParameter> getMappingParams();

    Iterable<MappingNode> getChildNodeMappings();

    Iterable<Variable> getVariables();
}
