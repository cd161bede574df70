/*
 * Runs XSSValidator.doXSSCheck against the AntiSamy policy found on the classpath as
 * /antisamy.xml. The policy is copied once into a temporary folder and loaded from there into one
 * static validator, which every test shares. Each request is a fake built from a URI, a parameter
 * map and a header map. A plain request must pass without an exception, and each variant that
 * makes one part hostile must throw XssException.
 */
package com.solvavo.commons.xss;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.testsupport.Fakes;

/** The XSS check of the validation filter: URI, parameters and headers of a request against an AntiSamy policy. */
public class XSSValidatorTest {

    @ClassRule
    public static final TemporaryFolder BOOT_CONFIG = new TemporaryFolder();

    private static XSSValidator validator;

    @BeforeClass
    public static void loadPolicy() throws Exception {
        // loadAntiSamyFile takes a directory string that ends in a separator plus a file name, so
        // the classpath resource is first written out as a real file.
        try (InputStream policy = XSSValidator.class.getResourceAsStream("/antisamy.xml")) {
            Files.copy(policy, new File(BOOT_CONFIG.getRoot(), "antisamy-test.xml").toPath());
        }
        validator = new XSSValidator(
                XSSValidator.loadAntiSamyFile(true, BOOT_CONFIG.getRoot() + File.separator, "antisamy-test.xml"));
    }

    /**
     * The answers map method names to a fixed value or to a function of the call's arguments,
     * where a[0] is the name asked for: getParameter("note") returns params.get("note"). Only
     * these six methods are answered.
     */
    private static HttpServletRequest request(String uri, Map<String, String> params, Map<String, String> headers) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getRequestURI", uri);
        answers.put("getServerName", "localhost");
        answers.put("getParameterNames", (Function<Object[], Object>) a -> Collections.enumeration(params.keySet()));
        answers.put("getParameter", (Function<Object[], Object>) a -> params.get(a[0]));
        answers.put("getHeaderNames", (Function<Object[], Object>) a -> Collections.enumeration(headers.keySet()));
        answers.put("getHeader", (Function<Object[], Object>) a -> headers.get(a[0]));
        return Fakes.of(HttpServletRequest.class, answers);
    }

    private static Map<String, String> map(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * If the check passes, fail throws an AssertionError, which is not an XssException and so
     * escapes the catch.
     */
    private static void assertRejected(HttpServletRequest request) {
        try {
            validator.doXSSCheck(request);
            fail("request should be rejected");
        } catch (XssException expected) {
            // rejected
        }
    }

    @Test
    public void hostileInputIsRejectedAndPlainInputPasses() throws Exception {
        String uri = "/services/data/v1/Orders/objects/Order";
        // A lone '>' in the note parameter, together with a JSON Accept header, is expected to
        // pass.
        validator.doXSSCheck(request(uri, map("note", "a>b"), map("Accept", "application/json")));

        assertRejected(request(uri + "<x>", map("note", "x"), map("Accept", "text/html")));
        assertRejected(request(uri, map("note", "x"), map("X-Custom", "<script>alert(1)</script>")));
        assertRejected(request(uri, map("note", "<img src=x onerror=alert(1)>"), map("Accept", "text/html")));
        // The same value "a>b" that passed under note is expected to be rejected under the name
        // APPID, here with a text/html Accept header.
        assertRejected(request(uri, map("APPID", "a>b"), map("Accept", "text/html")));
    }
}
