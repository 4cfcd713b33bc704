/*
 * Applies a list of track to-do items grouped by action, one group per TrackTodoAction in its
 * declaration order. runTasksWithProgress runs the work on a cancellable progress thread and
 * rethrows any exception it captured once the dialog returns. After each group, the runner waits
 * for background queue and checksum work to drain before starting the next. Playlist updates stay
 * disabled throughout and are re-enabled, with the app lists refreshed, even if a step fails.
 */
package ss.sources;

import java.util.ArrayList;

import ss.crc.CRCTrackManager;
import ss.gui.SuperSyncApp;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesActionQueue;
import ss.playlists.PlaylistManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.util.log.DebugLog;

public class TodoRunner
{
	final ArrayList<TrackTodoItem> list;

	final ProgressTaskThread progress;
	
	/**
	 * These fields are captured when the runner is built, so sources opened or closed later are
	 * not seen by it.
	 */
	final SuperSync sync = SuperSync.instance;
    final Source local = Source.getLocal();
    final Source remote = Source.getRemote();
    final TrackManager tm = TrackManager.instance;
	/**
	 * Null when Source.getITunesSource returns null, which skips every queue step below.
	 */
	final ITunesActionQueue itu = 
		Source.getITunesSource() != null ? ITunesActionQueue.instance : null;
	
	boolean verbose = false;
	
	/**
	 * Blocks in doProgressTask until the thread ends; an exception stored in the thread's
	 * exception field is rethrown here.
	 */
	public static void runTasksWithProgress(final ArrayList<TrackTodoItem> list, final String title) throws Exception
	{
    	ProgressTaskThread pt = new ProgressTaskThread(title)
    	{
			@Override
			public boolean canCancel()
			{
				return true;
			}
			
			@Override
			public void run()
			{
				try
				{
			    	TodoRunner td = new TodoRunner(list, this);
			    	td.runTasks();
			    }
			    catch (Exception e)
			    {
			        exception = e;
			    }
			}
    	};

        ProgressDialog.doProgressTask(null, pt);
        if (pt.exception != null)
        	throw pt.exception;
	}
	
	public TodoRunner(ArrayList<TrackTodoItem> list, ProgressTaskThread progress)
	{
		this.list = list;
		this.progress = progress;
	}
	
	
	private ArrayList<Track> extractTracks()
	{
		ArrayList<Track> l = new ArrayList<Track>(list.size());
		for (TrackTodoItem i : list)
			l.add(i.track);
		
		return l;
	}
	
	/**
	 * runTasks passes only items whose action equals the given one and whose doit is set.
	 */
	public void doTodoItem(TrackTodoAction action, ArrayList<TrackTodoItem> todoList)
	{
		if (verbose)
			try { progress.setTask(action.name(), todoList.size() + " item(s)"); } 
			catch (InterruptedException e) { e.printStackTrace(); }
		
		switch (action)
		{
			case DeleteTrack:
			case RemoveLink:
			case RemoveDuplicateLink:
				for (TrackTodoItem i : todoList)
				{
					// The track is marked for removal before the queue and TrackManager see it;
					// removeTrack's second argument is true only for DeleteTrack.
					i.track.setFlag(TrackFlag.kMarkForRemoval, true);
					if (i.track.isLocal() && itu != null)
						itu.removeTrack(i.track);

					tm.removeTrack(i.track, action == TrackTodoAction.DeleteTrack);
				}
				break;
				
			case AddTrack:
				for (TrackTodoItem i : todoList)
					tm.addTrack(i.track);
				
				break;
				
			case DeleteFile:
				for (TrackTodoItem i : todoList)
					i.file.delete();
				break;

			case Modified:
			case DeleteDirectory:
				break;

			case kAddToLocal:
			case kAddToRemote:
			case kUpdateLocal:
			case kUpdateRemote:
			case kManualCompare:
			case UpdateMetaData:
				System.err.println("Action " + action + " not handled!");
				break;

			case ReplaceTracks: 
				for (TrackTodoItem i : todoList)
				{
					Source.getSource(i.track);
					// The replacement goes through the other track's source; a failure on one item
					// is logged and the remaining items still run.
					Source replaceSrc = Source.getSource(i.otherTrack);
					try
					{
						replaceSrc.replaceTrack(i.track, i.otherTrack, i.otherTrack.getFileExists());
					}
					catch (Throwable th)
					{
						DebugLog.report(th, "Error updating changed track:");
					}
				}
				break;
				
			case TrashTrack:
				for (TrackTodoItem i : todoList)
					i.track.setFlag(TrackFlag.kInTrash, true);
				break;
				
			case UpdateITunesTrack:
				if (itu != null)
				for (TrackTodoItem i : todoList)
				{
					try
					{
						// i.data must hold a TrackElement array for this action, or the cast
						// throws and is logged for that item only.
						itu.updateChangedTrack(i.track, progress, (TrackElement[])i.data);
					}
					catch (Throwable th)
					{
						DebugLog.report(th, "Error updating changed track:");
					}
				}
				break;

			default:
				System.err.println("Action " + action + " not handled!");
				assert false;
				break;
		}
	}

