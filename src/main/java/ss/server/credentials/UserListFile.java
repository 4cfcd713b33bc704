package ss.server.credentials;

import java.io.File;
import java.io.IOException;

import ss.supersync.Directories;
import ss.util.SimplePrefs;
import ss.util.log.DebugLog;

/**
 * Loads and saves the UserList in etc/users.config.
 */
public class UserListFile {
	static final String kFileName = "users.config";

	static File getFile() {
		return new File(Directories.instance.getEtcDir(), kFileName);
	}

	public static void load() {
		File f = getFile();
		if (!f.exists())
			return;
		SimplePrefs prefs = new SimplePrefs(f);
		try {
			prefs.load();
		} catch (IOException e) {
			DebugLog.report(e, "Error loading users: " + f);
			return;
		}
		UserList list = UserList.instance;
		list.anon_web = prefs.getBool("ANON_WEB", false);
		int x = 0;
		for (UserPassword p : list.getUsers()) {
			AccessKind kind = AccessKind.none;
			try {
				kind = AccessKind.valueOf(prefs.getString("KIND_" + x, AccessKind.none.name()));
			} catch (IllegalArgumentException e) {
				DebugLog.report(e, "Bad access kind for user " + x);
			}
			p.set(prefs.getString("USER_" + x, ""), prefs.getString("HASH_" + x, ""), prefs.getInt("LENGTH_" + x, 0), kind);
			x++;
		}
	}

	public static void save() throws IOException {
		SimplePrefs prefs = new SimplePrefs(getFile());
		prefs.setHeaderComment("SuperSync server users");
		UserList list = UserList.instance;
		prefs.set("ANON_WEB", list.anon_web);
		int x = 0;
		for (UserPassword p : list.getUsers()) {
			prefs.set("USER_" + x, p.getUser());
			prefs.set("HASH_" + x, p.getHash());
			prefs.set("LENGTH_" + x, p.getPasswordLength());
			prefs.set("KIND_" + x, p.getAccess().name());
			x++;
		}
		prefs.save();
	}
}
