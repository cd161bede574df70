package com.wellato.middleware.apps.jdbc;

/**
 * Names the tenant schema a data source is asked for.
 */
public class SchemaContext {

    private final String schemaName;

    public SchemaContext(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
