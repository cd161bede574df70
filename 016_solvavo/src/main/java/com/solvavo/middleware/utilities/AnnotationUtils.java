/*
 * Runs a configured post-processor when an operation has failed. callPostProcessorOnException
 * builds two lookup tables of the call's objects, one keyed by Java type and one keyed by
 * ContextParams name. It loads the processor named in the config map through the middleware class
 * loader manager and invokes a public method marked with OnException, filling each parameter from
 * one of the two tables. A Result returned by that method replaces the incoming one, and a
 * non-empty final Result is also stored on the request.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.commons.annotations.KonyContext;
import com.solvavo.commons.annotations.OnException;
import com.solvavo.middleware.api.ContextParams;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class that holds annotation related logic
 *
 */
public final class AnnotationUtils {

    private static final Logger LOGGER = LogManager.getLogger(AnnotationUtils.class);

    /**
     * Element of the context parameter annotation that is read by reflection to learn which
     * ContextParams entry a parameter asks for.
     */
    public static final String KONYCONTEXT_PARAMETER_METHOD_NAME = "parameterName";

    /**
     * Failures while loading or invoking the processor are caught and logged, including a
     * ClassCastException when it returns something other than a Result, so in those cases the
     * caller gets back the Result it passed in.
     */
    public static Result callPostProcessorOnException(DataControllerRequest request, DataControllerResponse response,
            Map<String, Object> configMap, Result result, Map<String, Object> inputMap, Exception exception)
            throws ConnectorException {

        // Build Context Params to pass on to Post Processor
        Map<Class<?>, Object> contextMap = prepareContext(request, response, inputMap, result, exception);
        Map<ContextParams, Object> mapByParamName = prepareContextWithParamName(request, response, configMap, result,
                inputMap);

        // A blank or missing name skips post-processing, but the incoming Result is still checked
        // and may be stored on the request below.
        String processorName = (String) configMap.get("postprocessorname");
        Object dataPostProcessor = null;

        if (StringUtils.isNotBlank(processorName)) {
            LOGGER.debug("postprocessorname : {}", processorName);
            try {
                dataPostProcessor = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(processorName);

                // getMethods includes inherited public methods and returns them in no particular
                // order. When several methods carry OnException, only one of them is called, and
                // which one cannot be predicted; the loop stops after it.
                Method[] methods = dataPostProcessor.getClass().getMethods();
                Object object = null;
                for (Method method : methods) {

                    // Handling OnException Annotation
                    OnException annos = method.getAnnotation(OnException.class);
                    if (null != annos) {

                        Class<?>[] classes = method.getParameterTypes();
                        Object[] parameterArray = new Object[classes.length];
                        Annotation[][] paramAnnotations = method.getParameterAnnotations();
                        if (paramAnnotations.length > 0) {
                            for (int i = 0; i < paramAnnotations.length; i++) {
                                ContextParams name = AnnotationUtils.getParamNameForOnException(paramAnnotations[i]);
                                // A parameter with no annotations keeps null. An annotated
                                // parameter whose context name is missing or DEFAULT is filled by
                                // its exact declared type: a Map parameter receives the input map
                                // and a HashMap parameter receives null. The Exception is
                                // reachable only this way, since the name table has no entry for
                                // it, while the config map is reachable only by name.
                                if (paramAnnotations[i].length > 0) {
                                    if (name != null && !ContextParams.DEFAULT.equals(name)) {
                                        parameterArray[i] = mapByParamName.get(name);
                                    } else {
                                        parameterArray[i] = contextMap.get(classes[i]);
                                    }
                                }
                                LOGGER.debug("OnException paramter " + i + " is of type " + name);
                            }
                            LOGGER.debug("Type parameters :: " + parameterArray);
                        }
                        // A method with no parameters is invoked with an empty array.
                        object = method.invoke(dataPostProcessor, parameterArray);
                        break;
                    }
                }
                // A void method or a null return leaves the incoming Result in place.
                if (object != null) {
                    result = (Result) object;
                }
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
        } else {
            LOGGER.debug("postprocessorname is not avaliable and post processing not required");
        }

        // The Result is stored only when it holds at least one param, dataset or record; an empty
        // Result is still returned but is not set as the request attribute.
        if (result != null && (!result.getAllParams().isEmpty() || !result.getAllDatasets().isEmpty()
                || !result.getAllRecords().isEmpty())) {
            request.setAttribute("ResultOnException", result);
        }

        return result;
    }

    private static Map<ContextParams, Object> prepareContextWithParamName(DataControllerRequest request,
            DataControllerResponse response, Map<String, Object> configMap, Result result,
            Map<String, Object> inputMap) {

        Map<ContextParams, Object> mapByParamName = new HashMap<>();
        // Annotation Param
        mapByParamName.put(ContextParams.CONFIGMAP, configMap);
        mapByParamName.put(ContextParams.REQUEST, request);
        mapByParamName.put(ContextParams.INPUT, inputMap);
        mapByParamName.put(ContextParams.RESPONE, response);
        mapByParamName.put(ContextParams.RESULT, result);
        return mapByParamName;
    }

    private static Map<Class<?>, Object> prepareContext(DataControllerRequest request,
            DataControllerResponse response, Map<String, Object> inputMap, Result result, Exception exception) {

        Map<Class<?>, Object> contextMap = new HashMap<>();

        // Method Param
        contextMap.put(DataControllerRequest.class, request);
        contextMap.put(DataControllerResponse.class, response);
        contextMap.put(Map.class, inputMap);
        contextMap.put(Result.class, result);
        contextMap.put(Exception.class, exception);
        return contextMap;

    }

    /**
     * Compares type names rather than Class objects, so a context annotation whose type came from
     * another class loader still matches. Its parameterName element is then read by reflection and
     * cast to ContextParams. Null means the parameter has no such annotation.
     */
    private static ContextParams getParamNameForOnException(Annotation[] annotations)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, SecurityException,
            NoSuchMethodException {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getName().equals(KonyContext.class.getName())) {
                Method methodGetName = annotation.annotationType().getDeclaredMethod(KONYCONTEXT_PARAMETER_METHOD_NAME);
                return (ContextParams) methodGetName.invoke(annotation);
            }

        }
        return null;
    }

    private AnnotationUtils() {

    }
}
