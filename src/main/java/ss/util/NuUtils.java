package ss.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import ss.util.log.DebugLog;
import ss.util.log.Log;

public class NuUtils {
	static public String dottedIP(InetAddress inetaddr)
		{
		String ip = "";
		try{
		  byte[] addr = inetaddr.getAddress();
		  for (int x=0;x<4;x++)
		  {
			  int i = (int)( addr[x] & 0xFF);
			  if (i<0) i=-i;
			  if (x>0) ip += ".";
			  ip += ""+i;
		  }
		  }
		  catch (Exception e)
		  {
		          ip = "0.0.0.0";
		  }
		return ip;
		}
	static public String toHex(byte b)
		{
			int		n1 = b & 0xF;
			int		n2 = (b>>4) & 0xF;
			char 	c1 = n1 <= 9 ? (char)('0'+n1) : (char)('A'+(n1-10));
			char 	c2 = n2 <= 9 ? (char)('0'+n2) : (char)('A'+(n2-10));
			if (n1 < 0 || n1 > 15 ) return "!";
			if (n2 < 0 || n2 > 15 ) return "!";
			String	s="";
			s += c2; //swapped
			s += c1;
			return s;
		}
		
	static public String nibbleToHex(int i)
		{
		int		n2 = i & 0xF;
		char 	c2 = n2 <= 9 ? (char)('0'+n2) : (char)('A'+(n2-10));
		String	s="";
		s +=  c2;
		return s;
		}
		
	static public String intToHex(int i)
		{
			String	s1 = toHex((byte)(i>>8)); //MSB
			String	s2 = toHex((byte)(i & 0xff)); //LSB
			return s1+s2;
		}
	
	static public int fromHex(String i) throws NumberFormatException
	{
		int v;
		String hex="0123456789ABCDEF";
		String hex2="0123456789abcdef";
		int		value = 0;
		int len=i.length();
		for (int x=0;x<len;x++)
		{
			 v = hex.indexOf(i.charAt(len-(x+1)));
			 if (v==-1)
			 {
				 v = hex2.indexOf(i.charAt(len-(x+1)));
				 if (v==-1) throw new NumberFormatException("invalid "+i);
			 }
			 value +=  v<<(x*4);
		}
		return value;
	}
	
	static public String debugHex(String s)
		{
		try{
		return debugHex(s.getBytes("UTF-8"));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return "";
		}
		}

	static public String debugHexString(String s)
		{
		String out="";
		out+="{";
		try{
			byte[] b = s.getBytes("UTF-8");
			for (int x=0;x<b.length;x++)
			{
				if (x>0) out+=",";
				if (b[x]>128)
				{
					 out+="(byte)";
				}
				 out+="0x"+toHex(b[x]);
			}
			
		}
		catch (Throwable t)
		{
			out+=t.getMessage();
		}
		
		out+="}";
		
		return out;
		}

	static public String toCharDebug(String s)
	{
		String out="";
		char[] cs = s.toCharArray();
		for (char c:cs)
		{
			if (c >=0x20 && c <=0x7E)
			{
				out +=c;
			}
			else
			{
				String hex = Integer.toHexString(c);
				while (hex.length()<4) hex= "0"+hex;
				out+="\\u"+hex.toUpperCase();
			}
		}
		return out;
	}

	public static boolean hasUnicode(String s)
	{
		char[] cs = s.toCharArray();
		for (char c:cs)
		{
			if (c >0x7e)
			{
				return true;
			}
		}
		return false;
	}

	
	static public String debugHex(byte[] b)
		{
		String s="";
		for (int x=0;x<b.length;x++)
		{
			s+=toHex(b[x]);
			if (x>0 && x%8==0) s+=",";
		}
		return s;
		}

	static public String debugAscii(byte[] b)
		{
		String s="";
		for (int x=0;x<b.length;x++)
		{
			if (Character.isLetterOrDigit((char)b[x]))
			{
				s+=(char)b[x];
			}else{
				s+=".";
			}
		}
		return s;
		}

	static public String debugHex(byte[] b,int offset, int len)
		{
		String s="";
		for (int x=0;x<len;x++)
		{
			int index = offset + x;
			if (index >= b.length) break;
			s+=toHex(b[offset + x]);
			if (x>0 && x%8==0) s+=",";
		}
		return s;
		}
	
	static public String toBinary(byte b)
		{
		String s="";
		for (int x=0;x<8;x++)
		{
			int t = 1<<(7-x);
			if ((b & t) != 0) s+="1";
			else
				s+="0";
		}
		return s;
		}
	
	static public String shortDateTime(Date d)
		{
		return d.toString().substring(4,20);
		}
		
	static public String shortDate(Date d)
		{
		return d.toString().substring(4,10);
		}
	
	static public String shortDate(long d)
		{
		if (d!=0) return shortDate(new Date(d));
		else
			return "";
		}
		
	static public String time(Date d)
		{
		return d.toString().substring(11,20).trim();
		}
		
	public static void beep()
	{
	System.out.print("\u00007");
	System.out.flush();
	}
	public static long now()
	{
	return System.currentTimeMillis()/1000L;
	}
	
