package com.wellato.adapter.metadata;

import com.wellato.adapter.metadata.model.ConnectionInputMetadata;

/**
 * What an adapter tells about itself: the inputs it needs to connect and to log in, and the format
 * of its metadata.
 */
public interface MetadataExplorer {

    /** The connection inputs, or null when the adapter needs none. */
    ConnectionInputMetadata getConnectionInputMetadata();

    /** The login inputs, or null when the adapter needs none. */
    ConnectionInputMetadata getLoginInputMetadata();

    MetadataFormatter getMetadataFormatter();
}
