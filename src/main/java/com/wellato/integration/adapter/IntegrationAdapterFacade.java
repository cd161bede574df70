/*
 * Declares the server calls the integration adapter is built on, in two groups: metadata discovery
 * and data operations. Discovery methods return nothing and fill lists the caller supplies.
 * getAllServices fills app groups, and a group of that type is what getAllObjectsFromService and
 * getAllServicesFromApplication take to list its objects and services. getObjectDetails fills the
 * fields and relationships of one object. Data operations take an ApplicationConnectionManager and
 * a Context; record operations act on Entity values, binary ones on input parameter maps. Every
 * method except close may throw IntegrationAdapterException.
 */
package com.wellato.integration.adapter;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.integration.connection.ApplicationConnectionManager;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.wellato.integration.metadata.model.FieldMetadata;
import com.wellato.integration.metadata.model.IntegrationObject;
import com.wellato.integration.metadata.model.IntegrationObjectGroup;
import com.wellato.integration.metadata.model.IntegrationService;
import com.wellato.integration.metadata.model.RelationshipMetadata;

/**
 * What the integration adapter needs from the server: the apps (service definitions) it can reach,
 * their objects and services, and running the object operations and services of an app.
 */
public interface IntegrationAdapterFacade {

    void getAllServices(List<IntegrationObjectGroup> metadataList) throws IntegrationAdapterException;

    void getAllObjectsFromService(List<IntegrationObject> objectMetadataList,
            IntegrationObjectGroup integrationObjectGroup) throws IntegrationAdapterException;

    /**
     * Both lists are filled for the one object passed in.
     */
    void getObjectDetails(IntegrationObject objectMetadata, List<FieldMetadata> fieldMetadataList,
            List<RelationshipMetadata> relationshipMetadata) throws IntegrationAdapterException;

    void getAllServicesFromApplication(List<IntegrationService> metadataList,
            IntegrationObjectGroup integrationObjectGroup) throws IntegrationAdapterException;

    /**
     * Returns nothing, so any details reach the caller only through the service object passed in.
     */
    void getServiceDetails(ApplicationConnectionManager appConnectionManager, IntegrationService integrationService)
            throws IntegrationAdapterException;

    /**
     * The result goes into the caller's entityList, since the method returns nothing.
     */
    void read(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject,
            EntityList entityList, Criteria criteria, Context context) throws IntegrationAdapterException;

    /**
     * Create, update and delete each take one entity and return nothing, so failure shows only as
     * an exception.
     */
    void create(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, Entity entity,
            Context context) throws IntegrationAdapterException;

    void update(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, Entity entity,
            Context context) throws IntegrationAdapterException;

    void delete(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, Entity entity,
            Context context) throws IntegrationAdapterException;

    /** Runs a service of the app; its output params are put into result. */
    void invokeService(IntegrationService integrationService, Map<String, Object> inputMap,
            ApplicationConnectionManager appConnectionManager, Context context, Map<String, Object> result)
            throws IntegrationAdapterException;

    /**
     * The only binary call with a return value; it also takes start and end positions and
     * criteria.
     */
    BinaryData readBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject,
            Map<String, Object> inputParams, Context context, BigInteger startPosition, BigInteger endPosition,
            Criteria criteria) throws IntegrationAdapterException;

    void createBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject,
            Map<String, Object> inputParams, Context context, BinaryData binaryData) throws IntegrationAdapterException;

    void updateBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject,
            Map<String, Object> inputParams, Context context, BinaryData binaryData) throws IntegrationAdapterException;

    /**
     * Unlike the other binary writes, this one carries no BinaryData.
     */
    void deleteBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject,
            Map<String, Object> inputParams, Context context) throws IntegrationAdapterException;

    /** Releases what the facade holds. */
    void close();
}
