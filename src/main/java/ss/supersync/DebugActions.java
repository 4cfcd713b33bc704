/*
 * Registers a fixed set of named diagnostic commands, each an Action subclass whose task() does
 * one check or change against the track library, playlists, iTunes, probing, licensing or the file
 * system, and returns a result string. getInstance creates the single DebugActions and calls init
 * once. init fills the ordered list and the name map through addDebug, and callers then look
 * actions up by name or walk getList. Several tasks notice when they run on the SWT display thread
 * and re-run themselves through runInThread, so slow probing does not block the UI. The two
 * probe-and-compare tasks share one comparison scheme that marks mismatching tracks and counts the
 * fields that fail.
 */
package ss.supersync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.jaudiotagger.ToTrack;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;

import ss.daap.server.Test;
import ss.duplicates.DuplicateRemoval;
import ss.duplicates.RemoveDuplicateTodoItem;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.ActivateDialog;
import ss.gui.dialog.DuplicateInspectorWindow;
import ss.gui.dialog.PlaylistInspector;
import ss.gui.dialog.RemoveDuplicatesDialog;
import ss.gui.progress.ProgressStub;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.gui.trees.FilterTreeModel;
import ss.itunes.ITunesActionQueue;
import ss.itunes.ITunesUtil;
import ss.license.LicenseState;
import ss.license.StoreCheck;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.transcoder.FFProbe;
import ss.transcoder.Transcoder;
import ss.util.NuFiles;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.thread.Deadlock;

public class DebugActions 
{
	/**
	 * Set lazily by getInstance and null until the first call.
	 */
	static DebugActions instance = null;
	
	/**
	 * The first call stores the new object in instance and then runs init, so later calls return
	 * the same registry without registering the actions again.
	 */
	public static DebugActions getInstance()
	{
		if (instance == null) 
		{
			instance = new DebugActions();
			instance.init();
		}
		return instance;
	}
	
	/**
	 * An inner (non-static) class, so every action keeps a reference to the owning DebugActions;
	 * the playlist tasks reach getSelected through DebugActions.this because of this.
	 */
	public abstract class Action extends ProgressStub 
	{
	    public final String name;
	    public final boolean gui;
	    
	    Action(String n, boolean g)
	    {
			// The name is the map key, so it must not be empty; this check runs only with
			// assertions enabled, and a null name throws NullPointerException here.
			assert(n.length() != 0);
			this.name = n;
			// gui is only stored; nothing in this class reads it, so its meaning is up to whoever
			// runs the action.
			this.gui =g;
	    }
	    /**
	     * Returns a string for the caller to show; most tasks return an empty string and report
	     * through the logs instead.
	     */
	    public abstract String task() throws Exception;
	}
	/**
	 * List of debug actions, in the order they were added. 
	 */
	ArrayList<Action> list = new ArrayList<Action>();
	/**
	 * Map of debug actions by name. 
	 */
	HashMap<String,Action> map = new HashMap<String,Action>();

