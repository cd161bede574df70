/*
 * Covers two ways request values get into outgoing text. One substitutes a map value into an
 * endpoint URL's $-placeholder. The other has an XML service's input handler build a form body
 * from a template param. The URL path encodes the value, while a param with encode "false" passes
 * its value through as given.
 */
package com.solvavo.middleware.utilities;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.connectors.xml.XMLServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.testsupport.ServiceCalls;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TemplateUtilsTest {

    /** A pair whose value ends in "=" (padded base64) reaches the endpoint url whole, encoded. */
    @Test
    public void endpointUrlKeepsTheEqualsSignsOfAValue() throws Exception {
        // The whole pair "token=YWI=" replaces $q. The "=" between name and value stays, and only
        // the value's trailing "=" becomes %3D.
        assertEquals("http://localhost/p?token=YWI%3D",
                TemplateUtils.substituteEndpointUrl("UTF-8", "http://localhost/p?$q",
                        Collections.<String, Object>singletonMap("q", "token=YWI=")));
    }

    /** A plain XML service's form template fills a param marked encode="false" with its value as given. */
    @Test
    public void formTemplateParamWithEncodeFalseIsNotEncoded() throws Exception {
        Param q = new Param();
        q.setName("q");
        q.setEncode("false");
        TemplateParam template = new TemplateParam();
        template.setName("b");
        template.setValue("q=$q");
        template.getParam().add(q);
        Service service = new Service();
        service.setServiceInput(new ServiceInput());
        service.getServiceInput().getTemplateParams().add(template);
        // Gives null as the app cache, because the handler is called directly here and not through
        // the controller. The value is already percent-encoded, so a second encoding pass would
        // turn its % into %25 and fail the assertion.
        DataControllerRequest request = ServiceCalls.request(null, "app", "form", "q", "a%20b",
                "content-type", "application/x-www-form-urlencoded");
        XMLServiceInputHandler handler = new XMLServiceInputHandler();
        Map<String, Object> config = new HashMap<>();
        // getInputMap gathers the inputs and getMessage fills "q=$q" from them; both calls share
        // the same config map.
        assertEquals("q=a%20b", handler.getMessage(request, handler.getInputMap(request, config, service, ""), config, service));
    }
}
