package com.wellato.mobilefabric.diagnosis;

/**
 * Runs diagnosis requests.
 */
public interface IDiagEngine {

    /**
     * Checks the "Basic" Authorization header against the configured diagnosis credentials.
     *
     * @throws DiagException when the header is missing or wrong, or no credentials are configured
     */
    void validateBasicAuth(String authHeader) throws DiagException;

    /** Runs the modules and features of the request. */
    DiagOutputDTO execute(DiagInputDTO input);
}
