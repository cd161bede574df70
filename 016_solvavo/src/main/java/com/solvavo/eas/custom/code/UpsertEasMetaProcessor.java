/*
 * Runs before an object-service upsert of an app record and its native channel entries. execute
 * parses the payload into FabricApp, and fetchParentRecord then asks whether an app with the same
 * System_FabricAppId already exists. For each channel in the payload, deleteMetaService then
 * removes the stored channel rows matching app id, channel id and app version. If the parent
 * exists, the operation is switched to update before the chain runs, so the request updates the
 * app and the channel rows it carries are recreated. Lookup and delete failures are logged, not
 * thrown: a failed lookup counts as no parent and a failed delete is skipped.
 */
package com.solvavo.eas.custom.code;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solvavo.eas.custom.code.utils.EasUtils;
import com.solvavo.eas.meta.json.modal.FabricApp;
import com.solvavo.eas.meta.json.modal.NativeAppChannelsInfo;
import com.solvavo.middleware.api.OperationsEnum;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpsertEasMetaProcessor implements ObjectServicePreProcessor {

	private static final Logger LOGGER = LogManager.getLogger(UpsertEasMetaProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
			FabricRequestChain fabricRequestChain) throws Exception {
		JsonElement payloadAsJson = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
		Gson gson = new Gson();
		FabricApp fabricApp = gson.fromJson(payloadAsJson, FabricApp.class);
		// The parent check runs before any deletes, so the deletes never affect whether the
		// request becomes an update.
		boolean isParentPresent = fetchParentRecord(fabricApp.getSystem_FabricAppId(), fabricRequestManager);
		LOGGER.info("Post request recevied for app {} ", fabricApp.getSystem_FabricAppId());
		fabricApp.getNativeAppChannelsInfo().forEach(nativeChannelsInfo -> deleteMetaService(fabricRequestManager, nativeChannelsInfo, fabricApp));
		LOGGER.info("Executing the request for app {}", fabricApp.getSystem_FabricAppId());
		if (isParentPresent) {
			// The update switch must come before fabricRequestChain.execute, since that call
			// carries out the operation.
			fabricRequestManager.getServicesManager().updateOperation(OperationsEnum.update.toString());
		}
		fabricRequestChain.execute();
	}

	/**
	 * Returns true only when the get returns at least one nativeappinfo entry with a non-null
	 * System_FabricAppId. An empty result array throws on get(0), is caught and gives false.
	 */
	private boolean fetchParentRecord(String FabricAppId, FabricRequestManager fabricRequestManager) {
		try {
			ServicesManager servicesManager = fabricRequestManager.getServicesManager();
			Gson gson = new Gson();
			String filter = new StringBuilder().append("System_FabricAppId").append(" eq ").append(FabricAppId).toString();
			String response = EasUtils.invokeDeleteOperationForUpsert(servicesManager, filter,
					servicesManager.getOperationData().getObjectId(), OperationsEnum.get.toString(), null);
			FabricApp fabricApp = gson.fromJson(new JsonParser().parse(response).getAsJsonObject()
					.getAsJsonArray("nativeappinfo").get(0).getAsJsonObject().toString(), FabricApp.class);
			if (fabricApp.getSystem_FabricAppId() == null) {
				return false;
			} else {
				LOGGER.debug("Get response for nativeappinfo with appId {}", FabricAppId);
				return true;
			}
		} catch (Exception e) {
			LOGGER.error("exception occured while getting appinfo with appId {}", FabricAppId, e);
			return false;
		}
	}

	private void deleteMetaService(FabricRequestManager fabricRequestManager,
			NativeAppChannelsInfo nativeChannelsInfo, FabricApp fabricApp) {
		LOGGER.debug("Checking and deleting the existing channels for app {} and for channel {}", fabricApp.getSystem_FabricAppId(), nativeChannelsInfo.getRelativepath());
		try {
			ServicesManager servicesManager = fabricRequestManager.getServicesManager();
			// Example: app "A1", channel "C2", version "1.0" gives "System_FabricAppId eq A1 and
			// System_ChannelId eq C2 and System_AppVersion eq 1.0".
			String filter = new StringBuilder().append("System_FabricAppId").append(" eq ")
					.append(filterValue(fabricApp.getSystem_FabricAppId())).append(" and ").append("System_ChannelId").append(" eq ")
					.append(filterValue(nativeChannelsInfo.getSystemChannelId())).append(" and ").append("System_AppVersion").append(" eq ")
					.append(filterValue(nativeChannelsInfo.getSystemAppVersion())).toString();
			Map<String, Object> properties = new HashMap<>();
			// The app id is also sent as a property of the delete call.
			properties.put("System_FabricAppId", fabricApp.getSystem_FabricAppId());
			String response = EasUtils.invokeDeleteOperationForUpsert(servicesManager, filter, "nativeappchannelsinfo",
					"delete", properties);
			LOGGER.debug("Delete response {} for appGuid {} and for channel {}", response,
					fabricApp.getSystem_FabricAppId(), nativeChannelsInfo.getRelativepath());
		} catch (Exception e) {
			LOGGER.error("exception occured while deleting for appGuid {} and for channel {}",
					fabricApp.getSystem_FabricAppId(), nativeChannelsInfo.getRelativepath(), e);
		}

	}

	/**
	 * Accepts only text with no whitespace, parentheses or apostrophes, so a value such as "a b"
	 * or "x'y" throws and cannot add terms to the filter. A null value becomes "null" and passes.
	 */
	private static String filterValue(Object value) {
		String text = String.valueOf(value);
		if (!text.matches("[^\\s()']*")) {
			throw new IllegalArgumentException("Invalid filter value");
		}
		return text;
	}

}
