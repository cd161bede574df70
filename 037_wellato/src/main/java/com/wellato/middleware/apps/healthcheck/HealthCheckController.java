/*
 * GET /healthcheck endpoint that logs at info level and answers 200 with an empty body; it checks
 * no database or other dependency, so it only shows that the web app is deployed and serving
 * requests.
 */
package com.wellato.middleware.apps.healthcheck;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthCheckController {

    private static final Logger LOGGER = Logger.getLogger(HealthCheckController.class);
    
    @RequestMapping(value = "/healthcheck", method = RequestMethod.GET)
    public void getHealthCheck(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LOGGER.info("Healthcheck for apps.war passed.");
        response.setStatus(HttpServletResponse.SC_OK);
    }
    
}
