package com.wellato.adapter.service.constants;

/**
 * The kind of a piece of service data: a single value, a record (object) or a dataset (list).
 */
public enum CollectionType {
    PARAM,
    RECORD,
    DATASET
}
