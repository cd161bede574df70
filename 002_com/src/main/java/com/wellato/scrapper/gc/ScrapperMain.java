/*
 * Loads a scraper service's settings and DSL script, runs the scrape through ScrapperLogic, and
 * turns the nested maps it returns into a Result of params, datasets and records.
 * getGenericScrapperData is the entry point. It calls getServiceIdAppId to check appID, serviceID
 * and channel, resolve and bound the asset and log folders, reload the static settings through
 * readPropertiesFile, and open a log writer when DEBUG is ALL or ERROR. loadInitializeDSLs then
 * fetches the DSL through getDSLContent and loadScraperFile and splits it into input and output
 * parts. The public static fields hold settings shared by every request, and setAppCache must run
 * before any load, since appCache is dereferenced without a check.
 */
package com.wellato.scrapper.gc;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScrapperMain {


	public final static String HTTPCLIENT_DEFAULT = "httpclient";
	/**
	 * Set from the connlib property and put back to "httpclient" at the start of every
	 * readPropertiesFile call.
	 */
	public static String connectionLibrary = HTTPCLIENT_DEFAULT;
	public static final String DEBUG_DISABLE="0";
	public static final String ALL="ALL";
	public static final String ERROR="ERROR";
	/**
	 * A value of ALL (any case) opens the per-service log and writes config, DSL and the final
	 * JSON to it; ERROR opens it but writes only failure traces and the closing line; any other
	 * value, including "0", opens no log.
	 */
	public static String DEBUG = DEBUG_DISABLE;
	public static final String ERRORMSG = "error";
	public final static int HTTPNOCONTENT_DEFAULT = 0;
	/**
	 * Parsed from httpnocontent; a value that does not parse as an int puts it back to 0 rather
	 * than keeping an earlier value.
	 */
	public static int HTTPNOCONTENT = HTTPNOCONTENT_DEFAULT;
	public final static boolean USERAGENT_DEFAULT = false;
	// boolean flag to set the user-agent in request header
	public  static boolean USERAGENT = USERAGENT_DEFAULT;
	public final static int HTTPNOCONTENTIMER_DEFAULT = 0;
	/**
	 * Parsed from httpnocontenttimer with the same fallback to 0 when parsing fails.
	 */
	public static int HTTPNOCONTENTTIMER = HTTPNOCONTENTIMER_DEFAULT;
	/**
	 * Both charset settings stay empty unless request.charset.encoding or
	 * response.charset.encoding has a non-blank value.
	 */
	public static String REQ_CHARSET_ENCODING = "";
	public static String RES_CHARSET_ENCODING = "";
	//http proxy host
	public static String HTTP_PROXY_HOST="";
	//http proxy port
	final static private int HTTP_PROXY_PORT_DEFAULT=80;
	/**
	 * Parsed from http.proxyport; "abc" gives 80 through the catch block, and a blank value leaves
	 * the 80 that the reset has just set.
	 */
	public static int HTTP_PROXY_PORT=HTTP_PROXY_PORT_DEFAULT;
	//http proxy user name
	public static String HTTP_PROXY_UNAME="";
	//http proxy password
	public static String HTTP_PROXY_PASSWD="";

	/**
	 * "IDE" (any case) makes getServiceIdAppId use the SCRAPPER_HOME folder layout; any other
	 * value uses the genericscrapper folder under the middleware home.
	 */
	static String MODE="server";
	// Dynamic post parameter delimiter to be added to the request param.
	public static String DYNAMIC_POSTPARAM_DELIMITER="";
	public static final String RQ_IS_NTLM = "is_ntlm";
	public static final String RQ_NT_HOST = "ntlm_host";
	public static final String RQ_NT_USER = "ntlm_user";
	public static final String RQ_NT_PASS = "ntlm_pass";
	public static final String RQ_NT_DOMAIN = "ntlm_domain";
	/**
	 * readPropertiesFile resets NT_HOST and NT_DOMAIN to these initial strings and lets ntlm.host
	 * and ntlm.domain override them; NT_USER, NT_PASS and NT_MODE are not touched there.
	 */
	public static String NT_HOST = "NT_HOST";
	public static String NT_USER = "NT_USER";
	public static String NT_PASS = "NT_PASS";
	public  static String NT_DOMAIN = "NT_DOMAIN";
	public static String NT_MODE = "NT_MODE";
	static final String dsl_delimiter = "`";
	static final String context_reset_id = "{{reset}}";
	static final String user_agent = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_5; en-us) AppleWebKit/525.27.1 (KHTML, like Gecko) Version/3.2.1 Safari/525.27.1";
	/**
	 * Read once at class load from the middleware.home system property, falling back to the given
	 * path.
	 */
	static final String SCRAPPER_HOME = System.getProperty("middleware.home","/home/core/install");
	final static String URLCONNECTION="urlconnection";
	final static String REGEX="regex";
	final static String REPREGEX="repregex";
	final static String COLPARSING="colparsing";
	final static String COLPARSINGB="colparsingnew";
	final static String NormalSpace = "NormalSpace";
	/**
	 * Error codes carried by ScraperException; this class throws appID_ERROR, serviceID_ERROR,
	 * channel_ERROR, path_ERROR, NativePath_ERROR, seperater_ERROR, prop_file_Not_Found_ERROR,
	 * Log_file_ERROR and UNKNOWN_ERRORS.
	 */
	final static int  appID_ERROR = 11101;
	final static int  serviceID_ERROR = 11102;
	final static int  channel_ERROR = 11103;
	final static int  path_ERROR = 11104;
	final static int  NativePath_ERROR = 11105;
	final static int  seperater_ERROR = 11106;
	final static int  prop_key_Not_Found_ERROR = 11107;
	final static int  prop_file_Not_Found_ERROR = 11110;
	final static int  Input_param_not_supported_ERROR = 11111;
	final static int  Input_args_not_supported_ERROR = 11112;
	final static int  Optheaderparam_ERROR1 = 11113;
	final static int  Optheaderparam_ERROR2 = 11114;
	final static int  Optpostparam_ERROR1 = 11115;
	final static int  Optpostparam_ERROR2 = 11116;
	final static int  repeatparam_not_found_ERROR = 11117;
	final static int  postdata_key_Not_Found_ERROR = 11118;
	final static int  url_param_Not_Found_ERROR = 11119;
	final static int  Output_params_not_supported_ERROR = 11121;
	final static int  Field_record_key_repeat_ERROR = 11123;
	final static int  Ouput_args_not_supported_ERROR = 11122;
	final static int  Context_not_inside_Record_ERROR = 11124;
	final static int  Innerrecord_not_inside_Record_ERROR = 11125;
	final static int  Cookie_param_repeat_ERROR = 11126;
	final static int  Context_Empty_ERROR = 11127;
	final static int  String_to_Dom_Conversion_ERROR = 11130;
	final static int  Xpath_Not_Supported_ERROR = 11131;
	final static int  html2xml_Conversion_ERROR = 11132;
	final static int  gson_parser_ERROR = 11134;
	final static public int  print_ERROR = 11135;
	final static int  hidden_param_ERROR = 11136;
	final static int  cookie_param_ERROR = 11137;
	final static int  XML_parser_ERROR = 11140;
	final static int  HTML_file_ERROR = 11142;
	final static int  Log_file_ERROR =  11143;
	final static int Network_IO_ERROR = 9001;
	final static int  urlutil_ERROR =  11138;
	final static int  UNKNOWN_ERRORS = 11143;
	private static final Logger LOGGER = LogManager.getLogger(ScrapperMain.class);
	/**
	 * Used by loadScraperFile for asset lookups and by getServiceIdAppId to find the runtime
	 * version when none is supplied.
	 */
	private static AppCache appCache;

	public static void setAppCache(AppCache cache) {
		ScrapperMain.appCache = cache;
	}

	/**
	 * Reads <serviceid>.dsl for the map built by getServiceIdAppId and returns a map whose only
	 * key is "dslcontent". The blank-content exception is raised inside the try, so callers see it
	 * as path_ERROR, whose message is the text of the inner exception.
	 */
	static HashMap getDSLContent(HashMap serviceIdAppId,BufferedWriter writer) throws ScraperException
	{
		HashMap output = new HashMap();
		if(serviceIdAppId.containsKey("nativeapppath"))
		{
			// These lookups run outside the try, so a missing appid or serviceid entry fails here
			// before any file access.
			String nativeapppath = serviceIdAppId.get("nativeapppath").toString();
			String appId = serviceIdAppId.get("appid").toString();
			String serviceid = serviceIdAppId.get("serviceid").toString();
			String dslFileName = serviceid + ".dsl";
			try{
				String apiVersion = (String) serviceIdAppId.get("X-Kony-API-Version");
				LOGGER.debug("AppId : {}", appId);
				LOGGER.debug("API Version : {}", apiVersion);
				LOGGER.debug("ServiceId : {}", serviceid);
				String dslContent = loadScraperFile(appId, apiVersion,nativeapppath ,dslFileName);

				if(StringUtils.isBlank(dslContent)){
					throw new ScraperException(prop_file_Not_Found_ERROR, dslFileName+" file not found");
				}
				output.put("dslcontent",dslContent);
				if(DEBUG.equalsIgnoreCase("ALL"))
				{
					ScrapperUtil.print("DSL FILE CONTENT :::::  "+ dslContent,writer);
				}

			}
			catch(Exception e)
			{
				LOGGER.error(e.getMessage(),e);
				if(DEBUG.equalsIgnoreCase("ALL"))
				{
					ScrapperUtil.print(ScrapperUtil.getStackTrace(e),writer);
					ScrapperUtil.print("DSL file path not correct.....",writer);
				}
				throw new ScraperException(path_ERROR, e.toString());
			}
			return output;
		}
		else
		{
			throw new ScraperException(NativePath_ERROR, "nativeapppath not found in serviceIdAppId");
		}
	}

	/**
	 * Applies <appID>.properties onto the static settings shared by every request, after setting
	 * them back to their defaults, so values from one app do not stay in force for later calls.
	 */
	static void readPropertiesFile(String appID, String apiVersion,String nativeapppath) throws ScraperException
	{
		// Every call starts from the defaults, so settings of an earlier call's app do not carry over.
		DEBUG = DEBUG_DISABLE;
		connectionLibrary = HTTPCLIENT_DEFAULT;
		HTTPNOCONTENT = HTTPNOCONTENT_DEFAULT;
		HTTPNOCONTENTTIMER = HTTPNOCONTENTIMER_DEFAULT;
		USERAGENT = USERAGENT_DEFAULT;
		HTTP_PROXY_HOST = "";
		HTTP_PROXY_PORT = HTTP_PROXY_PORT_DEFAULT;
		HTTP_PROXY_UNAME = "";
		HTTP_PROXY_PASSWD = "";
		NT_DOMAIN = "NT_DOMAIN";
		NT_HOST = "NT_HOST";
		REQ_CHARSET_ENCODING = "";
		RES_CHARSET_ENCODING = "";
		DYNAMIC_POSTPARAM_DELIMITER = "";
		// The properties file goes through the same cache-then-folder loader as the DSL; when it
		// is blank, only the defaults set above stay in force.
		String propFileName = appID+".properties";
		String propFileContent = loadScraperFile(appID, apiVersion,nativeapppath, propFileName);
		if(StringUtils.isNotBlank(propFileContent)){
			Properties scraperProps = new Properties();
			try {
				scraperProps.load(new StringReader(propFileContent));
			} catch (IOException e) {
				throw new ScraperException(prop_file_Not_Found_ERROR, e.getMessage(), e
						);
			}
			Set<String> s = scraperProps.stringPropertyNames();

			// Each key is matched case-insensitively, and each setting has its own try, so one bad
			// value (for example httpnocontent=abc) is logged and does not stop the later keys
			// from being applied.
			for (String key : s) {
				try{
					// Values are trimmed, so "debug= ALL " becomes "ALL" and matches the DEBUG
					// comparisons made elsewhere.
					String value = ((String)scraperProps.get(key)).trim();
					try{
						if(key.equalsIgnoreCase("debug")){
							if(value==null || value.trim().length() == 0){
								DEBUG = DEBUG_DISABLE;
							}else{
								DEBUG = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("connlib")){
							if(value==null || value.trim().length() == 0){
								connectionLibrary = HTTPCLIENT_DEFAULT;
							}else{
								connectionLibrary = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("httpnocontent")){
							if(StringUtils.isNotBlank(value)) {
								HTTPNOCONTENT = Integer.parseInt(value);
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
						HTTPNOCONTENT = HTTPNOCONTENT_DEFAULT;
					}
					try{
						if(key.equalsIgnoreCase("httpnocontenttimer")){
							if(StringUtils.isNotBlank(value)){
								HTTPNOCONTENTTIMER = Integer.parseInt(value);
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
						HTTPNOCONTENTTIMER = HTTPNOCONTENTIMER_DEFAULT;
					}
					try{
						if(key.equalsIgnoreCase("user-agent") && value != null){
							// Boolean.parseBoolean yields true only for "true" in any case, so
							// "yes" or "1" turns the flag off.
							USERAGENT = Boolean.parseBoolean(value.toLowerCase());
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
						USERAGENT = USERAGENT_DEFAULT;
					}
					try{
						if(key.equalsIgnoreCase("http.proxyhost")){
							if(value==null || value.trim().length() == 0){
								HTTP_PROXY_HOST = "";
							}else{
								HTTP_PROXY_HOST = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("http.proxyport")){
							if(StringUtils.isNotBlank(value)){
								HTTP_PROXY_PORT = Integer.parseInt(value);
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
						HTTP_PROXY_PORT = HTTP_PROXY_PORT_DEFAULT;
					}
					try{
						if(key.equalsIgnoreCase("http.proxyuser")){
							if(value==null || value.trim().length() == 0){
								HTTP_PROXY_UNAME = "";
							}else{
								HTTP_PROXY_UNAME = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("http.proxypassword")){
							if(value==null || value.trim().length() == 0){
								HTTP_PROXY_PASSWD = "";
							}else{
								HTTP_PROXY_PASSWD = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("ntlm.domain")){
							if(value==null || value.trim().length() == 0){
								NT_DOMAIN = "";
							}else{
								NT_DOMAIN = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("ntlm.host")){
							if(value==null || value.trim().length() == 0){
								NT_HOST = "";
							}else{
								NT_HOST = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("request.charset.encoding")){
							if(value==null || value.trim().length() == 0){
								REQ_CHARSET_ENCODING = "";
							}else{
								REQ_CHARSET_ENCODING = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("response.charset.encoding")){
							if(value==null || value.trim().length() == 0){
								RES_CHARSET_ENCODING = "";
							}else{
								RES_CHARSET_ENCODING = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
					try{
						if(key.equalsIgnoreCase("dynamic.postparam.delimiter")){
							if(value==null || value.trim().length() == 0){
								DYNAMIC_POSTPARAM_DELIMITER = "";
							}else{
								DYNAMIC_POSTPARAM_DELIMITER = value;
							}
						}
					}catch(Exception e){
						LOGGER.error(e.getMessage(),e);
					}
				}catch(Exception e){
					LOGGER.error(e.getMessage(),e);
				}
			}
		}	
		// Runs on every call, also when no properties file was found, after all the static
		// settings above have been assigned.
		UrlUtil.populateConfigMap();// finally filling the configuration properties to configMap

	}

	/**
	 * Looks up the file in the app metadata cache under the scraper asset type. On a miss, and
	 * only when S3 support is off, it reads nativeapppath + fileName from disk if that path lies
	 * strictly inside nativeapppath, then caches the content. Read failures are logged at debug
	 * level and null is returned, which callers treat as not found.
	 */
	public static String loadScraperFile(String appId, String apiVersion,String nativeapppath, String fileName) {
		AppVersion appIdVersion = new AppVersion(appId, apiVersion);
		LOGGER.debug("Loading assets for application Id : {}, version: {}",appIdVersion.getAppId(),appIdVersion.getVersion());
		ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appIdVersion);
		LOGGER.debug("Loading asset from application metadata : "+ fileName);
		String assetType=AssetType.SCRAPPER.getType();
		String fileContent =(String) appMetadata.getAssetByName(assetType, fileName);

		if(fileContent == null) {
			LOGGER.debug("Asset content is not found in metadata cache {}",fileName);
			if (!MiddlewareUtils.isAmazonS3Support()) {
				try {
					// Plain concatenation; getServiceIdAppId builds nativeapppath with a trailing
					// separator so the name lands inside the folder.
					File filePath = new File(nativeapppath + fileName);
					if (isInside(nativeapppath, filePath.getPath()) && filePath.exists()) {
						LOGGER.debug("Loading asset from location : {}", filePath.getAbsolutePath());
						try (FileInputStream fileStream = new FileInputStream(filePath)) {
							fileContent = IOUtils.toString(fileStream);
						}
						Map<String,Object> assetNameValueMap = new HashMap<String, Object>();
						assetNameValueMap.put(fileName,fileContent);
						// Puts a new single-entry map under the asset type, so after this line
						// that type's map in the metadata holds only this file.
						appMetadata.getAssetMap().put(assetType, assetNameValueMap);
					}
				} catch(Exception e) {
					LOGGER.debug("Error while loading scrapper file : {}", fileName, e);
				}
			}
		}
		return fileContent;
	}

	/**
	 * Both paths are made absolute and normalized before comparing. For example, base "/a/b" and
	 * path "/a/b/../c.dsl" give "/a/c.dsl", which is outside, so the result is false.
	 * Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b", and a path
	 * equal to the base also returns false. An empty baseDir resolves to the working directory.
	 */
	private static boolean isInside(String baseDir, String path) {
		Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
		Path target = new File(path).getAbsoluteFile().toPath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Splits the DSL on the "-----" separator: the first piece is the input section, the second
	 * the output tree, and later pieces are ignored. String.split drops trailing empty strings, so
	 * "abc-----" yields one piece and throws seperater_ERROR, the same as text with no separator.
	 */
	static ServiceDSL loadInitializeDSLs(String appID,String serviceID,HashMap serviceIdAppId,BufferedWriter writer) throws ScraperException
	{
		HashMap content = getDSLContent(serviceIdAppId,writer);
		String dslContent = (String)content.get("dslcontent");
		String[] splitDSLData=dslContent.split("-----");
		int splitDSLDataLength=splitDSLData.length;
		String inputDSLLogic,outputDSLLogic;
		if(splitDSLDataLength>= 2)
		{
			inputDSLLogic =splitDSLData[0];
			outputDSLLogic=splitDSLData[1];
		}
		else
		{
			if(DEBUG.equalsIgnoreCase("ALL"))
			{
				ScrapperUtil.print("splitDSLDataLength ::  "+ splitDSLDataLength,writer);
			}
			throw new ScraperException(seperater_ERROR, "splitDSLDataLength is "+splitDSLDataLength+" please seperate input and xpath by -----"   );
		}
		ServiceDSL serdsl = new ServiceDSL();
		serdsl.setInputString(inputDSLLogic);
		// The writer is passed on so output-tree parsing can write to the same service log.
		serdsl.setOutputTree(outputDSLLogic,writer);
		return serdsl;
	}

	/**
	 * Builds the per-request map from config, with keys appid, the API version, serviceid,
	 * ignorehttpproxy, nativeapppath, logfolderpath, sockettimeout, bufferedwriter and channel.
	 * appID, serviceID and channel are checked in that order. The folder checks and the properties
	 * load run before the channel check, so a request without a channel still reloads the static
	 * settings.
	 */
	static HashMap getServiceIdAppId(final HashMap config) throws ScraperException
	{
		String appID = "",apiVersion="",serviceID = "";
		String channel = "\n";
		HashMap output = null;
		OutputStreamWriter out = null;
		BufferedWriter writer = null;
		String nativeapppath = "";
		String logfolderpath = "";

		if (config.containsKey("appID")) {
			output = new HashMap();
			appID = (String)config.get("appID");
			output.put("appid", appID);
			if(config.containsKey("X-Kony-API-Version")){
				apiVersion=(String)config.get("X-Kony-API-Version");
			}
			// A blank or absent version is replaced with the runtime version that appCache reports
			// for the app.
			if(StringUtils.isBlank(apiVersion)){
				apiVersion = MiddlewareUtils.getRuntimeVersion(appCache, appID);
			}
			output.put("X-Kony-API-Version", apiVersion);
			if (config.containsKey("serviceID")) {
				serviceID = (String)config.get("serviceID");
				output.put("serviceid", serviceID);

				if(config.containsKey("ignorehttpproxy")){
					output.put("ignorehttpproxy", config.get("ignorehttpproxy").toString());
				}

				// For appID "app1" the DSL folder is
				// SCRAPPER_HOME/app1/services/webconnector/dsl/; an appID such as "../x"
				// normalizes outside SCRAPPER_HOME, fails isInside and throws appID_ERROR.
				if(MODE.equalsIgnoreCase("IDE")){
					nativeapppath = SCRAPPER_HOME + File.separator + appID + File.separator+"services"+File.separator+"webconnector"+File.separator+"dsl"+File.separator;
					logfolderpath = SCRAPPER_HOME + File.separator + "temp" + File.separator + appID + File.separator+"scraper"+File.separator+"logs";
					if(!isInside(SCRAPPER_HOME, nativeapppath) || !isInside(SCRAPPER_HOME + File.separator + "temp", logfolderpath)){
						throw new ScraperException(appID_ERROR,"appID param is not valid");
					}
				}else{
					String scrapperBase = ConfigPathUtil.getMiddlewareHome() + File.separator +"genericscrapper";
					nativeapppath = scrapperBase + File.separator + appID  + File.separator;
					logfolderpath = nativeapppath + "logs";
					if(!isInside(scrapperBase, nativeapppath)){
						throw new ScraperException(appID_ERROR,"appID param is not valid");
					}
				}
				// With S3 support both paths are replaced: the DSL path becomes relative, checked
				// against the working directory, and the logs go under
				// catalina.home/logs/scraper/<appID>/.
				if(MiddlewareUtils.isAmazonS3Support()) {
					nativeapppath = appID + File.separator+"services"+File.separator+"webconnector"+File.separator;
					String logBase = System.getProperty("catalina.home")+File.separator+"logs"+File.separator+"scraper";
					logfolderpath = logBase+File.separator+appID+File.separator;
					if(!isInside("", nativeapppath) || !isInside(logBase, logfolderpath)){
						throw new ScraperException(appID_ERROR,"appID param is not valid");
					}
				}
				// Blocks serviceID values that step out of the folders. For example, "../other"
				// makes the .dsl path resolve outside nativeapppath and throws serviceID_ERROR.
				if(!isInside(nativeapppath, nativeapppath + serviceID + ".dsl")
						|| !isInside(logfolderpath, logfolderpath + File.separator + serviceID + ".log")){
					throw new ScraperException(serviceID_ERROR,"serviceID param is not valid");
				}
				LOGGER.info("Scraper files folder path <<<< ::::::: >>>> {}",nativeapppath);
				LOGGER.info("Scraper logs folder path <<<< ::::::: >>>> {}",logfolderpath);
				output.put("nativeapppath", nativeapppath);
				output.put("logfolderpath", logfolderpath);

				// Defaults to 60000; a non-numeric sockettimeout throws NumberFormatException,
				// which the caller wraps as UNKNOWN_ERRORS.
				Integer socketTime = 60000;
				if(config.containsKey("sockettimeout")) {
					String socketString = (String)config.get("sockettimeout");
					if(StringUtils.isNotBlank(socketString)) {
						socketTime = Integer.valueOf(socketString);
					}
				}
				output.put("sockettimeout", socketTime);
				// Must come before the DEBUG check below, because DEBUG is only set for this app
				// while the properties are read.
				readPropertiesFile(appID,apiVersion,nativeapppath);
				if(logfolderpath!=null && (DEBUG.equalsIgnoreCase("ALL") || DEBUG.equalsIgnoreCase("ERROR")) ){
					try {
						File logFolder = new File(logfolderpath);
						logFolder.mkdirs();
						// Opens <logfolderpath>/<serviceID>.log in append mode as UTF-8, so runs
						// of the same service add to one file.
						out = new OutputStreamWriter(new FileOutputStream(logfolderpath+File.separator+serviceID+".log", true), "UTF-8");
						if(writer==null)
						{
							writer = new BufferedWriter(out);
						}
						Date date= new Date ();
						writer.newLine();
						ScrapperUtil.print(date.toString()+" <<<< ::::::: >>>>"+serviceID,writer);
						if(DEBUG.equalsIgnoreCase("ALL")){
							ScrapperUtil.print("CONFIG PARAM  FROM MIDDLEWARE ::: "+  config,writer);
						}
						output.put("bufferedwriter", writer);
					}catch (Exception e) {
						LOGGER.error(e.getMessage(),e);
						throw new ScraperException(Log_file_ERROR, e.getMessage());
					}
				}
				// "tc" and "wap" give "<br>"; "rc" or any other value keeps "\n". The channel is
				// stored either way, and only its absence is an error.
				if (config.containsKey("channel")) {
					String channel_key = (String)config.get("channel");
					if ("tc".equalsIgnoreCase(channel_key)) {
						channel = "<br>";
					}
					else if ("rc".equalsIgnoreCase(channel_key)) {
						channel = "\n";
					}
					else if ("wap".equalsIgnoreCase(channel_key)){
						channel = "<br>";
					}
					output.put("channel", channel);
				}
				else {
					throw new ScraperException(channel_ERROR,"channel param not found in config parameters " );
				}
			} else {
				throw new ScraperException(serviceID_ERROR,"serviceID param not found in config parameters ");
			}
		} else {
			throw new ScraperException(appID_ERROR,"appID param not get in config parameters ");
		}
		return output;

	}

	/**
	 * Runs a full scrape and turns the map from ScrapperLogic into a Result. writerClosingFlag
	 * ensures the log writer is written to and closed once, whichever of the success path, the
	 * catch blocks or finally gets there first. One scrape runs at a time, as the settings and the
	 * config map it works with are static and shared by every request.
	 */
	public static synchronized Result getGenericScrapperData(final HashMap config,final HashMap postdata,HashMap tMap) throws ScraperException
	{
		HashMap input = null;
		BufferedWriter writer = null;
		boolean writerClosingFlag = true;
		try
		{
			// Everything read below depends on this call, including the writer, which is null
			// unless DEBUG is ALL or ERROR for this app.
			HashMap serviceIdAppId = getServiceIdAppId(config);
			writer = (BufferedWriter) serviceIdAppId.get("bufferedwriter");
			String serviceID = (String)serviceIdAppId.get("serviceid");
			String appID = (String)serviceIdAppId.get("appid");
			LOGGER.debug("ServiceID= {} AppID= {}",serviceID, appID);
			ServiceDSL serviceDslObj = loadInitializeDSLs(appID,serviceID,serviceIdAppId,writer);
			input = ScrapperLogic.scrapperMain(serviceIdAppId,postdata,tMap,serviceDslObj);

			// Empties the request map once ScrapperLogic has returned, as nothing below reads it.
			if (serviceIdAppId != null) {
				serviceIdAppId.clear();
				serviceIdAppId = null;
			}
			Result result = new Result();
			// Keys starting with "parsingdataset" must hold a list wrapping exactly one list of
			// Datasets; any other size aborts as UNKNOWN_ERRORS. Keys starting with
			// "newparsingdataset" hold a list whose first element is a Dataset. Neither prefix
			// starts the other, so the two branches never overlap.
			Iterator itVTD = input.keySet().iterator();
			while(itVTD.hasNext()){
				String key = (String)itVTD.next();
				if (input.get(key) != null && key.startsWith("parsingdataset")){
					List final_rec = (List)input.get(key);

					int arraySize = final_rec.size();
					if (arraySize != 1){
						throw new Exception("Error in internal processing of VTD data");
					}

					List<Dataset> datasetArray = (List)final_rec.get(0);
					int datasetArrayLen = datasetArray.size();
					for(int i=0; i<datasetArrayLen; i++){
						Dataset dt = datasetArray.get(i);
						result.addDataset(dt);
					}

				}
				else if(input.get(key) != null && key.startsWith("newparsingdataset")){
					List final_rec = (List)input.get(key);
					Dataset dt = (Dataset)final_rec.get(0);
					result.addDataset(dt);
				}
			} 	



			// flds_only must be present in the map. Null values become "", opstatus and
			// httpStatusCode go to their own adders, and every other key becomes a plain param.
			HashMap flds_only= (HashMap)input.get("flds_only");
			int flds_onlyLength = flds_only.size();
			if(flds_onlyLength > 0)
			{
				Iterator it =flds_only.keySet().iterator();
				while(it.hasNext())
				{
					String key = (String)it.next();
					String value="";
					if(flds_only.get(key) != null)
					{
						value =String.valueOf(flds_only.get(key));
					}
					if(key.equalsIgnoreCase("opstatus"))
					{
						result.addOpstatusParam(value);
					}
					else if(key.equalsIgnoreCase("httpStatusCode"))
					{
						result.addHttpStatusCodeParam(value);
					}
					else
					{
						result.addParam(ScrapperUtil.getKonyParam(key, value));
					}
				}
			}



			// Record datasets are built only when opstatus is "0".
			if(String.valueOf(flds_only.get("opstatus")).equalsIgnoreCase("0") && input.containsKey("records"))
			{
				// records maps a dataset id to a list of row maps. A row key "innerrecord" holds
				// another id-to-rows map, nested one level, while other values are cast to String.
				// String.valueOf(null) is "null", so a missing opstatus skips this block. Example:
				// {"items":[{"name":"a","innerrecord":{"sub":[{"x":"1"}]}}]} gives dataset items
				// with one record holding param name=a and a child dataset sub with record x=1.
				HashMap hashOfRecords =(HashMap)input.get("records")	;

				int hashOfRecordsLength =hashOfRecords.size();
				if(hashOfRecordsLength > 0)
				{
					Iterator it =hashOfRecords.keySet().iterator();
					while(it.hasNext())
					{
						String mainKey=(String)it.next();
						Dataset dataset= new Dataset();
						dataset.setId(mainKey);
						List arrayofhash=(List)hashOfRecords.get(mainKey);
						int arrayofhashLength =arrayofhash.size();
						if(arrayofhashLength > 0)
						{
							for(int j=0;j<arrayofhashLength;j++)
							{
								Record rec = new Record();
								HashMap subHash=(HashMap)arrayofhash.get(j);
								Iterator subIt=subHash.keySet().iterator();
								while(subIt.hasNext())
								{
									String key =(String) subIt.next();
									if(key.equals("innerrecord"))
									{
										HashMap inner_record_hash=(HashMap)subHash.get(key);
										int inner_record_hash_length=inner_record_hash.size();
										if(inner_record_hash_length > 0)
										{
											Iterator inner_rec_it=inner_record_hash.keySet().iterator();
											while(inner_rec_it.hasNext())
											{
												String inner_rec_main_key=(String)inner_rec_it.next();
												Dataset inner_rec_dataset =new Dataset();
												inner_rec_dataset.setId(inner_rec_main_key);
												List array_of_inner_rec=(List)inner_record_hash.get(inner_rec_main_key);
												int array_of_inner_rec_len=array_of_inner_rec.size();
												if(array_of_inner_rec_len > 0)
												{
													for(int k=0;k<array_of_inner_rec_len;k++)
													{
														Record inner_rec =new Record();
														HashMap inner_sub_hash=(HashMap)array_of_inner_rec.get(k);
														Iterator inner_sub_it=inner_sub_hash.keySet().iterator();
														while(inner_sub_it.hasNext())
														{
															String inner_sub_key =(String) inner_sub_it.next();
															String inner_sub_value =(String) inner_sub_hash.get(inner_sub_key);
															inner_rec.addParam(ScrapperUtil.getKonyParam(inner_sub_key, inner_sub_value));
														}
														inner_rec_dataset.addRecord(inner_rec);
													}
												}
												rec.addDataset(inner_rec_dataset);
											}
										}
									}
									else
									{
										String value =(String) subHash.get(key);
										rec.addParam(ScrapperUtil.getKonyParam(key, value));
									}
								}
								dataset.addRecord(rec);
							}
						}
						result.addDataset(dataset);
					}
				}

			}

			// A non-blank founderror adds the error message and forces opstatus to "1", which
			// relies on flds_only having supplied the opstatus param.
			if(input.containsKey("founderror"))
			{
				String error_value =((String)input.get("founderror")).trim();
				if(error_value.length() != 0)
				{
					result.addErrMsgParam(error_value);
					result.getParamByName("opstatus").setValue("1");
				}
			}

			if(DEBUG.equalsIgnoreCase("ALL")){
				// copyResult is the same object as result, so the masked values are put back once
				// the log line has been written.
				Result copyResult = result;
				// Keyed by Param identity and filled only on first sight, so a key listed twice
				// does not overwrite the saved original with "****".
				Map<Param,String> originalValues = new IdentityHashMap<Param,String>();
				Iterator<String> maskKeyListItr = MiddlewareValidationListener.getKeyList().iterator();
				while (maskKeyListItr.hasNext()) {
					String key = maskKeyListItr.next();
					Param param = copyResult.getParamByName(key);
					if(param != null) {
						if(!originalValues.containsKey(param)) {
							originalValues.put(param, param.getValue());
						}
						param.setValue("****");
					}
				}
				if(writer != null) {
					// Clearing the flag after close keeps the catch blocks and finally from
					// writing to or closing the writer again.
					if(writerClosingFlag){
						ScrapperUtil.print("Final JSON RESULT :::  "+ ResultToJSON.convert(copyResult),writer);
						writer.close();
						writerClosingFlag = false;
					}
				}
				for (Map.Entry<Param,String> entry : originalValues.entrySet()) {
					entry.getKey().setValue(entry.getValue());
				}
			}
			// Cleared only after every dataset and param has been copied into result.
			if (input != null) {
				input.clear();
				input = null;
			}
			return result;
		}
		catch(ScraperException e){
			// A ScraperException is rethrown as is so its own code reaches the caller; other
			// exceptions are wrapped below with UNKNOWN_ERRORS.
			LOGGER.error(e.getMessage(),e);
			if(DEBUG.equalsIgnoreCase("ALL") || DEBUG.equalsIgnoreCase("ERROR")){
				if(writer != null) {
					if(writerClosingFlag){
						ScrapperUtil.print(ScrapperUtil.getStackTrace(e),writer);
						ScrapperUtil.print(e.getErrorCode()+" "+e.getErrorMessage(),writer);
						Closer.closeQuietly(writer);
						writerClosingFlag = false;
					}
				}
			}
			throw e;
		}
		catch(Exception e) {
			LOGGER.error(e.getMessage(),e);
			if(DEBUG.equalsIgnoreCase("ALL") || DEBUG.equalsIgnoreCase("ERROR")){
				if(writer != null) {
					if(writerClosingFlag){
						ScrapperUtil.print(ScrapperUtil.getStackTrace(e),writer);
						ScrapperUtil.print(UNKNOWN_ERRORS+" "+e.getMessage(),writer);
						Closer.closeQuietly(writer);
						writerClosingFlag = false;
					}
				}
			}
			throw new ScraperException(UNKNOWN_ERRORS,e.getMessage(),e);
		}
		finally {
			// On success with DEBUG set to ERROR the writer is still open here, so this block
			// writes the closing line and closes it; with ALL it was already closed before the
			// return.
			if(DEBUG.equalsIgnoreCase("ALL") || DEBUG.equalsIgnoreCase("ERROR")){
				if(writer != null) {
					if(writerClosingFlag){
						ScrapperUtil.print("finally block of main method",writer);
						Closer.closeQuietly(writer);
						writerClosingFlag = false;
					}
				}
			}
		}
	}

	/**
	 * Builds one Dataset, without an id, from the list of row maps under datasetKey. String values
	 * become params typed "String", and an "innerrecord" map becomes child datasets through
	 * getInnerRecord; values of any other type are skipped. The two methods call each other, so
	 * nesting depth follows the data.
	 */
	public static  Dataset addDatasetsToResult(HashMap input,String datasetKey){
		Dataset dataset = new Dataset();
		List list = (List)input.get(datasetKey);
		Iterator it = list.iterator();
		while (it.hasNext()) {
			HashMap map = (HashMap)it.next();
			Record record = new Record();
			Iterator it2 = map.keySet().iterator();
			while (it2.hasNext()) {
				String key = (String)it2.next();
				Object val = map.get(key);
				if (val instanceof String) {
					record.addParam(new Param(key, (String)val,"String"));
				} 
				else if(val instanceof HashMap && key.equalsIgnoreCase("innerrecord") )
				{
					List<Dataset> innerDataset = getInnerRecord((HashMap)val);
					Iterator innerIt = innerDataset.iterator();
					while (innerIt.hasNext()) {
						record.addDataset((Dataset)innerIt.next());
					}
				} 
			}
			dataset.addRecord(record);
		}
		return dataset;
	}

	/**
	 * Each List-valued entry becomes a Dataset whose id is its key, built by addDatasetsToResult;
	 * entries that are not lists are ignored.
	 */
	private static List<Dataset> getInnerRecord(HashMap innerMap) {
		List<Dataset> dataset = new ArrayList<Dataset>();
		Iterator it = innerMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			Object val = innerMap.get(key);
			if (val instanceof List) {
				Dataset datasetInner = addDatasetsToResult(innerMap, key);
				datasetInner.setId(key);
				dataset.add(datasetInner);
			} 
		}
		return dataset;
	}
}
