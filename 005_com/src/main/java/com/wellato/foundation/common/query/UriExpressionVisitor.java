/*
 * Translates an OData filter expression tree into the project's criteria objects. The Olingo
 * parser walks the tree from the leaves up and calls one visit method per node. Properties and
 * literals come back as plain strings, while comparisons and startswith/endswith calls become
 * MatchDto objects through prepareCriteriaDto. AND and OR then fold those into AndDto/OrDto trees.
 * Each MatchDto is also appended to the criteriaList passed to the constructor, so a caller gets
 * both the root criteria from visitFilterExpression and a flat list of leaf matches. Column
 * metadata comes from cachedTables, keyed by lower-case table name, with baseTableName used for
 * unqualified columns.
 */
package com.wellato.foundation.common.query;

import com.wellato.foundation.common.dataaccess.dto.AndDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.CriteriaDto;
import com.wellato.foundation.common.dataaccess.dto.MatchDto;
import com.wellato.foundation.common.dataaccess.dto.OrDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.enums.Operators;
import com.wellato.foundation.common.model.SFLoggingContext;
import com.wellato.foundation.common.util.AfnUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.olingo.odata2.api.edm.EdmLiteral;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.uri.expression.BinaryExpression;
import org.apache.olingo.odata2.api.uri.expression.BinaryOperator;
import org.apache.olingo.odata2.api.uri.expression.ExpressionVisitor;
import org.apache.olingo.odata2.api.uri.expression.FilterExpression;
import org.apache.olingo.odata2.api.uri.expression.LiteralExpression;
import org.apache.olingo.odata2.api.uri.expression.MemberExpression;
import org.apache.olingo.odata2.api.uri.expression.MethodExpression;
import org.apache.olingo.odata2.api.uri.expression.MethodOperator;
import org.apache.olingo.odata2.api.uri.expression.OrderByExpression;
import org.apache.olingo.odata2.api.uri.expression.OrderExpression;
import org.apache.olingo.odata2.api.uri.expression.PropertyExpression;
import org.apache.olingo.odata2.api.uri.expression.SortOrder;
import org.apache.olingo.odata2.api.uri.expression.UnaryExpression;
import org.apache.olingo.odata2.api.uri.expression.UnaryOperator;

public class UriExpressionVisitor implements ExpressionVisitor{
	private String baseTableName;
	private Map<String, TableDto> cachedTables;
	private String newTimeStampFormat;
	private SFLoggingContext sfLoggingContext;
	private List<CriteriaDto> criteriaList;
	
	private int dataProviderId;
	
	
	private static final Logger logger = Logger.getLogger(UriExpressionVisitor.class);
	
	public UriExpressionVisitor(String baseTableName,Map<String, TableDto> cachedTables,String newTimeStampFormat,List<CriteriaDto> criteriaList,SFLoggingContext sfLoggingContext){
		this.baseTableName=baseTableName;
		this.cachedTables=cachedTables;
		this.newTimeStampFormat=newTimeStampFormat;
		this.criteriaList=criteriaList;
		this.sfLoggingContext=sfLoggingContext;
	}
	
	public List<CriteriaDto> getCriteriaList() {
		return criteriaList;
	}
	public void setCriteriaList(List<CriteriaDto> criteriaList) {
		this.criteriaList = criteriaList;
	}
	
	public SFLoggingContext getSfLoggingContext() {
		return sfLoggingContext;
	}
	public void setTenantContext(SFLoggingContext sfLoggingContext) {
		this.sfLoggingContext = sfLoggingContext;
	}
	public String getNewTimeStampFormat() {
		return newTimeStampFormat;
	}
	public void setNewTimeStampFormat(String newTimeStampFormat) {
		this.newTimeStampFormat = newTimeStampFormat;
	}
	public Map<String, TableDto> getCachedTables() {
		return cachedTables;
	}
	public void setCachedTables(Map<String, TableDto> cachedTables) {
		this.cachedTables = cachedTables;
	}
	public String getBaseTableName() {
		return baseTableName;
	}
	public void setBaseTableName(String baseTableName) {
		this.baseTableName = baseTableName;
	}


