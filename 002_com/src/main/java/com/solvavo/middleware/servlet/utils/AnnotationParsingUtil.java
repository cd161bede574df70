/*
 * Discovers servlet filters, servlets and listeners marked with the middleware's custom
 * annotations by scanning the middleware library classloader with Reflections, creates them
 * reflectively, and supplies the helpers that decide for each request which filters apply. Each
 * annotation-based discovery method goes through getAnnotatedTypesWithGivenAnnotation, which
 * builds a fresh scan configuration from getConfigurationBuilder on every call, so each call
 * rescans and creates new instances. Filters are grouped by their annotation's filterOrder into
 * maps the caller supplies, then flattened or initialised in those maps' iteration order. Request
 * routing compares the request path against servlet URL patterns read from filter init parameters,
 * static resource prefixes and the composite servlet manager, with MWServlet chosen when nothing
 * else matches. Failures are logged and the offending class or entry is skipped rather than thrown
 * to the caller.
 */
package com.solvavo.middleware.servlet.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.wellato.dataadapter.annotations.utilities.ClassUtil;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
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
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class AnnotationParsingUtil {

    private static final Logger LOGGER = LogManager.getLogger(AnnotationParsingUtil.class);

    private AnnotationParsingUtil() {
    }

    /**
     * Fills all four caller-owned maps in one scan: every annotated filter goes into
     * filterWithAnnotationMap and orderMap, while non-default filters also go into the two custom
     * maps. The same instance is shared by every map it lands in, so state kept by a filter is
     * seen through each of them.
     */
    public static void parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap(
            Map<String, FilterMetadata> filterWithAnnotationMap,
            Map<Integer, List<Filter>> orderMap, Map<Integer, List<Filter>> customFilterOrderMap,
            Map<String, FilterMetadata> customFilterAnnotationLookUp) {
        getAnnotatedTypesWithGivenAnnotation(IntegrationCustomFilter.class)
                .forEach(annotatedClass -> {
                    try {
                        IntegrationCustomFilter annotation = annotatedClass
                                .getAnnotation(IntegrationCustomFilter.class);
                        // Needs an accessible no-argument constructor and a class that implements
                        // Filter; otherwise the error is caught below and only this class is
                        // skipped.
                        Filter filter = (Filter) annotatedClass.newInstance();
                        FilterMetadata filterMetadata = new FilterMetadata(filter, annotation);
                        if (!annotation.defaultFilter()) {
                            customFilterAnnotationLookUp.put(annotatedClass.getName(), filterMetadata);
                            addFiltersInMap(customFilterOrderMap, filterMetadata);
                        }
                        // Keyed by fully qualified class name, so a second class with the same
                        // name replaces the first in this map while both stay in orderMap.
                        filterWithAnnotationMap.put(annotatedClass.getName(), filterMetadata);
                        addFiltersInMap(orderMap, filterMetadata);
                    } catch (Throwable e) {
                        LOGGER.error("Exception occurred while trying to read annotations: ", e);
                    }
                });
    }

    /**
     * Collects only non-default filters; the instances are new ones, separate from any made by
     * parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap.
     */
    public static void parseCustomFilter(Map<Integer, List<Filter>> customFilterTreeMap,
            Map<String, FilterMetadata> filterAnnotationMap) {
        getAnnotatedTypesWithGivenAnnotation(IntegrationCustomFilter.class)
                .forEach(annotatedClass -> {
                    try {
                        IntegrationCustomFilter annotation = annotatedClass
                                .getAnnotation(IntegrationCustomFilter.class);
                        // The null check matters if the scan returns a type whose annotation is
                        // not directly present, for example one reached through a subtype.
                        if (isCustomFilter(annotation)) {
                            Filter filter = (Filter) annotatedClass.newInstance();
                            FilterMetadata filterMetadata = new FilterMetadata(filter, annotation);
                            filterAnnotationMap.put(annotatedClass.getName(), filterMetadata);
                            addFiltersInMap(customFilterTreeMap, filterMetadata);
                        }
                    } catch (Throwable e) {
                        LOGGER.error("Exception occurred while trying to read annotations", e);
                    }
                });
    }

    /**
     * Flattens the grouped filters in the map's own iteration order, so the result is in ascending
     * filterOrder only when the caller passes a sorted map; within one order value the list order
     * is kept.
     */
    public static List<Filter> getListFromMap(Map<Integer, List<Filter>> orderMap) {
        return orderMap.values().stream().flatMap(filter -> filter.stream())
                .collect(Collectors.toList());
    }

    /**
     * Walks keys in the map's iteration order and returns only filters whose init succeeded, so a
     * filter that throws during init is dropped from the chain instead of aborting startup.
     */
    public static List<Filter> fetchFiltersInOrderAndExecuteInit(FilterConfig filterConfig,
            Map<Integer, List<Filter>> orderMap) {
        LOGGER.info("fetching filters in order and execute init");
        List<Filter> filtersInOrder = new ArrayList<Filter>();
        Set<Integer> keySet = orderMap.keySet();
        for (Integer key : keySet) {
            List<Filter> list = orderMap.get(key);
            for (Filter filter : list) {
                try {
                    LOGGER.debug("initializing filter: {}", filter.getClass().getName());
                    filter.init(filterConfig);
                    // Added after init so the returned list never holds a filter that failed to
                    // initialise.
                    filtersInOrder.add(filter);
                } catch (Throwable e) {
                    LOGGER.error("Unable initialize Filter: {}", filter.getClass().getName(), e);
                }
            }
        }
        return filtersInOrder;
    }

    /*
     * Read servlet and static resource init params and put them into the given cache
     */
    public static void readServletsUsingInitParamsAndPutIntoCache(FilterConfig filterConfig,
            Map<String, String> servletMap, List<String> staticResourcesList) {
        LOGGER.info("inside readServletsUsingInitParamsAndPutIntoCache() method");
        try {
            // Expected format is comma-separated name-url pairs, for example "MWServlet-/services,
            // Foo-/foo" giving MWServlet to /services and Foo to /foo.
            String servletNamesWithUrlPatterns = filterConfig.getInitParameter("konyservlets");
            String staticResourcesNames = filterConfig.getInitParameter("staticResources");
            if (StringUtils.isNotBlank(servletNamesWithUrlPatterns)) {
                String[] servlets = servletNamesWithUrlPatterns.split(",");
                if (servlets != null && servlets.length > 0) {
                    for (String servlet : servlets) {
                        // An entry with no hyphen is ignored; one with several hyphens keeps only
                        // the first two parts, so "a-b-c" maps a to b, and a repeated name keeps
                        // the last url.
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
                // Entries are added untrimmed, so spaces around commas stay part of each prefix
                // used later in matching.
                for (String staticResource : staticResources) {
                    staticResourcesList.add(staticResource);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while reading filter init param", e);
        }
    }

    /**
     * Chooses patterns in priority order: explicit urlPatterns, then filterName, then the filter's
     * simple class name; for a class com.x.MyFilter with neither set, the result is {"MyFilter"}.
     */
    public static String[] getUrlPatterns(IntegrationCustomFilter integrationRuntimeFilter,
            Filter filter) {
        String[] urlPatterns = null;
        if (integrationRuntimeFilter.urlPatterns().length > 0) {
            urlPatterns = integrationRuntimeFilter.urlPatterns();
        } else if (StringUtils.isNotBlank(integrationRuntimeFilter.filterName())) {
            urlPatterns = new String[] {integrationRuntimeFilter.filterName()};
        } else {
            String[] split = filter.getClass().getName().split("\\.");
            urlPatterns = new String[] {split[split.length - 1]};
        }
        return urlPatterns;
    }

    public static boolean isRequestPatternMatchedWithConfigured(String actualUrlPath,
            String configuredUrlpath) {
        // Adds a leading slash so a configured "services" still matches a request "/services/foo";
        // a relative request path leaves the configured value unchanged.
        if (actualUrlPath.startsWith("/") && !configuredUrlpath.startsWith("/")) {
            configuredUrlpath = "/" + configuredUrlpath;
        }
        Pattern p = Pattern.compile(Pattern.quote(configuredUrlpath));
        Matcher m = p.matcher(actualUrlPath);
        // True only when the request path begins with the configured text, for example
        // "/services/foo" against "/services" is true, while "/api/services" is false even though
        // find() alone would succeed.
        return m.find() && actualUrlPath.startsWith(configuredUrlpath);
    }

    /**
     * Adds the filter at most once, on the first of its annotated servlet names whose path matches
     * the request; when none match, the list is left unchanged.
     */
    public static void addFilterIfServletPathFromRequestMatchesConfigured(String requestServletPath,
            IntegrationCustomFilter integrationRuntimeFilter, List<Filter> filtersNeedToBeExecuted,
            Filter filter, Map<String, String> servletMap, List<String> staticResourcesList) {
        LOGGER.info("Inside addFilterIfServletPathFromRequestMatchesConfigured()");
        String[] servletNames = integrationRuntimeFilter.servletNames();
        // servletMap comes from readServletsUsingInitParamsAndPutIntoCache, so a name missing
        // there has a null path and can only match through the MWServlet branch.
        for (String servletName : servletNames) {
            String configuredServeltPath = servletMap.get(servletName);
            // as we known the servletname using mwservelet then we dont need read web.xml to
            // findout the urlpattern , ideally we are finding the executing servlet
            // whether it is mwservlet or customservlet
            if ("MWServlet".equals(servletName) && findExecutingServletForTheRequestIsMWServlet(
                    requestServletPath, servletMap, staticResourcesList)) {
                LOGGER.info("Found the filter is mapped to MWServlet: {}",
                        filter.getClass().getName());
                filtersNeedToBeExecuted.add(filter);
                // Breaking stops the same filter from being added again for another servlet name
                // that also matches.
                break;
            } else if (StringUtils.isNotBlank(configuredServeltPath)
                    && isRequestPatternMatchedWithConfigured(requestServletPath,
                            configuredServeltPath)) {
                LOGGER.info("request pattern matched with configured url pattern : {}",
                        filter.getClass().getName());
                filtersNeedToBeExecuted.add(filter);
                break;
            }
        }
    }

    /**
     * Decides by elimination: the request belongs to MWServlet unless a static resource prefix, a
     * servlet URL pattern from the init parameters, or a servlet known to the composite manager
     * claims the path.
     */
    public static boolean findExecutingServletForTheRequestIsMWServlet(String requestServletPath,
            Map<String, String> servletMap, List<String> staticResources) {
        LOGGER.info("Inside findExecutingServletForTheRequestIsMWServlet()");
        boolean isServletExecutedIsMWServlet = true;

        // Iterate and compare the request Servlet Path value with configured static Resources.
        for (String staticResource : staticResources) {
            // Static resources are checked first and return at once, so a path under a static
            // prefix is never routed to MWServlet even if it matches a servlet pattern.
            if (isRequestPatternMatchedWithConfigured(requestServletPath, staticResource)) {
                // Found the servlet is StaticResource Servlet. so it is not MWServlet.
                return false;
            }
        }

        // Compare the request path with the servlet URL patterns configured in web.xml
        Collection<String> configuredServletUrlPatternsInWebxml = servletMap.values();
        // Every configured pattern counts here, including MWServlet's own entry if it appears in
        // servletMap, so such a path is reported as not MWServlet.
        for (String configuredServletUrlPatternINWebxml : configuredServletUrlPatternsInWebxml) {
            if (isRequestPatternMatchedWithConfigured(requestServletPath,
                    configuredServletUrlPatternINWebxml)) {
                // Found a servlet configured in web.xml for this path, so it is not MWServlet
                isServletExecutedIsMWServlet = false;
                break;
            }
        }

        // Iterate and verify the servlet is custom servlet
        if (isServletExecutedIsMWServlet && KonyCompositeServletManager.getInstance() != null) {
            // Only reached while no earlier check matched; when the composite manager is
            // unavailable the result stays true.
            isServletExecutedIsMWServlet = KonyCompositeServletManager.getInstance()
                    .getConfiguredServletWithGivenPath(requestServletPath) == null;
            // If the requested path pattern matches with the any configured servlet path patterns
            // then isServletExecutedIsMWServlet will be false; otherwise true.
        }
        LOGGER.info("isServletExecutedIsMWServlet: {}", isServletExecutedIsMWServlet);
        return isServletExecutedIsMWServlet;
    }

    /**
     * Creates one instance per annotated class found; classes that fail to instantiate or are not
     * ServletContextListener are logged and left out of the list.
     */
    public static List<ServletContextListener> getConfiguredCustomServletContextListeners() {
        List<ServletContextListener> servletContextListenerList = new ArrayList<>();
        getAnnotatedTypesWithGivenAnnotation(IntegrationServletContextListener.class)
                .forEach(annotatedClass -> {
                    try {
                        servletContextListenerList.add((ServletContextListener) annotatedClass.newInstance());
                    } catch (Throwable e) {
                        LOGGER.error("Exception occurred while initializing ServletContextListener",
                                e);
                    }
                });
        return servletContextListenerList;
    }

    /**
     * Same approach as the context listener lookup, for types annotated as session listeners.
     */
    public static List<HttpSessionListener> getConfiguredCustomHttpSessionListeners() {
        List<HttpSessionListener> httpSessionListenerList = new ArrayList<>();
        getAnnotatedTypesWithGivenAnnotation(IntegrationHttpSessionListener.class)
                .forEach(annotatedClass -> {
                    try {
                        httpSessionListenerList.add((HttpSessionListener) annotatedClass.newInstance());
                    } catch (Throwable t) {
                        LOGGER.error("Exception occurred while initializing HttpSessionListener",
                                t);
                    }
                });
        return httpSessionListenerList;
    }

    /**
     * Scans always include com.solvavo URLs plus resource URLs for the configured base packages;
     * when base packages are set, inputs are also filtered to those prefixes.
     */
    public static ConfigurationBuilder getConfigurationBuilder() throws MiddlewareException {
        // The scan reads classes through the middleware library classloader, so only types that
        // loader can reach are discovered.
        MiddlewareClassloaderManager middlewareClassLoaderManager =
                MiddlewareClassloaderFactory.getClassLoaderManager();
        ClassLoader classloader = middlewareClassLoaderManager.getMiddlewareLibClassLoader();
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.addClassLoader(classloader);
        String basePackages =
                (String) ClassLoaderProperties.BASE_PACKAGE_LIST.getFromConfig();
        LOGGER.debug("Value for KONY_SERVER_BASE_PACKAGE_LIST: {}", basePackages);
        // A null list, from a blank property, means no prefix filter is applied and no extra
        // resource URLs are looked up by package.
        List<String> basepackageList = getCustomBasePackageList(basePackages);
        // The fixed root package is always scanned, and the resource URLs for the configured base
        // packages are appended to that same list.
        List<URL> forPackage = ClassUtil.forPackage("com.solvavo", classloader);
        forPackage.addAll(middlewareClassLoaderManager.getResourceUrls(basepackageList));
        // The input filter is set before the URLs; both are read only when Reflections is built
        // from this configuration.
        setFilterByBasePackage(configurationBuilder, basepackageList);
        configurationBuilder.setUrls(forPackage);
        return configurationBuilder;
    }

    
    /**
     * Returns an empty list for empty input or any parse error, including a missing key, so
     * callers can iterate without null checks.
     */
    public static List<ServletConfigJson> convertRequestJsonToServletConfigJson(String requestJson, String key) {
        ArrayList<ServletConfigJson> ServletConfigJsonList = new ArrayList<>();
        if (StringUtils.isEmpty(requestJson)) {
            return ServletConfigJsonList;
        }
        try {
            ObjectMapper jsonTobjectMapper = new ObjectMapper();
            JSONObject reqObj = new JSONObject(requestJson);
            // org.json locates the value under the key, then Jackson binds its text to a List of
            // ServletConfigJson, for example {"servlets":[{...}]} with key "servlets".
            return jsonTobjectMapper.readValue(reqObj.get(key).toString(),
                    TypeFactory.defaultInstance().constructCollectionType(List.class,
                            ServletConfigJson.class));
        } catch (Exception e) {
            LOGGER.error("Error while parsing the request json", e);
            return ServletConfigJsonList;
        }
    }
    
    /**
     * Reads the array stored under the "servlets" key of the dynamic web configuration JSON.
     */
    public static List<ServletConfigJson> getConfiguredServletsFromJson(String requestJson) {
        return convertRequestJsonToServletConfigJson(requestJson, "servlets");
    }

    /**
     * Each servlet is created and initialised with the one shared ServletConfig, then mapped to
     * the URL patterns from its annotation; the map is keyed by instance, so each found class adds
     * one entry.
     */
    public static void loadServletsByAnnotation(Map<Servlet, String[]> servletmap,
            ServletConfig servletConfig) {

        getAnnotatedTypesWithGivenAnnotation(IntegrationCustomServlet.class)
                .forEach(annotatedClass -> {
                    try {
                        IntegrationCustomServlet annotation =
                                annotatedClass.getAnnotation(IntegrationCustomServlet.class);
                        Servlet servlet = (Servlet) annotatedClass.newInstance();
                        // init runs before the put, so a servlet whose init throws never enters
                        // the map.
                        servlet.init(servletConfig);
                        servletmap.put(servlet, annotation.urlPatterns());
                    } catch (Throwable e) {
                        LOGGER.error("Unable instantiate Servlet: {}", annotatedClass.getName(), e);
                    }
                });
    }

    /**
     * JSON-configured counterpart of loadServletsByAnnotation, loading each class by name through
     * the middleware classloader manager instead of scanning.
     */
    public static void loadServletsByJson(Map<Servlet, String[]> servletmap, ServletConfig servletConfig) {

        // The property is cast to String; a missing or empty value yields an empty list and
        // nothing is loaded.
        String configuredServlets = (String) ServerProperties.DYNAMIC_WEB_CONFIGURATION.getFromConfig();
        List<ServletConfigJson> configuredServletsFromJson =
                getConfiguredServletsFromJson(configuredServlets);
        for (ServletConfigJson servletConfigJson : configuredServletsFromJson) {
            try {
                // Each entry is handled in its own try, so one bad class name or failing init
                // skips only that servlet.
                Servlet servlet = (Servlet) MiddlewareClassloaderFactory.getClassLoaderManager()
                        .getInstance(servletConfigJson.getClassName());
                servlet.init(servletConfig);
                servletmap.put(servlet, servletConfigJson.getUrlPattern());
            } catch (Throwable e) {
                LOGGER.error("Unable instantiate Servlet: {}", servletConfigJson.getClassName(),e);
            }
        }
    }

    /**
     * Despite its name, the first argument is matched as the request path against each pattern;
     * true on the first prefix match, false for an empty array.
     */
    public static boolean isRequestPatternMatchedWithConfigured(String configuredUrlpath,
            String[] configuredServletUrlPatterns) {
        for (String configuredServletUrlPattern : configuredServletUrlPatterns) {
            if (isRequestPatternMatchedWithConfigured(configuredUrlpath,
                    configuredServletUrlPattern)) {
                return true;
            }
        }
        return false;
    }

    public static String getServletPath(HttpServletRequest request) {
        // Strips the first occurrence of the context path from the URI, so "/app/services/x" with
        // context "/app" gives "/services/x"; the context path is read as a regular expression by
        // replaceFirst.
        return request.getRequestURI().replaceFirst(request.getContextPath(), "");
    }

    /**
     * Orders filters by ascending filterOrder taken from each annotation, for example orders 20, 5
     * and 10 give the filters in the order 5, 10, 20.
     */
    public static List<Filter> getFiltersAsList(Map<String, FilterMetadata> filterAnnotationMap) {
        return filterAnnotationMap
                .entrySet().stream().sorted((e1, e2) -> Integer.valueOf(
                        e1.getValue().getFilterAnnotation().filterOrder())
                        .compareTo(e2.getValue().getFilterAnnotation().filterOrder()))
                .map(e -> e.getValue().getFilter()).collect(Collectors.toList());
    }

    /**
     * Returns an empty set on any failure, so every caller quietly finds nothing instead of
     * failing.
     */
    static Set<Class<?>> getAnnotatedTypesWithGivenAnnotation(
            Class<? extends Annotation> annotation) {
        LOGGER.debug("inside getAnnotatedTypesWithGivenAnnotation()");
        try {
            ConfigurationBuilder configurationBuilder = AnnotationParsingUtil.getConfigurationBuilder();
            // The type-annotation and subtype scanners are both set here because
            // getTypesAnnotatedWith relies on the indexes they build.
            configurationBuilder.setScanners(new Scanner[] {new TypeAnnotationsScanner(), new SubTypesScanner()});
            Reflections reflections = new Reflections(configurationBuilder);
            // The true argument makes Reflections follow the @Inherited rule instead of returning
            // every subtype of an annotated class.
            Set<Class<?>> annotatedTypes = reflections.getTypesAnnotatedWith(annotation, true);
            LOGGER.debug("Loaded {} annotations of type {}." , annotatedTypes.size(), annotation.getSimpleName());
            return annotatedTypes;
        } catch (Throwable e) {
            LOGGER.error("IOException occurred while scanning annotations", e);
        }
        return new HashSet<>();
    }

    /**
     * Groups filters under their filterOrder, appending in arrival order; for example filters A
     * and B with order 10 and C with order 5 give {5:[C], 10:[A, B]}.
     */
    private static void addFiltersInMap(Map<Integer, List<Filter>> orderMap,
            FilterMetadata filterMetadata) {
        List<Filter> filterList = orderMap.get(filterMetadata.getFilterAnnotation().filterOrder());
        if (filterList == null) {
            filterList = new ArrayList<Filter>();
        }
        filterList.add(filterMetadata.getFilter());
        // The put is needed for a newly created list and merely rewrites the same list otherwise.
        orderMap.put(filterMetadata.getFilterAnnotation().filterOrder(), filterList);
    }

    /**
     * Non-default filters count as custom; a null annotation is treated as not custom.
     */
    private static boolean isCustomFilter(IntegrationCustomFilter annotation) {
        return annotation != null && !annotation.defaultFilter();
    }

    /**
     * With no base packages the builder is left unfiltered; otherwise only inputs whose names
     * start with one of the prefixes are scanned, and several prefixes are combined as
     * alternatives.
     */
    private static void setFilterByBasePackage(ConfigurationBuilder configurationBuilder,
            List<String> basepackageList) {
        if (CollectionUtils.isEmpty(basepackageList)) {
            return;
        }
        FilterBuilder filterBuilder = new FilterBuilder();
        basepackageList.forEach(
                basePackage -> filterBuilder.include(FilterBuilder.prefix(basePackage)));
        configurationBuilder.filterInputsBy(filterBuilder);
    }

    private static List<String> getCustomBasePackageList(String listOfBasePackage) {
        // Splits on commas without trimming and returns a fixed-size list, or null when the
        // property is blank.
        return StringUtils.isNotBlank(listOfBasePackage)
                ? Arrays.asList(listOfBasePackage.split(",")) : null;
    }

}
