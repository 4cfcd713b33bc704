package ss.supersync;

import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import ss.gui.controls.GUI;
import ss.license.LicenseManager;
import ss.license.LicenseState;

/**
 * Starts the desktop program as a user does (SyncLoader.main), behind the licence check with a
 * licence that answers demo, and waits for its main window; the dialogs on the way are answered
 * with their default button.
 */
public class SyncLoaderTest {

	public static class DemoLicense extends LicenseManager {
		public boolean isValid() {
			return true;
		}

		public LicenseState getState() {
			return LicenseState.none;
		}

		public String getFeature(String name) {
			return null;
		}

		public boolean isBeta() {
			return false;
		}

		public String inspect(String sep) {
			return "demo";
		}
	}

	@Test
	public void mainWindowOpens() throws Exception {
		LicenseManager.im = DemoLicense.class;
		Thread gui = new Thread(() -> SyncLoader.main(new String[0]), "SyncLoader");
		gui.setDaemon(true);
		gui.start();
		final boolean[] open = { false };
		for (int i = 0; i < 240 && !open[0]; i++) {
			Thread.sleep(500);
			final Display d = GUI.display;
			if (d == null || d.isDisposed())
				continue;
			d.syncExec(() -> {
				for (Shell s : d.getShells()) {
					if (s == GUI.shell)
						open[0] = s.isVisible();
					else if (s.isVisible() && s.getDefaultButton() != null)
						s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			});
		}
		assertTrue("main window did not open", open[0]);
	}
}
