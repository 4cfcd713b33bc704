/*
 * Copies a track's bytes from its source into a file or stream in 100 KB chunks and reports
 * progress to the track's queue entry. Each running copy registers an Xfer in the shared transfers
 * list, keyed by track and kind; stop and pause find it there, and the copy loop polls its flags
 * between chunks. File copies write to a ".sstmp" sibling that is renamed into place only after
 * the full length was copied, so a failed copy leaves neither file. copyToTemp reuses a TrackCache
 * hit, or copies to a uniquely numbered temp file and records it in the cache.
 */
package ss.queues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ss.sources.IPhoneSource;
import ss.sources.Source;
import ss.supersync.Directories;
import ss.tracks.Track;
import ss.tracks.TrackCache;
import ss.tracks.TrackFlag;
import ss.util.log.DebugLog;
import ss.util.log.Log;

public class TrackCopier {

  Log logger = Log.getLog("TrackCopier");
  
  /**
   * 102,400 bytes per read.
   */
  final int kChunkSize = 1024 * 100;
  /**
   * Minimum milliseconds between mid-transfer progress reports.
   */
  public final int kReportInterval = 1500;

  ArrayList<Xfer> transfers = new ArrayList<Xfer>();

  File tempDir;

  public TrackCopier(File tmp) {
    tempDir = tmp;
    // The static instance points at the most recently constructed copier.
    instance = this;
  }

  /**
   * Returns the first transfer whose track is equal and whose kind matches, or null. Locks the
   * list because copy threads add and remove entries concurrently.
   */
  protected Xfer find(Track t, int kind) {
    synchronized(transfers) {
      for(int i = 0, len = transfers.size(); i < len; i++) {
        final Xfer x = transfers.get(i);
        if (x.track.equals(t) && x.kind == kind) return x;
      }
    }
    return null;
  }
  
  volatile boolean pause = false;
  volatile boolean quit = false;
  
  /**
   * Sets quit, closes the stream the Xfer was created with (if any) to unblock a pending read,
   * then interrupts the copy thread. The loop throws "Transfer canceled." at its next check.
   */
  public void stopTransfer(Track t, int kind) {
    Xfer xfer = find(t, kind);
    if (xfer != null) {
      try {
        xfer.quit = true;
        if (xfer.is != null) xfer.is.close();
      } catch(Throwable e) {
        e.printStackTrace();
      }
      xfer.copyThead.interrupt();
    }
  }
  
  /**
   * Takes effect at the start of the next chunk; the loop then sleeps in 500 ms steps until
   * unpaused or quit.
   */
  public void pauseTransfer(Track t, int kind) {
    Xfer xfer = find(t, kind);
    if (xfer != null) {
      xfer.pause = true;
    }
  }
  
  public void unpauseTransfer(Track t, int kind) {
    Xfer xfer = find(t, kind);
    if (xfer != null) {
      xfer.pause = false;
    }
  }
  
  /**
   * Indexed by TrackQueueEntry.kind, so kind must be 0 to 3.
   */
  public static final String kCopyKinds[] = {"Download", "Upload", "Play Download", "Receive Upload"};

  /**
   * Latest status message per kind.
   */
  String curMessage[] = new String[kCopyKinds.length];

  public void copyTrack(TrackQueueEntry tqe, File out) throws IOException {
    copyTrack(tqe, null, out);
  }

  public File copyToTemp(TrackQueueEntry t) throws IOException {
    Track track = t.track;
    TrackCache tc = TrackCache.instance;
    if (tc != null) {
      File f = tc.getTrack(track);
      if (f != null) return f;
    }
    long tn;
    // Locking the class object gives concurrent callers distinct numbers; if tempID is 5000, the
    // file is "5001" plus the track extension.
    synchronized(getClass()) {
      tn = ++tempID;
    }
    File f = new File(tempDir, tn + track.getExtension());
    // Removed when the JVM exits even if the cache still lists it.
    f.deleteOnExit();
    copyTrack(t, f);

    if (tc != null) {
      tc.newEntry(track, f, true);
    }

    return f;
  }

  public void copyTrack(TrackQueueEntry tqe, InputStream is, File outFile) throws IOException {
    boolean success = false;
    File partial = new File(outFile.getAbsolutePath() + ".sstmp");

    try {
      // closeOut is true so the partial file is closed before the rename.
      copyTrack(tqe, is, new FileOutputStream(partial), true);
      tqe.track.setFlag(TrackFlag.kCopyError, false);
      tqe.track.setFlag(TrackFlag.kCopyInProgress, false);

      // renameTo reports failure by returning false. That is turned into an IOException, and the
      // finally block then deletes both files because success is still false.
      boolean ok = partial.renameTo(outFile);
      if (ok) success = true;
      else throw new IOException("Unable to rename " + partial + " to " + outFile);
      long mod = outFile.lastModified();
      // lastModified returns 0 when the file cannot be read, so the track date is kept then.
      if (mod != 0) tqe.track.setTrackDateModified(mod);
    } finally {
      if (!success) {
        if (partial.exists()) partial.delete();
        if (outFile.exists()) outFile.delete();
      } else {
        // Restamps the output file with the track's date; failures are ignored.
        long l = tqe.track.getTrackDateModified();
        if (l > 0) {
          try {
            outFile.setLastModified(l);
          } catch(Throwable e) {
            
          }
        }
      }
    }

  }

