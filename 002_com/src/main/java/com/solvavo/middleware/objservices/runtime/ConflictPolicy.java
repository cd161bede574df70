/*
 * Lists the conflict policies: client wins, server wins, custom, none.
 */
package com.solvavo.middleware.objservices.runtime;

public enum ConflictPolicy {
    client_win, server_win, custom, none
}
