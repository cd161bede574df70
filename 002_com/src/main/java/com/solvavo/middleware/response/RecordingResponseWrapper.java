/*
 * Wraps a servlet response so that everything written to it is also copied into a recording file.
 * On their first call, getWriter and getOutputStream each build a tee that sends the data both to
 * the wrapped response's writer or stream and to a FileOutputStream from
 * createRecordingFileOutputStream. Later calls return the same tee. The writer and stream paths
 * are independent, and each opens its own file stream when first used.
 */
package com.solvavo.middleware.response;

import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.tool.RecordingDetails;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class is wrapper on the {@link HttpServletResponse} object to record the response content.
 *
 */
public class RecordingResponseWrapper extends KHttpServletResponseWrapper {

    private static final Logger LOGGER = LogManager.getLogger(RecordingResponseWrapper.class);
    private final RecordingDetails recordingDetails;
    private ServletOutputStream originalOutputStream;
    /**
     * A non-null value marks the writer tee as already built, so the file is opened at most once
     * for the writer path.
     */
    private PrintWriter originalWriter;
    private ServletOutputStream customOutputStream;
    private PrintWriter customWriter;

    public RecordingResponseWrapper(HttpServletResponse response, RecordingDetails recordingDetails) {
        super(response);
        this.recordingDetails = recordingDetails;
    }

    public PrintWriter getWriter() throws IOException {
        if (originalWriter == null) {
            LOGGER.debug("Creating a custom writer.");
            originalWriter = super.getWriter();
            OutputStream recordingFileOutputStream = createRecordingFileOutputStream(recordingDetails.getFilePath());
            // The writer's own target is the recording file. Each override writes to the file
            // first and then to the client, and PrintWriter's print methods reach the client
            // through these write overrides.
            customWriter = new PrintWriter(recordingFileOutputStream) {
                @Override
                public void write(String str) {
                    super.write(str);
                    originalWriter.write(str);
                }

                @Override
                public void write(int c) {
                    super.write(c);
                    originalWriter.write(c);
                }

                @Override
                public void write(char[] buf, int off, int len) {
                    super.write(buf, off, len);
                    originalWriter.write(buf, off, len);
                }

                @Override
                public void println() {
                    super.println();
                    originalWriter.println();
                }
            };
        }
        return customWriter;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (originalOutputStream == null) {
            LOGGER.debug("Creating a custom servlet output stream.");
            originalOutputStream = super.getOutputStream();
            OutputStream recordingFileOutputStream = createRecordingFileOutputStream(recordingDetails.getFilePath());
            customOutputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    originalOutputStream.write(b);
                    recordingFileOutputStream.write(b);
                }

                @Override
                public void flush() throws IOException {
                    originalOutputStream.flush();
                    recordingFileOutputStream.flush();
                }

                @Override
                public void close() throws IOException {
                    // The finally block still closes the recording file if closing the client
                    // stream throws.
                    try {
                        originalOutputStream.close();
                    } finally {
                        recordingFileOutputStream.close();
                    }
                }
            };
        }
        return customOutputStream;
    }

    private OutputStream createRecordingFileOutputStream(String filePath) throws IOException {
        LOGGER.debug("Creating the file output stream at location [{}].", filePath);
        // The file name is built from the configured path plus the "_expected_output.json" suffix.
        // FileOutputStream truncates any existing file with that name.
        File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath, "_expected_output.json");
        return new FileOutputStream(file);
    }

}
