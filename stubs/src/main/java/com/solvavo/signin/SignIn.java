/*
 * Stand-in: a plain sign-in (identity) service, which is not part of this program. For a user and an app it
 * makes an RSA signing key, registers the public key in the admin table server_token_signing_key_store
 * (acs_name "signin-<user>-<app>", replacing that row's earlier key) and prints what a signed-in client sends:
 * TOKEN, the RS256 token of the X-Kony-Authorization header (claims sub = user, _app = app, _puid = the user's
 * number, exp in one hour), and ACCESS_TOKEN, the _puid encrypted with the server's own key (the file service
 * compares the two). "encrypt <text>" prints a text encrypted with that key (the file service's encrypted
 * parameters). The server's key is read from the classpath konyserver.properties, so run this with the
 * build's classpath. The admin database: the settings of db-setup.sh (MW_DB_ADMIN, MW_DB_USER,
 * MW_DB_PASSWORD; defaults mwadmin) on 127.0.0.1:3306.
 *
 *   java -cp "target/classes:$(cat /tmp/mw-cp.txt)" com.solvavo.signin.SignIn alice demo
 */
package com.solvavo.signin;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.utilities.ServerPropertiesUtils;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;

public final class SignIn {

    private static final long LIFETIME_SECONDS = 3600;

    private SignIn() {
    }

    public static void main(String[] args) throws Exception {
        if (ServerPropertiesUtils.getInstance().getProperty("server.encryption.key") == null) {
            System.err.println("signin: no server.encryption.key in the classpath konyserver.properties"
                    + " (db-setup.sh makes it; then build): ACCESS_TOKEN and encrypted texts will not be accepted");
        }
        if (args.length == 2 && "encrypt".equals(args[0])) {
            System.out.println(EncryptDecryptText.encryptText(args[1]));
            return;
        }
        if (args.length != 2) {
            System.err.println("usage: SignIn <user> <app>   |   SignIn encrypt <text>");
            System.exit(2);
        }
        String url = "jdbc:mariadb://127.0.0.1:3306/" + env("MW_DB_ADMIN");
        try (Connection connection = DriverManager.getConnection(url, env("MW_DB_USER"), env("MW_DB_PASSWORD"))) {
            String[] signedIn = signIn(connection, args[0], args[1]);
            System.out.println("TOKEN='" + signedIn[0] + "'");
            System.out.println("ACCESS_TOKEN='" + signedIn[1] + "'");
        }
    }

    /** Registers a new signing key of the user and app; returns the token and the ACCESS_TOKEN. */
    public static String[] signIn(Connection connection, String user, String app) throws Exception {
        String acsName = "signin-" + user + "-" + app;
        long puid = user.hashCode() & 0x7fffffffL;

        KonyJWTTokenSigningKeyInfo key = GatewayHelper.generateTokenSigningKey(acsName, false);
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO server_token_signing_key_store"
                + " (acs_name, pubkey_or_cert, validation_type, pubkey_hash) VALUES (?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE pubkey_or_cert = VALUES(pubkey_or_cert), pubkey_hash = VALUES(pubkey_hash)")) {
            statement.setString(1, acsName);
            statement.setString(2, key.getPublicKeyOrCert());
            statement.setString(3, key.getValidationType());
            statement.setString(4, key.getPublicKeyhash());
            statement.executeUpdate();
        }
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(key.getPrivateKey().replaceAll("-----(BEGIN|END) [A-Z ]+-----", ""))));

        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        header.put("kid", key.getPublicKeyhash());
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", acsName);
        claims.put("sub", user);
        claims.put("_app", app);
        claims.put("_puid", puid);
        claims.put("iat", now);
        claims.put("exp", now + LIFETIME_SECONDS);
        return new String[] {TokenSerDe.serializeToken(header, claims, privateKey),
                EncryptDecryptText.encryptText(String.valueOf(puid))};
    }

    private static String env(String name) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? "mwadmin" : value;
    }
}
