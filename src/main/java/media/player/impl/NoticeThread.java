package media.player.impl;

/**
 * Thread that periodically pushes the player's time, frame rate and
 * seek time to the player.
 */
public class NoticeThread extends Thread {

	/**
	 * Constructor. Starts this thread.
	 */
	public NoticeThread(PlayerEngine player) {
		this.player = player;
		// player is assigned before start, so run always sees it. The thread runs as soon as it is
		// constructed.
		startThread();
	}


	/** Stop this thread. */
	public void stopRunning() {
		// The loop sees this within about one sleep period. It then pushes time 0 and fps 0, but
		// not the seek time.
		this.running = false;
	}


	/** Thread start. */
	private void startThread() {
		this.running = true;
		setName("player notice");
		start();
	}


	/**
	 * (non-Javadoc)
	 *
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			while (running) {
				long playerTime = player.getTime();
				// Values are pushed only when they change. The last values start at 0, so an
				// initial 0 is never pushed.
				if (playerTime!=lastTime) {
					lastTime=playerTime;
					PlayerEngine.pushPlayerTime(player,
							playerTime);
				}
				float f = player.getActualFPS();
				if (f!=lastFps) {
					lastFps=f;
					PlayerEngine.pushActualFps(player,
							lastFps);
				}
				playerTime = player.getMediaTime();
				// A media time of 0 is never pushed as a seek time.
				if (playerTime!=0 && playerTime!=lastPosition) {
					lastPosition=playerTime;
					PlayerEngine.pushSeekTime(player,
							lastPosition);
				}
				// This gives roughly ten polls per second.
				Thread.sleep(99);
			} 
			// An interrupt skips these final zero pushes.
			PlayerEngine.pushPlayerTime(player, 0L);
			PlayerEngine.pushActualFps(player, 0.0F);
		} catch (InterruptedException ie) {

		}
	}


	/** The running flag. */
	public volatile boolean running = false;


	/** The last time. */
	public long lastTime = 0;
	/** The last position. */
	public long lastPosition = 0;
	/** The last fps. */
	public float lastFps = 0;


	/** The player. */
	private final PlayerEngine player;
}
