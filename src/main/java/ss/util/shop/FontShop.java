/*
 * Builds and caches a grid of SWT fonts, one for each kind, size choice and style, each copied
 * from a JFace dialog, text or default font (or the display's system font), with its height
 * shifted by the size choice and its style replaced. getInstance lazily creates one shared
 * instance on the current display. Its constructor fills every cell up front and then applies the
 * size stored in Globals. The static accessors read the shared current size, so setFontSize
 * changes which cells they return without creating fonts. Every font is also kept in a static map
 * keyed by name, which disposeResources walks to dispose them.
 */
package ss.util.shop;

import java.util.HashMap;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.FontConstants;
import ss.gui.canvas.GridComposite;
import ss.platform.Platform;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.i18n.Dictionary;
import ss.util.log.DebugLog;
import ss.util.log.Log;

/**
 * Wrapper class for fonts/ look and feel. centralises font creation
 * 
 *       Fonts are copied from the JFace defaults (or the display's system
 *       font) and their size is adjusted per size choice.
 */
public class FontShop implements SuperSyncConstants, FontConstants {

	public static final boolean staticFonts = true;
	/**
	 * Null until getInstance first runs, and null again after disposeResources, so the next
	 * getInstance builds a fresh set.
	 */
	private static FontShop curFonts = null; // the "current" set of
														// fonts.
	public static Log logger = Log.getLog("GUI Fonts");

	private static final int kNumFonts = FontKind.values().length;

	/**
	 * Static and shared by every instance; disposeFonts disposes whatever it holds.
	 */
	static HashMap<String, Font> map = new HashMap<String, Font>();
	/**
	 * Indexed as [kind.ordinal][size.ordinal][style.ordinal]; cells stay null when newDefaultFont
	 * returns early off SWT.
	 */
	Font[][][] fonts = new Font[kNumFonts][FontSizeChoice.values().length][FontStyle.values().length];

	/**
	 * The size used by the getFont overloads that take no size; it stays Normal until setFontSize
	 * changes it.
	 */
	private static FontSizeChoice currentSize = FontSizeChoice.Normal;

	/**
	 * For example Dialog, Big, Bold gives "Dialog_Big_Bold", so each grid cell has exactly one map
	 * key.
	 */
	static String key(FontKind kind, FontSizeChoice siz, FontStyle sty) {
		return kind.name() + "_" + siz.name() + "_" + sty.name();
	}

	Display display;
	public String fontDebug = "";

	public Font getFont(FontKind kind, FontSizeChoice siz, FontStyle sty) {
		return fonts[kind.ordinal()][siz.ordinal()][sty.ordinal()];
	}

	/**
	 * With assertions off, a repeated key replaces the map entry, and the earlier Font is then no
	 * longer reached by disposeFonts.
	 */
	private void setFont(FontKind kind, FontSizeChoice siz, FontStyle sty, Font f) {
		String key = key(kind, siz, sty);
		assert (!map.containsKey(key));

		map.put(key, f);
		fonts[kind.ordinal()][siz.ordinal()][sty.ordinal()] = f;
	}

	private Font getFont(FontKind kind, FontStyle sty) {
		return getFont(kind, currentSize, sty);
	}