	public static String xmlEncode(String value, boolean canonical){
	  if (value==null) return null;
		StringBuffer sb = new StringBuffer();
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '\"':
				sb.append("&quot;");
				break;
			case '\t':
			case ' ':
				sb.append(ch);
				break;
			default:
				if ((ch == 0x09)
						|| (ch == 0x0A) // \n
						|| (ch == 0x0D) // \r
						|| ((ch >= 0x20) && (ch <= 0xD7FF))
						|| ((ch >= 0xE000) && (ch <= 0xFFFD))
						|| ((ch >= 0x10000) && (ch <= 0x10FFFF))) {
					if (canonical && (ch==0x0A || ch==0x0D))
					{
						sb.append("&#");
						sb.append(Integer.toString(ch));
						sb.append(';');
					}
					else sb.append(ch);
				} else {
					// do not include char
				}
			}
		}
		return new String(sb);
		}

	static public String searchAndReplace(String inStr,String search,String replace)
	{
		int i=0;
		int slen=search.length();
		if (slen==0) return inStr;
		int rlen=replace.length();
		while (true)
		{
			i= inStr.indexOf(search,i);
			if (i==-1) return inStr;
			String temp= inStr.substring(0,i);
			temp +=replace;
			temp += inStr.substring(i+slen);
			inStr = temp;
			i+=rlen;
		} 
	}
	static public String searchAndReplace(String inStr,String search,int replace)
	{
		return searchAndReplace(inStr,search,""+replace);
	}
	
	public static String plural(int count, String base)
	{
		if (count==1) return base;
		else return base+"s";
	}
	public static String n_items(int count,String base)
	{
		return count+" "+plural(count,base);
	}
	public static void dumpThreads(Log log)
	{
		try{
			Thread[] th= new Thread[Thread.activeCount()];
			Thread.enumerate(th);
			for (int x=0;x<th.length;x++)
			{
				if (th[x] != null) log.println("Thread :"+th[x]);
			}
		}
		catch (Throwable t)
		{
			log.println(t);
		}
	}
	
	public static String upTime(Date startDate)
	{
		Date now = new Date();
		long up = now.getTime()-startDate.getTime();
		if (up < 0)up=-up;
		up = up/1000;  //secs
		return secondsToTimeString(up);
	}
	
	public static String millisecondsToTimeString(long up)
	{
	
		String out="";
		boolean neg = up<0;
		if (neg)
		{
		out = "minus ";
		up=Math.abs(up);    
		}
		if (up < 10000)
		{
		out +=up+" milliseconds";
		}
		else
		{
			out +=secondsToTimeString(up/1000);
		}
		return out;		
	}
	
	
	public static String secondsToTimeString(long up)
	{
		long secs = up % 60;
		long minutes = (up/60) % 60;
		long hours = (up/3600) % 24;
		long days = (up/(3600*24) );
		String out ="";
		if (days>0) out+=" " +days +" days ";
		out+=hours+":";
		if (minutes < 10L) out+="0";
		out+=minutes+":";
		if (secs < 10L) out+="0";
		out+=secs;
		return out;	
	}
 
	public static String remainTime(Date exp, boolean includeSeconds)
	{
		Date now = new Date();
		long up = exp.getTime()-now.getTime();
		if (up < 0)up=0;
		up = up/1000;  //secs
		long secs = up % 60;
		long minutes = (up/60) % 60;
		long hours = (up/3600) % 24;
		long days = (up/(3600*24) );
		String out ="";
		if (days>0) out+=" " +days +" days ";
		if (hours>0 || days >0)out+=hours+" hours ";
		out+=minutes+" minutes ";
		if (includeSeconds)out+=+secs+" seconds";	
		return out;	
	}
	
	public static String inspectHashtable(Hashtable<?, ?> hash,String lf)
	{
		return inspectHashtable(hash, lf,-1);
	}
	
	public static String inspectHashtable(Hashtable<?, ?> hash,String lf,int max)
	{
		if (hash == null) return "null"+lf;
		String out="";
		int count=0;
		Enumeration< ?> cenum = hash.keys();
		while (cenum.hasMoreElements())
		{
		Object k = cenum.nextElement();
		String key = k.toString();
		String value = hash.get(k).toString();
		out+=key+"="+value+lf;
		count++;
		if (max !=-1&&count >=max)break;
		}
		return out;
	}
	
	
	public static void inspectStringHashtable(Hashtable<?, ?> hash)
	{
		if (hash == null) System.out.println("null");
		Enumeration< ?> cenum = hash.keys();
		while (cenum.hasMoreElements())
		{
		String key = cenum.nextElement().toString();
		
		String value = hash.get(key).toString();
		System.out.println(key+"="+value);
		}
	}
	
	public static void inspectMap(Map<?, ?> hash)
	{
		Iterator< ?> cenum = hash.keySet().iterator();
		while (cenum.hasNext())
		{
		Object key = cenum.next();
		
		Object value = hash.get(key);
		System.err.println(key+"="+value);
		}
	}

	public static String mapToString(Map<?, ?> hash, String sep)
	{
		String out ="";
		Iterator< ?> cenum = hash.keySet().iterator();
		while (cenum.hasNext())
		{
		Object key = cenum.next();		
		Object value = hash.get(key);
		out +=(key+"="+value+sep);
		}
		return out;
	}

	public static String checkIntegrity(String className)
	{
	InputStream	is = null;
	 long checksum = 0;
	try{
	int len=0;
	className=className.replace('.','/');
	className+=".class";
	is =  Thread.currentThread ().getContextClassLoader().getResourceAsStream(className);	   
	if (is != null)
	{
	while (true)
		{
		int i = is.read();
		if (i==-1)break;
		checksum+=i;
		len++;
		}
	is.close();
	String s1=Integer.toHexString(len);
	String s2=Long.toHexString(checksum);
	String out=s1+s2;
	return out.toUpperCase();
	}
	System.out.println("Unable to load :"+className);
	}
	catch (Exception e)
	{
	System.err.println(className);
	e.printStackTrace();
	}
	return "";
	}
	
	
	public static String byteCountToString(long l)
	{
		long k = (l/1024);
		long m =(l/(1024*1024));
		if (m==0)
		{
			if (k < 9) return ""+l;
			else return k+"K";			
		}
		else if (m > 1024) return m+"M";
		else
			return k+"K";
	}
	
	private static NumberFormat usFormat;
	public static NumberFormat numberFormat()
	{
		if (NuUtils.usFormat==null)
		{
			NuUtils.usFormat = NumberFormat.getIntegerInstance(Locale.US);
		}
		return NuUtils.usFormat; 
	}
	

	
	public static String byteCountToKb(long l)
	{
		long m =(l/(1024));
		return numberFormat().format(m)+"K";
	}
	public static String byteCountToMB(long l) {
		  String[] op = {" Bytes", "KB", "MB", "GB", "TB"};
		  long[] div = {1L, 1024L, 1048576L, 1073741824L, 1099511627776L};
		  int r = 0;
		  if (l < div[1]) {
		    r = 0;
		  } else if (l < div[2]) {
		    r = 1;
		  } else if (l < div[3]) {
		    r = 2;
		  } else if (l < div[4]) {
		    r = 3;
		  } else {
		    r = 4;
		  }
		  if (r>0)
		  {
			  double d = Math.round(l/(double)div[r]*100) / 100.0;
			  return d + op[r];		  
		  }
		  else
			  return l + op[r];
		}
	
