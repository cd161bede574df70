/*
 * Holds a list of service ids together with a timestamp, as returned by getAllServiceIds; the list
 * reference is kept as given, not copied.
 */
package com.solvavo.middleware.timer;

import java.sql.Timestamp;
import java.util.List;

public class TimerDataObject {

    private List<String> serviceIds;
    private Timestamp date;

    public TimerDataObject(List<String> serviceIds, Timestamp updatedDate) {
        this.serviceIds = serviceIds;
        this.date = updatedDate;
    }

    public List<String> getServiceIds() {
        return serviceIds;
    }

    public Timestamp getDate() {
        return date;
    }

}
