package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.exceptions.ConnectorException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * This class consists of utility template handling functions.
 * 
 */
public class TemplateUtils {

	private static final Logger logger = Logger
			.getLogger(TemplateUtils.class);
	/**
	 * Read once at class load, so a log level changed at runtime does not toggle this class's
	 * debug output.
	 */
	private static final boolean IS_DEBUG = logger.isDebugEnabled();

	/**
	 * The function substitutes the values in the Template
	 * 
	 * @param templateName
	 *            the logical name of the template
	 * @param template
	 *            the template string
	 * @param templateParam
	 *            the identifier to identify the template
	 * @param context
	 *            the map containing the template parameter values
	 * 
	 * @return String Filled Template
	 * @throws ConnectorException
	 */
	public static String substituteTemplate(String templateName,
			String template, String templateParam,
			Map<String, Object> context) throws ConnectorException {

		// Velocity
		VelocityContext evalContext = new VelocityContext();
		// Remove the loop over a dataset from the template if the dataset
		// has no records
		for (String key : context.keySet()) {
			Object obj = context.get(key);
			if (obj instanceof Dataset) {
				Dataset dataSet = (Dataset) obj;
				if (dataSet.getRecords().isEmpty()) {
					// Loops over an empty dataset are removed before evaluation, so the template
					// never iterates over a dataset with no records.
					template = removeDatasetfromTemplate(template,
							dataSet.getId());
				}
			}
			evalContext.put(key, obj);
		}
		try {
			Properties props = new Properties();
			props.put("runtime.log.logsystem.class",
					"org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
			props.put("runtime.log.logsystem.log4j.category", "velocity");
			props.put("runtime.log.logsystem.log4j.logger", "velocity");
			props.put("directive.set.null.allowed", "true");
			// Velocity is re-initialised with the same properties on every call.
			Velocity.init(props);
			StringWriter writer = new StringWriter();
			StringReader reader = new StringReader(template);
			Velocity.evaluate(evalContext, writer, templateParam, reader);
			String tvaluer = writer.getBuffer().toString();
			if (IS_DEBUG) {
				String debugValue = tvaluer;
				CharSequence charSequence = null;
				if (MiddlewareValidationListener.getKeyList() != null) {
					Iterator<String> itr = MiddlewareValidationListener
							.getKeyList().iterator();
					while (itr.hasNext()) {
						String token = itr.next();
						if (token != null && token.trim().length() > 0
								&& context.get(token) != null) {
							// Assumes every listed key whose context value is non-null holds a
							// CharSequence; any other type throws ClassCastException, which
							// surfaces as error 9105.
							charSequence = (CharSequence) context.get(token);
							// Masks the listed parameter values in the debug output only; the
							// returned text keeps them.
							debugValue = debugValue.replace(charSequence,
									"*****");
						}
					}
				}
				logger.debug("Template Param: " + templateName + " Value  "
						+ debugValue);
			}
			return tvaluer;
		} catch (IOException ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			logger.error("Error reading the message template:" + templateName);
			throw new ConnectorException("plainxmlserviceConnector",
					"9104", "Error reading the message template.", ex);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(
					"unable to fill the template in template param "
							+ templateName, ex);
			throw new ConnectorException("webserviceConnector",
					"9105", "unable to fill the message template.", ex);
		}
	}

	private static String removeDatasetfromTemplate(String template,
			String datasetId) {
		if (IS_DEBUG) {
			logger.debug(datasetId
					+ " DataSet records are empty, removing " + datasetId
					+ " from template String");
		}
		// The non-greedy ".*?" stops at the first "#end", so a nested #foreach inside the loop
		// leaves its outer "#end" behind. Without DOTALL, "." does not cross line breaks, so a
		// loop spanning several lines is not removed. The dataset id is inserted unquoted, so
		// regex characters in it change the pattern.
		String regex = "#foreach\\s*\\$" + datasetId + ".*?#end";
		template = template.replaceAll(regex, "");
		logger.debug("Template after removing the regEx " + template);
		return template;
	}

	/**
	 * The function substitutes the values in the Endpoint URL Template
	 * 
	 * @param requestEncoding
	 *            the request encoding
	 * @param endpointUrl
	 *            the endpoint URL
	 * @param inputMap
	 *            the input parameters
	 * 
	 * @return String Filled Template
	 * @throws ConnectorException
	 */
	public static String substituteEndpointUrl(String requestEncoding,
			String endpointUrl, Map<String, Object> inputMap)
			throws ConnectorException {

		String mEndPointUrl = null;

		String ENCODING_UTF8 = "UTF-8";
		String PLUS = "\\+";
		String PERCENTILE_TWENTY = "%20";
		String EQUAL = "\\=";
		String AMPSAND = "\\&";

		try {

			Map<String, Object> outputMap = new HashMap<String, Object>();

			String key = null;
			String value = null;
			String actualValue = "";
			Object initVal = null;

			for (Map.Entry<String, Object> set : inputMap.entrySet()) {
				actualValue = "";
				key = set.getKey();
				initVal = set.getValue();

				if (initVal != null && initVal instanceof String) {
					value = (String) initVal;

					String[] paramSplit = value.split(AMPSAND);

					for (String par : paramSplit) {
						String[] valSplit = par.split(EQUAL);

						if (valSplit != null && valSplit.length == 2) {
							// Names are encoded with requestEncoding but values always with UTF-8.
							actualValue += URLEncoder.encode(valSplit[0],
									requestEncoding)
									+ "="
									+ URLEncoder.encode(valSplit[1],
											ENCODING_UTF8);

							actualValue += "&";
						} else {
							// Any piece without exactly one '=' (e.g. "a" or "a=b=c") discards the
							// pieces already encoded and falls back to the raw value; later
							// well-formed pieces then append onto that raw value.
							actualValue = value;
						}
					}

					// strip last &
					if (actualValue.endsWith("&")) {
						actualValue = actualValue.substring(0,
								actualValue.length() - 1);
					}

					outputMap.put(key, actualValue);
				} else {
					actualValue = "";
					outputMap.put(key, actualValue);
				}
			}

			// Replace the parameters in the endpoint url
			StringBuffer UrlP = substituteTokens(endpointUrl, outputMap);

			// Final URL
			mEndPointUrl = UrlP.toString();
			// URLEncoder encodes spaces as '+'; this turns every '+' in the whole URL, including
			// ones from the template itself, into "%20".
			mEndPointUrl = mEndPointUrl.replaceAll(PLUS, PERCENTILE_TWENTY);

			return mEndPointUrl;

		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(
					"unable to fill the endpointUrl in input param "
							+ endpointUrl, ex);
			throw new ConnectorException("webserviceConnector",
					"9105", "unable to build endpoint url.", ex);
		}
	}

	/**
	 * Substitute tokens value in an input.
	 * 
	 * @param url
	 *            input string with the tokens
	 * @param map
	 *            a map consisting of token name as the key and value as the
	 *            value of the map.
	 * @return the substituted string with token values substituted.
	 */
	public static StringBuffer substituteTokens(String url,
			Map<String, Object> map) {
		StringBuffer sBuffer = new StringBuffer();
		// form token string..
		for (int cIdx = 0; cIdx < url.length();) {
			char ch = url.charAt(cIdx);
			if (ch == '$') {
				StringBuffer nameBuf = new StringBuffer();
				for (cIdx++; cIdx < url.length(); cIdx++) {
					ch = url.charAt(cIdx);
					// process only numbers, letters and '_' character
					if ((ch != '_')
							&& (Character.isLetterOrDigit(ch) == false)) {
						break;
					}
					nameBuf.append(ch);
				}

				// A lone '$' (nameBuf empty) is dropped from the output, and the character after
				// it is not consumed here; the outer loop appends it on the next pass.
				if (nameBuf.length() > 0) {
					// Values must be Strings; any other type in the map throws ClassCastException.
					String value = (String) map.get(nameBuf.toString());
					if (value != null) {
						sBuffer.append(value);
					} else {
						// Unknown tokens are written back unchanged, e.g. "$foo" stays "$foo" when
						// the map has no "foo" key, so later substitution can still fill it.
						sBuffer.append("$" + nameBuf);
					}
				}

			} else {
				sBuffer.append(ch);
				cIdx++;
			}
		}
		return sBuffer;
	}

}
