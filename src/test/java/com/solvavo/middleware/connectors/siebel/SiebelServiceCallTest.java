package com.solvavo.middleware.connectors.siebel;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.testsupport.ServiceCalls;

import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * siebelConnector services from the app row through the data controller, on the Siebel data bean stand-in:
 * a login gives the session id, two creates write records of a business component, and a query with a
 * search expression reads the selected fields of the matching records back as the RETURN dataset.
 */
public class SiebelServiceCallTest {

    private static final String SERVICE = "<service id=\"%s\" type=\"siebelConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"opcode\" value=\"%s\"/><config-param name=\"bo\" value=\"Account\"/>"
            + "<config-param name=\"bc\" value=\"Account\"/></service-config><service-input passthrough=\"false\">%s"
            + "</service-input><service-output passthrough=\"false\"/></service>";

    private ServiceCalls calls;

    @Before
    public void setUp() throws Exception {
        String appId = "siebelapp-" + UUID.randomUUID();
        calls = new ServiceCalls(appId, "<application id=\"" + appId + "\" name=\"" + appId + "\"><services>"
                + String.format(SERVICE, "login", "login", "<param name=\"url\"/><param name=\"username\"/>"
                        + "<param name=\"password\"/>")
                + String.format(SERVICE, "create", "create", "<param name=\"sessionid\"/><dataset id=\"INPUT\"/>")
                + String.format(SERVICE, "query", "query", "<param name=\"sessionid\"/><param name=\"searchexpr\"/>"
                        + "<record id=\"fields\"><param name=\"Name\"/><param name=\"Location\"/></record>")
                + "<service id=\"inproc\" type=\"inProcConnector\"><service-config><config-param name=\"service\""
                + " appid=\"" + appId + "\" value=\"query\"/></service-config><service-input passthrough=\"false\"/>"
                + "<service-output passthrough=\"false\"/></service>"
                + "</services></application>");
    }

    @After
    public void cleanUp() throws Exception {
        calls.close();
    }

    @Test
    public void queryAnswersTheCreatedRecords() throws Exception {
        String session = login();
        calls.call("create", "sessionid", session, "INPUT", "[{\"Name\":\"Acme\",\"Location\":\"Berlin\"}]");
        calls.call("create", "sessionid", session, "INPUT", "[{\"Name\":\"Globex\",\"Location\":\"Paris\"}]");

        JSONArray found = calls.call("query", "sessionid", session, "searchexpr", "[Location] = 'Paris'")
                .getJSONArray("RETURN");
        assertEquals(1, found.length());
        assertEquals("Globex", found.getJSONObject(0).getString("Name"));
        assertEquals(8803, calls.failure("query", "sessionid", "no-such-session"));
    }

    @Test
    public void createKeepsARecordWithANumberValue() throws Exception {
        String session = login();
        calls.call("create", "sessionid", session, "INPUT",
                "[{\"Name\":\"Initech\",\"Location\":\"Austin\",\"Employees\":40}]");

        JSONArray found = calls.call("query", "sessionid", session, "searchexpr", "[Location] = 'Austin'")
                .getJSONArray("RETURN");
        assertEquals(1, found.length());
        assertEquals("Initech", found.getJSONObject(0).getString("Name"));
    }

    @Test
    public void queryWithoutASessionIdAnswers8801() throws Exception {
        assertEquals(8801, calls.failure("query", "searchexpr", "[Location] = 'Paris'"));
    }

    /** The query run in process by another service answers its own 8801, not a null result (10106). */
    @Test
    public void inProcQueryWithoutASessionIdAnswers8801() throws Exception {
        assertEquals(8801, calls.failure("inproc", "searchexpr", "[Location] = 'Paris'"));
    }

    /** An INPUT that is no JSON fails the create on its input (8000), not later for want of the dataset. */
    @Test
    public void createWithAnInputThatIsNoJsonFailsOnItsInput() throws Exception {
        assertEquals(8000, calls.failure("create", "sessionid", login(), "INPUT", "Acme"));
    }

    /** Logs in to a data bean of its own (a new connect string) and answers the session id. */
    private String login() throws Exception {
        return calls.call("login", "url", "siebel://server-" + UUID.randomUUID() + ":2321/SBA/ObjMgr",
                "username", "tester", "password", "pw").getString("sessionid");
    }
}
