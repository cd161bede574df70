/*
 * Serializable data holder for one relationship between objects: its name, type and target object,
 * the paired source and target field lists, and two cascade flags, with the action string passed
 * up to the ActionDto constructor.
 */
package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.List;

public class RelationshipDto extends ActionDto implements Serializable {

    /**
     * Fixed serialization version, so serialized forms stay compatible only while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public RelationshipDto(String action)
    {
        super(action);
    }
    
    private String  name;
    private String  type;
    private String  target_object;
    
    /**
     * Both field lists stay null until set, and the setters store the given list reference itself,
     * so a caller that later changes that list changes this object too.
     */
    private List<String>    source_fields = null;
    private List<String>    target_fields = null;
    
    /**
     * Two independent flags that default to false; nothing here ties cascade to
     * backend_cascade_support.
     */
    private boolean cascade;
    private boolean backend_cascade_support; 

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTarget_object() { return target_object; }
    public void setTarget_object(String target_object) { this.target_object = target_object; }
    public List<String> getSource_fields() { return source_fields; }
    public void setSource_fields(List<String> source_fields) { this.source_fields = source_fields; }
    public List<String> getTarget_fields() { return target_fields; }
    public void setTarget_fields(List<String> target_fields) { this.target_fields = target_fields; }
	public boolean isCascade() {
		return cascade;
	}
	public void setCascade(boolean cascade) {
		this.cascade = cascade;
	}
	public boolean isBackend_cascade_support() {
		return backend_cascade_support;
	}
	public void setBackend_cascade_support(boolean backend_cascade_support) {
		this.backend_cascade_support = backend_cascade_support;
	}

   
}
