/*
 * Serializable value object for one device record and its capabilities.
 */
package com.solvavo.commons.vo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * VO class for devices
 */
public class Device implements Serializable {

    public int deviceid;

    public String useragent;

    public String rcidentifier;

    public int primarysrc;

    public int secondarysrc;

    public int version;

    public Timestamp createts;

    public Timestamp updatets;

    /**
     * Raw map that the consumer lookups fill with "group.name" keys and string values, or leave
     * null when a device has no capability rows.
     */
    public HashMap capabilityMap;
}
