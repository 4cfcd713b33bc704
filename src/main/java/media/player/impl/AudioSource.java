package media.player.impl;

import java.io.IOException;

/** A decoder that hands PCM samples to an audio output (JavaSoundPlayer). */
public interface AudioSource {

	AudioHeader getFormat();

	void setPaused(boolean pause);

	int getSampleCount();

	void setOffset(long offset);

	void setName(String name);

	int readSamples(short[] out, int pos, int count) throws IOException;

	void adjustClock(long time);
}
