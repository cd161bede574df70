/*
 * Defines SSL configuration keys as String-typed config properties with default values, and checks
 * whether a configured store path is the running JVM's own cacerts file. The no-argument check
 * reads this key's configured value and hands it to the overload. The overload first applies the
 * inherited validation, then compares the value with the JVM's cacerts path and confirms that file
 * exists; it reports true only when both hold.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.config.ConfigProperty;

import java.io.File;

public final class SSLProperties extends ConfigProperty<String> {

    private static final Logger LOGGER = Logger.getLogger(SSLProperties.class);
    /**
     * Appended to the java.home system property to form the JVM trust store path, e.g. java.home
     * "/opt/jdk" gives "/opt/jdk/lib/security/cacerts".
     */
    public static final String CACERTS_PATH = "/lib/security/cacerts";
    public static final String JAVA_HOME = "java.home";

    /**
     * Private, so the only instances are the constants declared in this class, each typed to
     * String.
     */
    private SSLProperties(String name, String defaultValue) {
        super(name, String.class, defaultValue);
    }

    /**
     * The store keys pass null as their default value.
     */
    public static final SSLProperties TRUST_STORE = new SSLProperties("ssl.trustStore", null);
    public static final SSLProperties KEY_STORE = new SSLProperties("ssl.keyStore", null);
    /**
     * Passes "TLSv1.2" as the default protocol name for this key.
     */
    public static final SSLProperties TLS_ALGO = new SSLProperties("ssl.algorithm", "TLSv1.2");
    public static final SSLProperties HOSTNAME_VERIFIER = new SSLProperties("ssl.SocketFactory.hostname.verifier", null);
    public static final SSLProperties SOCKET_FACTORY_PROVIDER = new SSLProperties("ssl.SocketFactory.provider","sun.security.ssl.SSLSocketFactoryImpl");
    public static final SSLProperties SERVER_SOCKET_FACTORY_PROVIDER = new SSLProperties("ssl.ServerSocketFactory.provider","sun.security.ssl.SSLServerSocketFactoryImpl");
    public static final SSLProperties TWO_WAY_SSL_CONFIGURATION = new SSLProperties("KONY_SERVER_TWO_WAY_SSL_CONFIGURATION",null);
    public static final String EXISTING_SSL_CERTS = "existing_ssl_certs";
    public static final String DOUBLE_COLON_DELIMITER = "::";

    /**
     * validate configured path against the JVM cacerts path
     */
    public boolean validateSslPathKey() {
        // Reads this key's configured value through the inherited config lookup.
        String value = getFromConfig();
        return validateSslPathKey(value);
    }

    /**
     * validate the given path against the JVM cacerts path
     */
    protected boolean validateSslPathKey(String value) {
        // Starts false so an early exit, a path mismatch or a missing file all report false.
        boolean isValidated = false;
        // If the inherited validation rejects the value, the path comparison is skipped.
        if(!validate(value)){
            return isValidated;
        }

        //compare java cacerts path and value from config
        //returns true only if both the paths are same and the cacerts file exists
        String jvmCacertsPath = System.getProperty(JAVA_HOME) + CACERTS_PATH;
        // Plain case-sensitive string equality with no path normalisation, so
        // "/opt/jdk//lib/security/cacerts" would not match "/opt/jdk/lib/security/cacerts".
        if (jvmCacertsPath.equals(value)) {
            LOGGER.D().debugLog(Logger.T, "Successfully validated {} path with java cacerts path {}",
                    getName(), jvmCacertsPath);
            File file = new File(value);
            // A matching path alone is not enough; the file must also exist on disk.
            if (file.exists()) {
                LOGGER.I().infoLog(Logger.T, "Successfully matched {} with JVM cacerts path {}", getName(), value);
                isValidated = true;
            } else {
                LOGGER.W().warnLog(Logger.T, "JVM cacerts file doesn't exists in {}", value);
            }
        } else {
            LOGGER.W().warnLog(Logger.T, "Path {} is not same as JVM cacerts path {}", value, jvmCacertsPath);
        }
        return isValidated;
    }
}
