/*
 * Static helpers for servlet handling. They split request path info into segments or strings, read
 * two request headers, and turn a URL-encoded request body into a JSON object.
 */
package com.wellato.foundation.common.util;

import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.PathSegment;

import org.apache.cxf.jaxrs.impl.PathSegmentImpl;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class AfnServletUtil {
	private static final Logger logger = Logger.getLogger(AfnServletUtil.class);
	/**
	 * Empty pieces from leading, trailing or doubled slashes are dropped, so "/a//b/" gives the
	 * segments a and b. A null path gives an empty list.
	 */
	public static List<PathSegment> getPathSegmentsFromPathInfo(String pathInfo) {
		String[] pathParts = null;

		if (pathInfo != null) {
			pathParts = pathInfo.split("/");
		}

		List<PathSegment> list = new ArrayList<PathSegment>();

		if (pathParts != null) {
			for (String path : pathParts) {
				if (!path.equals("")) {
					list.add(new PathSegmentImpl(path));
				}
			}
		}

		return list;
	}

	/**
	 * One leading slash is removed before splitting. Middle empty pieces are kept and trailing
	 * ones are dropped by split, so "/a//b/" gives ["a", "", "b"]. Null or empty input returns
	 * null.
	 */
	public static String[] getPathParamsFromPathInfo(String pathInfo) {
		String[] pathParts = null;
		if (pathInfo != null && pathInfo.length() > 0) {
			if (pathInfo.charAt(0) == '/') {
				pathInfo = pathInfo.substring(1);
			}
			pathParts = pathInfo.split("/");
		}
		return pathParts;
	}

	public static String getXKonyRequestId(HttpServletRequest request) {
		return request.getHeader("x-kony-requestid");
	}
	public static String getOverrideMethod(HttpServletRequest request) {
		return request.getHeader("X-HTTP-Method-Override");
	}
	
	/**
	 * The whole body is URL-decoded as UTF-8, which also turns '+' into a space. If "jsondata="
	 * appears, only the text after its first occurrence is parsed, up to any later occurrence. Any
	 * failure becomes a DataAccessException with CD_INVALID_JSON_PAYLOAD.
	 */
	public static JSONObject getDecodePayloadfromInputStream(InputStream is) throws DataAccessException {
		JSONObject jsonObject = null;
		try {
			String encodedJson = getStringFromInputStream(is);
			String payload = URLDecoder.decode(encodedJson,"UTF-8");
			jsonObject = new JSONObject(payload.contains("jsondata=")?payload.split("jsondata=")[1]:payload);
		} catch (Exception ex) {
			logger.error("Error occured in getDecodePayloadfromInputStream,while decoding json",ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD,	DataAccessExceptionCode.MSG_INVALID_JSON_PAYLOAD,	null);
		}
		return jsonObject;
	}
	/**
	 * Each line is appended with "\n", so line breaks come out as "\n" with a trailing one added.
	 * A null stream gives "". After an IOException, the text read so far is returned.
	 */
	private static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		
		String line;
		try {
		if (is != null) {
			br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}}

		} 
		catch (IOException e) {
			e.printStackTrace();
		} 
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return  sb.toString();
	}

}
