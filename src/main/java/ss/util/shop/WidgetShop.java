package ss.util.shop;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.supersync.Globals;

/**
 * Small helpers for widgets: key handling and mnemonics.
 */
public class WidgetShop {

	public static boolean isset(Control control) {
		return control != null && !control.isDisposed();
	}

	/** Escape or Ctrl/Cmd+W, pressed anywhere in the control's shell, closes that shell */
	public static void addCloseKeyListener(Control control) {
		final Shell shell = control.getShell();
		final Display display = control.getDisplay();
		final Listener filter = new Listener() {
			public void handleEvent(Event e) {
				if (shell.isDisposed() || !(e.widget instanceof Control)
						|| ((Control) e.widget).getShell() != shell)
					return;
				if (e.keyCode == SWT.ESC || ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'w' || e.keyCode == 'W'))) {
					e.doit = false;
					shell.close();
				}
			}
		};
		display.addFilter(SWT.KeyDown, filter);
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				display.removeFilter(SWT.KeyDown, filter);
			}
		});
	}

	/** Ctrl/Cmd+A selects all the text of the widget */
	public static void tweakTextWidget(final Control text) {
		text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				if ((e.stateMask & SWT.MOD1) == 0 || (e.keyCode != 'a' && e.keyCode != 'A'))
					return;
				if (text instanceof Text)
					((Text) text).selectAll();
				else if (text instanceof StyledText)
					((StyledText) text).selectAll();
				e.doit = false;
			}
		});
	}

	/** gives each button a mnemonic on the first letter not yet taken */
	public static void initMnemonics(Button[] buttons) {
		if (!Globals.getInstance().shouldShowMnemonics())
			return;
		Vector<String> chars = new Vector<String>();
		for (Button b : buttons) {
			String name = b.getText().replaceAll("&", "");
			for (int i = 0; i < name.length(); i++) {
				String c = name.substring(i, i + 1).toLowerCase();
				if (!c.equals(" ") && !chars.contains(c)) {
					b.setText(name.substring(0, i) + "&" + name.substring(i));
					chars.add(c);
					break;
				}
			}
		}
	}
}
