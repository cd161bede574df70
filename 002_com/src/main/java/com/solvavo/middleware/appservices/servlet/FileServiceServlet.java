/*
 * Serves a file store over HTTP. DELETE removes a file, PUT renames one, POST uploads multipart
 * items, and GET either lists a folder or streams one file. Every handler first checks a config
 * flag and answers 404 when it is set. A folder path is the mounted root from DataAdapterUtil
 * joined with a path computed from the service namespace and security key. All file work goes
 * through one lazily created adapter shared by every request. Replies are JSON, except that a
 * download writes raw bytes. POST, and GET without path info, require the decrypted ACCESS_TOKEN
 * header to match the user id taken from the claims token.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.commons.security.EncryptDecryptText;
import com.wellato.adapter.fileservice.FileEntity;
import com.wellato.adapter.fileservice.FileServiceAdapterImpl;
import com.wellato.adapter.fileservice.FileServiceDataAdapterException;
import com.wellato.adapter.fileservice.utils.FilePathComputationUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.ServerPropertiesUtils;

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
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger(FileServiceServlet.class);
	/**
	 * Config key read by isDisabled; when it resolves to true, each of the four handlers replies
	 * 404 before doing anything else.
	 */
	private static final String FILESERVICE_DISABLE = "KONY_SERVER_FILESERVICE_DISABLE";
	private static final String LIST_ALL_FILES_ENDPOINT = "listAllFiles";
	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";

	/**
	 * Built on first use by getFileServiceAdapterInstance and then reused for every request to
	 * this servlet; read it only through that synchronized method.
	 */
	private FileServiceAdapterImpl adapter;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Sets the key EncryptDecryptText uses from the server.encryption.key property. The
		// container runs init before any request, so the key is in place before parameters or the
		// access token header are decrypted.
		EncryptDecryptText.setSecurityKey(ServerPropertiesUtils.getInstance().getProperty("server.encryption.key"));
	}
	
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		if (isDisabled()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		LOGGER.debug("Entering the DELETE method of FileServiceServlet");
		// The whole body is read as text and parsed as JSON. getString throws JSONException when
		// serviceNameSpace, securityKey or fileNameWithExtension is missing, and the catch below
		// turns that into a 400 carrying the parser message.
		String requestBody = IOUtils.toString(request.getReader());
		String filePath;
		try {
			JSONObject requestJson = new JSONObject(requestBody);
			// The folder is the mounted root plus the path computed from namespace and key; the
			// file name is then appended by plain string concatenation.
			filePath = DataAdapterUtil.computeMountedPath()
					+ FilePathComputationUtils.computeFilePathFromSvcAndOpn(requestJson.getString("serviceNameSpace"), requestJson.getString("securityKey"));
			
			String fileNameWithExtension = requestJson.getString("fileNameWithExtension");
			String folderPath = filePath;
			filePath = filePath + fileNameWithExtension;
			// Rejects names that normalise outside the folder. For example, "../other/x.txt"
			// resolves above the folder, startsWith fails, and the caller gets 400 before the
			// adapter is touched.
			if (!isInsideFolder(folderPath, filePath)) {
				LOGGER.error("The file path is outside of the service folder");
				sendResponseBack(response, "Invalid file name", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
		} catch (JSONException e1) {
			LOGGER.error(e1, e1);
			sendResponseBack(response, e1.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		try {
			// filePath is definitely assigned here because every catch path above returns.
			getFileServiceAdapterInstance().deleteBinary(filePath);
			LOGGER.debug("Exiting the DELETE method of FileServiceServlet");
			sendResponseBack(response, "File deleted successfully", HttpServletResponse.SC_OK);
		} catch (FileServiceDataAdapterException e) {
			LOGGER.error(e, e);
			// The adapter exception carries its own HTTP status, which is passed through
			// unchanged.
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
		}
	}	

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		if (isDisabled()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		LOGGER.debug("Entering the PUT method of KonyFileServiceServlet"); 
		String requestBody = IOUtils.toString(request.getReader());
		
		String serviceNameSpace;
		String securityKey;
		String fileNameWithExtension;
		String renameFileNameWithExtension;
		try {
			JSONObject requestJson = new JSONObject(requestBody);
			serviceNameSpace = requestJson.getString("serviceNameSpace");
			securityKey = requestJson.getString("securityKey");
			fileNameWithExtension = requestJson.getString("fileNameWithExtension");
			renameFileNameWithExtension = requestJson.getString("renameFileNameWithExtension");
			
			// isBlank treats empty and whitespace-only names the same as null, so a name like "  "
			// is rejected with 400.
			if (StringUtils.isBlank(fileNameWithExtension) || StringUtils.isBlank(renameFileNameWithExtension)) {
				LOGGER.error("The file name cannot be null");
				sendResponseBack(response, "Filename cannot be null or empty", HttpServletResponse.SC_BAD_REQUEST);
				LOGGER.debug("Exiting the FileServiceServlet");
				return;
			}
		} catch (JSONException e1) {
			LOGGER.error(e1, e1);
			sendResponseBack(response, e1.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		try {
			// rename receives the mounted root joined to the raw namespace plus the key and both
			// names. Resolving the folder is left to the adapter, unlike DELETE and GET, which
			// compute the folder path here.
			getFileServiceAdapterInstance().rename(DataAdapterUtil.computeMountedPath() + serviceNameSpace, securityKey,
					fileNameWithExtension, renameFileNameWithExtension);
			LOGGER.debug("Exiting the PUT method of FileServiceServlet");
			sendResponseBack(response, "File renamed successfully", HttpServletResponse.SC_OK);
		} catch (FileServiceDataAdapterException e) {
			LOGGER.error(e, e);
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
		} 
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		if (isDisabled()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// Authorization is checked before the multipart test, so a caller that fails it gets 403
		// without the body being read.
		if (isNotAuthorizedRequest(request)) {
			LOGGER.error("The user doesn't have the permission to access the resource");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
		}
		
		LOGGER.debug("Entering the POST method of FileServiceServlet"); 
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (!isMultipart) {
			LOGGER.error("This request doesn't contain Multipart content");
			sendResponseBack(response, "There is no multipart content in the request", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		LOGGER.debug("This request contains multipart content");
		try {
			// This is the streaming API: getItemIterator reads parts lazily from the request
			// stream, so the adapter consumes items as they arrive. The iterator is only usable
			// during this request.
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(request);

			// The adapter gets only the mounted root and the item iterator; any further path
			// handling happens inside it.
			getFileServiceAdapterInstance().uploadBinary(DataAdapterUtil.computeMountedPath(), iter);
			sendResponseBack(response, "File uploaded successfully", HttpServletResponse.SC_OK);
		} catch (FileUploadException e) {
			LOGGER.error(e, e);
			sendResponseBack(response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FileServiceDataAdapterException e) {
			LOGGER.error(e, e);
			sendResponseBack(response, e.getMessage(), e.getHttpStatusCode());
		}
		LOGGER.debug("Exiting the FileServiceServlet");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		if (isDisabled()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		LOGGER.debug("Entering GET method of Servlet");
		// Path info selects the mode. When it is null, the request is a download whose namespace
		// and key are encrypted and must pass authorization. When it is present, it is used to
		// detect the listing endpoint.
		String pathInfo = request.getPathInfo();
		LOGGER.debug("PathInfo is computed:" + pathInfo);

		// Get the Servicenamespace and security info from the request
		String serviceNameSpace = request.getParameter("serviceNameSpace");
		String securityKey = request.getParameter("securityKey");
		
		// When path info is present, namespace and key are taken as sent, with no decryption and
		// no authorization check.
		if (pathInfo == null) {
			if (isNotAuthorizedRequest(request)) {
				LOGGER.error("The user doesn't have the permission to access the resource");
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
			}
			// Decrypt the folder path details from the request
			serviceNameSpace = EncryptDecryptText.getInstance().decryptText(serviceNameSpace);
			securityKey = EncryptDecryptText.getInstance().decryptText(securityKey);
		}
		
		String filePath = DataAdapterUtil.computeMountedPath() 
				+ FilePathComputationUtils.computeFilePathFromSvcAndOpn(serviceNameSpace, securityKey);
		// indexOf matches anywhere in the path info, so both "/listAllFiles" and
		// "/a/listAllFiles/b" select the listing.
		if (pathInfo != null && pathInfo.indexOf(LIST_ALL_FILES_ENDPOINT) != -1) {
			// Do the listAllFiles functionality
			LOGGER.debug("Entering the listAllFiles flow");
			getListAllFiles(response, filePath);
			LOGGER.debug("Exiting the listAllFiles flow. Exiting the FileServiceServlet");
			return;
		}

		// Perform download binary operation
		LOGGER.debug("Entering downloadBinary Flow");

		// The file name is decrypted in both download modes, whether or not path info is present.
		String fileNameWithExtension = EncryptDecryptText.getInstance().decryptText(request.getParameter("fileNameWithExtension"));
		
		if (StringUtils.isBlank(fileNameWithExtension)) {
			LOGGER.error("The file name cannot be null");
			sendResponseBack(response, "Filename cannot be null or empty", HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.debug("Exiting the FileServiceServlet");
			return;
		}
		
		String folderPath = filePath;
		filePath = filePath + fileNameWithExtension;
		if (!isInsideFolder(folderPath, filePath)) {
			LOGGER.error("The file path is outside of the service folder");
			sendResponseBack(response, "Invalid file name", HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.debug("Exiting the FileServiceServlet");
			return;
		}
		try {
			// The content type is set before streaming starts. On an adapter error,
			// sendResponseBackUsingOutputStream resets it to JSON. That helper writes through the
			// output stream because the Servlet API does not allow getWriter after getOutputStream
			// has been called.
			response.setContentType("application/octet-stream");
			getFileServiceAdapterInstance().downloadBinary(filePath, response.getOutputStream());
		} catch (FileServiceDataAdapterException e) {
			LOGGER.error(e, e);
			sendResponseBackUsingOutputStream(response, e.getMessage(), e.getHttpStatusCode());
		} 
		LOGGER.debug("Exiting the FileServiceServlet");
	}

	/**
	 * Synchronized so that two concurrent first requests cannot each build their own adapter.
	 */
	private synchronized FileServiceAdapterImpl getFileServiceAdapterInstance() {
		if (adapter == null)
			adapter = new FileServiceAdapterImpl();
		return adapter;
	}

	/**
	 * Replies {"Number Of Files": n, "files": [...]}, where each entry has Name, Type,
	 * LastUpdatedTime and SizeInBytes. An empty folder gives a count of 0 and an empty array; an
	 * adapter error replies with its message and status instead.
	 */
	private void getListAllFiles(HttpServletResponse response, String filePath) throws java.io.IOException {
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
	 * Wraps the text as {"message": text} and delegates to the JSONObject overload.
	 */
	private void sendResponseBack(HttpServletResponse response, String message, int status)
			throws java.io.IOException {
		JSONObject responseObj = new JSONObject();
		responseObj.put("message", message);
		sendResponseBack(response, responseObj, status);
	}

	/**
	 * Status and content type are set before writing, since they must be in place before the
	 * response body is committed.
	 */
	private void sendResponseBack(HttpServletResponse response, JSONObject responseObj, int status)
			throws java.io.IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.getWriter().write(responseObj.toString());
	}

	/**
	 * Variant for the download path, where getOutputStream has already been called and getWriter
	 * can no longer be used.
	 */
	private void sendResponseBackUsingOutputStream(HttpServletResponse response, String message, int status)
			throws java.io.IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		JSONObject responseObj = new JSONObject();
		responseObj.put("message", message);
		response.getOutputStream().write(responseObj.toString().getBytes());
	}
	
	/**
	 * Returns true, meaning refused, when the claims token yields a blank user id or one that
	 * differs from the decrypted ACCESS_TOKEN value. A match such as "u1" against "u1" returns
	 * false.
	 */
	private boolean isNotAuthorizedRequest(HttpServletRequest request) {
		/*
		 *  Compare the PUID in ACCESS_TOKEN with the PUID in X-Kony-Authorization (claimsToken).
		 */
		String puidBeforeDecryption = request.getHeader(ACCESS_TOKEN);
		String puidAfterDecryption = EncryptDecryptText.getInstance().decryptText(puidBeforeDecryption);
		String claimsToken = request.getHeader("X-Kony-Authorization");
		String puidFromClaimsToken = DataAdapterUtil.getPuidFromClaimsToken(claimsToken);
		
		return !(StringUtils.isNotBlank(puidFromClaimsToken) && puidFromClaimsToken.equals(puidAfterDecryption));
		
	}

	/**
	 * Defaults to false, so the service stays enabled unless config sets the flag.
	 */
	private static boolean isDisabled() {
		return ConfigUtility.getBoolean(FILESERVICE_DISABLE, false);
	}

	/**
	 * Both paths are made absolute and normalised, so "." and ".." are resolved before comparing.
	 * startsWith compares whole path elements, not characters. For example, base /m/svc and file
	 * /m/svc/a/../b.txt normalise to /m/svc/b.txt, which is accepted. A target equal to the base,
	 * such as an empty name, is refused, and a path the platform cannot parse returns false.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) {
		try {
			Path base = Paths.get(folderPath).toAbsolutePath().normalize();
			Path target = Paths.get(filePath).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}	
}
