/*
 * Sends HTTP GET and POST requests for the scraper and usually returns each result as a list of
 * body, cookie string, URL and status code. urlConnGetMethod and urlConnPostMethod drive a
 * java.net HttpURLConnection through getContent, while httpClientGet and httpClientPost build
 * Apache HttpClient requests and run them through ConnectorUtils with the static URL_CONFIG_MAP,
 * which populateConfigMap fills. All four merge the response cookies into any "Cookie" entry of
 * the caller's headers map with getCombinedCookies. When javascrenbl is "mr" and the status is a
 * redirect, they resolve the Location with extractDomain and follow it with a GET, whose list
 * replaces their own.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.utilities.MaskUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every member is static, so URL_CONFIG_MAP is the one piece of state, and it is shared by every
 * caller in the JVM.
 */
public class UrlUtil {

	/**
	 * Keys under which populateConfigMap stores the proxy settings in URL_CONFIG_MAP.
	 */
	private static final String PROXY_HOST = "http.proxyHost";
	private static final String PROXY_PORT = "http.proxyPort";
	private static final String PROXY_USERID = "http.proxyUser";
	private static final String PROXY_PWD = "http.proxyPassword";
	
	/**
	 * Looks up the JVM-wide default verifier on each check rather than once, so a default
	 * installed after this class loads is still used by the connections given this verifier.
	 */
	private static final HostnameVerifier VERIFY = new HostnameVerifier() {
		public boolean verify(String s, SSLSession sslsession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
		}
	};

	 /**
	  * Connection settings handed to every ConnectorUtils.executeMethodAndRetrieveCookies call in
	  * httpClientGet and httpClientPost; both populateConfigMap overloads write into it.
	  */
	 private static final Map<String, Object> URL_CONFIG_MAP = new HashMap<String, Object>();
	 
	/**
	 * Copies the proxy settings, a fixed one-minute socket timeout and, in "ntlm" mode, the NTLM
	 * settings from ScrapperMain statics into URL_CONFIG_MAP. It only adds or overwrites keys, so
	 * NTLM entries from an earlier call stay unless the map is cleared first, as the Map overload
	 * does.
	 */
	public static void populateConfigMap() {

		URL_CONFIG_MAP.put(PROXY_HOST, ScrapperMain.HTTP_PROXY_HOST);
		// The port is stored as a String, built by concatenating it with an empty string.
		URL_CONFIG_MAP.put(PROXY_PORT, ScrapperMain.HTTP_PROXY_PORT+"");
		URL_CONFIG_MAP.put(PROXY_PWD, ScrapperMain.HTTP_PROXY_PASSWD);
		URL_CONFIG_MAP.put(PROXY_USERID, ScrapperMain.HTTP_PROXY_UNAME);
		//Adding a socket time out of 1 min
		URL_CONFIG_MAP.put("sockettimeout", String.valueOf(1*60*1000));

		// The constant is on the left, so a null NT_MODE skips the block instead of throwing; the
		// match is case-sensitive.
		if (("ntlm").equals(ScrapperMain.NT_MODE)) {
			URL_CONFIG_MAP.put("server.auth.mode", ScrapperMain.NT_MODE);
			URL_CONFIG_MAP.put("userid", ScrapperMain.NT_USER);
			URL_CONFIG_MAP.put("pwd", ScrapperMain.NT_PASS);
			URL_CONFIG_MAP.put("server.auth.ntlm.domain", ScrapperMain.NT_DOMAIN);
			URL_CONFIG_MAP.put("server.auth.host", ScrapperMain.NT_HOST);
		}
	}
	
	/**
	 * Extracting data from input stream (charset based).
	 * 
	 * @param InputStream
	 *            in - Inputstream object containing raw data sent by server.
	 * @param int contentLenght - contentlength returned by server. (read fully when > 0)
	 * @param String charset - Charset in which InputStream to be interpreted 
	 *
	 * @return String coverted content from InputStream in correct character set.
	 */
	private static String stream2String (InputStream in, int contentLength, String charset) throws Exception
	{
		// With a known positive length, exactly that many bytes are read and decoded in one go, so
		// a multi-byte character is never split. readFully throws EOFException if the stream ends
		// first. For example, Content-Length 6 holding the UTF-8 bytes of "héllo" gives a
		// 5-character string.
		if(contentLength > 0) {
			byte[] buffer = new byte[contentLength];
			DataInputStream dis = new DataInputStream(in);
			dis.readFully(buffer);
			return new String(buffer,charset);
		}
		
		// Reached when the length is unknown (-1) or zero: characters are read until end of
		// stream.
		StringBuilder buffer = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		char[] chBuf= new char[1024];
		int len;
		while((len =reader.read(chBuf)) > 0) 
			buffer.append(chBuf, 0, len);
		return buffer.toString();
	}

