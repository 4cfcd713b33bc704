package ss.supersync;

import org.junit.Test;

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
		GuiStart.start(null);
	}
}
