/*
 * Turns a track element's stored value into display text: null gives an empty string, dates use a
 * shared timestamp pattern unless the value is a zero Long, a zero year gives an empty string,
 * sizes get locale digit grouping, CRC and time values go to helper formatters, and anything else
 * uses toString.
 */
package ss.tracks;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import ss.crc.CRCTrackManager;
import ss.util.Util;

public class TrackElementFormatter {
	static public TrackElementFormatter instance = new TrackElementFormatter();
	static NumberFormat nf = NumberFormat.getInstance();
	protected static SimpleDateFormat mFormat =
		    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	TrackElementFormatter() {
		
	}
	public String format(TrackElement e, Object value) {
		// SimpleDateFormat is not thread-safe, so the whole method locks on the shared instance,
		// which serializes all calls that share it.
		synchronized (mFormat) {
			if (value == null) {
				return "";
			}
			//date
			if (e.isDate()) {
				// A Long of 0 means no date is set, so it shows as blank instead of the epoch.
				if (value instanceof Long && 0 == (Long)value) {
					return "";
				}
				return mFormat.format(value);
			}
			int i;
			switch (e) {
			case kYear:
				i = e.toInt(value);
				if (i == 0) {
					return "";
				}
				return i + "";
			case kSize:
				// Locale grouping turns, for example, 1234567 into "1,234,567" in an English
				// locale.
				return nf.format((Long) value);
			case kCRC:
				return CRCTrackManager.format(((Long) value));
			case kTime:
				return Util.timeString(e.toLong(value), false);
			default:
				return value.toString();
			}
		}
	}

	public static void main(String[] args) {
		
	}

}
