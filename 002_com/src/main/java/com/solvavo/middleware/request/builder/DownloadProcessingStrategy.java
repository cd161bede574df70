/*
 * Serves download (get) requests, either for one named object or, at object-services level, for a
 * chain of objects fetched one after another. process picks the path. On the chained path, a
 * starting object is chosen and a GetContext is built holding batch size, offline mode, delta
 * context and the responses collected so far. executeDownload then calls the backend
 * asynchronously, and after each reply processResults decides whether to point the context at the
 * next object and call again. The context and RequestData are changed across these async steps, so
 * each step relies on the state left by the one before.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.common.util.DownloadResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ObjectServicesGetResponseFormatter;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.GetContext;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DownloadProcessingStrategy implements RequestProcessingStrategy {


  private static final Logger LOGGER = Logger.getLogger(DownloadProcessingStrategy.class);

  @Override
  public void process(InputPayloadMetadata inputPayloadMetadata,
      AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler) {

    LOGGER.debug(" Inside process()");
    RequestData requestData = inputPayloadMetadata.getRequestData();
    HttpServletRequest request = inputPayloadMetadata.getHttpServletRequest();
    HttpServletResponse response = inputPayloadMetadata.getHttpServletResponse();

    try {
      // Gives later steps a map of their own to pass to delta-context processing and the backend
      // call; the chained path copies it again for every object.
      Map<String, String[]> originalURLParams = new HashMap<String, String[]>();
      if (request.getParameterMap() != null) {
        originalURLParams.putAll(request.getParameterMap());
      }

      ApplicationMetadata appMetadata = requestData.getAppMetadata();
      // read the delta context from the request
      ResponseDeltaContextDTO deltaContextObj =
          new DeltaContextUtil().getDeltaContextObjectFromRequest(requestData);

      // Requests naming one object go to the single-object path, which resolves that object's get
      // service first; otherwise the object-services path downloads across objects.
      if (!requestData.isRequestAtObjectServiceLevel()) {
        ObjectMetadata objMetadata = appMetadata.getObjectMetadata(requestData.getObjectId());

        // Throws AppRegistryException when no get service is mapped for the object; the catch
        // below reports it through onError.
        String serviceid =
            getServiceID(appMetadata, requestData.getObjectId(), OperationEnum.get.name());
        requestData.setServiceId(serviceid);

        // Delta context is optional: without one the backend call uses the request parameters
        // only.
        if (deltaContextObj != null) {
          new DeltaContextUtil().processDeltaContext(requestData, deltaContextObj, objMetadata,
              originalURLParams);
        }



        processGetAtObjectLevel(request, response, requestData, deltaContextObj, objMetadata,
            originalURLParams, appServicesAsyncHandler);
      } else {
        processGetAtObjectServicesLevel(request, response, requestData, appServicesAsyncHandler,
            originalURLParams, appMetadata, deltaContextObj);

      }
    } catch (Exception ex) {
      // Any failure in lookup or setup ends the request through onError.
      LOGGER.error("Exception while processing the get Request", ex);
      appServicesAsyncHandler.onError(request, response, ex);
    }



  }

  /**
   * Starts a multi-object download. $batchsize defaults to -1, meaning no limit, and offline
   * defaults to false. A non-numeric $batchsize makes parseInt throw, which the catch turns into
   * onError.
   */
  public void processGetAtObjectServicesLevel(HttpServletRequest request,
      HttpServletResponse response, RequestData requestData,
      AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler,
      Map<String, String[]> originalURLParams, ApplicationMetadata appMetadata,
      ResponseDeltaContextDTO deltaContextObj) {
    LOGGER.debug(" Inside processGetAtObjectServicesLevel()");
    try {
      int batchSize = -1;
      if (requestData.getQueryParamMap().get("$batchsize") != null) {
        batchSize = Integer
            .parseInt(requestData.getQueryParamMap().get("$batchsize").toString());
      }

      boolean offline = false;
      if (requestData.getQueryParamMap().get("offline") != null) {
        offline = Boolean
            .parseBoolean(requestData.getQueryParamMap().get("offline").toString());
      }

      // Picks where the chain begins: the stored resume object if it matches the offline mode,
      // else the first matching object.
      String currentObjectId = getObjectToBeDownloaded(appMetadata, deltaContextObj, offline);

      // A null id means no object has the requested offline mode, so the request fails with 14050.
      if (currentObjectId != null) {


        final GetContext context =
            new GetContext(request, response, originalURLParams, deltaContextObj, appMetadata);

        context.setObjectID(currentObjectId);
        context.setBatchSize(batchSize);
        context.setDownloadOffline(offline);

        // objectID and the service id are set here for the first call; processNextGetCall and
        // executeDownload update them for each later object.
        requestData.putCustomParam("objectID", currentObjectId);
        String serviceid = getServiceID(appMetadata, currentObjectId, OperationEnum.get.name());
        requestData.setServiceId(serviceid);
        // Handler for the whole chain. Both outcomes reach the caller through onSuccess; onError
        // only sets isError on the formatted body, so responses already collected for earlier
        // objects are still returned.
        executeDownload(context, requestData, new AppServicesAsyncHandler<Object>() {

          @Override
          public void onSuccess(HttpServletRequest request, HttpServletResponse response,
              Object result) {
            JsonObject finalResponse =
                DownloadProcessingStrategy.this.getResponse(requestData, context, false, result);
            ObjectServiceResponseData objectServiceResponseData =
                prepareJsonResponseData(finalResponse);
            appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData);
          }


          private ObjectServiceResponseData prepareJsonResponseData(JsonObject finalResponse) {
            ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
            objectServiceResponseData.setResponseStream(finalResponse);
            return objectServiceResponseData;
          }

          @Override
          public void onError(HttpServletRequest request, HttpServletResponse response,
              Exception exception) {
            JsonObject finalResponse =
                DownloadProcessingStrategy.this.getResponse(requestData, context, true, null);
            ObjectServiceResponseData objectServiceResponseData =
                prepareJsonResponseData(finalResponse);
            appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData);
          }
        });
      } else {
        String errorMessage = ObjectServicesException.getErrorMessage("14050");
        String errorCode = "14050";
        appServicesAsyncHandler.onError(request, response,
            new ObjectServicesException(errorCode, errorMessage));
      }
    } catch (Exception ex) {
      LOGGER.error("Exception while processing the get Request at ObjectServicesLevel", ex);
      appServicesAsyncHandler.onError(request, response, ex);
    }
  }


  /**
   * Downloads the object the context currently holds. Through processResults it then either
   * recurses for the next object or finishes. Each recursion reuses the same context and
   * requestData, which processNextGetCall has already pointed at the next object and its service.
   */
  public void executeDownload(GetContext context, RequestData requestData,
      AppServicesAsyncHandler<Object> appServicesAsyncHandler) {

    LOGGER.debug(" Inside executeDownload()");
    try {
      ObjectMetadata objMetadata =
          context.getAppMetadata().getObjectMetadata(context.getObjectID());

      // Starts each object from a fresh copy of the client's parameters, so delta or batch values
      // written for a previous object do not carry over.
      Map<String, String[]> urlParams = new HashMap<String, String[]>();
      urlParams.putAll(context.getOriginalURLParams());
      ResponseDeltaContextDTO deltaCntxtObj = null;
      // Marks the shared delta context with the object being fetched before turning it into
      // parameters for this call.
      if (context.getDeltaContextObj() != null) {
        deltaCntxtObj = context.getDeltaContextObj();
        deltaCntxtObj.setCurobj(context.getObjectID());
        new DeltaContextUtil().processDeltaContext(requestData, deltaCntxtObj, objMetadata,
            urlParams);
      }

      // Replaces the client's $batchsize with the context's value, which after the first object is
      // the space left in the batch; a value of -1 or 0 leaves the client's parameter as sent.
      if (context.getBatchSize() > 0) {
        urlParams.put("$batchsize",
            new String[] {String.valueOf(context.getBatchSize())});
      }

      requestData.putCustomParam("objectID", context.getObjectID());
      DataFoundationWSHelper.executeDownload(context.getHttpServletRequest(), requestData,
          context.getHttpServletResponse(), objMetadata, urlParams,
          new AppServicesAsyncHandler<Object>() {

            @Override
            public void onSuccess(HttpServletRequest request, HttpServletResponse response,
                Object result) {
              try {
                boolean callnextObj = DownloadProcessingStrategy.this.processResults(requestData,
                    result, context, this);

                // true means processResults has already moved the context to the next object;
                // false means the chain stopped and the context holds everything collected.
                if (callnextObj) {
                  executeDownload(context, requestData, appServicesAsyncHandler);
                } else {
                  appServicesAsyncHandler.onSuccess(request, response, context);
                }

              } catch (Exception ex) {
                LOGGER.error(
                    "Exception while processing the response at objectservices level", ex);
                appServicesAsyncHandler.onError(request, response, ex);
              }
            }

            @Override
            public void onError(HttpServletRequest request, HttpServletResponse response,
                Exception exception) {
              try {
                // A backend failure for one object is stored under that object, with the resume
                // point set to it. It is reported as success so the data for earlier objects is
                // kept.
                LOGGER.error("Exception while invoking the service", exception);
                DownloadProcessingStrategy.this.processExceptionOnResultOrNextObjectCall(context,
                    context.getObjectID(), exception, true);
                appServicesAsyncHandler.onSuccess(request, response, context);
              } catch (Exception ex) {
                LOGGER.error("Exception while processing the error response", ex);
                appServicesAsyncHandler.onError(request, response, ex);
              }
            }
          });
    } catch (Exception ex) {
      // A setup failure, such as a metadata lookup throwing, records the error without moving the
      // resume point. The object-services handler's onError still turns this into a formatted
      // response with isError set.
      LOGGER.error("Exception while preparing the service", ex);
      processExceptionOnResultOrNextObjectCall(context, context.getObjectID(), ex, false);
      appServicesAsyncHandler.onError(context.getHttpServletRequest(),
          context.getHttpServletResponse(), ex);
    }
  }



  /**
   * Builds the final JSON from the responses and delta context held in the context; isError tells
   * the formatter the chain ended in failure, and result is then null.
   */
  private JsonObject getResponse(RequestData requestData, GetContext context, boolean isError,
      Object result) {

    LOGGER.debug(" Inside getResponse()");
    ObjectServicesGetResponseFormatter responseFormatter =
        new ObjectServicesGetResponseFormatter();
    JsonObject responsejson = responseFormatter.prepareJsonResponse(result, requestData,
        context.getResponseObj(), context.getDeltaContextObj(), isError);
    return responsejson;
  }

  /**
   * Resumes at the delta context's current object when its offline flag equals the requested mode.
   * Otherwise returns the id of the first object, in getObjectNames order, whose flag matches.
   * Example: A online, B offline, C online, offline=true and no stored object gives B. Returns
   * null when nothing matches.
   */
  private String getObjectToBeDownloaded(ApplicationMetadata appMetadata,
      ResponseDeltaContextDTO deltaContextObj, boolean offline) {
    LOGGER.debug(" Inside getObjectToBeDownloaded()");
    String currentObjectId = null;
    if (deltaContextObj != null && !StringUtils.isBlank(deltaContextObj.getCurobj())
        && deltaContextObj.getCurobj() != null) {

      String deltobj = deltaContextObj.getCurobj();
      if (appMetadata.getObjectMetadata(deltobj).isOffline() == offline) {
        currentObjectId = deltobj;
      }
    }
    if (currentObjectId == null) {

      for (String objectName : appMetadata.getObjectNames()) {
        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectName);

        if (objectMetadata.isOffline() == offline) {

          currentObjectId = objectMetadata.getId();
          break;
        }
      }

    }
    return currentObjectId;
  }

  /**
   * Single-object download: one backend call whose result DownloadResponseFormatter reshapes
   * against the object's metadata before it is wrapped for the caller. Backend errors pass through
   * unchanged.
   */
  public void processGetAtObjectLevel(HttpServletRequest request, HttpServletResponse response,
      RequestData requestData, ResponseDeltaContextDTO deltaContextObj,
      ObjectMetadata objectMetadata, Map<String, String[]> urlParams,
      AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler) {

    LOGGER.debug(" Inside processGetAtObjectLevel()");
    DataFoundationWSHelper.executeDownload(request, requestData, response, objectMetadata,
        urlParams, new AppServicesAsyncHandler<Object>() {

          @Override
          public void onSuccess(HttpServletRequest request, HttpServletResponse response,
              Object result) {
            try {
              result = DownloadResponseFormatter.processJsonResponse(result, requestData,
                  objectMetadata);
              ObjectServiceResponseData objectServiceResponseData =
                  new ObjectServiceResponseData();
              objectServiceResponseData.setResponseStream(result);
              appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData);

            } catch (Exception e) {
              // A formatting failure is reported as an error instead of returning the raw result.
              LOGGER.error("Exception occured while parsing response ", e);
              appServicesAsyncHandler.onError(request, response, e);
            }
          }

          @Override
          public void onError(HttpServletRequest request, HttpServletResponse response,
              Exception exception) {

            appServicesAsyncHandler.onError(request, response, exception);
          }

        });

  }

  /**
   * Records one backend reply in the context and decides whether the chain goes on. It returns
   * true only when processNextGetCall has moved the context to another object. A null result
   * records nothing and stops. A non-null result is cast to String and parsed as a JSON object.
   */
  public boolean processResults(RequestData requestData, Object result, GetContext context,
      AppServicesAsyncHandler<Object> appServicesAsyncHandler) throws AppRegistryException {
    LOGGER.debug(" Inside processResults()");
    JsonObject middlewareResponse;
    boolean callNextObject = false;
    if (result != null) {

      middlewareResponse = (JsonObject) new JsonParser().parse((String) result);
      boolean hasMoreRecords = false;
      String currentObjectId = context.getObjectID();

      if (middlewareResponse.has(currentObjectId)) {
        if (middlewareResponse.has("hasMoreRecords")) {
          // A JSON null hasMoreRecords counts as false.
          hasMoreRecords = middlewareResponse.get("hasMoreRecords").isJsonNull()
              ? false : middlewareResponse.get("hasMoreRecords").getAsBoolean();
        }
        // Counts records from recordCount when present, else from the length of the object's
        // array.
        int totalRecords = 0;
        if (middlewareResponse.has("recordCount")) {
          totalRecords = middlewareResponse.get("recordCount").getAsInt();
        } else {
          totalRecords = middlewareResponse.get(currentObjectId).getAsJsonArray().size();
        }
        context.getResponseObj().getResponseMap().put(currentObjectId,
            middlewareResponse.getAsJsonObject());
        int batchSize = context.getBatchSize();
        // Stays -1 when no positive batch size is set. Example: batch 100 with 40 records returned
        // gives 60.
        int remainingBatchSpace = -1;
        if (batchSize > 0) {
          remainingBatchSpace = batchSize - totalRecords;
        }
        // Created when the client sent none, so the delta state from this reply can be returned.
        if (context.getDeltaContextObj() == null) {
          context.setDeltaContextObj(new ResponseDeltaContextDTO());
        }
        new DeltaContextUtil().updateDeltaContextFromResponse(context.getDeltaContextObj(),
            requestData, middlewareResponse,
            context.getAppMetadata().getObjectMetadata(currentObjectId));
        // No batch limit: moves to the next object whatever hasMoreRecords says, and -1 is carried
        // on as its batch size.
        if (batchSize < 0) {

          callNextObject = processNextGetCall(requestData, remainingBatchSpace, currentObjectId,
              context, context.getAppMetadata().getObjectNames().indexOf(currentObjectId),
              appServicesAsyncHandler);
        } else {
          // Batch not full but the backend has more: stop here and resume this object next time.
          if (remainingBatchSpace > 0 && hasMoreRecords) {
            context.getDeltaContextObj().setCurobj(currentObjectId);

            context.getResponseObj().setHasMoreChangesAvailable(true);
          } else if (remainingBatchSpace > 0 && !hasMoreRecords) {

            // Batch not full and this object is done: continue with the next object, giving it the
            // leftover space as its batch size, e.g. 60 of 100.
            callNextObject = processNextGetCall(requestData, remainingBatchSpace, currentObjectId,
                context, context.getAppMetadata().getObjectNames().indexOf(currentObjectId),
                appServicesAsyncHandler);
          } else if (remainingBatchSpace <= 0 && hasMoreRecords) {
            // Batch full and this object has more: stop and resume this object next time.
            context.getDeltaContextObj().setCurobj(currentObjectId);

            context.getResponseObj().setHasMoreChangesAvailable(true);
          } else if (remainingBatchSpace <= 0 && !hasMoreRecords) {
            // Batch full and this object is done. No further call is made; the resume point
            // becomes the next object of the same mode, or null with no more changes when none is
            // left. A batch size of 0 also ends up here or in the branch above, because
            // remainingBatchSpace is then -1.
            String nextObjectToDownload =
                getNextObjectToBeInvoked(currentObjectId,
                    context.getAppMetadata().getObjectNames().indexOf(currentObjectId),
                    context.getAppMetadata(), context.isDownloadOffline());
            if (nextObjectToDownload == null) {
              context.getDeltaContextObj().setCurobj(null);

              context.getResponseObj().setHasMoreChangesAvailable(false);
            } else {
              context.getDeltaContextObj().setCurobj(nextObjectToDownload);

              context.getResponseObj().setHasMoreChangesAvailable(true);
            }

          }
        }
      } else {
        // The reply lacks this object's data. It is stored with an errmsg, keeping one the backend
        // already gave, and the chain stops.
        if (!middlewareResponse.has("errmsg")) {
          String errorMessage = "no_object_found_in_response";
          middlewareResponse.addProperty("errmsg", errorMessage);
        }
        context.getResponseObj().getResponseMap().put(currentObjectId, middlewareResponse);
      }
    }
    return callNextObject;
  }



  /**
   * Points the context and requestData at the next object of the download mode and returns true,
   * with batchSize becoming that object's batch size. At the end of the list it clears the resume
   * point, reports no more changes and returns false. It relies on processResults having created
   * the delta context.
   */
  private boolean processNextGetCall(RequestData requestData, int batchSize,
      String currentObjectId, GetContext context, int currentObjectIndex,
      AppServicesAsyncHandler<Object> appServicesAsyncHandler) throws AppRegistryException {
    LOGGER.debug(" Inside processNextGetCall()");
    boolean callNextObject = false;
    String nextObjectName = null;
    nextObjectName = getNextObjectToBeInvoked(currentObjectId, currentObjectIndex,
        context.getAppMetadata(), context.isDownloadOffline());
    if (nextObjectName == null) {
      context.getDeltaContextObj().setCurobj(null);
      context.getResponseObj().setHasMoreChangesAvailable(false);
    } else {
      ObjectMetadata objectMetadata = context.getAppMetadata().getObjectMetadata(nextObjectName);
      context.setObjectID(objectMetadata.getId());
      context.setBatchSize(batchSize);
      String serviceid =
          getServiceID(context.getAppMetadata(), objectMetadata.getId(), OperationEnum.get.name());
      requestData.setServiceId(serviceid);

      callNextObject = true;
    }

    return callNextObject;
  }

  /**
   * Adds errmsg to the response already stored for the object, or to a new JSON object, and flags
   * more changes on the object-name path and the null path alike. With resetCurentObj, the resume
   * point is set to the failed object. A null object name puts the message on the response itself.
   */
  private void processExceptionOnResultOrNextObjectCall(GetContext context, String nextObjectName,
      Exception ex, boolean resetCurentObj) {
    LOGGER.debug(" Inside processExceptionOnResultOrNextObjectCall()");
    LOGGER.error("Exception while processing the next get call", ex);
    if (nextObjectName != null) {
      Object obj = context.getResponseObj().getResponseMap().get(nextObjectName);
      JsonObject jsonObj = new JsonObject();
      if (obj != null) {
        jsonObj = (JsonObject) obj;
      }
      jsonObj.addProperty("errmsg", ex.getMessage());
      context.getResponseObj().getResponseMap().put(nextObjectName, jsonObj);
      context.getResponseObj().setHasMoreChangesAvailable(true);
      if (resetCurentObj && context.getDeltaContextObj() != null) {
        context.getDeltaContextObj().setCurobj(nextObjectName);

      }

    } else {
      context.getResponseObj().setErrMessage(ex.getMessage());
    }
    context.getResponseObj().setHasMoreChangesAvailable(true);
  }



  /**
   * Walks getObjectNames from the entry after currentObjectIndex, recursing past objects whose
   * offline flag differs from downloadMode. Returns the first match, or null at the end of the
   * list. Example: names A, B, C, index 0, B not matching and C matching gives C. An index of -1
   * from indexOf starts at the first name.
   */
  private String getNextObjectToBeInvoked(String currentObjectId, int currentObjectIndex,
      ApplicationMetadata appMetadata, boolean downloadMode) {
    LOGGER.debug(" Inside getNextObjectToBeInvoked()");
    String nextObjectIdname = null;
    if (currentObjectIndex + 1 == appMetadata.getObjectNames().size()) {
      return null;
    }
    String nextObject = appMetadata.getObjectNames().get(currentObjectIndex + 1);
    if (downloadMode != appMetadata.getObjectMetadata(nextObject).isOffline()) {

      nextObjectIdname =
          getNextObjectToBeInvoked(nextObject, currentObjectIndex + 1, appMetadata, downloadMode);
    } else {
      nextObjectIdname = nextObject;
    }
    return nextObjectIdname;
  }

  /**
   * Resolves the service configured for the operation on the object. It throws 14041 when the
   * object's mapping has no such operation and 14042 when the operation maps to a blank service
   * id.
   */
  public String getServiceID(ApplicationMetadata appMetadata, String objectId,
      Object operationId) throws AppRegistryException {
    LOGGER.debug(" Inside getServiceID()");
    if (!appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
      String errorMessage = AppRegistryException.getErrorMessageForKey("operation_not_found");
      String errorCode = "14041";
      throw new AppRegistryException(errorCode, errorMessage);
    }

    String serviceId =
        (String) appMetadata.getOperatonMapingByObjectId(objectId).get(operationId);
    if (StringUtils.isBlank(serviceId)) {
      String errorMessage =
          AppRegistryException.getErrorMessageForKey("service_not_configured_operation");
      String errorCode = "14042";
      throw new AppRegistryException(errorCode, errorMessage);
    }

    return serviceId;

  }
}
