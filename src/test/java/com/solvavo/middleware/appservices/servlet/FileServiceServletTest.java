/*
 * Runs FileServiceServlet behind MiddlewareAuthenticationFilter, with requests answered by Fakes,
 * after pointing the mount-path setting at a temporary folder and signing a random user in. The
 * single test uploads two files, lists them, downloads one, deletes it, and checks that the
 * deleted file is not found and that only the other file is left on disk. It then drops the
 * authorization token and expects 401. The fields user, folder and signedIn are shared by the
 * test, call and cleanUp; cleanUp undoes the configuration, the signing-key row and the folder.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.solvavo.middleware.appservices.common.filters.MiddlewareAuthenticationFilter;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.signin.SignIn;

/**
 * File service: a client signed in through the sign-in stand-in uploads, lists, downloads and deletes files in
 * the mount folder, through the authentication filter; without a token the filter answers 401.
 */
public class FileServiceServletTest {

    /**
     * A fresh name per test instance keeps the key-store row that cleanUp deletes ("signin-" +
     * user + "-files") apart from other runs.
     */
    private final String user = "test-" + UUID.randomUUID();
    private final FileServiceServlet servlet = new FileServiceServlet();
    private Path folder;
    /**
     * Index 0 is sent as the X-Kony-Authorization header and index 1 as ACCESS_TOKEN; the test
     * clears index 0 to send an unsigned request.
     */
    private String[] signedIn;

    @After
    public void cleanUp() throws Exception {
        // The configuration is global, so it is reset here to keep the temporary mount path from
        // reaching later tests.
        ConfigUtility.setMiddlewareConfiguration(null);
        AdminDb.update("delete from server_token_signing_key_store where acs_name = ?", "signin-" + user + "-files");
        // folder is still null if the test failed before creating it, and folder.toFile() would
        // then throw, so null is passed instead.
        FileUtils.deleteQuietly(folder == null ? null : folder.toFile());
    }

    @Test
    public void signedInClientUploadsListsDownloadsAndDeletesFiles() throws Exception {
        folder = Files.createTempDirectory("fileservice");
        CompositeConfiguration config = new CompositeConfiguration();
        // The only setting is the mount path; the file-on-disk check below shows uploads land
        // under this folder.
        config.addConfiguration(new MapConfiguration(
                Collections.singletonMap("KONY_SERVER_FSA_MOUNT_PATH", folder.toString())));
        ConfigUtility.setMiddlewareConfiguration(config);
        try (Connection connection = AdminDb.setUp().getConnection()) {
            signedIn = SignIn.signIn(connection, user, "files");
        }
        servlet.init(Fakes.of(ServletConfig.class, new HashMap<>()));

        // Multipart body with boundary b1: two plain fields, then two file parts holding "first"
        // and "second". Each part ends with CRLF, and the closing delimiter is "--b1--".
        String upload = "--b1\r\nContent-Disposition: form-data; name=\"serviceNameSpace\"\r\n\r\norders\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"securityKey\"\r\n\r\nk1\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nfirst\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.txt\"\r\n\r\nsecond\r\n--b1--\r\n";
        assertEquals("{\"message\":\"File uploaded successfully\"}",
                call("POST", null, "multipart/form-data; boundary=b1", upload).body.toString());
        // The listing is chosen by the path info /listAllFiles and takes plain parameters, while
        // download sends its parameters encrypted.
        JSONObject list = new JSONObject(call("GET", "/listAllFiles", null, null,
                "serviceNameSpace", "orders", "securityKey", "k1").body.toString());
        assertEquals(2, list.getInt("Number Of Files"));
        // Index 1 is b.txt, so the listing returns the files in upload (here also name) order.
        assertEquals("b.txt", list.getJSONArray("files").getJSONObject(1).getString("Name"));
        assertEquals("second", download("b.txt").body.toString());

        String delete = "{\"serviceNameSpace\":\"orders\",\"securityKey\":\"k1\",\"fileNameWithExtension\":\"b.txt\"}";
        assertEquals("{\"message\":\"File deleted successfully\"}",
                call("DELETE", null, "application/json", delete).body.toString());
        // The same download as before, now made after the delete, is answered with 404 and a JSON
        // message.
        Fakes.Response missing = download("b.txt");
        assertEquals(404, missing.status);
        assertEquals("{\"message\":\"File not found\"}", missing.body.toString());
        // Files are stored under <mount>/<serviceNameSpace>/<securityKey>, here orders/k1, and
        // only a.txt remains after the delete.
        assertEquals("[a.txt]", String.valueOf(Arrays.asList(new File(folder.toFile(), "orders/k1").list())));

        // With no authorization header the filter answers 401 itself, with an empty body.
        signedIn[0] = null;
        Fakes.Response unsigned = call("POST", null, "multipart/form-data; boundary=b1", upload);
        assertEquals(401, unsigned.status);
        assertEquals("", unsigned.body.toString());
    }

    /** A GET without a path: its parameters and the ACCESS_TOKEN header encrypted with the server's key. */
    private Fakes.Response download(String name) throws Exception {
        return call("GET", null, null, null, "serviceNameSpace", EncryptDecryptText.encryptText("orders"),
                "securityKey", EncryptDecryptText.encryptText("k1"),
                "fileNameWithExtension", EncryptDecryptText.encryptText(name));
    }

    /** A request with the signed-in client's headers (parameters: name, value...) through the filter to the servlet. */
    private Fakes.Response call(String method, String pathInfo, String contentType, String body, String... params)
            throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // params holds name/value pairs; an odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        Map<String, Object> tenant = new HashMap<>();
        tenant.put("getTenantId", "t1");
        tenant.put("getGatewayConfigParams", new HashMap<>());
        Map<String, Object> attributes = new HashMap<>();
        // The request's tenantBean attribute is a TenantBean answering tenant id t1 and empty
        // gateway config params.
        attributes.put("tenantBean", Fakes.of(TenantBean.class, tenant));
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        answers.put("getMethod", method);
        answers.put("getProtocol", "HTTP/1.1");
        answers.put("getPathInfo", pathInfo);
        // getHeader answers from signedIn at call time, so a change to signedIn after sign-in
        // shows on the next request.
        answers.put("getHeader", (Function<Object[], Object>) a -> "X-Kony-Authorization".equals(a[0]) ? signedIn[0]
                : "ACCESS_TOKEN".equals(a[0]) ? signedIn[1] : null);
        answers.put("getParameter", (Function<Object[], Object>) a -> parameters.get(a[0]));
        // The content length counts UTF-8 bytes, not characters, matching what getInputStream
        // delivers.
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        answers.put("getContentType", contentType);
        answers.put("getContentLength", content.length);
        answers.put("getCharacterEncoding", "UTF-8");
        // The same body is offered both as a reader and as a byte stream, so the code under test
        // can read it either way.
        answers.put("getReader", new BufferedReader(new StringReader(body == null ? "" : body)));
        answers.put("getInputStream", Fakes.input(content));
        Fakes.Response response = new Fakes.Response();
        // A new filter is made and initialised for each request; servlet::service is its chain, so
        // the servlet runs only if the filter passes the request on.
        MiddlewareAuthenticationFilter filter = new MiddlewareAuthenticationFilter();
        filter.init(Fakes.of(FilterConfig.class, new HashMap<>()));
        filter.doFilter(Fakes.of(HttpServletRequest.class, answers), response.fake, servlet::service);
        return response;
    }
}
