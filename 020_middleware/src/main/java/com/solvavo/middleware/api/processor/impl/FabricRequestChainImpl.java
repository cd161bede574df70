/*
 * Runs one HTTP request through the servlet filter chain, then hands the request and its request
 * and response managers to CustomCodeUtils, which runs the queued object service post processors.
 * All collaborators are fixed at construction and the class holds no other state, so one execute
 * call does the whole job. Any exception from the chain or the post processors is logged and
 * rethrown wrapped in a runtime exception, so callers need not handle checked servlet or I/O
 * exceptions.
 */
package com.solvavo.middleware.api.processor.impl;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;
import com.solvavo.middleware.utilities.CustomCodeUtils;

import java.util.Queue;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Class responsible for executing the filterChain and, once chain execution
 * is done, calling the post processor
 * 
 *
 */
public class FabricRequestChainImpl implements FabricRequestChain {
    
    private static final Logger LOGGER = Logger.getLogger(FabricRequestChainImpl.class);
    private final HttpServletRequest httpServletRequest;
    private final HttpServletResponse httpServletResponse;
    private final FilterChain filterChain;
    private final FabricRequestManager fabricRequestManager;
    private final FabricResponseManager fabricResponseManager;
    /**
     * Passed through unchanged to CustomCodeUtils; this class never reads the queue itself.
     */
    private final Queue<ObjectServicePostProcessor> postProcessors;
    
    public FabricRequestChainImpl(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, 
            FilterChain filterChain, FabricRequestManager fabricRequestManager, 
            FabricResponseManager fabricResponseManager, Queue<ObjectServicePostProcessor> postProcessors) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
        this.filterChain = filterChain;
        this.fabricRequestManager = fabricRequestManager;
        this.fabricResponseManager = fabricResponseManager;
        this.postProcessors = postProcessors;
    }
    
    /**
     * The post processors run only after the filter chain returns normally, so they see the
     * response the chain produced.
     */
    @Override
    public void execute() {
        try {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            CustomCodeUtils.executePostProcessor(httpServletRequest, fabricRequestManager, fabricResponseManager, postProcessors);
        }
        catch (Exception exception) {
            LOGGER.error("Exception while processing the request chain", exception);
            // The original exception is kept as the cause, so its stack trace stays visible to
            // whoever catches the wrapper.
            throw new MobileFabricRuntimeException("Exception occured while processing the chain", exception);
        }
    }
}
