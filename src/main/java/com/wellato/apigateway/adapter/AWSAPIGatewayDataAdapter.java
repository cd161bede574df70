package com.wellato.apigateway.adapter;

import org.apache.http.client.methods.HttpRequestBase;

import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.rest.HttpRestDataAdapter;

/**
 * Data adapter for an API published through an AWS API Gateway stage: the REST calls of
 * {@link HttpRestDataAdapter} on the stage URL ("baseUrl"), with the API key ("apiKey") in the
 * x-api-key header when the API requires one.
 */
public class AWSAPIGatewayDataAdapter extends HttpRestDataAdapter {

    public static final String API_KEY = "apiKey";
    public static final String API_KEY_HEADER = "x-api-key";

    @Override
    protected String getAdapterName() {
        return "AWSAPIGateway";
    }

    @Override
    protected void addConnectionInputs(ConnectionInputMetadata inputs) {
        ConnectionInputPropertyMetadata apiKey = new ConnectionInputPropertyMetadata(API_KEY);
        apiKey.setUiFieldType(ConnectionInputProperty.UIFieldType.PASSWORD);
        inputs.addConnectionInput(apiKey);
    }

    @Override
    protected void authenticate(HttpRequestBase request, ConnectionProperties properties) throws DataAdapterException {
        String apiKey = properties.getString(API_KEY, null);
        if (apiKey != null && !request.containsHeader(API_KEY_HEADER)) {
            request.setHeader(API_KEY_HEADER, apiKey);
        }
    }
}
