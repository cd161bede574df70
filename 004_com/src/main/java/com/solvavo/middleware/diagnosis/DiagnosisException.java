/*
 * Checked exception whose message doDiagnosis returns to the client as the error body.
 */
package com.solvavo.middleware.diagnosis;

public class DiagnosisException extends Exception {
	private static final long serialVersionUID = 1L;

	public DiagnosisException(String errorMessage) {
		super(errorMessage);
	}
}
