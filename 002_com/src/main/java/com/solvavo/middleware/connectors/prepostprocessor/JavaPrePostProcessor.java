/*
 * Turns a class name from config into a custom-code instance and hands it to a subclass that knows
 * which interface to call. executeCore reads the service ID from the request's "serviceID"
 * parameter and the jar module from the service. It obtains the instance through ClassLoaderUtils
 * and then calls the abstract executeCore with that object. Failures raised inside the subclass
 * call are rethrown as ConnectorException carrying the processor name, an opstatus and an HTTP
 * status.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

public abstract class JavaPrePostProcessor<T> extends PrePostProcessor<T> {

	protected JavaPrePostProcessor(PrePostProcessorInfo processorInfo) {
		super(processorInfo);
	}

	@Override
	public T executeCore(String className, Service service,
			Map<String, Object> inputMap, Result result,
			DataControllerRequest request, DataControllerResponse response,
			AppVersion appVersion) throws ConnectorException {
        // serviceId stays null when there is no request, and that null is passed both to the class
        // lookup and into error messages.
        String serviceId = null;
        
		if (request != null) {
			serviceId = request.getParameter("serviceID");
		}

		// Call custom method
        String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
		Object processorObj = ClassLoaderUtils.getCustomClassInstance(
				serviceId, jarModule, className);

		// Only the subclass call is inside this try, so exceptions from the class lookup above
		// propagate without this wrapping.
		try {
			return executeCore(processorObj, inputMap, result,
					request, response);

		} catch (MetricsException mex) {
			// A MetricsException keeps its own opstatus and HTTP status instead of taking them
			// from the response.
			throw new ConnectorException(getName(), mex.getOpstatusCode(),
					mex.getMessage(), mex.getHttpStatusCode(), mex);

		} catch (ClassCastException cex) {
			// A ClassCastException, for example from a subclass casting the input map, is reported
			// as an invalid custom-code result for this service.
			throw new ConnectorException(getName(), cex,
					getHttpStatusCode(response),
					Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT,
					new Object[] { "method for service", serviceId });

		} catch (Throwable ex) {
			// Catching Throwable also wraps Errors; the message argument is built from the type
			// label, e.g. "pre processor for service".
			throw new ConnectorException(getName(), ex,
					getHttpStatusCode(response),
					Opstatus.CONNECTOR_CUSTOM_CODE_ERROR,
					new Object[] { getProcessorInfo().getProcessorType() + " for service", serviceId });
		}
	}

	/**
	 * @param response
	 * @return -1 if no status code was set from the pre-post processor
	 */
	private static int getHttpStatusCode(DataControllerResponse response) {
		// A status of 0 counts as unset: 0 gives -1, while 500 gives 500.
		return response != null && response.getStatusCode() != 0 ? response
				.getStatusCode()
				: -1;
	}
	
	/**
	 * Subclasses get an untyped instance and may throw anything; the caller above maps every
	 * exception type.
	 */
	protected abstract T executeCore(Object processorObj,
			Map<String, Object> inputMap, Result result,
			DataControllerRequest request, DataControllerResponse response)
			throws Exception;
}
