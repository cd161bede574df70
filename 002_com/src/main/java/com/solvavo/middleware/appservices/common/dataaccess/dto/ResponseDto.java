/*
 * Response envelope that JAXB marshals as root element Metadata by reading its fields. It carries
 * either a list of tables or a single table, along with namespaces, status and error values
 * (opstatus, httpStatusCode, errcode, errmsg). It also carries a timestamp, a change flag and
 * string settings such as the delta context value, conflict policy, offline, upload cache and file
 * storage. It holds no logic: callers fill the fields that apply, and the rest stay null, 0 or
 * false.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.solvavo.middleware.objservices.metadata.NamespaceDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseDto {
    /**
     * tables and table are both declared; with field access every other field is bound as well,
     * under its own field name, such as isChangeAfterLastFetchTime or delta_context_value.
     */
    @XmlElement
    private List<TableDto>        tables;
    private List<NamespaceDto>    namespaces;
    @XmlElement
    private TableDto              table;
    private int              opstatus;
    private int              httpStatusCode;
    private String           errcode;
    private String           errmsg;
    private long             timestamp;
    /**
     * Starts false until a caller sets it through setChangeAfterLastFetchTime.
     */
    private boolean          isChangeAfterLastFetchTime = false;
    private String           delta_context_value;
    private String           conflict_policy;
    private String 			 offline;
    private String 			 uploadCache;
    private String 			 fileStorage;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    /**
     * Stores the given list itself, so later changes to that list show up in the response.
     */
    public void setTables(List<TableDto> objects) {
        this.tables = objects;
    }

    public TableDto getTable() {
        return table;
    }

    public void setTable(TableDto object) {
        this.table = object;
    }

    public List<NamespaceDto> getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(List<NamespaceDto> namespaces) {
        this.namespaces = namespaces;
    }

    public int getOpstatus() {
        return opstatus;
    }

    public void setOpstatus(int opstatus) {
        this.opstatus = opstatus;
    }
    public int getHttpStatusCode() {
        return httpStatusCode;
    }
    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
    public String getErrcode() {
        return errcode;
    }
    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }
    public String getErrmsg() {
        return errmsg;
    }
    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public String getDelta_context_value() {
        return delta_context_value;
    }

    public void setDelta_context_value(String delta_context_value) {
        this.delta_context_value = delta_context_value;
    }

    public String getConflict_policy() {
        return conflict_policy;
    }

    public void setConflict_policy(String conflict_policy) {
        this.conflict_policy = conflict_policy;
    }

	/**
	 * offline is a String and is returned unchanged, null when never set.
	 */
	public String isOffline() {
		return offline;
	}

	public void setOffline(String offline) {
		this.offline = offline;
	}

	/**
	 * uploadCache is likewise a String returned as stored.
	 */
	public String isUploadCache() {
		return uploadCache;
	}

	public void setUploadCache(String uploadCache) {
		this.uploadCache = uploadCache;
	}

	public String getFileStorage() {
		return fileStorage;
	}

	public void setFileStorage(String fileStorage) {
		this.fileStorage = fileStorage;
	}

}
