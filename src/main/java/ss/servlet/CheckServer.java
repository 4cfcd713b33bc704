package ss.servlet;

/**
 * Answers the IP check's ping on /check-server and notes the time of the
 * hit, which IPAddressDialog waits for.
 */
public class CheckServer extends ServletBase {
	private static final long serialVersionUID = 1L;
	public static long lastHit = 0;

	protected ServletBase newInstance() {
		return new CheckServer();
	}

	protected String process() throws Exception {
		lastHit = System.currentTimeMillis();
		return returnHTML("SuperSync Server", "ok");
	}

	public String getServletInfo() {
		return "CheckServer";
	}
}
