package com.wellato.foundation.common.dataaccess.dto;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.enums.Operators;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An update of the rows of one table: the new column values and the filter of the rows to change.
 */
@XmlRootElement(name = "UpdateQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateQueryDto implements QueryDto {

    private TableDto baseTable;

    private List<ColumnValueDto> columnValues = new ArrayList<ColumnValueDto>();
    /**
     * The leaf matches of the parsed filter; the whole filter is the complex criteria.
     */
    private List<CriteriaDto> criterias = new ArrayList<CriteriaDto>();
    private CriteriaDto complexCriteria;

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

    public TableDto getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(TableDto baseTable) {
        this.baseTable = baseTable;
    }

    public List<ColumnValueDto> getColumnValues() {
        return columnValues;
    }

    public void setColumnValues(List<ColumnValueDto> columnValues) {
        this.columnValues = columnValues;
    }

    public List<CriteriaDto> getCriterias() {
        return criterias;
    }

    public void setCriterias(List<CriteriaDto> criterias) {
        this.criterias = criterias;
    }

    public void setComplexCriteria(CriteriaDto complexCriteria) {
        this.complexCriteria = complexCriteria;
    }

    /**
     * The new column values, then the column and value of every equality match of the filter
     * (the key of the record to update, e.g. "Id eq 5" gives Id=5), which win on a name clash.
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (ColumnValueDto columnValue : columnValues) {
            json.addProperty(columnValue.getColumnName(), columnValue.getVal());
        }
        for (CriteriaDto criteria : criterias) {
            if (criteria instanceof MatchDto
                    && Operators.EQUALS.getName().equals(((MatchDto) criteria).getMatchType())) {
                MatchDto match = (MatchDto) criteria;
                json.addProperty(match.getColumn().getName(), match.getValue());
            }
        }
        return json;
    }
}
