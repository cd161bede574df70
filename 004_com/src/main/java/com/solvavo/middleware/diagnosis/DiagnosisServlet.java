/*
 * Serves diagnosis requests over HTTP. GET is handled exactly as POST. The request body is read in
 * full, screened by a shared XSS validator and parsed from JSON into the engine's input DTO. It is
 * then run through a basic-strategy diagnosis engine after that engine checks the Basic
 * Authorization header, and the output DTO is written back as JSON. The validator is built once
 * when the class loads; if building it fails it stays null and every request is refused. Failures
 * map to distinct statuses: XSS content gives 400, DiagnosisException gives 500, and any other
 * exception gives 401.
 */
package com.solvavo.middleware.diagnosis;

import com.wellato.mobilefabric.diagnosis.DiagEngineFactory;
import com.wellato.mobilefabric.diagnosis.DiagExecutionStrategy;
import com.wellato.mobilefabric.diagnosis.DiagInputDTO;
import com.wellato.mobilefabric.diagnosis.DiagOutputDTO;
import com.wellato.mobilefabric.diagnosis.IDiagEngine;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.common.XSSFilter;
import com.solvavo.middleware.exceptions.XssException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagnosisServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = DiagnosisLogger.getInstance();
	/**
	 * Built once at class load and shared by all requests; holds null if the policy cannot be
	 * loaded, which validateDiagnosisPayload turns into a DiagnosisException on every request.
	 */
	private static final XSSValidator XSS_VALIDATOR = initializeXSSValidator();
	
	/**
	 * Creates a fresh engine per call, bound to this module's function supplier; authentication is
	 * checked before execute, so a rejected header stops the run and its exception reaches
	 * doPost's last catch.
	 */
	public DiagOutputDTO performDiagnosis(DiagInputDTO diagInputDTO, String authHeader) throws Exception {
		IDiagEngine diagEngine = DiagEngineFactory.getEngine(DiagExecutionStrategy.BASIC, new MiddlewareDiagnosisFunctionSupplier());
		diagEngine.validateBasicAuth(authHeader);
		DiagOutputDTO diagOutputDTO = diagEngine.execute(diagInputDTO);
		LOGGER.D().debugLog(Logger.T, "Diagnosis stats:[ corrId:{}, startTime:{}, endTime:{}, totalTime:{} ]", diagOutputDTO.getCorrId(),diagOutputDTO.getStartTime(),diagOutputDTO.getEndTime(),diagOutputDTO.getTotalTime());
		return diagOutputDTO;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String authHeader = request.getHeader("Authorization");
		StringBuilder buffer = new StringBuilder();
		BufferedReader reader = request.getReader();
		String line;
		// Each line gets the platform separator appended, the last one included, so the payload
		// always ends with a separator when the body is non-empty.
		while ((line = reader.readLine()) != null) {
		  buffer.append(line);
		  buffer.append(System.lineSeparator());
		}
		final String payload = buffer.toString();
		try {
		  // The XSS screen runs on the raw text before parsing, so rejected content never reaches
		  // Gson or the engine.
		  validateDiagnosisPayload(payload); //Throws XSSException if payload is invalid
		  DiagInputDTO inputDTO = DiagnosisUtil.parseJSONTODiagDTO(payload);
          DiagOutputDTO outputDTO = performDiagnosis(inputDTO, authHeader);
          String json = DiagnosisUtil.parseDiagDTOToJson(outputDTO);
          response.getWriter().write(json);
          response.setStatus(HttpServletResponse.SC_OK);
		} catch(XssException ex) {
			LOGGER.E().errorLog(Logger.T, "Malicious characters found in the payload", ex);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write("Malicious characters found in the Diagnosis payload");
		} catch(DiagnosisException de) {
			// Reached when the validator failed to load; the exception message becomes the
			// response body.
			LOGGER.E().errorLog(Logger.T, "{}", de);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(de.getMessage());
		}
		catch(Exception e) {
			// Catches everything not handled above, so JSON syntax errors and engine failures also
			// answer 401 with this text.
			LOGGER.E().errorLog(Logger.T, "Unauthorised to access the endpoint, authHeader invalid", e);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write("Invalid Authheader or Diag Credentials configured");
		}
		
	}

	private static void validateDiagnosisPayload(String payload) throws DiagnosisException, XssException{
		// A null validator means initialization at class load failed; the check is not skipped,
		// the request is stopped instead.
		if(Objects.nonNull(XSS_VALIDATOR)) {
			XSS_VALIDATOR.doXSSCheck(payload); //Throws XssException is payload contains any malicious tags
		} else {
			throw new DiagnosisException("xssValidator is null, so stopping diagnosis");
		}
		
	}
	
	private static XSSValidator initializeXSSValidator() {
		XSSValidator xssValidator = null;
		try{
		  // Any exception while loading the policy file or building the validator is logged, and
		  // null is returned.
		  xssValidator = new XSSValidator(XSSFilter.loadAntiSamyFile());
		}catch(Exception e){
             LOGGER.E().errorLog(Logger.T, "Error creating xssValidator", e);
		}
		return xssValidator;
	}
	
	
	

}
