package com.wellato.mobilefabric.throttle;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Factory of {@link Throttle}s.
 */
public final class Throttles {

    private Throttles() {
    }

    /** A throttle that lets every request through. */
    public static <T> Throttle<T> newNoLimit() {
        return identifier -> {
        };
    }

    /**
     * A throttle of requests per minute: each identifier may make as many requests in one clock minute as its
     * limit, read again at every check (so limit changes apply at once). A limit of 0 or less means no limit.
     *
     * @param exceptionMessageFormat text of the exception, a {@link MessageFormat} pattern with {0} the
     *            identifier and {1} the time of the refused request
     * @param limitFunction gives the limit of an identifier
     */
    public static <T> Throttle<T> newVariableLimit(final String exceptionMessageFormat,
            final Function<T, Integer> limitFunction) {
        return new PerMinuteThrottle<>(exceptionMessageFormat, limitFunction);
    }

    /** Counts the requests of each identifier in the current clock minute. */
    private static final class PerMinuteThrottle<T> implements Throttle<T> {

        private final String exceptionMessageFormat;
        private final Function<T, Integer> limitFunction;
        private final Map<T, Window> windows = new ConcurrentHashMap<>();
        private volatile long lastCleanedMinute;

        PerMinuteThrottle(final String exceptionMessageFormat, final Function<T, Integer> limitFunction) {
            this.exceptionMessageFormat = exceptionMessageFormat;
            this.limitFunction = limitFunction;
        }

        @Override
        public void check(final T identifier) throws ThrottleException {
            final Integer limit = limitFunction.apply(identifier);
            if (identifier == null || limit == null || limit <= 0) {
                return;
            }
            final long now = System.currentTimeMillis();
            final long minute = TimeUnit.MILLISECONDS.toMinutes(now);
            removeOldWindows(minute);
            final Window window = windows.computeIfAbsent(identifier, k -> new Window());
            if (window.count(minute) > limit) {
                throw new ThrottleException(MessageFormat.format(String.valueOf(exceptionMessageFormat),
                        String.valueOf(identifier), new Date(now)));
            }
        }

        /** Once a minute, forgets the identifiers that made no request in the current minute. */
        private void removeOldWindows(final long minute) {
            if (minute == lastCleanedMinute) {
                return;
            }
            lastCleanedMinute = minute;
            for (Iterator<Window> it = windows.values().iterator(); it.hasNext();) {
                if (it.next().isBefore(minute)) {
                    it.remove();
                }
            }
        }
    }

    /** Request count of one identifier in one minute. */
    private static final class Window {
        private long minute = -1L;
        private int count;

        synchronized int count(final long currentMinute) {
            if (currentMinute != minute) {
                minute = currentMinute;
                count = 0;
            }
            return ++count;
        }

        synchronized boolean isBefore(final long currentMinute) {
            return minute < currentMinute;
        }
    }
}
