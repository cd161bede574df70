/*
 * Factory for output-side nodes. A blank name gives a ResultNode root, any other name gives a
 * RecordNode, lists become DatasetNode and primitives become ObjectNodePrimitive.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import org.apache.commons.lang.StringUtils;

public class ResultNodeCreator extends AbstractNodeCreator {

	@Override
	public Node createNode(String node) {
		// isBlank treats null, the empty string and whitespace alike, so a space yields a
		// ResultNode while ORDER yields a RecordNode with ID ORDER.
		if (StringUtils.isBlank(node)) {
			return new ResultNode();
		} else {
			return new RecordNode(node);
		}
	}

	@Override
	public NodeList createNodeList(String nodeName) {
		return new DatasetNode(nodeName);
	}

	@Override
	public NodePrimitive createNodePrimitive(Object valueObject) {
		return new ObjectNodePrimitive(valueObject);
	}

}
