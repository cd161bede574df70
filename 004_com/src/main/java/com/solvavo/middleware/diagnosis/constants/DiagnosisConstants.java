/*
 * Constants shared across diagnosis: module and project identifiers, the HTTP Authorization header
 * name, and error messages, one of which takes a {} for the name of the probed parameter.
 */
package com.solvavo.middleware.diagnosis.constants;

public final class DiagnosisConstants {

    private DiagnosisConstants() {
    }

    public static final String DIAGNOSIS_MODULE = "integration";
    
    public static final String DIAGNOSIS_PROJECT = "QF";

    public static final String DIAG_AUTH_HEADER = "Authorization";

    public static final String DIAGNOSIS_UNAUTHORIZED_ERROR = "Invalid Authheader or Diag Credentials configured";

    public static final String DIAGNOSIS_XSS_ERROR = "Malicious characters found in the Diagnosis payload";
    
    public static final String DIAGNOSIS_PARAM_PROBE_ERROR = "Error while probing the parameter : {} for Diagnosis";

}
