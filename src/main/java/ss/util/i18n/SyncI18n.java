package ss.util.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import ss.util.log.DebugLog;

/**
 * SuperSync's texts: /resources/i18n/LANGUAGE.properties, then English; a tag found in
 * neither is shown as it is (most tags are the English text).
 */
public class SyncI18n extends Dictionary {
	public static SyncI18n instance = new SyncI18n(Locale.ENGLISH);

	private final Properties texts = new Properties();
	private final Properties english = new Properties();

	public SyncI18n(Locale locale) {
		super(locale);
		load(english, "en");
		load(texts, locale.toString());
		instance = this;
	}

	private static void load(Properties p, String language) {
		InputStream in = SyncI18n.class.getResourceAsStream("/resources/i18n/" + language + ".properties");
		if (in == null)
			return;
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			DebugLog.report(e, "loading language " + language);
		}
	}

	@Override
	public String getTranslation(String tag) {
		if (tag == null)
			return null;
		String s = texts.getProperty(tag);
		if (s == null)
			s = english.getProperty(tag);
		return s == null ? tag : s;
	}
}
