package media.player.impl;

public class StreamInfo2 {

	public int isVideo() {
		return 0;
	}

	public StreamInfo2(String arg0, String arg1, long arg2, long arg3, long arg4, int arg5, int arg6, int arg7) {
	}

	public StreamInfo2(String arg0, String arg1, long arg2, long arg3, long arg4, int arg5, int arg6, int arg7, int arg8) {
	}

	public StreamInfo2(String arg0, String arg1, long arg2, long arg3, long arg4) {
	}
}
