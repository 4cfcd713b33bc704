package ss.server.credentials;

import java.util.ArrayList;

/**
 * The users that may log in to the SuperSync server, a fixed number of
 * slots (empty slots have no name or password).
 */
public class UserList {
	public static final int kUserCount = 4;
	public static final String kDefaultUser = "admin";
	public static final String kDefaultPassword = "admin";

	public static UserList instance = new UserList();

	/** allow the web pages without a password (read only) */
	public boolean anon_web = false;

	private final ArrayList<UserPassword> users = new ArrayList<UserPassword>();

	UserList() {
		for (int x = 0; x < kUserCount; x++)
			users.add(new UserPassword());
	}

	public static UserList getInstance() {
		return instance;
	}

	public ArrayList<UserPassword> getUsers() {
		return users;
	}

	public UserPassword getFirstAdmin() {
		for (UserPassword p : users) {
			if (p.hasUserPass() && p.getAccess() == AccessKind.admin)
				return p;
		}
		return null;
	}

	/** true when a user still has the default name and password */
	public boolean usingDefaultPassword() {
		for (UserPassword p : users) {
			if (p.hasUserPass() && isDefault(p.getUser(), p.getHash()))
				return true;
		}
		return false;
	}

	/** the user with this name and password, null if none */
	public UserPassword find(String user, String password) {
		for (UserPassword p : users) {
			if (p.matches(user, password))
				return p;
		}
		return null;
	}

	/** the user with this name, null if none */
	public UserPassword find(String user) {
		for (UserPassword p : users) {
			if (p.hasUserPass() && p.getUser().equals(user))
				return p;
		}
		return null;
	}

	/** puts the default user (admin/admin) in the first free slot */
	public static void createDefaultUser(AccessKind kind) {
		UserPassword slot = instance.users.get(0);
		for (UserPassword p : instance.users) {
			if (!p.hasUserPass()) {
				slot = p;
				break;
			}
		}
		slot.setUser(kDefaultUser);
		slot.setPassword(kDefaultPassword);
		slot.setAccess(kind);
	}

	/** true for the default name with the default password, clear or hashed */
	public static boolean isDefault(String user, String password) {
		if (!kDefaultUser.equals(user))
			return false;
		return kDefaultPassword.equals(password) || UserPassword.hash(kDefaultPassword).equals(password);
	}
}
