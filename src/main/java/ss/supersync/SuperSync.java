/*
 * Acts as the application's central object. The constructor builds and starts the player, two copy
 * queues, the CRC manager, the track and playlist managers and a background thread, and it
 * registers the source, track and playlist managers as listeners of one another. Source events
 * drive the embedded server: opening the local source restarts it on a new thread, closing the
 * local source shuts it down, and every open or close pauses or resumes CRC work. The background
 * thread calls idleTasks about every 30 seconds until Globals.quitting is set. quit() shuts parts
 * down in a fixed order and sets doneQuitting in a finally block, so isDoneQuitting turns true
 * even after an error.
 */
package ss.supersync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import ss.automate.AutomateManager;
import ss.crc.CRCTrackManager;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.itunes.ITunesActionQueue;
import ss.license.LicenseManager;
import ss.logs.TransferLog;
import ss.net.BonjourListener;
import ss.net.ConnectionFactory;
import ss.net.UPnPManager;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.playlists.PlaylistManager;
import ss.queues.CopyQueue;
import ss.queues.Player;
import ss.queues.TrackCopier;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.server.SuperSyncServer;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.tracks.TrackCache;
import ss.tracks.TrackManager;
import ss.transcoder.FFMPEG;
import ss.transcoder.FFProbe;
import ss.util.NuUtils;
import ss.util.i18n.Dictionary;
import ss.util.i18n.SyncI18n;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.thread.Deadlock;

/**
 * One instance is expected: the constructor asserts that the static instance is still null, then
 * stores itself there before building any manager.
 */
