package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps the input at inputpath to a new node (or a list of nodes, one per input item) at
 * outputpath, filled by the child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "map")
public class Map extends MapBlockElement {
}
