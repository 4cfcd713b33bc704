package ss.util.shop;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.util.NuUtils;
import ss.util.log.DebugLog;

/**
 *<p>File handling routines 
 */
public class FileShop extends SimpleFileShop
{
	/**
	 * Only static methods, so no instances are made.
	 */
	private FileShop()
	{
		
	}

	public static boolean exists(String path)
	{
		if (!StringShop.isset(path))
		{
			return false;
		}
		return (new File(path)).exists();
	}

	public static boolean exportUserSettings(String filePath) throws IOException
	{
		// Save
		String fileName = getFilePath(new String[] {"*.xml", "*.*"}, "export.xml", SWT.SAVE, null);

		// Copy user file
		if (fileName != null && (! (new File(fileName)).exists() || overwrite()))
		{
			SimpleFileShop.copy(filePath, fileName);
		}
		// True means a path was chosen, whether or not the copy took place after the overwrite
		// question.
		if (fileName != null)
		{
			return true;
		}
		return false;
	}

	/** Export file. @return the path location stored */
	public static File exportFile(String fname, byte[] data) throws IOException
	{
		// Save
		String ext = "*" + fname.substring(fname.lastIndexOf('.') );
		String fileName = getFilePath(new String[] {ext, "*.*"}, fname, SWT.SAVE, null);

		// Copy user file
		if (fileName != null)
		{
			File f = new File(fileName);
			// Declining the overwrite still returns the existing file. null comes only from a
			// cancelled dialog.
			if (f.exists() && overwrite() == false)
			{
				return f;
			}
			if (f.exists())
			{
				// Delete first
				f.delete();
			}
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
			return f;
		}
		return null;
	}

