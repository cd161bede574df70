/*
 * Holds paired error codes and message texts for data-access failures, where each CD_ constant
 * goes with the MSG_ constant that shares its suffix. The first three digits of every code match
 * an HTTP status (400, 404 or 500), and the last three digits tell errors with the same status
 * apart.
 */
package com.solvavo.middleware.appservices.common.dataaccess.exception;

public final class DataAccessExceptionCode {

    /**
     * The private constructor blocks instantiation, since the class serves only as a holder of
     * static constants.
     */
    private DataAccessExceptionCode() {
        
    }
    public static final int CD_INVALID_JSON_PAYLOAD = 400017;
    public static final String MSG_INVALID_JSON_PAYLOAD = "Invalid json payload";
    
    public static final int CD_INVALID_ENTITY_RELATION_FIELD = 404003;
    /**
     * The literal $name is a placeholder that nothing in this class fills in, so a caller must
     * replace it with the offending name before the message is shown.
     */
    public static final String MSG_INVALID_ENTITY_RELATION_FIELD = "Invalid Object/relationship/field name : $name";
    
    
    public static final int CD_OBJECT_SERVICE_NOT_FOUND = 404005;
    public static final String MSG_OBJECT_SERVICE_NOT_FOUND = "Object service not found";
    
    public static final int CD_OBJECT_NOT_FOUND = 404006;
    public static final String MSG_OBJECT_NOT_FOUND = "Object not found";
    
    public static final int CD_INTERNAL_SERVER_ERROR = 500001;
    public static final String MSG_INTERNAL_SERVER_ERROR = "Internal Server Error";
    
    public static final int CD_MIDDLEWARE_ERROR = 500004;
    public static final String MSG_MIDDLEWARE_ERROR = "Error occurred in middleware while processing request";

    public static final int CD_OBJECT_DEF_READ_ERROR = 500005;
    public static final String MSG_OBJECT_DEF_READ_ERROR = "Error occurred while reading object def";
    
    public static final int CD_APP_ID_MISSING = 500006;
    public static final String MSG_APP_ID_MISSING = "App id missing in object def";
    
    public static final int CD_OPERATION_MAPPING_MISSING = 500007;
    public static final String MSG_OPERATION_MAPPING_MISSING = "Operation mapping missing in object def";
    
    public static final int CD_PRIMARY_KEY_UNDEFINED = 500010;
    public static final String MSG_PRIMARY_KEY_UNDEFINED = "Error primary key is not defined";
    
    public static final int CD_HTTP_STATUS_MISSING = 500012;
    public static final String MSG_HTTP_STATUS_MISSING = "Http status is missing in middleware response";
    
}
