/*
 * Checks the signing key stored per environment in server_token_signing_key_store and the tokens
 * signed with it. A fake TenantBean answers getEnvProperty from a map holding a tenant id, a
 * random environment id and an auth URL with a {tenant} placeholder. Two
 * IntegrationServerToServerCommunicator instances and the email engine's
 * ServerToServerCommunicationImpl each build an endpoint and a token. The test then reads the key
 * table directly and compares.
 */
package com.wellato.middleware.servertoservercommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.servertoservercommunication.EndPointServerInfo;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.wellato.middleware.email.engine.impl.ServerToServerCommunicationImpl;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server-to-server tokens: the signing key kept in server_token_signing_key_store. */
public class ServerToServerTokenKeyTest {

    /**
     * Random for each test instance; it is the acs_name of the key row, so cleanup removes only
     * this run's row.
     */
    private final String envGuid = "test-env-" + UUID.randomUUID();
    private DataSource dataSource;
    private TenantBean<?> tenant;

    @Before
    public void setUp() throws Exception {
        dataSource = AdminDb.setUp();
        Map<String, String> env = new HashMap<>();
        env.put(EnvironmentProperties.TENANT_ID.name(), "acme");
        env.put(EnvironmentProperties.ENVIRONMENT_ID.name(), envGuid);
        // {tenant} is filled from TENANT_ID, which gives the acme host seen in the asserted URLs.
        env.put(EnvironmentProperties.TRUST_AUTH_URL.name(), "https://{tenant}.auth.example.com/");
        Map<String, Object> answers = new HashMap<>();
        // Any property not in the map comes back as null.
        answers.put("getEnvProperty", (Function<Object[], Object>) a -> env.get(a[0]));
        tenant = Fakes.of(TenantBean.class, answers);
    }

    @After
    public void cleanUp() throws Exception {
        AdminDb.update("delete from server_token_signing_key_store where acs_name = ?", envGuid);
    }

    /** The first call stores a key for the environment; later ones and the email engine reuse it and name it. */
    @Test
    public void storesOneKeyPerEnvironmentAndSignsWithIt() throws Exception {
        // Two separate instances, so reuse of the key has to come from the stored row and not from
        // state held in one object.
        EndPointServerInfo first = new IntegrationServerToServerCommunicator(tenant).getEndPointServerInfo();
        EndPointServerInfo second = new IntegrationServerToServerCommunicator(tenant).getEndPointServerInfo();
        com.solvavo.middleware.emailengine.EndPointServerInfo email =
                new ServerToServerCommunicationImpl(tenant).getEndPointServerInfo();

        // The integration endpoint is the resolved auth URL with "admin" appended.
        assertEquals("https://acme.auth.example.com/admin", first.getUrl());
        String hash = null;
        int rows = 0;
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(
                "select pubkey_hash from server_token_signing_key_store where acs_name = ?")) {
            ps.setString(1, envGuid);
            try (ResultSet rs = ps.executeQuery()) {
                // Counts every row for this environment; one row after three calls shows that
                // later calls reused the stored key.
                while (rs.next()) {
                    rows++;
                    hash = rs.getString(1);
                }
            }
        }
        assertEquals(1, rows);
        // The email engine uses the same base with "kpns" appended.
        assertEquals("https://acme.auth.example.com/kpns", email.getUrl());
        for (String token : new String[] {first.getAuthenticationToken(), second.getAuthenticationToken(),
                email.getAuthenticationToken()}) {
            // A JWT has three dot-separated base64url parts: header, claims, signature.
            String[] jwt = token.split("\\.");
            // The header's kid equals the stored pubkey_hash, which ties every token to the one
            // row.
            assertEquals(hash, part(jwt[0]).getString("kid"));
            JSONObject claims = part(jwt[1]);
            assertEquals(envGuid, claims.getString("iss"));
            // _issmeta is the admin endpoint plus the token metadata path and the environment id.
            assertEquals("https://acme.auth.example.com/admin/api/v1/token/metadata/" + envGuid,
                    claims.getString("_issmeta"));
            // Only checks that a signature part exists; it is not verified.
            assertTrue(jwt[2].length() > 0);
        }
    }

    private static JSONObject part(String base64) {
        // Java's URL-safe decoder also accepts parts without "=" padding, as JWTs write them.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8));
    }
}
