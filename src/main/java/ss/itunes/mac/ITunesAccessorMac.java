/*
 * Drives iTunes on macOS by building AppleScript text and running it, then reading values back
 * from the returned string. Most operations load a script template from the /ss/itunes/mac/
 * resources through getScript, replace placeholders such as --META--, __PID__ or _PIDLIST_ with
 * generated statements or persistent IDs, and run the result through exec or an AppleScript
 * instance. Track metadata becomes "set <property> of tr to ..." lines through the addMeta family,
 * with metaToAppleScript supplying the property name. Persistent IDs that the scripts report as
 * "pid=...|" are parsed by getResult and stored on tracks and playlists, so later deletes, updates
 * and reveals can address them. The static tryMetaSet flag is shared by every instance and is
 * switched off for a while by testMetaUpdate.
 */
package ss.itunes.mac;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import ss.itunes.ITunesAccessor;
import ss.playlists.Playlist;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.util.AppleScript;
import ss.util.EventTimer;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.shop.ResourceShop;

public class ITunesAccessorMac extends ITunesAccessor {

	/**
	 * Separator placed between generated AppleScript statements.
	 */
	static final String lf = "\n";
	/**
	 * When true, each generated property assignment is wrapped in a try block, so one failing
	 * property does not stop the ones after it. It is static, so any change affects every
	 * instance.
	 */
	static boolean tryMetaSet = SuperSyncConstants.supersync_dev_only;

	/**
	 * A non-empty error stream is logged as an IOException but not thrown, so callers get whatever
	 * result came back and must judge it themselves. The debug dump runs before clear so it can
	 * still see the script state.
	 */
	private String exec(String script) throws Exception, InterruptedException {
		assert script!=null && script.length()>0;
		AppleScript as = new AppleScript(script);
		String result = as.exec();
		String err = as.getErr();
		if (err.length()>0) {
			IOException e = new IOException(err);
			log.report(e, "Error executing script");
		}
		if (as.getDebug()) println(as.inspect(false));
		as.clear();
		return result;
	}

	/**
	 * Elements without a special case fall back to their lower-cased name, e.g. an element named
	 * Artist gives "artist". kUnchecked maps to "enabled", so the value written must be the
	 * enabled state; the track-based addMeta supplies it through getEnabledBool.
	 */
	public String metaToAppleScript(TrackElement s) {
		if (TrackElement.kTitle.equals(s)) return "name";
		if (TrackElement.kSeason.equals(s)) return "(season number)";
		if (TrackElement.kVolumeAdjustment.equals(s)) return "(volume adjustment)";
		if (TrackElement.kComments.equals(s)) return "Comment";
		if (TrackElement.kUnchecked.equals(s)) return "enabled";
		if (TrackElement.kUnplayed.equals(s)) return "unplayed";					
		if (TrackElement.kEpisodeOrder.equals(s)) return "(episode number)";
		if (TrackElement.kEqualizer.equals(s)) return "EQ";
		if (TrackElement.kPlayCount.equals(s)) return "(played count)";
		return s.name.toLowerCase();
	}

	/**
	 * The value is inserted verbatim, so string values must already be quoted; addMetaString does
	 * this. In beta builds the property is read back after the set, and any mismatch is appended
	 * to the script variable err. A null value gives an empty string.
	 */
	protected String addMeta(TrackElement meta, Object value) {
		String key = metaToAppleScript(meta);
		String v = "";
		if (value!=null && key!=null) {
			if (tryMetaSet) v+="try\n";
			v+= "set _value to "+value+"\n";
			v+= "set "+key+" of tr to _value\n";
			if (Version.isBeta) {
				v+= "set _result to "+key+" of tr\n";
				String msg = "\" error setting "+key+" to \"&_value&\" result=\"&_result";
				v+= "if _result is not equal to _value then set err to err & " + msg +"\n";
			}
			if (tryMetaSet) {
				v+="on error e\n";
				v+="set err to err & e\n";
				v+="end try\n";
			}
		}
		return v;
	}

