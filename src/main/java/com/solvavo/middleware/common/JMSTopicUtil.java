package com.solvavo.middleware.common;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers to reach a JMS topic through JNDI: the naming context of the provider and topic
 * connections with or without credentials.
 */
public final class JMSTopicUtil {

    private JMSTopicUtil() {
    }

    /**
     * Opens the JNDI context of the JMS provider; blank settings are left out of the environment.
     */
    public static Context getInitialContext(String initialContextFactory, String providerUrl,
            String urlPackagePrefixes, String securityPrincipal, String securityCredentials) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        putIfNotBlank(env, Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        putIfNotBlank(env, Context.PROVIDER_URL, providerUrl);
        putIfNotBlank(env, Context.URL_PKG_PREFIXES, urlPackagePrefixes);
        putIfNotBlank(env, Context.SECURITY_PRINCIPAL, securityPrincipal);
        putIfNotBlank(env, Context.SECURITY_CREDENTIALS, securityCredentials);
        return new InitialContext(env);
    }

    /**
     * A connection with the given user and password, or the factory's default identity when the
     * user name is blank.
     */
    public static TopicConnection createTopicConnection(String userName, String password,
            TopicConnectionFactory topicConnectionFactory) throws JMSException {
        if (StringUtils.isBlank(userName)) {
            return topicConnectionFactory.createTopicConnection();
        }
        return topicConnectionFactory.createTopicConnection(userName, password);
    }

    private static void putIfNotBlank(Hashtable<String, String> env, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            env.put(key, value);
        }
    }
}
