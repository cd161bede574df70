/*
 * Holds the error codes and matching messages used with DataAccessException as static pairs, one
 * CD_ code per MSG_ text. Each code is six digits, and its first three digits are the HTTP status,
 * which DataAccessException.getJson gets back by integer division by 1000 when no status was set.
 * A new code must therefore keep that prefix to map to the right status. Some messages carry
 * placeholders such as $fieldname, $query or {operator}, and nothing here fills them in. Only the
 * boolean-format pair is declared final; the rest are plain static fields.
 */
package com.wellato.foundation.common.dataaccess.exception;

/**
 * Have the list of all the error codes as constants and the respective message for the errors
 *
 *
 */
public class DataAccessExceptionCode {

	// 400 Errors

	public static int CD_BAD_REQUEST = 400001;
	/**
	 * 400001 / 1000 = 400, so this pair is reported with HTTP 400 unless a status is set
	 * explicitly.
	 */
	public static String MSG_BAD_REQUEST = "Bad Request";

	public static int CD_INVALID_JSON_TO_IMPORT_METADATA = 400002;
	public static String MSG_INVALID_JSON_TO_IMPORT_METADATA = "Provide valid metadata to import";

	public static int CD_MANDATORY_FIELD = 400003;
	/**
	 * $fieldname stays literal here, and the message reads correctly only after a field name is
	 * put in its place.
	 */
	public static String MSG_MANDATORY_FIELD = "Please provide value for the field: $fieldname";

	public static int CD_CREATE_REC_NOT_SUPPORTED_ON_FIELD = 400004;
	public static String MSG_CREATE_REC_NOT_SUPPORTED_ON_FIELD = "Creation of the record for the field: $fieldname is not supported";

	public static int CD_INVALID_INPUT_FORMAT_INTEGER = 400005;
	public static String MSG_INVALID_INPUT_FORMAT_INTEGER = "Invalid input format expected is INTEGER but it is of another type";

	public static int CD_INVALID_INPUT_FORMAT_FLOAT = 400006;
	public static String MSG_INVALID_INPUT_FORMAT_FLOAT = "Invalid input format expected is FLOAT but it is of another type";

	public static int CD_UPDATE_REC_NOT_SUPPORTED_ON_FIELD = 400007;
	public static String MSG_UPDATE_REC_NOT_SUPPORTED_ON_FIELD = "Updation of the record for the field: $fieldname is not supported";

	public static int CD_INVALID_OPERATOR_ERROR = 400008;
	/**
	 * Uses brace-style placeholders {operator} and {field}, unlike the $-prefixed tokens in most
	 * other messages, so code that replaces one style does not touch the other.
	 */
	public static String MSG_INVALID_OPERATOR_ERROR = "Invalid Operator. Cannot filter with {operator} operator on {field} field";

	public static int CD_INVALID_INPUT_DATA_FORMAT_BOOL = 400009;
	public static String MSG_INVALID_INPUT_FORMAT_BOOL = "Invalid datatype as input to the boolean";

	public static int CD_INVALID_INPUT_FORMAT = 400010;
	public static String MSG_INVALID_INPUT_FORMAT = "Invalid input format expected is string but it is of another type";

	public static int CD_FORM_DATA_INVALID_ERROR = 400011;
	public static String MSG_FORM_DATA_INVALID_ERROR = "Invalid Query Parameters";

	public static int CD_ERROR_INVALID_DEL_INPUT = 400012;
	public static String MSG_ERROR_INVALID_DEL_INPUT = "Invalid input to deletedrecords service";

	public static int CD_INVALID_ODATA_FORMAT = 400013;
	/**
	 * $query marks where the OData query text belongs in the message.
	 */
	public static String MSG_INVALID_ODATA_FORMAT = "Error occured due to invalid OData format. Query:$query";

	public static int CD_INVALID_INPUT_DATA_FORMAT_TIMESTAMP = 400014;
	public static String MSG_INVALID_INPUT_FORMAT_TIMESTAMP = "Invalid datatype as input to the timestamp";

	public static int CD_INVALID_DATE_FORMAT = 400015;
	public static String MSG_INVALID_DATE_FORMAT = "Invalid date format. Cannot find the dates with this input format";

	public static int CD_INVALID_JSON = 400016;
	public static String MSG_INVALID_JSON = "Invalid json input. ColumnValue or ColumnName Cannot be null ,it expects a String variable";

	public static int CD_INVALID_JSON_PAYLOAD = 400017;
	public static String MSG_INVALID_JSON_PAYLOAD = "Invalid json payload";

	public static int CD_INVALID_PATHPARAMS = 400018;
	public static String MSG_INVALID_PATHPARAMS = "Expected object service name and object name in path params";

	public static int CD_INVALID_PICKLIST_VALUE_ERROR = 400017;
	public static String MSG_INVALID_PICKLIST_VALUE_ERROR = "Invalid picklist value provided as part of payload";

