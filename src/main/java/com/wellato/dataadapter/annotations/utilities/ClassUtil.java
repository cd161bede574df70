/*
 * Lists the top-level class names of a package and its sub packages without loading them, and
 * finds the class path roots of a package. classNamesInPackage asks the loader for every root of
 * the package path. It walks folders through the recursive collect and scans the entries of jars;
 * roots of any other kind add nothing. The LinkedHashSet keeps discovery order and lists a name
 * found under two roots only once.
 */
package com.wellato.dataadapter.annotations.utilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.reflections.util.ClasspathHelper;

/**
 * Class path helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /** The class path roots (jars, folders) that hold the given package, as a list the caller may change. */
    public static List<URL> forPackage(String packageName, ClassLoader... classLoaders) {
        // Copied into an ArrayList so callers can add or remove roots.
        return new ArrayList<>(ClasspathHelper.forPackage(packageName, classLoaders));
    }

    /**
     * The names of the classes in the package and its sub packages that the class loader can see
     * (in folders and jars), without loading them. Nested classes are left out.
     */
    public static Set<String> classNamesInPackage(String packageName, ClassLoader loader) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        // Resource paths use slashes, e.g. com.acme.model becomes com/acme/model.
        String path = packageName.replace('.', '/');
        Enumeration<URL> roots = loader.getResources(path);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                collect(new File(decode(root.getPath())), packageName, names);
            } else {
                URLConnection connection = root.openConnection();
                if (connection instanceof JarURLConnection) {
                    // Without caching, the JarFile belongs to this connection alone, so closing it
                    // below leaves no shared cached copy closed.
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            // The trailing slash keeps com/acmex out of com/acme. The 6 cut off is
                            // the length of ".class", so com/acme/model/Foo.class gives
                            // com.acme.model.Foo.
                            if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('$') < 0) {
                                names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            }
        }
        return names;
    }

    private static void collect(File folder, String packageName, Set<String> names) {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable folder.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Each sub folder extends the package name, the way a jar entry path would.
                collect(file, packageName + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class") && file.getName().indexOf('$') < 0) {
                names.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }

    private static String decode(String path) throws UnsupportedEncodingException {
        // URLDecoder turns "+" into a space, so a literal plus is escaped first: "/a%20b/c+d"
        // decodes to "/a b/c+d".
        return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    }
}
