/*
 * Creates a signing key, registers its public key and hash in the key store, signs a token with it
 * and builds a gateway with that token twice: once with the key row present and once after cleanUp
 * has removed it. The second build still succeeds. After InvalidateAuthTokenServlet accepts the
 * token, a third build must throw GatewayException, showing the token is checked again without its
 * key.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;

/** Logout: the token is dropped from the gateway cache, so it is checked again on its next use. */
public class InvalidateAuthTokenServletTest {

    /**
     * Random per instance, so the inserted key row and the one cleanUp deletes belong to this test
     * only.
     */
    private final String acsName = "test-acs-" + UUID.randomUUID();

    @After
    public void cleanUp() throws Exception {
        AdminDb.update("delete from server_token_signing_key_store where acs_name = ?", acsName);
    }

    @Test
    public void loggedOutTokenIsCheckedAgainAndRefusedOnceItsKeyIsGone() throws Exception {
        AdminDb.setUp();
        KonyJWTTokenSigningKeyInfo key = GatewayHelper.generateTokenSigningKey(acsName, false);
        AdminDb.update("insert into server_token_signing_key_store (acs_name, pubkey_or_cert, validation_type, pubkey_hash)"
                + " values (?, ?, ?, ?)", acsName, key.getPublicKeyOrCert(), "0", key.getPublicKeyhash());
        String token = GatewayHelper.generateKonyToken(key, "http://localhost", "/metadata/");
        GatewayConfig config = GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, "t1", new HashMap<>());
        GatewayHelper.createGateway(config, token, "r1");
        // Removing the key row mid-test; the r2 build after it still succeeds, so the token's
        // earlier check is reused.
        cleanUp();
        GatewayHelper.createGateway(config, token, "r2");

        Map<String, Object> answers = new HashMap<>();
        answers.put("getMethod", "POST");
        answers.put("getProtocol", "HTTP/1.1");
        // The servlet reads the token to invalidate from the authorization header.
        answers.put("getHeader", (Function<Object[], Object>) a -> "X-Kony-Authorization".equals(a[0]) ? token : null);
        Fakes.Response response = new Fakes.Response();
        new InvalidateAuthTokenServlet().service(Fakes.of(HttpServletRequest.class, answers), response.fake);
        assertEquals(200, response.status);
        assertEquals("{\"message\":\"Invalidated the provided token\"}", response.body.toString());
        try {
            // After logout the token is checked again against the key store, where its key no
            // longer exists.
            GatewayHelper.createGateway(config, token, "r3");
            fail("a logged-out token is checked again");
        } catch (GatewayException expected) {
            // its key is gone
        }
    }
}
