/*
 * Box of type "sdp " whose whole payload is kept as bytes and decoded as UTF-8 text on each call
 * to getMediaDescription.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * SdpMediaDescriptionBox
 * 
 */
public class SdpMediaDescriptionBox extends Box {
	/**
	 * Null until parse runs; getMediaDescription, getDataSize and toString all read it.
	 */
	private byte[] mediaDescription = null;
	
	public SdpMediaDescriptionBox () throws BoxException {
		super.init( null, "sdp ", null);
	}
	
	public String getMediaDescription() {
		return Utf8Codec.decodeUtf8(this.mediaDescription, 0, this.mediaDescription.length);
	}	
	
	@Override
	public long getDataSize() {
		return super.getDataSize() + this.mediaDescription.length;
	}
	
	@Override
	public long parse(DataInput dataInput, long offset, long length) throws IOException, BoxException {
		// All length bytes are read in one call, so the payload is consumed fully.
		this.mediaDescription = new byte[(int)length];
		dataInput.readFully(this.mediaDescription);
		
		return length;
	}
	
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append( "SDP Media Description: ");
        buf.append(this.getMediaDescription());
        
        return buf.toString();
    }	
}
