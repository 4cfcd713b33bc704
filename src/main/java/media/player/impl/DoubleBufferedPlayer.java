/*
 * Double-buffered frame output over two slots, each with a pixel buffer, a surface and a state: 0
 * (to fill), 1 (filled, awaiting flip) and 2 (flipped). decodeSlot fills the active slot and marks
 * it 1. flip then marks it 2, resets the other slot to 0 and makes that slot active for the next
 * decode. suspend defers flips, and resume replays a deferred one.
 */
package media.player.impl;

public class DoubleBufferedPlayer extends AudioDecoderBase {
	private int width = 0;
	private int height = 0;
	private int left = 0;
	private int top = 0;
	private SlotSource source = null;
	private int activeSlot = 0;
	private final int[][] slotBuffers = new int[2][];
	private final FrameBufferSurface[] slotSurfaces = new FrameBufferSurface[2];
	private final int[] slotStates = new int[2];

	private boolean suspended = false;
	private boolean pendingResume = false;
	private boolean initialized = false;

	public int activeUsers = 0;

	private static Class backendClass = null;
	private static Backend backend = null;
	private static boolean backendLoaded = false;

	private DoubleBufferedPlayer() {
		suspended = false;
		pendingResume = false;
		initialized = false;
	}

	@Override
	public synchronized void flip() {

		// A flip only happens once the active slot holds a decoded frame; otherwise the call does
		// nothing.
		if (slotStates[activeSlot] != 1)
			return;

		// While suspended, the flip is only recorded, and resume performs it later.
		if (suspended)
			pendingResume = true;
		else {
			slotStates[1 - activeSlot] = 0;
			slotStates[activeSlot] = 2;
			activeSlot = 1 - activeSlot;
			adjustUsers(true);
			// notifyStarted fires only on the first completed flip.
			if (!initialized) {
				notifyStarted();
				initialized = true;
			}

		}

	}

	@Override
	public synchronized void suspend() {

		this.suspended = true;

	}

	@Override
	public synchronized void resume() {

		this.suspended = false;
		if (this.pendingResume) {
			flip();
			this.pendingResume = false;
		}

	}

	@Override
	public synchronized Object getOutput() {
		return null;
	}

	@Override
	public boolean isReady() {

		return source.isLive();

	}

	@Override
	public boolean isActive() {

		if (activeUsers > 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean hasMore() {
		return source.supportsSeek();
	}

	private final void submitToBackend(SegmentInfo segment, int[] buffer) {

		// Primary data takes precedence over alternate data; with neither present, nothing is
		// rendered.
		if (segment.getData() != null)
			backend.render(width, height, left, top, segment.getData(),
					segment.getOffset(), segment.getLength(), buffer);
		else if (segment.getAltData() != null)
			backend.render(width, height, left, top, segment.getAltData(),
					segment.getAltOffset(), segment.getAltLength(), buffer);

	}

	@Override
	public void decodeSlot() {

		// Nothing is decoded until both width and height are positive.
		if (width > 0 && height > 0) {

			synchronized (this) {

				if (slotStates[activeSlot] == 2)
					return;

			}

			if (slotStates[activeSlot] == 1) {

				int count = 0;

				// Polls every 5 ms for the flip. The exit check succeeds only after the seventh
				// sleep, so the method gives up after about 35 ms and leaves the slot untouched.
				while (slotStates[activeSlot] == 1) {
					// wait for the slot to be flipped
					try {
						Thread.sleep(5);
					} catch (InterruptedException ex) {
					}

					if (count > 5)
						return;

					count++;
				}
			}

			// When setParams returns false, the frame is rendered by the backend from the source's
			// decoder info into the slot buffer.
			if (!this.source.setParams(slotBuffers[activeSlot])) {
				submitToBackend(this.source.getDecoderInfo(),
						slotBuffers[activeSlot]);

			}
			slotSurfaces[activeSlot].commit();
			signalFrame(true);
			slotStates[activeSlot] = 1;
		}
	}

	@Override
	public void adjustUsers(boolean inc) {

		activeUsers += inc ? 1 : -1;

	}

	@Override
	public void configure(Object surface, Object spec) {
	}

	public static void initBackend() {
	}
}
