/*
 * Adapts one registry OutputObject to the mapper's MappingNode in the same way the metadata root
 * does, but it reports the object's own name and uses its input path as the expression. Output
 * params, nested output objects and variables are exposed as lazy iterables that wrap items only
 * as they are read. Nested objects become further MiddlewareMappingNode instances, so the tree
 * recurses as deep as the registry data goes.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.MappingNode;
import com.wellato.mapper.model.MappingParameter;
import com.wellato.mapper.model.Variable;
import com.solvavo.middleware.registry.vo.OutputObject;
import com.solvavo.middleware.registry.vo.OutputParam;

import java.util.Iterator;

public class MiddlewareMappingNode implements MappingNode {

	private final OutputObject mappingRecord;

	public MiddlewareMappingNode(OutputObject mappingRecord) {
		this.mappingRecord = mappingRecord;
	}

	@Override
	public String getName() {
		return mappingRecord.getName();
	}

	@Override
	public String getExpression() {
		// The registry's input path is what the mapper sees as this node's expression.
		return mappingRecord.getInputpath();
	}

	@Override
	public Iterable<MappingParameter> getMappingParams() {
		return new Iterable<MappingParameter>() {

			@Override
			public Iterator<MappingParameter> iterator() {
				// A new source iterator is taken on every iterator() call, so the params can be
				// walked repeatedly.
				final Iterator<OutputParam> iterator = mappingRecord.getOutputParam().iterator();
				return new Iterator<MappingParameter>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public MappingParameter next() {
						OutputParam param = iterator.next();
						// Null entries in the list stay null instead of being wrapped.
						return param == null ? null : new MiddlewareMappingParam(param);
					}

					@Override
					public void remove() {
						iterator.remove();
					}
				};
			}
		};
	}

	@Override
	public Iterable<MappingNode> getChildNodeMappings() {
		// A missing list of nested objects gives null, not an empty iterable, so callers must
		// check for null.
		if (mappingRecord.getOutputObject() == null) {
			return null;
		}
		// Fetched once when the method runs, so all iterators from the returned iterable share
		// this one position.
		final Iterator<OutputObject> iterator = mappingRecord.getOutputObject().iterator();
		return new Iterable<MappingNode>() {

			@Override
			public Iterator<MappingNode> iterator() {
				return new Iterator<MappingNode>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public MappingNode next() {
						// This local shadows the field, so the wrapped object is the child entry,
						// not this node's own record.
						OutputObject mappingRecord = iterator.next();
						return mappingRecord == null ? null : new MiddlewareMappingNode(mappingRecord);
					}

					@Override
					public void remove() {
						iterator.remove();
					}
				};
			}
		};
	}

	@Override
	public Iterable<Variable> getVariables() {
		// An absent variables block yields null here, as it does for nested objects.
		if (mappingRecord.getVariables() == null) {
			return null;
		}
		final Iterator<com.solvavo.middleware.registry.vo.Variable> iterator = mappingRecord.getVariables()
				.getVariable().iterator();
		return new Iterable<Variable>() {

			@Override
			public Iterator<Variable> iterator() {
				return new Iterator<Variable>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Variable next() {
						return new MiddlewareMappingContext(iterator.next());
					}

					@Override
					public void remove() {
						iterator.remove();
					}
				};
			}
		};
	}

}
