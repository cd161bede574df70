/*
 * Maps the adapter framework's object, service and binary operations onto an app definition that
 * is run through a facade for each connection. setInvocationProperties packs the adapter's
 * resources, without the descriptor, into one zip archive in memory. Each opened connection loads
 * that archive into its own facade, with the connection properties as values, and keeps a
 * connection manager over the same values; both are stored under the connection key until that
 * connection closes. Every operation looks both up from the context's connection key, resolves the
 * target object or app id, delegates to the facade and reports through the async handler.
 * setInvocationProperties therefore has to run before any connection opens.
 */
package com.wellato.integration.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.solvavo.middleware.integration.adapter.IntegrationAdapterHelper;
import com.wellato.adapter.AbstractDataAdapter;
import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.binary.BinaryDataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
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
import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.InvocationPropertiesAware;
import com.wellato.dataadapter.annotations.utilities.AdapterUtil;
import com.wellato.integration.connection.ApplicationConnectionManager;
import com.wellato.integration.metadata.model.IntegrationObject;
import com.wellato.integration.metadata.model.IntegrationObjectGroup;
import com.wellato.integration.metadata.model.IntegrationService;

/**
 * The service backed adapter: its objects and services are those of an app (service definition)
 * that the server runs itself. The app comes with the codeless definition (every file of it except
 * the descriptor); each connection loads it with the connection properties as placeholder values,
 * and these also go to every service call. An object operation runs the app service mapped to it;
 * a service call runs the app service the service metadata names (serviceId, with "applicationId"
 * as property, or the app's own id).
 * <p>
 * Entity metadata JSON: <code>{"name":"Order","objectId":"Order","applicationId":"app"}</code>
 * (objectId defaults to the name, applicationId to the app's id).
 */
public class IntegrationDataAdapter extends AbstractDataAdapter implements InvocationPropertiesAware {

    /**
     * Zip bytes built by setInvocationProperties and read by every openConnection. The field is
     * volatile, so a connection opened on another thread sees the most recently set archive.
     */
    private volatile byte[] appArchive;
    /**
     * One facade per connection key, added in openConnection and removed and closed in
     * closeConnection. Concurrent maps let operations look up one connection while others open or
     * close.
     */
    private final Map<String, IntegrationAdapterFacade> facades = new ConcurrentHashMap<>();
    /**
     * One connection manager per connection key, added and removed together with the facade under
     * the same key.
     */
    private final Map<String, ApplicationConnectionManager> connectionManagers = new ConcurrentHashMap<>();

    @Override
    protected String getAdapterName() {
        return "IntegrationService";
    }

    @Override
    public void setInvocationProperties(AdapterInvocationProperties invocationProperties) throws DataAdapterException {
        // Each resource becomes one zip entry under its own name; the archive fully replaces any
        // earlier one once it is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> resource : invocationProperties.getResources().entrySet()) {
                String name = resource.getKey();
                // Skips the descriptor both at the root ("D") and in any folder ("x/D"), but not a
                // name that merely ends with the same letters without a slash before them.
                if (name.equals(AdapterUtil.DESCRIPTOR_NAME) || name.endsWith("/" + AdapterUtil.DESCRIPTOR_NAME)) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(resource.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            // Reports status 500 with code 0, the same pair used for the other server-side
            // failures in this adapter.
            throw new DataAdapterException("Cannot prepare the app archive", e, 500, 0);
        }
        this.appArchive = bytes.toByteArray();
    }

    // ---- connections -----------------------------------------------------------------------

    @Override
    protected void openConnection(String connectionKey, ConnectionProperties properties) throws DataAdapterException {
        // The volatile field is read once, so the null check and the loading below use the same
        // archive.
        byte[] archive = appArchive;
        if (archive == null) {
            // Thrown when setInvocationProperties has not supplied an archive yet.
            throw new DataAdapterException("The integration adapter has no app definition", null, 500, 0);
        }
        // The properties are copied into one ordered map, and that same map instance is handed to
        // both the facade and the connection manager of this connection.
        Map<String, Object> values = new LinkedHashMap<>(properties.getProperties());
        IntegrationAdapterFacade facade;
        try {
            // A fresh stream over the shared bytes lets each connection read the whole archive
            // from the start.
            facade = new IntegrationAdapterHelper(new ByteArrayInputStream(archive), values);
        } catch (DataAdapterException e) {
            // Adapter errors pass through unchanged; any other failure during loading is wrapped
            // with its message and status 500.
            throw e;
        } catch (Exception e) {
            throw new DataAdapterException("Cannot load the app definition: " + e.getMessage(), e, 500, 0);
        }
        // Both entries are stored before the base class is told of the connection. A second open
        // under the same key replaces the earlier entries.
        facades.put(connectionKey, facade);
        connectionManagers.put(connectionKey, new ApplicationConnectionManager(values));
        super.openConnection(connectionKey, properties);
    }

