/*
 * Holds the state one data-adapter call needs and turns connector configuration into adapter
 * objects. The full constructor reads opcode, entitymetadata, adaptertype and adapterclass from
 * the config map, then resolves and registers an adapter through DataAdapterFactory. It then
 * parses the entity-metadata JSON with that adapter's own metadata formatter. Later,
 * getAdapterOperand picks a query, create, update or delete operand from the config opcode and
 * hands this object to it. prepareCriteria turns "$"-prefixed input entries into criteria and
 * stores the resulting batch context on the shared Context. The input map, the service-param
 * lookup and the related-metadata lookup are built lazily and cached in fields.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DataAdapterData {

	public static final Logger logger = Logger.getLogger(DataAdapterData.class);

	/**
	 * Stays null when the constructor cannot resolve the adapter, because that failure is only
	 * logged, not thrown.
	 */
	private DataAdapter dataAdapter;

	/**
	 * Parsed from the entitymetadata JSON string in the constructor; it is null if adapter
	 * resolution or parsing failed. getRelatedEntityMetadataMap reads its relationships.
	 */
	private EntityMetadata entityMetadata;

	private Criteria criteria;

	private Context context;

	private Service service;

	/**
	 * Lazy cache of the service's input params keyed by param name, filled on the first
	 * getServiceInputParams call.
	 */
	private Map<String, Param> serviceInputParams;

	private Map<String, Object> config;

	private Map<String, Object> inputMap;

	/**
	 * Copied from config at construction. getAdapterOperand reads the config map again, so
	 * changing this field through setOpCode does not change which operand is chosen.
	 */
	private String opCode;

	private String entityMetadataString;

	private String adapterType;

	private String adapterClass;

	private Map<String, String> headerMap;

	private Map<String, Object> additionalProps;

	/**
	 * Lazy cache keyed by related entity name; it stays null while the entity has no
	 * relationships.
	 */
	private Map<String, EntityMetadata> relatedEntityMetadataMap;

	private DataControllerRequest dcr;

	private Entity entity;

	public Entity getEntity() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public DataControllerRequest getDcr() {
		return dcr;
	}

	public void setDcr(DataControllerRequest dcr) {
		this.dcr = dcr;
	}

	public DataAdapterData() {
	}

	public DataAdapterData(Context context, Map<String, Object> config,
			Map<String, Object> inputMap, Map<String, String> headerMap,
			Map<String, Object> additionalProps, Service service) {
		this.context = context;
		this.config = config;
		this.inputMap = inputMap;
		this.headerMap = headerMap;
		this.additionalProps = additionalProps;
		this.service = service;

		// These reads happen before the try block and need a non-null config, so an exception here
		// leaves the constructor instead of being logged.
		opCode = (String) config.get("opcode");
		entityMetadataString = (String) config.get("entitymetadata");
		adapterType = (String) config.get("adaptertype");
		adapterClass = (String) config.get("adapterclass");

		// Any failure in resolving the adapter or parsing metadata is logged and swallowed. The
		// object is still built, with dataAdapter and/or entityMetadata left null.
		try {
			setDataAdapter(getAdapterClass(adapterType, adapterClass));
			// The formatter comes from the resolved adapter, so the JSON is parsed in that
			// adapter's format. If resolution threw, this line is never reached.
			entityMetadata = (EntityMetadata) dataAdapter.getMetaDataExplorer()
					.getMetadataFormatter()
					.fromJSON(entityMetadataString);
		} catch (DataAdapterConnectorException e) {
			logger.error(e.getMessage(), e);
		} catch (DataAdapterException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	public DataAdapterData(Context context, Map<String, Object> config,
			Service service) {
		// Convenience form with no input, header or additional-property maps; getInputMap later
		// supplies an empty input map on demand.
		this(context, config, null, null, null, service);
	}

	/**
	 * @return the dataAdapter
	 */
	public DataAdapter getDataAdapter() {
		return dataAdapter;
	}

	/**
	 * @param dataAdapter
	 *            the dataAdapter to set
	 */
	public void setDataAdapter(DataAdapter dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	/**
	 * @return the entityMetadata
	 */
	public EntityMetadata getEntityMetadata() {
		return entityMetadata;
	}

	/**
	 * @param entityMetadata
	 *            the entityMetadata to set
	 */
	public void setEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	/**
	 * @return the criteria
	 */
	public Criteria getCriteria() {
		return criteria;
	}

	/**
	 * @param criteria
	 *            the criteria to set
	 */
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return the config
	 */
	public Map<String, Object> getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(HashMap<String, Object> config) {
		this.config = config;
	}

	public Map<String, Object> getInputMap() {
		// Creates an empty map on first use, so this getter never returns null and entries callers
		// add to it are kept.
		if (inputMap == null) {
			inputMap = new HashMap<String, Object>();
		}
		return inputMap;
	}

	public void setInputMap(Map<String, Object> inputMap) {
		this.inputMap = inputMap;
	}

	/**
	 * @return the opCode
	 */
	public String getOpCode() {
		return opCode;
	}

	/**
	 * @param opCode
	 *            the opCode to set
	 */
	public void setOpCode(String opCode) {
		this.opCode = opCode;
	}

	/**
	 * @return the entityMetadataString
	 */
	public String getEntityMetadataString() {
		return entityMetadataString;
	}

	/**
	 * @param entityMetadataString
	 *            the entityMetadataString to set
	 */
	public void setEntityMetadataString(String entityMetadataString) {
		this.entityMetadataString = entityMetadataString;
	}

	/**
	 * @return the adapterType
	 */
	public String getAdapterType() {
		return adapterType;
	}

	/**
	 * @param adapterType
	 *            the adapterType to set
	 */
	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	/**
	 * @return the adapterClass
	 */
	public String getAdapterClass() {
		return adapterClass;
	}

	/**
	 * @param adapterClass
	 *            the adapterClass to set
	 */
	public void setAdapterClass(String adapterClass) {
		this.adapterClass = adapterClass;
	}

	/**
	 * Resolves the data adapter class from the adapter type or, when no type
	 * is given, from the class name, and returns an adapter instance.
	 * 
	 * @param adapterType
	 * @param adapterClass
	 * @return the data adapter instance
	 * @throws DataAdapterConnectorException
	 */
	@SuppressWarnings("unchecked")
	private DataAdapter getAdapterClass(String adapterType, String adapterClass)
			throws DataAdapterConnectorException {
		Class<? extends DataAdapter> adapterClassObj = null;

		try {
			// adapterType takes priority over adapterClass; only the two known type names map to
			// built-in adapter classes.
			if (StringUtils.isNotBlank(adapterType)) {
				if (adapterType
						.equals(DataAdapterFactory.DataAdapterType.KONY_SKYREST
								.toString())) {
					adapterClassObj = SkyDataAdapter.class;
				} else if (adapterType
						.equals(DataAdapterFactory.DataAdapterType.KONY_DATABASE
								.toString())) {
					adapterClassObj = RDBMSDataAdapter.class;
				}
			} else if (StringUtils.isNotBlank(adapterClass)) {
				// Loads the adapter by fully qualified class name; an unknown name throws
				// ClassNotFoundException, which the catch below rewraps.
				adapterClassObj = (Class<? extends DataAdapter>) Class
						.forName(adapterClass);
			} else {
				String errorCode = DataAdapterConnectorException.EMPTY_ADAPTER_TYPE;
				String errorMessage = DataAdapterConnectorException
						.getErrorCodeMessage(errorCode);
				throw new DataAdapterConnectorException(errorCode, errorMessage,
						500);
			}

			// The class is registered under adapterType and the instance is fetched by the same
			// key, so the factory returns an instance of the class just registered.
			DataAdapterFactory.getInstance().registerDataAdapter(adapterType,
					adapterClassObj);
			return DataAdapterFactory.getInstance().getDataAdapterInstance(
					adapterType);
		} catch (Exception e) {
			throw new DataAdapterConnectorException(
					DataAdapterConnectorException.ADAPTER_TYPE_ERROR,
					500);
		}
	}

	/**
	 * Builds the criteria from the input entries whose keys start with "$".
	 * 
	 * @return the prepared criteria
	 * @throws DataAdapterException
	 */
	public Criteria prepareCriteria() throws DataAdapterException {
		if (criteria == null) {
			criteria = new Criteria();
		}
		StringBuilder sbCriteria = new StringBuilder();
		logger.debug("prepareCriteria()");

		// getInputMap never returns null, so this check always passes. Keys without a leading "$"
		// and entries with null values are skipped.
		if (getInputMap() != null) {
			for (String key : getInputMap().keySet()) {
				// Example: for input {"$filter": "name eq 'A&B'", "id": "7"}, only $filter is
				// used, giving $filter=name+eq+%27A%26B%27. Encoding keeps the & inside the value
				// from being read as a pair separator. Pair order follows the map's iteration
				// order.
				if (key.startsWith("$") && getInputMap().get(key) != null) {
					if (sbCriteria.length() > 0)
						sbCriteria.append("&");
					// Values under "$" keys must be Strings, or this cast throws
					// ClassCastException.
					String value = (String) getInputMap().get(key);
					String encodedValue = getEncodeValue(value);
					sbCriteria.append(key).append("=").append(encodedValue);
				}
			}
		}

		CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory
				.create(sbCriteria.toString());

		// context must already be set. The batch context parsed from the criteria string is stored
		// on the shared Context, and the returned criteria come from the builder, not from the
		// criteria field initialised above.
		context.setBatchContext(criteriaBuilder.getBatchContext());
		return criteriaBuilder.getCriteria();
	}

	/**
	 * This method encodes the criteria value and we are explicitly setting the
	 * charset to UTF-8. If any exception occurs then use the platform default
	 * encoding scheme.
	 * 
	 * @param value
	 * @return the encoded value
	 */
	private String getEncodeValue(String value) {
		String encodedValue = null;

		try {
			// URLEncoder turns spaces into + and reserved characters into %XX sequences. UTF-8 is
			// a charset every Java platform must support, so the fallback below is not expected to
			// run.
			encodedValue = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("Exception while decoding the key with UTF-8 charset, performing decoding on platform default encoding.");
			encodedValue = URLEncoder.encode(value);
		}

		return encodedValue;
	}

	public DataAdapterOperand getAdapterOperand()
			throws DataAdapterConnectorException {
		DataAdapterOperand operand = null;
		// The opcode is matched case-sensitively against the OPCODE enum names. A null config or
		// an unmatched value leaves operand null.
		if (config != null) {
			String opCode = (String) config.get("opcode");
			if (DataAdapterConnector.OPCODE.query.toString().equals(opCode)) {
				operand = new QueryOperand(this);
			} else if (DataAdapterConnector.OPCODE.create.toString().equals(opCode)) {
				operand = new CreateOperand(this);
			} else if (DataAdapterConnector.OPCODE.update.toString().equals(opCode)) {
				operand = new UpdateOperand(this);
			} else if (DataAdapterConnector.OPCODE.delete.toString().equals(opCode)) {
				operand = new DeleteOperand(this);
			}
		}
		// A missing or unknown opcode is reported as EMPTY_OPERAND with status 500, so this method
		// never returns null.
		if (operand == null) {
			throw new DataAdapterConnectorException(
					DataAdapterConnectorException.EMPTY_OPERAND,
					500);
		}

		return operand;
	}

	public DataAdapterOperand getInitializationOperand() {
		// Unlike getAdapterOperand, this ignores the opcode and always wraps this object in an
		// InitializingOperand.
		return new InitializingOperand(this);
	}

	/**
	 * @return the service
	 */
	public Service getService() {
		return service;
	}

	/**
	 * @param service
	 *            the service to set
	 */
	public void setService(Service service) {
		this.service = service;
	}

	/**
	 * @return the serviceInputParams
	 */
	public Map<String, Param> getServiceInputParams() {
		// Built once from service.getServiceInput(), so it requires a non-null service. A later
		// param with a duplicate name replaces an earlier one. Later changes to the service are
		// not seen until setServiceInputParams replaces the cache.
		if (serviceInputParams == null) {
			serviceInputParams = new HashMap<String, Param>();
			List<Param> paramsList = service.getServiceInput().getParams();
			for (Param param : paramsList) {
				serviceInputParams.put(param.getName(), param);
			}
		}
		return serviceInputParams;
	}

	/**
	 * @param serviceInputParams
	 *            the serviceInputParams to set
	 */
	public void setServiceInputParams(Map<String, Param> serviceInputParams) {
		this.serviceInputParams = serviceInputParams;
	}

	/**
	 * @return the headerMap
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	/**
	 * @param headerMap
	 *            the headerMap to set
	 */
	public void setHeaderMap(Map<String, String> headerMap) {
		this.headerMap = headerMap;
	}

	/**
	 * @return the additionalProps
	 */
	public Map<String, Object> getAdditionalProps() {
		return additionalProps;
	}

	/**
	 * @param additionalProps
	 *            the additionalProps to set
	 */
	public void setAdditionalProps(Map<String, Object> additionalProps) {
		this.additionalProps = additionalProps;
	}

	/**
	 * @return the relatedEntityMetadata
	 */
	public Map<String, EntityMetadata> getRelatedEntityMetadataMap() {
		// Needs entityMetadata to be set. When there are no relationships the map stays null, so
		// this returns null and the lookup runs again on the next call.
		if (relatedEntityMetadataMap == null) {
			List<RelationshipMetadata> emRelationshipsList = getEntityMetadata()
					.getRelationships();
			if (emRelationshipsList != null && emRelationshipsList.size() > 0) {
				relatedEntityMetadataMap = new HashMap<String, EntityMetadata>();
				for (RelationshipMetadata em : emRelationshipsList) {
					// Keyed by the related entity's name, so two relationships to the same entity
					// collapse into one entry.
					relatedEntityMetadataMap.put(em.getRelatedEntityMetaData()
							.getName(), em.getRelatedEntityMetaData());
				}
			}
		}
		return relatedEntityMetadataMap;
	}

	/**
	 * @param relatedEntityMetadata
	 *            the relatedEntityMetadata to set
	 */
	public void setRelatedEntityMetadataMap(
			Map<String, EntityMetadata> relatedEntityMetadata) {
		this.relatedEntityMetadataMap = relatedEntityMetadata;
	}

}