	/**
	 * Used when adding a track. Returns nothing for a missing value when skipEmpty is set;
	 * otherwise a null string element becomes an empty quoted string. An album rating is skipped
	 * when the track flags it as computed. For kUnchecked, the track's enabled boolean is written
	 * instead of the stored value.
	 */
	private String addMeta(TrackElement meta, Track t, boolean skipEmpty) {
		String key = metaToAppleScript(meta);
		Object value = t.getMetaObject(meta);
		if (value==null && skipEmpty) return "";
		if (meta.isString()) {
			if (value==null) value = "";
			value = PlatformUtils.quoteString(value.toString());
		}
		String v = "";
		if (value!=null && key!=null) {
			if (TrackElement.kAlbumRating.equals(meta) && t.getFlag(TrackFlag.kAlbumRatingComputed)) return "";
			if (TrackElement.kUnchecked.equals(meta)) {
				value = t.getEnabledBool();
			}
			if (tryMetaSet) v+="try\n";
			v+= "set "+key+" of tr to "+value+"\n";
			log.println("Set "+key +" to " + value);
			if (tryMetaSet) v+="end try\n";

		}
		return v;
	}

	/**
	 * Volume adjustment is held on the track as a byte amount but written as a percentage through
	 * Track.convertByteToPercent. Every other integer element falls past the switch and is written
	 * as its decimal string.
	 */
	protected String addMetaInt(TrackElement meta, int amt) {
		switch (meta) {
		case kVolumeAdjustment:			
			float f = Track.convertByteToPercent(amt);
			return addMeta(meta, ""+f);
		}
		return addMeta(meta, ""+amt);
	}

	/**
	 * A null amount produces no statement; otherwise meta.toInt converts it before formatting.
	 */
	protected String addMetaInt(TrackElement meta, Object amt) {
		if (amt==null) return "";
		return addMetaInt (meta, meta.toInt(amt));
	}

	/**
	 * Emits an assignment only for elements present in the update list, choosing the integer,
	 * boolean or string writer by element type. updateTrack counts the non-empty returns to check
	 * how many requested elements were actually written.
	 */
	protected String addIf(Track t, ArrayList<TrackElement> l, TrackElement meta) {
		if (l.contains(meta)) {
			if (meta==TrackElement.kAlbumRating && t.getMetaBoolean(TrackElement.kAlbumRatingComputed)) return "";  
			if (meta.isInteger()) return addMetaInt(meta, meta.toInt(t.getMetaObject(meta)));
			if (meta.isBoolean()) return addMeta(meta, t.getMetaObject(meta).toString());
			return addMetaString(meta, t.getMeta(meta));
		}
		return "";
	}

	/**
	 * Null or empty values produce no statement, so this path cannot clear an element. Non-empty
	 * values are quoted with PlatformUtils.quoteString before being handed to addMeta.
	 */
	protected String addMetaString(TrackElement meta, Object value) {
		if (value==null) return "";
		if (value.toString().length()>0) {
			return addMeta(meta, PlatformUtils.quoteString(value.toString())); 
		}
		return "";
	}

	/**
	 * Try something several times in case the app is busy
	 */
	public static String tryMultiple(String s) {
		// A successful pass exits the loop. After a failure the script waits c seconds (1, then 2,
		// then 3), so three failures cost about 6 seconds of delay before giving up without an
		// error.
		String newMeta = "repeat with c from 1 to 3"+lf;
		newMeta+="try"+lf;
		newMeta+=s+lf;
		newMeta+="exit repeat"+lf;
		newMeta+="on error e"+lf;
		newMeta+="delay c"+lf;
		newMeta+="end try"+lf;
		newMeta+="end repeat"+lf;
		return newMeta;
	}

	/**
	 * Loads /ss/itunes/mac/<n>.txt. A missing or empty resource, or any other failure, is logged
	 * and null is returned instead of throwing.
	 */
	private String getScript(String n) {
		try {
			String path = "/ss/itunes/mac/";
			String contents = ResourceShop.getResourceString(path+n+".txt");
			log.println("iTunes script " + n);
			if (contents==null || contents.length()==0) throw new IOException("Error getting AS Script " + n);
			return contents;			
		} catch (Throwable th) {
			log.report(th);
		}
		return null;
	}