    @Override
    protected void closeConnection(String connectionKey, ConnectionProperties properties) throws DataAdapterException {
        // Both entries are removed before the facade is closed, so operations no longer find this
        // connection even if close fails.
        IntegrationAdapterFacade facade = facades.remove(connectionKey);
        connectionManagers.remove(connectionKey);
        if (facade != null) {
            facade.close();
        }
        super.closeConnection(connectionKey, properties);
    }

    /**
     * Lookup by the context's connection key; for a key with no open connection the map returns
     * null.
     */
    private IntegrationAdapterFacade facade(Context context) throws DataAdapterException {
        return facades.get(getConnectionKey(context));
    }

    private ApplicationConnectionManager connectionManager(Context context) throws DataAdapterException {
        return connectionManagers.get(getConnectionKey(context));
    }

    /** The id of the app: the given one, or the id of the (first) app the facade knows. */
    private String applicationId(Context context, Object given) throws DataAdapterException {
        // Any given value whose text is non-empty wins, converted with toString; null or empty
        // text falls back to the facade.
        if (given != null && !given.toString().isEmpty()) {
            return given.toString();
        }
        List<IntegrationObjectGroup> groups = new ArrayList<>();
        // The facade fills the list with the app's service groups, and the app id of the first
        // group is used. An empty list fails with status 500.
        facade(context).getAllServices(groups);
        if (groups.isEmpty()) {
            throw new DataAdapterException("The app definition holds no app", null, 500, 0);
        }
        return groups.get(0).getApplicationId();
    }

    private IntegrationObject object(Context context, EntityMetadata metadata, String entityName)
            throws DataAdapterException {
        // Metadata that already is an IntegrationObject with an app id is returned as is;
        // otherwise a new object is built from the name.
        if (metadata instanceof IntegrationObject && ((IntegrationObject) metadata).getApplicationId() != null) {
            return (IntegrationObject) metadata;
        }
        // The name comes from the metadata, else from the entity name. With neither, the call
        // fails with status 400.
        String name = metadata != null && metadata.getName() != null ? metadata.getName() : entityName;
        if (name == null) {
            throw new DataAdapterException("No object named", null, 400, 0);
        }
        // The object id falls back to the name, so metadata named Order with no object id gives
        // object id Order.
        String objectId = metadata instanceof IntegrationObject && ((IntegrationObject) metadata).getObjectId() != null
                ? ((IntegrationObject) metadata).getObjectId() : name;
        // The name fills the name, display name and description slots, and the app id is taken
        // from the facade's first group.
        return new IntegrationObject(name, name, name, objectId, applicationId(context, null));
    }

    // ---- metadata --------------------------------------------------------------------------

    @Override
    protected MetadataFormatter getMetadataFormatter() {
        // Entity metadata parsed from JSON becomes an IntegrationObject, so object() can use it
        // directly whenever its app id is set.
        return new JsonMetadataFormatter() {
            @Override
            protected EntityMetadata newEntityMetadata(JsonObject object) throws DataAdapterException {
                String name = string(object, "name");
                // A missing objectId is replaced by the name at parse time. A missing
                // applicationId stays null and is filled in later by object().
                String objectId = string(object, "objectId");
                return new IntegrationObject(name, string(object, "displayName"),
                        string(object, "description"), objectId == null ? name : objectId,
                        string(object, "applicationId"));
            }
        };
    }

    // ---- object operations -----------------------------------------------------------------

