/*
 * Runs a media player as a state machine with four states: 0 closed, 1 stopped, 2 playing, 3
 * paused. open moves closed to stopped, start moves stopped to playing, pause and resume switch
 * between playing and paused, stop returns to stopped, and close returns to closed. Every
 * transition goes through setStateInternal, which tells the host and then the listeners. When an
 * end action is set and the media has a duration, a background thread checks for end of media
 * about every 49 ms. The static push methods let outside code hand events to a given player's
 * listeners.
 */
package media.player.impl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import ss.player.PlayerControl;
import ss.player.PlayerListener;

public class PlayerEngine implements PlayerControl, PlayerCore, PlaybackListener, Overlay, Runnable {

	/**
	 * Holds registered callbacks; addListener skips null and duplicates, and every fire method
	 * walks it while holding the engine's monitor.
	 */
	public final Vector listeners;
	
	/**
	 * Uses the codes 0 to 3 described above, and changes only through setStateInternal.
	 */
	private int state;
	private String url;
	private SourceFactory source;
	private Sink timeline;
	private Host renderer;
	private DecoderConfig dataSource;
	private LinearSequence decoder;
	private Timeline syncClock;
	private ChunkQueue frameScheduler;
	private FrameLoop frameLoop;

	private int videoWidth;
	private int videoHeight;
	private boolean autoSize;
	private boolean metrics;
	private int sceneWidth;
	private int sceneHeight;
	private static PlayerEngine currentPlayer = null;

	private Thread playerThread = null;
	/**
	 * Read by the polling thread outside the monitor, so it is volatile; stopPlaybackThread sets
	 * it, and startPlaybackThread clears it before starting a new thread.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * 0 means no end action, 1 stops at the end, 2 restarts; only setPlayerEndAction changes it.
	 */
	private volatile int endAction = 0;

	/**
	 * True only while stop is running, so setVideoSize, setMetricsFlag and the end-of-media check
	 * do nothing during teardown.
	 */
	private volatile boolean closing = false;
	
	/**
	 * When nonzero, getTime returns this instead of the timeline's time; stop freezes it at the
	 * current time, the end check sets it to the duration, and start and close reset it to 0.
	 */
	private long mediaTimeOverride = 0;

	private NoticeThread eventThread;

	/**
	 * openSource applies this to the data source only when it is positive.
	 */
	private long startPosition;
	/**
	 * Static guard, so initOnce runs only for the first instance constructed.
	 */
	static boolean once=false;

	public PlayerEngine() {
		listeners = new Vector();
		state = 0; // closed
		url = null;
		source = null;
		if (!once) {
			once=true;
			initOnce();
		}
		timeline = null;
		renderer = null;
		dataSource = null;
		decoder = null;
		syncClock = null;
		frameScheduler = null;
		frameLoop = null;
		videoWidth = 0;
		videoHeight = 0;
		autoSize = false;
		metrics = false;
		sceneWidth = 0;
		sceneHeight = 0;
		eventThread = null;
		url = "";
		// A size of -1 means unknown; hasPreferredSceneSize reports false until both values are
		// non-negative.
		videoWidth = -1;
		videoHeight = -1;
		autoSize = true;
		metrics = true;
		endAction = 0;
		MediaSource test = new MediaLocator();
		// Builds the source factory, timeline and renderer, and leaves the player closed; a new
		// instance must still be opened before start.
		initFromSource(test);
	}
	
	static void initOnce() {
	}
	
	/**
	 * Static entry points for code that holds a player reference; pushSeekTime goes to onTimeHook
	 * and not to the listeners.
	 */
	public static void pushPlayerTime(PlayerEngine player, long itime) {
		player.firePlayerTime(itime);
	}
	
	public static void pushActualFps(PlayerEngine player, float ifps) {
		player.fireActualFps(ifps);
	}
	
	public static void pushSeekTime(PlayerEngine player, long itime) {
		player.onTimeHook(itime);
	}

	public static void pushAnchor(PlayerEngine player, String ianchor) {
		player.fireAnchor(ianchor);
	}
	
