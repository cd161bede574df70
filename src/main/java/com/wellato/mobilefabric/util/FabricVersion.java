package com.wellato.mobilefabric.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Product version strings.
 */
public final class FabricVersion {

    /** An optional "V", then the dotted version numbers; whatever follows (build labels) is dropped. */
    private static final Pattern VERSION = Pattern.compile("^[vV]?\\s*(\\d+(?:\\.\\d+)*)");

    private FabricVersion() {
    }

    /**
     * Normalises the version of the build manifest to its dotted numbers, e.g. "V9.2.1.0_GA" gives "9.2.1.0".
     * A value that does not start with a version number is returned trimmed.
     */
    public static String convertFabricVersion(final String version) {
        if (version == null) {
            return null;
        }
        final String trimmed = version.trim();
        final Matcher matcher = VERSION.matcher(trimmed);
        return matcher.find() ? matcher.group(1) : StringUtils.defaultString(trimmed);
    }
}
