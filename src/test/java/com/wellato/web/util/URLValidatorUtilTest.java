/*
 * Checks URLValidatorUtil's three steps for hosted web apps. getAppName takes the segment after
 * the prefix. validateAgainstWhitelistConfig returns the parameters that the whitelist does not
 * cover. performGenericFileInclusionValidation rejects path traversal and absolute URLs.
 */
package com.wellato.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.web.exception.URLValidationException;

/** Hosted web apps: app name from the URI; request parameters checked against the whitelist and for file inclusion. */
public class URLValidatorUtilTest {

    /**
     * Passes if either check throws URLValidationException; the AssertionError from fail is not
     * caught, so an accepted map fails the test.
     */
    private static void assertRefused(Map<String, String[]> params, JsonObject whitelist) {
        try {
            URLValidatorUtil.validateAgainstWhitelistConfig(params, whitelist);
            URLValidatorUtil.performGenericFileInclusionValidation(params);
            fail(params.keySet() + " should be refused");
        } catch (URLValidationException expected) {
            // refused
        }
    }

    @Test
    public void appNameAndParametersAreChecked() throws Exception {
        // With prefix "/apps", "/apps/shop/index.html" yields the next segment, "shop".
        assertEquals("shop", URLValidatorUtil.getAppName("/apps/shop/index.html", "/apps"));

        JsonObject whitelist = JsonParser.parseString("{\"lang\":[\"en\",\"de\"]}").getAsJsonObject();
        Map<String, String[]> params = new HashMap<>();
        params.put("lang", new String[] { "en" });
        params.put("q", new String[] { "shoes" });
        // lang has an allowed value, so only the unlisted q comes back.
        assertEquals(Collections.singleton("q"), URLValidatorUtil.validateAgainstWhitelistConfig(params, whitelist).keySet());
        URLValidatorUtil.performGenericFileInclusionValidation(params);

        // fr is not among the allowed values en and de.
        assertRefused(Collections.singletonMap("lang", new String[] { "fr" }), whitelist);
        // One traversal value among otherwise plain values is enough to refuse the parameter.
        assertRefused(Collections.singletonMap("page", new String[] { "home", "../../etc/passwd" }), whitelist);
        assertRefused(Collections.singletonMap("page", new String[] { "http://evil.example/x" }), whitelist);
    }
}
