/*
 * Runs a service's configured data mappers over its requests and results. On the request side, the
 * request and its context (identity, query params, criteria, headers, session attributes) are
 * collected into a keyed node map. That map is processed by a MapperEngine built from the
 * service's input mapper and functions, and the node creator the caller supplies decides whether
 * the "request_out" node becomes an entity, an input map or ServiceData. On the response side, the
 * result plus request context passes through the output mapper and yields a new Result that keeps
 * the original's status params. An optional notifier receives events holding each mapper's input
 * and output nodes.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.JsonElement;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.adapter.event.EventDetail;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.mapper.MapperEngine;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.registry.vo.Function;
import com.wellato.mapper.registry.vo.Functions;
import com.wellato.mapper.registry.vo.Mapper;
import com.wellato.mapper.util.JsonMapperUtility;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOperandCode;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.mapper.EntityNode;
import com.solvavo.middleware.mapper.EntityNodeCreator;
import com.solvavo.middleware.mapper.MapNode;
import com.solvavo.middleware.mapper.ResultNodeCreator;
import com.solvavo.middleware.mapper.ServiceDataInputNodeCreator;
import com.solvavo.middleware.mapper.ServiceDataNode;
import com.solvavo.middleware.mapper.ServiceInputNode;
import com.solvavo.middleware.mapper.ServiceInputNodeCreator;
import com.solvavo.middleware.mapper.ServiceOutputNode;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.Map;

public final class MapperUtility {

		private static final Logger LOGGER = Logger.getLogger(MapperUtility.class);
		
		private MapperUtility() {
		}

		/**
		 * True only when the "opcode" entry matches one of the four binary operand codes; a null
		 * config gives false. The entry is cast to String, so a non-string opcode throws
		 * ClassCastException.
		 */
		public static boolean isBinaryOperand(Map<String,Object> config) {
			boolean isBinary = false;
			if (config != null) {
				String opCode = (String) config.get("opcode");
				isBinary = DataAdapterOperandCode.queryBinary.nameEquals(opCode)
						|| DataAdapterOperandCode.createBinary.nameEquals(opCode)
						|| DataAdapterOperandCode.updateBinary.nameEquals(opCode)
						|| DataAdapterOperandCode.deleteBinary.nameEquals(opCode);
			}
			return isBinary;
		}

		/**
		 * Returns the given result unchanged when the service has no output mapper or result is
		 * null. Otherwise it returns a new Result and empties the given one of datasets, params
		 * and records, so callers must use only the returned object.
		 */
		public static Result applyMapperOnResult(DataControllerRequest dcr, Service service, Result result,
				DataAdapterEventNotifier notifier) throws MapperException {

			LOGGER.D().debugLog(Logger.T, "Inside applyMapperOnResult method for service {}", service.getId());

			if (MapperUtility.isMapperInServiceOutput(service) && result != null) {

				String eventObserverID = MiddlewareUtils.getEventObserverID(dcr);
				Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsOutput().getMapper();

				// Unlike getRequestMap, this map holds the result node but no request node, and
				// criteria come only from the request, with no OData-filter fallback.
				Map<String, NodeElement> map = new HashMap<>();
				MapperNodeUtils.addResultNode(result, map);
				MapperNodeUtils.addIdentityNode(dcr, map);
				CriteriaUtils.addCriteriaFromRequest(dcr, map);
				MapperNodeUtils.addQueryParams(dcr, map);
				MapperNodeUtils.addRequestHeaders(dcr, map);
				MapperNodeUtils.addSessionAttributes(dcr, map);
				
				AbstractNodeCreator nodeCreator = MapperNodeUtils.getResultNodeCreator(dcr);
				
				MapperEngine outputmapper = new MapperEngine(mappingMetaData, nodeCreator,
						TenantUtilities.getJavaScriptEngineFromRequest(dcr));
				
				addFunctions(outputmapper, service);
				
				Node consolidatedNode = new ServiceOutputNode(map);
				// Because the timer is a try-with-resources resource, it closes after the return
				// or throw, so its measurement covers both notifications and the mapping.
				try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(dcr, FabricTimerCategory.RESPONSE_MAPPER, "respmapdur")) {
                    createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperInput, consolidatedNode,
                            eventObserverID);
                    ServiceOutputNode serviceOutputNode = (ServiceOutputNode) outputmapper.process(consolidatedNode);
                    Result finalResult = MapperNodeUtils.getResult(serviceOutputNode);
                    createAndNotifyEvent(notifier, DataAdapterEventType.ResponseMapperOutput, serviceOutputNode,
                            eventObserverID);
                    // The status params must be copied before clearResult wipes the source's
                    // params; swapping these calls would leave finalResult without them.
                    copyMWConstants(result, finalResult);
                    clearResult(result);
					return finalResult;
                 } catch (MapperRuntimeException e) {
                     throw new MapperException("Exception while applying mapper on request", e);
				 }
			}

			return result;
		}

		/**
		 * Builds the JSON lazily. The node is captured by reference and serialised only when
		 * toJson is called, so the output shows the node's state at that moment rather than at
		 * event creation.
		 */
		public static EventDetail createNodeEventDetail(final NodeElement nodeElement) {
			return new EventDetail() {
				private static final long serialVersionUID = 1L;

				@Override
				public JsonElement toJson() {
					return JsonMapperUtility.nodeElementToJsonElement(nodeElement);
				}
			};
		}

		/**
		 * Requires service.getServiceMappings() to be non-null; both the input mappings and their
		 * mapper must be present.
		 */
		public static boolean isMapperInServiceInput(Service service) {
			return service.getServiceMappings().getServiceMappingsInput() != null
					&& service.getServiceMappings().getServiceMappingsInput().getMapper() != null;
		}

		/**
		 * Returns null when there is no input mapper, when dcr is null, or when the mapping yields
		 * no "request_out" node. Otherwise EntityNodeCreator makes that node an EntityNode, which
		 * the cast relies on.
		 */
		public static Entity prepareEntity(Service service, DataControllerRequest dcr, DataAdapter dataAdapter, EntityMetadata entityMetaData,
				DataAdapterEventNotifier notifier) throws MapperException {

			if (MapperUtility.isMapperInServiceInput(service) && dcr != null) {
				NodeElement nodeElement = prepareRequestNode(service, dcr, notifier, new EntityNodeCreator(dataAdapter, entityMetaData));
				return nodeElement != null ? ((EntityNode) nodeElement).getEntity() : null;
			}
			return null;
		}

		/**
		 * Same flow as prepareEntity, but ResultNodeCreator makes the mapped node a MapNode, whose
		 * input map is returned.
		 */
		public static Map<String, Object> prepareInputMap(Service service, DataControllerRequest dcr,
				DataAdapterEventNotifier notifier) throws MapperException {

			if (MapperUtility.isMapperInServiceInput(service) && dcr != null) {
				NodeElement nodeElement = prepareRequestNode(service, dcr, notifier, new ResultNodeCreator());
				return nodeElement != null ? ((MapNode) nodeElement).getInputMap() : null;
			}
			return null;
		}

		/**
		 * Same flow again, with ServiceDataInputNodeCreator producing a ServiceDataNode whose
		 * service object is returned.
		 */
		public static ServiceData prepareServiceData(Service service, DataControllerRequest dcr,
				DataAdapterEventNotifier notifier) throws MapperException {
			if (isMapperInServiceInput(service) && dcr != null) {
				NodeElement nodeElement = prepareRequestNode(service, dcr, notifier, new ServiceDataInputNodeCreator());
				return nodeElement != null ? ((ServiceDataNode) nodeElement).getServiceObject() : null;
			}
			return null;
		}

		/**
		 * Registers each function from the service metadata with the engine under its own name;
		 * nothing is added when the metadata has no functions.
		 */
		private static void addFunctions(MapperEngine mapper, Service service) {

			Functions functions = ServiceUtils.getServiceMetadata(service).getFunctions();
			if (mapper!=null && functions != null) {
				for (Function function: functions.getFunction()) {
					mapper.addMappingFunction(function.getName(), function);
				}
			}
		}

		private static void clearResult(Result result) {
			result.clearDatasets();
			result.clearParams();
			result.clearRecords();
		}

		/**
		 * Carries over only these six status params, and names absent from source are skipped.
		 * Example: a source holding opstatus and httpStatusCode but no errmsg adds just those two
		 * to target.
		 */
		private static void copyMWConstants(Result source, Result target) {
			if (source != null && target != null) {
				String[] constants = { "opstatus", "httpStatusCode", "results", "errmsg", "updatedRecords",
						"deletedRecords" };
				for (String constant : constants) {
					Param param = source.getParamByName(constant);
					if (param != null)
						target.addParam(param);
				}
			}
		}

		private static void createAndNotifyEvent(DataAdapterEventNotifier notifier, DataAdapterEventType eventType,
				NodeElement nodeElement, String servID) {

			// A null notifier makes event reporting a no-op; otherwise one event tagged with
			// servID is sent, with the node under the "Node" detail key.
			if (notifier != null) {
				DataAdapterEvent event = new DataAdapterEvent(eventType, servID);
				event.addEventDetails("Node", createNodeEventDetail(nodeElement));
				notifier.notify(event);
			}
		}

		private static Map<String, NodeElement> getRequestMap(DataControllerRequest dcr) {
			Map<String, NodeElement> map = new HashMap<>();
			MapperNodeUtils.addDcr(dcr, map);
			MapperNodeUtils.addIdentityNode(dcr, map);
			MapperNodeUtils.addQueryParams(dcr, map);
			// Request criteria take precedence. Only when addCriteriaFromRequest returns false is
			// a criteria node derived from an OData filter, and that call sees only the map, so it
			// must stay after the entries added above it.
			if (!CriteriaUtils.addCriteriaFromRequest(dcr, map)) {
				CriteriaUtils.setCriteriaNodeFromODataFilter(map);
			}
			MapperNodeUtils.addRequestHeaders(dcr, map);
			MapperNodeUtils.addSessionAttributes(dcr, map);
			return map;
		}

		private static boolean isMapperInServiceOutput(Service service) {
			return service.getServiceMappings().getServiceMappingsOutput() != null
					&& service.getServiceMappings().getServiceMappingsOutput().getMapper() != null;
		}

		private static NodeElement prepareRequestNode(Service service, DataControllerRequest dcr,
				DataAdapterEventNotifier notifier, AbstractNodeCreator inputNodeCreator)
				throws MapperException {
			// The same requestMap feeds both ServiceInputNodeCreator and the ServiceInputNode
			// given to the mapper, while the caller's creator shapes the mapped request node.
			Map<String, NodeElement> requestMap = getRequestMap(dcr);
			ServiceInputNodeCreator serviceInputNodeCreator = new ServiceInputNodeCreator(requestMap,
					inputNodeCreator);
			JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(dcr);
			Mapper mappingMetaData = service.getServiceMappings().getServiceMappingsInput().getMapper();
			MapperEngine inputMapper = new MapperEngine(mappingMetaData, serviceInputNodeCreator,
					jsEngineWrapper);
			addFunctions(inputMapper, service);

			Node consolidatedNode = new ServiceInputNode(requestMap);
			return processMapperOnRequestNode(notifier, inputMapper, consolidatedNode,
					MiddlewareUtils.getEventObserverID(dcr));
		}

		private static NodeElement processMapperOnRequestNode(DataAdapterEventNotifier notifier,
				MapperEngine inputMapper, Node consolidatedNode, String observerId) throws MapperException {
			try {
				createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperInput, consolidatedNode,
						observerId);
				ServiceInputNode serviceInputNode = (ServiceInputNode) inputMapper.process(consolidatedNode);
				createAndNotifyEvent(notifier, DataAdapterEventType.RequestMapperOutput, serviceInputNode,
						observerId);
				// The mapped request is read back from the "request_out" entry of the output node.
				return serviceInputNode.getValue("request_out");
			} catch (MapperRuntimeException e) {
				throw new MapperException("Exception while applying mapper on result", e);
			}
		}
		
	}
