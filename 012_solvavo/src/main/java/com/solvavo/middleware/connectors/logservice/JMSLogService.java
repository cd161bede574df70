/*
 * Publishes JSON log messages to JMS through one lazily created instance that builds a JMSProvider
 * from the JNDI settings in MetricsUtils. The constructor runs a bounded batch of setup attempts.
 * If every attempt fails, provider stays null, and each later publish makes one more direct
 * attempt while the lifetime attempt count is within the configured limit. Both paths share
 * totalSetupRetryCount. Before a message is sent, a per-thread log level override is added to it,
 * and send failures are reported as false rather than thrown.
 */
package com.solvavo.middleware.connectors.logservice;

import com.wellato.mobilefabric.util.RetryCommand;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.JMSTopicUtil;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.json.JSONObject;

public class JMSLogService extends AbstractQueueService {
    private static final Logger LOGGER = Logger.getLogger(JMSLogService.class);
    /**
     * Retry mechanism for connection establishment
     */

    private int totalSetupRetryCount;

    /**
     * Stays null until a setup succeeds, and isSetupPending reads exactly that.
     */
    private JMSProvider provider;

    private static JMSLogService jmslogService = null;

    private JMSLogService() {
        setUpJMSWithRetry();
    }

    /**
     * The first call runs the constructor and with it the whole retry batch before returning the
     * instance.
     */
    public static JMSLogService getInstance() {
        if (jmslogService == null) {
            jmslogService = new JMSLogService();
        }
        return jmslogService;
    }

    @Override
    public boolean pushMessage(JSONObject message) {
        return publishMessage(message);
    }

    private void setUpJMSWithRetry() {
        // With a limit of 25, failover retries of 3 and no prior attempts this gives min(25, 3) =
        // 3 tries; after 24 attempts it gives min(1, 3) = 1; at 25 it gives 0 and setup is
        // skipped.
        int numberOfTriesInThisBatch = Math.min(MetricsUtils.getMetricsRetryCount() - totalSetupRetryCount,
                MetricsUtils.getMetricsFailoverRetryCount());
        if (numberOfTriesInThisBatch <= 0) {
            LOGGER.error("JMS setup failed. Exceeded total retry limit " + totalSetupRetryCount
                    + ". Retry is disabled.");
            return;
        }
        RetryCommand<Boolean> setupCmd = new RetryCommand<Boolean>("setupJMS", numberOfTriesInThisBatch,
                MetricsUtils.getMetricsFailoverDuration()) {

            @Override
            protected Boolean perform() throws Exception {
                return setUpJMSWithoutRetry();
            }

            @Override
            protected Boolean handleAllRetryFailed(Exception e) {
                LOGGER.info("JMS setup failed even after retrying for " + getMaxNumberOfTries()
                        + " times. Will try again later.");
                return false;
            }
        };
        // The Boolean result is not used; success shows only as a non-null provider.
        setupCmd.performWithRetry();
    }

    public boolean setUpJMSWithoutRetry() throws NamingException {
        // Incremented before any work, so attempts that throw from the context lookup also count
        // toward the limit.
        totalSetupRetryCount++;
        String initialContextFactoryName = MetricsUtils.getMetricsIntialContextFactory();
        Context initialContext = JMSTopicUtil.getInitialContext(initialContextFactoryName,
                MetricsUtils.getMetricsProviderUrl(), MetricsUtils.getMetricsUrlPackagePrefixes(),
                MetricsUtils.getMetricsSecurityPrincipalName(), MetricsUtils.getSecurityCredentials());
        try {
            provider = JMSProvider.create(initialContextFactoryName, initialContext);
        } finally {
            // The context is closed whether provider creation succeeds or throws.
            Closer.closeQuietly(initialContext);
        }
        return true;
    }

    private boolean publishMessage(JSONObject message) {
        try {
            // With a limit of 25 and 25 attempts made, 25 - 25 = 0 still passes, so one more
            // attempt runs and the count becomes 26; after that setup is no longer attempted here.
            if (isSetupPending() && MetricsUtils.getMetricsRetryCount() - totalSetupRetryCount >= 0) {
                setUpJMSWithoutRetry();
            }
        } catch (Exception e) {
            LOGGER.debug("Error while setting up JMS", e);
        }
        if (isSetupPending()) {
            return false;
        }
        // Must run before toString so the override is part of the sent text; it changes the
        // caller's JSONObject.
        addLogLevelOverride(message);
        String msg = message.toString();
        LOGGER.debug("service reporting pushing into MessageQueue: " + msg);
        try {
            return provider.send(msg);
        } catch (JMSException e) {
            LOGGER.debug("Error while pushing message to JMS queue", e);
        }
        return false;
    }

    private static void addLogLevelOverride(JSONObject message) {
        // Read from the current thread's log4j2 ThreadContext; an absent or blank value adds
        // nothing.
        String overrideLevel = ThreadContext.get("KONY_SERVER_DYNAMIC_LOG_LEVEL");
        if (StringUtils.isNotBlank(overrideLevel)) {
            message.put("dynamicloglevel", overrideLevel);
        }
    }

    public boolean isSetupPending() {
        return provider == null;
    }
}