	/**
	 * @param conn            The URLConnection object on which the content
	 *                        request will be made.
	 * @param contentHash    The HpshMap which contains the key and corresponding
	 *                       values which need to be sent to the server as
	 *                       parameters on formatting request
	 * @param headers         The HashMap which contains the request
	 *                        headersparameters.
	 * @param writer          The BufferedWriter object which wrties the output to
	 *                        Log file.
	 * @return String The response recieved from the server
	 * @throws Exception
	 */
	public static String getContent(HttpURLConnection conn, HashMap contentHash, HashMap headers, HashMap repteatedPostParam, BufferedWriter writer) throws Exception {

		// Headers are set before anything connects, because HttpURLConnection rejects new request
		// properties once getOutputStream or getInputStream has connected. Entries with a null key
		// or value are skipped, and values must be Strings.
		Set s = headers.entrySet();
		for (Iterator itr = s.iterator(); itr.hasNext();) {
			Map.Entry o = (Map.Entry) itr.next();
			Object headerKey = o.getKey();
			Object headerValue = o.getValue();
			if (headerKey != null && headerValue != null) {
				conn.setRequestProperty((String) headerKey, (String) headerValue);
			}
		}

		// Only a non-empty contentHash makes this a request with a body; setDoOutput(true) makes
		// HttpURLConnection send it as a POST. With null or empty data, nothing is written and the
		// repeated parameters are not sent either.
		if (contentHash != null && contentHash.size() != 0) {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Redirects are turned off for the body-sending request, so the 3xx response of the
			// POST itself is returned.
			conn.setInstanceFollowRedirects(false);

			// Getting the output stream connects, so no request header can be added after this
			// point.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());	
		
			StringBuilder content = new StringBuilder();
			boolean first = true;
			// Builds a form-encoded body in HashMap iteration order. The repeated parameters are
			// written once, just before the first key, each followed by '&'. For example,
			// repteatedPostParam {ids:"1,2"} and contentHash {a:"x`y"} give "ids=1&ids=2&a=x&a=y".
			for (Iterator i = contentHash.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				Object value = contentHash.get(key);
				if (!first)
					content.append("&");
				
				////added for handling when post data contains a repeated element
				if(first && repteatedPostParam!=null && repteatedPostParam.size() > 0)
				{
					Iterator it = repteatedPostParam.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry o = (Map.Entry) it.next();
						String repeatedKey = o.getKey().toString();
						// Each comma-separated part is sent under the same key. The one-argument
						// URLEncoder.encode uses the platform default charset.
						String[] commaSplitter=o.getValue().toString().split(",");
						for(int i1=0;i1<commaSplitter.length;i1++)
						{
						content.append(repeatedKey).append("=").append(URLEncoder.encode(commaSplitter[i1].toString())).append("&");
						}
					}
				}
				
				// Values must be Strings. A backquote splits a value into several pairs with the
				// same key. Trailing empty parts are dropped by split, so "x`" sends only "a=x",
				// while "`x" sends "a=&a=x".
				if(((String) value).contains("`")){

					String[] values = ((String) value).split("`");
					for(int i1=0;i1<values.length;i1++) {
						if (i1 > 0)
							content.append("&");
						content.append((String) key).append("=").append(URLEncoder.encode(values[i1]));
					}
				}
					
				else
					content.append((String) key).append("=").append(URLEncoder.encode((String) value));				
				
				first = false;
			}
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
			ScrapperUtil.print("content parameters in getContent() method of UrlUtil::::" + content.toString(), writer);
			// writeBytes sends the low eight bits of each char, which fits the percent-encoded
			// ASCII output of URLEncoder.
			out.writeBytes(content.toString());
			out.flush();
			// Closing the stream completes the body before the response is read.
			out.close();
		}
		// getInputStream completes the exchange if it has not happened yet, and throws an
		// IOException for HTTP error statuses (400 and above). Callers therefore see server errors
		// as Network_IO_ERROR.
		InputStream in =conn.getInputStream();
		int i = 0;
		// Checks the status up to three times and asks for the input stream again while it is 204
		// (No Content); any other status leaves the loop at once.
		do{
			int response_code =conn.getResponseCode();
			if (response_code == HttpURLConnection.HTTP_NO_CONTENT)
				in =conn.getInputStream();
			else
				break;
			i++;
		}while(i<3);
		
