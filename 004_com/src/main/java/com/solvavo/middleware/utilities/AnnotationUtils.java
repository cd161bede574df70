/*
 * Runs a configured post-processor after a connector call fails, finding it by the
 * postprocessorname config entry and invoking its first public method marked @OnException. Each
 * parameter is filled by reflection from two lookup maps built from the request, response, input,
 * config, result and exception. A parameter is resolved through the ContextParams value of its
 * @KonyContext annotation or, failing that, through its exact declared type. A Result returned by
 * that method replaces the incoming one, and a non-empty final result is also stored on the
 * request.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;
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

public final class AnnotationUtils {
    private static final Logger LOGGER = Logger.getLogger(AnnotationUtils.class);
    public static final String KONYCONTEXT_PARAMETER_METHOD_NAME = "parameterName";

    public static Result callPostProcessorOnException(DataControllerRequest request, DataControllerResponse response,
            Map<String, Object> configMap, Result result, Map<String, Object> inputMap, Exception exception)
            throws ConnectorException {
        // Both lookup maps are built from the same arguments before the processor name is checked;
        // the exception can be reached only through the type map.
        Map<Class<?>, Object> contextMap = prepareContext(request, response, inputMap, result, exception);
        Map<ContextParams, Object> mapByParamName = prepareContextWithParamName(request, response, configMap, result,
                inputMap);
        // configMap must not be null; a missing, empty or whitespace-only name skips
        // post-processing, and the incoming result is returned with only the request-attribute
        // step applied.
        String processorName = (String) configMap.get("postprocessorname");
        Object dataPostProcessor = null;
        if (StringUtils.isNotBlank(processorName)) {
            LOGGER.D().debugLog(Logger.T, "postprocessorname : {}", new Object[] { processorName });
            {
                try {
                    dataPostProcessor = MiddlewareClassloaderFactory.getClassLoaderManager()
                            .getInstance(processorName);
                    // getMethods yields public methods, inherited ones included, in no specified
                    // order, so with several @OnException methods which one runs is not fixed.
                    Method[] methods = dataPostProcessor.getClass().getMethods();
                    Object object = null;
                    Method[] methodsToScan = methods;
                    int length = methodsToScan.length;

                    // invoke the first method annotated with @OnException
                    for(int i = 0; i < length; ++i) {
                        Method method  = methodsToScan[i];
                        OnException annos = method.getAnnotation(OnException.class);
                        if (annos != null) {
                            Class<?>[] classes = method.getParameterTypes();
                            Object[] parameterArray = new Object[classes.length];
                            Annotation[][] paramAnnotations = method.getParameterAnnotations();
                            if (paramAnnotations.length > 0) {
                                for (int j = 0; j < paramAnnotations.length; ++j) {
                                    // Called for every parameter; a parameter without annotations
                                    // yields null here, and its slot then stays null because of
                                    // the length check below.
                                    ContextParams name = getParamNameForOnException(paramAnnotations[j]);
                                    if (paramAnnotations[j].length > 0) {
                                        // A @KonyContext naming anything but DEFAULT picks by
                                        // name; DEFAULT, or annotations without @KonyContext, fall
                                        // back to an exact type match, so a parameter declared as
                                        // HashMap instead of Map, or as a subclass of Exception,
                                        // receives null.
                                        if (name != null && !ContextParams.DEFAULT.equals(name)) {
                                            parameterArray[j] = mapByParamName.get(name);
                                        } else {
                                            parameterArray[j] = contextMap.get(classes[j]);
                                        }
                                    }

                                    LOGGER.D().debugLog(Logger.T,
                                            "OnException paramter " + j + " is of type " + name);
                                }

                                LOGGER.D().debugLog(Logger.T, "Type parameters :: " + parameterArray);
                                
                            }

                            // Only the first annotated method is invoked; an exception it throws
                            // arrives as InvocationTargetException and lands in the catch below.
                            object = method.invoke(dataPostProcessor, parameterArray);
                            break;
                        }
                    }
                    
                    // If no method is annotated or it returns void, object stays null and the
                    // passed-in result is kept; a non-Result return value throws here and is
                    // caught, keeping the original result.
                    if (object != null) {
                        result = (Result) object;
                    }
                } catch (Throwable e) {
                    LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
                }
            }
        } else {
            LOGGER.D().debugLog(Logger.T, "postprocessorname is not avaliable and post processing not required");
        }

        // The result is published as the ResultOnException request attribute only when it holds at
        // least one param, dataset or record; a null or empty result is returned without being
        // stored.
        if (result != null && (!result.getAllParams().isEmpty() || !result.getAllDatasets().isEmpty()
                || !result.getAllRecords().isEmpty())) {
            request.setAttribute("ResultOnException", result);
        }
        return result;
    }

    private static Map<ContextParams, Object> prepareContextWithParamName(DataControllerRequest request,
            DataControllerResponse response, Map<String, Object> configMap, Result result,
            Map<String, Object> inputMap) {
        Map<ContextParams, Object> mapByParamName = new HashMap();
        mapByParamName.put(ContextParams.CONFIGMAP, configMap);
        mapByParamName.put(ContextParams.REQUEST, request);
        mapByParamName.put(ContextParams.INPUT, inputMap);
        mapByParamName.put(ContextParams.RESPONE, response);
        mapByParamName.put(ContextParams.RESULT, result);
        return mapByParamName;
    }

    /**
     * Keys the arguments by exact class; inputMap sits under Map.class, so only parameters
     * declared as Map receive it.
     */
    private static Map<Class<?>, Object> prepareContext(DataControllerRequest request, DataControllerResponse response,
            Map<String, Object> inputMap, Result result, Exception exception) {
        Map<Class<?>, Object> contextMap = new HashMap();
        contextMap.put(DataControllerRequest.class, request);
        contextMap.put(DataControllerResponse.class, response);
        contextMap.put(Map.class, inputMap);
        contextMap.put(Result.class, result);
        contextMap.put(Exception.class, exception);
        return contextMap;
    }

    private static ContextParams getParamNameForOnException(Annotation[] annotations) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, SecurityException, NoSuchMethodException {
        Annotation[] annotationArray = annotations;
        int count = annotations.length;

        for (int index = 0; index < count; ++index) {
            Annotation annotation = annotationArray[index];
            if (annotation.annotationType().getName().equals(KonyContext.class.getName())) {
                Method methodGetName = annotation.annotationType().getDeclaredMethod("parameterName");
                return (ContextParams) methodGetName.invoke(annotation);
            }
        }

        return null;
    }

    private AnnotationUtils() {
    }
}
