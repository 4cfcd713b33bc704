package ss.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays a short 440 Hz tone (MP3, and AAC in M4A) through AudioPlayer4 into a
 * Java Sound line of a test mixer and checks the PCM the line got.
 */
public class AudioPlayer4Test {

	@BeforeClass
	public static void useCaptureMixer() {
		// the default SourceDataLine comes from the test mixer (registered in META-INF/services)
		System.setProperty("javax.sound.sampled.SourceDataLine", CaptureMixerProvider.class.getName() + "#Capture");
	}

	@Test(timeout = 30000)
	public void playsMp3() throws Exception {
		checkTone(play("tone.mp3"));
	}

	@Test(timeout = 30000)
	public void playsM4a() throws Exception {
		checkTone(play("tone.m4a"));
	}

	// an ID3 tag whose cover art holds bytes like a frame header (FF E2: JPEG APP2) comes before the first frame
	@Test(timeout = 30000)
	public void playsMp3WithCoverArt() throws Exception {
		ByteArrayOutputStream apic = new ByteArrayOutputStream();
		apic.write("\0image/jpeg\0\3\0".getBytes("ISO-8859-1"));
		apic.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE2, 0x02, 0x18 });
		apic.write("ICC_PROFILE\0".getBytes("ISO-8859-1"));
		int n = apic.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (n + 10) });
		tag.write(new byte[] { 'A', 'P', 'I', 'C', 0, 0, 0, (byte) n, 0, 0 });
		apic.writeTo(tag);
		tag.write(Files.readAllBytes(new File(AudioPlayer4Test.class.getResource("tone.mp3").toURI()).toPath()));
		File f = File.createTempFile("tagged", ".mp3");
		f.deleteOnExit();
		Files.write(f.toPath(), tag.toByteArray());
		checkTone(play(f));
	}

	// the end of the track reaches AudioPlayer4 through PlayerListener, so play() returns and the queue goes on
	@Test(timeout = 30000)
	public void playReturnsAtTheEndOfTheTrack() throws Exception {
		long start = System.currentTimeMillis();
		play("tone.mp3");
		long ms = System.currentTimeMillis() - start;
		assertTrue("play() returned " + ms + " ms after the start of a 0.4 s track", ms < 3000);
	}

	// left: silent for 0.1 s, then the tone; right: white noise above 4 kHz. The encoder codes the pair without a
	// common window while the left is silent and with one and mid/side after, and parts of the noise as noise bands.
	@Test(timeout = 30000)
	public void playsM4aWithNoiseBands() throws Exception {
		File f = File.createTempFile("noise", ".m4a");
		f.deleteOnExit();
		ffmpeg("-y", "-filter_complex", "aevalsrc=0.5*sin(2*PI*440*t)*gte(t\\,0.1)|0.5*(2*random(0)-1):d=0.6:s=44100:c=stereo,"
				+ "highpass=f=4000:c=FR", "-c:a", "aac", "-aac_pns", "1", "-aac_ms", "1", "-b:a", "64k", f.getPath());
		byte[] ref = ffmpeg("-i", f.getPath(), "-f", "s16le", "-ac", "2", "-");
		byte[] played = play(f).data.toByteArray();
		for (int c = 0; c < 2; c++)
			assertEquals("energy of channel " + c + " against ffmpeg's decoding", 1, energy(played, c) / energy(ref, c), 0.1);
	}

	private static byte[] ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals("ffmpeg", 0, p.waitFor());
		return out;
	}

	// sum of squares of a channel of 16-bit little-endian stereo
	private static double energy(byte[] b, int channel) {
		double sum = 0;
		for (int p = 2 * channel; p + 1 < b.length; p += 4) {
			int v = (b[p + 1] << 8) | (b[p] & 0xff);
			sum += (double) v * v;
		}
		return sum;
	}

	private static CaptureLine play(String name) throws Exception {
		return play(new File(AudioPlayer4Test.class.getResource(name).toURI()));
	}

	private static CaptureLine play(File f) throws Exception {
		CaptureMixerProvider.lines.clear();
		AudioPlayer4 player = new AudioPlayer4(f);
		player.play();
		assertEquals("one line opened", 1, CaptureMixerProvider.lines.size());
		return CaptureMixerProvider.lines.get(0);
	}

	// the tone: 0.4 s of 440 Hz at half scale
	private static void checkTone(CaptureLine line) {
		AudioFormat fmt = line.format;
		assertNotNull(fmt);
		byte[] b = line.data.toByteArray();
		int frameSize = fmt.getFrameSize();
		int frames = b.length / frameSize;
		double[] x = new double[frames];
		for (int i = 0; i < frames; i++) {
			int p = i * frameSize; // first channel
			if (fmt.getSampleSizeInBits() == 16)
				x[i] = (fmt.isBigEndian() ? (b[p] << 8) | (b[p + 1] & 0xff) : (b[p + 1] << 8) | (b[p] & 0xff)) / 32768.0;
			else
				x[i] = (fmt.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? (b[p] & 0xff) - 128 : b[p]) / 128.0;
		}
		float rate = fmt.getSampleRate();
		assertEquals(44100f, rate, 1f);
		assertTrue("played " + frames + " frames", frames > rate * 0.3);

		// the loud part: from the first sample above a quarter scale to the last
		int start = 0, end = frames - 1;
		while (start < frames && Math.abs(x[start]) < 0.25)
			start++;
		while (end > start && Math.abs(x[end]) < 0.25)
			end--;
		assertTrue("tone found", end - start > rate * 0.3);
		int crossings = 0;
		double sum = 0;
		for (int i = start + 1; i <= end; i++) {
			if (x[i - 1] < 0 && x[i] >= 0)
				crossings++;
			sum += x[i] * x[i];
		}
		double freq = crossings * rate / (end - start);
		double rms = Math.sqrt(sum / (end - start));
		assertEquals("tone frequency", 440, freq, 10);
		assertEquals("tone level", 0.5 / Math.sqrt(2), rms, 0.05);
	}

	/** Java Sound mixer provider of the test: one mixer whose lines keep what is written. */
	public static class CaptureMixerProvider extends MixerProvider {
		static final List<CaptureLine> lines = new ArrayList<CaptureLine>();
		static final Mixer.Info INFO = new Mixer.Info("Capture", "test", "captures PCM", "1") {
		};
		static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(AudioPlayer4Test.class.getClassLoader(),
				new Class[] { Mixer.class }, new CaptureLine(true));

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] { INFO };
		}

		public Mixer getMixer(Mixer.Info info) {
			if (info == null || info == INFO)
				return MIXER;
			throw new IllegalArgumentException();
		}
	}

	/** The mixer and its source lines, played in real time at the opened format. */
	static class CaptureLine implements InvocationHandler {
		final boolean mixer;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final List<LineListener> listeners = new ArrayList<LineListener>();
		AudioFormat format;
		Line self;
		int bufferSize;
		boolean open, running;
		long playedBefore, startNanos;

		CaptureLine(boolean mixer) {
			this.mixer = mixer;
		}

		static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[0],
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

		synchronized long played() {
			long ms = playedBefore + (running ? (System.nanoTime() - startNanos) / 1000000 : 0);
			long frames = (long) (ms * format.getFrameRate() / 1000);
			return Math.min(frames * format.getFrameSize(), data.size());
		}

		void fire(LineEvent.Type type) {
			for (LineListener l : new ArrayList<LineListener>(listeners))
				l.update(new LineEvent(self, type, AudioSystem.NOT_SPECIFIED));
		}

		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			String n = m.getName();
			if (n.equals("isLineSupported"))
				return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
			if (n.equals("getLine")) {
				CaptureLine line = new CaptureLine(false);
				line.self = (Line) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { SourceDataLine.class }, line);
				synchronized (CaptureMixerProvider.lines) {
					CaptureMixerProvider.lines.add(line);
				}
				return line.self;
			}
			if (n.equals("getMixerInfo"))
				return CaptureMixerProvider.INFO;
			if (n.equals("getSourceLineInfo"))
				return new Line.Info[] { LINE_INFO };
			if (n.equals("getTargetLineInfo") || n.equals("getControls"))
				return n.equals("getControls") ? new Control[0] : new Line.Info[0];
			if (n.equals("getSourceLines") || n.equals("getTargetLines"))
				return new Line[0];
			if (n.equals("getLineInfo"))
				return mixer ? new Line.Info(Mixer.class) : LINE_INFO;
			if (n.equals("getMaxLines"))
				return AudioSystem.NOT_SPECIFIED;
			if (n.equals("isSynchronizationSupported") || n.equals("isControlSupported"))
				return false;
			if (n.equals("getControl") || n.equals("synchronize") || n.equals("unsynchronize"))
				throw new IllegalArgumentException(n);
			if (n.equals("addLineListener"))
				listeners.add((LineListener) a[0]);
			else if (n.equals("removeLineListener"))
				listeners.remove(a[0]);
			else if (n.equals("isOpen"))
				return mixer || open;
			else if (n.equals("hashCode"))
				return System.identityHashCode(proxy);
			else if (n.equals("equals"))
				return proxy == a[0];
			else if (n.equals("toString"))
				return "CaptureLine";
			else if (mixer)
				return null;
			else
				return line(n, a);
			return null;
		}

		private Object line(String n, Object[] a) throws InterruptedException {
			if (n.equals("open")) {
				format = a == null ? new AudioFormat(44100f, 16, 2, true, false) : (AudioFormat) a[0];
				bufferSize = a != null && a.length > 1 ? (Integer) a[1] : (int) format.getFrameRate() * format.getFrameSize();
				open = true;
				fire(LineEvent.Type.OPEN);
			} else if (n.equals("close")) {
				open = false;
				fire(LineEvent.Type.CLOSE);
			} else if (n.equals("start")) {
				synchronized (this) {
					if (!running)
						startNanos = System.nanoTime();
					running = true;
				}
				fire(LineEvent.Type.START);
			} else if (n.equals("stop")) {
				synchronized (this) {
					if (running)
						playedBefore += (System.nanoTime() - startNanos) / 1000000;
					running = false;
				}
				fire(LineEvent.Type.STOP);
			} else if (n.equals("write")) {
				byte[] b = (byte[]) a[0];
				int free = bufferSize - (int) (data.size() - played());
				int len = Math.min((Integer) a[2], Math.max(free, 0));
				len -= len % format.getFrameSize();
				synchronized (this) {
					data.write(b, (Integer) a[1], len);
				}
				return len;
			} else if (n.equals("drain")) {
				for (int i = 0; i < 200 && running && played() < data.size(); i++)
					Thread.sleep(10);
			} else if (n.equals("available")) {
				return bufferSize - (int) (data.size() - played());
			} else if (n.equals("getBufferSize")) {
				return bufferSize;
			} else if (n.equals("getFormat")) {
				return format;
			} else if (n.equals("isRunning") || n.equals("isActive")) {
				return running;
			} else if (n.equals("getFramePosition")) {
				return (int) (played() / format.getFrameSize());
			} else if (n.equals("getLongFramePosition")) {
				return played() / format.getFrameSize();
			} else if (n.equals("getMicrosecondPosition")) {
				return (long) (played() / format.getFrameSize() * 1000000L / format.getFrameRate());
			} else if (n.equals("getLevel")) {
				return -1f;
			}
			return null;
		}
	}
}
