package ss.platform;

/** Check for platform attributes */
public class Platform {

	public static boolean isLinux() { return isLinux; }

	static boolean set = false;
	// Shut off very Mac specific things, if this attrib is set
	static boolean appStore = false;
	// All non macs are assumed Intel now
	static boolean isPPC = false;

	public Platform() {

	}

	/**
	 * isMac is also true on Linux, so isMac() alone does not mean a Mac; winMacLin() tests Linux
	 * before Mac for this reason.
	 */
	public static void initPlatform(String plat) {
		platform = plat;
		isLinux = platform.equalsIgnoreCase("linux");
		isMac = platform.equalsIgnoreCase("carbon") ||
				platform.equalsIgnoreCase("cocoa") || isLinux;
		isCocoa = platform.equalsIgnoreCase("cocoa");
		isCarbon = platform.equalsIgnoreCase("carbon");
		isWin = platform.equalsIgnoreCase("win32")
				|| platform.equalsIgnoreCase("win64");
		set = true;
		isPPC = "ppc".equals(System.getProperty("os.arch"));

		// A name matching none of the checks is treated as Linux; the assert only stops this when
		// assertions are enabled.
		if (!isWindows() && !isMac() && !isLinux()) {
			assert (false);// unknown platform
			isLinux = true;
		}
	}

	public static void setMacStore(boolean b) {
		// Reads isMac at call time, so this only takes effect after initPlatform has run and only
		// on a Mac.
		appStore = b && isMac;
	}
	public static void initPlatform() {
		String s = System.getProperty("os.name").toLowerCase().trim();
		String r = null;
		if (s.contains("mac"))
			r = "carbon";
		if (s.contains("win"))
			r = "win32";
		// Later checks overwrite earlier ones, so a name containing both "mac" and "win" maps to
		// win32, and Linux or FreeBSD wins over both.
		if (s.contains("linux") || s.contains("freebsd")) //also known as linux...
			r = "linux";
		Platform.initPlatform(r);
	}

	static String platform;
	static boolean isMac = false;
	static boolean isCocoa = false;
	static boolean isCarbon = false;
	static boolean isWin = false;
	static boolean isLinux = false;;

	public static final boolean isMac() {
		// These asserts only catch use before initPlatform when assertions are enabled; otherwise
		// the default false is returned.
		assert (set);
		return isMac;
	}
	public static final boolean isPPC() { return isPPC; }
	public static final boolean isCocoa() {
		assert (set);
		return isCocoa;
	}
	public static final boolean isCarbon() {
		assert (set);
		return isCarbon;
	}

	public static final boolean isSWT() { return !isHeadless(); }

	// dont' use this: use winMacLin()
	// winMacLin is sort of extensible in that you can easiy add
	// a case for platform not in list
	public static final boolean isWindows() {
		assert (set);
		return isWin;
	}
	/** Return str "mac" "win" or "lin" */
	public static final String winMacLin() {
		if (isWindows())
			return "win";
		else if (isLinux())
			return "lin";
		else if (isMac())
			return "mac";
		
		// Note that undef could mean
		// platform not init, so assert
		assert (false);
		return "???";		
	}
	/** Solaris is never detected */
	public static final boolean isSolaris() {
		return false;
	}


	static boolean headless = false;

	public static void setHeadless() {
		headless = true;
	}
	public static boolean isHeadless() {
		return headless;
	}
	static boolean alive = true;
	public static boolean isAlive() { return alive; }
	public static boolean isAppStore() { return appStore; }
	public static void assertNot() { }


	/** Return simple string about platform state -- use for logging */
	public static String inspect() {
		String out = winMacLin();

		out+= " m="+isMac();
		out+= " w="+isWindows();
		out+= " l="+isLinux();

		return out;
	}

}
