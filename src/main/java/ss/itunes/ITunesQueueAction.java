/*
 * Represents one queued iTunes command: an ITunesQueueActions value plus the payload it needs,
 * which is a single track, a track list or a playlist held in inherited fields, or the extra file,
 * directory and data slots declared here. When the queue runs the task, executeQueueTask hands the
 * whole object to the ITunesAccessor singleton, which reads the command and payload from it.
 * toString gives a readable label for each command.
 */
package ss.itunes;

import java.io.File;
import java.util.ArrayList;

import ss.playlists.Playlist;
import ss.queues.QueueAction;
import ss.tracks.Track;

public class ITunesQueueAction extends QueueAction {

	/**
	 * Chosen command; every constructor sets it, and executeQueueTask asserts it is not null
	 * before dispatching.
	 */
	ITunesQueueActions	action;
	boolean				bool;
	/**
	 * Extra payload slots that no constructor fills; callers set them directly after construction.
	 */
	public File[]		files;
	public File			dir;
	public Object		data	= null;

	ITunesQueueAction( ITunesQueueActions e ) {
		this.action = e;
	}

	ITunesQueueAction( ITunesQueueActions e, ArrayList<Track> t ) {
		this( e );
		this.tracks = t;
	}

	ITunesQueueAction( ITunesQueueActions e, Track t ) {
		this( e );
		this.track = t;
	}

	ITunesQueueAction( ITunesQueueActions e, Playlist p ) {
		this( e );
		this.playlist = p;

	}

	@Override
	public void executeQueueTask() throws Exception {
		assert this.action != null;
		ITunesAccessor.getInstance().doAction( this );
	}

	@Override
	public String toString() {
		if (this.action != null) {
			switch (this.action) {
				case kDelete:
					return "Delete";
				case kAdd:
					return "Add Tracks";
				case kGetXML:
					return "Get XML";
				case kPlay:
					return "Play";
				case kClear:
					return "Clear";
				case kSelect:
					return "Select";
				case kUpdateXML:
					return "Update XML";
				case kHas:
					return "Has";
				case kSetEnabled:
					return "Set Enabled";
				case kCheckConnection:
					return "Check Connection";
				case kDebug:
					return "Debug";
				case kGetArt:
					return "Get Art";
				case kSetArt:
					return "Set Art";
				case kGetPath:
					return "Get Path";
				case kUpdateChangedTrack:
					return "Update modified track";
				default:
					assert false;
					return super.toString();
			}
		}
		return super.toString();
	}

	/**
	 * Prefers the single track, then the first entry of the list, and returns null when neither is
	 * set or the list is empty.
	 */
	public Track firstTrack() {
		if (this.track != null) {
			return this.track;
		}
		if (this.tracks != null && this.tracks.size() > 0) {
			return this.tracks.get( 0 );
		}
		return null;
	}
}
