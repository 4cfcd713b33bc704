package ss.util.shop;

import org.eclipse.swt.program.Program;

import ss.supersync.Version;
import ss.util.log.DebugLog;

/**
 * Opens links in the system's web browser.
 */
public class BrowserShop {

	public static void openLink(String url) {
		if (!Program.launch(url))
			DebugLog.println("Unable to open link: " + url);
	}

	public static String getUserAgent() {
		return "SuperSync/" + Version.MAJOR_VERSION + " (" + System.getProperty("os.name") + ")";
	}
}
