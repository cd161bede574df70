package com.wellato.adapter;

import java.util.Map;

import com.wellato.adapter.binary.BinaryDataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.reconfiguration.RuntimeReconfigurationHandler;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;

/**
 * A data adapter: reads and writes the entities of one kind of backend (a database, a REST
 * service...) and runs its services. Every operation reports its outcome to the given handler,
 * exactly once, with the context of the call; an adapter may do so on another thread. The context
 * carries the connection to use under "ConnectionInfoKey" (the key {@link #initialize} put into it).
 */
public interface DataAdapter {

    /** Opens (or registers) a connection with the given properties; on success the context holds its "ConnectionInfoKey". */
    void initialize(ConnectionProperties connectionProperties, Context context, AsyncHandler<DataAdapter> handler)
            throws DataAdapterException;

    /** Closes the connection named by "ConnectionInfoKey" in the context, or all connections when there is none. */
    void destroy(Context context, AsyncHandler<DataAdapter> handler) throws DataAdapterException;

    /** Name, version... of the adapter. */
    Map<AdapterPropertyType, Object> getAdapterProperties();

    /** What the adapter needs to connect and how its metadata is written. */
    MetadataExplorer getMetaDataExplorer();

    /** A new, empty entity of the given kind. */
    Entity createEntity(EntityMetadata entityMetadata) throws DataAdapterException;

    void read(EntityMetadata entityMetadata, Criteria criteria, Context context, AsyncHandler<EntityList> handler)
            throws DataAdapterException;

    /** Creates the entity; the handler gets it back with generated values filled in. */
    void create(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException;

    /** Replaces the entity (all its fields). */
    void update(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException;

    /** Changes only the fields the entity carries. */
    void partialUpdate(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException;

    /** Deletes the entity with the given key; the handler gets null when there was none. */
    void delete(EntityMetadata entityMetadata, Key key, Context context, AsyncHandler<Entity> handler)
            throws DataAdapterException;

    /** Runs a service of the backend. */
    void invokeService(ServiceMetadata serviceMetadata, ServiceInput serviceInput, Context context, Criteria criteria,
            AsyncHandler<ServiceOutput> handler) throws DataAdapterException;

    /** Runs a custom operation of an entity (a micro service) with the entity as input. */
    void executeMicroservice(EntityMetadata entityMetadata, Entity entity, Context context, AsyncHandler<Object> handler)
            throws DataAdapterException;

    /** The operations on binary fields. */
    BinaryDataAdapter getBinaryAdapter();

    /** How (and whether) the adapter can be reconfigured per call. */
    RuntimeReconfigurationHandler getRuntimeReconfigurationHandler();
}
