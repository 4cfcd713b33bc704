package ss.server.credentials;

import java.security.MessageDigest;

import ss.util.NuUtils;

/**
 * One user of the SuperSync server: name, password hash and access kind.
 */
public class UserPassword {
	private String user = "";
	private String hash = "";
	private int passwordLength = 0;
	private AccessKind access = AccessKind.none;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = (user == null) ? "" : user.trim();
	}

	public String getHash() {
		return hash;
	}

	public int getPasswordLength() {
		return passwordLength;
	}

	public AccessKind getAccess() {
		return access;
	}

	public void setAccess(AccessKind access) {
		this.access = (access == null) ? AccessKind.none : access;
	}

	/**
	 * Sets a new password. The pages show the stored hash in the password
	 * field, so a value equal to it leaves the password as it is.
	 */
	public void setPassword(String password) {
		if (password == null || password.length() == 0) {
			hash = "";
			passwordLength = 0;
		} else if (!password.equals(hash)) {
			hash = hash(password);
			passwordLength = password.length();
		}
	}

	void set(String user, String hash, int passwordLength, AccessKind access) {
		setUser(user);
		this.hash = (hash == null) ? "" : hash;
		this.passwordLength = passwordLength;
		setAccess(access);
	}

	public boolean hasUserPass() {
		return user.length() > 0 && hash.length() > 0;
	}

	/** true for this user's name and password (clear text, as Basic authentication sends it) */
	public boolean matches(String name, String password) {
		return hasUserPass() && user.equals(name) && hash.equals(hash(password));
	}

	static String hash(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			String out = "";
			for (byte b : md.digest(password.getBytes("UTF-8")))
				out += NuUtils.toHex(b);
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
