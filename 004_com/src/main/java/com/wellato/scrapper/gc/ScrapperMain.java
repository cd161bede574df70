package com.wellato.scrapper.gc;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetType;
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
import com.temenos.tracer.TemnSpan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ScrapperMain {
    // DEFAULT VALUES SHOULD BE SET HERE FOR ALL SUPPORTING PROPERTIES

	public  static final String HTTPCLIENT_DEFAULT = "httpclient";
	public static String connectionLibrary = HTTPCLIENT_DEFAULT;

	public  static final String DEBUG_DISABLE = "0";
	public static final String ALL = "ALL";
	public static final String ERROR = "ERROR";

	public static String DEBUG = DEBUG_DISABLE;

	public static final String ERRORMSG = "error";

	public static final int HTTPNOCONTENT_DEFAULT = 0;
	public static int HTTPNOCONTENT = HTTPNOCONTENT_DEFAULT;

	public  static final boolean USERAGENT_DEFAULT = false;
	public static boolean USERAGENT = USERAGENT_DEFAULT;

	public static final int HTTPNOCONTENTIMER_DEFAULT = 0;
	public static int HTTPNOCONTENTTIMER = HTTPNOCONTENTIMER_DEFAULT;

	public static String REQ_CHARSET_ENCODING = "";
	public static String RES_CHARSET_ENCODING = "";

	// HTTP PROXY PROPERTIES
	public static String HTTP_PROXY_HOST = "";
	private static final int HTTP_PROXY_PORT_DEFAULT = 80;
	public static int HTTP_PROXY_PORT = HTTP_PROXY_PORT_DEFAULT;
	public static String HTTP_PROXY_UNAME = "";
	public static String HTTP_PROXY_PASSWD = "";
	
	static String MODE = "server";

	// DYNAMIC POSTPARAM DELIMITER
	public static String DYNAMIC_POSTPARAM_DELIMITER = "";

	public static final String RQ_IS_NTLM = "is_ntlm";
	public static final String RQ_NT_HOST = "ntlm_host";
	public static final String RQ_NT_USER = "ntlm_user";
	public static final String RQ_NT_PASS = "ntlm_pass";
	public static final String RQ_NT_DOMAIN= "ntlm_domain";

	public static String NT_HOST = "NT_HOST";
	public static String NT_USER = "NT_USER";
	public static String NT_PASS = "NT_PASS";
	public static String NT_DOMAIN = "NT_DOMAIN";
	public static String NT_MODE = "NT_MODE";

	static final String dsl_delimiter = "`";
	static final String context_reset_id = "{{reset}}";
	static final String user_agent = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X "
			+ "10_5_5; en-us) AppleWebKit/525.27.1 (KHTML, like Gecko) Version/3.2.1 Safari/525.27.1";
	static final String SCRAPPER_HOME = System.getProperty("middleware.home", "/home/core/install");

	
	// connection library definitions
	static final String URLCONNECTION = "urlconnection";

	// HTMLPARSING_MOD
	static final String REGEX = "regex";
	static final String REPREGEX = "repregex";

	static final String COLPARSING = "colparsing";
	static final String COLPARSINGB = "colparsingnew";

	static final String NormalSpace = "NormalSpace";
	/**
	 * ************************************************************************
	 * DO NOT EDIT/REMOVE THE BELOW ERROR CODES
	 */

	static final int appID_ERROR = 11101;
	static final int serviceID_ERROR = 11102;
	static final int channel_ERROR = 11103;
	static final int path_ERROR = 11104;
	static final int NativePath_ERROR = 11105;
	static final int seperater_ERROR = 11106;
	static final int prop_key_Not_Found_ERROR = 11107;
	static final int prop_file_Not_Found_ERROR = 11110;
	static final int Input_param_not_supported_ERROR = 11111;
	static final int Input_args_not_supported_ERROR = 11112;
	static final int Optheaderparam_ERROR1 = 11113;
	static final int Optheaderparam_ERROR2 = 11114;
	static final int Optpostparam_ERROR1 = 11115;
	static final int Optpostparam_ERROR2 = 11116;
	static final int repeatparam_not_found_ERROR = 11117;
	static final int postdata_key_Not_Found_ERROR = 11118;
	static final int url_param_Not_Found_ERROR = 11119;
	static final int Output_params_not_supported_ERROR = 11121;
	static final int Field_record_key_repeat_ERROR = 11123;
	static final int Ouput_args_not_supported_ERROR = 11122;
	static final int Context_not_inside_Record_ERROR = 11124;
	static final int Innerrecord_not_inside_Record_ERROR = 11125;
	static final int Cookie_param_repeat_ERROR = 11126;
	static final int Context_Empty_ERROR = 11127;
	static final int String_to_Dom_Conversion_ERROR = 11130;
	static final int Xpath_Not_Supported_ERROR = 11131;
	static final int html2xml_Conversion_ERROR = 11132;
	static final int gson_parser_ERROR = 11134;
	public static final int print_ERROR = 11135;
	static final int hidden_param_ERROR = 11136;
	static final int cookie_param_ERROR = 11137;
	static final int XML_parser_ERROR = 11140;
	static final int HTML_file_ERROR = 11142;
	static final int Log_file_ERROR = 11143;
	static final int Network_IO_ERROR = 9001;
	static final int urlutil_ERROR = 11138;
	
	static final int UNKNOWN_ERRORS = 11143;

	
	private static final Logger LOGGER = Logger.getLogger(ScrapperMain.class);

	
	private static AppCache appCache;

	public static void setAppCache(AppCache appCache) {
		ScrapperMain.appCache = appCache;
	}

	
	static HashMap getDSLContent(HashMap serviceIdAppId, BufferedWriter writer) throws ScraperException {

		HashMap output = new HashMap();
		if (serviceIdAppId.containsKey("nativeapppath")) {
			String nativeapppath = serviceIdAppId.get("nativeapppath").toString();
			String appId = serviceIdAppId.get("appid").toString();
			String serviceid = serviceIdAppId.get("serviceid").toString();
			String dslFileName = serviceid + ".dsl";

			try {
				String apiVersion = (String) serviceIdAppId.get("X-Kony-API-Version");
				
				LOGGER.D().debugLog(Logger.T, "AppId : {}", appId);
				LOGGER.D().debugLog(Logger.T, "API Version : {}", apiVersion);
				LOGGER.D().debugLog(Logger.T, "ServiceId : {}", serviceid);

				String dslContent = loadScraperFile(appId, apiVersion, nativeapppath, dslFileName);
				if(StringUtils.isBlank(dslContent)){
					throw new ScraperException(prop_file_Not_Found_ERROR, dslFileName + " file not found");
				}
				output.put("dslcontent", dslContent);
				if (DEBUG.equalsIgnoreCase(ALL))
					ScrapperUtil.print("DSL FILE CONTENT :::::  " + dslContent, writer);

			} catch (Exception e) {
				LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
				if (DEBUG.equalsIgnoreCase(ALL)) {
					ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
					ScrapperUtil.print("DSL file path not correct.....", writer);
				}
				throw new ScraperException(path_ERROR, e.toString());
			}
		} else {
			throw new ScraperException(NativePath_ERROR, "nativeapppath not found in serviceIdAppId");
		}

		return output;
	}
	
	static void readPropertiesFile(String appID, String apiVersion, String nativeapppath) throws ScraperException {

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
		String propFileName = appID + ".properties";
		String propFileContent = loadScraperFile(appID, apiVersion, nativeapppath, propFileName);
		if(StringUtils.isNotBlank(propFileContent)) {
			Properties scraperProps = new Properties();
			try {
				scraperProps.load(new StringReader(propFileContent));
			} catch (IOException e) {
				throw new ScraperException(prop_file_Not_Found_ERROR, e.getMessage(), e);
			}
			String value;

			for (String key : scraperProps.stringPropertyNames()) {

				try {
					value = ((String) scraperProps.get(key)).trim();

					try {
						if (key.equalsIgnoreCase("debug")) {
							if (value == null || value.trim().length() == 0) {
								DEBUG = DEBUG_DISABLE;
							} else {
								DEBUG = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("connlib")) {

							if (value == null || value.trim().length() == 0) {
								connectionLibrary = HTTPCLIENT_DEFAULT;
							} else {
								connectionLibrary = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("httpnocontent") && StringUtils.isNotBlank(value)) {
							HTTPNOCONTENT = Integer.parseInt(value);
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
						HTTPNOCONTENT = HTTPNOCONTENT_DEFAULT;
					}

					try {
						if (key.equalsIgnoreCase("httpnocontenttimer") && StringUtils.isNotBlank(value)) {
							HTTPNOCONTENTTIMER = Integer.parseInt(value);
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
						HTTPNOCONTENTTIMER = HTTPNOCONTENTIMER_DEFAULT;
					}

					try {
						if (key.equalsIgnoreCase("user-agent") && value != null) {
							USERAGENT = Boolean.parseBoolean(value.toLowerCase());
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
						USERAGENT = USERAGENT_DEFAULT;
					}

					// HTTP PARAMETER ENABLE RELATED STARTS

					try {
						if (key.equalsIgnoreCase("http.proxyhost")) {
							if (value == null || value.trim().length() == 0) {
								HTTP_PROXY_HOST = "";
							} else {
								HTTP_PROXY_HOST = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("http.proxyport") && StringUtils.isNotBlank(value)) {
							HTTP_PROXY_PORT = Integer.parseInt(value);
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
						HTTP_PROXY_PORT = HTTP_PROXY_PORT_DEFAULT;
					}

					try {
						if (key.equalsIgnoreCase("http.proxyuser")) {
							if (value == null || value.trim().length() == 0) {
								HTTP_PROXY_UNAME = "";
							} else {
								HTTP_PROXY_UNAME = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("http.proxypassword")) {
							if (value == null || value.trim().length() == 0) {
								HTTP_PROXY_PASSWD = "";
							} else {
								HTTP_PROXY_PASSWD = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}
					// END OF HTTP PARAMETER ENABLE RELATED

					try {
						if (key.equalsIgnoreCase("ntlm.domain")) {
							if (value == null || value.trim().length() == 0) {
								NT_DOMAIN = "";
							} else {
								NT_DOMAIN = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("ntlm.host")) {
							if (value == null || value.trim().length() == 0) {
								NT_HOST = "";
							} else {
								NT_HOST = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("request.charset.encoding")) {
							if (value == null || value.trim().length() == 0) {
								REQ_CHARSET_ENCODING = "";
							} else {
								REQ_CHARSET_ENCODING = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("response.charset.encoding")) {
							if (value == null || value.trim().length() == 0) {
								RES_CHARSET_ENCODING = "";
							} else {
								RES_CHARSET_ENCODING = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}

					try {
						if (key.equalsIgnoreCase("dynamic.postparam.delimiter")) {
							if (value == null || value.trim().length() == 0) {
								DYNAMIC_POSTPARAM_DELIMITER = "";
							} else {
								DYNAMIC_POSTPARAM_DELIMITER = value;
							}
						}
					} catch (Exception e) {
						LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
					}
				} catch (Exception e) {
					LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
				}
			}
			
			
			
		}
		// Populate config map
		UrlUtil.populateConfigMap();
	}

	public static String loadScraperFile(String appId, String apiVersion, String nativeapppath, String fileName) {
		
		AppVersion appIdVersion =  new AppVersion(appId, apiVersion);
		
		LOGGER.D().debugLog(Logger.T, "Loading assets for application Id : {}, version: {}", appIdVersion.getAppId(), appIdVersion.getVersion());
		ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appIdVersion);		
		LOGGER.D().debugLog(Logger.T, "Loading asset from application metadata : " + fileName);
		String assetType = AssetType.SCRAPPER.getType();
		String fileContent = (String) appMetadata.getAssetByName(assetType, fileName);

		if (fileContent == null) {

			LOGGER.D().debugLog(Logger.T, "Asset content is not found in metadata cache {}", fileName);

			if(!MiddlewareUtils.isAmazonS3Support()) {
				try {

					File filePath = new File(nativeapppath + fileName);
					if (filePath.exists() && isInsideFolder(new File(nativeapppath), filePath)) {
						LOGGER.D().debugLog(Logger.T, "Loading asset from location : {}", filePath.getAbsolutePath());
						try (FileInputStream fileStream = new FileInputStream(filePath)) {
							fileContent = IOUtils.toString(fileStream, StandardCharsets.UTF_8);
						}
						
						Map<String, Object> assetNameValueMap = new HashMap<>();
						assetNameValueMap.put(fileName, fileContent);
						appMetadata.getAssetMap().put(assetType, assetNameValueMap);
					}
				}catch(Exception e) {
					LOGGER.D().debugLog(Logger.T, "Error while loading scrapper file : {}", fileName);
					LOGGER.D().debugLog(Logger.T, "{}", e);
				}
			}

		}
		return fileContent;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	
	
	

	static ServiceDSL loadInitializeDSLs(String appID, String serviceID, HashMap serviceIdAppId, BufferedWriter writer) throws ScraperException {

		// this getDSLContent will return a hash with following keys dslcontent;
		HashMap content = getDSLContent(serviceIdAppId, writer);
		String dslContent = (String) content.get("dslcontent");
		// the above content will have dslcontent mapped in by each servide dsl
		// file

		String[] splitDSLData = null;
		String inputDSLLogic = null;
		String outputDSLLogic = null;

		splitDSLData = dslContent.split("-----");
		int splitDSLDataLength = splitDSLData.length;

		if (splitDSLDataLength < 2) {

			if (DEBUG.equalsIgnoreCase(ALL))
				ScrapperUtil.print("splitDSLDataLength ::  " + splitDSLDataLength, writer);
			throw new ScraperException(seperater_ERROR,
					"splitDSLDataLength is " + splitDSLDataLength + " please seperate input and xpath by -----");
		}

		inputDSLLogic = splitDSLData[0];
		outputDSLLogic = splitDSLData[1];

		ServiceDSL serdsl = new ServiceDSL();
		serdsl.setInputString(inputDSLLogic);
		serdsl.setOutputTree(outputDSLLogic, writer);
		return serdsl;

	}

	static HashMap getServiceIdAppId(HashMap config) throws ScraperException {

		String appID = "";
		String apiVersion = "";
		String serviceID = "";
		String channel = "\n";
		HashMap output = null;
		OutputStreamWriter out = null;
		// this writer will be used to write the service log
		BufferedWriter writer = null;
		String nativeapppath = "";
		String logfolderpath = "";
		if (config.containsKey("appID")) {
			output = new HashMap();
			appID = (String) config.get("appID");
			output.put("appid", appID);
			
			if (config.containsKey("X-Kony-API-Version")) {
				apiVersion = (String) config.get("X-Kony-API-Version");
			}
			if (StringUtils.isBlank(apiVersion)) {
				apiVersion = MiddlewareUtils.getRuntimeVersion(appCache, appID);
			}
			output.put("X-Kony-API-Version", apiVersion);
			
			if (config.containsKey("serviceID")) {
				serviceID = (String) config.get("serviceID");
				output.put("serviceid", serviceID);
				
				if (config.containsKey("ignorehttpproxy")) {
					output.put("ignorehttpproxy", config.get("ignorehttpproxy").toString());
				}
				
				if (MODE.equalsIgnoreCase("IDE")) {
					nativeapppath = SCRAPPER_HOME + File.separator + appID + File.separator + "services" + File.separator + "webconnector" + File.separator + "dsl" + File.separator;
					logfolderpath = SCRAPPER_HOME + File.separator + "temp" + File.separator + appID + File.separator + "scraper" + File.separator + "logs";
			    } else {
			    	nativeapppath = ConfigPathUtil.getMiddlewareHome() + File.separator + "genericscrapper" + File.separator + appID + File.separator;
			    	logfolderpath = nativeapppath + "logs";
			    }				
				
				
				if(MiddlewareUtils.isAmazonS3Support()) {
					nativeapppath = appID + File.separator + "services" + File.separator + "webconnector" + File.separator;
					logfolderpath = System.getProperty("catalina.home") + File.separator + "logs"+ File.separator + "scraper"+ File.separator + appID + File.separator; 		
				}
				LOGGER.I().infoLog(Logger.T, "Scraper files folder path <<<< ::::::: >>>> {}", nativeapppath);
				LOGGER.I().infoLog(Logger.T, "Scraper logs folder path <<<< ::::::: >>>> {}", logfolderpath);			
				output.put("nativeapppath", nativeapppath);
				output.put("logfolderpath", logfolderpath);

				// Socket connection
				Integer socketTime = 60000;
				if (config.containsKey("sockettimeout")) {
					String socketString = (String) config.get("sockettimeout");
					if (StringUtils.isNotBlank(socketString)) {
						socketTime = Integer.valueOf(socketString);
					}
				}
				output.put("sockettimeout", socketTime);


				/****** READ CONFIG FILE START **********************/
				
				readPropertiesFile(appID,apiVersion, nativeapppath);
				/****** READ CONFIG FILE END **********************/

				// SETTING UP INPUT LOG INFO LOG REQ
				if (logfolderpath != null) {
					if (DEBUG.equalsIgnoreCase(ALL) || DEBUG.equalsIgnoreCase(ERROR)) {
						try {

							// LOG FILE LOCATION
							File folderpat = new File(logfolderpath);
							folderpat.mkdirs();
							File logFile = new File(logfolderpath + File.separator + serviceID + ".log");
							if (!isInsideFolder(folderpat, logFile)) {
								throw new IOException("Log file path is outside the log folder: " + serviceID);
							}
							out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
							// PRINT INFO REQ LOG
							if (writer == null)
								writer = new BufferedWriter(out);
							Date date = new Date();
							writer.newLine();
							ScrapperUtil.print(date.toString() + " <<<< ::::::: >>>>" + serviceID, writer);

							if (DEBUG.equalsIgnoreCase(ALL))
								ScrapperUtil.print("CONFIG PARAM  FROM MIDDLEWARE ::: " + config, writer);

							output.put("bufferedwriter", writer);

						} catch (Exception e) {
							LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
							throw new ScraperException(Log_file_ERROR, e.getMessage());
						}
					}
				}
				// SETTING CHANNEL INFO
				if (config.containsKey("channel")) {
					String channel_key = (String) config.get("channel");
					if ("tc".equalsIgnoreCase(channel_key))
						channel = "<br>";
					else if ("rc".equalsIgnoreCase(channel_key))
						channel = "\n";
					else if ("wap".equalsIgnoreCase(channel_key))
						channel = "<br>";
					output.put("channel", channel);
				} else {
					throw new ScraperException(channel_ERROR, "channel param not found in config parameters ");
				}
			} else {
				throw new ScraperException(serviceID_ERROR, "serviceID param not found in config parameters ");
			}
		} else {

			throw new ScraperException(appID_ERROR, "appID param not get in config parameters ");
		}
		// END OF APPID AND SERVICE ID SETTING WITH CHANNEL
		// END FOR MANDATORY PARAM VALIDATION
		return output;
	}

	// One scrape runs at a time, as the settings and the config map it works with are static and shared by every request.
	@SuppressWarnings("rawtypes")
	public static synchronized Result getGenericScrapperData(HashMap config, HashMap postdata, HashMap tMap) throws ScraperException {

		Optional<TemnSpan> span = Tracer.createSpan(ScrapperMain.class, "getGenericScrapperData");
		
		HashMap input = null;
		BufferedWriter writer = null;
		boolean writerClosingFlag = true;
		try {
			HashMap serviceIdAppId = getServiceIdAppId(config);
			writer = (BufferedWriter) serviceIdAppId.get("bufferedwriter");
			String serviceID = (String) serviceIdAppId.get("serviceid");
			String appID = (String) serviceIdAppId.get("appid");
			
			LOGGER.D().debugLog(Logger.T, "ServiceID= {} AppID= {}", serviceID, appID);
			ServiceDSL serviceDslObj = loadInitializeDSLs(appID,serviceID, serviceIdAppId, writer);
			input = ScrapperLogic.scrapperMain(serviceIdAppId, postdata,tMap,serviceDslObj);
			
			if (serviceIdAppId != null) {
				serviceIdAppId.clear();
				serviceIdAppId = null;
			}

			Result result = new Result();
			Iterator itVTD = input.keySet().iterator();
			while (itVTD.hasNext()) {
				String key = (String) itVTD.next();
				
				if (input.get(key) != null && key.startsWith("parsingdataset")) {
					List final_rec = (List) input.get(key);
					int arraySize = final_rec.size();
					
					if (arraySize != 1) {
						throw new Exception("Error in internal processing of VTD data");
					}	
					List<Dataset> datasetArray = (List<Dataset>)final_rec.get(0);
					int datasetArrayLen = datasetArray.size();
					for (int i = 0; i < datasetArrayLen; i++) {
						Dataset dt = datasetArray.get(i);
						result.addDataset(dt);
					}					
				} else if (input.get(key) != null && key.startsWith("newparsingdataset")) {
					List final_rec = (List) input.get(key);
					Dataset dt = (Dataset)final_rec.get(0);
					result.addDataset(dt);
				}
				
			}

			HashMap flds_only = (HashMap) input.get("flds_only");
			int flds_onlyLength = flds_only.size();
			if (flds_onlyLength > 0) {
				Iterator it = flds_only.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();

					String value = "";
					if (flds_only.get(key) != null)
						value = String.valueOf(flds_only.get(key));


					if (key.equalsIgnoreCase("opstatus")) {							
						result.addOpstatusParam(value);		
					} else if( key.equalsIgnoreCase("httpStatusCode")) {
						result.addHttpStatusCodeParam(value);
					}else {
						result.addParam(ScrapperUtil.getKonyParam(key, value));
					}
				}
			}

			if (String.valueOf(flds_only.get("opstatus")).equalsIgnoreCase("0") && input.containsKey("records")) {

				HashMap hashOfRecords = (HashMap) input.get("records");
				int hashOfRecordsLength = hashOfRecords.size();
				if (hashOfRecordsLength > 0) {
					Iterator it = hashOfRecords.keySet().iterator();
					while (it.hasNext()) {
						String mainKey = (String) it.next();

						Dataset dataset = new Dataset();
						dataset.setId(mainKey);

						List arrayofhash = (List) hashOfRecords.get(mainKey);
						int arrayofhashLength = arrayofhash.size();
						if (arrayofhashLength > 0) {

							for (int j = 0; j < arrayofhashLength; j++) {
								Record rec = new Record();
								HashMap subHash = (HashMap) arrayofhash.get(j);
								Iterator subIt = subHash.keySet().iterator();

								while (subIt.hasNext()) {
									String key = (String) subIt.next();
									if (key.equals("innerrecord")) {
										HashMap inner_record_hash = (HashMap) subHash.get(key);
										int inner_record_hash_length = inner_record_hash.size();
										if (inner_record_hash_length > 0) {
											Iterator inner_rec_it = inner_record_hash.keySet().iterator();
											while (inner_rec_it.hasNext()) {
												String inner_rec_main_key = (String) inner_rec_it.next();
												Dataset inner_rec_dataset = new Dataset();
												inner_rec_dataset.setId(inner_rec_main_key);
												List array_of_inner_rec = (List) inner_record_hash.get(inner_rec_main_key);
												int array_of_inner_rec_len  = array_of_inner_rec.size();
												if (array_of_inner_rec_len > 0) {
													for (int k = 0; k < array_of_inner_rec_len; k++) {
														Record inner_rec = new Record();
														HashMap inner_sub_hash = (HashMap) array_of_inner_rec.get(k);
														Iterator inner_sub_it = inner_sub_hash.keySet().iterator();

														while (inner_sub_it.hasNext()) {
															String inner_sub_key = (String) inner_sub_it.next();
															String inner_sub_value = (String) inner_sub_hash.get(inner_sub_key);
															inner_rec.addParam(ScrapperUtil.getKonyParam(inner_sub_key, inner_sub_value));
														}
														inner_rec_dataset.addRecord(inner_rec);
													}
												}
												rec.addDataset(inner_rec_dataset);
											}
										}
									} else {
										String value = (String) subHash.get(key);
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

			if (input.containsKey("founderror")) {
				String error_value = ((String) input.get("founderror")).trim();
				if (error_value.length() != 0) {
					result.addErrMsgParam(error_value);
					result.addOpstatusParam(1);
				}
			}

			if (DEBUG.equalsIgnoreCase(ALL)) {			
				Result copyResult = result;
				List<Param> maskedParams = new ArrayList<Param>();
				List<String> originalValues = new ArrayList<String>();
				Iterator<String> maskKeyListItr = MiddlewareValidationListener.getKeyList().iterator();
				while (maskKeyListItr.hasNext()) {
					String key = (String) maskKeyListItr.next();
					Param param = copyResult.getParamByName(key);
					if (param != null) {
						maskedParams.add(param);
						originalValues.add(param.getValue());
						param.setValue("****");
					}
				}
				if (writer != null && writerClosingFlag) {
					ScrapperUtil.print("Final JSON RESULT :::  " + ResultToJSON.convert(copyResult), writer);
					writer.close();
					writerClosingFlag = false;
				}
				for (int m = 0; m < maskedParams.size(); m++) {
					maskedParams.get(m).setValue(originalValues.get(m));
				}
			}
			if (input != null) {
				input.clear();
				input = null;
			}
			return result;
		} catch (ScraperException e) {
			LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
			if ((DEBUG.equalsIgnoreCase(ALL) || DEBUG.equalsIgnoreCase(ERROR)) && writer != null && writerClosingFlag) {
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
				ScrapperUtil.print(e.getErrorCode() + " " + e.getErrorMessage(), writer);
				Closer.closeQuietly(writer);
				writerClosingFlag = false;
			}
			throw e;
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
			if ((DEBUG.equalsIgnoreCase(ALL) || DEBUG.equalsIgnoreCase(ERROR)) && writer != null && writerClosingFlag) {
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
				ScrapperUtil.print(UNKNOWN_ERRORS + " " + e.getMessage(), writer);
				Closer.closeQuietly(writer);
				writerClosingFlag = false;
			}
			throw new ScraperException(UNKNOWN_ERRORS, e.getMessage(), e);
		}finally {			
			if ((DEBUG.equalsIgnoreCase(ALL) || DEBUG.equalsIgnoreCase(ERROR)) && writer != null && writerClosingFlag) {
				ScrapperUtil.print("finally block of main method", writer);
				Closer.closeQuietly(writer);
				writerClosingFlag = false;
			}
			Tracer.stopSpan(span);
		}
	}

	/**
	 * Builds a dataset from the list of record maps stored under the given key.
	 * 
	 * @param input map holding the record lists
	 * @param datasetKey key of the record list to convert
	 * @return the dataset with one record per map
	 */
	@SuppressWarnings("rawtypes")
	public static Dataset addDatasetsToResult(HashMap input, String datasetKey) {
		Dataset dataset = new Dataset();
		List list = (List) input.get(datasetKey);
		Iterator it = list.iterator();
		while (it.hasNext()) {
			HashMap map = (HashMap) it.next();
			Record record = new Record();
			Iterator it2 = map.keySet().iterator();
			while (it2.hasNext()) {
				String key = (String) it2.next();
				Object val = map.get(key);
				if (val instanceof String) {
					record.addParam(key, (String) val, "String");
				} else if (val instanceof HashMap && key.equalsIgnoreCase("innerrecord")) {
					List<Dataset> innerDataset = getInnerRecord((HashMap) val);
					Iterator innerIt = innerDataset.iterator();
					while (innerIt.hasNext()) {
						record.addDataset((Dataset) innerIt.next());
					}
				}
			}
			dataset.addRecord(record);
		}
		return dataset;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static List<Dataset> getInnerRecord(HashMap innerMap) {
		List<Dataset> dataset = new ArrayList<Dataset>();
		Iterator it = innerMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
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
