/*
 * Relays a config-update notification to every middleware instance, then updates the local storage
 * database. On a POST with S3 support on, it gets the cluster's private IPs from CloudUtils and
 * re-posts the message, appID, APIVersion, sharedassets and the request's server name to each
 * instance's konyConfigServices endpoint as a UTF-8 form body built by setPostParams and getQuery.
 * After that loop, a "configUpdate.services" message with both appID and APIVersion makes
 * executeFlywayScripts copy that version's .sql files from S3 into a local folder and run the
 * migration there. GET only answers with a plain-text refusal.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.asset.AssetUtil;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.flywaydb.core.api.FlywayException;

/**
 * Servlet that relays config update notifications to all middleware instances
 */
public class KonyRelayService extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(KonyRelayService.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			PrintWriter pw = response.getWriter();
			pw.write("HTTP GET is not supported.");
			pw.flush();
		} catch (Throwable t) {
			LOGGER.error("caught throwable at top level", t);
		}
	}

	/**
	 * Does nothing when S3 support is off, so the container's default status is returned. Each
	 * instance is tried in turn; a failure is logged and the loop moves on to the next IP.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.info("KonyRelayService - post method ");
		// Support config update from s3
		if (MiddlewareUtils.isAmazonS3Support()) {
			//Collect all the private Ips from cluster, so that message can be sent to all middleware instance.
			List<String> privateIpsList = CloudUtils.getPrivateIps();
			LOGGER.debug("privateIpsList :: "+privateIpsList.toString());

			String applicationId = request.getParameter("appID");
			String apiVersion = request.getParameter("APIVersion");

			//as we are allowing to deploy middleware directly with app name as context path. to handle this, context path is taken from MiddlewareValidationListener if its not services
			String contextPath = MiddlewareValidationListener.getContextpathORappId();
			//Get application Id
			if(!"services".equals(MiddlewareValidationListener.getContextpathORappId())){
				// Any context path other than "services" replaces the appID parameter for both the
				// forwarded request and the flyway step. For example, context path "bank" with
				// appID=x forwards appID=bank.
				applicationId = MiddlewareValidationListener.getContextpathORappId();
			}

			String message = request.getParameter("message");
			String sharedAssets = request.getParameter("sharedassets");
			String domainName = request.getServerName();
			LOGGER.debug("Notification Message " + message);
			LOGGER.debug("context path" + contextPath);
			LOGGER.debug("appID " + applicationId);
			LOGGER.debug("sharedassets " + sharedAssets);

			String configUpdateUrl = null;

			//Iterate over privateIpsList and send message to all middleware instance where notification message will be posted over HTTP by passing all the parameters. 
			for(String ipAddress : privateIpsList){
				configUpdateUrl = "http://" + ipAddress + "/" + contextPath + "/" + "konyConfigServices";
				OutputStream os = null;
				try {
					LOGGER.debug("config update Url formed " + configUpdateUrl);

					URL url = new URL(configUpdateUrl);
					String updateUrl = url.toString();
					if(StringUtils.isNotBlank(updateUrl)){

						//Create URLConnection and set parameters
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);

						List<NameValuePair> params = new ArrayList<NameValuePair>();

						// The message is added even when null; getQuery then drops its value but
						// still keeps its separator.
						params.add(new BasicNameValuePair("message", message));

						/**added domain name**/
						params.add(new BasicNameValuePair("domainName",domainName));
						if(StringUtils.isNotBlank(apiVersion)){
							params.add(new BasicNameValuePair("APIVersion", apiVersion.trim()));
						}

						if(StringUtils.isNotBlank(applicationId)){
							params.add(new BasicNameValuePair("appID", applicationId.trim()));
						}
						if(StringUtils.isNotBlank(sharedAssets)){
							params.add(new BasicNameValuePair("sharedassets", sharedAssets.trim()));
						}

						os = conn.getOutputStream();
						if (os != null) {
							setPostParams(os, params);
						}
						// Set again on each loop pass, so the caller sees the response code of the
						// last instance that answered.
						response.setStatus(conn.getResponseCode());
						LOGGER.debug("Post method Response code " + conn.getResponseCode() + " of url : " + url);

						//disconnect
						conn.disconnect();
					}
				}catch(Throwable ex){
					LOGGER.error("Exception in RelayService ", ex);
				}finally{
					// Runs whether or not the post succeeded, so the stream is released even after
					// an exception.
					Closer.closeQuietly(os);
				}
			}

			/*add/modify/delete services to database using flyway migrate*/
			try {

				// Runs only after every instance has been notified. Its failures are logged only
				// and do not change the status already set.
				if ("configUpdate.services".equals(message) && StringUtils.isNotBlank(applicationId) && StringUtils.isNotBlank(apiVersion)) {
					executeFlywayScripts(new AppVersion(applicationId.trim(), apiVersion.trim()));
				}

			} catch (Throwable ex) {
				LOGGER.error("Exception while executing storage service scripts ", ex);
			}
		}
	}
	
	/**Execute flyway scripts if present for the application**/
	private void executeFlywayScripts(AppVersion appVersion) throws Exception {
		
		LOGGER.debug("Executing flyway scripts for Application : " + appVersion.getAppId() + ", version : " + appVersion.getVersion());
		// A one-element array, because the migration call takes its schema names as an array.
		String[] schemaName = new String[1];
		DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
		schemaName[0] = databaseHelper.getStorageDatabaseName(appVersion.getAppId());
		// The local script folder is named after the app's storage schema. It is checked by
		// isDirPathValid before being created, and a bad name aborts the method.
		String flywayScriptsDirPath = ConfigPathUtil.getPublishedAppsDirPath() + schemaName[0] + "/";
		if (!MiddlewareUtils.isDirPathValid(flywayScriptsDirPath)) {
			LOGGER.error("Invalid folder name " + flywayScriptsDirPath);
			throw new Exception("Path manipulation - folder name contains malicious text " + flywayScriptsDirPath);
		}
		MiddlewareIOUtils.makeDirIfNotexist(flywayScriptsDirPath);
		final String S3ConfigBucketName = CloudUtils.getS3BucketName();
		final AmazonS3 s3Client = CloudUtils.getAmazonS3Client();

		StringBuilder flywayFolderPath = new StringBuilder();
		flywayFolderPath.append(appVersion.getAppId());
		// Uses the same key layout as KonyConfigService: version "1.0" has no version segment. For
		// example, app "a" at version "2.1" is read from "a/V2.1/services/" plus the flyway type
		// and "/".
		if(!"1.0".equalsIgnoreCase(appVersion.getVersion())) {
			flywayFolderPath.append("/V").append(appVersion.getVersion());
		}
		flywayFolderPath.append("/").append("services").append("/");

		flywayFolderPath.append(AssetManagerFactory.AssetType.FLYWAY.getType()).append("/");

		//Get the flyway folder from s3 bucket and execute it.
		for (final S3ObjectSummary summary : S3Objects.withPrefix(s3Client, S3ConfigBucketName, flywayFolderPath.toString())) {
			final String fileName = summary.getKey();
			// Only keys ending in ".sql" are copied; any other object under the prefix is ignored.
			if (fileName.endsWith(".sql")) {
				LOGGER.debug("Found flyway sql file to execute : " + fileName);
				final S3Object s3Object = s3Client.getObject(S3ConfigBucketName, fileName);

				if (s3Object != null) {
					InputStream fileStream = null;
					OutputStream outputStream = null;
					try {
						String fileNameWithoutPath = AssetUtil.removePathFromS3FileName(fileName);
						fileStream = s3Object.getObjectContent();
						// Writes under the bare file name, overwriting a same-named script left by
						// an earlier run.
						outputStream = new FileOutputStream(flywayScriptsDirPath + fileNameWithoutPath);
						IOUtils.copy(fileStream, outputStream);
					} catch (Exception e) {
						LOGGER.error("Error while copying flyway scripts ", e);
						// Rethrowing stops the copy loop before any migration runs; doPost catches
						// and logs it.
						throw e;
					} finally {
						Closer.closeAllQuietly(new Closeable[]{fileStream, outputStream});
					}

				}
			}
		}
		try {
			// Runs over the whole local folder, so earlier scripts are included too. Migration
			// errors are logged here and not passed up.
			databaseHelper.executeDatabaseMigrationScripts(flywayScriptsDirPath, schemaName, databaseHelper.getComponentProperties(), true);
		} catch (FlywayException e) {
			LOGGER.error("Error while executing flyway migrate ", e);
		} catch (Exception e) {
			LOGGER.error("Error while executing flyway migrate ", e);
		}
	}
	
	/**This is helper method to write the post parameters to the HTTP request**/
	private void setPostParams(OutputStream os, List<NameValuePair> params) {
		try {

			// The writer wraps the connection's stream, so closing it below also closes that
			// stream before the response code is read.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getQuery(params));
			writer.flush();
			Closer.closeQuietly(writer);
		} catch (IOException e) {
			LOGGER.error("IOExcpetion ", e);
		}
		
	}
	/**This is helper method to encode all the multiple post parameter values into a query string**/
	private String getQuery(List<NameValuePair> params){
		StringBuilder result = new StringBuilder();
		boolean first = true;
		LOGGER.debug("getQuery Prams ::::::::::::::::::"+params);
		for (NameValuePair pair : params) {
			// "&" goes before every pair after the first, even one that is then skipped for a
			// blank name or value. For example, a null message followed by domainName "h" gives
			// "&domainName=h".
			if (first) {
				first = false;
			} 
			else {
				result.append("&");
			}
			// Blank names or values are left out entirely rather than sent as empty.
			if (StringUtils.isNotBlank(pair.getName()) && StringUtils.isNotBlank(pair.getValue())) {
				result.append(EncodeUtils.encode(pair.getName()));
				result.append("=");
				result.append(EncodeUtils.encode(pair.getValue()));
			}

		}
		return result.toString();
	}
}
