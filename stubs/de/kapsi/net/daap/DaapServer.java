// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the server as the program drives it: bind, run (on a thread), stop, and its state.
package de.kapsi.net.daap;

import java.io.IOException;
import java.util.List;

public interface DaapServer extends Runnable {
	void setStreamSource(DaapStreamSource source);

	void setAuthenticator(DaapAuthenticator authenticator);

	/** Opens the server socket on the configured port. */
	void bind() throws IOException;

	boolean isRunning();

	void stop();

	int getNumberOfDaapConnections();

	/** Connections now streaming a song. */
	int getNumberOfAudioConnections();

	List<DaapConnection> getDaapConnections();
}
