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
 * Common utility class for templates. It provides the following functionality:
 * <ol>
 * <li>Constructs endpoint url from received request</li>
 * <li>Template substitution using velocity.</li>
 * </ol>
 * 
 */
public final class TemplateUtils {

    private static final Logger LOGGER = Logger.getLogger(TemplateUtils.class);

    private TemplateUtils() {
    }

    /**
     * substitute values from context into the template and returns result as a string.
     * 
     * @param templateName
     *            the name of the template to be processed.
     * @param template
     *            the actual template or the content to be processed.
     * @param templateParam
     *            template param from the operation element, used as the velocity log tag.
     * @param context
     *            the context to substitute values.
     * @return the filled string template.
     * @throws ConnectorException
     *             exception which occurs while substituting values to template
     * @see Dataset
     */
    public static String substituteTemplate(String templateName, String template, String templateParam,
            Map<String, Object> context) throws ConnectorException {

        VelocityContext evalContext = new VelocityContext();

        // Empty datasets are stripped from the template before evaluation, so their foreach blocks
        // produce no output.
        for (String key : context.keySet()) {
            Object obj = context.get(key);
            if (obj instanceof Dataset) {
                Dataset dataSet = (Dataset) obj;
                /*
                 * If dataset has no records, remove the dataset from the template by using a regular expression
                 */

                if (dataSet.getRecords().isEmpty()) {
                    template = removeDatasetfromTemplate(template, dataSet.getId());
                }
            }
            // Every value goes into the context, empty datasets included.
            evalContext.put(key, obj);
        }

        try {

            Properties props = new Properties();
            props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");

            props.put("runtime.log.logsystem.log4j.category", "velocity");
            props.put("runtime.log.logsystem.log4j.logger", "velocity");

            // Allows #set to assign null instead of keeping the old value.
            props.put("directive.set.null.allowed", "true");

            // Velocity is initialized on every call with the same properties.
            Velocity.init(props);

            StringWriter writer = new StringWriter();
            StringReader reader = new StringReader(template);

            // templateParam is the log tag Velocity uses when it reports evaluation errors.
            Velocity.evaluate(evalContext, writer, templateParam, reader);

            String tvaluer = writer.getBuffer().toString();
            if (LOGGER.isDebugEnabled()) {
                String debugValue = tvaluer;

                // Mask sensitive values before logging
                CharSequence charSequence = null;
                // Every sensitive key whose context value is a CharSequence has that value
                // replaced with ***** in the debug copy only; the returned string is unchanged.
                if (MiddlewareValidationListener.getKeyList() != null) {
                    Iterator<String> itr = MiddlewareValidationListener.getKeyList().iterator();
                    while (itr.hasNext()) {
                        String token = itr.next();
                        if (token != null && token.trim().length() > 0
                                && context.get(token) instanceof CharSequence) {
                            charSequence = (CharSequence) context.get(token);
                            debugValue = debugValue.replace(charSequence, "*****");
                        }
                    }
                }
                LOGGER.debug("Template Param: " + templateName + " Value  " + debugValue);

            }

            return tvaluer;
        } catch (IOException ex) {
            // The trace is masked before logging so sensitive data in the message is not written
            // out.
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            LOGGER.error("Error reading the message template:" + templateName, ex);
            throw new ConnectorException("plainxmlserviceConnector", "9104",
                    "Error reading the message template.", ex);
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace("unable to fill the template in template param " + templateName, ex);
            LOGGER.error("Error reading the message template:" + templateName, ex);
            throw new ConnectorException("webserviceConnector", "9105",
                    "unable to fill the message template.", ex);
        }
    }

    /**
     * it removes all the foreach blocks over the dataset in the same template
     * 
     * @param template
     *            the template content
     * @param datasetId
     *            id of the dataset to remove
     * @return the template without the dataset's foreach blocks
     */
    private static String removeDatasetfromTemplate(String template, String datasetId) {

        LOGGER.debug(datasetId + " DataSet records are empty, removing " + datasetId + " from template String");
        // The dataset id is not quoted, so regex characters in it change the pattern. Without
        // DOTALL, ".*?" stops at line breaks, so only single-line foreach blocks are removed, up
        // to the first #end, which can belong to a nested block.
        String regex = "#foreach\\s*\\$" + datasetId + ".*?#end";
        template = template.replaceAll(regex, "");
        LOGGER.debug("Template after removing the regEx " + template);
        return template;
    }

