/*
 * Keeps application registry entries as XML files in a single registry directory. It reads them
 * into Application objects with JAXB, writes raw bytes for an id, lists id-to-name pairs and
 * copies other files into the directory. The directory path is computed once during static
 * initialization and shared by all instances, and backups go to a backup subfolder beneath it.
 * Each path built from an id or listed name is canonicalized and checked to lie under the registry
 * directory before it is read, renamed or written. Storing and removing an id both first try to
 * rename any existing file into the backup folder with a timestamp suffix.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * This class does the File CRUD operations with the registryDatabase folder.
 *
 */
public class KonyRegistryDBManager {
    private static final Logger logger = Logger.getLogger(KonyRegistryDBManager.class);
    /**
     * Read once at class load, so later changes to the logger level do not switch this class's
     * debug output on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    public static final String XML_EXT = ".xml";
    private static final String PATH_SEP = "/";
    /**
     * The initializer call also assigns this field itself, and it must run before
     * appRegistryDirBackup below, which is built from it.
     */
    private static String appRegistryDir = loadAppRegistryFolder();
    private static final String CLOUD_SERVICES = "/services/";
    /**
     * Derived once from the registry path; for example "/x/reg" gives "/x/reg/backup".
     */
    private static String appRegistryDirBackup = appRegistryDir
            + "/backup";
    
    
    /**
     * Reports true only when the path exists and is a directory; a plain file at that path counts
     * as missing.
     */
    private boolean isRegistryFolderExists(){
        boolean exists = false;                
        if (isDebug) {
            logger.debug("App Registry Folder:" + appRegistryDir);
        }        
        File appRegDir = new File(appRegistryDir);
        if (appRegDir != null && appRegDir.exists() && appRegDir.isDirectory()) {
            exists = true;
        }        
        return exists;
    }
    
