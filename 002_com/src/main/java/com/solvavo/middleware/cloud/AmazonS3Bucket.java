/*
 * Fetches objects from S3 through one shared static client, built from the access key pair,
 * bucket, file name and type held in a bucket bean that callers set first. setBucketbean stores
 * the bean and flips a flag. While that flag is unset, the fetch methods return null. Otherwise
 * they build the client from the bean and print and swallow errors, so a failed fetch also gives
 * null. getFileList instead reads bucket and folder from the SERVERAPPS_AMAZON_S3_CONFIG system
 * property and returns the ids of apps stored as folder/id/id.xml.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AmazonS3Bucket {

	private static final String XML_EXT = ".xml";
	/**
	 * Shared bean read by the fetch methods and by the client builder; it is replaced only through
	 * setBucketbean.
	 */
	private static AmazonS3BucketBean Bucketbean = null;
	/**
	 * Stays true only until setBucketbean is first called, even when that call passes null, and
	 * nothing sets it back to true.
	 */
	private static boolean isBucketBeanNull = true;
	/**
	 * Lazily filled client shared by all static methods; getAmazonS3Client overwrites it on every
	 * call.
	 */
	private static AmazonS3 s3Client = null;

	public AmazonS3Bucket() {

	}

	public static AmazonS3 getS3ClientInstance() {
		return s3Client;
	}

	public static AmazonS3BucketBean getBucketbean() {
		return Bucketbean;
	}

	public static void setBucketbean(AmazonS3BucketBean bucketbean) {
		Bucketbean = bucketbean;
		isBucketBeanNull = false;
	}

	/**
	 * Opens the content of bucketName/fileName.xml from the current bean, always with the .xml
	 * suffix rather than the bean's file type. Returns null when no bean was set or the fetch
	 * fails, and leaves closing the stream to the caller.
	 */
	public static InputStream getFileStream() {
		InputStream objectData = null;
		if (isBucketBeanNull)
			return null;
		if (s3Client == null)
			s3Client = getAmazonS3Client();
		try {

			String bucketName = Bucketbean.getBucketName();
			String key = Bucketbean.getFileName() + XML_EXT;
			System.out.println("In FetchAmazonS3BucketFile : " + bucketName
					+ " : " + key);
			AmazonS3 s3Client = getAmazonS3Client();
			S3Object object = s3Client.getObject(new GetObjectRequest(
					bucketName, key));
			objectData = object.getObjectContent();

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return objectData;

	}

	/**
	 * Same lookup as getFileStream, but the key is fileName followed by the bean's file type, e.g.
	 * "app" with ".xml" gives "app.xml". The whole S3Object is returned, and its content stream is
	 * left open for the caller.
	 */
	public static S3Object getS3Object() {

		if (isBucketBeanNull)
			return null;
		if (s3Client == null)
			s3Client = getAmazonS3Client();
		S3Object object = null;
		try {
			String bucketName = Bucketbean.getBucketName();
			String key = Bucketbean.getFileName() + Bucketbean.getFileType();

			System.out.println("In FetchAmazonS3BucketFile : " + bucketName
					+ " : " + key);

			object = s3Client.getObject(new GetObjectRequest(bucketName, key));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return object;

	}

	/**
	 * Stores the given bean as the shared one before fetching, so later no-argument calls use it
	 * too, and always rebuilds the client from its keys.
	 */
	public static S3Object getS3Object(AmazonS3BucketBean bucketBean) {
		setBucketbean(bucketBean);
		if (isBucketBeanNull)
			return null;
		s3Client = getAmazonS3Client();
		S3Object object = null;
		try {
			String bucketName = bucketBean.getBucketName();
			String key = bucketBean.getFileName() + bucketBean.getFileType();

			System.out.println("In AmazonS3Bucket : " + bucketName + " : "
					+ key);

			object = s3Client.getObject(new GetObjectRequest(bucketName, key));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return object;

	}

	/**
	 * Each call creates a new client from the bean's access key and secret and stores it in the
	 * shared field; without a bean it prints a notice and returns null.
	 */
	private static AmazonS3 getAmazonS3Client() {
		if (isBucketBeanNull) {
			System.out.println("AmazonBucketBean is empty");
			return null;

		} else {
			String AccessKeyID = Bucketbean.getS3AccessKeyID();
			String SecretKey = Bucketbean.getS3SecretKey();

			AWSCredentials myCredentials = new BasicAWSCredentials(
					AccessKeyID, SecretKey);
			AmazonS3 S3Client = new AmazonS3Client(myCredentials);
			System.out.println(AccessKeyID + " : "
					+ S3Client.toString());
			s3Client = S3Client;
			return S3Client;
		}

	}

	/**
	 * Lists the folder and keeps only keys shaped folder/id/id.xml, e.g. with the property
	 * "cfg/apps" the key "apps/a1/a1.xml" yields "a1" while "apps/a1/other.xml" is skipped; only
	 * the single listing returned here is read.
	 */
	public static ArrayList<String> getFileList() {
		if (s3Client == null)
			s3Client = getAmazonS3Client();
		System.out.println(s3Client.toString());
		int index = 0;
		String[] bucket = System.getProperty("SERVERAPPS_AMAZON_S3_CONFIG")
				.split("/");
		// Text before the first slash is the bucket, and the substring after that slash is the
		// folder, so "cfg/apps" gives bucket "cfg" and folder "apps".
		String mainBucket = bucket[index];
		String mainFolder = System.getProperty("SERVERAPPS_AMAZON_S3_CONFIG")
				.substring(mainBucket.length() + 1);
		ObjectListing images = s3Client.listObjects(mainBucket, mainFolder
				+ "/");
		List<S3ObjectSummary> list = images.getObjectSummaries();
		ArrayList<String> serviceFileNames = new ArrayList<String>();
		String[] fileName = null;
		S3Object obj = null;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getKey().contains(".xml")) {
				// Each candidate is fetched to read its key back, and its content stream is closed
				// right after so the connection is released.
				obj = s3Client.getObject(mainBucket, list.get(i).getKey());
				fileName = obj.getKey().split("/");
				String appID = fileName[fileName.length - 1];
				appID = appID.replace(".xml", "");
				appID = appID.trim();
				System.out.println(mainFolder + "/" + appID + "/" + appID
						+ ".xml");
				if (obj.getKey().equals(
						mainFolder + "/" + appID + "/" + appID + ".xml"))
					serviceFileNames.add(appID);

				System.out.println(obj.getKey());
				try {
					obj.getObjectContent().close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
		System.out.println(serviceFileNames.toString());
		System.out.println("Hello");
		return serviceFileNames;

	}

}
