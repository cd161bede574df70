/*
 * Maps file service requests (multipart upload, download, listing, rename and delete) onto
 * java.nio file operations below a mount path, and turns every failure into a
 * FileServiceDataAdapterException carrying the HTTP status the servlet answers with. Upload and
 * rename build their paths from single name parts that each pass
 * FilePathComputationUtils.checkedPart, whose IllegalArgumentException becomes 400; download,
 * listing and delete use the whole path they are given. The instance holds no state between calls
 * beyond the logger, so the methods can be called in any order.
 */
package com.wellato.adapter.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.adapter.fileservice.utils.FilePathComputationUtils;

/**
 * Keeps the files of the file service on the mounted file system: upload (multipart), download,
 * list, rename and delete. Paths are given by the caller (already checked to lie inside the mount
 * path); file names must be plain names.
 */
public class FileServiceAdapterImpl {

    private static final Logger LOGGER = LogManager.getLogger(FileServiceAdapterImpl.class);

    /** Form fields of an upload that name the folder; they must come before the files. */
    public static final String SERVICE_NAME_SPACE = "serviceNameSpace";
    public static final String SECURITY_KEY = "securityKey";

    /**
     * Stores the files of a multipart upload below the mount path, in the folder named by the
     * "serviceNameSpace" and "securityKey" form fields that precede them. Existing files are
     * replaced.
     */
    public void uploadBinary(String mountedPath, FileItemIterator items) throws FileServiceDataAdapterException {
        // Hold the latest values of the two folder fields; a repeated field overwrites its value,
        // so the files after it go to the new folder.
        String serviceNameSpace = null;
        String securityKey = null;
        int stored = 0;
        try {
            while (items.hasNext()) {
                FileItemStream item = items.next();
                // Try-with-resources closes each item's stream before the iterator moves on to the
                // next part.
                try (InputStream in = item.openStream()) {
                    if (item.isFormField()) {
                        String value = Streams.asString(in, "UTF-8");
                        if (SERVICE_NAME_SPACE.equals(item.getFieldName())) {
                            serviceNameSpace = value;
                        } else if (SECURITY_KEY.equals(item.getFieldName())) {
                            securityKey = value;
                        }
                        // Form fields with other names are read and ignored.
                        continue;
                    }
                    // The iterator streams parts in order and cannot go back, so the folder must
                    // be known when a file part arrives; a file ahead of either field is answered
                    // with 400.
                    if (serviceNameSpace == null || securityKey == null) {
                        throw new FileServiceDataAdapterException(SERVICE_NAME_SPACE + " and " + SECURITY_KEY
                                + " must precede the files", HttpServletResponse.SC_BAD_REQUEST);
                    }
                    // With serviceNameSpace "orders" and securityKey "k1" the folder is
                    // mountedPath/orders/k1; a blank part, "..", or one with a slash is rejected.
                    Path folder = Paths.get(mountedPath, FilePathComputationUtils.checkedPart(serviceNameSpace),
                            FilePathComputationUtils.checkedPart(securityKey));
                    // getName keeps only the last path segment of the client file name, e.g.
                    // "dir/a.pdf" becomes "a.pdf"; an empty result fails the check.
                    String fileName = FilePathComputationUtils.checkedPart(new File(item.getName()).getName());
                    Files.createDirectories(folder);
                    // REPLACE_EXISTING overwrites a file of the same name instead of failing.
                    Files.copy(in, folder.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
                    stored++;
                    LOGGER.debug("Stored {} in {}", fileName, folder);
                }
            }
        } catch (IllegalArgumentException e) {
            // FileServiceDataAdapterException itself is neither IOException nor
            // IllegalArgumentException, so the 400 thrown above passes through both catches
            // unchanged.
            throw new FileServiceDataAdapterException(e.getMessage(), e, HttpServletResponse.SC_BAD_REQUEST);
        } catch (FileUploadException | IOException e) {
            throw new FileServiceDataAdapterException("Upload failed: " + e.getMessage(), e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Checked after the loop, so any files stored before a later failure stay on disk; a
        // request with only form fields gets 400.
        if (stored == 0) {
            throw new FileServiceDataAdapterException("The request contains no file", HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /** Writes the file to the stream. */
    public void downloadBinary(String filePath, OutputStream out) throws FileServiceDataAdapterException {
        Path file = Paths.get(filePath);
        // isRegularFile is false for both a missing path and a folder, so both give 404.
        if (!Files.isRegularFile(file)) {
            throw new FileServiceDataAdapterException("File not found", HttpServletResponse.SC_NOT_FOUND);
        }
        try {
            // The stream is flushed but not closed; the caller owns it.
            Files.copy(file, out);
            out.flush();
        } catch (IOException e) {
            throw new FileServiceDataAdapterException("Download failed: " + e.getMessage(), e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /** The entries of a folder, sorted by name; an empty list when the folder does not exist. */
    public List<FileEntity> listAllFileEntities(String folderPath) throws FileServiceDataAdapterException {
        List<FileEntity> entities = new ArrayList<>();
        Path folder = Paths.get(folderPath);
        // A missing path or a path to a regular file yields an empty list, not an error.
        if (!Files.isDirectory(folder)) {
            return entities;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                entities.add(FileEntity.of(entry.toFile()));
            }
        } catch (IOException e) {
            throw new FileServiceDataAdapterException("Listing failed: " + e.getMessage(), e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // DirectoryStream gives no order, hence the sort; String.compareTo is case sensitive, so
        // "B.txt" comes before "a.txt".
        entities.sort((a, b) -> a.getName().compareTo(b.getName()));
        return entities;
    }

    /** Renames a file in the security key folder of a service folder; the new name must not exist. */
    public void rename(String serviceFolder, String securityKey, String fileName, String newFileName)
            throws FileServiceDataAdapterException {
        try {
            // Only securityKey and the two file names are checked; serviceFolder is used as given.
            Path folder = Paths.get(serviceFolder, FilePathComputationUtils.checkedPart(securityKey));
            Path source = folder.resolve(FilePathComputationUtils.checkedPart(fileName));
            Path target = folder.resolve(FilePathComputationUtils.checkedPart(newFileName));
            // Files.move without REPLACE_EXISTING throws FileAlreadyExistsException when the
            // target exists, which is answered with 409.
            Files.move(source, target);
        } catch (IllegalArgumentException e) {
            throw new FileServiceDataAdapterException(e.getMessage(), e, HttpServletResponse.SC_BAD_REQUEST);
        } catch (NoSuchFileException e) {
            // Raised when the source file or its folder does not exist.
            throw new FileServiceDataAdapterException("File not found", e, HttpServletResponse.SC_NOT_FOUND);
        } catch (FileAlreadyExistsException e) {
            throw new FileServiceDataAdapterException("A file with the new name exists", e,
                    HttpServletResponse.SC_CONFLICT);
        } catch (IOException e) {
            throw new FileServiceDataAdapterException("Rename failed: " + e.getMessage(), e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Deletes one file: a folder gets 400, a missing file 404, other I/O failures 500.
     */
    public void deleteBinary(String filePath) throws FileServiceDataAdapterException {
        try {
            Path file = Paths.get(filePath);
            // Checked first because deleteIfExists would also remove an empty folder; the
            // exception thrown here is not an IOException, so it leaves the catch below untouched.
            if (Files.isDirectory(file)) {
                throw new FileServiceDataAdapterException("Not a file", HttpServletResponse.SC_BAD_REQUEST);
            }
            if (!Files.deleteIfExists(file)) {
                throw new FileServiceDataAdapterException("File not found", HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException e) {
            throw new FileServiceDataAdapterException("Delete failed: " + e.getMessage(), e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
