/*
 * Sums metric values per context and metric id in a static concurrent map and posts them as JSON
 * to each context's metering service, either one value at a time through send or as incremental
 * totals on a scheduled flush. init builds an HTTP client with timeouts read from properties,
 * records the environment and starts a daemon thread that flushes 60 seconds after start and 60
 * seconds after each flush ends. finish acts only for the environment currently held: it stops the
 * flusher, runs one last flush on the calling thread, closes the client and clears the
 * environment. The static fields are volatile so that the flush thread and callers see the latest
 * client and environment, and init and finish are synchronized against each other.
 */
package com.wellato.middleware.tmsc;

import com.google.gson.JsonObject;
import com.wellato.middleware.tmsc.dto.TemenosMeteringDTO;
import com.wellato.middleware.tmsc.dto.TemenosMeteringSvcConnectionDTO;
import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The metering client of the server: sends metrics to the metering services (POST
 * {baseUrl}/metrics, JSON body) and keeps buffered metrics, summed per context and metric, until the
 * next flush (every minute and at {@link #finish}).
 */
public final class TemenosMeteringSvcClientManager {

    private static final Logger LOGGER = LogManager.getLogger(TemenosMeteringSvcClientManager.class);

    private static final String CONNECT_TIMEOUT = "tmsc.http.connect_timeout_seconds";
    private static final String REQUEST_TIMEOUT = "tmsc.http.connection_request_timeout_seconds";
    private static final String SOCKET_TIMEOUT = "tmsc.http.socket_timeout_seconds";
    /**
     * Used for each timeout key that is missing or not a number; 120 s becomes 120000 ms.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 120;
    /**
     * Serves as both the initial delay and the gap between the end of one flush and the start of
     * the next, because the task is scheduled with a fixed delay.
     */
    private static final long FLUSH_PERIOD_SECONDS = 60;

    private static volatile MiddlewareEnvInterface environment;
    private static volatile CloseableHttpClient httpClient;
    private static volatile ScheduledExecutorService flusher;
    /**
     * Shared across environments and init/finish cycles and never cleared; keys whose count drops
     * to zero stay in the map and are skipped by flush.
     */
    private static final Map<BufferKey, AtomicLong> BUFFER = new ConcurrentHashMap<>();

    private TemenosMeteringSvcClientManager() {
    }

    /**
     * Starts the client (timeouts in seconds from the properties above).
     */
    public static synchronized void init(MiddlewareEnvInterface middlewareEnv, Properties properties) {
        // Flushes and shuts down any client still running for the previous environment before the
        // new one replaces it; on the first call environment is null and this does nothing.
        finish(environment);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(millis(properties, CONNECT_TIMEOUT))
                .setConnectionRequestTimeout(millis(properties, REQUEST_TIMEOUT))
                .setSocketTimeout(millis(properties, SOCKET_TIMEOUT)).build();
        httpClient = HttpClients.custom().setDefaultRequestConfig(config).build();
        environment = middlewareEnv;
        // A daemon thread, so a pending flush never keeps the JVM alive; counts buffered since the
        // last flush are sent at exit only if finish runs.
        flusher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "METERING-CLIENT-FLUSH");
            thread.setDaemon(true);
            return thread;
        });
        flusher.scheduleWithFixedDelay(TemenosMeteringSvcClientManager::flush, FLUSH_PERIOD_SECONDS,
                FLUSH_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Sends the buffered metrics and stops the client started for this environment.
     */
    public static synchronized void finish(MiddlewareEnvInterface middlewareEnv) {
        // Compares by identity, so a late finish from an environment already replaced by a later
        // init leaves the running client alone; null never matches.
        if (middlewareEnv == null || middlewareEnv != environment) {
            return;
        }
        if (flusher != null) {
            // shutdownNow interrupts a scheduled flush in progress, and the flush below then runs
            // on this thread; getAndSet in flush keeps one count from being sent by both.
            flusher.shutdownNow();
            flusher = null;
        }
        // Must run before closeClient: once httpClient is null, send throws and every count would
        // simply stay buffered.
        flush();
        closeClient();
        environment = null;
    }

    static boolean isInitialized() {
        return httpClient != null && environment != null;
    }

    static MiddlewareEnvInterface getEnvironment() {
        return environment;
    }

    /**
     * Adds a metric to the buffer of its context.
     */
    static void buffer(MiddlewareEnvironmentContext context, String metricId, int value) {
        // addAndGet on the shared AtomicLong lets concurrent callers add to the same key without
        // locking; buffering 3 and then 4 for one context and metric gives a single send of 7 at
        // the next flush.
        BUFFER.computeIfAbsent(new BufferKey(context, metricId), k -> new AtomicLong()).addAndGet(value);
    }

    /**
     * Sends one metric now.
     *
     * @return the service's answer
     * @throws IOException when the service cannot be reached
     */
    static TemenosMeteringDTO send(MiddlewareEnvironmentContext context, String metricId, long value,
            boolean incremental) throws IOException {
        // Reads the volatile field once, so a concurrent closeClient cannot null it between the
        // check and the execute call.
        CloseableHttpClient client = httpClient;
        TemenosMeteringSvcConnectionDTO connection = context.getConnection();
        if (client == null || connection == null || StringUtils.isBlank(connection.getBaseUrl())) {
            throw new IOException("Metering client not initialized or no metering service URL");
        }
        JsonObject body = new JsonObject();
        body.addProperty("metricId", metricId);
        body.addProperty("value", value);
        body.addProperty("incremental", incremental);
        body.addProperty("accountId", context.getAccountId());
        body.addProperty("environmentId", context.getEnvironmentId());
        body.addProperty("appName", context.getAppName());
        body.addProperty("timestamp", System.currentTimeMillis());
        HttpPost post = new HttpPost(StringUtils.removeEnd(connection.getBaseUrl(), "/") + "/metrics");
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        if (StringUtils.isNotBlank(connection.getAuthToken())) {
            post.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + connection.getAuthToken());
        }
        // The entity is consumed so the connection can be reused; every HTTP status, including
        // errors, is returned in the DTO, and only failures to reach the service raise
        // IOException.
        try (CloseableHttpResponse response = client.execute(post)) {
            EntityUtils.consumeQuietly(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            LOGGER.debug("Metric {} sent, status {}", metricId, status);
            return new TemenosMeteringDTO(metricId, (int) value, status);
        }
    }

    private static void flush() {
        for (Map.Entry<BufferKey, AtomicLong> entry : BUFFER.entrySet()) {
            // getAndSet(0) claims the count atomically, so values buffered during the send build
            // up for the next round instead of being lost or sent twice.
            long value = entry.getValue().getAndSet(0);
            if (value == 0) {
                continue;
            }
            BufferKey key = entry.getKey();
            try {
                int status = send(key.context, key.metricId, value, true).getHttpResponseStatusCode();
                // A non-2xx answer puts the claimed amount back; a 503 for 7 leaves 7, plus
                // anything added meanwhile, for the next flush.
                if (status < 200 || status >= 300) {
                    entry.getValue().addAndGet(value);
                    LOGGER.error("Buffered metric {} not accepted, status {}", key.metricId, status);
                }
            } catch (IOException | RuntimeException e) {
                // Keep the count for the next flush.
                entry.getValue().addAndGet(value);
                LOGGER.error("Unable to send buffered metric {}", key.metricId, e);
            }
        }
    }

    private static void closeClient() {
        CloseableHttpClient client = httpClient;
        // Cleared before closing, so a send racing with shutdown sees null and throws IOException
        // instead of using a closed client.
        httpClient = null;
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                LOGGER.debug("Closing the metering HTTP client failed", e);
            }
        }
    }

    private static int millis(Properties properties, String key) {
        Object value = properties == null ? null : properties.get(key);
        // Number values are used directly and strings are parsed; a missing, blank or non-numeric
        // value falls back to 120, and "30" gives 30000 ms.
        int seconds = value instanceof Number ? ((Number) value).intValue()
                : NumberUtils.toInt(value == null ? null : value.toString(), DEFAULT_TIMEOUT_SECONDS);
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Groups buffered counts by context and metric id; both must be non-null, because equals and
     * hashCode call them.
     */
    private static final class BufferKey {
        private final MiddlewareEnvironmentContext context;
        private final String metricId;

        BufferKey(MiddlewareEnvironmentContext context, String metricId) {
            this.context = context;
            this.metricId = metricId;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof BufferKey)) {
                return false;
            }
            BufferKey that = (BufferKey) other;
            return context.equals(that.context) && metricId.equals(that.metricId);
        }

        @Override
        public int hashCode() {
            return 31 * context.hashCode() + metricId.hashCode();
        }
    }

}
