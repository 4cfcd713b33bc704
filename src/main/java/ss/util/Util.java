package ss.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Util {

	//--------------------------------------------------------------------------
	public static String timeString(long millis, boolean includeHours) {
		long conv = 1000;
		long seconds = millis / conv;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		String out = "";

		seconds = seconds % 60;
		minutes = minutes % 60;

		if (hours > 0) {
			out += hours;
			out += ":";
		} else if (includeHours) {
			out += "00:";
		}

		if (minutes < 10) out += "0";
		out += minutes;
		out += ":";
		if (seconds < 10) out += "0";
		out += seconds;

		return out;
	}
	//--------------------------------------------------------------------------
	public static String timeStringLong(long millis) {
		long conv = 1000;
		long seconds = millis / conv;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		String out = "";

		seconds = seconds % 60;
		minutes = minutes % 60;
		hours = hours % 24;

		if (days > 0) {
			out += days + " day";
			if (days > 1) out += "s";
			out += ", ";
		}

		if (out.length() > 0 || hours > 0) {
			out += hours + " hour";
			if (hours > 1) out += "s";
			out += ", ";
		}

		if (out.length() > 0 || minutes > 0) {
			out += minutes;
			out += " minute";
			if (minutes > 1) out += "s";
			out += " and ";
		}

		out += seconds;
		out += " second";
		if (seconds > 1) out += "s";

		return out;
	}
	//--------------------------------------------------------------------------
	// if sourceFile does not exist, an exception will be thrown
	public static void copyFile(File sourceFile, File destFile) throws IOException {

		if(!destFile.exists()) destFile.createNewFile();

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	}
	//--------------------------------------------------------------------------
	public static String percentString(double d, int precision) {
		if (d > 1) d = 1.0;
		if (d < 0) d = 0;
		if (d == 1) return "100";
		String out = "";

		// scale factor for the requested number of decimal places
		int mult = 1;
		while (precision-->0) mult*=10;
		d *= 100;
		d *= mult;
		double r = Math.round(d);
		r = r/mult;
		if (r < 10) return " " + r;
		return "" + r;
	}

	//--------------------------------------------------------------------------
	public static String getMemoryInfo(String lineEnd) {
		String out = "";
		try {
			Runtime r = Runtime.getRuntime();
			long free = r.freeMemory();
			long total = r.totalMemory();
			long inuse = r.totalMemory() - r.freeMemory();
			long max = r.maxMemory();

			out += "Memory: free " + byteCountToString(free);
			out += " total=" + byteCountToString(total);
			out += " used =" + byteCountToString(inuse);
			double percentUsed = (double)inuse / (double)total;
			percentUsed = percentUsed * 100;
			out += " (" + Math.round(percentUsed) + "%)";
			out += " max=" + byteCountToString(max);
			out += lineEnd;
		} catch (Exception e) {
			out += "unable to get memory information " + e.toString();
		}
		return out;
	}
	//--------------------------------------------------------------------------
	public static String dottedIP(InetAddress inetaddr) {
		String ip = "";
		try {
			byte[] addr = inetaddr.getAddress();
			for (int x = 0; x < 4; x++) {
				int i = addr[x];
				if (i < 0) i = 0x100 + i;
				if (x > 0) ip += ".";
				ip += i;
			}

			return ip;
		} catch (Exception e) {}
		ip = "0.0.0.0";

		return ip;
	}

	//--------------------------------------------------------------------------
	public static String toHex(byte b) {
			int n1 = (b >> 0) & 0x0f;
			int n2 = (b >> 4) & 0x0f;
			char c1;
			char c2;
			if (n1 <= 9) {
			c1 = (char)('0' + n1);
			} else {
			c1 = (char)('A' + n1 - 10);
			}

			if (n2 <= 9) {
			c2 = (char)('0' + n2);
			} else {
			c2 = (char)('A' + n2 - 10);
			}

			if (n1 < 0 || n1 > 0xF) return "!";
			if (n2 < 0 || n2 > 0xF) return "!";

			String s = "";
			s += c2;
			s += c1;
			return s;
	}
	//--------------------------------------------------------------------------
	public static String nibbleToHex(int value) {
			int n2 = (value>> 0) & 0x0f;
			char c2;

			if (n2 <= 9) {
			c2 = (char)('0' + n2);
			} else {
			c2 = (char)('A' + n2 - 10);
			}

			String s = "";
			s += c2;
			return s;
	}

	//--------------------------------------------------------------------------
	public static String intToHex(int value) {
		String s1 = toHex((byte)(value >> 8));
		String s2 = toHex((byte)(value & 0xff));
		return s1 + s2;
	}
	//--------------------------------------------------------------------------
	public static int fromHex(String hex) throws NumberFormatException {
		String hexChars = "0123456789ABCDEF";
		String hexChars2 = "0123456789abcdef";

		int value = 0;
		int len = hex.length();

		for (int x = 0; x < len; x++) {
			int v = hexChars.indexOf(hex.charAt(len - (x+1)));
			if (v == -1) {
				v = hexChars2.indexOf(hex.charAt(len - (x+1)));
				if (v == -1) {
					throw new NumberFormatException("invalid " + hex);
				}
			}

			value += (v<<(4*(x)));
		}
		return value;
	}

	//--------------------------------------------------------------------------
	public static String debugHex(byte[] b) {
		String s = "";
		for (int x = 0; x < b.length; x++) {
			s += toHex(b[x]);
			if (x > 0 && x%8 == 0) s += ",";
		}
		return s;
	}

	//--------------------------------------------------------------------------
	public static String toBinary(byte b) {
		String s = "";

		for (int x = 0; x < 8; x++) {
			int t = 1<<(7-x);
			if ((b & t) != 0) {
				s += "1";
			} else {
				s += "0";
			}
		}
		return s;
	}
	//--------------------------------------------------------------------------
	public static String shortDateTime(Date d) {
		return d.toString().substring(4,20);
	}
	//--------------------------------------------------------------------------
	public static String shortDate(Date d) {
		return d.toString().substring(4,10);
	}
	//--------------------------------------------------------------------------
	public static String time(Date d) {
		return d.toString().substring(11,20).trim();
	}
	//--------------------------------------------------------------------------
	public static void beep() {
		System.out.print("\u0007");
		System.out.flush();
	}
	//--------------------------------------------------------------------------
	public static long now() {
		return System.currentTimeMillis()/1000;
	}
	//--------------------------------------------------------------------------
	public static long ticks() {
		return System.currentTimeMillis();
	}
	//--------------------------------------------------------------------------
	public static long sleepSeconds(long seconds) {
		if (seconds <= 0) {
			Thread.yield();
			return 0;
		}
		long timeRemain;
		long errors = 0;
		long stop = now() + seconds;
		do {
			timeRemain = stop - now();
			if (timeRemain < 0) break;
			try {
				Thread.sleep(timeRemain > 10 ? 5000 : 100);
			} catch(Exception e) { errors++; }
		} while(true);
		return errors;
	}
	//--------------------------------------------------------------------------
	public static String searchAndReplace(String inStr, String search, String replace) {
		int i = 0;
		while (true) {
			i = inStr.indexOf(search,i);
			if (i == -1) break;
			String temp = inStr.substring(0,i);
			temp += replace;
			temp += inStr.substring(i+search.length());
			inStr = temp;
			i+= replace.length();
		}
		return inStr;
	}
	//--------------------------------------------------------------------------
	public static String searchAndReplace(String inStr, String search, int replace) {
		return searchAndReplace(inStr, search, "" + replace);
	}
	//--------------------------------------------------------------------------
	public static String plural(int count, String base) {
		if (count == 1) return base;
		return base + "s";
	}
	//--------------------------------------------------------------------------
	public static String n_items(int count, String base) {
		return count + " " + plural(count, base);
	}
	//--------------------------------------------------------------------------
	public static String upTime(Date startDate) {

		Date now = new Date();
		long up = now.getTime() - startDate.getTime();
		if (up < 0) up = -up;
		up = up/1000;

		return upTime(up);
	}
	//--------------------------------------------------------------------------
	public static String upTime(long up) {
		long secs = up%60;
		long minutes = (up / 60) % 60;
		long hours = (up / 3600) % 24;
		long days = (up / 86400);

		String out = "";
		if (days > 0) out += " " + days + " days ";

		out += hours + ":";
		if (minutes < 10) out += "0";
		out += minutes + ":";
		if (secs < 10) out +="0";
		out += secs;

		return out;

	}
	//--------------------------------------------------------------------------
	public static String remainTime(Date exp, boolean includeSeconds) {
		Date now = new Date();
		long up = exp.getTime() - now.getTime();
		if (up < 0) up = 0;
		up = up/1000;
		long secs = up%60;
		long minutes = (up / 60) % 60;
		long hours = (up / 3600) % 24;
		long days = (up / 86400);

		String out = "";
		if (days > 0) out += " " + days + " days ";
		if (hours > 0 || days > 0) out += hours + " hours ";
		out += minutes + " minutes ";
		if (includeSeconds) out += secs + " seconds";
		return out;
	}

	//--------------------------------------------------------------------------
	public static String inspectStringHashtable(Hashtable<?, ?> hash, String lineEnd) {
		if (hash == null) return "null" + lineEnd;
		String out = "";
		Enumeration<?> cenum = hash.keys();
		Object key, value;
		while (cenum.hasMoreElements()) {
			key = cenum.nextElement();
			value = hash.get(key);
			out += key.toString() + "=" + value.toString() + lineEnd;
		}
		return out;
	}
	//--------------------------------------------------------------------------
	public static void inspectStringHashtable(Hashtable<?, ?> hash) {
		 if (hash == null) {
			 System.out.println("null");
			 return;
		 }
		 Enumeration<?> cenum = hash.keys();
		 String key;
		 String value;
		 while (cenum.hasMoreElements()) {
			 key = cenum.nextElement().toString();
			 value = (String)hash.get(key);
			System.out.println(key + "=" + value);
		}
	}
	//--------------------------------------------------------------------------
	public static String byteCountToString(long bytes) {
		long k = bytes / 1024;
		long m = bytes / (1024*1024);
		if (m == 0) {
			if (k < 9)
				return bytes + " bytes";
			else
				return k + "K";
		}
		if (m > 1024) return m + "M";
		if (m > 2) {
			double megabytes = bytes / (1.048576e6);
			String out = Double.toString(megabytes);
			if (out.length() > 6) {
				return out.substring(0,6) + "M";
			}
			return out + "M";
		}

		return k + "K";
	}


	//--------------------------------------------------------------------------
	// Parses lines of the form name=value into the hashtable, trimming both parts
	public static void textToHashTable(String inStr, Hashtable<String,String> hash) {
		StringTokenizer stringTokenizer = new StringTokenizer(inStr, "\n\r");
		while(stringTokenizer.hasMoreTokens()) {
			int i;
			String aLine = stringTokenizer.nextToken();
			i = aLine.indexOf("=");
			if (i < 0) continue;
			String name = aLine.substring(0, i).trim();
			String value = aLine.substring(i+1).trim();
			hash.put(name, value);
		}
	}

	private static String os_name = System.getProperty("os.name");
	private static String os_version = System.getProperty("os.version");

	private static String java_version = System.getProperty("java.version");
	private static String java_vm_version = System.getProperty("java.vm.version");

	private Util() {}

	/**
		Same as (obj1 == obj2 || (obj1 != null && obj1.equals(obj2)))
	*/
	public static boolean equal(Object obj1, Object obj2) {
		if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
			return true;
		}

		return false;
	}

	/**
		True if the String is 0 length or if it's null
	*/
	public static boolean isNullOrEmpty(String s) {
		if (s == null || s.length() == 0) return true;
		return false;
	}

	/**
		Returns an empty String if the input String is null
	*/
	public static String makeNullEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
		Returns null if the input String is empty.
	*/
	public static String makeEmptyNull(String s) {
		return (s != null && s.length() == 0) ? null : s;
	}

	/**
		Convert a String to an int, radix 10, as if by calling to_int(s)
	*/

	public static int to_int(String s) { return to_int(s, 0, 10); }


	/**
		Convert a String to an int, radix 10, as if by calling to_int(s, errorVal)
	*/

	public static int to_int(String s, int errorVal) { return to_int(s, errorVal, 10); }


	/**
		Convert a String to an int, with radix.  If the String cannot be converted
		return the specified default value.
	*/

	public static int to_int(String s, int errorVal, int radix) {
		if (s == null || s.length() == 0) return errorVal;

		if (s.charAt(0) == '+') s = s.substring(1);
		try {
			int intValue = Integer.parseInt(s, radix);
			return intValue;
		} catch (NumberFormatException e) {}

		return errorVal;
	}

	/**
		Convert a String to a long, radix 10, as if by calling to_long(s)
	*/

	public static long to_long(String s) { return to_long(s, 0, 10); }


	/**
		Convert a String to a long, radix 10, as if by calling to_long(s, errorVal)
	*/

	public static long to_long(String s, long errorVal) { return to_long(s, errorVal, 10); }


	/**
		Convert a String to a long, with radix.  If the String cannot be converted
		return the specified default value.
	*/

	public static long to_long(String s, long errorVal, int radix) {
		if (s == null || s.length() == 0) return errorVal;

		if (s.charAt(0) == '+') s = s.substring(1);

		try {
			long longValue = Long.parseLong(s, radix);
			return longValue;
		} catch (NumberFormatException e) {}

		return errorVal;
	}

	/**
		Convert a String to a double, as if by calling to_double(s)
		@param s Input String
		@return double value of the String, 0 if an error occured.
	*/

	public static double to_double(String s) { return to_double(s, 0); }


	/**
		Convert a String to a double
		@param s Input String
		@param errorVal Value to return if an error occured.
		@return double value of the String.
	*/

	public static double to_double(String s, double errorVal) {
		if (s == null || s.length() == 0) return errorVal;
		if (s.charAt(0) == '+') s = s.substring(1);

		try {
			double dbl = Double.valueOf(s).doubleValue();
			return dbl;
		} catch (NumberFormatException e) {}

		return errorVal;
	}

	/**
		Treatment of a string that may represent a boolean value.
		Will treat "true", "1", "yes", "y" or "on" as true, and "false",
		"0", "no", "n" or "off" as false case insensitive. Returns false
		if the argument does not match any of the values above
		or is null.
	*/

	public static boolean to_boolean(String s) { return to_boolean(s, false); }


	/**
		Treatment of a string that may represent a boolean value.
		Will treat "true", "1", "yes", "y" or "on" as true, and "false",
		"0", "no", "n" or "off" as false case insensitive. Returns the default
		value if the argument does not match
		or is null.
		@param defaultValue
	*/

	public static boolean to_boolean(String s, boolean defaultValue) {
		if (s == null || s.length() == 0) return defaultValue;

		s = s.toUpperCase();

		if (s.equals("TRUE") || s.equals("1") || s.equals("YES") || s.equals("Y") || s.equals("ON")) return true;
		if (s.equals("FALSE") || s.equals("0") || s.equals("NO") || s.equals("N") || s.equals("OFF")) return false;
		return defaultValue;
	}


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static boolean[] resizeBooleanArray(boolean[] array, int newSize) { return (boolean[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static byte[] resizeByteArray(byte[] array, int newSize) { return (byte[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static char[] resizeCharArray(char[] array, int newSize) { return (char[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static short[] resizeShortArray(short[] array, int newSize) { return (short[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static int[] resizeIntArray(int[] array, int newSize) { return (int[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static long[] resizeLongArray(long[] array, int newSize) { return (long[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static float[] resizeFloatArray(float[] array, int newSize) { return (float[]) resizeArray(array, newSize); }


	/**
		Utility method for resizing arrays.  If the array is null, null is returned.
		If the array is the new size, the old array is returned.
		See resizeArray.
	*/
	public static double[] resizeDoubleArray(double[] array, int newSize) { return (double[]) resizeArray(array, newSize); }


	/**
		Increases or decreases the size of an array.  If newSize is greater than
		the original size, items beyond the original size will be set to null
		or the type's equivalent. Behaves similar to java.util.Vector.setSize.
		If the array is null, null is returned.
		If the array is the new size, the old array is returned.
	*/
	public static Object resizeArray(Object array, int newSize) {
		if (array == null) return null;
		if (!array.getClass().isArray()) throw new ArrayStoreException();

		int oldSize = Array.getLength(array);

		if (oldSize == newSize) {
			return array;
		}

		Object newArray = Array.newInstance(array.getClass().getComponentType(), newSize);
		System.arraycopy(array, 0, newArray, 0, Math.min(oldSize, newSize));
		return newArray;
	}


	/**
		Converts n to a hex string using only the low order digits specified.
	*/

	public static String toHexString(int n, int digits) { return StringUtil.right(StringUtil.padLeft(Integer.toHexString(n), '0', digits), digits).toUpperCase(); }


	/**
		Converts n to a hex string using only the low order digits specified.
	*/

	public static String toHexString(long n, int digits) { return StringUtil.right(StringUtil.padLeft(Long.toHexString(n), '0', digits), digits).toUpperCase(); }


	/**
		True if char is ASCII 0 to 9 digit.
	*/
	public static boolean isASCIIDigit(char ch) {
		if ('0' <= ch && ch <= '9') return true;
		return false;
	}


	/**
		True if char is ASCII A to Z, or a to z.
	*/
	public static boolean isASCIILetter(char ch) {
		if (Util.isASCIIUpperCase(ch) || Util.isASCIILowerCase(ch)) return true;
		return false;
	}


	/**
		True if char is ASCII A to Z.
	*/
	public static boolean isASCIIUpperCase(char ch) {
		if ('A' <= ch && ch <= 'Z') return true;
		return false;
	}


	/**
		True if char is ASCII a to z.
	*/
	public static boolean isASCIILowerCase(char ch) {
		if ('a' <= ch && ch <= 'z') return true;
		return false;
	}


	/**
		Compares two version numbers given as dotted Strings of numbers,
		such as 1.5.0_02.
		<br>- '_' and '-' are treated as dots
		<br>- everything from the first other non-digit character on is ignored
		<br>- if either string is null or the strings are equal, return 0
		<br>- otherwise compare the numeric chunks in order
		<br>- if the numeric values are different return -1 if a is less than b, otherwise 1.
		<br>- if all compared chunks are equal return 0 if both are used up, otherwise 1 if a has chunks remaining, -1 if b has
	*/

	public static int compareDottedVersions(String a, String b) {

		int pos, na, nb;
		int i;

		if (a == null || b == null) return 0;
		if (a.equals(b)) return 0;

		//in case somebody used this to name the "dots"
		a = a.replace('_', '.');
		a = a.replace('-', '.');
		b = b.replace('-', '.');
		b = b.replace('_', '.');

		for (i = 0; i < a.length(); i++) {
			if (a.charAt(i) != '.' && !isASCIIDigit(a.charAt(i))) {
				a = a.substring(0, i);
				break;
			}
		}

		for (i = 0; i < b.length(); i++) {
			if (b.charAt(i) != '.' && !isASCIIDigit(b.charAt(i))) {
				b = b.substring(0, i);
				break;
			}
		}

		while (a.length() > 0 && b.length() > 0) {
			pos = a.indexOf('.');
			if (pos < 0) {
				na = Util.to_int(a);
				a = "";
			} else {
				na = Util.to_int(a.substring(0, pos));
				a = a.substring(pos + 1);
			}

			pos = b.indexOf('.');
			if (pos < 0) {
				nb = Util.to_int(b);
				b = "";
			} else {
				nb = Util.to_int(b.substring(0, pos));
				b = b.substring(pos + 1);
			}

			if (na < nb) return -1;
			if (na > nb) return 1;
		}

		if (a.length() == 0 && b.length() == 0) return 0;

		if (a.length() == 0) return -1;

		return 1;
	}


	/**
		Compares the version of Java on the current system to the version String passed in.
		See compareDottedVersions for the rules
	*/

	public static int compareJavaVersion(String version) { return compareDottedVersions(java_version, version); }

	/**
		Compares the version of the Java Virtual Machine on the current system to the version String passed in.
		See compareDottedVersions for the rules
	*/

	public static int compareJavaVMVersion(String version) { return compareDottedVersions(java_vm_version, version); }


	/**
		Returns the line.separator system property. If unavailable, returns an EOL value based on the current
		operating system.
	*/

	public static String eol() {
		String line_separator = System.getProperty("line.separator");
		if (line_separator != null) return line_separator;

		if (Util.isMacClassic()) return "\r";
		if (Util.isWindows()) return "\r\n";
		return "\n";  //unix
	}


	/**
		True if on the Mac operating system (including Mac OS X).
	*/

	public static boolean isMac() {
		if (os_name != null && os_name.indexOf("Mac ") >= 0) return true;
		return false;
	}


	/**
		True if on the Mac OS X operating system.
	*/

	public static boolean isMacOSX() {
		if (os_name != null && os_name.indexOf("Mac OS X") >= 0) return true;
		return false;
	}


	/**
		True if on the Mac operating system (not including Mac OS X).
	*/

	public static boolean isMacClassic() {
		if (isMac() && !isMacOSX()) return true;
		return false;
	}


	/**
		True if on the Windows operating system.
	*/

	public static boolean isWindows() {
		if (os_name != null && os_name.indexOf("Windows ") >= 0) return true;
		return false;
	}


	/**
		True if on the Windows 95, 98, or ME operating system.
	*/

	public static boolean isWindows9x() {
		if (isWindows() && os_name.indexOf('9') > 0) return true;
		return false;
	}

	/**
		True if on the Hewlett Packard UNIX operating system.
	*/

	public static boolean isHPUX() {
		if (os_name != null && os_name.indexOf("HP-UX") >= 0) return true;
		return false;
	}


	/**
		True if on the Linux operating system.
	*/

	public static boolean isLinux() {
		if (os_name != null && os_name.indexOf("Linux") >= 0) return true;
		return false;
	}


	/**
		True if on the Sun UNIX operation system.
	*/

	public static boolean isSolaris() {
		if (os_name != null && (os_name.indexOf("Solaris") >= 0 || os_name.indexOf("SunOS") >= 0)) return true;
		return false;
	}
	
	
	public static boolean isSunOS(){
	    return isSolaris();
	}


	/**
		Calls Thread.sleep and consumes the  InterruptedException, returning true
		if the full sleep time elapsed, or false if the thread was interrupted
		before the sleep time expired.
	*/

	public static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}


	/**
		Returns a File object for the directory where the Java VM should store user preference files.
		This directory may be shared with other applications for the current user.
	*/

	public static File getUsersPreferencesDirectory() {
		String path = System.getProperty("user.home");
		String fs = File.separator;
		
		if (Util.isMacOSX()) {
			path += fs + "Library" + fs + "Preferences";
		} else if (Util.isWindows()) {
			path += fs + "Application Data";
		} else {
			path += fs + "preferences";
		}
		
		File prefsDir = new File(path);
		if (!prefsDir.exists()) {
			prefsDir.mkdir();
		}

		return prefsDir;
	}



	/**
		Returns a String containg the output text of e.printStackTrace().
	*/

	public static String getStackTrace(Throwable e) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		PrintStream out = new PrintStream(bOut);
		e.printStackTrace(out);
		out.close();

		return bOut.toString();
	}

	/**
		This convenience method sends the call to stream.close but
		eats any IOException.
		Does nothing if stream is null.
	*/

	public static void close(InputStream in) {
		if (in == null) return;
		try {
			in.close();
		} catch (IOException e) {}
	}

	/**
		This convenience method sends the call to stream.close but
		eats any IOException.
		Does nothing if stream is null.
	*/

	public static void close(OutputStream out) {
		if (out == null) return;
		try {
			out.close();
		} catch (IOException e) {}
	}

	/**
		This convenience method sends the call to stream.close but
		eats any IOException.
		Does nothing if stream is null.
	*/

	public static void close(Reader in) {
		if (in == null) return;
		try {
			in.close();
		} catch (IOException e) {}
	}

	/**
		This convenience method sends the call to stream.close but
		eats any IOException.
		Does nothing if stream is null.
	*/

	public static void close(Writer out) {
		if (out == null) return;
		try {
			out.close();
		} catch (IOException e) {}
	}

	/**
		This convenience method sends the call to stream.close but
		eats any IOException.
		Does nothing if stream is null.
	*/

	public static void close(RandomAccessFile raf) {
		if (raf == null) return;
		try {
			raf.close();
		} catch (IOException e) {}
	}

}
