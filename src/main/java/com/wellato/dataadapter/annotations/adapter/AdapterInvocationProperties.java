package com.wellato.dataadapter.annotations.adapter;

import java.util.Map;

/**
 * What a codeless adapter is built from: the base package of the adapter implementation, the
 * connection properties its definition declares and the files of the definition.
 */
public interface AdapterInvocationProperties {

    String getBasePackage();

    ConnectionPropertyContainer getConnectionManager();

    /** The files of the definition by path (read only). */
    Map<String, byte[]> getResources();
}
