/*
 * Mutable holder of storage database connection settings: one private field per setting with a
 * plain getter and setter, none of which checks or converts its input, so an unset text field
 * reads as null and an unset count or timeout as 0.
 */
package com.solvavo.middleware.connectors.dataadapter;

/**
 * Connection details of the storage database: type (mysql, oracle, sqlserver, db2...), host, port,
 * instance, credentials, driver class and JDBC URL, the Oracle tablespaces, the pool size and the
 * connection timeout in milliseconds. Filled by DatabaseHelperFactory and read by the database
 * helpers and the storage connectors.
 */
public class StorageDatabaseDetails {

    private String databaseType;
    private String hostname;
    /**
     * The port is kept as text, as given; nothing here parses it or checks its range.
     */
    private String port;
    private String instanceName;
    private String username;
    /**
     * Readable through getPassword but left out of toString.
     */
    private String password;
    /**
     * Only the class name is stored; nothing here loads the class.
     */
    private String driverClass;
    private String jdbcURL;
    /**
     * Data, index and LOB tablespace names are held independently; none is defaulted from another,
     * and none appears in toString.
     */
    private String dataTablespace;
    private String indexTablespace;
    private String lobTablespace;
    /**
     * Pool size as set; 0 until setMaxConnections is called, since no default is assigned.
     */
    private int maxConnections;
    /**
     * A long, so a timeout beyond the int range of milliseconds (about 24.8 days) still fits; 0
     * until set.
     */
    private long connectionTimeout;

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getJdbcURL() {
        return jdbcURL;
    }

    public void setJdbcURL(String jdbcURL) {
        this.jdbcURL = jdbcURL;
    }

    public String getDataTablespace() {
        return dataTablespace;
    }

    public void setDataTablespace(String dataTablespace) {
        this.dataTablespace = dataTablespace;
    }

    public String getIndexTablespace() {
        return indexTablespace;
    }

    public void setIndexTablespace(String indexTablespace) {
        this.indexTablespace = indexTablespace;
    }

    public String getLobTablespace() {
        return lobTablespace;
    }

    public void setLobTablespace(String lobTablespace) {
        this.lobTablespace = lobTablespace;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /** Everything but the password. */
    @Override
    public String toString() {
        // Besides the password, driverClass and the three tablespaces are left out; null fields
        // print as "null", and maxConnections and connectionTimeout print as plain numbers, e.g.
        // maxConnections=10.
        return "StorageDatabaseDetails [databaseType=" + databaseType + ", hostname=" + hostname + ", port=" + port
                + ", instanceName=" + instanceName + ", username=" + username + ", jdbcURL=" + jdbcURL
                + ", maxConnections=" + maxConnections + ", connectionTimeout=" + connectionTimeout + "]";
    }
}
