package ss.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ss.util.log.Log;

public class ComputerID
{
	static Log logger = Log.getLog("EventManager");
	static final String kser = "Serial Number: ";
	static final String kser2 = "Serial Number";
	static final String hw2 = "Hardware UUID: ";
	static final String kmach = "Machine Name: ";
	static final String kcpu = "CPU Type: ";

	private static final String trim(String s)
	{
		int ch = s.indexOf("\n");
		if (ch != -1)
		{
			int st = s.indexOf(":");
			if (st == -1)
			{
				st = 0;
			}
			s = s.substring(st, ch);
		}
		return s.trim();
	}

	private static final String runWindowsVol() throws IOException
	{
		// reads the volume serial number of the boot drive from the "vol" output
		String drive = "C";

		Process p = Runtime.getRuntime().exec(new String[] { "cmd", "/" + drive, "vol" });
		InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

		StringBuffer buffer = new StringBuffer();
		for (;;)
		{
			int c = stdoutStream.read();
			if (c == -1)
			{
				break;
			}
			buffer.append((char) c);
		}
		String outputText = buffer.toString();

		stdoutStream.close();
		String out = "";

		String find = "Serial Number is";
		int ch = outputText.indexOf(find);
		if (ch != -1)
		{
			out = trim(outputText.substring(ch + find.length(), outputText.length()));
			out = out.replaceAll("-", "");
		}
		return out;
	}

	private static final int getWinHash()
	{
		try
		{
			String s = runWindowsVol();
			if (s.length() <= 0)
			{
				return 0;
			}
			else
			{
				return s.hashCode();
			}
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static void macid2()
	{
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", "ioreg -l | awk '/IOPlatformSerialNumber/ { print $4;}'");
		pb.redirectErrorStream(true);

		Process p;
		try
		{
			p = pb.start();

			BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String s;
			while ((s = stdout.readLine()) != null)
			{
				System.out.println(s);
			}

			System.out.println("Exit value: " + p.waitFor());

			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static final String debugprofiler() throws Exception {
		File f = new File("/usr/sbin/system_profiler");
		if(!f.exists()) throw new Exception("File not found:" + f.toString());
		
		Process p = Runtime.getRuntime().exec(new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType"});
		InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
		
		StringBuffer buffer = new StringBuffer();
		for (;;)
		{
			int c = stdoutStream.read();
			if (c == -1)
			{
				break;
			}
			buffer.append((char) c);
		}
		String outputText = buffer.toString();
		
		stdoutStream.close();

		return outputText;
	}

	private static final String run(String[] cmd)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			File f = new File(cmd[0]);
			if (f.exists())
			{
				Process p = Runtime.getRuntime().exec(cmd);
				InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
				for (;;)
				{
					int c = stdoutStream.read();
					if (c == -1)
					{
						break;
					}
					buffer.append((char) c);
				}
				stdoutStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return buffer.toString();
	}

	private static final String systemProfiler()
	{
		try
		{
			String p = run(new String[] { "/usr/bin/system_profiler", "SPHardwareDataType" });
			if (p.length() == 0)
			{
				p = run(new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType" });
			}
			if (p.length() == 0)
			{
				p = run(new String[] { "/usr/bin/system_profiler" });
			}
			if (p.length() == 0)
			{
				p = run(new String[] { "/usr/sbin/system_profiler" });
			}

			return p;
		}
		catch (Throwable e)
		{
			logger.report(e);
			return null;
		}
	}

	private static final String find(String s, String f)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			int ch = s.indexOf(f);
			if (ch == -1)
			{
				return null;
			}
			String test = trim(s.substring(ch + f.length(), s.length()));
			return test;
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private static final int runMacSerial()
	{
		String outputText = systemProfiler();

		String ser = find(outputText, kser);
		String nam = find(outputText, kmach);
		String typ = find(outputText, kcpu);

		if (ser != null)
		{
			return ser.hashCode();
		}

		String t = find(outputText, kser2);
		if (t != null)
		{
			return t.hashCode();
		}

		if (nam != null)
		{
			return nam.hashCode();
		}

		if (typ != null)
		{
			return typ.hashCode();
		}

		t = find(outputText, hw2);
		if (t != null)
		{
			return t.hashCode();
		}

		//can't find it! return a bogus value
		if (outputText.length() > 100)
		{
			outputText = outputText.substring(0, 100) + "...";
		}
		System.err.println("AcmeApp: system_profiler returned: " + outputText);
		return -796152561;
	}

	private static final int testMacSerial(int hash)
	{
		String outputText = systemProfiler();

		String ser = find(outputText, kser);
		String nam = find(outputText, kmach);
		String typ = find(outputText, kcpu);

		if (ser != null && hash == ser.hashCode())
		{
			return 1;
		}

		if (nam != null && hash == nam.hashCode())
		{
			return 2;
		}

		if (typ != null && hash == typ.hashCode())
		{
			return 3;
		}

		return 0;
	}

	public static String getHashString()
	{
		String os = null;

		os = System.getProperty("os.name");
		if (os == null)
		{
			os = System.getProperty("os");
		}
		if (os == null)
		{
			os = "win";
		}
		os = os.toLowerCase();
		boolean mac = (os.indexOf("mac") != -1);
		String out = (mac ? "SM" : "SW");
		out += Integer.toHexString(getHash(mac));
		return out.toUpperCase();
	}

	public static int getHash(boolean mac)
	{
		return (mac ? runMacSerial() : getWinHash());
	}

	public static int testHash(boolean mac, int v)
	{
		if (mac)
		{
			return testMacSerial(v);
		}
		else if (v == getWinHash())
		{
			return 1;
		}
		return 0;
	}

}
