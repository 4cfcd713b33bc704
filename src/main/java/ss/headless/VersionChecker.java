package ss.headless;

import java.io.File;
import java.net.URL;
import java.util.jar.JarFile;

import org.json.JSONObject;

import ss.supersync.CommandLine;
import ss.supersync.SuperSync;
import ss.supersync.Version;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

/**
 * Asks the version server whether a newer SuperSync server is out, and
 * replaces the program's jar with it on request. The version server is
 * named by VERSION_URL in supersync.config (none: no checks); it answers
 * JSON: build (yyyymmdd), title, body and url (of the new jar).
 */
public class VersionChecker {
	public enum State {
		Unknown, Yes, No, InProgress
	}

	public static VersionChecker instance = new VersionChecker();

	static final int kBuild = Version.LINUX_INT_VERSION;
	static final long kCheckInterval = 24L * 60 * 60 * 1000;

	State state = State.Unknown;
	String title = "";
	String body = "";
	String updateURL = "";
	String error = "";
	long lastCheck = 0;

	String getServerURL() {
		if (Headless.config == null)
			return "";
		return Headless.config.getString("VERSION_URL", "");
	}

	public State getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public boolean isUpgrading() {
		return state == State.InProgress;
	}

	/** checks once a day when a version server is set */
	public void idle() {
		if (getServerURL().length() == 0 || state == State.InProgress)
			return;
		if (System.currentTimeMillis() - lastCheck < kCheckInterval)
			return;
		lastCheck = System.currentTimeMillis();
		new Thread("version check") {
			public void run() {
				checkVersion();
			}
		}.start();
	}

	/** asks the version server and returns the state as JSON */
	public synchronized JSONObject checkVersion() {
		if (state != State.InProgress) {
			lastCheck = System.currentTimeMillis();
			String url = getServerURL();
			if (url.length() == 0) {
				error = "No version server set (VERSION_URL in supersync.config)";
			} else {
				try {
					String content = FileShop.getContent(new URL(url + "?vers=" + Version.LINUX_VERSION + "&build=" + kBuild + "&kind=headless"));
					JSONObject answer = new JSONObject(content);
					int build = answer.optInt("build", 0);
					title = answer.optString("title", "");
					body = answer.optString("body", "");
					updateURL = answer.optString("url", "");
					state = (build > kBuild) ? State.Yes : State.No;
					error = "";
				} catch (Throwable th) {
					error = "Version check failed: " + th.getMessage();
					DebugLog.println(error);
				}
			}
		}
		JSONObject out = new JSONObject();
		out.put("state", state.name());
		out.put("title", title);
		out.put("body", body);
		out.put("error", error);
		out.put("quickUpdate", canQuickUpdate());
		return out;
	}

	/** true when a newer jar is known and this program runs from a jar */
	public boolean canQuickUpdate() {
		return state == State.Yes && updateURL.length() > 0 && getJar() != null;
	}

	/** starts replacing the program's jar with the new one; the server then quits (its service restarts it) */
	public synchronized String quickUpdate() {
		if (!canQuickUpdate())
			return "No update available";
		state = State.InProgress;
		new Thread("upgrade") {
			public void run() {
				upgrade();
			}
		}.start();
		return "Upgrade in progress";
	}

	void upgrade() {
		File jar = getJar();
		File part = new File(jar.getParentFile(), jar.getName() + ".new");
		try {
			FileShop.getContent(new URL(updateURL), part);
			new JarFile(part).close();
			if (!part.renameTo(jar))
				throw new Exception("Unable to replace " + jar);
			DebugLog.println("Upgraded " + jar + ", quitting");
			CommandLine.instance.quit();
			while (!SuperSync.instance.isDoneQuitting())
				Thread.sleep(500);
			System.exit(0);
		} catch (Throwable th) {
			DebugLog.report(th, "upgrade");
			part.delete();
			error = "Upgrade failed: " + th.getMessage();
			state = State.Yes;
		}
	}

	File getJar() {
		try {
			File f = new File(Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (f.isFile() && f.getName().endsWith(".jar"))
				return f;
		} catch (Throwable th) {
		}
		return null;
	}
}
