package media.player.impl;

public class EntrySorter {

	public static void sort(TimestampedEntry[] arg0, int arg1) {
	}
}