	public Font getFont(FontKind kind) {
		return getFont(kind, currentSize, FontStyle.Regular);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void finalize() {
	}

	@SuppressWarnings("deprecation")
	private void newDefaultFont(FontKind kind, FontSizeChoice siz, FontStyle sty) {
		// Off SWT no Font is created, so getFont returns null for this cell.
		if (!Platform.isSWT()) return;

		Font fontCopy = null;
		switch (kind) {
		case Dialog:
			fontCopy = JFaceResources.getDialogFont();
			break;
		case Text:
			fontCopy = JFaceResources.getTextFont();
			break;
		case Table:
		case Tree:
			fontCopy = JFaceResources.getDefaultFont();
			if (Platform.isMac()) {
				
			}
			break;
		case Header:
			fontCopy = JFaceResources.getDefaultFont();
			break;

		default:
			assert (false);
		}


		// then adjust.
		FontData fd;
		// The system font covers any kind that hit the default branch and got no JFace font.
		if (fontCopy != null)
			fd = fontCopy.getFontData()[0];
		else {
			fd = display.getSystemFont().getFontData()[0];
		}
		if (Version.isBeta)
			fontDebug += "font: " + kind + ", " + siz + ", " + sty + ", Height=" + fd.getHeight() + " name="
					+ fd.getName() + "\n";

		int swtStyle = getSWTFontStyle(sty);

		// For example, a base height of 10 with Smaller gives 10 + (-2) = 8 points; only the first
		// FontData entry is used.
		int size = fd.getHeight()+sizeChange(siz);
		fd = new FontData(fd.getName(), size, swtStyle);
		fd.setLocale(Dictionary.selectedLocale.toString());
		// The Font is owned here and is freed only through the map in disposeFonts.
		Font f = new Font(display, fd);
		setFont(kind, siz, sty, f);
	}

	/* handles global font size */
	public static int sizeChange(FontSizeChoice siz) {
		// Steps run symmetrically from -3 at Smallest to +3 at Biggest, with Normal at zero.
		int d = 0;
		switch (siz) {
		case Smallest:
			d = -3;
			break;
		case Smaller:
			d = -2;
			break;
		case Small:
			d = -1;
			break;
		case Normal:
			d = 0;
			break;
		case Big:
			d = 1;
			break;
		case Bigger:
			d = 2;
			break;
		case Biggest:
			d = 3;
			break;
		default:
			assert (false);
		}

		return d;
	}

	/**
	 * Display.getCurrent is null off the UI thread, and the constructor only reports that, so the
	 * first call should come from the UI thread.
	 */
	public static FontShop getInstance() {
		if (curFonts == null) {
			curFonts = new FontShop(Display.getCurrent());
		}
		return curFonts;
	}

	private FontShop(Display display) {
		if (display == null) {
			DebugLog.report("font display null");
		}
		this.display = display;

		// Every size is built in advance, so a later setFontSize only picks a different cell.
		for (FontSizeChoice siz : FontSizeChoice.values())
			for (FontKind kind : FontKind.values())
				for (FontStyle sty : FontStyle.values()) {
					newDefaultFont(kind, siz, sty);
				}

		if (curFonts == null) curFonts = this;

		// Runs after the grid is complete, so accessors never meet an empty size row.
		setFontSize(Globals.getInstance().fontSize);
	}

	/* disposes of the old Font and returns the new one. */
	private Font swapFont(Font old, Font newFont) {
		// Reports the case where the font to dispose is the same object being returned.
		if (old == newFont) DebugLog.report("font swap error.");
		if (isset(old)) old.dispose();
		return newFont;
	}

	@Override
	public String toString() {
		return "Fonts";
	}

	public static void disposeResources() {
		if (curFonts != null)
			curFonts.disposeFonts();
		curFonts = null;
	}

	@SuppressWarnings("deprecation")
	public void disposeFonts() {
		// The grid array still holds the now-disposed fonts, and isset reports false for them.
		if (Platform.isSWT()) {
			for (Font f : map.values())
				if (isset(f)) f.dispose();
			map.clear();
		}
	}

	private FontShop() {
	};

	public static boolean isset(Font font) {
		if (font == null || font.isDisposed()) return false;
		return true;
	}

	public static void setFontForAll(SuperSync sync) {
		assert (false);

	}

	public static void updateFonts() {
	}

	/**
	 * SWT fonts belong to one display, so a different current display is logged as an error.
	 */
	public void checkFont() {
		if (!Display.getCurrent().equals(display)) {
			logger.error("FontShop display changed!" + display);
		}
	}

	public static FontShop getCurFonts() {
		return getInstance();
	}

	/**
	 * This accessor and the ones below read curFonts directly, so getInstance must have run first
	 * or they throw NullPointerException.
	 */
	public static Font dialogFont() {
		return curFonts.getFont(FontKind.Dialog);
	}

	public static Font textFont() {
		return curFonts.getFont(FontKind.Text);
	}

	public static Font headerFont() {
		return curFonts.getFont(FontKind.Header);
	}

	public static Font tableFont() {
		return curFonts.getFont(FontKind.Table);
	}

	public static Font treeFont() {
		return curFonts.getFont(FontKind.Tree);
	}

	public static Font treeFontItalic() {
		return curFonts.getFont(FontKind.Table, FontStyle.Italic);
	}

	public static Font dialogFontBold() {
		return curFonts.getFont(FontKind.Dialog, FontStyle.Bold);
	}

	public static Font textFontBold() {
		return curFonts.getFont(FontKind.Text, FontStyle.Bold);
	}

	public static Font headerFontBold() {
		return curFonts.getFont(FontKind.Header, FontStyle.Bold);
	}

	public static Font tableFontBold() {
		return curFonts.getFont(FontKind.Table, FontStyle.Bold);
	}

	public static Font treeFontBold() {
		return curFonts.getFont(FontKind.Tree, FontStyle.Bold);
	}

	public static void setCurrentFonts(FontShop s) {
	}

	/**
	 * Any unlisted style falls back to SWT.NORMAL after the assert.
	 */
	public int getSWTFontStyle(FontStyle s) {
		switch (s) {
		case Regular:
			return SWT.NORMAL;
		case Bold:
			return SWT.BOLD;
		case Italic:
			return SWT.ITALIC;

		default:
			assert (false);
		}
		return SWT.NORMAL;
	}

	public static void displayFonts() {
		Display display = Display.getCurrent();
		// Uses the calling thread's display, or creates one if this thread has none.
		if (display == null) display = new Display();
		Shell shell = new Shell(display);
		displayAllLoadedFonts(shell);
		loadFont(shell,"amigaforeverpro2.ttf",8);
		shell.open();
	}

	/**
	 * Returns a new Font at fontSize by family name when the display loads the file, otherwise
	 * null; the caller owns its disposal.
	 */
	private static Font loadFont(Shell shell,String fontFileName,int fontSize) {
		boolean isFontLoaded;
		isFontLoaded = shell.getDisplay().loadFont(fontFileName);
		if (isFontLoaded) {
			displayAllLoadedFonts(shell);
			return new Font(shell.getDisplay(), "Amiga Forever Pro2", fontSize, SWT.NORMAL);
		}
		return null;
	}

	public static void displayAllLoadedFonts(Shell shell) {
		GridComposite c = new GridComposite(shell, SWT.NONE);
		c.initLayout(1, true, 1536);
		c.getGridData().widthHint = 800;
		c.getGridData().heightHint = 800;
		StyledText consoleText = new StyledText(c, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		GridData gd = new GridData(SWT.NONE);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		consoleText.setLayoutData(gd);
		// Scalable font names are listed first, then non-scalable ones.
		FontData[] fd = shell.getDisplay().getFontList(null, true);
		for (int i = 0; i < fd.length; i++) {
			consoleText.append(fd[i].getName() + "\n");
		}
		fd = shell.getDisplay().getFontList(null, false);
		for (int i = 0; i < fd.length; i++) {
			consoleText.append(fd[i].getName() + "\n");
		}
		consoleText.redraw();
	}

	public static void appendFonts(StyledText consoleText) {
		Shell shell = consoleText.getShell();
		FontData[] fd = shell.getDisplay().getFontList(null, true);
		for (int i = 0; i < fd.length; i++) {
			String name = fd[i].getName();

			// Each pass replaces the widget font; the break after index 11 leaves the twelfth
			// scalable font applied.
			Font f = new Font(shell.getDisplay(), shell.getDisplay().getFontList(name, true));
			if (f != null) {
				consoleText.setFont(f);
			}
			if (i > 10) break;
		}
	}

	/**
	 * Returns true only on a change; for example, Normal to Big gives true, and Big again gives
	 * false.
	 */
	public static boolean setFontSize(FontSizeChoice siz) {
		if(!currentSize.equals(siz)) {
			currentSize = siz;
			return true;
		}
		return false;
	}

}
