package com.wellato.dataadapter.annotations.metadata;

import com.wellato.adapter.metadata.model.ConnectionInputMetadata;

/**
 * The connection and login inputs of an annotated adapter.
 */
public class ConnectionInfoMetadata {

    private final ConnectionInputMetadata connectionInputMetadata;
    private final ConnectionInputMetadata loginInputMetadata;

    public ConnectionInfoMetadata(ConnectionInputMetadata connectionInputMetadata,
            ConnectionInputMetadata loginInputMetadata) {
        this.connectionInputMetadata = connectionInputMetadata;
        this.loginInputMetadata = loginInputMetadata;
    }

    /** The connection inputs, or null when there are none. */
    public ConnectionInputMetadata getConnectionInputMetadata() {
        return connectionInputMetadata;
    }

    /** The login inputs, or null when there are none. */
    public ConnectionInputMetadata getLoginInputMetadata() {
        return loginInputMetadata;
    }
}
