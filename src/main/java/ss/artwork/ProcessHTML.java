/*
 * Fetches one page, from a cache file when allowed or else over AConnection, and exposes it
 * through one DataInputStream shared by several readers: nextLine returns lines filtered by find,
 * nextTag, readTag and nextData read raw characters, and parseDataAndTags splits the stream into
 * text and tags for the takeData and takeTag hooks. read must open the stream before any reader
 * runs; parseDataAndTags calls it itself. All readers advance the same stream, so mixing them
 * splits the page between them. nextLine and nextTag set done when the stream ends.
 */
package ss.artwork;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import ss.net.AConnection;

/**
 * Class for processing HTML, results are returned a line at a time (could be chunked!)
 * This class can also be used to get particular tags.  Set the find parameter  
 * to be a text that you want to find.
 */
 class ProcessHTML {
	boolean done = false;
	AConnection connection;
    DataInputStream dis;

	String find = "";
	FileOutputStream fos = null;
	int lines = 0;
	File cache = null;
	boolean fromCache = false;
	String url;
	boolean preferCache = true;
    public ProcessHTML(String u) {
        this(u,"",null, true);
	}

	/**
	 * 
	 * 
	 * @param findText the text that is searched for.  For example, findText could be "volume" when 
	 * searching for the volume tag
	 * @param cacheFile the file where the page will reside on disk
	 * @param preferCache if this is true, then the cache file will be returned.  Otherwise, a new page will
	 * be always me downloaded and the cache overwritten
	 */
    public ProcessHTML(String u, String findText, File cacheFile, boolean preferCache) {
		find = findText;
		url = u;cache = cacheFile;
		this.preferCache = preferCache;
	}

    /**
     * With preferCache and a non-empty cache file the page is read from disk and fromCache is set;
     * otherwise a stale cache file is deleted, or missing parent folders are created, before a
     * fresh download.
     */
    public void read() {
		if (done) {
			return;
		}

		try {
			if (this.cache != null) {
				if ((cache != null) && cache.exists()) {
					if ((preferCache) && cache.length() > 0) {
				dis = new DataInputStream(new FileInputStream(cache));
				done = false;
						fromCache = true;
				return;
					} else {
						cache.delete();
					}
                }
				else {
					String path = cache.getAbsolutePath();
					int dotIndex = path.lastIndexOf('.');
					int slashIndex = path.lastIndexOf('\\');
					if (slashIndex == -1) {
						slashIndex = path.lastIndexOf('/');
					}
					if ((dotIndex != -1) && (slashIndex != -1)) {
						path.substring(slashIndex + 1);
						String dirPath = path.substring(0, slashIndex);
						System.err.println("path=" + path + " dir=" + dirPath);
						File dir = new File(dirPath);
						dir.mkdirs();
					}

                }
				fos = new FileOutputStream(cache);
			}

			System.out.println(url);

			URL address = new URL(url);

			String filePath = address.getFile();
			connection =
					new AConnection(address.getHost() + ":" + address.getPort());

			// getFile keeps the query, so /images?q=x is requested as images?q=x, without the
			// leading slash.
			if (filePath.charAt(0) == '/') {
				filePath = filePath.substring(1);
			}
			connection.doGet(filePath, null);

			dis = new DataInputStream(connection.getInputStream());

			// The whole response is copied byte by byte into the cache, then the stream is
			// reopened on that file, so parsing reads the saved copy.
			if (fos != null) {
				int b;

				while (true) {
						b = dis.read();

					if (b == -1) {
						break;
					}
						fos.write(b);
					}

					fos.close();
					fos = null;
					dis.close();
					dis = new DataInputStream(new FileInputStream(cache));

				
			}
			
        }catch (Exception e) {
				// Any failure, including a malformed URL, sets done instead of throwing.
				e.printStackTrace();
				done = true;

				return;
        }
    }

    boolean done() {
	    return done;
	}


    /**
     * Reads until a line contains find, or takes any line when find is empty, and returns it. At
     * end of stream or on an error it sets done, closes both streams and returns null.
     */
    public String nextLine() {
		String lastLine = "<none>";

		try {
			String line;

				while ((line = dis.readLine()) != null) {
					lastLine = line;
					lines++;
					if (fos != null) {
					fos.write(line.getBytes());
						fos.write("\n".getBytes());
					}
				if ((find.length() == 0) || line.indexOf(find) != -1) {
				return line;
			}
				} // end while
        } catch (Exception e) {
	        System.out.println("error reading after " + lines +" last="+lastLine);
		    e.printStackTrace();
		}
		// end catch

		done = true;

		try {
			dis.close();
		} catch (Exception e) {}
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {}
		}

	    return null;
	}
	
	/**
	 * Read a tag.
	 */
	public String readTag() throws Exception {
		// Expects the opening < to be consumed already and reads through the closing >; e.g.
		// remaining input a href=x>rest gives <a href=x>. End of input inside a tag throws.
		StringBuffer out = new StringBuffer("<");

		while (true) {
			int c = dis.read();

			if (c == -1) {
				throw new Exception("parse error");
			}
			
			char ch = (char) c;

			out.append(ch);

			if (ch == '>') {
				break;
			}
		}
		
		return out.toString();
	}

    /**
     * Collects text up to the next < or end of input; the < is consumed and left out, so readTag
     * can follow directly.
     */
    public String nextData() {
		StringBuffer buffer = new StringBuffer();
		
		try {
			while (true) {
				int c = dis.read();

				if (c == -1) {
					break;
				} if ((char)c == '<') {
					break;
				}
				
				buffer.append((char) c);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer.toString();

	}

    public void takeTag(String tag) {
		
	}

    public void takeData(String data) {
		
	}

    public String readHeader() throws Exception {
		String header = "";
		
		while (true) {
			String line = dis.readLine();
			if (line == null || line.equals("")) {
				break;
			}
			
			header += line+"\n";
	}

		return header;
	}
	
    boolean inTag = false;
    boolean inData =true; // if not, it's in a tag
	
    public String parseDataAndTags() {
		return parseDataAndTags(-1);
	}

    /**
     * Each text run before a < goes to takeData, empty runs included, and each <...> goes to
     * takeTag; both count toward max, where -1 means no limit. Text after the last tag is returned
     * rather than passed on; e.g. ab<b>c gives takeData("ab"), takeTag("<b>") and returns c.
     */
    public String parseDataAndTags(int max) {
		int count = 0;
		read();
		StringBuffer buffer = new StringBuffer();

		String debug = "";
		// A call that returned early at a < leaves inTag true with that < already consumed, so it
		// is put back here.
		if (inTag) {
			buffer.append("<");
		}
		try {
			while (true) {
				int c = dis.read();

				if (c == -1) {
					break;
				}
				 debug += (char) c;
			
				if ((char) c == '<') {
					inTag = true;

					if (buffer.length()!=-1) {
						if (inData) {
							takeData(buffer.toString());
						}
						count++;
						if (max != -1 && count >=max) {
							// Returns the text just passed to takeData; the tag opened by this <
							// is left for the next call.
							return buffer.toString();
						}
					}

					buffer = new StringBuffer("");
					inTag = true;
					inData = false;
				} 
				buffer.append((char) c);
				
				if ((char) c == '>') {
					if (buffer.length()>0) {

						if (inTag) {
						takeTag(buffer.toString());
						}
						count++;
						if (max != -1 && count >=max) {
							return buffer.toString();
						}					}

					buffer = new StringBuffer();
					inData = true;
					inTag = false;
				}
			} // end while
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}

	void close () 
	{
		if (dis != null) {
			try {
				dis.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Skips to the next < and returns the tag through readTag; at end of input, or if the tag is
	 * cut off, it sets done and returns null.
	 */
	public String nextTag() throws Exception {
		try {
		while (true) {
			int c = dis.read();
			if (c == -1) {
				break;
			}
			if ((char) c == '<') {
				return readTag();
			}
		}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		done = true;
		return null;
	}
	public String getNext(String endToken )
	{
		return getNext (this.find, endToken);
	}

	/**
	 * Falls back to def when the value is missing or not a number; e.g. ("vol=42;", "vol=", ";",
	 * 0) gives 42.
	 */
	public static int extractInt (String line, String startToken, String endToken, int def)
	{
		try {
			String value = extract (line, startToken, endToken);
		
		if (value == null) {
			return def;
		} 
		return Integer.parseInt(value);
		}
	catch (Exception e) {
		e.printStackTrace();
		return def;
	}
	}

	/**
	 * Uses find as the start token on the next line that contains it.
	 */
	public int getNextInt (String endToken, int def)
	{
                                           
		try {
		String value = getNext (this.find, endToken);
		
		if (value == null) {
			return def;
		} 
		return Integer.parseInt(value);
		}
	catch (Exception e) {
		e.printStackTrace();
		return def;
	}
	}



	/**
	 * Returns the text between the first startToken and the next endToken after it; e.g. vol=42;
	 * with vol= and ; gives 42 (start 4, end 6). Null when either token is missing, the value is
	 * empty, or startToken is empty, since start must exceed 0.
	 */
	public static String extract (String line, String startToken, String endToken )
	{
		if (line != null) {
			int index = line.indexOf(startToken);
			if (index == -1) {
				return null;
			}
			int start = index+startToken.length();
				int end = line.indexOf(endToken, start);
				
				if (start > 0 && end > 0 && start < end) { 
					return line.substring(start, end);
				}
		}
		return null;
	}

	public String getNext (String startToken, String endToken )
	{
		// The line must contain find, not just startToken, to be chosen.
		String line = nextLine();
		return extract (line, startToken, endToken);
	}
	
	public class TableData
	{
		String data;
		String whole;  
	}
	
	public class Table 
	{
		Vector<?> rows;
	}
	
	Table processTable (String firstLine)
	{
		Table t = new Table();
	return t;
	}
	
	void takeTable (Table t)
	{
		
	}
	/**
	 * Get the next table.
	 * <table>
	 * <tr><td>0</td><td>0</td></tr>
	 * <tr><td>1</td><td>1</td></tr>
	 * </table>
	 * @return the next table, or null when no more lines remain
	 */
	Table getTable ()
	{
		// Scans find-filtered lines for the first one holding <table and builds a Table from that
		// line alone; null once nextLine runs out.
		while (true)
		{
			String line = nextLine();
			if (line == null) {
				return null;
			}
			int ch = line.indexOf("<table");
			if (ch != -1) {
				Table table = processTable (line);
				return table;
			}
		}
	}
	
	/**
	 * Same scan as getTable, collecting one Table per matching line until the stream ends; an
	 * empty array if none match.
	 */
	Table[] getTables ()
	{
		ArrayList<Table> list = new ArrayList<Table>();
		while (true)
		{
			String line = nextLine();
			if (line == null) {
				break;
			}
			int ch = line.indexOf("<table");
			if (ch != -1) {
				Table table = processTable (line);
				list.add(table);
			}
		}
		Table [] out = new Table[list.size()];
		
		
		list.toArray(out);
		return out;
		
	}
}