	public Action getAction(String n)
	{
		// Returns null for a name that was never registered.
		return map.get(n);
	}
	/**
	 * Add a debug action to list and map.  
	 * 
	 * @param a The debug action to add. 
	 */
	Action addDebug(Action a) 
	{
		list.add(a);
		// Duplicate names are caught only with assertions on; otherwise the list keeps both
		// actions while the map points to the later one.
		assert(!map.containsKey(a.name));
		map.put(a.name, a);
		return a;
	}
	void init()
	{
		boolean supersync_dev_only = SuperSyncConstants.supersync_dev_only;
		// more gates the optional actions below; each if (more) covers only the single addDebug
		// call that follows it.
		boolean more = false;
		addDebug(new Action("Quit iTunes",true) {
			@Override
			public String task() throws IOException {
				ITunesUtil.quitITunes();
				return "";
			}
		});
		// Builds a fresh model instead of reading the live tree, and returns its inspect() text as
		// the action's result.
		addDebug(new Action("new FilterTreeModel", false) {
			@Override
			public String task() {
				FilterTreeModel m = new FilterTreeModel();
				return m.inspect();
			}
		});
		addDebug(new Action("Probe Selected", false) {
			@Override
			public String task() throws Exception {
				// On the display thread the task re-runs itself on a new thread, waits up to 10000
				// ms and returns the empty string; off that thread it probes only the first
				// selected track whose file exists, then stops.
				if (SWTAsync.inDisplayThread()) return runInThread(this,10000);
				for (Track t : SelectedTracks.getSelectedTracks()) {
					File f = t.getFileExists();
					if (f != null) {
						DebugLog.println("Probing: " + f);
						FFProbe probe = new FFProbe(f);
						probe.setTrackMeta(t);
						return "";
					}
				}
				return "";
			}
		});
		addDebug(new Action("Replace Remote Track",true) {
			@Override
			public String task() throws Exception {
				EventManager.instance.actionReplaceTracks(77);
				return "";
			}
		});
		addDebug(new Action("Refresh Tree",true) {
			@Override
			public String task() {
				FilterTree.instance.needRefresh();
				return "";
			}
		});
		addDebug(new Action("Debug Tree",true) {
			@Override
			public String task() {
				FilterTree.instance.debugGUI();
				return "";
			}
		});
		addDebug(new Action("Test License",true) {
			@Override
			public String task() {
				// Shows the message for every LicenseState value in declaration order, with no
				// parent window, so the dialogs appear one after another.
				for (LicenseState s : LicenseState.values()) {
					ActivateDialog.showLicenseMessage(null, s);
				}
				return "";
			}
		});
		addDebug(new Action("Deadlock Report",true) {
			@Override
			public String task() {
				// Without a running Deadlock instance the task returns a notice instead of a
				// report.
				if (Deadlock.instance != null) {
					return Deadlock.instance.sendReport("TEST REPORT");
				} else {
					return "Deadlock not running...";
				}
			}
		});
		if (more) 
		addDebug(new Action("Increment Year Tag",true) {
			@Override
			public String task() throws Exception {
				Track t = SelectedTracks.firstSelected();
				// Only the first selected track is changed, and only when it is local; otherwise
				// the task does nothing.
				if (t == null || !t.isLocal()) return "";
				AudioFileIO io = AudioFileIO.getDefaultAudioFileIO();
				File f = t.getFileExists();
				AudioFileIO.read(f);
				AudioFile af = io.readFile(f);
				Tag tag = af.getTag();
				List<TagField> list = tag.getFields(FieldKey.YEAR);
				// Start value for the year. An existing year tag of "2005" becomes 2006; an empty
				// value skips the parse and gives 2000; with no year field at all, 1999 is added
				// unchanged.
				int year = 1999;
				if (list != null && list.size() > 0) {
					TagField tf = list.get(0);
					String str = tag.getValue(FieldKey.YEAR, 0);
					if (str.length() > 0) {
						year = Integer.parseInt(str);
					}
					year++;
					tag.setField(FieldKey.YEAR, year + "");
				} else {
					tag.addField(FieldKey.YEAR, year + "");
				}
				// After the tag is written to the file, the in-memory track and the iTunes source
				// get the same year, so all three agree.
				io.writeFile(af, null);
				t.setYear(year);
				Source.getITunesSource().updateChangedTrack(t, new ProgressStub());
				return "";
			}
		});
		// The actions in this block are added only when the dev-only constant is set.
		if (SuperSyncConstants.supersync_dev_only)
		{
			addDebug(new Action("Start Daap",false) {
				@Override
				public String task() {
					ss.daap.server.Test.startDaap();
					return "";
				}
			});
			addDebug(new Action("Stop Daap",false) {
				@Override
				public String task() {
					ss.daap.server.Test.stopDaap();
					return "";
				}
			});
			addDebug(new Action("Find Album-Artists",false) {
				@Override
				public String task() {
					ArrayList<Track> l = new ArrayList<Track>();
					for (Track t : TrackManager.getInstance().getLocalTracks()) {
						String a = t.getArtist();
						String aa = t.getAlbumArtist();
						// length() is called directly on both getters, so they must return
						// non-null strings; a track is kept only when both values are set and
						// differ.
						if (a.length()>0 && aa.length()>0 && !a.equals(aa)) {
							l.add(t);
						}
					}
					// The matching tracks are shown in the table and also printed to standard
					// error as comma-separated rows under the header below.
					TrackTable.instance.displayTracksAsync(l);
					System.err.println("Artist, AlbumArtist, Album, Title");
					for (Track t : l) {
						System.err.println(t.getArtist() + ", " + t.getAlbumArtist() + ", " + t.getAlbum() + ", " + t.getTitle());
					}
					return "";
				}
			});
			addDebug(new Action("List Tags Probed",false) {
				@Override
				public String task() {
					FFProbe.getTagTypes();
					return "";
				}
			});

			addDebug(new Action("New Vs Old",false) {
				@Override
				public String task() {
					EventManager.instance.debugAction();
					return "";
				}
			});
			

			addDebug(new Action("Compare Probed Track",false) {
				@Override
				public String task() {
					try {
						Track track = SelectedTracks.firstSelected();
						// Max debug is on only around the probe and is reset after the catch
						// block, so it is switched off even when nothing is selected and the probe
						// throws.
						Transcoder.setMaxDebug(true);
						Track test = FFProbe.createTrack(track.sourceID,track.getFileExists());
						final Track[] tracks = new Track[] {track,test};
						// The stored track and the freshly probed one are wrapped as a two-track
						// selection for side-by-side inspection.
						SelectedTracks st = new SelectedTracks(tracks, false);
						// The inspector window has to open on the SWT thread, so it is queued
						// through SWTAsync, which captures st.
						SWTAsync.run(new SWTAsync("") {
							@Override
							public void task() {
								DuplicateInspectorWindow.open(null, st);
							}
						});
					} catch (Throwable t) {
						t.printStackTrace();						
					}
					Transcoder.setMaxDebug(false);
					return "";
				}
			});
			
			addDebug(new Action("Probe and Compare Tracks",false) {
				@Override
				public String task() {
					try {
						// Called from the display thread, the task starts a copy of itself on a
						// new thread without waiting and returns at once; that copy does the
						// comparison.
						if (SWTAsync.inDisplayThread()) {
							runInThread(this,0);
							return "running async";
							}
					} catch (Throwable t) {
						t.printStackTrace();						
					}
					int mismatch = 0;
					int total = 0;
					ArrayList<Track> mismatches = new ArrayList<Track>();
					ArrayList<String> problems = new ArrayList<String>();
					// Counts, per element, how many tracks failed on it; read-only elements never
					// enter this map.
					HashMap<TrackElement,Integer> counts = new HashMap<TrackElement,Integer>();
					for (Track track : SelectedTracks.getInstance().getTracks()) {
						// Tracks whose kind reports isAudible() are skipped, and so are tracks
						// with no existing file; only tracks with an existing file count toward
						// total.
						if (track.getKind().isAudible()) continue;						
						File f = track.getFileExists();
						if (f != null) {
							++total;
						    try  {
								Track test = FFProbe.createTrack(track.sourceID,f);
								test.setLocation(f.getName());
								boolean eq;
								String what = "";
								boolean ok = true;
								// Each probe tag is compared between the stored track and the
								// probed copy. Both null counts as equal; otherwise a missing side
								// takes the element default, and a mismatch is excused when the
								// stored track has no value set for that element.
								for (TrackElement e : TrackElementManager.probeTags) {
									 
									eq = true;
									Comparable c1 = (Comparable) track.getMetaObject(e);
									Comparable c2 = (Comparable) test.getMetaObject(e);
									if (c1 != null || c2 != null) {
										if (c1 == null) c1 = e.getDefault();
										if (c2 == null) c2 = e.getDefault();
										if (c1 == null) eq = c2 == null;
										else eq = c1.equals(c2);
										if (!eq && !track.hasMeta(e)) eq = true;
									}
									if (!eq) {
										// Some differences are let through: comments and bitrate
										// always pass, and time passes when both tracks report the
										// same getSeconds value, so differences smaller than the
										// seconds value do not fail a track.
										switch (e) {
										case kComments: eq = true;
											break;
										case kBitrate: eq = true;
											break;
										case kTime: {
											int secs1 = track.getSeconds();
											int secs2 = test.getSeconds();
											if (secs1 == secs2) eq = true;
										}	
											break;
										}
									}
									// Each remaining difference is added to the problem text, one
									// per line, and printed; only writable elements clear ok and
									// raise the count for that element.
									if (!eq) {
										String prob = e + ": " + track.getMeta(e) + " != " + test.getMeta(e);
										if (what.length() > 0) what += "\n";
										what += prob;
										System.err.println(prob);
										if (!e.readOnly()) {
											ok = false;
											if (counts.containsKey(e)) {
												counts.put(e, counts.get(e) + 1);
											} else {
												counts.put(e, 1);
											}
										}
									}	
								}
								// The stored track keeps the problem text as its debug string, and
								// its marked flag is set to !ok, so a track that now matches loses
								// an earlier mark.
								if (what.length()>0) track.setMeta(TrackElement.kDebugStr, what);
								track.setFlag(TrackFlag.kMarked, !ok);
								// mismatches and problems are filled together, so index x in the
								// second pass pairs each track with its own problem text.
								if (!ok) {
									mismatches.add(track);
									problems.add(what);
									++mismatch;
								}
							} catch (Throwable t) {
								DebugLog.report(t, "Error with " + track);
							}
						}
					}
					System.out.println("Compared. Mismatch: " + mismatch + " of " + total);
					NuUtils.inspectMap(counts);
					Transcoder.getMaxDebug();
					// The second pass probes each failing file again with max debug on, so the
					// verbose output lands next to the printed problems; the probed result is
					// dropped and any error is only printed.
					Transcoder.setMaxDebug(true);
					int x = 0;
					for (Track t : mismatches) {
						String what = problems.get(x++);
						try {
							System.err.println(t.toString() + " Problems: " + what);
							FFProbe.createTrack(t.sourceID, t.getFileExists());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Transcoder.setMaxDebug(false);
					return "";
				}
			});

			addDebug(new Action("SyncTag Tracks",false) {
				@Override
				public String task() {
					try {
						// Same comparison as Probe and Compare Tracks, but the copy comes from
						// ToTrack.createTrack and the tag set is syncTaggerTags; from the display
						// thread it waits up to 20000 ms for the spawned run before returning.
						if (SWTAsync.inDisplayThread()) {
							runInThread(this,20000);
							return "running async";
							}
					} catch (Throwable t) {
						t.printStackTrace();						
					}
					int mismatch = 0;
					int total = 0;
					ArrayList<Track> mismatches = new ArrayList<Track>();
					ArrayList<String> problems = new ArrayList<String>();
					HashMap<TrackElement,Integer> counts = new HashMap<TrackElement,Integer>();
					for (Track track : SelectedTracks.getInstance().getTracks()) {
						if (track.getKind().isAudible()) continue;						
						File f = track.getFileExists();
						if (f != null) {
							++total;
						    try  {
								Track test = ToTrack.createTrack(track.sourceID,f);
								test.setLocation(f.getName());
								boolean eq;
								String what = "";
								boolean ok = true;
								for (TrackElement e : TrackElementManager.syncTaggerTags) {
									 
									eq = true;
									Comparable c1 = (Comparable) track.getMetaObject(e);
									Comparable c2 = (Comparable) test.getMetaObject(e);
									if (c1 != null || c2 != null) {
										if (c1 == null) c1 = e.getDefault();
										if (c2 == null) c2 = e.getDefault();
										if (c1 == null) eq = c2 == null;
										else eq = c1.equals(c2);
										if (!eq && !track.hasMeta(e)) eq = true;
									}
									if (!eq) {
										switch (e) {
										case kComments: eq = true;
											break;
										case kBitrate: eq = true;
											break;
										case kTime: {
											int secs1 = track.getSeconds();
											int secs2 = test.getSeconds();
											if (secs1 == secs2) eq = true;
										}	
											break;
										}
									}
									if (!eq) {
										String prob = e + ": " + track.getMeta(e) + " != " + test.getMeta(e);
										if (what.length() > 0) what += "\n";
										what += prob;
										System.err.println(prob);
										if (!e.readOnly()) {
											ok = false;
											if (counts.containsKey(e)) {
												counts.put(e, counts.get(e) + 1);
											} else {
												counts.put(e, 1);
											}
										}
									}	
								}
								if (what.length()>0) track.setMeta(TrackElement.kDebugStr, what);
								track.setFlag(TrackFlag.kMarked, !ok);
								if (!ok) {
									mismatches.add(track);
									problems.add(what);
									++mismatch;
								}
							} catch (Throwable t) {
								DebugLog.report(t, "Error with " + track);
							}
						}
					}
					System.out.println("Compared. Mismatch: " + mismatch + " of " + total);
					NuUtils.inspectMap(counts);
					Transcoder.getMaxDebug();
					Transcoder.setMaxDebug(true);
					int x = 0;
					for (Track t : mismatches) {
						String what = problems.get(x++);
						try {
							System.err.println(t.toString() + " Problems: " + what);
							ToTrack.createTrack(t.sourceID, t.getFileExists());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Transcoder.setMaxDebug(false);
					return "";
				}
			});
			
			
			addDebug(new Action("M3U Playlist",false) {
				@Override
				public String task() throws IOException {
					// Files are listed only for a local first selected playlist, but the M3U file
					// is written to the temp directory in either case and its absolute path is
					// returned.
					Playlist fl = getSelected().getFirstSelectedPlaylist();
					if (fl != null && fl.isLocal()) {
						for (File f : fl.getFiles()) {
							System.err.println(f.getAbsolutePath());
						}
					}
					File directory = Globals.getTempDir();
					File pl = M3UManager.instance.saveAsM3U(fl, directory);
					return pl.getAbsolutePath();
				}
			});
		}

		addDebug(new Action("PlaylistInspector",false) {
			@Override
			public String task() {
				PlaylistInspector.show();
				return "";
			}
		});
		addDebug(new Action("Show Unicode Tracks",false) {
			@Override
			public String task() {
				List<Track> l = TrackManager.instance.getUnicodeTracks();
				DebugLog.println("list=" + l.size());
				EventManager.instance.showTracks(l);
				return "";
			}
		});
		addDebug(new Action("Reset Bonjour",false) {
			@Override
			public String task() throws Exception {
				// The action passes itself as the progress object, which works because Action
				// extends ProgressStub.
				SuperSync.instance.resetBonjour(this);
				return "";
			}
		});
		addDebug(new Action("Check-R",false) {
			@Override
			public String task() throws Exception {
				StoreCheck.checkStoreReceipt();
				return "";
			}
		});
		addDebug(new Action("Unicode Test",false) {
			@Override
			public String task() throws Exception {
				return UnicodeTests.RunTest();
			}
		});
		addDebug(new Action("Simple Unicode Test",false) {
			@Override
			public String task() throws Exception {
				return UnicodeTests.SimpleTest();
			}
		});
		addDebug(new Action("Simple Unicode Test 2",false) {
			@Override
			public String task() throws IOException {
				// The Java version and both encoding properties are logged first, since the
				// encodings decide how non-ASCII file names are converted.
				DebugLog.println("java.version:" + System.getProperty("java.version"));
				DebugLog.println("file.encoding:" + System.getProperty("file.encoding"));
				DebugLog.println("sun.jnu.encoding:" + System.getProperty("sun.jnu.encoding"));
				// A relative name built from two escaped non-ASCII characters; getCanonicalFile
				// resolves it against the working directory and does not need the file to exist.
				// The test fails when the canonical name differs from the name given.
				String path = "File-\u00c3\u00a4";
				File file = new File(path);
				File cfile = file.getCanonicalFile();
				if (!file.getName().equals(cfile.getName())) {
					return file.getName() + " not equal to " + cfile.getName();					
				}
				return "Success:";
			}
		});
		addDebug(new Action("Scan Top Level",false) {
			@Override
			public String task() throws Exception {
				Source src = Source.getLocal();
				for (MediaDirectory m : src.getMediaDirectories()) {
					File dir = m.getDir();
					DebugLog.println("Scanning top level of music directory:" + dir.getAbsolutePath());
					// A missing media directory throws and stops the scan, so the directories
					// after it are not visited.
					if (!dir.exists()) throw new Exception("Missing files dir:" + dir.getAbsolutePath());
					for (File f : NuFiles.list(dir)) {
						// Only plain entries are logged; each shows its name with a character
						// dump, whether it exists, and its length, which File.length gives as 0
						// for a missing file.
						if (f.isDirectory()) continue;
						boolean exists = f.exists();
						long len = f.length();
						String name = f.getName();
						DebugLog.println(name + " ( " + NuUtils.toCharDebug(name) + " )");
						DebugLog.println(name + " exists=" + exists + " length=" + len);
					}
				}
				return "";
			}
		});
		addDebug(new Action("Create random playlists",false) {
			@Override
			public String task() {
				Playlist fl = DebugActions.this.getSelected().getFirstSelectedPlaylist();
				// A selected playlist that is not a folder is replaced by null, so randomPlaylist
				// receives either a selected folder or null.
				if (fl!=null && !fl.isFolder()) fl = null;
				for (int x=0;x<2;x++) {
					PlaylistManager.instance.randomPlaylist(fl);
				}
				return "";
			}
		});
		addDebug(new Action("Create playlist folder",false) {
			@Override
			public String task() {
				Playlist fl = DebugActions.this.getSelected().getFirstSelectedPlaylist();
				if (fl!=null && !fl.isFolder()) fl = null;
				// Works like the action above but creates ten random playlists instead of two.
				for (int x=0;x<10;x++) {
					PlaylistManager.instance.randomPlaylist(fl);
				}
				return "";
			}
		});
		if (more)
		addDebug(new Action("Randomize playcount, ratings",false) {
			@Override
			public String task() {
				Random rand = new Random();
				rand.setSeed(System.currentTimeMillis());
				for (Track s : SelectedTracks.getInstance().getTracks()) {
					// Remote tracks are skipped; the change is made on a clone and sent as an
					// update record from the original to the clone.
					if (s.isRemote()) continue;
					Track remote = s.clone(1);
					// nextInt(5) gives 0 to 4, so the rating is one of 0, 20, 40, 60 or 80; the
					// play count below is 0 to 499.
					int r = rand.nextInt(5) * 20;
					remote.setRating(r);
					int p = rand.nextInt(500);
					remote.setPlayCount(p);
					try {
						// A failure on one track is printed and the loop goes on; the row is
						// redrawn only after its update was queued.
						TrackUpdateRecord tur = new TrackUpdateRecord(s,remote);
						ITunesActionQueue.instance.updateTrackBlock(tur,null);
						TrackTable.instance.redrawItem(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return "";
			}
		});
		
		
		
		if (more) 
		addDebug(new Action("Create local playlist from selection",true) {
			@Override
			public String task() {
				EventManager.instance.createPlaylistFromSelection(0);
				return "";
			}
		});
		if (more) 
		addDebug(new Action("Inspect Playlist",false) {
			@Override
			public String task() {
				for (Playlist p : SuperSyncApp.instance.getSelected().getPlaylists()) {
					System.err.println(p.inspect("\n", true));
				}
				return "";
			}
		});
		if (more) 
		addDebug(new Action("Suggest Duplicate Removal",false) {
			@Override
			public String task() {
				Collection<Track> tracks = SuperSyncApp.instance.getSelected().getTracks();
				DuplicateRemoval dr = new DuplicateRemoval(tracks);
				Collection<RemoveDuplicateTodoItem> col = dr.getToRemove();
				for (RemoveDuplicateTodoItem todo : col) {
					// Every suggested duplicate is flagged as trashed before the dialog; on
					// confirmation each keeps the flag only if its doit is set, and when the
					// dialog returns false all of them stay trashed.
					todo.track.setFlag(TrackFlag.kInTrash,true);
				}
				boolean ok = RemoveDuplicatesDialog.show(col);
				if (ok) {
					for (RemoveDuplicateTodoItem todo : col) {
						todo.track.setFlag(TrackFlag.kInTrash,todo.doit);
					}
				}
				return "";
			}
		});
		/**
		 * Code to remove detected duplicates. The important part is that it marks them 
		 * with TrackFlag.kInTrash. Afterwards the user has the opportunity to undo this 
		 * change.
		 */
		if (more) 
		addDebug(new Action("Trash Duplicates",false) {
			@Override
			public String task() {
				Collection<Track> tracks = SuperSyncApp.instance.getSelected().getTracks();
				// An empty selection returns at once without any message.
				if (tracks.size()==0) return "";
				DuplicateRemoval dr = new DuplicateRemoval(tracks);
				ArrayList<Track> sorted = dr.getSorted();
				Collection<Track> dups = dr.getTracksToRemove();
				if (dups.size() == 0) {
					String msg = "No duplicates were detected. Select one or more tracks marked as duplicate and try again.";
					MessageBoxFactory.showInfo(null,"No duplicates" , msg);
					return "";
				}
				//
				// Display message according to results of duplicate removal.
				//
				
				String msg = "";
				String title = "";
				// Example: three duplicates give "SuperSync found 3 tracks that have been added to
				// the trash."; each category line appears only when its count is above zero.
				msg += "SuperSync found " + dups.size() + " track";
				if (dups.size()>1) msg += "s";
				msg += " that have been added to the trash.\n\n";
				if (dr.fileDups>0) msg += "  File Duplicates:" + dr.fileDups + "\n";
				if (dr.formatDups>0) msg += "  Format Duplicates:" + dr.formatDups + "\n";
				if (dr.possibleDups>0) msg += "  Possible Duplicates:" + dr.possibleDups
						+ " * These should be carefully reviewed!\n";
				msg += "\n\nThese are suggested duplicates to be reviewed before emptying the trash.";
				msg += "\n\nDo you want to keep them in the trash or undo the changes?";
				//
				// Mark the duplicates as trashed and show them in the UI.
				//
				TrackManager.instance.setFlags(dups, TrackFlag.kInTrash, true);
				FilterTree.instance.needRefresh();
				TrackTable.instance.displayTracksAsync(sorted);				
				//
				// Display the prompt
				//
				title = "Mark Duplicates for Trash?";
				String[] buttons = new String[] {"Undo Changes","Keep Changes"};
				int result = MessageBoxFactory.doMessageDialogGUI(null, GUI.i18n.getTranslation(title), msg,
						3, buttons, 1);
				// Button 0 is "Undo Changes", which clears the flag again; any other result keeps
				// the tracks trashed, and the tree is refreshed after either choice.
				if (result == 0) {
					//
					// User does not want the changes
					//
					TrackManager.instance.setFlags(dups, TrackFlag.kInTrash, false);
				}
				FilterTree.instance.needRefresh();
				return "";
			}
		});
		if (more) 
		addDebug(new Action("Get Locale",false) {
			@Override
			public String task() throws IOException {
				String[] local = new String[] {"locale"};
				// Runs the system locale command and returns its output as the result.
				return PlatformUtils.execCommand(local);
			}
		});
		if (more) 
		addDebug(new Action("Compare Track File Paths",false) {
			@Override
			public String task() {
				try {
					// Uses the first selected track; an empty selection throws here and is
					// reported by the catch below.
					Track t = SelectedTracks.getInstance().getTracks().get(0);
					String path = ITunesActionQueue.instance.getPath(t);
					DebugLog.println("Get Track Path returned: " + path);
					if (path.length() > 0) {
						File f1 = new File(path);
						File f2 = t.getFile();
						DebugLog.println(FileShop.compareFilePaths(f1, f2));
						File p1 = f1.getParentFile();
						File p2 = f2.getParentFile();
						if (p1 != null && p2 != null) DebugLog.println(FileShop.compareFilePaths(p1, p2));
						// Takes the parent from the iTunes path if it exists, else the track's own
						// parent, and prefers the track's own file over the iTunes path; every
						// entry of that directory is then compared with the chosen file.
						File dir = p1.exists()?p1:p2;
						File file = f2.exists()?f2:f1;
						if (dir.exists()) {
							if (file.exists()) {
								for (File f : NuFiles.list(dir)) {
									DebugLog.println("f=" + f.getName());
									DebugLog.println(FileShop.compareFilePaths(f, file));
								}
							}
						}
					} else {
						DebugLog.println("iTunes returned no path." + t.getLocation());
					}
				} catch (Throwable t) {
					DebugLog.report(t);
				}
				return "";
			}
		});
		if (more) 
		addDebug(new Action("Quick Import",false) {
			@Override
			public String task() {
				ITunesSource src = Source.getITunesSource();
				// The iTunes source may be null, in which case nothing is imported.
				if (src != null) {
					src.quickImport();
				}
				return "";
			}
		});

		if (more) 
		addDebug(new Action("Check All",false) {
			@Override
			public String task() throws Exception {
				Source.getITunesSource().setAllChecked(null);
				return "";
			}
		});
		if (more) 
		addDebug(new Action("Compare File Paths",true) {
			@Override
			public String task() {
				int same = 0;
				int diff = 0;
				int noPath = 0;
				int total = 0;
				// Compares each synchronized track's relative path with that of its first
				// synchronized counterpart; if either path is empty the pair counts as noPath, so
				// total equals same plus diff plus noPath.
				for (Track t : TrackManager.instance.getFlagTracks(TrackFlag.kSynchronized)) {
					Track c = t.getFirstSynchronizedTrack();
					String p1 = t.getMeta(TrackElement.kRelPath);
					String p2 = c.getMeta(TrackElement.kRelPath);
					if (p1.length() > 0 && p2.length()>0) {
						if (!p1.equals(p2)) {
							System.err.println("p1=" + p1 + "\np2=" + p2);
							String n1 = p1;
							String n2 = p2;
							// Keeps the text after the last '|'; with none, lastIndexOf gives -1
							// and the whole path is kept. Example: "Music|Album|Song.mp3" gives
							// "Song.mp3".
							n1 = p1.substring(p1.lastIndexOf('|') + 1);
							n2 = p2.substring(p2.lastIndexOf('|') + 1);
							System.err.println(NuUtils.toCharDebug(n1));
							System.err.println(NuUtils.toCharDebug(n2));
							System.err.println("Match: " + n1.equals(n2));
							diff++;
						} else {
							same++;
						}
					} else {
						noPath++;
					}
					total++;
				}
				return "Same=" + same + " diff=" + diff + " noPath=" + noPath + " total=" + total;
			}
		});
	}
	/**
	 * Shorthand used by the playlist actions, directly or through DebugActions.this.
	 */
	private SelectedTracks getSelected() {
		return SelectedTracks.getInstance();
	}
	/**
	 * Returns the registry's own list in registration order, not a copy, so changes made by the
	 * caller change the registry.
	 */
	public ArrayList<Action> getList()
	{
		return list;
	}
	/**
	 * Runs the action on a new thread named after it, waiting up to waitMs for it
	 * when waitMs is positive. Errors thrown by the action are ignored.
	 */
	static String runInThread(final Action action, long waitMs) throws InterruptedException
	{
		// The thread takes the action's name, which identifies it in thread listings.
		Thread t = new Thread(new Runnable() 
		{
			public void run() 
			{
				try {
					// The string that task() returns is dropped; the caller always gets the empty
					// string below.
					action.task();					
				} catch (Throwable t) {
				}
			}
		}, action.name);
		t.start();
		// The waitMs > 0 check matters because join(0) would wait without limit; with 0 the caller
		// returns at once, and after a timeout the thread also keeps running on its own.
		if (waitMs>0) t.join(waitMs);
		return "";
	}
}