	/** Write a file. */
	public static boolean writeFile(File f, byte [] data, boolean overwrite) throws IOException
	{
		// An existing file is left untouched and false is returned unless overwrite is set.
		if (f.exists() && overwrite == false)
		{
			return false;
		}
		if (f.exists())
		{
			// Delete first
			f.delete();
		}
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(f);
			fos.write(data);
		}
		finally
		{
			if (fos != null)
			{
				fos.close();
			}
		}
		return true;
	}

	/** Write a file. */
	public static boolean writeFile(File f, String string, boolean overwrite) throws IOException
	{
		// get content
		byte[] bytes = string.getBytes();

		// Encodes with the platform default charset.
		return writeFile(f, bytes, overwrite);
	}

	/** Get the content of a stream */
	public static String getContent(InputStream inS)
	{
		BufferedReader in = null;
		String line = null;
		String content = "";
		try
		{
			in = new BufferedReader(new InputStreamReader(inS));
			while ((line = in.readLine()) != null)
			{
				// Every line, including a last one without a terminator, ends in "\n", so CR LF
				// input comes back with "\n" only. Decoding uses the platform default charset.
				content = content + line + "\n";
			}
			in.close();
			return content;
		}
		catch (IOException e)
		{
			DebugLog.report(e, "getContent()");
		}
		finally
		{
			try
			{
				if (inS != null)
				{
					inS.close();
				}
			}
			catch (IOException e )
			{
				DebugLog.report(e, "getContent()");
			}
		}
		// A read error gives "", the same as an empty stream. The caller's stream is always
		// closed.
		return "";
	}

	/** Get the content of a file*/
	public static String getContent(File f)
	{
		try
		{
			DataInputStream input = new DataInputStream(new  FileInputStream(f));
			byte [] bytes = new byte [(int)f.length()];
			input.readFully(bytes);
			input.close();
			// Reads exactly f.length() bytes and decodes with the platform default charset. An
			// error gives "".
			return new String(bytes);
		}
		catch (IOException e)
		{
			DebugLog.report(e, "getContent()");
		}
		return "";
	}

	/** read the file content. Throw an exception if problems reading, etc. */
	public static byte[] readFile(File f) throws IOException
	{
		DataInputStream input = new DataInputStream(new  FileInputStream(f));
		byte [] bytes = new byte [(int)f.length()];
		input.readFully(bytes);
		input.close();
		return bytes;
	}
	
	/** Get the content from a URL */
	public static String getContent(URL url) throws IOException
	{
		// Proxy and User-Agent must be set before getInputStream(), which opens the connection.
		URLConnection urlConnection = url.openConnection();
		ProxyShop.setUp(urlConnection);
		urlConnection.setRequestProperty("User-Agent", BrowserShop.getUserAgent());
		return getContent(urlConnection.getInputStream());
	}


	/* getContent from a URL, and write to file */
	public static File getContent(URL url, File out) throws IOException
	{
		// out is created or truncated before the connection is opened.
		FileOutputStream fos = new FileOutputStream(out);
		URLConnection urlConnection = url.openConnection();
		ProxyShop.setUp(urlConnection);
		urlConnection.setRequestProperty("User-Agent", BrowserShop.getUserAgent());
		copy(urlConnection.getInputStream(), fos);
		fos.close();
		return out;
	}

	public static String getFilePath(int style)
	{
		return getFilePath(null, null, style, null);
	}

	public static String getFilePath(int style, String path)
	{
		return getFilePath(null, null, style, path);
	}

	/** return lengths, etc. */
	public static String debugFileName(File f1)
	{
		if (f1 == null)
		{
			return "null file";
		}
		return NuUtils.toCharDebug(f1.getAbsolutePath());
	}

	/*
	 * Compare path, etc.
	 */
	public static String compareFilePaths(File f1, File f2)
	{
		String out = "";
		try
		{
			if (f1 == null || f2 == null)
			{
				if (f1 == null)
				{
					out += "1st file null;";
				}
				else
				{
					// With one side null, the other path is appended without a separator.
					out += f1.getAbsolutePath();
				}
				if (f2 == null)
				{
					out += "2nd file null;";
				}
				else
				{
					out += f2.getAbsolutePath();
				}
				return out;
			}

			// check for char differences
			String absPath1 = f1.getAbsolutePath();
			String absPath2 = f2.getAbsolutePath();
			// find first different char
			int len = -1;
			char ch1 = '\0';
			char ch2 = '\0';
			int ch = -1;
			len = absPath1.length();
			if (absPath2.length() < len)
			{
				len = absPath2.length();
			}
			for (int x = 0; x < len; x++)
			{
				if (absPath1.charAt(x) != absPath2.charAt(x))
				{
					ch = x;
					ch1 = absPath1.charAt(x);
					ch2 = absPath2.charAt(x);
					break;
				}
			}
			String debugAbs1 = NuUtils.debugHex(absPath1);
			String debugAbs2 = NuUtils.debugHex(absPath2);
			if (ch != -1)
			{
				out += "first error at pos " + ch + " char1=" + (int) ch1 + ", char2=" + (int) ch2 + "\n";
				out += absPath1.substring(ch) + " != ";
				out += absPath2.substring(ch) + "\n";
			}
			File cf1 = null;
			File cf2 = null;
			String canonicalPath1 = absPath1;
			String canonicalPath2 = absPath2;
			try
			{
				canonicalPath1 = f1.getCanonicalPath();
				cf1 = f1.getCanonicalFile();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				// The two placeholders differ, so a failed lookup on both sides never counts as
				// the same canonical path.
				canonicalPath1 = "???";
			}
			try
			{
				canonicalPath2 = f2.getCanonicalPath();
				cf2 = f2.getCanonicalFile();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				canonicalPath2 = "??";
			}
			// Returns "" when both hex dumps and canonical paths agree, discarding any text
			// gathered so far.
			if (debugAbs1.equals(debugAbs2) && canonicalPath1.equals(canonicalPath2))
			{
				// seems to be same
				return "";
			}
			// Output another message
			if (f1.equals(cf1))
			{
				out += " f1 is cannonical;exists=" + f1.exists();
			}
			else
			{
				out += "f1 not cannonical: exists(f1)=" + f1.exists();
				if (cf1 != null)
				{
					out += "exists(cf1)=" + cf1.exists();
				}
				else
				{
					out += " cf1=null";
				}
			}
			out += "\n";
			if (f2.equals(cf2))
			{
				out += " f2 is cannonical;exists=" + f2.exists();
			}
			else
			{
				out += "f2 not cannonical: exists(f2)=" + f2.exists();
				if (cf2 != null)
				{
					out += "exists(cf2)=" + cf2.exists();
				}
				else
				{
					out += " cf2=null";
				}
			}
			out += "\n";
			// Compare files
			boolean f1e = f1.exists();
			boolean f2e = f2.exists();
			boolean c1e = cf1 != null && cf1.exists();
			boolean c2e = cf2 != null && cf2.exists();

			if (f1e && f2e && c1e && c2e)
			{
				out += "Files Exist: " + "yes.";
			}
			else
			{
				out += "Files Exist: " + "f1e=" + f1e + " f2e=" + f2e + " c1e=" + c1e + " c2e=" + c2e;
			}
			out += "\n";

			if (absPath1.equals(absPath2))
			{
				out += "absolute Paths match:" + absPath1 + "\n";
			}
			else
			{
				out += "n1=" + absPath1 + "\nn2=" + absPath2 + "\n";
			}

			if (debugAbs1.equals(debugAbs2))
			{
				out += " debugAbs1 and debugAbs2 match:";
			}
			else
			{
				out += "debugAbs1=" + debugAbs1 + "\n" + "debugAbs2=" + debugAbs2 + "\n";
			}
			if (canonicalPath1.equals(canonicalPath2))
			{
				out += "canonical paths match:" + canonicalPath1 + "\n";
			}
			else
			{
				out += "cPath1=" + canonicalPath1 + "\ncPath2=" + canonicalPath2 + "\n";
			}
			if (canonicalPath1.equals(absPath1))
			{
				out += "canonicalPath1 and absPath1 match:" + absPath1;
			}
			else
			{
				out += "canonicalPath1 and absPath1 mismatch: " + canonicalPath1 + "!=" + absPath1 + "\nc1:" + NuUtils.debugHex(canonicalPath1) + "\nd1:" + NuUtils.debugHex(absPath1) + "\n";
			}
			if (canonicalPath2.equals(absPath2))
			{
				out += "canonicalPath2 and absPath2 match:" + absPath2;
			}
			else
			{
				out += "canonicalPath2 and absPath2 mismatch: " + canonicalPath2 + "!=" + absPath2 + "\nc2:" + NuUtils.debugHex(canonicalPath2) + "\nd2:" + NuUtils.debugHex(absPath2) + "\n";
			}
			out += "\n";

			// check down the path to see at what level it fails
			String splitStr = "\\" + File.separator;
			String[] sp1 = absPath1.split(splitStr);
			String[] sp2 = absPath2.split(splitStr);
			int n = sp1.length;
			if (sp2.length < n)
			{
				n = sp2.length;
			}
			for (int x = 0; x < n; x++)
			{
				out += sp1[x];
				String path = "";
				for (int y = 0; y < x; y++)
				{
					path += sp1[y] + File.separator;
				}
				if (sp1[x].equals(sp2[x]))
				{
					out += " Match ";
				}
				File p = new File(path);
				if (p.exists())
				{
					out += "  " + p.getAbsolutePath();
				}
				out += "\n";
			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
		return out;
	}

	/**
	 * Compare two files.
	 */
	public static String compareFiles(File f1, File f2)
	{
		String out = "";
		if (f1 == null)
		{
			return "f1 null";
		}
		if (f2 == null)
		{
			return "f2 null";
		}
		if (f1.exists() == false)
		{
			return "f1 not found";
		}
		if (f2.exists() == false)
		{
			return "f2 not found";
		}
		// Check sizes
		long s1 = f1.length();
		long s2 = f2.length();
		// Sizes are checked first so remain can count down from s1 alone.
		if (s1 < s2)
		{
			return "f1 length < f2 (" + s1 + "<" + s2;
		}
		if (s1 > s2)
		{
			return "f1 length > f2 (" + s1 + ">" + s2;
		}
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		try
		{
			int kChunk = 10240;
			byte[] buf1 = new byte[kChunk];
			byte[] buf2 = new byte[kChunk];
			long remain = s1;
			long pos = 0;
			long diffCount = 0;
			long firstDifPos = -1;
			fis1 = new FileInputStream(f1);
			fis2 = new FileInputStream(f2);
			while (remain > 0)
			{
				int read1 = fis1.read(buf1);
				if (read1 == -1)
				{
					return "programmer error: -1 on read";
				}
				// Reads f2 only as far as f1 just read, keeping both streams at the same offset. A
				// short read on f2 is reported instead of retried.
				int read2 =fis2.read(buf2, 0, read1);
				if (read1 != read2)
				{
					return "programmer error: read1!=read2";
				}
				CRC32 c1 = new CRC32();
				CRC32 c2 = new CRC32();
				c1.update(buf1, 0, read1);
				c2.update(buf2, 0, read1);
				// A differing CRC adds one to diffCount on top of the per-byte count.
				if (c1.getValue() != c2.getValue())
				{
					// Our CRC values are different.
					diffCount ++;
				}
				for (int x = 0; x < read1; x++)
				{
					if (buf1[x] != buf2[x])
					{
						if (firstDifPos == -1)
						{
							firstDifPos = pos;
						}
						diffCount ++;
					}
					pos ++;
					remain --;
				}
				// Stops after the first chunk containing a difference, so the total covers only up
				// to that chunk.
				if (diffCount > 0)
				{
					return "Difference start:" + firstDifPos + " total diff:" + diffCount;
				}
			}
		}
		catch (Exception e)
		{
			return "error: " + e.getMessage();
		}
		finally
		{
			try
			{
				if (fis1 != null)
				{
					fis1.close();
					fis1= null;
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (fis2 != null)
				{
					fis2.close();
					fis2= null;
				}
			}
			catch (Exception e)
			{
			}

		}
		// An empty string means equal length and identical bytes.
		return out;
	}

	/**
	 * Get a file path from user and return the path
	 */
	public static String getFilePath(String[] formats, int style)
	{
		return getFilePath(formats, null, style, null);
	}

	/**
	 * Get a file path from user and return the path
	 */
	public static String getFilePath(String[] formats, String fileName, int style, String path)
	{
    	FileDialog fileDialog = new FileDialog(ss.gui.controls.GUI.shell, style);
		if (formats != null)
		{
			fileDialog.setFilterExtensions(formats);
		}
		if (path != null)
		{
			fileDialog.setFilterPath(path);
		}
		if (fileName != null)
		{
			fileDialog.setFileName(fileName);
		}

		// Returns null when the user cancels the dialog.
		return fileDialog.open();
	}

	/**
	 * Let the user choose a path/file name to save. Ask the user whether to overwrite
	 * if the file exists already
	 *
	 * @param fileName is a suggested file name
	 * @param format is csv, txt, html, etc.
	 */
	public static String getSavePath(String fileName, String format)
	{
		String selectedFileName = getFilePath(new String[] {"*." + format, "*.*"}, fileName, SWT.SAVE, null);
		// null is returned both on cancel and when the user declines to overwrite.
		if (selectedFileName != null && (!(new File(selectedFileName).exists()) || overwrite()))
		{
			return selectedFileName;
		}
		return null;
	}

	/**
	 * Is the required storage medium writeable ?
	 */
	public static boolean isMediumWriteable(File file)
	{
		try
		{
			// actually this checks that the file can be created not if the medium
			// for example a shared  drive is writeable...
			boolean b = file.createNewFile();
			// createNewFile() returns false for a file that already exists, so an existing file
			// reports not writeable. Only a file created here is deleted.
			if (b == false)
			{
				return false;
			}
			file.delete();
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	/** Is the directory writeable. Attempts to create a writeable directory test file
	 * If the directory does not exist just return true.
	 * 
	 */
	public static boolean isWriteableDirectoryLocation(File dir)
	{
		try
		{
			if (dir.exists() == false)
			{
				// A missing directory counts as writeable
				return true;
			}
			if (dir.isDirectory() == false)
			{
				// A plain file at this location ends in the catch and reports false.
				throw new IOException("File not a directory");
			}

			// actually this checks that the file can be created not if the medium
			// for example a shared  drive is writeable...
			File test = new File(dir,  "tmp_" + System.currentTimeMillis());
			boolean ok = test.createNewFile();
			if (ok == false)
			{
				return false;
			}
			test.delete();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private static boolean overwrite()
	{
        return MessageBoxFactory.askYesNo(GUI.shell,
        		GUI.i18n.getTranslation("MESSAGEBOX_TITLE_ATTENTION"),
        		GUI.i18n.getTranslation("MESSAGEBOX_FILE_EXISTS"), false);
	}

	/**
	 * A file name can only have a maximum length but some operating systems such as Windows
	 * uses the path as well. Therefore exceeding the maximum you have to trim back (truncate) the file name part
	 * but not remove it.
	 * 
	 * @param in
	 * @param max the maximum length file name incl. extension
	 * @return truncated file name
	 */
	public static String truncateLongFileName(String in, int max)
	{
		// get position of last . (period) not first as the path may also include a .
		int dot = in.lastIndexOf(".");
		if (dot != -1)
		{
			// extension found
			String ext = in.substring(dot, in.length());
			// The extension keeps its full length and only the base is cut, e.g.
			// "report.final.txt" with max 10 gives ".txt" (4) plus a base cut to 6. The last dot
			// is used, so a dot in a directory name is not taken as the extension when the file
			// name has its own.
			String out = truncateLongName(in.substring(0, dot), max - ext.length(), -1); // skip the extension
			return out + ext;
		}
		return truncateLongName(in, max, -1); //use all names (no extension)
	}
	
	/**
	 * Truncate a name. This is used to truncate a name when for example
	 * file system length restrictions are needed.
	 * If more than 32 characters are allowed, the hex hash code of the name
	 * is appended to the truncated part.
	 *
	 * @param n is the name
	 * @param max the number of character allowed in the returned string
	 * @return a name string of length max
	 */
	public static String truncate1(String n, int max)
	{
		if (max > 32)
		{
			String hash = Integer.toHexString(n.hashCode());
			// The hex hash is 1 to 8 characters, so with max 40 and an 8-character hash the result
			// is the first 32 characters plus the hash, exactly 40 long.
			return n.substring(0, max - hash.length()) + hash;
		}
		else
		{
			// With 32 or fewer characters allowed, the name is cut plainly with no hash.
			return n.substring(0, max);
		}
	}

	/**
	 * Form a filepath string from directories
	 */
	public static String buildFilePath(String[] dirs)
	{
		String out = "";
		for (int x = 0; x  < dirs.length; x++)
		{
			if (out.length() > 0)
			{
				out += File.separator;
			}
			// Empty leading entries add no separator, e.g. {"", "x"} gives "x".
			out += dirs[x];
		}
		return out;
	}

	/**
	 * Make a long name shorter.
	 * Shrink the names to reduce the lengths needed to a maximum
	 *
	 * @param in the long filename
	 * @param maxLen the maximum length the name should have
	 * @return the shortened string if needed.
	 */
	public static String truncateLongName(String in, int maxLen, int maxEntry)
	{
		int startLen = in.length();
		int shrinkBy = startLen - maxLen;

		// no need to shrink a name
		if (shrinkBy < 0)
		{
			return in;
		}

		int max = 0;
		int maxIndex = -1;
		// Split into path parts and find the longest
		StringTokenizer st = new StringTokenizer(in, File.separator);
		int c = st.countTokens();
		String [] dirs = new String[c];
		for (int x = 0; x < c; x++)
		{
			dirs[x] = st.nextToken();
			int len = dirs[x].length();
			if (len > max)
			{
				max = len;
				maxIndex = x;
			}
		}
		// Tries ever smaller per-component limits, starting at the longest component's length.
		// Within one limit, components are cut one at a time in path order, and the first result
		// that fits is returned. If no limit down to 1 fits, the result is null.
		for (maxEntry = max; maxEntry > 0; maxEntry --)
		{
			String copy[] = (String[])dirs.clone();
			for (int x = 0; x < dirs.length; x ++)
			{
				// truncate
				if (copy[x].length() >= maxEntry)
				{
					copy[x] = truncate1(copy[x], maxEntry );
					String out = buildFilePath(copy);
					// StringTokenizer drops the empty token before a leading separator, so an
					// absolute path gets its root separator back here.
					if (in.startsWith(File.separator))
					{
						out = File.separator + out;
					}
					int nl = out.length();
					if (nl <= maxLen)
					{
						return out;
					}
				}
			}
		}
		return null;
	}


	static SimpleDateFormat sdf = null;

  /** Return modified date string */
  public static String modDate(File f)
  {
    String out = "";
    if (f != null)
    {
      long m = f.lastModified();
      // lastModified() gives 0 for a missing file or an error, which yields "".
      if (m != 0)
      {
        // One formatter is created on first use and shared by later calls.
        if (sdf == null)
        {
          sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        }
        return sdf.format(new Date(m));
      }
    }
    return out;
  }

  public static String debugIsWritable(File tempDir)
  {
    if (tempDir == null)
    {
      return "null";
    }
    String out = tempDir.getAbsolutePath();
    out += " exists=" + tempDir.exists();
    out += " dir=" + tempDir.isDirectory();
    // Creates and deletes a test file in tempDir. A missing directory reports writable=true.
    out += " writable=" + isWriteableDirectoryLocation(tempDir ) ;
    return out;
  }

	/**
	 * Are the cannonical file paths for two file objects the same.
	 */
	public static boolean cannonicalFilePathsSame(File f1, File f2)
	{
		if (f1 == null || f2 == null)
		{
			return false;
		}
		try
		{
			// Canonical form resolves "." and ".." and symbolic links. Any lookup failure counts
			// as different.
			f1 = f1.getCanonicalFile();
			f2 = f2.getCanonicalFile();
			return f1.equals(f2);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isFile(String path)
	{
		// Only existence is checked, so a directory also returns true.
		if (path == null || path.length() == 0)
		{
			return false;
		}
		File f = new File(path);
		if (f.exists() == false)
		{
			return false;
		}
		return true;
	}
}
