package com.wellato.mobilefabric.rest.utils;

/**
 * URL helpers of the resource tracer.
 */
public final class ResourceTracerUtils {

    private ResourceTracerUtils() {
    }

    /** The URL without its trailing slashes ("/" stays "/"); null stays null. */
    public static String removeTrailingSlash(final String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        while (end > 1 && url.charAt(end - 1) == '/') {
            end--;
        }
        return url.substring(0, end);
    }
}
