/*
 * Starts a DAAP server on port 5367, named with the current time, reusing the shared Bonjour
 * instance when there is one; the static field lets stopDaap quit it later.
 */
package ss.daap.server;

import java.util.Date;

import ss.net.Bonjour;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.util.NuUtils;

public class Test {
	public static SyncDaap instance = null;
	
	public static void startDaap() {
		try {
			Globals.getInstance();
			Bonjour b = Bonjour.instance;
			if (b == null) {
				b = new Bonjour();
			}
			instance = SyncDaap.start("Test: " + NuUtils.time(new Date()), 5367, b, Source.getLocal());

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static void stopDaap() {
		// Does nothing when no server has been started.
		if (instance != null) {
			instance.quit();
		}
	}
}
