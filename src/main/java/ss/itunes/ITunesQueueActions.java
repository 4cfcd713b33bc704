/*
 * Lists the commands an ITunesQueueAction can carry to the iTunes accessor.
 */
package ss.itunes;

public enum ITunesQueueActions {
	kDelete, kAdd, kGetXML, kPlay, kClear, kSelect, kUpdateXML, kHas, kSetEnabled, kCheckConnection, kDebug, kGetArt, kSetArt, kGetPath, kUpdateChangedTrack
}
