package ss.util.shop;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class ProcessShop  {
	
	public final static String exec(String line)throws IOException{
		// Splits on runs of whitespace, so "ls  -l /tmp" gives three arguments; quoted arguments
		// that contain spaces are not kept together.
		String[] command = line.trim().split("\\s+");
		return exec(command);
	}
	
	public final static String exec(String[] command)throws IOException{
		Process process = Runtime.getRuntime().exec(command);
		// Stderr is drained on its own thread so a full error pipe cannot block the process while
		// stdout is read.
		readInputAsync(process.getErrorStream(), "sysErr", new PrintWriter(System.err, true));
		return readInput(process);
	}
	
	public static String readInput(Process process) throws IOException{
		InputStream stdoutStream = new BufferedInputStream(process.getInputStream());
		StringBuffer buffer= new StringBuffer();
		
		for (;;) {
			// Blocks until stdout ends. Each byte becomes one char, so multi-byte text is not
			// decoded.
			int ch = stdoutStream.read();
			if (ch < 0) break;
			buffer.append( (char) ch );
		}
		String outputText = buffer.toString();
		stdoutStream.close();
		
		return outputText;
	}
	
	/**
	 * Read the stream asynchronously writing to the given log
	 * @param is the input stream to read
	 * @param name the name prefixed to each line, eg sysOut
	 * @param log the PrintWriter to echo to
	 * */
	public static void readInputAsync(final InputStream is, final String name, final PrintWriter log){
		final Thread t = new Thread("readInput :"+name){
			@Override
			public void run(){
				try{
					DataInputStream stdoutStream = new DataInputStream(new BufferedInputStream(is));
					String line;
					while (	( line = stdoutStream.readLine())	!= null){
						// Locking the writer keeps lines from several readers from interleaving.
						synchronized (log) {
							log.println(name+":" + line);
						}
					}
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
		
		// A daemon thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

}