    /**
     * Builds the endpoint url by substituting url encoded input values for the url tokens.
     * 
     * @param requestEncoding
     *            encoding used to url encode the values
     * @param endpointUrl
     *            endpoint url containing $ tokens
     * @param inputMap
     *            input values
     * @return the endpoint url with the tokens substituted
     * @throws ConnectorException
     *             if the url can not be built
     */
    public static String substituteEndpointUrl(String requestEncoding, String endpointUrl,
            Map<String, Object> inputMap) throws ConnectorException {
        String mEndPointUrl = null;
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
                // Only String values are encoded; any other or null value becomes an empty string,
                // so its token is replaced by nothing.
                if (initVal != null && initVal instanceof String) {
                    value = (String) initVal;
                    // Each name=value pair is encoded separately. For example "a b=c&d=e" becomes
                    // "a+b=c&d=e", and later "a%20b=c&d=e".
                    String[] paramSplit = value.split(AMPSAND);
                    for (String par : paramSplit) {
                        String[] valSplit = par.split(EQUAL, 2);
                        if (valSplit != null && valSplit.length == 2) {
                            actualValue = actualValue + URLEncoder.encode(valSplit[0], requestEncoding);
                            actualValue = actualValue + "=";
                            actualValue = actualValue + URLEncoder.encode(valSplit[1], requestEncoding);
                            actualValue = actualValue + "&";
                        } else {
                            // One part without a "=" makes the whole original value be
                            // used unencoded, and no later pairs are added after it.
                            actualValue = value;
                            break;
                        }
                    }
                    if (actualValue.endsWith("&")) {
                        // Drops the trailing separator added after the last pair.
                        actualValue = actualValue.substring(0, actualValue.length() - 1);
                    }
                    outputMap.put(key, actualValue);
                } else {
                    actualValue = "";
                    outputMap.put(key, actualValue);
                }
            }
            StringBuffer UrlP = substituteTokens(endpointUrl, outputMap);

            mEndPointUrl = UrlP.toString();

            // URLEncoder writes spaces as "+"; every "+" in the finished url, including any in the
            // template, is turned into %20.
            mEndPointUrl = mEndPointUrl.replaceAll(PLUS, PERCENTILE_TWENTY);
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace("unable to fill the endpointUrl in input param " + endpointUrl, ex);

            throw new ConnectorException("webserviceConnector", "9105", "unable to build endpoint url.", ex);
        }

        return mEndPointUrl;
    }

    /**
     * Replaces $name tokens in the url with the values from the map; unknown tokens are kept.
     * 
     * @param url
     *            url containing $ tokens
     * @param map
     *            token values
     * @return the url with the tokens substituted
     */
    public static StringBuffer substituteTokens(String url, Map<String, Object> map) {
        StringBuffer sBuffer = new StringBuffer();
        int cIdx = 0;
        char ch;
        while (cIdx < url.length()) {
            ch = url.charAt(cIdx);
            switch (ch) {
            case '$':
                StringBuffer nameBuf = new StringBuffer();
                // A token name is the longest run of letters, digits and underscores after "$";
                // the character that stops it is handled on the next pass.
                for (cIdx++; cIdx < url.length(); ++cIdx) {
                    ch = url.charAt(cIdx);
                    if (ch == '_' || Character.isLetterOrDigit(ch)) {
                        nameBuf.append(ch);
                    } else {
                        break;
                    }
                }
                // A lone "$" with no name after it is dropped from the output.
                if (nameBuf.length() > 0) {
                    // Values are cast to String, so a map holding another value type throws
                    // ClassCastException here.
                    String value = (String) map.get(nameBuf.toString());
                    if (value != null) {
                        sBuffer.append(value);
                    } else {
                        // Unknown tokens stay in the url as they were.
                        sBuffer.append("$" + nameBuf);
                    }
                }
                break;
            default:
                sBuffer.append(ch);
                ++cIdx;
                break;
            }
        }
        return sBuffer;
    }
    
}
