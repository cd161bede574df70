package com.solvavo.middleware.utilities;

import com.google.gson.JsonObject;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;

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
        
}