// places the values in hash table as name value pairs.
	public static void textToHashTable(String inStr,Hashtable<String, String> hash)
	{
			StringTokenizer stringTokenizer = new StringTokenizer(inStr, "\n\r");
			while( stringTokenizer.hasMoreTokens() )
	    	{
	        String aLine=stringTokenizer.nextToken();
	        int i = aLine.indexOf("=");
	        if (i >=0)
	        {
	        	String name = aLine.substring(0,i).trim();
	        	String value = aLine.substring(i+1).trim();
	        	hash.put(name,value);
	        }
	        else{
	        	DebugLog.println("textToHashTable unexpected string: "+aLine);
	        }
	    	}
	}
	public static Map<String,String> textToMap(String inStr)
	{
		return textToMap(inStr,null);
	}
	
	public static Map<String,String> textToMap(String inStr,Map<String,String> hash)
	{
  	if (hash==null)
  	{
  		hash=new HashMap<String,String>();
  	}
			StringTokenizer stringTokenizer = new StringTokenizer(inStr, "\n\r");
			while( stringTokenizer.hasMoreTokens() )
	    	{
	        String aLine=stringTokenizer.nextToken();
	        int i = aLine.indexOf("=");
	        if (i >=0)
	        {
	        	String name = aLine.substring(0,i).trim();
	        	String value = aLine.substring(i+1).trim();
	        	hash.put(name,value);
	        }
	        else{
	        	DebugLog.println("textToHashTable unexpected string: "+aLine);
	        }
	    	}
			return hash;
	}

	
	public static boolean hasDiskSpaceInDirectory(File dir,int megs)
	{
		long MB=1000000L;
		if (!dir.isDirectory()) return false;
		File test= new File(dir,"test.tmp");
		try{
			RandomAccessFile raf= new RandomAccessFile(test,"rw");
			
			raf.setLength(megs*MB);
			
			raf.close();
		}
		catch (IOException ioe)
		{
			test.delete();
			return false;
		}
		finally
		{
			test.delete();
		}
		return true;
	}

	
	static SimpleDateFormat compressedTimeStampFormat;
	public static String compressedTimeStamp()
	{
	if (NuUtils.compressedTimeStampFormat==null)
	{
		NuUtils.compressedTimeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	}
	return NuUtils.compressedTimeStampFormat.format(new Date());
	}

	public static void main(String[] s)
	{
		System.err.println(byteCountToMB(1250));
		System.err.println(byteCountToMB(1048576));
		System.err.println(byteCountToMB(10485760));
		System.err.println(byteCountToMB(1099511627776L));
		System.err.println(byteCountToMB(12432048576L));
		System.err.println(byteCountToMB(124320485));
	}
}
