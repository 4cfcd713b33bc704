package ss.util;

public class MemInfo
{
	public static MemInfo instance;

	public static MemInfo instance()
	{
		if (instance == null)
		{
			instance = new MemInfo();
		}
		return instance;
	}

	long minMem = Long.MAX_VALUE;
	long maxMem = 0;

	public String getMemory()
	{
		Runtime r = Runtime.getRuntime();

		r.freeMemory();
		r.totalMemory();
		long inuse = r.totalMemory() - r.freeMemory();

		long max = r.maxMemory();

		if (inuse > maxMem)
		{
			maxMem = inuse;
		}
		if (inuse < minMem)
		{
			minMem = inuse;
		}

		String out = "Memory:";
		out += " Using " + Util.byteCountToString(inuse) + "";
		out += " of " + Util.byteCountToString(max) + "";
		double percentU = (double) inuse / (double) max;
		percentU *= 100;
		percentU = Math.round(percentU * 10);
		percentU /= 10.0;
		out += " (" + Math.round(percentU) + "%)";
		out += " Min " + Util.byteCountToString(minMem) + "";
		out += " Max " + Util.byteCountToString(maxMem) + "";
		return out;
	}

}
