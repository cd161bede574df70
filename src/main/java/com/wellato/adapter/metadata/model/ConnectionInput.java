package com.wellato.adapter.metadata.model;

/**
 * One entry of the connection inputs an adapter asks for: a single property
 * ({@link ConnectionInputPropertyMetadata}) or a named group of entries
 * ({@link ConnectionInputGroupMetadata}).
 */
public interface ConnectionInput {

    String getName();
}
