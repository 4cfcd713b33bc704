// Stand-in for sun.audio.AudioPlayer (dropped from the JDK after Java 8): plays a WAV or AU stream through javax.sound.sampled.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
	public static final AudioPlayer player = new AudioPlayer();

	private AudioPlayer() {
	}

	/** Plays the stream (with its WAV or AU header) on its own thread until it ends. */
	public void start(final InputStream in) {
		Thread t = new Thread("AudioPlayer") {
			@Override
			public void run() {
				try {
					AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
					AudioFormat f = ais.getFormat();
					if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && f.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
						f = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
						ais = AudioSystem.getAudioInputStream(f, ais);
					}
					SourceDataLine line = AudioSystem.getSourceDataLine(f);
					line.open(f);
					line.start();
					byte[] buf = new byte[f.getFrameSize() * 1024];
					int n;
					while ((n = ais.read(buf, 0, buf.length)) > 0)
						line.write(buf, 0, n);
					line.drain();
					line.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
