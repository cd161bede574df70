package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AmazonS3Utils {
    private static final Logger logger = Logger.getLogger(AmazonS3Utils.class);
    private static boolean isDebug = logger.isDebugEnabled();
    /**
     * Read once at class load; later config changes are not seen, and this value is used as the
     * bucket name for every operation below.
     */
    private static String S3_CONFIG_BUCKET_NAME = EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());

    public static AmazonS3 getAmazons3() {
        return CloudUtils.getAmazonS3Client();
    }

    public static boolean doesBucketExist(String bucketName) {
        return AmazonS3Utils.getAmazons3().doesBucketExist(bucketName);
    }

    /**
     * Copies the source file to the destination.
     *
     * @param sourcefilepath Key of the file to be copied.
     * @param destfilepath Destination key of the copied file.
     * @param additionalParams Not used.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the task is successfully executed
     */
    public static boolean copyFile(String sourcefilepath, String destfilepath, Object... additionalParams) throws Exception {
        // Backslashes in both paths become "/" so Windows-style paths map to S3 keys.
        AmazonS3 s3 = getAmazons3();
        String srcKey = AmazonS3Utils.path(sourcefilepath);
        String destKey = AmazonS3Utils.path(destfilepath);
        if(isDebug){
        	MiddlewareUtils.logDebug(logger, "Copying file from source key: {} to destination key: {}" + srcKey + "\t" + destKey);
        }
        CopyObjectRequest copyObject = new CopyObjectRequest(S3_CONFIG_BUCKET_NAME, srcKey, S3_CONFIG_BUCKET_NAME, destKey);
        s3.copyObject(copyObject);
        return true;
    }

    /**
     * Moves the source file to the destination.
     *
     * @param sourcefilepath Key of the file to be moved.
     * @param destfilepath Destination key of the moved file.
     * @param additionalParams Not used.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the task is successfully executed.
     */
    public static boolean moveFile(String sourcefilepath, String destfilepath, Object... additionalParams) throws Exception {
        AmazonS3 s3 = getAmazons3();
        String srcKey = AmazonS3Utils.path(sourcefilepath);
        String destKey = AmazonS3Utils.path(destfilepath);
        if(isDebug){
        	MiddlewareUtils.logDebug(logger, "Moving file from source key: {} to destination key: {}" + srcKey + "\t" + destKey);
        }
        CopyObjectRequest copyObject = new CopyObjectRequest(S3_CONFIG_BUCKET_NAME, srcKey, S3_CONFIG_BUCKET_NAME, destKey);
        // Copy comes before delete so the source is kept if the copy throws.
        s3.copyObject(copyObject);
        s3.deleteObject(S3_CONFIG_BUCKET_NAME, srcKey);
        return true;
    }

    /**
     * Copies the entire source directory to the destination.
     *
     * @param sourcedirpath Key of the directory to be copied.
     * @param destdirpath Destination key of the copied directory.
     * @param additionalParams If the last element is a FileFilter, only accepted objects are copied.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the task is successfully executed.
     */
    public static boolean copyDirectory(String sourcedirpath, String destdirpath, Object... additionalParams) throws Exception {
        destdirpath =  AmazonS3Utils.path(destdirpath);
        String sourcepath = AmazonS3Utils.path(sourcedirpath);
        // The source path must not be empty, or this substring throws.
        String sourcepathlastVal = sourcepath.substring(sourcepath.length() - 1, sourcepath.length());
        if (sourcepathlastVal.equals("/")) {
        	sourcepath = sourcepath.substring(0, sourcepath.length() - 1);
        }
        
        // The prefix gets a trailing "/" so "a/b" does not also match "a/bc/...".
        if(!sourcedirpath.endsWith("/")) {
        	sourcedirpath = sourcedirpath + "/";
        }
        if(isDebug){
        	MiddlewareUtils.logDebug(logger, "Copying directory from source key: {} to destination key: {} " + sourcepath + destdirpath);
        }
        
        AmazonS3 s3 = getAmazons3();
        ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(S3_CONFIG_BUCKET_NAME).withPrefix(path(sourcedirpath)));
        do {
        if(additionalParams.length >0 && (additionalParams[additionalParams.length - 1] instanceof FileFilter)){
        	for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
        		File file = new File (objectSummary.getKey());
        		// The FileFilter is applied to a File built from the key, so only name-based
        		// checks are meaningful here.
        		FileFilter filer = (FileFilter) additionalParams[additionalParams.length - 1];
        		if(filer.accept(file)){
        			// The key tail after the slash-free source path keeps its leading "/"; e.g.
        			// "src/x.txt" with dest "dst" becomes "dst/x.txt".
        			s3.copyObject(S3_CONFIG_BUCKET_NAME, objectSummary.getKey(), S3_CONFIG_BUCKET_NAME,  destdirpath + objectSummary.getKey().substring(sourcepath.length()));
        		}
        	}
        }else{
        	for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
        		// Skips the zero-byte marker object named exactly like the directory.
        		if(!(objectSummary.getKey().equalsIgnoreCase(sourcedirpath) && objectSummary.getSize() == 0)){
        			s3.copyObject(S3_CONFIG_BUCKET_NAME, objectSummary.getKey(), S3_CONFIG_BUCKET_NAME,  path(destdirpath) + objectSummary.getKey().substring(sourcepath.length()));
        		}
        	}        	
        }
        } while (objectListing.isTruncated() && (objectListing = s3.listNextBatchOfObjects(objectListing)) != null);
        return true;
    }

    /**
     * Moves the entire source directory to the destination.
     *
     * @param sourcedirpath Key of the directory to be moved.
     * @param destdirpath Destination key of the moved directory.
     * @param additionalParams Not used.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the task is successfully executed.
     */
    public static boolean moveDirectory(String sourcedirpath, String destdirpath, Object... additionalParams) throws Exception {

        String sourcepath = AmazonS3Utils.path(sourcedirpath);
        destdirpath = AmazonS3Utils.path(destdirpath);
        if(!sourcedirpath.endsWith("/")) {
        	sourcedirpath = sourcedirpath + "/";
        }
        
        String sourcepathlastVal = sourcepath.substring(sourcepath.length() - 1, sourcepath.length());
        if (sourcepathlastVal.equals("/")) {
            sourcepath = sourcepath.substring(0, sourcepath.length() - 1);
        }
        if(isDebug){
        	MiddlewareUtils.logDebug(logger, "Moving directory from source key: {} to destination key: {} " + sourcepath + "\t" + destdirpath);
        }
        AmazonS3 s3 = getAmazons3();
        ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(S3_CONFIG_BUCKET_NAME).withPrefix(path(sourcedirpath)));
        do {
        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        if (objectSummaries.size() > 0) {
            for (S3ObjectSummary objectSummary : objectSummaries) {

                // The empty directory marker is deleted but not copied.
                if (objectSummary.getKey().equalsIgnoreCase(sourcedirpath) && objectSummary.getSize() == 0) {
                    s3.deleteObject(S3_CONFIG_BUCKET_NAME, objectSummary.getKey());
                } else {
                    // Each object is copied then deleted, one by one, so a failure midway leaves
                    // the directory split between source and destination.
                    s3.copyObject(S3_CONFIG_BUCKET_NAME, objectSummary.getKey(), S3_CONFIG_BUCKET_NAME, destdirpath + objectSummary.getKey().substring(sourcepath.length()));
                    s3.deleteObject(S3_CONFIG_BUCKET_NAME, objectSummary.getKey());
                }
            }

        }
        } while (objectListing.isTruncated() && (objectListing = s3.listNextBatchOfObjects(objectListing)) != null);
        return true;
    }

    /**
     * Deletes the entire directory and its contents from the given path key.
     *
     * @param dirpath Location indicates the directory key.
     * @param additionalParams Not used.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the task is successfully executed.
     */
    public static boolean deleteDirectory(String dirpath, Object... additionalParams) throws Exception {
    	if(isDebug){
    		MiddlewareUtils.logDebug(logger, "Deleting directory from source key: {} \t" + dirpath);
    	}
        AmazonS3 s3 = getAmazons3();
        // A trailing "/" is added so "a/b" does not also delete keys under "a/bc"; only the first
        // listing page is deleted.
        if(!path(dirpath).endsWith("/")) {
        	dirpath = dirpath + "/";
        }
        ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(S3_CONFIG_BUCKET_NAME).withPrefix(path(dirpath)));
        for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
            s3.deleteObject(S3_CONFIG_BUCKET_NAME, objectSummary.getKey());
        }
        return true;
    }

    /**
     * Checks whether the item exists in the given path key.
     *
     * @param path Location indicates the path of the item.
     * @param additionalParams Not used.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the item exists in given path.
     */
    public static boolean itemExists(String path, Object... additionalParams) throws Exception {
        path = AmazonS3Utils.path(path);
        if(isDebug){
        	MiddlewareUtils.logDebug(logger, "Checking item existence for source key: {} " + path);
        }
        return keyExists(S3_CONFIG_BUCKET_NAME, path);
    }

    /**
     * Any key starting with the path counts, so a partial name such as "a/fi" matches "a/file".
     */
    private static boolean keyExists(String bucket, String key) {
        return !getAmazons3().listObjects(new ListObjectsRequest().withBucketName(bucket).withPrefix(path(key)))
                .getObjectSummaries().isEmpty();
    }

    /**
     * Checks whether the directory exists in the given path key.
     *
     * @param dirpath Location indicates the item's directory path.
     * @param additionalParams Not used.
     * @throws Exception for any errors during execution
     * @return Boolean - Returns true if the directory exists in given path.
     */
    public static boolean isDirectory(String dirpath, Object... additionalParams) throws Exception {

    	if(!dirpath.endsWith("/")) {
        	dirpath = dirpath + "/";
        }
    	if(isDebug){
    		MiddlewareUtils.logDebug(logger, "Checking directory existence for source key: {} " + dirpath);
    	}
        AmazonS3 s3 = getAmazons3();
        
        ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(S3_CONFIG_BUCKET_NAME).withPrefix(path(dirpath)));
        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        int size = objectSummaries.size();
        if (size > 0) {
            S3ObjectSummary objectSummary = objectSummaries.get(0);
            // Object sizes are never negative, so any match under the prefix returns true.
            if (objectSummary.getSize() >= 0) {
                return true;
            }
            return false;
        }
        return false;

    }

    /**
     * Returns the parent directory path for the given item path.
     *
     * @param path Location indicates the item's directory path.
     * @param additionalParams Not used.
     * @return String - Returns the parent directory path of the given item path.
     */
    public static String getParent(String path, Object... additionalParams) {
    	path=AmazonS3Utils.path(path);
        // Returns the text before the last "/"; e.g. "a/b/c" gives "a/b", and a path with no "/"
        // gives null.
        if (path != null && path.contains("/")) {
            return path.substring(0, path.lastIndexOf("/"));
        }
        return null;
    }

    /**
     * Lists the objects directly inside the given directory, relative to it.
     *
     * @param dirpath Location indicates the item's directory path.
     * @param additionalParams If the last element is a FileFilter, only accepted objects are listed.
     * @throws Exception for any errors during execution						
     * @return List<String> - Returns the filtered list of items.
     */
    public static List<String> getObjectList(String dirpath, Object... additionalParams) throws Exception {
        dirpath = AmazonS3Utils.path(dirpath);
        List<String> list = new ArrayList<String>();
        List<String> listOfObjects = new ArrayList<String>();
        AmazonS3 s3 = getAmazons3();
        int diff,startLength;
        if (!dirpath.endsWith("/")) {
            dirpath = dirpath + "/";
        }
        
        // Depth marker: objects directly inside have the same distance between their first and
        // last "/" as the directory; e.g. "a/b/" gives 2, and "a/b/f.txt" also gives 2.
        diff = dirpath.lastIndexOf("/") - dirpath.indexOf("/");
        ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(S3_CONFIG_BUCKET_NAME).withPrefix(dirpath));
        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        if (objectSummaries.size() > 0) {
            S3ObjectSummary firstObjectSummary = objectSummaries.get(0);
            // The directory's own zero-byte marker sorts first in the listing, so only index 0 is
            // checked.
            if (firstObjectSummary.getKey().equalsIgnoreCase(dirpath) && firstObjectSummary.getSize() == 0) {
                objectSummaries.remove(0);
            }
            if(additionalParams.length >0 && (additionalParams[additionalParams.length - 1] instanceof FileFilter)){
            	for (S3ObjectSummary objectSummary : objectSummaries) {
                    // Skips objects in nested directories and folder marker objects
		    if (objectSummary.getKey().lastIndexOf("/") - objectSummary.getKey().indexOf("/") == diff && !objectSummary.getKey().contains("__$folder$")) {
		        	File file = new File (objectSummary.getKey());
		        	FileFilter filter = (FileFilter) additionalParams[additionalParams.length - 1];
		        	if(filter.accept(file)){
		        	    list.add(objectSummary.getKey());
		        	}
		    }

                }
            }else{
            	for (S3ObjectSummary objectSummary : objectSummaries) {
                    // Skips objects in nested directories and folder marker objects
		    if (objectSummary.getKey().lastIndexOf("/") - objectSummary.getKey().indexOf("/") == diff && !objectSummary.getKey().contains("__$folder$")) {
			    	list.add(objectSummary.getKey());
		    }
                }
            }
        }
        if (list.size() > 0) {
            startLength = dirpath.length();
            for (String objectName : list) {
                // Strips the directory prefix, so "a/b/f.txt" becomes "f.txt".
                objectName = objectName.substring(startLength);
                listOfObjects.add(objectName);
            }
        }
        return listOfObjects;
    }
    
    
    /**
     * Replaces the file seperator from path
     *
     * @param dirpath Location indicates the item's directory path.
     * @return String - Returns the path formated to have "/" instead of "\"
     */
    private static String path(String dirpath) {
        return dirpath.replace("\\", "/");
    }

    /**
     * Replaces the file seperator from path
     *
     * @param srcstring String to replace \\ with /.
     * @return String - Returns the formated string by replacing \\ with / 
     */
    public static String s3replacer(String srcstring) {
        // Returns "" for null or empty input; otherwise one trailing "/" is removed and a leading
        // "/" is removed only before "tenantId".
        if (srcstring != null && !srcstring.isEmpty()) {
            String replacedString = srcstring.replace("\\", "/");
            String lastVal = replacedString.substring(replacedString.length() - 1, replacedString.length());
            if (lastVal.equals("/")) {
                replacedString = replacedString.substring(0, replacedString.length() - 1);
            }
            if (replacedString.startsWith("/tenantId"))
            {
            	replacedString = replacedString.substring(1,replacedString.length());
            }
            return replacedString;
        }
        return "";
    }
    
    /**
     * 				
     * @return int timeOut value for IPA resources, or -1 if not configured
     */
    public static int getIpaTimeOut(){
    	// A non-blank value that is not an integer makes Integer.parseInt throw
    	// NumberFormatException.
    	return StringUtils.isNotBlank(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_IPA.name())) ?  Integer.parseInt(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_IPA.name())) : -1 ;
    }
    
    /**
     * 				
     * @return int timeOut value for APK resources, or -1 if not configured
     */

    public static int getApkTimeOut(){
    	return StringUtils.isNotBlank(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_APK.name())) ? Integer.parseInt(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_APK.name())) : -1 ;

    }
    
    /**
     * 				
     * @return int timeOut value for plist resources, or -1 if not configured
     */

    public static int getPlistTimeOut(){
    	return StringUtils.isNotBlank(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_PLIST.name())) ? Integer.parseInt(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_PLIST.name())) : -1 ;

    }
    
    /**
     * 				
     * @return int timeOut value for image resources, or -1 if not configured
     */

    public static int getImageTimeOut(){
    	return StringUtils.isNotBlank(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_IMG.name())) ? Integer.parseInt(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.TIMEOUT_IMG.name())) : -1 ;
    }
    
    
    /**
     * This method is used to get the folders list
     * of the bucket with specific prefix passed
     * 
     * @param bucketName name of the bucket
     * @param prefix prefix is the value used to get the files with specific
     * 		       name.
     * @param marker starting location for get the  files, this is helpful in pagination
     * 				starts with the given file.
     * @return folders list
     * @throws Exception if the S3 client is not available
     */
    public static List<String> getFoldersList(String bucketName,String prefix,
    		String marker) throws Exception{

    	List<String> appList = new ArrayList<String>();
    	List<String> list = new ArrayList<String>();
    	int startLength = 0;
    	if(getAmazons3() == null)
    	{
    		MiddlewareUtils.logError(logger,"FATAL ERROR : Cannot connect to specified S3 Static Resource location");
    		throw new Exception("HealthCheck.error  : Cannot connect to specified S3 Static Resource location");
    	}
    	
    	ListObjectsRequest request = new ListObjectsRequest();
    	request.setBucketName(bucketName);
    	// With "/" as delimiter, each subfolder comes back once as a common prefix instead of
    	// listing every object.
    	request.setDelimiter("/");
    	if(StringUtils.isNotBlank(prefix)){
    		request.setPrefix(prefix);
    	}
    	if(StringUtils.isNotBlank(marker)){
    		request.setMarker(marker);
    	}

		ObjectListing objList = getAmazons3().listObjects(request);
    	
    	if(objList != null){
    		appList = objList.getCommonPrefixes();
    	}
    	
    	
    	for (String app : appList) {
    		
    	    if(StringUtils.isNotBlank(prefix)){
        	   startLength = prefix.length();
    	    }
    	    // Removes the prefix and the trailing "/"; e.g. prefix "apps/" and common prefix
    	    // "apps/x1/" gives "x1".
    	    list.add(app.substring(startLength, app.length() - 1));
    	}

    	return list;
        }
    
    
    
    /**
     * This method is used get the key java/io/temp
     *  passing as values while calling 
     *  this method as getKey("java","io","temp") 
     * @param keyParams multiple params
     * @return formatted key 
     */
    
    public static String getKey(String... keyParams){
    	StringBuilder keyPath=new StringBuilder();
    	for(int i=0;i<keyParams.length;i++){
    		// No separator comes before the first part; null parts are appended as "null".
    		if(i == 0){
    			keyPath.append(keyParams[i]);
    		}else {
    			keyPath.append("/").append(keyParams[i]);
    		}
    	}
    	return keyPath.toString();
    }
    
    public static S3Object getS3Object(String filePath,String key) throws Exception {
    	S3Object s3Object = null;
    	// Existence is checked in the same bucket the object is fetched from.
    	if(keyExists(filePath, key)) {
    		s3Object = getAmazons3().getObject(filePath, key);
    	}
    	return s3Object;
    }
    
    public static InputStream getS3FileInputStream(String filePath,String key) throws Exception {
    	InputStream inputStream = null;
    			
    	if(filePath != null ) {
    		inputStream = getAmazons3().getObject(filePath, key).getObjectContent();
    	}
    	return inputStream;
    }
    
    public static File getFileFromS3(String key, File file) throws Exception {
        key =  AmazonS3Utils.path(key);
        AmazonS3 s3 = getAmazons3();
        GetObjectRequest gor=new GetObjectRequest(AmazonS3Utils.S3_CONFIG_BUCKET_NAME, key);
        // The SDK writes the object into the given file, so the caller's file is returned after
        // being filled.
        s3.getObject(gor, file);
        return file;

    }
    
    public static boolean isAmazonS3BucketExist() throws Exception{
		
		// S3 is used only on the Amazon environment with a non-blank configured bucket, and only
		// then is the bucket checked remotely.
		boolean isCloudSupported = EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment && StringUtils.isNotBlank(S3_CONFIG_BUCKET_NAME);
		if (isCloudSupported) {
			isCloudSupported = doesBucketExist(S3_CONFIG_BUCKET_NAME);
			if(!isCloudSupported){
				MiddlewareUtils.logFatal(logger, new AppRegistryException("1505", "Configured S3 Bucket Doesn't Exist"));
				System.out.println("Amazon S3 Bucket doesn't exist");
			}
			return isCloudSupported;
		} else {
			logger.debug("Amazon S3 support is not configured");
		}
		return isCloudSupported;
	}
    
}
