/*
 * Adapts a MappingMetadata registry object to the mapper library's MappingNode interface so it can
 * act as the root of a mapping tree. The root has an empty name and expression. Its output params,
 * output objects and variables are exposed as lazy iterables that wrap each registry item only
 * when it is read, as MiddlewareMappingParam, MiddlewareMappingNode or MiddlewareMappingContext.
 * Child nodes recurse through MiddlewareMappingNode, which has the same shape. Calling remove() on
 * any of these iterators is passed to the registry collection's own iterator.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.MappingNode;
import com.wellato.mapper.model.MappingParameter;
import com.wellato.mapper.model.Variable;
import com.solvavo.middleware.registry.vo.MappingMetadata;
import com.solvavo.middleware.registry.vo.OutputObject;
import com.solvavo.middleware.registry.vo.OutputParam;

import java.util.Iterator;

public class MapppingMetadataNode implements MappingNode {

	/**
	 * Held by reference and read on every call, so the iterables below reflect the metadata's
	 * current lists.
	 */
	private final MappingMetadata mappingMetadata;

	public MapppingMetadataNode(MappingMetadata mappingMetadata) {
		this.mappingMetadata = mappingMetadata;
	}

	@Override
	public String getName() {
		// The root has no name or expression of its own, so it reports empty strings rather than
		// null.
		return "";
	}

	@Override
	public String getExpression() {
		return "";
	}

	@Override
	public Iterable<MappingParameter> getMappingParams() {
		// Each iterator() call fetches a new iterator over getOutputParam(), so this iterable can
		// be walked more than once.
		return new Iterable<MappingParameter>() {

			@Override
			public Iterator<MappingParameter> iterator() {
				final Iterator<OutputParam> iterator = mappingMetadata.getOutputParam().iterator();
				return new Iterator<MappingParameter>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public MappingParameter next() {
						OutputParam param = iterator.next();
						// A null entry in the registry list comes back as null and is not wrapped.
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
		// With no output objects this returns null rather than an empty iterable, so callers must
		// check for null before iterating.
		if (mappingMetadata.getOutputObject() == null) {
			return null;
		}
		// The source iterator is fetched once, here, so every iterator handed out by the returned
		// iterable shares its position.
		final Iterator<OutputObject> iterator = mappingMetadata.getOutputObject().iterator();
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
						OutputObject outputObject = iterator.next();
						return outputObject == null ? null : new MiddlewareMappingNode(outputObject);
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
		// Like the child nodes, an absent variables block yields null rather than an empty
		// iterable.
		if (mappingMetadata.getVariables() == null) {
			return null;
		}
		final Iterator<com.solvavo.middleware.registry.vo.Variable> iterator = mappingMetadata.getVariables()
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
						// Each registry Variable is wrapped as it is read, so the mapper sees
						// name, evaluation type, value and input path through
						// MiddlewareMappingContext.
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
