package com.solvavo.middleware.response;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.tool.RecordingDetails;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.TeeWriter;

/**
 * This class holds the response object and recording details.
 *
 */
public class RecordingResponseWrapper extends KHttpServletResponseWrapper {
    private static final Logger LOGGER = Logger.getLogger(RecordingResponseWrapper.class);

    private final RecordingDetails recordingDetails;

    private ServletOutputStream originalOutputStream;
    private PrintWriter originalWriter;
    private ServletOutputStream customOutputStream;
    private PrintWriter customWriter;

    /**
     * Constructor initializes the response object and the details of where the response should be recorded.
     *
     * @param response         Response object
     * @param recordingDetails Recording Details.
     */
    public RecordingResponseWrapper(HttpServletResponse response, RecordingDetails recordingDetails) {
        super(response);
        this.recordingDetails = recordingDetails;
    }

    /**
     * Prepares response writer if not already and writes the same to the file.
     *
     * @return response writer
     * @throws IOException if something goes wrong in the process.
     */
    @Override public PrintWriter getWriter() throws IOException {
        // The writer and the file stream are built once per wrapper; later calls return the same
        // writer, so the recording file is opened only once.
        if (originalWriter == null) {
            LOGGER.D().debugLog(Logger.T, "Creating a custom writer.");

            originalWriter = super.getWriter();

            OutputStream recordingFileOutputStream = createRecordingFileOutputStream(recordingDetails.getFilePath());

            // Each string goes to the recording file first and then to the real response writer,
            // so both receive the same text in the same order.
            customWriter = new PrintWriter(new TeeWriter(new OutputStreamWriter(recordingFileOutputStream),
                    originalWriter));
        }

        return customWriter;
    }

    /**
     * Prepares output stream if not already and writes the same to the file.
     *
     * @return servlet output stream
     * @throws IOException if something goes wrong in the process.
     */
    @Override public ServletOutputStream getOutputStream() throws IOException {
        // Built once, like the writer; each byte written is copied to both the real response
        // stream and the recording file.
        if (originalOutputStream == null) {
            LOGGER.D().debugLog(Logger.T, "Creating a custom servlet output stream.");

            originalOutputStream = super.getOutputStream();

            OutputStream recordingFileOutputStream = createRecordingFileOutputStream(recordingDetails.getFilePath());

            customOutputStream = new ServletOutputStream() {

                @Override public boolean isReady() {
                    return false;
                }

                @Override public void setWriteListener(WriteListener writeListener) {

                }

                @Override public void write(int b) throws IOException {
                    originalOutputStream.write(b);

                    recordingFileOutputStream.write(b);
                }

                @Override public void flush() throws IOException {
                    originalOutputStream.flush();

                    recordingFileOutputStream.flush();
                }

                @Override public void close() throws IOException {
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
        LOGGER.D().debugLog(Logger.T, "Creating the file output stream at location [{}].", filePath);

        // The recording file name is derived from the configured path with the
        // "_expected_output.json" suffix; the writer and the stream each call this, so using both
        // opens the same file twice.
        File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath, "_expected_output.json");

        return new FileOutputStream(file);
    }
}
