package com.valdelin.search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

// Keeps what the servlet writes, so the filter can sign it before sending it
public class CharResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * The whole body stays in this buffer. Nothing written here reaches the wrapped response.
	 */
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public CharResponseWrapper(HttpServletResponse response) {
		super(response);
		outputStream = new ServletOutputStream() {
			@Override
			public void write(int b) {
				output.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				output.write(b, off, len);
			}

			@Override
			public boolean isReady() {
				// Writes go to memory and never wait, so the stream is always ready.
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
				throw new UnsupportedOperationException("Only blocking writes are supported");
			}
		};
	}

	@Override
	public ServletOutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// name the encoding in the content type, as the container's writer does
			setCharacterEncoding(getCharacterEncoding());
			// Encodes into the same buffer as the stream, but characters can sit in the writer
			// until it is flushed.
			writer = new PrintWriter(new OutputStreamWriter(outputStream, getCharacterEncoding()));
		}
		return writer;
	}

	// All that was written, the writer flushed first
	public byte[] getBytes() {
		if (writer != null) {
			// Without this flush, text still held in the writer would be missing from the returned
			// bytes.
			writer.flush();
		}
		return output.toByteArray();
	}
}
