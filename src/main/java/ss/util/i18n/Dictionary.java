package ss.util.i18n;

import java.util.Locale;

/**
 * Translates text tags into the selected language.
 */
public abstract class Dictionary {
	public static Locale selectedLocale = Locale.ENGLISH;
	public static String selectedLanguage = "en";

	protected Dictionary(Locale locale) {
		selectedLocale = locale;
		selectedLanguage = locale.toString();
	}

	/** the text for the tag in the selected language */
	public abstract String getTranslation(String tag);
}
