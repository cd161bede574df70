/*
 * Pairs a list of ids with one timestamp, as returned by the service lookups. The list is stored
 * as given.
 */
package com.solvavo.middleware.timer;

import java.sql.Timestamp;
import java.util.List;

public class TimerDataObject {

	private List<String> idsList;
	private Timestamp date;
	
	public TimerDataObject(List<String> serviceIds, Timestamp date){
		this.idsList = serviceIds;
		this.date = date;
	}
	
	public void setIdsList(List<String> idsList) {
		this.idsList = idsList;
	}
	
	public void setDate(Timestamp date) {
		this.date = date;
	}
	
	public List<String> getIdsList() {
		return idsList;
	}
	
	public Timestamp getDate() {
		return date;
	}
	
}
