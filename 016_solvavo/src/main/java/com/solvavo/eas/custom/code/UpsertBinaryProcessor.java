/*
 * Before a binary record is written, deletes any record of the current object whose relative_path
 * and file_name match the payload, then always passes the request down the chain. The delete
 * response is only logged, so the chain runs whether or not anything was deleted.
 */
package com.solvavo.eas.custom.code;

import com.google.gson.JsonObject;
import com.solvavo.eas.custom.code.utils.EasUtils;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpsertBinaryProcessor implements ObjectServicePreProcessor {

	private static final Logger LOGGER = LogManager.getLogger(UpsertBinaryProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
			FabricRequestChain fabricRequestChain) throws Exception {

		JsonObject requestPayload = fabricRequestManager.getPayloadHandler().getPayloadAsJson().getAsJsonObject();
		// Both keys must be present in the payload; otherwise no delete is attempted.
		if(requestPayload.has("relative_path") && requestPayload.has("file_name")) {
			String relativepath = requestPayload.get("relative_path").getAsString();
			String fileName = requestPayload.get("file_name").getAsString();
			LOGGER.debug("Performing delete operation for relative path {} ",relativepath);
			// Each value is quoted after its single quotes are doubled, e.g. O'Neil becomes
			// 'O''Neil', so the value cannot end the literal early.
			String filter = "relative_path" + " eq " + "'" + escapeLiteral(relativepath) + "'" + " and " + "file_name" + " eq " + "'" + escapeLiteral(fileName) + "'";
			String response = EasUtils.invokeDeleteOperationForUpsert(fabricRequestManager.getServicesManager(), filter,
					fabricRequestManager.getServicesManager().getOperationData().getObjectId(), "delete",null);
			LOGGER.debug("Delete response {} for relative path {} ",response,relativepath);
		}
		fabricRequestChain.execute();
	}

	private static String escapeLiteral(String value) {
		// Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

}