	/**
	 * The operator is mapped to SQL text before either side is inspected, so unsupported operators
	 * such as arithmetic ones throw at once. Children are visited first, so a side is either a
	 * String from a property or literal visit, or a CriteriaDto from a nested comparison or method
	 * call.
	 */
	public Object visitBinary(BinaryExpression binaryExpression, BinaryOperator operator, Object leftSide, Object rightSide) {
		String sqlOperator = "";
		switch (operator) {
			case EQ: sqlOperator = "=";
				break;
			case NE: sqlOperator = "!=";
				break;
			case OR: sqlOperator = "OR";
				break;
			case AND: sqlOperator = "AND";
				break;
			case GE: sqlOperator = ">=";
				break;
			case GT: sqlOperator = ">";
				break;
			case LE: sqlOperator = "<=";
				break;
			case LT: sqlOperator = "<";
				break;
			default: throw new RuntimeException("Unsupported operator: " + operator.toUriLiteral());
		}

		// When one side is already a CriteriaDto, this is a logical join, or a startswith/endswith
		// call compared with true. A null other side passes the built criteria through unchanged
		// instead of wrapping it.
		if(leftSide instanceof CriteriaDto){
			if(rightSide == null){
				return leftSide;
			}
			if(BinaryOperator.AND.equals(operator)){
				return new AndDto((CriteriaDto)leftSide,(CriteriaDto)rightSide);
			} else if(BinaryOperator.OR.equals(operator)){
				return new OrDto((CriteriaDto)leftSide,(CriteriaDto)rightSide);
			} else if(BinaryOperator.EQ.equals(operator) && "true".equals(rightSide)){
				// startswith(col,'x') eq true is the startswith criteria itself
				return leftSide;
			}
		}
		if(rightSide instanceof CriteriaDto){
			if(leftSide == null){
				return rightSide;
			}
			if(BinaryOperator.AND.equals(operator)){
				return new AndDto((CriteriaDto)leftSide,(CriteriaDto)rightSide);
			} else if(BinaryOperator.OR.equals(operator)){
				return new OrDto((CriteriaDto)leftSide,(CriteriaDto)rightSide);
			}
		}
		
		CriteriaDto criteria = null;
		
		// Here both sides are plain values, for example Price gt 10, which reaches
		// prepareCriteriaDto("Price", ">", "10"). If either side is null, the result is null.
		if (leftSide != null && rightSide != null) {
			criteria = prepareCriteriaDto(leftSide.toString(), sqlOperator, rightSide.toString());
		}
		
		return criteria;
	}

	
	
	
	/**
	 * The root node's result is returned unchanged: the top criteria object, or null.
	 */
	public Object visitFilterExpression(FilterExpression filterExpression, String expressionString, Object expression) {
		return expression;
	}

	/**
	 * The literal's text becomes the value argument of prepareCriteriaDto.
	 */
	public Object visitLiteral(LiteralExpression literal, EdmLiteral edmLiteral) {
		return edmLiteral.getLiteral();
	}

	/**
	 * Only the property's result is kept and the path result is dropped, so the column name is
	 * taken from the property alone.
	 */
	public Object visitMember(MemberExpression memberExpression, Object path, Object property) {
		return property;
	}

	/**
	 * Only startswith and endswith are accepted. The first parameter is the column and the second
	 * is the value; any further parameters are ignored. For example, startswith(Name,'Jo') builds
	 * a match with the STARTSWITH operator name, and the comparison with true is then unwrapped in
	 * visitBinary.
	 */
	public Object visitMethod(MethodExpression methodExpression, MethodOperator methodOperator, List<Object> parameters) {
		Object result;
		String sqlOperator = "";
		switch (methodOperator) {
			case STARTSWITH: sqlOperator = Operators.STARTSWITH.getName();
				break;
			case ENDSWITH:  sqlOperator = Operators.ENDSWITH.getName();
				break;
			default: throw new RuntimeException("Unsupported operator: " + methodOperator.toUriLiteral());
		}
     
		CriteriaDto criteriaObj = null;
		if(parameters != null && parameters.size() >= 2){
			criteriaObj = prepareCriteriaDto(parameters.get(0).toString(), sqlOperator, parameters.get(1).toString());
			result = criteriaObj;
		} else {
			throw new RuntimeException("Invalid parameters for : " + sqlOperator + " parameters: " + parameters);
		}

		return result;
	}

