/*
 * Builds and labels the GUI filter tree: a dummy root whose children are FilterGroup heading
 * nodes, each holding nodes for that group's visible TrackFilters. The constructor runs buildTree,
 * which calls populateRoot for each group. populateRoot calls createTrackFilterTreeItem for each
 * filter, and that method finds or creates the node and sets its text, image and font through
 * init. Playlist nodes nest under their folder's node and are sorted by PLSort, while
 * TrackFilterManager and the Globals flags decide what is shown and expanded.
 */
package ss.gui.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.Version;
import ss.util.log.DebugLog;
import ss.view.TreeModel;

public class FilterTreeModel extends TreeModel<TrackFilter,TrackFilterTreeItem> {
	
	static PlaylistManager pm = PlaylistManager.getInstance();

	static TrackFilterManager tfm = TrackFilterManager.getInstance();

	/**
	 * Heading node for FilterGroup.rPlaylists; createTrackFilterTreeItem hangs parent folders here
	 * when they have no node yet.
	 */
	TrackFilterTreeItem playlistRoot;
		
	static PLSort sorter = new PLSort();

	public FilterTreeModel() {
		buildTree();
	}
	
	/**
	 * A new root replaces the old one and clear() empties the model, so a rebuild starts empty. A
	 * heading is added only when populateRoot returns true, so hidden or empty groups never
	 * appear.
	 */
	private void buildTree() {
		tree = new TrackFilterTreeItem();
		tree.setText("Filter Tree");
		clear();  // in case of rebuild
          		
		for(FilterGroup g : FilterGroup.values()) {
			if(!g.showInTree())
				continue;
			TrackFilterTreeItem item = new TrackFilterTreeItem(g, tree);
			item.setText(g.name);
			item.setImage(g.image);
			item.setExpanded(true);
			if(g == FilterGroup.rPlaylists)
				playlistRoot = item;
			boolean added = populateRoot(g, item);
			if(added)
				add(item);
		}
	}
	
