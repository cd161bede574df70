/*
 * Turns a download request into install links for mobile builds and stores the data the download
 * endpoint needs in caches for five minutes. For "IOS", executeCore asks getUrl to cache one
 * record each for the ipa and the icon, builds a plist manifest from a bundled template through
 * generatePlist, caches that too and returns a manifest link. For "ANDROID" it caches one record
 * for the apk and returns a direct download link. Each cache key comes from generateCacheKey, and
 * the expiry string from getExpiryDate is embedded in the cached records. Any other type is handed
 * on to the next processor.
 */
package com.solvavo.eas.custom.code;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.solvavo.eas.custom.code.utils.EasUtils;
import com.solvavo.eas.custom.code.utils.EncryptDecryptUtils;
import com.solvavo.middleware.api.ConfigurableParametersHelper;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlistGeneratorProcessor extends EasBaseAuthFilterProcessor {

	/**
	 * Pattern for the expiry string that getExpiryDate embeds as the first field of each cached
	 * record.
	 */
	public static final String EXPIRY_DATE_FORMAT = "dd-MM-yy:HH:mm:SS";
	private static final Logger LOGGER = LogManager.getLogger(PlistGeneratorProcessor.class);
	private static final String COMMON_PLIST_START_TAG = "<string>";
	/**
	 * Pairs with CACHE_EXPIRY_TIME: 5 minutes is 300000 ms, so cache entries and the embedded
	 * expiry string cover the same window.
	 */
	private static final int EXPIRY_TIME_IN_MIN = 5;
	private static final int CACHE_EXPIRY_TIME = 300000;
	/**
	 * Joins the fields of a cached record in getUrl, and a separator is also written after the
	 * last field.
	 */
	private static final String SEPARATOR = "#";

	private static final String ICON_ID = "icon_id";
	private static final String FILE_ID = "file_id";
	private static final String X_KONY_SERVER_URL = "X-Kony-Server-Url";
	/**
	 * These four tags are the literal placeholders in the bundled sample.plist template that
	 * generatePlist replaces.
	 */
	private static final String ICON_REPLACE_STRING = "<iconstring>replace</iconstring>";
	private static final String PLIST_REPLACE_STRING = "<Pliststring>replace</Pliststring>";
	private static final String FILENAME_REPLACE_STRING = "<Filenamestring>replace</Filenamestring>";
	private static final String BUNDLE_ID_REPLACE_STRING = "<BundleIdstring>replace</BundleIdstring>";
	private static final String DOWNLOAD_OPERATION = "queryBinaryattachmententity1121";
	private static final String DOWNLOAD_SERVICE_DEFAULT_NAME = "EASDownloadBinaryService";
	private static final String SYSTEM_EAS_SERVICE_OPERATION_NAMESPACE = "system.eas.service.operation.namespace";
	private static final String SYSTEM_EAS_SERVICE_NAMESPACE = "system.eas.service.namespace";
	
	/**
	 * Query parameter names and the defaults used when the caller leaves them blank.
	 */
	private static final String IPA_FILE_NAME = "ipa_file_name";
	private static final String IPA_DEFAULT_FILE_NAME = "EASBase.ipa";
	private static final String ICON_FILE_NAME = "icon_file_name";
	private static final String ICON_DEFAULT_FILE_NAME = "EASIcon.png";

	/**
	 * Checks required inputs for the requested channel and writes either an error payload, a JSON
	 * link or nothing (when delegating). An error sets the payload and returns without calling the
	 * chain.
	 */
	@Override
	public void executeCore(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
	        FabricRequestChain fabricRequestChain) throws Exception {
		// Get Account id from the identity handler
		String accountId = fabricRequestManager.getServicesManager().getIdentityHandler().getAccountId();
		//Base response
		String baseResponse = "{\"link\":\"itms-services://?action=download-manifest&url=%s\",\"opstatus\":0}";
		// Get Required query param values
		String url = fabricRequestManager.getHeadersHandler().getHeader(X_KONY_SERVER_URL);
		// type is compared case-sensitively, so "ios" or "android" fall through to the chain.
		String channelType = fabricRequestManager.getQueryParamsHandler().getParameter("type");
		String securityKey = fabricRequestManager.getQueryParamsHandler().getParameter("security_key");
		String fileNamespace = fabricRequestManager.getQueryParamsHandler().getParameter("file_namespace");
		String id = fabricRequestManager.getQueryParamsHandler().getParameter(FILE_ID);
		// Computed once per request, so the ipa and icon records carry the same expiry.
		String expiry = getExpiryDate(EXPIRY_TIME_IN_MIN);
		
		if ("IOS".equals(channelType)) {
			String iconId = fabricRequestManager.getQueryParamsHandler().getParameter(ICON_ID);
			String ipaFileName = fabricRequestManager.getQueryParamsHandler().getParameter(IPA_FILE_NAME);
			// isBlank also treats whitespace-only values as missing, so such a value falls back to
			// EASBase.ipa.
			ipaFileName = StringUtils.isBlank(ipaFileName) ? IPA_DEFAULT_FILE_NAME : ipaFileName;
			String iconFileName = fabricRequestManager.getQueryParamsHandler().getParameter(ICON_FILE_NAME);
			iconFileName = StringUtils.isBlank(iconFileName) ? ICON_DEFAULT_FILE_NAME : iconFileName;
			// iconId is not part of this check: a blank iconId makes getUrl return an empty key,
			// giving a link ending in "/download//EASIcon.png".
			if (StringUtils.isEmpty(expiry) || StringUtils.isEmpty(url) || StringUtils.isEmpty(id)
					|| StringUtils.isEmpty(ipaFileName) || StringUtils.isEmpty(iconFileName)) {
				LOGGER.error(
						"One or all of the required properties are empty. id={}, iconId={}, url={}, expiry={}, ipaFileName={}, iconFileName={}",
						id, iconId, url, expiry, ipaFileName, iconFileName);
				fabricResponseManager.getPayloadHandler().updatePayloadAsJson(
						new Gson().toJsonTree("{'errmsg':'required properties are not sent'}"));
				return;
			}
			// Get service name and operation name from configurable params
			ServicesManager servicesManager = fabricRequestManager.getServicesManager();
			ConfigurableParametersHelper helper = servicesManager.getConfigurableParametersHelper();
			String serviceName = helper.getServerProperty(SYSTEM_EAS_SERVICE_NAMESPACE);
			serviceName = (serviceName != null) ? serviceName : DOWNLOAD_SERVICE_DEFAULT_NAME;
			String operationName = helper.getServerProperty(SYSTEM_EAS_SERVICE_OPERATION_NAMESPACE);
			operationName = (operationName != null) ? operationName : DOWNLOAD_OPERATION;

			// generate the cache keys
			StringBuilder pListUrlBuilder = new StringBuilder(COMMON_PLIST_START_TAG);
			// The %s is filled with the cache key from getUrl. The URL always ends in
			// EASAsset.ipa, and ipaFileName only reaches the plist through fileName.
			pListUrlBuilder.append(url).append("/kony/system/file/download/%s/").append("EASAsset.ipa")
					.append("</string>");
			String ipaUrl = String.format(pListUrlBuilder.toString(),
					getUrl(id, expiry, servicesManager, securityKey, fileNamespace, "ios"));
			StringBuilder iconUrlBuilder = new StringBuilder(COMMON_PLIST_START_TAG);
			iconUrlBuilder.append(url).append("/kony/system/file/download/%s/").append("EASIcon.png")
					.append("</string>");
			String iconUrl = String.format(iconUrlBuilder.toString(),
					getUrl(iconId, expiry, servicesManager, securityKey, fileNamespace, "ios"));
			// Every value put into the template is pre-wrapped in <string>…</string>, since the
			// placeholders stand for whole plist elements.
			String fileName = new StringBuilder(COMMON_PLIST_START_TAG).append(ipaFileName).append("</string>")
					.toString();
			// A bundleId sent by the caller wins. Otherwise it is looked up from the meta
			// services, with a fallback built from the account id.
			String bundleId = fabricRequestManager.getQueryParamsHandler().getParameter("bundleId");
			if (StringUtils.isEmpty(bundleId)) {
				bundleId = getBundleIdString(id, servicesManager, accountId, ipaFileName);
			} else {
				bundleId = new StringBuilder(COMMON_PLIST_START_TAG).append(bundleId).append("</string>").toString();
			}
			// generate the plist and the plist download url
			String plistCacheKey = generatePlist(ipaUrl, iconUrl, fileName, bundleId, servicesManager);
			// The manifest link uses the plist's own cache key, passed through EncodeUtils.encode
			// before it goes into the path.
			String serverUrl = new StringBuilder(url).append("/kony/system/file/download/%s/").append("EASPlist.plist")
					.toString();
			serverUrl = String.format(serverUrl, EncodeUtils.encode(plistCacheKey));
			// The server URL is substituted into the download-manifest link template, and the
			// resulting text is parsed back into JSON for the payload.
			fabricResponseManager.getPayloadHandler()
					.updatePayloadAsJson(new JsonParser().parse(String.format(baseResponse, serverUrl)));
		} else if ("ANDROID".equals(channelType)) {
			// Android needs no manifest, so the link is the apk download URL itself.
			baseResponse = "{\"link\":\"%s\",\"opstatus\":0}";
			if (StringUtils.isEmpty(expiry) || StringUtils.isEmpty(url) || StringUtils.isEmpty(id)) {
				LOGGER.error(
						"One or all of the required properties are empty. id={}, url={}, expiry={}",
						id, url, expiry);
				fabricResponseManager.getPayloadHandler().updatePayloadAsJson(
						new Gson().toJsonTree("{'errmsg':'required properties are not sent'}"));
				return;
			}
			ServicesManager servicesManager = fabricRequestManager.getServicesManager();
			String apkCacheKey = getUrl(id, expiry, servicesManager, securityKey, fileNamespace, "android");
			String apkUrl = new StringBuilder(url).append("/kony/system/file/download/%s/").append("sample.apk")
					.toString();
			apkUrl = String.format(apkUrl, apkCacheKey);
			fabricResponseManager.getPayloadHandler()
					.updatePayloadAsJson(new JsonParser().parse(String.format(baseResponse, apkUrl)));
		} else {
			// Requests with no or unknown type are passed on unchanged.
			fabricRequestChain.execute();
		}

	}

	/**
	 * Generate Plist
	 * 
	 * @param ipaUrl
	 * @param iconUrl
	 * @param fileName
	 * @param bundleId
	 * @param servicesManager
	 * @return cache key of the generated plist
	 * @throws IOException
	 * @throws MiddlewareException 
	 */
	public String generatePlist(String ipaUrl, String iconUrl, String fileName, String bundleId,
			ServicesManager servicesManager) throws IOException, MiddlewareException {
		// Fills the template, stores it under a fresh key in both the cache handler and the result
		// cache, and returns the key that the manifest URL carries. The template is read from the
		// classpath on each call.
		String key = generateCacheKey();
		InputStream stream = this.getClass().getResourceAsStream("/sample.plist");
		String plist = IOUtils.toString(stream);
		// replaceAll takes the placeholder as a regular expression; the four tags contain no
		// special characters, so they match literally.
		plist = plist.replaceAll(PLIST_REPLACE_STRING, ipaUrl);
		plist = plist.replaceAll(ICON_REPLACE_STRING, iconUrl);
		plist = plist.replaceAll(FILENAME_REPLACE_STRING, fileName);
		plist = plist.replaceAll(BUNDLE_ID_REPLACE_STRING, bundleId);
		LOGGER.debug("Generated Plist={}", plist);
		// The plist is written to the cache handler and to the result cache for CACHE_EXPIRY_TIME
		// ms.
		String response  = EasUtils.setCacheValueInCacheHandler(servicesManager, OperationEnum.create.name(), key, plist);
		LOGGER.debug("Create response of cache handler {}", response);
		servicesManager.getResultCache().insertIntoCache(key, plist, CACHE_EXPIRY_TIME);
		return key;
	}

	/**
	 * Generates URL with the arguments id and expiry
	 * 
	 * @param id,
	 *            file_id
	 * @param expiry,
	 *            expiry time of request
	 * @param servicesManager
	 * @return cache key, empty if id is blank
	 * @throws MiddlewareException 
	 */
	private String getUrl(String id, String expiry, ServicesManager servicesManager,String securityKey,String fileNamespace, String platform) throws MiddlewareException {
		// Builds a record of the current operation's context plus file details and caches it under
		// a new key. For a blank id nothing is cached and an empty key is returned.
		OperationData currentOperationData = servicesManager.getOperationData();
		String key = "";
		if (!StringUtils.isBlank(id)) {
			key = generateCacheKey();
			// Example record: "<expiry>#svc#1.0#obj#op#file42# #ns#ios#", where a null securityKey
			// or fileNamespace is written as a single space so the field count stays fixed.
			String value = new StringBuilder(expiry).append(SEPARATOR)
					.append(currentOperationData.getServiceId()).append(SEPARATOR)
					.append(currentOperationData.getVersion()).append(SEPARATOR)
					.append(currentOperationData.getObjectId()).append(SEPARATOR)
					.append(currentOperationData.getOperationId()).append(SEPARATOR).append(id).append(SEPARATOR)
					.append(securityKey!=null?securityKey:" ").append(SEPARATOR)
					.append(fileNamespace!=null?fileNamespace:" ").append(SEPARATOR)
					.append(platform).append(SEPARATOR).toString();
			// Like the plist, the record goes to both caches with a 300000 ms lifetime.
			String response = EasUtils.setCacheValueInCacheHandler(servicesManager, OperationEnum.create.name(), key, value);
			LOGGER.debug("Create response of cache handler {}", response);
			servicesManager.getResultCache().insertIntoCache(key, value, CACHE_EXPIRY_TIME);
		}
		return key;
	}

	/**
	 * Generates UUID string
	 * 
	 * @return UUID string
	 */
	private String generateUUIDString() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Method to get the Expiry Date by adding expiry time in min to current
	 * time
	 * 
	 * @param expiryTimeInMin
	 * @return expiry date
	 */
	public String getExpiryDate(int expiryTimeInMin) {

		// Calendar.add rolls over hours and days, so a call at 23:58 yields an expiry time of
		// 00:03 on the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, expiryTimeInMin);
		Date epiryDate = calendar.getTime();
		return dateToString(epiryDate, EXPIRY_DATE_FORMAT);

	}

	/**
	 * Generates cache key for the plist
	 * 
	 * @return key
	 */
	public String generateCacheKey() {
		// Each call embeds a new random UUID between fixed markers before encryption, so repeated
		// calls give distinct keys.
		String randomString = generateUUIDString();
		String key = "cachekeyV1" + randomString + "cachekey";
		return EncryptDecryptUtils.encrypt(key);
	}

	/**
	 * An empty format selects the ISO 8601 form from DatatypeConverter. Otherwise the date is
	 * formatted with the pattern, and a null date gives null.
	 */
	private static String dateToString(Date sourceDate, String destinationDateFormat) {
		if (StringUtils.isEmpty(destinationDateFormat)) {
			return getISODateFromDate(sourceDate);
		}
		SimpleDateFormat destFormat = new SimpleDateFormat(destinationDateFormat);
		return sourceDate != null ? destFormat.format(sourceDate) : null;
	}

	private static String getISODateFromDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return DatatypeConverter.printDateTime(calendar);
	}

	/**
	 * Fetches bundle id from the meta services
	 * @param id
	 * @param servicesManager
	 * @param accountId
	 * @param ipaFileName
	 * @return bundle id wrapped in a plist string tag
	 */
	private String getBundleIdString(String id, ServicesManager servicesManager, String accountId,
			String ipaFileName) {
		// Two lookups: file id to channel reference, then channel reference to bundle id. If the
		// lookup fails with a MiddlewareException or returns an empty value, a fallback id is
		// built.
		String bundleId = null;
		try {
			String nativeChannelsInfoId = getNativeChannelsInfoId(id, servicesManager);
			String filter = "System_NativeChannelsInfoId" + " eq " + nativeChannelsInfoId;
			bundleId = EasUtils.getBundleId(servicesManager, filter, "nativeappchannelsinfo", OperationEnum.get.name(),"EASMetaServices");
		} catch (MiddlewareException e) {
			LOGGER.error("Exception occurred while fetching the bundleId. Will return the static bundleId. ", e);
		}
		if (StringUtils.isEmpty(bundleId)) {
			// Fallback example: account id 100 with EASBase.ipa gives
			// "<string>com.100.EASBase.ipa</string>".
			return new StringBuilder(COMMON_PLIST_START_TAG).append("com.").append(accountId).append(".")
					.append(ipaFileName).append("</string>").toString();
		} else {
			StringBuilder bundleIdBuilder =  new StringBuilder(COMMON_PLIST_START_TAG);
			bundleIdBuilder.append(bundleId).append("</string>");
			return bundleIdBuilder.toString();
		}
	}

	/**
	 * Fetches the nativeChannelInfo id from the channel attachments using the file id
	 * @param id
	 * @param servicesManager
	 * @return nativeChannelInfo id
	 * @throws MiddlewareException
	 */
	private String getNativeChannelsInfoId(String id, ServicesManager servicesManager) throws MiddlewareException {
		// Uses the first channelattachmentsinfo entry whose System_DownloadLink equals the file id
		// and returns its System_ChannelReference.
		String filter = "System_DownloadLink" + " eq " + id;
		String responseAsJson = EasUtils.invokeServiceAndGetJson(servicesManager, filter, "channelattachmentsinfo",
				OperationEnum.get.name(),"EASMetaServices", null);
		JSONObject jsonObject = new JSONObject(responseAsJson);
		return ((JSONArray) jsonObject.get("channelattachmentsinfo")).getJSONObject(0)
				.get("System_ChannelReference").toString();
	}


}
