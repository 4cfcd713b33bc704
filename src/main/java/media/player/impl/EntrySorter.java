package media.player.impl;

import java.util.Arrays;
import java.util.Comparator;

/** Sorts timed commands by their time, keeping the order of equal times. */
public class EntrySorter {

	public static void sort(TimestampedEntry[] entries, int count) {
		Arrays.sort(entries, 0, count, new Comparator() {
			public int compare(Object a, Object b) {
				long d = ((TimestampedEntry) a).getTime() - ((TimestampedEntry) b).getTime();
				return d < 0 ? -1 : d > 0 ? 1 : 0;
			}
		});
	}
}
