/*
 * Checks XpathToJsonPath conversions of child steps, descendant steps and position, last and
 * equality predicates, including that blank input yields null and that an unclosed predicate
 * throws XPathExpressionException. One test runs JsonPathFromXpathEngineImpl over a small JSON
 * document to check that a record nested in another is filled once.
 */
package com.solvavo.middleware.connectors.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvavo.middleware.registry.vo.Record;

import java.util.Collections;

import javax.xml.xpath.XPathExpressionException;

import org.junit.Test;

/** JSON connector: the XPath of a service's output mapping is turned into the JsonPath that reads the response. */
public class XpathToJsonPathTest {

    @Test
    public void stepsAndPredicatesBecomeJsonPath() throws Exception {
        // With or without a leading slash, a path starts at $. Positions are 1-based in XPath and
        // 0-based in JsonPath: position() <= 2 becomes [:2], > 1 becomes [1:] and = 1 becomes [0].
        assertEquals("$.orders.order[:2].id", XpathToJsonPath.convertXpathToJsonPath("/orders/order[position() <= 2]/id"));
        assertEquals("$.orders.order[1:]", XpathToJsonPath.convertXpathToJsonPath("orders/order[position() > 1]"));
        assertEquals("$.orders.order[0]", XpathToJsonPath.convertXpathToJsonPath("orders/order[position() = 1]"));
        assertEquals("$.orders.order[-1:]", XpathToJsonPath.convertXpathToJsonPath("orders/order[last()]"));
        // A leading // becomes the deep scan $.., and a child equality predicate becomes a filter
        // on @.status.
        assertEquals("$..order[?( @.status == 'open')].id",
                XpathToJsonPath.convertXpathToJsonPath("//order[status = 'open']/id"));
        // A blank path converts to null, not to "$".
        assertNull(XpathToJsonPath.convertXpathToJsonPath(" "));
    }

    @Test
    public void lastMinusNSelectsOneElement() throws Exception {
        // last() - 2 is the third item from the end. In five items that is 1-based 3, which is
        // index 2, and the slice [-3:-2] also picks index 2.
        assertEquals("$.orders.order[-3:-2]", XpathToJsonPath.convertXpathToJsonPath("orders/order[last() - 2]"));
    }

    @Test
    public void nestedRecordIsMappedOnce() throws Exception {
        Record inner = new Record();
        inner.setId("address");
        inner.setSource("address");
        Record outer = new Record();
        outer.setId("customer");
        outer.setSource("customer");
        outer.getRecords().add(inner);
        JsonPathFromXpathEngineImpl engine = new JsonPathFromXpathEngineImpl("{\"customer\":{\"address\":{\"city\":\"Oslo\"}}}");
        // The single inner record must appear once among the outer record's records.
        assertEquals(1, engine.fillRecords(Collections.singletonList(outer), null, null).get(0).getAllRecords().size());
    }

    @Test(expected = XPathExpressionException.class)
    public void malformedXpathIsRefused() throws Exception {
        // The predicate bracket is never closed.
        XpathToJsonPath.convertXpathToJsonPath("/orders/order[");
    }
}
