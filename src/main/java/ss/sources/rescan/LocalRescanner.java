package ss.sources.rescan;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;

import ss.crc.ArtworkCache;
import ss.crc.CRCTrackManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.TrackTodoDialog;
import ss.gui.progress.IProgressLogger;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.sources.ITunesSource;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.TodoRunner;
import ss.supersync.Directories;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFileMap;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.util.BugSender;
import ss.util.EventTimer;
import ss.util.MemInfo;
import ss.util.NuFiles;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class LocalRescanner extends IRescanner implements SuperSyncConstants, Version {
    /**
     * When true, addNewFiles passes each new track straight to src.add instead of queuing an
     * AddTrack item, so those tracks bypass checkResults and the preview dialog.
     */
    private boolean addImmediately = false;

    // config options to use
    final RescanOptions options;

    boolean verbose() {
        return options.verbose();
    }

    final LocalDirectorySource src;
    final SuperSync sync = SuperSync.instance;

    /**
     * Written by userCanceled, which can be called from outside the rescan thread, and read inside
     * the scan loops. Being volatile makes that write visible to the running loop without a lock.
     */
    volatile boolean canceled = false;

    /**
     * Holds the files and directories found on disk. It stays null unless run's disk walk
     * executes, and deleteEmptyFolders reads its directory list.
     */
    TrackProcessor mediaFiles;

    /**
     * The last non-null task and subtask given to setTask, kept so getScannerStatus can report
     * them.
     */
    String curTask = "";
    String subTask = "";

    // results:
    ArrayList<TrackTodoItem> todoList = new ArrayList<TrackTodoItem>();

    //--------------------------- populated during the first phase of processing.
    ArrayList<Track> crcList = new ArrayList<Track>();
    /**
     * A set, so a track that is both modified and covered by the reprobe option has its tags read
     * only once.
     */
    HashSet<Track> reprobeTags = new HashSet<Track>();
    //---------------------------

    // stats about things found during the scan
    public int[] stats = new int[RescanOptions.OPT.values().length];


    public LocalRescanner(LocalDirectorySource s, RescanOptions options) {
        super("Local Library Rescanner");
        src = s;
        this.options = options;
    }

    @Override
    public void println(String o) throws InterruptedException {
        // Can throw InterruptedException from the progress object; println_quiet is the variant
        // that does not.
        progress.println(o);
        verbose();
    }

    /**
     * Lets callers that cannot throw, such as rescanArt and run's catch block, still write a line.
     * An interrupt during the write is dropped.
     */
    public void println_quiet(String o) {
        try {
            progress.println(o);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void setTask(String t, String s) throws InterruptedException {
        // A null argument keeps the stored value, so setTask(null, "3 of 10") updates only the
        // subtask line. The superclass still receives the raw arguments, nulls included.
        if (t != null)
            curTask = t;
        if (s != null)
            subTask = s;
        super.setTask(t, s);
    }

    /**
     * Runs the full rescan in order. Each phase is switched by options, and every exit path,
     * including the early return on Cancel, reaches the finally block that closes the log and
     * tells the source the rescan finished.
     */
    @Override
    public void run() {
        assert (progress != null);
        assert (progress instanceof IProgressLogger);

        // setup the initial rescan report. This will be saved to the log file, if it exists.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        // SimpleDateFormat.format accepts a Number as milliseconds since the epoch, so the boxed
        // current time prints in the default locale's date pattern.
        String initialMessage = dateFormat.format(new Long(System.currentTimeMillis()))
                + " starting rescan of " + src.getShortDesc() + " contains " + src.getCount() + " tracks. ";


        // Looked up once here. If it is null, tag differences found in the reprobe phase are
        // computed but never queued as updates.
        ITunesSource isrc = Source.getITunesSource();

        // Becomes true only after every step completes, so the catch block reports to the source
        // only when the run failed partway.
        boolean done = false;

        File logFile = new File(Directories.instance.getLogDir(), "rescan_log.txt");
        try {
            if (isVerbose()) {
                println("Running in Verbose Mode with Rescan Options: " + options.inspect());
                println(MemInfo.instance().getMemory());
            }

            // Removes the previous run's log before openLogFile, so each log holds a single
            // rescan.
            if (logFile.exists())
                logFile.delete();
            if (progress instanceof IProgressLogger) {
                IProgressLogger pde = (IProgressLogger) progress;
                pde.openLogFile(logFile);
            }

            setTask(initialMessage, "");
            setTask("Saving rescan results to file " + logFile.getAbsolutePath(), "");

            // quick validation of the app and the source before the rescan.
            if (SuperSyncApp.instance != null)
                SuperSyncApp.instance.quickValidate();
            // An empty string means the source passed validation. Any message aborts the run by
            // throwing into the catch block below.
            String qvalidate = src.quickValidate();
            if (qvalidate.length() > 0)
                throw new Exception(qvalidate);

            // only proceed if there is a valid connection to iTunes
            if (src.isITunesSource()) {
                ITunesSource its = (ITunesSource) src;
                String m = its.checkTooOld();
                String err;
                int i;
                // Retries until the connection check returns an empty error. The user can answer
                // Yes to retry, No to continue without the connection, or Cancel to return.
                // Headless or non-preview runs cannot ask, so a failed check throws instead.
                while (true) {
                    setTask("Starting iTunes check", m);
                    err = its.checkITunesConnection(this, true, false, false);
                    if (err.length() == 0)
                        break; // success, everyone is happy with iTunes.
                    if (Platform.isHeadless() || !options.previewResults()) {
                        // report error and cancel rescan.
                        throw new Exception("Cannot proceed with Library Check because connection to iTunes failed.\n"
                                + err);
                    }

                    // try again? or cancel.
                    String message = "";
                    message += "Error communicating with iTunes. \n\nPlease quit iTunes and click Yes to try again.\n";
                    message += "Click No to continue without a connection to iTunes.\n";
                    message += "Click Cancel to stop the rescan.\n\n";
                    message += "The error message is: \n";
                    message += err;
                    i = MessageBoxFactory.askYesNoCancel(null, "iTunes error", message, SWT.YES);

                    if (i == SWT.CANCEL) {
                        // Returning inside the try still runs the finally block, so the log is
                        // closed and rescanFinished is called.
                        return; // abort.
                    } else if (i == SWT.YES) {
                        continue; // try connecting again.
                    } else if (i == SWT.NO) {
                        break; // proceed anyway.
                    }
                }
            }

            TodoRunner temp = new TodoRunner(null, this);
            temp.waitOnTasks();


            if (options.remove()) {
                EventTimer t0 = new EventTimer();

                setTask("Searching library for tracks in library but not on disk.", "");
                // Queues a RemoveLink item for each track with no file on disk and collects
                // modified tracks. account then refreshes counts so the RemoveLink total printed
                // next is current.
                findMissingAndModified();
                account();
                println(t0.reportString("Found " + count(TrackTodoAction.RemoveLink) + " track(s) with bad file links"));

                // CRCs are recalculated for modified tracks only after the library loop ends,
                // keeping the expensive work out of that pass.
                if (crcList.size() > 0) {
                    setTask("Calculating " + crcList.size() + " CRCs", "");
                    int count = 0;
                    for (Track t : crcList) {
                        CRCTrackManager.instance.calcCRC(t);
                        count++;
                        setTask(null, count + " " + t.toString());
                    }
                    crcList.clear();
                }

                if (reprobeTags.size() > 0) {
                    setTask("Scanning " + reprobeTags.size() + " track tags", "");
                    int count = 0;
                    for (Track t : reprobeTags) {
                        File f = t.getFileExists();
                        if (f != null) {
                            // The clone keeps the pre-scan tags, so getMetaDifferences can compare
                            // the freshly read tags against them. The comparison is limited to the
                            // elements getMetaWeCanChange returns.
                            Track prev = t.clone(t.sourceID);
                            src.determineTrackTagsInFile(f, t);

                            // todo: check to see if this is on our white list?
                            ArrayList<TrackElement> changes = TrackManager.instance.getMetaDifferences(t, prev, TrackElementManager.instance.getMetaWeCanChange());
                            if (changes.size() > 0) {
                                // optimization.. don't bother sending updates that can't be done.
                                if (isrc != null) {
                                    // The item carries the changed elements in data and the old
                                    // copy in otherTrack, so the task that runs later has both the
                                    // new and the previous values.
                                    TrackTodoItem todo = add(TrackTodoAction.UpdateITunesTrack, t, changes.size() + " change(s) found");
                                    todo.data = TrackElementManager.toArray(changes);
                                    todo.otherTrack = prev;
                                }
                            }
                        }
                        count++;
                        setTask(null, count + " " + t.toString());
                    }
                    reprobeTags.clear();
                }
            }

            EventTimer evt = new EventTimer();

            for (MediaDirectory m : src.getMediaDirectories())
                println(m.inspect());


            // The disk walk runs when adding files, or when empty-folder deletion is requested and
            // no walk has happened yet, because deleteEmptyFolders needs mediaFiles.getDirs().
            if (options.add() || (options.delEmptyDirs() && mediaFiles == null)) {
                setTask("Scanning files...", "");
                // overall progress bar, details about the current file being looked at.
                progress.println("Scanning directories... This will take a while..");
                mediaFiles = new TrackProcessor(progress);
                src.getMediaFilesOnDisk(mediaFiles);
                println(evt.reportString("Scanning directories complete"));
                println("Found " + mediaFiles.fileCount + " files and " + mediaFiles.dirCount
                        + " directories on disk.");


                // build track filename map:
                TrackFileMap fileTrackMap = new TrackFileMap();
                // The map is given the disk file list and then every library track. addNewFiles
                // looks each disk file up in it to find the track that already points at that
                // file.
                fileTrackMap.setCache(mediaFiles.getFiles());



                int count = 0;
                Track[] all = src.getAllTracks();
                for (Track t : all) {
                    count++;
                    fileTrackMap.add(t);
                    // needUpdate throttles progress text so the loop does not redraw on every
                    // track.
                    if (progress.needUpdate())
                        setTask("Checking track files", count + " of " + all.length);
                }

                if (options.add()) {
                    EventTimer t1 = new EventTimer();
                    addNewFiles(fileTrackMap);
                    println(t1.reportString("Scanning disk for missing tracks..."));

                    // 2. look for any temp files in the list.
                    setTask("Finding temp tracks to delete... Searching " + mediaFiles.getFiles().size() + " tracks.", "");
                    int temp1 = findTempFilesToDelete();
                    println("found " + temp1 + " temp track(s)");
                }


                // Emptied once addNewFiles and the temp-file search are done; nothing later in the
                // run reads it.
                fileTrackMap.clear();
            }

            if (options.art()) {
                setTask("Rescanning artwork...", "");
                rescanArt();
            }


            // A failure in checkResults is sent through BugSender and swallowed, so the queued
            // actions still run.
            if (todoList.size() > 0) {

                try {
                    checkResults();
                } catch (Throwable th) {
                    BugSender.quickSend("Error with checkResults", "" + th);
                }


                // The save flag is set before and after rescanComplete, so the save step below
                // runs whenever any item was queued.
                src.setNeedSave(true);
                rescanComplete();
                src.setNeedSave(true);
            }

            if (src.getNeedSave()) {
                setTask("Saving changes...", "");
                src.save();
            }


            // Reported through println_quiet, so a pending interrupt cannot stop the run at this
            // point.
            int tc = TrackManager.instance.getFlagCount(TrackFlag.kInTrash);
            if (tc > 0) {
                println_quiet("Note: You have " + tc + " track(s) in the trash. Select Empty Trash from the Action Menu to delete...");
            }
            String sub = "";
            if (!Platform.isHeadless())
                sub = "Click 'Done' to exit.";

            if (isVerbose())
                println(MemInfo.instance().getMemory());

            setTask("Finished Rescan. Rescan log saved to console and log file.", sub);


            println("Rescan Log: " + logFile.getAbsolutePath());
            // Without a preview, the dialog counts down from 10 to 0, about eleven seconds, then
            // closes. Pressing cancel ends the countdown early. Outside headless mode the close is
            // posted through SWTAsync so it runs on the SWT UI thread.
            if (!options.previewResults()) {
                if (!Platform.isHeadless()) {
                    // give the user a chance to see the completion message before the dialog closes.
                    for (int x = 10; x >= 0; x--) {
                        if (getProgressDialog().canceled())
                            break;
                        Thread.sleep(1000);
                        setTask(null, "Closing dialog in " + x + " seconds.");
                    }

                    SWTAsync.run(new SWTAsync("close") {
                        @Override
                        public void task() {
                            progress.close();
                        }
                    });
                } else {
                    progress.close();
                }
            }

            // Empty folders are removed only after the dialog is closed, and not at all after a
            // cancel.
            if (!canceled && options.delEmptyDirs()) {
                deleteEmptyFolders();
            }
            done = true;

        } catch (Throwable err) {
            // The error is attached to the progress logger first, so it lands in the rescan log
            // before the log is closed in finally.
            if (progress instanceof IProgressLogger)
                progress.setError(err, "unexpected failure... rescan did not complete");

            DebugLog.report(err, "Rescan did not complete");
            err.printStackTrace();

            if (!done) {
                println_quiet("Rescan did not complete: " + err);
                src.report(err, "rescan did not complete.");
                src.println("For details, view the rescan log saved to " + logFile.getAbsolutePath());
            }
        } finally {
            todoList.clear();
            if (progress instanceof IProgressLogger) {
                IProgressLogger pde = (IProgressLogger) progress;
                pde.closeLogFile();
            }
            if (progress != null)
                progress.done();

            src.rescanFinished();
            src.rescanThread = null;
        }
    }

    /**
     * search for problem areas with the rescan results.
     *
     * @throws InterruptedException
     */
    private void checkResults() throws InterruptedException {

        // Both maps are keyed by CRC. If two queued items share a CRC, the later one replaces the
        // earlier one, so each CRC maps to one item.
        HashMap<Long, TrackTodoItem> crcAddMap = new HashMap<Long, TrackTodoItem>();
        HashMap<Long, TrackTodoItem> crcDelMap = new HashMap<Long, TrackTodoItem>();

        // build up a list of new and to-be deleted tracks by the crc:
        for (TrackTodoItem i : todoList) {
            // Items whose track has no CRC cannot be matched and are left out. File-only
            // DeleteFile items are reached through i.track here too.
            if (!i.track.hasCRC())
                continue;
            if (i.action.equals(TrackTodoAction.AddTrack)) {
                Track dup = TrackManager.instance.findByFile(i.track.sourceID, i.track.getFile());
                assert (dup == null);
                crcAddMap.put(i.track.getCRC(), i);
            } else if (i.action.equals(TrackTodoAction.DeleteTrack)) {
                crcDelMap.put(i.track.getCRC(), i);
            }
        }

        println("checking results... Add: " + crcAddMap.size() + " Del: " + crcDelMap.size());
        int found = 0;
        ArrayList<TrackTodoItem> dontDoList = new ArrayList<TrackTodoItem>();

        for (TrackTodoItem a : crcAddMap.values()) {
            assert (a.track != null);
            if (a.track == null)
                continue;
            // A file queued both for deletion and for addition with the same CRC points to a track
            // that was removed and found again. The similarity and the field comparison are logged
            // for the rescan log.
            TrackTodoItem d = crcDelMap.get(a.track.getCRC());
            if (d != null) {
                // identical tracks to add to and delete from our library.
                // Are the two tracks duplicate? or are they really the same?
                TrackFlag flag = TrackManager.instance.findSimilarity(a.track, d.track);
                println("Found Track with identical CRC in add and delete lists:" + flag);
                println(TrackManager.instance.compareTracks(a.track, d.track, "\n "));
                found++;

                if (FileShop.cannonicalFilePathsSame(d.track.getFile(), a.track.getFile())) {
                    todoList.add(d);
                    todoList.add(a);
                }
            }

            // Compares the new track with every library track that shares its CRC and logs how
            // they differ. Pairs that resolve to the same canonical path raise found.
            if (a.track.hasCRC()) {
                for (Track t : TrackManager.instance.findByCRC(a.track)) {
                    if (a.track != t && t != null) {
                        // is this a duplicate?
                        TrackFlag flag = TrackManager.instance.findSimilarity(a.track, t);
                        println("Found Track with identical CRC as one being added. Already in library? :" + flag);
                        println(TrackManager.instance.compareTracks(a.track, t, "\n "));

                        Track dup = TrackManager.instance.findByFile(a.track.sourceID, a.track.getFile());
                        println("findByFile:" + dup);

                        File f1 = t.getFile();
                        File f2 = a.track.getFile();
                        println("File Paths: " + FileShop.compareFilePaths(f1, f2));
                        if (FileShop.cannonicalFilePathsSame(f1, f2)) {
                            found++;
                        }
                    }
                }
            }
            for (TrackTodoItem i : dontDoList)
                todoList.remove(i);
        }
        println("checking results finished, found " + found);
    }

    /**
     * NOTUSED Search for multiple tracks in the same file.
     *
     * @param fileTrackMap
     * @throws InterruptedException
     */
    private void findDuplicateFileEntries(TrackFileMap fileTrackMap) throws InterruptedException {
        // For each file that more than one track points at, the first track is kept and each other
        // track is queued as RemoveDuplicateLink. Because equals is used, a track equal to the
        // kept one is also spared.
        for (ArrayList<Track> list : fileTrackMap.values()) {
            if (list.size() > 1) {
                // more than one track pointing at the same file.
                Track save = determineWhichToKeep(list);
                for (Track t : list) {
                    if (!t.equals(save))
                        add(TrackTodoAction.RemoveDuplicateLink, t, "Save track found from list of " + list.size());
                }
            }
        }
    }

    // keeps the first track of the list.
    private Track determineWhichToKeep(ArrayList<Track> list) {
        return list.get(0);
    }

    /**
     * search for .sstmp files in the mediaFiles list and queue them for deletion.
     *
     * @return number of temp files found
     */
    private int findTempFilesToDelete() {
        // The ".sstmp" suffix check is case-sensitive. Matches are queued as file-only DeleteFile
        // items through the two-argument add, which logs nothing. With 3 such files among 500, the
        // method returns 3.
        int count = 0;
        for (File f : mediaFiles.getFiles()) {
            if (f.getName().endsWith(".sstmp")) {
                add(TrackTodoAction.DeleteFile, f);
                count++;
            }
        }
        return count;
    }

    /**
     * Every failure is caught and reported here, so an artwork problem does not abort the rest of
     * run.
     */
    private void rescanArt() {
        try {
            ArtworkCache cache = src.getArtworkCache(getProgressDialog());
            cache.scan(getProgressDialog());
        } catch (Throwable t) {
            t.printStackTrace();
            println_quiet("Art Rescan did not complete: " + t.getMessage());
            src.report(t, "rescan did not complete.");
        }
    }

    /// 1. look for new files on disk not in the library. (very expensive)
    private void addNewFiles(TrackFileMap fileTrackMap) throws Exception {
        // 1. Find missing tracks
        int total = mediaFiles.getFiles().size();
        setTask("Finding tracks on disk but not in library... " + "Searching " + total + " track(s).", "");

        int count = 0;

        for (File f : mediaFiles.getFiles()) {
            count++;
            if (needUpdate())
                setTask(null, count + " of " + total);

            // A miss in the file map is checked again with findByFile. If that finds a track, the
            // miss is only logged and the track counts as present.
            Track t = fileTrackMap.find(f);
            if (t == null) {
                // double check to prove the map is working, and this track isn't already in the library:
                t = TrackManager.instance.findByFile(src.srcID, f);
                if (t != null)
                    println("Track not in file map!");
            }
            // A track marked for removal counts as absent, so its file is treated as new and can
            // be queued as an AddTrack.
            if (t != null && t.getFlag(TrackFlag.kMarkForRemoval))
                t = null;

            if (t == null) {
                String abs = f.getAbsolutePath();
                String skip = "";
                // The substring checks are case-sensitive. A path such as D:\$RECYCLE.BIN\a.mp3
                // contains "RECYCLE.BIN" and is skipped as "In Trash".
                if (abs.indexOf("RECYCLER") != -1)
                    skip = "In Trash";
                if (abs.indexOf("RECYCLE.BIN") != -1)
                    skip = "In Trash";
                if (abs.indexOf("#recycle") != -1)
                    skip = "In Trash";

                File parent = f.getParentFile();
                // A file whose parent folder name ends in ".tmp" is skipped as "Temp File".
                if (parent != null && parent.getName().endsWith(".tmp"))
                    skip = "Temp File";


                if (skip.length() > 0) {
                    println("Skipping file " + skip + " " + abs);
                    continue;
                }

                // fileToTrack may return null for files it cannot turn into a track. Nothing is
                // queued for those, but the 15 ms pause still applies.
                t = src.fileToTrack(f);
                if (t != null) {
                    println("Found file: " + f.getAbsolutePath());
                    // An unsupported kind is only logged. The track is still added or queued
                    // below.
                    if (!src.supportsKind(t.getKind()))
                        println(src + " does not accept: " + t.getKind() + " for " + t.mediumTitle());
                    else
                        println(" New Track: " + t.mediumTitle());

                    assert (TrackManager.instance.findByFile(src.srcID, f) == null);
                    if (skip.length() == 0) {
                        if (getAddImmediately())
                            src.add(t);
                        else {
                            add(TrackTodoAction.AddTrack, t, "Track found on disk");
                            assert (TrackManager.instance.findByFile(src.srcID, f) == null);
                        }
                    } else {
                        println("Skipping track " + skip + " " + t.toString());
                        assert (TrackManager.instance.findByFile(src.srcID, f) == null);
                    }
                }
                // Each new-file candidate sleeps 15 ms and every file sleeps 5 ms, so 10,000 files
                // on disk cost at least 50 seconds of sleep.
                Thread.sleep(15);// let the UI update.
            }
            Thread.sleep(5);// let the UI update.

            if (canceled)
                break;
        }
    }


    /**
     * look through library for tracks that aren't existing on disk.
     * (expensive because we have to validate each track still exists on disk)
     *
     * @return number of tracks without a file on disk
     * @throws InterruptedException
     */
    private int findMissingAndModified() throws InterruptedException {
        int count = 0;

        EventTimer t0 = new EventTimer();

        Track[] tracks = src.getAllTracks();
        int x = 0;

        for (Track t : tracks) {
            x++;

            // Cloud and URL tracks have no local file to check, so they are never flagged as
            // missing.
            if (t.onCloud() || t.isURLTrack())
                continue;

            // getFileExists returns null when the track's file is gone. Both branches queue
            // RemoveLink and differ only in the logged reason.
            File f = t.getFileExists();
            if (f == null) {
                if (t.hasMatchStatus())
                    add(TrackTodoAction.RemoveLink, t, "Local track not found on disk");
                else
                    add(TrackTodoAction.RemoveLink, t, "Library track not on disk");
                count++;
            } else {
                // only look for modified files matching filenames that haven't been found missing:
                // the expensive one...
                long prev = t.getFileDateModified();
                if (src.isModified(t, f)) {
                    crcList.add(t);
                    reprobeTags.add(t);

                    long cur = t.getFileDateModified();
                    long dif = Math.abs(prev - cur);
                    println("Track modified date: " + prev + "->" + cur + " " + NuUtils.millisecondsToTimeString(dif) + " " + t);


                    // update the existing track's tags from the file on disk.
                    if (!src.isXMLSource())
                    {
                        Track temp = src.fileToTrack(f);
                        if (temp != null) {
                            temp.setPersistentID(null); // the persistent ID is not used in this case.
                            TrackManager.instance.updateTags(temp, t);
                        }
                    }
                }
                // With the reprobe option, every track whose file exists is queued for a tag
                // rescan, not only the modified ones.
                if (options.reprobe())
                    this.reprobeTags.add(t);
            }
            if (canceled)
                break;
            if (needUpdate()) {
                setTask(null, "Found " + todoList.size() + ". Scanned " + x + " of " + tracks.length + ". ");
                Thread.sleep(5);// let the UI update.
            }
        }
        println(t0.reportString("Rescan: Finished looking for missing files."));
        return count;
    }

    /**
     * these are added to the todo list and can be later processed.
     *
     * @param action
     * @param s
     * @param why
     * @return the new todo item
     * @throws InterruptedException
     */
    private TrackTodoItem add(TrackTodoAction action, Track s, String why) throws InterruptedException {
        // Returns the item so a caller can attach extra data, as the reprobe phase does with data
        // and otherTrack.
        TrackTodoItem a = new TrackTodoItem(s, action);
        todoList.add(a);
        println(action.name() + " " + s.mediumTitle() + " " + why);
        return a;
    }

    private void add(TrackTodoAction action, File f) {
        // Queues a file-only action without logging; used for temp files, which have no track.
        todoList.add(new TrackTodoItem(f, action));
    }

    /**
     * Indexed by TrackTodoAction ordinal. The values are valid only right after account() and are
     * handed to the preview dialog.
     */
    int[] counts = new int[TrackTodoAction.values().length];

    /**
     * Counts only items whose doit flag is set. Items with doit false are left out of every total
     * and message built from counts.
     */
    private void account() {
        for (int x = 0; x < counts.length; x++)
            counts[x] = 0;
        for (TrackTodoItem i : todoList) {
            if (i.doit)
                counts[i.action.ordinal()]++;
        }
    }

    private int count(TrackTodoAction action) {
        return counts[action.ordinal()];
    }

    /**
     * Builds the summary from fresh counts, lets the source handle Modified items first, then runs
     * every queued task or opens the preview. In preview mode nothing changes unless the dialog
     * returns true.
     */
    private synchronized void rescanComplete() throws InterruptedException {
        account();
        int toAdd = count(TrackTodoAction.AddTrack);
        int modified = count(TrackTodoAction.Modified);
        int removeLinks = count(TrackTodoAction.RemoveLink);

        String msg = "Library rescan complete. Tracks to add: " + toAdd + ". Links to remove: " + removeLinks;
        if (modified > 0)
            msg += " Tracks that may have changed: " + modified + ".";

        int toDel = count(TrackTodoAction.DeleteFile);
        if (toDel > 0)
            msg += " Temp files to delete: " + toDel;
        println(msg);

        if (todoList.size() > 0) {
            setTask("Updating library...", "");

            // check for modified tracks:
            if (modified > 0) {
                int modCount = modified;
                setTask("Checking for modified files...", "");
                for (TrackTodoItem i : todoList) {
                    // Modified items go to the source one at a time before the preview, so the
                    // source's handling of them happens even if the user later cancels the dialog.
                    if (i.action == TrackTodoAction.Modified && i.doit) {
                        // let the source handle the modified track:
                        Track t = i.track;
                        setTask(null, "");
                        src.handleModifiedTrack(t);
                        setTask(null, "Update " + t.getTitle());
                    }
                }
            }

            if (options.previewResults()) {
                setTask(null, "Preview results...");
                if (TrackTodoDialog.doRescanDialog(null, todoList, counts)) {
                    doIt();
                } else
                    setTask("User clicked cancel, no changes made.", "");
            } else {
                setTask(null, "Starting tasks...");
                doIt();
            }


        } else
            setTask("Your library scan was clean.. No requested changes were needed.", "");
    }

    private synchronized void doIt() throws InterruptedException {
        TodoRunner runner = new TodoRunner(todoList, this);
        runner.runTasks();
        if (SuperSyncApp.instance != null)
            SuperSyncApp.instance.showAll(); // always open the app to show the results.
    }

    // returns number of dirs deleted
    private int deleteEmptyFolders(HashSet<File> dirs) {


        // A single pass over dirs. Folders that hold a file are removed from the caller's set,
        // empty folders are deleted and removed, and folders holding only subfolders stay in the
        // set. The return value is the number of delete attempts.
        ArrayList<File> toDel = new ArrayList<File>();
        ArrayList<File> hasFiles = new ArrayList<File>();


        int count = 0;

        for (File dir : dirs) {
            // check for ability to delete
            if (dir.isDirectory() &&
                    !dir.getName().equals("Automatically Add to iTunes") &&
                    !dir.getName().endsWith(".tmp")) {
                // check for sub folders; and if it has any files:
                ArrayList<File> list = NuFiles.list(dir);
                if (list.size() == 0)
                    toDel.add(dir);
                else {
                    for (File f : list) {
                        if (!f.isDirectory()) {
                            // found an actual file, leave this dir alone.
                            hasFiles.add(dir);
                            break;
                        }
                    }
                }
            }
        }

        for (File f : hasFiles)
            dirs.remove(f);

        for (File f : toDel) {
            dirs.remove(f);
            f.delete();
            count++;
        }

        return count;
    }

    /**
     * Repeats passes until one finds nothing to delete, so nested empty folders disappear from the
     * inside out. For a/b with b empty: pass 1 deletes b, pass 2 deletes a, which is now empty,
     * and pass 3 ends the loop. A folder is dropped from dirs even when delete fails, so the loop
     * cannot revisit it forever. Any exception silently ends the work.
     */
    private void deleteEmptyFolders() throws InterruptedException {
        try {
            setTask("Find empty music directories", "");
            HashSet<File> dirs = new HashSet<File>();
            dirs.addAll(mediaFiles.getDirs());

            ArrayList<File> toDel = new ArrayList<File>();
            ArrayList<File> hasFiles = new ArrayList<File>();


            int count = 0;
            int pass = 1;
            while (true) {

                // The name tests are exact and case-sensitive. A folder with that exact name, or a
                // name ending in ".tmp", is never deleted.
                for (File dir : dirs) {
                    // check for ability to delete
                    if (dir.isDirectory() &&
                            !dir.getName().equals("Automatically Add to iTunes") &&
                            !dir.getName().endsWith(".tmp")) {
                        // check for sub folders; and if it has any files:
                        ArrayList<File> list = NuFiles.list(dir);
                        if (list.size() == 0)
                            toDel.add(dir);
                        else {
                            for (File f : list) {
                                if (!f.isDirectory()) {
                                    // found an actual file, leave this dir alone.
                                    hasFiles.add(dir);
                                    break;
                                }
                            }
                        }
                    }
                }

                // remove these, we don't want them checked in any later passes.
                for (File f : hasFiles)
                    dirs.remove(f);
                hasFiles.clear();

                if (toDel.size() == 0)
                    break;
                for (File f : toDel) {
                    setTask(null, count + ". " + f.getName());
                    dirs.remove(f);
                    f.delete();
                    count++;
                }
                toDel.clear();
                pass++;
            }
        } catch (Exception e) {
            // nothing.
        }
    }

    @Override
    public void userCanceled() {
        // Set before the superclass call, so the scan loops see the cancel at their next check.
        canceled = true;
        super.userCanceled();
    }

    @Override
    public String getScannerStatus(String sep) {
        // While the disk walk is running, its own status takes priority over the task text.
        if (mediaFiles != null && mediaFiles.isInProgress()) {
            return "Scanning " + mediaFiles.getStatus();

        }

        IProgress p = progress;
        // Joins the task and subtask with sep, for example "Scanning files..." and "3 of 10" with
        // sep " - " give "Scanning files... - 3 of 10". The result is empty when no rescan is
        // active.
        if (this.inProgress()) {
            String out = curTask;
            String st = subTask;
            if (st.length() > 0) {
                out += sep + st;
            }
            return out;
        }
        return "";
    }

    @Override
    public boolean inProgress() {
        // Reports true while the rescanner is neither canceled nor done.
        if (!wasCanceled() && !isDone())
            return true;
        else
            return false;
    }

    public boolean getAddImmediately() {
        return addImmediately;
    }

    public void setAddImmediately(boolean addImmediately) {
        this.addImmediately = addImmediately;
    }
}
