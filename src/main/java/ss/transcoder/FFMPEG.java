/*
 * Supplies the ffmpeg-specific parts of the transcoding machinery: the executable path, cached in
 * a static field after the first lookup, and a command-line template chosen by the task. The base
 * class replaces the template's first token with that path and its INPUT and OUTPUT tokens with
 * file paths. The static artwork helper builds a GetArtwork job, runs the process, and waits for
 * it to exit before closing, so the image is written by the time it returns. The main method is a
 * manual driver: it extracts artwork, probes a sample video, prints candidate command lines, then
 * runs a file-to-file transcode as a thread.
 */
package ss.transcoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import ss.supersync.Globals;

@SuppressWarnings("synthetic-access")
public class FFMPEG extends Transcoder {
	/**
	 * Shared by every instance; it stays null until getEncoderPath first asks Globals, and then
	 * holds that answer for the rest of the process.
	 */
	public static String FFMPEGPath = null;

	/**
	 * Unlike the File-based constructors, this one does not register the instance in the shared
	 * transcoder table.
	 */
	public FFMPEG(String srcName, OutputStream out) {
		super(srcName, out);
	}
	public FFMPEG(String srcName) {
		super(srcName, null);
	}
	/**
	 * The task comes from the output file's extension through setOutput, e.g. "a.mp3" gives ToMP3;
	 * an unknown extension throws.
	 */
	public FFMPEG(File inputFile, File outputFile) throws Exception {
		super(inputFile, outputFile);
	}
	/**
	 * Sets no output file or stream, for information tasks such as Probe.
	 */
	public FFMPEG(File inputFile, Transcoder.TranscodeTask task) throws Exception {
		super(inputFile, task);
	}
	public FFMPEG(File inputFile, File outputFile, TranscodeTask task) throws Exception {
		super(inputFile, outputFile, task);
	}

	/**
	 * A stale image is deleted first. The GetArtwork task makes the base class skip opening an
	 * output stream, so ffmpeg writes the file itself through the OUTPUT token.
	 */
	public static void getArtwork(File inputFile, File artwork) throws Exception {
		// ffmpeg -i inputfile.mp3 ArtWork.jpg
		if (artwork.exists()) {
			artwork.delete();
		}
		FFMPEG m = new FFMPEG(inputFile, artwork, Transcoder.TranscodeTask.GetArtwork);
		try {
			// transcode only starts the process, so waitFor blocks until ffmpeg exits and the
			// image is complete; close in the finally removes the table entry even if starting
			// fails.
			m.transcode();
			m.p.waitFor();
		} finally {
			m.close();
		}
		Transcoder.println("Transcode:" + artwork.getAbsolutePath());
	}

	@Override
	public String getEncoderPath() throws IOException {
		// If Globals yields null, the field stays null, the lookup repeats on the next call, and
		// getCommand throws.
		if (FFMPEGPath == null) {
			FFMPEGPath = Globals.getInstance().getFFMEGPath();
		}
		return FFMPEGPath;
	}

