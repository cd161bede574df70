/*
 * Fills text templates from a map of named values in two ways: full Apache Velocity rendering, and
 * a lighter "$name" token replacement for endpoint URLs whose values are URL-encoded first. The
 * static block sets up the shared Velocity singleton once, at class load, and evaluateTemplate
 * renders against it. substituteTemplate and substituteEndpointUrl turn any failure inside their
 * try blocks into a ConnectorException. substituteEndpointUrl hands the actual replacement to
 * substituteTokens.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;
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
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.NullLogChute;

/**
 * Template utility methods.
 */
public final class TemplateUtils {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private TemplateUtils() {
		
	}
	private static final Logger LOGGER = Logger.getLogger(TemplateUtils.class);
	/**
	 * These are regular expressions for split and replaceAll, hence the escaped characters.
	 */
	private static final String PLUS = "\\+";
    private static final String ENCODED_SPACE = "%20";
    private static final String EQUAL = "\\=";
    private static final String AMPSAND = "\\&";
 
     static{
    	 // Velocity's own log output is discarded and #set may assign null. If init throws, the
    	 // error is only logged and the class still loads.
    	 try{
 			Properties props = new Properties();
 			props.put("runtime.log.logsystem.class", NullLogChute.class.getName());
 			props.put("directive.set.null.allowed","true");
 			Velocity.init(props);
         } catch (Exception e) {
             LOGGER.E().errorLog(Logger.T, "Unable to initialize the velocity engine", e);
         }
     }

    /**
     * templateParam is passed to Velocity as the log tag, and templateName appears only in the
     * debug log. A null context fails before the try block with a NullPointerException rather than
     * a ConnectorException.
     */
    public static String substituteTemplate(String templateName, String template,
            String templateParam, Map<String, Object> context)
            throws ConnectorException {

        // Each map entry becomes a Velocity variable, so a key "amount" is read in the template as
        // $amount.
        VelocityContext velCt = new VelocityContext();
        for (String key : context.keySet()) {
            Object value = context.get(key);
            velCt.put(key, value);
        }

        String tvaluer = null;

        try {
            tvaluer = evaluateTemplate(template, templateParam, velCt);
            if (LOGGER.D().isDebugEnabled()) {
                // mask sensitive values before logging
                String debugValue = tvaluer;
                CharSequence charSequence = null;
                // Each listed key whose context value is non-blank has every literal occurrence of
                // that value in the output replaced; e.g. a value "abc" turns "<p>abc</p>" into
                // "<p>*****</p>". Only the logged copy changes, and tvaluer is returned unmasked.
                // Because this runs inside the try, an error here also becomes
                // CONNECTOR_TEMPLATE_ERROR.
                if (MiddlewareValidationListener.getKeyList() != null) {
                    for (String token : MiddlewareValidationListener.getKeyList()) {
                        if (StringUtils.isNotBlank(token) && context.get(token) != null
                                && StringUtils.isNotBlank(String.valueOf(context.get(token)))) {
                            charSequence = String.valueOf(context.get(token));
                            debugValue = debugValue.replace(charSequence, "*****");
                        }
                    }
                }
                LOGGER.D().debugLog(Logger.T, "Template Param: {} Value {}", templateName,
                        debugValue);
            }
        } catch (IOException ex) {
            // IOException maps to CONNECTOR_TEMPLATE_IO_ERROR; any other exception, including
            // Velocity parse errors, maps to CONNECTOR_TEMPLATE_ERROR below.
            throw new ConnectorException("plainxmlserviceConnector", ex,
                    Opstatus.CONNECTOR_TEMPLATE_IO_ERROR);
        } catch (Exception ex) {
            throw new ConnectorException("plainxmlserviceConnector", ex,
                    Opstatus.CONNECTOR_TEMPLATE_ERROR);
        }

        return tvaluer;
    }
    
    /**
     * Renders against the singleton engine configured in the static block; logTag names the
     * template in Velocity's messages. The boolean result of Velocity.evaluate is ignored, so the
     * return value is whatever was written.
     */
    public static String evaluateTemplate(String template, String logTag, VelocityContext evalContext) throws IOException {
		StringWriter writer = new StringWriter();
		StringReader reader = new StringReader(template);
		Velocity.evaluate(evalContext, writer, logTag, reader);
		return writer.toString();
	}


