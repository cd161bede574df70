/*
 * Servlet filter that runs, for each request, an ordered subset of filters discovered by
 * AnnotationParsingUtil. Filters are chosen by the servlet names or URL patterns in each filter's
 * IntegrationCustomFilter annotation. init fills the nested KonyFilterFactory singleton with all
 * filters and with the custom subset, ordered by their TreeMap keys, plus servlet and
 * static-resource data read from init params, and then registers the factory as a class-loader
 * observer. doFilter asks the factory for a KonyFilterChain that wraps the container chain, and
 * the selected list is cached per servlet path. On a class-loader update only the custom filters
 * are destroyed and rebuilt and the cache is dropped, while destroy tears down all filters and
 * discards the singleton.
 */
package com.solvavo.middleware.servlet.filters;

import com.solvavo.middleware.classloader.MiddlewareClassloaderEvent;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderObserver;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class KonyCompositeFilter implements Filter {
    private final static Logger LOGGER = Logger.getLogger(KonyCompositeFilter.class);

    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.info("initializing filters");
        KonyFilterFactory konyFilterFactory = KonyFilterFactory.getInstance();
        // Filters are loaded and their filterConfig stored before registration, so onUpdate can
        // reinitialise custom filters with that config.
        konyFilterFactory.intializeConfiguredFiltersAndPutIntoCache(filterConfig);
        AnnotationParsingUtil.readServletsUsingInitParamsAndPutIntoCache(filterConfig, konyFilterFactory.servletMap, konyFilterFactory.staticResourcesList);
        MiddlewareClassloaderFactory.getClassLoaderManager().register(konyFilterFactory);

    }

    /**
     * IOException and ServletException are logged and rethrown to the container. Any other
     * exception is logged and swallowed, so doFilter returns normally.
     */
    public void doFilter
            (ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        LOGGER.info("doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)");
        try {
            // The cast needs an HTTP request. Any other request type raises ClassCastException,
            // which the generic catch logs.
            KonyFilterChain konyFilterChain = KonyFilterFactory.getInstance().createAndFetchFilterChainAddFiltersTobeExecuted(filterChain, (HttpServletRequest) request);
            konyFilterChain.doFilter(request, response);
        } catch (IOException | ServletException e) {
            LOGGER.error("Exception occurred while executing filters ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Exception occurred while executing filters ", e);
        }
    }

    @Override
    public void destroy() {
        LOGGER.info("Invoking destroy");
        // Filters are destroyed before the factory is unregistered and its structures cleared.
        // Nulling the singleton afterwards makes a later getInstance build a fresh factory.
        KonyFilterFactory.getInstance().destroy();
        MiddlewareClassloaderFactory.getClassLoaderManager().unregister(KonyFilterFactory.getInstance());
      /*destroying all the data structures*/
        KonyFilterFactory.clear();
        KonyFilterFactory.getInstance().filterConfig = null;
        KonyFilterFactory.konyFilterFactoryInstance = null;
    }

    private static class KonyFilterFactory implements MiddlewareClassloaderObserver {
        /**
         * Created eagerly. getInstance recreates it lazily once destroy has set it to null.
         */
        private static KonyFilterFactory konyFilterFactoryInstance = new KonyFilterFactory();
        /**
         * Every filter in execution order. Request threads iterate this copy-on-write list while
         * onUpdate changes its contents.
         */
        private final List<Filter> allFiltersInOrder = new CopyOnWriteArrayList();
        /**
         * The subset that is destroyed and rebuilt when the class loader is updated.
         */
        private final List<Filter> customFiltersInOrder = new CopyOnWriteArrayList();
        /**
         * Keyed by filter class name, so the annotation for a filter is found through
         * filter.getClass().getName().
         */
        private final Map<String, FilterMetadata> filterWithAnnotationMap = new ConcurrentHashMap<String, FilterMetadata>();
        /**
         * Selected filters per servlet path. Empty lists are stored too, so a path with no filters
         * skips the scan next time.
         */
        private final Map<String, List<Filter>> filterCacheByUri = new ConcurrentHashMap<String, List<Filter>>();
        private FilterConfig filterConfig = null;
        /**
         * Servlet data and static-resource paths read from init params in
         * KonyCompositeFilter.init, used for servlet-name matching.
         */
        private final Map<String, String> servletMap = new HashMap();
        private final List<String> staticResourcesList = new ArrayList<String>();

        @Override
        public void onUpdate(MiddlewareClassloaderEvent event) {
            // The old custom filters are destroyed and dropped from the all-filter list and the
            // annotation map, and the path cache is emptied so chains are rebuilt.
            // Reinitialisation runs even if clearing failed.
            try {
                destroyFiltersAndRemoveFromFilterMap(customFiltersInOrder);
                konyFilterFactoryInstance.customFiltersInOrder.clear();
                konyFilterFactoryInstance.filterCacheByUri.clear();
            } catch (Exception e) {
                LOGGER.error("Exception while clearing the filters.", e);
            }
            intializeCustomFilters(filterConfig);
        }

        private static KonyFilterFactory getInstance() {
            if (konyFilterFactoryInstance == null) {
                konyFilterFactoryInstance = new KonyFilterFactory();
            }
            return konyFilterFactoryInstance;
        }

        private static void clear() {
            konyFilterFactoryInstance.filterWithAnnotationMap.clear();
            konyFilterFactoryInstance.allFiltersInOrder.clear();
            konyFilterFactoryInstance.filterCacheByUri.clear();
        }

        private void destroy() {
            for (Filter filter : allFiltersInOrder) {
                try {
                    filter.destroy();
                } catch (Exception e) {
                    LOGGER.error("Exception occurred while destroying filter", e);
                }
            }
        }

        private void destroyFiltersAndRemoveFromFilterMap(List<Filter> filtersInOrder) {
            // If a filter's destroy throws, its removal from both structures is skipped, but the
            // loop carries on with the next filter.
            for (Filter filter : filtersInOrder) {
                try {
                    filter.destroy();
                    allFiltersInOrder.remove(filter);
                    filterWithAnnotationMap.remove(filter.getClass().getName());
                } catch (Exception e) {
                    LOGGER.error("Exception occurred while destroying filter", e);
                }
            }
        }

        /**
         * Contents are replaced in place, so the final list fields keep the same list objects.
         */
        private void setFiltersInOrder(List<Filter> sourceList, List<Filter> newList) {
            sourceList.clear();
            sourceList.addAll(newList);
        }


        private void intializeConfiguredFiltersAndPutIntoCache(FilterConfig filterConfig) {
            LOGGER.info("looking up for the configured filters");
            this.filterConfig = filterConfig;
            // Keys are order numbers, so ascending key order gives the execution sequence, and
            // each list holds the filters that share one order value.
            TreeMap<Integer, List<Filter>> allFilterOrderMap = new TreeMap();
            TreeMap<Integer, List<Filter>> customFilterOrderMap = new TreeMap();
            Map<String, FilterMetadata> customFilterAnnotationLookUp = new HashMap<String, FilterMetadata>();
            try {
                AnnotationParsingUtil.parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap(filterWithAnnotationMap, allFilterOrderMap, customFilterOrderMap, customFilterAnnotationLookUp);
                // Only the all-filter map goes through fetchFiltersInOrderAndExecuteInit here. The
                // custom list is flattened from its own map with getListFromMap.
                List<Filter> filterList = AnnotationParsingUtil.fetchFiltersInOrderAndExecuteInit(filterConfig, allFilterOrderMap);
                setFiltersInOrder(allFiltersInOrder, filterList);
                setFiltersInOrder(customFiltersInOrder, AnnotationParsingUtil.getListFromMap(customFilterOrderMap));
            } catch (Throwable e) {
                LOGGER.error("Exception occurred while parsing filters ", e);
            }
        }

        private KonyFilterChain createAndFetchFilterChainAddFiltersTobeExecuted(FilterChain filterChain, HttpServletRequest request) {
            LOGGER.info("Inside createAndFetchFilterChainAddFiltersTobeExecuted()");
            List<Filter> filtersNeedToBeExecuted = new ArrayList<Filter>();
            String requestServletPath = AnnotationParsingUtil.getServletPath(request);
            List<Filter> cachedFilters = filterCacheByUri.get(requestServletPath);
            // A cache hit skips both the read lock and the scan.
            if (cachedFilters != null) {
                LOGGER.info("Found Filters in cache");
                return new KonyFilterChain(filterChain, cachedFilters);
            }
            try {
                MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
                LOGGER.info("Acquiring lock on classLoaderManager in createAndFetchFilterChainAddFiltersTobeExecuted()");
                for (Filter filter : allFiltersInOrder) {
                    IntegrationCustomFilter integrationRuntimeFilter = filterWithAnnotationMap.get(filter.getClass().getName()).getFilterAnnotation();
                    // A non-empty servletNames takes precedence, and the filter's URL patterns are
                    // then not consulted.
                    if (integrationRuntimeFilter.servletNames().length > 0) {
                        AnnotationParsingUtil.addFilterIfServletPathFromRequestMatchesConfigured(requestServletPath, integrationRuntimeFilter, filtersNeedToBeExecuted, filter, servletMap, staticResourcesList);
                    } else {
                        String[] urlPatterns = AnnotationParsingUtil.getUrlPatterns(integrationRuntimeFilter, filter);
                        for (String configuredUrlPattern : urlPatterns) {
                            if ("/*".equalsIgnoreCase(configuredUrlPattern)) {
                                LOGGER.info("Filter is mapped with any request pattern " + "so added the filter: " + filter.getClass().getName());
                                filtersNeedToBeExecuted.add(filter);
                                break;
                            }
                            if (AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath, configuredUrlPattern)) {
                                LOGGER.info("Filter pattern matched with request url pattern " + filter.getClass().getName());
                                filtersNeedToBeExecuted.add(filter);
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Exception occurred while fetching required filters to be invoked", e);
            } finally {
                MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
                LOGGER.info("Released lock on classLoaderManager in createAndFetchFilterChainAddFiltersTobeExecuted()");
            }
            filterCacheByUri.put(requestServletPath, filtersNeedToBeExecuted);
            return new KonyFilterChain(filterChain, filtersNeedToBeExecuted);
        }

        /**
         * Parses and inits only the custom filters, then rebuilds allFiltersInOrder from every
         * entry in the annotation map, in the order getFiltersAsList returns.
         */
        private void intializeCustomFilters(FilterConfig filterConfig) {
            TreeMap<Integer, List<Filter>> customFilterTreeMap = new TreeMap();
            try {
                AnnotationParsingUtil.parseCustomFilter(customFilterTreeMap, filterWithAnnotationMap);
                List<Filter> customFilterList = AnnotationParsingUtil.fetchFiltersInOrderAndExecuteInit(filterConfig, customFilterTreeMap);
                setFiltersInOrder(customFiltersInOrder, customFilterList);
                setFiltersInOrder(allFiltersInOrder, AnnotationParsingUtil.getFiltersAsList(filterWithAnnotationMap));
            } catch (Exception e) {
                LOGGER.error("Exception occurred while parsing filters ", e);
            }
        }
    }
}
