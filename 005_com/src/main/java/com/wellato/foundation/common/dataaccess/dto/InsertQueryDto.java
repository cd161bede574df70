/*
 * Carries the target table and the column/value pairs of an insert, together with service and
 * application identifiers, and can flatten the pairs into a JSON object. Fields are bound directly
 * for XML under the InsertQuery root element.
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "InsertQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class InsertQueryDto implements QueryDto {

	private TableDto baseTable;
	
	/**
	 * The order of this list is the order in which toJson adds properties.
	 */
	private List<ColumnValueDto> columnValues = new ArrayList<ColumnValueDto>();

    private String serviceId;
    private String appId;

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
    
	@Override
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
    
	public List<ColumnValueDto> getColumnValueList() {
		return columnValues;
	}

	public void setColumnValueList(List<ColumnValueDto> columnValues) {
		this.columnValues = columnValues;
	}

	public TableDto getBaseTable() {
		return baseTable;
	}

	public void setBaseTable(TableDto baseTable) {
		this.baseTable = baseTable;
	}
	
	/**
	 * Each column name becomes a property holding its value; Gson's addProperty replaces an
	 * existing key, so for a repeated column name the last pair wins. The base table is not part
	 * of the output.
	 */
	@Override
    public JsonObject toJson(){
        JsonObject json = new JsonObject();
        for(ColumnValueDto columnValue : columnValues){
           json.addProperty(columnValue.getColumnName(), columnValue.getVal());
        }
        return json;
    }

}
