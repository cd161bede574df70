package com.wellato.mapper.model;

/**
 * One input path of a variable.
 */
public interface VariableParam {

    String getPath();
}
