package ss.util;

/**
 * Windows native calls. Windows is not a host here: the stand-in gives the path back as it is.
 */
public class WinNativeUtils {

	/** the 8.3 short form of the path (Windows API); the path itself here */
	public static String getEightPointThree(String path) {
		return path;
	}
}
