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
 * A delete of the rows of one table that match the $filter.
 */
@XmlRootElement(name = "DeleteQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteQueryDto implements QueryDto {

    private TableDto baseTable;
    /**
     * The leaf matches of the parsed filter; the whole filter is the complex criteria.
     */
    private List<CriteriaDto> criteria = new ArrayList<CriteriaDto>();
    private CriteriaDto complexCriteria;
    /**
     * The OData form of the request ("filter=.."), passed on to the service.
     */
    private String oDataQuery;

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

    public List<CriteriaDto> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<CriteriaDto> criteria) {
        this.criteria = criteria;
    }

    public void setComplexCriteria(CriteriaDto complexCriteria) {
        this.complexCriteria = complexCriteria;
    }

    public String getoDataQuery() {
        return oDataQuery;
    }

    public void setoDataQuery(String oDataQuery) {
        this.oDataQuery = oDataQuery;
    }

    /**
     * The column and value of every equality match of the filter: the key of the record to delete,
     * e.g. "Id eq 5" gives Id=5.
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (CriteriaDto criteriaDto : criteria) {
            if (criteriaDto instanceof MatchDto
                    && Operators.EQUALS.getName().equals(((MatchDto) criteriaDto).getMatchType())) {
                MatchDto match = (MatchDto) criteriaDto;
                json.addProperty(match.getColumn().getName(), match.getValue());
            }
        }
        return json;
    }
}
