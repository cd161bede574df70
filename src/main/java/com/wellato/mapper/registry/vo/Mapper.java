package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The mapping of a service's input or output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapper")
public class Mapper extends MapBlock {
}
