/*
 * Constants for database diagnosis: per-vendor SQL for maximum and current connection counts, the
 * vendor type names, parameter keys, JDBC URL pieces and error message templates with {}
 * placeholders.
 */
package com.solvavo.middleware.diagnosis.constants;

public final class DatabaseFeatureConstants {

    private DatabaseFeatureConstants() {
    }

    /* QUERIES */
    public static final String MYSQL_MAX_CONNECTIONS_QUERY = "show variables like 'max_connections'";

    public static final String MSSQL_MAX_CONNECTIONS_QUERY = "select maximum from sys.configurations c where name = 'user connections'";

    public static final String ORACLE_MAX_CONNECTIONS_QUERY = "SELECT value FROM v$parameter WHERE name = 'sessions'";

    /**
     * Unlike the other max-connection queries, this selects every column of the pg_settings row,
     * so whoever reads the result must pick the value column itself.
     */
    public static final String POSTGRESS_MAX_CONNECTIONS_QUERY = "SELECT * FROM   pg_settings WHERE  name = 'max_connections'";

    /**
     * Same text as MYSQL_MAX_CONNECTIONS_QUERY, and MARIADB_CURRENT_CONNECTIONS_QUERY likewise
     * matches its MySQL counterpart.
     */
    public static final String MARIADB_MAX_CONNECTIONS_QUERY = "show variables like 'max_connections'";

    public static final String MYSQL_CURRENT_CONNECTIONS_QUERY = "show status where variable_name = 'threads_connected'";

    /**
     * Counts rows of sys.sysprocesses, so the figure is a count of listed processes rather than a
     * server status variable as in the MySQL query.
     */
    public static final String MSSQL_CURRENT_CONNECTIONS_QUERY = "select count(dbid) from sys.sysprocesses";

    public static final String ORACLE_CURRENT_CONNECTIONS_QUERY = "SELECT count(*) FROM V$SESSION";

    public static final String POSTGRESS_CURRENT_CONNECTIONS_QUERY = "select count(*) from pg_stat_activity";

    public static final String MARIADB_CURRENT_CONNECTIONS_QUERY = "show status where variable_name = 'threads_connected'";


    /* DB TYPES */
    public static final String MYSQL = "mysql";

    public static final String MSSQL = "sqlserver";

    public static final String ORACLE = "oracle";

    public static final String POSTGRES = "postgresql";
    
    public static final String MARIADB = "mariadb";

    /* Constants*/

    public static final String HOST = "db_host";

    /**
     * Its value is the same as the db_type parameter name registered in DatabaseFeature.
     */
    public static final String TYPE = "db_type";

    public static final String USER = "db_user";

    public static final String PASSWORD = "db_password";

    public static final String JDBC_PREFIX = "jdbc:";

    /**
     * Joined as JDBC_PREFIX + ORACLE + ORACLE_EXT, these give jdbc:oracle:thin:@, the Oracle
     * thin-driver URL prefix.
     */
    public static final String ORACLE_EXT = ":thin:@";
    
    /* ERRORS */
    
    public static final String CONN_ERROR = "Error establishing connection to {}, verify credentials for user {}";

    public static final String VERSION_ERROR = "Error fetching DB version, verify connection to {}";

    public static final String MAX_CONN_ERROR = "Error fetching max conn, verify connection to {}";

    public static final String CURR_CONN_ERROR = "Error fetching current conn, verify connection to {}";

    public static final String TYPE_ERROR = "Error fetching DB type, verify connection to {}";

}
