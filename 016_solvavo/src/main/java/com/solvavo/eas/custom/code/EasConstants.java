/*
 * Shared string constants: client property names, request and record field names, cache record
 * column names, plist tag fragments and a download path template. EasBaseAuthFilterProcessor and
 * IPADownloadServlet read some of them.
 */
package com.solvavo.eas.custom.code;

public interface EasConstants {
	String SECURITY_KEY = "security_key";
	String FILE_NAMESPACE = "file_namespace";

	String COMMON_PLIST_START_CLOSE_TAG = "</string>";
	String COMMON_PLIST_START_TAG = "<string>";

	/**
	 * The %s slot takes one path segment; IPADownloadServlet reads the token between "download/"
	 * and the last slash of such a URL.
	 */
	String EAS_SERVLET_RELATIVE_PATH = "/kony/system/file/download/%s/";

	String RELATIVE_PATH = "relative_path";
	String FABRIC_APPID = "System_FabricAppId";
	String CHANNEL_ID = "System_ChannelId";
	String APP_VERSION = "System_AppVersion";
	String FILE_NAME = "file_name";
	String NATIVE_APP_CHANNELS_INFO = "nativeappchannelsinfo";
	String FILE_ID = "file_id";
	/**
	 * Looked up in the client app properties; its value is parsed with Boolean.valueOf, so
	 * anything but "true" (any case) turns the identity checks off.
	 */
	String APP_STORE_IDENTITY_ENABLED = "KONY_APPSTORE_LOGIN";

	String EAS_META_SERVICE_NAME = "EASMetaServices";
	String CACHE_HANDLER = "cachehandler";

	String CREATED_DATE_TIME = "CreatedDateTime";
	String CACHE_KEY = "cache_key";
	String CACHE_VALUE = "cache_value";
	String CREATED_BY = "CreatedBy";
	String LAST_UPDATED_BY = "LastUpdatedBy";

	/**
	 * A decrypted token is accepted only if it both starts and ends with this same string.
	 */
	String CACHEKEY_PREFIX = "cachekey";
	String CACHEKEY_SUFFIX = "cachekey";
	String CACHEKEY_VERSION = "V1";

	String CHANNEL_ATTACHMENTS_INFO = "channelattachmentsinfo";
	String BUNDLE_ID = "bundleId";

	String SYSTEM_DOWNLOAD_LINK = "System_DownloadLink";
	String SYSTEM_CHANNEL_REFERENCE = "System_ChannelReference";
	String SYSTEM_NATIVE_CHANNELS_INFO_ID = "System_NativeChannelsInfoId";
}
