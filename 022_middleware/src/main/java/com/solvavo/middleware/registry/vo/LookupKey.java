/*
 * Empty MapElement subclass that names the inherited content lookupKey in the mapper namespace;
 * Lookup and CreateLookup hold lists of it.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lookupKey", namespace = "http://www.wellato.com/ns/mapper")
public class LookupKey extends MapElement  {


}
