/*
 * Holds the state of one data adapter service call. The constructor resolves and creates the
 * DataAdapter named in the config and forwards that adapter's events to the connector. Afterwards
 * the object carries the request, response, context, metadata, criteria, input and headers between
 * the steps that use them. Static helpers turn an "&"/"=" query string into Criteria. Lazy getters
 * build the input map, the service input param index and the related entity map the first time
 * they are asked for. getRelatedEntityMetadataMap needs setMetadata to have been called with an
 * EntityMetadata first.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.apigateway.adapter.AWSAPIGatewayDataAdapter;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.connectors.AbstractAdapterEventNotifier;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public class DataAdapterData {

    private static final Logger LOGGER = Logger.getLogger(DataAdapterData.class);

    private final Context context;
    /**
     * Keys read from this map are entitymetadata, adaptertype, adapterclass and basepackage in the
     * constructor, and opcode in getAdapterOperand.
     */
    private final Map<String, Object> config;
    private final ServiceMetadata serviceMetadata;
    private final DataAdapter dataAdapter;
    private final DataControllerRequest dataControllerRequest;
    private final DataControllerResponse dataControllerResponse;

    private final String entityMetadataString;
    private final String adapterType;

    /**
     * The constructor sets none of these fields; they stay null until a setter or a lazy getter
     * fills them.
     */
    private Metadata metadata;
    private Criteria criteria;
    private Map<String, Param> serviceInputParams;
    private Map<String, Object> inputMap;
    private Map<String, String> headerMap;
    private Map<String, EntityMetadata> relatedEntityMetadataMap;
    private Entity entity;
    private ServiceData serviceData;


    //Constructor
    @SuppressWarnings("unchecked")
    public DataAdapterData(Context context, Map<String, Object> config, ServiceMetadata serviceMetadata,
            DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse,
            AbstractAdapterEventNotifier connector) throws DataAdapterConnectorException {
        this.context = context;
        this.config = config;
        this.serviceMetadata = serviceMetadata;
        this.dataControllerRequest = dataControllerRequest;
        this.dataControllerResponse = dataControllerResponse;

        // The tenant bean is put into the context under "tenantBean" only when a context is given.
        // With a null context this step is skipped and construction goes on.
        if(context != null) {
        	TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(this.dataControllerRequest);
        	context.put("tenantBean", tenantBean);
        }

        //Entity Metadata string
        this.entityMetadataString = (String) config.get("entitymetadata");

        //Adaptertype
        this.adapterType = (String) config.get("adaptertype");

        //Adapter class
        String adapterClass = (String) config.get("adapterclass");
        // basePackage - used only for custom adapter type
        String adapterBasePackage = (String) config.get("basepackage");


        // Any failure to resolve the adapter comes out of getAdapterClass as
        // DataAdapterConnectorException, so the object is never built without an adapter.
        DataAdapter adapter = getAdapterClass(this.adapterType, adapterClass, adapterBasePackage, serviceMetadata);
        // Only adapters that implement DataAdapterEventNotifier are wired up. The anonymous
        // observer captures the connector and passes every event it receives to connector.notify.
        if(adapter instanceof DataAdapterEventNotifier) {
            DataAdapterEventObserver eventObserver = new DataAdapterEventObserver() {
                @Override
                public void onEvent(DataAdapterEvent event) {
                    connector.notify(event);
                }
            };
            ((DataAdapterEventNotifier)adapter).register(eventObserver);
        }
        this.dataAdapter = adapter;
    }

    //Entity
    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    //Service data
    public ServiceData getServiceData() {
        return serviceData;
    }

    public void setServiceData(ServiceData serviceData) {
        this.serviceData = serviceData;
    }

    //getRequest
    public DataControllerRequest getDataControllerRequest() {
        return dataControllerRequest;
    }

    public DataAdapter getDataAdapter() {
        return dataAdapter;
    }

    //Metadata
    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata entityMetadata) {
        this.metadata = entityMetadata;
    }

    //prepared criteria
    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Context getContext() {
        return this.context;
    }

    //config
    public Map<String, Object> getConfig() {
        return this.config;
    }

    //input map
    public Map<String, Object> getInputMap () {
    	// Because the map is created on demand, this getter never returns null, even after
    	// setInputMap(null).
    	if(this.inputMap == null) {
    		this.inputMap = new HashMap<String, Object>();
    	}

        return this.inputMap;
    }

    public void setInputMap (Map<String, Object> inputMap) {
        this.inputMap = inputMap;
    }

    //Entity Metadata String
    public String getEntityMetadataString () {
        return this.entityMetadataString;
    }

    //Adapter Type
    public String getAdapterType () {
        return this.adapterType;
    }


    //Adaptertype
    @SuppressWarnings("unchecked")
	static DataAdapter getAdapterClass(String adapterType,String adapterClass, String adapterBasePackage, ServiceMetadata serviceMetadata)
            throws DataAdapterConnectorException {

        // If adapterType is non-blank but matches none of the four known names, this stays null
        // and is passed to registerDataAdapter as it is.
        Class<? extends DataAdapter> adapterClassObj = null;

        try{
            // adapterType wins over adapterClass when both are set. When both are blank, the
            // EMPTY_TYPE exception is caught by the catch below and wrapped, so callers see
            // DATA_ADAPTER_TYPE_ERROR with it as the cause.
            if (StringUtils.isNotBlank(adapterType)) {
                LOGGER.D().debugLog(Logger.T, "Adapter type is: {}", adapterType);
                if (DataAdapterFactory.DataAdapterType.KONY_SKYREST.nameEquals(adapterType)) {
                    adapterClassObj = SkyDataAdapter.class;
                } else if (DataAdapterFactory.DataAdapterType.KONY_DATABASE.nameEquals(adapterType)) {
                    adapterClassObj = RDBMSDataAdapter.class;
                } else if (DataAdapterFactory.DataAdapterType.KONY_AWSAPI_GATEWAY.nameEquals(adapterType)) {
                    adapterClassObj = AWSAPIGatewayDataAdapter.class;
                } else if (DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(adapterType)) {
                    LOGGER.D().debugLog(Logger.T, "Base package is : {}", adapterBasePackage);
                    MiddlewareClassloaderManager middlewareClassloaderManager = MiddlewareClassloaderFactory
                            .getClassLoaderManager();
                    // For the custom type, an instance already stored under "AdapterKey" in the
                    // processed config map is reused. Otherwise the class loader manager builds
                    // one from the base package. Neither path registers with the factory.
                    if (serviceMetadata != null && serviceMetadata.getProcessedConfigMap() != null
                            && serviceMetadata.getProcessedConfigMap().get("AdapterKey") != null) {
                        return (AnnotationAdapter) serviceMetadata.getProcessedConfigMap()
                                .get("AdapterKey");
                    }
                    return middlewareClassloaderManager.getDataAdapterInstance(adapterBasePackage);
                }
            } else if (StringUtils.isNotBlank(adapterClass)) {
                adapterClassObj = (Class<? extends DataAdapter>)MiddlewareClassloaderFactory.getClassLoaderManager().getClassObj(adapterClass);
            } else {
                throw new DataAdapterConnectorException(500, Opstatus.DATA_ADAPTER_EMPTY_TYPE);
            }

            // The factory key is the type name, or else the class name. For example, with a blank
            // type and class "x.y.Z", the adapter is registered and looked up under "x.y.Z".
            String factoryKey = StringUtils.isNotBlank(adapterType) ? adapterType : adapterClass;
            DataAdapterFactory.getInstance().registerDataAdapter(factoryKey, adapterClassObj);
            return DataAdapterFactory.getInstance().getDataAdapterInstance(factoryKey);
        } catch (Exception e) {
            // Every exception from the steps above, including a ClassCastException from the casts,
            // becomes a 500 with DATA_ADAPTER_TYPE_ERROR.
            throw new DataAdapterConnectorException(e, 500, Opstatus.DATA_ADAPTER_TYPE_ERROR);
        }
    }


    //Prepare criteria
    public static Criteria prepareCriteria(String odataString, Context context) throws DataAdapterConnectorException {

        StringBuilder sbCriteria = new StringBuilder();
        LOGGER.D().debugLog(Logger.T, "Inside prepare criteria method.");
        // Entries with a null value, or with a value still equal to the literal "${key}"
        // placeholder, are dropped. Example: "a=1&b=${b}&c" gives {a=1, b=${b}, c=null}, which
        // rebuilds as "a=1". Kept pairs come out in HashMap order, not in input order.
        Map<String, String> paramsMap = getOdataMap(odataString);
        String key = null;
        String value = null;
        String actualOdataValue = null;
        if (paramsMap != null) {
            for (Iterator<String> itr = paramsMap.keySet().iterator(); itr.hasNext();) {
                key = itr.next();
                value = paramsMap.get(key);
                actualOdataValue = "${" + key + "}";
                if (value != null && (actualOdataValue.compareTo(value)) != 0) {
                    if (sbCriteria.length() > 0) {
                        sbCriteria.append("&");
                    }
                    sbCriteria.append(key).append("=").append(value);
                }
            }
        }

        CriteriaBuilder criteriaBuilder;
        try {
            // When nothing survives, an empty string is passed to the factory. The builder's batch
            // context is stored on the caller's context before the criteria are returned, so
            // context must be non-null.
            criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria.toString());
            context.setBatchContext(criteriaBuilder.getBatchContext());
            return criteriaBuilder.getCriteria();
        } catch (DataAdapterException dae) {
            // The adapter exception's own HTTP status code is kept, not replaced with 500.
            throw new DataAdapterConnectorException(dae, dae.getHttpStatusCode(), Opstatus.DATA_ADAPTER_EXCEPTION, dae.getMessage());
        }
    }

    //Odatamap
    private static Map<String, String> getOdataMap(String odataString) {

        // A null or empty string gives null, and prepareCriteria then builds criteria from an
        // empty string.
        if ((odataString != null) && (odataString.length() > 0)) {
            return getQueryParams(new Scanner(odataString), "&", "=");
        } else
            return null;
    }

    //Query params
    private static Map<String, String> getQueryParams(Scanner scanner, String paramSeperator, String nameValueSeperator) {
        Map<String, String> returnMap = new HashMap<>();
        scanner.useDelimiter(paramSeperator);
        while (scanner.hasNext()) {
            // String.split drops trailing empty parts. So "a=" gives ["a"] and a null value, "=x"
            // gives an empty name, and "a=b=c" gives three parts and is rejected. That
            // IllegalArgumentException is not caught by prepareCriteria. For a repeated name, the
            // last value wins.
            String[] nameValue = scanner.next().split(nameValueSeperator);
            if (nameValue.length == 0 || nameValue.length > 2)
                throw new IllegalArgumentException("bad parameter");
            String name = nameValue[0];
            String value = null;
            if (nameValue.length == 2)
                value = nameValue[1];
            returnMap.put(name, value);
        }
        return returnMap;
    }


    public DataAdapterOperand getAdapterOperand() throws DataAdapterConnectorException {
        DataAdapterOperand operand = null;

        //Find Operand
        if (config != null) {
            // A null config, or an opcode that DataAdapterOperandCode does not map, leaves operand
            // null and ends in the EMPTY_OPERAND error below.
            String opCode = (String) config.get("opcode");
            operand = DataAdapterOperandCode.getOperand(opCode);
        }

        if (operand == null) {
            throw new DataAdapterConnectorException(500, Opstatus.DATA_ADAPTER_EMPTY_OPERAND);
        }

        return operand;

    }

    public DataAdapterOperand getInitializationOperand() {
        // A new InitializingOperand is made on every call; none is cached.
        return new InitializingOperand();
    }

    public ServiceMetadata getServiceMetadata() {
        return this.serviceMetadata;
    }

    public Map<String, Param> getServiceInputParams() {
        // The name index is built once from the service input params, and a repeated name keeps
        // the last Param. It needs serviceMetadata, its service and its service input to be
        // non-null. Later changes to those params are not seen once the map exists.
        if(this.serviceInputParams == null) {
            this.serviceInputParams = new HashMap<String, Param>();
            List<Param> paramsList = serviceMetadata.getService().getServiceInput().getParams();
            for(Param param : paramsList){
                this.serviceInputParams.put(param.getName(), param);
            }
        }
        return this.serviceInputParams;
    }

    /**
     * Unlike the input map, this has no default and returns null until setHeaderMap is called.
     */
    public Map<String, String> getHeaderMap () {
    	return this.headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
    	this.headerMap = headerMap;
    }

    public Map<String, EntityMetadata> getRelatedEntityMetadataMap() {
        // The map is built once and cached. The cast needs the stored Metadata to be an
        // EntityMetadata. The root entity is in the map only if a relationship path leads back to
        // it.
        if(relatedEntityMetadataMap == null){
            this.relatedEntityMetadataMap = new HashMap<String, EntityMetadata>();
            this.prepareRelatedEntityMetadataMap((EntityMetadata)this.getMetadata());
        }
        return this.relatedEntityMetadataMap;
    }

    /**
     * Walks relationships depth first and keys each related entity by name. An entity is walked
     * only the first time its name is seen, so a relationship cycle ends.
     */
    private void prepareRelatedEntityMetadataMap(EntityMetadata entityMetadata) {
        List<RelationshipMetadata> emRelationshipsList = entityMetadata.getRelationships();
        if(emRelationshipsList != null && emRelationshipsList.size() > 0){
            for(RelationshipMetadata em:emRelationshipsList) {
                // put returns the previous value, so recursion happens only for a name that was
                // not in the map yet. A different entity object with a name already in the map
                // still replaces the stored value, but it is not walked.
                if (this.relatedEntityMetadataMap.put(em.getRelatedEntityMetaData().getName(),
                        em.getRelatedEntityMetaData()) == null) {
                    prepareRelatedEntityMetadataMap(em.getRelatedEntityMetaData());
                }
            }
        }
    }

    public DataControllerResponse getDataControllerResponse() {
        return this.dataControllerResponse;
    }
}
