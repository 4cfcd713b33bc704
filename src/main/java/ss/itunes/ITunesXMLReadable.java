/*
 * Base for library readers: holds the listener for parsed output and declares the read and library
 * accessors.
 */
package ss.itunes;

public abstract class ITunesXMLReadable {
	final ITunesXMLListener listener;
		
	public ITunesXMLReadable(ITunesXMLListener l) { this.listener = l; }
	
	public abstract void readLibrary(boolean b) throws Exception;
	public abstract String getMusicLibrary();
	public abstract String getLibraryPersistentID();
}
