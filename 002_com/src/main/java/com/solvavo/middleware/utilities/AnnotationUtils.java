/*
 * Runs a configured post-processor's exception handler after a failure and decides which Result
 * the caller continues with. callPostProcessorOnException loads the processor named by the
 * "postprocessorname" config entry and finds a public method marked @OnException. It fills that
 * method's arguments from two lookup tables: one from prepareContextWithParamName, keyed by the
 * ContextParams named in a @KonyContext annotation, and one from prepareContext, keyed by exact
 * parameter type. getParamNameForOnException reads that name reflectively. A non-null Result from
 * the handler replaces the incoming one, and a non-empty final Result is also stored on the
 * request.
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

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AnnotationUtils {

    private static final Logger LOGGER = LogManager.getLogger(AnnotationUtils.class);
    public static final String KONYCONTEXT_PARAMETER_METHOD_NAME = "parameterName";


    /**
     *
     * @param result :Original Result object
     * @return Result Modified Result object
     */
    public static Result callPostProcessorOnException(DataControllerRequest request,
                                                       DataControllerResponse response,
                                                       Map<String, Object> configMap,
                                                       Result result,
                                                       Map<String, Object> inputMap,
                                                       Exception exception)
            throws ConnectorException {
        Object dataPostProcessor;
        Method[] methods;
        // The type table holds the exception but the name table does not, so a handler receives
        // the exception only through a parameter declared exactly as Exception.
        Map<Class<?>, Object> contextMap = prepareContext(request, response, inputMap, result,
                exception);
        Map<ContextParams, Object> mapByParamName =
                prepareContextWithParamName(request, response, configMap, result, inputMap);
        String processorName = (String) configMap.get("postprocessorname");
        dataPostProcessor = null;
        // A blank or missing processor name skips invocation; the incoming result is still checked
        // and stored below.
        if (StringUtils.isNotBlank(processorName)) {
            LOGGER.debug("postprocessorname : {}", processorName);
            try {
                dataPostProcessor = MiddlewareClassloaderFactory.getClassLoaderManager()
                        .getInstance(processorName);
                // getMethods lists public methods, inherited ones included, in no fixed order, so
                // if several carry @OnException which one runs is not fixed; the break stops after
                // the first found.
                methods = dataPostProcessor.getClass().getMethods();
                Object invocationResult = null;
                for (Method method : methods) {
                    OnException annos = method.getAnnotation(OnException.class);
                    if (annos != null) {
                        Class<?>[] classes = method.getParameterTypes();
                        Object[] parameterArray = new Object[classes.length];
                        Annotation[][] paramAnnotations = method.getParameterAnnotations();
                        if (paramAnnotations.length > 0) {
                            for (int j = 0; j < paramAnnotations.length; j++) {
                                ContextParams name =
                                        getParamNameForOnException(paramAnnotations[j]);
                                // Parameters with no annotations stay null. An annotated parameter
                                // takes its value by name when @KonyContext names something other
                                // than DEFAULT, and otherwise by exact declared type. So a
                                // parameter typed Map gets the input map, not the config map, and
                                // one typed HashMap gets null.
                                if (paramAnnotations[j].length > 0) {
                                    if (name != null
                                            && !ContextParams.DEFAULT.equals(name)) {
                                        parameterArray[j] = mapByParamName.get(name);
                                    } else {
                                        parameterArray[j] = contextMap.get(classes[j]);
                                    }
                                }
                                LOGGER.debug(
                                        "OnException paramter " + j + " is of type " + name);
                            }
                            LOGGER.debug("Type parameters :: " + parameterArray);
                        }
                        // Any failure ends in the catch below and leaves result unchanged: a
                        // reflection error, an exception thrown by the handler, or a return value
                        // that is not a Result and so fails the cast.
                        invocationResult = method.invoke(dataPostProcessor, parameterArray);
                        break;
                    }
                }
                // A processor with no @OnException method, or a handler returning void or null,
                // keeps the incoming result.
                if (invocationResult != null) {
                    result = (Result) invocationResult;
                }
            } catch (Throwable e1) {
                // Catching Throwable keeps a failing post-processor from propagating to the
                // caller; the error is only logged.
                LOGGER.error(e1.getMessage(), e1);
            }
        } else {
            LOGGER.debug("postprocessorname is not avaliable and post processing not required");
        }
        // The result becomes the ResultOnException attribute only when it has at least one param,
        // dataset or record; a null or empty result is returned without setting it.
        if (result != null
                && (!result.getAllParams().isEmpty() || !result.getAllDatasets().isEmpty()
                || !result.getAllRecords().isEmpty())) {
            request.setAttribute("ResultOnException", result);
        }

        return result;
    }


    private static Map<ContextParams, Object> prepareContextWithParamName(DataControllerRequest request,
                                                                          DataControllerResponse response,
                                                                          Map<String, Object> configMap, Result result,
                                                                          Map<String, Object> inputMap) {
        Map<ContextParams, Object> mapByParamName = new HashMap<>();
        mapByParamName.put(ContextParams.CONFIGMAP, configMap);
        mapByParamName.put(ContextParams.REQUEST, request);
        mapByParamName.put(ContextParams.INPUT, inputMap);
        mapByParamName.put(ContextParams.RESPONE, response);
        mapByParamName.put(ContextParams.RESULT, result);
        return mapByParamName;
    }

    private static Map<Class<?>, Object> prepareContext(DataControllerRequest request,
                                                        DataControllerResponse response,
                                                        Map<String, Object> inputMap, Result result, Exception exception) {
        // Keys are exact classes, so a lookup by a parameter's declared type hits only parameters
        // declared with exactly these types.
        Map<Class<?>, Object> contextMap = new HashMap<>();
        contextMap.put(DataControllerRequest.class, request);
        contextMap.put(DataControllerResponse.class, response);
        contextMap.put(Map.class, inputMap);
        contextMap.put(Result.class, result);
        contextMap.put(Exception.class, exception);
        return contextMap;
    }

    /**
     * Returns the ContextParams of the first annotation whose type name equals KonyContext's fully
     * qualified name, or null when none matches, which sends the caller to the type lookup.
     * Matching by name means a same-named annotation type matches even when its Class object
     * differs.
     */
    private static ContextParams getParamNameForOnException(Annotation[] annotations)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            SecurityException, NoSuchMethodException {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getName().equals(KonyContext.class.getName())) {
                Method methodGetName = annotation.annotationType()
                        .getDeclaredMethod(KONYCONTEXT_PARAMETER_METHOD_NAME);
                return (ContextParams) methodGetName.invoke(annotation);
            }
        }
        return null;
    }


    private AnnotationUtils() {}
}
