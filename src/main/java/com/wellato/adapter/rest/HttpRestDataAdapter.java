/*
 * Maps the data adapter operations onto JSON HTTP requests against the base URL in the call's
 * connection properties. Each operation builds a URL from an encoded entity or service name and an
 * optional query, then passes the request to call(). call() sets timeouts, the Accept header and
 * session-token headers, adds the subclass's authentication and the JSON body, fires request and
 * response events, and turns a status of 400 or above into a DataAdapterException. Recursive
 * helpers convert between Gson trees and Entity, EntityList or service output nodes. One lazily
 * created HTTP client is shared by all calls of an instance and is closed when every connection is
 * destroyed.
 */
package com.wellato.adapter.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.wellato.adapter.AbstractDataAdapter;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.AbstractServiceParam;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.adapter.service.runtime.ServiceOutputList;
import com.wellato.adapter.service.runtime.ServiceOutputObject;
import com.wellato.adapter.service.runtime.ServiceOutputParam;
import com.wellato.adapter.util.criteria.CriteriaToStringUtil;

/**
 * Data adapter for a JSON REST backend at a base URL ("baseUrl" connection property):
 * <ul>
 * <li>read: GET base/entity?OData query options; the records are the response array, or the array
 * under "value", "records", "d.results" or the entity name;</li>
 * <li>create: POST base/entity with the entity as JSON object; the response object is merged into
 * the entity;</li>
 * <li>update: PUT, partial update: PATCH, base/entity with the entity as JSON object;</li>
 * <li>delete: DELETE base/entity?key=value...;</li>
 * <li>invokeService: POST base/serviceId with the inputs as JSON object.</li>
 * </ul>
 * The session tokens of the context are sent as headers. Each call is sent to the event observers as
 * a backend request and response event. Subclasses add the authentication of their backend.
 */
public abstract class HttpRestDataAdapter extends AbstractDataAdapter {

    public static final String BASE_URL = "baseUrl";
    /**
     * Timeout in seconds, applied to both the connect and the socket timeout; a value that does
     * not parse as an integer falls back to 60.
     */
    public static final String TIMEOUT = "timeout";

    private static final Logger LOGGER = LogManager.getLogger(HttpRestDataAdapter.class);

    /**
     * Volatile so that a client built inside the lock in client() is seen by other threads;
     * destroy sets it back to null.
     */
    private volatile CloseableHttpClient httpClient;

    @Override
    protected void openConnection(String connectionKey, ConnectionProperties properties) throws DataAdapterException {
        // A missing or blank base URL is rejected with status 400 before the superclass opens the
        // connection, so later URL building can rely on it.
        if (StringUtils.isBlank(properties.getString(BASE_URL, null))) {
            throw new DataAdapterException("The connection property " + BASE_URL + " is missing", null, 400, 0);
        }
        super.openConnection(connectionKey, properties);
    }

    @Override
    protected ConnectionInputMetadata getConnectionInputMetadata() {
        // The generic inputs come first (baseUrl required, timeout numeric with default "60"),
        // then the subclass appends its own.
        ConnectionInputMetadata inputs = new ConnectionInputMetadata();
        ConnectionInputPropertyMetadata baseUrl = new ConnectionInputPropertyMetadata(BASE_URL);
        baseUrl.setRequired(true);
        inputs.addConnectionInput(baseUrl);
        ConnectionInputPropertyMetadata timeout = new ConnectionInputPropertyMetadata(TIMEOUT);
        timeout.setUiFieldType(ConnectionInputProperty.UIFieldType.NUMBER);
        timeout.setDefaultValue("60");
        inputs.addConnectionInput(timeout);
        addConnectionInputs(inputs);
        return inputs;
    }

    /** Adds the backend's own connection inputs (e.g. credentials). */
    protected abstract void addConnectionInputs(ConnectionInputMetadata inputs);

    /** Adds the backend's authentication to a request. */
    protected abstract void authenticate(HttpRequestBase request, ConnectionProperties properties)
            throws DataAdapterException;

