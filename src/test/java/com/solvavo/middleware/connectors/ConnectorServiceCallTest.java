/*
 * Starts a local HTTP back end, stores an application whose services point at it, and loads the
 * application into an app cache. Each test then builds a data controller request over a fake
 * servlet request and runs it through a single shared DataControllerImpl. The back end reads the
 * name from the query or the XML body and answers per path. The tests check the mapped JSON in
 * "chunkedresults_json", cache hits, proxy pass-through, rules, composite and Java services, and
 * key managers built from a stored client certificate. setUp must run before any test, because it
 * builds the environment, the app row and the controller; cleanUp deletes the row and restores the
 * environment.
 */
package com.solvavo.middleware.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.connectors.utility.DefaultSSLContextFactory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.testsupport.ServiceCalls;
import com.sun.net.httpserver.HttpServer;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;

import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Integration services on the JSON, plain XML, SOAP, API proxy, rules, composite and Java connectors,
 * handed to the data controller the way MWServlet does (a DataControllerRequestHttpImpl over the servlet
 * request, its session and cookies; the shipped ControllerDef.xml). The HTTP back end is a local server
 * started here that greets the name it is sent, in JSON, XML or a SOAP envelope (and answers a customer in JSON).
 */
public class ConnectorServiceCallTest {

    /**
     * A format string: %1$s is the application id and %2$d the back end's port, both filled in by
     * setUp.
     */
    private static final String APP_XML = "<application id=\"%1$s\" name=\"%1$s\"><services>"
            + http("json", "jsonConnector", "/json?name=$name", "<config-param name=\"includecookies\" value=\"pref\"/>",
                    "", "$.greeting", "$.info.length")
            + http("jsonblank", "jsonConnector", "/json?name=$name", "", "", "", "$.info.length")
            + http("cached", "jsonConnector", "/json?name=$name", "", "", "$.greeting", "$.info.length")
                    .replace("type=", "cachable=\"true\" type=")
            + http("xml", "plainxmlserviceConnector", "/xml", "",
                    "<template-param name=\"b\" value=\"&lt;r&gt;&lt;name&gt;$name&lt;/name&gt;&lt;/r&gt;\"/>",
                    "//greeting", "//length")
            + http("soap", "soapserviceConnector", "/soap", "", "<template-param name=\"b\" value=\"&lt;soap:Envelope "
                    + "xmlns:soap=&quot;http://schemas.xmlsoap.org/soap/envelope/&quot;&gt;&lt;soap:Body&gt;&lt;Greet&gt;"
                    + "&lt;name&gt;$name&lt;/name&gt;&lt;/Greet&gt;&lt;/soap:Body&gt;&lt;/soap:Envelope&gt;\"/>",
                    "//greeting", "//length")
            + "<service id=\"nested\" type=\"jsonConnector\"><service-config><config-param name=\"endpointUrl\""
            + " value=\"http://localhost:%2$d/customer?name=$name\"/></service-config><service-input passthrough=\"false\">"
            + "<param name=\"name\" src=\"request\" datatype=\"string\"/></service-input><service-output passthrough=\"false\">"
            + "<record id=\"customer\" src=\"customer\"><param name=\"name\" src=\"name\" datatype=\"string\"/>"
            + "<record id=\"address\" src=\"home\"><param name=\"city\" src=\"city\" datatype=\"string\"/></record>"
            + "<dataset id=\"orders\" src=\"orders\"><param name=\"id\" src=\"id\" datatype=\"string\"/></dataset>"
            + "</record></service-output></service>"
            + "<service id=\"proxy\" type=\"APIProxyConnector\"><service-config><config-param name=\"endpointUrl\""
            + " value=\"http://localhost:%2$d/json?name=carol\"/></service-config><service-input passthrough=\"true\"/>"
            + "<service-output passthrough=\"true\"/></service>"
            + "<service id=\"empty\" type=\"APIProxyConnector\"><service-config><config-param name=\"endpointUrl\""
            + " value=\"http://localhost:%2$d/empty\"/></service-config><service-input passthrough=\"true\"/>"
            + "<service-output passthrough=\"true\"/></service>"
            + "<service id=\"rule\" type=\"rulesConnector\"><service-config><config-param name=\"rules.input.template\""
            + " value=\"name: greet&#10;condition: &quot;name != empty&quot;&#10;actions:&#10;"
            + "  - &quot;results.addParam('greeting', 'rule hi ' + name)&quot;&#10;\"/></service-config>"
            + "<service-input passthrough=\"false\"><param name=\"name\" src=\"request\" datatype=\"string\"/>"
            + "</service-input><service-output passthrough=\"false\"/></service>"
            + "<service id=\"both\" type=\"CompositeConnector\"><service-config><config-param name=\"service\" value=\"rule\"/>"
            + "<config-param name=\"service\" value=\"json\"/></service-config>"
            + "<service-input passthrough=\"false\"/><service-output passthrough=\"false\"/></service>"
            + "<service id=\"menu\" type=\"javaConnector\"><service-config>"
            + "<config-param name=\"className\" value=\"com.wellato.eia.Hamburger\"/></service-config>"
            + "<service-input passthrough=\"false\"/><service-output passthrough=\"false\"/></service>"
            + "</services></application>";

