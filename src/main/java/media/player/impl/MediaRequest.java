package media.player.impl;

import java.util.Hashtable;

public class MediaRequest extends Sample {

	public void addParent(ChainNode arg0, int arg1) {
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isReady() {
		return false;
	}

	public Object getId() {
		return null;
	}

	public int getType() {
		return 0;
	}

	public Sample getField(int arg0) {
		return null;
	}

	public void getFlags() {
	}

	public void getLength() {
	}

	public Object getKind() {
		return null;
	}

	public void writeFields(Object arg0, int arg1) {
	}

	public void write(BitReader arg0) {
	}

	public static MediaRequest parse(BitReader arg0, BoxContext arg1, Hashtable arg2, Object arg3, int arg4) {
		return null;
	}

	public MediaRequest(int arg0, Sample[] arg1) {
	}

	public MediaRequest() {
	}
}
