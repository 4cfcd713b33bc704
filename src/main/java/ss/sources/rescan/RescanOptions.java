/*
 * Holds rescan switches as one boolean per OPT value, indexed by ordinal. Labels come from
 * checkStrings by the same ordinal, so its order must match the enum's, while descriptions come
 * from a switch. clone copies the array, so a cloned set can be changed without affecting the
 * original.
 */
package ss.sources.rescan;

/**
 * Options for SuperSync Rescan function. Note: all options *must*
 * default to false 
 * */
public class RescanOptions  implements Cloneable{
	
	/**
	 * Sized from the enum, so each OPT value has exactly one slot.
	 */
	boolean states[] = new boolean[OPT.values().length];
	/**
	 * Parallel to OPT: the entry at index i labels the constant with ordinal i.
	 */
	static final String checkStrings[] = {
			"Add new tracks to library", 
			"Delete links to missing tracks", 
			"Scan for artwork", 
			"Delete Empty Directories",
			"Re-read meta data on all tracks",
			"View and confirm changes", 
			"Verbose messages to the rescan log file."
			};
	
	public enum OPT {
		ADD, DEL, ART, DEL_DIRS, REPROBE, PREVIEW, VERBOSE; 
		
		public String getText(){
			return RescanOptions.getText(this);
		}
		public String getDesc(){
			return RescanOptions.getDesc(this);
		}
	}
	public void enable(OPT c)  { set(c, true);}
	// These must be initialized to false.
	public RescanOptions(){clear();}
		
	public void clear(){
		for (int x=0; x<states.length; x++) states[x] = false;
	}
	
	public boolean hasActions(){
		// PREVIEW and VERBOSE only change how a rescan runs, so they alone do not count as
		// actions.
		OPT[] actions = {OPT.ADD, OPT.DEL, OPT.ART, OPT.DEL_DIRS,  OPT.REPROBE};
		for (OPT a:actions){
			if (this.get(a)) return true;
		}
		return false;
	}
	
	public boolean get(OPT c){
		return states[c.ordinal()];
	}
	
	static public String getText(OPT c){
		return checkStrings[c.ordinal()];
	}
	
	public static String getDesc(OPT c){
		switch (c){
			case ADD: return "Tracks that are on disk but not in the SuperSync library can be added.";
			case DEL: return "Files that are in the SuperSync library but not on disk can be removed.";
			case ART: return "Artwork can be rescanned.";
			case DEL_DIRS: return "Empty directories can be deleted.";
			case REPROBE: return "Meta data tags can be rescanned.";
			case PREVIEW: return "Changes can be previewed before executing.";
			case VERBOSE: return "Generate additional logging to the rescan log.";
		}
		// Reached only if a constant has no case in the switch.
		assert(false);
		return "";
	}
	
	public void set(OPT c, boolean v){
		states[c.ordinal()] = v;
	}
	
	public Object clone(){
		try{
			RescanOptions copy = (RescanOptions) super.clone();
			// Without this, the copy would share the original's states array.
			copy.states = states.clone();
			return copy;
		}catch (CloneNotSupportedException e){
			e.printStackTrace();
			assert(false);
			return null;
		}
	}
	public boolean delEmptyDirs(){
		return this.get(OPT.DEL_DIRS);
	}
	public boolean remove(){
		return this.get(OPT.DEL);
	}
	public boolean add(){
		return this.get(OPT.ADD);
	}
	public boolean verbose(){
		return this.get(OPT.VERBOSE);
	}
	
	public boolean art(){
		return this.get(OPT.ART);
	}
	
	public boolean reprobe(){
		return this.get(OPT.REPROBE);
	}
	
	public boolean previewResults(){
		return this.get(OPT.PREVIEW);
	}
	
	/**
	 * 	Used in debugging. Readable list of enabled Rescan Options
	 */
	public String inspect(){
		String out = "";
		for (OPT o:OPT.values()){
			if (states[o.ordinal()]){
				// Example: ADD and ART enabled gives "Add new tracks to library, Scan for
				// artwork".
				if (out.length() > 0) out += ", ";
				out += o.getText();
			}
		}
		return out;
	}
}