    private void println(String text) throws InterruptedException
    {
    	progress.getProgressDialog().println(text);
    }
    
    private void setTask(String title, String message) throws InterruptedException
    {
    	progress.setTask(title, message);
    }

    /**
     * Returns the queue status when the queue is busy (a default text if the status is empty),
     * plus the pending checksum count while adding is active and not paused; for example 3 gives
     * "Updating 3 file checksums" and 1 drops the s. An empty result means nothing to wait for.
     */
    private String waitTaskString() throws InterruptedException
    {
		String msg = "";
		if (itu != null && !itu.isIdle())
		{
			msg = itu.getStatus();
			if (msg.equals(""))
				msg = "Updating iTunes";
		}
		if (CRCTrackManager.instance.isAdding() && !CRCTrackManager.instance.isPaused())
		{
			if (msg.length() > 0)
				msg += ". ";
			int c = CRCTrackManager.instance.getToAddCount();
			msg += "Updating " + c + " file checksum";
			if (c != 1)
				msg += "s";
		}
		
    	return msg;
    }

    
    /**
     * Polls every 500 ms until waitTaskString is empty or the app is quitting, refreshing the
     * progress text each time.
     */
    public void waitOnTasks() throws InterruptedException
    {
    	String t = waitTaskString();
    	if (t.length() > 0)
    	{
			progress.setTask("Waiting on background tasks", t);
			progress.println("Processing background task(s): " + t);
			while (!Globals.quitting)
			{
				t = waitTaskString();
				if (t.length() == 0)
					break;
		
				progress.setTask("Waiting on background tasks", t);
				Thread.sleep(500);
			}
		}
    }
    
    public void runTasks() throws InterruptedException
	{
    	PlaylistManager.instance.disableUpdates();
    	
    	ArrayList<TrackTodoItem> sublist = new ArrayList<TrackTodoItem>();
		try
		{
			// Groups run in enum order regardless of list order, so for example all adds and
			// deletes happen in the fixed sequence TrackTodoAction declares.
			for (TrackTodoAction a : TrackTodoAction.values())
			{
				sublist.clear();
				for (TrackTodoItem item : list)
				{
					if (item.action == a && item.doit)
						sublist.add(item);
				}
				
				if (sublist.size() > 0)
				{
					setTask(TrackTodoAction.getTypeString(a), "");
					doTodoItem(a, sublist);
					waitOnTasks();
					flush();
				}
			}
		}
		finally
		{
	    	PlaylistManager.instance.enableUpdates();
			if (SuperSyncApp.instance != null)
				SuperSyncApp.instance.refreshLists(false);
		}
	}

    
	private void flush() throws InterruptedException
	{
		waitOnTasks();
	}

}
