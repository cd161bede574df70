package com.solvavo.middleware.devicedb;

import java.util.HashMap;

/**
 * This class holds the device related attributes.
 * These can be used for reference while performing device based
 * specific actions
 */

public class DeviceProfile extends HashMap {
}
