/*
 * Fills text templates from a value map in two ways: Velocity evaluation of a template string, and
 * a hand-written $name substitution for endpoint URLs that first URL-encodes query-style values.
 * The Velocity engine is the library's process-wide singleton, set up once in the static block, so
 * every evaluateTemplate call shares it. Failures in either path are wrapped into
 * ConnectorException with a template opstatus.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.NullLogChute;

public final class TemplateUtils {

	private static final Logger LOGGER = LogManager.getLogger(TemplateUtils.class);

	static {
		// Velocity logging is routed to NullLogChute and #set is allowed to assign null; an init
		// failure is only logged and is not retried later.
		Properties props = new Properties();
        try {
        	props.put("runtime.log.logsystem.class", NullLogChute.class.getName());
        	props.put("directive.set.null.allowed","true");
            Velocity.init(props);
        } catch (Exception e) {
			LOGGER.error("Unable to initialize the velocity engine", e);
		}
	}

	public static String substituteTemplate(String templateName, String template, String templateParam,
			Map<String, Object> context) throws ConnectorException {

		VelocityContext evalContext = new VelocityContext();
		for (String key : context.keySet()) {
			evalContext.put(key, context.get(key));
		}

		try {
			// templateParam is handed to Velocity as the log tag for this evaluation, not as
			// template data.
			String	tvaluer = evaluateTemplate(template, templateParam, evalContext);
			if (LOGGER.isDebugEnabled()) {
				CharSequence charSequence = null;
				String debugValue = tvaluer;
				// Only the logged copy is masked: each non-blank context value whose key is in the
				// listener's key list is replaced by ***** wherever it occurs, while the returned
				// text keeps the real values.
				if (MiddlewareValidationListener.getKeyList() != null) {
					for (String token : MiddlewareValidationListener.getKeyList()) {
						if (StringUtils.isNotBlank(token) && context.get(token) != null 
								&& StringUtils.isNotBlank(String.valueOf(context.get(token)))){
							charSequence = String.valueOf(context.get(token));
							debugValue = debugValue.replace(charSequence, "*****");
						}
					}
				}
				LOGGER.debug("Template Param: {} Value {}", templateName, debugValue);
			}
			return tvaluer;
			} catch (IOException ex) {
			throw new ConnectorException("plainxmlserviceConnector",
					ex, Opstatus.CONNECTOR_TEMPLATE_IO_ERROR);
			} catch (Exception ex) {
				throw new ConnectorException("plainxmlserviceConnector",
						ex, Opstatus.CONNECTOR_TEMPLATE_ERROR);
			}


	}

	public static String evaluateTemplate(String template, String logTag, VelocityContext evalContext) throws IOException {
		StringWriter writer = new StringWriter();
		StringReader reader = new StringReader(template);
		Velocity.evaluate(evalContext, writer, logTag, reader);
		return writer.toString();

	}

	public static String substituteEndpointUrl(String requestEncoding, String endpointUrl, Map<String, Object> inputMap)
			throws ConnectorException {
		String mEndPointUrl = null;

		final String PLUS = "\\+";
		final String  PERCENTILE_TWENTY = "%20";
		final String EQUAL = "\\=";
		final String AMPSAND = "\\&";
		try {
			Map<String, Object> outputMap = new HashMap<String, Object>();
			// Each string value is split on & and then on =. A part that splits into exactly two
			// pieces has both sides URL-encoded and rejoined, e.g. "q=a b" becomes "q=a+b". A part
			// that does not split in two makes the whole raw value the result. Null and non-string
			// values become empty strings.
			for (Map.Entry<String, Object> set : inputMap.entrySet()) {
				String actualValue = "";
				String key = set.getKey();
				Object initVal = set.getValue();
				if (initVal != null && initVal instanceof String) {
					String value = (String) initVal;
					
					String[] paramSplit = value.split(AMPSAND);
					for (String par : paramSplit) {

						String[] valSplit = par.split(EQUAL);
						if (valSplit != null && valSplit.length == 2) {
							actualValue += URLEncoder.encode(valSplit[0], requestEncoding) + "=" + URLEncoder.encode(valSplit[1], requestEncoding);
							actualValue = actualValue + "&";
						} else {
							actualValue = value;
						}
					}
					if (actualValue.endsWith("&"))
						actualValue = actualValue.substring(0, actualValue.length() - 1);

					outputMap.put(key, actualValue);
				} else {
					actualValue = "";
					outputMap.put(key, actualValue);
				}
			}
			StringBuilder UrlP = substituteTokens(endpointUrl, outputMap);
			mEndPointUrl = UrlP.toString();
			// This runs after substitution, so every + in the final URL, whether produced by
			// encoding or present in the template, becomes %20; "q=a+b" ends as "q=a%20b".
			mEndPointUrl = mEndPointUrl.replaceAll(PLUS, PERCENTILE_TWENTY);
			return mEndPointUrl;
		} catch (Exception ex) {
			throw new ConnectorException("plainxmlserviceConnector", ex,
											Opstatus.CONNECTOR_TEMPLATE_ERROR);
		}
	}

	/**
	 * A $ followed by letters, digits or underscores names a token. A known name is replaced by
	 * its map value, and an unknown one is kept as written. A $ with no name characters after it
	 * is dropped. Map values are cast to String. E.g. "/users/$id/x" with id=42 gives
	 * "/users/42/x".
	 */
	public static StringBuilder substituteTokens(String url, Map<String, Object> map) {
		StringBuilder sBuffer = new StringBuilder();
		int cIdx = 0;
		while (cIdx < url.length()) {
			char ch = url.charAt(cIdx);
			switch (ch) {
			case '$': {
				StringBuilder nameBuf = new StringBuilder();
				for (cIdx++; cIdx < url.length(); cIdx++) {
					ch = url.charAt(cIdx);
					if (ch != '_' && !Character.isLetterOrDigit(ch)) {
						break;
					}
					nameBuf.append(ch);
				}
				if (nameBuf.length() > 0) {
					String value = (String) map.get(nameBuf.toString());
					if(value != null) {
						sBuffer.append(value);
					} else {
						sBuffer.append("$"+nameBuf);
					}
				}
				// cIdx already points at the character that ended the name, so the default branch
				// appends it on the next pass.
				break;
			}
			default: {
				sBuffer.append(ch);
				cIdx++;
			}
			}
		}
		return sBuffer;
	}
	
	private TemplateUtils() {
		//Empty private constructor to avoid initialization of this final class.
	}
}
