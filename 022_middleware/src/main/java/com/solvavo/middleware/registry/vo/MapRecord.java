/*
 * Adds no state of its own. It gives MapBlockElement's inherited content the map-record type name
 * in the mapper namespace.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapBlockElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "map-record", namespace = "http://www.wellato.com/ns/mapper")
public class MapRecord extends MapBlockElement{

}
