/*
 * Describes one unique key of a table as a name plus an ordered column list. Equality and hashing
 * both use the name and the columns, so two keys with the same values count as the same.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wellato.mobilefabric.util.EqualsHelper;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One unique key of a table: its name and the columns it is made of, in key order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniqueKeys {

    private String name;
    private List<String> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * The list is stored and returned as given, not copied. Changing it while the key sits in a
     * hash set changes its hash code.
     */
    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public int hashCode() {
        return EqualsHelper.buildHashCode(name, columns);
    }

    @Override
    public boolean equals(Object obj) {
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        // A non-null pre-check result is the answer as it stands; only otherwise are the name and
        // columns compared.
        if (preCheck != null) {
            return preCheck;
        }
        UniqueKeys other = (UniqueKeys) obj;
        return EqualsHelper.checkEquals(true, name, other.name, columns, other.columns);
    }

    @Override
    public String toString() {
        return "UniqueKeys [name=" + name + ", columns=" + columns + "]";
    }
}
