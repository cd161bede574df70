/*
 * Subclass of SessionsFilter that adds no members and inherits all its behaviour.
 */
package com.solvavo.middleware.common;

public class MemCacheDCFilter extends SessionsFilter {

}
