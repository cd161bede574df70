/*
 * Copies a stored token key store entity into the signing-key object the gateway helper uses to
 * sign JWTs, field by field and without validation. A null argument throws NullPointerException on
 * the first getter.
 */
package com.wellato.middleware.email.engine.impl;

import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;
import com.wellato.middleware.dbcommons.entity.TokenKeyStore;

public final class ServerToServerCommunicationUtils {
	private ServerToServerCommunicationUtils() {}

	public static KonyJWTTokenSigningKeyInfo generateJWTTokenSigningKeyInfo(TokenKeyStore tokenKeyStoreToConvert) {
		KonyJWTTokenSigningKeyInfo konyJWTTokenSigningKeyInfo = new KonyJWTTokenSigningKeyInfo();
		konyJWTTokenSigningKeyInfo.setAcsName(tokenKeyStoreToConvert.getAcsName());
		konyJWTTokenSigningKeyInfo.setMetadata(tokenKeyStoreToConvert.getMetadata());
		konyJWTTokenSigningKeyInfo.setPrivateKey(tokenKeyStoreToConvert.getPrivateKey());
		konyJWTTokenSigningKeyInfo.setPublicKeyhash(tokenKeyStoreToConvert.getPublicKeyHash());
		// The entity's public key fills the public-key-or-certificate field. All six fields are
		// copied unchanged.
		konyJWTTokenSigningKeyInfo.setPublicKeyOrCert(tokenKeyStoreToConvert.getPublicKey());
		konyJWTTokenSigningKeyInfo.setValidationType(tokenKeyStoreToConvert.getValidationType());
		return konyJWTTokenSigningKeyInfo;
	}
}
