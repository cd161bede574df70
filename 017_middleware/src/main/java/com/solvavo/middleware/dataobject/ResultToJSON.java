/*
 * Turns a Result tree of params, nested records and datasets into JSON text, optionally masking
 * chosen values. convertResult walks the top-level params, copying opstatus and errmsg into
 * response headers when a response is given, and hands each param to populateJsn. Records and
 * datasets go to convertRecord and convertDataset, which call each other recursively. populateJsn
 * picks a JSON value from the param's type and format, and addToJsonObject chooses between
 * masking, accumulating and a plain put. The "jsonArraySupport" setting is read on every call and
 * changes how repeated names and sub-datasets are stored.
 */
package com.solvavo.middleware.dataobject;

import com.solvavo.middleware.common.DefaultResultParams;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.request.IResultRow;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MaskUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultToJSON {

    /**
     * Masking is off and no response is passed, so no headers are set.
     */
    public static String convert(Result result) throws JSONException {
        return convert(result, null);
    }

    public static String convert(Result result, DataControllerResponse dcresponse) throws JSONException {
        return convertResult(result, dcresponse, false);
    }

    public static JSONArray convertDataset(Dataset dataset) throws JSONException {
        return convertDataset(dataset, false);
    }

    public static JSONObject convertRecord(Record record) throws JSONException {
        return convertRecord(record, false);
    }

    /**
     * Only entry point that turns masking on; no response is passed, so no headers are written.
     */
    public static String debugConvert(Result result) throws JSONException{
        return convertResult(result, null, true);
    }

    private static String convertResult(Result result, DataControllerResponse dresponse, boolean mask) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        boolean responseExist = Objects.nonNull(dresponse);
        for (Param param : result.getAllParams()) {
            if (responseExist && "opstatus".equals(param.getName())) {
                dresponse.getHeaders().put("X-Kony-Service-Opstatus", param.getValue());
            }
            if (responseExist && "errmsg".equals(param.getName()) && Objects.nonNull(param.getValue())) {
                // Line breaks are removed so the message fits in a single header value, e.g.
                // "a\r\nb" becomes "ab".
                String errmsg = param.getValue().replace("\n", "").replace("\r", "");
                dresponse.getHeaders().put("X-Kony-Service-Message", errmsg);
            }
            populateJsn(param, jsonObject, mask);
        }
        // Records and datasets are put after the params, so one whose id matches a param name
        // replaces that param's value.
        result.getAllRecords().forEach(record -> jsonObject.put(record.getId(), convertRecord(record, mask)));
        result.getAllDatasets().forEach(dataset -> jsonObject.put(dataset.getId(), convertDataset(dataset, mask)));
        // Written last, so this overwrites any earlier entry named "records".
        if (result instanceof IResultRow) {
            jsonObject.put("records", ((IResultRow) result).getJsonElement());
        }
        return jsonObject.toString();
    }

    private static JSONArray convertDataset(Dataset dataset, boolean mask) throws JSONException {
        JSONArray jArrayRecords = new JSONArray();
        for (Record record : dataset.getAllRecords())
            jArrayRecords.put(convertRecord(record, mask));
        return jArrayRecords;
    }

    private static JSONObject convertRecord(Record record, boolean mask) throws JSONException {
        JSONObject jRec = new JSONObject();
        for (Param param : record.getAllParams())
            populateJsn(param, jRec, mask);

        for (Record innerRecord : record.getAllRecords())
            jRec.put(innerRecord.getId(), convertRecord(innerRecord, mask));
        for (Dataset subDataset : record.getAllDatasets()) {
            String id = subDataset.getId();
            JSONArray jSubRecords = convertDataset(subDataset, mask);
            // With the flag on, append stores the rows array inside another array (id -> [[...]])
            // and adds later datasets with the same id to it; with it off, put keeps only the last
            // one.
            if (ConfigUtility.getBoolean("jsonArraySupport", false))
                jRec.append(id, jSubRecords);
            else
                jRec.put(id, jSubRecords);
        }
        return jRec;
    }

    private static void populateJsn(Param param, JSONObject jsonObject, boolean mask) throws JSONException {
        // Currency and Number formats yield locale-formatted strings, not JSON numbers.
        if ("number".equals(param.getType())) {
            if ("Currency".equals(param.getFormat())) {
                addToJsonObject(jsonObject, param.getName(), parseCurrency(param), mask);
            } else if ("Number".equals(param.getFormat())) {
                addToJsonObject(jsonObject, param.getName(), parseNumber(param), mask);
            } else if (NumberUtils.isCreatable(param.getValue())) {
                addToJsonObject(jsonObject, param.getName(), toBigDecimalOrString(param.getValue()), mask);
            } else {
                addToJsonObject(jsonObject, param.getName(), param.getValue(), mask);
            }
        } else if ("int".equals(param.getType())) {
            // Integer.valueOf throws NumberFormatException for a value such as "1.5" or null, and
            // that aborts the whole conversion.
            addToJsonObject(jsonObject, param.getName(), Integer.valueOf(param.getValue()), mask);
        } else if ("double".equals(param.getType())) {
            addToJsonObject(jsonObject, param.getName(), Double.valueOf(param.getValue()), mask);
        } else if ("boolean".equals(param.getType())) {
            addToJsonObject(jsonObject, param.getName(), Boolean.valueOf(param.getValue()), mask);
        } else if ("collection".equals(param.getType())) {
            // collection: object value as is, otherwise the value wrapped in a JSONArray
            if (param.isObjectSet()) {
                // Collection values skip addToJsonObject, so they are never masked or accumulated.
                jsonObject.put(param.getName(), param.getObjectValue());
            } else {
                jsonObject.put(param.getName(), new JSONArray().put(param.getValue()));
            }
        } else if ("Currency".equals(param.getFormat())) {
            addToJsonObject(jsonObject, param.getName(), parseCurrency(param), mask);
        } else if ("Number".equals(param.getFormat())) {
            addToJsonObject(jsonObject, param.getName(), parseNumber(param), mask);
        } else if ("Date".equals(param.getFormat()) || param.getObjectValue() instanceof Date) {
            try {
                addToJsonObject(jsonObject, param.getName(), parseDate(param), mask);
            } catch (ParseException e) {
                // When parse fails
                addToJsonObject(jsonObject, param.getName(), param.getValue(), mask);
            }
        } else {
            addToJsonObject(jsonObject, param.getName(), param.getValue(), mask);
        }
    }

    private static String parseDate(Param param) throws ParseException {
        String st = null;
        String formatValue = param.getFormatValue();
        if (StringUtils.isNotBlank(formatValue)) {
            // Parse Date Using Format

            // formatValue = inputFormat~outputFormat
            // formatValue = outputFormat

            // Split Format
            String[] tokens = formatValue.trim().split("~");

            String inputFormat;
            String outputFormat;

            if (tokens.length == 1) {
                inputFormat = tokens[0];
                outputFormat = tokens[0];

            } else {
                inputFormat = tokens[0];
                outputFormat = tokens[1];

            }

            Date date = null;
            // A Date object needs no parsing, so only the output pattern is used.
            if (param.getObjectValue() instanceof Date) {
                date = (Date) param.getObjectValue();
            } else {
                date = new SimpleDateFormat(inputFormat).parse(param.getValue());

            }
            st = new SimpleDateFormat(outputFormat).format(date);
        } else if (param.isObjectSet() && Objects.nonNull(param.getObjectValue())) {
            st = param.getObjectValue().toString();
        }
        return st;

    }

    private static String parseNumber(Param param) {
        // Uses the default locale, e.g. "1234.5" becomes "1,234.5" in an English locale;
        // parseDouble throws on null or non-numeric text.
        return NumberFormat.getInstance().format(Double.parseDouble(param.getValue()));
    }

    private static String parseCurrency(Param param) {
        // In a US locale "1234.5" becomes "$1,234.50".
        return NumberFormat.getCurrencyInstance().format(Double.parseDouble(param.getValue()));
    }

    private static void addToJsonObject(
            final JSONObject jsonObject, final String name, final Object value, final boolean mask
    )throws JSONException {
        // Masking is checked first and stores the masked toString form, so a masked number or
        // boolean becomes a string.
        if (mask && MaskUtils.getKeyList().contains(name)) {
            jsonObject.put(name, MaskUtils.maskString(value.toString()));
        } else if (!isDefaultParam(name) && ConfigUtility.getBoolean("jsonArraySupport", false)) {
            // accumulate turns repeated names into an array, e.g. params "x"=1 and "x"=2 give
            // "x":[1,2]; default params stay single values.
            jsonObject.accumulate(name, value);
        } else {
            jsonObject.put(name, value);
        }
    }

    private static Object toBigDecimalOrString(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Exact, case-sensitive match against the enum constant names.
     */
    public static boolean isDefaultParam(String paramName) {
        for (DefaultResultParams param : DefaultResultParams.values()) {
            if (param.name().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only static methods are used, so instances are never created.
     */
    private ResultToJSON() {
    }

}
