package com.solvavo.middleware.throttle;

import com.solvavo.middleware.throttle.ThrottleConstants.TimeUnit;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One rate limit window: the limit, the start and end of the current minute, hour or day, and
 * the requests counted in it (in total and per remote address). A new window is made when the
 * end time has passed.
 */
public class ThrottleDetails {

    private final int requestLimit;
    private final long startTime;
    private final long endTime;
    private final AtomicInteger requestCount = new AtomicInteger();
    private final ConcurrentMap<String, AtomicInteger> ipAddressCounts = new ConcurrentHashMap<>();

    /**
     * Window of the given unit that holds the current time.
     */
    public ThrottleDetails(int requestLimit, TimeUnit timeUnit) {
        this(requestLimit, System.currentTimeMillis(), timeUnit);
    }

    ThrottleDetails(int requestLimit, long now, TimeUnit timeUnit) {
        this.requestLimit = requestLimit;
        TimeUnit unit = timeUnit != null ? timeUnit : TimeUnit.MINUTE;
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.SECOND, 0);
        if (unit != TimeUnit.MINUTE) {
            start.set(Calendar.MINUTE, 0);
        }
        if (unit == TimeUnit.DAY) {
            start.set(Calendar.HOUR_OF_DAY, 0);
        }
        Calendar end = (Calendar) start.clone();
        switch (unit) {
            case DAY:
                end.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case HOUR:
                end.add(Calendar.HOUR_OF_DAY, 1);
                break;
            default:
                end.add(Calendar.MINUTE, 1);
                break;
        }
        this.startTime = start.getTimeInMillis();
        // the last millisecond that still belongs to the window
        this.endTime = end.getTimeInMillis() - 1;
    }

    public int getRequestLimit() {
        return requestLimit;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int incrementRequestCount() {
        return requestCount.incrementAndGet();
    }

    public int getRequestCount() {
        return requestCount.get();
    }

    public int incrementIPAddressCount(String ipAddress) {
        AtomicInteger count = ipAddressCounts.computeIfAbsent(String.valueOf(ipAddress), k -> new AtomicInteger());
        return count.incrementAndGet();
    }

    public int getIPAddressCount(String ipAddress) {
        AtomicInteger count = ipAddressCounts.get(String.valueOf(ipAddress));
        return count != null ? count.get() : 0;
    }

    @Override
    public String toString() {
        return "ThrottleDetails[limit=" + requestLimit + ", start=" + startTime + ", end=" + endTime
                + ", requests=" + requestCount.get() + "]";
    }
}
