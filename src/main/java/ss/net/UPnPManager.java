package ss.net;

/**
 * Asks the router to map the server port (UPnP). There is no router here: this
 * stand-in sends nothing and reports that no router was found.
 */
public class UPnPManager {
	static String state = "UPnP: off";
	static int port = -1;

	/** would map the port on the router; here it only records that no router was found */
	public static void runAsync(int listenPort) {
		port = listenPort;
		state = "UPnP: no router found";
	}

	public static String getShortState() {
		return state;
	}

	/** would remove the port mapping; there is none */
	public static void quit(boolean wait) {
		port = -1;
		state = "UPnP: off";
	}

	public static String inspect(String lf) {
		return state + (port == -1 ? "" : " (port " + port + " not mapped)") + lf;
	}
}
