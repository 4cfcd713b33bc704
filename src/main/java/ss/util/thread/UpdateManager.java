package ss.util.thread;

import java.net.URL;

import org.json.JSONObject;

import ss.gui.controls.MessageBoxFactory;
import ss.supersync.Globals;
import ss.supersync.Version;
import ss.util.log.DebugLog;
import ss.util.shop.BrowserShop;
import ss.util.shop.FileShop;
import ss.util.shop.StringShop;

/**
 * Asks the update server in the background whether a newer SuperSync is out. The
 * server is the setting updateURL (Globals); it answers JSON with build (the newest
 * build number) and url (its download page), like the headless VersionChecker's server.
 * Without the setting nothing is asked.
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
			if (verbose)
				MessageBoxFactory.showInfo(null, kTitle, "No update server is set (setting updateURL).");
			return;
		}
		try {
			JSONObject reply = new JSONObject(FileShop.getContent(new URL(server + "?vers=" + Version.MAJOR_VERSION
					+ "&build=" + Version.INT_VERSION + "&kind=" + Version.BUILD_KIND)));
			int latest = reply.getInt("build");
			if (latest > Version.INT_VERSION) {
				String url = reply.optString("url", null);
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
