package com.valdelin.search;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

// A request body that can be read again from its first byte, holding up to
// maxMemoryBuffer bytes in memory
public class BufferedServletInputStream extends ServletInputStream {
	private BufferedInputStream in;
	private int maxMemoryBuffer;
	private boolean finished = false;

	public BufferedServletInputStream(InputStream stream, int maxMemoryBuffer) {
		this.in = new BufferedInputStream(stream);
		this.maxMemoryBuffer = maxMemoryBuffer;
		// Marks the start so reset can return to it. Once more than maxMemoryBuffer bytes are read
		// past the mark, reset may fail with IOException.
		in.mark(maxMemoryBuffer);
	}

	// Rewind, so the next read starts again at the beginning of the body
	public void resetToBeginning() throws IOException {
		in.reset();
		// Marks again, so a later rewind also comes back to the first byte.
		in.mark(maxMemoryBuffer);
		finished = false;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		// Reflects only the last read. A rewind clears it.
		finished = (b == -1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		finished = (n == -1);
		return n;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isReady() {
		// Reads block, so the stream always reports ready.
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		throw new UnsupportedOperationException("Only blocking reads are supported");
	}
}
