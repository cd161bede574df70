package com.wellato.adapter.metadata.model;

/**
 * Metadata of what a data adapter call is about: an entity (object) or a service.
 */
public interface Metadata {

    String getName();
}
