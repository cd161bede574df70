/*
 * Finds filter, servlet and listener classes by scanning annotations with Reflections over the
 * middleware lib classloader, instantiates them, and decides which filters apply to a request
 * path. Every scan goes through getAnnotatedTypesWithGivenAnnotation, which uses the builder from
 * getConfigurationBuilder. Filters are grouped into caller-supplied TreeMaps keyed by their
 * annotation's filterOrder, so iterating a map yields the filters in ascending order. Request
 * routing compares the request path with URL prefixes read from filter init parameters and with
 * servlets known to KonyCompositeServletManager. Most methods log failures and return empty or
 * partial results instead of throwing.
 */
package com.solvavo.middleware.servlet.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.wellato.dataadapter.annotations.utilities.ClassUtil;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.servlet.IntegrationCustomServlet;
import com.solvavo.middleware.servlet.KonyCompositeServletManager;
import com.solvavo.middleware.servlet.ServletConfigJson;
import com.solvavo.middleware.servlet.filters.FilterMetadata;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.servlet.listeners.IntegrationHttpSessionListener;
import com.solvavo.middleware.servlet.listeners.IntegrationServletContextListener;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public final class AnnotationParsingUtil {

    private AnnotationParsingUtil() {
    }

    private static final Logger LOGGER = Logger.getLogger(AnnotationParsingUtil.class);

    /**
     * Builds a fresh Reflections instance on each call, so every call rescans the classpath. Any
     * Throwable raised during the scan is logged and an empty set is returned.
     */
    public static Set<Class<?>> getAnnotatedTypesWithGivenAnnotation(Class<? extends Annotation> annotation) {
        LOGGER.info("inside getAnnotatedTypesWithGivenAnnotation()");
        
        Set<Class<?>> typesAnnotatedWith = new HashSet<>();
        try {
            ConfigurationBuilder configurationBuilder = AnnotationParsingUtil.getConfigurationBuilder();
            
            // The type-annotation scanner indexes the annotations, and the subtypes scanner is
            // added alongside it for Reflections' annotated-type lookup.
            configurationBuilder.setScanners(new Scanner[] {new TypeAnnotationsScanner(), new SubTypesScanner()});
            Reflections reflections = new Reflections(configurationBuilder);
            typesAnnotatedWith = reflections.getTypesAnnotatedWith(annotation);
        } catch (Throwable e) {
            LOGGER.error("IOException occurred while scanning annotations : ", e);
        }
        return typesAnnotatedWith;
    }


    /**
     * Fills all four caller-owned maps from a single scan. Every annotated class goes into
     * filterWithAnnotationMap and orderMap. Only classes whose annotation has defaultFilter false
     * also go into the two custom maps. The name maps are keyed by fully qualified class name.
     */
    public static void parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap(
            Map<String, FilterMetadata> filterWithAnnotationMap,
            TreeMap<Integer, List<Filter>> orderMap,
            TreeMap<Integer, List<Filter>> customFilterOrderMap,
            Map<String, FilterMetadata> customFilterAnnotationLookUp) {

        Set<Class<?>> typesAnnotatedWith =
                AnnotationParsingUtil.getAnnotatedTypesWithGivenAnnotation(IntegrationCustomFilter.class);
        LOGGER.info("Trying to load a total filters of size: " + typesAnnotatedWith.size());
        if (CollectionUtils.isNotEmpty(typesAnnotatedWith)) {
            for (Class<?> annotatedClass : typesAnnotatedWith) {
                try {
                    IntegrationCustomFilter annotation = annotatedClass.getAnnotation(IntegrationCustomFilter.class);
                    if (annotation != null) {
                        // Needs an accessible no-arg constructor and a class that implements
                        // Filter. A failure skips only this class, and the catch below logs it.
                        Filter filter = (Filter) annotatedClass.newInstance();
                        FilterMetadata filterMetadata = new FilterMetadata(filter, annotation);
                        // The same Filter instance is shared by the custom maps and the full maps,
                        // so it is created once.
                        if (!annotation.defaultFilter()) {
                            customFilterAnnotationLookUp.put(annotatedClass.getName(), filterMetadata);
                            addFiltersInMap(customFilterOrderMap, filterMetadata);
                        }
                        filterWithAnnotationMap.put(annotatedClass.getName(), filterMetadata);
                        // Both default and custom filters will be added in orderMap
                        addFiltersInMap(orderMap, filterMetadata);
                    }
                } catch (Throwable e) {
                    LOGGER.error("Exception occurred while trying to read annotations: ", e);
                }
            }

        }
    }

    /**
     * Like the method above, but it only collects custom filters, those with defaultFilter false,
     * into the two given maps. Default filters are ignored.
     */
    public static void parseCustomFilter(TreeMap<Integer, List<Filter>> customFilterTreeMap,
            Map<String, FilterMetadata> filterAnnotationMap) {

        Set<Class<?>> typesAnnotatedWith =
                AnnotationParsingUtil.getAnnotatedTypesWithGivenAnnotation(IntegrationCustomFilter.class);
        LOGGER.info("Trying to load a total filters of size: " + typesAnnotatedWith.size());
        if (CollectionUtils.isNotEmpty(typesAnnotatedWith)) {
            for (Class<?> annotatedClass : typesAnnotatedWith) {
                try {
                    IntegrationCustomFilter annotation = annotatedClass.getAnnotation(IntegrationCustomFilter.class);
                    if (isCustomFilter(annotation)) {
                        Filter filter = (Filter) annotatedClass.newInstance();
                        FilterMetadata filterMetadata = new FilterMetadata(filter, annotation);
                        filterAnnotationMap.put(annotatedClass.getName(), filterMetadata);
                        addFiltersInMap(customFilterTreeMap, filterMetadata);
                    }
                } catch (Throwable e) {
                    LOGGER.error("Exception occurred while trying to read annotations: ", e);
                }
            }

        }
    }
    
    /**
     * Concatenates the lists in the map's iteration order. For a TreeMap this is ascending
     * filterOrder, and within one order the insertion order.
     */
    public static List<Filter> getListFromMap(Map<Integer, List<Filter>> orderMap){
        return orderMap.values().stream().flatMap(filter -> filter.stream()).collect(Collectors.toList());
    }

    /**
     * Calls init on each filter in ascending key order. A filter whose init throws is logged and
     * left out of the returned list, so the list holds only the successfully initialized filters,
     * in order.
     */
    public static ArrayList<Filter> fetchFiltersInOrderAndExecuteInit(FilterConfig filterConfig,
            TreeMap<Integer, List<Filter>> orderMap) {
        LOGGER.info("fetching filters in order and execute init");
        ArrayList<Filter> filtersInOrder = new ArrayList<>();
        Set<Integer> keySet = orderMap.keySet();
        for (Integer key : keySet) {
            List<Filter> list = orderMap.get(key);
            for (Filter filter : list) {
                try {
                    LOGGER.debug("initializing filter: " + filter.getClass().getName());
                    filter.init(filterConfig);
                    filtersInOrder.add(filter);
                } catch (Throwable e) {
                    LOGGER.error("Unable initialize Filter: " + filter.getClass().getName(), e);
                }
            }
        }
        return filtersInOrder;
    }


    /**
     * Reads the servlets from filterconfig along with its mapped url patterns and put it in the list
     * 
     * @param filterConfig
     * @param servletMap
     * @param staticResourcesList
     */
    public static void readServletsUsingInitParamsAndPutIntoCache(FilterConfig filterConfig,
            Map<String, String> servletMap, List<String> staticResourcesList) {
        LOGGER.info("inside readServletsUsingInitParamsAndPutIntoCache() method");
        try {
            // The expected format is comma-separated name-url pairs. For example,
            // "MWServlet-/services,Other-/other" maps MWServlet to /services and Other to /other.
            String servletNamesWithUrlPatterns = filterConfig.getInitParameter("konyservlets");
            String staticResourcesNames = filterConfig.getInitParameter("staticResources");
            if (StringUtils.isNotBlank(servletNamesWithUrlPatterns)) {
                String[] servlets = servletNamesWithUrlPatterns.split(",");
                if (servlets != null && servlets.length > 0) {
                    for (String servlet : servlets) {
                        // An entry without a hyphen is skipped. With extra hyphens, only the first
                        // two pieces are used: "A-/x-y" maps A to /x.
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
                // Static resource entries are added as they are, without trimming, and later serve
                // as URL prefixes.
                for (String staticResource : staticResources) {
                    staticResourcesList.add(staticResource);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while reading filter init param", e);
        }
    }

    /**
     * Each filter will have few urlpatterns on which it has to be applied. This method provides an array of urlpatterns
     * based on the set given in an annotation.
     * 
     * @param integrationRuntimeFilter
     * @param filter
     * @return
     */
    public static String[] getUrlPatterns(IntegrationCustomFilter integrationRuntimeFilter, Filter filter) {
        // The precedence is explicit urlPatterns, then filterName, then the simple class name. For
        // example, a filter class a.b.AuthFilter with neither attribute set yields {"AuthFilter"}.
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

    /**
     * Checks if the pattern of actual incoming request url pattern matches with the configured url patterns.
     * 
     * @param actualUrlPath
     * @param configuredUrlpath
     * @return
     */
    public static boolean isRequestPatternMatchedWithConfigured(String actualUrlPath, String configuredUrlpath) {
        // A slash is prepended only when the request path has one and the configured path does
        // not. For example, configured "services" becomes "/services" for the request
        // "/services/x".
        if (actualUrlPath.startsWith("/") && !configuredUrlpath.startsWith("/")) {
            configuredUrlpath = new StringBuilder("/").append(configuredUrlpath).toString();
        }
        // Pattern.quote makes the configured value literal, so characters such as '*' have no
        // wildcard meaning. Together with startsWith this is a plain prefix test: "/services"
        // matches "/services/x" and also "/servicesX".
        Pattern p = Pattern.compile(Pattern.quote(configuredUrlpath));
        Matcher m = p.matcher(actualUrlPath);
        // checking the configured url pattern matches at the beginning of the actual path
        return m.find() && actualUrlPath.startsWith(configuredUrlpath);
    }

    /**
     * Checks for every servletname in the list of servlets which the filters stored in the list of filters needs to be
     * executed
     * 
     * @param requestServletPath
     * @param integrationRuntimeFilter
     * @param filtersNeedToBeExecuted
     * @param filter
     * @param servletMap
     * @param staticResourcesList
     */
    public static void addFilterIfServletPathFromRequestMatchesConfigured(String requestServletPath,
            IntegrationCustomFilter integrationRuntimeFilter, List<Filter> filtersNeedToBeExecuted, Filter filter,
            Map<String, String> servletMap, List<String> staticResourcesList) {
        LOGGER.info("Inside addFilterIfServletPathFromRequestMatchesConfigured()");
        String configuredServeltPath;
        // Tries each servlet name from the annotation in order. The break statements ensure the
        // filter is added at most once per call.
        String[] servletNames = integrationRuntimeFilter.servletNames();
        for (String servletName : servletNames) {
            configuredServeltPath = servletMap.get(servletName);
            // MWServlet has no direct path check; it matches when no other servlet or static
            // resource claims the request path.
            if ("MWServlet".equals(servletName) && AnnotationParsingUtil
                    .findExecutingServletForTheRequestIsMWServlet(requestServletPath, servletMap, staticResourcesList)) {
                LOGGER.info("Found the filter is mapped to MWServlet: " + filter.getClass().getName());
                filtersNeedToBeExecuted.add(filter);
                break;
            }
            // if true, adding the filter to the list of filters for execution.
            if (StringUtils.isNotBlank(configuredServeltPath)
                    && isRequestPatternMatchedWithConfigured(requestServletPath, configuredServeltPath)) {
                LOGGER.info(
                        "request pattern matched with configured url pattern : " + filter.getClass().getName());
                filtersNeedToBeExecuted.add(filter);
                break;
            }
        }
    }

    /**
     * This method will find whether the current servlet in which request is processing is MWServlet or not by comparing
     * the servletpath of incoming request with the url patterns of all servlets configured in web.xml including
     * MWServlet.
     * 
     * @param requestServletPath
     * @param servletMap
     * @param staticResources
     * @return
     */
    public static boolean findExecutingServletForTheRequestIsMWServlet(String requestServletPath,
            Map<String, String> servletMap, List<String> staticResources) {
        LOGGER.info("Inside findExecutingServletForTheRequestIsMWServlet()");
        // Starts as true so that a path no configured prefix claims is treated as MWServlet's.
        boolean isServletExecutedIsMWServlet = true;
        for (String staticResource : staticResources) {
            // A static resource prefix wins immediately. For example, a static resource "/static"
            // makes "/static/app.js" return false.
            if (AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath, staticResource)) {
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
        // When no web.xml servlet matches, the path still belongs to MWServlet only if the
        // composite servlet manager has no servlet registered for it. If the manager instance is
        // null, the result stays true.
        if (isServletExecutedIsMWServlet && KonyCompositeServletManager.getInstance() != null) {
            isServletExecutedIsMWServlet = KonyCompositeServletManager.getInstance()
                    .getConfiguredServletWithGivenPath(requestServletPath) == null;
        }
        LOGGER.info("isServletExecutedIsMWServlet: " + isServletExecutedIsMWServlet);
        return isServletExecutedIsMWServlet;
    }


    /**
     * Instantiates every class annotated with IntegrationServletContextListener. A class that
     * fails to instantiate or cast is logged and skipped, so the list may be shorter than the scan
     * result.
     */
    public static ArrayList<ServletContextListener> getConfiguredCustomServletContextListeners() {
        ArrayList<ServletContextListener> servletContextListenerList = new ArrayList<>();
        Set<Class<?>> customServletListners =
                AnnotationParsingUtil.getAnnotatedTypesWithGivenAnnotation(IntegrationServletContextListener.class);
        LOGGER.info(
                "Trying to load a total custom http servlet context listeners of size: " + customServletListners.size());
        if (customServletListners != null && CollectionUtils.isNotEmpty(customServletListners)) {
            for (Class<?> customServletListner : customServletListners) {
                try {
                    servletContextListenerList.add((ServletContextListener) customServletListner.newInstance());
                } catch (Throwable e) {
                    LOGGER.error("Exception occurred while initializing ServletContextListener", e);
                }
            }
        }
        return servletContextListenerList;
    }

    /**
     * Same process for IntegrationHttpSessionListener, producing HttpSessionListener instances.
     */
    public static ArrayList<HttpSessionListener> getConfiguredCustomHttpSessionListeners() {
        ArrayList<HttpSessionListener> httpSessionListenerList = new ArrayList<>();
        Set<Class<?>> customHttpListners =
                AnnotationParsingUtil.getAnnotatedTypesWithGivenAnnotation(IntegrationHttpSessionListener.class);
        LOGGER.info("Trying to load a total custom http session listeners of size: " + customHttpListners.size());
        if (customHttpListners != null && CollectionUtils.isNotEmpty(customHttpListners)) {
            for (Class<?> customHttpListner : customHttpListners) {
                try {
                    httpSessionListenerList.add((HttpSessionListener) customHttpListner.newInstance());
                } catch (Throwable e) {
                    LOGGER.error("Exception occurred while initializing HttpSessionListener", e);
                }
            }
        }
        return httpSessionListenerList;
    }


    public static ConfigurationBuilder getConfigurationBuilder() {

        MiddlewareClassloaderManager middlewareClassLoaderManager =
                MiddlewareClassloaderFactory.getClassLoaderManager();
        // Scanning through the middleware lib classloader lets classes loaded by it be found and
        // instantiated by the callers.
        ClassLoader classloader = middlewareClassLoaderManager.getMiddlewareLibClassLoader();
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.addClassLoader(classloader);

        String basePackages = ConfigUtility.getProperty("kony.server.basepackage.list");
        LOGGER.debug("Value for KONY_SERVER_BASE_PACKAGE_LIST: " + basePackages);
        // The property holds a comma-separated list of packages. Blank yields null, which
        // setFilterByBasePackage treats as no filter.
        List<String> basepackageList = getCustomBasePackageList(basePackages);
        // The URLs for the com.solvavo package are always scanned, and the manager's resource URLs
        // for the configured base packages are appended to them.
        List<URL> forPackage =
                ClassUtil.forPackage("com.solvavo", new ClassLoader[] {classloader});
        forPackage.addAll(middlewareClassLoaderManager.getResourceUrls(basepackageList));
        // When base packages are given, Reflections only accepts inputs matching one of the listed
        // prefixes, which also applies to the com.solvavo URLs.
        setFilterByBasePackage(configurationBuilder, basepackageList);
        configurationBuilder.setUrls(forPackage);

        return configurationBuilder;
    }

    /**
     * converts the configuration json string to {@link ServletConfigJson} object as the list grows. We can add different
     * config params
     * 
     * @param requestJson
     * @return
     */
    public static List<ServletConfigJson> convertRequestJsonToServletConfigJson(String requestJson, String key) {
        ArrayList<ServletConfigJson> ServletConfigJsonList = new ArrayList<>();
        // An empty or null input returns an empty list without parsing.
        if (StringUtils.isEmpty(requestJson)) {
            return ServletConfigJsonList;
        }
        ObjectMapper jsonTobjectMapper = new ObjectMapper();
        try {
            // org.json extracts the value under the given key, which is then serialized back to a
            // string and bound by Jackson to a list of ServletConfigJson. A missing key or
            // malformed JSON is logged and yields an empty list.
            JSONObject reqObj = new JSONObject(requestJson);
            return jsonTobjectMapper.readValue(reqObj.get(key).toString(),
                    TypeFactory.defaultInstance().constructCollectionType(List.class, ServletConfigJson.class));
        } catch (Exception e) {
            LOGGER.error("Error while parsing the request json", e);
        }
        return ServletConfigJsonList;
    }

    /**
     * parses the json string of servlets in the format of {@link ServletConfigJson}. config params
     * 
     * @param requestJson
     * @return
     */
    public static List<ServletConfigJson> getConfiguredServletsFromJson(String requestJson) {
        // Expects a JSON object whose "servlets" key holds an array of servlet entries.
        return convertRequestJsonToServletConfigJson(requestJson, "servlets");
    }


    /**
     * Each annotated class is instantiated and initialized with the shared ServletConfig before it
     * is stored. Keys are the servlet instances, values the annotation's URL patterns. A class
     * that fails is logged and left out.
     */
    public static void loadServletsByAnnotation(Map<Servlet, String[]> servletmap, ServletConfig servletConfig) {
        Set<Class<?>> servletsWithAnnotations = AnnotationParsingUtil.getAnnotatedTypesWithGivenAnnotation(IntegrationCustomServlet.class);
        LOGGER.info("Trying to load a total custom servlets of size: " + servletsWithAnnotations.size());
        if (servletsWithAnnotations != null && CollectionUtils.isNotEmpty((servletsWithAnnotations))) {
            for (Class<?> annotatedClass : servletsWithAnnotations) {
                try {
                    IntegrationCustomServlet annotation = annotatedClass.getAnnotation(IntegrationCustomServlet.class);
                    Servlet servlet = (Servlet) annotatedClass.newInstance();
                    servlet.init(servletConfig);
                    servletmap.put(servlet, annotation.urlPatterns());
                } catch (Throwable e) {
                    LOGGER.error("Unable instantiate Servlet: " + annotatedClass.getName(), e);
                }
            }
        }
    }

    public static void loadServletsByJson(Map<Servlet, String[]> servletmap,
            ServletConfig servletConfig) {
        // The servlet list comes from the KONY_SERVER_DYNAMIC_WEB_CONFIGURATION property, read
        // through the "servlets" key. Instances are created by class name through the classloader
        // manager.
        String configuredServlets = ConfigUtility.getProperty("KONY_SERVER_DYNAMIC_WEB_CONFIGURATION");
        List<ServletConfigJson> configuredServletsFromJson = AnnotationParsingUtil.getConfiguredServletsFromJson(configuredServlets);
        for (ServletConfigJson servletConfigJson : configuredServletsFromJson) {
            try {
                Servlet servlet = (Servlet) MiddlewareClassloaderFactory.getClassLoaderManager()
                        .getInstance(servletConfigJson.getClassName());
                // init runs before the servlet is stored, so a servlet whose init throws is never
                // added to the map.
                servlet.init(servletConfig);
                servletmap.put(servlet, servletConfigJson.getUrlPattern());
            } catch (Throwable e) {
                LOGGER.error("Unable instantiate Servlet: " + servletConfigJson.getClassName(), e);
            }
        }
    }


    /**
     * Checks if the pattern of actual incoming request url pattern matches with any one of the configured url patterns.
     * 
     * @param configuredUrlpath
     * @param configuredServletUrlPatterns
     * @return
     */
    public static boolean isRequestPatternMatchedWithConfigured(String configuredUrlpath,
            String[] configuredServletUrlPatterns) {
        // Returns true on the first matching pattern, using the prefix test above with the first
        // argument as the request path. An empty array returns false.
        for (String configuredServletUrlPattern : configuredServletUrlPatterns) {
            if (AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(configuredUrlpath,
                    configuredServletUrlPattern)) {
                return true;
            }
        }
        return false;
    }

    public static String getServletPath(HttpServletRequest request) {
        // Strips the first occurrence of the context path, which replaceFirst reads as a regular
        // expression. For example, the URI "/app/services/x" with context "/app" gives
        // "/services/x".
        return request.getRequestURI().replaceFirst(request.getContextPath(), "");
    }

    /**
     * Provides the filter list sorted based on the filter order set on the filter by developer.
     * 
     * @param filterAnnotationMap
     * @return
     */
    public static List<Filter> getFiltersAsList(Map<String, FilterMetadata> filterAnnotationMap) {
        // Sorts ascending by filterOrder. The sort is stable, so filters with equal order keep the
        // map's iteration order.
        return filterAnnotationMap.entrySet().stream()
                .sorted((e1, e2) -> Integer.valueOf(e1.getValue().getFilterAnnotation().filterOrder())
                .compareTo(Integer.valueOf(e2.getValue().getFilterAnnotation().filterOrder()))).map(e -> e.getValue().getFilter())
                .collect(Collectors.toList());
    }


    // private methods

    private static void addFiltersInMap(Map<Integer, List<Filter>> orderMap, FilterMetadata filterMetadata) {
        // Groups filters that share a filterOrder into one list. For example, two filters with
        // order 10 end up together in the list under key 10, in scan order.
        List<Filter> filterList = orderMap.get(filterMetadata.getFilterAnnotation().filterOrder());
        if (filterList == null) {
            filterList = new ArrayList<Filter>();
        }
        filterList.add(filterMetadata.getFilter());
        orderMap.put(filterMetadata.getFilterAnnotation().filterOrder(), filterList);
    }

    private static boolean isCustomFilter(IntegrationCustomFilter annotation) {
        // A missing annotation counts as not custom, so classes without it are skipped rather than
        // failing.
        return annotation != null && !annotation.defaultFilter();
    }

    private static void setFilterByBasePackage(ConfigurationBuilder configurationBuilder, List<String> basepackageList) {

        // Null or empty means no input filter, so all scanned URLs are accepted.
        if (CollectionUtils.isEmpty(basepackageList)) {
            return;
        }

        FilterBuilder filterBuilder = new FilterBuilder();
        basepackageList.forEach(basePackage -> filterBuilder.include(FilterBuilder.prefix(basePackage)));

        configurationBuilder.filterInputsBy(filterBuilder);
    }

    /**
     * @param listOfBasePackage
     * @return
     */
    private static List<String> getCustomBasePackageList(String listOfBasePackage) {
        if (StringUtils.isNotBlank(listOfBasePackage)) {
            // The entries are not trimmed, so "a.b, c.d" yields the prefix " c.d" with a leading
            // space.
            return Arrays.asList(listOfBasePackage.split(","));
        }
        return null;
    }

}
