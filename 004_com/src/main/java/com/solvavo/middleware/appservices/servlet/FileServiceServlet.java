/*
 * Serves file storage operations over HTTP beneath a mounted base directory: POST uploads
 * multipart content, GET downloads one file or lists a folder, PUT renames a file and DELETE
 * removes one. Each handler first checks a configuration flag and answers 404 when it is set. POST
 * and parameter-less GET also require that the decrypted ACCESS_TOKEN header matches the user id
 * in the claims token. GET, PUT and DELETE build paths from the mount point plus request values
 * and check each one with isWithin before calling the shared adapter, which does the actual file
 * I/O. Results go back as JSON with a message field, except successful downloads, which stream raw
 * bytes.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.commons.security.EncryptDecryptText;
import com.wellato.adapter.fileservice.FileEntity;
import com.wellato.adapter.fileservice.FileServiceAdapterImpl;
import com.wellato.adapter.fileservice.FileServiceDataAdapterException;
import com.wellato.adapter.fileservice.utils.FilePathComputationUtils;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.ServerPropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is base entry point for file related operations
 *
 */
public class FileServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(FileServiceServlet.class);
	/**
	 * Configuration key read by isDisabled; when it resolves to true, every HTTP handler answers
	 * 404 before reading the request.
	 */
	private static final String FILESERVICE_DISABLE = "KONY_SERVER_FILESERVICE_DISABLE";

	/**
	 * Matched as a substring anywhere in the path info, so any path containing it, for example
	 * /x/listAllFiles/y, takes the listing flow.
	 */
	private static final String LIST_ALL_FILES_ENDPOINT = "listAllFiles";
	/**
	 * Header that holds the encrypted user id which isNotAuthorizedRequest compares with the
	 * claims token.
	 */
	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	
	/**
	 * Created lazily by getFileServiceAdapterInstance and then shared by every request this
	 * servlet instance serves.
	 */
	private FileServiceAdapterImpl adapter;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Installs the key that every later decryptText call in this class relies on, so it must
		// run before any request arrives.
		EncryptDecryptText.setSecurityKey(
				ServerPropertiesUtils.getInstance().getProperty("server.encryption.key"));
	}
	
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {

		if(isDisabled()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		LOGGER.D().debugLog(Logger.T, "Entering the DELETE method of FileServiceServlet");
		String filePath;
		// The whole body is read as text before parsing; an empty or non-JSON body makes the
		// JSONObject constructor throw JSONException, which is answered as 400 below.
		String requestBody = IOUtils.toString(request.getReader());

		try {
			JSONObject requestJson = new JSONObject(requestBody);

			String mountedPath = DataAdapterUtil.computeMountedPath();
			// getString throws JSONException when a key is missing or is not a string, so all
			// three body fields are mandatory.
			String folderPath = mountedPath
					+ FilePathComputationUtils.computeFilePathFromSvcAndOpn(
							requestJson.getString("serviceNameSpace"),
							requestJson.getString("securityKey"));

			String fileNameWithExtension = requestJson.getString("fileNameWithExtension");
			
			// Plain concatenation with no separator; the checks below compare normalized paths, so
			// a name such as ../x that climbs out of the folder fails the second check.
			filePath = folderPath + fileNameWithExtension;
			
			// Both checks are needed: the first rejects a namespace or key that escapes the mount,
			// and the second rejects a file name that escapes the folder.
			if (!isWithin(mountedPath, folderPath) || !isWithin(folderPath, filePath)) {
				LOGGER.E().errorLog(Logger.T, "The file path is outside the file service folder");
				sendResponseBack(response, "Invalid file path", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
		} catch (JSONException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			sendResponseBack(response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		try {
			// Adapter failures carry their own HTTP status, which is passed through unchanged.
			getFileServiceAdapterInstance().deleteBinary(filePath);
			LOGGER.D().debugLog(Logger.T, "Exiting the DELETE method of FileServiceServlet");
			sendResponseBack(response, "File deleted successfully", HttpServletResponse.SC_OK);
		} catch (FileServiceDataAdapterException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
		}
	}
	
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException { 

		if(isDisabled()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		LOGGER.D().debugLog(Logger.T, "Entering the PUT method of KonyFileServiceServlet");
		
		String serviceNameSpace;
		String securityKey;
		String fileNameWithExtension;
		String renameFileNameWithExtension;
		
		String requestBody = IOUtils.toString(request.getReader());

		try {
			JSONObject requestJson = new JSONObject(requestBody);

			serviceNameSpace = requestJson.getString("serviceNameSpace");
			securityKey = requestJson.getString("securityKey");
			fileNameWithExtension = requestJson.getString("fileNameWithExtension");
			renameFileNameWithExtension = requestJson.getString("renameFileNameWithExtension");
			
			// Blank means null, empty or whitespace only; getString already rejects missing keys,
			// so this catches values such as "" or "  ".
			if(StringUtils.isBlank(fileNameWithExtension) || StringUtils.isBlank(renameFileNameWithExtension)) {
				LOGGER.E().errorLog(Logger.T, "The file name cannot be null");
				sendResponseBack(response, "Filename cannot be null or empty", HttpServletResponse.SC_BAD_REQUEST);
				LOGGER.D().debugLog(Logger.T, "Exiting the FileServiceServlet");
				return;
			}
			
			String mountedPath = DataAdapterUtil.computeMountedPath();
			// Here the folder is the mount point plus the raw namespace, unlike DELETE and GET,
			// which derive it from namespace and key together.
			String folderPath = mountedPath + serviceNameSpace;
			// The separator is inserted only for checking; for example, folder /m/ns with name
			// ../other normalizes to /m/other, which is not under /m/ns, so the request gets 400.
			if (!isWithin(mountedPath, folderPath)
					|| !isWithin(folderPath, folderPath + File.separator + fileNameWithExtension)
					|| !isWithin(folderPath, folderPath + File.separator + renameFileNameWithExtension)) {
				LOGGER.E().errorLog(Logger.T, "The file path is outside the file service folder");
				sendResponseBack(response, "Invalid file path", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
		} catch (JSONException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			sendResponseBack(response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		try {
			// The mounted path is recomputed and combined with the namespace the same way as
			// folderPath above.
			getFileServiceAdapterInstance().rename(DataAdapterUtil.computeMountedPath() + serviceNameSpace, securityKey, fileNameWithExtension, renameFileNameWithExtension);
			LOGGER.D().debugLog(Logger.T, "Exiting the PUT method of FileServiceServlet");
			sendResponseBack(response, "File renamed successfully", HttpServletResponse.SC_OK);
		} catch (FileServiceDataAdapterException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
		}
		
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		if(isDisabled()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		if(isNotAuthorizedRequest(request)) {
			LOGGER.E().errorLog(Logger.T, "The user doesn't have the permission to access the resource");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		LOGGER.D().debugLog(Logger.T, "Entering the POST method of FileServiceServlet");
		
		// isMultipartContent requires a POST with a multipart content type; anything else is
		// refused with 400 before any parsing.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (!isMultipart) {
			LOGGER.E().errorLog(Logger.T, "This request doesn't contain Multipart content");
			sendResponseBack(response, "There is no multipart content in the request",
					HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		LOGGER.D().debugLog(Logger.T, "This request contains multipart content");

		try {
			// Built without a file item factory, this uses the streaming API: items are read from
			// the request as the adapter walks the iterator, so it can be consumed only once and
			// only during this request.
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(request);
			getFileServiceAdapterInstance().uploadBinary(DataAdapterUtil.computeMountedPath(), iter);
			sendResponseBack(response, "File uploaded successfully", HttpServletResponse.SC_OK);
			
		} catch (FileUploadException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			// Failures while parsing the multipart stream map to 500, while adapter failures keep
			// the adapter's own status.
			sendResponseBack(response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FileServiceDataAdapterException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
		}

		LOGGER.D().debugLog(Logger.T, "Exiting the FileServiceServlet");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		if(isDisabled()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		LOGGER.D().debugLog(Logger.T, "Entering GET method of Servlet");
		
		String pathInfo = request.getPathInfo();
		LOGGER.D().debugLog(Logger.T, "PathInfo is computed: {}", pathInfo);
		String serviceNameSpace = request.getParameter("serviceNameSpace");
		String securityKey = request.getParameter("securityKey");
		
		// Only a request without extra path information goes through the authorization check;
		// requests with path info, including listing, use namespace and key exactly as sent.
		if(pathInfo == null) {
			
			if(isNotAuthorizedRequest(request)) {
				LOGGER.E().errorLog(Logger.T, "The user doesn't have the permission to access the resource");
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			
			// Without a path, the parameters arrive encrypted
			serviceNameSpace = EncryptDecryptText.getInstance().decryptText(serviceNameSpace);
			securityKey = EncryptDecryptText.getInstance().decryptText(securityKey);
		}

		doGetCore(request, response, pathInfo, serviceNameSpace, securityKey);
	}
	
	private void doGetCore(HttpServletRequest request, HttpServletResponse response, String pathInfo,
			String serviceNameSpace, String securityKey) throws IOException {

		String mountedPath = DataAdapterUtil.computeMountedPath();
		String filePath = mountedPath
				+ FilePathComputationUtils.computeFilePathFromSvcAndOpn(serviceNameSpace, securityKey);
		
		// The listing flow uses this folder path directly, so this first check is its only guard
		// against leaving the mount.
		if (!isWithin(mountedPath, filePath)) {
			LOGGER.E().errorLog(Logger.T, "The file path is outside the file service folder");
			sendResponseBack(response, "Invalid file path", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// pathInfo is null for the decrypted form, so listing is reachable only through a path
		// such as /listAllFiles.
		if (pathInfo != null && pathInfo.indexOf(LIST_ALL_FILES_ENDPOINT) != -1) {
			LOGGER.D().debugLog(Logger.T, "Entering the listAllFiles flow");
			getListAllFiles(response, filePath);
			LOGGER.D().debugLog(Logger.T, "Exiting the listAllFiles flow. Exiting the FileServiceServlet");
			return;
		}
		
		LOGGER.D().debugLog(Logger.T, "Entering downloadBinary Flow");
		// The file name is decrypted in both GET forms, even when namespace and key came as plain
		// parameters.
		String fileNameWithExtension = EncryptDecryptText.getInstance()
				.decryptText(request.getParameter("fileNameWithExtension"));
		
		if(StringUtils.isBlank(fileNameWithExtension)) {
			LOGGER.E().errorLog(Logger.T, "The file name cannot be null");
			sendResponseBack(response, "Filename cannot be null or empty", HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.D().debugLog(Logger.T, "Exiting the FileServiceServlet");
			return;
		}
		
		String folderPath = filePath;
		// Concatenated without a separator, the same way DELETE builds its path.
		filePath = filePath + fileNameWithExtension;

		if (!isWithin(folderPath, filePath)) {
			LOGGER.E().errorLog(Logger.T, "The file path is outside the file service folder");
			sendResponseBack(response, "Invalid file path", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		try {
			// The content type is set before streaming starts; once getOutputStream has been
			// taken, the servlet API forbids getWriter, which is why errors here go through
			// sendResponseBackUsingOutputStream.
			response.setContentType("application/octet-stream");
			getFileServiceAdapterInstance().downloadBinary(filePath, response.getOutputStream());
			
		} catch (FileServiceDataAdapterException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			sendResponseBackUsingOutputStream(response, e.getMessage(), e.getHttpStatusCode());
		}

		LOGGER.D().debugLog(Logger.T, "Exiting the FileServiceServlet");
	}

	/**
	 * Synchronized so that concurrent first requests create a single adapter; every later call
	 * returns that same instance.
	 */
	private synchronized FileServiceAdapterImpl getFileServiceAdapterInstance() {
		if(adapter == null) {
			adapter = new FileServiceAdapterImpl();
		}
		return adapter;
	}

	/**
	 * Lists the folder through the adapter and answers with a JSON object where "Number Of Files"
	 * holds the count and "files" holds objects with Name, Type, LastUpdatedTime and SizeInBytes;
	 * for example, two entities give {"Number Of Files":2,"files":[{...},{...}]}. An adapter error
	 * is answered with its own status instead.
	 */
	private void getListAllFiles(HttpServletResponse response, String filePath) throws IOException {

		List<FileEntity> entities;
		try {
			entities = getFileServiceAdapterInstance().listAllFileEntities(filePath);
		} catch (FileServiceDataAdapterException e) {
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
			return;
		}

		JSONArray listFiles = new JSONArray();
		for (int i = 0; i < entities.size(); i++) {

			JSONObject file = new JSONObject();
			file.put("Name", entities.get(i).getName());
			file.put("Type", entities.get(i).getType().getName());
			file.put("LastUpdatedTime", entities.get(i).getLastUpdatedDate());
			file.put("SizeInBytes", entities.get(i).getSizeInBytes());

			listFiles.put(file);
		}

		JSONObject responseObj = new JSONObject();
		responseObj.put("Number Of Files", entities.size());
		responseObj.put("files", listFiles);

		sendResponseBack(response, responseObj, HttpServletResponse.SC_OK);
	}

	/**
	 * Wraps a plain message as {"message": text} and delegates to the JSON variant.
	 */
	private void sendResponseBack(HttpServletResponse response, String message, int status) throws IOException {
		JSONObject responseObj = new JSONObject();
		responseObj.put("message", message);
		sendResponseBack(response, responseObj, status);
	}

	/**
	 * Status and content type are set before the writer is taken, so both are in place when the
	 * body is written.
	 */
	private void sendResponseBack(HttpServletResponse response, JSONObject responseObj, int status) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.getWriter().write(responseObj.toString());
	}

	/**
	 * Produces the same JSON shape as sendResponseBack but writes it as bytes, for use once the
	 * output stream is in use; getBytes uses the platform default charset.
	 */
	private void sendResponseBackUsingOutputStream(HttpServletResponse response, String message, int status)
			throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");

		JSONObject responseObj = new JSONObject();
		responseObj.put("message", message);

		response.getOutputStream().write(responseObj.toString().getBytes());
	}

	/**
	 * Returns true unless the claims token yields a non-blank user id equal to the decrypted
	 * ACCESS_TOKEN header, so a blank id from the claims token always counts as unauthorized.
	 */
	private boolean isNotAuthorizedRequest(HttpServletRequest request) {
		String puidBeforeDecryption = request.getHeader(ACCESS_TOKEN);
		String puidAfterDecryption = EncryptDecryptText.getInstance().decryptText(puidBeforeDecryption);
		String claimsToken = request.getHeader("X-Kony-Authorization");
		String puidFromClaimsToken = IdentityUtils.getPuidFromClaimsToken(claimsToken);
		
		return !(StringUtils.isNotBlank(puidFromClaimsToken) && puidFromClaimsToken.equals(puidAfterDecryption));
	}

	private static boolean isDisabled() {
		// Defaults to false, so the service stays enabled when the key is not configured.
		return ConfigUtility.getBoolean(FILESERVICE_DISABLE, false);
	}

	/**
	 * Both paths are made absolute and normalized before the element-wise startsWith, so /m/a/../b
	 * becomes /m/b, and /m/fsx is not inside /m/fs because whole name elements are compared. A
	 * null argument becomes the empty path, which resolves to the working directory, and a string
	 * the file system cannot parse counts as outside.
	 */
	private static boolean isWithin(String basePath, String path) {
		try {
			Path base = Paths.get(basePath == null ? "" : basePath).toAbsolutePath().normalize();
			Path target = Paths.get(path == null ? "" : path).toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
}
