package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is used to load all the Applications in middleware/cloud
 * 
 */
public class LoadApplications {
	private static Logger logger = Logger.getLogger(LoadApplications.class);
	/**
	 * This method will list all the folders present in root level in "S3
	 * static resource."
	 * 
	 * @param amzonS3client
	 *            The S3 client
	 * @param bucketName
	 *            The bucketName is the name of the S3 Bucket
	 * 
	 * @throws Exception
	 */

	public static List<String> getS3RootFolders(
			AmazonS3Client amzonS3client, String bucketName) throws Exception {
		if (amzonS3client == null) {
			logger.error("FATAL ERROR : Cannot connect to specified S3 Static Resource location");
			throw new Exception(
					"HealthCheck.error  : Cannot connect to specified S3 Static Resource location");
		}
		final ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(bucketName);
		request.setDelimiter("/");

		final ObjectListing objList = amzonS3client.listObjects(request);
		if (objList != null)
			return objList.getCommonPrefixes();
		else
			return null;

	}
}