	/**
	 * Metadata for every element in metaWeCanChange and macMetaWeCanAlsoChange is generated with
	 * empty values skipped, wrapped in tryMultiple and put in place of --META--. A call to
	 * addToITunes with the quoted absolute file path is then appended to the script, and the pid
	 * and loc values are read back from its result.
	 */
	private void addTrack(Track t) throws Exception {
		String script = getScript("addTrack");
		String metaToAdd = "";
		for (TrackElement key : TrackElementManager.metaWeCanChange) {
			metaToAdd+=addMeta(key, t, true);
		}
		for (int x=0; x<TrackElementManager.macMetaWeCanAlsoChange.length; x++) {
			metaToAdd+=addMeta(TrackElementManager.macMetaWeCanAlsoChange[x], t, true); 
		}
		boolean updateMain = !t.isMP3() && !t.isAAC();
		if (Source.getIPodSource()!=null) updateMain = true;
		String vkind = "";
		// Later checks win: a track that reports both TV show and movie gets "movie", and music
		// video overrides both. The assignment only runs when the current kind differs, inside its
		// own try.
		if (t.isTVShow()) vkind="TV Show";
		if (t.isMovie()) vkind="movie";
		if (t.isMusicVideo()) vkind="music video";
		if (vkind.length()>0) {
			metaToAdd+="try"+lf+"if (video kind of tr is not "+vkind+") then set video kind of tr to "+vkind+lf;
			metaToAdd+="end try"+lf;
		}

		script = NuUtils.searchAndReplace(script, "--META--",  tryMultiple(metaToAdd));
		File f = t.getFileExists();
		// The file must exist before the script runs. Otherwise the failure is reported and
		// thrown, and addTracks catches it and moves on to the next track.
		if (f==null) {
			log.report(new IOException("File not found"), "error adding track for iTunes: "+t.getITunesID() + t.inspect("\n"));
			throw new IOException("Error adding track: track file not found: "+t.getFilePath() + " for track "+t);
		}
		String cmd = "my addToITunes("+PlatformUtils.quoteString(f.getAbsolutePath())+")";

		script += cmd;

		AppleScript as = new AppleScript(script);
		as.exec();
		String result = as.getResult();
		// The pid becomes the track's persistent ID, which later deletes, updates and reveals
		// need. A missing pid is only logged.
		String pid = getResult("pid",result);
		assert pid.length()>0;		
		if (pid.length()>0) {
			t.setPersistentID(pid);
		} else {			
			if (as.getDebug()) log.println(as.inspect(true));
			log.println("iTunes Add Mac: No PID: "+t + lf + result);
		}

		// When the script returns a location, it replaces the track's location.
		String loc = getResult("loc",result);
		if (loc.length()>0) {
			t.setLocation(loc);
		}
		 
	}

	/**
	 * The AppleScript will return a part of its result with the string
	 * pid=xxx|...
	 * where pid is the information we care about passed in as "find"
	 */
	private static String getResult(String find, String result) {
		// Example: for "pid=ABC|loc=/x", find "pid" takes "ABC|loc=/x" and cuts it at the first
		// bar, giving "ABC". Find "loc" gives "/x" because no bar follows it. A missing key gives
		// "". indexOf takes the first match, so a key that ends another key, such as "id" inside
		// "pid=", would match there.
		int ch = result.indexOf(find+"=");
		if (ch!=-1) {
			String out = result.substring(ch+find.length()+1);
			ch = out.indexOf("|");
			if (ch!=-1) out=out.substring(0,ch);
			return out;
		}
		return "";
	}

