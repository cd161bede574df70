package com.wellato.mobilefabric.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names its threads {@code <prefix><number>} (numbers from 1), so pool threads can be
 * told apart in thread dumps and logs.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final boolean daemon;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final ThreadGroup group;

    /** Factory of non-daemon threads. */
    public NamedThreadFactory(final String namePrefix) {
        this(namePrefix, false);
    }

    /**
     * @param namePrefix start of every thread name
     * @param daemon whether the threads are daemon threads (they do not keep the JVM alive)
     */
    public NamedThreadFactory(final String namePrefix, final boolean daemon) {
        this.namePrefix = namePrefix == null ? "" : namePrefix;
        this.daemon = daemon;
        this.group = Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
