/*
 * Overrides hooks of HttpRestDataAdapter so that a Sky REST connection declares three inputs and
 * signs each outgoing request. The same three property keys are declared as connection inputs and
 * read back in authenticate. authenticate sets at most one Authorization header, in a fixed order:
 * a header already on the request wins, then a bearer token, then basic credentials built from
 * user and password. With none of these, the request goes out unchanged.
 */
package com.wellato.skyrest.adapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.HttpRequestBase;

import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.rest.HttpRestDataAdapter;

/**
 * Data adapter for a Sky REST backend: the REST calls of {@link HttpRestDataAdapter}, authenticated
 * with a bearer token ("accessToken") or, without one, with basic authentication ("user",
 * "password"). A session token of the call with the same header name wins.
 */
public class SkyDataAdapter extends HttpRestDataAdapter {

    /**
     * Keys used both for the declared connection inputs and for the lookups in authenticate, so
     * changing one changes both.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String USER = "user";
    public static final String PASSWORD = "password";

    @Override
    protected String getAdapterName() {
        return "SkyREST";
    }

    @Override
    protected void addConnectionInputs(ConnectionInputMetadata inputs) {
        // The token and the password are declared with the password field type; user keeps the
        // default type.
        ConnectionInputPropertyMetadata token = new ConnectionInputPropertyMetadata(ACCESS_TOKEN);
        token.setUiFieldType(ConnectionInputProperty.UIFieldType.PASSWORD);
        inputs.addConnectionInput(token);
        inputs.addConnectionInput(new ConnectionInputPropertyMetadata(USER));
        ConnectionInputPropertyMetadata password = new ConnectionInputPropertyMetadata(PASSWORD);
        password.setUiFieldType(ConnectionInputProperty.UIFieldType.PASSWORD);
        inputs.addConnectionInput(password);
    }

    @Override
    protected void authenticate(HttpRequestBase request, ConnectionProperties properties) throws DataAdapterException {
        // An Authorization header that is already present is kept, so neither the token nor the
        // basic credentials overwrite it.
        if (request.containsHeader("Authorization")) {
            return;
        }
        // Any non-null token wins, and user and password are then never read.
        String token = properties.getString(ACCESS_TOKEN, null);
        if (token != null) {
            request.setHeader("Authorization", "Bearer " + token);
            return;
        }
        String user = properties.getString(USER, null);
        if (user != null) {
            // A missing password counts as empty: user "ann" with no password encodes "ann:" as
            // UTF-8 and gives "Basic YW5uOg==". Without a user, no header is set even when a
            // password exists.
            String credentials = user + ":" + properties.getString(PASSWORD, "");
            request.setHeader("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
