package com.wellato.dataadapter.annotations.utilities;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.reflections.util.ClasspathHelper;

/**
 * Class path helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /** The class path roots (jars, folders) that hold the given package, as a list the caller may change. */
    public static List<URL> forPackage(String packageName, ClassLoader... classLoaders) {
        return new ArrayList<>(ClasspathHelper.forPackage(packageName, classLoaders));
    }
}
