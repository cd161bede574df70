package com.solvavo.middleware.registry.impl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Difference between two published versions of an app's object metadata: the changed objects by
 * object id, and the changed app-level config params (offline, conflict_policy, uploadCache) by
 * name. Both maps keep insertion order.
 */
public class ApplicationDiffBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, ObjectBean> appDiffMap = new LinkedHashMap<>();
    private final Map<String, String> appConfigParmDiffMap = new LinkedHashMap<>();

    public Map<String, ObjectBean> getAppDiffMap() {
        return appDiffMap;
    }

    public Map<String, String> getAppConfigParmDiffMap() {
        return appConfigParmDiffMap;
    }
}
