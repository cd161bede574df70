/*
 * Runs the upload cache against the test admin database: a request hash is inserted, its response
 * recorded, read back from the table chosen by the current day, then deleted. Each test uses a
 * random hash, and cleanUp deletes it from all three tables, so runs don't see each other's rows.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.solvavo.middleware.testsupport.AdminDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Object services, bulk upload: the upload cache kept in the rotating upload_cache tables. */
public class DatabaseUploadCacheImplTest {

    private DataSource dataSource;
    /**
     * The random suffix keeps this test's rows apart from any other rows in the shared tables.
     */
    private final String hash = "test-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        // The admin DataSource and database manager are set up once per JVM; later calls return
        // the same source.
        dataSource = AdminDb.setUp();
    }

    @After
    public void cleanUp() throws Exception {
        for (String table : new String[] {"upload_cache", "upload_cache1", "upload_cache2"}) {
            AdminDb.update("delete from " + table + " where req_hash = ?", hash);
        }
    }

    /** A request is cached in today's table (epoch day mod 3), its response read back, then removed. */
    @Test
    public void insertUpdateReadAndDeleteInTodaysTable() throws Exception {
        DatabaseUploadCacheImpl cache = new DatabaseUploadCacheImpl(null);
        long firstHit = System.currentTimeMillis();

        cache.insertRequestToCache(hash, firstHit);
        cache.updateResponseToCache(hash, "{\"opstatus\":0}", false, firstHit);

        // Epoch day mod 3 gives 0, 1 or 2, and 0 maps to the unsuffixed table; e.g. day 18383
        // gives 2, so upload_cache2.
        long mod = LocalDate.now().toEpochDay() % 3;
        assertEquals(1, count((mod == 0 ? "upload_cache" : "upload_cache" + mod)));
        UploadCache cached = cache.getResponseFromCache(hash);
        assertEquals("{\"opstatus\":0}", cached.getResponse());
        assertEquals(firstHit, cached.getFirstRequestHitTime());
        assertFalse(cached.isErrorResponse());

        // Once deleted, the lookup yields null rather than an empty entry.
        cache.deleteCacheOnMaxWaitTimeExceeded(hash, firstHit);
        assertNull(cache.getResponseFromCache(hash));
    }

    /**
     * Counts this test's rows in the given table; the table name is concatenated because it can't
     * be a bind parameter.
     */
    private int count(String table) throws Exception {
        try (Connection c = dataSource.getConnection();
                PreparedStatement ps = c.prepareStatement("select count(*) from " + table + " where req_hash = ?")) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
