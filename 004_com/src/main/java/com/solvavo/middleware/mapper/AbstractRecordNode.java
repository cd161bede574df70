/*
 * Adapts a record to the mapper's node model so that a mapper can read and write it by key.
 * getValue looks a key up as a param, then as a child record id, then as a dataset id, and wraps
 * the first hit in the matching node type. setValue works the other way: primitives and scalar
 * lists become params, while record and dataset nodes are attached as children. getKeys collects
 * the names a mapper may address, and remove does nothing.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.AbstractNodeElement;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodeScalarList;
import com.solvavo.middleware.dataobject.AbstractRecord;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

abstract class AbstractRecordNode<T extends AbstractRecord> extends AbstractNode {

	private final T record;

	AbstractRecordNode(T record) {
		this.record = record;
	}

	public T getRecord() {
		return record;
	}

	@Override
	public NodeElement getValue(String nodeName) {

		Object nodeValue = null;
		// The order decides clashes: a key that names both a param and a child record or dataset
		// always resolves to the param.
		if (Objects.nonNull(nodeValue = record.getParamByName(nodeName))) {
			return createNodeElementFromParam((Param) nodeValue);
		}
		if ((nodeValue = record.getRecordById(nodeName)) != null) {
			return new RecordNode((Record) nodeValue);
		}
		if ((nodeValue = record.getDatasetById(nodeName)) != null) {
			return new DatasetNode((Dataset) nodeValue);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private AbstractNodeElement createNodeElementFromParam(Param nodeValue) {

		// A param becomes a list only when its type is "collection" and its object value really is
		// a Collection; anything else is wrapped whole as one primitive.
		if (nodeValue.getType().equals("collection") && Collection.class.isInstance(nodeValue.getObjectValue())) {
			Collection<Object> nodeCollectionValue = (Collection<Object>) nodeValue.getObjectValue();
			if (!CollectionUtils.isNotEmpty(nodeCollectionValue)) {
				return new ObjectNodeScalarList();
			}
			// Only the first element is inspected: for [1, 2] it is not a List or Map, so two
			// primitives are built, but [[1], [2]] falls through and the whole collection is
			// wrapped as a single primitive.
			Object collectionElement = nodeCollectionValue.iterator().next();
			if (!(List.class.isInstance(collectionElement) || Map.class.isInstance(collectionElement))) {
				List<NodeElement> primitiveElementList = new ArrayList<>();
				nodeCollectionValue
						.forEach(primitiveElement -> primitiveElementList.add(new ObjectNodePrimitive(primitiveElement)));
				return new ObjectNodeScalarList(primitiveElementList);
			}
		}
		return new ObjectNodePrimitive(nodeValue.getObjectValue());
	}

	@Override
	public void setValue(String key, NodeElement nodeElement) {

		if (nodeElement instanceof NodePrimitive) {
			Object object = ((NodePrimitive) nodeElement).getValue();
			Param param = record.getParamByName(key);
			// An existing param of the same name is reused rather than duplicated, so its other
			// settings survive the overwrite.
			if (param == null) {
				param = new Param();
				param.setName(key);
				record.addParam(param);
			}
			param.setObjectValue(object);
			// A null value clears only the object value and leaves the previous string value and
			// type in place; for 5 the param gets value "5" and type "int".
			if (object != null) {
				param.setValue(String.valueOf(object));
				param.setType(getType(object));
			}
		} else if (nodeElement instanceof RecordNode) {
			RecordNode recordNode = (RecordNode) nodeElement;
			// The key is ignored here; the child record is added under its own id.
			record.addRecord(recordNode.getRecord());
		} else if (nodeElement instanceof DatasetNode) {
			DatasetNode datasetNode = (DatasetNode) nodeElement;
			record.addDataset(datasetNode.getDataset());
		} else if (nodeElement.isNodeScalarList()) {
			List<Object> scalarList = new ArrayList<>();
			nodeElement.getAsNodeList().getNodeElements().forEach(element -> scalarList.add(element.getAsNodePrimitive().getValue()));
			// The string value is empty and the type is "collection", the same shape
			// createNodeElementFromParam turns back into a scalar list.
			Param param = new Param(key, "", "collection");
			param.setObjectValue(scalarList);
			record.addParam(param);
		}
	}

	@Override
	public void remove(String key) {
		// Do Nothing
	}

	/**
	 * Besides this record's own record ids and param names, it adds each dataset's id and the
	 * param names of every record inside those datasets.
	 */
	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();
		for (Dataset dataset : record.getAllDatasets()) {
			keys.add(dataset.getId());
			for (Record rec : dataset.getAllRecords()) {
				keys.addAll(rec.getNameOfAllParams());
			}
		}
		keys.addAll(record.getIdOfAllRecords());
		keys.addAll(record.getNameOfAllParams());
		return keys;
	}

	/**
	 * Integer and Double are tested before Number, so a Long maps to "number", a Boolean to
	 * "boolean", and a String to an empty type.
	 */
	private static String getType(Object object) {
		if (object instanceof Integer)
			return "int";

		if (object instanceof Double)
			return "double";

		if (object instanceof Number) {
			return "number";
		}

		if (object instanceof Boolean) {
			return "boolean";
		}

		return "";
	}
}
