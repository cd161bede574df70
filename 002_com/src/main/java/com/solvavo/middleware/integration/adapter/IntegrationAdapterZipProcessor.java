/*
 * Unpacks a zip stream into a new, uniquely named subfolder of the given output folder and returns
 * that subfolder's path. unzipFile walks the entries in order, creating directories itself and
 * passing each file entry to writeToFile, which copies bytes from the same shared stream. Entries
 * that would resolve outside the subfolder abort the extraction.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.integration.exceptions.IntegrationAdapterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 
 * This class takes input zip which has sub apps along with lib folder and does the following:
 * 1)Creates folders for sub apps
 * 2)Extract and write all the content of zip to files at appropriate location
 * 
 */
public final class IntegrationAdapterZipProcessor {

	private IntegrationAdapterZipProcessor() {
	}

	private static final Logger LOGGER = Logger
			.getLogger(IntegrationAdapterZipProcessor.class);

	/**
	 * Closes zipStream on every path, so callers cannot reuse it; files written before a failure
	 * are left on disk.
	 */
	public static Path unzipFile(ZipInputStream zipStream, Path outputFolder)
			throws IntegrationAdapterException {
		Path baseFolderPath = null;

		try {
			ZipEntry zipEntry = zipStream.getNextEntry();
			// createTempDirectory returns a full path, but only its name is kept and resolved
			// again against outputFolder.
			baseFolderPath = outputFolder.resolve(getUniqueFolderPath(outputFolder));

			while (zipEntry != null) {
					// normalize collapses "..", so an entry "../x" lands beside baseFolderPath and
					// fails the startsWith check below.
					Path outputFilePath = baseFolderPath
							.resolve(zipEntry.getName()).normalize();
					// reject entries that would be written outside the target folder
					if (!outputFilePath.startsWith(baseFolderPath.normalize())) {
						throw new IOException("Zip entry outside of target folder: "
								+ zipEntry.getName());
					}
					if (zipEntry.isDirectory()) {
						Files.createDirectories(outputFilePath);
					} else {
						// Reads only the current entry's bytes, because ZipInputStream signals end
						// of stream at each entry boundary.
						writeToFile(zipStream, outputFilePath);
					}
				zipEntry = zipStream.getNextEntry();
			}
		} catch (IntegrationAdapterException ex) {
			LOGGER.error(ex, ex);
			throw ex;
		} catch (IOException e) {
			LOGGER.error("Error in unzipping the zip file", e);
			throw new IntegrationAdapterException(
					"Error in unzipping the zip file", e);
		} finally {
			IOUtils.closeQuietly(zipStream);
		}

		return baseFolderPath;
	}

	private static Path getUniqueFolderPath(Path location) throws IntegrationAdapterException {
		try {
			Files.createDirectories(location);
			return Files.createTempDirectory(location,
					String.valueOf(System.currentTimeMillis())).getFileName();
		} catch (IOException e) {
			throw new IntegrationAdapterException("Failed to create temp directory", e);
		}
	}

	private static void writeToFile(InputStream zipStream, Path outputZipPath)
			throws IntegrationAdapterException {
		OutputStream fileOutputStream = null;
		try {
			LOGGER.debug("Writing stream at location: " + outputZipPath);
			// Parent folders are created because a zip may omit directory entries for a file's
			// path.
			Files.createDirectories(outputZipPath.getParent());
			fileOutputStream = Files.newOutputStream(outputZipPath);
			IOUtils.copy(zipStream, fileOutputStream);
		} catch (IOException e) {
			LOGGER.error("Error in reading zip content", e);
			throw new IntegrationAdapterException(
					"Error in reading zip content", e);
		} finally {
			// Only the file stream is closed; zipStream must stay open so the loop can read the
			// next entry.
			IOUtils.closeQuietly(fileOutputStream);
		}
	}

}
