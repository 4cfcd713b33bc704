package ss.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ss.platform.Platform;
import ss.util.log.DebugLog;
import ss.util.shop.ProcessShop;

/**
 * The computer's IP addresses and network configuration.
 */
public class NetworkInfo {
	/** the output of the last ipconfig/ifconfig run */
	public static String lastIPConfig = "";

	static final Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

	/** the IPv4 addresses of the interfaces that are up, loopback left out */
	public static String[] getIPAddresses() {
		ArrayList<String> out = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address)
						out.add(a.getHostAddress());
				}
			}
		} catch (IOException e) {
			DebugLog.report(e);
		}
		if (out.isEmpty()) {
			try {
				getNetworkConfig();
			} catch (IOException e) {
				lastIPConfig = e.getMessage();
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/** true for the private, link-local and loopback ranges, which are not reachable from the internet */
	public static boolean isNATAddress(String ip) {
		String[] p = ip.trim().split("\\.");
		if (p.length != 4)
			return false;
		try {
			int a = Integer.parseInt(p[0]);
			int b = Integer.parseInt(p[1]);
			return a == 10 || a == 127 || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168)
					|| (a == 169 && b == 254);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** the first IP address in the text, or null */
	public static String nextIP(String text) {
		Matcher m = ipPattern.matcher(text);
		return m.find() ? m.group() : null;
	}

	public static String ipConfigCmdName() {
		if (Platform.isWindows())
			return "ipconfig";
		if (Platform.isMac())
			return "ifconfig";
		return "ip addr";
	}

	/** runs the platform's network configuration command and returns its output */
	public static String getNetworkConfig() throws IOException {
		String[] cmd;
		if (Platform.isWindows())
			cmd = new String[] { "ipconfig", "/all" };
		else if (Platform.isMac())
			cmd = new String[] { "ifconfig", "-a" };
		else
			cmd = new String[] { "ip", "addr" };
		lastIPConfig = ProcessShop.exec(cmd);
		return lastIPConfig;
	}
}
