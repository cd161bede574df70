/*
 * Integer filterOrder values for the filter annotations, one constant per filter, all distinct.
 */
package com.solvavo.middleware.common;

public final class FilterOrder {


    public static final int  DIAGNOSTIC_CONTEXT_FILTER_ORDER                    =   2;
    public static final int  METRICS_FILTER_ORDER                               =   3;
    public static final int  MW_TENANT_FILTER_ORDER                             =   6;

    /**
     * Used by the AddAdditionalResponseHeaderAttribute annotation, which places it numerically
     * between the tenant filter at 6 and authentication at 20.
     */
    public static final int  ADD_ADDITIONAL_RESPONSE_HEADER_FILTER_ORDER        =  10;
    public static final int  MIDDLEWARE_AUTHENTICATION_FILTER_ORDER             =  20;
    public static final int  WEBSOCKET_VALIDATION_FILTER_ORDER                  =  24;
    public static final int  FRONTEND_RESOLUTION_FILTER_ORDER                   =  25;
    public static final int  MW_VALIDATION_AND_AUTHENTICATION_FILTER_ORDER      =  30;
    public static final int  SESSION_FILTER_ORDER                               =  35;
    public static final int  CUSTOM_PROCESSOR_FILTER_ORDER                      =  40;
    public static final int  PAYLOAD_PARSING_FILTER_ORDER                       =  45;
    public static final int  WORKFLOW_FILTER_ORDER                              =  50;
    public static final int  EVENTS_AUTO_FILTER_ORDER                           =  60;
    public static final int  RECORDING_FILTER_ORDER                             =  70;
    public static final int  MIDDLEWARE_MEMCACHE_DC_FILTER_ORDER                = 100;

    /**
     * Values jump after 100, so 200, 201 and 210 are the highest orders in this set.
     */
    public static final int  APP_SERVICES_FILTER_ORDER                          = 200;

    public static final int  AUDIT_LOG_FILTER_ORDER                             = 201;

    public static final int  CMS_REQUEST_VALIDATION_FILTER_ORDER                = 210;


    /**
     * The class only holds constants and cannot be instantiated from outside.
     */
    private FilterOrder() {
    }
}
