/*
 * Declares no members, so it behaves exactly like DCFilter.
 */
package com.solvavo.middleware.common;

public class MiddlewareMemCacheDCFilter extends DCFilter {

}
