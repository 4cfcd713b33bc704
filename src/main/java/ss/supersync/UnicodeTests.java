/*
 * Diagnostics that check whether file names holding accented characters survive a round trip
 * through File and the file system. Names are tested in decomposed form (a letter plus combining
 * U+0301) and in precomposed form. main prints the full Test to stderr. RunTest captures the same
 * output as a string, and UnicodeCheck and SimpleTest run a one-file check in the temp directory.
 * toCharDebug makes non-ASCII characters visible in the reports.
 */
package ss.supersync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import ss.util.log.DebugLog;

public class UnicodeTests 
{
	public static void main(String[] args)
	{
		File dir = new File("/var/tmp");
		try
		{
			// The canonical parent of the relative path "Test" is the current working directory.
			if (!dir.exists())
				dir = new File("Test").getCanonicalFile().getParentFile();

			Test(dir, System.err);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String RunTest()
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bas);
	
		try
		{
			File d = Globals.getTempDir();
			DebugLog.println("Testing unicode: "+d);
			Test(d, ps);
		}
		catch(Throwable th)
		{
			ps.println("\nTest failed with exception: "+th);
			th.printStackTrace(ps);
		}
		
	
		// The captured bytes are decoded with the platform default charset.
		return new String(bas.toByteArray());
	}
	
	public static void Test(File dir, PrintStream out) throws Exception
	{
		out.println("Starting test at : "+dir.getAbsolutePath());
	
		// Decomposed u plus combining acute accent; it checks that getName returns the name
		// unchanged, both as given and after canonicalization.
		String fileName = "Test Tu\u0301 Qu\u00e9.tmp";
		
		File f1 = new File(fileName);
		File f2 = f1.getCanonicalFile();
		
		boolean test1 = fileName.equals(f1.getName());
		boolean test2 = fileName.equals(f2.getName());
		
		out.println("Test 1: "+ (test1 ? "SUCCESS" : "FAIL") + " getName: "+toCharDebug(f1.getName())+" should equal "+toCharDebug(fileName));
		out.println("Test 2: "+ (test2 ? "SUCCESS" : "FAIL") + " getName: "+toCharDebug(f2.getName())+" should equal "+toCharDebug(fileName));
		
		
		// test to create file
		String t1 = "Test Y Tu\u0301 Que\u0301 Has Hecho1.tmp";
		// t1 uses decomposed accents and t2 precomposed ones; a file system that normalizes names
		// can store either form differently from the string given.
		String t2 = "Test Y T\u00fa Qu\u00e9 Has Hecho2.tmp";
		String[] tests = { t1, t2 };
		
		for(String fileName1 : tests)
		{
			File testFile = new File(dir, fileName1);
			
			out.println("List File: "+testFile.getAbsolutePath());		
			if (!fileName1.equals(testFile.getName()))
				out.println("Error getName: "+toCharDebug(testFile.getName())+" NOT expected name: "+toCharDebug(fileName1));
			
			
			// Created only if absent, with its own name as content in the default encoding.
			if (!testFile.exists())
			{
				FileOutputStream fos = new FileOutputStream(testFile);
				fos.write(fileName1.getBytes());
				fos.close();
			}
			
			out.println("Test file: "+toCharDebug(testFile.getName())+" length="+testFile.length()+" bytes");
			
			boolean found = false;
				
			// found is set only when a listed File equals testFile; File.equals compares paths, so
			// a name normalized on disk fails the match.
			for(File f : testFile.getParentFile().listFiles()) 
			{
				String n = f.getName();
				if (n.startsWith("Test"))
				{
					boolean nameEq = n.equals(fileName1);
					out.println("");
					boolean eq = f.equals(testFile);
					if (eq) found = true;
					out.println("Found: "+ toCharDebug(n) + "fileMatch:"+eq+" nameMatch:"+nameEq+toCharDebug(n)+" exists="+f.exists()+" len="+ f.length());
				}
			}
			
			out.println("Test "+ (found ? "Success" : "Failed"));
			
		}

	}

	public static String toCharDebug(String s)
	{
		boolean subs = false;
		String out = "";
		
		
		for(char c : s.toCharArray())
		{
			if (c < 32 || c > 126)
			{
				String hex = Integer.toHexString(c);

				for(int i = hex.length(); i < 4; i++)
					hex = "0"+hex;
				
				out+="\\u"+hex.toUpperCase();
				subs=true;
			}
			else
			{
				out+=c;
			}
		}
		
		// Strings made only of printable ASCII are returned unchanged.
		if (!subs)
			return s;
		
		return s + " [" + out +"]";
	}
	
	
// Quick test
	
	static String uco = null;
	
	/**
	 * Caches only a failure report in uco; success deletes the file and returns "" without
	 * caching, so a later call tests again.
	 */
	public static String UnicodeCheck()
	{
		if (uco != null)
			return uco;
		
		String out = "Unicode Test:";
	
		try
		{
			String fname = "T\u00fa Qu\u00e9.tmp";
			File f = new File(Globals.getTempDir(), fname);
			
			out += "File:"+f.getAbsolutePath();
			if (f.exists())
				f.delete();
			
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(fname.getBytes());
			fos.close();
			assert(f.exists());
			
			File test = f.getCanonicalFile();
			
			assert(test.getName().equals(f.getName()));
			if (test.getName().equals(f.getName()))
			{
				f.delete();
				return "";
			}
			else
			{
				out+= "Failed";
			}
		}
		catch(Throwable th)
		{
			out+=DebugLog.report(th, "Failed");
		}
		uco = out;
		return out;
	}
	
	/**
	 * Like UnicodeCheck, but always returns a report, caches nothing and leaves the test file in
	 * place.
	 */
	public static String SimpleTest()
	{
		String out = "Starting Unicode Test\n";
		
		try
		{
			String fname = "T\u00fa Qu\u00e9.tmp";
			File f = new File(Globals.getTempDir(), fname);
			
			out += "File:"+f.getAbsolutePath();
			if (f.exists())
				f.delete();
			
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(fname.getBytes());
			fos.close();
			assert(f.exists());
			
			File test = f.getCanonicalFile();
			
			assert(test.getName().equals(f.getName()));
			if (test.getName().equals(f.getName()))
			{
				out += "Success:";
			}
			else
			{
				out += "Failed";
			}
		}
		catch(Throwable th)
		{
			out+=DebugLog.report(th, "Failed");
		}
		
		return out;
	}
}