    @Override
    public void read(EntityMetadata entityMetadata, Criteria criteria, Context context,
            AsyncHandler<EntityList> handler) throws DataAdapterException {
        // The facade fills this list in place. Adapter errors go to handler.onError, and the early
        // return keeps onSuccess from also being called; the other operations follow the same
        // pattern.
        EntityList result = new EntityList();
        try {
            facade(context).read(connectionManager(context), object(context, entityMetadata, null), result, criteria,
                    context);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(result, context);
    }

    @Override
    public void create(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        // The entity is passed to the facade and is also what onSuccess receives, so any changes
        // the facade makes to it reach the caller.
        try {
            facade(context).create(connectionManager(context),
                    object(context, entity.getEntityMetadata(), entity.getEntityName()), entity, context);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(entity, context);
    }

    @Override
    public void update(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        try {
            facade(context).update(connectionManager(context),
                    object(context, entity.getEntityMetadata(), entity.getEntityName()), entity, context);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(entity, context);
    }

    @Override
    public void delete(EntityMetadata entityMetadata, Key key, Context context, AsyncHandler<Entity> handler)
            throws DataAdapterException {
        // The facade expects an entity, so each key field is copied into a new entity of the
        // metadata. That same entity is reported to onSuccess.
        Entity entity = new Entity(entityMetadata);
        for (Map.Entry<String, Object> field : key.getKeyFields().entrySet()) {
            entity.setFieldValue(field.getKey(), field.getValue());
        }
        try {
            facade(context).delete(connectionManager(context), object(context, entityMetadata, null), entity, context);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(entity, context);
    }

    // ---- services --------------------------------------------------------------------------

    @Override
    public void invokeService(ServiceMetadata serviceMetadata, ServiceInput serviceInput, Context context,
            Criteria criteria, AsyncHandler<ServiceOutput> handler) throws DataAdapterException {
        ServiceOutputList output = new ServiceOutputList();
        try {
            IntegrationService service = new IntegrationService();
            // A non-empty applicationId property on the service metadata picks the app; otherwise
            // the first group's app id is used.
            service.setApplicationId(applicationId(context, serviceMetadata.getProperty("applicationId")));
            service.setServiceId(serviceMetadata.getServiceId());
            service.setServiceName(serviceMetadata.getName());
            Map<String, Object> inputs = new LinkedHashMap<>();
            // Null input means no arguments, and an empty map goes to the facade. Later inputs
            // with a repeated name replace earlier ones.
            if (serviceInput != null) {
                for (ServiceData data : serviceInput.getParamRecordDataset()) {
                    inputs.put(data.getName(), toValue(data));
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            // The facade fills the result by name, and each entry is converted into the output
            // tree in insertion order.
            facade(context).invokeService(service, inputs, connectionManager(context), context, result);
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                addOutput(output, entry.getKey(), entry.getValue());
            }
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(output, context);
    }

    /**
     * Converts input data into plain Java values, recursing at each level. A param gives its
     * value, a dataset gives a list of converted items, and any other type gives a map keyed by
     * the child names. For example, a record with params a=1 and b=2 gives {a=1, b=2}.
     */
    private static Object toValue(ServiceData data) {
        switch (data.getType()) {
            case PARAM:
                return ((AbstractServiceParam) data).getValue();
            case DATASET: {
                List<Object> list = new ArrayList<>();
                for (ServiceData item : data.getParamRecordDataset()) {
                    list.add(toValue(item));
                }
                return list;
            }
            default: {
                Map<String, Object> record = new LinkedHashMap<>();
                for (ServiceData child : data.getParamRecordDataset()) {
                    record.put(child.getName(), toValue(child));
                }
                return record;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addOutput(ServiceOutput parent, String name, Object value) {
        // Maps become objects and lists become lists, with recursion through map fields;
        // everything else becomes a param. For example, items=[{id=1}, 5] gives a list named items
        // holding an object items with param id=1 and a param items=5.
        if (value instanceof Map) {
            ServiceOutputObject record = new ServiceOutputObject(name);
            for (Map.Entry<String, Object> field : ((Map<String, Object>) value).entrySet()) {
                addOutput(record, field.getKey(), field.getValue());
            }
            parent.addParamRecordDataset(record);
        } else if (value instanceof List) {
            ServiceOutputList list = new ServiceOutputList(name);
            for (Object item : (List<Object>) value) {
                if (item instanceof Map) {
                    ServiceOutputObject record = new ServiceOutputObject(name);
                    for (Map.Entry<String, Object> field : ((Map<String, Object>) item).entrySet()) {
                        addOutput(record, field.getKey(), field.getValue());
                    }
                    list.addParamRecordDataset(record);
                } else {
                    // An item that is not a map, including a nested list, is stored as a single
                    // param carrying the item as it is.
                    list.addParamRecordDataset(new ServiceOutputParam(name, item));
                }
            }
            parent.addParamRecordDataset(list);
        } else {
            parent.addParamRecordDataset(new ServiceOutputParam(name, value));
        }
    }

    // ---- binary ----------------------------------------------------------------------------

    @Override
    public BinaryDataAdapter getBinaryAdapter() {
        // A new binary adapter is made on each call. As an inner class it holds no state of its
        // own and uses the outer adapter's facades and managers.
        return new ServiceBinaryAdapter();
    }

    /** Binary operations run the app services mapped to the binary operations of the object. */
    private final class ServiceBinaryAdapter extends UnsupportedBinaryAdapter {

        @Override
        public void read(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler) {
            try {
                // Only the first byte range is passed on. Without ranges, start and end stay null.
                java.math.BigInteger start = null;
                java.math.BigInteger end = null;
                List<ByteRange> ranges = binaryField.getByteRange();
                if (ranges != null && !ranges.isEmpty()) {
                    start = ranges.get(0).getStartPosition();
                    end = ranges.get(0).getEndPosition();
                }
                BinaryData data = facade(context).readBinary(connectionManager(context),
                        object(context, binaryField.getEntityMetadata(), null), inputs(binaryField), context, start, end,
                        null);
                // A null result from the facade leaves the field's content unchanged, but success
                // is still reported.
                if (data != null) {
                    binaryField.setContent(BinaryContent.fromStream(data.getInputStream()));
                    if (data.getOriginalFileName() != null) {
                        binaryField.getBinaryContext().put(BinaryContextParamType.FILENAME, data.getOriginalFileName());
                    }
                }
            } catch (DataAdapterException e) {
                handler.onError(e, context);
                return;
            }
            handler.onSuccess(binaryField, context);
        }

        @Override
        public void create(BinaryField binaryField, Context context, Map<String, Object> options,
                AsyncHandler<BinaryField> handler) {
            write(binaryField, context, handler, true);
        }

        @Override
        public void update(BinaryField binaryField, Context context, Map<String, Object> options,
                AsyncHandler<BinaryField> handler) {
            write(binaryField, context, handler, false);
        }

        @Override
        public void delete(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler) {
            try {
                facade(context).deleteBinary(connectionManager(context),
                        object(context, binaryField.getEntityMetadata(), null), inputs(binaryField), context);
            } catch (DataAdapterException e) {
                handler.onError(e, context);
                return;
            }
            handler.onSuccess(binaryField, context);
        }

        private void write(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler,
                boolean create) {
            try {
                InputStream stream = binaryField.getContent() == null ? null
                        : binaryField.getContent().getStreamingContent();
                // The file name is optional; when present, its toString is used.
                Object fileName = binaryField.getBinaryContext().get(BinaryContextParamType.FILENAME);
                BinaryData data = new BinaryData(stream, binaryField.getName(),
                        fileName == null ? null : fileName.toString());
                IntegrationObject object = object(context, binaryField.getEntityMetadata(), null);
                // create and update share this path and differ only in which facade method
                // receives the data.
                if (create) {
                    facade(context).createBinary(connectionManager(context), object, inputs(binaryField), context, data);
                } else {
                    facade(context).updateBinary(connectionManager(context), object, inputs(binaryField), context, data);
                }
            } catch (DataAdapterException e) {
                handler.onError(e, context);
                return;
            }
            handler.onSuccess(binaryField, context);
        }
    }

    /**
     * Binary service inputs are the field's attributes plus fieldName. An attribute named
     * fieldName is overwritten when the field has a name, so attributes {fieldName=x, id=7} on
     * field photo give {fieldName=photo, id=7}.
     */
    private static Map<String, Object> inputs(BinaryField binaryField) {
        Map<String, Object> inputs = new LinkedHashMap<>(binaryField.getAttributes());
        if (binaryField.getName() != null) {
            inputs.put("fieldName", binaryField.getName());
        }
        return inputs;
    }
}
