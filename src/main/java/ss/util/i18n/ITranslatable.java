package ss.util.i18n;

/**
 * A part of the GUI that sets its texts again when the language changes.
 */
public interface ITranslatable {
	public void updateI18N();
}
