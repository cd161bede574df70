/*
 * Reads text and bytes from files and streams, and creates directories. Read failures are logged
 * and return an empty string or null instead of throwing.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Utility class for I/O operations
 * 
 */
public final class MiddlewareIOUtils {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareIOUtils.class);

    /**
     * A missing file is logged as a warning and gives "", and the stream this method opens is
     * closed in the finally block.
     */
    public static String readAllLines(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            return readAllLines(in);
        } catch (FileNotFoundException e) {
            LOGGER.warn("File not found: " + path, e);
            return "";
        } finally {
            Closer.closeQuietly(in);
        }
    }

    /**
     * Appends LINE_SEPARATOR after every line, including the last, so "a\nb" read from a stream
     * gives "a" + sep + "b" + sep. On an IOException it returns the lines read so far. This
     * overload does not close the stream; the caller owns it.
     */
    public static String readAllLines(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        if (inputStream != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append(MWConstants.LINE_SEPARATOR);
                }
            } catch (IOException e) {
                LOGGER.warn("Unable to read input stream", e);
            }
        }

        return sb.toString();
    }

    public static String readFirstLine(InputStream inputStream) {
        if (inputStream != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                // readLine returns null for an empty stream, so the caller can get null as well as
                // "".
                return br.readLine();
            } catch (IOException e) {
                LOGGER.warn("Unable to read input stream", e);
            }
        }

        return "";
    }

    /**
     * The result of mkdirs is ignored, so the path is returned unchanged whether or not the
     * directory was created.
     */
    public static String makeDirIfNotexist(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath;
    }

    /**
     * Returns null when reading fails, so callers must check before using the array.
     */
    public static byte[] getBytesQuitely(InputStream inputStream) {
        try {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            LOGGER.error("Exception while converting stream to bytes", e);
        }

        return null;
    }

    private MiddlewareIOUtils() {

    }

}