    /**
     * A random id keeps this app row apart from others; cleanUp deletes it by the same id.
     */
    private static final String APP_ID = "connectorapp-" + UUID.randomUUID();
    private static final KonyAppCache APP_CACHE = new KonyAppCache();
    /**
     * One controller, initialised once in setUp, serves every test.
     */
    private static final DataControllerImpl CONTROLLER = new DataControllerImpl();
    private static TenantBean<?> tenantBean;
    private static Environment environmentBefore;
    private static HttpServer backend;
    /**
     * Holds the Cookie header of the latest back end call, so it is meaningful only right after a
     * call.
     */
    private static String cookieSent;

    /**
     * Builds one service element: the endpoint URL on the back end's port plus path, extra config
     * and template params, a "name" input from the request, and "greeting" and "size" outputs read
     * from the given source expressions.
     */
    private static String http(String id, String type, String path, String config, String template, String greeting,
            String length) {
        return "<service id=\"" + id + "\" type=\"" + type + "\"><service-config><config-param name=\"endpointUrl\""
                + " value=\"http://localhost:%2$d" + path + "\"/>" + config + "</service-config>"
                + "<service-input passthrough=\"false\"><param name=\"name\" src=\"request\" datatype=\"string\"/>"
                + template + "</service-input><service-output passthrough=\"false\">"
                + "<param name=\"greeting\" src=\"" + greeting + "\" datatype=\"string\"/>"
                + "<param name=\"size\" src=\"" + length + "\" datatype=\"string\"/></service-output></service>";
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system pick a free port; setUp reads the real port from getAddress()
        // when it fills the app XML.
        backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", exchange -> {
            cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
            // The query and the body are joined, so one regex finds the name in "name=alice" or in
            // "<name>bo</name>". For a POST with no query, getQuery gives null and the text starts
            // with "null", which the regex skips.
            String sent = exchange.getRequestURI().getQuery() + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            // [A-Za-z]* stops at the first non-letter, so "<name>bo</name>" gives "bo"; with no
            // match the name is empty.
            Matcher m = Pattern.compile("name(?:=|>)([A-Za-z]*)").matcher(sent);
            String name = m.find() ? m.group(1) : "";
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/empty")) {
                // A length of -1 sends the 204 with no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            String xml = "<greeting>hello " + name + "</greeting><length>" + name.length() + "</length>";
            // /json and /customer answer JSON and /xml answers a plain result element; every other
            // path, including /soap, gets the SOAP envelope.
            byte[] body = (path.equals("/json") ? new JSONObject().put("greeting", "hello " + name)
                    .put("info", new JSONObject().put("length", name.length())).toString()
                    : path.equals("/customer") ? new JSONObject().put("customer", new JSONObject().put("name", name)
                            .put("home", new JSONObject().put("city", "Oslo"))
                            .put("orders", new JSONArray().put(new JSONObject().put("id", "1"))
                                    .put(new JSONObject().put("id", "2")))).toString()
                    : path.equals("/xml") ? "<result>" + xml + "</result>"
                    : "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GreetResponse>"
                            + xml + "</GreetResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
        environmentBefore = EnvironmentFactory.getEnvironment();
        // Setting the environment to null makes getEnvironmentInstance build a new one from the
        // test database's config; the previous one is restored in cleanUp.
        EnvironmentFactory.setEnvironment(null);
        EnvironmentFactory.getEnvironmentInstance(new EnvironmentConfigBean(AdminDb.setUp(), ServiceType.INTEGRATION));
        // Fills %1$s with the app id and %2$d with the port the back end actually got.
        AdminDb.insertApp(APP_ID, String.format(APP_XML, APP_ID, backend.getAddress().getPort()));
        // Loads the stored app into APP_CACHE; the returned tenant bean is set on every request
        // built below.
        tenantBean = ServiceCalls.loadApps(APP_CACHE, null);
        // What the boot sets up: the default module's class loader (it creates the connectors) and the HTTP client.
        MiddlewareClassloaderFactory.getClassLoaderManager().getMiddlewareLibClassLoader();
        ConnectorUtils.initialize();
        CONTROLLER.init();
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        AdminDb.update("delete from app_info where application_id = ?", APP_ID);
        backend.stop(0);
        EnvironmentFactory.setEnvironment(environmentBefore);
    }

    /** The JSON back end is called with the name and the cookie named in includecookies; jsonpaths map its answer. */
    @Test
    public void jsonServiceCallsItsBackendAndMapsTheAnswer() throws Exception {
        JSONObject answer = call("json", "alice");
        assertEquals("hello alice", answer.getString("greeting"));
        assertEquals("5", answer.getString("size"));
        // An opstatus of 0 marks a successful call.
        assertEquals(0, answer.getInt("opstatus"));
        // Only the pref cookie named in includecookies is forwarded; "other" is held back.
        assertEquals("pref=dark", cookieSent);
    }

    /** An output param without a source is skipped; the params after it are still mapped. */
    @Test
    public void outputParamWithoutSourceLeavesTheNextParamsMapped() throws Exception {
        // The size of "ann" is 3, so mapping went on past the greeting param with an empty source.
        assertEquals("3", call("jsonblank", "ann").getString("size"));
    }

    /** A JSON record holds the record its source names (not its id) and the dataset defined inside it. */
    @Test
    public void jsonRecordMapsItsNestedRecordBySourceAndItsDataset() throws Exception {
        JSONObject customer = call("nested", "eve").getJSONObject("customer");
        assertEquals("eve", customer.getString("name"));
        assertEquals("Oslo", customer.getJSONObject("address").getString("city"));
        // Index 1 is the second order, whose id the back end sends as "2".
        assertEquals("2", customer.getJSONArray("orders").getJSONObject(1).getString("id"));
    }

    /** Plain XML and SOAP post their template filled with the name; xpaths map the answer. */
    @Test
    public void xmlAndSoapServicesPostTheTemplateAndMapTheAnswer() throws Exception {
        for (String service : new String[] { "xml", "soap" }) {
            JSONObject answer = call(service, "bo");
            // The service id is the assertion message, so a failure names the service that failed.
            assertEquals(service, "hello bo", answer.getString("greeting"));
            assertEquals(service, "2", answer.getString("size"));
        }
    }

    /** A cachable service answers the same name again from the cache, and "BB" (same hash code as "Aa") from the back end. */
    @Test
    public void cachableServiceKeepsNamesWithEqualHashCodesApart() throws Exception {
        // The test builds its own cache, named after the app id, and destroys its provider in the
        // finally block.
        CacheDirector director = new CacheDirectorBuilder().withProperty("cacheName", "connector-" + APP_ID).build();
        try {
            // Each step is a name and the expected from-cache flag: "Aa" misses, "Aa" hits, then
            // "BB" misses. "Aa".hashCode() and "BB".hashCode() are both 2112, so a key built from
            // the hash code alone would serve "BB" the cached "hello Aa".
            for (String[] step : new String[][] { { "Aa", "false" }, { "Aa", "true" }, { "BB", "false" } }) {
                DataControllerRequest request = request("cached", step[0]);
                request.setAttribute("cacheDirector", director);
                DataControllerResponse response = CONTROLLER.processDataRequest(request);
                // The controller reports a cache hit in this device header as "true" or "false".
                assertEquals(step[1], response.getDeviceHeaders().get("X-Kony-Result-From-Cache"));
                assertEquals("hello " + step[0],
                        new JSONObject((String) response.getAttribute("chunkedresults_json")).getString("greeting"));
            }
        } finally {
            director.destroyProvider();
        }
    }

    /** The API proxy hands the back end's body on as it is. */
    @Test
    public void apiProxyPassesTheBackendAnswerOn() throws Exception {
        // For the proxy the result attribute is an HttpEntity holding the back end's body, not a
        // JSON string.
        Object body = CONTROLLER.processDataRequest(request("proxy", null)).getAttribute("chunkedresults_json");
        assertEquals("hello carol", new JSONObject(EntityUtils.toString((HttpEntity) body)).getString("greeting"));
    }

    /** The API proxy hands an answer without a body (204) on with its status. */
    @Test
    public void apiProxyPassesAnAnswerWithoutBodyOn() throws Exception {
        // With no body to hand on, the back end's 204 must still come through as the response
        // status.
        assertEquals(204, CONTROLLER.processDataRequest(request("empty", null)).getStatusCode());
    }

    /** The rule computes the answer from the input, alone and as the child of a composite service. */
    @Test
    public void rulesServiceAnswersFromItsRuleAlsoInAComposite() throws Exception {
        JSONObject rule = call("rule", "dave");
        assertEquals("rule hi dave", rule.getString("greeting"));
        assertEquals(0, rule.getInt("opstatus"));
        // The composite runs the rule and then the json child; the size "4" (the length of "dave")
        // can only come from the json service's answer.
        JSONObject both = call("both", "dave");
        assertEquals(0, both.getInt("opstatus"));
        assertEquals("4", both.getString("size"));
    }

    /** The Java service reads the shipped menu, in its item order. */
    @Test
    public void javaServiceAnswersFromTheHamburgerMenu() throws Exception {
        String menu = call("menu", null).getString("result");
        // The pattern requires the JSON text to start with a result object whose first key is
        // "home" and whose next key is "accounts", which checks the item order.
        assertTrue(menu, menu.matches("\\{\"result\":\\{\"home\":\"[^\"]+\",\"accounts\".*"));
    }

    /** A client key certificate stored with its own keypass still gives the HTTP client its key managers. */
    @Test
    public void keyCertificateWithItsOwnKeypassGivesKeyManagers() throws Exception {
        // A fresh RSA key pair signs a self-signed certificate for "CN=client", so no key material
        // is stored in the test.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name subject = new X500Name("CN=client");
        ServerCertificate cert = new ServerCertificate();
        cert.setAlias("client");
        cert.setDiscriminator('K');
        // The certificate's key has its own keypass, which getKeyManagers must use to read the
        // private key.
        cert.setKeypass("ownpass");
        cert.setPrivatekeyContent(pem(pair.getPrivate()));
        // Issuer and subject are the same name, the serial is 1, and the certificate is valid from
        // now for 86400000 ms, which is 24 hours.
        cert.setCertificateContent(pem(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))));
        assertNotNull(DefaultSSLContextFactory.getKeyManagers(Collections.singletonList(cert)));
    }

    /**
     * Writes a key or certificate as PEM text, the form the certificate entity stores.
     */
    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    /**
     * Runs the service and parses the "chunkedresults_json" attribute as JSON; the proxy and cache
     * tests read their responses themselves.
     */
    private static JSONObject call(String serviceId, String name) throws Exception {
        return new JSONObject((String) CONTROLLER.processDataRequest(request(serviceId, name))
                .getAttribute("chunkedresults_json"));
    }

    private static DataControllerRequest request(String serviceId, String name) {
        // Every request gets a new fake session with empty attributes, so no session state carries
        // from one call to the next.
        HttpSession session = Fakes.of(HttpSession.class, Fakes.withAttributes(new HashMap<>(), new HashMap<>()));
        Map<String, Object> answers = new HashMap<>();
        // Only the "name" parameter is answered; null for the name leaves it out of the request.
        answers.put("getParameter", (Function<Object[], Object>) a -> "name".equals(a[0]) ? name : null);
        answers.put("getCookies", new Cookie[] { new Cookie("pref", "dark"), new Cookie("other", "x") });
        answers.put("getSession", session);
        // getHeaderNames is answered by a function so each call returns a new empty enumeration.
        answers.put("getHeaderNames", (Function<Object[], Object>) a -> Collections.emptyEnumeration());
        Map<String, String> params = new HashMap<>();
        params.put("appID", APP_ID);
        params.put("serviceID", serviceId);
        params.put("channel", "rc");
        DataControllerRequest request = DataControllerRequestFactory.newInstance(
                Fakes.of(HttpServletRequest.class, answers), params);
        // The request carries the loaded app cache and tenant bean as attributes, so the
        // controller finds the test app.
        request.setAttribute("appregistry_Cache", APP_CACHE);
        request.setAttribute("tenantBean", tenantBean);
        return request;
    }
}
