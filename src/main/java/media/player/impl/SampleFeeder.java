/*
 * Moves samples from a TrackReader to an AudioSink on its own thread. start stores the sink and
 * launches run, which writes samples until the reader returns null or the stop flag is set; it
 * then closes the reader and signals end of stream even after an exception. stop sets the volatile
 * flag, aborts the sink and waits for the thread to end.
 */
package media.player.impl;

public class SampleFeeder implements Channel, Runnable {
	private TrackReader source = null;
	private AudioSink sink = null;
	private Thread thread = null;
	private volatile boolean stop = false;
	private boolean emitTimestamps = false;

	public SampleFeeder(TrackReader source, boolean emitTimestamps) {
		this.source = source;
		this.emitTimestamps = emitTimestamps;
	}

	public void stop() {
		stop = true;
		if (sink != null) {
			sink.abort();
		}
		// The field is copied because run clears it when it finishes. The join loop keeps retrying
		// through interrupts until the thread is dead.
		Thread th = thread;
		if (th != null) {
			while (th.isAlive()) {
				try {
					th.join(49L);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	public void run() {
		try {
			boolean timestampEmitted = false;
			long timestamp = 0L;
			int size = 0;
			byte[] temp = null;
			byte[] data = null;
			boolean needDecrypt = false;
			if (source.getIsoFile().getTrackInfo(source.getTrackIndex()) == null) {
				needDecrypt = true;
			}
			while (!stop) {
				AvcSample sample = source.readSample();
				if (stop) {
					break;
				}
				if (sample == null) {
					break;
				}
				// For example, an end time of 1.2345 gives Math.round(1234.5) = 1235.
				timestamp = Math.round(sample.getEndTime() * 1000.0D);
				if ((emitTimestamps) && (!timestampEmitted)) {
					timestampEmitted = true;
					sink.setStartTime(timestamp);
				}
				if (sample.isHeaderStripped()) {
					sink.write(sample.getData(), 0, sample.getSize(), timestamp,
							true, sample.getTimestamp());
				} else {
					// needDecrypt is true when the track has no track info, and such samples go
					// through processSample before being written.
					if (!needDecrypt) {
						sink.write(sample.getData(), 0, sample.getSize(), timestamp,
								true);
					} else {
						temp = sample.getData();
						data = temp;
						size = sample.getSize();
						
						// The processed sample may come back in a new buffer
						temp = source.getIsoFile().processSample(source.getTrackIndex(), temp, size);
						if (temp != data) {
							size = temp.length;
							data = temp;
						}
						
						sink.write(data, 0, size, timestamp, true);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				source.close();
			} catch (Exception ignored) {
			}
			sink.endOfStream();
			thread = null;
		}
	}

	public void start(AudioSink sink) {
		this.sink = sink;
		thread = new Thread(this);
		thread.start();
	}
}
