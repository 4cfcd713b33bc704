/*
 * Runs an external encoder as a child process on its own thread and moves the encoder's standard
 * output into a file. A shared static table, keyed by input path and task, limits how many jobs
 * run at once and lets later requests reuse a running job. A constructor registers the job via
 * init. start calls run, which launches the process with transcode, drains stderr into a 32-line
 * ring buffer on a helper thread, and copies stdout in consume until end of stream or quit.
 * streamToOutput lets other threads tail the output file while it grows, counting readers in
 * streamingFile under the table's lock. close returns at once after its first call; that first
 * call sets quit, closes the process streams, removes the table entry, and deletes queued
 * temporary files.
 */
package ss.transcoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ss.platform.Platform;
import ss.supersync.Directories;
import ss.util.log.DebugLog;
import ss.util.log.LogFile;
import ss.util.shop.FileShop;

public abstract class Transcoder extends Thread {
	enum TranscodeTask { Default, ToMP3, ToOGG, ToMP4, ToFlv, ToM3U8, Probe, GetArtwork };

	/**
	 * Maps mapKey strings to live jobs; it is also the lock and monitor for streamingFile changes
	 * and waits.
	 */
	final static HashMap<String, Transcoder> transcoders = new HashMap<String, Transcoder>();
	
	/**
	 * init throws when the table already holds more than this, so at most four jobs can be
	 * registered.
	 */
	static int maxEncoders = 3;

	final OutputStream outputStream;
	final String sourceName;
	boolean doneTranscoding = false;
	
	InputStream is = null;
	BufferedReader err = null;
	protected File outputFile;
	protected File inputFile;
	/**
	 * Holds the most recent stderr lines; errIndex is the next slot to overwrite, and both are
	 * guarded by locking the array.
	 */
	String errs[] = new String[32];
	int errIndex = 0;
	/**
	 * True by default only on Linux; when true, println creates the log on demand and consumeError
	 * logs every stderr line.
	 */
	private static boolean maxDebug = Platform.isLinux();
	long transcodedBytes = 0;
	/**
	 * The final destination the output is copied to after consume finishes; only transcodeToStream
	 * sets it.
	 */
	private File renameTo;
	Exception error = null;
	
	/**
	 * Temporary outputs waiting for deletion; cleanup keeps any file that still exists after its
	 * delete.
	 */
	static HashSet<File> toDelete = new HashSet<File>();
	static LogFile logFile = null;
	long bytesIn=0;
	long bytesWritten=0;

	volatile boolean quit=false;
	Process p;
	// files which are being streamed must not be automatically purged
	volatile int streamingFile = 0;
	volatile boolean transcodingDone =false;

	TranscodeTask task=TranscodeTask.Default;
	
	public Transcoder(File inputFile, File outputFile) throws Exception {
		this(inputFile, outputFile, TranscodeTask.Default);
	}

	/**
	 * The task argument only decides whether an output stream is opened, and opening it creates
	 * the file before the process starts. The task field itself comes from the extension via
	 * setOutput, and the map key is built after that.
	 */
	public Transcoder(File inputFile, File outputFile, TranscodeTask tcTask) throws Exception {
		assert inputFile != null;
		assert outputFile != null;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		if (!tcTask.equals(TranscodeTask.GetArtwork)) {
			outputStream = new FileOutputStream(outputFile);
		} else {
			outputStream = null;
		}

		setName("transcode "+inputFile.getName());
		setOutput(outputFile.getName());
		sourceName = mapKey(inputFile,task);
		// Registers the key; throws IOException when the table is full.
		init();
	}


	/**
	 * Used for File Information
	 * 
	 * @param inputFile
	 * @param newTask
	 * @throws Exception
	 */
	public Transcoder(File inputFile, TranscodeTask newTask) throws Exception {
		// Opens no output stream, so consume cannot be used on this job.
		assert inputFile != null;
		this.inputFile = inputFile;
		outputFile = null;
		task = newTask;
		sourceName = mapKey(inputFile,newTask);
		outputStream = null;
		setName("media info "+inputFile.getName());
		init();
	}

