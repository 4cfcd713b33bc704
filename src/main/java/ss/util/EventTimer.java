package ss.util;

/**
 * Measures the time since it was created, for log lines.
 */
public class EventTimer {
	private final long start = System.currentTimeMillis();

	/** the message followed by the time elapsed */
	public String reportString(String msg) {
		return msg + " in " + (System.currentTimeMillis() - start) + " ms";
	}
}
