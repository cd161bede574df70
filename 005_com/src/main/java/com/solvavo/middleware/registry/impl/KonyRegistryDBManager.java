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
 * A class to handle all kind of application related registry storage operations
 *
 */
public class KonyRegistryDBManager {
    private static final Logger logger = Logger.getLogger(KonyRegistryDBManager.class);
    /**
     * Read once at class load, so changing the log level at runtime does not turn these debug
     * messages on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    final public static String XML_EXT = ".xml";
    private static final String PATH_SEP = "/";
    /**
     * Resolved once at class load; a missing property or home value is built into the path as it
     * stands.
     */
    private static final String appRegistryDir = MiddlewareValidationListener.getMIDDLEWARE_HOME() 
    											+ "/middleware/middleware-bootconfig/"
    											+ ConfigUtility.getProperty("appregistry.dir");
    private static final String appRegistryDirBackup = appRegistryDir + PATH_SEP + "backup";

    /**
     * Check Application Registry DB Folder
     *
     * @return true if App Folder is exist else false
     */
    private boolean isRegistryFolderExists() {
    	boolean result = false;
    	
    	if(isDebug) {
    		logger.debug("App Registry Folder:" + appRegistryDir);
    	}
    	File appRegDir = new File(appRegistryDir);
    	if(appRegDir!= null && appRegDir.exists() && appRegDir.isDirectory()) {
    		result = true;
    	}
    	return result;
    }
    
    /**
	 * Boolean to decide whether the file exists or not
	 * @param appFile - Application File
	 * @return true result is file exists else false
	 */
	private boolean isFileExists(File appFile) {
		boolean result = false;
		
		if(appFile!= null && appFile.exists() && appFile.isFile()) {
			if(isDebug) {
				logger.debug("Application File:" + appFile.getName());
			}
			result = true;
		}		
		
		return result;
	}
    
    /**
     * Resolves the given file name against the application registry folder
     * @param fileName - File Name
     * @return File inside the application registry folder
     * @throws FileNotFoundException - If the name resolves outside the registry folder
     */
    private File getRegistryFile(String fileName) throws FileNotFoundException {
    	// Callers pass a name relative to the registry folder, such as appID + ".xml".
    	File file = new File(appRegistryDir + PATH_SEP + fileName);
    	try {
    		String basePath = new File(appRegistryDir).getCanonicalPath();
    		// The trailing separator keeps a sibling folder whose name starts with the registry
    		// folder's name from passing the prefix check. For example, "/reg" must not accept
    		// "/reg2/x.xml".
    		if(!basePath.endsWith(File.separator)) {
    			basePath = basePath + File.separator;
    		}
    		// Canonical paths resolve "..", so a name like "../other.xml" lands outside the base
    		// and is rejected.
    		if(file.getCanonicalPath().startsWith(basePath)) {
    			return file;
    		}
    	} catch(IOException ex) {
    		logger.error(ex.getMessage());
    	}
    	// Also reached when resolving a canonical path fails, so an I/O error is reported as not
    	// found.
    	throw new FileNotFoundException("File is outside the application registry folder: " + fileName);
    }
    
    /**
     * Move application to other folder, this is to keep history of deleted/updated applications
     * @param appID - Application ID
     * @param appFile - App File to be moved
     */
    private void moveToTempFolder(String appID, File appFile) {
		// A missing file is not an error here; nothing is moved.
		if(isFileExists(appFile)) {
    		File backUpFolder = new File(appRegistryDirBackup);
    		boolean success = backUpFolder.exists();
    		if(!backUpFolder.exists()) {
    			success = backUpFolder.mkdirs();
    		}
    		if(success) {
    			// The timestamp keeps every earlier version. For example, app1 at 1700000000000 ms
    			// becomes backup/app11700000000000.xml.
    			File destFile =new File(appRegistryDirBackup + PATH_SEP + appID + System.currentTimeMillis() + XML_EXT);
    			// A failed rename is only logged at debug level, and the caller carries on
    			// regardless.
    			boolean isRenameSuccess = appFile.renameTo(destFile);
    			if(!isRenameSuccess) {
    				if(isDebug) {
    					logger.debug("Rename file is unsuccessful ");
    				}
    			}
    			
    		}
    	}		
	}
    
    /**
     * Loads/Unmarshals XML to Application Object
     * @param fileName - File Name
     * @return Application Object
     * @throws FileNotFoundException - If the file is not found in the given
     *             path
     * @throws JAXBException - If any unexpected problem occurs during
     *             unmarshalling
     */
    private Application loadApplication(String fileName) throws FileNotFoundException, JAXBException {
    	File appFile = null;
    	FileInputStream fis = null;
    	Application app = null;
    	try {
			appFile = getRegistryFile(fileName);
			if(appFile.exists() && appFile.isFile()) {
				fis = new FileInputStream(appFile);
				JAXBContext context = JAXBContext.newInstance(Application.class);
				 Unmarshaller um = context.createUnmarshaller();
				 app = (Application) um.unmarshal(fis);
			}    		
    	} finally {
    		if(fis != null) {
    			try {
        			fis.close();
    			} catch(IOException ex) {
    				logger.error(ex.getMessage());
    			}
    		}
    	}
		// Null when the resolved path is not an existing regular file.
		return app;
    }

