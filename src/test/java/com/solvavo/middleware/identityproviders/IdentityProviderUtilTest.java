/*
 * Checks how getIdentityAttributeValue finds an attribute. It uses a direct key of the tokens map
 * first. Otherwise it follows a dotted path into the JSON text under raw_response and stores the
 * found value back into the map under that path.
 */
package com.solvavo.middleware.identityproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Identity-scoped service inputs: an attribute comes from the provider's tokens, else from its raw JSON answer. */
public class IdentityProviderUtilTest {

    @Test
    public void attributeIsReadFromTheTokensOrTheRawResponse() {
        Map<String, Object> tokens = new HashMap<>();
        tokens.put("access_token", "abc123");
        tokens.put("raw_response", "{\"user\":{\"email\":\"alex@example.com\",\"roles\":[\"admin\"]}}");

        assertEquals("abc123", IdentityProviderUtil.getIdentityAttributeValue(tokens, "access_token"));
        // user.email is not a key, so it is found by walking user and then email in raw_response.
        assertEquals("alex@example.com", IdentityProviderUtil.getIdentityAttributeValue(tokens, "user.email"));
        assertEquals("kept for the next read", "alex@example.com", tokens.get("user.email"));
        // A path absent from the JSON gives null, and so does a map that has no raw_response.
        assertNull(IdentityProviderUtil.getIdentityAttributeValue(tokens, "user.phone"));
        assertNull(IdentityProviderUtil.getIdentityAttributeValue(new HashMap<>(), "user.email"));
    }
}
