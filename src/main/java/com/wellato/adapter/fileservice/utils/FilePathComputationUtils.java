package com.wellato.adapter.fileservice.utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Where the file service keeps the files of a service: one folder per service name space, with one
 * sub folder per security key (operation).
 */
public final class FilePathComputationUtils {

    private FilePathComputationUtils() {
    }

    /**
     * The folder of a service name space and security key, relative to the mount path and ending with
     * the separator, e.g. "orders/k1/". The parts are not checked here: callers check that the result
     * stays inside the mount path (or use {@link #checkedPart}).
     */
    public static String computeFilePathFromSvcAndOpn(String serviceNameSpace, String securityKey) {
        return StringUtils.defaultString(serviceNameSpace) + File.separator + StringUtils.defaultString(securityKey)
                + File.separator;
    }

    /** The part if it is a plain, single folder or file name. */
    public static String checkedPart(String part) {
        if (StringUtils.isBlank(part) || part.contains("/") || part.contains("\\") || ".".equals(part)
                || "..".equals(part) || part.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid file service path part: " + part);
        }
        return part;
    }
}