    /**
     * Retrieves the application domain object for the given application id
     * from the XML registry folder.
     *
     * @param appID - Application ID
     * @return An instance of com.solvavo.middleware.registry.vo.Application for
     * the given application id
     * @throws FileNotFoundException - If the file is not found in the given
     * path
     * @throws JAXBException - If any unexpected errors occurs during
     * unmarshalling
     */
    public Application readApplicationFromDB(String appID) throws FileNotFoundException, JAXBException {
        Application app = null;
        if(isRegistryFolderExists()) {
        	if(isDebug) {
        		logger.debug("Application File:" + appID + XML_EXT);
        	}        	
        	// A missing registry folder yields null, the same as a missing application file.
        	app = loadApplication(appID + XML_EXT);
        	
        } else {
        	logger.error("App registry folder doesn't exists:" + appRegistryDir);
        }
        return app;
    }

    /**
     * An API to store the application into the file system (XML) in the
     * form of an byte array.
     * <p>
     * Note: This method can be used for both inserting and updating the
     * data into the DB
     *
     * @param appID - Application ID
     * @param appdatabuf - Application data
     * @throws IOException - If an I/O error occurs
     * @throws FileNotFoundException - If the file is not found in the given
     *             path
     */
    public void storeApplication(String appID, byte[] appdatabuf) throws FileNotFoundException, IOException {
    	String appFileStr = appRegistryDir + PATH_SEP + appID + XML_EXT;
    	if(isDebug) {
    		logger.debug("Application File:" + appFileStr);
    	}
    	File appFile = getRegistryFile(appID + XML_EXT);
    	// The current file is moved aside before writing, so each store keeps the previous content
    	// in backup.
    	moveToTempFolder(appID, appFile);
    	
    	FileOutputStream fos = null; 
    	try {
			// Creates or truncates the file; if the move failed, the old content is overwritten
			// here.
			fos = new FileOutputStream(appFile);
	    	fos.write(appdatabuf);
	    	fos.flush();    		
    	} finally {
    		if(fos != null) {
	    		try {
	    			fos.close();
	    		} catch(IOException ex) {
	    			logger.error(ex.getMessage());
	    		}
    		}
    	}
    }

    /**
     * An API responsible for deleting the application from the
     * file system for the given application id
     * 
     * @param appID - Application id
     */
    public void removeApplicationFromDB(String appID) {
    	String appFileStr = appRegistryDir + PATH_SEP + appID + XML_EXT;
    	if(isDebug) {
    		logger.debug("Application File:" + appFileStr);
    	}
    	
    	try {
    		// Deletion is a move into backup, so a removed application can still be recovered from
    		// there.
    		File appFile = getRegistryFile(appID + XML_EXT);
    		moveToTempFolder(appID, appFile);
    	} catch(FileNotFoundException ex) {
    		logger.error(ex.getMessage());
    	}
    }

    /**
     * An API to fetch all the applications from the Application Registry
     * Database.
     *
     * This method returns an empty Hashtable if the application registry is empty
     * 
     * @return a Hashtable containing an entry for ALL the applications 
     * available from the Application Registry Database
     */
    public Hashtable<String, String> getAllApplicationsFromDB() {
    	Hashtable<String, String> allApps = new Hashtable<String, String>();
    	if(isRegistryFolderExists()) {
    		File appFolder = new File(appRegistryDir);
    		// list returns null on an I/O error, hence the check below.
    		String[] fileNames = appFolder.list(new XMLFilter());
    		if(fileNames != null) {
    			for(int i = 0; i < fileNames.length; i++) {
    				try {
						// A file that fails to parse is logged and skipped, so one bad file does
						// not stop the listing.
						Application application = loadApplication(fileNames[i]);
						if(application != null) {
							// Keyed by the id inside the file, not the file name; two files with
							// the same id keep only the last one read.
							allApps.put(application.getId(), application.getName());
							if(isDebug) {
								logger.debug("Application ID:" + application.getId() + " Name:" + application.getName());
							}
						}
					} catch (FileNotFoundException ex) {
						logger.error(ex.getMessage(), ex);
					} catch (JAXBException ex) {
						logger.error(ex.getMessage(), ex);
					}
    			}
    		}
    	}    	    	
        return allApps;
    }

	/*
	 * Copies the file at the given path into the app registry folder
	 * filename :- File Name, filepath :- File Path
	 */
	public void storeProps(String fileName, String filePath) {

		if(isDebug) {
			logger.debug("***********storeProps method executing ******************** ");
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			File srcFile = new File(filePath);
			File destFile = getRegistryFile(fileName);
			// Logged without the isDebug guard, so the string is built on every call.
			logger.debug("======== file name ==========> "+destFile.getName());
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream; the buffer holds at most 1024 bytes per pass.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				out.flush();
			}
			if(isDebug) {
				logger.debug("****************** File copied.********************");
			}
		} catch (IOException ex) {
			// Errors are logged and rethrown, so callers learn that the copy failed; a partial
			// destination file may be left behind.
			logger.error(ex.getMessage()+" in the specified directory.");
			throw new UncheckedIOException(ex);
		}finally{
			try{
				if(in != null) {
					in.close();
				}
				if(out != null) {
					// If closing the input throws, the output is never closed.
					out.close();
				}
			}catch(IOException ioe){
				logger.error(ioe.getMessage(),ioe);
			}
		}

	}
}
