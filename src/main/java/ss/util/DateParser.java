package ss.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates.
 */
public class DateParser {

	public static String formatDate(boolean withTime) {
		return formatDate(new Date(), withTime);
	}

	/** yyyy-MM-dd, with HH:mm:ss when withTime */
	public static String formatDate(Date d, boolean withTime) {
		return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(d);
	}

	/** the date text with the characters a file name can't hold replaced */
	public static String dateToFileName(String date) {
		return date.replace(' ', '_').replace(':', '-').replace('/', '-');
	}

	/** parses yyyy-MM-dd or M/d/yyyy; null when it is neither */
	public static Date toUtilDate(String s) {
		s = s.trim();
		String[] patterns = { "yyyy-MM-dd", "M/d/yyyy" };
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				return f.parse(s);
			} catch (ParseException e) {
			}
		}
		return null;
	}
}
