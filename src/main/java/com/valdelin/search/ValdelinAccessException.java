package com.valdelin.search;

import java.io.PrintWriter;
import java.io.StringWriter;

// Thrown when a request may not reach the search server
public class ValdelinAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		FORBIDDEN
	}

	public ValdelinAccessException(ErrorCode errorCode, String message) {
		super(message);
	}

	// The stack trace of an exception as text, for the log
	public static String stackTraceToStr(Exception e) {
		// The text includes the cause chain, as printStackTrace prints it.
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
