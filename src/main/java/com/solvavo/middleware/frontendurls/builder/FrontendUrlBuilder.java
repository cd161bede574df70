package com.solvavo.middleware.frontendurls.builder;

import com.solvavo.middleware.request.builder.UriContext;

/**
 * Builds the front-end URL context (the URL the client would call) of a service operation, for
 * requests that reach the service through another path.
 */
public interface FrontendUrlBuilder {

    UriContext buildUriContext();
}
