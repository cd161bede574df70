/*
 * Groups one or more adapter name strings under each constant; RDBMS carries two names and every
 * other constant carries one.
 */
package com.solvavo.middleware.connectors.logservice;

/**
 * The Enum DataAdapterNames
 */

public enum DataAdapterNames {
    SAP("Kony SAP Gateway"),
    RDBMS("Database", "RDBMSAdapter"),
    AWSGateway("AWS API Gateway"),
    RAML("RAMLAdapter"),
    Swagger("SwaggerAdapter"),
    Mongo("MongoAdapter");

    private String[] adapterNames;

    /**
     * The varargs array is stored as given and returned by getAdapterNames.
     */
    private DataAdapterNames(String... adapterNames) {
        this.adapterNames = adapterNames;
    }

    public String[] getAdapterNames() {
        return adapterNames;
    }
}
