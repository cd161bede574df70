package com.wellato.foundation.common.dataaccess.dto;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * A select on one or more tables, built from the request path and the $select, $filter, $limit,
 * $skip, $orderby, $group, $distinct and $nextBatch parameters. The lists start empty so callers
 * add to them directly.
 */
@XmlRootElement(name = "SelectQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectQueryDto implements QueryDto {

    private List<TableDto> tables = new ArrayList<TableDto>();
    private List<ColumnDto> columns = new ArrayList<ColumnDto>();
    private List<JoinDto> joins = new ArrayList<JoinDto>();
    /**
     * The single criteria; once a filter is parsed they also hold its leaf matches, while the
     * whole filter (ANDed with the earlier criteria) is the complex criteria.
     */
    private List<CriteriaDto> criterias = new ArrayList<CriteriaDto>();
    private CriteriaDto complexCriteria;
    private List<OrderDto> orders = new ArrayList<OrderDto>();
    private List<GroupDto> groups = new ArrayList<GroupDto>();
    private int limit;
    private int offset;
    private boolean distinct;
    private String batchIdentifier;
    /**
     * The OData form of the request ("select=..&filter=..&limit=.."), passed on to the service.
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

    public List<TableDto> getTables() {
        return tables;
    }

    public void setTables(List<TableDto> tables) {
        this.tables = tables;
    }

    public List<ColumnDto> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDto> columns) {
        this.columns = columns;
    }

    public List<JoinDto> getJoins() {
        return joins;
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

    public List<OrderDto> getOrders() {
        return orders;
    }

    public List<GroupDto> getGroups() {
        return groups;
    }

    /**
     * 0 means no limit.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 0 means no rows skipped.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setBatchIdentifier(String batchIdentifier) {
        this.batchIdentifier = batchIdentifier;
    }

    public String getoDataQuery() {
        return oDataQuery;
    }

    public void setoDataQuery(String oDataQuery) {
        this.oDataQuery = oDataQuery;
    }

    /**
     * The request input of the select: the OData query under "odata"; the URL parameters are
     * added by the caller.
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (oDataQuery != null) {
            json.addProperty("odata", oDataQuery);
        }
        return json;
    }

    /**
     * The SQL text of the query, e.g. as the sub-select of an IN condition: SELECT [DISTINCT]
     * columns FROM tables joins [WHERE ..] [GROUP BY ..] [ORDER BY ..] [LIMIT n] [OFFSET n]. The
     * WHERE part is the complex criteria when set, else the criteria joined with AND.
     */
    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        sql.append(columns.isEmpty() ? "*" : StringUtils.join(columns, ", "));
        sql.append(" FROM ").append(StringUtils.join(tables, ", "));
        for (JoinDto joinDto : joins) {
            sql.append(joinDto.toString());
        }
        if (complexCriteria != null) {
            sql.append(" WHERE ").append(complexCriteria.toString());
        } else if (criterias != null && !criterias.isEmpty()) {
            sql.append(" WHERE ").append(StringUtils.join(criterias, " AND "));
        }
        if (!groups.isEmpty()) {
            sql.append(" GROUP BY ").append(StringUtils.join(groups, ", "));
        }
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(StringUtils.join(orders, ", "));
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset > 0) {
            sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }
}