    /**
     * Substitutes the "$name" tokens of the endpoint url with the URL-encoded input values.
     *
     * @param requestEncoding encoding used for URL-encoding
     * @param endpointUrl endpoint url with tokens
     * @param inputMap token values
     * @return substituted endpoint url
     * @throws ConnectorException if the substitution fails
     */
    public static String substituteEndpointUrl(String requestEncoding, String endpointUrl,
            Map<String, Object> inputMap) throws ConnectorException {
        String mEndPointUrl = null;
        try {

            String actualValue;
            // iterate through input map; non-String values are substituted as empty strings
            Map<String, Object> outputMap = new HashMap<String, Object>();
            // Each String value is treated as a k=v&k=v list and both sides are URL-encoded; e.g.
            // "a b=c" becomes "a+b=c". If any part lacks a "=", the whole raw value is used
            // unencoded.
            for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
                actualValue = "";
                Object initVal = entry.getValue();
                if(initVal instanceof String){
                    String value = (String)initVal;
                    // split drops trailing empty parts, so "a=1&" yields only the pair a=1.
                    for (String param : value.split(AMPSAND)) {
                        // Limit 2 keeps later '=' signs in the value: "k=x=y" gives key "k" and
                        // value "x=y", encoded as "x%3Dy".
                        String[] valSplit = param.split(EQUAL, 2);
                        if (valSplit.length != 2) {
                            // This overwrites pairs already encoded, so "a=1&b" yields the raw
                            // "a=1&b".
                            actualValue = value;
                            break;
                        } else {
                            actualValue += URLEncoder.encode(valSplit[0], requestEncoding)
                                    + "="
                                    + URLEncoder.encode(valSplit[1], requestEncoding);
                            actualValue += "&";
                        }
                    }
                    // Removes the '&' appended after the last pair, and also trailing '&' of a raw
                    // value: "x&" becomes "x".
                    actualValue = StringUtils.stripEnd(actualValue, "&");
                }
                outputMap.put(entry.getKey(), actualValue);
            }
            // Substitute tokens in endpoint url
            mEndPointUrl = substituteTokens(endpointUrl, outputMap).toString();
            // Applies to the whole URL, so a literal '+' in endpointUrl also becomes "%20", not
            // only the spaces encoded by URLEncoder.
            mEndPointUrl = mEndPointUrl.replaceAll(PLUS, ENCODED_SPACE);
        } catch (Exception ex) {
            throw new ConnectorException("plainxmlserviceConnector", ex,
                    Opstatus.CONNECTOR_TEMPLATE_ERROR);
        }

        return mEndPointUrl;
    }
    
    /**
     * Builds a copy of url with each "$name" replaced by its map value; e.g. "/u/$user_id/x" with
     * user_id="42" gives "/u/42/x". Values are cast to String, so a non-String value throws
     * ClassCastException.
     */
    public static StringBuilder substituteTokens(String url, Map<String,Object> map){
        char c; 
        char ch;
        char dollar = '$';
        StringBuilder sBuffer = new StringBuilder();
        int cIdx = 0;
        while( cIdx < url.length() ){
            c = url.charAt(cIdx++);
            if( c == dollar ){
                StringBuilder nameBuf = new StringBuilder();
                // The name is the longest run of letters, digits and underscores, so "$idx" looks
                // up "idx", not "id".
                while( cIdx < url.length() ){
                    ch = url.charAt(cIdx);
                    if( ch == '_' || Character.isLetterOrDigit(ch)){
                        nameBuf.append(ch);
                    }else{
                        break;
                    }
                    cIdx++;
                }
                if( nameBuf.length() > 0 ){
                    String name = nameBuf.toString();
                    String value = (String)map.get(name);
                    if( value != null ){
                       sBuffer.append(value);
                    }else{
                        // Unknown names stay as literal text, e.g. "$page" when the map has no
                        // "page" entry.
                        sBuffer.append("$"+name);
                    }   
                }
                continue;
            }
            sBuffer.append(c);
        }
        return sBuffer;
    }

}