	/** determine the output format from the file name
	 * 
	 * @param outputName
	 * @throws Exception
	 */
	public void setOutput(String outputName) throws Exception {
		task = getTask(outputName);
	}

	public static TranscodeTask getTask(String fileName) throws Exception {
		// Lowercases, drops one trailing ".part", then tests suffixes without a dot, e.g.
		// "Song.MP3.part" → "song.mp3" → ToMP3, and "clipmp4" also gives ToMP4.
		fileName = fileName.toLowerCase();
		if (fileName.endsWith(".part")) { // strip a trailing .part
			fileName = fileName.substring(0, fileName.length() - 5);
		}

		if (fileName.endsWith("mp3")) {
			return TranscodeTask.ToMP3;
		} else if (fileName.endsWith("ogg")) {
			return TranscodeTask.ToOGG;
		} else if (fileName.endsWith("flv")) {
			return TranscodeTask.ToFlv;
		} else if (fileName.endsWith("mp4")) {
			return TranscodeTask.ToMP4;
		} else if (fileName.endsWith("m3u8")) {
			return TranscodeTask.ToM3U8;
		} else if (fileName.endsWith("jpg")) {
			return TranscodeTask.GetArtwork;
		} else {
			throw new Exception("Unknown transcode type: " + fileName);
		}
	}

	// This will do the transcode
	public InputStream getInputStream() throws Exception {
		// Starts the process lazily on the first call; later calls return the same stream until
		// consume clears it.
		if (quit) {
			throw new IOException("Quit");
		}
		if (is == null) {
			transcode();
		}
		return is;
	}

	/**
	 * Neither registers in the table nor sets inputFile, outputFile or task.
	 */
	protected Transcoder(String sourceName, OutputStream outputStream) {
		this.sourceName = sourceName;
		this.outputStream = outputStream;
	}

	/**
	 * E.g. /m/a.flac with ToMP3 gives "/m/a.flac_ToMP3".
	 */
	private static String mapKey(File inputFile, TranscodeTask task) {
		assert inputFile != null;
		assert task != null;
		return inputFile.getAbsolutePath()+"_"+task.name();
	}

	public static Transcoder find(File inputFile, TranscodeTask task) {
		return transcoders.get(mapKey(inputFile, task));
	}

