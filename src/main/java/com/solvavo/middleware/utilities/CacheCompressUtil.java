package com.solvavo.middleware.utilities;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides whether a value is compressed before it goes into a cache: values whose serialized form
 * is larger than the COMPRESSION_THRESHOLD_PROPERTY setting in bytes (default 100 KB) are
 * compressed.
 */
public final class CacheCompressUtil {

    private static final Logger LOGGER = LogManager.getLogger(CacheCompressUtil.class);

    public static final String COMPRESSION_THRESHOLD_PROPERTY = "KONY_SERVER_CACHE_COMPRESSION_THRESHOLD";

    public static final long DEFAULT_COMPRESSION_THRESHOLD = 100L * 1024L;

    private CacheCompressUtil() {
    }

    /**
     * True when the value is serializable and its serialized size exceeds the threshold; a value
     * that cannot be serialized is never compressed.
     */
    public static boolean isCompressionRequired(Object value) {
        if (!(value instanceof Serializable)) {
            return false;
        }
        long threshold = ConfigUtility.getLongProperty(COMPRESSION_THRESHOLD_PROPERTY, DEFAULT_COMPRESSION_THRESHOLD);
        CountingOutputStream counter = new CountingOutputStream(threshold);
        try (ObjectOutputStream out = new ObjectOutputStream(counter)) {
            out.writeObject(value);
        } catch (ThresholdReachedException e) {
            return true;
        } catch (IOException e) {
            LOGGER.debug("Value of type {} is not serializable; not compressed", value.getClass().getName(), e);
            return false;
        }
        return counter.count > threshold;
    }

    /** Counts the bytes written and stops the serialization once the limit is passed. */
    private static final class CountingOutputStream extends OutputStream {

        private final long limit;
        private long count;

        CountingOutputStream(long limit) {
            this.limit = limit;
        }

        @Override
        public void write(int b) throws IOException {
            add(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            add(len);
        }

        private void add(long bytes) throws ThresholdReachedException {
            count += bytes;
            if (count > limit) {
                throw new ThresholdReachedException();
            }
        }
    }

    private static final class ThresholdReachedException extends IOException {
        private static final long serialVersionUID = 1L;
    }
}
