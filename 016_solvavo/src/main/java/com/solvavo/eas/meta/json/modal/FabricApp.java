/*
 * Holds one fabric app record read from JSON by Gson, which fills the private fields from the keys
 * named in the @SerializedName annotations rather than from the accessor names.
 * EasUtils.getBundleId turns a service response into this type and reads the "bundleId" property
 * from the first channel entry.
 */
package com.solvavo.eas.meta.json.modal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FabricApp {

	@SerializedName("System_FabricAppId")
	private String systemFabricAppId;
	
	/**
	 * Stays null when the JSON has no such key, which is why getBundleId checks for null and empty
	 * before calling get(0).
	 */
	@SerializedName("nativeappchannelsinfo")
	private List<NativeAppChannelsInfo> nativeappchannelsinfo;

	public List<NativeAppChannelsInfo> getNativeAppChannelsInfo() {
		return nativeappchannelsinfo;
	}

	public void setNativeAppChannelsInfo(List<NativeAppChannelsInfo> nativeappchannelsinfo) {
		this.nativeappchannelsinfo = nativeappchannelsinfo;
	}

	public String getSystem_FabricAppId() {
		return systemFabricAppId;
	}

	public void setSystem_FabricAppId(String system_FabricAppId) {
		this.systemFabricAppId = system_FabricAppId;
	}

	/**
	 * Parses a sample payload and prints the app id and the first channel id.
	 */
	public static void main(String[] args) {
		// Keys in the sample with no matching field, such as the attachments array, are skipped by
		// Gson; the numeric System_ChannelId 1 is read into the String field as "1".
		JsonElement json = new JsonParser()
				.parse("{\r\n    \"System_FabricAppId\": \"sample-fabric-app-id\",\r\n    \"nativeappchannelsinfo\": [{\r\n      \"System_ChannelId\": 1,\r\n      \"System_ChannelAppDescription\": \"Self Service Android\",\r\n      \"System_FabricAppName\": \"Employee Self Service\",\r\n      \"System_ChannelName\":\"android\",\r\n      \"System_AppVersion\": \"1.0.2\",\r\n      \"channelattachmentsinfo\": [{\r\n        \"System_AttachmentName\": \"SelfService.apk\",\r\n        \"System_AttachmentType\": \"apk\",\r\n        \"System_DownloadLink\":\"34\"\r\n      }, {\r\n        \"System_AttachmentName\": \"icon.png\",\r\n        \"System_AttachmentType\": \"icon\",\r\n        \"System_DownloadLink\":\"35\"\r\n      }, {\r\n        \"System_AttachmentName\": \"ss1.png\",\r\n        \"System_AttachmentType\": \"ss\",\r\n        \"System_DownloadLink\":\"\"\r\n      }]\r\n    }]\r\n  }");
		Gson gson = new Gson();
		FabricApp fromJson = gson.fromJson(json, FabricApp.class);
		System.out.println(fromJson.getSystem_FabricAppId());
		// get(0) works here only because the sample has exactly one channel entry.
		System.out.println(fromJson.getNativeAppChannelsInfo().get(0).getSystemChannelId());
	}
	
}
