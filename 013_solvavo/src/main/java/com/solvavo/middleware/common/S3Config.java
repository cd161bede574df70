/*
 * Names configuration keys and, for each one, copies a value stored under the SERVER_PARAM_PREFIX
 * form of the name into the configuration under the bare name.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum S3Config {
	
	AWS_ACCESS_KEY_ID,
	AWS_SECRET_KEY,
	SERVERAPPS_AMAZON_S3_CONFIG,
	C_ELASTIC_BEANSTALK_ID,
	CUSTOM_CODE_ENABLED,
	TIMEOUT_IPA,
	TIMEOUT_PLIST,
	TIMEOUT_APK,
	TIMEOUT_IMG,
	SQS_QUEUE_URL,
	JOB_NOTIFICATION_SQS_QUEUE_URL,
	S3_STATIC_RESOURCES_URL,
	JDBC_DEVICEDB_CONNECTION_STR,
	JDBC_DEVICEDB_USER,
	JDBC_DEVICEDB_PASSWORD,
	MEMCACHE_CLUSTER,
	AMAZON_EBS_ID,
	ENV_REGION,
	AMAZON_ACCOUNT_ID,
	SNS_TOPIC_ARN,
	MAX_RETRIES,
	READ_TIMEOUT,
	CONN_TIMEOUT,
	KONY_DEVICEDB_DS,
	EVENTS_MAXSIZE_BYTES,
	RDS_HOSTNAME,
	RDS_PORT,
	RDS_USERNAME,
	RDS_PASSWORD,
	MAX_ACTIVE_DBC,
	RDS_CONNECTION_TIMEOUT;
	
    private static final Logger LOGGER = LogManager.getLogger(S3Config.class);

    /**
     *  Helper function that copies every property set with the SERVER_ prefix
     *  into the configuration under its plain name via ConfigUtility.
     */
    public static void removeServerPrefixForS3ConfigProperties() {
        for (S3Config s3Config : S3Config.values()) {
            // For MAX_RETRIES the key looked up is MWConstants.SERVER_PARAM_PREFIX followed by
            // "MAX_RETRIES"; if it holds "3", MAX_RETRIES is then set to "3".
            String value = ConfigUtility.getProperty(MWConstants.SERVER_PARAM_PREFIX + s3Config.name());
            // Null, empty or whitespace-only values are skipped, so an existing bare-name value is
            // left as it is.
            if (StringUtils.isNotBlank(value)) {
                LOGGER.debug("Updating the property {}{} to {}","SERVER_", s3Config.name(), s3Config.name());
                ConfigUtility.addPropertyInMapConfiguration(s3Config.name(), value);
            }
        }
    }
}
