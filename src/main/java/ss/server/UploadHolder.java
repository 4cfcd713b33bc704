/*
 * Carries one upload request through the server: the offered track, its temp and destination
 * files, and the outcome. The rejection helpers all go through skipTrack(String, NetworkError),
 * which logs the reason and stores it with a status, and a non-empty reason makes canUpload false.
 * trackExists also records the existing track's UID, so the client learns which library track
 * already holds the upload.
 */
package ss.server;

import java.io.File;

import ss.tracks.Track;
import ss.util.log.Log;

public class UploadHolder implements Comparable, NetworkConstants
{
	private String filePath;	// path offered by server - if empty or invalid, use default
	int id = -1;
	public NetworkError status = NetworkError.kUndefined;
	private int newTrackID = -1;
	public String whyNot = null;
	
	public File tempFile;		// file to copy track to
	public File destFile;		// final placement
	public Track track;
	
	static Log log = Log.getLog("DaapServer");
	
	/**
	 * Takes the track's UID on the first call. If that is still -1, a warning is printed and the
	 * lookup is tried again on the next call.
	 */
	public int getID()
	{
		if (id == -1)
		{
			if (track != null) id = track.getUID();
			if (id == -1) System.err.println("UploadHolder id not set");
		}
		return id;
	}
	
	public String setUploadStatus(NetworkError status, String why) {
		this.status = status;
		whyNot = why;
		return why;
	}

	public String setError(String why)
	{ // generic upload error when it wasnt a policy choice
		status = NetworkError.kPostError;	
		whyNot = why;
		return why;
	}
	
	
	public String getWhy() { return (whyNot == null) ? "" : whyNot; }
	public NetworkError getStatus() { return status; }
	public String getStatusString() { return status.toString(); }
	
	public void setUploadFailed(Exception e)
	{
		uploadException = e;
	}
	Exception uploadException = null;
	public Exception getUploadFailed()
	{
		return uploadException;
	}

	final static int kPassLength = 10;
	
	public UploadHolder(Track t)
	{
		track = t;
	}
	long createTime = System.currentTimeMillis();
	
	/**
	 * Ordering follows the tracks. The argument must be an UploadHolder and both tracks non-null,
	 * or a ClassCastException or NullPointerException follows.
	 */
	public int compareTo (Object t)
	{
		UploadHolder that = (UploadHolder)t;
		return track.compareTo(that.track);
	}
	public long getCreateTime()
	{
		return createTime;
	}
	
	public Track getTrack() { return track;}
	
	/**
	 * True only while no reason is set. Any skip or error with a non-empty message makes it false,
	 * even trackExists, whose status is kPostSuccess; setUploadStatus with "" makes it true again.
	 */
	public boolean canUpload()
	{
		if (getWhy().length() == 0)
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return "UH " + track;
	}

	public String skipTrack(String why)
	{
		return skipTrack(why, NetworkError.kSkipped);
	}
	
	public String trackExists(Track t, String why)
	{
		status = NetworkError.kPostSuccess;
		setNewTrackID(t.getUID());
		return skipTrack(why + " id=" + t.getUID(), NetworkError.kPostSuccess);
	}
	public String diskFull()
	{
		return skipTrack("Disk full", NetworkError.kDiskFull);
	}
	public String uploadDisabled()
	{
		return skipTrack("Uploads disabled", NetworkError.kUploadsDisabled);
	}
	public String demoReached()
	{
		return skipTrack("Demo limit reached", NetworkError.kDemoLimitReached);
	}

	public String skipTrack(String why, NetworkError reason)
	{
		log.println("Reject upload request: " + why);
		whyNot = why;
		status = reason;
		return why;
	}

	public void setNewTrackID(int newTrackID)
	{
		this.newTrackID = newTrackID;
	}

	public int getNewTrackID()
	{
		return newTrackID;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		if ("-".equals(filePath)) filePath = "";	// "-" means no path offered
		this.filePath = filePath;
	}
}
