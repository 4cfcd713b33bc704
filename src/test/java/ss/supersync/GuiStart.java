package ss.supersync;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.license.LicenseManager;
import ss.sources.Source;
import ss.sources.SourceFactory;

/**
 * Starts the desktop program as SyncLoaderTest does (licence answering demo, settings under home), answers
 * its dialogs with their default button as a user would while {@link #answering} is set, and runs a test's
 * steps on its display.
 */
public class GuiStart {
	public static volatile boolean answering = true;
	/** set: a default button is pressed only while it is enabled */
	public static volatile boolean enabledOnly;

	/** home null: the user's home and the libraries an earlier run left open as they are */
	public static void start(File home) throws Exception {
		if (home != null) {
			System.setProperty("user.home", home.getPath());
			for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
				new File(System.getenv("APPDATA"), "SuperSync/" + f).delete();
		}
		LicenseManager.im = SyncLoaderTest.DemoLicense.class;
		Thread gui = new Thread(() -> SyncLoader.main(new String[0]), "SyncLoader");
		gui.setDaemon(true);
		gui.start();
		Thread user = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				final Display d = GUI.display;
				if (answering && d != null && !d.isDisposed())
					d.asyncExec(() -> { // a button may open the next dialog and wait for it
						if (answering)
							pressDefaults();
					});
			}
		}, "user");
		user.setDaemon(true);
		user.start();
		if (!waitFor(() -> SuperSyncApp.instance != null && GUI.shell != null && onGui(() -> GUI.shell.isVisible()), 120))
			throw new AssertionError("main window did not open");
		Thread.sleep(5000); // once the start-up is through
	}

	/** on the display: presses the default button of each dialog that shows one (not Cancel) */
	public static void pressDefaults() {
		for (Shell s : GUI.display.getShells())
			if (s != GUI.shell && !s.isDisposed() && s.isVisible() && s.getDefaultButton() != null && !s.getDefaultButton().isDisposed()
					&& (!enabledOnly || s.getDefaultButton().isEnabled()) && !s.getDefaultButton().getText().contains("Cancel"))
				s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Waits for the dialog with the title, types each value into the field after the label that
	 * starts with the key before it (key, value, ...), presses its default button and returns its words.
	 */
	public static String answer(String title, String... input) throws Exception {
		final String[] seen = { null };
		for (int i = 0; i < 240 && seen[0] == null; i++) {
			Thread.sleep(500);
			GUI.display.syncExec(() -> {
				for (Shell s : GUI.display.getShells())
					if (s != GUI.shell && s.isVisible() && title.equals(s.getText())) {
						seen[0] = words(s, input);
						Button b = s.getDefaultButton();
						if (b != null)
							GUI.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
					}
			});
		}
		return seen[0];
	}

	private static String words(Control c, String[] input) {
		String w = c instanceof Shell ? ((Shell) c).getText() : c instanceof Label ? ((Label) c).getText() : "";
		Control[] in = c instanceof Composite ? ((Composite) c).getChildren() : new Control[0];
		for (int i = 0; i < in.length; i++) {
			w += "\n" + words(in[i], input);
			for (int k = 0; k + 1 < input.length && in[i] instanceof Label && i + 1 < in.length; k += 2)
				if (((Label) in[i]).getText().startsWith(input[k]) && in[i + 1] instanceof Text)
					((Text) in[i + 1]).setText(input[k + 1]);
		}
		return w;
	}

	/** opens the folder as the local library and waits until it holds count tracks */
	public static Source openLocal(File dir, int count) throws Exception {
		GUI.display.asyncExec(() -> SourceFactory.createLocalDirectorySource(0, dir));
		for (int i = 0; i < 120 && !(Source.getLocal() != null && Source.getLocal().isOpen()
				&& Source.getLocal().getCount() == count); i++)
			Thread.sleep(500);
		assertTrue("local library: " + (Source.getLocal() == null ? null : Source.getLocal().getCount()),
				Source.getLocal() != null && Source.getLocal().getCount() == count);
		return Source.getLocal();
	}

	/** the first control of the kind (a button: with the text, unless null) in c or under it */
	public static Control find(Control c, Class<?> k, String text) {
		if (k.isInstance(c) && (text == null || text.equals(((Button) c).getText())))
			return c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				if (find(child, k, text) != null)
					return find(child, k, text);
		return null;
	}

	public static <T> T onGui(Callable<T> step) {
		final Object[] out = { null };
		GUI.display.syncExec(() -> {
			try {
				out[0] = step.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	public static boolean waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 4; i++) {
			if (done.getAsBoolean())
				return true;
			Thread.sleep(250);
		}
		return done.getAsBoolean();
	}
}
