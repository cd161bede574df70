/*
 * Each test puts a row for a fresh cache id into upload_cache, then sends a request carrying that
 * id through CachedObjectRequestExecutor and compares the body that the fake response recorded.
 * The row either already holds a response or gets one from a second thread while the executor
 * waits; cleanUp removes the row and resets the configuration afterwards.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.objservices.runtime.request.cache.DatabaseUploadCacheImpl;
import com.solvavo.middleware.request.builder.ObjectServiceRequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Object services upload: a resent request with the same cache id is answered from upload_cache. */
public class CachedObjectRequestExecutorTest {

    private static final String RESPONSE = "{\"opstatus\":0,\"records\":[]}";
    /**
     * A random id per test instance keeps this row apart from any other row in upload_cache.
     */
    private final String hash = "test-" + UUID.randomUUID();
    private final DatabaseUploadCacheImpl cache = new DatabaseUploadCacheImpl(null);
    /**
     * The same time is passed with the id to insert, update and delete, so all three calls address
     * one row.
     */
    private final long firstHit = System.currentTimeMillis();
    private final MetricsBean metrics = new MetricsBean();

    @Before
    public void setUp() throws Exception {
        AdminDb.setUp();
        cache.insertRequestToCache(hash, firstHit);
    }

    @After
    public void cleanUp() throws Exception {
        // Clears the wait time set by the second test so that it does not reach later tests.
        ConfigUtility.setMiddlewareConfiguration(null);
        cache.deleteCacheOnMaxWaitTimeExceeded(hash, firstHit);
    }

    /** The answer and its size in the request's metrics. */
    @Test
    public void finishedRequestIsAnsweredFromTheCache() throws Exception {
        cache.updateResponseToCache(hash, RESPONSE, false, firstHit);
        assertEquals(RESPONSE, execute());
        // The bean was put in the request's attributes, so the executor records there; RESPONSE is
        // 27 characters long, so respbytes must be 27.
        assertEquals(Long.valueOf(RESPONSE.length()), metrics.getParamValueAsLong("respbytes"));
    }

    /** The first request is still running; its response arrives while the resent one waits. */
    @Test
    public void runningRequestIsAnsweredAfterTheWait() throws Exception {
        // The configured wait of 1500 has to outlast the 300 ms sleep of the thread below for the
        // response to arrive in time.
        CompositeConfiguration config = new CompositeConfiguration();
        config.addConfiguration(new MapConfiguration(Collections.singletonMap("upload.responseWaitTime", "1500")));
        ConfigUtility.setMiddlewareConfiguration(config);
        Thread first = new Thread(() -> {
            try {
                Thread.sleep(300);
                cache.updateResponseToCache(hash, RESPONSE, false, firstHit);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        first.start();
        String body = execute();
        // Joining before the assertion also makes sure the update is done before cleanUp deletes
        // the row.
        first.join();
        assertEquals(RESPONSE, body);
    }

    private String execute() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("requestdata", new ObjectServiceRequestData(null));
        attributes.put(MetricsBean.NAME, metrics);
        attributes.put("tenantBean", Fakes.of(TenantBean.class, new HashMap<>()));
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        // Only the cache-id header answers, with this test's id; every other header reads as null.
        answers.put("getHeader", (Function<Object[], Object>) a -> "X-Kony-RequestCacheId".equals(a[0]) ? hash : null);
        Fakes.Response response = new Fakes.Response();
        CachedObjectRequestExecutor.getInstance().executeRequest(Fakes.of(HttpServletRequest.class, answers),
                response.fake);
        return response.body.toString();
    }
}
