/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * Stateful calls: between begin and end, a destination is marked stateful for the calling thread (the
 * callers then leave the commit to the transaction calls instead of committing each call).
 */
package com.sap.conn.jco;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class JCoContext {

    private static final ThreadLocal<Set<JCoDestination>> STATEFUL =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private JCoContext() {
    }

    public static void begin(final JCoDestination destination) {
        STATEFUL.get().add(destination);
    }

    public static void end(final JCoDestination destination) throws JCoException {
        STATEFUL.get().remove(destination);
    }

    public static boolean isStateful(final JCoDestination destination) {
        return STATEFUL.get().contains(destination);
    }
}