	/**
	 * Returns false without touching item when the group is hidden, or is the playlist group while
	 * playlists are off. Otherwise it refills item and returns true if any filter passed
	 * shouldBeVisible.
	 */
	private boolean populateRoot(FilterGroup g, TrackFilterTreeItem item) {
		
		if(!g.showInTree())
			return false;
		if(!tfm.isVisible(g))
			return false;
		if(g.equals(FilterGroup.rPlaylists)) {
			if(!showPlaylists())
				return false;
		}
		
		// Clearing first keeps a repopulated heading from keeping stale children.
		int existCount = item.getItemCount();
		if(existCount > 0) {
			item.clear();
		}
		
		ArrayList<TrackFilter> list = tfm.getVisibleFilters(g);
		boolean added = false;
		for(TrackFilter f : list) {
				if(shouldBeVisible(f)) {
						createTrackFilterTreeItem(item, f);
					added = true;  // mmm not exactly added but it will be
			}
		}
		
		// Headings follow showFilters, except the playlist heading, which is reset to
		// showPlaylists after sorting.
		item.setExpanded(Globals.getInstance().showFilters);

		switch(g) {
		case rPlaylists:
			ArrayList<TrackFilterTreeItem> nodes = item.getItems();
			sortRecursive(nodes);
			item.setExpanded(Globals.getInstance().showPlaylists);
			break;
		default:
			break;
		}
	
		return added;
	}
	
	
	/**
	 * Sorts each level in place with PLSort, then descends into every node that has children.
	 */
	private void sortRecursive(ArrayList<TrackFilterTreeItem> nodeList) {
		Collections.sort(nodeList, sorter);
		for(TrackFilterTreeItem f : nodeList) {
			if(f.getItemCount() > 0) {  // if folder
				sortRecursive(f.getItems());
			}
		}
	}

	
	private boolean shouldBeVisible(TrackFilter filter) {
		if(!filter.shouldBeVisible())
			return false;
		
		// hide playlist filters when not in playlist mode
		if(filter instanceof Playlist) {
			if(!showPlaylists())
				return false;
		}
		return true;
	}
	
	
	/** create a tree item for the given object and add it to the 
	 * parentNode, returning the created TrackFilterTreeItem </br>
	 * If the given TrackFilter already exists, don't recreate</br>
	 *	 */
	private TrackFilterTreeItem createTrackFilterTreeItem(TrackFilterTreeItem parentNode, TrackFilter filter) {
		
		// An existing node is reused rather than duplicated, even when it sits under another
		// parent.
		TrackFilterTreeItem r = find(filter);
		if(r != null) {
			System.err.println("createFilterTree: " + filter + " exists:" + r.inspect() + " eq=" + r.equals(filter));
			return r;  // WARNING: PARENT NODE ETC MAY NOT agree but should be ok
		}
		
		// Playlists not accounted for get no node, and a playlist whose sync partner already has a
		// node shares that node.
		if(filter instanceof Playlist) {
			Playlist p = (Playlist) filter;
			if(!p.isAccountedFor())  // e.g. smart playlist
				return null;
			((Playlist)filter).checkParent();
			
			Playlist sp = p.getSyncPlaylist();
			if(sp != null) {
				r = find(sp);
				if(r != null)
					return r;  // there is already a node for the sync which will do.
			}
		}		
		
		assert parentNode != null;
		
		// and then add a node
		
		String image = getFilterImage(filter);
		if(image == null)
			return null;
    	
		// A playlist with a parent goes under the parent's node. If that node is missing, the
		// parent is first created under playlistRoot by recursion, so ancestors exist before the
		// child.
		if(filter instanceof Playlist) {
			Playlist playlist = (Playlist) filter;
			if(playlist.hasParent()) {
				Playlist parent = playlist.parent();
				assert parent != null;
				assert parent.isFolder();
				
				if(parent != null) {
					Playlist syncFolder = parent.getSyncPlaylist();
					parentNode = find(parent);
					if(syncFolder != null && parentNode == null) {
						parentNode = find(parent);
					}
					if(parentNode == null) {
						parentNode = createTrackFilterTreeItem(playlistRoot, parent);
	    			}
		       	}
			}
		}
		
		// A failure while building the node is logged through DebugLog and yields null.
		try {

			TrackFilterTreeItem i = new TrackFilterTreeItem(filter, parentNode);

			init(filter, i);

			add(i);
			
			return i;
		} catch (Throwable th) {
			DebugLog.report(th, "Error creating tree note:" + filter + "," + image + ", " + parentNode);
		}
		return null;
		
	}
	
	/**
	 * Saves each root child's expanded state in Globals under its FilterGroup ordinal, so it
	 * relies on every root child being a heading with group set.
	 */
	public void saveToGlobals() {
		for(Object o : ((TrackFilterTreeItem) tree).getItems()) {
			TrackFilterTreeItem t = (TrackFilterTreeItem) o;
			FilterGroup group = t.group;
			Globals.getInstance().setTreeExpanded(group.ordinal(), t.getExpanded());
		}
	}
	
	/**
	 * A local, modifiable, synched folder first gets local_, which sync_ then replaces, giving
	 * sync_folder.gif. A remote, unmodifiable, unsynched playlist gives remote_smart.gif, and any
	 * unmodifiable synched one gives smart_sync.gif.
	 */
	public String getFilterImage(TrackFilter filter) {
		if(filter instanceof Playlist) {
			String fn;
			Playlist playlist = (Playlist)filter;
			if(playlist.isLocal())
				fn = "local_";
			else
				fn = "remote_";
			if(!playlist.isModifiable()) {
				if(playlist.isSynched())
					fn = "smart_sync";
				else
					fn = fn + "smart";
			}
			else {
				if(playlist.isSynched())
					fn = "sync_";
				fn = fn + (playlist.isFolder() ? "folder" : "playlist");
			}
			fn = fn + ".gif";
			return fn;
		}
		return filter.getFilterImage();
	}
	
	
	/**
	 * Folders show only their name. A playlist Rock with 12 tracks whose sync playlist has 10
	 * reads Rock [12/10], an empty plain one reads Rock [EMPTY], and a duplicate name in a beta
	 * build reads Rock [DUPLICATE].
	 */
	public String getPlaylistText(Playlist playlist) {
		String text = playlist.getName();
		if(!playlist.isFolder()) {
			text += " [";
			boolean n = PlaylistManager.instance.isNameDuplicate(playlist);
			if(n && Version.isBeta) {
				text += "DUPLICATE";
			}
			else {
				if(playlist.length() == 0 && !playlist.isSmart() && !playlist.isDistinguished()){
					text += "EMPTY";
				} 
				else {
					text += playlist.length();
					Playlist sp = playlist.getSyncPlaylist();
					if(sp != null && sp.length() != playlist.length()) {
						text += "/" + sp.length(); 
					}
				}
			}
			text += "]";
		}
		return text;
	}
		
		
	/**
	 * A filter Genre matching 5 local and 3 remote tracks, with no filtering flags, reads Genre
	 * (5, 3). With no remote source it reads Genre (5).
	 */
	private String getFilterText(TrackFilter filter) {
		
		if(filter instanceof Playlist)
			return getPlaylistText((Playlist) filter);
		
		String name = filter.getFilterName();
		
		if(filter.isGlobalFiltered())
			name += " [FILTERED]";
		if(filter.isCheckFiltered() && !filter.isSelected()) 
			name += " FILTERING";  
	
		name += " (" + filter.getMatched(0);
		if(Source.hasRemote())
			name += ", " + filter.getMatched(1);
    	name += ")";
    	
		return name;
	}
	
