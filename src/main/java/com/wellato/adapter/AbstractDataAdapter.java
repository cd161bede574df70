/*
 * Base class for data adapters. It keeps one connection-property entry per connection key,
 * broadcasts events to observers and turns metadata JSON into service or entity metadata and back.
 * Every operation answers through the handler it is given, and by default reports a 501 failure.
 * initialize computes the key and puts it into the context. getConnectionProperties and
 * getConnectionKey later read that key back, so a call on a connection only resolves after
 * initialize has stored it or when exactly one connection exists. Subclasses hook in through
 * openConnection, closeConnection and the overridable metadata and operation methods.
 */
package com.wellato.adapter;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wellato.adapter.binary.BinaryDataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.reconfiguration.RuntimeReconfiguration;
import com.wellato.adapter.reconfiguration.RuntimeReconfigurationHandler;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.dataadapter.annotations.utilities.HashUtil;

/**
 * Base of the adapters: keeps the connections by connection info key, sends events to registered
 * observers, reads metadata from JSON and reports the operations an adapter does not offer as
 * failures (HTTP 501) to the handler.
 * <p>
 * Metadata JSON read by the default formatter: a service is
 * <code>{"type":"service","name":"...","serviceId":"...","properties":{...}}</code>; anything else
 * is an entity <code>{"name":"...","relationships":[{"name":"...","relationType":"OneToMany",
 * "cascadeDelete":false,"relatedEntity":{...}}]}</code>.
 */
public abstract class AbstractDataAdapter implements DataAdapter, DataAdapterEventNotifier {

    /**
     * Context entry under which initialize stores the connection key; destroy,
     * getConnectionProperties and getConnectionKey read it back from the same entry.
     */
    public static final String CONNECTION_INFO_KEY = "ConnectionInfoKey";

    private static final Logger LOGGER = LogManager.getLogger(AbstractDataAdapter.class);

    /**
     * Connection properties by connection key, shared by all threads calling this adapter; an
     * entry exists only after openConnection returned without an exception.
     */
    private final Map<String, ConnectionProperties> connections = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so notify iterates over a snapshot and an observer may register or unregister
     * others while an event is being delivered.
     */
    private final List<DataAdapterEventObserver> observers = new CopyOnWriteArrayList<>();

    // ---- connections -----------------------------------------------------------------------

    @Override
    public void initialize(ConnectionProperties connectionProperties, Context context,
            AsyncHandler<DataAdapter> handler) throws DataAdapterException {
        // A null argument becomes empty properties, so every null call maps to one shared key
        // rather than failing.
        ConnectionProperties properties = connectionProperties == null
                ? new ConnectionProperties(null) : connectionProperties;
        // The key combines the adapter class with the text form of the properties, so two
        // initialize calls whose properties print the same share one connection, and
        // openConnection runs only for the first.
        String key = HashUtil.digest(getClass().getName() + properties.toString());
        try {
            if (!connections.containsKey(key)) {
                // The connection is opened before it is stored, so a failed open leaves no entry
                // behind and a later call with the same properties tries again.
                openConnection(key, properties);
                connections.put(key, properties);
            }
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            // Returning here leaves the context without a key, and the handler hears only the
            // failure, not a success as well.
            return;
        }
        // An existing connection still gets its key written into the context, so a second caller
        // reuses it without reopening.
        context.put(CONNECTION_INFO_KEY, key);
        handler.onSuccess(this, context);
    }

