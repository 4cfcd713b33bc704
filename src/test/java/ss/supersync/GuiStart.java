package ss.supersync;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.license.LicenseManager;

/**
 * Starts the desktop program as SyncLoaderTest does (licence answering demo, settings under home), answers
 * its dialogs with their default button as a user would, and runs a test's steps on its display.
 */
public class GuiStart {

	public static void start(File home) throws Exception {
		System.setProperty("user.home", home.getPath());
		for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
			new File(System.getenv("APPDATA"), "SuperSync/" + f).delete();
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
				if (d != null && !d.isDisposed())
					d.asyncExec(() -> { // a button may open the next dialog and wait for it
						for (Shell s : d.getShells())
							if (s != GUI.shell && !s.isDisposed() && s.isVisible() && s.getDefaultButton() != null
									&& s.getDefaultButton().isEnabled() && !s.getDefaultButton().getText().contains("Cancel"))
								s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					});
			}
		}, "user");
		user.setDaemon(true);
		user.start();
		if (!waitFor(() -> SuperSyncApp.instance != null && GUI.shell != null && onGui(() -> GUI.shell.isVisible()), 120))
			throw new AssertionError("main window did not open");
		Thread.sleep(5000); // once the start-up is through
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
