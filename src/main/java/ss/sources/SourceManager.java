/*
 * Keeps one registered manager that moves sources through the opening, opened, closing and closed
 * states and tells every registered SourceListener about each change. Closing hands the source to
 * TrackManager, saves it when needed and closes it, then reports it closed even if a step throws.
 * The upload and download checks combine the global mode, whether the local and remote sources
 * exist and permit transfer, and per-track flags. Track changes reported through the TrackListener
 * callbacks mark every source as needing a save.
 */
package ss.sources;

import java.io.File;
import java.util.ArrayList;

import ss.gui.tables.TrackData;
import ss.supersync.Directories;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

public class SourceManager implements TrackListener 
{
	/**
	 * Set by the constructor; when assertions are enabled, the assert checks that no earlier
	 * instance exists.
	 */
	public static SourceManager instance;
	
	public SourceManager()
	{
		assert instance == null;
		instance = this;
	}
	
	public Source getSource(Track t)
	{
		return Source.getSource(t);
	}
	
	public Source getSource(TrackData td)
	{
		return Source.getSource(td.track);
	}
	
	/**
	 * Every access here holds this list's own monitor, so listeners can be added or removed from
	 * other threads while a notification loop runs.
	 */
	private ArrayList<SourceListener> sourceListeners = new ArrayList<SourceListener>();
	
    public void addSourceListener(SourceListener l)
    {
        synchronized (sourceListeners)
        {
            assert !sourceListeners.contains(l);
            sourceListeners.add(l);
        }
    }

    public void removeSourceListener(SourceListener l)
    {
        synchronized (sourceListeners)
        {
            assert sourceListeners.contains(l);
            sourceListeners.remove(l);
        }
    }
    
	
    /**
     * Only a source not already opening changes state and notifies listeners, so repeated calls
     * fire sourceOpening once per opening.
     */
    public void notifySourceOpening(Source src)
    {
    	if (!src.getOpenState().equals(OpenState.kSourceOpening))
        {
        	src.setOpenState(OpenState.kSourceOpening);
            synchronized (sourceListeners)
            {
                for (SourceListener sl : sourceListeners)
                {
                	sl.sourceOpening(src);
                }
            }
        }
    }
    
	private int overlapChoice = 1;

    
    /**
     * postLoad runs before the id check, so a source that is neither local nor remote is still
     * post-loaded, then logged and left without notifying anyone. The state check sits inside the
     * lock so two concurrent callers cannot both fire sourceOpened.
     */
    public void sourceOpened(Source src)
	{
    	src.postLoad();
    	
    	if ((!src.isLocal()) && (!src.isRemote()))
    	{
    		DebugLog.report("bad source id");
    		return;
    	}
        synchronized (sourceListeners)
        {
            if (src.getOpenState() != OpenState.kSourceOpened)
            {
            	src.setOpenState(OpenState.kSourceOpened);
                for (SourceListener sl : sourceListeners)
                    sl.sourceOpened(src);
            }
        }
	}
    
    /**
     * When set, closing the source flagged by isITunesSource while not quitting resumes that
     * source's action queue once and clears the flag.
     */
    boolean restoreITunesPauseOnClose = false;
    /**
     * Returns early on null or a source already closing, so a repeated close does not fire
     * sourceClosing twice. A save failure is only logged so close still runs; assertFlagsZero then
     * checks that TrackManager left no flags for this source id.
     */
    private void closeSourceImpl(Source src)
	{
    	if (src == null)
    		return;
    	if (src.isClosing())
    		return;

		src.setOpenState(OpenState.kSourceClosing);
        synchronized (sourceListeners)
        {
            for (SourceListener sl : sourceListeners)
                sl.sourceClosing(src);
        }
        
		try
		{
			TrackManager.instance.closeSource(src.srcID);
			
			try
			{
				if (src.getNeedSave())
					src.save();
			}
			catch (Throwable th)
			{
				DebugLog.report(th, "Saving " + src);
			}
					
			src.close();
			TrackManager.instance.assertFlagsZero(src.srcID);
			
			if (restoreITunesPauseOnClose && src.isITunesSource() && !Globals.quitting)
			{
				restoreITunesPauseOnClose = false;
				ITunesSource iTunes = Source.getITunesSource();
				if (iTunes != null)
					iTunes.actionQueue.unpause();
			}

		} 
		finally
		{
			// Runs even if closeSource or close throws, so waitUntilReady does not keep seeing
			// kSourceClosing.
			src.setOpenState(OpenState.kSourceClosed);
	        synchronized (sourceListeners)
	        {
	            for (SourceListener sl : sourceListeners)
	                sl.sourceClosed(src);
	        }
		}
	}
    
	
	public void closeSource(Source s)
	{
		closeSourceImpl(s);
	}
	
