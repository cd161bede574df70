package com.wellato.mobilefabric.amazonaws;

import org.apache.commons.lang3.StringUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClientBuilder;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesRequest;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentResourceDescription;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.util.EC2MetadataUtils;
import com.wellato.mobilefabric.temenos.Logger;

/**
 * Facts about the AWS deployment of this server, read through the AWS SDK: the EC2 instance, the Elastic
 * Beanstalk environment and the credentials given to the process. The SDK finds the region and credentials
 * the usual way (environment, system properties, instance profile).
 */
public final class AWSUtils {

    private static final Logger LOGGER = Logger.getLogger(AWSUtils.class);

    private AWSUtils() {
    }

    /** Id of the EC2 instance this server runs on (from the instance metadata), or null off EC2. */
    public static String getInstanceId() {
        try {
            return EC2MetadataUtils.getInstanceId();
        } catch (SdkClientException e) {
            LOGGER.D().debugLog(Logger.T, "No EC2 instance id available", e);
            return null;
        }
    }

    /**
     * Whether the Elastic Beanstalk environment has a load balancer.
     *
     * @return TRUE or FALSE, or null when the environment id is blank or the environment cannot be read
     */
    public static Boolean isLoadBalancerExists(final String environmentId) {
        final EnvironmentResourceDescription resources = describeEnvironment(environmentId);
        if (resources == null) {
            return null;
        }
        return Boolean.valueOf(resources.getLoadBalancers() != null && !resources.getLoadBalancers().isEmpty());
    }

    /**
     * Number of EC2 instances of the Elastic Beanstalk environment, or null when the environment id is blank
     * or the environment cannot be read.
     */
    public static Integer getNumberOfCloudInstances(final String environmentId) {
        final EnvironmentResourceDescription resources = describeEnvironment(environmentId);
        if (resources == null || resources.getInstances() == null) {
            return null;
        }
        return resources.getInstances().size();
    }

    /** The access key id given to the process (system property aws.accessKeyId or AWS_ACCESS_KEY_ID), or null. */
    public static String getAwsAccessKeyId() {
        return firstSetting("aws.accessKeyId", "AWS_ACCESS_KEY_ID", "AWS_ACCESS_KEY");
    }

    /** The secret key given to the process (system property aws.secretKey or AWS_SECRET_ACCESS_KEY), or null. */
    public static String getAwsSecretKey() {
        return firstSetting("aws.secretKey", "AWS_SECRET_ACCESS_KEY", "AWS_SECRET_KEY");
    }

    /** The session token given to the process (system property aws.sessionToken or AWS_SESSION_TOKEN), or null. */
    public static String getAwsSessionToken() {
        return firstSetting("aws.sessionToken", "AWS_SESSION_TOKEN", null);
    }

    /**
     * A new S3 client with the given retry count and connection/read timeouts (milliseconds); region and
     * credentials are found the usual way.
     */
    public static AmazonS3 getAmazonS3ClientWithCustomConfiguration(final int maxRetries, final int connectionTimeout,
            final int readTimeout) {
        ClientConfiguration configuration = new ClientConfiguration().withMaxErrorRetry(maxRetries)
                .withConnectionTimeout(connectionTimeout).withSocketTimeout(readTimeout);
        return AmazonS3ClientBuilder.standard().withClientConfiguration(configuration).build();
    }

    private static EnvironmentResourceDescription describeEnvironment(final String environmentId) {
        if (StringUtils.isBlank(environmentId)) {
            return null;
        }
        AWSElasticBeanstalk client = null;
        try {
            client = AWSElasticBeanstalkClientBuilder.defaultClient();
            return client.describeEnvironmentResources(
                    new DescribeEnvironmentResourcesRequest().withEnvironmentId(environmentId.trim()))
                    .getEnvironmentResources();
        } catch (SdkClientException e) {
            LOGGER.E().errorLog(Logger.T, "Could not read the resources of environment {}", environmentId, e);
            return null;
        } finally {
            if (client != null) {
                client.shutdown();
            }
        }
    }

    private static String firstSetting(final String systemProperty, final String environmentVariable,
            final String alternateEnvironmentVariable) {
        String value = System.getProperty(systemProperty);
        if (StringUtils.isBlank(value)) {
            value = System.getenv(environmentVariable);
        }
        if (StringUtils.isBlank(value) && alternateEnvironmentVariable != null) {
            value = System.getenv(alternateEnvironmentVariable);
        }
        return StringUtils.isBlank(value) ? null : value.trim();
    }
}
