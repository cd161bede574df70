package com.solvavo.middleware.api;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.InputStream;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.http.entity.BufferedHttpEntity;

/**
 * Specifies a Volt MX Foundry service invocation request.
 * 
 */
public interface ServiceRequest {
  /**
   * Invoke service in Volt MX Foundry runtime and returns response.
   * 
   * @return response of Volt MX Foundry service invocation as a String.
   * 
   * @throws MiddlewareException
   *           in any runtime exception.
   */
  String invokeServiceAndGetJson() throws MiddlewareException;

  /**
   * Invoke service in Volt MX Foundry runtime and return binary data. Returned type is
   * {@link BufferedHttpEntity}.
   * 
   * @return response of Volt MX Foundry service invocation
   * @throws MiddlewareException
   *           in any runtime exception.
   */
  BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws MiddlewareException;

  /**
   * Invoke service in Volt MX Foundry runtime and passes the response body to the given parser.
   * 
   * @param entityParser
   *           converts the response stream into the returned value
   * @return response of Volt MX Foundry service invocation
   * 
   * @throws MiddlewareException
   *           in any runtime exception.
   * 
   */
  <R> R invokePassThroughServiceAndGetEntity(Function<InputStream, R> entityParser) throws MiddlewareException;

  /**
   * Invokes Volt MX Foundry service.
   *
   * @return response of Volt MX Foundry service invocation.
   */
  Result invokeServiceAndGetResult() throws MiddlewareException;

  /**
   * 
   * Invokes Volt MX Foundry service and gives an access to DataControllerRequest and
   * DataControllerResponse while processing service response.
   * <p>
   * 
   * <pre>
   * {
   *  &#64;code
   *      ServiceRequestBuilder request = DefaultServiceRequestBuilder
   *          .createRequest(dcRequest, "MFBackendMWService", "GetContinuousDataV72.1");
   *          
   *      request.build().invokeService((req, res) -> {
   *          //do whatever post service call   
   *        });
   * }
   * </pre>
   *
   * @param dataController
   *            is a BiConsumer that gives access to DataControllerRequest and
   *            DataControllerResponse after the invocation of service.
   * @throws MiddlewareException
   */
  void invokeService(BiConsumer<DataControllerRequest, DataControllerResponse> dataController)
	      throws MiddlewareException;
}
