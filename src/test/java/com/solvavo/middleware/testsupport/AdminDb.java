package com.solvavo.middleware.testsupport;

import com.solvavo.middleware.utilities.DBUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The admin database of the tests: MariaDB on localhost:3306, database mwadmin, user mwadmin (set up by
 * src/main/scripts/db-setup.sh). {@link #setUp()} binds its DataSource in JNDI under the name the program
 * looks up (jdbc/konyadmindb, as in context.xml; the reports database jdbc/reportsdb stays unbound) and
 * sets up the database manager from these names as the boot does.
 */
public final class AdminDb {

    public static final String JNDI_NAME = "jdbc/konyadmindb";
    private static DataSource dataSource;

    private AdminDb() {
    }

    public static synchronized DataSource setUp() throws Exception {
        if (dataSource == null) {
            MariaDbDataSource ds = new MariaDbDataSource("jdbc:mariadb://localhost:3306/mwadmin");
            ds.setUser("mwadmin");
            ds.setPassword("mwadmin");
            dataSource = ds;
            System.setProperty("admindb.jndi.name", JNDI_NAME);
            System.setProperty("reportsdb.jndi.name", "jdbc/reportsdb");
            System.setProperty("admindb.dbtype", "mysql");
            Map<String, Object> answers = new HashMap<>();
            answers.put("lookup", (Function<Object[], Object>) a -> {
                String name = String.valueOf(a[0]);
                if (name.equals(JNDI_NAME) || name.equals("java:comp/env/" + JNDI_NAME)) {
                    return dataSource;
                }
                return null;
            });
            Context context = Fakes.of(Context.class, answers);
            if (!NamingManager.hasInitialContextFactoryBuilder()) {
                NamingManager.setInitialContextFactoryBuilder(
                        (Hashtable<?, ?> env) -> named(env, context));
            }
            DBUtils.initDatabaseManager();
        }
        return dataSource;
    }

    /** The factory that a context's environment names (a JMS file-system context...), else the fake context's. */
    private static InitialContextFactory named(Hashtable<?, ?> env, Context context) throws NamingException {
        Object name = env == null ? null : env.get(Context.INITIAL_CONTEXT_FACTORY);
        try {
            return name == null ? e -> context : (InitialContextFactory) Class.forName((String) name).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new NamingException(e.toString());
        }
    }

    /** Sets up the database and inserts the deployed row of the app (version 1.0, the given app XML). */
    public static void insertApp(String appId, String appXml) throws Exception {
        setUp();
        update("insert into app_info (application_id, app_version, app_status, col1, app_content)"
                + " values (?, ?, ?, ?, ?)", appId, "1.0", "deployed", "xml", appXml.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one statement with its values as JDBC parameters; returns the rows changed. */
    public static int update(String sql, Object... params) throws SQLException {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }
}
