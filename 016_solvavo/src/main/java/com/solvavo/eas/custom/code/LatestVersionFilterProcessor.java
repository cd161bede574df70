/*
 * Post-processes an object-service response by rewriting its "records" array. Records are grouped
 * by app id and channel id, soft-deleted ones are dropped, and each remaining record is indexed
 * under a key that adds its version. When the getAllVersions query parameter parses as true, every
 * kept record is returned. Otherwise each group keeps only its record with the last version under
 * VersionComparator ordering. execute reads the payload, filters it in place and writes it back.
 */
package com.solvavo.eas.custom.code;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class LatestVersionFilterProcessor implements ObjectServicePostProcessor {
	/**
	 * Joins ids and version into map keys, e.g. app "A", channel "C" and version "1.2" give group
	 * key "A$#C" and record key "A$#C$#1.2".
	 */
	private static final String SEPARATOR = "$#";
	private static final String EAS_VERSION = "System_AppVersion";
	private static final String EAS_CHANNEL_ID = "System_ChannelId";
	private static final String NATIVE_APP_ID = "System_FabricAppId";
	private static final String MW_RESPONSE_KEY = "records";
	private static final String SOFT_DELETE_KEY = "SoftDeleteFlag";
	private static final String FILTER_TYPE = "getAllVersions";

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {
		String filterType = fabricRequestManager.getQueryParamsHandler().getParameter(FILTER_TYPE);
		JsonElement payloadAsJson = fabricResponseManager.getPayloadHandler().getPayloadAsJson();
		filterRecords(payloadAsJson, filterType);
		fabricResponseManager.getPayloadHandler().updatePayloadAsJson(payloadAsJson);
	}

	/**
	 * Mutates payloadAsJson; "records" is always replaced, so a payload without it gains an empty
	 * array.
	 */
	public void filterRecords(JsonElement payloadAsJson, String filterType) {
		JsonObject response = payloadAsJson.getAsJsonObject();

		Map<String, TreeSet<String>> sortedByVersion = new HashMap<>();
		Map<String, JsonElement> recordsByVersion = new HashMap<>();
		JsonArray flteredRecords = new JsonArray();

		if (response.has(MW_RESPONSE_KEY)) {
			constructSortedByVersionCollection(response, sortedByVersion, recordsByVersion);
		}

		prepareCollectionBasedOnFilterType(filterType, sortedByVersion, recordsByVersion, flteredRecords);

		payloadAsJson.getAsJsonObject().add(MW_RESPONSE_KEY, flteredRecords);
	}

	// Either all records, or only the highest version per app and channel.
	private void prepareCollectionBasedOnFilterType(String filterType, Map<String, TreeSet<String>> sortedByVersion,
			Map<String, JsonElement> recordsByVersion, JsonArray flteredRecords) {
		// Boolean.valueOf is true only for "true" in any case, so a missing parameter (null) keeps
		// only the latest version per group.
		if (Boolean.valueOf(filterType)) {
			// Output order follows HashMap iteration, not the order of the input array.
			recordsByVersion.forEach((k, v) -> flteredRecords.add(recordsByVersion.get(k)));
		} else {
			sortedByVersion.forEach(
					(k, v) -> flteredRecords.add(recordsByVersion.get((k + SEPARATOR) + sortedByVersion.get(k).last())));
		}
	}

	private void constructSortedByVersionCollection(JsonObject response, Map<String, TreeSet<String>> sortedByVersion,
			Map<String, JsonElement> recordsByVersion) {
		JsonArray records = response.get(MW_RESPONSE_KEY).getAsJsonArray();
		records.forEach(item -> {
			// Each record must carry app id, channel id and version; when one is missing, get
			// returns null and getAsString throws NullPointerException.
			String appId = item.getAsJsonObject().get(NATIVE_APP_ID).getAsString();
			String channelId = item.getAsJsonObject().get(EAS_CHANNEL_ID).getAsString();
			String version = item.getAsJsonObject().get(EAS_VERSION).getAsString();
			JsonElement softDeleteFlag = item.getAsJsonObject().get(SOFT_DELETE_KEY);
			// Soft deleted records are skipped.
			if (softDeleteFlag == null || !softDeleteFlag.getAsBoolean()) {
				if (!sortedByVersion.containsKey(appId + SEPARATOR + channelId))
					sortedByVersion.put(appId + SEPARATOR + channelId, new TreeSet<>(new VersionComparator()));

				sortedByVersion.get(appId + SEPARATOR + channelId).add(version);
				recordsByVersion.put(appId + SEPARATOR + channelId + SEPARATOR + version, item);

			}
		});
	}

}
