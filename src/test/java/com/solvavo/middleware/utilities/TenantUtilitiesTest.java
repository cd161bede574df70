package com.solvavo.middleware.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.After;
import org.junit.Test;

/** Tenant environment settings: what a tenant's environment is given at its load. */
public class TenantUtilitiesTest {

    @After
    public void cleanUp() {
        ConfigUtility.setMiddlewareConfiguration(null);
    }

    /** An S3 setting configured only under its SERVER_ name reaches the tenant's environment properties. */
    @Test
    public void aServerPrefixedSettingIsNotReplacedByItsDefault() {
        CompositeConfiguration config = new CompositeConfiguration();
        config.addConfiguration(new MapConfiguration(Collections.singletonMap("SERVER_READ_TIMEOUT", "120000")));
        ConfigUtility.setMiddlewareConfiguration(config);
        assertEquals("120000", TenantUtilities.loadTenantEnvLevelProperties().get("READ_TIMEOUT"));
    }
}
