/*
 * Subclass of AbstractNDCBuilder that adds no members and inherits all its behaviour.
 */
package com.solvavo.middleware.common;

public class MemCacheNDCBuilder extends AbstractNDCBuilder {

}
