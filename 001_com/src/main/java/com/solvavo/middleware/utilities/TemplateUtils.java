/*
 * Fills text templates with Apache Velocity and builds endpoint URLs by replacing $name tokens
 * with URL-encoded parameter values. A static block configures the global Velocity engine once
 * when the class loads, and every evaluation here runs on it. substituteTemplate builds a context
 * from a map, strips loops over empty datasets, renders through evaluateTemplate and wraps
 * failures in ConnectorException. substituteEndpointUrl encodes the map's string values and hands
 * them to substituteTokens.
 */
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.NullLogChute;

public final class TemplateUtils {
    private static final Logger LOGGER = Logger.getLogger(TemplateUtils.class);

    static {
        try {
            Properties props = new Properties();
            // Velocity's own log output is discarded and #set may assign a null result; if init
            // fails the error is only logged and the class still loads.
            props.put("runtime.log.logsystem.class", NullLogChute.class.getName());
            props.put("directive.set.null.allowed", "true");
            Velocity.init(props);
        } catch (Exception e) {
            LOGGER.error("Unable to initialize the velocity engine", e);
        }
    }

   public static String substituteTemplate(String templateName, String template, String templateParam,
                                            Map<String, Object> context) throws ConnectorException {

       VelocityContext evalContext = new VelocityContext();

       // context must not be null. Every entry is put into the template context under its key; an
       // empty dataset additionally has its #foreach blocks cut from the template text first.
       for (String key : context.keySet()) {
           Object obj = context.get(key);
           if (obj instanceof Dataset) {
               Dataset dataSet = (Dataset) obj;
               if (dataSet.getAllRecords().isEmpty()) {
                   template = removeDatasetfromTemplate(template, dataSet.getId());
               }
           }
           evalContext.put(key, obj);
       }
       try
       {
           String tvaluer	= evaluateTemplate(template, templateParam, evalContext);
           // Masking affects only the logged copy: each listed key whose context value is not
           // blank has that value replaced with ***** wherever it appears, while tvaluer is
           // returned unmasked.
           if (LOGGER.isDebugEnabled()) {
               String debugValue = tvaluer;
               CharSequence charSequence = null;
               if (MiddlewareValidationListener.getKeyList() != null) {
                   Iterator<String> itr = MiddlewareValidationListener.getKeyList().iterator();
                   while (itr.hasNext()) {
                       String token = itr.next();
                       if (token != null && token.trim().length() > 0) {
                           if (context.get(token) != null && StringUtils.isNotBlank(String.valueOf(context.get(token)))) {
                               charSequence = (CharSequence) context.get(token);
                               debugValue = debugValue.replace(charSequence, "*****");
                           }
                       }
                   }
               }
               LOGGER.debug("Template Param: " + templateName + " Value  " + debugValue);
           }
           return tvaluer;
       }
       catch(IOException ex){
    	   MiddlewareUtils.maskTrace(ex.getMessage(), ex);
           LOGGER.error("Error reading the message template:"+ templateName, ex);
           throw new ConnectorException("plainxmlserviceConnector", "9104",
                                        "Error reading the message template.", ex);
       }
       catch(Exception ex){
    	   MiddlewareUtils.maskTrace("unable to fill the template in template param " + templateName, ex);
           LOGGER.error("Error reading the message template:" + templateName, ex);
           throw new ConnectorException("webserviceConnector", "9105", "unable to fill the message template.",
                                        ex);
       }
   }
   
   public static String evaluateTemplate(String template, String logTag, VelocityContext evalContext) throws IOException {


       StringWriter writer = new StringWriter();

       StringReader reader = new StringReader( template );
       // logTag is the name Velocity gives this template in its messages; parsing and rendering
       // happen in one call into the in-memory writer.
       Velocity.evaluate(evalContext, writer, logTag,reader);
       return writer.toString();
   }
   
   private static String removeDatasetfromTemplate(String template, String datasetId) {
       LOGGER.debug(datasetId + " DataSet records are empty, removing " + datasetId + " from template String");
       // Lazy match from a #foreach followed, after optional whitespace, by $ and the dataset id,
       // up to the nearest #end; without DOTALL the dot stops at line breaks, so only a loop
       // written on one line matches.
       String regex = "#foreach\\s*\\$" + datasetId + ".*?#end";
       template = template.replaceAll(regex, "");
       LOGGER.debug("Template after removing the regEx " + template);
       return template;
   }
   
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

           // Each string value is read as a query-like list split on & and then =. Example with
           // UTF-8: 'q=a b&n=1' becomes 'q=a+b&n=1' here and 'q=a%20b&n=1' after the final
           // replacement.
           for (Map.Entry<String, Object> set : inputMap.entrySet()) {
               actualValue = "";
               key = set.getKey();
               initVal = set.getValue();

               if (initVal != null && initVal instanceof String) {
                   value = (String)initVal;
                   String paramSplit[] = value.split(AMPSAND);
                   for (String par : paramSplit) {
                       String valSplit[] = par.split(EQUAL);
                       if (valSplit != null && valSplit.length == 2) {
                           actualValue = actualValue + URLEncoder.encode(valSplit[0], requestEncoding) + "=" +
                                       URLEncoder.encode(valSplit[1], requestEncoding);
                           actualValue = actualValue + "&";
                       } else {
                           actualValue = value;
                           break;
                       }
                   }

                   // Removes the '&' appended after the last pair; split drops trailing empty
                   // parts, so 'a=1&' also yields 'a=1'.
                   if (actualValue.endsWith("&")) {
                       actualValue = actualValue.substring(0, actualValue.length() - 1);
                   }
                   outputMap.put(key, actualValue);
               }
               else {
                   // Null and non-string values become an empty string, so their tokens disappear
                   // from the URL instead of staying as $name.
                   actualValue = "";
                   outputMap.put(key, actualValue);
               }
           }
           StringBuffer UrlP = substituteTokens(endpointUrl, outputMap);
           mEndPointUrl = UrlP.toString();
           // URLEncoder writes spaces as '+', which this turns into %20; a literal '+' in the
           // endpoint text is changed too, while an encoded plus is %2B and stays.
           mEndPointUrl = mEndPointUrl.replaceAll(PLUS, PERCENTILE_TWENTY);
           return mEndPointUrl;
       }
       catch (Exception ex) {
           MiddlewareUtils.maskTrace("unable to fill the endpointUrl in input param " + endpointUrl, ex);
           throw new ConnectorException("webserviceConnector", "9105",
                                        "unable to build endpoint url.", ex);
       }
   }
   
   public static StringBuffer substituteTokens(String url, Map<String, Object> map) {
       StringBuffer sBuffer = new StringBuffer();
       int cIdx          = 0;


       while (cIdx < url.length()) {
           char ch = url.charAt(cIdx);

           switch(ch) {
           case '$':
               StringBuffer name = new StringBuffer();
               cIdx++;

               while (cIdx < url.length()) {
                   ch = url.charAt(cIdx);
                   if ((ch == '_') || (Character.isLetterOrDigit(ch)))
                       name.append(ch);
                   else
                       break;

                   cIdx++;
               }
               if (name.length() > 0) {
                   String value    = (String) map.get(name.toString());
                   if ( value != null) {
                       sBuffer.append(value);
                   } else {
                       sBuffer.append("$"+name);
                   }
               }
               break;
           default:
               sBuffer.append(ch);
               cIdx++;
               break;
           }

        }
       return sBuffer;
    }

    private TemplateUtils() {
    }
}
