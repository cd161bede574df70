/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Keeps, per instance and joining gateway element, how many parallel paths have reached the join.
 */
package com.wellato.workflow.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParallelGatewayJoinService {

    private static final Map<String, Integer> ARRIVALS = new ConcurrentHashMap<>();

    /** Counts one more path at the join and returns how many have arrived. */
    public int arrive(final long instanceId, final String flowElementId) {
        return ARRIVALS.merge(key(instanceId, flowElementId), 1, Integer::sum);
    }

    /** Removes the join record of the instance and element. */
    public void deleteParallelJoinInfo(final long instanceId, final String flowElementId) {
        ARRIVALS.remove(key(instanceId, flowElementId));
    }

    private static String key(final long instanceId, final String flowElementId) {
        return instanceId + "/" + flowElementId;
    }
}
