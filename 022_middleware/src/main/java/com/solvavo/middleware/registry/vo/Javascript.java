/*
 * Mapper-namespace map element that carries a script body, an optional name attribute and a list
 * of set-arg children. With FIELD access and the propOrder, every set-arg element is written
 * before the script element.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapElement;
import com.wellato.mapper.registry.vo.SetArg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "javascript", namespace = "http://www.wellato.com/ns/mapper" , propOrder = {
    "setArg",
    "script"
})
public class Javascript extends MapElement{

    // Set-arg entries are optional and repeatable; they live in the mapper namespace like the
    // script element.
    @XmlElement(name = "set-arg", namespace = "http://www.wellato.com/ns/mapper")
    protected List<SetArg> setArg;
    // required=true matters only for schema generation. If the script element is absent on
    // unmarshal, this stays null and getScript returns null.
    @XmlElement(namespace = "http://www.wellato.com/ns/mapper", required = true)
    protected String script;
    // Name is an optional attribute with no namespace; it stays null when the document omits it.
    @XmlAttribute(name = "name")
    protected String name;

    // Lazily creates the argument list so it is never null. Arguments are added by mutating the
    // returned list.
    public List<SetArg> getSetArg() {
        if (setArg == null) {
            setArg = new ArrayList<SetArg>();
        }
        return this.setArg;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String value) {
        this.script = value;
    }

    public String getName() {
        return name;
    }
    public void setName(String value) {
        this.name = value;
    }
}
