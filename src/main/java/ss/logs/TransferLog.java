/*
 * Appends timestamped transfer records to a size-limited log file and echoes each headline to the
 * debug log. The most recently constructed logger is published in a static field. Each record is a
 * message line, then an indented detail block chosen by whether the object is a Track, a Playlist
 * or something else, then a line separator and a flush.
 */
package ss.logs;

import java.io.File;

import ss.playlists.Playlist;
import ss.tracks.Track;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.log.LogFile;

public class TransferLog extends LogFile {

	public static TransferLog instance;
	public TransferLog(File f, long maxSize) {
		super(f, maxSize);
		// The assert runs only when assertions are enabled; otherwise a second construction
		// silently replaces the published instance.
		assert(instance==null);
		instance = this;
	}
	
	public final static String lf = System.getProperty("line.separator");
	public final static byte [] lfb = System.getProperty("line.separator").getBytes();

	/**
	 * Synchronized so that the several writes making up one record are not interleaved with
	 * another caller's record.
	 */
	public synchronized void logTransfer(Object t,  String message) {
		String tab = lf+" - ";
		String line = NuUtils.compressedTimeStamp()+" " + message;
		write(line.getBytes());
		DebugLog.println(line);
		if(t instanceof Track) {
			Track tr = (Track) t;
			write(tab.getBytes());
			write(tr.toString().getBytes());
			write(lfb);
			String s = tab+"key="+tr.key()+" pid="+tr.getPersistentID()+" crc="+tr.getCRCValue()+" bytes="+tr.getSize();
			File tf = tr.getFile();
			if(tf != null) {
				s += " loc:"+tf.getAbsolutePath()+" size="+tf.length();
			} else {
				// This branch runs only when getFile() returned null, so the appended text ends
				// with "null".
				s += " file not found: "+tr.getFile(); 
			}
			write(s.getBytes());
		} else if(t instanceof Playlist) {
			Playlist pl = (Playlist) t;
			write(tab.getBytes());
			write(pl.inspect(tab, true).getBytes());
		} else {
			if(t != null) {
				write(tab.getBytes());
				write(t.toString().getBytes());
			}
		}
		
		write(lfb);
		
		flush();
	}
}
