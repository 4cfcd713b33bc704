package ss.util.thread;

import java.net.URL;
import java.util.Map;

import ss.gui.controls.MessageBoxFactory;
import ss.supersync.Globals;
import ss.supersync.Version;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.shop.BrowserShop;
import ss.util.shop.FileShop;
import ss.util.shop.StringShop;

/**
 * Asks the update server in the background whether a newer SuperSync is out. The
 * server is the setting updateURL (Globals); its reply holds the lines
 * version=BUILD_NUMBER and url=DOWNLOAD_PAGE. Without the setting nothing is asked.
 */
public class UpdateManager extends Thread {
	static final String kTitle = "Check for Updates";
	private final boolean verbose;
	private boolean displayNoNewVersionInfo = false;

	public UpdateManager(boolean verbose) {
		super("Update check");
		this.verbose = verbose;
		setDaemon(true);
	}

	/** whether to tell the user when there is no newer version */
	public void setDisplayNoNewVersionInfo(boolean display) {
		displayNoNewVersionInfo = display;
	}

	@Override
	public void run() {
		String server = Globals.getInstance().updateURL;
		if (!StringShop.isset(server)) {
			DebugLog.println("Update check: no update server is set");
			if (verbose)
				MessageBoxFactory.showInfo(null, kTitle, "No update server is set (setting updateURL).");
			return;
		}
		try {
			Map<String, String> reply = NuUtils.textToMap(FileShop.getContent(new URL(server)));
			int latest = Integer.parseInt(reply.get("version").trim());
			DebugLog.println("Update check: latest=" + latest + " this=" + Version.INT_VERSION);
			if (latest > Version.INT_VERSION) {
				String url = reply.get("url");
				if (MessageBoxFactory.askYesNo(null, "A new version of SuperSync is available",
						"A newer version of SuperSync is available.\n\nWould you like to open the download page now?", true)
						&& url != null)
					BrowserShop.openLink(url);
			} else if (displayNoNewVersionInfo) {
				MessageBoxFactory.showInfo(null, kTitle, "You have the latest version of SuperSync (" + Version.MAJOR_VERSION + ").");
			}
		} catch (Throwable t) {
			DebugLog.report(t, "update check");
			if (verbose)
				MessageBoxFactory.showError(null, kTitle, "Unable to check for updates: " + t);
		}
	}
}
