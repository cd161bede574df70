/*
 * Inserts server_configuration rows under a unique prefix and reloads them twice through the
 * DBConfigSubject singleton. The first reload returns both rows and fills the logger level map.
 * The second reload returns only the row updated in between, while getPropValue still answers for
 * both. The rows are deleted by prefix after the test.
 */
package com.solvavo.middleware.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.testsupport.AdminDb;

import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Background refresh: settings reloaded from server_configuration, only the changed ones. */
public class DBConfigSubjectTest {

    /**
     * The random prefix keeps these rows apart from other rows and other runs, and lets cleanUp
     * delete exactly them with a LIKE match.
     */
    private final String prefix = "test." + UUID.randomUUID() + ".";

    @Before
    public void setUp() throws Exception {
        AdminDb.setUp();
    }

    @After
    public void cleanUp() throws Exception {
        AdminDb.update("delete from server_configuration where prop_name like ?", prefix + "%");
    }

    @Test
    public void reloadReturnsOnlyRowsChangedSinceTheLastReload() throws Exception {
        // updated_date is set an hour ahead so that these rows count as changed, even if the
        // shared singleton has already reloaded earlier in the run.
        String insert = "insert into server_configuration (prop_name, prop_value, prop_type, updated_date)"
                + " values (?, ?, ?, timestampadd(hour, 1, now()))";
        AdminDb.update(insert, prefix + "timeout", "30", null);
        // A prop_type of "CustomLogger" routes the row into the logger level map as well as the
        // returned properties.
        AdminDb.update(insert, prefix + "logger", "DEBUG", "CustomLogger");
        DBConfigSubject subject = DBConfigSubject.getInstance();
        EnvironmentConfigBean bean = new EnvironmentConfigBean();

        Map<String, Object> first = subject.reloadDatabaseProperties(bean);
        assertEquals("30", first.get(prefix + "timeout"));
        assertEquals("DEBUG", subject.getLoggerLevelMap().get(prefix + "logger"));

        // The update moves updated_date to two hours ahead, later than the rows already read, so
        // only this row counts as changed on the next reload.
        AdminDb.update("update server_configuration set prop_value = ?, updated_date = timestampadd(hour, 2, now())"
                + " where prop_name = ?", "60", prefix + "timeout");
        Map<String, Object> second = subject.reloadDatabaseProperties(bean);
        assertEquals("60", second.get(prefix + "timeout"));
        assertFalse(second.containsKey(prefix + "logger"));
        // The reload must not leak its internal "lastTimeStamp" key into the map it returns.
        assertFalse(second.containsKey("lastTimeStamp"));
        assertEquals("60", subject.getPropValue(prefix + "timeout"));
        // The logger row is missing from the second result but is still held from the first
        // reload, so the subject keeps every value and returns only the changes.
        assertEquals("DEBUG", subject.getPropValue(prefix + "logger"));
    }
}