	public static int CD_INVALID_INPUT_DATA_TYPE_FOR_BETWEEN = 400018;
	public static String MSG_INVALID_INPUT_DATA_TYPE_FOR_BETWEEN = "Invalid datatype as input to the between clause";

	public static int CD_OBJECT_SERVICE_NAME_EXPECTED = 400019;
	public static String MSG_OBJECT_SERVICE_NAME_EXPECTED = "Expected object service name  in path params";

	public static int CD_INVALID_JSON_INPUT = 400020;
	/**
	 * $error marks where the parsing detail belongs in the message.
	 */
	public static String MSG_INVALID_JSON_INPUT = "Invalid JSON input proivded as part of the request. Error details:: $error";

	/**
	 * Being static final with a literal value, this is a compile-time constant that Java copies
	 * into classes that use it, so changing it needs those classes recompiled.
	 */
	public static final int CD_INVALID_BOOLEAN_FORMAT = 400021;
	public static final String MSG_INVALID_BOOLEAN_FORMAT = "Invalid value for boolean type field";
	
	// 404 Errors

	public static int CD_INVALID_OPERATOR = 404001;
	/**
	 * Codes from here start with 404, so getJson derives HTTP 404 for them. $name, $column and
	 * $value are three separate tokens in one message.
	 */
	public static String MSG_INVALID_OPERATOR = "Invalid operator : $name for column $column value $value";

	public static int CD_INVALID_RELATION_URL_PATTERN = 404002;
	public static String MSG_INVALID_RELATION_URL_PATTERN = "Invalid URL pattern. URL format should be: <baseTable>(<primarykey>=<keyvalue>)/<relationshipName>";

	public static int CD_INVALID_ENTITY_RELATION_FIELD = 404003;
	public static String MSG_INVALID_ENTITY_RELATION_FIELD = "Invalid Object/relationship/field name : $name";

	public static int CD_INTEGRATION_SERVICE_UNMAPPED = 404004;
	public static String MSG_INTEGRATION_SERVICE_UNMAPPED = "Integration Service not mapped for this operation";

	public static int CD_OBJECT_SERVICE_NOT_FOUND = 404005;
	public static String MSG_OBJECT_SERVICE_NOT_FOUND = "Object service not found";

	public static int CD_OBJECT_NOT_FOUND = 404006;
	public static String MSG_OBJECT_NOT_FOUND = "Object not found";

	// 500 ERRORS

	public static int CD_INTERNAL_SERVER_ERROR = 500001;
	/**
	 * 500001 is the code DataAccessException uses when wrapping, without a code argument, a
	 * throwable that is not itself a DataAccessException; getJson then derives HTTP 500 from it.
	 */
	public static String MSG_INTERNAL_SERVER_ERROR = "Internal Server Error";

	public static int CD_INVALID_INPUT_ARGUMENTS = 500002;
	public static String MSG_INVALID_INPUT_ARGUMENTS = "Invalid input arguments";

	public static int CD_QUERY_ERROR = 500003;
	public static String MSG_QUERY_ERROR = "Query could not be generated from the request";

	public static int CD_MIDDLEWARE_ERROR = 500004;
	/**
	 * Reported as HTTP 500 through getJson, since 500004 / 1000 = 500.
	 */
	public static String MSG_MIDDLEWARE_ERROR = "Error middleware in middleware while processing request";

	public static int CD_OBJECT_DEF_READ_ERROR = 500005;
	public static String MSG_OBJECT_DEF_READ_ERROR = "Error occured while reading object def";

	public static int CD_APP_ID_MISSING = 500006;
	public static String MSG_APP_ID_MISSING = "App id missing in object def";

	public static int CD_OPERATION_MAPPING_MISSING = 500007;
	public static String MSG_OPERATION_MAPPING_MISSING = "Operation mapping missing in object def";

	public static int CD_OBJECTS_MISSING = 500008;
	public static String MSG_OBJECTS_MISSING = "Objects missing in object def";

	public static int CD_OBJECT_INFO_MISSING = 500009;
	public static String MSG_OBJECT_INFO_MISSING = "Object info missing in  for object def";

	public static int CD_PRIMARY_KEY_UNDEFINED = 500010;
	public static String MSG_PRIMARY_KEY_UNDEFINED = "Error primary key is not defined";

	public static int CD_APP_NULL = 500011;
	public static String MSG_APP_NULL = "Error app should not be null";

	public static int CD_HTTP_STATUS_MISSING = 500012;
	/**
	 * Also under the 500 prefix: 500012 / 1000 = 500, so this code maps to HTTP 500 when no status
	 * was set.
	 */
	public static String MSG_HTTP_STATUS_MISSING = "Http status is missing in middleware response";

	public static int CD_INVALID_OUTPUT_FORMAT = 500013;
	/**
	 * Last code in the 500 group, so the next unused number in this range is 500014.
	 */
	public static String MSG_INVALID_OUTPUT_FORMAT = "Invalid response from the middleware server";

}
