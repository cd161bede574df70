package com.solvavo.middleware.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class TemplateUtilsTest {

    /** A pair whose value ends in "=" (padded base64) reaches the endpoint url whole, encoded. */
    @Test
    public void endpointUrlKeepsTheEqualsSignsOfAValue() throws Exception {
        assertEquals("http://localhost/p?token=YWI%3D",
                TemplateUtils.substituteEndpointUrl("UTF-8", "http://localhost/p?$q",
                        Collections.<String, Object>singletonMap("q", "token=YWI=")));
    }
}
