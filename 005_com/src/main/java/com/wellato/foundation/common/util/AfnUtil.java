/*
 * Static helpers that check raw text values against column datatypes and rewrite a bracket-token
 * filter string, such as name[eq]x or id[in]1,2, into OData filter syntax, plus small checks on
 * middleware JSON responses. The filter path starts at replaceAFNSpecificKeysWithOdata, which
 * quotes values through appendSingleQuotesToFilterClauseValues and then hands the text to one
 * rewriter per operator in a fixed order. Most rewriters loop, take the first matching clause
 * apart with parseNGetColnameVal and substitute its OData form with String.replace, stopping after
 * MAX_NOOF_TIMES_CLAUSE_IN_FILTER passes at most. Relative date keywords on eq clauses become
 * ge/le ranges built by getStartTime and getEndTime, formatted with the caller's Joda pattern
 * after the column type is looked up in the cached table map. The two operator maps are filled
 * once in the static block and only read afterwards.
 */
package com.wellato.foundation.common.util;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.PicklistValueDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.enums.Datatype;
import com.wellato.foundation.common.enums.DateFormatter;
import com.wellato.foundation.common.enums.DateTimeType;
import com.wellato.foundation.common.enums.Operators;
import com.wellato.foundation.common.model.SFLoggingContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * All members are static, and the only shared state is the pass cap and the two operator maps,
 * which nothing changes after class initialisation.
 */
public class AfnUtil {

    /*
     * Upper bound on the number of clause replacements done by each filter rewriting loop.
     */
    private static int MAX_NOOF_TIMES_CLAUSE_IN_FILTER = 20;
    /**
     * Maps each single-value operator token, brackets included, to its regex-escaped form for
     * String.split, since [ and ] are regex metacharacters; for example "[eq]" maps to the pattern
     * \[eq\]. HashMap iteration order decides which operator
     * appendSingleQuotesToFilterClauseValues tries first.
     */
    private static Map<String, String> eqLikeOperatorsMap = new HashMap<>();
    /**
     * Same token-to-regex mapping for the list operators in, notin and btn, whose comma-separated
     * values are quoted item by item.
     */
    private static Map<String, String> inBtnOperatorsMap = new HashMap<>();

    static {
        // Key and pattern are both built from the bare code, so the bracketed token and its
        // escaped form always stay in step.
        for (String operator : new String[] { "eq", "ne", "gt", "ge", "lt", "le", "lk", "cn", "sw", "ew" }) {
            eqLikeOperatorsMap.put("[" + operator + "]", "\\[" + operator + "\\]");
        }
        for (String operator : new String[] { "in", "notin", "btn" }) {
            inBtnOperatorsMap.put("[" + operator + "]", "\\[" + operator + "\\]");
        }
    }
    
    private static final Logger logger = Logger.getLogger(AfnUtil.class);

    /**
     * Returns true when Float.parseFloat accepts the text, which includes forms such as "1e3",
     * "NaN" and values with surrounding blanks, since parseFloat trims them; a rejected value is
     * logged and gives false instead of an exception.
     */
    public static boolean isFloat(String text) throws DataAccessException {
        try {
            Float.parseFloat(text);
        } catch (NumberFormatException numfe) {
            logger.error(String.format("Error occured in isFloat,invalid data for double precision column: %s", text));
            return false;
        }
        return true;
    }

    /**
     * Accepts only what Integer.parseInt takes, an optional sign and decimal digits within the
     * 32-bit range, so "2147483648", "1.5" and " 5" all give false. The log flag lets callers
     * probe a value without writing an error entry for each miss.
     */
    public static boolean isInteger(String text, boolean log) throws DataAccessException {
        try {
            Integer.parseInt(text);
        } catch (NumberFormatException numfe) {
            if (log) {
                logger.error(String.format("Error occured in isInteger,invalid data for integer column: %s", text));
            }
            return false;
        }
        return true;
    }

    public static boolean isBoolean(String text) throws DataAccessException {
        try {
            Boolean.parseBoolean(text);
        } catch (NumberFormatException numfe) {
            logger.error(String.format("Error occured in isBoolean,invalid data for boolean column: %s", text));
            return false;
        }
        return true;
    }

    /**
     * Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of rolling
     * them into the next year. SimpleDateFormat.parse(String) may stop before the end of the text,
     * so a valid prefix followed by extra characters still passes. A new formatter is built on
     * each call because SimpleDateFormat keeps mutable parsing state.
     */
    public static boolean isTimestamp(String timestampFormat, String text) throws DataAccessException {
        SimpleDateFormat sdf = new SimpleDateFormat(timestampFormat);
        sdf.setLenient(false);
        try {
            sdf.parse(text);
        } catch (ParseException pe) {
            logger.error(String.format("Error occured in isTimestamp,invalid data for timestamp column: %s", text));
            return false;
        }
        return true;
    }

