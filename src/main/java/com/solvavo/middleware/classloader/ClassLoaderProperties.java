package com.solvavo.middleware.classloader;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * Server configuration properties of the middleware class loaders, read with getFromConfig() like
 * the other ConfigProperty constants.
 */
public final class ClassLoaderProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    /** Class name of a custom MiddlewareClassloaderManager; blank means the default manager. */
    public static final ClassLoaderProperties<String> CLASS_LOADER =
            new ClassLoaderProperties<>("KONY_SERVER_CLASSLOADER_MANAGER", String.class, "");

    /** When true the custom jars get a class loader that does not delegate to the server first. */
    public static final ClassLoaderProperties<Boolean> IS_ISOLATED_CLASSLOADER =
            new ClassLoaderProperties<>("KONY_SERVER_ISOLATED_CLASSLOADER", Boolean.class, false);

    /** Comma-separated base packages scanned for annotated custom classes. */
    public static final ClassLoaderProperties<String> BASE_PACKAGE_LIST =
            new ClassLoaderProperties<>("kony.server.basepackage.list", String.class, "");

    /** When true only the configured base packages are scanned. */
    public static final ClassLoaderProperties<Boolean> BASE_PACKAGE_SCAN =
            new ClassLoaderProperties<>("kony.server.basepackage.scan", Boolean.class, false);

    /**
     * The module whose jars are shared by all apps; getName() is the module name ("default") that
     * keys the default class loader.
     */
    public static final ClassLoaderProperties<String> DEFAULT_MODULE_NAME =
            new ClassLoaderProperties<>("default", String.class, "default");

    /**
     * Base packages of the adapters that ship with the server (code based); every other adapter
     * base package belongs to a codeless adapter built from app metadata.
     */
    public static final Set<String> CODEBASED_ADAPTERS_BASEPACKAGE = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("com.wellato.adapter.mongodb", "com.wellato.rdbms", "com.wellato.adapter.raml",
                    "com.wellato.adapter.swagger", "com.wellato.integration", "com.wellato.adapter.salesforce",
                    "com.wellato.adapter.jms.wmq", "com.wellato.adapter.jms.activemq")));

    private ClassLoaderProperties(String name, Class<? extends T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
