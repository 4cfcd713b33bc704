// Stand-in for org.bff.squeezeserver's ConnectionException (not served by any registry): failure to reach a Logitech Media Server.
package org.bff.squeezeserver.exception;

public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
