package com.wellato.component;

/**
 * Metadata of one component of a workflow; a workflow's metadata lists its components in order. Its users
 * only keep and hand these objects on, so the type has no members.
 */
public class ComponentMetadata {
}
