/*
 * Exception that carries a middleware Result, built from a status param and a dataset or supplied
 * directly, so a catcher can return it as the response.
 */
package com.wellato.exceptions;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;

public class CFGException extends Exception {
	
	private Dataset dataset = null;
	private Param opStatus = null;
	private Result result = null;
	
	public CFGException(){
		super();
	}

	public CFGException(String message){
		
		super(message);
		
	}
	public Result getResult() {
		return this.result;
	}
	
	/**
	 * Replaces any stored result with a new Result holding the current dataset and opStatus. Later
	 * setter changes reach the result only if this is called again.
	 */
	public Result makeErrorResult() {
		this.result = new Result();
		this.result.setDataSet(dataset);
		this.result.setParam(opStatus);
		return this.result;
	}
	/**
	 * Builds the result immediately, so getResult is non-null right after this constructor.
	 */
	public CFGException(Param opStatus,Dataset ds){
		this.opStatus =  opStatus;
		this.dataset = ds;
		makeErrorResult();
	}
	/**
	 * Leaves dataset and opStatus null; their getters return null unless set later.
	 */
	public CFGException(Result result){
		this.result = result;
	}
	/**
	 * Stores the given result as is, without combining it with the param and dataset.
	 */
	public CFGException(Param opStatus,Dataset ds,Result result){
		this.opStatus =  opStatus;
		this.dataset = ds;
		this.result = result;
		
	}
	

	public void setResult(Result result) {
		this.result=result;
		
	}

	public Param getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(Param opStatus) {
		this.opStatus = opStatus;
	}

	public Dataset getDataset() {
		return dataset;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

}
