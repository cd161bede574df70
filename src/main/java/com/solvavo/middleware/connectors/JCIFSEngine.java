package com.solvavo.middleware.connectors;

import java.lang.reflect.Constructor;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM engine used by CustomNTLMSchemeFactory for NTLM authentication to backends. It delegates
 * the NTLM message handling to HttpClient's own NTLM engine (NTLMv1/v2), which HttpClient keeps
 * package-private and is therefore created reflectively.
 */
public class JCIFSEngine implements NTLMEngine {

    private static final String HTTPCLIENT_NTLM_ENGINE = "org.apache.http.impl.auth.NTLMEngineImpl";

    private final NTLMEngine delegate;

    public JCIFSEngine() {
        try {
            Constructor<?> constructor = Class.forName(HTTPCLIENT_NTLM_ENGINE).getDeclaredConstructor();
            constructor.setAccessible(true);
            this.delegate = (NTLMEngine) constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("The HttpClient NTLM engine is not available", e);
        }
    }

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return delegate.generateType1Msg(domain, workstation);
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation,
            String challenge) throws NTLMEngineException {
        return delegate.generateType3Msg(username, password, domain, workstation, challenge);
    }
}
