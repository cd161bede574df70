/*
 * Empty MapElement subclass whose only job is to give the inherited content the groupkey type name
 * in the mapper namespace.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupkey", namespace = "http://www.wellato.com/ns/mapper" )
public class Groupkey extends MapElement {
}
