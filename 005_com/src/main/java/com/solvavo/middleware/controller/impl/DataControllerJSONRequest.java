/*
 * Turns a request's JSON parameter into a flat string map. It also flattens insert, update, delete
 * and select query DTOs into maps from column name to value, which the controller uses as input.
 * Each prepare method casts the QueryDto to the concrete type it expects.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.MatchDto;
import com.wellato.foundation.common.dataaccess.dto.QueryDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

public class DataControllerJSONRequest extends AbstractDataControllerRequestData {

	@Override
	public HashMap<String, String> parseInput(ServletRequest request, String inputKey) {
		
		// When the named parameter is absent, Gson is given null and returns null.
		return convertJSONToMap(request.getParameter(inputKey));
	}
	
	
	private HashMap<String,String> convertJSONToMap(String json)
	{
 		// The anonymous TypeToken subclass captures the generic HashMap type for Gson.
 		return (HashMap<String, String> )new Gson().fromJson(json, new TypeToken<HashMap<String, String>>(){}.getType());
	}



	@Override
	public HashMap<String, String> prepareCreateInput(QueryDto reqQuery) {
	 
		HashMap<String, String > inputValues = new HashMap<>();
		// Throws ClassCastException unless reqQuery is an InsertQueryDto.
		List<ColumnValueDto> columns = ((InsertQueryDto)reqQuery).getColumnValueList();
		for(ColumnValueDto column : columns)
		{
			// If a column name appears twice, its last value wins.
			inputValues.put(column.getColumnName(),  column.getVal());
		}
		return inputValues;
	}



	@Override
	public HashMap<String, String> prepareUpdateInput(QueryDto reqQuery) {
		HashMap<String, String > inputValues = new HashMap<>();
		List<ColumnValueDto> columns = ((UpdateQueryDto)reqQuery).getColumnValues();
		for(ColumnValueDto column : columns)
		{
			inputValues.put(column.getColumnName(),  column.getVal());
		}
		
		// Only the first criterion is read, and it must be a MatchDto. An empty criteria list
		// throws.
		MatchDto criteria = (MatchDto)((UpdateQueryDto)reqQuery).getCriterias().get(0);
		// The criteria column is written after the set values, so it overwrites a set column with
		// the same name.
		inputValues.put(criteria.getColumn().getName(), criteria.getValue());
		
		return inputValues;
	}


	@Override
	public HashMap<String, String> prepareDeleteInput(QueryDto reqQuery) {
		HashMap<String, String > inputValues = new HashMap<>();
		
		// As with update, only the first criterion is read, and it must be a MatchDto.
		MatchDto criteria = (MatchDto)((DeleteQueryDto)reqQuery).getCriteria().get(0);
		inputValues.put(criteria.getColumn().getName(), criteria.getValue());
		
		return inputValues;
	}

	@Override
	public HashMap<String, String> prepareGetInput(Map<String, String[]> paramss, SelectQueryDto reqQuery){
		HashMap<String, String > inputValues = new HashMap<>();
		
		Set<String> keys = paramss.keySet();
		for(String key: keys)
		{
			// Only the first value of each multi-valued parameter is kept.
			inputValues.put(key, paramss.get(key)[0]);
		}
		// Written last, so it overwrites any request parameter named "odata".
		inputValues.put("odata", reqQuery.getoDataQuery());
		return inputValues;
	}
}
