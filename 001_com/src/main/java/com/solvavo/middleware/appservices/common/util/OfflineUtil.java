/*
 * Builds the per-row data of a sync response and converts the dates and values it contains. For
 * each row, field values are collected into a "key=value" checksum string, which is then digested
 * into a "_metadata" JSON object. That object also records an action of delete, partialupdate or
 * update, chosen from the soft-delete field and the number of columns. While rows are processed,
 * the largest delta-context value and the put/delete/total counts are collected in a SummaryBean,
 * and addSummaryToResponseRow copies them onto a result row. addKeyValueToChecksumString must run
 * for every field before addActionAndCheckSumToRecord, because the latter digests the collected
 * checksum and then clears it.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.NodePrimitive;
import com.solvavo.middleware.common.MWConstants;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OfflineUtil {
	
	private static final Logger logger = org.apache.log4j.Logger.getLogger(OfflineUtil.class);
	
	
	/**
	 * When the metadata already has a checksum buffer, ",key=value" is appended to it; otherwise
	 * the checksum is set to "key=value". Fields a=1 then b=2 therefore give "a=1,b=2", so the
	 * order of calls changes the checksum and its digest.
	 */
	public static void addKeyValueToChecksumString(Row row, String key, NodePrimitive rowPrimitive) {
		RowMetadata metadata = row.getMetadata();
		if (metadata.getCheckSumAsStringBuffer() != null) {
			metadata.getCheckSumAsStringBuffer().append(',').append(key).append('=')
					.append((Object) rowPrimitive.getValue());
		} else {
			metadata.setCheckSum(key + '=' + rowPrimitive.getValue());
		}
	}
	
	/**
	 * A Date is written as ISO 8601 text using a UTC calendar, and any other object through
	 * toString. A null argument fails at toString.
	 */
	public static String getUTCDateFromDate(Object date) {
		if (date instanceof Date) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
			calendar.setTime((Date) date);
			return DatatypeConverter.printDateTime(calendar);
		}
		return date.toString();
	}

	/**
	 * Only positive counts and a non-null maximum are written, so a summary with no deletions has
	 * no deletedRecords key at all.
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
	 * 
	 * @param dateinMilliseconds
	 * @param dateformat
	 * @param isLongType
	 * @return the milliseconds as text, a UTC date string, or the date in the given format
	 */
	public static String getDateFormatFromMilliseconds(long dateinMilliseconds, String dateformat, boolean isLongType) {
		// isLongType takes priority over any format, so 1000 becomes "1000".
		if (isLongType) {
			return Long.toString(dateinMilliseconds);
		}
		// With a blank format the result is ISO 8601 text in UTC, the same as getUTCDateFromDate.
		if (StringUtils.isBlank(dateformat)) {
			Date date = new Date(dateinMilliseconds);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
			calendar.setTime(date);
			return DatatypeConverter.printDateTime(calendar);
		}

		try {
			Date date = new Date(dateinMilliseconds);
			// SimpleDateFormat uses the JVM default time zone, unlike the UTC branch above. An
			// invalid pattern throws IllegalArgumentException, which is caught and turned into "".
			SimpleDateFormat simpledateFormat = new SimpleDateFormat(dateformat);
			return simpledateFormat.format(date);
		} catch (Exception e) {
			logger.debug("Error with invalid date format : " + dateformat);
			return "";
		}
	}
	
	/**
	 * 
	 * @param deltaObj
	 * @param dateFormat
	 * @return Long value
	 */
	public static long getTimeInMilliseconds(Object deltaObj, String dateFormat) {
		try {

			// Checks run in this order: Date, then Long or Integer taken as milliseconds, then ISO
			// 8601 parsing when no format is given, then the given pattern. Other Number types,
			// such as Double, go through string parsing.
			if (deltaObj instanceof java.util.Date) {
				return ((java.util.Date) deltaObj).getTime();
			} else if (deltaObj instanceof Long || deltaObj instanceof Integer) {
				return ((Number) deltaObj).longValue();
			} else if (StringUtils.isBlank(dateFormat)) {
				Calendar cal = DatatypeConverter.parseDateTime(deltaObj.toString());
				return cal.getTime().getTime();
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				return simpleDateFormat.parse(deltaObj.toString()).getTime();
			}
		} catch (ParseException e) {
			logger.error("Error while getting milliseconds from deltacontextparam", e);
		} catch (IllegalArgumentException e) {
			logger.error("Error while getting milliseconds from deltacontextparam", e);
		}
		// A value that cannot be parsed counts as 0, the epoch, rather than raising an error.
		return new Date(0L).getTime();

	}
	
	/**
	 * @param record(Row)
	 * @param rowList(RowList/Row)
	 * @param summaryBean
	 */
	public static void calculateMaxDeltaValue(Row record, Object rowList, SummaryBean summaryBean) {
		DeltaContextFieldObject deltaCntxtMetaObj = record.getMetadata().getObjectMetadata().getDeltaContextfieldObj();
		long maxDeltaContextSummary = 0;
		if (deltaCntxtMetaObj != null) {
			// The cast requires the delta-context field to be a RowPrimitive.
			RowPrimitive deltaContextField =(RowPrimitive) record.getValue(deltaCntxtMetaObj.getDeltaContextFieldName());
			if(deltaContextField !=null){
				long currentRecordDeltaContextValue = getDeltaContextValueAsLong(deltaContextField);
				// For a RowList, the running maximum is kept in its metadata across calls, so
				// values 5, 9 and 7 leave 9. For a single Row, that record's own value is used.
				if (rowList instanceof RowList) {
					if (currentRecordDeltaContextValue > ((RowList)rowList).getMetadata().getObjectMaxDeltaValue()) {
						((RowList) rowList).getMetadata().setObjectMaxDeltaValue(currentRecordDeltaContextValue);
					}
					maxDeltaContextSummary=((RowList) rowList).getMetadata().getObjectMaxDeltaValue();
				} else {
					maxDeltaContextSummary = currentRecordDeltaContextValue;
				}
				summaryBean.setMaxDeltaContextValue(maxDeltaContextSummary);	
			}
		}
	}

	/**
	 * Returns 0 when the value is null. A non-date field with an empty timestamp format is parsed
	 * as plain long text, so "42" gives 42. Date fields, or any field with a format, go through
	 * getTimeInMilliseconds.
	 */
	public static Long getDeltaContextValueAsLong(RowPrimitive deltaContextField) {
		Long deltactxtInLong = 0l;
		if (deltaContextField.getValue() != null) {
			if (!(deltaContextField.getMetadata().getDatatype().equalsIgnoreCase("date"))
					&& (deltaContextField.getMetadata().getTimeStampFieldFormat().isEmpty())) {
				deltactxtInLong = Long.parseLong(deltaContextField.getValue().toString());
			} else {
				deltactxtInLong = OfflineUtil.getTimeInMilliseconds(deltaContextField.getValue(),
						deltaContextField.getMetadata().getTimeStampFieldFormat());
			}
		}
		return deltactxtInLong;
	}
	
	public static void addActionAndCheckSumToRecord(Row node) {
		JsonObject rowMetaData = new JsonObject();
		// The digest must be taken before the checksum is set to null. The stored JSON object
		// holds only the checksum and the action.
		rowMetaData.addProperty("checksum", DigestUtil.digest(node.getMetadata().getCheckSum()));
		node.getMetadata().setCheckSum(null);
		addActionToRow(node, node.getMetadata());
		rowMetaData.addProperty("action", node.getMetadata().getAction());
		node.setValue("_metadata", rowMetaData);
	}
	
	/**
	 * The soft-delete check comes first, so a deleted row is marked delete whatever its column
	 * count.
	 */
	public static void addActionToRow(Row row, RowMetadata rowMetaData) {
		SoftDeleteFieldObject softDelObj = row.getMetadata().getObjectMetadata().getSoftDeleteFieldObj();
		if (softDelObj != null && row.getValue(softDelObj.getSoftDeleteFieldName()) != null) {
			RowPrimitive softDeleteParam = (RowPrimitive) row.getValue(softDelObj.getSoftDeleteFieldName());
			if (softDeleteParam != null && checkIfRecordIsDeleted(softDeleteParam, softDelObj)) {
				rowMetaData.setAction(MWConstants.ActionType.delete.name());
				return;
			}
		}
		// fewer columns than the object defines means only part of the record was sent
		if (rowMetaData.getNumberOfColumnsInResponse() < rowMetaData.getObjectMetadata().getFieldMetadataMap().size()) {
			rowMetaData.setAction(MWConstants.ActionType.partialupdate.name());
		} else {
			rowMetaData.setAction(MWConstants.ActionType.update.name());
		}
	}

	public static boolean checkIfRecordIsDeleted(RowPrimitive softDeleteParam, SoftDeleteFieldObject softDelObj) {
		// When a deleted value is configured, only an exact match counts as deleted. Otherwise,
		// any value that differs from the active value counts as deleted.
		if (softDelObj.getDeletedValue() != null) {
			return Objects.equals(softDeleteParam.getValue(), softDelObj.getDeletedValue());
		} else {
			// A null soft delete field value is compared like any other value.
			return !Objects.equals(softDeleteParam.getValue(), softDelObj.getActiveValue());
		}
	}
	
	/**
	 * @param key
	 * @param val
	 * @param datatype
	 * @param inputJson
	 */
	public static void addTypedValueToJson(String key, Object val, String datatype, JsonObject inputJson) {
		// A null value always writes JSON null, whatever the datatype.
		if (val != null) {
			// Matching on datatype is case-sensitive, unlike the equalsIgnoreCase check in
			// getDeltaContextValueAsLong.
			switch (datatype) {
			case "date":
				inputJson.addProperty(key, OfflineUtil.getUTCDateFromDate(val));
				break;
			case "number":
				// BigDecimal keeps the text's precision, so "1.10" stays 1.10. Non-numeric text
				// throws NumberFormatException.
				inputJson.addProperty(key, new BigDecimal(val.toString()));
				break;
			case "boolean":
				// Any text other than "true", ignoring case, becomes false.
				inputJson.addProperty(key, Boolean.parseBoolean(val.toString()));
				break;
			case "int":
				inputJson.addProperty(key, Integer.valueOf(val.toString()));
				break;
			case "double":
				inputJson.addProperty(key, Double.valueOf(val.toString()));
				break;
			default:
				inputJson.addProperty(key, val.toString());
			}
		} else {
			inputJson.add(key, JsonNull.INSTANCE);
		}
	}
	
	public static void incrementPutOrDeleteAndTotalCount(String action, SummaryBean summaryBean) {
		// Every call increases the total. Only "delete", ignoring case, counts as a deletion;
		// null, update and partialupdate all count as puts.
		summaryBean.incrementTotalCount();
		if (action != null && MWConstants.ActionType.delete.name().equalsIgnoreCase(action)) {
			summaryBean.incrementDeleteCount();
		} else {
			summaryBean.incrementPutCount();
		}
	}

}
