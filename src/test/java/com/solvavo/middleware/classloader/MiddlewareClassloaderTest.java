/*
 * Checks the two delegation orders of the middleware class loaders. A class file is copied from
 * the test's own class path into a temporary directory, and that directory serves as a custom
 * library for an isolated loader and a shared loader with the same parent. The isolated loader
 * must define the class itself, return the same Class on a second load and still take platform
 * classes from its parent. The shared loader must hand back the parent's class.
 */
package com.solvavo.middleware.classloader;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Custom code hosting: the isolated loader of custom jars prefers its own classes, the shared one its parent's. */
public class MiddlewareClassloaderTest {

    /** Stands for a class of a custom jar that the server's own class path also holds. */
    public static class CustomService {
    }

    @Rule
    public final TemporaryFolder customLib = new TemporaryFolder();

    private URL[] customLibHoldingCustomService() throws Exception {
        // getName of a nested class keeps the $ separator, so only the dots become slashes and the
        // file name ends in $CustomService.class.
        String path = CustomService.class.getName().replace('.', '/') + ".class";
        File target = new File(customLib.getRoot(), path);
        // Creates the package directories under the temporary root, which Files.copy needs before
        // it can write the file.
        target.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            Files.copy(in, target.toPath());
        }
        return new URL[] { customLib.getRoot().toURI().toURL() };
    }

    @Test
    public void isolatedLoaderLoadsCustomClassesChildFirst() throws Exception {
        ClassLoader parent = getClass().getClassLoader();
        URL[] urls = customLibHoldingCustomService();
        try (MiddlewareClassloader isolated = new IsolatedMiddlewareClassloader(urls, parent);
                MiddlewareClassloader shared = new MiddlewareClassloader(urls, parent)) {
            Class<?> own = isolated.loadClass(CustomService.class.getName());
            assertSame(isolated, own.getClassLoader());
            assertSame("loaded once", own, isolated.loadClass(CustomService.class.getName()));
            assertSame(String.class, isolated.loadClass("java.lang.String"));
            // This is the very Class object the test itself uses, because the shared loader asks
            // its parent first.
            assertSame(CustomService.class, shared.loadClass(CustomService.class.getName()));
        }
    }
}
