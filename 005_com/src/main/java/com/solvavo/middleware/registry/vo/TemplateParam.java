package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * A {@link Param} that holds a list of nested param elements.
 * 
 */
@XmlRootElement
public class TemplateParam
    extends Param {
    
    /**
     * Null until first access; getParam creates it.
     */
    private ArrayList<Param> param;

    @XmlElement(name = "param")
    public ArrayList<Param> getParam() {
        // Creating the list here means the getter never returns null unless setParam passed null.
        if (param == null) {
            param = new ArrayList<Param>();
        }
        return this.param;
    }
    
    public void setParam(ArrayList<Param> param) {
        this.param = param;
    }

}