    /**
     * Same strict check as isTimestamp, but the pattern is fixed to the one from
     * DateFormatter.DATE instead of being supplied by the caller.
     */
    public static boolean isDate(String text) {
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormatter.DATE.getName());
        sdf.setLenient(false);
        try {
            sdf.parse(text);
        } catch (ParseException pe) {
            logger.error(String.format("Error occured in isDate,invalid data for date column: %s", text));
            return false;
        }
        return true;
    }

    /**
     * Checks a value only for NUMBER, DATE and BOOLEAN columns, matching the column's datatype
     * name case-insensitively; a column of any other datatype passes without a check. NUMBER means
     * a 32-bit integer here, so a value such as "2.5" is rejected. On failure it throws
     * DataAccessException carrying the service id from the logging context.
     */
    public static void validateColumnValueByDatatype(ColumnDto tmpColObj, ColumnValueDto colValDto, String newTimeStampFormat,
            SFLoggingContext sfLoggingContext) throws DataAccessException {
        String tmpColObjDatatype = tmpColObj.getDatatype();
        String colValDtoValue = colValDto.getVal();

        // format colNameVal for error message framing
        String colNameVal = " '" + colValDto.getColumnName() + "' <> '" + colValDtoValue + "'";
        // For column qty and value abc, the suffix built above reads 'qty' <> 'abc' and is
        // appended to the error message.
        if (tmpColObjDatatype.equalsIgnoreCase(Datatype.NUMBER.getName())) {
            if (!AfnUtil.isInteger(colValDtoValue, true)) {
                logger.error("error occured in validateColumnValueByDatatype,invalid integer value");
                throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_INPUT_FORMAT_INTEGER,
                        DataAccessExceptionCode.MSG_INVALID_INPUT_FORMAT_INTEGER + colNameVal, sfLoggingContext.getServiceId());
            }
        } else if (tmpColObjDatatype.equalsIgnoreCase(Datatype.DATE.getName())) {
            if (!AfnUtil.isDate(colValDtoValue)) {
                logger.error("error occured in validateColumnValueByDatatype,invalid DATE value");
                throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_DATE_FORMAT,
                        DataAccessExceptionCode.MSG_INVALID_DATE_FORMAT + colNameVal, sfLoggingContext.getServiceId());
            }
        } else if (tmpColObjDatatype.equalsIgnoreCase(Datatype.BOOLEAN.getName())) {
            if (!AfnUtil.isBoolean(colValDtoValue)) {
                logger.error("error occured in validateColumnValueByDatatype,invalid BOOLEAN value");
                throw new DataAccessException(400021, "Invalid value for boolean type field" + colNameVal, sfLoggingContext.getServiceId());
            }
        }
    }



    /**
     * Rewrites operator tokens in a fixed order, and that order matters: [lk] and [cn] are turned
     * into [sw] clauses, so they must run before the [sw] step that emits startswith calls. A null
     * filter comes back as null. Worked example: name [lk] 'Jo' is tightened to name[lk]'Jo',
     * becomes name[sw]'likeafnkeyJo', and ends as startswith(name,'likeafnkeyJo').
     */
    public static String replaceAFNSpecificKeysWithOdata(String filter, String primaryTableName,
            Map<String, TableDto> cachedTables, String newTimeStampFormat, SFLoggingContext sfLoggingContext)
            throws DataAccessException {

        /*
         * appending single quotes to filter clause values
         */
        if (filter != null) {
            filter = AfnUtil.appendSingleQuotesToFilterClauseValues(filter);
        } else {
            return filter;
        }

        /*
         * from filter query replace " eq " clause having any kind of date types with "and" clause
         */
        boolean eqClauseExists = false;
        if (filter.contains("[eq]")) {
            // The three passes strip one space on both sides, then on each side alone, so col [eq]
            // v, col[eq] v and col [eq]v all become col[eq]v, leaving the name and the value
            // directly against the token for splitting.
            filter = filter.replaceAll(" \\[eq\\] ", "[eq]");
            filter = filter.replaceAll("\\[eq\\] ", "[eq]");
            filter = filter.replaceAll(" \\[eq\\]", "[eq]");
            eqClauseExists = true;
        }
        // Spaced OData eq clauses are checked too, because a relative date keyword can follow them
        // as well.
        if (filter.contains(" eq ")) {
            eqClauseExists = true;
        }
        // The date pass runs before any other operator is rewritten; afterwards each non-date [eq]
        // has become a spaced eq, up to the pass cap.
        if (eqClauseExists) {
            filter = AfnUtil.replaceDateTypeInFilterQueryByAndClause(filter, primaryTableName, cachedTables, newTimeStampFormat,
                    sfLoggingContext);
        }

        /*
         * check if filter query has any logical operators like ne,ge,gt,le,lt and replace them with odata specific operators
         */
        filter = filter.replaceAll("\\[ne\\]", " ne ").replaceAll("\\[ge\\]", " ge ").replaceAll("\\[gt\\]", " gt ")
                .replaceAll("\\[le\\]", " le ").replaceAll("\\[lt\\]", " lt ");

        /*
         * check for "like" clause and turn it into a "[sw]" clause whose value is prefixed with likeafnkey
         */
        if (filter.contains("[lk]")) {
            filter = filter.replaceAll(" \\[lk\\] ", "[lk]");
            filter = filter.replaceAll("\\[lk\\] ", "[lk]");
            filter = filter.replaceAll(" \\[lk\\]", "[lk]");
            // A quoted value keeps its opening quote ahead of the marker, so [lk]'Jo' becomes
            // [sw]'likeafnkeyJo'. The quoted form must be handled first, because the next
            // replacement would otherwise put the marker outside the quote.
            filter = filter.replaceAll("\\[lk\\]'", "[sw]'likeafnkey");
            filter = filter.replaceAll("\\[lk\\]", "[sw]likeafnkey");
        }

        /*
         * check for cn clause and turn it into a "[sw]" clause whose value is prefixed with containsafnkey
         */
        if (filter.contains("[cn]")) {
            filter = filter.replaceAll(" \\[cn\\] ", "[cn]");
            filter = filter.replaceAll("\\[cn\\] ", "[cn]");
            filter = filter.replaceAll(" \\[cn\\]", "[cn]");
            // Same conversion as for [lk] but with the containsafnkey marker; for example [cn]'ab'
            // becomes [sw]'containsafnkeyab'.
            filter = filter.replaceAll("\\[cn\\]'", "[sw]'containsafnkey");
            filter = filter.replaceAll("\\[cn\\]", "[sw]containsafnkey");
        }

        /*
         * check for sw clause replace it with startswith in odata
         */
        if (filter.contains("[sw]")) {
            filter = filter.replaceAll(" \\[sw\\] ", "[sw]");
            filter = filter.replaceAll("\\[sw\\] ", "[sw]");
            filter = filter.replaceAll(" \\[sw\\]", "[sw]");
            // The [sw] clauses here include those just produced from [lk] and [cn].
            filter = AfnUtil.replaceSWClauseInFilterQueryByStartswith(filter);
        }

        /*
         * check for ew clause replace it with endswith in odata
         */
        if (filter.contains("[ew]")) {
            filter = filter.replaceAll(" \\[ew\\] ", "[ew]");
            filter = filter.replaceAll("\\[ew\\] ", "[ew]");
            filter = filter.replaceAll(" \\[ew\\]", "[ew]");
            filter = AfnUtil.replaceEWClauseInFilterQueryByEndswith(filter);
        }

        /*
         * check for in clause any kind of values( either STRING OR NUMBER OR DATETIME) and replace with "or" clause
         */
        if (filter.contains("[in]")) {
            filter = filter.replaceAll(" \\[in\\] ", "[in]");
            filter = filter.replaceAll("\\[in\\] ", "[in]");
            filter = filter.replaceAll(" \\[in\\]", "[in]");
            // Produces a parenthesised or-list of eq clauses; for example id[in]1,2 becomes (id eq
            // 1 or id eq 2).
            filter = AfnUtil.replaceINClauseInFilterQueryByOR(filter);
        }

        /*
         * check for notin clause any kind of values( either STRING OR NUMBER OR DATETIME) and replace with "and" clause
         */
        if (filter.contains("[notin]")) {
            filter = filter.replaceAll(" \\[notin\\] ", "[notin]");
            filter = filter.replaceAll("\\[notin\\] ", "[notin]");
            filter = filter.replaceAll(" \\[notin\\]", "[notin]");
            // Produces a parenthesised and-list of ne clauses; for example id[notin]1,2 becomes
            // (id ne 1 and id ne 2).
            filter = AfnUtil.replaceNotINClauseInFilterQueryByAND(filter);
        }

        /*
         * check for btn clause any kind of values( either STRING OR NUMBER OR DATETIME) and replace with "and" clause
         */
        if (filter.contains("[btn]")) {
            filter = filter.replaceAll(" \\[btn\\] ", "[btn]");
            filter = filter.replaceAll("\\[btn\\] ", "[btn]");
            filter = filter.replaceAll(" \\[btn\\]", "[btn]");
            // Produces an inclusive range; for example age[btn]18,65 becomes (age ge 18 and age le
            // 65).
            filter = AfnUtil.replaceBetweenClauseInFilterQueryByAND(filter);
        }

        return filter;
    }

    /**
     * Wraps values in single quotes so that later splitting does not cut them at a space, judging
     * each clause after splitting the filter on " and " and then on " or ". A value is quoted if
     * it contains a space, is wrapped in braces, holds both a dot and a comma, or is wrapped in
     * asterisks, and does not already start with a quote. Each rewritten clause is swapped into
     * the whole filter with String.replace, so identical copies change together. Example:
     * name[eq]John Smith and age[gt]30 becomes name[eq]'John Smith' and age[gt]30.
     */
    public static String appendSingleQuotesToFilterClauseValues(String filter) {

        if (filter != null) {
            String[] andClauses = filter.split(" and ");
            if (andClauses != null) {
                for (int indx = 0; indx < andClauses.length; indx++) {
                    String andClause = andClauses[indx];
                    if (andClause != null) {
                        String[] orClauses = andClause.split(" or ");
                        if (orClauses != null) {
                            for (int orIndx = 0; orIndx < orClauses.length; orIndx++) {
                                String mainClause = orClauses[orIndx];
                                if (mainClause != null) {
                                    
                                    String[] colNameValues = null;
                                    String existingClause = null;
                                    String updatedClause = null;
                                    
                                    Set<String> keySet = eqLikeOperatorsMap.keySet();
                                    // Stops at the first operator the clause contains, in HashMap
                                    // order; a clause is expected to hold a single operator token.
                                    clauseReplacement : for (String operator : keySet) {
                                        
                                        if(!mainClause.contains(operator)){
                                            continue;
                                        }
                                        
                                        colNameValues = mainClause.split(eqLikeOperatorsMap.get(operator));
                                        String colName = colNameValues[0];
                                        // existingClause is rebuilt from the untrimmed value, so
                                        // it matches the filter text exactly for the later
                                        // replace.
                                        String value = (colNameValues[1]!= null)?colNameValues[1]:"";
                                        existingClause = colName+operator+value;
                                        value = value.trim();
                                        if (value.contains(" ") || (value.startsWith("{") && value.endsWith("}")) || (value.contains(".") && value.contains(",")) || (value.startsWith("*") && value.endsWith("*"))) {
                                            if(!value.startsWith("'")){
                                                // A trailing ) belongs to a surrounding group, so
                                                // the closing quote goes before the first ) in the
                                                // value: John Smith) becomes 'John Smith').
                                                if(value.endsWith(")")){
                                                    value = "'"+value;
                                                    StringBuilder tmpValBldr = new StringBuilder(value);
                                                    tmpValBldr.insert(tmpValBldr.indexOf(")"), "'");
                                                    value = tmpValBldr.toString();
                                                }else{
                                                    value = "'"+value+"'";
                                                }
                                            }
                                        } 
                                        updatedClause = colName+operator+value;
                                        break clauseReplacement;
                                    }
                                    
                                    // List operators are tried only when no single-value operator
                                    // matched the clause.
                                    if(updatedClause == null){
                                        Set<String> inKeySet = inBtnOperatorsMap.keySet();
                                        clauseReplacement1 : for (String operator : inKeySet) {
                                            
                                            if(!mainClause.contains(operator)){
                                                continue;
                                            }
                                            
                                            colNameValues = mainClause.split(inBtnOperatorsMap.get(operator));
                                            String colName = colNameValues[0];
                                            String value = (colNameValues[1]!= null)?colNameValues[1]:"";
                                            existingClause = colName+operator+value;
                                            // Each comma-separated item is trimmed and quoted on
                                            // its own, using the narrower test of a space or
                                            // braces, and the items are rejoined with bare commas;
                                            // New York, Boston becomes 'New York',Boston. Blank
                                            // items are dropped.
                                            String[] values = value.split(",");
                                            for (int valIndx = 0; valIndx < values.length; valIndx++) {
                                                String tmpValue = values[valIndx];
                                                if (tmpValue != null && tmpValue.trim().length() > 0) {
                                                    tmpValue = tmpValue.trim();
                                                    if (tmpValue.contains(" ") || (tmpValue.startsWith("{") && tmpValue.endsWith("}"))) {
                                                        if(!tmpValue.startsWith("'")){
                                                            if(tmpValue.endsWith(")")){
                                                                tmpValue = "'"+tmpValue;
                                                                StringBuilder tmpValBldr = new StringBuilder(tmpValue);
                                                                tmpValBldr.insert(tmpValBldr.indexOf(")"), "'");
                                                                tmpValue = tmpValBldr.toString();
                                                            }else{
                                                                tmpValue = "'"+tmpValue+"'";
                                                            }
                                                            
                                                        }
                                                    } 
                                                    if(valIndx == 0){
                                                        value = tmpValue;
                                                    }else{
                                                        value+=","+tmpValue;
                                                    }
                                                }
                                            }
                                            updatedClause = colName+operator+value;
                                            break clauseReplacement1;                
                                        }
                                    }
                                    
                                    // Runs even when nothing was quoted; existingClause then
                                    // equals updatedClause and the replace leaves the text
                                    // unchanged.
                                    if(existingClause != null && updatedClause != null){
                                        filter = filter.replace(existingClause, updatedClause);
                                    }
                                }
                            } // for or
                        }
                    }
                }// for and
            }
        }
        return filter;
    }

    /**
     * Works in two passes. The first handles spaced " eq " clauses and rewrites only those whose
     * value is a relative date keyword. The second handles [eq] tokens and rewrites each one, a
     * date to a ge/le range and anything else to a spaced eq. Example: created[eq]LASTNDAYS(7) and
     * age[eq]5 becomes created ge <start> and created le <end> and age eq 5, where start is seven
     * days back at midnight and end is today at 23:59:59.999, both formatted with
     * newTimeStampFormat.
     */
    public static String replaceDateTypeInFilterQueryByAndClause(String filter, String primaryTableName,
            Map<String, TableDto> cachedTables, String newTimeStampFormat, SFLoggingContext sfLoggingContext)
            throws DataAccessException {

        if (filter != null) {
        } else {
            return filter;
        }

        String[] colNameVal = null;
        String[] parsedColNameValue = null;
        String colName = null;
        String value = null;
        String eqClause = null;
        String newEqClause = null;
        boolean isValueDateTimeType = false;
        int loopCount = 0;
        int eqIndx = 0;

        // Each pass looks at the text around the " eq " at eqIndx. Only a date clause is
        // rewritten, and it then no longer contains " eq ". A clause that is not a date is
        // skipped by moving eqIndx on to the next " eq ".
        while (filter.contains(" eq ")) {
            colNameVal = filter.split(" eq ");
            // Stops once eqIndx has moved past the last " eq ", meaning every remaining clause was
            // a non-date and was skipped.
            if (eqIndx + 1 >= colNameVal.length) {
                break;
            }
            // Pairs the text before and after the chosen " eq "; parseNGetColnameVal takes the
            // last word before it as the column and the first token after it as the value.
            parsedColNameValue = AfnUtil.parseNGetColnameVal(new String[] { colNameVal[eqIndx], colNameVal[eqIndx + 1] });
            colName = parsedColNameValue[0];
            value = parsedColNameValue[1];
            eqClause = colName + " eq " + value;
            isValueDateTimeType = AfnUtil.isDateTimeType(value);
            if (isValueDateTimeType) {
                newEqClause = AfnUtil.getNewEqClause(primaryTableName, cachedTables, newTimeStampFormat, colName, value,
                        sfLoggingContext);
                // String.replace swaps every identical copy of the clause in one pass.
                filter = filter.replace(eqClause, newEqClause);
            } else {
                eqIndx++;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for " eq " clauses in filter query
            loopCount++;
            // Because the check follows the increment, the loop runs at most 21 times, and skipped
            // clauses count toward that limit.
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }
        }

        // Resetting loopCount variable for next loop
        loopCount = 0;
        // Each pass handles the first [eq] in the text. Both branches remove that token, so the
        // next pass sees the one after it.
        do {
            if (filter.contains("[eq]")) {
                colNameVal = filter.split("\\[eq\\]");
                parsedColNameValue = AfnUtil.parseNGetColnameVal(colNameVal);
                colName = parsedColNameValue[0];
                value = parsedColNameValue[1];
                eqClause = colName + "[eq]" + value;
                isValueDateTimeType = AfnUtil.isDateTimeType(value);
                if (isValueDateTimeType) {
                    newEqClause = AfnUtil.getNewEqClause(primaryTableName, cachedTables, newTimeStampFormat, colName,
                            value, sfLoggingContext);
                    filter = filter.replace(eqClause, newEqClause);
                } else {
                    String newvalue = value;
                    newEqClause = colName + " eq " + newvalue;
                    filter = filter.replace(eqClause, newEqClause);
                }
            } else {
                break;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for replacing "[eq]" clauses in filter query
            loopCount++;
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }

        } while (true);

        return filter;
    }

    /**
     * Turns each col[sw]value into startswith(col,value), taking the first [sw] clause on each
     * pass; the column is the last space-separated word before the token. For a eq 1 and
     * name[sw]'Jo' the column is name and the result is a eq 1 and startswith(name,'Jo'). Spaces
     * around [sw] must already be removed, otherwise both the column and the value come out empty.
     */
    public static String replaceSWClauseInFilterQueryByStartswith(String filter) {

        if (filter != null) {
        } else {
            return filter;
        }

        String[] colNameVal = null;
        String[] parsedColNameValue = null;
        String colName = null;
        String value = null;
        String startswithClause = null;
        String newStartswithClause = null;
        int loopCount = 0;
        do {
            if (filter.contains("[sw]")) {
                colNameVal = filter.split("\\[sw\\]");
                parsedColNameValue = AfnUtil.parseNGetColnameVal(colNameVal);
                colName = parsedColNameValue[0];
                value = parsedColNameValue[1];
                startswithClause = colName + "[sw]" + value;
                newStartswithClause = "startswith(" + colName + "," + value + ")";
                filter = filter.replace(startswithClause, newStartswithClause);
            } else {
                break;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for replacing "[sw]" clauses in filter query
            loopCount++;
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }

        } while (true);

        return filter;
    }

    /**
     * Same first-clause rewriting as the startswith helper, but producing endswith(col,value); for
     * example code[ew]'X1' becomes endswith(code,'X1').
     */
    public static String replaceEWClauseInFilterQueryByEndswith(String filter) {

        if (filter != null) {
        } else {
            return filter;
        }
        String[] colNameVal = null;
        String[] parsedColNameValue = null;
        String colName = null;
        String endswithClause = null;
        String value = null;
        String newEndswithClause = null;
        int loopCount = 0;
        do {
            if (filter.contains("[ew]")) {
                colNameVal = filter.split("\\[ew\\]");
                parsedColNameValue = AfnUtil.parseNGetColnameVal(colNameVal);
                colName = parsedColNameValue[0];
                value = parsedColNameValue[1];
                endswithClause = colName + "[ew]" + value;
                newEndswithClause = "endswith(" + colName + "," + value + ")";
                filter = filter.replace(endswithClause, newEndswithClause);
            } else {
                break;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for replacing "[ew]" clauses in filter query
            loopCount++;
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }

        } while (true);

        return filter;
    }

    /**
     * Expands the first col[in]v1,v2 clause on each pass into (col eq v1 or col eq v2). The value
     * list is read up to the first space, or, when it starts with a quote, up to the first quote
     * followed by a space, so a bare list such as 1,2,3 is taken whole.
     */
    public static String replaceINClauseInFilterQueryByOR(String filter) throws DataAccessException {
        if (filter != null) {
        } else {
            return filter;
        }

        String[] colNameVal = null;
        String[] parsedColNameValue = null;
        String colName = null;
        String inClause = null;
        String value = null;
        String values = null;
        String[] valuesArray = null;
        String newInClause = null;
        int loopCount = 0;
        do {
            if (filter.contains("[in]")) {
                colNameVal = filter.split("\\[in\\]");
                parsedColNameValue = AfnUtil.parseNGetColnameVal(colNameVal);
                colName = parsedColNameValue[0];
                values = parsedColNameValue[1];
                inClause = colName + "[in]" + values;

                valuesArray = values.split(",");
                newInClause = "";
                for (int indx = 0; indx < valuesArray.length; indx++) {
                    value = valuesArray[indx];
                    if (value != null && value.trim().length() > 0) {
                        
                        // An item wrapped as '{...}' gets the dynamicinafnkey marker inserted
                        // after its opening brace, so '{x}' becomes '{dynamicinafnkeyx}'.
                        if (value.startsWith("'{") && value.endsWith("}'")) {
                            value = value.replace("'{", "'{dynamicinafnkey");
                        }
                        newInClause += (indx > 0 ? " or " : "") + colName + " eq " + value;
                    }
                }
                if (newInClause != null) {
                    newInClause = "(" + newInClause + ")";
                    filter = filter.replace(inClause, newInClause);
                }
            } else {
                break;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for replacing "in" clauses in filter query
            loopCount++;
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }

        } while (true);

        return filter;
    }

    /**
     * Expands col[notin]v1,v2 into (col ne v1 and col ne v2), one clause per pass, with the same
     * value parsing and blank-item handling as the in expansion.
     */
    public static String replaceNotINClauseInFilterQueryByAND(String filter) throws DataAccessException {
        
        if (filter != null) {
        } else {
            return filter;
        }
        
        String[] colNameVal = null;
        String[] parsedColNameValue = null;
        String colName = null;
        String notInClause = null;
        String value = null;
        String values = null;
        String[] valuesArray = null;
        String newNotInClause = null;
        int loopCount = 0;
        do {
            if (filter.contains("[notin]")) {
                colNameVal = filter.split("\\[notin\\]");
                parsedColNameValue = AfnUtil.parseNGetColnameVal(colNameVal);
                colName = parsedColNameValue[0];
                values = parsedColNameValue[1];
                notInClause = colName + "[notin]" + values;
                valuesArray = values.split(",");
                newNotInClause = "";
                for (int indx = 0; indx < valuesArray.length; indx++) {
                    value = valuesArray[indx];
                    if (value != null && value.trim().length() > 0) {
                        // Braced items get the dynamicnotinafnkey marker instead, so '{x}' becomes
                        // '{dynamicnotinafnkeyx}'.
                        if (value.startsWith("'{") && value.endsWith("}'")) {
                            value = value.replace("'{", "'{dynamicnotinafnkey");
                        }
                        newNotInClause += (indx > 0 ? " and " : "") + colName + " ne " + value;
                    }
                }
                if (newNotInClause != null) {
                    newNotInClause = "(" + newNotInClause + ")";
                    filter = filter.replace(notInClause, newNotInClause);
                }
            } else {
                break;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for replacing "[notin]" clauses in filter query
            loopCount++;
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }

        } while (true);

        return filter;
    }

    /**
     * Rewrites col[btn]low,high into the inclusive range (col ge low and col le high), one clause
     * per pass.
     */
    public static String replaceBetweenClauseInFilterQueryByAND(String filter) throws DataAccessException {
        
        if (filter != null) {
        } else {
            return filter;
        }
        
        String[] colNameVal = null;
        String[] parsedColNameValue = null;
        String colName = null;
        String start = null;
        String end = null;
        String values = null;
        String[] valuesArray = null;
        String newBetweenClause = null;
        String betweenClause = null;
        int loopCount = 0;
        do {
            if (filter.contains("[btn]")) {
                colNameVal = filter.split("\\[btn\\]");
                parsedColNameValue = AfnUtil.parseNGetColnameVal(colNameVal);
                colName = parsedColNameValue[0];
                values = parsedColNameValue[1];
                betweenClause = colName + "[btn]" + values;

                valuesArray = values.split(",");
                // A list with a single value and no comma leaves end null. Items after the second
                // are ignored.
                start = valuesArray[0];
                end = valuesArray.length > 1 ? valuesArray[1] : null;
                // Only a pair with two non-blank ends is rewritten. Otherwise the [btn] clause
                // stays in the text, and the loop keeps finding it until the pass cap ends the
                // loop.
                if (start != null && start.trim().length() > 0 && end != null && end.trim().length() > 0) {
                    newBetweenClause = colName + " ge " + start + " and " + colName + " le " + end;
                    newBetweenClause = "(" + newBetweenClause + ")";
                    filter = filter.replace(betweenClause, newBetweenClause);
                }
            } else {
                break;
            }

            // Breaking the loop if more than MAX_NOOF_TIMES_CLAUSE_IN_FILTER times approached for replacing "[btn]" clauses in filter query
            loopCount++;
            if (loopCount > MAX_NOOF_TIMES_CLAUSE_IN_FILTER) {
                break;
            }

        } while (true);

        return filter;
    }
    

    /**
     * Searches the table's columns linearly and case-insensitively by name. The name is compared
     * exactly as given, so for a prefixed name such as t.col the prefix takes part in the
     * comparison. When nothing matches, it throws DataAccessException with the name substituted
     * into the message.
     */
    public static ColumnDto getThisColumnFromCacheTbl(TableDto tableObj, String colAlsName, SFLoggingContext sfLoggingContext) 
                                                        throws DataAccessException {                                                          
        
        
        for(ColumnDto colObj : tableObj.getColumns()){
            if(colObj.getName().equalsIgnoreCase(colAlsName)){
                return colObj;
            }
        }
        
        logger.error("Error occured in getThisColumnFromCacheTbl, invalid column");
        throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_ENTITY_RELATION_FIELD,
                                     DataAccessExceptionCode.MSG_INVALID_ENTITY_RELATION_FIELD.replace("$name", colAlsName), sfLoggingContext.getServiceId());
    }

    /**
     * Expects at least two parts from splitting on an operator and reads only the first two. The
     * column is the text after the last space in part 0, or all of part 0 if it has no space. The
     * value is cut at its first space, or, when it starts with a quote, at the first quote
     * followed by a space, with the closing quote put back: 'John Smith' and x gives 'John Smith',
     * and 30 and x gives 30.
     */
    public static String[] parseNGetColnameVal(String[] colNameVal) {

        String[] parsedColNameValue = new String[2];
        String colName = null;
        String value = null;
        String tmpColName = colNameVal[0];
        String tmpValue = colNameVal[1];

        if (tmpColName.contains(" ")) {
            colName = tmpColName.substring(tmpColName.lastIndexOf(" ") + 1);
        } else {
            colName = colNameVal[0];
        }

        if (tmpValue.startsWith("'")) {
            tmpValue = tmpValue.split("' ")[0];
            if (!tmpValue.endsWith("'")) {
                tmpValue += "'";
            }

        } else {
            tmpValue = tmpValue.split(" ")[0];
        }
        value = tmpValue;
        parsedColNameValue[0] = colName;
        parsedColNameValue[1] = value;

        return parsedColNameValue;
    }

    private static String getNewEqClause(String primaryTableName, Map<String, TableDto> cachedTables,
            String newTimeStampFormat, String colName, String value, SFLoggingContext sfLoggingContext)
            throws DataAccessException {

        String newEqClause = null;

        // resolve the column from the table named by its prefix, or from the primary table
        int index = 0;
        ColumnDto cachedColObj = null;
        // A dotted name such as t.col selects table t through its lower-cased key; a name without
        // a dot uses the primary table.
        if ((index = colName.indexOf(".")) != -1) {
            String tmpTblName = colName.substring(0, index);
            TableDto tmpTblObj = cachedTables.get(tmpTblName.toLowerCase());
            cachedColObj = getThisColumnFromCacheTbl(tmpTblObj, colName, sfLoggingContext);
        } else {
            cachedColObj = getThisColumnFromCacheTbl(cachedTables.get(primaryTableName.toLowerCase()), colName, sfLoggingContext);
        }

        // The caller's Joda pattern formats both ends of the range.
        DateTimeFormatter fmt = DateTimeFormat.forPattern(newTimeStampFormat);
        // get the from and to date time types
        DateTime startDate = getStartTime(value);
        if (startDate != null) {
            String formattedStartDate = startDate.toString(fmt);
            // For DATE columns only the text before the first 'T' is kept, so the pattern is
            // expected to put a literal T between date and time, as yyyy-MM-dd'T'HH:mm:ss does;
            // the result is then a bare date.
            if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())) {
                formattedStartDate = formattedStartDate.substring(0, formattedStartDate.indexOf('T'));
            }
            newEqClause = colName + " ge " + formattedStartDate;
        }

        DateTime endDate = getEndTime(value);
        if (endDate != null) {
            String formattedEndDate = endDate.toString(fmt);
            if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())) {
                formattedEndDate = formattedEndDate.substring(0, formattedEndDate.indexOf('T'));
            }
            // The finished clause reads col ge start and col le end, with no parentheses around
            // it.
            newEqClause += " and " + colName + " le " + formattedEndDate;
        }

        return newEqClause;
    }

    /**
     * Recognises the fixed keywords from DateTimeType case-insensitively, plus the LASTNDAYS(n)
     * and NEXTNDAYS(n) forms. Those two must be upper case with a digits-only count, so
     * LASTNDAYS(30) matches but lastndays(30) and LASTNDAYS(-1) do not.
     */
    public static boolean isDateTimeType(String value) {

        boolean isDateTimeType = false;
        if (value.equalsIgnoreCase(DateTimeType.CURRENT_MONTH.getName())
                || value.equalsIgnoreCase(DateTimeType.CURRENT_WEEK.getName())
                || value.equalsIgnoreCase(DateTimeType.LAST_MONTH.getName())
                || value.equalsIgnoreCase(DateTimeType.LAST_WEEK.getName())
                || value.equalsIgnoreCase(DateTimeType.TODAY.getName())
                || value.equalsIgnoreCase(DateTimeType.YESTERDAY.getName())
                || value.equalsIgnoreCase(DateTimeType.TOMORROW.getName()) || value.equalsIgnoreCase(DateTimeType.NEXT_WEEK.getName())
                || value.equalsIgnoreCase(DateTimeType.NEXT_MONTH.getName()) || value.matches("LASTNDAYS\\([\\d]+\\)")
                || value.matches("NEXTNDAYS\\([\\d]+\\)")) {
            isDateTimeType = true;
        }

        return isDateTimeType;
    }

    /**
     * Gives the first instant of the range the keyword names, starting from the current time in
     * the default zone. Weeks use Joda's ISO day numbers, so day 1 is Monday and a week runs from
     * Monday to Sunday, and months start on day 1. An unrecognised value keeps the current date.
     * Example: LASTNDAYS(7) gives the date seven days back at 00:00:00.000.
     */
    public static DateTime getStartTime(String value) {

        value = value.trim();
        DateTime jodaDateTime = new DateTime();
        if (value.equalsIgnoreCase(DateTimeType.TODAY.getName())) {
            // today: keep the current date
        } else if (value.equalsIgnoreCase(DateTimeType.YESTERDAY.getName())) {
            jodaDateTime = jodaDateTime.minusDays(1);
        } else if (value.equalsIgnoreCase(DateTimeType.LAST_MONTH.getName())) {
            jodaDateTime = jodaDateTime.minusMonths(1);
            // The minimum of the day-of-month property is 1, so this moves to the first of the
            // month that was reached by the shift above.
            int firstDayOfMonth = jodaDateTime.dayOfMonth().getMinimumValue();
            jodaDateTime = jodaDateTime.withDayOfMonth(firstDayOfMonth);
        } else if (value.equalsIgnoreCase(DateTimeType.LAST_WEEK.getName())) {
            jodaDateTime = jodaDateTime.minusWeeks(1);
            int firstDayOfWeek = jodaDateTime.dayOfWeek().getMinimumValue();
            jodaDateTime = jodaDateTime.withDayOfWeek(firstDayOfWeek);
        } else if (value.equalsIgnoreCase(DateTimeType.CURRENT_MONTH.getName())) {
            int firstDayOfMonth = jodaDateTime.dayOfMonth().getMinimumValue();
            jodaDateTime = jodaDateTime.withDayOfMonth(firstDayOfMonth);
        } else if (value.equalsIgnoreCase(DateTimeType.CURRENT_WEEK.getName())) {
            int firstDayOfWeek = jodaDateTime.dayOfWeek().getMinimumValue();
            jodaDateTime = jodaDateTime.withDayOfWeek(firstDayOfWeek);
        } else if (value.equalsIgnoreCase(DateTimeType.TOMORROW.getName())) {
            jodaDateTime = jodaDateTime.plusDays(1);
        } else if (value.equalsIgnoreCase(DateTimeType.NEXT_WEEK.getName())) {
            jodaDateTime = jodaDateTime.plusWeeks(1);
            int firstDayOfWeek = jodaDateTime.dayOfWeek().getMinimumValue();
            jodaDateTime = jodaDateTime.withDayOfWeek(firstDayOfWeek);
        } else if (value.equalsIgnoreCase(DateTimeType.NEXT_MONTH.getName())) {
            jodaDateTime = jodaDateTime.plusMonths(1);
            int firstDayOfMonth = jodaDateTime.dayOfMonth().getMinimumValue();
            jodaDateTime = jodaDateTime.withDayOfMonth(firstDayOfMonth);
        } else if (value.matches("LASTNDAYS\\([\\d]+\\)")) {

            // The count is the digits between the parentheses. The regex guarantees digits, so
            // parseInt succeeds unless the count exceeds the int range, in which case its
            // NumberFormatException propagates.
            int days = Integer.parseInt(value.substring(value.indexOf("(") + 1, value.indexOf(")")));
            jodaDateTime = jodaDateTime.minusDays(days);
        } else if (value.matches("NEXTNDAYS\\([\\d]+\\)")) {
            // start of the range stays at the current date
        }

        // Generally users will consider only Date for DATE type columns, they may not consider time.
        // In order to do so we are writing the Date as MinLimit i.e. Time as 00:00:00
        jodaDateTime = jodaDateTime.withHourOfDay(0);
        jodaDateTime = jodaDateTime.withMinuteOfHour(0);
        jodaDateTime = jodaDateTime.withSecondOfMinute(0);
        // The smallest millisecond value is 0, so the start lands exactly on midnight.
        int minMillis = jodaDateTime.millisOfSecond().getMinimumValue();
        jodaDateTime = jodaDateTime.withMillisOfSecond(minMillis);

        return jodaDateTime;
    }

    /**
     * Mirror of getStartTime that gives the last instant of the range. Month ends use that month's
     * own length, for example 28 or 29 for February, and week ends fall on Sunday, ISO day 7.
     * LASTNDAYS ranges end today, and NEXTNDAYS(3) ends three days ahead, both at 23:59:59.999.
     */
    public static DateTime getEndTime(String value) {

        value = value.trim();
        DateTime jodaDateTime = new DateTime();
        if (value.equalsIgnoreCase(DateTimeType.TODAY.getName())) {
            // today: keep the current date
        } else if (value.equalsIgnoreCase(DateTimeType.YESTERDAY.getName())) {
            jodaDateTime = jodaDateTime.minusDays(1);
        } else if (value.equalsIgnoreCase(DateTimeType.LAST_MONTH.getName())) {
            jodaDateTime = jodaDateTime.minusMonths(1);
            // getMaximumValue here is the length of the month the date now falls in, not a fixed
            // 31.
            int lastDayOfMonth = jodaDateTime.dayOfMonth().getMaximumValue();
            jodaDateTime = jodaDateTime.withDayOfMonth(lastDayOfMonth);
        } else if (value.equalsIgnoreCase(DateTimeType.LAST_WEEK.getName())) {
            jodaDateTime = jodaDateTime.minusWeeks(1);
            int lastDayOfWeek = jodaDateTime.dayOfWeek().getMaximumValue();
            jodaDateTime = jodaDateTime.withDayOfWeek(lastDayOfWeek);
        } else if (value.equalsIgnoreCase(DateTimeType.CURRENT_MONTH.getName())) {
            int lastDayOfMonth = jodaDateTime.dayOfMonth().getMaximumValue();
            jodaDateTime = jodaDateTime.withDayOfMonth(lastDayOfMonth);
        } else if (value.equalsIgnoreCase(DateTimeType.CURRENT_WEEK.getName())) {
            int lastDayOfWeek = jodaDateTime.dayOfWeek().getMaximumValue();
            jodaDateTime = jodaDateTime.withDayOfWeek(lastDayOfWeek);
        } else if (value.equalsIgnoreCase(DateTimeType.TOMORROW.getName())) {
            jodaDateTime = jodaDateTime.plusDays(1);
        } else if (value.equalsIgnoreCase(DateTimeType.NEXT_WEEK.getName())) {
            jodaDateTime = jodaDateTime.plusWeeks(1);
            int lastDayOfWeek = jodaDateTime.dayOfWeek().getMaximumValue();
            jodaDateTime = jodaDateTime.withDayOfWeek(lastDayOfWeek);
        } else if (value.equalsIgnoreCase(DateTimeType.NEXT_MONTH.getName())) {
            jodaDateTime = jodaDateTime.plusMonths(1);
            int lastDayOfMonth = jodaDateTime.dayOfMonth().getMaximumValue();
            jodaDateTime = jodaDateTime.withDayOfMonth(lastDayOfMonth);
        } else if (value.matches("LASTNDAYS\\([\\d]+\\)")) {
            // end of the range stays at the current date
        } else if (value.matches("NEXTNDAYS\\([\\d]+\\)")) {

            // Same digit extraction as in getStartTime, with the same int-range limit.
            int days = Integer.parseInt(value.substring(value.indexOf("(") + 1, value.indexOf(")")));
            jodaDateTime = jodaDateTime.plusDays(days);
        }

        // Generally users will consider only Date for DATE type columns, they may not consider time.
        // In order to do so we are writing the Date as MaxLimit i.e. Time as 23:59:59 and maxMillis
        jodaDateTime = jodaDateTime.withHourOfDay(23);
        jodaDateTime = jodaDateTime.withMinuteOfHour(59);
        jodaDateTime = jodaDateTime.withSecondOfMinute(59);
        // The maximum millisecond value is 999, so the end is 23:59:59.999 and a ge/le pair covers
        // the whole last day.
        int maxMillis = jodaDateTime.millisOfSecond().getMaximumValue();
        jodaDateTime = jodaDateTime.withMillisOfSecond(maxMillis);

        return jodaDateTime;
    }

    /**
     * Maps the short operator codes, ignoring case, to the names held in Operators. Codes outside
     * this list, including in, notin and btn, give an empty string instead of an error.
     */
    public static String getOperator(String operator) {

        if (operator.equalsIgnoreCase("lt")) {
            return Operators.LESSTHAN.getName();
        } else if (operator.equalsIgnoreCase("gt")) {
            return Operators.GREATERTHAN.getName();
        } else if (operator.equalsIgnoreCase("eq")) {
            return Operators.EQUALS.getName();
        } else if (operator.equalsIgnoreCase("ne")) {
            return Operators.NOTEQUALS.getName();
        } else if (operator.equalsIgnoreCase("le")) {
            return Operators.LESSTHANEQUALS.getName();
        } else if (operator.equalsIgnoreCase("ge")) {
            return Operators.GREATHERTHANEQUALS.getName();
        } else if (operator.equalsIgnoreCase("lk")) {
            return Operators.LIKE.getName();
        } else if (operator.equalsIgnoreCase("null")) {
            return Operators.ISNULL.getName();
        } else if (operator.equalsIgnoreCase("nn")) {
            return Operators.ISNOTNULL.getName();
        } else if (operator.equalsIgnoreCase("cn")) {
            return Operators.CONTAINS.getName();
        } else if (operator.equalsIgnoreCase("sw")) {
            return Operators.STARTSWITH.getName();
        } else if (operator.equalsIgnoreCase("ew")) {
            return Operators.ENDSWITH.getName();
        }

        return "";
    }

    /**
     * Tests case-insensitively whether colVal is one of the picklist values. The loop scans the
     * whole list even after a match, and an empty list gives false.
     */
    public static boolean isValidPicklistValue(String colVal, List<PicklistValueDto> PicklistVals) {
        boolean found = false;
        for (PicklistValueDto p : PicklistVals) {
            if (p.getValue().equalsIgnoreCase(colVal)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Throws when the response carries an errmsg field or an httpStatusCode other than 200 or 0,
     * and returns normally otherwise; for example status 404 throws, while status 0 with no errmsg
     * passes. Text that is not JSON, or a response without a usable httpStatusCode, raises
     * JSONException, which is rethrown as the http-status-missing DataAccessException.
     */
    public static void isMiddlewareError(String response) throws DataAccessException
    {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("httpStatusCode");


            if (jsonObject.has("errmsg") || ((status != 200) && (status != 0))) {

                logger.error("error occured in integration service with opstatus" + jsonObject.getString("opstatus"));
                String message = null;
                if (jsonObject.has("errmsg")) {
                    message = jsonObject.getString("errmsg");
                }

                // The whole response object goes into the exception, and message stays null when
                // only the status was off.
                throw new DataAccessException(jsonObject, message);
            }

        }
        catch (JSONException e) {
            logger.error("error occured in isMiddlewareError httpstatus missing in middleware response", e);
            throw new DataAccessException(e, DataAccessExceptionCode.CD_HTTP_STATUS_MISSING, DataAccessExceptionCode.MSG_HTTP_STATUS_MISSING, null);
        }
    }

    /**
     * Marks a response with opstatus 0 and httpStatusCode 200, values that isMiddlewareError
     * accepts as success as long as no errmsg is present.
     */
    public static void addMiddlewareAttributes(JSONObject outputResponse) {
        try {
            outputResponse.put("opstatus", 0);
            outputResponse.put("httpStatusCode", 200);
        } catch (JSONException e) {
            // logged only, not rethrown
            logger.error("error in addMiddlewareAttributes while inserting middleware attributes");
        }
    }

    /**
     * Integer division keeps the hundreds digit, so any code from 100 to 599 is valid. 99 gives 0
     * and 600 gives 6, both false, and negative codes give 0 or less and are rejected too.
     */
    public static boolean isValidHttpCode(int code) {
        if (code/100 >= 1 && code/100 <= 5) {
            return true;
        }
        return false;
    }
}
