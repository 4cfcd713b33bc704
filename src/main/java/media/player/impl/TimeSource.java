/*
 * At class load, picks a MillisSource by trying I4ml, I4mj and I4mk in that order. It keeps the
 * first class that loads, instantiates and answers millis, and otherwise uses a TimeSource of its
 * own. now delegates to the chosen clock.
 */
package media.player.impl;

public final class TimeSource implements MillisSource {
	private static final MillisSource clock;

	static {
		Object obj = null;
		if (obj == null)
			obj = instantiate("I4ml");
		if (obj == null)
			obj = instantiate("I4mj");
		if (obj == null)
			obj = instantiate("I4mk");
		if (obj == null)
			obj = new TimeSource();
		clock = (MillisSource) obj;
	}

	private TimeSource() {
	}

	private static MillisSource instantiate(String className) {
		MillisSource clock = null;
		try {
			Class clazz = Class.forName(className);
			clock = (MillisSource) clazz.newInstance();
			// The test call rejects, at load time, a class whose millis throws.
			clock.millis(); // test
		} catch (Throwable th) {
			clock = null;
		}
		return clock;
	}

	public static long now() {
		return clock.millis();
	}

	public long millis() {
		return System.currentTimeMillis();
	}

	/**
	 * For example, 20 becomes 19, while 0, -10 and 21 are returned unchanged.
	 */
	public static long decrementIfMultipleOfTen(long value) {
		if (value % 10 == 0 && value > 0)
			value--;
		return value;
	}
}
