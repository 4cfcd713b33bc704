/*
 * Plays PCM from an AudioSource through a Java Sound SourceDataLine. open builds the line format
 * from the source header, picks a named mixer when preferMixer allows, opens the line, and sets
 * the clock offset and gain. startThread runs run, which waits until open clears starting. run
 * then loops: it reads samples, converts them to bytes, writes them to the line, and passes the
 * line position to the source clock. The volatile flags terminated, stalled and starting
 * coordinate the threads. Line START and STOP events set stalled, and CLOSE sets terminated.
 */
package media.player.impl;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class JavaSoundPlayer implements AudioOutput, Runnable, LineListener {

	private boolean paused = false;
	private boolean muted = false;
	private Lifecycle listener = null;

	private SourceDataLine line = null;

	private byte[] audiobuffer = null;
	private int bufferLength = 0;
	private short[] samples = null;

	private volatile boolean terminated = false;

	private Thread thread = null;

	private volatile boolean stalled = false;
	private volatile boolean starting = false;

	// Set by our 'open' method based on providers header
	private int sampleRate = 0;
	private int bitsPerSample = 0;
	private int channels = 0;

	private AudioSource source = null;
	private AudioHeader header = null;

	private float baseGain = 0;
	private float gainScale = 0;
	private float currentGain = 0;

	private int offset = 0;
	private boolean usingMixer = false;

	private static boolean preferMixer = PlatformInfo.canInstantiateCodec();

	public JavaSoundPlayer() {
		// Starts muted until setMuted(false) is called.
		muted = true;
		baseGain = 1;
		gainScale = 1;
		currentGain = 1.0f;
	}

	public void startThread() {
		thread = new Thread(this);
		thread.setName("sound thread");
		terminated = false;
		starting = true;
		// Stalled until play or a line START event, so run writes nothing before then.
		stalled = true;
		thread.start();
		try {
			// A failure to raise the priority is ignored.
			thread.setPriority(thread.getPriority() + 1);
		} catch (Exception ex) {
		}
	}

	private void allocateBuffers(int bufferSize) {
		// A negative sample count falls back to 4096.
		if (bufferSize < 0)
			bufferSize = 4096;
		double len = header.getBlockSize(); // bytes per second
		len *= .05; // 50ms buffer

		len = Math.ceil(len); // round up to whole byte
		// For example, a block size of 88200 gives 4410 bytes, which rounds up to 8192 when
		// bufferSize is 4096.
		len = Math.ceil(len / bufferSize) * bufferSize;
		bufferLength = (int) len;

		samples = new short[bufferLength];
		// Twice the sample count, two bytes per short.
		audiobuffer = new byte[bufferLength << 1];
	}

	public final void setListener(Lifecycle provider) {
		listener = provider;
	}

	public void open(AudioSource source) {
		this.source = source;
		this.header = source.getFormat();
		source.setPaused(true); // pause
		allocateBuffers(source.getSampleCount());
		try {

			Mixer preferred = null;
			// The loop does not break, so the last mixer with a matching name wins.
			if (preferMixer) {
				Mixer.Info[] list = AudioSystem.getMixerInfo();
				for (int i = 0; i < list.length; i++) {
					String name = list[i].getName();
					if (name.equalsIgnoreCase("Java Sound Audio Engine"))
						preferred = AudioSystem.getMixer(list[i]);
				}
			}

			AudioFormat.Encoding encoding = (header.isStereo()) ? AudioFormat.Encoding.PCM_SIGNED
					: AudioFormat.Encoding.PCM_UNSIGNED;
			sampleRate = header.getSamplesPerFrame();
			bitsPerSample = header.isStereo() ? 16 : 8;
			channels = header.isSixteenBit() ? 2 : 1;
			boolean bigEndian = false;

			// Frame size is bytes per sample times channels, for example 16 bits and 2 channels
			// give 4.
			AudioFormat format = new AudioFormat(encoding, sampleRate,
					bitsPerSample, channels, (bitsPerSample / 8) * channels,
					sampleRate, bigEndian);

			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			if (preferred != null) {
				try {
					line = (SourceDataLine) preferred.getLine(info);
					usingMixer = true;
				} catch (Exception ex) {
					line = (SourceDataLine) AudioSystem.getLine(info);
				}
			} else
				line = (SourceDataLine) AudioSystem.getLine(info);
			line.addLineListener(this);

			// The line buffer is five times the byte buffer, for example 8192 samples give 81920
			// bytes.
			line.open(format, (bufferLength << 1) * 5);

			// provide a negative offset to delay position
			offset = (int) ((float) sampleRate / 48000.0f * (-150));
			offset = (offset / 50) * 50; // truncate to a multiple of 50ms

			updateGain();

			source.setOffset(-offset);

			// Cleared only on success. On failure terminated is set instead, so run exits without
			// playing.
			starting = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (line != null) {
				line.close();
				line.removeLineListener(this);
			}
			// The error message is passed to the source through setName.
			source.setName(ex.getMessage());

			terminated = true;
		}
	}

	public final void play() {
		stalled = false;
		source.setPaused(false); // play
		if (line != null)
			line.start();
	}

	public final void pause() {
		paused = true;
		if (line != null)
			line.stop();
	}

	public final void stop() {
		terminated = true;
		Thread th = thread;
		if (th != null) {
			// Waits up to 30 joins of 49 ms each, about 1.47 s, for run to close the line.
			int count = 30;
			while (th.isAlive() && count-- > 0) {
				try {
					th.join(49);
				} catch (InterruptedException ex) {
				}
			}
			thread = null;
		} else {
			// With no thread, nothing else will close the line, so it is closed here.
			if (line != null)
				line.close();
		}
		if (line != null)
			line.removeLineListener(this);
	}

	public final void resume() {
		paused = false;
		// Otherwise stalled is cleared by the line's START event in update.
		if (preferMixer && !usingMixer)
			stalled = false;
		if (line != null)
			line.start();
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
		updateGain();
	}

	public final boolean isSeekable() {
		return true;
	}

	public void updateGain() {
		// Muted gives gain 0, which setGain clamps to 0.1.
		float gain = ((muted || listener.isMuted()) ? 0f : baseGain
				* listener.getVolume());
		setGain(gain);
	}

	public void setGain(float ingain) {
		this.currentGain = ingain;
		try {
			if (line != null) {
				float gain = ingain;
				if (gain < 0.1f)
					gain = 0.1f;
				// Math.log is the natural log, so 1 gives 0 dB and 0.1 gives about -46.05 dB. A
				// line without a MASTER_GAIN control throws, and that error is ignored.
				gain = (float) (20.0 * Math.log(gain));
				FloatControl gc = (FloatControl) line
						.getControl(FloatControl.Type.MASTER_GAIN);
				gc.setValue(gain);
			}
		} catch (Exception ex) {
		}
	}

	public void run() {
		int len = -1;
		int startPoint = 0;
		long decodeTime = 0;
		long writeTime = 0;
		long totalPcmWritten = 0;
		boolean done = false;

		// wait until open has finished
		while (starting) {
			if (terminated)
				break;
			try {
				Thread.sleep(9);
			} catch (InterruptedException intex) {
			}
		}

		// decode first frame
		if (!terminated)
			try {
				// The first chunk is decoded before the stall loop, so data is ready as soon as
				// play is called.
				len = source.readSamples(samples, 0, samples.length);
				done = len < 0;
				if (!done)
					len = PcmConverter.convert(samples, audiobuffer, len);
			} catch (Exception ex) { // didn't work
			}

		while (!terminated) {
			while (stalled) { // while stopped
				if (terminated)
					break;
				try {
					Thread.sleep(9);
				} catch (InterruptedException intex) {
				}
			}

			if (terminated)
				break;

			try {
				// New samples are read only once the previous chunk has been fully written.
				// Partial writes resume from startPoint.
				if (len <= 0) { // we're out
					startPoint = 0;
					len = source.readSamples(samples, 0, samples.length);
					done = len < 0;
					if (!done) {
						len = PcmConverter.convert(samples, audiobuffer, len);
					}
				}

			} catch (Exception ex) {
				source.setName(ex.getMessage());
				done = true;
			}
			if (done) { // we're through
				// Drains the line so queued audio finishes before the loop exits.
				line.drain();
				break;
			}
			if (terminated)
				break;

			// For example, a line position of 2000 ms with an offset of -100 sets the clock to
			// 1900.
			source.adjustClock(line.getMicrosecondPosition()/ 1000 + offset);

			int written = line.write(audiobuffer, startPoint, len);
			len -= written;
			startPoint += written;

			// Zero bytes written means the line buffer is full.
			if (written == 0) { // filled buffer, short sleep
				try {
					Thread.sleep(19);
				} catch (InterruptedException intex) {
				}
			}
		}
		// The line is closed on this thread, and a close taking over a second is logged.
		if (line!=null)
		{
			long closeStart = System.currentTimeMillis();
			line.close();
			long closeTime = System.currentTimeMillis()-closeStart;
			if(closeTime>1000)
				System.out.println("closing mixer took:"+closeTime);
		}
	}

	public void update(LineEvent event) {
        LineEvent.Type t = event.getType();
		// Called by the line for its events.
		if (t == LineEvent.Type.START) { // started
			stalled = false;
		} else if (t == LineEvent.Type.STOP) {
			stalled = true;
		} else if (t == LineEvent.Type.OPEN) { // nothing to do
									
		} else if (t == LineEvent.Type.CLOSE) { // closed, shut down
			terminated = true;
		}
	}
}
