package com.wellato.adapter;

/**
 * Keys of the descriptive properties of an adapter ({@link DataAdapter#getAdapterProperties()}).
 */
public enum AdapterPropertyType {
    /** Short name of the adapter (the connector type reported in metrics). */
    name,
    version,
    vendor,
    description
}