    @Override
    public void destroy(Context context, AsyncHandler<DataAdapter> handler) throws DataAdapterException {
        // A missing context is treated like a context that names no connection, which closes
        // everything.
        Object key = context == null ? null : context.get(CONNECTION_INFO_KEY);
        try {
            if (key == null) {
                // If one closeConnection throws, the loop stops there, the map is not cleared and
                // the handler gets the error.
                for (Map.Entry<String, ConnectionProperties> entry : connections.entrySet()) {
                    closeConnection(entry.getKey(), entry.getValue());
                }
                connections.clear();
            } else {
                // The entry is removed before closing, so it is gone from the map even when
                // closeConnection then fails; an unknown key just reports success.
                ConnectionProperties properties = connections.remove(key.toString());
                if (properties != null) {
                    closeConnection(key.toString(), properties);
                }
            }
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(this, context);
    }

    /** Called once per new connection; an adapter opens pools or checks the properties here. */
    protected void openConnection(String connectionKey, ConnectionProperties properties) throws DataAdapterException {
        // Default only logs; a subclass throwing a DataAdapterException here makes initialize
        // report the error and skip storing the connection.
        LOGGER.debug("Registered connection {} of {}", connectionKey, getClass().getSimpleName());
    }

    /** Called when a connection is destroyed. */
    protected void closeConnection(String connectionKey, ConnectionProperties properties) throws DataAdapterException {
        LOGGER.debug("Removed connection {} of {}", connectionKey, getClass().getSimpleName());
    }

    /**
     * The properties of the connection named in the context; when the context names none and the
     * adapter has exactly one connection, that one.
     */
    protected ConnectionProperties getConnectionProperties(Context context) throws DataAdapterException {
        // Resolution rules: a named key must be registered, otherwise 500; without a key, the
        // single connection is used, and zero or two or more connections give 500. A named but
        // unknown key never falls back to the single connection.
        Object key = context == null ? null : context.get(CONNECTION_INFO_KEY);
        if (key != null) {
            ConnectionProperties properties = connections.get(key.toString());
            if (properties != null) {
                return properties;
            }
        } else if (connections.size() == 1) {
            return connections.values().iterator().next();
        }
        throw new DataAdapterException("The data adapter " + getClass().getSimpleName()
                + " is not initialized for this connection", null, 500, 0);
    }

    /**
     * Same resolution rules as getConnectionProperties, but returns the key itself, for adapters
     * that store their own per-connection resources under it.
     */
    protected String getConnectionKey(Context context) throws DataAdapterException {
        Object key = context == null ? null : context.get(CONNECTION_INFO_KEY);
        if (key != null && connections.containsKey(key.toString())) {
            return key.toString();
        }
        if (key == null && connections.size() == 1) {
            return connections.keySet().iterator().next();
        }
        throw new DataAdapterException("The data adapter " + getClass().getSimpleName()
                + " is not initialized for this connection", null, 500, 0);
    }

    // ---- events ----------------------------------------------------------------------------

    @Override
    public void register(DataAdapterEventObserver observer) {
        // Null observers are ignored; the same observer added twice is called twice per event.
        if (observer != null) {
            observers.add(observer);
        }
    }

    @Override
    public void unregister(DataAdapterEventObserver observer) {
        // Removes one occurrence; removing an observer that was never registered does nothing.
        observers.remove(observer);
    }

    /** Hands the event to every registered observer; a failing observer does not stop the others. */
    @Override
    public void notify(DataAdapterEvent event) {
        // Observers are called in registration order on the caller's thread.
        for (DataAdapterEventObserver observer : observers) {
            try {
                observer.onEvent(event);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught and logged, so an Error thrown by an observer
                // still stops the loop and reaches the caller.
                LOGGER.error("Event observer failed on {}", event.getEventName(), e);
            }
        }
    }

    /**
     * Lets a subclass skip building an event when nobody listens.
     */
    protected boolean hasObservers() {
        return !observers.isEmpty();
    }

    // ---- description and metadata ----------------------------------------------------------

    @Override
    public Map<AdapterPropertyType, Object> getAdapterProperties() {
        // Only name and, when present, version are filled here; vendor and description stay absent
        // unless a subclass adds them.
        Map<AdapterPropertyType, Object> properties = new EnumMap<>(AdapterPropertyType.class);
        properties.put(AdapterPropertyType.name, getAdapterName());
        Package pkg = getClass().getPackage();
        // The implementation version comes from the jar manifest, so classes loaded outside a jar
        // with that manifest entry report no version.
        if (pkg != null && pkg.getImplementationVersion() != null) {
            properties.put(AdapterPropertyType.version, pkg.getImplementationVersion());
        }
        return properties;
    }

    /** Short name of the adapter; the class name by default. */
    protected String getAdapterName() {
        return getClass().getSimpleName();
    }

    /**
     * Each call builds a new explorer that forwards to the protected methods below, so a subclass
     * overriding them changes what the explorer returns.
     */
    @Override
    public MetadataExplorer getMetaDataExplorer() {
        return new MetadataExplorer() {
            @Override
            public ConnectionInputMetadata getConnectionInputMetadata() {
                return AbstractDataAdapter.this.getConnectionInputMetadata();
            }

            @Override
            public ConnectionInputMetadata getLoginInputMetadata() {
                return AbstractDataAdapter.this.getLoginInputMetadata();
            }

            @Override
            public MetadataFormatter getMetadataFormatter() {
                return AbstractDataAdapter.this.getMetadataFormatter();
            }
        };
    }

    /**
     * Null by default, meaning the adapter declares no connection inputs.
     */
    protected ConnectionInputMetadata getConnectionInputMetadata() {
        return null;
    }

    /**
     * Null by default, meaning the adapter declares no login inputs.
     */
    protected ConnectionInputMetadata getLoginInputMetadata() {
        return null;
    }

    /**
     * A new formatter per call; a subclass may return a subclass of JsonMetadataFormatter to
     * change how entities are read.
     */
    protected MetadataFormatter getMetadataFormatter() {
        return new JsonMetadataFormatter();
    }

    /** Reads and writes the metadata JSON described on {@link AbstractDataAdapter}. */
    protected class JsonMetadataFormatter implements MetadataFormatter {

        /**
         * Any object whose "type" is not "service" in any letter case, including one with no
         * "type", is read as an entity.
         */
        @Override
        public Metadata fromJSON(String json) throws DataAdapterException {
            JsonObject object = parseObject(json);
            // An absent "type" is skipped by the has check, but a "type" holding a JSON object or
            // array would fail getAsString.
            if (object.has("type") && "service".equalsIgnoreCase(object.get("type").getAsString())) {
                Map<String, Object> properties = new java.util.LinkedHashMap<>();
                // Primitive values keep their text and nested values keep their JSON form:
                // {"a":1,"b":{"c":2}} gives a="1" and b="{\"c\":2}". The LinkedHashMap keeps the
                // order of the JSON. A "properties" value that is not an object is ignored.
                if (object.has("properties") && object.get("properties").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("properties").entrySet()) {
                        properties.put(entry.getKey(), entry.getValue().isJsonPrimitive()
                                ? entry.getValue().getAsString() : entry.getValue().toString());
                    }
                }
                return new ServiceMetadata(string(object, "name"), string(object, "serviceId"), properties);
            }
            // readEntity is overridable, so nested related entities also pass through a subclass's
            // override.
            return readEntity(object);
        }

        /** Builds the entity metadata of one JSON object; adapters override to build their own kind. */
        protected EntityMetadata readEntity(JsonObject object) throws DataAdapterException {
            // The base metadata is built first so readRelationships can add to its relationship
            // list.
            EntityMetadata metadata = newEntityMetadata(object);
            readRelationships(object, metadata);
            return metadata;
        }

        protected EntityMetadata newEntityMetadata(JsonObject object) throws DataAdapterException {
            // Missing name or displayName becomes null rather than an error.
            EntityMetadata metadata = new EntityMetadata(string(object, "name"));
            metadata.setDisplayName(string(object, "displayName"));
            return metadata;
        }

        protected void readRelationships(JsonObject object, EntityMetadata metadata) throws DataAdapterException {
            // A missing or non-array "relationships" leaves the list empty.
            if (object.has("relationships") && object.get("relationships").isJsonArray()) {
                for (JsonElement element : object.getAsJsonArray("relationships")) {
                    // Each array element must be a JSON object; the recursion below follows the
                    // nesting depth of relatedEntity.
                    JsonObject rel = element.getAsJsonObject();
                    RelationshipMetadata relationship = new RelationshipMetadata();
                    relationship.setName(string(rel, "name"));
                    relationship.setRelationType(RelationType.getByConsoleType(string(rel, "relationType")));
                    // Absent cascadeDelete means false.
                    relationship.setCascadeDelete(rel.has("cascadeDelete") && rel.get("cascadeDelete").getAsBoolean());
                    if (rel.has("relatedEntity") && rel.get("relatedEntity").isJsonObject()) {
                        relationship.setRelatedEntityMetaData(readEntity(rel.getAsJsonObject("relatedEntity")));
                    }
                    metadata.getRelationships().add(relationship);
                }
            }
        }

        @Override
        public String toJSON(Metadata metadata) throws DataAdapterException {
            JsonObject object = new JsonObject();
            // A service writes its properties as strings via String.valueOf, so a null value
            // becomes the text "null" and a number loses its JSON type on the next read.
            if (metadata instanceof ServiceMetadata) {
                ServiceMetadata service = (ServiceMetadata) metadata;
                object.addProperty("type", "service");
                object.addProperty("name", service.getName());
                object.addProperty("serviceId", service.getServiceId());
                JsonObject properties = new JsonObject();
                for (Map.Entry<String, Object> entry : service.getProperties().entrySet()) {
                    properties.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
                object.add("properties", properties);
            } else if (metadata instanceof EntityMetadata) {
                // The object built above is replaced by the one writeEntity returns.
                object = writeEntity((EntityMetadata) metadata);
            } else if (metadata != null) {
                // Other metadata kinds keep only their name; a null metadata gives "{}".
                object.addProperty("name", metadata.getName());
            }
            return object.toString();
        }

        /**
         * Writes "type":"entity" and recurses into related entities, mirroring readRelationships;
         * an empty relationship list still writes an empty array.
         */
        protected JsonObject writeEntity(EntityMetadata entity) {
            JsonObject object = new JsonObject();
            object.addProperty("type", "entity");
            object.addProperty("name", entity.getName());
            JsonArray relationships = new JsonArray();
            for (RelationshipMetadata relationship : entity.getRelationships()) {
                JsonObject rel = new JsonObject();
                rel.addProperty("name", relationship.getName());
                // relationType is left out when null, not written as JSON null.
                if (relationship.getRelationType() != null) {
                    rel.addProperty("relationType", relationship.getRelationType().getConsoleType());
                }
                rel.addProperty("cascadeDelete", relationship.isCascadeDelete());
                if (relationship.getRelatedEntityMetaData() != null) {
                    rel.add("relatedEntity", writeEntity(relationship.getRelatedEntityMetaData()));
                }
                relationships.add(rel);
            }
            object.add("relationships", relationships);
            return object;
        }
    }

    /**
     * Null or blank text is rejected with 400 before parsing. Shared by every formatter, so all
     * callers get the same error codes.
     */
    protected static JsonObject parseObject(String json) throws DataAdapterException {
        if (json == null || json.trim().isEmpty()) {
            throw new DataAdapterException("No metadata given", null, 400, 0);
        }
        try {
            // Gson syntax errors and state errors are wrapped as 400. The not-an-object
            // DataAdapterException thrown inside the try is not in the catch list and passes
            // through unchanged.
            JsonElement element = new JsonParser().parse(json);
            if (!element.isJsonObject()) {
                throw new DataAdapterException("Metadata must be a JSON object: " + json, null, 400, 0);
            }
            return element.getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new DataAdapterException("Invalid metadata JSON: " + e.getMessage(), e, 400, 0);
        }
    }

    /**
     * An absent member or JSON null gives null; a number or boolean gives its text, e.g. 5 gives
     * "5".
     */
    protected static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // ---- operations ------------------------------------------------------------------------

    @Override
    public Entity createEntity(EntityMetadata entityMetadata) throws DataAdapterException {
        // The only operation with a working default: an empty entity of the given metadata, with
        // no backend call.
        return new Entity(entityMetadata);
    }

    /**
     * Default operations below do not throw; they report a 501 through the handler, so callers
     * always get their answer from the handler.
     */
    @Override
    public void read(EntityMetadata entityMetadata, Criteria criteria, Context context,
            AsyncHandler<EntityList> handler) throws DataAdapterException {
        handler.onError(unsupported("read"), context);
    }

    @Override
    public void create(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        handler.onError(unsupported("create"), context);
    }

    @Override
    public void update(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        handler.onError(unsupported("update"), context);
    }

    /** By default a partial update is an update of the fields the entity carries. */
    @Override
    public void partialUpdate(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        // Delegates to update, so an adapter that overrides only update also serves partial
        // updates; one that overrides neither reports "update" as the unsupported operation.
        update(entity, context, handler);
    }

    @Override
    public void delete(EntityMetadata entityMetadata, Key key, Context context, AsyncHandler<Entity> handler)
            throws DataAdapterException {
        handler.onError(unsupported("delete"), context);
    }

    @Override
    public void invokeService(ServiceMetadata serviceMetadata, ServiceInput serviceInput, Context context,
            Criteria criteria, AsyncHandler<ServiceOutput> handler) throws DataAdapterException {
        handler.onError(unsupported("invokeService"), context);
    }

    @Override
    public void executeMicroservice(EntityMetadata entityMetadata, Entity entity, Context context,
            AsyncHandler<Object> handler) throws DataAdapterException {
        handler.onError(unsupported("executeMicroservice"), context);
    }

    /**
     * A new binary adapter per call; its content creation works but all its operations report 501.
     */
    @Override
    public BinaryDataAdapter getBinaryAdapter() {
        return new UnsupportedBinaryAdapter();
    }

    /**
     * Reports no runtime reconfiguration support; fromJSON throws instead of answering through a
     * handler, since it has none.
     */
    @Override
    public RuntimeReconfigurationHandler getRuntimeReconfigurationHandler() {
        return new RuntimeReconfigurationHandler() {
            @Override
            public boolean supportsRuntimeReconfiguration() {
                return false;
            }

            @Override
            public RuntimeReconfiguration fromJSON(String json) throws DataAdapterException {
                throw unsupported("runtime reconfiguration");
            }
        };
    }

    /**
     * Builds but does not throw the exception, so operations can hand it to a handler while
     * fromJSON throws it. Code 501; the message uses getAdapterName, so a subclass's overridden
     * name appears there.
     */
    protected DataAdapterException unsupported(String operation) {
        return new DataAdapterException("The operation " + operation + " is not supported by "
                + getAdapterName(), null, 501, 0);
    }

    /** Binary operations of an adapter that has none: content can be built, every operation fails. */
    protected class UnsupportedBinaryAdapter implements BinaryDataAdapter {

        @Override
        public BinaryContent createBinaryContent(Object value, BinaryContent.BINARY_CONTENT_TYPE contentType)
                throws DataAdapterException {
            // Works without a backend because it only wraps the value in a BinaryContent of the
            // given type.
            return BinaryContent.create(value, contentType);
        }

        @Override
        public void create(BinaryField binaryField, Context context, Map<String, Object> options,
                AsyncHandler<BinaryField> handler) {
            // Like the entity operations, each binary operation answers through the handler
            // instead of throwing.
            handler.onError(unsupported("create binary"), context);
        }

        @Override
        public void read(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler) {
            handler.onError(unsupported("read binary"), context);
        }

        @Override
        public void update(BinaryField binaryField, Context context, Map<String, Object> options,
                AsyncHandler<BinaryField> handler) {
            handler.onError(unsupported("update binary"), context);
        }

        @Override
        public void delete(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler) {
            handler.onError(unsupported("delete binary"), context);
        }
    }
}