	/**
	 * Prints the stack trace, then rethrows the same exception.
	 */
	protected static Process performRuntimeExec(String[] cmdarray) throws IOException {
		try {
			return Runtime.getRuntime().exec(cmdarray);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public String transformArgument(String arg) {
		// Only whole tokens match, so an argument merely containing INPUT is left as is.
		if ("INPUT".equals(arg)) {
			return this.inputFile.getAbsolutePath();
		} else if ("OUTPUT".equals(arg)) {
			return this.outputFile.getAbsolutePath();
		} else {
			return arg;
		}
	}

	/**
	 * E.g. "ffmpeg -i INPUT OUTPUT" becomes [encoder path, "-i", input absolute path, output
	 * absolute path].
	 */
	protected String[] getCommand() throws Exception {
		String cmdline = getCommandLine();	
		String[] cmd = cmdline.split(" ");
		cmd[0] = getEncoderPath();	
		if (cmd[0] == null || "".equals(cmd[0])) {
			throw new Exception("Unable to get Transcoder Path:" + cmdline);
		}
		for (int x = 0; x < cmd.length; x++) {
			if (cmd[x] == null) {
				throw new Exception("bad argument for Transcoder getCommand:" + cmdline);
			}
			cmd[x] = transformArgument(cmd[x]);
		}
		return cmd;
	}

	public abstract String getCommandLine() throws Exception;

	public static void test() {
		File mediaDir =new File("H:\\Media");
		try {
			if (!mediaDir.exists()) {
				throw new Exception("Media dir");
			}	
			int test = 0;
			String typ = "";
			File inputFile = null;
			// test is fixed at 0, so only the flac-to-mp3 case runs.
			switch (test) {     
			case 0:
				inputFile =new File("H:\\Media\\flac\\test.flac");	
				typ = "mp3";
				break;
			case 1:
				inputFile =new File("H:\\Media\\Large\\3 Doors Down\\Seventeen Days\\03 Let Me Go.m4a");	
				typ = "mp3";
				break;
			case 2:
				inputFile =new File("H:\\Media\\MixedMedia\\So+\\05 Red Rain.m4v");	
				typ = "mp4";
				break;
			}
			File output = new File("output."+typ);
			if (output.exists()) {
				output.delete();
			}
			Transcoder t = transcode(inputFile, output);
			t.start();
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			// Blocks until the job quits; the job's error is checked afterwards.
			t.streamToOutput(bas);
			bas.close();
			if (t.error != null) {
				throw t.error;
			}
			t.close();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * On failure, debug is turned off so that println stops retrying log creation on every call.
	 */
	public static void createLog() {
		if (logFile == null) {
			try {
				logFile = new LogFile(new File(Directories.instance.getLogDir(), "transcoder"),20240L);
			} catch (Throwable th) {
				DebugLog.report(th);
				maxDebug = false;
			}
		}
	}

	public static void flush() {
		if (logFile != null) {
			logFile.flush();
		}
	}

	public static void println(Object str) {
		// With debug off and no log yet, messages are dropped.
		if (maxDebug && logFile == null) {
			createLog();
		}
		if (logFile != null) {
			logFile.println(str);
		}
	}

	@Override
	public void run() {
		try {
			// transcode must set is and err before the stderr thread and consume use them. On
			// failure, the error is stored for streamToOutput readers and close frees the table
			// slot.
			transcode();
			consumeErrorAsync();
			consume();
		} catch (Throwable th) {
			th.printStackTrace();
			if (th instanceof Exception) {
				error = (Exception)th;
			} else {
				error = new Exception(th);
			}
			close();
		}
	}

	protected void init() throws Exception {
		synchronized(transcoders) {
			// The size check and the put share one lock, so two threads cannot both pass the check
			// on the last free slot.
			if (transcoders.size() > maxEncoders) {
				throw new IOException("Too many transcoding in progress: "+ transcoders.size());
			}
			assert (transcoders.containsKey(sourceName) == false);
			transcoders.put(sourceName, this);
		}	
	}

	abstract protected String getEncoderPath() throws IOException;

	public void transcode() throws Exception {
		String cmd[] = getCommand();
		ArrayList<String> l = new ArrayList<String>();
		String args = "";
		for (String c : cmd) {
			l.add(c);
			if (args.length() > 0) {
				args += " ";
			}
			args += c;
		}
		ProcessBuilder processBuilder = new ProcessBuilder(l);
		// The process runs in the encoder's own folder; is and err are assigned only after the
		// process has started.
		File dir = new File(getEncoderPath()).getParentFile();
		println(getEncoderPath()+" "+args);
		assert dir.isDirectory();
		processBuilder.directory(dir);
		p = processBuilder.start();
		is = p.getInputStream();
		err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	}

	public static void setMaxDebug(boolean b) {
		maxDebug = b;
	}

	public static boolean getMaxDebug() {
		return maxDebug;
	}

	@SuppressWarnings("synthetic-access")
	public void consume() throws IOException {
		assert this.outputStream != null;
		assert(is != null);
		try {
			long bytes=0;
			byte buffer[] = new byte[10240];

			// Each chunk is flushed at once, so readers tailing the file through streamToOutput
			// see it promptly.
			while (!quit) {
				int r = is.read(buffer);
				if (r == -1) {
					break;
				}
				this.outputStream.write(buffer, 0, r);
				this.outputStream.flush();
				this.transcodedBytes += r;
				bytes += r;
			}
			println("Transcoded file: "+bytes+ " bytes");
			this.transcodingDone =true;
			if (outputStream != null) {
				outputStream.close();
			}
			// Lets streamToOutput keep looking for the file even after close has set quit.
			this.doneTranscoding = true;
			is.close();
			this.is = null;
			// Empty encoder output counts as a failure; the catch records it in error.
			if (transcodedBytes == 0) {
				throw new Exception("Unable to transcode... 0 bytes transcoded");
			}
			long fileLen = 0;
			if (transcodedBytes == fileLen) {
				// Check to see if someone is done reading the file
				// before deleting
				while (true) {
					synchronized(transcoders) {
						if (streamingFile == 0) {
							break;
						} else {
							transcoders.wait(1000);
						}
					}
				}
			}
			// Copy the output to its final name
			if (renameTo != null) {
				// The temporary file is then queued for cleanup and also marked for deletion at
				// JVM exit.
				FileShop.copy(outputFile, renameTo);
				outputFile.deleteOnExit();
				synchronized(toDelete) {
					toDelete.add(outputFile);
				}
				println("Copy file: "+outputFile + " to "+renameTo);
			}
		}
		catch (Throwable th) {
			println("Errror transcoding "+this);
			if (th instanceof Exception) {
				error = (Exception)th;
			} else {
				error = new Exception(th);
			}
			th.printStackTrace();
		}	finally {			
			// close in this finally sets quit, which ends any streamToOutput read loop once it
			// reaches end of file.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			this.transcodingDone =true;
			close();
		}
	}

	public static void cleanup() {
		synchronized(toDelete) {
			// Copies to an array so the set can be changed while looping; every file is logged
			// whether or not its delete worked.
			File files[] = new File[toDelete.size()];
			toDelete.toArray(files);
			for (File f : files) {
				f.delete();
				if (!f.exists()) {
					toDelete.remove(f);
				}
				println("Cleanup:"+f);
			}
		}
		flush();
	}

	@SuppressWarnings("synthetic-access")
	public void consumeErrorAsync() throws IOException {
		Thread t = new Thread("consumeErrorAsync") {
			@Override
			public void run() {
				try {
					consumeError();
				} catch (Throwable th) {
					th.printStackTrace();
				} 
			}
		};
		t.start();
	}

	@SuppressWarnings("synthetic-access")
	public void consumeAsync() throws IOException {
		Thread t = new Thread("consumeAsync") {
			@Override
			public void run() {
				try {
					consume();
				} catch (Throwable th) {
					th.printStackTrace();
				} 
			}
		};
		t.start();
	}

	public void consumeError() throws IOException {
		try {
			while (quit == false) {
				String m = err.readLine();
				if (m == null) {
					break;
				}
				synchronized (errs) {
					errs[errIndex] = m;
					// With 32 slots, the 33rd line overwrites slot 0.
					errIndex = (errIndex + 1) % errs.length;
				}
				if (maxDebug) {
					println("Transcoder status: " + m);
				}
			}
		}
		catch (Throwable th) {
			println("Errror transcoding "+this);
			th.printStackTrace();
		}	finally {			
			if (err != null) {
				err.close();
			}
		}
	}

	@Override
	public String toString() {
		return "Transcoder:";
	}
	private boolean closed =false;
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		quit();
		if (is != null) {
			try {
				is.close();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		if (err != null) {
			try {
				err.close();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		// Done under the table lock so that init's size check sees the freed slot.
		synchronized (transcoders) {
			Transcoder c = transcoders.remove(this.sourceName);
			assert(c != null);
		}
		this.quit = true;
		cleanup();
	}

	public void quit() {
		this.quit = true;
	}

	long TIMEOUT = 30000;
	/**
	 * Registers as a reader, then polls every 750 ms, up to TIMEOUT (30 s), for a non-empty output
	 * file or, once done, for the renamed copy. It then reads the file in 2 KB chunks, sleeping 1
	 * s at end of file until quit, and rethrows any error the job records.
	 */
	public long streamToOutput(OutputStream os) throws Exception {
		long bytesSent = 0;
		println("StreamOutput: "+os.getClass().toString() + " output:"+outputFile.exists()+ " "+outputFile.getAbsolutePath());
		synchronized (transcoders) {
			streamingFile ++;
		}

		File input = null;
		FileInputStream fis = null;
		long timeout=System.currentTimeMillis() + TIMEOUT;
		// a short file may be transcoded and closed already: still look for the finished file
		while (!quit || doneTranscoding) {
			println("Transcode: Wait for output:"+outputFile.exists()+ " len="+outputFile.length()+ " "+outputFile.getAbsolutePath());
			if (error != null) {
				throw error;
			}
			// wait for transcoder to create a transcoded file
			if (outputFile.exists() && outputFile.length() > 0) {
				input = outputFile;
				break;
			}
			if (doneTranscoding) {
				// After the copy, the temporary file may be queued for deletion, so the renamed
				// copy is accepted too.
				if (renameTo != null && renameTo.exists() && renameTo.length() > 0) {
					input = renameTo;
					break;
				}
			}
			Thread.sleep(750);
			if (System.currentTimeMillis() > timeout) {
				println("Timeout exceceded:"+TIMEOUT);
				break;
			}
		}
		if (error != null) {
			throw error;
		}
		if (input == null) {
			throw new Exception("Unable to get transcoded file: "+outputFile);
		}

		try {
			fis = new FileInputStream(input);
			byte buffer[] = new byte[2048];
			int read;
			while (true) {
				if (error != null) {
					throw error;
				}
				read = fis.read(buffer);
				if (read > 0) {
					os.write(buffer,0,read);
					bytesSent += read;
					timeout = System.currentTimeMillis() + TIMEOUT;
				} else {
					// End of file before quit means the encoder may still be writing.
					if (quit) {
						println("Transcoder: Done!  Out: "+bytesSent);
						os.flush();
						break;
					} else {
						// wait for more data that may come in 
						Thread.sleep(1000);
					}
				}
			}
		} finally {
			// Decrementing and calling notifyAll under the table lock wakes any consume waiting
			// for readers.
			synchronized (transcoders) {
				streamingFile--;
				transcoders.notifyAll();
			}
			if (fis != null) {
				fis.close();
			}
		}
		return bytesSent;
	}

	public static void main(String[] args) {
		test();
	}

	public static Transcoder transcode(File inFile, File outFile) throws Exception {
		// Every job made here is an FFMPEG job.
		FFMPEG f = new FFMPEG(inFile,outFile);
		return f;
	}

	public static void transcodeToStream(File inputFile, File outputFile, File renameTo, OutputStream output) throws Exception {
		Transcoder t = null;
		boolean newStream = false;
		// The lookup and the constructor, whose init puts the key, run under one lock, so
		// concurrent callers share a single job per input and task.
		synchronized(transcoders) {
			String key = mapKey(inputFile, getTask(outputFile.getName()));
			t = transcoders.get(key);
			if (t == null) {
				t = new FFMPEG(inputFile, outputFile);
				newStream = true;
			}
		}
		if (newStream) {
			t.renameTo = renameTo;
			t.setOutput(outputFile.getName());
			t.start();
			println("New Stream started:" +t);
			// Gives the job time to create output before polling begins.
			Thread.sleep(1000);
		} else {
			println("Streaming existing transcoded stream:" +t);
		}
		t.streamToOutput(output);
		cleanup();
	}

	public String inspect(String sep) {
		String out = "Transcode: ";
		try {
			out += "cmd: "+getCommandLine();
		} catch (Throwable th) {
			out += DebugLog.report(th, "get cmd line failed" );
		}
		out += "transcodedBytes:"+transcodedBytes + sep;
		synchronized(errs) {
			for (int x = 0; x < errs.length; x++) {
				// Walks backward from errIndex: with errIndex 5 and five lines written, slot 5 is
				// empty and skipped, then slots 4 to 0 follow, newest first.
				String s = errs[(errIndex - x + errs.length) % errs.length];
				if (s != null && s.length() > 0) {
					out += s + sep;
				}
			}
		}
		return out;
	}
}
