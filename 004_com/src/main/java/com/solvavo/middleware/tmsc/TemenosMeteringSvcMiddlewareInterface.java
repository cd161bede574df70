/*
 * Reads the metering service base URL from a JVM system property and, only when it is non-blank,
 * initializes the client manager with three HTTP timeouts of 120 seconds each. The single shared
 * instance of this class is the environment handed to both the manager's init and finish calls.
 * The static base URL also drives getAllMeteringServices, which yields one context built from it,
 * or an empty list when it is blank. Per-thread contexts live in a ThreadLocal, so
 * getCurrentContext and getEnvContext return whatever the current thread last set, until
 * removeEnvContext clears it.
 */
package com.solvavo.middleware.tmsc;

import com.wellato.middleware.tmsc.MiddlewareEnvInterface;
import com.wellato.middleware.tmsc.TemenosMeteringSvcClientManager;
import com.wellato.middleware.tmsc.dto.TemenosMeteringSvcConnectionDTO;
import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class TemenosMeteringSvcMiddlewareInterface implements MiddlewareEnvInterface {

    private static final Logger LOGGER       = Logger.getLogger(TemenosMeteringSvcMiddlewareInterface.class);

    /**
     * Written only by initTMSCLib. It is null before that runs, and stays null or blank when the
     * property is unset.
     */
    private static String       temenosMeteringSvcBaseUrl;

    /**
     * Each thread sees its own value. A pooled thread keeps its last context until
     * removeEnvContext is called on it.
     */
    private static ThreadLocal<MiddlewareEnvironmentContext> envContext         = new ThreadLocal<>();

    /**
     * The same object goes to both init and finish, so the manager is given one identity on both
     * calls.
     */
    private static TemenosMeteringSvcMiddlewareInterface    thisObject         = new TemenosMeteringSvcMiddlewareInterface();

    private static final int TMSC_HTTP_CONNECTION_REQ_TIMEOUT_SECONDS = 120;
    private static final int TMSC_HTTP_CONN_TIMEOUT_SECONDS           = 120;
    private static final int TMSC_HTTP_SOCKET_TIMEOUT_SECONDS         = 120;


    public static void initTMSCLib() {

        // With a null default, an absent property yields null, which isBlank treats the same as an
        // empty or whitespace value.
        temenosMeteringSvcBaseUrl = System.getProperty("temenos_metering_service_baseurl", null);
        if (StringUtils.isBlank(temenosMeteringSvcBaseUrl)) {
            LOGGER.D().debugLog(Logger.T, "No TMS associated with this Env. Not initializing the TMSCLib.");
            return;
        }
        Properties properties = new Properties();
        properties.put("tmsc.http.connect_timeout_seconds",
                TMSC_HTTP_CONN_TIMEOUT_SECONDS);
        properties.put("tmsc.http.connection_request_timeout_seconds",
                TMSC_HTTP_CONNECTION_REQ_TIMEOUT_SECONDS);
        // The socket timeout is stored under a string property name, like the two entries
        // above.
        properties.put("tmsc.http.socket_timeout_seconds",
                TMSC_HTTP_SOCKET_TIMEOUT_SECONDS);
        TemenosMeteringSvcClientManager.init(thisObject, properties);
    }


    public static void finalizeTMSCLib() {

        // Runs even when initTMSCLib returned early and init was never called.
        TemenosMeteringSvcClientManager.finish(thisObject);
    }


    public static MiddlewareEnvironmentContext getEnvContext() {

        return envContext.get();
    }


    public static void setEnvContext(MiddlewareEnvironmentContext env) {

        envContext.set(env);
    }


    public static void removeEnvContext() {

        envContext.remove();
    }


    public static String getTemenosMeteringSvcBaseUrl() {

        return temenosMeteringSvcBaseUrl;
    }


    @Override
    public MiddlewareEnvironmentContext getCurrentContext() {

        return envContext.get();
    }


    @Override
    public List<MiddlewareEnvironmentContext> getAllMeteringServices() {

        List<MiddlewareEnvironmentContext> middlewareEnvs = new LinkedList<>();
        // A blank URL gives an empty list, never null.
        if (StringUtils.isNotBlank(temenosMeteringSvcBaseUrl)) {
            // The connection is built from the base URL alone; the other arguments here and on the
            // next line are passed as null.
            TemenosMeteringSvcConnectionDTO connectionDTO = new TemenosMeteringSvcConnectionDTO(temenosMeteringSvcBaseUrl, null);
            MiddlewareEnvironmentContext env = new MiddlewareEnvironmentContext(connectionDTO, null, null, null);
            middlewareEnvs.add(env);
        }
        return middlewareEnvs;
    }
}
