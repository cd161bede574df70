/*
 * Property keys and defaults for keystore and certificate diagnosis, with the default keystore
 * path built from the running JVM's java.home.
 */
package com.solvavo.middleware.diagnosis.constants;

import java.io.File;

public final class SecurityFeatureConstants {

    private SecurityFeatureConstants() {
    }

    public static final String KEYSTORE_PATH = "security_keystore_path";

    public static final String KEYSTORE_PASSWORD = "security_keystore_password";

    public static final String CERT_ALIASES = "security_cert_aliases";

    public static final String KEYSTORE_SUB_PATH = "lib".concat(File.separator).concat("security")
            .concat(File.separator).concat("cacerts");

    /**
     * Computed once when the class loads, giving for example <java.home>/lib/security/cacerts
     * where File.separator is a slash.
     */
    public static final String DEFAULT_KEYSTORE_PATH = System.getProperty("java.home") + File.separator
            + KEYSTORE_SUB_PATH;

    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

}
