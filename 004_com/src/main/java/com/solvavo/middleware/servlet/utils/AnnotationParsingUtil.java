/*
 * Finds servlet-stack components by scanning classes for marker annotations with Reflections,
 * creates them reflectively, and offers URL-matching helpers that decide whether a request belongs
 * to the middleware servlet. The components are filters, servlets, context and session listeners,
 * and a backend request provider. Every scan goes through getAnnotatedTypesWithGivenAnnotation,
 * which builds a new configuration on each call, so each loader triggers its own full scan.
 * Filters are grouped in a caller-supplied map keyed by their annotation's filterOrder, and later
 * initialized in that map's key iteration order. A failure in one class is logged and that class
 * skipped, so one bad component does not stop the rest.
 */
package com.solvavo.middleware.servlet.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.wellato.dataadapter.annotations.utilities.ClassUtil;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.annotations.BackendRequestProvider;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.common.CustomBackendRequestProvider;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.servlet.IntegrationCustomServlet;
import com.solvavo.middleware.servlet.KonyCompositeServletManager;
import com.solvavo.middleware.servlet.ServletConfigJson;
import com.solvavo.middleware.servlet.filters.FilterMetadata;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.servlet.listeners.IntegrationHttpSessionListener;
import com.solvavo.middleware.servlet.listeners.IntegrationServletContextListener;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public final class AnnotationParsingUtil {

    private static final Logger LOGGER = Logger.getLogger(AnnotationParsingUtil.class);

    private AnnotationParsingUtil() {
    }

    /**
     * Takes every class with the filter annotation, default and custom alike, records its metadata
     * under the class name and adds the instance to the order map under its filterOrder.
     */
    public static void parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap(
            Map<String, FilterMetadata> filterWithAnnotationMap, Map<Integer, List<Filter>> orderMap) {
    	getAnnotatedTypesWithGivenAnnotation(IntegrationCustomFilter.class)
				.forEach(annotatedClass -> {
					try {
						IntegrationCustomFilter annotation = annotatedClass.getAnnotation(IntegrationCustomFilter.class);
						// newInstance needs an accessible no-arg constructor, and a class that is
						// not a Filter fails the cast here. Both happen before anything is
						// recorded, so such a class leaves no trace in either map.
						Filter filter = (Filter) annotatedClass.newInstance();
						FilterMetadata filterMetadata = new FilterMetadata(filter, annotation);
						filterWithAnnotationMap.put(annotatedClass.getName(), filterMetadata);
						addFiltersInMap(orderMap, filterMetadata);
					} catch (Throwable e) {
						LOGGER.E().errorLog(Logger.T, "Exception occurred while trying to read annotations: ", e);
					}
				});
    }

    /**
     * Works like the method above but keeps only annotations whose defaultFilter is false. Default
     * filters are never instantiated here.
     */
    public static void parseCustomFilter(Map<Integer, List<Filter>> customFilterTreeMap,
            Map<String, FilterMetadata> filterAnnotationMap) {
    	getAnnotatedTypesWithGivenAnnotation(IntegrationCustomFilter.class)
				.forEach(annotatedClass -> {
					try {
						IntegrationCustomFilter annotation = annotatedClass.getAnnotation(IntegrationCustomFilter.class);
						if (isCustomFilter(annotation)) {
							Filter filter = (Filter) annotatedClass.newInstance();
							FilterMetadata filterMetadata = new FilterMetadata(filter, annotation);
							filterAnnotationMap.put(annotatedClass.getName(), filterMetadata);
							addFiltersInMap(customFilterTreeMap, filterMetadata);
						}
					} catch (Throwable e) {
						LOGGER.E().errorLog(Logger.T, "Exception occurred while trying to read annotations", e);
					}
				});
    }

    /**
     * Flattens in the map's own key order, and filters that share an order keep their insertion
     * order. Example: {1:[A,B], 5:[C]} with sorted keys gives [A,B,C].
     */
    public static List<Filter> getListFromMap(Map<Integer, List<Filter>> orderMap) {
        return orderMap.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    /**
     * Returns only the filters whose init completed. A filter whose init throws is left out of the
     * result and its metadata is removed by class name, but it stays in orderMap.
     */
    public static  List<Filter> fetchFiltersInOrderAndExecuteInit(FilterConfig filterConfig,
            Map<Integer, List<Filter>> orderMap, Map<String, FilterMetadata> filterWithAnnotationMap) {
        LOGGER.I().infoLog(Logger.T, "fetching filters in order and execute init");
        List<Filter> filtersInOrder = new ArrayList<>();
        Set<Integer> keySet = orderMap.keySet();
        for (Integer key : keySet) {
            List<Filter> list = orderMap.get(key);
            for (Filter filter : list) {
                try {
                    LOGGER.D().debugLog(Logger.T, "initializing filter: {}", filter.getClass().getName());
                    filter.init(filterConfig);
                    filtersInOrder.add(filter);
                } catch (Throwable e) {
                    filterWithAnnotationMap.remove(filter.getClass().getName());
                    LOGGER.E().errorLog(Logger.T, "Unable initialize Filter: {}, removing it from filters list",
                            filter.getClass().getName(), e);
                }
            }
        }
        return filtersInOrder;
    }

    /**
     * Reads two comma-separated init parameters. Servlet entries of the form name-url go into
     * servletMap, and static resource paths go into staticResourcesList. Example: "a-/x, b-/y"
     * gives {a=/x, b=/y}.
     */
    public static void readServletsUsingInitParamsAndPutIntoCache(FilterConfig filterConfig,
            Map<String, String> servletMap, List<String> staticResourcesList) {
        LOGGER.I().infoLog(Logger.T, "inside readServletsUsingInitParamsAndPutIntoCache() method");
        try {
            String servletNamesWithUrlPatterns = filterConfig.getInitParameter("konyservlets");
            String staticResourcesNames = filterConfig.getInitParameter("staticResources");
            if (StringUtils.isNotBlank(servletNamesWithUrlPatterns)) {
                String[] servlets = servletNamesWithUrlPatterns.split(",");
                if (servlets != null && servlets.length > 0) {
                    for (String servlet : servlets) {
                        // An entry without a hyphen is ignored. With several hyphens, only the
                        // text between the first and second hyphen becomes the URL.
                        String[] servletNameAndUrl = servlet.split("-");
                        if (servletNameAndUrl.length >= 2) {
                            String servletName = servletNameAndUrl[0].trim();
                            String servletUrl = servletNameAndUrl[1].trim();
                            servletMap.put(servletName, servletUrl);
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(staticResourcesNames)) {
                String[] staticResources = staticResourcesNames.split(",");
                // Static resource names are added untrimmed, so a space after a comma stays part
                // of the path.
                for (String staticResource : staticResources) {
                    staticResourcesList.add(staticResource);
                }
            }
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while reading filter init param", e);
        }
    }

    /**
     * Picks the filter's patterns in order of preference: the annotation's explicit urlPatterns if
     * any, else its filterName, else the text after the last dot of the class name. Example:
     * com.x.AuthFilter with neither set gives ["AuthFilter"].
     */
    public static String[] getUrlPatterns(IntegrationCustomFilter integrationRuntimeFilter, Filter filter) {
        String[] urlPatterns = null;
        if (integrationRuntimeFilter.urlPatterns().length > 0) {
            urlPatterns = integrationRuntimeFilter.urlPatterns();
        } else if (StringUtils.isNotBlank(integrationRuntimeFilter.filterName())) {
            urlPatterns = new String[1];
            urlPatterns[0] = integrationRuntimeFilter.filterName();
        } else {
            String[] split = filter.getClass().getName().split("\\.");
            urlPatterns = new String[1];
            urlPatterns[0] = split[split.length - 1];
        }
        return urlPatterns;
    }

    // Matches when the path equals the configured one or lies beneath it as a sub-path.
    public static boolean isRequestPatternMatchedWithConfigured(String actualUrlPath, String configuredUrlpath) {

        // A leading slash is added only when the request path has one, so configured "api" against
        // "/api/v1" is compared as "/api".
        if (actualUrlPath.startsWith("/") && !configuredUrlpath.startsWith("/")) {
            {
                configuredUrlpath = "/" + configuredUrlpath;
            }
        }

        // Quoting makes find a plain substring test; the equals/startsWith check decides. Example:
        // "/api/v1" matches "/api" through the prefix "/api/". "/apix" contains "/api" but fails,
        // because a slash must follow.
        Pattern p = Pattern.compile(Pattern.quote(configuredUrlpath));
        Matcher m = p.matcher(actualUrlPath);

        return m.find() && (actualUrlPath.equals(configuredUrlpath) || actualUrlPath
                .startsWith(configuredUrlpath.endsWith("/") ? configuredUrlpath : configuredUrlpath.concat("/")));
    }

    /**
     * Returns false when the path falls under a static resource or any URL in servletMap, with
     * static resources checked first. Otherwise, if the composite servlet manager singleton
     * exists, returns true only when it has no servlet for the path. True means no other servlet
     * claims the request.
     */
    public static boolean findExecutingServletForTheRequestIsMWServlet(String requestServletPath,
            Map<String, String> servletMap, List<String> staticResources) {
        LOGGER.I().infoLog(Logger.T, "Inside findExecutingServletForTheRequestIsMWServlet()");
        boolean isServletExecutedIsMWServlet = true;
        for (String staticResource : staticResources) {
            if (isRequestPatternMatchedWithConfigured(requestServletPath, staticResource)) {
                return false;
            }
        }
        Collection<String> configuredServletUrlPatternsInWebxml = servletMap.values();
        for (String configuredServletUrlPatternINWebxml : configuredServletUrlPatternsInWebxml) {
            if (isRequestPatternMatchedWithConfigured(requestServletPath, configuredServletUrlPatternINWebxml)) {
                isServletExecutedIsMWServlet = false;
                break;
            }
        }
        // When the singleton is null, the result stays true.
        if (isServletExecutedIsMWServlet && null != KonyCompositeServletManager.getInstance()) {
            isServletExecutedIsMWServlet = KonyCompositeServletManager.getInstance()
                    .getConfiguredServletWithGivenPath(requestServletPath) == null ? true : false;
        }
        LOGGER.I().infoLog(Logger.T, "isServletExecutedIsMWServlet: {}", isServletExecutedIsMWServlet);
        return isServletExecutedIsMWServlet;
    }

    /**
     * Instantiates each class carrying the context-listener annotation. The order follows the
     * scan's Set, and classes that fail are left out.
     */
    public static List<ServletContextListener> getConfiguredCustomServletContextListeners() {
        List<ServletContextListener> servletContextListenerList = new ArrayList<>();
        getAnnotatedTypesWithGivenAnnotation(IntegrationServletContextListener.class)
				.forEach(annotatedClass -> {
					try {
						servletContextListenerList
								.add((ServletContextListener) annotatedClass.newInstance());
					} catch (Throwable e) {
						LOGGER.E().errorLog(Logger.T, "Exception occurred while initializing ServletContextListener", e);
					}
				});
        return servletContextListenerList;
    }

    /**
     * Same as the context-listener loader, for the session-listener annotation.
     */
    public static List<HttpSessionListener> getConfiguredCustomHttpSessionListeners() {
        List<HttpSessionListener> httpSessionListenerList = new ArrayList<>();
        getAnnotatedTypesWithGivenAnnotation(IntegrationHttpSessionListener.class)
				.forEach(annotatedClass -> {
					try {
						httpSessionListenerList
								.add((HttpSessionListener) annotatedClass.newInstance());
					} catch (Throwable t) {
						LOGGER.E().errorLog(Logger.T, "Exception occurred while initializing HttpSessionListener", t);
					}
				});
        return httpSessionListenerList;
    }
    
	/**
	 * Builds the Reflections configuration on the middleware lib class loader. MiddlewareException
	 * is declared to callers, and getAnnotatedTypesWithGivenAnnotation catches it.
	 */
	public static ConfigurationBuilder getConfigurationBuilder() throws MiddlewareException {
		MiddlewareClassloaderManager middlewareClassLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
		ClassLoader classloader = middlewareClassLoaderManager.getMiddlewareLibClassLoader();
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.addClassLoader(classloader);

		// The value is a comma-separated package list. Blank or missing gives a null list, which
		// leaves the scan inputs unfiltered.
		String basePackages = ClassLoaderProperties.BASE_PACKAGE_LIST.getFromConfig();
		LOGGER.D().debugLog(Logger.T, "Value for KONY_SERVER_BASE_PACKAGE_LIST: {}", basePackages);

		List<String> basepackageList = getCustomBasePackageList(basePackages);

		// The scan always covers the com.solvavo package on the middleware lib class loader. The
		// configured base packages only add resource URLs and, when present, restrict the scanned
		// inputs by name prefix.
		List<URL> forPackage = ClassUtil.forPackage("com.solvavo", new ClassLoader[] { classloader });
		forPackage.addAll(middlewareClassLoaderManager.getResourceUrls(basepackageList));
		setFilterByBasePackage(configurationBuilder, basepackageList);
		configurationBuilder.setUrls(forPackage);
		return configurationBuilder;
	}

    /**
     * Takes the array under key in a JSON object string and binds each element to
     * ServletConfigJson with Jackson. Example: {"servlets":[{...}]} with key "servlets" yields one
     * element. Null or empty input, a missing key and malformed JSON all give an empty list, the
     * latter two with a log entry.
     */
    public static List<ServletConfigJson> convertRequestJsonToServletConfigJson(String requestJson, String key) {
        List<ServletConfigJson> servletConfigJsonList = new ArrayList<>();
        if (StringUtils.isEmpty(requestJson)) {
            return servletConfigJsonList;
        }
        try {
            ObjectMapper jsonTobjectMapper = new ObjectMapper();
            JSONObject reqObj = new JSONObject(requestJson);
            // org.json selects the value, and toString re-serializes it so Jackson can bind it as
            // a typed List.
            return jsonTobjectMapper.readValue(reqObj.get(key).toString(),
                    TypeFactory.defaultInstance().constructCollectionType(List.class, ServletConfigJson.class));
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while parsing the request json", e);
        }
        return servletConfigJsonList;
    }
    
	public static List<ServletConfigJson> getConfiguredServletsFromJson(String requestJson) {
		return convertRequestJsonToServletConfigJson(requestJson, "servlets");
	}

    /**
     * Instantiates and initializes each class with the servlet annotation and maps it to the
     * annotation's urlPatterns. Instances are the keys, so each servlet is its own entry. A
     * servlet whose init throws is not added.
     */
    public static void loadServletsByAnnotation(Map<Servlet, String[]> servletmap, ServletConfig servletConfig) {
        getAnnotatedTypesWithGivenAnnotation(IntegrationCustomServlet.class)
				.forEach(annotatedClass -> {
					try {
						IntegrationCustomServlet annotation = annotatedClass
								.getAnnotation(IntegrationCustomServlet.class);
						Servlet servlet = (Servlet) annotatedClass.newInstance();
						servlet.init(servletConfig);
						servletmap.put(servlet, annotation.urlPatterns());
					} catch (Throwable e) {
						LOGGER.E().errorLog(Logger.T, "Unable instantiate Servlet: {}", annotatedClass.getName());
						LOGGER.E().errorLog(Logger.T, "{}", e);
					}
				});
	}

	/**
	 * Loads servlets by class name through the class loader manager from the servlets array in the
	 * dynamic web configuration property. A missing property yields no servlets, and each entry
	 * fails independently.
	 */
	public static void loadServletsByJson(Map<Servlet, String[]> servletmap, ServletConfig servletConfig) {
		String configuredServlets = ServerProperties.DYNAMIC_WEB_CONFIGURATION.getFromConfig();
		List<ServletConfigJson> configuredServletsFromJson = getConfiguredServletsFromJson(configuredServlets);
		for (ServletConfigJson servletConfigJson : configuredServletsFromJson) {
			try {
				Servlet servlet = (Servlet) MiddlewareClassloaderFactory.getClassLoaderManager()
						.getInstance(servletConfigJson.getClassName());
				servlet.init(servletConfig);
				servletmap.put(servlet, servletConfigJson.getUrlPattern());
			} catch (Throwable e) {
				LOGGER.E().errorLog(Logger.T, "Unable instantiate Servlet: {}", servletConfigJson.getClassName());
				LOGGER.E().errorLog(Logger.T, "{}", e);
			}
		}
	}

    /**
     * Returns true if the path matches any pattern under the single-pattern rules, and false for
     * an empty array. Despite its name, the first argument is the request path.
     */
    public static boolean isRequestPatternMatchedWithConfigured(String configuredUrlpath,
            String[] configuredServletUrlPatterns) {
        for (String configuredServletUrlPattern : configuredServletUrlPatterns) {
            if (isRequestPatternMatchedWithConfigured(configuredUrlpath, configuredServletUrlPattern)) {
                return true;
            }
        }
        return false;

    }

    public static String getServletPath(HttpServletRequest request) {
        // The context path is used as a regular expression and only its first occurrence is
        // removed. Example: URI "/app/api/x" with context "/app" gives "/api/x". An empty context
        // path leaves the URI unchanged.
        return request.getRequestURI().replaceFirst(request.getContextPath(), "");
    }

    /**
     * Orders the filters by their annotation's filterOrder, ascending, and drops the metadata.
     */
    public static List<Filter> getFiltersAsList(Map<String, FilterMetadata> filterAnnotationMap) {
        return filterAnnotationMap.entrySet()
				.stream()
				.sorted((e1, e2) -> Integer
						.valueOf(e1.getValue().getFilterAnnotation().filterOrder())
						.compareTo(e2.getValue().getFilterAnnotation().filterOrder()))
				.map(e -> e.getValue().getFilter())
				.collect(Collectors.toList());
    }
    
    public static Set<Class<?>> getAnnotatedTypesWithGivenAnnotation(Class<? extends Annotation> annotation) {
    	LOGGER.D().debugLog(Logger.T, "inside getAnnotatedTypesWithGivenAnnotation()");
    	try 
		{
			ConfigurationBuilder configurationBuilder = getConfigurationBuilder();
			// Both scanners are registered because getTypesAnnotatedWith relies on annotation and
			// subtype indexes. The true flag asks Reflections to honor inheritance rules for the
			// annotation.
			configurationBuilder.setScanners(new TypeAnnotationsScanner(), new SubTypesScanner());
			Reflections reflections = new Reflections(configurationBuilder);
			Set<Class<?>> annotatedTypes = reflections.getTypesAnnotatedWith(annotation, true);
			LOGGER.D().debugLog(Logger.T, "Loaded {} annotations of type {}.", annotatedTypes.size(),
					annotation.getSimpleName());
			if (LOGGER.D().isDebugEnabled())
				annotatedTypes.forEach(key -> LOGGER.D().debugLog(Logger.T, "Loaded annotated class : {} ", key.getName()));
			return annotatedTypes;
		} catch (Throwable e) {
			LOGGER.E().errorLog(Logger.T, "IOException occurred while scanning annotations", e);
		}
    	return new HashSet<>();
    }

    /**
     * Appends to the list for this order and creates the list on first use. Filters with equal
     * orders share one list in arrival order.
     */
    private static void addFiltersInMap(Map<Integer, List<Filter>> orderMap, FilterMetadata filterMetadata) {
        List<Filter> filterList = orderMap.get(filterMetadata.getFilterAnnotation().filterOrder());
        if (filterList == null) {
            filterList = new ArrayList<>();
        }
        filterList.add(filterMetadata.getFilter());
        orderMap.put(filterMetadata.getFilterAnnotation().filterOrder(), filterList);
    }

    private static boolean isCustomFilter(IntegrationCustomFilter annotation) {
        // A null annotation counts as not custom.
        return (annotation != null && !annotation.defaultFilter());
    }

    private static void setFilterByBasePackage(ConfigurationBuilder configurationBuilder, List<String> basepackageList) {
        // When prefixes are given, classes under com.solvavo outside every listed prefix are
        // excluded too, because the filter applies to all inputs.
        if (CollectionUtils.isEmpty(basepackageList)) {
            return;
        }

        FilterBuilder filterBuilder = new FilterBuilder();
        basepackageList.forEach(basePackage -> filterBuilder.include(FilterBuilder.prefix(basePackage)));
        configurationBuilder.filterInputsBy(filterBuilder);
    }

    private static List<String> getCustomBasePackageList(String listOfBasePackage) {
        // Entries are not trimmed, so "a, b" yields the prefix " b".
        return StringUtils.isNotBlank(listOfBasePackage) ? Arrays.asList(listOfBasePackage.split(",")) : null;
    }
    

	
    public static CustomBackendRequestProvider loadCustomDataProviderByAnnotation() {
    	Set<Class<?>> annotatedTypes = getAnnotatedTypesWithGivenAnnotation(BackendRequestProvider.class);
    	try 
    	{
    		// Only the first element of the set is used, and a Set has no defined order when
    		// several classes carry the annotation. Null results when none exist or instantiation
    		// or the cast fails.
    		return annotatedTypes.size() > 0 ? (CustomBackendRequestProvider) annotatedTypes.stream().findFirst().get().newInstance() : null;
    	} catch (Throwable e) {
    		LOGGER.E().errorLog(Logger.T, "Unable to instantiate BackendRequestProvider.", e);
    	}
    	return null;
    }

}
