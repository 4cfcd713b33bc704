package ss.gui.dialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * The window that shows the program's log as it is written. The last lines are kept,
 * so an opened window starts with the recent log.
 */
public class LogWindow {

	static final int kMaxLines = 1000;

	static LogWindow instance = null;

	/** the recent lines: the log writes here from any thread */
	private static final LinkedList<Line> recent = new LinkedList<Line>();
	/** lines not yet in the window */
	private static final ArrayList<Line> pending = new ArrayList<Line>();
	private static boolean flushQueued = false;

	static class Line {
		final Level level;
		final int color;
		final String text;

		Line(Level level, int color, String text) {
			this.level = level;
			this.color = color;
			this.text = text.endsWith("\n") ? text : text + "\n";
		}
	}

	final Shell shell;
	final StyledText text;
	final Color[] colors;
	final Color errorColor;

	/**
	 * A line of the log. id is the logger's, color picks the text color.
	 */
	public static void log(int id, Level level, int color, String msg) {
		if (msg == null)
			return;
		Line line = new Line(level, color, msg);
		boolean queue = false;
		synchronized (recent) {
			recent.addLast(line);
			while (recent.size() > kMaxLines)
				recent.removeFirst();
			if (instance != null) {
				pending.add(line);
				if (!flushQueued)
					queue = flushQueued = true;
			}
		}
		if (queue) {
			SWTAsync.run(new SWTAsync("LogWindow flush") {
				public void task() {
					flush();
				}
			});
		}
	}

	private static void flush() {
		Line[] lines;
		synchronized (recent) {
			lines = pending.toArray(new Line[pending.size()]);
			pending.clear();
			flushQueued = false;
		}
		if (isOpen())
			instance.append(lines);
	}

	public static void show() {
		SWTAsync.assertGUI();
		if (isOpen()) {
			instance.shell.setActive();
			return;
		}
		instance = new LogWindow();
		Line[] lines;
		synchronized (recent) {
			lines = recent.toArray(new Line[recent.size()]);
			pending.clear();
		}
		instance.append(lines);
		instance.shell.open();
	}

	public static boolean isOpen() {
		return instance != null && !instance.shell.isDisposed();
	}

	/** the window's shell while it is open, else null */
	public static Shell getOpenShell() {
		return isOpen() ? instance.shell : null;
	}

	public static void quit() {
		if (isOpen())
			instance.shell.dispose();
		instance = null;
	}

	private LogWindow() {
		shell = new Shell(Display.getCurrent(), SWT.SHELL_TRIM);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText(GUI.i18n.getTranslation("Log"));
		shell.setLayout(new GridLayout(1, false));

		Display d = shell.getDisplay();
		colors = new Color[] { d.getSystemColor(SWT.COLOR_BLACK), d.getSystemColor(SWT.COLOR_DARK_BLUE),
				d.getSystemColor(SWT.COLOR_DARK_GREEN), d.getSystemColor(SWT.COLOR_DARK_MAGENTA),
				d.getSystemColor(SWT.COLOR_DARK_CYAN), d.getSystemColor(SWT.COLOR_DARK_YELLOW),
				d.getSystemColor(SWT.COLOR_DARK_GRAY) };
		errorColor = d.getSystemColor(SWT.COLOR_RED);

		text = new StyledText(shell, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		text.setFont(FontShop.textFont());
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		WidgetShop.tweakTextWidget(text);

		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (instance == LogWindow.this)
					instance = null;
			}
		});
		WidgetShop.addCloseKeyListener(shell);
		shell.setSize(800, 500);
		Util.centerWindow(shell);
	}

	private void append(Line[] lines) {
		if (lines.length == 0)
			return;
		text.setRedraw(false);
		try {
			for (Line l : lines) {
				int start = text.getCharCount();
				text.append(l.text);
				boolean error = l.level != null && l.level.intValue() >= Level.WARNING.intValue();
				Color c = error ? errorColor : colors[Math.abs(l.color) % colors.length];
				text.setStyleRange(new StyleRange(start, l.text.length(), c, null));
			}
			// keep the window to the last lines
			int extra = text.getLineCount() - kMaxLines;
			if (extra > 0)
				text.replaceTextRange(0, text.getOffsetAtLine(extra), "");
			text.setTopIndex(text.getLineCount() - 1);
		} finally {
			text.setRedraw(true);
		}
	}
}
