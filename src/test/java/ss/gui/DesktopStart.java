package ss.gui;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.GUI;
import ss.license.LicenseManager;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.supersync.SyncLoader;
import ss.supersync.SyncLoaderTest;

/**
 * For the tests of the desktop program: starts it as a user does (SyncLoader.main, behind a licence that
 * answers demo), answers its dialogs with their default button while {@link #answer} is set, and opens a
 * music folder as the local library.
 */
public class DesktopStart {
	public static volatile boolean answer = true;

	public static void start() throws Exception {
		LicenseManager.im = SyncLoaderTest.DemoLicense.class;
		Thread gui = new Thread(() -> SyncLoader.main(new String[0]), "SyncLoader");
		gui.setDaemon(true);
		gui.start();
		Thread answering = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				final Display d = GUI.display;
				if (answer && d != null && !d.isDisposed())
					d.asyncExec(() -> { // a button may open the next dialog and wait for it
						for (Shell s : d.getShells())
							if (answer && s != GUI.shell && !s.isDisposed() && s.isVisible() && s.getDefaultButton() != null
									&& !s.getDefaultButton().isDisposed() && !s.getDefaultButton().getText().contains("Cancel"))
								s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					});
			}
		}, "answering");
		answering.setDaemon(true);
		answering.start();
		long open = 0;
		for (int i = 0; i < 240 && (open == 0 || System.currentTimeMillis() - open < 8000); i++) {
			Thread.sleep(500);
			if (open == 0 && SuperSyncApp.instance != null && GUI.display != null && ui(() -> GUI.shell.isVisible()))
				open = System.currentTimeMillis();
		}
		assertTrue("main window did not open", open != 0);
	}

	public static <T> T ui(Callable<T> c) {
		Object[] r = { null };
		GUI.display.syncExec(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) r[0];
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
}
