/*
 * Reads text from files and streams, creates directories, converts streams and blobs to bytes or
 * files, and serializes an ApplicationDiffBean to and from bytes. Most methods catch their own
 * exceptions, log them and return an empty string or null, so callers must check results instead
 * of catching. The path-based readAllLines opens and closes its own stream and delegates to the
 * stream version. The stream-based readers leave closing to the caller. copyBlobToFile checks both
 * path parts before it creates the output file.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.registry.impl.ApplicationDiffBean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public final class MiddlewareIOUtils {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareIOUtils.class);
    
    /**
     * Returns an empty string when the file does not exist, the same result as an empty file; the
     * stream is closed in every case.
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
     * A line separator is appended after every line, including the last, so "a\nb" comes back as
     * "a" + sep + "b" + sep. On an IOException the text read so far is returned. A null stream
     * gives "".
     */
    public static String readAllLines(final InputStream inputStream) {

        StringBuilder sb = new StringBuilder();
        String line;
        
        if (inputStream != null) {
            try {

                // The reader is never closed, so the caller's stream stays open and remains the
                // caller's to close.
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                while ((line = br.readLine()) != null) {
                    sb.append(line).append(MWConstants.LINE_SEPARATOR);
                }
            } catch (IOException e) {
                LOGGER.warn("Unable to read input stream", e);
            }
        }

        return sb.toString();
    }

    /**
     * An empty stream makes readLine return null, while a null stream or a read error returns "",
     * so callers see two different empty results.
     */
    public static String readFirstLine(final InputStream inputStream) {

        if (inputStream != null) {
            try {

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                return br.readLine();
            } catch (IOException e) {
                LOGGER.warn("Unable to read input stream", e);
            }
        }

        return "";
    }
    
    /**
     * The path is returned whether or not creation succeeded; a failure is only logged.
     */
    public static String makeDirIfNotexist(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean areDirsCreated = dir.mkdirs();
            if (!areDirsCreated) {
                LOGGER.error(
                    "FATAL ERROR OCCURRED. Unable to create folder " + dirPath + ". User operation is likely to fail.");
            }
        }
        return dirPath;
    }

    /**
     * Returns null when reading fails, so callers must check for null rather than for an empty
     * array.
     */
    public static byte[] getBytesQuitely(InputStream inputStream) {
        try {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            LOGGER.error("Exception while converting stream to bytes", e);
        }
        return null;
    }

    public static byte[] getByteArrayFromObject(ApplicationDiffBean appDiffBean) {
        byte[] byteArrayObject = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;

        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(appDiffBean);
            // The flush pushes the ObjectOutputStream's buffered bytes into bos; without it
            // toByteArray could miss the end of the object.
            oos.flush();

            byteArrayObject = bos.toByteArray();
        } catch (Exception e) {
            LOGGER.error("Exception while converting java object to byte array", e);
        } finally {
            Closer.closeAllQuietly(new Closeable[]{oos, bos});
        }

        return byteArrayObject;
    }

    /**
     * Returns null when the bytes cannot be read or are not an ApplicationDiffBean, because the
     * ClassCastException is caught with the others.
     */
    public static ApplicationDiffBean getObjectFromByteArray(byte[] convertObject) {
        ApplicationDiffBean appDiffBean = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;

        try {
            bais = new ByteArrayInputStream(convertObject);
            ois = new ObjectInputStream(bais);
            appDiffBean = (ApplicationDiffBean) ois.readObject();
        } catch (Exception e) {
            LOGGER.error("Exception while converting java object to byte array", e);
        } finally {
            Closer.closeAllQuietly(new Closeable[]{ois, bais});
        }

        return appDiffBean;
    }

    /**
     * The extension is appended as given, so it must carry its own dot, e.g. "out/app" and ".jar"
     * give "out/app.jar". Missing parent folders are created, but the file itself is not.
     */
    public static File getFileForFileNameAndExtension(String filePath, String extension) throws IOException {
        File file = new File(filePath + extension);
        File parentFile = file.getParentFile();
        
        if (parentFile != null && !parentFile.exists()) {
            file.getParentFile().mkdirs();
        }
        
        return file;
    }
    
    /**
     * folderName and fileName are joined with no separator, so folderName must end with one. Both
     * are checked after the blob stream is opened, and the finally block still closes that stream
     * when a check throws.
     */
    public static void copyBlobToFile(Blob fileBlob, String folderName, String fileName)
            throws SQLException, IOException {
        LOGGER.debug("Copying jar to file system from blob data.");

        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            inputStream = fileBlob.getBinaryStream();
            
            if(!MiddlewareUtils.isDirPathValid(folderName)){
                LOGGER.error("Invalid jars file path " + folderName);
                throw new IOException("Path manipulation - folder path contains malicious text " + folderName);
            }
            if(!MiddlewareUtils.isFilePathValid(fileName)){
                LOGGER.error("Invalid file name " + fileName);
                throw new IOException("Path manipulation - file name contains malicious text " + fileName);
            }
            fos = new FileOutputStream(folderName + fileName);
            IOUtils.copy(inputStream, fos);
        } finally {
            Closer.closeQuietly(inputStream);
            Closer.closeQuietly(fos);
        }
    }

    private MiddlewareIOUtils() {
    }
}