    /**
     * Double-checked locking: the unsynchronized read skips the lock once a client exists, and the
     * second check inside the lock keeps two threads from both creating one.
     */
    private CloseableHttpClient client() {
        CloseableHttpClient client = httpClient;
        if (client == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = HttpClients.createSystem();
                }
                // Reads the field again inside the lock, so a client created by another thread in
                // the meantime is the one returned.
                client = httpClient;
            }
        }
        return client;
    }

    // ---- operations ------------------------------------------------------------------------

    @Override
    public void read(EntityMetadata entityMetadata, Criteria criteria, Context context,
            AsyncHandler<EntityList> handler) throws DataAdapterException {
        // Stays empty when the response is blank, a primitive, or has no recognised record array,
        // so the handler still gets onSuccess with zero entities.
        EntityList result = new EntityList();
        try {
            // Null metadata or a blank name makes entityName throw a 400 error, which reaches the
            // handler through the catch below.
            String name = entityName(entityMetadata == null ? null : entityMetadata.getName());
            String query = CriteriaToStringUtil.criteriaToString(criteria, null);
            // The criteria string becomes the query part of the URL; a blank string leaves the URL
            // without a question mark.
            JsonElement response = call(context, new HttpGet(url(context, name, query)), null);
            // Array items that are not JSON objects, such as bare strings or numbers, are skipped
            // rather than turned into entities.
            for (JsonElement record : records(response, name)) {
                if (record.isJsonObject()) {
                    result.addEntity(toEntity(name, record.getAsJsonObject()));
                }
            }
        } catch (DataAdapterException e) {
            // Returning after onError guarantees the handler gets exactly one callback per call.
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(result, context);
    }

    @Override
    public void create(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        // Create, update and partial update share write() and differ only in the HTTP method
        // object passed in.
        write(new HttpPost(), entity, context, handler);
    }

    @Override
    public void update(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        write(new HttpPut(), entity, context, handler);
    }

    @Override
    public void partialUpdate(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        write(new HttpPatch(), entity, context, handler);
    }

    private void write(HttpEntityEnclosingRequestBase request, Entity entity, Context context,
            AsyncHandler<Entity> handler) {
        try {
            String name = entityName(entity.getEntityName());
            // URI.create throws IllegalArgumentException on a malformed base URL; the catch below
            // reports that as a 400 error.
            request.setURI(java.net.URI.create(url(context, name, null)));
            JsonElement response = call(context, request, toJson(entity));
            // The response object's fields are written into the same Entity instance that was
            // passed in, replacing values with equal names. An empty or non-object response leaves
            // the entity as it was sent.
            if (response != null && response.isJsonObject()) {
                merge(entity, response.getAsJsonObject());
            }
        } catch (DataAdapterException | IllegalArgumentException e) {
            // DataAdapterExceptions pass through unchanged; an IllegalArgumentException is wrapped
            // with status 400.
            handler.onError(e instanceof DataAdapterException ? (DataAdapterException) e
                    : new DataAdapterException(e.getMessage(), e, 400, 0), context);
            return;
        }
        handler.onSuccess(entity, context);
    }

    @Override
    public void delete(EntityMetadata entityMetadata, Key key, Context context, AsyncHandler<Entity> handler)
            throws DataAdapterException {
        Entity deleted;
        try {
            String name = entityName(entityMetadata == null ? null : entityMetadata.getName());
            List<String> parts = new ArrayList<>();
            // The entity handed to onSuccess holds only the key fields; the response body of the
            // DELETE is not read into it.
            deleted = new Entity(name);
            for (Map.Entry<String, Object> field : key.getKeyFields().entrySet()) {
                // Each key field becomes an encoded name=value pair, so keys id 7 and region
                // "North East" give "id=7&region=North%20East". A null value is sent as the text
                // "null" by String.valueOf.
                parts.add(encode(field.getKey()) + "=" + encode(String.valueOf(field.getValue())));
                deleted.setFieldValue(field.getKey(), field.getValue());
            }
            // Only the status matters here: a status of 400 or above throws, and any response body
            // is discarded.
            call(context, new HttpDelete(url(context, name, StringUtils.join(parts, "&"))), null);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(deleted, context);
    }

    @Override
    public void invokeService(ServiceMetadata serviceMetadata, ServiceInput serviceInput, Context context,
            Criteria criteria, AsyncHandler<ServiceOutput> handler) throws DataAdapterException {
        ServiceOutputList output = new ServiceOutputList();
        try {
            String query = CriteriaToStringUtil.criteriaToString(criteria, null);
            // The service id is used as the URL path, so a blank id fails with 400 just like a
            // blank entity name.
            HttpPost post = new HttpPost(url(context, entityName(serviceMetadata.getServiceId()), query));
            JsonElement response = call(context, post, toJson(serviceInput));
            // A null name means a top-level JSON object's fields go straight into the output list,
            // with no wrapping record.
            addOutput(output, null, response);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(output, context);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private String url(Context context, String path, String query) throws DataAdapterException {
        // A trailing slash is stripped before "/" is added, so base "…/api/" or "…/api" with path
        // "orders" and query "a=1" both give "…/api/orders?a=1".
        String base = StringUtils.removeEnd(getConnectionProperties(context).getString(BASE_URL, ""), "/");
        return base + "/" + path + (StringUtils.isBlank(query) ? "" : "?" + query);
    }

    private JsonElement call(Context context, HttpRequestBase request, JsonElement body) throws DataAdapterException {
        ConnectionProperties properties = getConnectionProperties(context);
        int timeoutSeconds;
        try {
            // The seconds are multiplied by 1000 for the millisecond settings below, so "30" gives
            // 30000 ms; in Apache HttpClient a value of 0 means no timeout.
            timeoutSeconds = Integer.parseInt(properties.getString(TIMEOUT, "60").trim());
        } catch (NumberFormatException e) {
            timeoutSeconds = 60;
        }
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutSeconds * 1000)
                .setSocketTimeout(timeoutSeconds * 1000).build());
        // Session tokens are set after Accept, so a token named Accept replaces it; authenticate
        // runs after the tokens are set.
        request.setHeader("Accept", "application/json");
        for (Map.Entry<String, Object> token : context.getAllSessionTokens().entrySet()) {
            request.setHeader(token.getKey(), String.valueOf(token.getValue()));
        }
        authenticate(request, properties);
        // A body is attached only to POST, PUT and PATCH; GET and DELETE requests never carry one,
        // even if a body is passed.
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request)
                    .setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        // The "current_serviceID" context value only tags the events and does not change the
        // request.
        String serviceId = context.get("current_serviceID") == null ? null : context.get("current_serviceID").toString();
        // The request event is fired before execute, so observers see the request even when it
        // then fails with an IOException.
        fire(DataAdapterEventType.BackendRequest, serviceId, request.getMethod(), request.getURI().toString(), body);
        try (CloseableHttpResponse response = client().execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read completely as UTF-8 while the response is still open;
            // try-with-resources closes it afterwards.
            String text = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            JsonElement json = parse(text);
            // Fired before the status check, so observers also receive error responses, including
            // their parsed body.
            fire(DataAdapterEventType.BackendResponse, serviceId, request.getMethod() + " " + status,
                    request.getURI().toString(), json);
            // Any 4xx or 5xx becomes an exception carrying that status, with the response text cut
            // to 500 characters in the message.
            if (status >= 400) {
                throw new DataAdapterException(request.getMethod() + " " + request.getURI().getPath() + " failed with HTTP "
                        + status + (text == null ? "" : ": " + StringUtils.abbreviate(text, 500)), null, status, 0);
            }
            return json;
        } catch (IOException e) {
            // Network and read failures are reported with status 502.
            throw new DataAdapterException("Backend call failed: " + e.getMessage(), e, 502, 0);
        }
    }

    private void fire(DataAdapterEventType type, String serviceId, final String method, final String url,
            final JsonElement body) {
        // When nobody observes, no event object is built at all.
        if (!hasObservers()) {
            return;
        }
        DataAdapterEvent event = new DataAdapterEvent(type, serviceId);
        // The detail JSON is built inside a lambda, so the object is created only when the event
        // asks for it.
        event.addEventDetails(type.getId(), () -> {
            JsonObject detail = new JsonObject();
            detail.addProperty("method", method);
            detail.addProperty("url", url);
            // A missing body is recorded as JSON null, so the "body" key is always present.
            detail.add("body", body == null ? JsonNull.INSTANCE : body);
            return detail;
        });
        notify(event);
    }

    private static JsonElement parse(String text) {
        // A blank or absent body gives null, which callers treat as "no records" or "nothing to
        // merge".
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return new JsonParser().parse(text);
        } catch (JsonSyntaxException e) {
            LOGGER.debug("Response is not JSON", e);
            // Text that is not JSON is kept as a string primitive, which invokeService then
            // returns as a param named "value".
            return new JsonPrimitive(text);
        }
    }

    private static String entityName(String name) throws DataAdapterException {
        if (StringUtils.isBlank(name)) {
            throw new DataAdapterException("No entity or service name given", null, 400, 0);
        }
        // Encoding and then restoring "/" keeps multi-segment names as paths while escaping
        // everything else, so "sales/open orders" becomes "sales/open%20orders".
        return encode(name).replace("%2F", "/");
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes a space as "+". A literal plus has already become %2B, so
            // replacing the remaining "+" with %20 affects only spaces and gives path-safe
            // escaping.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON conversion -------------------------------------------------------------------

    private static JsonArray records(JsonElement response, String name) {
        if (response == null) {
            return new JsonArray();
        }
        if (response.isJsonArray()) {
            return response.getAsJsonArray();
        }
        if (response.isJsonObject()) {
            JsonObject object = response.getAsJsonObject();
            // Keys are tried in this order and the first whose value is an array wins:
            // {"value":[…], "records":[…]} reads from "value".
            for (String key : new String[] { "value", "records", name }) {
                if (object.has(key) && object.get(key).isJsonArray()) {
                    return object.getAsJsonArray(key);
                }
            }
            // The "d" object's "results" array is checked only after the three flat keys have
            // failed.
            if (object.has("d") && object.get("d").isJsonObject() && object.getAsJsonObject("d").has("results")
                    && object.getAsJsonObject("d").get("results").isJsonArray()) {
                return object.getAsJsonObject("d").getAsJsonArray("results");
            }
            // An object without a recognised array is treated as a single record, so fetching one
            // item still yields a one-element list.
            JsonArray single = new JsonArray();
            single.add(object);
            return single;
        }
        // A primitive response, such as non-JSON text, yields no records.
        return new JsonArray();
    }

    private static Entity toEntity(String name, JsonObject object) {
        Entity entity = new Entity(name);
        merge(entity, object);
        return entity;
    }

    /**
     * Arrays made only of objects become related entity lists named after the field. Every other
     * value, including empty arrays and arrays mixing objects with other values, becomes a field
     * value through toValue.
     */
    private static void merge(Entity entity, JsonObject object) {
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonArray() && isArrayOfObjects(value.getAsJsonArray())) {
                EntityList related = new EntityList();
                for (JsonElement item : value.getAsJsonArray()) {
                    // Child entities take the field name as their entity name, for both related
                    // lists and nested objects.
                    related.addEntity(toEntity(field.getKey(), item.getAsJsonObject()));
                }
                entity.setRelatedEntities(field.getKey(), related);
            } else {
                entity.setFieldValue(field.getKey(), toValue(field.getKey(), value));
            }
        }
    }

    private static boolean isArrayOfObjects(JsonArray array) {
        for (JsonElement item : array) {
            if (!item.isJsonObject()) {
                return false;
            }
        }
        // Checked after the loop so that an empty array returns false and stays a plain field
        // holding an empty list.
        return array.size() > 0;
    }

    /**
     * Converts recursively: null gives null, objects give an Entity named after the field, arrays
     * give Lists, booleans give Boolean, numbers give BigDecimal, and everything else gives a
     * String.
     */
    private static Object toValue(String name, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            return toEntity(name, value.getAsJsonObject());
        }
        if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : value.getAsJsonArray()) {
                list.add(toValue(name, item));
            }
            return list;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // BigDecimal keeps the exact JSON number, so 1.10 and 12345678901234567890 are read
            // without rounding.
            return primitive.getAsBigDecimal();
        }
        return primitive.getAsString();
    }

    private static JsonObject toJson(Entity entity) {
        JsonObject object = new JsonObject();
        for (String field : entity.getFieldNames()) {
            object.add(field, fromValue(entity.getFieldValue(field)));
        }
        // Relationships are written after the fields; because JsonObject.add replaces an existing
        // key, a relationship wins over a field with the same name.
        for (Map.Entry<String, EntityList> related : entity.getRelatedEntityMap().entrySet()) {
            JsonArray array = new JsonArray();
            // A relationship with a null list is still written, as an empty array.
            if (related.getValue() != null) {
                for (Entity child : related.getValue().getEntities()) {
                    array.add(toJson(child));
                }
            }
            object.add(related.getKey(), array);
        }
        return object;
    }

    /**
     * The inverse of toValue: a nested Entity becomes an object and any Iterable becomes an array.
     * Any other type that is not Boolean or Number, such as a date, is written as its toString()
     * text.
     */
    private static JsonElement fromValue(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Entity) {
            return toJson((Entity) value);
        }
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            for (Object item : (Iterable<?>) value) {
                array.add(fromValue(item));
            }
            return array;
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return new JsonPrimitive(value.toString());
    }

    private static JsonElement toJson(ServiceData data) {
        // A missing input is sent as an empty JSON object, so the POST always carries a body.
        if (data == null) {
            return new JsonObject();
        }
        switch (data.getType()) {
            case PARAM:
                // For a PARAM that is not an AbstractServiceParam, no value can be read and JSON
                // null is sent.
                return fromValue(data instanceof AbstractServiceParam ? ((AbstractServiceParam) data).getValue() : null);
            case DATASET: {
                JsonArray array = new JsonArray();
                for (ServiceData item : data.getParamRecordDataset()) {
                    array.add(toJson(item));
                }
                return array;
            }
            default: {
                JsonObject object = new JsonObject();
                for (ServiceData child : data.getParamRecordDataset()) {
                    // Children are keyed by name, with a null name mapped to ""; when two children
                    // share a name, the later one replaces the earlier.
                    object.add(child.getName() == null ? "" : child.getName(), toJson(child));
                }
                return object;
            }
        }
    }

    /** Adds a JSON value to a service output node: objects become records, arrays lists, the rest params. */
    private static void addOutput(ServiceOutput parent, String name, JsonElement value) {
        // At the top level a null response adds nothing; below it, a null value becomes a param
        // with a null value so the key is kept.
        if (value == null || value.isJsonNull()) {
            if (name != null) {
                parent.addParamRecordDataset(new ServiceOutputParam(name, null));
            }
            return;
        }
        if (value.isJsonObject()) {
            // A top-level object spreads its fields into the parent, while a named object becomes
            // a nested record, so {"a":{"b":1}} gives record "a" holding param "b".
            ServiceOutput target = parent;
            if (name != null) {
                ServiceOutputObject record = new ServiceOutputObject(name);
                parent.addParamRecordDataset(record);
                target = record;
            }
            for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
                addOutput(target, field.getKey(), field.getValue());
            }
        } else if (value.isJsonArray()) {
            // An array becomes a list named after its field. Object items become records and other
            // items become params; all items carry the same name.
            ServiceOutputList list = new ServiceOutputList(name);
            for (JsonElement item : value.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    ServiceOutputObject record = new ServiceOutputObject(name);
                    for (Map.Entry<String, JsonElement> field : item.getAsJsonObject().entrySet()) {
                        addOutput(record, field.getKey(), field.getValue());
                    }
                    list.addParamRecordDataset(record);
                } else {
                    list.addParamRecordDataset(new ServiceOutputParam(name, toValue(name, item)));
                }
            }
            parent.addParamRecordDataset(list);
        } else {
            // A top-level primitive has no field name, so it is named "value".
            parent.addParamRecordDataset(new ServiceOutputParam(name == null ? "value" : name, toValue(name, value)));
        }
    }

    /** Destroying all connections also closes the HTTP client. */
    @Override
    public void destroy(Context context, AsyncHandler<com.wellato.adapter.DataAdapter> handler)
            throws DataAdapterException {
        // The superclass tears down connections first. The client is closed only when the context
        // carries no connection info, which means every connection is being destroyed.
        super.destroy(context, handler);
        if (context == null || context.get(CONNECTION_INFO_KEY) == null) {
            CloseableHttpClient client = httpClient;
            // The field is cleared before closing, so a later call to client() builds a new client
            // instead of using the closed one.
            httpClient = null;
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    LOGGER.warn("Closing the HTTP client failed", e);
                }
            }
        }
    }
}
