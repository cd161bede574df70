/*
 * Static helpers that turn rows into offline-sync records. A "key=value" checksum text is built up
 * field by field on each row's metadata. addActionAndCheckSumToRecord then digests that text,
 * clears it and writes a "_metadata" object holding the checksum and an action of delete,
 * partialupdate or update. SummaryBean counters are raised once per record, calculateMaxDeltaValue
 * tracks the largest delta-context value seen, and addSummaryToResponseRow copies the positive
 * totals onto a result row. Date helpers convert between Date, epoch milliseconds and text, and
 * addTypedValueToJson writes a value into a Gson object with the JSON type its datatype names.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.NodePrimitive;
import com.solvavo.commons.constants.JsonNullModeEnum;
import com.solvavo.commons.constants.XPathProperties;
import com.solvavo.middleware.common.ActionType;
import com.solvavo.middleware.objservices.runtime.metadata.DeltaContextFieldObject;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowList;
import com.solvavo.middleware.request.builder.RowMetadata;
import com.solvavo.middleware.request.builder.RowPrimitive;
import com.solvavo.middleware.request.builder.SummaryBean;
import com.solvavo.middleware.utilities.DigestUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OfflineUtil {
    private static final Logger LOGGER = LogManager.getLogger(OfflineUtil.class);

    private OfflineUtil() {
        /** to prevent instantiation */
    }

    /**
     * Appends ",key=value" to the row's checksum buffer, or starts the text as "key=value" when
     * there is no buffer yet. For example, fields id=7 then name=a give "id=7,name=a". The order
     * of calls sets the order in the text, so the same values added in another order give a
     * different digest.
     */
    public static void addKeyValueToChecksumString(Row row, String key,NodePrimitive rowPrimitive) {
        RowMetadata metadata = row.getMetadata();
        if(metadata.getCheckSumAsStringBuffer() != null) {
            metadata.getCheckSumAsStringBuffer().append(",").append(key).append("=").append(
                    rowPrimitive.getValue());
        } else {
            metadata.setCheckSum(key+"="+rowPrimitive.getValue());
        }
    }

    /**
     * A Date is printed as xsd:dateTime text in UTC. Any other value goes through toString, so a
     * null argument fails there.
     */
    public static String getUTCDateFromDate(Object date) {
        if(date instanceof Date){
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
            calendar.setTime((Date) date);
            return DatatypeConverter.printDateTime(calendar);
        }
        return date.toString();
    }

    /**
     * Only positive counts and a non-null maximum delta are written, so a count of zero leaves its
     * key absent from the row instead of setting it to 0.
     */
    public static void addSummaryToResponseRow(Row result, SummaryBean summaryBean) {

        if(summaryBean.getTotalCount() > 0)
            result.setValue("recordCount",summaryBean.getTotalCount());

        if(summaryBean.getPutCount() > 0)
            result.setValue("updatedRecords",summaryBean.getPutCount());

        if(summaryBean.getDeleteCount() > 0)
            result.setValue("deletedRecords",summaryBean.getDeleteCount());

        if (summaryBean.getMaxDeltaContextValue() != null)
            result.setValue("processed_delta_context", summaryBean.getMaxDeltaContextValue());

    }

    /**
     * There are three outcomes. With isLongType the raw milliseconds are returned as decimal text,
     * so 1500 gives "1500". A blank pattern gives xsd:dateTime text in UTC. Any other pattern is
     * applied by SimpleDateFormat in the JVM's default time zone.
     */
    public static String getDateFormatFromMilliseconds(long dateinMilliseconds, String dateformat,
            boolean isLongType) {
        if (isLongType) {
            return Long.toString(dateinMilliseconds);
        } else if (StringUtils.isBlank(dateformat)) {
            Date date = new Date(dateinMilliseconds);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
            calendar.setTime(date);
            return DatatypeConverter.printDateTime(calendar);
        }
        try {
            Date date = new Date(dateinMilliseconds);
            SimpleDateFormat simpledateFormat = new SimpleDateFormat(dateformat);
            return simpledateFormat.format(date);
        } catch (Exception e) {
            LOGGER.debug("Error with invalid date format : {}", dateformat);
            return "";
        }

    }

    /**
     * A Date is read with getTime and a Long or Integer is used as is. Any other type, including
     * Double, is parsed as text: with the pattern when one is given, or as xsd:dateTime when the
     * pattern is blank.
     */
    public static long getTimeInMilliseconds(Object deltaObj, String dateFormat) {
        try {
            if (deltaObj instanceof Date) {
                return ((Date) deltaObj).getTime();
            } else if (deltaObj instanceof Long || deltaObj instanceof Integer) {
                return ((Number) deltaObj).longValue();
            } else {
                if (StringUtils.isBlank(dateFormat)) {
                    Calendar cal = DatatypeConverter.parseDateTime(deltaObj.toString());
                    return cal.getTime().getTime();
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                    return simpleDateFormat.parse((String) deltaObj.toString()).getTime();
                }
            }
        } catch (ParseException e) {
            LOGGER.error("Error while getting milliseconds from deltacontextparam", e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Error while getting milliseconds from deltacontextparam", e);
        }
        // Parse failures fall through to here and return 0, the epoch, so a value that cannot be
        // read compares as the oldest possible.
        return new Date(0).getTime();
    }

    /**
     * Reads the object's delta-context field from the record and converts it to a long. When
     * rowList is a RowList, the list's metadata keeps a running maximum across records, and the
     * summary receives that maximum. Otherwise the summary receives only this record's value. For
     * example, values 5, 9 and 7 in one RowList, starting from a lower stored maximum, give
     * summaries of 5, 9 and 9. Nothing changes if the object has no delta-context field or the
     * record has no value for it.
     */
    public static void calculateMaxDeltaValue(Row record, Object rowList, SummaryBean summaryBean) {

        DeltaContextFieldObject deltaCntxtMetaObj = record.getMetadata().getObjectMetadata()
                .getDeltaContextfieldObj();
        long maxDeltaContextSummary = 0L;
        if (deltaCntxtMetaObj != null) {
            RowPrimitive deltaContextField = (RowPrimitive) record.getValue(deltaCntxtMetaObj.getDeltaContextFieldName());

            if (deltaContextField != null) {

                long currentRecordDeltaContextValue = getDeltaContextValueAsLong(deltaContextField);

                if (rowList instanceof RowList) {
                    if (currentRecordDeltaContextValue > ((RowList) rowList).getMetadata().getObjectMaxDeltaValue()) {
                        ((RowList) rowList).getMetadata().setObjectMaxDeltaValue(currentRecordDeltaContextValue);
                    }
                    maxDeltaContextSummary = ((RowList) rowList).getMetadata().getObjectMaxDeltaValue();
                } else {
                    maxDeltaContextSummary = currentRecordDeltaContextValue;

                }
                summaryBean.setMaxDeltaContextValue(maxDeltaContextSummary);
            }
        }

    }

    /**
     * The accumulated checksum text is digested first and then set to null on the metadata. After
     * that, addActionToRow sets the action on the metadata, and the action is copied into the
     * "_metadata" object stored as a row value.
     */
    public static void addActionAndCheckSumToRecord(Row node) {
        JsonObject rowMetaData = new JsonObject();
        rowMetaData.addProperty("checksum", DigestUtil.digest(node.getMetadata().getCheckSum()));
        node.getMetadata().setCheckSum(null);
        addActionToRow(node, node.getMetadata());
        rowMetaData.addProperty("action", node.getMetadata().getAction());
        node.setValue("_metadata", rowMetaData);
    }

    /**
     * Null writes an explicit JSON null. "double" and "int" parse the value's text, "date" goes
     * through getUTCDateFromDate, "number" uses BigDecimal so every digit is kept, "boolean" uses
     * getBooleanValue, and any other datatype is written as a string. Non-numeric text under the
     * numeric types throws NumberFormatException, which is not caught here.
     */
    public static void addTypedValueToJson(String key, Object val, String datatype,
            JsonObject inputJson) {
        if (val != null) {
            switch (datatype) {
            case "double":
                inputJson.addProperty(key, Double.valueOf(val.toString()));
                break;
            case "int":
                inputJson.addProperty(key, Integer.valueOf(val.toString()));
                break;
            case "date":
                inputJson.addProperty(key, getUTCDateFromDate(val));
                break;
            case "number":
                // In STRINGIFIED_NULL mode, a value whose text is "NULL" in any case is left out
                // entirely. The key is then written neither as null nor as a number.
                if(JsonNullModeEnum.STRINGIFIED_NULL.name().equalsIgnoreCase((String)XPathProperties.JSON_NULL_MODE.getFromConfig())
                        && "NULL".equalsIgnoreCase(val.toString())){
                    break;
                }
                inputJson.addProperty(key,  new BigDecimal(val.toString()));
                break;
            case "boolean":
                inputJson.addProperty(key, getBooleanValue(val));
                break;
            default:
                inputJson.addProperty(key, val.toString());
                break;
            }
        } else {
            inputJson.add(key, JsonNull.INSTANCE);
        }
    }

    /**
     * Every call adds one to the total. An action of "delete" in any case counts as a delete, and
     * anything else, including null, counts as a put.
     */
    public static void incrementPutOrDeleteAndTotalCount(String action, SummaryBean summaryBean) {
        summaryBean.incrementTotalCount();
        if (action != null && ActionType.delete.name().equalsIgnoreCase(action)) {
            summaryBean.incrementDeleteCount();
        } else {
            summaryBean.incrementPutCount();
        }
    }

    /**
     * Returns 0 when the field's value is null. A "date" datatype or a non-empty timestamp format
     * sends the value through getTimeInMilliseconds with that format. Otherwise the value's text
     * must parse as a long, so "1700" gives 1700.
     */
    private static Long getDeltaContextValueAsLong(RowPrimitive deltaContextField) {

        Long deltactxtInLong = 0L;
        if (deltaContextField.getValue() != null) {
            if ("date".equalsIgnoreCase(deltaContextField.getMetadata().getDatatype())
                    || !deltaContextField.getMetadata().getTimeStampFieldFormat().isEmpty()) {
                deltactxtInLong = getTimeInMilliseconds(deltaContextField.getValue(),
                        deltaContextField.getMetadata().getTimeStampFieldFormat());
            } else {
                deltactxtInLong = Long.parseLong(deltaContextField.getValue().toString());

            }
        }

        return deltactxtInLong;

    }

    /**
     * Soft delete is checked first. If it marks the row deleted, the action is delete and the
     * column count is never consulted. Otherwise a response with fewer columns than the object has
     * fields is a partialupdate, so 3 columns out of 5 fields gives partialupdate; a full set of
     * columns gives update.
     */
    private static void addActionToRow(Row row, RowMetadata rowMetaData) {

        SoftDeleteFieldObject softDelObj = row.getMetadata().getObjectMetadata()
                .getSoftDeleteFieldObj();
        if (softDelObj != null && row.getValue(softDelObj.getSoftDeleteFieldName()) != null) {
            RowPrimitive softDeleteParam = (RowPrimitive) row.getValue(softDelObj.getSoftDeleteFieldName());
            if (softDeleteParam != null
                    && checkIfRecordIsDeleted(softDeleteParam, softDelObj)) {
                rowMetaData.setAction(ActionType.delete.name());
                return;
            }
        }

        if (rowMetaData.getNumberOfColumnsInResponse() < rowMetaData.getObjectMetadata()
                .getFieldMetadataMap().size()) {
            rowMetaData.setAction(ActionType.partialupdate.name());

        } else {
            rowMetaData.setAction(ActionType.update.name());
        }

    }

    /**
     * When a deleted value is configured, only a value equal to it means deleted. Without one, any
     * value other than the active value means deleted.
     */
    private static boolean checkIfRecordIsDeleted(RowPrimitive softDeleteParam,
            SoftDeleteFieldObject softDelObj) {
        if (softDelObj.getDeletedValue() != null) {
            return softDeleteParam.getValue().equals(softDelObj.getDeletedValue());
        } else {
            return !softDeleteParam.getValue().equals(softDelObj.getActiveValue());
        }
    }

    /**
     * Integers map to true when nonzero, and text that parses as an int does the same, so "0" is
     * false and "2" is true. Other text uses BooleanUtils rules: "true", "yes", "on", "y" and "t"
     * in any case are true, and everything else, such as "abc", is false.
     */
    private static boolean getBooleanValue(Object val) {
        if (val instanceof Integer) {
            return BooleanUtils.toBoolean((int) val);
        } else {
            try {
                return BooleanUtils.toBoolean(Integer.parseInt(val.toString()));
            } catch (NumberFormatException e) {
                return BooleanUtils.toBoolean(val.toString());
            }
        }
    }

}