  /**
   * Shared counter for both temp-name paths, seeded with the current time.
   */
  static long tempID = System.currentTimeMillis();

  public void copyTrack(TrackQueueEntry tqe, InputStream is, OutputStream out, boolean closeOut) throws IOException {
    
    Track track = tqe.track;
    File tmp = null;
    
    final long startTime = System.currentTimeMillis();
    long trackLen = track.getTrackSizeOnDisk();
    long pos = 0;

    long lastTime = startTime;
    int bytesPerInterval = 0;

    byte[] chunk = new byte[kChunkSize];

    long nextTime = startTime + kReportInterval;

    long startRead = 0;

    // Registered so stopTransfer and pauseTransfer can reach it; the finally block removes it.
    Xfer xfer = new Xfer(track, is, tqe.kind);
    synchronized(transfers) {
      transfers.add(xfer);
    }
    boolean finished = false;

    // A zero-byte report shows "Starting" followed by the title.
    this.trackTransferProgress(tqe, 0, trackLen, bytesPerInterval, 0, 0);

    try {
      // With no stream supplied, the track's source is opened. An iPhone source is first extracted
      // to a numbered temp file, and the length is then taken from that file rather than from the
      // track record.
      if (is == null) {
        Source src = Source.getSource(track);
        if (src.isIPhoneSource()) {
          long f;
          synchronized(getClass()) {
            f = ++tempID;
          }
          tmp = new File(Directories.instance.getTempDir(), f + "");
          IPhoneSource ips = (IPhoneSource)src;
          tqe.setMessage("Extracting from device");
          ips.getFile(track, tmp);
          is = new FileInputStream(tmp);
          trackLen = tmp.length();
          
          this.trackTransferProgress(tqe, 0, trackLen, bytesPerInterval, 0, 0);
        } else {
          is = src.getInputStream(track);
          trackLen = track.getTrackSizeOnDisk();
        }
      }

      // The length must be positive; otherwise the loop could never reach an exact finish.
      if (trackLen <= 0) {
        throw new IOException("Unable to copy file: reported length " + trackLen + " is illegal.");
      }

      while (!finished) {
        startRead = System.currentTimeMillis();
        if (xfer.quit) throw new IOException("Transfer canceled.");
        while (xfer.pause) {
          if (xfer.quit) break;
          try {
            Thread.sleep(500);
          } catch(InterruptedException ie) {
            throw new IOException("transfer interrupted");
          }
        }

        // Caps each read at the bytes remaining. For a 250,000-byte track, the reads ask for
        // 102,400, 102,400 and 45,200, and pos lands exactly on trackLen.
        long remain = trackLen - pos;
        int readSize = remain > kChunkSize ? kChunkSize : (int)remain;
        int read = is.read(chunk, 0, readSize);

        long now = System.currentTimeMillis();
        // End of stream before trackLen counts as a failure.
        if (read < 0) {
          final long tm = now - startTime;
          final long lastTm = now - startRead;
          throw new IOException("copyTrack premature finish ret=" + read
              + " pos=" + pos + " read size=" + readSize
              + " track length=" + trackLen + " after " + lastTm
              + "ms total time=" + tm + "ms");
        } else {
          try {
            // 10 ms pause after every read; an interrupt here is swallowed.
            Thread.sleep(10);
          } catch(InterruptedException e) {
            
          }
        }
        if (xfer.quit) throw new IOException("Transfer canceled.");
        out.write(chunk, 0, read);

        pos += read;
        bytesPerInterval += read;

        // Exact equality ends the copy; any bytes past trackLen are never read.
        finished = (pos == trackLen);

        // Reports at most once per interval, plus once on completion. The final report, with pos
        // equal to trackLen, marks the entry done.
        if (now > nextTime || finished) {
          final long delta = (now - lastTime);
          nextTime = now + kReportInterval;
          trackTransferProgress(tqe, pos, trackLen, bytesPerInterval, delta, (now - startTime));
          bytesPerInterval = 0;
          lastTime = now;
        }
      }
    } catch(Exception e) {
      long now = System.currentTimeMillis();
      double totalTime = (now - startTime) / 1000.0;
      final long lastRead = now - startRead;

      String msg;

      // startRead is still 0 when the failure happened before the first read, for example while
      // opening the stream or checking the length.
      if (startRead == 0) {
        msg = kCopyKinds[tqe.kind] + " failed after " + (totalTime)
        + " seconds. Unable to get stream for track "
        + track.getTitle();
      } else {
        msg = kCopyKinds[tqe.kind] + " failed after " + (totalTime)
        + " seconds lastRead " + lastRead + " ms ago. " + "Copied "
        + pos + " of " + trackLen + " bytes on track "
        + track.getTitle();
      }

      // Keeps the first error recorded on the entry.
      if (!tqe.isError()) tqe.setError(msg, e);

      // Other exceptions are logged and rewrapped as IOException with only their message.
      if (e instanceof IOException) throw (IOException)e;
      DebugLog.report(e, "Non IOException in track copier");
      throw new IOException(e.getMessage());
    } finally {
      if (!tqe.isDone() && finished) {
        DebugLog.println("Need finished..");
      }
      // -1 clears the track's progress.
      track.setDownloadProgress(-1);
      unregisterXfer(xfer);
      if (out != null && closeOut) {
        try {
          out.close();
        } catch(Throwable t) {
        }
      }
      // Closes the input even when the caller supplied it.
      if (is != null) {
        try {
          is.close();
        } catch(Throwable t) {
        }
      }
      if (tmp != null) tmp.delete();
    }
  }


