/*
 * Gives HttpClient an NTLM authentication scheme backed by a JCIFSEngine, creating a fresh engine
 * and scheme on each call.
 */
package com.solvavo.middleware.connectors;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class CustomNTLMSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }

}
