/*
 * Static helpers for local file handling: reading the first line of a stream, creating
 * directories, unpacking a zip stream into a directory, and checking path strings. Extraction
 * canonicalises each entry's path and throws if it resolves outside the target directory before
 * anything is written. The two public validators share one private check. That check applies a
 * caller-chosen character blacklist, then common tests for parent-directory segments,
 * percent-encoded bytes and characters outside printable ASCII.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MiddlewareIOUtils {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareIOUtils.class);
    
    private static final Pattern DIR_BLACKLIST_PATTERN = Pattern.compile("([*?<>|])");
    private static final Pattern PERCENTS_PATTERN = Pattern.compile("(%)([0-9a-fA-F])([0-9a-fA-F])");
    private static final Pattern FILE_BLACKLIST_PATTERN = Pattern.compile("([\\\\/:*?<>|])");

    /**
     * Returns null for an empty stream, because readLine returns null at end of input, and "" when
     * the stream is null or reading fails. The stream is closed in every case where it is
     * non-null, and bytes are decoded with the platform default charset.
     */
    public static String readFirstLine(InputStream inputStream) {
        if (inputStream != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                return br.readLine();
            } catch (IOException e) {
                LOGGER.W().warnLog(Logger.T,"Unable to read input stream", e);
            }
        }
        return "";
    }

    /**
     * Returns the argument whether or not creation succeeded; a failed mkdirs is only logged, so
     * callers cannot detect it from the result.
     */
    public static String makeDirIfNotExist(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean areDirsCreated = dir.mkdirs();
            if (!areDirsCreated) {
                LOGGER.E().errorLog(Logger.T, "FATAL ERROR OCCURRED. Unable to create folder {}. User operation is likely to fail.", dirPath);
            }
        }
        return dirPath;
    }
    
    public static File getFileForFileNameAndExtension(String filePath, String extension) throws IOException {
    	// The extension is appended as is, so it must carry its own dot, e.g. "report" + ".csv";
    	// only missing parent directories are created, never the file.
    	File file = new File(filePath + extension);
    	File parentFile = file.getParentFile();
    	if (parentFile !=null && !parentFile.exists()) {
    		file.getParentFile().mkdirs();
    	}
    	return file;
    }
    
    public static void extractZip(InputStream assetInputStream, String pathToExtract) throws IOException {
    	final int size = 4096;
	    final byte[] buffer = new byte[size];
	    final String targetPath = new File(pathToExtract).getCanonicalPath();
	    // The trailing separator stops a sibling such as "/tmp/outside" from matching the prefix
	    // of target "/tmp/out".
	    final String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
	    
        ZipInputStream zis = new ZipInputStream(assetInputStream);
        try {
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				String fileName = zipEntry.getName();
				// Plain concatenation, so pathToExtract needs a trailing separator, or entry "x"
				// under "/tmp/out" becomes "/tmp/outx", which the check below refuses.
				File newFile = new File(pathToExtract + fileName);
				// refuse entries that would be written outside the target directory
				String entryPath = newFile.getCanonicalPath();
				// An entry resolving exactly to the target, such as "./", is allowed.
				if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPrefix)) {
					throw new IOException("Zip entry is outside of the target directory: " + fileName);
				}
				if (zipEntry.isDirectory()) {
					makeDirIfNotExist(newFile.toString());
					zipEntry = zis.getNextEntry();
					continue;
			    } else {
			    	new File(newFile.getParent()).mkdirs();
			    }
				
				try (FileOutputStream fos = new FileOutputStream(newFile) ) {
					int len;
					// read returns -1 at the end of the current entry, which ends the copy for
					// that file.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
			    zipEntry = zis.getNextEntry();
			}
		} 
        finally {
			zis.closeEntry();
	        zis.close();
		}
    }
    
    public static boolean isFilePathValid(String filePath) {
    	return isPathValid(filePath, FILE_BLACKLIST_PATTERN);
    }
    
    public static boolean isDirPathValid(String filePath) {
    	return isPathValid(filePath, DIR_BLACKLIST_PATTERN);
    }
    
    public static String sanitizeFolderName(String folderName) {
    	// The bracket class also contains literal commas, so "a.b/c,d" becomes "a_b_c_d"; a null
    	// argument throws.
    	return folderName.replaceAll("[/,\\\\,.]", "_");
    }
    
    private static boolean isPathValid(String filePath, Pattern blacklistPattern) {
    	LOGGER.D().debugLog(Logger.T, "Validating path - {}", filePath);
    	Matcher m = blacklistPattern.matcher(filePath);
		// "..foo" passes, since only "../", "..\", a whole "..", or a trailing ".." segment is
		// rejected.
		if (m.find() || filePath.contains("../") || filePath.contains("..\\") || filePath.equals("..")
				|| filePath.endsWith("/..") || filePath.endsWith("\\..")) {
			LOGGER.D().debugLog(Logger.T, "Invalid path - contains illegal character");
			return false;
		}
		Matcher m1 = PERCENTS_PATTERN.matcher(filePath);
		// A literal "%2e%2e/" passes the ".." tests above but is caught here by the percent-hex
		// pattern.
		if (m1.find() || hasInvalidChars(filePath)) {
			LOGGER.D().debugLog(Logger.T, "Invalid path - contains percentage or unprintable character");
			return false;
		}
		return true;
    }
    
    private static boolean hasInvalidChars(String s) {
	    // The allowed range runs from space (32) to tilde (126), so a tab, newline or "é" makes
	    // this return true.
	    int lowerIndex = 32;
	    int higherIndex = 126;
	    for (int i = 0; i < s.length(); i++) {
	        char ch = s.charAt(i);
	        // only printable ASCII characters are allowed
	        if (ch < lowerIndex || ch > higherIndex) {
	            return true;
	        }
	    }
	    return false;
    }
    
    private MiddlewareIOUtils() {}
    
}
