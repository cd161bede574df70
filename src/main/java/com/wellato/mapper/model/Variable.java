package com.wellato.mapper.model;

/**
 * A named variable of a mapping, evaluated from its value with the given type of evaluation.
 */
public interface Variable {

    String getName();

    Iterable<VariableParam> getMappingInputPath();

    String getType();

    String getValue();
}