	/**
	 * Ordering contributes no criteria, and an orderby expression yields only its raw text.
	 */
	public Object visitOrder(OrderExpression orderExpression, Object filterResult, SortOrder sortOrder) {
		return null;
	}

	public Object visitOrderByExpression(OrderByExpression orderByExpression, String expressionString, List<Object> orders) {
		return expressionString;
	}

	/**
	 * The property's URI literal is the column name later looked up in cachedTables.
	 */
	public Object visitProperty(PropertyExpression propertyExpression, String uriLiteral, EdmTyped edmProperty) {
		return uriLiteral;
	}

	/**
	 * The operand is returned as is, so the result does not depend on the unary operator.
	 */
	public Object visitUnary(UnaryExpression unaryExpression, UnaryOperator operator, Object operand) {
		return operand;
	}
	
	/**
	 * Resolves the column, restricts operators for date-time values, validates the value against
	 * the column type, and then builds and records a MatchDto. A DataAccessException is wrapped in
	 * a RuntimeException because the visitor methods declare no checked exceptions.
	 */
	private CriteriaDto prepareCriteriaDto(String colName, String operator, String value) {
		CriteriaDto criteriaObj = null;
		
		try {
			ColumnDto cachedColObj = null;
			int index = 0;
			// Only the first dot splits the name. For orders.amount, "orders" is lower-cased to
			// find the table, and the full qualified name is then passed on to find the column.
			if ((index=colName.indexOf(".")) != -1) {
				String tmpTblName = colName.substring(0, index);
				TableDto tmpTblObj = cachedTables.get(tmpTblName.toLowerCase());
				cachedColObj = AfnUtil.getThisColumnFromCacheTbl(tmpTblObj,colName,sfLoggingContext);
			} else {
				cachedColObj = AfnUtil.getThisColumnFromCacheTbl(cachedTables.get(baseTableName.toLowerCase()),colName,sfLoggingContext);
			}
			
			boolean isValueDateTimeType = AfnUtil.isDateTimeType(value);
			// Date-time values are allowed only with "=". Created gt a date-time, or startswith on
			// one, raises CD_INVALID_OPERATOR.
			if (isValueDateTimeType) {
				if (!operator.equals("=")) {
					logger.error("Error occured in prepareCriteriaDto ,invalid operator"+operator);
					throw new DataAccessException(
							DataAccessExceptionCode.CD_INVALID_OPERATOR,								
							DataAccessExceptionCode.MSG_INVALID_OPERATOR
									.replace("$name", operator).replace("$column", colName).replace("$value", value),sfLoggingContext.getServiceId());
				}
			}
			MatchDto match = new MatchDto();
			match.setColumn(cachedColObj);
			match.setMatchType(operator);
			
			// Values wrapped in braces skip datatype validation
			if(value == null || !(value.startsWith("{") && value.endsWith("}"))){
				ColumnValueDto columnValueDto = new ColumnValueDto();
				columnValueDto.setColumnName(cachedColObj.getName());
				columnValueDto.setVal(value);
				AfnUtil.validateColumnValueByDatatype(cachedColObj,columnValueDto,newTimeStampFormat,sfLoggingContext);
			} 
			
			if ("null".equalsIgnoreCase(value)) {
				match.setValue(null);
			}
			match.setValue(value);
			criteriaObj = match;
			
			// Each match is appended to the shared list, including matches later wrapped in
			// AndDto/OrDto, so the list holds all leaves in the order they were visited.
			criteriaList.add(match);
		} catch (DataAccessException dae) {
			logger.error(String.format(
					"Error occured in prepareCriteriaDto ,DataAccessException occured due to invalid column/value details. columnName:%s value:%s",
					colName, value, dae.getMessage()), dae);
			throw new RuntimeException(dae);
		}
		
		return criteriaObj;
	}
}
