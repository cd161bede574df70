package com.solvavo.middleware.utilities;

import com.google.gson.JsonObject;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.monitoring.MonitoringUtils;

import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public final class CustomCodeUtils {
    
    private static final Logger LOGGER = Logger.getLogger(CustomCodeUtils.class);
   
    /**
     * opstatus value written into the response payload when the post processor fails.
     */
    private static final int RESPONSE_PROCESSOR_EXECUTION_FAILED = 16001;

    private CustomCodeUtils() {
        
    }
    
    /**
     * Utility method to execute post processor 
     * @param fabricRequestManager fabric Request Instance 
     * @param fabricResponseManager fabric Response Instance
     * @param postProcessorInstance custom code post processor instance
     */
    public static void executePostProcessor(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager, ObjectServicePostProcessor postProcessorInstance) {
        if(postProcessorInstance != null) {
            try {
                LOGGER.debug("Executing configured post processor.");
                postProcessorInstance.execute(fabricRequestManager, fabricResponseManager);
            } catch (Throwable e) {
                String errMsg = String.format("Execution of response processor [%s] failed with error.", postProcessorInstance.getClass().getName());
                LOGGER.error(errMsg, e);
                JsonObject errorJson = new JsonObject();
                errorJson.addProperty("errmsg", errMsg);
                errorJson.addProperty("opstatus", RESPONSE_PROCESSOR_EXECUTION_FAILED);
                // Replaces the whole response payload with just errmsg and opstatus.
                fabricResponseManager.getPayloadHandler().updatePayloadAsJson(errorJson);
            }
        }
    }
    
    /**
     * Utility method to execute the configured post processors in queue order, timed together as
     * the object service post processor step of the request. A null or empty queue does nothing.
     * @param request http request holding the metrics of the call
     * @param fabricRequestManager fabric Request Instance 
     * @param fabricResponseManager fabric Response Instance
     * @param postProcessors custom code post processor instances
     * @throws Exception when the metrics timer fails to close
     */
    public static void executePostProcessor(HttpServletRequest request, FabricRequestManager fabricRequestManager,
            FabricResponseManager fabricResponseManager, Queue<ObjectServicePostProcessor> postProcessors) throws Exception {
        if (postProcessors == null || postProcessors.isEmpty()) {
            return;
        }
        try (AutoCloseable timer = MonitoringUtils.createMetricsTimerFromHttpRequest(request,
                PrePostProcessorInfo.OBJECT_SERVICE_POST_PROCESSOR.getTimerCategory(),
                PrePostProcessorInfo.OBJECT_SERVICE_POST_PROCESSOR.getMetricsTimerName())) {
            for (ObjectServicePostProcessor postProcessorInstance : postProcessors) {
                executePostProcessor(fabricRequestManager, fabricResponseManager, postProcessorInstance);
            }
        }
    }
        
}
