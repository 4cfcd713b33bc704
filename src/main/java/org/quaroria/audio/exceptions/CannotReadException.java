package org.quaroria.audio.exceptions;

public class CannotReadException extends Exception {

	public CannotReadException(String message) {
		super(message);
	}
}
