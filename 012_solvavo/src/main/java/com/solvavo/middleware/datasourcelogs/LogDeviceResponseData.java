package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

/**
 * Log the device response data.
 * <p>
 * Format : opstatus, payload and responseSize entries of a map message
 *
 */
public class LogDeviceResponseData {

    private static final Logger LOGGER = LogManager.getLogger(LogDeviceResponseData.class);

    /**
     * Writes the map message to the trace log
     * 
     * @param mapMessage
     *            the entries to log
     */
    public static void log(Map<String, String> mapMessage) {
        // The debug check skips building the MapMessage when the level is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new MapMessage(mapMessage));
        }
    }

    /**
     * Builds the map message from the device response data and logs it into trace logs
     * 
     * @param deviceResponseData
     *            the device response data
     */
    public static void buildAndLog(DeviceResponseData deviceResponseData) {
        if (LOGGER.isDebugEnabled()) {
            Map<String, String> mapMessage = new HashMap<String, String>();
            // Default headers are merged into the bean itself, so it is changed even after logging
            // and repeated calls merge again.
            deviceResponseData.getHeaders().putAll(MiddlewareUtils.getDefaltHeaders());
            String opstatus = getOpstatusFromDeviceResponseData(deviceResponseData);
            if (null != opstatus) {
                mapMessage.put("opstatus", opstatus);
            }
            // responseSize is the character length of the whole serialized bean, headers included,
            // not only the body.
            String response = new Gson().toJson(deviceResponseData);
            mapMessage.put("payload", response);
            mapMessage.put("responseSize", Integer.toString(response.length()));
            log(mapMessage);
        }
    }

    /**
     * To get the opstatus value from the response object.
     * <p>
     * opstatus is available under two cases
     * <ul>
     * <li>Update BusinessEvent response</li>
     * <li>Update DataSource response</li>
     * </ul>
     * 
     * @param deviceResponseData
     *            ResponseData Object for a controller
     * @return String opstatus(DataSource response) or Metadata.opstatus(BusinessEvent response)
     */
    public static String getOpstatusFromDeviceResponseData(DeviceResponseData deviceResponseData) {
        String opstatus = null;
        // The body is null when the response could not be parsed as a json object
        if (deviceResponseData.getBody() == null) {
            return opstatus;
        }
        if (deviceResponseData.getBody().has("opstatus")) {
            // Top level opstatus takes priority over Metadata.opstatus when both are present.
            opstatus = deviceResponseData.getBody().get("opstatus").getAsString();
        } else if (deviceResponseData.getBody().has("Metadata")) {
            JsonObject metadata = deviceResponseData.getBody().get("Metadata").getAsJsonObject();
            // A Metadata object without opstatus leaves opstatus null.
            if (metadata.has("opstatus")) {
                opstatus = metadata.get("opstatus").getAsString();
            }
        }
        return opstatus;
    }
}