	@Override
	public String getCommandLine() throws Exception {
		// Templates are split on single spaces, so no argument may contain a space; a trailing "-"
		// sends output to standard output, which consume copies into the output stream. Default,
		// ToOGG and Probe fall through to the exception.
		switch (task) {
		case ToMP3:
			return "ffmpeg -i INPUT -map_metadata 0 -ab 320k -f mp3 -";
		case ToMP4:
		// ToMP4 and ToFlv share one template that emits an MPEG-TS stream.
		case ToFlv:
			return "ffmpeg -i INPUT -r 30 -vcodec libx264 -acodec aac -threads 0 -ar 48000 -ab 128k -ac 2 -y -crf 21 -f mpegts -";

		case ToM3U8:
			// The segment list name is relative, so it lands in the process working directory,
			// which transcode sets to the encoder's folder.
			return "ffmpeg -i INPUT -vcodec libx264 -acodec aac -b:v 128k -flags -global_header -map 0:0 -map 0:1 -f segment -segment_time 4 -segment_list_size 0 -segment_list testlist.m3u8 -segment_format mpegts -";
		case GetArtwork:
			// ffmpeg picks the image format from the OUTPUT file's extension.
			return "ffmpeg -i INPUT OUTPUT";
		}
		throw new Exception("unimplemented: " + task);
	}
	@Override
	public String toString() {
		return "FFMPEG:";
	}
	public static void main(String[] args) {
        try {
            FFMPEG  tmp = null;
            File in = new File("H:\\Media\\Large\\Movies\\wardriverdark.m4v");

			File art = new File("H:\\Media\\Large\\Rock\\Grateful Dead\\American Beauty\\Operator.mp3");
            File outArt = new File("artOut.jpg");
            if (outArt.exists()) {
            	outArt.delete();
            }
            FFMPEG.getArtwork(art, outArt);
            
            FFProbe p = new FFProbe(in);
            boolean a1 = p.containsAudio("aac");
            boolean a2 = p.containsAudio("aac");
            boolean v1 = p.containsVideo("h264");
            boolean v2 = p.containsVideo("High 10");
            String acodec;
            String vcodec;
            // Audio is copied when the probe reports aac; otherwise it is re-encoded to aac.
            if (a1 == true || a2 == true) {
            	acodec = "copy";
            } else {
            	acodec = "aac";
            }
            // Video is copied only when the probe matches "h264" but not "High 10"; otherwise it
            // is re-encoded with libx264.
            if (v1 == true && v2 == false) {
            	vcodec = "copy"; // copy if we already have
            } else {
            	vcodec = "libx264";
            }
            
            String cmd;
            // The $ placeholders are printed literally; no substitution is done.
            System.err.println( "\n\n" +
            		    		"Useing video codec: $vcodec audio codec: $acodec and Container format $outformat for\n" +
            		    		"File: $filelist\n" +
            		    		"\n\n\n" +
            		    		"Starting Converting"+
            		    		"\n"
            			);  

            // This and the next two command strings are only printed; the run below uses the ToMP4
            // template, because the output name ends in mp4.
            cmd =
                    "ffmpeg -i "+in.getAbsolutePath()+
                    " -y -f mp4 " +
                    "-acodec "+acodec+" "+
                    "-ab 160k "+
                    "-vcodec "+vcodec+" "+
                    " -level 3.1 " +
                    "-flags2 -dct8x8 " +
                    "-qmax 19 -qmin 13 "+
                    "-threads 0 test.mp4";
            System.err.println(cmd);

            cmd =
                    "ffmpeg.exe -i "+in.getAbsolutePath()+" "+
                    "-r 29.97 " +
                    "-vcodec libx264 " +
                    "-flags +loop "+
                    "-cmp +chroma "+
                    "-crf 21 "+
                    "-bt 256k "+
                    "-refs 1 "+
                    "-coder 0 "+
                    "-me_method full "+
                    "-me_range 16 "+
                    "-subq 5 "+
                    "-partitions +parti4x4+parti8x8+partp8x8 "+
                    "-g 250 "+
                    "-keyint_min 25 "+
                    "-level 30 "+
                    "-trellis 2 "+
                    "-sc_threshold 40 "+
                    "-i_qfactor 0.71 "+
                    "-s 480x320 "+
                    "-aspect 16:9 "+
                    "-acodec libvo_aacenc "+
                    "-ab 112kb "+
                    "-ar 48000 "+                                          // sample rate
                    "-ac 2 "+                                              // 2 channels
                    "OUTPUT.mp4";                                          // output file

            System.err.println(cmd);

            cmd = "ffmpeg.exe -i H:\\Media\\Large\\Movies\\wardriverdark.m4v -r 30 -vcodec libx264 -acodec libvo_aacenc -threads 0 -ar 48000 -ab 128k -ac 2 -y -crf 21 -vpre default Ipad.mp4";
            System.err.println(cmd);

            File out = new File("test.mp4");
            if (out.exists()) {
            	out.delete();
            }
            // start runs transcode and consume on the job thread, and join waits for the copy to
            // finish; consume already closes the job, so this close returns at once.
            tmp = new FFMPEG(in, out);
        	FFMPEG.setMaxDebug(true);
            tmp.start();
            tmp.join();
            tmp.close();
            System.err.println(out.getAbsolutePath());
        } catch (Throwable th) {
        	th.printStackTrace();
        }
	}
}
