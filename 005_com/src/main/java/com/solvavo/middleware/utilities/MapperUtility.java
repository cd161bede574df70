/*
 * Applies a service's configured mapping metadata to transform data on the way in and out. For
 * output, the Result is wrapped as a node under "RESPONSE", run through a Mapper and read back as
 * a new Result. For input, the request is wrapped under "REQUEST" and mapped into an Entity built
 * through the given DataAdapter and entity metadata. Each path runs only when the matching side of
 * the service's mappings carries metadata.
 */
package com.solvavo.middleware.utilities;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.mapper.Mapper;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.mapper.DCRNodeFactory;
import com.solvavo.middleware.mapper.EntityNode;
import com.solvavo.middleware.mapper.EntityNodeCreator;
import com.solvavo.middleware.mapper.MapppingMetadataNode;
import com.solvavo.middleware.mapper.ResultNode;
import com.solvavo.middleware.mapper.ServiceInputNode;
import com.solvavo.middleware.mapper.ServiceInputNodeCreator;
import com.solvavo.middleware.mapper.ServiceOutputNode;
import com.solvavo.middleware.mapper.ServiceOutputNodeCreator;
import com.solvavo.middleware.registry.vo.MappingMetadata;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.Map;

public class MapperUtility {

	public static Result getResultMapping(Service service, Result result) throws Exception {

		if (isMapperInServiceOutPut(service) && result != null) {

			Node resultInput = new ResultNode(result);
			MappingMetadata mappingMetaData = service.getServiceMappings().getServiceMappingsOutput().getMappingMetadata();

			Map<String, NodeElement> map = new HashMap<>();
			// This key must match the one read back from the processed node below.
			map.put("RESPONSE", resultInput);

			ServiceOutputNodeCreator nodeCreator = new ServiceOutputNodeCreator(map);
			Mapper outputmapper = new Mapper(new MapppingMetadataNode(mappingMetaData), nodeCreator);

			Node consolidatedNode = new ServiceOutputNode(map);
			ServiceOutputNode serviceOutputNode = (ServiceOutputNode) outputmapper.process(consolidatedNode);

			ResultNode resultOutput = (ResultNode) serviceOutputNode.getValue("RESPONSE");
			Result finalResult = resultOutput.getResult();

			// Every param of the unmapped result is set on the mapped result, so params pass
			// through even when the mapping does not cover them.
			for (Param param : result.getParamsMap().values()) {
				finalResult.setParam(param);
			}

			return finalResult;
		}

		// Without output mapping metadata, or with a null result, the result is returned
		// unchanged.
		return result;
	}

	public static Entity getMappedEntity(Service service, DataControllerRequest dcr, DataAdapter dataAdapter, EntityMetadata entityMetaData)
			throws Exception {

		if (isMapperInServiceInput(service) && dcr != null) {

			Node dcrNode = DCRNodeFactory.getNode(dcr);

			MappingMetadata mappingMetaData = service.getServiceMappings().getServiceMappingsInput().getMappingMetadata();
			EntityNodeCreator entityNodeCreator = new EntityNodeCreator(dataAdapter, entityMetaData);

			Map<String, NodeElement> map = new HashMap<>();
			map.put("REQUEST", dcrNode);

			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(map, entityNodeCreator);

			Mapper inputMapper = new Mapper(new MapppingMetadataNode(mappingMetaData), serviceInputNodeCreator);
			Node consolidatedNode = new ServiceInputNode(map);

			ServiceInputNode serviceInputNode = (ServiceInputNode) inputMapper.process(consolidatedNode);

			return ((EntityNode) serviceInputNode.getValue("REQUEST")).getEntity();
		}

		// Null means that no input mapping applies or that there is no request.
		return null;
	}

	/**
	 * Both checks expect getServiceMappings() to be non-null; a missing input side or missing
	 * metadata gives false.
	 */
	public static boolean isMapperInServiceInput(Service service) {

		return service.getServiceMappings().getServiceMappingsInput() != null
				&& service.getServiceMappings().getServiceMappingsInput().getMappingMetadata() != null;
	}

	public static boolean isMapperInServiceOutPut(Service service) {

		return service.getServiceMappings().getServiceMappingsOutput() != null
				&& service.getServiceMappings().getServiceMappingsOutput().getMappingMetadata() != null;
	}
}
