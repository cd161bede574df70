package com.solvavo.middleware.tool;

import com.solvavo.middleware.utilities.JsonUtil;
import com.solvavo.middleware.common.Closer;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter that copies each string write into a second writer, pretty-printed when the text is
 * valid JSON.
 */
public class RecordingResponseWriter extends PrintWriter
{

	private PrintWriter responseWriter = null;

	public RecordingResponseWriter(Writer writer, PrintWriter responseWriter)
	{
		super(writer);
		this.responseWriter = responseWriter;
	}

	@Override
	public void write(String string, int offset, int length)
	{
		try
		{
			super.write(string, offset, length);
			// The client copy is written first, so the client still gets the bytes if recording
			// fails.
			writeToResponseFile(string, offset);
		}
		finally
		{
			// The recording writer is flushed after every write and closed when this writer is
			// closed, so every write can reach it.
			responseWriter.flush();
		}
	}

	@Override
	public void close()
	{
		try
		{
			super.close();
		}
		finally
		{
			Closer.closeAllQuietly(new Closeable[] { responseWriter });
		}
	}

	/**
	 * The offset of the original write is reused on the pretty-printed text, whose length may
	 * differ from the input.
	 */
	public void writeToResponseFile(String string, int offset)
	{
		String dataToWrite = JsonUtil.getPrettyJsonIfValid(string);
		responseWriter.write(dataToWrite, offset, dataToWrite.length());
	}

}
