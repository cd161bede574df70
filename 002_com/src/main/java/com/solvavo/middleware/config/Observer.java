/*
 * Contract for receivers of configuration change maps sent by a Subject.
 */
package com.solvavo.middleware.config;

import java.util.Map;

public interface Observer {
    public void updateConfiguration(Map<String,Object>updatedMap);
}
