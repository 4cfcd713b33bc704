/*
 * Box whose payload starts with a 4-byte tag followed by session description text. parse reads
 * past the tag and keeps the rest, which getSessionDescription decodes as UTF-8.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * SdpSessionBox
 * 
 */
public class SdpSessionBox extends Box {
	/**
	 * Null until parse runs, and every accessor reads it.
	 */
	private byte[] sessionDescription = null;

	public SdpSessionBox() throws BoxException {
		super.init(null, "rtp ", null);
	}

	public String getSessionDescription() {
		return Utf8Codec.decodeUtf8(this.sessionDescription, 0,
				this.sessionDescription.length);
	}

	@Override
	public long getDataSize() {
		// The 4 from "sdp ".length() counts the tag bytes read at the start of parse.
		return super.getDataSize() + "sdp ".length()
				+ this.sessionDescription.length;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		byte[] type = new byte[4];

		dataInput.readFully(type);
		new String(type);

		// Example: length 30 leaves 26 bytes of description after the tag.
		this.sessionDescription = new byte[(int) (length - 4)];
		dataInput.readFully(this.sessionDescription);

		return length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("SDP Session Description: ");
		buf.append(this.getSessionDescription());
		
		return buf.toString();
	}
}
