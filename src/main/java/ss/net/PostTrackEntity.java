/*
 * Writes the body of a TakeTrack POST for one queued track: the header, a zero int, the write
 * flag, the track's cross-platform relative path and its serialized bytes. When write is true, the
 * file length and contents follow, copied through the shared track copier while the queue entry's
 * message is updated.
 */
package ss.net;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

import ss.queues.TrackQueueEntry;
import ss.server.NetworkConstants;
import ss.supersync.SuperSync;
import ss.util.ContentType;

class PostTrackEntity implements RequestEntity, NetworkConstants {
	final TrackQueueEntry t;
	public boolean write;
	public PostTrackEntity(TrackQueueEntry t, boolean write) {
		this.t = t;
		this.write = write;
	}

	public long getContentLength() {
		// -1 leaves the length unknown to httpclient, since the body is streamed.
		return -1;
	}

	public String getContentType() {
		return ContentType.defaultype;
	}

	public boolean isRepeatable() {
		return true;
	}

	public void writeRequest(OutputStream output) throws IOException {
		DataOutputStream dos = new DataOutputStream(output);
		Client.writePostHeader (dos, "TakeTrack");
		dos.writeInt(0);
		dos.writeBoolean (write);
		dos.writeUTF(t.track.relativeFilePathCrossPlatform());
		Client.writeBytes (dos, t.track.toByteArray());
		
		if (write) {
			File f = t.track.getFileExists();
			long bytes = f.length();
			// An empty file aborts before its length is written.
			if (bytes <=0)
				throw new IOException ("Unable to upload file: " + f.getAbsolutePath());
			
			t.setMessage ("Uploading track");
			dos.writeLong(bytes);
			SuperSync.instance.trackCopier.copyTrack(t,
					new FileInputStream(f), dos, false);
			t.setMessage("OK");
		}

		output.flush();
	}

}
