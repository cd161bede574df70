/*
 * Serializable value object holding one capability's group, name and value, with its source type
 * and version numbers.
 */
package com.solvavo.commons.vo;

import java.io.Serializable;

/**
 * VO Class for capabilities
 */
public class Capability implements Serializable {

    public String capabilityGroup = null;
    public String capabilityName = null;
    public String capabilityValue = null;
    public int sourceType = 0;
    public int version = 0;

}
