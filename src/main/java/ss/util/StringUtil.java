package ss.util;

/**
 * String helpers: wrapping, padding, dialog text.
 */
public class StringUtil {

	/** breaks the text into lines of at most cols characters at spaces; long words stay whole */
	public static String wrap(String text, int cols) {
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder();
		String[] lines = text.split("\n", -1);
		for (int l = 0; l < lines.length; l++) {
			if (l > 0)
				out.append('\n');
			int len = 0;
			boolean first = true;
			for (String word : lines[l].split(" ", -1)) {
				if (!first) {
					if (len > 0 && len + 1 + word.length() > cols) {
						out.append('\n');
						len = 0;
					} else {
						out.append(' ');
						len++;
					}
				}
				out.append(word);
				len += word.length();
				first = false;
			}
		}
		return out.toString();
	}

	/** a tool tip's text broken into lines of a readable width */
	public static String wrapToolTip(String text) {
		return wrap(text, 80);
	}

	/** the text padded on the left with c to at least len characters */
	public static String padLeft(String s, char c, int len) {
		StringBuilder out = new StringBuilder();
		for (int x = s.length(); x < len; x++)
			out.append(c);
		return out.append(s).toString();
	}

	/** the last n characters of the text */
	public static String right(String s, int n) {
		if (s.length() <= n)
			return s;
		return s.substring(s.length() - n);
	}

	/** escapes ampersands so that SWT labels show them instead of taking them as mnemonics */
	public static String escapeDialogText(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&&");
	}
}
