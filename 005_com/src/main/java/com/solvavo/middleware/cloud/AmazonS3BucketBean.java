/*
 * Holds a bucket name, an access key pair, a file name and a file type as plain mutable fields.
 * AmazonS3Bucket reads only the bucket name, file name and file type to build object keys. The
 * credentials are only stored and returned here.
 */
package com.solvavo.middleware.cloud;

public class AmazonS3BucketBean {
	private String bucketName;
	private String S3AccessKeyID;
	private String S3SecretKey;
	private String fileName;
		
	/**
	 * This is appended directly after the file name to form the key, so it must include any
	 * leading dot, such as ".json".
	 */
	private String fileType=null;

	public AmazonS3BucketBean() {
		
	}
	
    /**
     * The arguments are stored in the order bucket, access key ID, secret key, file name, file
     * type.
     */
    public AmazonS3BucketBean(String bucketName,
	    String S3AccessKeyID, String S3SecretKey,String fileName,String fileType) {
	this.bucketName = bucketName;
	this.S3AccessKeyID = S3AccessKeyID;
	this.S3SecretKey = S3SecretKey;
	this.fileName = fileName;
	this.fileType = fileType;
    }

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getS3AccessKeyID() {
		return S3AccessKeyID;
	}

	public void setS3AccessKeyID(String s3AccessKeyID) {
		S3AccessKeyID = s3AccessKeyID;
	}

	public String getS3SecretKey() {
		return S3SecretKey;
	}

	public void setS3SecretKey(String s3SecretKey) {
		S3SecretKey = s3SecretKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
}