		// extracting charset
		String contentType = conn.getHeaderField("Content-Type");
		// getCharset returns an empty string when the Content-Type has no charset parameter, and
		// that empty string, like a missing header, falls back to UTF-8 below.
		String charset = "";
		if (contentType != null) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
				ScrapperUtil.print("Response Charset from server:::  " + contentType, writer);
			charset = getCharset(contentType);
		}
		
		if (charset.trim().length() == 0)
			charset = "UTF-8";
		
		if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
			ScrapperUtil.print("Response Charset :::  " + charset, writer);
		
		try {
			// getContentLength is -1 when the header is absent, which sends stream2String down its
			// read-to-end path. The finally block closes the stream and disconnects even if
			// reading fails; the callers then read only headers and the status code from conn.
			return stream2String(in, conn.getContentLength(), charset);
		} finally {
			IOUtils.closeQuietly(in);
			if (conn != null)
				conn.disconnect();
		}
	}

	
	/**
	 * Issues a GET through HttpURLConnection and returns [body, cookies, URL, status]. Proxy
	 * settings go into JVM-wide system properties, so they also apply to later connections in the
	 * process. socketTimeOut is used as the connect timeout in milliseconds; a null value fails on
	 * unboxing and is reported as urlutil_ERROR. An IOException becomes Network_IO_ERROR and any
	 * other exception becomes urlutil_ERROR, each keeping only the message.
	 */
	public static ArrayList urlConnGetMethod(String targetURL, HashMap headers, String javascrenbl, Integer socketTimeOut, BufferedWriter writer) throws ScraperException {
		ArrayList output = new ArrayList();
		String cookie = "";
		String htmlContent = "";
		URL url;
		HttpURLConnection conn;
		// Keeps the requested URL, because targetURL is overwritten by any Location header and a
		// relative Location is resolved against the original.
		String tempTargetUrl = targetURL;
		try {
			// An empty HTTP_PROXY_HOST sets no properties here, but properties set by an earlier
			// call stay in place.
			if(ScrapperMain.HTTP_PROXY_HOST.length()>0){
				System.setProperty("http.proxyHost",ScrapperMain.HTTP_PROXY_HOST);
				System.setProperty("http.proxyPort", Integer.toString(ScrapperMain.HTTP_PROXY_PORT));
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
					ScrapperUtil.print("HTTP_PROXY_HOST : "+ScrapperMain.HTTP_PROXY_HOST+"  HTTP_PROXY_PORT: "+ScrapperMain.HTTP_PROXY_PORT
						+"  HTTP_PROXY_UNAME: "+ScrapperMain.HTTP_PROXY_UNAME+"  HTTP_PROXY_PASSWD: ****", writer);	
			}
						
			url = new URL(targetURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(socketTimeOut);

			// With "mr", the 3xx response and its Location reach this method, which follows the
			// redirect itself further down.
			if ("mr".equalsIgnoreCase(javascrenbl)) 
				conn.setInstanceFollowRedirects(false);
			
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
			ScrapperUtil.print("header parameters in getMethod of UrlUtil::::" + headers.toString(), writer);
			
			// For HTTPS, the https proxy properties and the hostname verifier are set before
			// getContent connects. The header scan below matches the plain-HTTP branch, except
			// that cookies are joined with "; ".
			if (conn instanceof HttpsURLConnection) {
				
				if(ScrapperMain.HTTP_PROXY_HOST.length()>0){
					System.setProperty("https.proxyHost",ScrapperMain.HTTP_PROXY_HOST);
					System.setProperty("https.proxyPort", Integer.toString(ScrapperMain.HTTP_PROXY_PORT));
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
						ScrapperUtil.print("HTTP_PROXY_HOST : "+ScrapperMain.HTTP_PROXY_HOST+"  HTTP_PROXY_PORT: "+ScrapperMain.HTTP_PROXY_PORT
							+"  HTTP_PROXY_UNAME: "+ScrapperMain.HTTP_PROXY_UNAME+"  HTTP_PROXY_PASSWD: ****", writer);	
				}

				HttpsURLConnection httpconn = (HttpsURLConnection) conn;
				httpconn.setHostnameVerifier(VERIFY);
				htmlContent = getContent(httpconn, null, headers,null, writer);
				// Index 0 is the status line, with a null key and a non-null value, so the scan
				// continues until both are null. Each Set-Cookie keeps only its name=value part,
				// so "SID=abc; Path=/" adds "SID=abc; ". The else branch runs only for a value
				// made entirely of semicolons. If several Location headers arrive, the last one
				// wins.
				for (int i = 0;; i++) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					if (headerName == null && headerValue == null) {
						break;
					}
					if ("Set-Cookie".equalsIgnoreCase(headerName)) {
						String[] splitter=headerValue.split(";");
						if(splitter.length>0)
							cookie += splitter[0] + "; ";
						else
						  cookie += headerValue + "; ";
					}

					if ("location".equalsIgnoreCase(headerName))
						targetURL = headerValue;
				}

			} else {
				htmlContent = getContent(conn, null, headers,null, writer);
				for (int i = 0;; i++) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					if (headerName == null && headerValue == null)
						break;

					if ("Set-Cookie".equalsIgnoreCase(headerName)) {
						String[] splitter=headerValue.split(";");
						if(splitter.length>0)
							cookie += splitter[0] + ";";
						else
							cookie += headerValue + ";";
				}
					if ("location".equalsIgnoreCase(headerName))
						targetURL = headerValue;
				}
			}
			
			//removing last semi-colon
			int lastIndexOfSemiColon = cookie.lastIndexOf(";");
			// Cuts at the last ';', so "A=1; B=2; " becomes "A=1; B=2"; an empty string stays
			// empty.
			if(lastIndexOfSemiColon>=0)
				cookie = cookie.substring(0, lastIndexOfSemiColon);
			
			//adding the combined cookies of shell and service to headers and the ouput passed to manual redirection
			if(headers.containsKey("Cookie"))
			{
			  // Runs only when the caller already sent a Cookie header. Response cookies override
			  // old ones of the same name, and the merged string replaces the header, so a
			  // redirect below sends both sets. If the key is present with a null value, the
			  // header becomes just the new cookies.
			  Object cookieObj=headers.get("Cookie");
			  if(cookieObj!=null)
				cookie=getCombinedCookies((String)cookieObj,cookie);
			  
			  headers.put("Cookie", cookie);
			}
			
			// Fixed order: 0 body, 1 cookies, 2 the Location if one came and otherwise the
			// requested URL, 3 the status as an Integer.
			output.add(htmlContent);
			output.add(cookie);
			output.add(targetURL);
			// Returns the status of the exchange that getContent already completed.
			int responsecode = conn.getResponseCode();
			output.add(responsecode);
			
			//performing recurssion in case of redirection
			if("mr".equalsIgnoreCase(javascrenbl) && (responsecode == 302 || responsecode == 301 || responsecode == 303)){
				
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")){
					ScrapperUtil.print("location param in getMethod()of UrlUtil::::" + targetURL, writer);
					ScrapperUtil.print("new header params for Location in getMethod()of UrlUtil::::" + headers.toString(), writer);
					}
				
				if(!(targetURL.toLowerCase().startsWith("http://") || targetURL.toLowerCase().startsWith("https://"))){
					targetURL = extractDomain(tempTargetUrl, targetURL);

				}
				// The redirect's result replaces this one entirely. The redirect is always a GET
				// with the updated headers, whatever the first method was.
				output.clear();
				output = urlConnGetMethod(targetURL, headers, javascrenbl, socketTimeOut, writer);
				
			}		
			return output;
		} catch (IOException e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
			// ScraperException carries the error code and only the message of the cause.
			throw new ScraperException(ScrapperMain.Network_IO_ERROR,e.getMessage());
		} catch (Exception e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
			throw new ScraperException(ScrapperMain.urlutil_ERROR,e.getMessage());
		}	
	}

	/**
	 * POST counterpart of urlConnGetMethod, with the same output list, proxy, redirect and error
	 * handling. postdata is copied into a String-to-String map and then emptied. If postdata is
	 * empty, getContent writes no body, so the request goes out without a body and
	 * repteatedPostParam is not sent.
	 */
	public static ArrayList urlConnPostMethod(String targetURL, HashMap postdata, HashMap headers, String javascrenbl, HashMap repteatedPostParam, Integer socketTimeOut, BufferedWriter writer) throws ScraperException {
		ArrayList output = new ArrayList();
		URL url;
		String cookie = "";
		HttpURLConnection conn;
		String htmlContent = "";
		String tempTargetUrl = targetURL;

		try {
			if(ScrapperMain.HTTP_PROXY_HOST.length()>0){
				System.setProperty("http.proxyHost",ScrapperMain.HTTP_PROXY_HOST);
				System.setProperty("http.proxyPort", Integer.toString(ScrapperMain.HTTP_PROXY_PORT));
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
					ScrapperUtil.print("HTTP_PROXY_HOST : "+ScrapperMain.HTTP_PROXY_HOST+"  HTTP_PROXY_PORT: "+ScrapperMain.HTTP_PROXY_PORT
						+"  HTTP_PROXY_UNAME: "+ScrapperMain.HTTP_PROXY_UNAME+"  HTTP_PROXY_PASSWD: ****", writer);	
			}
			
			url = new URL(targetURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(socketTimeOut);
			if ("mr".equalsIgnoreCase(javascrenbl))
			conn.setInstanceFollowRedirects(false);
			// A null key or value is stored as the text "null"; any other object is stored through
			// toString.
			HashMap newPostData = new HashMap();
			if (postdata.size() > 0) {
				Iterator it = postdata.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry o = (Map.Entry) it.next();
					String key = "";
					String value = "";
					if (null == o.getKey()) {
						key = "null";
					} else {
						key = o.getKey().toString();
					}
					if (null == o.getValue()) {
						value = "null";
					} else {
						value = o.getValue().toString();
					}
					newPostData.put(key, value);
				}
				// Empties the caller's map, but only when it had entries.
				postdata.clear();
			}
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")){
			ScrapperUtil.printMap("post parameters in postMethod of UrlUtil::::", newPostData, writer);
			ScrapperUtil.print("header parameters in postMethod of UrlUtil::::" + headers.toString(), writer);}
			if (conn instanceof HttpsURLConnection) {
				if(ScrapperMain.HTTP_PROXY_HOST.length()>0){
					System.setProperty("https.proxyHost",ScrapperMain.HTTP_PROXY_HOST);
					System.setProperty("https.proxyPort", Integer.toString(ScrapperMain.HTTP_PROXY_PORT));
					if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
						ScrapperUtil.print("HTTP_PROXY_HOST : "+ScrapperMain.HTTP_PROXY_HOST+"  HTTP_PROXY_PORT: "+ScrapperMain.HTTP_PROXY_PORT
							+"  HTTP_PROXY_UNAME: "+ScrapperMain.HTTP_PROXY_UNAME+"  HTTP_PROXY_PASSWD: ****", writer);	
				}
			
				HttpsURLConnection httpconn = (HttpsURLConnection) conn;
				httpconn.setHostnameVerifier(VERIFY);
				// The HTTPS branch sets the verifier and proxy properties the same way as
				// urlConnGetMethod, but joins cookies with ";" without a space.
				htmlContent = getContent(httpconn, newPostData, headers, repteatedPostParam, writer);
				for (int i = 0;; i++) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					if (headerName == null && headerValue == null)
						break;

					if ("Set-Cookie".equalsIgnoreCase(headerName)) {
						String[] splitter=headerValue.split(";");
						// Only the part before the first ';' of each Set-Cookie is kept, as in
						// urlConnGetMethod.
						if(splitter.length>0)
							cookie += splitter[0] + ";";
						else
						   cookie += headerValue + ";";
					}

					if ("location".equalsIgnoreCase(headerName))
						targetURL = headerValue;
				}
			} else {
				htmlContent = getContent(conn, newPostData, headers,repteatedPostParam, writer);
				for (int i = 0;; i++) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					if (headerName == null && headerValue == null)
						break;

					if ("Set-Cookie".equalsIgnoreCase(headerName)) {
						String[] splitter=headerValue.split(";");
						if(splitter.length>0)
							cookie += splitter[0] + ";";
						else
							cookie += headerValue + ";";
					}

					if ("location".equalsIgnoreCase(headerName))
						targetURL = headerValue;
				}
			}
			
			//removing last semi-colon
			int lastIndexOfSemiColon = cookie.lastIndexOf(";");
			if(lastIndexOfSemiColon>=0)
				cookie = cookie.substring(0, lastIndexOfSemiColon);
			
			//adding the combined cookies of shell and service to headers and the ouput passed to manual redirection
			if(headers.containsKey("Cookie"))
			{
				Object cookieObj = headers.get("Cookie");
				if(cookieObj != null)
					cookie = getCombinedCookies((String)cookieObj, cookie);

				headers.put("Cookie", cookie);
			}
			
			output.add(htmlContent);
			output.add(cookie);
			output.add(targetURL);
			int responsecode = conn.getResponseCode();
			output.add(responsecode);
			
			//performing recurssion in case of redirection
			if("mr".equalsIgnoreCase(javascrenbl) && (responsecode == 302 || responsecode == 301 || responsecode == 303)){
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")){
					ScrapperUtil.print("location param in getMethod()of UrlUtil::::" + targetURL, writer);
					ScrapperUtil.print("new header params for Location in getMethod()of UrlUtil::::" + headers.toString(), writer);
						}	
				// A relative Location is resolved against the original POST URL, as in
				// urlConnGetMethod.
				if(!(targetURL.toLowerCase().startsWith("http://") || targetURL.toLowerCase().startsWith("https://"))){
					targetURL =  extractDomain(tempTargetUrl, targetURL);
				}
				
				output.clear();
				// The redirect is followed with a GET, and the body is not resent.
				output = urlConnGetMethod(targetURL, headers, javascrenbl, socketTimeOut, writer);
			
			}
			return output;
		} catch (IOException e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
			throw new ScraperException(ScrapperMain.Network_IO_ERROR,e.getMessage());
		} catch (Exception e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
			throw new ScraperException(ScrapperMain.urlutil_ERROR,e.getMessage());
		}	
	}

	/**
	 * Builds an HttpPost form from postdata, splitting backquoted values as getContent does, and
	 * adds the ready-made NameValuePairs in repeatedArrayFormation. It adds the headers and runs
	 * the request through ConnectorUtils with URL_CONFIG_MAP, giving the same output list as the
	 * other methods. When javascrenbl is "1" no request runs and the list comes back empty.
	 * headers, postdata and repeatedArrayFormation are emptied on every exit.
	 */
	public static ArrayList httpClientPost(String targetUrl, HashMap postdata, HashMap headers,
			String javascrenbl, 
			ArrayList repeatedArrayFormation, Integer socketTimeOut, 
			BufferedWriter writer) throws ScraperException {
		
		ArrayList output = new ArrayList();
		HttpPost post = null;
		CloseableHttpClient defaultHttpClient = null;
	
		try {
			post = new HttpPost(targetUrl);
			ConnectorUtils.disableEnableRedirect(post, javascrenbl);
			
			 defaultHttpClient = ConnectorUtils.getSingleHttpClient();
					
			
			// The sum is only an initial capacity: backquote splitting can add more pairs. The
			// postdata pairs come first, in HashMap order, followed by the repeated pairs.
			int postdataSize=repeatedArrayFormation.size()+postdata.size();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>(postdataSize);
			
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
				ScrapperUtil.print("Size of NameValue Pair to be passed in HTTPPOST  ::: "+postdataSize,writer);	
			
			if (postdata.size() > 0) {
				Iterator it = postdata.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry o = (Map.Entry) it.next();
					String key = "";
					String value = "";
					if (null == o.getKey()) {
						key = "null";
					} else {
						key = o.getKey().toString();
					}
					if (null == o.getValue()) {
						value = "null";
					} else {
						value = o.getValue().toString();
					}
					// "a`b" becomes two pairs with the same key, and null keys or values become
					// "null", as in urlConnPostMethod.
					if(value.contains("`"))
					{
						String[] values = value.split("`");
						for(int i=0;i<values.length;i++)
							parameters.add(new BasicNameValuePair(key, values[i]));
					}
					else
						parameters.add(new BasicNameValuePair(key, value));
				}
			   
			}
			if(repeatedArrayFormation.size()>0)
			{
				// Each element must already be a NameValuePair; any other type fails the cast and
				// is reported as urlutil_ERROR.
				for(int i=0;i<repeatedArrayFormation.size();i++)
					parameters.add((NameValuePair) repeatedArrayFormation.get(i));
			}
		
			/**
			 * if the charset encoding property is specified, that should be used. Otherwise, default charset is used.
			 */
			
			UrlEncodedFormEntity entity = null;
			if(StringUtils.isNotBlank(ScrapperMain.REQ_CHARSET_ENCODING))
			 {
				// This line is logged whatever the DEBUG level is.
				ScrapperUtil.print("Charset Encoding in urlutil "+ScrapperMain.REQ_CHARSET_ENCODING,writer);
				entity = new UrlEncodedFormEntity(parameters,ScrapperMain.REQ_CHARSET_ENCODING);
		     }else{
		    	entity = new UrlEncodedFormEntity(parameters);
		     }
			post.setEntity(entity );
			
			if(headers.size()>0)
			{
				Set keySet=headers.keySet();
				Iterator itr=keySet.iterator();
				while(itr.hasNext())
				{
					String key=(String)itr.next();
					// Header values must be Strings; addHeader appends rather than replaces.
					post.addHeader(key,(String)headers.get(key));
				}
			}
			
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")){
		    	for(int i=0;i<post.getAllHeaders().length;i++)
			   ScrapperUtil.print("header parameters passing to httpClientPost in urlutil  ::::" +post.getAllHeaders()[i].getName()+" : "+post.getAllHeaders()[i].getValue(), writer);
		    	
		    	for (int i = 0; i < parameters.size(); i++) {
		    		
		    		// Values of parameters whose names are in the MiddlewareValidationListener key
		    		// list are logged through MaskUtils.maskString; all others are logged as they
		    		// are.
		    		if(MiddlewareValidationListener.getKeyList().contains(parameters.get(i).getName()))
		    			ScrapperUtil.print("Post parameters passing to httpClientPost in urlutil  ::::"+parameters.get(i).getName()+"="+MaskUtils.maskString(new String[]{parameters.get(i).getValue()}), writer);		    			
		    		else
		    			ScrapperUtil.print("Post parameters passing to httpClientPost in urlutil  ::::"+parameters.get(i).getName()+"="+parameters.get(i).getValue(), writer);		    			
				}
		    	
		    	
		    	
		   }
			// The caller's lists are emptied as soon as the entity holds their data; the finally
			// block empties them again on failure paths.
			repeatedArrayFormation.clear();
			postdata.clear();
	
			// With "1", the request is built but never executed, so output stays empty while the
			// finally block still clears the maps and closes the client.
			if(!"1".equals(javascrenbl)){
				
				try{
										
					DataControllerResponse response = new DataControllerResponseImpl();
					// A fresh response and cookie store are used for each execution, so a retry
					// does not carry cookies over from the attempt before it.
					CookieStore cookieStore = new BasicCookieStore();
					
					ConnectorUtils.executeMethodAndRetrieveCookies(defaultHttpClient, 
							post, 
							response,
							URL_CONFIG_MAP, 
							cookieStore,
							"UTF-8",null);
					
					int responseCode=response.getStatusCode();
					
					if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
						ScrapperUtil.print("Response Code of page before SC_NO_CONTENT:::  "+responseCode,writer);
					
					// On 204, the same HttpPost is executed up to HTTPNOCONTENT more times,
					// sleeping HTTPNOCONTENTTIMER ms before each try and stopping at the first
					// 200. The form entity is repeatable, so the same body is resent. For example,
					// with 3 and 1000, at most three more tries and about three seconds of sleep.
					// If no try returns 200, the last response is used.
					if(responseCode==204)
                    {
						if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL")){
						ScrapperUtil.print("HTTP_NO_CONTENT iterate for: "+ScrapperMain.HTTPNOCONTENT,writer);
					    ScrapperUtil.print("HTTP_NO_CONTENT_TIMER for each iteration: "+ScrapperMain.HTTPNOCONTENTTIMER,writer);
						}

						for(int i=0;i<ScrapperMain.HTTPNOCONTENT;i++)
                        {
							 if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
								 ScrapperUtil.print("Response Code inside for loop : "+responseCode,writer);
						 // An interruption here surfaces through the generic catch as
						 // urlutil_ERROR.
						 Thread.sleep(ScrapperMain.HTTPNOCONTENTTIMER);
						 
							 response = new DataControllerResponseImpl();
						 	 cookieStore = new BasicCookieStore();
							  
							 ConnectorUtils.executeMethodAndRetrieveCookies(defaultHttpClient, 
										post, 
										response,
										URL_CONFIG_MAP, 
										cookieStore,
										"UTF-8",null);
						 
						 
						 responseCode=response.getStatusCode();
						 
						 if(responseCode==200)
						   break;
						}
						
					}
					
                    
					if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
					   ScrapperUtil.print("Response Code of page After SC_NO_CONTENT:::  "+responseCode,writer);
                    
	        		// Body, cookies and status all come from the last response, after any retries.
	        		String htmlContent=response.getResponse();
					output.add(htmlContent);
				
					List<Cookie> cookies = response.getCookies();
				
					String cookie="";
					if(cookies!=null){
					        cookie = getCookieStringFromCookieArray(cookies);		
					}
				
				    if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))			
					    ScrapperUtil.print("Output Cookie of Active service without addition of previous >> "+cookie, writer);
			
				
					//adding the combined cookies of shell and service to headers and the ouput passed to manual redirection
					if(headers.containsKey("Cookie"))
					{
						Object cookieObj=headers.get("Cookie");
						if(cookieObj!=null)
						  cookie=getCombinedCookies((String)cookieObj,cookie);
						
						headers.put("Cookie", cookie);
					}
					
					output.add(cookie);
					output.add(targetUrl);
					output.add(response.getStatusCode());
					
					//performing recurssion in case of redirection
					if("mr".equalsIgnoreCase(javascrenbl) && (responseCode == 302 || responseCode == 301 || responseCode == 303 || responseCode == 307)){
						// Unlike the java.net methods, 307 is followed here too. The target comes
						// from response.getLocation; a null Location fails at toLowerCase and is
						// reported as urlutil_ERROR.
						String tempTargetUrl = targetUrl;
						targetUrl = response.getLocation();

						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							ScrapperUtil.print("targetURL for manual Redirection:::::" + targetUrl, writer);
							
						if(!(targetUrl.toLowerCase().startsWith("http://") || targetUrl.toLowerCase().startsWith("https://")))
							targetUrl = extractDomain(tempTargetUrl, targetUrl);

						output.clear();
						// headers still holds the merged Cookie at this point, because it is
						// cleared only after the recursive call returns.
						output = httpClientGet(targetUrl, headers, javascrenbl,socketTimeOut, writer);
					}
				
					// Clearing here and again in finally leaves the caller's map empty whether the
					// call succeeds or fails.
					if(headers!=null)
				  	   headers.clear();
				}                		
						
							
			 catch (IOException e) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
					ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);

				throw new ScraperException(ScrapperMain.Network_IO_ERROR,e.getMessage());
			} catch (Exception e) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))				
					ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);

				throw new ScraperException(ScrapperMain.urlutil_ERROR,e.getMessage());
			}
			
			} 
		} catch (ScraperException e) {
			// A ScraperException from the inner catches is rethrown with the same code and
			// message, so the generic catch below does not relabel it as urlutil_ERROR.
			throw new ScraperException(e.getErrorCode(),e.getErrorMessage());
		} catch (Exception e) {
			if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
				ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
	

			throw new ScraperException(ScrapperMain.urlutil_ERROR,e.getMessage());
		} finally {
			// Runs on every exit, so callers must not expect their maps to keep any content after
			// the call.
			if(headers != null)
				headers.clear();
	
			if(postdata != null)
				postdata.clear();
	
			if(repeatedArrayFormation != null)
				repeatedArrayFormation.clear();
	
			// Failures while releasing the connection are ignored, so they cannot replace the
			// result or the exception already on its way out.
			try {
				if (post != null) 
					post.releaseConnection();
				
			} catch (Exception e) {
				// do nothing
			}
			
			Closer.closeQuietly(defaultHttpClient);	
			
		}		
		return output;		
	
	}	
	

	/**
	 * GET counterpart of httpClientPost, with the same header copying, 204 retries, cookie
	 * merging, redirect following and clearing of headers; "1" again skips execution and returns
	 * an empty list. In this method, a failure to release the request or close the client in
	 * finally is thrown as urlutil_ERROR, replacing any result or exception from the try block.
	 */
	public static ArrayList httpClientGet(String targetUrl, HashMap headers, String javascrenbl, Integer socketTimeOut, BufferedWriter writer) throws ScraperException {
		ArrayList output = new ArrayList();
		HttpGet get = null;
		CloseableHttpClient defaultHttpClient = null;
		try {
			try{
				get = new HttpGet(targetUrl);
				ConnectorUtils.disableEnableRedirect(get, javascrenbl);

				defaultHttpClient = ConnectorUtils.getSingleHttpClient();
				
				// headers must not be null, and its values must be Strings.
				if (headers.size() > 0) {
					Set keySet = headers.keySet();
					for (Iterator itr = keySet.iterator(); itr.hasNext();) {
						String key = (String) itr.next();
						get.addHeader(key, (String) headers.get(key));
					}
				}
		
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
					for (int i = 0; i < get.getAllHeaders().length; i++)
						ScrapperUtil.print("header parameters passing to httpClientGet in urlutil  ::::" + get.getAllHeaders()[i].getName() + " : " + get.getAllHeaders()[i].getValue(), writer);
				}

				if (!"1".equals(javascrenbl)) {
					try {
						DataControllerResponse response = new DataControllerResponseImpl();
						CookieStore cookieStore = new BasicCookieStore();

						ConnectorUtils
								.executeMethodAndRetrieveCookies(
										defaultHttpClient,
										get, 
										response, 
										URL_CONFIG_MAP,
										cookieStore, "UTF-8",null);
						int responsecode = response.getStatusCode();
						
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							ScrapperUtil.print("Response Code of page before:::  "+ responsecode, writer);						

						// Same 204 retry rule as httpClientPost: up to HTTPNOCONTENT re-executions
						// of the same HttpGet, stopping at the first 200.
						if (responsecode == 204) {
							if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL")) {
								ScrapperUtil.print("HTTP_NO_CONTENT iterate for: "+ ScrapperMain.HTTPNOCONTENT, writer);
								ScrapperUtil.print("HTTP_NO_CONTENT_TIMER for each iteration: "+ ScrapperMain.HTTPNOCONTENTTIMER, writer);
							}

							for (int i = 0; i < ScrapperMain.HTTPNOCONTENT; i++) {
								if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
									ScrapperUtil.print("Response Code inside for loop : "+ responsecode, writer);

								Thread.sleep(ScrapperMain.HTTPNOCONTENTTIMER);

								response = new DataControllerResponseImpl();
								cookieStore = new BasicCookieStore();
								ConnectorUtils
										.executeMethodAndRetrieveCookies(
												defaultHttpClient, 
												get, 
												response, 
												URL_CONFIG_MAP,
												cookieStore, "UTF-8",null);

								responsecode = response.getStatusCode();

								if (responsecode == 200)
									break;
							}
						}
											
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							ScrapperUtil.print("Response Code of page After :::  "+ responsecode, writer);		
		
						String htmlContent = response.getResponse();
						output.add(htmlContent);
						List<Cookie> cookies = response.getCookies();

						String cookie = "";
						if (cookies != null) {
							cookie = getCookieStringFromCookieArray(cookies);
						}		
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							ScrapperUtil.print("Output Cookie of Active service without addition of previous >> "+ cookie, writer);

						
						//adding the combined cookies of shell and service to headers and the ouput passed to manual redirection
						if(headers.containsKey("Cookie"))
						{
							Object cookieObj=headers.get("Cookie");
							if(cookieObj!=null)
							  cookie=getCombinedCookies((String)cookieObj,cookie);
							
							headers.put("Cookie", cookie);
						}
						
						output.add(cookie);
						output.add(targetUrl);
						output.add(response.getStatusCode());
						
						// 301, 302, 303 and 307 are followed only in "mr" mode; a relative
						// Location is resolved against the URL just requested.
						if ("mr".equalsIgnoreCase(javascrenbl) && (responsecode == 302 || responsecode == 301 || responsecode == 303
								|| responsecode == 307)) {
							String tempTargetUrl = targetUrl;
							targetUrl = response.getLocation();

							if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
								ScrapperUtil.print("targetURL for manual Redirection:::::" + targetUrl, writer);

							if (!(targetUrl.toLowerCase().startsWith("http://") || targetUrl.toLowerCase().startsWith("https://")))
								targetUrl = extractDomain(tempTargetUrl, targetUrl);

							output.clear();
							// The recursive call gets the merged Cookie header, and its own
							// finally block clears headers before this level does.
							output = httpClientGet(targetUrl, headers, javascrenbl, socketTimeOut, writer);
						}

						if (headers != null)
							headers.clear();
					} catch (IOException e) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
							ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
						throw new ScraperException(ScrapperMain.Network_IO_ERROR, e.getMessage());
					} catch (Exception e) {
						if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
							ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
						throw new ScraperException(ScrapperMain.urlutil_ERROR, e.getMessage());
					}
				}
			} catch (ScraperException e) {
				// Keeps the code of an inner ScraperException instead of mapping it again to
				// urlutil_ERROR.
				throw new ScraperException(e.getErrorCode(), e.getErrorMessage());
			} catch (Exception e) {
				if (ScrapperMain.DEBUG.equalsIgnoreCase("ALL") || ScrapperMain.DEBUG.equalsIgnoreCase("ERROR"))
					ScrapperUtil.print(ScrapperUtil.getStackTrace(e), writer);
				throw new ScraperException(ScrapperMain.urlutil_ERROR, e.getMessage());
			}
		} finally {
			// headers is emptied on success and on failure alike.
			if (headers != null)
				headers.clear();

			try { 
				if (get != null) 
					get.releaseConnection(); 
			} catch (Exception e1) {
				throw new ScraperException(ScrapperMain.urlutil_ERROR, e1.getMessage()); 
			}
			
			try { 
				Closer.closeQuietly(defaultHttpClient); 
			} catch (Exception e1) {
				throw new ScraperException(ScrapperMain.urlutil_ERROR, e1.getMessage()); 
			}			
		}		
		return output;
	}	

	/**
	 * Joins cookies as name=value separated by ';' without spaces, in list order, and keeps
	 * duplicate names. For example, [A=1, B=2] gives "A=1;B=2", and an empty list gives "". The
	 * list must not be null; both callers check for that.
	 */
	private static String getCookieStringFromCookieArray(List<Cookie> cookieArray){
		   StringBuffer cookie = new StringBuffer();
			
			for(int i=0; i<cookieArray.size(); i++){
				String cookieName = cookieArray.get(i).getName();
				String cookieValue = cookieArray.get(i).getValue();
				 cookie = cookie.append(cookieName).append("=").append(cookieValue).append(";");
			}
			String retCookie = "";
			int lastIndexOfSemiColon = cookie.lastIndexOf(";");
			if(lastIndexOfSemiColon >= 0){
				retCookie = cookie.substring(0, lastIndexOfSemiColon);
			}
		return retCookie;
	}

	/**
	 * Parses a Cookie header into a name-to-value map: keys are trimmed but values are not, and a
	 * later duplicate name wins. A null or blank string gives an empty map. For example, "A=1;
	 * B=x=y" gives {A:"1", B:"x=y"}.
	 */
	private static HashMap getCookieHashFromString(String cookies){
		HashMap cookieMap = new HashMap();
		if(StringUtils.isNotBlank(cookies))
		{
			//cookies are "name=value" pairs separated by ';'
			String[] splitCookieByColon = cookies.split(";");
			int splitCookieByColonSize = splitCookieByColon.length;
			for(int j=0; j<splitCookieByColonSize; j++){
				String[] splitByEqual = splitCookieByColon[j].split("=", 2);

				//split only on the first '=' so the value may itself contain '='
				int splitByEqualSize = splitByEqual.length;
				if(splitByEqualSize > 0){
					// A part with no '=' maps its trimmed text to an empty value, so " flag"
					// becomes {flag:""}.
					String cookieKey = splitByEqual[0].trim();
					String cookieValue = "";
					// With limit 2 there is at most one value part. The loop appends it with a
					// trailing '=' that the next step removes, and any '=' inside the value is
					// kept because only the last one is cut.
					for(int k=1; k < splitByEqualSize; k++){
						cookieValue = cookieValue + splitByEqual[k]+ "=";
					}
					int lastIndexOfEqual = cookieValue.lastIndexOf("=");
					if(lastIndexOfEqual >= 0)
						cookieValue = cookieValue.substring(0, lastIndexOfEqual);

					cookieMap.put(cookieKey, cookieValue);
				}
			}		
		}
		return cookieMap;
	}

	/**
	 * Joins the map as name=value pairs separated by ';', skipping null keys and null values. The
	 * order follows HashMap iteration, not the order of the original header. A null map gives "".
	 */
	private static String getCookieStringFromHash(HashMap cookieMap){
		String cookie= "";
		if (cookieMap != null) {
			Iterator it = cookieMap.keySet().iterator();
			while(it.hasNext()){
				Object keyObj = it.next();
				if(null != keyObj){
				String keyStr = keyObj.toString();
				Object keyObjVal = cookieMap.get(keyObj);
				if(null != keyObjVal){
				String keyStrVal = keyObjVal.toString();
				cookie = cookie +keyStr+"="+keyStrVal+";";
				}
				}
			}
			int lastIndexOfSemiColon = cookie.lastIndexOf(";");
			if(lastIndexOfSemiColon >= 0)
				cookie = cookie.substring(0, lastIndexOfSemiColon);
		}
		return cookie;
	}

	/**
	 * putAll lets the new cookies replace old ones of the same name. For example, old "A=1;B=2"
	 * with new "B=3;C=4" gives A=1, B=3 and C=4 in HashMap order, joined by ';'.
	 */
	private static String getCombinedCookies(String oldCookies, String newCookies){
		HashMap oldCookieMap = getCookieHashFromString(oldCookies);
		HashMap newCookiesMap = getCookieHashFromString(newCookies);
		oldCookieMap.putAll(newCookiesMap);
		return getCookieStringFromHash(oldCookieMap);
	}

	private static String extractDomain(String targetURL, String newLocation){
		String httpORhttps = "https://";
		if(targetURL.toLowerCase().startsWith("http://")){
			httpORhttps = "http://";
		}
		String tempURL = targetURL.replace("http://", "").replace("https://", "");
		int firstIndexOfSlash = tempURL.indexOf("/");
		String urlDomain = tempURL;
		if(firstIndexOfSlash >= 0)
			urlDomain = tempURL.substring(0, firstIndexOfSlash);
		//1. /mobileservice/test.html
		//2. tests/test.html
		if(newLocation.startsWith("/"))
			urlDomain = httpORhttps + urlDomain + newLocation;
		else
			urlDomain = httpORhttps + urlDomain + "/" + newLocation;

		return urlDomain;
	}
	
	/**
	 * Returns the charset information from content-type response header.
	 * Example : text/htm;charset=UTF-8
	 * 
	 * @String responseCharset - content type from server
	 *
	 * @returns String - charset if available, empty string otherwise.
	 */
	private static String getCharset(String responseCharset)
	{
		// Scans each ';'-separated part containing "charset" (matched case-sensitively) and takes
		// the trimmed text after its first '=', so the last matching part wins. For example,
		// "text/html; charset=ISO-8859-1" gives "ISO-8859-1". A part with no '=' makes indexOf
		// return -1 and yields the whole trimmed part. Quotes around the value are kept.
		String Charset = "";
		String[] parts = responseCharset.split(";");
		for( int i=0; i< parts.length; i++){
			if(parts[i].trim().contains("charset")){
				int len = parts[i].indexOf("=");
				Charset = parts[i].substring(len+1, parts[i].length()).trim();
			}
		}
		return Charset; 
	}

	public static void populateConfigMap(Map map) {
		// Called once for each request: the entries of an earlier request (its NTLM credentials,
		// ignorehttpproxy) are not kept.
		URL_CONFIG_MAP.clear();
		// The caller's entries go in first, and populateConfigMap() then overwrites the proxy,
		// timeout and, in "ntlm" mode, NTLM keys, so the ScrapperMain values win over the same
		// keys in map. A null map fails in putAll after the map has already been cleared.
		URL_CONFIG_MAP.putAll(map);
		populateConfigMap();
	}
}
