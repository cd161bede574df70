package com.wellato.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonParser;
import com.wellato.web.exception.URLValidationException;

/** URL checks of the hosted web apps: app name from the URI, whitelisted parameters, file inclusion. */
public class URLValidatorUtilTest {

    @Test
    public void appNameIsTheFirstSegmentAfterTheContext() {
        assertEquals("shop", URLValidatorUtil.getAppName("/apps/shop/index.html", "/apps"));
    }

    @Test
    public void whitelistedParametersMustHaveAListedValue() throws Exception {
        Map<String, String[]> params = new HashMap<>();
        params.put("lang", new String[] { "en" });
        params.put("q", new String[] { "shoes" });
        Map<String, String[]> rest = URLValidatorUtil.validateAgainstWhitelistConfig(params,
                JsonParser.parseString("{\"lang\":[\"en\",\"de\"]}").getAsJsonObject());
        assertEquals(Collections.singleton("q"), rest.keySet());

        params.put("lang", new String[] { "fr" });
        try {
            URLValidatorUtil.validateAgainstWhitelistConfig(params,
                    JsonParser.parseString("{\"lang\":[\"en\",\"de\"]}").getAsJsonObject());
            fail("a value off the whitelist is refused");
        } catch (URLValidationException expected) {
            // refused
        }
    }

    @Test
    public void pathsAndUrlsInParametersAreRefused() throws Exception {
        URLValidatorUtil.performGenericFileInclusionValidation(Collections.singletonMap("page", new String[] { "home" }));
        for (String value : new String[] { "../../etc/passwd", "http://evil.example/x" }) {
            try {
                URLValidatorUtil.performGenericFileInclusionValidation(
                        Collections.singletonMap("page", new String[] { "home", value }));
                fail(value + " is refused");
            } catch (URLValidationException expected) {
                // refused
            }
        }
    }
}