	/**
	 * Both sources must exist; an empty string from the local isDownloadAllowed and from the
	 * remote isUploadAllowed means allowed, and any other text blocks.
	 */
	public boolean sourcesCanUpload()
	{
		Source local = Source.getLocal();
		Source remote = Source.getRemote();
		if (local == null
			|| remote == null
			|| !local.isDownloadAllowed().equals("")
			|| !remote.isUploadAllowed().equals(""))
			return false;
		
		return true;
	}

	public boolean sourcesCanDownload()
	{
		Source local = Source.getLocal();
		Source remote = Source.getRemote();
		if (local == null
			|| remote == null
			|| !local.isDownloadAllowed().equals(""))
			return false;
		
		return true;
	}
	
	
	public boolean canUpload()
	{
		return canUpload(null);
	}
	
	public boolean canDownload()
	{
		return canDownload(null);
	}

	/**
	 * A null track asks only whether uploading is possible at all; a given track must also be
	 * local and carry neither kCopySuccess nor kSynchronized, so a local synchronized track
	 * returns false even in upload mode.
	 */
	public boolean canUpload(Track t)
	{
		boolean ok = 
			Globals.getInstance().isModeSynchronize() 
			|| Globals.getInstance().isModeUpload();
		if (!ok)
			return false;
		
		if (!sourcesCanUpload())
			return false;
		
		if (t != null)
		{
			// only local tracks (source 0) can be uploaded
			if (t.sourceID != 0)
				return false;

			if (t.getFlag(TrackFlag.kCopySuccess))
				return false;

			if (t.getFlag(TrackFlag.kSynchronized))
				return false;
		}
		
		return true;
	}
	
	/**
	 * A given track must be remote and not kSynchronized; kCopySuccess is not checked here.
	 */
	public boolean canDownload(Track t)
	{
		boolean ok = 
			Globals.getInstance().isModeSynchronize() 
			|| Globals.getInstance().isModeDownload();
		if (!ok)
			return false;
		
		if (!sourcesCanDownload())
			return false;

		if (t != null)
		{
			// only remote tracks (source 1) can be downloaded
			if (t.sourceID != 1)
				return false;

			if (t.getFlag(TrackFlag.kSynchronized))
				return false;
		}
		
		return true;
	}

	/**
	 * Polls every 250 ms; an interrupt ends the wait early and is swallowed, so the caller may go
	 * on while a source is still changing state.
	 */
	public void waitUntilReady()
	{
		try 
		{
			while (sourcesOpeningOrClosing())
				Thread.sleep(250);
		} 
		catch (InterruptedException e) {}
	}
	
	public void assertClosed()
	{
		assert Source.getRemote() == null;
		assert Source.getLocal() == null;
	}
	
	/**
	 * Saves and closes the remote source before the local one, saving only when it needs a save
	 * and has an index file. These sources are closed directly, without the listener notifications
	 * or TrackManager step of closeSource.
	 */
	public void closeAndSave()
	{
		waitUntilReady();
		
		Source r = Source.getRemote();
		if (r != null)
		{
			try
			{
				if (r != null && r.getNeedSave() && r.hasIndexFile())
					r.save();
			}
			catch (Exception ioe)
			{
				DebugLog.report(ioe);
			}
			r.close();
		}
	
		Source l = Source.getLocal();
		if (l != null)
		{
			try
			{
				if (l != null && l.getNeedSave() && l.hasIndexFile())
					l.save();
			}
			catch (Exception ioe)
			{
				DebugLog.report(ioe);
			}
			l.close();
		}
		
		assertClosed();
	}
	
	/**
	 * Any id other than 0 or 1 leaves f null and deletes nothing.
	 */
	public void deleteSourceFile(int src)
	{
		File f = null;
		switch (src)
		{
			case 0:	f = Directories.getInstance().getLocalDataFile(); break;
			case 1:	f = Directories.getInstance().getRemoteDataFile(); break;
		}
		
		if (f != null && f.exists())
			f.delete();

	}
	
	public static boolean sourcesOpeningOrClosing()
	{
		for (Source s : Source.sourceList)
			if (s != null && (s.getOpenState() == OpenState.kSourceOpening || s.getOpenState() == OpenState.kSourceClosing))
				return true;
		
		return false;
	}

	public void setOpenState(Source source, OpenState state)
	{
	}

	
	public static boolean canTrashTrack(Track t)
	{
		Source s = Source.getSource(t);
		if (s != null)
			return s.canTrashTracks();

		return false;
	}

	/**
	 * Marks every source as needing a save, whichever source the changed tracks belong to.
	 */
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified)
	{
		for (Source s : Source.sourceList)
			if (s != null)
				s.setNeedSave(true);
	}

	public void trackSyncChanged(Track track, Track other, boolean synced) {}
}
