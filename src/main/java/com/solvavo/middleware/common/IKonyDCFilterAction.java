package com.solvavo.middleware.common;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The work of the device-channel (DC) filter for one request, chosen by the session store in use
 * (HTTP session or memcache): a step before the chain, the chain call itself with the request's
 * NDC and session handling, and a step after it.
 */
public interface IKonyDCFilterAction {

    void preDCFilterProcessing();

    void doChainDCFilter(FilterActionData filterActionData) throws IOException, ServletException;

    void postDCFilterProcessing();
}
