/*
 * Subclass of AppContextListener with no members, so it behaves exactly like its parent.
 */
package com.solvavo.middleware.common;

public class MWAppContextListener extends AppContextListener {
    
}
