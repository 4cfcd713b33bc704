package ss.server.credentials;

/**
 * What a user of the SuperSync server may do.
 */
public enum AccessKind {
	none("No Access"), read("Read Only"), readWrite("Read/Write"), admin("Admin");

	private final String displayName;

	AccessKind(String displayName) {
		this.displayName = displayName;
	}

	public String displayName() {
		return displayName;
	}

	/** true when the user may upload and change the library */
	public boolean hasWrite() {
		return this == readWrite || this == admin;
	}

	public static String[] displayNames() {
		AccessKind[] kinds = values();
		String[] names = new String[kinds.length];
		for (int x = 0; x < kinds.length; x++)
			names[x] = kinds[x].displayName;
		return names;
	}

	/** the kind shown under this name, none when no kind is */
	public static AccessKind fromDisplayName(String name) {
		for (AccessKind k : values()) {
			if (k.displayName.equals(name))
				return k;
		}
		return none;
	}
}