	/**
	 * Listener callbacks run while the engine's monitor is held, so a callback that blocks on
	 * another thread calling into this player can stall both.
	 */
	private synchronized void	fireActualFps(float fps) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.actualFPS(fps);
		}
	}

	//==============================================================================
	// PlayerListener
	//==============================================================================
	public synchronized void addListener(PlayerListener lst) {
		if (lst != null && !listeners.contains(lst))
			listeners.addElement(lst);
	}

	public void		handleEvent(ListItem itm) {
	}

	public synchronized boolean canPause() {
		return dataSource != null ? dataSource.canPause() : false;
	}

	public synchronized boolean canSeek() {
		return dataSource != null ? dataSource.canSeek() : false;
	}

	public synchronized boolean canSetVolume() {
		return PlayerHost.isAvailable();
	}

	private synchronized void	fireStateChanged(int oldstate) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.changedState(oldstate);
		}
	}

	/**
	 * Closing an already closed player does nothing. A playing or paused player is stopped first,
	 * so the data source is released only after playback has been torn down.
	 */
	public synchronized void close() throws IOException {
		if (state == 0)
			return;
		if (state == 2 || state == 3) // PLAYING or PAUSED
			stop();
		decoder = null;
		dataSource.close();
		dataSource = null;
		currentPlayer = null;
		if (eventThread != null)
			eventThread.stopRunning();
		if (renderer != null)
			renderer.stop();
		timeline.reset();
		try {
			// Waits at most 119 ms for the event thread to finish after stopRunning and does not
			// wait past that.
			eventThread.join(119);
		}
		catch (InterruptedException ex) { }
		eventThread = null;
		mediaTimeOverride = 0;
		// Resets the size to unknown so the next open starts without a stale preferred size.
		videoWidth = -1;
		videoHeight = -1;
		setStateInternal(0);		// CLOSED
		System.gc();
	}

	private synchronized void	fireFpsChanged(float fps) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.fpsChanged(fps);
		}
	}

	public synchronized float getActualFPS() {
		return 0;
	}

	public synchronized boolean getAutoSize() {
		return autoSize;
	}

	public synchronized long getDuration() {
		return dataSource != null ? dataSource.getDuration() : 0;
	}

	public synchronized float getFPS() {
		return 0;
	}

	public boolean getMetrics() {
		return metrics;
	}

	public synchronized boolean getMute() {
		return PlayerHost.isGlobalMuted();
	}

	/**
	 * Returns the timeline's media time directly, unlike getTime, which prefers the frozen
	 * override.
	 */
	public synchronized long getMediaTime() {
		return timeline.getMediaTime();
	}

	public synchronized int getPlayerEndAction() {
		return endAction;
	}

	public synchronized int getState() {
		return state;
	}
	
	public synchronized String	getStateName() {
		switch (state) {
			case 0:
				return "Closed";
			case 1:
				return "Stopped";
			case 2:
				return "Playing";
			case 3:
				return "Paused";
			default:
				return "Closed";
		}
	}

	public synchronized long getTime() {
		// For example, after stop at 5000 ms this returns 5000 until start resets the override to
		// 0.
		return mediaTimeOverride != 0 ? mediaTimeOverride : timeline.getTime();
	}

	public synchronized double	getVolume() {
		return PlayerHost.getGlobalVolume();
	}

	/**
	 * Opens with mode 1, where open uses mode 0. IOException is swallowed, so the caller gets no
	 * failure signal, but IllegalStateException still propagates.
	 */
	public synchronized void playNow(String s) {
		try {
			stopUrl();
			openSource(s, 1);
			start();
		}
		catch (IOException ex) { }
	}
	/**
	 * Reports true once the time reaches the duration plus 100 ms. For example, with a 60000 ms
	 * duration it fires at 60100 ms or later. It never fires while stopping, closed, stopped, or
	 * when the media has no duration.
	 */
	private final synchronized boolean checkEndOfMedia() {
		if (stopRequested || (!hasDuration()) || (getState() == 0) || (getState() == 1))
			return false;
		if (getTime() >= getDuration() + 100) {
			// end action 1 stops at the end, end action 2 restarts from the beginning
			if (endAction != 0) {
				// Clearing the thread first makes the stop below skip waiting for the polling
				// thread, which is the thread running this code; it also makes the old run loop
				// exit.
				playerThread = null;
				mediaTimeOverride = getDuration();
				stop();
				if (endAction == 2) {
					try {
						// start spawns a fresh polling thread because playerThread is now null.
						start();
					}
					catch (Exception ex) { }
				}
			}
			return true;
		}
		return false;
	}
	private final synchronized void applyVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		onVideoSizeHook(width, height);
		// Negative sizes are recorded, but the scene size follows the video only when auto-sizing
		// is on and both dimensions are non-negative.
		if (autoSize && width >= 0 && height >= 0) {
			sceneWidth = width;
			sceneHeight = height;
		}
	}
	private final synchronized void applyMetrics(boolean mj) {
		metrics = mj;
		onMetricsHook(mj);
	}
	private synchronized void	fireAnchor(String anchor) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.handleAnchor(anchor);
		}
	}

	public synchronized boolean		hasDuration() {
		return dataSource != null ? dataSource.hasDuration() : false;
	}

	public synchronized boolean		hasPreferredSceneSize() {
		// Is false when no source is open, whatever size was recorded.
		return dataSource != null ? videoWidth >= 0 && videoHeight >= 0 : false;
	}

	private synchronized void initFromSource(MediaSource mediaSource) {
		source = new SourceFactory(mediaSource);
		timeline = new Sink();
		timeline.init();
		renderer = null;
		// The renderer reports back to this engine through setListener.
		renderer = new PlaybackThread(timeline);
		renderer.setListener(this);
		setStateInternal(0); // CLOSED
	}

	public synchronized boolean		isListener(PlayerListener lst) {
		return listeners.contains(lst);
	}
	
	private synchronized void	fireMuteChanged(boolean mute) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.muteChanged(mute);
		}
	}

	public void		open(String sc) throws IOException, IllegalStateException {
		openSource(sc, 0);
	}

	/**
	 * Requires the closed state and a non-null URL. If the header cannot be parsed, the renderer
	 * is stopped and the error is rethrown as IOException; the state stays closed.
	 */
	private synchronized void	openSource(String s, int openmode) throws IOException, IllegalStateException {
		if (s == null)
			throw new NullPointerException();
		if (state != 0) // CLOSED
			throw new IllegalStateException();
		videoWidth = -1;
		videoHeight = -1;
		dataSource = source.open(s, openmode);
		if (renderer != null)
			renderer.start();

		try {
			byte[] buffer = dataSource.readHeader();
			decoder = new LinearSequence(buffer, buffer.length);
		}
		catch (DescriptorParseException ex) {
			if (renderer != null)
				renderer.stop();
			throw new IOException(ex.toString());
		}
		if (startPosition > 0) {
			try {
				// A failure to set the start time is ignored, so opening still succeeds.
				dataSource.setStartTime(startPosition);
			}
			catch (IOException ex) { }
		}
		boolean f = currentPlayer != null;
		currentPlayer = this;
		eventThread = new NoticeThread(this);
		setStateInternal(1); // STOPPED
		// Compares references, so an equal string held in a different object still fires
		// urlChanged.
		if (s != url){
			url = s;
			fireUrlChanged(s);
		}
	}
	
	/**
	 * Pausing while paused is a no-op. Pausing requires playing and a pausable source; the
	 * renderer, then the data source, then the timeline are paused before the state changes.
	 */
	public synchronized void	pause() throws IOException, IllegalStateException {
		if (state == 3) // PAUSED
			return;
		if (state != 2) // PLAYING
			throw new IllegalStateException();
		if (!canPause()) {
			throw new IllegalStateException();
		} else {
			if (renderer != null)
				renderer.pause();
			dataSource.pause();
			timeline.pause();
			setStateInternal(3); // PAUSED
			return;
		}
	}

	private synchronized void	firePlayRequestWhenClosed() {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.playRequestWhenClosed();
		}
	}

	/**
	 * Takes the player to closed, then opens and starts it; it returns false only when an
	 * IOException occurs.
	 */
	public synchronized boolean		playUrl( String s ) {
		try {
			stopUrl();
			open(s);
			start();
			return true;
		}
		catch (IOException ex) { }
		return false;
	}

	private final boolean tickCheck() {
		// Skips the end check while stop is tearing things down.
		return closing ? false : checkEndOfMedia();
	}

	private synchronized void	onSizeHook(int i, int j) {
	}
	
	private synchronized void	firePlayerTime( long mt ) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.playerTime(mt);
		}
	}

	private synchronized void	onVideoSizeHook( int i, int j ) {
	}

	public synchronized void	removeListener( PlayerListener lst ) {
		listeners.removeElement(lst);
	}

	/**
	 * Resuming while playing is a no-op; resume otherwise requires paused and restarts the
	 * components in the same order pause stopped them.
	 */
	public synchronized void	resume() throws IOException, IllegalStateException {
		if (state == 2) // PLAYING
			return;
		if (state != 3) // PAUSED
			throw new IllegalStateException();
		if (renderer != null)
			renderer.start();
		dataSource.resume();
		timeline.resume();
		setStateInternal(2); // PLAYING
	}

	public void		run() {
		// The loop ends when a stop is requested or when this thread is no longer the registered
		// playerThread; it sleeps only when the end check returned false.
		while (!stopRequested && playerThread == Thread.currentThread()) {
			if (!tickCheck()) {
				try {	
					Thread.sleep(49);
				}
				catch (InterruptedException ex) { }
			}
		}
	}

	private synchronized void	onScalingHook( boolean tf ) {
	}

	/**
	 * Allowed in any open state, stopped included, and passes the same value to the data source
	 * and the timeline.
	 */
	public synchronized void	seek( long secs ) throws IOException, IllegalStateException {
		if (state == 0)
			throw new IllegalStateException();
		if (!canSeek())
			throw new IllegalStateException();
		dataSource.seek(secs);
		timeline.seek(secs);
	}

	private synchronized void	onTimeHook( long mt ) {
	}
	
	public synchronized void	setAutoSize( boolean tf ) {
		autoSize = tf;
	}
	
	/**
	 * Reads closing before taking the monitor, so calls made during stop are dropped.
	 */
	public void	setVideoSize( int width, int height ) {
		if (!closing)
			applyVideoSize(width, height);
	}

	public synchronized void	setFPS( float fps ) {
		if (renderer != null)
			renderer.setTargetFps(fps);
		fireFpsChanged(fps);
	}

	public void	setMetricsFlag( boolean mj ) {
		if (!closing)
			applyMetrics(mj);
	}

	public synchronized void	setMute( boolean mute ) {
		PlayerHost.setGlobalMute(mute);
		fireMuteChanged(mute);
	}

	/**
	 * Action 0 also stops the polling thread. Actions 1 and 2 start the thread only if
	 * startPlaybackThread's conditions hold; any other value throws.
	 */
	public synchronized void setPlayerEndAction(int action) {
		if (0 == action) {
			endAction = action;
			stopPlaybackThread();
		}
		else if (1 == action ) {
			endAction = action;
			startPlaybackThread();
		}

		else if (2 == action) {
			endAction = action;
			startPlaybackThread();
		}
		else throw new IllegalArgumentException();
	}

	public synchronized boolean	setRTSPMode( int mode ) {
		// Accepts only modes 0 to 4 inclusive.
		if (mode < 0 || mode > 4)
			throw new IllegalArgumentException("Invalid RTSP mode " + mode);
		else
			return DecoderConfig.setRTSPMode(mode);
	}

	public synchronized void	setScaling( boolean tf ) {
		if (renderer != null)
			renderer.setScaling(tf);
		onScalingHook(tf);
	}

	public synchronized void	setSize( int width, int height ) {
		// Ignores zero or negative sizes and keeps the previous scene size.
		if (width > 0 && height > 0) {
			sceneWidth = width;
			sceneHeight = height;
		}
	}

	public synchronized void	setSpeed( double d ) {
		timeline.setSpeed(d);
		fireSpeedChanged(d);
	}

	public synchronized void	setSpeedScaling( boolean tf ) {
		if (renderer != null)
			renderer.setSpeedScaling(tf);
		onSpeedScalingHook(tf);
	}

	private synchronized void	setStateInternal(int newstate) {
		// The state is set before notifying, so listeners that call getState see the new value;
		// they receive the new state, not the old one.
		state = newstate;
		PlayerHost.dispatchCommand(state);
		fireStateChanged(newstate);
	}

	public synchronized void setVolume( double vol ) {
		PlayerHost.setGlobalVolume((float)vol);
		fireVolumeChanged(vol);
	}

	private synchronized void	fireSpeedChanged(double newspeed) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.speedChanged(newspeed);
		}
	}

	private synchronized void	onSpeedScalingHook( boolean tf ) {
	}

	public synchronized void start() throws IOException, IllegalStateException {
		// Start on a closed player is not an error; the listeners are told about the request
		// instead.
		if (state == 0) {
			firePlayRequestWhenClosed();
			return;
		}
		// Only a stopped player can start; a paused one must use resume.
		if (state != 1)
			throw new IllegalStateException();
		System.gc();
		timeline.reset();
		mediaTimeOverride = 0;
		if (renderer != null) {
			renderer.start();
		}
		syncClock = new Timeline(timeline);
		// The sync period is the source latency plus 250, so a latency of 100 gives 350.
		syncClock.setPeriod(dataSource.getLatency() + 250);

		Playable playable = null;
		if (renderer != null)
			playable = renderer.getEngine();

		// The chunk queue gets null as its playable when there is no renderer.
		frameScheduler = new ChunkQueue(playable, syncClock, this);
		dataSource.setActive(true);
		frameLoop = new FrameLoop(decoder, dataSource, syncClock, frameScheduler);
		dataSource.start();
		setStateInternal(2); // PLAYING
		startPlaybackThread();
	}
	
	private synchronized void	startPlaybackThread() {
		// The thread starts only when the player is playing or paused, the media has a positive
		// duration, an end action is set, and no polling thread is registered.
		if (getState() != 0 && getState() != 1
				&& hasDuration() && getDuration() > 0
				&& endAction != 0 && playerThread == null) {
			stopRequested = false;
			playerThread = new Thread(this, "QTPlayer");
			playerThread.start();
		}
	}
	
	/**
	 * Needs a pausable source but checks no particular state.
	 */
	public synchronized void step(long nanoSeconds) throws IOException, IllegalStateException {
		if (!canPause())
			throw new IllegalStateException();
		timeline.step();
	}
	
	/**
	 * Stopping while stopped is a no-op, and stopping while closed throws. The current time is
	 * frozen in the override before teardown.
	 */
	public synchronized void stop() throws IllegalStateException {
		if (state == 1)
			return;
		if (state == 0) // CLOSED
			throw new IllegalStateException();
		closing = true;
		try {
			mediaTimeOverride = getTime();
			stopPlaybackThread();
			try {
				dataSource.stop();
			}
			catch (Exception ex) {	}
			frameLoop.stop();
			if (renderer != null)
				renderer.stop();
			timeline.stop();
		}
		catch (Exception ex) { }
		// Stops the renderer again here, so it is stopped even when an earlier step threw.
		if (renderer != null)
			renderer.stop();
		frameLoop = null;
		frameScheduler = null;
		syncClock = null;
		timeline.reset();
		setStateInternal(1); // STOPPED
		System.gc();
		closing = false;
	}
	
	private synchronized void	stopPlaybackThread() {
		stopRequested = true;
		if (playerThread != null) {
			while (playerThread.isAlive()) {
				try {
					// wait releases the monitor, so the polling thread can enter its synchronized
					// end check, see stopRequested and exit; a plain sleep would deadlock.
					wait(49); // lets the polling thread through the monitor to see stopRequested
				}
				catch (InterruptedException ex) { }
			}
			playerThread = null;
		}
	}
	
	/**
	 * Takes any open state down to closed; it returns false only when close throws IOException.
	 */
	public synchronized boolean stopUrl() {
		try {
			if (state == 3 || state == 2) // PAUSED || PLAYING
				stop();
			if (state == 1) // STOPPED
				close();
			return true;
		}
		catch (IOException ex) { }
		return false;
	}

	private synchronized void	fireUrlChanged(String news) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.urlChanged(news);
		}
	}

	private synchronized void	onMetricsHook( boolean tf ) {
	}
	
	private synchronized void	fireVolumeChanged(double newvolume) {
		Enumeration i = listeners.elements();
		while (i.hasMoreElements()) {
			PlayerListener lst = (PlayerListener)i.nextElement();
			lst.volumeChanged(newvolume);
		}
	}
}
