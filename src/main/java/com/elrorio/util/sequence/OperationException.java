/*
 * Checked exception raised when a sequence stage or a task wait fails or is cancelled; each
 * constructor only passes its message and cause to Exception.
 */
package com.elrorio.util.sequence;

public class OperationException extends Exception {
	public static int counter;

	public OperationException() {
		super();
	}

	public OperationException(String message) {
		super(message);
	}

	public OperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public OperationException(Throwable cause) {
		super(cause);
	}
}
