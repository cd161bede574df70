/*
 * Gives the middleware one shared place to reach AWS: static S3, SQS, SNS, EC2 and Elastic
 * Beanstalk clients, each built on its first request and cached, and set to the configured region
 * when that region resolves. The region and the S3 bucket name are also read from configuration
 * and kept in static fields, so every S3 helper works against the same bucket. Instance counts and
 * IP lookups start from the Elastic Beanstalk environment's resources and then describe each
 * instance through EC2. The other helpers format dates, pick a session id from a request, build
 * folder paths and check a static-resource URL over HTTP.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClient;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesResult;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentResourceDescription;
import com.amazonaws.services.elasticbeanstalk.model.Instance;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.buffered.AmazonSQSBufferedAsyncClient;
import com.amazonaws.services.sqs.buffered.QueueBufferConfig;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudUtils {

	private static final Logger LOGGER = Logger.getLogger(CloudUtils.class);
	/**
	 * Default pattern for the date helpers when the caller passes no formatter, e.g. "2013-12-05
	 * 13:23:02".
	 */
	public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Cached clients and settings shared by all callers; each stays null until its getter first
	 * runs and is then reused.
	 */
	private static AmazonSQSAsync sqsAsyncClient		= null;
	private static AmazonSQSAsync bufferedSQSAsyncClient		= null;
	private static String s3BucketName                    		= null;
	private static AmazonS3Client amzonS3client           		= null;
	private static AmazonEC2Client ec2Client              		= null;
	private static AmazonSNSClient snsClient              		= null;
	private static AWSElasticBeanstalkClient elasticBeanstalkClient 	= null;
	private static Region amazonEnvRegion                			= null;
	
	/**
	 * Builds a new default provider chain on each call, so credentials are resolved again every
	 * time; the chain throws an AmazonClientException when no source provides credentials.
	 */
	public static AWSCredentials getAWSCredentials() {
		return new DefaultAWSCredentialsProviderChain().getCredentials();
	}

	public static AWSElasticBeanstalkClient getAWSEBSClient() {
		if (elasticBeanstalkClient == null) {
			elasticBeanstalkClient = new AWSElasticBeanstalkClient();
			setRegionIfNotNull(elasticBeanstalkClient);
		}
		return elasticBeanstalkClient;
	}

	public static AmazonSNSClient getAmazonSNSClient() {
		if (snsClient == null) {
			snsClient = new AmazonSNSClient();
			setRegionIfNotNull(snsClient);
			LOGGER.debug("SUCESSFULLY VALIDATED credentials for Amazon SNS Client");

		}
		return snsClient;

	}

	/**
	 * Each optional setting is applied only when configured; otherwise the SDK default stays. A
	 * non-numeric value makes Integer.parseInt throw, and the client stays null so the next call
	 * tries again.
	 */
	public static AmazonS3Client getAmazonS3Client() {
		if (amzonS3client == null) {
			ClientConfiguration clientConfiguration = new ClientConfiguration();

            String value = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MAX_RETRIES.getConfigValue();
            if(value != null) {
                clientConfiguration.withMaxErrorRetry(Integer.parseInt(value));
            }

            value = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.CONN_TIMEOUT.getConfigValue();
            if(value != null) {
                // ClientConfiguration takes connection and socket timeouts in milliseconds.
                clientConfiguration.withConnectionTimeout(Integer.parseInt(value));
            }

            value = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.READ_TIMEOUT.getConfigValue();

            if(value != null) {
                clientConfiguration.withSocketTimeout(Integer.parseInt(value));
            }

            amzonS3client = new AmazonS3Client(clientConfiguration);
			setRegionIfNotNull(amzonS3client);
		}
		return amzonS3client;
	}
	
	/**
	 * Wraps the plain async SQS client in a buffered client that batches and prefetches, using the
	 * default QueueBufferConfig; the plain client is created first if needed, so both share one
	 * underlying client.
	 */
	public static AmazonSQSAsync getSQSInstance()
	{
		if(bufferedSQSAsyncClient == null)
		{
			AmazonSQSAsync basicSQSAsync = getAmazonSQSClient();
			if(basicSQSAsync != null)
			{
				QueueBufferConfig config = new QueueBufferConfig();
				bufferedSQSAsyncClient = new AmazonSQSBufferedAsyncClient(basicSQSAsync, config);
				if(getRegion() != null) {
					bufferedSQSAsyncClient.setRegion(getRegion());
				}
			}else{
				LOGGER.info("Amazon SQS Client is found null");
			}
		}
		return bufferedSQSAsyncClient;
	}
	
	public static AmazonEC2Client getAmazonEC2Client() {
		if (ec2Client == null) {
			ec2Client = new AmazonEC2Client();
			setRegionIfNotNull(ec2Client);
			LOGGER.debug("SUCESSFULLY created Amazon EC2 Client");

		}
		return ec2Client;

	}

	
	public static AmazonSQSAsync getAmazonSQSClient()
	{
		// The region is applied only if it resolved; otherwise the SDK default region is used.
		if(sqsAsyncClient == null)
		{
			sqsAsyncClient = new AmazonSQSAsyncClient();
			if(getRegion() != null) {
				sqsAsyncClient.setRegion(getRegion());
			}
			LOGGER.debug("SUCESSFULLY created SQS object.");
		}
		return sqsAsyncClient;
		
	}

	/**
	 * The region is cached only once it resolves. While the setting is missing or invalid the
	 * field stays null, so each later call reads the configuration again and logs the error again.
	 */
	private static Region getRegion() {
		if(amazonEnvRegion == null) {
			initRegion();
		}
		return amazonEnvRegion;
	}

	private static void setRegionIfNotNull(AmazonWebServiceClient client) {
		if(getRegion() != null) {
			client.setRegion(getRegion());
		}
	}
	
	private static void initRegion() {
		String envRegion = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.ENV_REGION.getConfigValue();
		if(envRegion != null) {
			// RegionUtils returns null for an unknown name; the value is trimmed first, so "
			// us-east-1 " still resolves.
			amazonEnvRegion = RegionUtils.getRegion(envRegion.trim());
			if(amazonEnvRegion == null) {
				LOGGER.error("Incorrect value ["+envRegion+"] set for parameter : "+AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.ENV_REGION.name());
			}
		}else{
			LOGGER.error("Could not find parameter : "+AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.ENV_REGION.name());
		}
	}

	/**
	 * This method is to return date min second in UTC time zone
	 * Ex.2013-12-05 13:23:02
	 */
	public static String getDateUTCString(Date date) {

		if (date == null) {
			date = new Date();
		}
		return getDateUTCString(date, null);
	}

	/**
	 * The given formatter is switched to UTC and keeps that zone after the call; a new formatter
	 * uses PATTERN.
	 */
	public static String getDateUTCString(Date date, SimpleDateFormat formatter) {
		if (date == null) {
			date = new Date();
		}
		if (formatter == null) {
			formatter = new SimpleDateFormat(PATTERN);
		}
		TimeZone utc = TimeZone.getTimeZone("UTC");
		formatter.setTimeZone(utc);
		String s = formatter.format(date);
		return s;
	}

	/**
	 * Unlike the UTC variant, this leaves the formatter's time zone alone, so a new formatter
	 * prints the JVM default zone.
	 */
	public static String getDateString(Date date, SimpleDateFormat formatter)
			throws MetricsException {
		if (date == null) {
			date = new Date();
		}
		if (formatter == null) {
			formatter = new SimpleDateFormat(PATTERN);
		}
		String s = formatter.format(date);
		return s;
	}
	
	/**
	 * Prefers the "rsid" field of the JSON body and falls back to the request's "cacheid"
	 * attribute only when rsid is absent or blank; the result is null if neither is present. json
	 * must not be null, and a non-string rsid fails the cast.
	 */
	public static String getCloudSID(HttpServletRequest request, JSONObject json)
			throws JSONException {
		String sid = null;
		if (json.has("rsid")) {
			sid = (String) json.get("rsid");

		}
		if (StringUtils.isBlank(sid) && request.getAttribute("cacheid") != null) {
			sid = String.valueOf(request.getAttribute("cacheid"));
		}

		return sid;
	}
	/**
	 * Reads the whole object at filePath in the shared bucket as text through IOUtils with the
	 * platform default charset. A null path, a null client or object, and any exception all give
	 * an empty string, so callers cannot tell a missing file from an empty one.
	 */
	public static String getFilefromS3Bucket(String filePath) {
		try{
			if(filePath == null)
				return "";
			AmazonS3 s3Client = getAmazonS3Client();
			if(s3Client == null)
				return "";
			S3Object s3Object = s3Client.getObject(getS3BucketName(), filePath);
			if(s3Object == null)
				return "";
			S3ObjectInputStream sis = s3Object.getObjectContent();
			return IOUtils.toString(sis);
		}
		catch(Exception ace){
			LOGGER.error("Error while reading file from S3 : " + filePath,ace);
			return "";
		}
	}

	/**
	 * The returned S3Objects iterable lists every key in the shared bucket, fetching further
	 * listing pages as iteration goes on.
	 */
	public static S3Objects getAllFilesfromS3Bucket() {
		return S3Objects.inBucket(getAmazonS3Client(), getS3BucketName());

	}

	/**
	 * Returns the object's raw content stream, which the caller must close; a null path or any
	 * failure gives null after logging.
	 */
	public static InputStream getS3FileInputStream(S3Objects s3Objects, String filePath) {
		try{
			if(filePath == null)
				return null;
			return getAmazonS3Client().getObject(getS3BucketName(), filePath).getObjectContent();


		}
		catch(Exception e){
			LOGGER.error("Error fetching the object from S3 : ", e);
		}
		return null;
	}

	public static boolean doesBucketExist(String bucketName) {
		return getAmazonS3Client().doesBucketExist(bucketName);
	}

	/**
	 * Returns the names of the folders one level below prefix, with prefix and the trailing slash
	 * removed; e.g. prefix "apps/" and common prefix "apps/demo/" give "demo". Only one listing
	 * page is read; marker picks where it starts.
	 */
	public static List<String> getFoldersList(final String bucketName, final String prefix, final String marker) throws Exception {
		if(getAmazonS3Client() == null) {
			LOGGER.error("FATAL ERROR : Cannot connect to specified S3 Static Resource location");
			throw new Exception("Cannot connect to specified S3 Static Resource location");
		}
		else {
			List<String> list = new ArrayList<String>();
			ObjectListing objList = listObjects(bucketName, prefix, marker);
			if(objList != null && objList.getCommonPrefixes() != null)
			{
				for (String app : objList.getCommonPrefixes()) {
					int startLength = StringUtils.isNotBlank(prefix) ? prefix.length() : 0;
					// Every common prefix ends with the "/" delimiter, so dropping the last
					// character is safe; the prefix length is dropped too when one was given.
					list.add(app.substring(startLength, app.length()-1));
				}
			}
			return list;
		}
	}

	/**
	 * Unlike getFoldersList, returns the common prefixes unchanged, full path and trailing slash
	 * included.
	 */
	public static List<String> getAppFolders(final String bucketName, final String prefix, final String marker) {
		ObjectListing objList = listObjects(bucketName, prefix, marker);
		List<String> appList = new ArrayList<String>();
		if(objList != null) {
			appList.addAll(objList.getCommonPrefixes());
		}
		return appList;
	}

	private static ObjectListing listObjects(final String bucketName, final String prefix, final String marker) {
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(bucketName);
		// The "/" delimiter groups keys below the next slash into common prefixes, so only direct
		// child folders are listed rather than every nested key.
		request.setDelimiter("/");
		if (StringUtils.isNotBlank(prefix)) {
			request.setPrefix(prefix);
		}
		if(StringUtils.isNotBlank(marker)) {
			request.setMarker(marker);
		}
		return getAmazonS3Client().listObjects(request);
	}


	/**
	 * The first argument is passed as the bucket name. Service and client errors, such as a
	 * missing key, are logged at debug level and turned into null.
	 */
	public static S3Object getS3ObjectIfExist(String filePath, String key) {
		try {
			return  getAmazonS3Client().getObject(filePath, key);
		} catch (AmazonServiceException ase) {
	    	LOGGER.debug("Invalid application path found "+key);
	    	LOGGER.debug("HTTP Status Code: " + ase.getStatusCode());
	    	LOGGER.debug("AWS Error Code:   " + ase.getErrorCode());
	    	LOGGER.debug("Error Type:       " + ase.getErrorType());
	    	LOGGER.debug("Request ID:       " + ase.getRequestId());
	    } catch (AmazonClientException ace) {
	    	LOGGER.debug("AmazonClientException - error while loading file from S3 bucket ", ace);
	    } 
		return null;
	}

	/**
	 * The same lookup without error handling: SDK exceptions reach the caller.
	 */
	public static S3Object getS3Object(String filePath, String key) throws Exception {
		return  getAmazonS3Client().getObject(filePath, key);
	}


	/**
	 * Null when the environment resources cannot be read, which keeps that case apart from an
	 * empty list.
	 */
	public static List<Instance> getCloudInstanceList() {
		EnvironmentResourceDescription envResourcesResult = getCloudEnvironmentResources();
		return (envResourcesResult == null) ? null : envResourcesResult.getInstances();
	}

	/**
	 * Returns null rather than 0 when there are no instances, when the lookup fails, or on any
	 * exception.
	 */
	public static Integer getNumberOfCloudInstances() {
		try {
			List<Instance> cloudInstances = getCloudInstanceList();
			if(CollectionUtils.isNotEmpty(cloudInstances)) {
				return cloudInstances.size();
			}
		} catch (Exception e) {
			LOGGER.error("Error while listing cloud instances ", e);
		}
		return null;
	}


	/**
	 * Three results: true if at least one load balancer is listed, false if the list is empty,
	 * null if the resources or the list are missing or the call failed.
	 */
	public static Boolean isLoadBalancerExists() {
		try {
			EnvironmentResourceDescription envResourcesResult = getCloudEnvironmentResources();
			return (envResourcesResult == null || envResourcesResult.getLoadBalancers() == null) ? null : (envResourcesResult.getLoadBalancers().size() > 0);
		} catch (Exception e) {
			LOGGER.error("Error while listing cloud instances ", e);
		}
		return null;
	}

	/**
	 * Needs the Elastic Beanstalk environment id from configuration; without it no request is
	 * sent. SDK errors are logged and turned into null, so every caller has to handle null.
	 */
	private static EnvironmentResourceDescription getCloudEnvironmentResources() {
		try {
			AWSElasticBeanstalkClient awsElasticBeanstalkClient = getAWSEBSClient();
			String amazonEnvId = getAmazonEBSId();
			if(amazonEnvId == null) {
				LOGGER.error("Amazon EBS ID is NULL or not valid. Please provide Environment ID as -D parameter");
				return null;
			}
			if(awsElasticBeanstalkClient == null) {
				LOGGER.error("Could not create Amazon client instances");
				return null;
			}
			DescribeEnvironmentResourcesRequest describeEnvironmentResourcesRequest = 
					new DescribeEnvironmentResourcesRequest().withEnvironmentId(amazonEnvId);
			DescribeEnvironmentResourcesResult describeEnvironmentResourcesResult = 
					awsElasticBeanstalkClient.describeEnvironmentResources(describeEnvironmentResourcesRequest);
			return describeEnvironmentResourcesResult.getEnvironmentResources();
		} catch (AmazonServiceException e) {
			LOGGER.error("Error while listing cloud instances ", e);
		} catch (AmazonClientException e) {
			LOGGER.error("Error while listing cloud instances ", e);
		}
		return null;
	}


	/**
	 * Sends one EC2 DescribeInstances call per Beanstalk instance and collects the public IP of
	 * each instance returned. An entry is null where EC2 reports no public address. EC2 exceptions
	 * are not caught and reach the caller.
	 */
	public static List<String> getPublicIps() {
		AmazonEC2Client ec2Client = getAmazonEC2Client(); 
		List<Instance> awsInstanceList = getCloudInstanceList();

		List<String> instances = new ArrayList<String>();
		if(awsInstanceList != null){
			for (Instance awsInstance : awsInstanceList) {

				DescribeInstancesRequest describeInstancesRequest = 
						new DescribeInstancesRequest().withInstanceIds(
								new String[] {awsInstance.getId()});
				DescribeInstancesResult reservList = ec2Client.describeInstances(describeInstancesRequest);

				List<Reservation> reservationList = reservList.getReservations();
				for (Iterator<Reservation> itr = reservationList.iterator(); itr.hasNext();) {
					Reservation reservation = (Reservation)itr.next();
					List<com.amazonaws.services.ec2.model.Instance> instList = reservation.getInstances();
					for(Iterator<com.amazonaws.services.ec2.model.Instance> itrtr = instList.iterator(); itrtr.hasNext();) {
						com.amazonaws.services.ec2.model.Instance instance = (com.amazonaws.services.ec2.model.Instance) itrtr
								.next();
						instances.add(instance.getPublicIpAddress());
					}
				}
			}
		}else{
			LOGGER.error("Amazon intance list returns null, please re-check the environment.");
		}
		return instances;
	}

	/**
	 * Same per-instance lookup as getPublicIps, but collects private IP addresses.
	 */
	public static List<String> getPrivateIps() {
		AmazonEC2Client ec2Client = getAmazonEC2Client(); 
		List<Instance> awsInstanceList = getCloudInstanceList();

		List<String> instances = new ArrayList<String>();
		if(awsInstanceList != null){
			for (Instance awsInstance : awsInstanceList) {

				DescribeInstancesRequest describeInstancesRequest = 
						new DescribeInstancesRequest().withInstanceIds(
								new String[] {awsInstance.getId()});
				DescribeInstancesResult reservList = ec2Client.describeInstances(describeInstancesRequest);
				List<Reservation> reservationList = reservList.getReservations();
				List<com.amazonaws.services.ec2.model.Instance> instanceList = new ArrayList<com.amazonaws.services.ec2.model.Instance>(); 
				for (Iterator<Reservation> itr = reservationList.iterator(); itr.hasNext();) {
					Reservation reservation = (Reservation)itr.next();
					List<com.amazonaws.services.ec2.model.Instance> instList = reservation.getInstances();
					for(Iterator<com.amazonaws.services.ec2.model.Instance> itrtr = instList.iterator(); itrtr.hasNext();) {
						com.amazonaws.services.ec2.model.Instance instance = (com.amazonaws.services.ec2.model.Instance) itrtr
								.next();
						instanceList.add(instance);
						instances.add(instance.getPrivateIpAddress());
					}
				}
			}
		}else{
			LOGGER.error("Amazon intance list returns null, please re-check the environment.");
		}
		
		return instances;
	}
	
	/**
	 * Uses the client passed in, not the cached one, against the shared bucket. folderName must
	 * not be empty. A trailing slash is removed before it becomes the prefix; e.g. "docs/" becomes
	 * "docs", a key "docs/a.txt" yields the common prefix "docs/", and the size of 1 gives true.
	 */
	public static boolean isFolderExistInS3(AmazonS3Client amzonS3client, String folderName) {
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(getS3BucketName());
		request.setDelimiter("/");
		if (folderName.charAt(folderName.length()-1) == '/') {
		    folderName =folderName.substring(0,folderName.length()-1);
		}
		request.setPrefix(folderName);
		ObjectListing objList = amzonS3client.listObjects(request);
		List<String> folderNames = objList.getCommonPrefixes();
		return (folderNames.size() > 0) ? true: false;
	}
	
	/**
	 * Stores an empty object whose key ends in "/", which S3 tools show as a folder.
	 */
	public static void createFolderInS3(String foldername) {
		createFileS3(foldername, 0, new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * A "/" is always appended to key, so the object is stored under a folder-style key.
	 * contentLength must match the number of bytes the stream supplies.
	 */
	public static void createFileS3(String key, int contentLength, InputStream inputStream) {
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(contentLength);
		PutObjectRequest putObjectRequest = new PutObjectRequest(getS3BucketName(), key+"/",
				inputStream, metadata);
		getAmazonS3Client().putObject(putObjectRequest);
	}
	
	/**
	 * Uploads the stream to destFileName in the shared bucket as numbered parts of up to 5 MB. If
	 * any step fails, the upload is aborted so no partial parts remain, and the exception is
	 * rethrown. With fileContentLength 0 the loop never runs and the completion request carries no
	 * parts.
	 */
	public static CompleteMultipartUploadResult writeFileToS3ByMultiPart (AmazonS3Client s3Client, String destFileName,long fileContentLength, InputStream inStream) throws IOException, Exception {
		String s3BucketName = getS3BucketName();
		// Create a List to hold Part ETags
		List<PartETag> partETags = new ArrayList<PartETag>();
		// Initiate the multipart upload.
		InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(getS3BucketName(), destFileName);
		InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
		try {
			// Upload parts.
			long partSize = 5 * 1024 * 1024; // Set part size to 5 MB
			long filePosition = 0;
			// Part numbers start at 1, as S3 requires. e.g. 12 MB (12582912 bytes) gives part 1 of
			// 5242880 bytes at offset 0, part 2 of 5242880 bytes at 5242880, and part 3 of 2097152
			// bytes at 10485760.
			for (int i = 1; filePosition < fileContentLength; i++) {
				// Last part can be less than 5 MB. Adjust part size.
				partSize = Math.min(partSize, (fileContentLength - filePosition));
				// Create request to upload a part.
				UploadPartRequest uploadRequest = new UploadPartRequest().withBucketName(s3BucketName).withKey(destFileName)
						.withUploadId(initResponse.getUploadId()).withPartNumber(i)
						.withFileOffset(filePosition)
						.withInputStream(inStream)
						.withPartSize(partSize);
				// Upload part and add response to our list.
				partETags.add(s3Client.uploadPart(uploadRequest).getPartETag());
				// Advancing by the size just sent keeps the next offset equal to the bytes already
				// uploaded; the loop ends once it reaches fileContentLength.
				filePosition += partSize;
			}
			// Complete (or abort) the multipart upload.
			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(s3BucketName,
					destFileName, initResponse.getUploadId(), partETags);
			return s3Client.completeMultipartUpload(compRequest);
		} catch (Exception e) {
			s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(s3BucketName, destFileName,
					initResponse.getUploadId()));
			throw e;
		}
	}
	
	/**
	 * Requires the appID and serviceID parameters and throws without a message if either is
	 * missing. e.g. tenantId t1, appID a, serviceID s give {"t1", "t1/a", "t1/a/s"}; with no
	 * tenantId the result is {"a", "a/s"}.
	 */
	public static String[] getFolderStructredArrayForTenentAppIDServiceId(HttpServletRequest request) throws Exception {
		String appId = null, serviceId = null;
		if(null == (appId = request.getParameter("appID")) || null == (serviceId = request.getParameter("serviceID"))) {
			throw new Exception();
		}
		String tenentId = null;
		if(null != (tenentId = request.getParameter("tenantId"))) {
			return new String[] {tenentId, tenentId+"/"+appId, tenentId+"/"+appId+"/"+serviceId};
		}
		return new String[] {appId, appId+"/"+serviceId};
	}
	
	/**
     * Checks that version.html can be fetched from the given static resource location.
     *
     * @param s3Url base URL of the static resources
     * @return true if the request answered with status 200
     */
    public static boolean validateStaticResourceURL(String s3Url) throws InterruptedException{
    	String endChar = null;
    	String urlStr = null;
    	ClientConnectionManager connectionManager = null;
    	if(s3Url != null){
    		endChar = s3Url.substring(s3Url.length() - 1);
    	}
    	if(endChar != null && endChar.contains("/")){
    		urlStr = s3Url +"version.html";
    	}else{
    		urlStr = s3Url +"/"+"version.html";
    	}
    	try {
    		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
    		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
            Scheme https = new Scheme("https", 443, sslFactory);

            SchemeRegistry sr = new SchemeRegistry();
            sr.register(http);
            sr.register(https);
            HttpParams clientParams = new BasicHttpParams();
            // Turns off Expect: 100-continue and fixes HTTP/1.1; connect and read timeouts are
            // both 60000 ms.
            clientParams.setParameter("http.protocol.expect-continue", Boolean.FALSE);
            clientParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(clientParams,60000);
            //Set the socket read timeout
            HttpConnectionParams.setSoTimeout(clientParams, 60000);

            // A connection manager for this call only; the finally block shuts it down, so nothing
            // stays open after the check.
            connectionManager = new BasicClientConnectionManager(sr);
            DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, clientParams);
	    	HttpGet get = new HttpGet(urlStr);
	    	LOGGER.debug("validateStaticResourceURL : " + urlStr);
            HttpContext context = new BasicHttpContext();
            HttpResponse httpResponse = httpClient.execute(get, context);
            if(httpResponse != null && httpResponse.getStatusLine() != null){
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                LOGGER.debug("status code for s3 static url "+statusCode);
                if(statusCode != 200){
                    return false;
                }else{
                	return true;
                }
            }
	    } catch (Exception exe) {
	    	LOGGER.error("error occured while verifying s3 static url",exe);
		    throw new InterruptedException("Bad URL: " + urlStr);
	    } finally {
	    	if(connectionManager != null) {
	    		connectionManager.shutdown();
	    	}
	    }
    	return false;
    }

	/**
	 * Only a non-empty name is cached; while the setting is empty or missing, each call reads the
	 * configuration again.
	 */
	public static String getS3BucketName() {
		if(StringUtils.isEmpty(s3BucketName)) {
			s3BucketName = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.getConfigValue();                
		}
		return s3BucketName;
	}
	
	public static String getAmazonEBSId() {
		return AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.getConfigValue();
	}

	/**
	 * Returns false only when S3 support is on and the setting equals "false" in any case; a
	 * missing value or any other value means enabled.
	 */
	public static boolean isCustomeCodeEnabled()
	{
		if(MiddlewareUtils.isAmazonS3Support()){
			if("false".equalsIgnoreCase(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.CUSTOM_CODE_ENABLED.getConfigValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing when the buffered client was never created.
	 */
	public static void shutdownSQSClient() {
		if(bufferedSQSAsyncClient != null) {
			bufferedSQSAsyncClient.shutdown();
		}
	}

	public static void shutdownS3Client() {
		if(amzonS3client != null) {
			amzonS3client.shutdown();
		}
	}

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private CloudUtils() {}
}
