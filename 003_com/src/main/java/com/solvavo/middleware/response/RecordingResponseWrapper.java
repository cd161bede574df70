/*
 * Tees a response body into a recording file. The first call to getWriter or getOutputStream takes
 * the real writer or stream from the wrapped response and opens a file derived from the recording
 * path with an "_expected_output.json" suffix. It then returns a wrapper that sends each write to
 * both destinations. The real object and its wrapper are cached in fields, so later calls return
 * the same wrapper without opening another file. The writer path and the stream path are set up
 * independently, each with its own FileOutputStream.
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
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordingResponseWrapper extends KHttpServletResponseWrapper {

    private final static Logger LOGGER = LogManager.getLogger(RecordingResponseWrapper.class);

    private final RecordingDetails recordingDetails;
    private ServletOutputStream originalOutputStream;
    private PrintWriter originalWriter;
    private ServletOutputStream customOutputStream;
    private PrintWriter customWriter;

    public RecordingResponseWrapper(HttpServletResponse response, RecordingDetails recordingDetails) {
        super(response);
        this.recordingDetails = recordingDetails;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // originalWriter doubles as the created-once flag for the writer pair.
        if (originalWriter == null) {
            LOGGER.debug("Creating a custom writer.");
            originalWriter = super.getWriter();
            OutputStream recordingFileOutputStream = createRecordingFileOutputStream(recordingDetails.getFilePath());
            // The anonymous PrintWriter writes to the file. Only write(String) is overridden: it
            // writes the text to the file first, then to the real response writer. print(String)
            // reaches the response because PrintWriter routes it through write(String).
            customWriter = new PrintWriter(recordingFileOutputStream) {
                @Override
                public void write(String str) {
                    super.write(str);
                    originalWriter.write(str);
                }
            };
        }
        return customWriter;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // originalOutputStream is the created-once flag for the stream pair, mirroring the writer
        // logic above.
        if (originalOutputStream == null) {
            LOGGER.debug("Creating a custom servlet output stream.");
            originalOutputStream = super.getOutputStream();
            // The variable is final because the anonymous stream below captures it.
            final OutputStream recordingFileOutputStream = createRecordingFileOutputStream(recordingDetails.getFilePath());
            customOutputStream = new ServletOutputStream() {

                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                }

                @Override
                public void write(int b) throws IOException {
                    // Each byte goes to the real response first, then to the file.
                    // ServletOutputStream's array writes arrive here one byte at a time through
                    // OutputStream's default implementations.
                    originalOutputStream.write(b);
                    recordingFileOutputStream.write(b);
                }
            };
        }
        return customOutputStream;
    }

    /**
     * MiddlewareIOUtils derives the file from filePath plus the suffix. FileOutputStream creates
     * or truncates that file, and any failure surfaces as an IOException from getWriter or
     * getOutputStream.
     */
    private OutputStream createRecordingFileOutputStream(String filePath) throws IOException {
        LOGGER.debug("Creating the file output stream at location [{}].", filePath);
        File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath, "_expected_output.json");
        return new FileOutputStream(file);
    }
}
