/*
 * Mapper-namespace map element that adds an ordered list of group-key children to the state it
 * inherits from MapElement.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "create-group", namespace = "http://www.wellato.com/ns/mapper" , propOrder = {
    "groupKey"
})
public class CreateGroup extends MapElement {

    // required=true only affects generated schema. Unmarshalling does not reject a missing
    // group-key, and getGroupKey then returns an empty list.
    @XmlElement(name = "group-key", required = true, namespace = "http://www.wellato.com/ns/mapper")
    protected List<Groupkey> groupKey;

    // Lazily creates the list and returns it live; additions go straight into what JAXB marshals.
    public List<Groupkey> getGroupKey() {
        if (groupKey == null) {
            groupKey = new ArrayList<Groupkey>();
        }
        return this.groupKey;
    }
}