  public void unregisterXfer(Xfer xfer) {
    synchronized(transfers) {
      transfers.remove(xfer);
    }
  }

  /**
   * For example, 25,600 gives " at 26K/sec", 5,000 gives " at 5.0K/sec" and 800 gives " at
   * 800bytes/sec".
   */
  public static String bytesPerSecondString(long bytesPerSecond) {
    String rate;
    if (bytesPerSecond > 10000) {
      rate = (" at " + Math.round(bytesPerSecond / 1000.0) + "K/sec");
    } else if (bytesPerSecond > 1000){
      rate = (" at " + bytesPerSecond / 1000.0 + "K/sec");
    } else {
      rate = (" at " + bytesPerSecond + "bytes/sec");
    }
    return rate;
  }

  public void trackTransferProgress(TrackQueueEntry tqe, long bytesProcessed, long totalBytes,
      long intervalBytes, long intervalTime, long totalTime) {
    Track t = tqe.track;
    String msg;
    String rate;
    // The rate is the overall average (bytes over total time), not the interval's. intervalTime
    // only decides whether a rate is shown.
    long bytesPerSecond = (long)(bytesProcessed / (totalTime / 1000.0));
    if (intervalTime <= 0) {
      rate = "";
    } else {
      rate = bytesPerSecondString(bytesPerSecond);
    }
    msg = "";

    // Truncated to two decimals: 102,400 of 250,000 gives 40.96.
    double percent = ((double)bytesProcessed) / totalBytes;
    percent *= 100.0;

    // Round to 2 digits.
    percent = ((int)(percent * 100.0)) / 100.0;
    
    // Anything short of the total is a mid-transfer update sent to the queue. Reaching the total
    // produces the summary and completes the entry.
    if (bytesProcessed != totalBytes) {
      t.setDownloadProgress(bytesProcessed);

      if (bytesProcessed > 0) {
        msg += (bytesProcessed / 1024) + "Kb " + percent + "% of " + t.getTitle() + rate;
        tqe.rate = rate;
      } else {
        msg = "Starting " + t.getTitle();  
      }

      tqe.queue.notifyCopyProgress(tqe, bytesProcessed, intervalBytes, intervalTime, totalTime, rate, percent, msg);
    } else {
      t.setDownloadProgress(-1);
      double sec = totalTime / 1000.0;
      // Durations over 10 seconds are rounded to whole seconds.
      if (sec > 10) sec = Math.round(sec);
      String time = sec + " seconds";
      String tb = Math.round(totalBytes / 1000.0) + "Kb";
      String typ = kCopyKinds[tqe.kind];
      // Kinds 0 and 1 without a network source read "Copied"; otherwise the kind name plus "ed",
      // for example "Play Downloaded".
      if ((tqe.kind == 1 || tqe.kind == 0) && Source.getNetSource() == null) typ = "Copi";
      msg = typ + "ed " + t.getTitle();
      rate = (tb + " in " + time + rate);
      curMessage[tqe.kind] = msg;
      if (Log.moreTransfer()) {
        logger.println(msg + " " + rate);
      }
      tqe.rate = rate;
      tqe.setMessage(msg);
      tqe.done();
    }
    curMessage[tqe.kind] = msg;
  }

  public static TrackCopier instance;

  /**
   * Registers an Xfer with no stream for a transfer handled outside copyTrack. The caller must
   * pass it to unregisterXfer when done.
   */
  public Xfer registerTransfer(TrackQueueEntry tqe) {
    Xfer xfer = new Xfer(tqe.track, null, tqe.kind);
    synchronized(transfers) {
      transfers.add(xfer);
    }
    return xfer;
  }
}
