/*
 * Sends a microservice request through the data adapter and turns its map-shaped reply into Result
 * datasets, records and params. preExecuteStep wraps the caller's handler and builds the request
 * entity from the input map. executeStep passes that entity, the metadata and the context to
 * executeMicroservice. processResults converts the object the adapter returns. Recursive helpers
 * map nested maps to records, lists of maps or lists to datasets, and scalar lists to "collection"
 * params. convertEntityToRecord walks entities in the opposite direction.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.temenos.tracer.TemnSpan;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MicroserviceOperand extends AbstractOperand<Object> {

    private static final Logger LOGGER = Logger.getLogger(MicroserviceOperand.class);

    @Override
    protected void preExecuteStep(Result resultInPreExecute, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "preExecuteStep");
        try {
            // Must be set before executeStep, which hands this wrapped handler to the adapter.
            setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
            // prepareEntity keeps an entity already stored on the data, so a second call does not
            // rebuild it.
            getDataAdapterData().setEntity(prepareEntity());
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            DataAdapterData adapterData = getDataAdapterData();
            adapterData
                    .getDataAdapter()
                    .executeMicroservice((EntityMetadata) adapterData.getMetadata(), adapterData.getEntity(),
                            adapterData.getContext(),
                            getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void processResults(Object dataAdapterResult) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "processResults");
        try {
            // A null reply adds nothing to the result.
            if (Objects.nonNull(dataAdapterResult)) {
                final Map<String, Object> dataAdapterResultMap = (Map<String, Object>) dataAdapterResult;
                // Example: {"Records":[{"id":1},{"id":2}]} becomes a dataset named after the
                // entity holding two records. {"Records":[...],"total":2} has two keys, so the
                // whole map becomes one record instead.
                if (dataAdapterResultMap.size() == 1 && dataAdapterResultMap.containsKey("Records")) {
                    addListToResult(getResult(), (List<Object>) dataAdapterResultMap.get("Records"),
                            getDataAdapterData().getEntity().getEntityName());
                } else {
                    Dataset dataset = new Dataset(getDataAdapterData().getEntity().getEntityName());
                    dataset.addRecord(convertMapToRecord(dataAdapterResultMap, ""));
                    getResult().addDataset(dataset);
                }
            }
        } finally {
            Tracer.stopSpan(span);
		}
    }

    /**
     * Adds the list to the result as one "collection" param when it is empty or holds scalars.
     * Otherwise it becomes a dataset named by key.
     */
    private void addListToResult(final Result result, final List<Object> datasetList, final String key) {
        if (isEmptyOrArrayOfPrimitives(datasetList)) {
            result.addParam(convertScalarArrayToParam(datasetList, key));
        } else {
            final Dataset dataset = new Dataset(key);
            // Only list and map elements become records here; scalar elements in a list whose
            // first element is a list or map are dropped.
            datasetList.stream().forEach(element -> {
                if (List.class.isInstance(element)) {
                    final Record record = new Record();
                    record.addDataset(convertListToDataset((List<Object>) element, ""));
                    dataset.addRecord(record);
                } else if (Map.class.isInstance(element)) {
                    dataset.addRecord(convertMapToRecord((Map<String, Object>) element, ""));
                }
            });
            result.addDataset(dataset);
        }
    }

    /**
     * Decides by the first element alone: [1, {"a":2}] counts as primitives, and an empty list
     * returns true.
     */
    private boolean isEmptyOrArrayOfPrimitives(final List<Object> datasetList) {
        final Iterator<Object> datasetListIterator = datasetList.iterator();
        if (datasetListIterator.hasNext()) {
            final Object datasetListElement = datasetListIterator.next();
            return !List.class.isInstance(datasetListElement) && !Map.class.isInstance(datasetListElement);
        }
        return true;
    }

    /**
     * Maps become nested records, lists become collection params or datasets, and anything else
     * becomes a string param; a null value becomes an empty string param.
     */
    private Record convertMapToRecord(final Map<String, Object> recordMap, final String recordKey) {
        final Record record = new Record();
        // Top-level calls pass "" and leave the id unset. A nested map gets its key as id, so
        // {"a":{"b":1}} yields a child record "a" holding param b="1".
        if (StringUtils.isNotEmpty(recordKey)) {
            record.setId(recordKey);
        }

        recordMap.forEach((key, value) -> {
            if (Map.class.isInstance(value)) {
                record.addRecord(convertMapToRecord((Map<String, Object>) value, key));
            } else if (List.class.isInstance(value)) {
                if (isEmptyOrArrayOfPrimitives((List<Object>) value)) {
                    record.addParam(convertScalarArrayToParam(value, key));
                } else {
                    record.addDataset(convertListToDataset((List<Object>) value, key));
                }
            } else {
                record.addParam(new Param(key, Objects.toString(value, "")));
            }
        });
        return record;
    }

    /**
     * Map elements become records and list elements are wrapped in a record with an unnamed param
     * or dataset; scalar elements are skipped.
     */
    private Dataset convertListToDataset(final List<Object> valueList, final String key) {
        final Dataset dataset = new Dataset(key);
        valueList.forEach(value -> {
            if (Map.class.isInstance(value)) {
                dataset.addRecord(convertMapToRecord((Map<String, Object>) value, ""));
            } else if (List.class.isInstance(value)) {
                final Record record = new Record();
                if (isEmptyOrArrayOfPrimitives((List<Object>) value)) {
                    record.addParam(convertScalarArrayToParam(value, ""));
                } else {
                    record.addDataset(convertListToDataset((List<Object>) value, ""));
                }
                dataset.addRecord(record);
            }
        });
        return dataset;
    }

    private Param convertScalarArrayToParam(final Object value, final String key) {
        // The value string stays empty; the raw list is kept as the object value under type
        // "collection".
        final Param param = new Param(key, "", "collection");
        param.setObjectValue(value);
        return param;
    }

    /**
     * Builds the entity only when none exists, skipping any "cacheid" key regardless of case.
     * Dataset inputs become related entities and Record inputs become converted field values.
     * Every other value is set as is.
     */
    @Override
    protected Entity prepareEntity() throws DataAdapterException {
        final DataAdapterData dataAdapterData = getDataAdapterData();
        Entity entity = dataAdapterData.getEntity();

        if (Objects.isNull(entity)) {
            entity = dataAdapterData.getDataAdapter().createEntity((EntityMetadata) dataAdapterData.getMetadata());
            final Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
            // If createEntity returns null or there is no input map, the entity is returned
            // without fields set.
            if (ObjectUtils.allNotNull(entity, inputObjectMap)) {
                final Set<String> fieldKeySet = inputObjectMap.keySet();
                for (String fieldKey : fieldKeySet) {
                    if (!"cacheid".equalsIgnoreCase(fieldKey)) {
                        Object fieldValue = inputObjectMap.get(fieldKey);
                        if (Dataset.class.isInstance(fieldValue)) {
                            entity.setRelatedEntities(fieldKey,
                                    convertDatasettoEntityList((Dataset) inputObjectMap.get(fieldKey)));

                        } else if (Record.class.isInstance(fieldValue)) {
                            entity.setFieldValue(fieldKey, convertRecordToEntity((Record) fieldValue));
                        } else {
                            entity.setFieldValue(fieldKey, fieldValue);
                        }
                    }
                }
            }
        }
        return entity;
    }

    @Override
    protected Record convertEntityToRecord(Entity entity) {
        LOGGER.D().debugLog(Logger.T, "Converting the Entity to Record.");
        Record record = new Record();
        record.setId(entity.getEntityName());

        entity.getFieldNames().forEach(field -> {
            final Object valueObject = entity.getFieldValue(field);
            if (Entity.class.isInstance(valueObject)) {
                record.addRecord(convertEntityToRecord((Entity) valueObject));
            } else {
                record.addParam(setParamValue(entity, field));
            }
        });

        final Map<String, EntityList> relatedEntityMap = entity.getRelatedEntityMap();
        if (Objects.nonNull(relatedEntityMap)) {
            relatedEntityMap.forEach((key, value) -> {
                record.addDataset(convertEntityListToDataset(value, key));
            });
        }
        return record;
    }

    @Override
    protected String getOperandName() {
        return "microservice";
    }

    @Override
    protected int getOpstatusCode() {
        return 0;
    }

}
