/*
 * Publishes JSON log messages to a JMS topic as one lazily built instance, reading all connection
 * settings from ConfigUtility when that instance is built. The constructor makes one batch of
 * setup attempts when metrics logging is on, and publishMessage makes one more attempt per call
 * while setup is pending. Both paths share totalSetupRetryCount, which bounds the total number of
 * setup attempts by maxConnectionRetryCount. Once a JMSProvider exists, each message is serialized
 * once and sent through a RetryCommand that uses failoverRetries and failoverDuration.
 */
package com.solvavo.middleware.connectors.logservice;

import com.wellato.mobilefabric.util.RetryCommand;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.JMSTopicUtil;
import com.solvavo.middleware.utilities.ConfigUtility;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.json.JSONObject;

/**
 * Public facade for JMS related activities
 */
public class JMSLogService extends AbstractQueueService {
    public static final String METRICS_LOGGING = "metrics.logging";
    private static final Logger LOGGER = Logger.getLogger(JMSLogService.class);
    private static final String METRICS_INITIAL_CONTEXT_FACTORY = "metrics.initialContextFactoryName";
    private static final String METRICS_PROVIDER_URL = "metrics.providerURL";
    private static final String METRICS_URL_PACKAGE_PREFIXES = "metrics.URLPkgPrefixes";
    private static final String METRICS_SECURITYPRINCIPALNAME = "metrics.securityPrincipalName";
    private static final String METRICS_SECURITYCREDENTIALS = "metrics.securityCredentials";
    private static final String METRICS_FAILOVER_DURATION = "metrics.FailoverDuration";
    private static final String METRICS_FAILOVER_RETRIES = "metrics.FailoverRetries";

    private static final long DEFAULT_FAILOVER_DURATION = 5000L; //milli-seconds
    private static final long DEFAULT_FAILOVER_COUNT = 3L; // times

    private static final String METRICS_MAX_RETRY_COUNT_LIMIT = "METRICS_MAX_RETRY_COUNT_LIMIT";

    private static final long DEFAULT_MAX_RETRY_COUNT_LIMIT = 25L;

