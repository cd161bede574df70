package com.solvavo.middleware.diagnosis;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.wellato.mobilefabric.diagnosis.DiagInputDTO;
import com.wellato.mobilefabric.diagnosis.DiagOutputDTO;
import com.wellato.mobilefabric.diagnosis.DiagParameterDTO;
import com.wellato.mobilefabric.diagnosis.DiagParameterErrorDTO;
import com.wellato.mobilefabric.diagnosis.DiagParameterMetadataDTO;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.feature.supplier.MiddlewareFeatureFunctionSupplier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;

/**
 * Utility class which provides methods to be used for Diagnosis
 */
public final class DiagnosisUtil {
	
	/**
	 * Utility holding DTO building, JSON conversion and depth recalibration for diagnosis.
	 */
	private static final Logger LOGGER = DiagnosisLogger.getInstance();

	/**
	 * Utility method which construct the DiagParameterDTO object
	 * @param featureParam FeatureParam for which DiagParameterDTO is constructed
	 * @param value value for which DiagParameterDTO is constructed
	 * @param param DiagParameterDTO to be constructed
	 * @param featureName name of the feature to which the featureParam belong
	 * @param context of the parameter
	 */
	public static void contructParamObject(final FeatureParam featureParam, final Object value, final DiagParameterDTO param, final String featureName, final Map<String, String> context) {
		Object newValue = value;
		if(value == null) {
			newValue = "";
		}
		if(newValue instanceof String) {
			contructParamObject(featureParam, (String)newValue, param, featureName, context);
		} else if(newValue instanceof Exception) {
			// A thrown-and-returned Exception is recorded as an error entry with an empty value.
			contructParamObject(featureParam, "", param, featureName, (Exception)newValue, context);
		}
	}

	/**
	 * Utility method which execute each FeatureParam at provided depth and
	 * provide the result a list of DiagParameterDTO
	 * @param parameters list of parameters which need to get executed/probed
	 * @param featureName name of the feature
	 * @param depth at which the parameters has to be executed/probed
	 * @param context of the parameters
	 * @return list of DiagParameterDTO
	 */
	public static List<DiagParameterDTO> probeDataForFeature(final List<FeatureParam> parameters,
			final String featureName, final int depth, final Map<String, String> context) {
		// Only parameters whose current depth equals the requested depth are probed; others are
		// skipped, so an unmatched depth gives an empty list.
		final List<DiagParameterDTO> featureParameters = new ArrayList<>();
		for (FeatureParam param : parameters) {
			if (param.getParamDepth() == depth) {
				LOGGER.D().debugLog(Logger.T, "Probing the param:{} at depth:{}", param.getParamName(), depth);
				final DiagParameterDTO outputParam = new DiagParameterDTO();
				// The supplier runs here; suppliers report failures by returning an Exception
				// rather than throwing it.
				Object value = param.getParamSupplier().get();
				contructParamObject(param, value, outputParam, featureName, context);
				featureParameters.add(outputParam);
			}
		}
		return featureParameters;
	}

	/**
	 * Parse the JSON string into the DiagInputDTO object
	 * @param json String which needs to be parsed
	 * @return DiagInputDTO
	 * @throws ParseException if the input string is invalid
	 */
	public static DiagInputDTO parseJSONTODiagDTO(String json) throws ParseException {
		// Uses Guava's TypeToken to obtain the Type passed to Gson.
		Type type = new TypeToken<DiagInputDTO>() {
		}.getType();
		// Gson returns null for an empty payload; a malformed payload throws Gson's
		// JsonSyntaxException, not the declared ParseException.
		return new Gson().fromJson(json, type);

	}
	
	/**
	 * Provide the JSON string for the DiagOutputDTO object
	 * provided as an input
	 * @param outputDTO DiagOutputDTO object which need to be converted into a string
	 * @return String representation of the DiagOutputDTO
	 */
	public static String parseDiagDTOToJson(DiagOutputDTO outputDTO) {
		Type type = new TypeToken<DiagOutputDTO>() {
		}.getType();
		return new Gson().toJson(outputDTO, type);
	}
	
	/**
	 * Perform recalibration of the depth/complexity for the provided input parameters.
	 * @param feature name of the feature to consider for recalibration
	 * @param inputParams input parameters need to be considered for recalibration
	 */
	public static void performRecalibration(final String feature, final Map<String, String> inputParams) {

		// Unknown features give null and are silently skipped.
		MiddlewareFeatureFunctionSupplier executor = MiddlewareDiagnosisFeatureRegistry.getMiddlewareFeatureFunction(feature);
		if(Objects.nonNull(executor)) {
			// Criteria are applied in list order, so a later criterion changing the same parameter
			// wins.
			final List<DiagnosisRecalibrationCriteria> criteria = executor.getCriteraForRecalibration();
			
			//Consider each criteria of recalibration and perform necessary modification
			for (DiagnosisRecalibrationCriteria criterion : criteria) {
				final String paramToConsider = criterion.getParamToConsider();
				final String paramValue = criterion.getParamValue();
				final int newDepth = criterion.getNewDepth();
				// A criterion applies only when the request carries the key and its value equals
				// paramValue exactly.
				if (inputParams.containsKey(paramToConsider)) {
					final String value = inputParams.get(paramToConsider);
					if (StringUtils.equals(paramValue, value)) {
						for (int i = 0; i < executor.getParameters().size(); i++) {
							if (executor.getParameters().get(i).getParamName().equals(criterion.getParamToChange())) {
								// Mutates the shared registry parameter, so the change stays for
								// later requests until reconstructParams resets it.
								executor.getParameters().get(i).setParamDepth(newDepth);
							}
						}
					}
				}
			}
		}
	}

	private static void contructParamObject(final FeatureParam featureParam, final String value, final DiagParameterDTO param, final String featureName, final Map<String, String> context) {
		param.setFeatureName(featureName);
		// Fixed module name; MiddlewareDiagnosisFunctionSupplier only serves the "integration"
		// module.
		param.setModuleName("integration");
		param.setParameterName(featureParam.getParamName());
		param.setParameterType(featureParam.getParamType());
		final DiagParameterMetadataDTO metadata = new DiagParameterMetadataDTO();
		// The request context map is attached as given, not copied.
		metadata.setParamMetadata(context);
		param.setParameterMetadata(metadata);
		param.setParameterValue(value);
	}
	
	/**
	 * Fills the normal fields first, then attaches the exception message as the error description.
	 */
	private static void contructParamObject(final FeatureParam featureParam, final String value, final DiagParameterDTO param, final String featureName, final Exception e, final Map<String, String> context) {
		contructParamObject(featureParam, value, param, featureName, context);
		final DiagParameterErrorDTO error = new DiagParameterErrorDTO();
		error.setFeatureName(featureName);
		error.setModuleName("integration");
		error.setParameterErrorDescription(e.getMessage());
		param.setParameterError(error);
	}

	/**
	 * Constructor 
	 */
	private DiagnosisUtil() {
		
	}
}