    /**
     * Both paths are canonicalized, so ".." segments and symlinks are resolved before comparing;
     * for example base "/x/reg" and "/x/reg/../other/a.xml" becomes "/x/other/a.xml" and is
     * rejected. An IOException during canonicalization is treated as outside.
     */
    private static boolean isInsideRegistryFolder(File appFile) {
        try {
            String basePath = new File(appRegistryDir).getCanonicalPath();
            String filePath = appFile.getCanonicalPath();
            // Requiring a separator after the base keeps a sibling such as "/x/reg2" from matching
            // "/x/reg", and the base directory itself is not accepted.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    private boolean isFileExists(File appFile){
        boolean exists = false;
        if (appFile != null && appFile.exists() && appFile.isFile()) {
            if (isDebug) {
                logger.debug("Application File:" + appFile.getName());
            }
            exists = true;
        }       
        return exists;
    }
    
    /**
     * Does nothing when the file is absent, and creates the backup folder on demand; if mkdirs
     * fails, the file is left in place and the caller goes on to overwrite it.
     */
    private void moveToTempFolder(String appID, File appFile){
        if(isFileExists(appFile)){
            File backUpFolder = new File(appRegistryDirBackup);
            boolean success = true;
            if (!backUpFolder.exists()) {
                success = backUpFolder.mkdirs();               
            }

            if (success) {
                // The timestamp is appended straight after the id, for example id "app1" at millis
                // 1700 gives "app11700.xml".
                File destFile = new File(appRegistryDirBackup + PATH_SEP + appID+System.currentTimeMillis() + XML_EXT);
                if (!isInsideRegistryFolder(destFile)) {
                    logger.error("Invalid application id: " + appID);
                    return;
                }
                // renameTo reports failure by returning false rather than throwing, and here that
                // is only logged at debug level.
                boolean isRenameSuccess = appFile.renameTo(destFile);
                if (!isRenameSuccess && isDebug) {
                    logger.debug("Rename file is unsuccessful ");
                }
            }
        }        
    }
    
    /**
     * Resolves the name relative to the registry directory and returns null, not an exception,
     * when the file is missing, not a regular file, or outside the directory; JAXB errors
     * propagate. A new JAXBContext is built on every call.
     */
    private Application loadApplication(String fileName) throws FileNotFoundException, javax.xml.bind.JAXBException{
        Application app = null;
        FileInputStream fis = null;
        try {
            File appFile = new File(appRegistryDir + PATH_SEP + fileName);
            if (appFile.exists() && appFile.isFile() && isInsideRegistryFolder(appFile)) {                
                fis = new FileInputStream(appFile);
                JAXBContext context = JAXBContext.newInstance(Application.class);
                Unmarshaller um = context.createUnmarshaller();
                app = (Application) um.unmarshal(fis);              
            }       
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                   logger.error(e.getMessage());
                }
            }
        }
        return app;
    }

    /**
     * Reads the application xml stream and converts the contents to
     * Application object
     * @param fileStream
     * @return
     * @throws java.io.FileNotFoundException
     * @throws javax.xml.bind.JAXBException
     */
    public Application loadApplication(InputStream fileStream)
            throws FileNotFoundException, javax.xml.bind.JAXBException {
        // A null stream yields null, and the given stream is always closed here, even when
        // unmarshalling fails, so callers must not reuse it.
        Application app = null;

        try {
            if (fileStream != null) {
                JAXBContext context = JAXBContext
                        .newInstance(Application.class);
                Unmarshaller um = context.createUnmarshaller();
                app = (Application) um.unmarshal(fileStream);
            }
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }
        return app;
    }


    /**
     * Reads the application xml file and converts the contents to
     * Application object
     * @param appID
     * @return
     * @throws java.io.FileNotFoundException
     * @throws javax.xml.bind.JAXBException
     */
    public Application readApplicationFromDB(String appID) throws FileNotFoundException, javax.xml.bind.JAXBException {
        // Stays null when the registry folder is missing or the id's file is absent or rejected,
        // so callers get null rather than an exception.
        Application app = null;
        if (isRegistryFolderExists()) {           
            if (isDebug) {
                logger.debug("Application File:" + appID+XML_EXT);
            }
            // The ".xml" suffix is added here, and the containment check happens inside
            // loadApplication.
            app = loadApplication(appID+XML_EXT);           
        } else {
            logger.error("App registry folder doesn't exists:" + appRegistryDir);
        }
        return app;
    }
    
    /**
     * Stores the application xml content bytes in file
     * @param appID
     * @param appdatabuf
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void storeApplication(String appID, byte[] appdatabuf) throws FileNotFoundException, IOException {
        String appFileStr = appRegistryDir + PATH_SEP + appID + XML_EXT;
        if (isDebug) {
            logger.debug("Application File:" + appFileStr);
        }

        File appFile = new File(appFileStr);
        // Ids that resolve outside the registry directory are rejected with an IOException before
        // anything on disk changes.
        if (!isInsideRegistryFolder(appFile)) {
            throw new IOException("Invalid application id: " + appID);
        }
        // The existing entry is moved aside first so the previous version survives in backup;
        // FileOutputStream then creates a new file, or truncates the old one if the move did not
        // happen.
        moveToTempFolder(appID, appFile);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(appFile);
            fos.write(appdatabuf);
            fos.flush();
        } finally {
            if (fos != null) {
                try {
                    // Close failures are logged and not rethrown.
                    fos.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Delete the application xml file from filesystem
     * @param appID
     */
    public void removeApplicationFromDB(String appID) {
        // Removal does not delete anything; the file is renamed into the backup folder.
        String appFileStr = appRegistryDir + PATH_SEP + appID + XML_EXT;
        if (isDebug) {
            logger.debug("Application File:" + appFileStr);
        }

        File appFile = new File(appFileStr);
        // Ids resolving outside the directory are logged and ignored, and an absent file is a
        // no-op in moveToTempFolder.
        if (!isInsideRegistryFolder(appFile)) {
            logger.error("Invalid application id: " + appID);
            return;
        }
        moveToTempFolder(appID, appFile);              
    }

    /**
     * Gets all the applications from filesystem
     * @return
     */
    public Hashtable<String, String> getAllApplicationsFromDB() {
        // Keyed by application id, so if two files carry the same id, the one read later replaces
        // the earlier; the order of File.list is not specified. Hashtable throws
        // NullPointerException on a null id or name, and that is not caught here.
        Hashtable<String, String> allApps = new Hashtable<String, String>();

        if (isRegistryFolderExists()) {
            File appFolder = new File(appRegistryDir);
            String[] fileNames = appFolder.list(new XMLFilter());
            // File.list returns null when the folder cannot be read, which leaves the result
            // empty.
            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    // Errors are caught per file, so one unreadable or malformed file is logged
                    // and skipped without stopping the listing.
                    try {
                        Application application = loadApplication(fileNames[i]);

                        if (application != null) {
                            allApps.put(application.getId(),
                                    application.getName());
                            if (isDebug) {
                                logger.debug(
                                        "Application ID:" + application.getId()
                                        + " Name:" + application.getName());
                            }
                        }
                    } catch (FileNotFoundException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (javax.xml.bind.JAXBException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        return allApps;
    }
    
    /**
     * Copies the file at filePath into the registry directory under fileName in 1 KB chunks. Any
     * I/O error is logged and rethrown as UncheckedIOException, so callers need no
     * checked-exception handling.
     */
    public void storeProps(String fileName, String filePath) {
	    if (isDebug) {
	        logger.debug("***********storeProps method executing ******************** ");
	    }
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        File srcFile = new File(filePath);
	        File destFile = new File(appRegistryDir + "/" + fileName);
	        logger.debug("======== file name ==========> " + destFile.getName());

	        in = new FileInputStream(srcFile);
	        out = new FileOutputStream(destFile);
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of stream, which ends the loop; only the len bytes actually
	        // read are written from the buffer.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	            out.flush();
	        }
	        if (isDebug) {
	            logger.debug("****************** File copied.********************");
	        }
	    } catch (FileNotFoundException ex) {
	        logger.error(ex.getMessage() + " in the specified directory.");
	        throw new UncheckedIOException(ex);
	    } catch (IOException ex) {
	        logger.error(ex.getMessage() + " in the specified directory.");
	        throw new UncheckedIOException(ex);
	    } finally {
	        try {
	            if (in != null) {
	                in.close();
	            }
	            if (out != null) {
	                out.close();
	            }
	        } catch (IOException ioe) {
	            logger.error(ioe.getMessage(), ioe);
	        }
	    }
	}
    /**
     * Runs as the initializer of appRegistryDir and also assigns that field directly. In cloud
     * mode the path is the system property value followed by the context path or app id and
     * "/services/"; otherwise it is the middleware home, a fixed bootconfig subpath and the
     * configured appregistry.dir property.
     */
    private static String loadAppRegistryFolder(){
        if(MiddlewareValidationListener.isCloudSupport()){      
            String s3BucketName = System.getProperty("SERVERAPPS_AMAZON_S3_CONFIG"); //For cloud specify Amazon S3 config
            appRegistryDir = s3BucketName + MiddlewareValidationListener.getContextpathORappId()+CLOUD_SERVICES;            
        }else{
            appRegistryDir = MiddlewareValidationListener.getMIDDLEWARE_HOME()
                    +"/middleware/middleware-bootconfig/" +
                    ConfigUtility.getProperty("appregistry.dir");
        }
        return appRegistryDir;
    }
}
