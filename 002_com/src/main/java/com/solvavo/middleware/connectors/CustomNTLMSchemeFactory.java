package com.solvavo.middleware.connectors;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

/**
 * This class is used to set the JCIFSEngine to be used for the NTLM scheme
 */
public class CustomNTLMSchemeFactory implements AuthSchemeProvider {
	public CustomNTLMSchemeFactory() {
	}

	/**
	 * Each call builds a new NTLMScheme backed by a new JCIFSEngine, so no engine state is shared
	 * between authentications.
	 */
	@Override
	public AuthScheme create(final HttpContext paramHttpContext) {
		NTLMEngine nTLMEngine = new JCIFSEngine();
		return new NTLMScheme(nTLMEngine);
	}
}
