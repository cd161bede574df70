/*
 * Static helpers that shape rows of an offline sync response. They build each row's checksum text
 * and digest it, pick the row's action (delete, partial update or update) from soft-delete
 * settings and column counts, and keep summary counts and the highest delta-context value. Delta
 * and date values move between Date, epoch milliseconds and formatted text, using UTC ISO 8601
 * when no format is given. Checksum text must be gathered through addKeyValueToChecksumString
 * before addActionAndCheckSumToRecord digests and clears it, so that call order matters.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mobilefabric.temenos.Logger;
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
import java.util.Objects;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state beyond the logger, and the private constructor stops instances, so every helper
 * is called statically.
 */
public final class OfflineUtil {
    private static final Logger LOGGER = Logger.getLogger(OfflineUtil.class);

    /**
     * When the metadata has no buffer yet, the pair is stored through setCheckSum with no leading
     * comma. Otherwise ",key=value" is appended, so adding name with value a after id=7 gives
     * id=7,name=a.
     */
    public static void addKeyValueToChecksumString(Row row, String key, NodePrimitive rowPrimitive) {
        RowMetadata metadata = row.getMetadata();
        if (metadata.getCheckSumAsStringBuffer() != null) {
            metadata.getCheckSumAsStringBuffer().append(",").append(key).append("=").append(rowPrimitive.getValue());
        } else {
            metadata.setCheckSum(key + "=" + rowPrimitive.getValue());
        }
    }

    /**
     * A Date is printed as ISO 8601 through a UTC calendar, so the text does not depend on the
     * server's default zone. Any other object falls back to toString, and a null argument throws
     * NullPointerException there.
     */
    public static String getUTCDateFromDate(Object date) {
        if (date instanceof Date) {
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
            calendar.setTime((Date) date);
            return DatatypeConverter.printDateTime(calendar);
        }
        return date.toString();
    }

    /**
     * Only positive counts are written, so a zero count leaves its field out of the row rather
     * than writing 0.
     */
    public static void addSummaryToResponseRow(Row result, SummaryBean summaryBean) {
        if (summaryBean.getTotalCount() > 0) {
            result.setValue("recordCount", Long.valueOf(summaryBean.getTotalCount()));
        }
        if (summaryBean.getPutCount() > 0) {
            result.setValue("updatedRecords", Long.valueOf(summaryBean.getPutCount()));
        }
        if (summaryBean.getDeleteCount() > 0) {
            result.setValue("deletedRecords", Long.valueOf(summaryBean.getDeleteCount()));
        }
        if (summaryBean.getMaxDeltaContextValue() != null) {
            result.setValue("processed_delta_context", summaryBean.getMaxDeltaContextValue());
        }
    }

    /**
     * isLongType takes priority over any format and returns the raw number as text. A blank format
     * yields UTC ISO 8601 text.
     */
    public static String getDateFormatFromMilliseconds(long dateinMilliseconds, String dateformat,
            boolean isLongType) {
        if (isLongType) {
            return Long.toString(dateinMilliseconds);
        }
        if (StringUtils.isBlank(dateformat)) {
            Date date = new Date(dateinMilliseconds);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
            calendar.setTime(date);
            return DatatypeConverter.printDateTime(calendar);
        } else {
            // A pattern is applied in the JVM default zone. An invalid pattern throws
            // IllegalArgumentException, which is logged at debug level and turned into an empty
            // string.
            try {
                Date date = new Date(dateinMilliseconds);
                SimpleDateFormat simpledateFormat = new SimpleDateFormat(dateformat);
                return simpledateFormat.format(date);
            } catch (Exception e) {
                LOGGER.D().debugLog(Logger.T, "Error with invalid date format : {}", dateformat);
                return "";
            }
        }
    }

    /**
     * Date and Long or Integer values are read directly. Other types, including other Number
     * types, are parsed from their text: as ISO 8601 when the format is blank, otherwise with the
     * given pattern in the default zone.
     */
    public static long getTimeInMilliseconds(Object deltaObj, String dateFormat) {
        try {
            if (deltaObj instanceof Date) {
                return ((Date) deltaObj).getTime();
            } else {
                if ((deltaObj instanceof Long) || (deltaObj instanceof Integer)) {
                    return ((Number) deltaObj).longValue();
                }
                if (StringUtils.isBlank(dateFormat)) {
                    final Calendar cal = DatatypeConverter.parseDateTime(deltaObj.toString());
                    return cal.getTime().getTime();
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                    return simpleDateFormat.parse(deltaObj.toString()).getTime();
                }
            }
        } catch (ParseException e) {
            LOGGER.E().errorLog(Logger.T, "Error while getting milliseconds from deltacontextparam", e);
        } catch (IllegalArgumentException e) {
            LOGGER.E().errorLog(Logger.T, "Error while getting milliseconds from deltacontextparam", e);
        }
        // Unparseable text or a bad pattern falls back to 0, the epoch, so a failed value never
        // raises the running maximum above earlier ones.
        return (new Date(0)).getTime();
    }

