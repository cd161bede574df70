package com.wellato.dataadapter.annotations.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reflection helpers for adapter jars.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * The base package of a jar: the longest package that holds all of its classes (e.g.
     * "com.acme.adapter" for classes in com.acme.adapter and com.acme.adapter.model).
     *
     * @throws EmptyStackException when the jar holds no class in a named package
     * @throws IOException when the jar cannot be read
     */
    public static String getBasePackage(File jar) throws IOException {
        List<String> common = null;
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!name.endsWith(".class") || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                int slash = name.lastIndexOf('/');
                List<String> segments = new ArrayList<>();
                if (slash > 0) {
                    for (String segment : name.substring(0, slash).split("/")) {
                        segments.add(segment);
                    }
                }
                if (common == null) {
                    common = segments;
                } else {
                    int i = 0;
                    while (i < common.size() && i < segments.size() && common.get(i).equals(segments.get(i))) {
                        i++;
                    }
                    common = new ArrayList<>(common.subList(0, i));
                }
            }
        }
        if (common == null || common.isEmpty()) {
            throw new EmptyStackException();
        }
        return String.join(".", common);
    }
}
