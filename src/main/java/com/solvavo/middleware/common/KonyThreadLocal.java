package com.solvavo.middleware.common;

/**
 * Holds the thread context object of the request the current thread serves; removed at the
 * end of the request so pooled threads start clean.
 */
public final class KonyThreadLocal {

    private static final ThreadLocal<KonyThreadContext> CONTEXT = new ThreadLocal<KonyThreadContext>();

    private KonyThreadLocal() {
    }

    public static KonyThreadContext getKonyThreadContext() {
        return CONTEXT.get();
    }

    public static void setKonyThreadContext(KonyThreadContext konyThreadContext) {
        CONTEXT.set(konyThreadContext);
    }

    public static void removekonyThreadContext() {
        CONTEXT.remove();
    }
}