    /**
     * Does nothing unless the object metadata names a delta-context field and the record holds it.
     * With a RowList the maximum is kept on the list metadata and the summary gets the list-wide
     * value. For example, a list maximum of 50 and a record value of 40 leave 50 in both places.
     * Any other rowList puts just this record's value into the summary.
     */
    public static void calculateMaxDeltaValue(Row record, Object rowList, SummaryBean summaryBean) {
        DeltaContextFieldObject deltaCntxtMetaObj =
                record.getMetadata().getObjectMetadata().getDeltaContextfieldObj();
        long maxDeltaContextSummary = 0;
        if (deltaCntxtMetaObj != null) {
            RowPrimitive deltaContextField =
                    (RowPrimitive) record.getValue(deltaCntxtMetaObj.getDeltaContextFieldName());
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
     * The checksum text is digested first and then cleared, so a later call must rebuild it. Only
     * after that is the action worked out, and both values go into the row's _metadata object.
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
     * A null value becomes JSON null whatever the datatype. A non-null value needs a non-null
     * datatype, because switching on a null String throws NullPointerException.
     */
    public static void addTypedValueToJson(String key, Object val, String datatype, JsonObject inputJson) {
        if (val != null) {
            switch (datatype) {
            case "date":
                inputJson.addProperty(key, OfflineUtil.getUTCDateFromDate(val));
                break;
            case "number":
                // Skip the literal "NULL" when nulls are configured to be sent as strings
                if (!JsonNullModeEnum.STRINGIFIED_NULL.name()
                        .equalsIgnoreCase((String) XPathProperties.JSON_NULL_MODE.getFromConfig())
                        || !"NULL".equalsIgnoreCase(val.toString())) {
                    // The text must parse as BigDecimal or NumberFormatException propagates. A
                    // value of "12.50" keeps its scale of two.
                    inputJson.addProperty(key, new BigDecimal(val.toString()));
                }
                break;
            case "boolean":
                // Integers and integer text map 0 to false and any other number to true; other
                // text follows the library's word rules.
                inputJson.addProperty(key, OfflineUtil.getBooleanValue(val));
                break;
            case "int":
                // Unlike the number case there is no skip for "NULL" here, and text such as "1.5"
                // throws NumberFormatException.
                inputJson.addProperty(key, Integer.valueOf(val.toString()));
                break;
            case "double":
                inputJson.addProperty(key, Double.valueOf(val.toString()));
                break;
            default:
                // Any datatype not listed, "string" for instance, is written as plain text.
                inputJson.addProperty(key, val.toString());
                break;
            }
        } else {
            inputJson.add(key, JsonNull.INSTANCE);
        }
    }

    /**
     * The total always grows by one. Any action other than delete, compared case-insensitively and
     * including null, counts as a put.
     */
    public static void incrementPutOrDeleteAndTotalCount(String action, SummaryBean summaryBean) {
        summaryBean.incrementTotalCount();
        if (action != null && ActionType.delete.name().equalsIgnoreCase(action)) {
            summaryBean.incrementDeleteCount();
        } else {
            summaryBean.incrementPutCount();
        }
    }

    private static Long getDeltaContextValueAsLong(RowPrimitive deltaContextField) {
        // Convert delta context field to long format
        Long deltactxtInLong = 0L;
        if (deltaContextField.getValue() != null) {
            // Any non-empty timestamp format makes the value be treated as a time even if the
            // datatype is not "date". Without a format a non-date value is read as a number.
            if ("date".equalsIgnoreCase(deltaContextField.getMetadata().getDatatype())
                    || StringUtils.isNotEmpty(deltaContextField.getMetadata().getTimeStampFieldFormat())) {
                deltactxtInLong = OfflineUtil.getTimeInMilliseconds(deltaContextField.getValue(),
                        deltaContextField.getMetadata().getTimeStampFieldFormat());

            } else {
                // Without a date type or format the value must be whole-number text: "12.5" throws
                // NumberFormatException, which is not caught here.
                deltactxtInLong = Long.parseLong(deltaContextField.getValue().toString());
            }
        }
        // A null field value gives 0, the same as a failed date parse.
        return deltactxtInLong;
    }

    /**
     * The soft-delete check runs first and returns early, so a deleted row is never marked as an
     * update. Otherwise the number of response columns is compared with the number of defined
     * fields: 3 of 5 gives partialupdate and 5 of 5 gives update.
     */
    private static void addActionToRow(Row row, RowMetadata rowMetaData) {
        SoftDeleteFieldObject softDelObj = row.getMetadata().getObjectMetadata().getSoftDeleteFieldObj();
        if (softDelObj != null && (row.getValue(softDelObj.getSoftDeleteFieldName()) != null)) {
            RowPrimitive softDeleteParam = (RowPrimitive) row.getValue(softDelObj.getSoftDeleteFieldName());
            if (softDeleteParam != null && checkIfRecordIsDeleted(softDeleteParam, softDelObj)) {
                rowMetaData.setAction(ActionType.delete.name());
                return;
            }
        }
        if (rowMetaData.getNumberOfColumnsInResponse() < rowMetaData.getObjectMetadata().getFieldMetadataMap()
                .size()) {
            rowMetaData.setAction(ActionType.partialupdate.name());
        } else {
            rowMetaData.setAction(ActionType.update.name());
        }
    }

    /**
     * When a deleted value is configured, only an exact match means deleted. Otherwise any value
     * other than the active value means deleted. A null field value is compared like any other value.
     */
    private static boolean checkIfRecordIsDeleted(RowPrimitive softDeleteParam, SoftDeleteFieldObject softDelObj) {
        if (softDelObj.getDeletedValue() != null) {
            return Objects.equals(softDeleteParam.getValue(), softDelObj.getDeletedValue());
        } else {
            // With an active value of "A", a field holding "X" counts as deleted.
            return !Objects.equals(softDeleteParam.getValue(), softDelObj.getActiveValue());
        }
    }

    /**
     * For example, 2 or "2" gives true and "0" gives false. Non-numeric text such as "yes" or
     * "true" gives true, while "abc" gives false.
     */
    private static boolean getBooleanValue(Object val) {
        if (val instanceof Integer) {
            return BooleanUtils.toBoolean((Integer) val);
        } else {
            try {
                return BooleanUtils.toBoolean(Integer.parseInt(val.toString()));
            } catch (NumberFormatException e) {
                return BooleanUtils.toBoolean(val.toString());
            }
        }
    }

    private OfflineUtil() {
    }

}
