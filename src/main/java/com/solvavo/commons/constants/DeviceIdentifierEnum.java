package com.solvavo.commons.constants;

/**
 * How a device is looked up in the device database: by the user agent string or by the device
 * identifier the client runtime sends.
 */
public enum DeviceIdentifierEnum {
    USERAGENT,
    RCDEVICEIDENTIFIER
}