	@Override
	public ArrayList<Track> addTracks(Collection<Track> tracks) throws InterruptedException {  		
		ArrayList<Track> list = new ArrayList<Track>();
		println("### " + tracks.size() + " item" + ((tracks.size()==1)?"":"s") + " will be added to iTunes..");
		for (Track t : tracks) {    	
			if (quit) break;
			if (t.getFlag(TrackFlag.kFileDuplicate)) continue;

			if (t.getFlag(TrackFlag.kMarkForRemoval)) continue;
			if (!t.getKind().iTunesSupport()) {
				continue;
			}
			try {
				addTrack(t);    		
				list.add(t);
				reportAdd(t);
			} catch (Exception eee) {
				eee.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Builds a comma-separated list of quoted IDs, e.g. "A1","B2" for two tracks. When assertions
	 * are off, tracks without a persistent ID are left out without notice, so the result can be
	 * empty.
	 */
	String toPidList(Collection<Track> tracks) {
		TrackManager.instance.checkTracks(tracks);
		String pidList = "";
		for (Track t : tracks) {
			assert t.hasPersistentID();
			assert t.isLocal();
			if (!t.hasPersistentID()) continue;
			if (pidList.length()>0) pidList+=",";
			pidList += '"'+ t.getPersistentID() + '"';
		}
		return pidList;
	}

	/**
	 * At least one ID is required, otherwise "No valid tracks match" is thrown. Every occurrence
	 * of _PIDLIST_ in the template is replaced.
	 */
	private String setPIDList(String in, Collection<Track> tracks) throws Exception {		
		String pidList = toPidList(tracks);
		if (pidList.length()==0) throw new Exception("No valid tracks match");
		assert in.contains("_PIDLIST_");
		return in.replaceAll("_PIDLIST_", pidList);
	}

	/**
	 * Joins the "or" clauses into a single whose-filter inside a tell block, so every matching
	 * track is deleted in one call.
	 */
	private String deleteList(String list) throws Exception {
		String script = "tell application \"iTunes\"" + lf;
		script+= "delete tracks whose ";
		script += list;
		script +=lf+ "end tell" + lf;
		String result = exec(script);		
		log.println("deleteList: " + result);
		return result;
	}

	/**
	 * Only notifies addDeleteQueue about each track; nothing is sent to iTunes here.
	 */
	public void deleteTracksOneAtATime(Collection<Track> tracks) throws Exception {
		for (Track t : tracks) {
			if (addDeleteQueue!=null) addDeleteQueue.reportRemovedTrack(t);
		}		
	}

	@Override
	public void deleteTracks(Collection<Track> tracks) throws Exception {
		// The test count++ > MAX reads count before incrementing it, so the first flush happens
		// after the 52nd clause (count 51 > 50). After each reset the next batch also holds 52
		// clauses. Any remainder is sent after the loop.
		final int MAX = 50;
		int count = 0;
		String list = "";
		for (Track t : tracks) {
			if (t.isMatched()) {
				log.println("Delete Track: Matched:" + t);
			}
			assert t.hasPersistentID();
			if (list.length()>0) list+=" or ";
			list+= "(persistent ID is \""+t.getPersistentID()+"\")";
			if (count++ > MAX) {
				deleteList(list);
				list="";
				count = 0;
			}
		}
		if (list.length()>0) {
			deleteList(list);
		}		
	}

	/**
	 * _NAME_ is escaped for the script, and _PARENTID_ is empty for a top-level playlist. A result
	 * without a pid throws with the full script text; on success the pid is stored on the
	 * playlist.
	 */
	private void _createEmptyPlaylist(Playlist p, String parentPersistentID) throws Exception {
		String script = getScript("createPlaylist");
		script = NuUtils.searchAndReplace(script, "_NAME_", PlatformUtils.escapeScript(p.getName()));
		script = NuUtils.searchAndReplace(script, "_PARENTID_", parentPersistentID);

		String result = exec(script);
		String pid = getResult("pid",result);
		if (pid.length()==0) {
			println("_createEmptyPlaylist failed for playlist " + p + " result=" + result);
			throw new Exception("Unexpected result from _createEmptyPlaylist applescript: "+result+ " script=" + script);
		}

		log.println ("createEmptyPlaylist:"+p);
		p.setPersistentID(pid);	
	}

	@Override
	public void deletePlaylist(Playlist pl) throws Exception {
		String script = getScript("deletePlaylist");
		assert pl.hasPersistentID();
		script = NuUtils.searchAndReplace(script, "_ID_", "" + pl.getPersistentID());
		String comment = pl.toString();
		script = NuUtils.searchAndReplace(script, "_COMMENT_", comment);

		exec(script);
		log.println("deletePlaylist:"+pl);
	}
	
	/**
	 * Fills the addTracksToPlaylist template with the playlist's ID and the quoted list built by
	 * toPidList.
	 */
	private void _setPlaylistTracks(Playlist playlist, String pidList) throws Exception {
		String script = getScript("addTracksToPlaylist");
		script = NuUtils.searchAndReplace(script, "_ID_", "" + playlist.getPersistentID());
		script = NuUtils.searchAndReplace(script, "_PIDLIST_", pidList);
		String result = exec(script);
		println("added playlist tracks: " + result);
	}
  
 	
	@Override
	public void createPlaylist(Playlist p) throws Exception {	      
		ArrayList<Track> tracks = p.getTracks();
		if (p.getErrors().length()>0) {
			throw new Exception("Unable to create playlist due to errors: "+p.getErrors());
		}
		assert tracks.size() == p.length();
		assert !p.hasPersistentID();
		if (p.hasPersistentID()) throw new Exception("Can't create playlist when it has a PID");    	  
		if (p.isFolder()) {
			_createFolder(p);
			return;
		}
		String parentPID = "";
		Playlist parent = p.parent();
		if (parent!=null) {
			if (!parent.hasPersistentID()) {		
				// need to create parent folder
				_createFolder(parent);

			}		
			parentPID = parent.getPersistentID();
			// If folder creation left the parent without an ID, this stops before creating the
			// playlist.
			if (parentPID.length()==0) throw new Exception("Unable to create playlist with parent "+parent);
		}
		
		_createEmptyPlaylist(p, parentPID);  
		String pidList = toPidList(tracks);
		if (pidList.length()>0) _setPlaylistTracks(p, pidList.toString());
		
		log.println ("create playlist:" + p);	
	}

	/**
	 * Creates missing ancestors first, from the root down, and returns the folder's pid without
	 * running a script if it already has one. Example: for A/B/C with none created, a call on C
	 * recurses to B and then A; A is created with an empty parent pid, then B under A, then C
	 * under B.
	 */
	private String _createFolder(Playlist p) throws Exception {
		if (p.hasPersistentID()) return p.getPersistentID();			
		Playlist parent = p.parent();	

		String pid = "";
		if (parent!=null) {		
			if (parent.hasPersistentID()) {
				pid = parent.getPersistentID();				
			} else {
				pid = _createFolder(parent);
			}
		}
			String script = getScript("createFolder");
			script = NuUtils.searchAndReplace(script, "_NAME_", PlatformUtils.escapeScript(p.getName()));
			script = NuUtils.searchAndReplace(script, "_PARENT_PID_", pid);
			String result = exec(script);
			pid = getResult("pid",result);
			p.setPersistentID(pid);
			log.println ("create folder:"+p);				
		
		return pid;
	}

	@Override
	public Playlist updatePlaylist(Playlist inPlaylist, Playlist replacePlaylist) throws Exception {
		EventTimer et = new EventTimer();     
		if (inPlaylist.isFolder()) {
			_createFolder(inPlaylist);
		} else {
			createPlaylist(inPlaylist);
		}
		println(et.reportString("updated playlist "+inPlaylist.toString()+" tracks="+inPlaylist.length()));   
		if (replacePlaylist!=null) deletePlaylist(replacePlaylist);
		return inPlaylist;
	}    

	@Override
	public void updateTrack(TrackUpdateRecord tr) throws Exception {
		String script = getScript("modifyTrack");
		Track t = tr.remote;
		ArrayList<TrackElement> updateList = tr.getUpdateArray();
		int added = 0;
		String metaToAdd = "";
		for (int x=0; x<TrackElementManager.metaWeCanChange.length; x++) {
			String c = addIf(t, updateList, TrackElementManager.metaWeCanChange[x]);
			if (c.length()>0) {
				added++;
				metaToAdd+=c ;
			}
		}
		if (updateList.size() != added) {
			println("Warning update list size " + updateList.size() + " and added"+added);
		}

		// Empty output means success. With equal titles, any non-empty output throws at once.
		// Otherwise the second pass retries with the remote title and throws if it fails again.
		// --META-- and __ID__ are filled on the first pass, while __TITLE__ is substituted only
		// into the copy passed to exec, so the template keeps that placeholder for the second
		// title.
		String[] titles = {tr.local.getTitle(), tr.remote.getTitle()};
		// run the script a second time when it reports a problem and the titles differ
		for (int x=0; x<titles.length; x++) {
			script = NuUtils.searchAndReplace(script, "--META--",  metaToAdd);		
			script = NuUtils.searchAndReplace(script, "__ID__", tr.local.getPersistentID());
			String result = exec(NuUtils.searchAndReplace(script, "__TITLE__", PlatformUtils.escapeScript(titles[x])));

			if (result == null) throw new Exception ("Unable to execute modify tags script");
			if (result.equals("")) break;

			if (titles[0].equals(titles[1])) throw new Exception ("Unable to execute modify tags script: "+result);
			if (x>0 && result.length()>0) {
				throw new Exception ("Unable to execute modify tags script: "+result);
			}
		}	
	}
	
	@Override
	public void updateTrack(Track t, TrackElement [] list) throws Exception {
		String script = getScript("modifyTrack");
		String metaToAdd = "";
		for (int x=0; x<list.length; x++) {
			metaToAdd+=addMetaString(list[x], t.getMeta(list[x]));
		}
		script = NuUtils.searchAndReplace(script, "__TITLE__", PlatformUtils.escapeScript(t.getTitle()));		
		script = NuUtils.searchAndReplace(script, "__ID__", t.getPersistentID());
		script = NuUtils.searchAndReplace(script, "--META--",  metaToAdd);
		String result = exec(script);
		if (result == null) throw new Exception ("Unable to execute modify tags script");

		if (result.length()>0) {
			throw new Exception ("Unable to execute modify tags script: "+result);
		}
	}
	   
	
	@Override
	public void forceXMLUpdate() throws Exception {
		// Runs the forceupdate script; the err value parsed from its output is not used.
		getResult("err", exec(getScript("forceupdate")));
		println ("Called force update of XML");
	}

	@Override
	public void checkITunes() throws Exception {
		// Prints the err= value returned by the check script, which is empty when the output has
		// no err key.
		String result = getResult("err", exec(getScript("check")));
		println("checkITunes:" + result);
	}

	@Override
	public void testMetaUpdate(Track tr, ArrayList<TrackElement> updateList) throws Exception {
		String script = getScript("modifyTrack");		
		assert tr.hasPersistentID();

		int added = 0;
		String metaToAdd = "";
		boolean save = tryMetaSet;
		tryMetaSet = false;
		for (int x=0; x<updateList.size(); x++) {
			TrackElement key = updateList.get(x);
			Object t = tr.getMeta(key);				 
			if (t==null) t = "";
			String c = addMeta(key, PlatformUtils.quoteString(t.toString()));
			if (c.length()>0) {
				added++;
				metaToAdd+=c ;						
			}
		}
		if (updateList.size() != added) {
			println("Warning update list size " + updateList.size() + " and added"+added);
		}
		tryMetaSet = save;


		script = NuUtils.searchAndReplace(script, "__TITLE__", PlatformUtils.escapeScript(tr.getTitle()));  	
		script = NuUtils.searchAndReplace(script, "--META--",  metaToAdd);
		script = NuUtils.searchAndReplace(script, "__ID__", tr.getPersistentID());
		save = Globals.getInstance().moreAppleScript();
		try {
			log.println(script);
	  	Globals.getInstance().setMoreAppleScript(true);
	  	String result = exec(script);  	
	  	Globals.getInstance().setMoreAppleScript(save);
	  	if (result == null) throw new Exception ("Unable to execute modify tags script");
	  	if (result.length()>0) {
	  		throw new Exception ("Unable to execute modify tags script: "+result);
	  	}
		} finally {
			Globals.getInstance().setMoreAppleScript(save);
		}
	}

	@Override
	public File[] getTrackArtwork(Track t, File dir) {
		File [] out = new File[0];
		try {			
			String script = getScript("getArtwork");
			String path = new File(dir, System.currentTimeMillis()+"_art_").getAbsolutePath();
			script = NuUtils.searchAndReplace(script, "__PID__", t.getPersistentID());
			script = NuUtils.searchAndReplace(script, "__DIR__", PlatformUtils.quoteString(path));
			int count = 0;
			String result = exec(script);
			
			if (result == null) throw new Exception ("Unable to get artwork for track " + t);
			try {
				count = Integer.parseInt(result);
			} catch (NumberFormatException nfe) {
				throw new Exception ("Unable to get artwork for track " + t +" "+result);
			}

			out = new File[count];
			for (int x=0; x<count; x++) {
				File f = new File(path + (x+1)+".png");					
				if (!f.exists()) {
					f = new File(path + (x+1)+".jpg");
				}

				if (!f.exists()) {	
					println("Graphic "+(x+1)+" file for track "+t + " not found ");				
					continue;

				}
				out[x] = f;
			}
			 
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return out;
	}

	@Override
	public void setTrackArtwork(Track t, File[] files) throws Exception {
		// Artwork cannot be written on this platform; every call throws.
		throw new Exception("Not supported");
	}

	@Override
	public void playTrack(Track t) throws Exception {
		String script = getScript("playTrack");
		script = NuUtils.searchAndReplace(script, "__PID__", t.getPersistentID());
		String result = exec(script);		
		println("playTrack:"+result+ " " + t);
	}
	
	

	@Override
	public ArrayList<Track> addTracksToPlaylist(ArrayList<Track> t,
			Playlist p, boolean skipDuplicates) throws Exception {
		throw new Exception("unimplemented");
	}

	@Override
	public int getPlaylistContents(Playlist p) throws Exception {
		throw new Exception ("unimplemented");
	}

	/**
	 * Does nothing on this platform.
	 */
	@Override
	public void clearPlaylist(Playlist playlist) throws Exception {
	}

	@Override
	public String getLibraryXMLPath() throws Exception {		
		// Returns an empty string rather than a path.
		return "";
	}

	@Override
	public void selectPlaylist(Playlist playlist) throws Exception {
		String s = getScript("revealPlaylist");
		s = s.replaceAll("__PID__", playlist.getPersistentID());
		exec(s);
	}

	@Override
	public void activateITunes() throws Exception {
		// Sends the AppleScript activate command to bring iTunes to the front.
		exec("activate application \"iTunes\"");		
	}

	@Override
	public void revealPlaylist(Playlist playlist) throws Exception {
		String s = getScript("revealPlaylist");
		s = s.replaceAll("__PID__", playlist.getPersistentID());
		exec(s);		
	}

	@Override
	public void revealTrack(Track t) throws Exception {
		// Fills the revealTrack template with the track's persistent ID.
		String s = getScript("revealTrack");
		s = s.replaceAll("__PID__", t.getPersistentID());
		exec(s);
	}

	/**
	 * An empty batch returns before loading any script. setPIDList throws when none of the tracks
	 * has a persistent ID.
	 */
	private void _setEnabled(ArrayList<Track> tracks, boolean bool) throws Exception {
		if (tracks.size()==0) return;
		String script = getScript("setEnabled");
		script = setPIDList(script, tracks);
		script = script.replaceAll("__STATE__", bool?"true":"false");
		
		String result = exec(script);
		println("setEnabled:"+result);
	}
	
	@Override
	public void setEnabled(ArrayList<Track> tracks, boolean bool)
			throws Exception {
		// The list is sent once it exceeds MAX, so full batches hold 51 tracks; e.g. 120 tracks go
		// as 51, 51 and 18. The last call sends the remainder, and when that is empty _setEnabled
		// returns at once.
		final int MAX = 50;
	  ArrayList<Track> l = new ArrayList<Track>();
	  for (Track t : tracks) {
	  	l.add(t);
	  	if (l.size()> MAX) {
	  		_setEnabled(l, bool); 
	  		l.clear();
	  	}
	  }
		_setEnabled(l, bool);
	  
	}

	@Override
	public String getPath(Track t) throws Exception {
		assert t!=null;
		assert t.hasPersistentID();
		String s = getScript("getPath");
		s = s.replaceAll("__PID__", t.getPersistentID());		
		String result = exec(s);
		println("getPath:"+result + " for " + t);
		return result;
	}

}
