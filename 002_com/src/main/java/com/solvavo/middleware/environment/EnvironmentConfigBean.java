/*
 * Holds the settings an environment lookup needs: a DataSource, a ServiceType, and the names of
 * the environment and configuration tables. The table names start at server_environment and the
 * configuration table constant of OnPremiseMobileFabricEnvironment.
 */
package com.solvavo.middleware.environment;

import com.wellato.api.gateway.util.ServiceType;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;

import javax.sql.DataSource;

public class EnvironmentConfigBean {

    private DataSource dataSource;

    private ServiceType serviceType;

    /**
     * This default stays unless the setter replaces it.
     */
    private String environmentTableName = "server_environment";

    private String configurationTableName = OnPremiseMobileFabricEnvironment.CONFIG_TABLE;


    /**
     * The DataSource and ServiceType stay null until their setters are called.
     */
    public EnvironmentConfigBean() {
        // Do nothing
    }

    /**
     * Sets only these two fields, so both table names keep their defaults.
     */
    public EnvironmentConfigBean(DataSource dataSource , ServiceType serviceType) {
        this.dataSource = dataSource;
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }



    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getEnvironmentTableName() {
        return environmentTableName;
    }

    public void setEnvironmentTableName(String environmentTableName) {
        this.environmentTableName = environmentTableName;
    }

    public String getConfigurationTableName() {
        return configurationTableName;
    }

    public void setConfigurationTableName(String configurationTableName) {
        this.configurationTableName = configurationTableName;
    }

}
