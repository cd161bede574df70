/*
 * A single servlet Filter that runs a chain of configured and custom filters picked per request
 * path. init stores the FilterConfig in a private factory singleton, initializes the configured
 * filters, reads servlet-name mappings and static resources from init params, and registers the
 * factory as a classloader observer so custom filters are loaded on onInit and removed on
 * onDestroy. For each request the factory selects the filters whose servlet names or URL patterns
 * match the servlet path, caches that list per path, and wraps it with the container chain in a
 * KonyFilterChain. destroy tears down every filter, unregisters the factory, clears its state and
 * drops the singleton.
 */
package com.solvavo.middleware.servlet.filters;

import com.wellato.mobilefabric.temenos.Logger;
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

import org.apache.commons.lang3.StringUtils;

public class KonyCompositeFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(KonyCompositeFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.I().infoLog(Logger.T, "initializing filters");
        // filterConfig is stored before the factory is registered as an observer, because onInit
        // passes it to the custom filters' init.
        final KonyFilterFactory konyFilterFactory = KonyFilterFactory.getInstance();
        // keep the config so custom filters can be initialized with it later
        konyFilterFactory.filterConfig = filterConfig;
        konyFilterFactory.intializeConfiguredFiltersAndPutIntoCache(filterConfig);
        // Fills servletMap (servlet name to configured path) and staticResourcesList, which
        // servlet-name matching reads later.
        AnnotationParsingUtil.readServletsUsingInitParamsAndPutIntoCache(filterConfig, konyFilterFactory.servletMap, konyFilterFactory.staticResourcesList);
        // From here on, the classloader manager's onInit and onDestroy callbacks reload and remove
        // the custom filters.
        MiddlewareClassloaderFactory.getClassLoaderManager()
                .register(konyFilterFactory);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        LOGGER.I()
                .infoLog(Logger.T,
                        "doFilter(" + "ServletRequest request, ServletResponse response, FilterChain filterChain)");
        try {
            // The cast means a non-HTTP request raises ClassCastException, which the generic catch
            // below rethrows wrapped in a ServletException.
            final KonyFilterChain konyFilterChain = KonyFilterFactory.getInstance()
                    .createAndFetchFilterChainAddFiltersTobeExecuted(filterChain, (HttpServletRequest) request);
            konyFilterChain.doFilter(request, response);
        } catch (IOException | ServletException e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while executing filters", e);
            throw e;
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while executing filters", e);
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        LOGGER.I().infoLog(Logger.T, "Invoking destroy");
        // destroy all the filter instances available
        KonyFilterFactory.getInstance().destroy();
        // unregister the observer
        MiddlewareClassloaderFactory.getClassLoaderManager().unregister(KonyFilterFactory.getInstance());
        // clear all the filters
        KonyFilterFactory.clear();
        
        KonyFilterFactory.getInstance().filterConfig = null;
        // Dropping the singleton makes the next getInstance, for example from a later init, start
        // from a fresh empty factory.
        KonyFilterFactory.konyFilterFactoryInstance = null;
    }


    private static class KonyFilterFactory implements MiddlewareClassloaderObserver {
        /**
         * Created eagerly; getInstance recreates it lazily after the outer filter's destroy has
         * set it to null.
         */
        private static KonyFilterFactory konyFilterFactoryInstance = new KonyFilterFactory();
        /**
         * Holds every active filter, configured and custom, in execution order; per-request
         * matching walks this list.
         */
        private final List<Filter> allFiltersInOrder = new CopyOnWriteArrayList<>();
        /**
         * Holds only the custom filters loaded in onInit, so onDestroy can remove those while the
         * configured filters stay.
         */
        private final List<Filter> customFiltersInOrder = new CopyOnWriteArrayList<>();
        /**
         * Keyed by filter class name, so it holds at most one metadata entry, with its annotation
         * and instance, per filter class.
         */
        private final Map<String, FilterMetadata> filterWithAnnotationMap = new ConcurrentHashMap<>();
        /**
         * Maps a servlet path to the filters matched for it; cleared when filters are destroyed so
         * stale lists holding removed filters are not reused.
         */
        private final Map<String, List<FilterMetadata>> filterCacheByUri = new ConcurrentHashMap<>();
        private final Map<String, String> servletMap = new HashMap<>();
        private final List<String> staticResourcesList = new ArrayList<>();
        private FilterConfig filterConfig;
        
        @Override
        public void onInit() {
            intializeCustomFilters(filterConfig);
        }

        @Override
        public void onDestroy() {
            LOGGER.D().debugLog(Logger.T, "Received destroy event.");
            try {
                // Destroys only the custom filters and removes them from allFiltersInOrder and
                // filterWithAnnotationMap; the per-path cache is cleared next because its lists
                // may still reference them.
                destroyFiltersAndRemoveFromFilterMap(customFiltersInOrder);
                konyFilterFactoryInstance.customFiltersInOrder.clear();
                konyFilterFactoryInstance.filterCacheByUri.clear();
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Exception while destroying the filters.", e);
            }
        }

        private static KonyFilterFactory getInstance() {
            if (konyFilterFactoryInstance == null) {
                konyFilterFactoryInstance = new KonyFilterFactory();
            }
            return konyFilterFactoryInstance;
        }

        /**
         * Leaves customFiltersInOrder, servletMap and staticResourcesList untouched; they go away
         * with the instance when the outer destroy nulls it.
         */
        private static void clear() {
            konyFilterFactoryInstance.filterWithAnnotationMap.clear();
            konyFilterFactoryInstance.allFiltersInOrder.clear();
            konyFilterFactoryInstance.filterCacheByUri.clear();
        }

        /**
         * Calls destroy on every filter, each in its own try so one failure does not stop the
         * rest; the lists are left intact for clear to empty.
         */
        private void destroy() {
            for (Filter filter : allFiltersInOrder) {
                try {
                    filter.destroy();
                } catch (Exception e) {
                    LOGGER.E().errorLog(Logger.T, "Exception occurred while destroying filter", e);
                }
            }
        }

        private void destroyFiltersAndRemoveFromFilterMap(List<Filter> filtersInOrder) {
            for (Filter filter : filtersInOrder) {
                try {
                    filter.destroy();
                    // Removal happens only after destroy returns normally, so a filter whose
                    // destroy throws stays in allFiltersInOrder and filterWithAnnotationMap.
                    allFiltersInOrder.remove(filter);
                    filterWithAnnotationMap.remove(filter.getClass()
                            .getName());
                } catch (Exception e) {
                    LOGGER.E().errorLog(Logger.T, "Exception occurred while destroying filter", e);
                }
            }
        }

        /**
         * Replaces the contents in place rather than reassigning, since the fields are final and
         * other code iterates these same list objects.
         */
        private void setFiltersInOrder(List<Filter> sourceList, List<Filter> newList) {
            sourceList.clear();
            sourceList.addAll(newList);
        }

        private void intializeConfiguredFiltersAndPutIntoCache(FilterConfig customFilterConfig) {
            LOGGER.I().infoLog(Logger.T, "looking up for the configured filters");
            // The TreeMap keeps order numbers sorted ascending, and filters that share an order
            // number sit in one list under that key.
            final TreeMap<Integer, List<Filter>> allFilterOrderMap = new TreeMap<>();
            try {
                // parse all the filters and add the filters with annotations to the cache
                AnnotationParsingUtil.parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap(filterWithAnnotationMap,
                        allFilterOrderMap);
                // execute all the init methods and put the filters in order
                final List<Filter> filterList = AnnotationParsingUtil.fetchFiltersInOrderAndExecuteInit(customFilterConfig,
                        allFilterOrderMap, filterWithAnnotationMap);
                // set the ordered filters as all filters
                setFiltersInOrder(allFiltersInOrder, filterList);
            } catch (Throwable e) {
                // Catching Throwable leaves allFiltersInOrder as it was when parsing fails and
                // lets init carry on.
                LOGGER.E().errorLog(Logger.T, "Exception occurred while parsing filters", e);
            }
        }

        private KonyFilterChain createAndFetchFilterChainAddFiltersTobeExecuted(FilterChain filterChain,
                HttpServletRequest request) {
            LOGGER.I().infoLog(Logger.T, "Inside createAndFetchFilterChainAddFiltersTobeExecuted()");
            final List<FilterMetadata> filtersNeedToBeExecuted = new ArrayList<>();
            // The cache key is the servlet path derived by AnnotationParsingUtil, so requests that
            // share it reuse one filter list.
            final String requestServletPath = AnnotationParsingUtil.getServletPath(request);
     
            // A cache hit returns straight away without taking the read lock or running any
            // matching.
            final List<FilterMetadata> cachedFilters = filterCacheByUri.get(requestServletPath);
            if (cachedFilters != null) {
                LOGGER.I().infoLog(Logger.T, "Found filter in cache");
                return new KonyFilterChain(filterChain, cachedFilters);
            } else {
                try {
                    MiddlewareClassloaderFactory.getClassLoaderManager()
                            .acquireReadLock();
                    LOGGER.I()
                            .infoLog(Logger.T, "Acquiring lock on classLoaderManager in "
                                    + "createAndFetchFilterChainAddFiltersTobeExecuted()");
                    for (Filter filter : allFiltersInOrder) {
                        final FilterMetadata filterMetadata = filterWithAnnotationMap.get(filter.getClass().getName());
                        final IntegrationCustomFilter integrationRuntimeFilter = filterMetadata.getFilterAnnotation();
                        // A filter that names servlets is added when any named servlet matches; if
                        // none match, or it names none, its URL patterns are checked instead, so
                        // it can qualify either way.
                        if (integrationRuntimeFilter.servletNames().length > 0 && isServletPathFromRequestMatchesConfiguredPathForFilter(requestServletPath, filterMetadata, servletMap,
                                staticResourcesList)) {
                            filtersNeedToBeExecuted.add(filterMetadata);
                        } else {
                            final String[] urlPatterns = AnnotationParsingUtil.getUrlPatterns(integrationRuntimeFilter, filter);
                            for (String configuredUrlPattern : urlPatterns) {
                                if ("/*".equalsIgnoreCase(configuredUrlPattern)) {
                                    LOGGER.I().infoLog(Logger.T,
                                            "Filter is mapped with any request pattern so added the filter: {}",
                                            filter.getClass().getName());
                                    filtersNeedToBeExecuted.add(filterMetadata);
                                    break;
                                }
                                if (AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath,
                                        configuredUrlPattern)) {
                                    LOGGER.I().infoLog(Logger.T, "Filter pattern matched with request url pattern {}",
                                            filter.getClass().getName());
                                    filtersNeedToBeExecuted.add(filterMetadata);
                                    break;
                                }
                            }
                        }
                    }
                    // The list is cached even when empty, so paths with no matching filters are
                    // also answered from the cache afterwards.
                    filterCacheByUri.put(requestServletPath, filtersNeedToBeExecuted);
                } catch (final Throwable e) {
                    LOGGER.E().errorLog(Logger.T, "Exception occurred while fetching required filters to be invoked", e);
                } finally {
                    MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
                    LOGGER.I().infoLog(Logger.T, "Released lock on classLoaderManager in "
                            + "createAndFetchFilterChainAddFiltersTobeExecuted()");
                }
            }
            // If matching threw, this chain holds only the filters matched before the failure, and
            // that partial list was never cached.
            return new KonyFilterChain(filterChain, filtersNeedToBeExecuted);
        }

        /**
         * Adds the custom filters to filterWithAnnotationMap and runs their init, then rebuilds
         * allFiltersInOrder from the whole map so configured and custom filters are merged into
         * one list.
         */
        private void intializeCustomFilters(FilterConfig customFilterConfig) {
            final TreeMap<Integer, List<Filter>> customFilterTreeMap = new TreeMap<>();
            try {
                AnnotationParsingUtil.parseCustomFilter(customFilterTreeMap, filterWithAnnotationMap);
                final List<Filter> customFilterList = AnnotationParsingUtil.fetchFiltersInOrderAndExecuteInit(
                        customFilterConfig, customFilterTreeMap, filterWithAnnotationMap);
                setFiltersInOrder(customFiltersInOrder, customFilterList);
                // recreate the all filters
                setFiltersInOrder(allFiltersInOrder, AnnotationParsingUtil.getFiltersAsList(filterWithAnnotationMap));
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while parsing filters", e);
            }

        }

        /**
         * Returns true at the first servlet name that matches. "MWServlet" matches whenever the
         * helper decides, using servletMap and staticResourcesList, that this servlet executes the
         * request. Any other name matches when its configured path in servletMap is non-blank and
         * accepts the request path as a pattern.
         */
        private static boolean isServletPathFromRequestMatchesConfiguredPathForFilter(
                String requestServletPath, FilterMetadata filterMetadata, Map<String, String> servletMap, List<String> staticResourcesList) {
            LOGGER.I().infoLog(Logger.T, "Inside addFilterIfServletPathFromRequestMatchesConfigured()");
            String[] servletNames = filterMetadata.getFilterAnnotation().servletNames();
            for (String servletName : servletNames) {
                String configuredServeltPath = servletMap.get(servletName);
                if ("MWServlet".equals(servletName) && AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet(requestServletPath, servletMap, staticResourcesList)) {
                    LOGGER.I().infoLog(Logger.T, "Found the filter is mapped to MWServlet: {}", filterMetadata.getFilter()
                            .getClass()
                            .getName());
                    return true;
                }else if (StringUtils.isNotBlank(configuredServeltPath) && AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath, configuredServeltPath)) {
                    LOGGER.I().infoLog(Logger.T, "Request pattern matched with configured url pattern : {}", filterMetadata.getFilter().getClass().getName());
                    return true;
                }
            }
            return false;
        }

    }
}
