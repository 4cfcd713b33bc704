package ss.crc;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import org.quaroria.RAFile;

import ss.queues.AddDeleteQueue;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.util.log.DebugLog;

/**
 * CRC stands for cyclic redundancy check. CRC is a system to calculate
 * information for small amounts of data that will hopefully be different for
 * different inputs.
 * 
 * <p>A region of the song file is analyzed for a checksum value.</p>
 * <br/>
 * 
 * <p>Runs only one thread at a time.</p>
 * <br/>
 * 
 * <p>CRC class
 * is used to create an implict id for a particular song file that will allow us to
 * determine if the file has changed, even if the name is different.
 * <br/>
 * This involves hashing the file by it's content.
 * <p>Subclasses may choose where the checksummed data starts.</p>
 */
public abstract class CRCManager extends AddDeleteQueue {

    static final transient int kStartOffset = 10240;
	static final transient int kMaxBytes = 5 * 1024 * 1024;
	static final transient int kMinBytes = 2 * 1024;
	static final transient int kChunk = 10*1024;

	public String managerType() {
		return "Track";
	}

	Long debugCRC = null;
	String debugTitle = null;

	public CRCManager() {
		super("CRCManager");
        // Set so the queue handles one track at a time, as the class comment says.
        oneAtATime =true;
	}

	public boolean isDebug(Track e) {
		return false;
	}


	@Override
	public synchronized void pause() {
		super.pause();
	}

	@Override
	public void addTrack(Track track) {
		if (filterAddTrack(track)) {
			return;
		}
		super.addTrack(track);
	}

	@Override
	protected void none() {
	}

	@Override
	protected boolean doit(Track[] deleteTracks, Track[] newTracks) {
		DebugLog.report("err");
		return false;
	}

    /**
     * The modified date, CRC and size are stored only after the checksum succeeds. Any failure
     * leaves the track unchanged, apart from the CRC that calc may already have set.
     */
    private void _calcCRC(File f , Track e) {
        if (f!=null && f.exists()) {
            RAFile raf=null;
            try {
                raf = new RAFile(f, "r");
                long crc = calcCRC(e, raf);
                e.setMeta(TrackElement.kFileDateModified, f.lastModified());
                e.setCRC(crc );
                e.setSize(f.length());
                Source src = Source.getSource(e);
                if (src != null)
                    src.setNeedSave(true);
            } catch (Exception exx) {
                // The exception is swallowed here, so the interrupt status is restored for the
                // calling thread.
                if (exx instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                DebugLog.report("crc calc failed: " + exx);
                return;
            } finally {
                RAFile.close(raf); // ok to call this with null.
            }
        }
    }


	public void recalcCRCs(Track[] tracks, boolean async)
		throws InterruptedException {
		for (int x = 0; x < tracks.length; x++) {
			calcCRC(tracks[x], async);
		}
	}

	/**
	 * The async path passes through filterAddTrack. The sync path calls processAdd directly and is
	 * never filtered.
	 */
	public void calcCRC(Track e, boolean async) throws InterruptedException {
		if (async)
			addTrack(e);
		else
			processAdd(e);
	}

	public void calcCRCAsync(Track e) throws InterruptedException {
		calcCRC(e, true);
	}

	/**
	 * Returns whatever CRC the track holds, which is the earlier value if the calculation failed.
	 */
	public long calcCRC(Track e) throws InterruptedException {
		processAdd(e);
		return e.getCRCValue();
	}



	@Override
	protected boolean processAdd(Track track) throws InterruptedException {
		File f = track.getFileExists();
            _calcCRC(f, track);
            return false;

	}

	@Override
	protected void exitRun() {
		super.exitRun();
	}

	@Override
	protected boolean processDelete(Track track) throws InterruptedException {
		return false;
	}



	/**
	 * Calculates the crc for track e and RandomAccess file raf<br>
	 * starting at start bytes.<br>
	 * chunks through the file in kChunk increments.<br>
	 * starts at 0 if fewer than kMinBytes remain after start.<br>
	 * max at kMaxBytes bytes.<br>
	 */
	public long calc(Track e, RAFile raf, long start) throws Exception {

		if (start == -1) {
			throw new Exception("Bad start input");
		}

		byte[] buf = new byte[kChunk];
		// Throttles each file by 20 ms and lets an interrupt end the calculation.
		Thread.sleep(20);

		CRC32 out = new CRC32();
		// The region ends at the track's recorded size, not the file's length.
		long end = e.getSize();
		long tot = end - start;

		// Fewer than kMinBytes after start means restart at 0. For example, size 5000 with start
		// 10240 gives tot -4760, so 5000 bytes are read from 0.
		if (tot < kMinBytes) {
			start = 0;
			tot = end - start;
		}

		// Caps the region at 5 MB. For example, a 20 MB file with start 10240 reads bytes 10240 to
		// 5253120.
		if (tot > kMaxBytes) {
			tot = kMaxBytes;
		}

		raf.seek(start);
		while (tot > 0) {
			int toRead = tot > buf.length ? buf.length : (int)tot;
			int read = raf.read(buf, 0, toRead);
			if (read != toRead)
				throw new IOException("crc read err");

			out.update(buf, 0, toRead);
			tot -= toRead;

			if (read == 0)
			break;
			// Stops in the middle of a file when the queue is told to quit.
			if (quit)
				throw new IOException("Quit");
			Thread.yield();
		}
		if (out.getValue()==0)
			System.out.println("calc crc returned 0");

		// Closes raf itself; the caller closes it again in finally.
		raf.close();
		long ret = out.getValue();
		// A computed checksum is never 0, because 0 is mapped to 1; format() treats 0 as no
		// checksum.
		if (ret == 0)
			ret = 1;
		e.setCRC(ret);
		return ret;
	}

	/**
	 * Skips the first kStartOffset bytes of the file.
	 */
	public long calcGenericData(Track e, RAFile raf) throws Exception {
		return calc(e, raf, kStartOffset);
	}



	/**
	 * Depending on the file media type, compute the checksum for the track e.
	 * @param e
	 * @param raf
	 * @return the checksum value.
	 * 
	 */
	protected long calcCRC(Track e, RAFile raf) throws Exception {
        return calcGenericData(e, raf);
	}

}