    /**
     * The default is "true", so logging is on unless the property holds some value other than
     * "true" in any letter case.
     */
    private final boolean metricsLogging = "true".equalsIgnoreCase(ConfigUtility.getProperty(METRICS_LOGGING, "true"));
    private final String initialContextFactoryName = ConfigUtility.getProperty(METRICS_INITIAL_CONTEXT_FACTORY);
    private final String providerURL = ConfigUtility.getProperty(METRICS_PROVIDER_URL);
    private final String urlPkgPrefixes = ConfigUtility.getProperty(METRICS_URL_PACKAGE_PREFIXES);
    private final String securityPrincipalName = ConfigUtility.getProperty(METRICS_SECURITYPRINCIPALNAME);
    private final boolean isEncrypted = Boolean.parseBoolean(ConfigUtility.getProperty("use.encryption"));
    /**
     * Credentials are decrypted only when use.encryption parses as true; a missing flag parses as
     * false and the raw value is used.
     */
    private final String securityCredentials =
            isEncrypted ? EncryptDecryptText.decryptText(ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS))
                    : ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS);
    private final int maxConnectionRetryCount =
            (int) ConfigUtility.getLongProperty(METRICS_MAX_RETRY_COUNT_LIMIT, DEFAULT_MAX_RETRY_COUNT_LIMIT, 1);

    /**
     * This must stay below maxConnectionRetryCount, because field initializers run in textual
     * order and this one reads that field.
     */
    private final int failoverRetries =
            (int) ConfigUtility.getLongProperty(METRICS_FAILOVER_RETRIES, DEFAULT_FAILOVER_COUNT, 1, maxConnectionRetryCount);

    private final int failoverDuration =
            (int) ConfigUtility.getLongProperty(METRICS_FAILOVER_DURATION, DEFAULT_FAILOVER_DURATION, 1);

    /**
     * Counts every setup attempt across the constructor batch and all publish calls, whether it
     * succeeds or fails.
     */
    private int totalSetupRetryCount;

    /**
     * Stays null until a setup attempt succeeds; isSetupPending tests this.
     */
    private JMSProvider provider;

    private JMSLogService() {
        if (metricsLogging) {
            setUpJMSWithRetry();
        }
    }

    /**
     * The JVM initializes this holder class only on the first getInstance call, so construction
     * and its blocking setup attempts happen once, at that moment.
     */
    private static class JMSLogServiceHolder {
        private static JMSLogService jmslogService = new JMSLogService();
    }

    public static JMSLogService getInstance() {
        return JMSLogServiceHolder.jmslogService;
    }

    @Override
    public boolean pushMessage(JSONObject message) {
        // When logging is disabled, nothing is set up or sent and callers get false.
        return metricsLogging ? this.publishMessage(message) : false;
    }

    /**
     * Attempts to setup JMS resources. Will not throw any exceptions, in case of errors just writes logs.
     */
    private void setUpJMSWithRetry() {
        /* Let's say maxRetryCount is 25 and failoverRetriesCount is 3. Total retry count till now is 20.
         * So, we only need to try 5 times now. Min(25-20, 3) = 3; min(25-23, 3) = 2;
         * min(25-24, 3) = 1; min(25-25, 3) = 0. */
        int numberOfTriesInThisBatch = Math.min(maxConnectionRetryCount - totalSetupRetryCount, failoverRetries);
        // Once the budget is used up, no batch is started, but publishMessage may still make its
        // own attempts.
        if (numberOfTriesInThisBatch <= 0) {
            LOGGER.error("JMS setup failed. Exceeded total retry limit " + totalSetupRetryCount + ". Retry is disabled.");
            return;
        }
        // The batch size and failoverDuration are passed to RetryCommand, and each try calls
        // setUpJMSWithoutRetry.
        RetryCommand<Boolean> setupCmd = new RetryCommand<Boolean>("setupJMS",
                numberOfTriesInThisBatch, failoverDuration) {
            @Override
            protected Boolean perform() throws Exception {
                return setUpJMSWithoutRetry();
            }

            @Override
            protected Boolean handleAllRetryFailed(Exception e) {
                LOGGER.info("JMS setup failed even after retrying for " + getMaxNumberOfTries() + " times."
                        + " Will try again later.");
                return false;
            }
        };
        setupCmd.performWithRetry();
    }

    /**
     * Sets up the required JMS resources.
     *
     * @return true if setup was successful
     * @throws NamingException if the JNDI lookup fails
     */
    private boolean setUpJMSWithoutRetry() throws NamingException {
        // The counter is incremented before the lookup, so a lookup that throws still uses up one
        // attempt from the shared budget.
        totalSetupRetryCount++;
        Context initialContext = JMSTopicUtil.getInitialContext(initialContextFactoryName, providerURL, urlPkgPrefixes,
                securityPrincipalName, securityCredentials);
        try {
            // Only the factory and topic looked up through the context are kept, so the context
            // can be closed right after, even when create throws.
            provider = JMSProvider.create(initialContextFactoryName, initialContext);
        } finally {
            Closer.closeQuietly(initialContext);
        }
        return true;
    }

    /**
     * Publish a message to JMS
     *
     * @param message message to be published
     * @return true, if message was sent successfully
     */
    private boolean publishMessage(JSONObject message) {
        try {
            // With a limit of 25 and 25 attempts made, 25-25 >= 0 still allows one attempt,
            // raising the count to 26; after that, 25-26 is negative and setup is no longer tried.
            if (isSetupPending() && (maxConnectionRetryCount - totalSetupRetryCount) >= 0) {
                setUpJMSWithoutRetry();
            }
        } catch (Exception e) {
            // Setup errors are logged at debug level only; the provider stays null, so the next
            // check returns false.
            LOGGER.debug("Error while setting up JMS", e);
        }
        if (isSetupPending()) {
            return false;
        }
        // The caller's JSONObject is changed in place before it is serialized.
        addLogLevelOverride(message);
        // Serialized once, so every retry sends the same text, and final so the anonymous command
        // can capture it.
        final String msg = message.toString();
        RetryCommand<Boolean> publishCmd = new RetryCommand<Boolean>("publishToJMS",
                failoverRetries, failoverDuration) {
            @Override
            protected Boolean perform() throws Exception {
                return provider.send(msg);
            }

            @Override
            protected Boolean handleAllRetryFailed(Exception e) {
                LOGGER.warn("Unable to send message to JMS even after trying for "
                        + getMaxNumberOfTries() + " times. "
                        + "Will not try sending this message again but next message will be attempted.");
                return false;
            }
        };
        return publishCmd.performWithRetry();
    }

    private static void addLogLevelOverride(JSONObject message) {
        // ThreadContext is per thread, so only an override set on the calling thread is added.
        String overrideLevel = ThreadContext.get("KONY_SERVER_DYNAMIC_LOG_LEVEL");
        if (StringUtils.isNotBlank(overrideLevel)) {
            message.put("dynamicloglevel", overrideLevel);
        }
    }

    private boolean isSetupPending() {
        return provider == null;
    }
}
