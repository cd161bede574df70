/*
 * Holds the state for one data adapter call and builds the objects that call needs. The
 * constructor reads the operation code, entity metadata text and adapter selection from the config
 * map. It then resolves a DataAdapter from a built-in type, a custom classloader adapter or a
 * named class, and forwards that adapter's events to the async connector. Callers later turn an
 * OData-style query string into a Criteria and pick the operand that matches the config's opcode.
 * Lookup maps of service input params and related entity metadata are built lazily, and setting
 * the request stores the tenant bean in the shared context.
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
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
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
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAdapterData {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterData.class);
    private DataAdapter dataAdapter;
    private Metadata metadata;
    private Criteria criteria;
    private Context context;
    private ServiceMetadata serviceMetadata;
    private Map<String, Param> serviceInputParams;
    private Map<String, Object> config;
    /**
     * May be null after the short constructor; getInputMap replaces null with an empty map on
     * first access.
     */
    private Map<String, Object> inputMap;
    private String opCode;
    private String entityMetadataString;
    private String adapterType;
    private String adapterClass;
    private String adapterBasePackage;
    private Map<String, String> headerMap;
    private Map<String, Object> additionalProps;
    /**
     * Keyed by entity name and filled lazily from metadata on the first
     * getRelatedEntityMetadataMap call.
     */
    private Map<String, EntityMetadata> relatedEntityMetadataMap;
    private DataControllerRequest dataControllerRequest;
    private DataControllerResponse dataControllerResponse;
    private Entity entity;
    private ServiceData serviceData;

    public DataAdapterData() {
    }

    /**
     * config must not be null, because its opcode, entitymetadata, adaptertype, adapterclass and
     * basepackage keys are read directly; the other maps may be null. If adapter resolution fails,
     * the DataAdapterConnectorException escapes and dataAdapter is left unset.
     */
    public DataAdapterData(Context context, Map<String, Object> config, Map<String, Object> inputMap,
            Map<String, String> headerMap, Map<String, Object> additionalProps, ServiceMetadata serviceMetadata,
            final DataAdapterAsyncConnector connector) throws DataAdapterConnectorException {
        this.context = context;
        this.config = config;
        this.inputMap = inputMap;
        this.headerMap = headerMap;
        this.additionalProps = additionalProps;
        this.serviceMetadata = serviceMetadata;
        this.opCode = (String) config.get("opcode");
        this.entityMetadataString = (String) config.get("entitymetadata");
        this.adapterType = (String) config.get("adaptertype");
        this.adapterClass = (String) config.get("adapterclass");
        this.adapterBasePackage = (String) config.get("basepackage");
        DataAdapter adapter = getAdapterClass(this.adapterType, this.adapterClass, this.adapterBasePackage,
                serviceMetadata);
        // Only adapters that publish events get an observer. Each event is handed straight to the
        // connector, so connector must be non-null for such adapters.
        if (adapter instanceof DataAdapterEventNotifier) {
            DataAdapterEventObserver eventObserver = new DataAdapterEventObserver() {
                @Override
                public void onEvent(DataAdapterEvent event) {
                    connector.notify(event);
                }
            };
            ((DataAdapterEventNotifier) adapter).register(eventObserver);
        }
        this.setDataAdapter(adapter);
    }

    public DataAdapterData(Context context, Map<String, Object> config, ServiceMetadata serviceMetadata,
            final DataAdapterAsyncConnector connector) throws DataAdapterConnectorException {
        // Passes null for the input, header and additional-prop maps.
        this(context, config, null, null, null, serviceMetadata, connector);
    }

    public Entity getEntity() {
        return this.entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public ServiceData getServiceData() {
        return this.serviceData;
    }

    public void setServiceData(ServiceData serviceData) {
        this.serviceData = serviceData;
    }

    public DataControllerRequest getDataControllerRequest() {
        return this.dataControllerRequest;
    }

    public void setDataControllerRequest(DataControllerRequest dcr) {
        this.dataControllerRequest = dcr;
        // Runs on every set, using whatever context is assigned now; a context assigned afterwards
        // does not receive the tenant bean.
        setTenantBeanInContext();
    }

    private void setTenantBeanInContext() {
        if (this.context != null) {
            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(this.dataControllerRequest);
            // Stored under the key tenantBean, replacing any earlier value in the context.
            this.context.put("tenantBean", tenantBean);
        }
    }

    public DataAdapter getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(DataAdapter dataAdapter) {
        this.dataAdapter = dataAdapter;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata entityMetadata) {
        this.metadata = entityMetadata;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Map<String, Object> getInputMap() {
        // Lazily creates an empty map, so callers can add entries without a null check.
        if (this.inputMap == null) {
            this.inputMap = new HashMap<>();
        }
        return inputMap;
    }

    public void setInputMap(Map<String, Object> inputMap) {
        this.inputMap = inputMap;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public String getEntityMetadataString() {
        return entityMetadataString;
    }

    public void setEntityMetadataString(String entityMetadataString) {
        this.entityMetadataString = entityMetadataString;
    }

    public String getAdapterType() {
        return adapterType;
    }

    public void setAdapterType(String adapterType) {
        this.adapterType = adapterType;
    }

    public String getAdapterClass() {
        return adapterClass;
    }

    /**
     * Picks the adapter in order: a non-blank adapterType wins, then a non-blank adapterClass
     * name, otherwise it is an error. Built-in and class-name adapters are registered with the
     * factory singleton and fetched back from it. Custom adapters come from the service cache or
     * the classloader manager instead.
     */
    protected DataAdapter getAdapterClass(final String adapterType, final String adapterClass,
            String adapterBasePackage, ServiceMetadata serviceMetadata) throws DataAdapterConnectorException {
        Class<? extends DataAdapter> adapterClassObj = null;
        AnnotationAdapter annotationAdapter;

        try {
            if (StringUtils.isNotBlank(adapterType)) {
                LOGGER.debug("Adapter type is: {}", adapterType);
                // Each built-in type string maps to one fixed adapter class that is registered
                // with the factory below.
                if (adapterType.equals(DataAdapterFactory.DataAdapterType.KONY_SKYREST.toString())) {
                    adapterClassObj = SkyDataAdapter.class;
                } else if (adapterType.equals(DataAdapterFactory.DataAdapterType.KONY_DATABASE.toString())) {
                    adapterClassObj = RDBMSDataAdapter.class;
                } else if (adapterType.equals(DataAdapterFactory.DataAdapterType.KONY_AWSAPI_GATEWAY.toString())) {
                    adapterClassObj = AWSAPIGatewayDataAdapter.class;
                } else if (adapterType.equals(DataAdapterFactory.DataAdapterType.CUSTOM.toString())) {
                    LOGGER.debug("Base package is : {}", adapterBasePackage);
                    MiddlewareClassloaderManager middlewareClassloaderManager = MiddlewareClassloaderFactory
                            .getClassLoaderManager();
                    // Reuse an adapter already held in the service's processed config, if any
                    if (serviceMetadata != null && serviceMetadata.getProcessedConfigMap() != null
                            && serviceMetadata.getProcessedConfigMap().get("AdapterKey") != null) {
                        annotationAdapter = (AnnotationAdapter) serviceMetadata.getProcessedConfigMap()
                                .get("AdapterKey");
                        return annotationAdapter;
                    }
                    // Otherwise the classloader manager supplies the adapter for the base package;
                    // custom adapters return here and never reach the factory registration.
                    annotationAdapter = middlewareClassloaderManager.getDataAdapterInstance(adapterBasePackage);
                    return annotationAdapter;
                }
            } else if (StringUtils.isNotBlank(adapterClass)) {
                // With no type, the class is loaded by name through the middleware classloader;
                // the cast to a DataAdapter subclass is unchecked at this point.
                adapterClassObj = (Class<? extends DataAdapter>) MiddlewareClassloaderFactory.getClassLoaderManager()
                        .getClassObj(adapterClass);
            } else {
                // Both type and class are blank. Because this is raised inside the try, the catch
                // below wraps it with DATA_ADAPTER_TYPE_ERROR.
                throw new DataAdapterConnectorException(500, Opstatus.DATA_ADAPTER_EMPTY_TYPE);
            }
            // The class is registered under the type string, and the instance is then looked up by
            // that same string.
            DataAdapterFactory.getInstance().registerDataAdapter(adapterType, adapterClassObj);
            return DataAdapterFactory.getInstance().getDataAdapterInstance(adapterType);
        } catch (Exception e) {
            // Any failure in resolution, including classloading and cast errors, becomes a 500
            // with the original exception kept as the cause.
            throw new DataAdapterConnectorException(e, 500, Opstatus.DATA_ADAPTER_TYPE_ERROR);
        }
    }

    /**
     * Delegates to the static version with this object's context, whose batch context it replaces;
     * the returned Criteria comes from that builder, not from the criteria field.
     */
    public Criteria prepareCriteria(String odataString) throws DataAdapterConnectorException {
        if (this.criteria == null) {
            this.criteria = new Criteria();
        }
        return prepareCriteria(odataString, this.context);
    }

    /**
     * Parses the string into name and value pairs, keeps those with a real value, rejoins them and
     * hands the result to the criteria builder. Pairs come from a HashMap, so they are rejoined in
     * hash order, not input order. Example: "top=10&skip=${skip}&x=" keeps only "top=10", because
     * skip still holds its placeholder and x has no value. Null or empty input gives an empty
     * string to the builder. context must be non-null, because its batch context is overwritten.
     */
    public static Criteria prepareCriteria(String odataString, Context context) throws DataAdapterConnectorException {
        StringBuilder sbCriteria = new StringBuilder();
        LOGGER.debug("Inside prepare criteria method.");
        Map<String, String> paramsMap = getOdataMap(odataString);
        if (paramsMap != null) {
            for (String key : paramsMap.keySet()) {
                String value = paramsMap.get(key);
                // Skip parameters still holding their unresolved ${key} placeholder
                String actualOdataValue = "${" + key + "}";
                if (value != null && actualOdataValue.compareTo(value) != 0) {
                    // The ampersand goes only between kept pairs, so dropped pairs leave no stray
                    // separators.
                    if (sbCriteria.length() > 0) {
                        sbCriteria.append("&");
                    }
                    sbCriteria.append(key).append("=").append(value);
                }
            }
        }
        try {
            CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria.toString());
            context.setBatchContext(criteriaBuilder.getBatchContext());
            return criteriaBuilder.getCriteria();
        } catch (DataAdapterException dae) {
            // Keeps the adapter's HTTP status and message so the caller sees the original failure.
            throw new DataAdapterConnectorException(dae, dae.getHttpStatusCode(),
                    Opstatus.DATA_ADAPTER_EXCEPTION, dae.getMessage());
        }
    }

    /**
     * Returns null for null or empty input, which prepareCriteria treats as having no parameters.
     */
    private static Map<String, String> getOdataMap(String odataString) {
        if (odataString != null && odataString.length() > 0) {
            return getQueryParams(new Scanner(odataString), "&", "=");
        }
        return null;
    }

    /**
     * Splits on the param separator, then splits each token on the name separator. A token of "="
     * splits to zero parts and "a=b=c" splits to three; both throw IllegalArgumentException, which
     * prepareCriteria lets through unwrapped. "a" or "a=" yields a null value, and a repeated name
     * keeps its last value.
     */
    private static Map<String, String> getQueryParams(Scanner scanner, String paramSeperator,
            String nameValueSeperator) {
        Map<String, String> returnMap = new HashMap<String, String>();
        scanner.useDelimiter(paramSeperator);
        while (scanner.hasNext()) {
            String[] nameValue = scanner.next().split(nameValueSeperator);
            if (nameValue.length == 0 || nameValue.length > 2) {
                throw new IllegalArgumentException("bad parameter");
            }
            String name = nameValue[0];
            String value = null;
            if (nameValue.length == 2) {
                value = nameValue[1];
            }
            returnMap.put(name, value);
        }
        return returnMap;
    }

    /**
     * Chooses the operand from the config's opcode entry, not the opCode field, so setOpCode has
     * no effect here. A null config, a missing opcode or an unmatched value throws
     * DATA_ADAPTER_EMPTY_OPERAND. Each call creates a new operand.
     */
    public DataAdapterOperand getAdapterOperand() throws DataAdapterConnectorException {
        DataAdapterOperand operand = null;
        if (config != null) {
            String opCode = (String) config.get("opcode");
            if (DataAdapterConnector.OPCODE.query.toString().equals(opCode)) {
                operand = new QueryOperand();
            } else if (DataAdapterConnector.OPCODE.create.toString().equals(opCode)) {
                operand = new CreateOperand();
            } else if (DataAdapterConnector.OPCODE.update.toString().equals(opCode)) {
                operand = new UpdateOperand();
            } else if (DataAdapterConnector.OPCODE.delete.toString().equals(opCode)) {
                operand = new DeleteOperand();
            } else if (DataAdapterConnector.OPCODE.service.toString().equals(opCode)) {
                operand = new ServiceOperand();
            } else if (DataAdapterConnector.OPCODE.partialupdate.toString().equals(opCode)) {
                operand = new PartialUpdateOperand();
            } else if (DataAdapterConnector.OPCODE.queryBinary.toString().equals(opCode)) {
                operand = new QueryBinaryOperand();
            } else if (DataAdapterConnector.OPCODE.createBinary.toString().equals(opCode)) {
                operand = new CreateBinaryOperand();
            } else if (DataAdapterConnector.OPCODE.updateBinary.toString().equals(opCode)) {
                operand = new UpdateBinaryOperand();
            } else if (DataAdapterConnector.OPCODE.deleteBinary.toString().equals(opCode)) {
                operand = new DeleteBinaryOperand();
            }
        }
        if (operand == null) {
            throw new DataAdapterConnectorException(500, Opstatus.DATA_ADAPTER_EMPTY_OPERAND);
        }
        return operand;
    }

    /**
     * Returns a new InitializingOperand on every call, regardless of the opcode.
     */
    public DataAdapterOperand getInitializationOperand() {
        return new InitializingOperand();
    }

    public ServiceMetadata getServiceMetadata() {
        return this.serviceMetadata;
    }

    public void setService(ServiceMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
    }

    /**
     * Built once from the service's input param list and then cached. It needs serviceMetadata
     * with its service and service input set, and later setService calls do not refresh it. Params
     * with the same name keep the last one in the list.
     */
    public Map<String, Param> getServiceInputParams() {
        if (this.serviceInputParams == null) {
            this.serviceInputParams = new HashMap<String, Param>();
            List<Param> paramsList = this.serviceMetadata.getService().getServiceInput().getParams();
            for (Param param : paramsList) {
                this.serviceInputParams.put(param.getName(), param);
            }
        }
        return serviceInputParams;
    }

    public void setServiceInputParams(Map<String, Param> serviceInputParams) {
        this.serviceInputParams = serviceInputParams;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public Map<String, Object> getAdditionalProps() {
        return additionalProps;
    }

    public void setAdditionalProps(Map<String, Object> additionalProps) {
        this.additionalProps = additionalProps;
    }

    /**
     * metadata must be an EntityMetadata and must be set before the first call. After that the map
     * is cached and later setMetadata calls do not rebuild it.
     */
    public Map<String, EntityMetadata> getRelatedEntityMetadataMap() {
        if (this.relatedEntityMetadataMap == null) {
            // Assigned before the walk, because prepareRelatedEntityMetadataMap writes into this
            // field.
            this.relatedEntityMetadataMap = new HashMap<String, EntityMetadata>();
            prepareRelatedEntityMetadataMap((EntityMetadata) getMetadata());
        }
        return this.relatedEntityMetadataMap;
    }

    /**
     * Recurses into a related entity only the first time its name is seen, so a relationship
     * cycle ends; entities with the same name keep the last one found.
     */
    private void prepareRelatedEntityMetadataMap(EntityMetadata entityMetadata) {
        List<RelationshipMetadata> emRelationshipsList = entityMetadata.getRelationships();
        // An entity with a null or empty relationship list ends that branch of the recursion.
        if (emRelationshipsList != null && emRelationshipsList.size() > 0) {
            for (RelationshipMetadata em : emRelationshipsList) {
                if (this.relatedEntityMetadataMap.put(em.getRelatedEntityMetaData().getName(),
                        em.getRelatedEntityMetaData()) == null) {
                    prepareRelatedEntityMetadataMap(em.getRelatedEntityMetaData());
                }
            }
        }
    }

    /**
     * Replaces the cached map; passing null makes the next getter call rebuild it from the current
     * metadata.
     */
    public void setRelatedEntityMetadataMap(Map<String, EntityMetadata> relatedEntityMetadata) {
        this.relatedEntityMetadataMap = relatedEntityMetadata;
    }

    public DataControllerResponse getDataControllerResponse() {
        return dataControllerResponse;
    }

    public void setDataControllerResponse(DataControllerResponse dataControllerResponse) {
        this.dataControllerResponse = dataControllerResponse;
    }
}
