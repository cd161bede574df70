/*
 * Static helpers for AWS built on the AWS_ACCESS_KEY_ID and AWS_SECRET_KEY system properties,
 * which are read once when the class loads. The S3, SNS and EC2 factories build a new client on
 * each call, while the buffered async SQS client is cached after its first successful build. Each
 * of them logs and returns null when a key is missing. The S3 helpers list, read and write objects
 * in the config bucket or a given bucket. getPublicIps walks from an Elastic Beanstalk environment
 * to its EC2 instances, and the remaining methods convert streams, JSON objects and dates.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClient;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesResult;
import com.amazonaws.services.elasticbeanstalk.model.Instance;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.buffered.AmazonSQSBufferedAsyncClient;
import com.amazonaws.services.sqs.buffered.QueueBufferConfig;

import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUtils {
	private static Logger logger = Logger.getLogger(CloudUtils.class);
	/**
	 * Captured once at class load, so a later change of log level does not affect the key logging
	 * in getAllFilesfromS3Bucket.
	 */
	private static boolean isDebug = logger.isDebugEnabled();
	/**
	 * Null when the system property is absent; the client factories check both keys for null
	 * before building credentials.
	 */
	private static final String ACCESS_KEY_ID = System
			.getProperty("AWS_ACCESS_KEY_ID");
	private static final String SECRET_KEY = System
			.getProperty("AWS_SECRET_KEY");
	/**
	 * Used as the bucket name by getAllFilesfromS3Bucket and getS3FileInputStream, whereas
	 * AmazonS3Bucket.getFileList splits the same property into bucket and folder.
	 */
	public static final String S3_CONFIG_BUCKET_NAME = System
			.getProperty("SERVERAPPS_AMAZON_S3_CONFIG");
	public static final String AMAZON_EBS_ID = System
			.getProperty("AMAZON_EBS_ID");
	
	/**
	 * Filled by getSQSInstance; it stays null, so the build is tried again on the next call, for
	 * as long as building fails.
	 */
	private static AmazonSQSAsync sqsAsync = null;

	/**
	 * Only nullness is checked and no request goes to AWS, so wrong keys pass here. Either key
	 * being null logs an error and returns null.
	 */
	public static AWSCredentials basicAWSGetInstance(String ACCESS_KEY_ID,
			String SECRET_KEY) {
		AWSCredentials credentials = null;

		if (ACCESS_KEY_ID != null && SECRET_KEY != null) {
			credentials = new BasicAWSCredentials(ACCESS_KEY_ID, SECRET_KEY);
			logger.debug(" SUCESSFULLY VALIDATED SQS credentials ");
		} else {
			logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");

		}

		return credentials;
	}

	/**
	 * Builds a new client on every call and returns null when a key is missing or construction
	 * throws.
	 */
	public static AmazonS3Client getAmazonS3Client() {
		AmazonS3Client amzonS3client = null;
		try {
			AWSCredentials credentials = null;
			if (ACCESS_KEY_ID != null && SECRET_KEY != null) {
				credentials = new BasicAWSCredentials(ACCESS_KEY_ID, SECRET_KEY);
				amzonS3client = new AmazonS3Client(credentials);
				return amzonS3client;
			}
				logger.error("FATAL ERROR : AWS credentials are null");
		} catch (Exception ex) {
			logger.error("FATAL ERROR : AWS credentials are null or invalid",
					ex);

		}
		return null;
	}

	/**
	 * Builds the buffered SQS client on first use and returns the cached one afterwards.
	 */
	public static AmazonSQSAsync getSQSInstance() {
		if (sqsAsync == null) {
			sqsAsync = getSqsInstance();
		}
		return sqsAsync;
	}

	/**
	 * Wraps a plain async SQS client in a buffered client with a default QueueBufferConfig and
	 * returns null when the inner client can't be built. The key check at the top only logs; the
	 * null return comes from getAmazonSQSClient.
	 */
	private static AmazonSQSAsync getSqsInstance() {
		AmazonSQSBufferedAsyncClient sqsAsync = null;
		try {
			if (ACCESS_KEY_ID != null && SECRET_KEY != null) {
				logger.debug(" SUCESSFULLY VALIDATED SQS credentials ");

			} else {
				logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");
			}

			AmazonSQSAsync asyncClient = getAmazonSQSClient();
			if (asyncClient != null) {
				QueueBufferConfig config = new QueueBufferConfig();
				sqsAsync = new AmazonSQSBufferedAsyncClient(asyncClient, config);
			} else {
				System.out
						.println("Amazon SQS Client is found null. Please check credentials and Network Connection");

				logger.info("Amazon SQS Client is found null. Please check credentials and Network Connection");

			}

			return sqsAsync;
		} catch (Exception e) {
			logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are incorrect "
					+ e.getMessage());
		}
		return null;

	}
	
	/**
	 * Returns a new SNS client, or null when a key is missing or construction throws, the
	 * exception being logged.
	 */
	public static AmazonSNSClient getAmazonSNSClient() {
		AmazonSNSClient snsClient = null;
		if (ACCESS_KEY_ID != null && SECRET_KEY != null) {
			try{
			snsClient = new AmazonSNSClient(basicAWSGetInstance(ACCESS_KEY_ID,
					SECRET_KEY));
			}catch(Exception e){
				logger.error("error while validating the SNS with AWS_ACCESS_KEY_ID and AWS_SECRET_KEY", e);
			}
			logger.debug("SUCESSFULLY VALIDATED credentials for Amazon SNS Client");
	
		} else {
			logger.debug("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");

		}
		

		return snsClient;
	}
	

	/**
	 * Returns a new EC2 client, or null when a key is missing or construction throws.
	 */
	public static AmazonEC2Client getAmazonEC2Client() {
		AmazonEC2Client ec2Client = null;
		if (ACCESS_KEY_ID != null && SECRET_KEY != null) {
			try {
				ec2Client = new AmazonEC2Client(basicAWSGetInstance(
						ACCESS_KEY_ID, SECRET_KEY));

			} catch (Exception ex) {
				logger.error(
						"Error while validating the ACCESS_KEY_ID and AWS_SECRET_KEY",ex);

			}

			logger.debug("SUCESSFULLY VALIDATED credentials for Amazon EC2 Client");
		} else {
			logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");
		}

		return ec2Client;
	}

	private static AmazonSQSAsync getAmazonSQSClient() {
		AmazonSQSAsync sqsAsyncClient = null;
		try {
			if (ACCESS_KEY_ID != null && SECRET_KEY != null) {
				sqsAsyncClient = new AmazonSQSAsyncClient(
						basicAWSGetInstance(ACCESS_KEY_ID, SECRET_KEY));
				logger.debug("SUCESSFULLY VALIDATED SQS credentials.");
				return sqsAsyncClient;
			} else {
				logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");

			}
		} catch (Exception e) {
			logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are incorrect "
					+ e.getMessage());

		}

		return null;
	}

	/**
	 * A new formatter is made per call and set to UTC, so the text ignores the server's zone; the
	 * pattern has no zone marker, so readers must know it is UTC.
	 */
	public static String getDateUTCString(Date date) {
		String ISO_FORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(ISO_FORMAT);
		TimeZone utc = TimeZone.getTimeZone("UTC");
		simpleDateFormatter.setTimeZone(utc);
		return simpleDateFormatter.format(date);
	}

	/**
	 * Prefers the JSON rsid value and falls back to the request's cacheid attribute only when rsid
	 * is absent, empty or whitespace. Returns null when neither is set, and the cast throws
	 * ClassCastException when rsid is not a string.
	 */
	public static String getCloudSID(HttpServletRequest request,
			JSONObject json) throws JSONException {
		String sid = null;
		if (json.has("rsid"))
			sid = (String) json.get("rsid");
		if (StringUtils.isBlank(sid) && request.getAttribute("cacheid") != null) {
			sid = String.valueOf(request.getAttribute("cacheid"));
		}
		return sid;
	}

    /**
     * Same rule as the request overload, with the cache id passed directly, e.g. rsid "" with
     * cache id 42 returns "42".
     */
    public static String getCloudSID(Object cacheIdFromRequest, JSONObject json) {
        String sid = null;
        if (json.has("rsid")){
            sid = (String)json.get("rsid");
        }

        if (StringUtils.isBlank(sid) && cacheIdFromRequest != null){
            sid  = String.valueOf(cacheIdFromRequest);
        }
        return sid;
    }

	/**
	 * Walks the whole config bucket once to log each key at debug level. It then returns the
	 * iterable itself rather than a collected list.
	 */
	public static S3Objects getAllFilesfromS3Bucket() {
		AmazonS3 s3Client = CloudUtils.getAmazonS3Client();
		S3Objects s3Objects = null;
		s3Objects = S3Objects.inBucket(s3Client, S3_CONFIG_BUCKET_NAME);

		for (S3ObjectSummary summary : s3Objects) {
			String fileName = summary.getKey();
			if (CloudUtils.isDebug)
				logger.debug("S3 file name " + fileName);
		}
		return s3Objects;

	}

	/**
	 * Reads the object at filePath in the config bucket with a fresh client. A null filePath gives
	 * null, and a missing key makes getObject throw.
	 */
	public static InputStream getS3FileInputStream(S3Objects s3Objects,
			String filePath) {

		AmazonS3 s3Client = CloudUtils.getAmazonS3Client();

		InputStream in = null;
		if (filePath != null) {
			in = s3Client.getObject(S3_CONFIG_BUCKET_NAME, filePath)
					.getObjectContent();
		}
		return in;

	}

	/**
	 * Joins lines with their line breaks dropped, so "a\nb" becomes "ab", decoding with the
	 * platform default charset. Null input gives "", a read error returns what was read so far,
	 * and any non-null stream is closed.
	 */
	public static String getStringFromInputStream(InputStream inputStream) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		if (inputStream != null) {
			try {
				br = new BufferedReader(new InputStreamReader(inputStream));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return sb.toString();

	}

	/**
	 * Logs each line at debug level and leaves the stream open for the caller.
	 */
	public static void displayTextInputStream(InputStream input) throws IOException {
		logger.debug("START -- display text from input stream ");

		// Read one text line at a time and display.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;

			logger.debug("    " + line);
		}
		logger.debug("END -- display text from input stream ");
	}

	/**
	 * Copies top-level keys into a TreeMap, so the result is sorted by key, e.g. {"b":1,"a":true}
	 * becomes a="true", b="1". A JSONException stops the copy and keeps the entries done so far.
	 */
	public static Map<String, Object> JSONObjectToMap(JSONObject json) {

		Iterator it = null;
		Map<String, Object> loggerMap = new TreeMap<String, Object>();

		if (json != null) {
			it = json.keys();
			String key = null;
			String value = null;
			try {
				while (it.hasNext()) {
					key = (String) it.next();
					// Values that are not strings, such as numbers, booleans or nested objects, are
					// kept as their text.
					value = String.valueOf(json.get(key));
					if (value != null)
						loggerMap.put(key, value);
				}
			} catch (JSONException joe) {
				joe.printStackTrace();
			}
		}

		return loggerMap;
	}

	/**
	 * Uploads with empty metadata, so the SDK is not told the content length. Returns false after
	 * logging on any exception, including a null client.
	 */
	public static boolean writeFileIntoS3(String bucketName, String filePath,
			InputStream inPutStream) {

		AmazonS3Client s3Client = getAmazonS3Client();

		try {
			s3Client.putObject(new PutObjectRequest(bucketName,
					filePath.toString(), inPutStream, new ObjectMetadata()));
			return true;
		} catch (Exception e) {
			logger.error("ERROR: while writing files into S3 bucket ", e);
			return false;
		}

	}

	/**
	 * Serializes the JSON and encodes it with the given charset, or with UTF-8 when that is blank.
	 * Returns null for null JSON or for a charset name the encoder rejects.
	 */
	public static InputStream getInputStreamfromJsonObject(JSONObject jsonObj,
			String characterEncoding) {
		InputStream inputStream = null;
		String charEncoding = "UTF-8";

		if (jsonObj != null) {
			if (StringUtils.isNotBlank(characterEncoding))
				charEncoding = characterEncoding;
			try {
				inputStream = IOUtils.toInputStream(jsonObj.toString(),
						charEncoding);
			} catch (IllegalArgumentException e) {
				logger.error("ERROR: while converting JSON Object to InputStream ");
			}
		}
		return inputStream;
	}
	
	/**
	 * Maps the Beanstalk environment named by AMAZON_EBS_ID to its instance ids, then asks EC2 for
	 * each instance and collects its public IP, which can be null. Returns null when the id is
	 * missing or when a client could not be built; the S3 client only takes part in that check.
	 */
	public static List<String> getPublicIps() {
		AmazonS3Client amzonS3client = getAmazonS3Client();
		AmazonEC2Client ec2Client = getAmazonEC2Client();
		
		
		AWSElasticBeanstalkClient awsElasticBeanstalkClient = new AWSElasticBeanstalkClient(CloudUtils.basicAWSGetInstance(CloudUtils.ACCESS_KEY_ID,
				CloudUtils.SECRET_KEY));
		String amazonEnvId = CloudUtils.getAmazonEBSID();
		
		if (amazonEnvId == null) {
			logger.error("Amazon EBS ID is NULL or not valid. Please provide Environment ID as -D parameter");
			return null;
		}
		
		if (amzonS3client != null && ec2Client != null && awsElasticBeanstalkClient != null) {
			
			DescribeEnvironmentResourcesRequest describeEnvironmentResourcesRequest = new DescribeEnvironmentResourcesRequest()
			.withEnvironmentId(amazonEnvId);
			DescribeEnvironmentResourcesResult describeEnvironmentResourcesResult = awsElasticBeanstalkClient
					.describeEnvironmentResources(describeEnvironmentResourcesRequest);
			List<Instance> awsInstanceList = describeEnvironmentResourcesResult
					.getEnvironmentResources().getInstances();
			
			List<String> instances = new ArrayList<String>();
			for (Instance awsInstance : awsInstanceList) {
				
				DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest()
				.withInstanceIds(awsInstance.getId());
				DescribeInstancesResult reservList = ec2Client
				.describeInstances(describeInstancesRequest);
				List<Reservation> reservationList = reservList
				.getReservations();

				List<com.amazonaws.services.ec2.model.Instance> instanceList = new ArrayList<com.amazonaws.services.ec2.model.Instance>();
				for (Iterator<Reservation> itr = reservationList
						.iterator(); itr.hasNext();) {
					Reservation reservation = itr.next();
					List<com.amazonaws.services.ec2.model.Instance> instList = reservation
							.getInstances();
					for (Iterator<com.amazonaws.services.ec2.model.Instance> itrtr = instList
							.iterator(); itrtr.hasNext();) {
						com.amazonaws.services.ec2.model.Instance instance = itrtr
								.next();
						instanceList.add(instance);
						instances.add(instance.getPublicIpAddress());
					} 
				}
			}
			return instances;
		}else{
			logger.error("Could not create Amazon client instances");
		}
		
		return null;
	
	}

	public static String getAmazonEBSID(){
		return AMAZON_EBS_ID;
	}
	
	/**
	 * Opens a connection to a fixed servlet address and prints each response line; exceptions are
	 * printed.
	 */
	public static void main(String[] args) {
		try {
			URL url = new URL(
					"http://middleware-host.example/ServicesApp/MWServlet");
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			String decodedString;
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			while ((decodedString = in.readLine()) != null) {
				System.out.println(decodedString);
			}
			in.close();
		} catch (Exception ec) {
			ec.printStackTrace();
		}
	}


	/**
	 * True unless S3 support is on and CUSTOM_CODE_ENABLED is "false" in any letter case, e.g. S3
	 * on with "FALSE" gives false, while S3 off gives true whatever the property.
	 */
	public static boolean isCustomCodeEnabled() {
		return !MiddlewareUtils.isAmazonS3Support() || !"false".equalsIgnoreCase(ConfigUtility.getProperty(S3Config.CUSTOM_CODE_ENABLED.name()));
	}

    /**
     * Read through ConfigUtility, not from the system property behind S3_CONFIG_BUCKET_NAME.
     */
    public static String getS3BucketName() {
        return ConfigUtility.getProperty(S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
    }

    /**
     * Returns immediate sub-folder names with the prefix and trailing slash cut, e.g. prefix
     * "apps/" turns "apps/a1/" into "a1". Only the one listing page after marker is read.
     */
    public static List<String> getFoldersList(String bucketName, String prefix, String marker) throws Exception {
        List<String> list = new ArrayList<>();
        ObjectListing objList = listObjects(bucketName, prefix, marker);
        if (objList != null && objList.getCommonPrefixes() != null) {
            for(String app : objList.getCommonPrefixes()) {
                int startLength = StringUtils.isNotBlank(prefix)?prefix.length():0;
                list.add(app.substring(startLength, app.length() - 1));
            }
        }
        return list;
    }

    /**
     * Like getFoldersList, but it keeps the full common prefixes including the trailing slash,
     * e.g. "apps/a1/".
     */
    public static List<String> getAppFolders(String bucketName, String prefix, String marker) {
        ObjectListing objList = listObjects(bucketName, prefix, marker);
        List<String> appList = new ArrayList<>();
        if (objList != null) {
            appList.addAll(objList.getCommonPrefixes());
        }
        return appList;
    }

    /**
     * The "/" delimiter groups keys below the next slash into common prefixes instead of listing
     * them one by one. A blank prefix or marker is left unset, so the listing starts at the top of
     * the bucket or at its first page.
     */
    private static ObjectListing listObjects(String bucketName, String prefix, String marker) {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(bucketName);
        request.setDelimiter("/");
        if (StringUtils.isNotBlank(prefix)) {
            request.setPrefix(prefix);
        }
        if(StringUtils.isNotBlank(marker)) {
            request.setMarker(marker);
        }
        return getAmazonS3Client()
                .listObjects(request);
    }

    /**
     * filePath is passed as the bucket name. Any failure, including a missing key, is logged at
     * debug level and returns null, so callers can't tell absence from other errors.
     */
    public static InputStream getS3ObjectIfExist(String filePath, String key) {
        try {
        	S3Object s3Object=getAmazonS3Client().getObject(filePath, key);
           return  s3Object==null?null:s3Object.getObjectContent();
        } catch (Exception e) {
            logger.debug(e, e);
        }
        return null;
    }

	/**
	 * Parses the retry count and the connection and read timeouts from the tenant's environment
	 * properties; a missing or non-numeric value throws NumberFormatException before any request
	 * is made.
	 */
	public static boolean doesBucketExist(String bucketName, TenantBean<AppCache> tenantBean) {
		AmazonS3 s3Client = AWSUtils.getAmazonS3ClientWithCustomConfiguration(
				Integer.parseInt(tenantBean.getEnvProperty(S3Config.MAX_RETRIES.name())),
				Integer.parseInt(tenantBean.getEnvProperty(S3Config.CONN_TIMEOUT.name())),
				Integer.parseInt(tenantBean.getEnvProperty(S3Config.READ_TIMEOUT.name())));
		return s3Client.doesBucketExistV2(bucketName);
	}
}
