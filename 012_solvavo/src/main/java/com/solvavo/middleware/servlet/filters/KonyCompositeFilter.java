/*
 * Runs a group of annotation-configured filters as one servlet filter. init has the singleton
 * KonyFilterFactory parse, order and initialise those filters, fill its servlet map and
 * static-resource list, and register as a class loader observer. Each request gets a
 * KonyFilterChain over the filters that match its servlet path, and the result is cached per path.
 * A class loader update destroys, clears and re-parses the filters from the stored FilterConfig.
 * destroy tears the filters down and drops the singleton.
 */
package com.solvavo.middleware.servlet.filters;

import com.solvavo.middleware.classloader.MiddlewareClassloaderEvent;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderObserver;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class KonyCompositeFilter implements Filter{

	private static final Logger LOGGER = Logger.getLogger(KonyCompositeFilter.class);

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.info("initializing filters");
		KonyFilterFactory konyFilterFactory = KonyFilterFactory.getInstance();
		konyFilterFactory.intializeConfiguredFiltersAndPutIntoCache(filterConfig);
		// The factory's servletMap and staticResourcesList are passed in here; the servlet-name
		// matching in createAndFetchFilterChainAddFiltersTobeExecuted later reads them.
		AnnotationParsingUtil.readServletsUsingInitParamsAndPutIntoCache(filterConfig , konyFilterFactory.servletMap , konyFilterFactory.staticResourcesList);
		// Registration comes last, after the filters are built, so a rebuild through onUpdate
		// always has a stored FilterConfig to reuse.
		MiddlewareClassloaderFactory.getClassLoaderManager().register(konyFilterFactory);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		LOGGER.info("doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)");
		// The cast means a request that is not an HttpServletRequest fails here with a
		// ClassCastException, before any filter runs.
		KonyFilterChain konyFilterChain = KonyFilterFactory.getInstance().createAndFetchFilterChainAddFiltersTobeExecuted(filterChain, (HttpServletRequest)request);
		try {
			konyFilterChain.doFilter(request, response);
		}catch (Exception e) {
			LOGGER.error("Exception occured while executing filters ", e);
			// The error is logged and then rethrown unchanged, so the container still sees the
			// original failure.
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		LOGGER.info("Invoking destroy");
		// Filters are destroyed before the factory is unregistered and its lists are cleared,
		// because destroy walks filtersInOrder and needs it still filled.
		KonyFilterFactory.getInstance().destroy();
		MiddlewareClassloaderFactory.getClassLoaderManager().unregister(KonyFilterFactory.getInstance());
		KonyFilterFactory.clear();
		KonyFilterFactory.getInstance().filterConfig = null;
		// Dropping the instance makes the next getInstance call build a fresh, empty factory.
		KonyFilterFactory.konyFilterFactoryInstance  = null;
	}	

	private static class KonyFilterFactory implements MiddlewareClassloaderObserver{

	private static KonyFilterFactory konyFilterFactoryInstance = new KonyFilterFactory();

	private final List<Filter> filtersInOrder = new ArrayList<Filter>();
	private final Map<Filter, IntegrationCustomFilter> filterWithAnnotationMap = new HashMap<Filter, IntegrationCustomFilter>();
	/**
	 * Synchronized because concurrent requests read and write this per-path cache.
	 */
	private final Map<String, List<Filter>> filterCacheByUri = Collections.synchronizedMap(new HashMap<String, List<Filter>>());
	private FilterConfig filterConfig=null;
	private final Map<String, String> servletMap = new HashMap<String, String>();
	private final List<String> staticResourcesList = new ArrayList<String>();
	private static KonyFilterFactory getInstance(){
		if(konyFilterFactoryInstance==null){
			konyFilterFactoryInstance=new KonyFilterFactory();
		}
		return konyFilterFactoryInstance;
	}

	/**
	 * servletMap and staticResourcesList are not cleared here, so they keep their values across a
	 * class loader update.
	 */
	private static void clear(){
		konyFilterFactoryInstance.filterWithAnnotationMap.clear();
		konyFilterFactoryInstance.filtersInOrder.clear();
		konyFilterFactoryInstance.filterCacheByUri.clear();
	}

	public void destroy() {
		try{
			// Each filter is destroyed in its own try, so one failing filter does not stop the
			// rest from being destroyed.
			for (Filter filter : filtersInOrder) {
				try{
					filter.destroy();
				}catch (Exception e) {
					LOGGER.error("Exception occured while destroying filter", e);
				}
			}	
		}catch (Exception e) {
			LOGGER.error("Error occured while destroying Filters");
		}
	}

	public void setFiltersInOrder(ArrayList<Filter> filtersInOrder) {
		this.filtersInOrder.clear();
		this.filtersInOrder.addAll(filtersInOrder);
	}

	public void setFilterWithAnnotationMap(Map<Filter, IntegrationCustomFilter> filterWithAnnotationMap) {
		this.filterWithAnnotationMap.clear();
		this.filterWithAnnotationMap.putAll(filterWithAnnotationMap);
	}

	public void intializeConfiguredFiltersAndPutIntoCache(FilterConfig filterConfig){
		LOGGER.info("looking up for the configured filters");
		Map<Filter, IntegrationCustomFilter> filterWithAnnotationMap;
		TreeMap<Integer,List<Filter>> orderMap;
		try {
			// The config is stored before parsing, so onUpdate can retry with it even if this
			// parse fails.
			this.filterConfig=filterConfig;
			filterWithAnnotationMap = new HashMap<Filter, IntegrationCustomFilter>();
			orderMap = new TreeMap<Integer,List<Filter>>();
			AnnotationParsingUtil.parseFiltersAndAddFiltersAnnotationsMapAndFiltersOrderMap(filterConfig, filterWithAnnotationMap, orderMap);
			// The filters come back in the order given by orderMap's ascending integer keys, and
			// init is executed on them in that call.
			ArrayList<Filter> filtersInOrder = AnnotationParsingUtil.fetchFiltersInOrderAndExecuteInit(filterConfig,orderMap);
			setFiltersInOrder(filtersInOrder);
			setFilterWithAnnotationMap(filterWithAnnotationMap);
		} catch (Throwable e) {
			LOGGER.info("Exception occured while parsing filters ", e);
		}
	}

	@Override
	public void onUpdate(MiddlewareClassloaderEvent event) {
		//invoke destroy so that new filters are initialized properly if any exists
		destroy();
		//clear filtersInOrder, filterWithAnnotationMap and filterCacheByUri
		clear();
		//now lets again call intializeConfiguredFiltersAndPutIntoCache which will reparse filters, order them as per filterorder and put into a cache localcopy
		intializeConfiguredFiltersAndPutIntoCache(filterConfig);
	}

	public KonyFilterChain createAndFetchFilterChainAddFiltersTobeExecuted(FilterChain filterChain, HttpServletRequest request) {
		LOGGER.info("Inside createAndFetchFilterChainAddFiltersTobeExecuted()");
		List<Filter> filtersNeedToBeExecuted = new ArrayList<Filter>();
		String requestServletPath = AnnotationParsingUtil.getServletPath(request);
		// On a cache hit the stored list is reused as is, with no lock and no matching.
		List<Filter> cachedFilters = filterCacheByUri.get(requestServletPath);
		if(cachedFilters != null){
			LOGGER.info("Found Filters in cache");
			return new KonyFilterChain(filterChain,cachedFilters);
		}
		// The read lock keeps filtersInOrder and filterWithAnnotationMap steady while they are
		// walked, since onUpdate rebuilds them.
		MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
		try{
			for(Filter filter:filtersInOrder){
				IntegrationCustomFilter integrationRuntimeFilter=filterWithAnnotationMap.get(filter);
				// A filter that names servlets is matched only by servlet name. Only filters with
				// no servlet names fall through to URL patterns.
				if(integrationRuntimeFilter.servletNames().length>0){
					AnnotationParsingUtil.addFilterIfServletPathFromRequestMatchesConfigured(requestServletPath, integrationRuntimeFilter, filtersNeedToBeExecuted,filter, servletMap , staticResourcesList);	
				}else{
					String[] urlPatterns = AnnotationParsingUtil.getUrlPatterns(integrationRuntimeFilter, filter);
					for(String configuredUrlPattern:urlPatterns){
						if("/*".equalsIgnoreCase(configuredUrlPattern)){
							LOGGER.info("Filter is mapped with any request pattern so added the filter: "+filter.getClass().getName());
							filtersNeedToBeExecuted.add(filter);
							break;
						}
						if(AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath, configuredUrlPattern)){
							LOGGER.info("Filter pattern matched with request url pattern "+ filter.getClass().getName() );
							filtersNeedToBeExecuted.add(filter);
							break;
						}
					}
				}
			}	
		}catch(Throwable e){
			LOGGER.error("Exception occured while fetching required filters to be invoked", e);
		}finally{
			// Caching in finally stores even a list that was cut short by an exception. That
			// partial list is then used for this path until the next clear.
			filterCacheByUri.put(requestServletPath, filtersNeedToBeExecuted);
			MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
		}
		return new KonyFilterChain(filterChain,filtersNeedToBeExecuted);
	}		
}
}
