/*
 * Lists the kinds of pending track and file actions; getTypeString maps each to its display label.
 */
package ss.tracks;

public  enum TrackTodoAction {
	DeleteTrack, // remove from local & remote files
	RemoveLink, // remove relation between local remote ie. deletes local. (link is historical)
	RemoveDuplicateLink, // for duplicate local vs remote tracks
	AddTrack, // create missing track.
	DeleteFile,	
	Modified,
	DeleteDirectory,
	kAddToLocal,
	kAddToRemote,
	kUpdateLocal,
	kUpdateRemote,
	kManualCompare,
	UpdateMetaData,
	ReplaceTracks,
	TrashTrack,
	RemoveDuplicate,
	UpdateITunesTrack;
	
	/**
	 * Every constant has a case, so default is reached only by a constant added without one: it
	 * fails the assert when assertions are enabled and otherwise returns an empty string. A null
	 * argument throws NullPointerException from the switch.
	 */
	public static String getTypeString(TrackTodoAction t) {
		switch (t) {
		case DeleteTrack: return "Delete Track";
		case RemoveLink: return "Remove Link";
		case RemoveDuplicateLink: return "Remove Duplicate Link";			
		case AddTrack: return "Add Track";
		case DeleteFile: return "Delete File";		
		case Modified: return "Check Modified";
		case DeleteDirectory: return "Delete Empty Directory";
		case kAddToLocal: return "Add to Local";
		case kAddToRemote: return "Add to Remote";		
		case kUpdateLocal: return "Update Local Track";
		case kUpdateRemote: return "Update Remote Track";
		case kManualCompare: return "Manual Compare";
		case UpdateMetaData: return "Update Meta Data";			
		case ReplaceTracks: return "Replace Track";
		case TrashTrack: return "Trash Track";
		case RemoveDuplicate: return "Remove Duplicate";
		case UpdateITunesTrack: return "Update iTunes Track";
		default: assert false; 
		return "";	
		}
	}
}
