/*
 * Node statuses stored by name in node status records; in this code, ACTIVE is set when a node
 * registers and SHUTDOWN when it is destroyed.
 */
package com.solvavo.middleware.timer;

public enum NodeStatusEnum {
	ACTIVE,STALE,PUBLISH_TIMER_OFF,DELETED,SHUTDOWN
}
