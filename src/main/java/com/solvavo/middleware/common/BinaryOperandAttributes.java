package com.solvavo.middleware.common;

/**
 * Request parameter and attribute names of a binary (file) operation of a data adapter: the
 * binary content itself, the name of the binary field and the original file name.
 */
public enum BinaryOperandAttributes {
    data,
    fieldName,
    fileName
}