public class SuperSync implements SuperSyncConstants, Version, SourceListener
    {
    public final Player                     player;
    /**
     * Both copy queues are started in the constructor and stopped in quit().
     */
    public final CopyQueue                  downloadQueue;
    public final CopyQueue                  uploadQueue;
    public BonjourListener                  bonjourListener;
    static final String                     version                   = "SuperSync";
    public final TrackCache                 cacheManager;
    public final TrackManager               trackManager;
    public final PlaylistManager           playlistManager;
    /**
     * Null whenever the server is disabled, there is no local source, startup failed or
     * closeSuperSyncServer ran; startsuperSyncServer replaces it.
     */
    SuperSyncServer                         superSyncServer;
    public final CRCTrackManager            crcManager;
    public final TrackCopier                trackCopier;
    public final ITunesActionQueue          iTunesUpdater;
    final SourceManager                    sourceManager;

	public static Dictionary i18n = SyncI18n.instance;

    /**
     * Set by the first restartSuperSyncServer call; until then idleTasks skips AutomateManager and
     * applyGlobals does not restart the server.
     */
    boolean                                 finishedFirstTimeSetup    = false;
    public static SuperSync                 instance;
    public static boolean                   licenseProblem            = false;
    boolean                                 moreDebug                 = false;
    boolean                                 hacked                    = false;
    public Date                             startDate                 = new Date();
	public static final String integrityFile = "resources/mp3.dat";
    public final boolean                    kVirtualSelectAll         = true;
	public boolean filterTableChanged = false;

	private Thread periodicEvent;
    
	public boolean rescanCLI = false;

    boolean                                 newUploadsToDisplay       = false;
    public static final String              lf                        = System.getProperty("line.separator");
    public static final byte[]              lfb                       = System.getProperty("line.separator").getBytes();



    public static final String getPublicVersion()
        {
        return "6.1.1";
        }
    public boolean isPlaying()
        {
        return (player != null) ? player.isPlaying() : false;
        }

    public static final String getAppName()
        {
        return version;
        }

    public boolean isDemo()
        {
        return Globals.demo;
        }

    public static final String getAppNameAndVersion()
        {
        return getAppName() + " " + getVersion();
        }

    public static final String getVersion()
        {
        return "6.1.1";
        }

    /**
     * Cached license UID, cleared by resetLicense so the next getPublicKey call reads it again
     * from LicenseManager.
     */
    private static String pub = null;

    public void resetLicense()
        {
        pub = null;
        Globals.licenseChanged(LicenseManager.refresh());
        }

    /**
     * A found UID is cached, but when the license has no UID the fallback "PB1" is returned
     * without caching, so every later call queries LicenseManager again.
     */
    public static final String getPublicKey()
        {
        if (pub == null)
            {
            pub = LicenseManager.getInstance().getFeature("UID");
            if (pub == null)
                return "PB1";
            }

        return pub;
        }

    /**
     * Returns 0, 1 or 2, checked in this order: "PB1" gives 1 if the license has expired and 0
     * otherwise; in demo mode "DEMO1" or "DEMO" gives 0; a key equal to our own public key is
     * logged as a duplicate connect and gives 2; anything else gives 0. Because "PB1" is tested
     * first, the duplicate branch is never reached for it, even when our own key is the "PB1"
     * fallback.
     */
    public static final int checkKey(String key)
        {
        if (key.equals("PB1"))
            {
            if (LicenseManager.getInstance().getState().isExpired())
                return 1;
            else return 0;
            }
        if (Globals.demo && (key.equals("DEMO1") || key.equals("DEMO")))
            return 0;
        if (key.equals(getPublicKey()))
            {
            println("Duplicate connect: " + key + " pub:" + getPublicKey());
            return 2;
            }
        return 0;
        }

    /**
     * Returns true only if an interrupt cut the sleep short, so callers can stop waiting early.
     */
    public boolean sleep(int millis)
        {
        try
            {
            Thread.sleep(millis);
            return false;
            }
        catch (InterruptedException ie)
            {
            return true;
            }
        }

    /**
     * A null message is logged as the text "null" rather than throwing; a String argument goes to
     * the String overload further down instead.
     */
    public static void println(Object message)
        {
        logger.log(Level.INFO, (message != null) ? message.toString() : "null");
        }

    /**
     * Only setting the flag and launching the thread are synchronized; the actual restart runs on
     * a new thread, so this returns at once, and each call starts its own starter thread.
     */
    public synchronized void restartSuperSyncServer()
        {
        finishedFirstTimeSetup = true;
        Thread starter = new Thread("SuperSync Server starter")
            {
            @Override
            public void run()
                {
                startsuperSyncServer();
                }
            };
        starter.start();
        }

    public SuperSyncServer getSuperSyncServer()
        {
        return superSyncServer;
        }

    /**
     * True only when the site is local, uses the same port as our server and that server is
     * running.
     */
    public boolean isOursuperSyncServer(DaapSite site)
        {
        if (superSyncServer != null && site.isLocal() && superSyncServer.getPort() == site.getPort() && superSyncServer.isRunning())
            return true;
        return false;
        }

    /**
     * With no server the field just stays null, so this can be called repeatedly.
     */
    public void closeSuperSyncServer()
        {
        if (superSyncServer != null)
            {
            superSyncServer.println("stop SuperSync server");
            superSyncServer.quit();
            }
        superSyncServer = null;
        }

    /**
     * Closes any existing server first, so a restart after a name or port change replaces it. The
     * Bonjour listener is created only once and reused. With the server disabled or no local
     * source, it returns leaving the field null.
     */
    void startsuperSyncServer()
        {
        Platform.assertNot();

        closeSuperSyncServer();

        if (bonjourListener == null)
            {
            bonjourListener = new BonjourListener();
            bonjourListener.open();
            }

        if (getGlobals().enableServer)
            {
            Source local = Source.getLocal();
            // Without a local source no server is started; sourceOpened calls
            // restartSuperSyncServer again once the local source opens.
            if (local == null)
                {
                return;
                }
            try
                {
                superSyncServer = new SuperSyncServer();
                superSyncServer.init(getGlobals().libraryName, getGlobals().listenPort);
                if (getGlobals().useUPnP)
                    {
                    UPnPManager.runAsync(getGlobals().listenPort);
                    }
                }
            catch (Throwable e)
                {
                // The first startup error is kept in SuperSyncServer.fatalErr. A headless process
                // exits with -1; otherwise the field is reset to null so that isOursuperSyncServer
                // returns false.
                report(e, "Error starting SuperSync server");
                if (SuperSyncServer.fatalErr == null) SuperSyncServer.fatalErr = e;
                if (Platform.isHeadless())
                    {
                    DebugLog.report(e, "SuperSync already running on port " + getGlobals().listenPort);
                    System.exit(-1);
                    }
                superSyncServer = null;
                }
            }
        }

    /**
     * instance is assigned before any manager is built, and the listener wiring happens only after
     * the source, track and playlist managers all exist.
     */
    public SuperSync() throws InstantiationException, IllegalAccessException
        {
        assert instance == null;

        SWTAsync.initOnce();
        Globals.demo = LicenseManager.getInstance().isDemo();

        instance = this;

        sourceManager = new SourceManager();
        sourceManager.addSourceListener(this);

        player = new Player();
        player.start();

        SiteManager.init(Directories.instance.getSitesDir());

        downloadQueue = new CopyQueue(0);
        downloadQueue.start();
        uploadQueue = new CopyQueue(1);
        uploadQueue.start();

        // Deadlock checking is skipped on PPC; if starting it throws, the setting is switched off
        // so it is not tried again.
        if (Globals.getInstance().checkDeadlocks && !Platform.isPPC())
            {
            try
                {
                Deadlock.start();
                }
            catch (Throwable th)
                {
                th.printStackTrace();
                Globals.getInstance().checkDeadlocks = false;
                }
            }

        cacheManager = new TrackCache();
        crcManager = new CRCTrackManager();
        crcManager.start();
        trackManager = TrackManager.getInstance();
        TrackFilterManager.getInstance();
        playlistManager = PlaylistManager.getInstance();
        playlistManager.init();
        trackCopier = new TrackCopier(Directories.instance.getTempDir());
        File logsDir = Directories.instance.getLogDir();
        new TransferLog(new File(logsDir, "transfers.txt"), Globals.getInstance().getTransferLogMaxFileSize());

        // Track changes reach sourceManager, and source events reach trackManager, playlistManager
        // and this object, which registered itself earlier.
        trackManager.addTrackListener(sourceManager);
        sourceManager.addSourceListener(trackManager);
        sourceManager.addSourceListener(playlistManager);

        logger.initFileHandler();
        // Headless runs get no iTunes action queue and no ffmpeg paths, and iTunesUpdater stays
        // null, so users of it must check for null.
        if (Platform.isHeadless() == false)
            {
            iTunesUpdater = new ITunesActionQueue();
            iTunesUpdater.start();
            File f = null;
            File fProbe = null;
            if (Platform.isMac())
                {
                f = new File(Directories.getInstance().getMacOSDir(), "ffmpeg/bin/ffmpeg");
                fProbe = new File(Directories.getInstance().getMacOSDir(), "ffmpeg/bin/ffprobe");
                }
            else if (Platform.isWindows())
                {
                File dir = Directories.getInstance().findApplicationDirectory("ffmpeg");
                f = new File(dir, "bin/ffmpeg.exe");
                fProbe = new File(dir, "bin/ffprobe.exe");
                }
            // On platforms other than Mac and Windows both files stay null and the existing FFMPEG
            // and FFProbe paths are left unchanged.
            if (f != null)
                {
                FFMPEG.FFMPEGPath = f.getAbsolutePath();
                }
            if (fProbe != null)
                {
                FFProbe.FFProbePath = fProbe.getAbsolutePath();
                }
            }
        else
            iTunesUpdater = null;

        startPeriodicThread();
        }

    /**
     * quitting is set under the object lock so that only the first quit() call proceeds;
     * doneQuitting is set once shutdown has finished or failed.
     */
    private boolean quitting     = false;
    private boolean doneQuitting = false;

    public void quit()
        {
        try
            {
            synchronized (this)
                {
                // With assertions disabled, the following check still turns a second call into a
                // no-op.
                assert quitting == false;
                if (quitting)
                    return;

                quitting = true;
                }
            // Sources are closed and saved before the player stops and before settings and CRCs
            // are saved.
            SourceManager.instance.closeAndSave();
            if (player != null) player.quit();

            setTask(null, "Saving settings");

            saveUserSettings();

            setTask(null, "Saving CRCs");

            crcManager.quit(15);

            setTask(null, "Closing SuperSync Server");

            closeSuperSyncServer();

            // The interrupt wakes the periodic thread from its one-second sleep, but that thread
            // leaves its loop only once Globals.quitting is true.
            if (periodicEvent != null) periodicEvent.interrupt();

            setTask(null, "Closing services");
            // Bonjour and UPnP are closed on a separate thread, so the queues and managers below
            // can shut down in parallel; the thread is joined at the end.
            Thread closer = new Thread("close services")
                {
                public void run()
                    {
                    if (bonjourListener != null)
                        bonjourListener.close();
                    UPnPManager.quit(true);
                    }
                };
            closer.start();

            setTask(null, "Closing UPnP Manager");
            if (downloadQueue != null) downloadQueue.quit();
            if (uploadQueue != null) uploadQueue.quit();
            if (iTunesUpdater != null) iTunesUpdater.quit();
            cacheManager.quit();
            playlistManager.quit();
            // The deadlock monitor is stopped only when isBeta, a constant from an implemented
            // interface, is true; a failure there is printed and shutdown goes on.
            if (SuperSync.isBeta)
                {
                try
                    {
                    Deadlock.stop();
                    }
                catch (Throwable th)
                    {
                    th.printStackTrace();
                    }
                }
            logger.closeLogFile();
            TransferLog.instance.close();
            // join returns quietly after 160 seconds even if the closer is still running.
            closer.join(160000); // 160 seconds
            }
        catch (Throwable e)
            {
            // Any failure is only printed; the finally block still marks quitting as done.
            e.printStackTrace();
            }
        finally
        	{
        	setDoneQuitting(true);
        	}
        }

    public void setTask(String t1, String t2)
        {
        }

    /**
     * Returns true on failure. It loads a properties resource from the classpath through NuUtils
     * and compares each file's checkIntegrity value, ignoring case, with the key "M" followed by
     * its index. Example: two files are checked against M0 and M1. A missing key gives a null
     * expected value, equalsIgnoreCase(null) is false, and the result is failure.
     */
    public boolean preload(String files[]) throws IOException
        {
        String mp3datstr = "/" + integrityFile;

        boolean failed = false;
        Properties props = new Properties();
        try
            {
            InputStream inputStream = NuUtils.class.getResourceAsStream(mp3datstr);

            if (inputStream != null)
                {
                props.load(inputStream);
                inputStream.close();
                }
            else
                {

                // A missing resource marks failure, but the loop below still runs with empty
                // properties.
                failed = true;
                }
            }
        catch (Exception e)
            {
            failed = true;
            }
        for (int i = 0; i < files.length; i++)
            {
            String name = "M" + i;
            String expected = (String) props.get(name);
            String actual = NuUtils.checkIntegrity(files[i]);
            if (!actual.equalsIgnoreCase(expected))
                {
                failed = true;
                }
            }
        return failed;
        }

    public CopyQueue getDownloadQueue()
        {
        return downloadQueue;
        }

    public CopyQueue getUploadQueue()
        {
        return uploadQueue;
        }

    public BonjourListener getDAAPServiceListener()
        {
        return bonjourListener;
        }

    public void stopPlaying()
        {
        // clearPlayList is called with true to stop playback.
        if (player != null) player.clearPlayList(true);
        }

    /**
     * Runs on the periodic thread about every 30 seconds: Bonjour upkeep, then the periodic task
     * of the sources in slots 0 and 1 (empty slots are skipped), then automation once first-time
     * setup has finished.
     */
    public void idleTasks()
        {
        if (bonjourListener != null)
            {
            bonjourListener.periodic();
            }
        for (int i = 0; i < 2; i++)
            {
            Source source = Source.getSource(i);
            if (source != null)
                {
                source.periodicTask();
                }
            }

        if (finishedFirstTimeSetup)
            {
            AutomateManager.instance.idle();
            }
        }

    public static final Log logger = Log.getLog("APP");

    public static void report(Throwable e, String message)
        {
        logger.report(e, message);
        }

    public String toString()
        {
        return getAppName();
        }

    /**
     * The new Exception is printed only to show the caller's stack; it is not thrown.
     */
    public static void report(String message)
        {
        logger.error(message);
        new Exception(message).printStackTrace();
        }

    public static void report(Throwable e)
        {
        e.printStackTrace();
        logger.error(e);
        }

    public static void println(String message)
        {
        logger.log(Level.INFO, message);
        }

    /**
     * A failed save is logged and not rethrown, so quit() goes on after it.
     */
    public void saveUserSettings()
        {
        try
            {
            Globals.save();
            }
        catch (Throwable t)
            {
            DebugLog.report(t, "Error saving settings");
            }
        }

    public String getTranslation(String tag)
        {
        return SyncI18n.instance.getTranslation(tag);
        }

    /**
     * CRC work is paused while a source is opening or closing and resumed once it has opened or
     * closed. Opening the local source restarts the server.
     */
    public void sourceOpened(Source source)
        {
        crcManager.unpause();
        if (source.isLocal())
            {
            restartSuperSyncServer();
            }
        }

    public void sourceClosing(Source source)
        {
        crcManager.pause();
        // The server is stopped before the local source finishes closing.
        if (source.isLocal())
            {
            closeSuperSyncServer();
            }
        }

    public void sourceOpening(Source source)
        {
        crcManager.pause();
        }

    public void sourceClosed(Source source)
        {
        crcManager.unpause();
        }

    public Globals getGlobals()
        {
        return Globals.getGlobals();
        }

    public void setGlobals(Globals globals)
        {
        Globals.setGlobals(globals);
        }

    /**
     * Sets daapChanged when enableServer is toggled, the running server doesn't match the new
     * enableServer, the library name or port changes, or UPnP is switched on. Switching UPnP off
     * calls UPnPManager.quit immediately without a restart. Example: port 3689 changed to 3690
     * after setup has finished installs newGlobals and restarts the server. Volume and timeout are
     * first applied from the current globals.
     */
    public void applyGlobals(Globals newGlobals)
        {
        Globals globals = Globals.getInstance();
        // This local variable hides the field and is read through SuperSync.instance.
        SuperSyncServer   superSyncServer = SuperSync.instance.getSuperSyncServer();

        player.setVolume(getGlobals().getVolume(), false);
        ConnectionFactory.initNetworkTimeoutSeconds(getGlobals().networkTimeoutSeconds);

        boolean daapChanged = false;
        if (globals.enableServer != newGlobals.enableServer)
            {
            daapChanged = true;

            }

        if (newGlobals.enableServer && superSyncServer == null)
            daapChanged = true;
        if (newGlobals.enableServer == false && superSyncServer != null)
            daapChanged = true;
        if (globals.libraryName.equals(newGlobals.libraryName) == false)
            {
            daapChanged = true;
            }
        if (globals.listenPort != newGlobals.listenPort)
            {
            daapChanged = true;
            }
        if (globals.useUPnP != newGlobals.useUPnP)
            {
            if (newGlobals.useUPnP())
                {
                daapChanged = true;
                }
            else
                {
                UPnPManager.quit(true);
                }
            }

            {
            boolean needRefreshSimilar = true;
            if (newGlobals.metaDataToCheck.equals(globals.metaDataToCheck) == false)
            {
            needRefreshSimilar = true;
            }

            boolean refreshTables = false;
            if (globals.fileMode != newGlobals.fileMode)
                {
                refreshTables = true;
                }
            if (globals.useParentPath != newGlobals.useParentPath)
                {
                refreshTables = true;
                }
            }

        ConnectionFactory.initNetworkTimeoutSeconds(newGlobals.networkTimeoutSeconds);

        // newGlobals is installed here only when a restart is needed and first-time setup has
        // finished; otherwise this method leaves the stored globals as they are.
        if (daapChanged && finishedFirstTimeSetup)
            {
            println("Starting server.");
            Globals.setGlobals(newGlobals);
            instance.restartSuperSyncServer();
            }

        }
    public boolean isQuitting()
    {
    return quitting;
    }
    
    public boolean isDoneQuitting()
	{
	return doneQuitting ;
	}
    private void setDoneQuitting(boolean doneQuitting_)
		{
		doneQuitting = doneQuitting_;
		}
    
    /**
     * Replaces the Bonjour listener: closes the old one if any, creates and opens a new one, then
     * re-registers a running server with the new JmDNS. task must be non-null, since later steps
     * report progress on it unconditionally, and exceptions reach the caller.
     */
    public void resetBonjour(IProgress task) throws Exception
        {
        if (bonjourListener != null)
            {
            task.setTaskAsync("Resetting Bonjour", "Closing");
            bonjourListener.close();
            }
        task.setTaskAsync(null, "Creating new");
        bonjourListener = new BonjourListener();
        task.setTaskAsync(null, "Opening");
        bonjourListener.open();
        if (superSyncServer != null)
            {
            task.setTaskAsync(null, "Registering");
            superSyncServer.resetBonjour(bonjourListener.getJmDNS());
            task.setTaskAsync(null, "Finshed");
            }
        }
    
    /**
     * Runs idleTasks, then sleeps in 30 one-second steps, checking Globals.quitting after each
     * step, so shutdown waits at most about a second. Errors are reported only while not quitting,
     * and the loop carries on after them.
     */
    private void startPeriodicThread()
        {
        periodicEvent = new Thread("long periodic")
            {
            public void run()
                {
                while (Globals.quitting == false)
                    {
                    try
                        {
                        SuperSync.this.idleTasks();
                        
                        int n = 30;
                        for(int i = 0 ; i < n; i++)
                        	{
                        	Thread.sleep(1000);
                        	if(Globals.quitting) break;
                        	}
                        }
                    catch (Throwable t)
                        {
                        if (Globals.quitting == false)
                            DebugLog.report(t);
                        }
                    }
                }
            };
        periodicEvent.start();
        }
    }
