package com.solvavo.middleware.connectors.utility;

import com.wellato.mobilefabric.temenos.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;

/**
 * A custom implementation of the apache client CredentialsProvider.
 */
class CustomCredentialsProvider implements CredentialsProvider {
    
    private static final Logger LOGGER = Logger.getLogger(CustomCredentialsProvider.class);
    
    private final String user;
    
    private final String pwd;
    
    private final String host;
    
    private final String domain;

    /**
     * The package protected constructor accepts parameters required to generate the credentials
     * 
     * @param user
     *            The username
     * @param pwd
     *            The password for the user
     * @param host
     *            The host name
     * @param domain
     *            The domain name
     */
    CustomCredentialsProvider(String user, String pwd, String host, String domain) {
        super();
        this.user = user;
        this.pwd = pwd;
        this.host = host;
        this.domain = domain;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCredentials(AuthScope authscope, Credentials credentials) {
        // In our case this method is irrelevant
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // In our case this method is irrelevant
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Credentials getCredentials(AuthScope authScope) {
        // NTLM and SPNEGO get NT credentials with a workstation host; Basic and Digest get plain
        // user and password; any other scheme gets null, so no credentials are offered for it.
        if (authScope == null) {
            throw new IllegalArgumentException("Authentication scope may not be null");
        }

        if (AuthSchemes.NTLM.equalsIgnoreCase(authScope.getScheme())
                || AuthSchemes.SPNEGO.equalsIgnoreCase(authScope.getScheme())) {
            String resolvedHost = host;
            // With no configured host the local machine name is used as the workstation.
            if (StringUtils.isEmpty(resolvedHost)) {

                try {
                    resolvedHost = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    // On lookup failure resolvedHost stays empty and the NT credentials are still
                    // returned.
                    LOGGER.W().warnLog(Logger.T, "error in getting credentials", e);
                }
            }
            return new NTCredentials(user, pwd, resolvedHost, domain);

        } else if (AuthSchemes.BASIC.equalsIgnoreCase(authScope.getScheme())
                || AuthSchemes.DIGEST.equalsIgnoreCase(authScope.getScheme())) {
            return new UsernamePasswordCredentials(user, pwd);
        }
        return null;
    }

}
