package com.wellato.adapter.metadata.model;

/**
 * The value type of a field, as the adapters understand it. The names match the (upper-cased) data
 * types of the service definitions, except "number", which callers map to DOUBLE.
 */
public enum FieldType {
    STRING,
    INTEGER,
    LONG,
    DOUBLE,
    DECIMAL,
    BOOLEAN,
    DATE,
    DATETIME,
    TIME,
    BINARY,
    ENUM,
    OBJECT,
    COLLECTION
}
