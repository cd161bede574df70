/*
 * Reads files from Amazon S3 using a shared static bucket bean, and lists the app IDs found in a
 * configured bucket folder. The bean, its "not yet set" flag and a lazily created S3 client are
 * static and shared by all callers. setBucketbean or getS3Object(bean) must run before
 * getFileStream or getS3Object(), or those return null. getFileList does not use the bean; it
 * reads the bucket and folder from environment configuration.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AmazonS3Bucket {
	
	private static final String XML_EXT = ".xml";
	private static AmazonS3BucketBean Bucketbean = null;

	// static is true until after Bucketbean is set.
	private static boolean isBucketBeanNull = true;
	private static AmazonS3 s3Client = null;

	public static AmazonS3 getS3ClientInstance() {
		return s3Client;
	}
	
	public static AmazonS3BucketBean getBucketbean() {
		return Bucketbean;
	}

	/**
	 * Clears the flag even when the bean passed in is null; the later getter calls then throw, the
	 * catch blocks take the exception, and the fetch methods return null.
	 */
	public static void setBucketbean(AmazonS3BucketBean bucketbean) {
		Bucketbean = bucketbean;
		isBucketBeanNull = false;
	}
	
	/**
	 * Always appends ".xml" to the file name and ignores the bean's file type. Returns null when
	 * no bean is set or when any exception is caught and printed.
	 */
	public static InputStream getFileStream() {
		
		if(isBucketBeanNull){
			return null;
		}
		
		InputStream objectData = null;
		if (s3Client == null)
			s3Client = getAmazonS3Client();
		try {
			String bucketName = Bucketbean.getBucketName();
			String key =  Bucketbean.getFileName() + XML_EXT;
			MiddlewareUtils.printOnSytsemStream("In FetchAmazonS3BucketFile : " + bucketName + " : " + key);
			AmazonS3 s3Client = getAmazonS3Client();
			S3Object object = s3Client.getObject(new GetObjectRequest(bucketName, key));
			// The caller receives the open object content stream and is responsible for closing
			// it.
			objectData = object.getObjectContent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return objectData;
	}
	
	public static S3Object getS3Object() {
		if(isBucketBeanNull){
			return null;
		}
		if (s3Client == null) {
			s3Client = getAmazonS3Client();
		}
		S3Object object = null;
		try {
			String bucketName = Bucketbean.getBucketName();
			// The key is built by plain concatenation, so the file type must carry its own dot:
			// "app" + ".json" gives "app.json".
			String key = Bucketbean.getFileName() + Bucketbean.getFileType();
			MiddlewareUtils.printOnSytsemStream("In FetchAmazonS3BucketFile : " + bucketName + " : " + key);
			object = s3Client.getObject(new GetObjectRequest(bucketName, key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Replaces the shared bean for all later callers, then fetches using the bean passed in.
	 */
	public static S3Object getS3Object(AmazonS3BucketBean bucketBean) {
		
		setBucketbean(bucketBean);
		
		if(isBucketBeanNull){
			return null;
		}
		if (s3Client == null) {
			s3Client = getAmazonS3Client();
		}
		S3Object object = null;
		try {
			String bucketName = bucketBean.getBucketName();
			String key = bucketBean.getFileName() + bucketBean.getFileType();
			MiddlewareUtils.printOnSytsemStream("In AmazonS3Bucket : " + bucketName + " : " + key);
			object = s3Client.getObject(new GetObjectRequest(bucketName, key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return object;
	}
	
	private static AmazonS3 getAmazonS3Client(){		
	    return CloudUtils.getAmazonS3Client();
	}
	
	public static ArrayList<String> getFileList(){
		if (s3Client == null) {
			s3Client = getAmazonS3Client();
		}
		MiddlewareUtils.printOnSytsemStream( s3Client.toString());
		
		
		// Expects "bucket/folder" form, for example "media/apps", which gives mainBucket "media"
		// and mainFolder "apps". A value without "/" makes the substring call throw.
		String bucketFullAdress = EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());	
	    
		String[] bucket = bucketFullAdress.split("/");
		int index = 0;
		String mainBucket = bucket[index];
		String mainFolder = bucketFullAdress.substring(mainBucket.length()+1);
		
		// Makes a single listObjects call, so only the first page of results is examined.
		ObjectListing images = s3Client.listObjects(mainBucket, mainFolder+"/");
		
		
		List<S3ObjectSummary> list = images.getObjectSummaries();
		
		ArrayList<String> serviceFileNames =  new ArrayList<String>();
		S3ObjectSummary image = null;
		String[] fileName = null;
		String appID = null;
		S3Object obj = null;
		for ( S3ObjectSummary image2 : list) {
			image = image2;
			if(image.getKey().contains(AmazonS3Bucket.XML_EXT)){
				obj = s3Client.getObject(mainBucket, image.getKey()); 
				fileName = obj.getKey().split("/");
				appID = fileName[fileName.length -1];
				appID = appID.replace(AmazonS3Bucket.XML_EXT, "");
				appID = appID.trim();
				MiddlewareUtils.printOnSytsemStream(mainFolder+"/"+appID+"/"+appID+AmazonS3Bucket.XML_EXT);
				// Keeps only keys shaped folder/ID/ID.xml. "apps/shop/shop.xml" adds "shop", while
				// "apps/shop/other.xml" yields "other" and is skipped.
				if(obj.getKey().equals(mainFolder+"/"+appID+"/"+appID+AmazonS3Bucket.XML_EXT)){
					serviceFileNames.add(appID);
				}
				MiddlewareUtils.printOnSytsemStream( obj.getKey());
			}
			
		}
		MiddlewareUtils.printOnSytsemStream(serviceFileNames.toString());
		
		MiddlewareUtils.printOnSytsemStream("Hello");
		
		
        return serviceFileNames;

	 
	}
	
}
