package ss.gui.controls;

/**
 * A window or control that sets its fonts again when the user changes the font size.
 */
public interface IFontChangeable {

	public void updateFonts();
}
