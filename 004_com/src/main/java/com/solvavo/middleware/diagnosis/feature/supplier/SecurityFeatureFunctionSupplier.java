/*
 * Runs the Security diagnosis feature. Setup reads keystore path, password and certificate aliases
 * from the input map and passes them to SecurityFeatureUtility.loadCerts, using defaults where
 * values are missing or the path is rejected. Execute probes the Security feature's parameters at
 * the requested depth with a context from SecurityFeatureUtility and returns them in an output
 * DTO. Parameter listing, rebuilding and recalibration criteria are all delegated to
 * SecurityFeature.
 */
package com.solvavo.middleware.diagnosis.feature.supplier;

import com.wellato.mobilefabric.diagnosis.DiagException;
import com.wellato.mobilefabric.diagnosis.DiagFeatureInputDTO;
import com.wellato.mobilefabric.diagnosis.DiagFeatureOutputDTO;
import com.wellato.mobilefabric.diagnosis.DiagParameterDTO;
import com.wellato.mobilefabric.diagnosis.DiagStateHolder;
import com.wellato.mobilefabric.diagnosis.IDiagFeatureFunction;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.DiagnosisUtil;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.constants.SecurityFeatureConstants;
import com.solvavo.middleware.diagnosis.feature.SecurityFeature;
import com.solvavo.middleware.diagnosis.feature.utility.SecurityFeatureUtility;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SecurityFeatureFunctionSupplier implements MiddlewareFeatureFunctionSupplier, IDiagFeatureFunction {

	private static final Logger LOGGER = DiagnosisLogger.getInstance();

	@Override
	public DiagFeatureOutputDTO execute(DiagFeatureInputDTO dfi) throws DiagException {
		int depth = dfi.getDepth();

		DiagFeatureOutputDTO dfo = new DiagFeatureOutputDTO();
		// The capture window encloses the context lookup and the parameter probe, so both fall
		// inside it.
		dfo.startCapture();

		LOGGER.D().debugLog(Logger.T, "Executing diagnosis for Security at depth {}", dfi.getDepth());
		Map<String, String> context = SecurityFeatureUtility.getContext();

		List<DiagParameterDTO> featureParameters = DiagnosisUtil.probeDataForFeature(SecurityFeature.getParameters(),
				SecurityFeature.getFeatureName(), depth, context);
		dfo.setOutputParameters(featureParameters);

		dfo.endCapture();
		LOGGER.D().debugLog(Logger.T, "Diagnosis for Security at depth {} is performed", dfi.getDepth());

		return dfo;
	}

	@Override
	public List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
		return SecurityFeature.getCriteraForRecalibration();
	}

	@Override
	public void setupRequiredConditionsForFeatureDiagnosis(DiagStateHolder cachedState,
			Map<String, String> inputParams) {

		String keystorePath = inputParams.get("security_keystore_path");
		String keystorePassword = inputParams.get("security_keystore_password");
		// Short-circuiting means isValidKeyStorePath, and its error log, runs only for a non-blank
		// path; a null, empty or whitespace-only path switches to the default without logging.
		if ((StringUtils.isAllBlank(keystorePath) || Objects.isNull(keystorePath)) || !this.isValidKeyStorePath(keystorePath)) {
			keystorePath = SecurityFeatureConstants.DEFAULT_KEYSTORE_PATH;
		}
		// A null, empty or whitespace-only password falls back to a fixed literal.
		if ((StringUtils.isAllBlank(keystorePassword) || Objects.isNull(keystorePassword)))
			keystorePassword = "changeit";

		String customCertsString = inputParams.get("security_cert_aliases");
		String[] customCerts = null;

		// Aliases are split on commas without trimming, so "a, b" yields "a" and " b"; if the key
		// is absent, null is passed to loadCerts.
		if (Objects.nonNull(customCertsString))
			customCerts = customCertsString.split(",");

		SecurityFeatureUtility.loadCerts(keystorePath, keystorePassword, customCerts);
	}
	
	/**
	 * Intentionally empty; setup keeps nothing in cachedState that would need removing.
	 */
	@Override  
    public void cleanUpDiagState(DiagStateHolder cachedState) {  
  
    }

	@Override
	public void reconstructParams() {
		SecurityFeature.reconstructParams();
	}

	@Override
	public List<FeatureParam> getParameters() {
		return SecurityFeature.getParameters();
	}
	
	/**
	 * A path counts as valid only if, after normalizing, it ends with KEYSTORE_SUB_PATH.
	 * Normalizing first removes "." and ".." parts before the check.
	 */
	private boolean isValidKeyStorePath(String keyStorePath) {
		boolean isValidPath;
		try {
			// Backslashes become forward slashes so separators from either style compare alike.
			String normalizedPath = Paths.get(keyStorePath).normalize().toString().replace('\\', '/');
			String subPath = SecurityFeatureConstants.KEYSTORE_SUB_PATH.replace('\\', '/');
			// Path.endsWith matches whole name elements, not characters; for example, "x/y/../k/s"
			// normalizes to "x/k/s", which ends with "k/s" but not with "/s" read as plain text.
			isValidPath = Paths.get(normalizedPath).endsWith(Paths.get(subPath));
		} catch (InvalidPathException e) {
			// An unparsable path string counts as invalid rather than propagating the exception.
			isValidPath = false;
		}
		if (!isValidPath)
			LOGGER.E().errorLog(Logger.T, "Given keystore path is not valid, using the default path {}", SecurityFeatureConstants.DEFAULT_KEYSTORE_PATH);
		return isValidPath;
	}

}
