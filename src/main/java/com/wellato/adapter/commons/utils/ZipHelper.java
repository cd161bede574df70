package com.wellato.adapter.commons.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * Zip archive helpers.
 */
public final class ZipHelper {

    private ZipHelper() {
    }

    /**
     * Extracts the archive into a new folder below the given folder (created when missing) and
     * returns that new folder. Entries that would land outside it are refused. The stream is read to
     * its end but not closed.
     */
    public static Path unzipFile(ZipInputStream zip, Path parentFolder) throws DataAdapterException {
        try {
            Files.createDirectories(parentFolder);
            Path target = Files.createTempDirectory(parentFolder, "unzip");
            Path root = target.toAbsolutePath().normalize();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path destination = root.resolve(entry.getName()).normalize();
                if (!destination.startsWith(root)) {
                    throw new DataAdapterException("Zip entry outside the target folder: " + entry.getName(), null,
                            400, 0);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(zip, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
            return target;
        } catch (IOException e) {
            throw new DataAdapterException("Unzipping failed: " + e.getMessage(), e, 500, 0);
        }
    }
}
