package com.wellato.component;

/**
 * Metadata of one component of a workflow; a workflow's metadata lists its components in order. The built
 * callers only keep and hand these objects on, so this type has no members yet: the workflow engine that
 * reads component metadata adds what it reads.
 */
public class ComponentMetadata {
}
