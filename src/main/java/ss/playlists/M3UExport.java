/*
 * Writes a playlist as an extended M3U file: a header line, then an #EXTINF line and a file path
 * for each track, with each path relative to the M3U file's own directory. The constructor
 * resolves the target file and keeps its parent directory. getTrackURL hands that directory to
 * toRelativePath for every track. save must then be called on an instance built with a non-null
 * playlist; it replaces any existing file and ends with a #Base comment naming the directory.
 */
package ss.playlists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import ss.tracks.Track;
import ss.util.log.DebugLog;

public class M3UExport {
	  /**
	   * Platform line separator, so the written file's line endings follow the host system.
	   */
	  static String lf = System.getProperty("line.separator");
	  static String header2 = "#EXTM3U";
	  private final Playlist p;
	  private File f;
	  /**
	   * Directory that every track path is made relative to; it is also written out in the closing
	   * #Base line.
	   */
	  File parentFile;
	 
	  M3UExport() {
		  this(null, null); 
	  }
	  
	  public M3UExport(File m3uFile, Playlist p)
	  {
		  this.p = p;
		  
		  // If the file cannot be canonicalised, the path is kept as given, so relative paths are
		  // then computed from its unresolved parent.
		  try {
			  f = m3uFile.getCanonicalFile();
			  parentFile = f.getParentFile();
		  } catch (Throwable t)
		  {
			  f = m3uFile;
			  parentFile = m3uFile.getParentFile();
		  }
	  }

	  /*
	   * Get Track Title for M3U  -- 
	   * @param t Track
	   * @return String name for exported #EXTINF
	   */
	  protected String getTrackTitle(Track t)
	  {
	    final String out = t.mediumTitle();
	    return out;
	  }

	 /**
	  * Prints "../Enya/foo.mp3": the shared prefix ends at the slash after "Music", and one
	  * directory level ("playlists") must be climbed.
	  */
	 public static void main(String[] args) {
		File f3 = new File("/share/CACHEDEV1_DATA/Multimedia/Music/playlists/foo");
		final File baseDir = f3.getParentFile();
		File f  = new File("/share/CACHEDEV1_DATA/Multimedia/Music/Enya/foo.mp3");
		final String path = M3UExport.toRelativePath(baseDir, f);
		System.err.println(path);
		
	 }

	 /**
	   * Return targetFile path relative to baseFile if possible
	   * @param baseFile
	   * @param targetFile
	   * @return relative File
	   */
	  public static String toRelativePath(final File baseFile, final File targetFile) {
		// Both sides become URI paths with '/' separators and "." and ".." segments removed, so
		// the character-by-character comparison below works on like forms.
		String base = baseFile.toURI().normalize().getPath();
	    String target = targetFile.toURI().normalize().getPath();
	    // Equal paths yield "", which save treats the same as a missing file.
	    if (base.equals(target)) return "";
	    
	    int i;
	    int min = Math.min(base.length(), target.length());
	    int lastSlash = 0;
	    // Walks the common prefix and leaves lastSlash at the last '/' the two paths share.
	    for (i = 0; i < min; i++) {
	      if (base.charAt(i) == target.charAt(i)) {
	        if (base.charAt(i) == '/') lastSlash = i;
	      }
	      else break;
	    }
	    
	    // The whole base is a prefix of the target: base "/a/b/" with target "/a/b/c.mp3" returns
	    // "c.mp3", and base "/a/b" gives the same result through the second branch by skipping the
	    // '/'.
	    if (i == base.length()) {
	      if (base.charAt(i-1) == '/') {
	        return target.substring(i);
	      }
	      else if (i < target.length() && target.charAt(i) == '/') {
	        return target.substring(i+1);
	      }
	    }
	    // assume lastSlash is a basefile prefix

	    int count = 1;
	    //start at lastSlash+1 because we are up one directory from lastSlash
	    for (int j = lastSlash+1, n = base.length()-1; j < n; j++) {
	      if (base.charAt(j) == '/') count++;
	    }
	    
	    // Each "../" takes 3 chars, less one because the copied tail begins with the '/' at
	    // lastSlash, which lands on the prefix's last slot; for count 2, "../../" gives prefix 5.
	    int prefix = count*3-1;
	    char[] cc = new char[prefix + target.length()-lastSlash];
	    for (i = 0; i < count; i++) {
	      cc[i*3+0] = '.';
	      cc[i*3+1] = '.';
	      cc[i*3+2] = '/';
	    }
	    // Copies the target from its shared '/' onward, overwriting position prefix with that same
	    // '/'.
	    target.getChars(lastSlash, target.length(), cc, prefix);
	    
	    return new String(cc);  
	  }

	  /**
	   * Write the relative path from the m3u file to another file
	   * @param t
	   * @return
	   */
	  protected String getTrackURL(Track t)
	  {
	    // Stays "" when the track has no existing file; save then writes a "File Not Found"
	    // comment for it instead of an entry.
	    String out = "";	    
	    File f = t.getFileExists(); 
	    if (f != null )
	    {
	      // Canonicalises the track path the same way as parentFile so that prefix matching lines
	      // up; if this fails, the error is logged and the uncanonicalised path is used.
	      try
	      {
	         f = f.getCanonicalFile();
	      } catch (Throwable t2)
	      {
	        DebugLog.report(t2);
	      }
	      
	      out = toRelativePath(parentFile, f);
	      DebugLog.println("gettrackURL "+ parentFile.getAbsolutePath() + " & " + f.getAbsolutePath() + "->" + out);
	    }

	    return out;
	  }


	  private static byte[] bom = new byte[] {
		    (byte) 0xEF,
		    (byte) 0xBB,
		    (byte) 0xBF
		};
	  
	  private static Charset utf8 = Charset.forName("UTF-8");
	  
		public void save() throws IOException
		{
			if (p == null)
				throw new IOException("Playlist null in saveM3u");
			
		    // A folder playlist whose target already exists as a directory writes nothing.
		    if (p.isFolder() && f.exists() && f.isDirectory()) return;			    
	       
			if (f.exists())
				f.delete();

			FileOutputStream fos =null;
			
			try {
				fos = new FileOutputStream(f);
				// The header and line separators are written in the platform default charset,
				// while track lines are written as UTF-8.
				fos.write(header2.getBytes());				
				fos.write(lf.getBytes());
				for (Track t : p.getTracks())
				{
					String info  = "#EXTINF:"+t.getSeconds()+","+getTrackTitle(t) + lf;
					String file = getTrackURL(t);
					if (file.length() > 0)
					{
						fos.write(info.getBytes(utf8));
						fos.write(file.getBytes(utf8));
						
					}
					else
					{
						// The import skips '#' lines, so a track recorded like this is not read
						// back, and the verification in checkM3U then sees one track fewer.
						String comment = ("# File Not Found: " + t.getAbsoluteFilePath());														
						fos.write(comment.getBytes(utf8));
					}
					
					fos.write(lf.getBytes());
									
				}
				// Written with no trailing separator; being a '#' line, the importer ignores it.
				final String comment = "#Base=" + parentFile.getAbsolutePath();
				fos.write(comment.getBytes());
				
			}
			finally {
				// The stream is closed even when a write throws partway through.
				if (fos != null) fos.close();
			}			
		}
		
}
