/*
 * A device source that reads through a connected IPhone object rather than a mounted path. connect
 * must come first: getIPod throws until it has been called, and loadTracks calls getIPod before
 * the inherited load. Track paths come from the location metadata, and file data is fetched
 * through the IPhone object. An IOException in getFile sets needDisconnectCheck, and close quits
 * the device before the parent close.
 */
package ss.sources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.priverel.ipod.IPhone;
import org.priverel.ipod.IPod;

import ss.gui.progress.ProgressTaskThread;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.RescanOptions;
import ss.tracks.Track;
import ss.tracks.TrackElement;

public class IPhoneSource extends IPodSource {
	IPhone iPhone = null;
	boolean needDisconnectCheck = false;
	/**
	 * Sets both the source kind and the isIPhone flag in addition to the inherited iPod setup.
	 */
	public IPhoneSource() {
		this.setSourceKind(SourceKind.kKindIPhone);
		setIPodSource(true);
		isIPhone = true;
	}
	final String match = "/iTunes_Control/Music/";
	public SourceKind getKind() {
		return SourceKind.kKindIPhone;
	}
	/**
	 * Returns the stored location meta, or "" when there is none; showAbs has no effect.
	 */
	public String getFilePath(Track t, boolean showAbs) {
		String s = t.getMeta(TrackElement.kLocation);
		if (s!=null)
			return s;
		t.getURL();
		return "";
	}
	public String deviceType() {
		return "iPhone";
	}
	public Comparable<?> toURL(String u) {
		return u;
	}	
	/**
	 * Calling getIPod first makes an unconnected source fail before any reading starts.
	 */
	public  void loadTracks()  throws Exception, InterruptedException {
		getIPod();
		super.loadTracks();		
	}
	public IPod getIPod() throws Exception {
		if (iPhone==null) throw new Exception("Call connect first.");
		// init runs on every call, with the current progressTask.
		iPhone.init(progressTask);
		return iPhone;
	}
	public String quickValidate() {
		return "";
	}

	/**
	 * There is no local file; content comes through getInputStream or getFile.
	 */
	public File getTrackFile(Track t) {return null;}
	public InputStream getInputStream(Track t) throws Exception {
		String u = (String) t.getURL();
		return iPhone.getTrackInputStream(u);	
	}
	public boolean isIPodSource() {
		return false;
	}

	public IRescanner startRescan(RescanOptions o) {
		return super.startRescan(o);
	}
	public Comparable<?> pathToURL(String path) throws IOException {
		return path;
	}
	
	/**
	 * Sets the flag before rethrowing, so the caller still sees the original IOException.
	 */
	public void getFile(Track t, File f) throws IOException {
		try {
			String path = getFilePath(t, false);
			iPhone.getFile(path, f);
		} catch(IOException e) {
			needDisconnectCheck = true;
			throw e;
		}

	}
	
	public void close() {
		// A failing progress message is ignored so that the device is still quit.
		try {
			if (progressTask!=null)
				progressTask.setTask(null, "Closing iPhone/Touch access");
		} catch(Exception e) {
			// ignore
		}
		if (iPhone!=null) 
			iPhone.quit(this.progressTask);
		super.close();
	}
	public boolean fastInputStream(Track t) {
		return false;
	}
	public boolean checkTracksModified(Track[] t) throws InterruptedException {
		return false;
	}
	public volatile boolean isConnected = false;

	/**
	 * isConnected is set only once connect returns without throwing; it is volatile so other
	 * threads see the change.
	 */
	public void connect(ProgressTaskThread task) throws Exception {
		iPhone = new IPhone();
		iPhone.connect(task);
		isConnected = true;
	}
	@Override
	public boolean canChangeReadOnly() {
		return false;
	}

}
