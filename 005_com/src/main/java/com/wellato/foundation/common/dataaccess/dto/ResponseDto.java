/*
 * Metadata response bound to XML under the Metadata root element, holding either a list of tables
 * or a single table, a fetch time string, and a flag that tells whether something changed after
 * the last fetch time. Both table fields are mapped as XML elements, and the other fields are
 * mapped through field access.
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseDto {

	@XmlElement
	private List<TableDto> tables;
	@XmlElement
	private TableDto table;
	/**
	 * Kept as text; no date format is parsed or checked here.
	 */
	private String fetchTime;
	/**
	 * Defaults to false until set; with field access it is mapped under the field name
	 * isChangeAfterLastFetchTime.
	 */
	private boolean isChangeAfterLastFetchTime = false;

	public String getFetchTime() {
		return fetchTime;
	}

	public void setFetchTime(String fetchTime) {
		this.fetchTime = fetchTime;
	}

	public boolean isChangeAfterLastFetchTime() {
		return isChangeAfterLastFetchTime;
	}

	public void setChangeAfterLastFetchTime(boolean isChangeAfterLastFetchTime) {
		this.isChangeAfterLastFetchTime = isChangeAfterLastFetchTime;
	}

	public List<TableDto> getTables() {
		return tables;
	}

	public void setTables(List<TableDto> objects) {
		this.tables = objects;
	}

	public TableDto getTable() {
		return table;
	}

	public void setTable(TableDto object) {
		this.table = object;
	}

}
