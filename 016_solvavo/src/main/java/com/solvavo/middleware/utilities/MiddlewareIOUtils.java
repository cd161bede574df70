/*
 * Static helpers that read a stream's first line, create folders, prepare a file's parent folder
 * and unpack a zip stream into a folder. For each zip entry, extractZip checks the canonical path
 * against the extraction root, then hands directories to makeDirIfNotexist or copies file bytes.
 */
package com.solvavo.middleware.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MiddlewareIOUtils {

	private static final Logger LOGGER = LogManager.getLogger(MiddlewareIOUtils.class);

	/**
	 * shortcut method to get the first line from an input stream.
	 * 
	 * @param inputStream
	 */
	public static String readFirstLine(InputStream inputStream) {
		if (inputStream == null)
			return "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			// An empty stream yields null here, while a null stream or an IOException yields "".
			return br.readLine();
		} catch (IOException e) {
			LOGGER.warn("Unable to read input stream", e);
		}
		return "";
	}

	public static String makeDirIfNotexist(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			boolean areDirsCreated = dir.mkdirs();
			// mkdirs reports failure only by returning false, so the error is logged and dirPath
			// is still returned.
			if (!areDirsCreated) {
				LOGGER.error("FATAL ERROR OCCURRED. Unable to create folder {}. User operation is likely to fail.",
						dirPath);
			}
		}
		return dirPath;
	}

	public static File getFileForFileNameAndExtension(String filePath, String extension) throws IOException {
		// The extension is appended as given, so "out/report" and ".csv" give "out/report.csv" and
		// create "out".
		File file = new File(filePath + extension);
		File parentFile = file.getParentFile();
		if (parentFile != null && !parentFile.exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public static void extractZip(InputStream assetInputStream, String pathToExtract) throws IOException {
		byte[] buffer = new byte[4096];
		ZipEntry zipEntry;
		ZipInputStream zis = new ZipInputStream(assetInputStream);
		String extractRoot = new File(pathToExtract).getCanonicalPath();
		// The trailing separator stops a root "/tmp/x" from accepting "/tmp/xy/a", which shares
		// the prefix "/tmp/x".
		String rootPrefix = extractRoot.endsWith(File.separator) ? extractRoot : extractRoot + File.separator;
		try {
			zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				String fileName = zipEntry.getName();
				// Entries are resolved against the folder, whether or not pathToExtract ends with a
				// separator.
				File newFile = new File(pathToExtract, fileName);
				// reject entries that would be written outside the extraction path
				String entryPath = newFile.getCanonicalPath();
				// An entry resolving exactly to the root, such as "./", is allowed.
				if (!entryPath.equals(extractRoot) && !entryPath.startsWith(rootPrefix)) {
					throw new IOException("Zip entry is outside of the target path: " + fileName);
				}
				if (zipEntry.isDirectory()) {
					makeDirIfNotexist(newFile.toString());
					zipEntry = zis.getNextEntry();
					continue;
				} else {
					new File(newFile.getParent()).mkdirs();
				}
				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					int len;
					// read returns -1 at the end of the current entry, so only this entry's bytes
					// are copied.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
				zipEntry = zis.getNextEntry();
			}
		} finally {
			// Closing here also closes the caller's input stream, even when an entry is rejected.
			zis.closeEntry();
			zis.close();
		}
	}

	private MiddlewareIOUtils() {
		// Empty private constructor to avoid initialization of this final class.
	}

}
