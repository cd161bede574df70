/*
 * Checks that XPathUtil parses XML text into a DOM and evaluates XPath on it. A default namespace
 * on the root must not stop an unprefixed path from matching, and a malformed expression must
 * yield null. An external entity pointing at a temporary file must not be expanded into the text.
 */
package com.solvavo.middleware.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** XML back ends: responses are parsed without external entities and read with plain XPath. */
public class XPathUtilTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void defaultNamespaceIsDroppedSoPlainXpathMatches() throws Exception {
        Document doc = XPathUtil.createDocument(
                "<orders xmlns=\"http://example.com/o\"><order id=\"7\"><total>12.50</total></order></orders>", "UTF-8");
        assertEquals("12.50", XPathUtil.evaluateAsString(doc, "/orders/order[@id='7']/total", null));
        assertEquals(1, XPathUtil.evaluateAsNodeList(doc, "//order", null).getLength());
        // The predicate is left unclosed, and evaluateAsNode answers null instead of throwing.
        assertNull("a broken XPath gives no result", XPathUtil.evaluateAsNode(doc, "//order[", null));
    }

    @Test
    public void externalEntitiesAreNotRead() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "TOPSECRET".getBytes(StandardCharsets.UTF_8));
        // The SYSTEM identifier is the temporary file's URI, so expanding the entity would put its
        // content under /r.
        String payload = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r>&x;</r>";
        Document doc = XPathUtil.createDocument(payload, null);
        assertFalse(XPathUtil.evaluateAsString(doc, "/r", null).contains("TOPSECRET"));
    }
}