	/**
	 * Italic marks a filtering filter. Bold, for the current radio filter or a selected one,
	 * replaces italic. The item's own expanded and selected states are passed back, so refreshing
	 * does not change them.
	 */
	private void init(TrackFilter filter, TrackFilterTreeItem i) {
		String name = getFilterText(filter);
		String image = getFilterImage(filter);
		assert image != null;
		assert filter.getGroup() != null;

		boolean filtering = false;
		
		// condition to show the filter as filtering in the GUI
		if(filter.isGlobalFiltered())
			filtering = true;
		if(filter.isCheckFiltered() && !filter.isSelected())
			filtering = true;

		String font = "";
		if(filtering)
			font += "italic";
		if(filter.isRadioButton) {
			boolean set = TrackFilterManager.instance.getCurrentRadioFilter().equals(filter); 
			if(set)
				font = "bold";
		}
		if(filter.isSelected())
			font = "bold";
		
		i.init(name, image, font, i.getExpanded(), i.getSelected());
		
	}

	public Playlist getPlaylist(TrackFilterTreeItem ti) {
		if(ti.getData() instanceof Playlist)
			return (Playlist) ti.getData();
		return null;
	}

	private boolean showPlaylists() {
		return Globals.getInstance().showPlaylists;
	}
	
	@Override
	public String toString() {
		return "FilterTree";
	}
	
	public String inspect(String sep) {
		String out = "";
		int count = 0;
		for(TrackFilterTreeItem e : getAllItems()) {
			out += e.toString() + sep;
		}
		return out;		
	}
	
	/**
	 * Puts folders first, then non-smart before smart, then non-distinguished before
	 * distinguished, then orders by name, with Playlist.compareTo breaking ties. It casts node
	 * data to Playlist, so it suits only playlist nodes.
	 */
	static 
	class PLSort implements Comparator<TrackFilterTreeItem>{
		public int compare(TrackFilterTreeItem first, TrackFilterTreeItem second) {
		
		    Playlist firstPlaylist = (Playlist)first.getData();
		    Playlist secondPlaylist = (Playlist)second.getData();
		        
		    // For the folder test, a folder first and a non-folder second give 0 - 1 = -1, so the
		    // folder sorts earlier.
		    int i = 0;

		    // sort: folders first
		    i = (secondPlaylist.isFolder() ? 1 : 0) - (firstPlaylist.isFolder() ? 1 : 0);
		    if(i != 0) return i;
		        
		    //.. then smart
		    i = (firstPlaylist.isSmart() ? 1 : 0) - (secondPlaylist.isSmart() ? 1 : 0); 
		    if(i != 0) return i;

		    
		    i = (firstPlaylist.isDistinguished() ? 1 : 0) - (secondPlaylist.isDistinguished() ? 1 : 0); 
		    if(i != 0) return i;

		    //... then alpha
		    i = firstPlaylist.getName().compareTo(secondPlaylist.getName());
		    if(i == 0)
		        i = firstPlaylist.compareTo(secondPlaylist);
		    return i;
		}
	}

	
	
}
