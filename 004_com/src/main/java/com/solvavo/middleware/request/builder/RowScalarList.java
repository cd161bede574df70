/*
 * Marks a RowList as holding scalar values and inherits every other behaviour unchanged.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;

public class RowScalarList extends RowList{

	public RowScalarList(JsonArray jsonArray){
		super(jsonArray);
		
	}
	
	@Override
	public boolean isNodeScalarList(){
		return true;
	}
}
