/*
 * Shows sources, containers and playlists as an SWT tree of track filters and keeps it in step
 * with the playlist, source and filter managers. Change notifications turn into requests on a
 * PopulateBuffer, whose guiAction builds a fresh FilterTreeModel and reconciles it with the
 * existing tree items in place. Only items whose displayHash differs are rewritten, and then each
 * item's expanded state is reapplied. The refreshing flag is held for the whole rebuild so that
 * expansion changes during it don't switch the application view. User selections become a set of
 * filters sent to the TrackFilterManager, and any selected playlists are also recorded in
 * SelectedTracks.
 */
package ss.gui.trees;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import ss.filters.FilterGroup;
import ss.filters.IFilterChangeListener;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.GuiBuffer;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.playlists.Playlist;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;

/**
 * Display Sources, Containers, and Playlists to the user of available tracks
 */
public class FilterTree implements PlaylistListener, TreeListener, SelectionListener, SourceListener,
		SuperSyncConstants, IFilterChangeListener {
	/**
	 * Multi-select tree whose items each carry a TrackFilterTreeItem as data; every handler below
	 * casts item data to that type.
	 */
	Tree tree;

	final static boolean showAllForScreenshot = false;

	PlaylistManager pm;

	/**
	 * Model from the most recent refreshTree; null until the first refresh, so debugGUI needs one
	 * to have run.
	 */
	FilterTreeModel curModel;

	TrackFilterManager tfm = TrackFilterManager.getInstance();

	public static FilterTree instance;

	int treeItemStyle = SWT.BORDER;

	Color backgroundColor;

	private static final int kSingleLineHeight = 16;

	/**
	 * True only while refreshTree runs; the expand and collapse handlers check it, and the
	 * recursive passes assert it.
	 */
	volatile boolean refreshing = false;
	/**
	 * Receives refresh requests through refresh() or block(); its guiAction performs the actual
	 * rebuild.
	 */
	PopulateBuffer buffer = new PopulateBuffer();
	boolean needExpand = true;

	/**
	 * Publishes itself through instance, then registers for expand/collapse, selection, playlist
	 * and filter-change callbacks. The tree stays empty until a refresh runs.
	 */
	public FilterTree(Composite parent) {
		instance = this;
		backgroundColor = PaintShop.newColor(221, 228, 235);
		tree = new Tree(parent, SWT.BORDER | SWT.MULTI);
		tree.setHeaderVisible(false);
		tree.addTreeListener(this);
		tree.addSelectionListener(this);
		pm = PlaylistManager.getInstance();
		pm.addPlaylistListener(this);
		tree.setFont(FontShop.treeFont());
		tfm.addListener(this);
		tree.setBackground(backgroundColor);
		tree.getHorizontalBar().setVisible(false);
	}

	/**
	 * Applies the font to the item and then to every descendant depth-first, reaching only child
	 * items that already exist.
	 */
	public void setFont(TreeItem ti, Font f) {
		ti.setFont(f);
		for (TreeItem i1 : ti.getItems())
			setFont(i1, f);
	}

	public void setFont(Font f) {
		tree.setFont(f);
		for (TreeItem i1 : tree.getItems())
			setFont(i1, f);

	}

	/**
	 * Expanding the playlists group switches the application to its playlist view; other groups
	 * are ignored, and so are expansions made while a rebuild is in progress.
	 */
	public void treeExpanded(TreeEvent e) {
		TreeItem ti = (TreeItem) e.item;
		TrackFilterTreeItem o = (TrackFilterTreeItem) ti.getData();

		if (o.group == FilterGroup.rPlaylists) {
			if (!refreshing)
				SuperSyncApp.instance.viewPlaylists();
		}
	}

	private TrackFilterTreeItem getData(TreeItem i) {
		return (TrackFilterTreeItem) i.getData();
	}

	/**
	 * Collapsing the playlists group returns the application to the track view, under the same
	 * refreshing guard.
	 */
	public void treeCollapsed(TreeEvent e) {
		TreeItem ti = (TreeItem) e.item;
		TrackFilterTreeItem o = (TrackFilterTreeItem) ti.getData();
		if (o.group == FilterGroup.rPlaylists) {
			if (!refreshing)
				SuperSyncApp.instance.viewTracks();
		}
	}

	public void saveToGlobals() {
	}

	/**
	 * An empty name yields no image; any other name gives a 16x16 centred image.
	 */
	private Image getImage(String n) {
		if (n.length() == 0)
			return (null);
		return (PaintShop.getImageCentered(n, 16, 16));
	}

	/**
	 * Maps the model's font word to a tree font: "bold" and "italic" pick those variants, and
	 * anything else, null included, gives the plain font.
	 */
	Font getFont(String f) {
		if ("bold".equals(f))
			return (FontShop.treeFontBold());
		if ("italic".equals(f))
			return (FontShop.treeFontItalic());

		return (FontShop.treeFont());
	}

	private void refreshTreeItem(TreeItem i, TrackFilterTreeItem tfi) {
		i.setText(tfi.getText());
		i.setImage(getImage(tfi.getImage()));
		i.setExpanded(tfi.getExpanded());
		i.setData(tfi);
		i.setFont(getFont(tfi.getFont()));
		// Setting the child count last creates or trims child slots, which the recursive pass then
		// fills.
		i.setItemCount(tfi.getItemCount());
	}

	void dispose(TreeItem i, TrackFilterTreeItem replaceWith) {
		System.err.println("Dispose " + i.getText() + ", replaceWith:" + replaceWith);
		if (replaceWith != null && getData(i).displayHash().equals(replaceWith.displayHash()))
			System.err.println("Delete same?");
		i.dispose();

	}

	/**
	 * Keeps the same order as the items; entries are null for items that have not been filled yet.
	 */
	ArrayList<TrackFilterTreeItem> getTreeItems(TreeItem[] treeItems) {
		ArrayList<TrackFilterTreeItem> list = new ArrayList<TrackFilterTreeItem>(treeItems.length);
		for (TreeItem i : treeItems)
			list.add(getData(i));
		return (list);
	}

	/**
	 * Resizes this level (the root when parentTreeItem is null) to the model's count, which adds
	 * or trims items at the end, then pairs items by index. Example: model [A,B,C] over tree [A,C]
	 * grows the level to 3, leaves A alone, rewrites slot 1 with B and fills the new slot 2 with
	 * C.
	 */
	private void refreshRecusively(TreeItem parentTreeItem, ArrayList<TrackFilterTreeItem> modelItems) {
		assert refreshing;
		TreeItem[] treeItems;
		final int curCount = modelItems.size();
		if (parentTreeItem == null) {
			if (curCount != tree.getItemCount())
				tree.setItemCount(curCount);
			treeItems = tree.getItems();
		} else {
			if (curCount != parentTreeItem.getItemCount())
				parentTreeItem.setItemCount(curCount);
			treeItems = parentTreeItem.getItems();
		}
		assert treeItems.length == curCount;
		// An empty level returns here, which also skips the closing assertion that the root is
		// non-empty.
		if (treeItems.length == 0 && modelItems.size() == 0)
			return;
		int x = 0;
		for (TrackFilterTreeItem tfi : modelItems) {
			TreeItem i = treeItems[x++];
			TrackFilterTreeItem cur = getData(i);
			if (cur == null || !cur.displayHash().equals(tfi.displayHash())) {
				refreshTreeItem(i, tfi);
			}
			// Recurses even when this item was unchanged, because its children may still differ.
			refreshRecusively(i, tfi.getItems());
		}
		assert tree.getItemCount() > 0;
	}

	/**
	 * Second pass, run after every level is filled. refreshTreeItem sets the expanded state only
	 * for rewritten items, so this pass restores it on unchanged items too.
	 */
	private void expandRecusively(TreeItem parentTreeItem) {
		TreeItem[] treeItems;
		if (parentTreeItem == null) {
			treeItems = tree.getItems();
		} else {
			treeItems = parentTreeItem.getItems();
		}
		for (TreeItem i : treeItems) {

			TrackFilterTreeItem cur = getData(i);
			i.setExpanded(cur.getExpanded());
			expandRecusively(i);
		}
		assert refreshing;
	}

	/**
	 * Classifies each index: a missing tree entry counts as add, a missing model entry as delete,
	 * and a differing hash as update. For example, a model of 3 against a tree of 2 whose first
	 * entry matches gives add=1, match=1, plus one update or match.
	 */
	private void debugChanges(ArrayList<TrackFilterTreeItem> modelItems, ArrayList<TrackFilterTreeItem> treeItems) {

		final int max = Math.max(modelItems.size(), treeItems.size());
		if (max == 0)
			return;
		int add = 0;
		int del = 0;
		int update = 0;
		int match = 0;
		for (int x = 0; x < max; x++) {
			TrackFilterTreeItem m = x < modelItems.size() ? modelItems.get(x) : null;
			TrackFilterTreeItem t = x < treeItems.size() ? treeItems.get(x) : null;
			if (m == null || t == null) {
				if (t == null)
					add++;
				if (m == null)
					del++;
			} else {
				if (!m.displayHash().equals(t.displayHash()))
				{
					System.err.println("m=" + m + ", t=" + t);
					
					update++;
				}
				else
					match++;
			}

		}
		System.err.println("add=" + add + ", del=" + del + " update=" + update + " match=" + match + " max=" + max);
	}

	/**
	 * Must run on the GUI thread. While sources are opening or closing it does nothing and leaves
	 * the tree as it was.
	 */
	final void refreshTree(boolean expand) {
		SWTAsync.assertGUI();
		if (SourceManager.sourcesOpeningOrClosing()) {
			return;
		}
		refreshing = true;

		curModel = new FilterTreeModel();
		assert curModel.getItems().size() > 0;
		refreshRecusively(null, curModel.getItems());
		expandRecusively(null);
		refreshing = false;
	}

	/**
	 * Radio-button filters and items without a filter are left out, since radios go through
	 * radioClicked instead; the set collapses duplicates.
	 */
	public HashSet<TrackFilter> getSelectedFilters() {
		HashSet<TrackFilter> selection = new HashSet<TrackFilter>();
		for (TreeItem ti : getTree().getSelection()) {
			TrackFilterTreeItem tfi = (TrackFilterTreeItem) ti.getData();
			TrackFilter tf = tfi.getData();
			if (tf != null && !tf.isRadioButton)
				selection.add(tf);

		}
		return (selection);
	}

	/**
	 * Resets the radio choice to the default filter, then schedules a rebuild to show it.
	 */
	private void clearRadio() {
		TrackFilterManager.instance.radioClicked(TrackFilterManager.kDefaultFilter);
		needRefresh();
	}

	public Tree getTree() {
		return (tree);
	}

	public void playlistsChanged(List<PlaylistEvent> events) {
		needRefresh();
	}

	public String toString() {
		return ("FilterTree");
	}

	public String inspect(String sep) {
		String out = "";

		return out;
	}

	/**
	 * Applies a radio filter first, then reports the whole current selection. Selected playlists
	 * replace SelectedTracks; otherwise it is cleared.
	 */
	public void filterClicked(TrackFilter tf) {
		if (tf.isRadioButton)
			tfm.radioClicked(tf);

		HashSet<TrackFilter> selectedFilters = getSelectedFilters();

		tfm.tableClicked(TTableID.kFilterTree, selectedFilters);
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		for (TrackFilter f : selectedFilters)
			if (f instanceof Playlist)
				playlists.add((Playlist) f);
		if (playlists.size() > 0) {
			SelectedTracks.setSelectedPlaylists(playlists);
		} else
			SelectedTracks.clear();

	}

	public void widgetSelected(SelectionEvent e) {
		if (e.item instanceof TreeItem) {
			TreeItem ti = (TreeItem) e.item;
			// Ignores events for items already disposed.
			if (ti.isDisposed())
				return;
			final TrackFilterTreeItem tfi = getData(ti);
			TrackFilter tf = tfi.getData();
			if (tf != null && tf.isRadioButton)
				tfm.radioClicked(tf);

			HashSet<TrackFilter> selectedFilters = getSelectedFilters();
			tfm.tableClicked(TTableID.kFilterTree, selectedFilters);
			ArrayList<Playlist> playlists = new ArrayList<Playlist>();
			for (TrackFilter f : selectedFilters)
				if (f instanceof Playlist)
					playlists.add((Playlist) f);
			if (playlists.size() > 0) {
				SelectedTracks.setSelectedPlaylists(playlists);
			} else
				SelectedTracks.clear();
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		if (e.item instanceof TreeItem) {
			TreeItem item = (TreeItem) e.item;
		}
	}

	/*
	 * Buffers refresh requests; guiAction rebuilds the tree.
	 */
	class PopulateBuffer extends GuiBuffer {
		protected void guiAction() {
			FilterTree.this.refreshTree(true);
		}
	}

	/**
	 * Does nothing while sources are opening or closing. block selects the buffer's blocking
	 * request; otherwise a plain refresh is queued.
	 */
	private void populateAsync(boolean clearTree, boolean block) {
		if (SourceManager.sourcesOpeningOrClosing()) {
			return;
		}
		if (block)
			buffer.block();
		else
			buffer.refresh();
	}

	public void sourceOpened(Source s) {
		needExpand = true;
		populateAsync(true, false);
	}

	public void sourceClosed(Source s) {
		populateAsync(true, false);
		needExpand = true;
	}

	public void sourceClosing(Source s) {
		needExpand = true;
	}

	public void sourceOpening(Source s) {
		needExpand = true;
	}

	/**
	 * Moves onto the GUI thread first, then requests a blocking rebuild.
	 */
	public void filtersChanged(final TTableID clicked, final Collection<TrackFilter> filtersClicked,
			HashSet<TrackFilter> accountingChanged, ArrayList<Track> tracks) {
		SWTAsync.run(new SWTAsync("filtersChanged:FilterTree") {
			public void task() {
				populateAsync(false, true);
			}
		});
	}

	public void resetRadiosToDefault() {
		clearRadio();
	}

	/**
	 * Rebuilds the tree immediately inside a blocking GUI task. Clicks from search or show-all
	 * reset the radios. For clicks from any other table but this tree, the selection is replaced
	 * with the filters list, which stays empty here, so the selection is cleared.
	 */
	public void filtersChanging(final TTableID clicked, final Collection<TrackFilter> filtersClicked) {

		SWTAsync.block(new SWTAsync("filtersChanged:FilterTree") {
			public void task() {
				refreshTree(false);
				if (clicked == TTableID.kSearchTracks || clicked == TTableID.kShowAllTracks)
					resetRadiosToDefault();
				if (clicked != TTableID.kFilterTree) {
					ArrayList<TreeItem> filters = new ArrayList<TreeItem>();
					if (clicked == TTableID.kQuickSelect) {
						assert false;
					}

					TreeItem[] ti = new TreeItem[filters.size()];
					filters.toArray(ti);
					tree.setSelection(ti);
				}
			}
		});
	}

	/**
	 * A radio filter is applied, the remaining selection is reported, and the tree selection is
	 * cleared. Any other filter is reported alone, and the tree selection is left untouched.
	 */
	public void simulateClick(final TrackFilter tf) {
		SWTAsync.run(new SWTAsync("populate filter") {
			public void task() {
				SelectedTracks.clear();
				if (tf.isRadioButton) {
					tfm.radioClicked(tf);
					tfm.tableClicked(TTableID.kFilterTree, getSelectedFilters());
					tree.setSelection(new TreeItem[0]);
				} else {
					ArrayList<TrackFilter> filtersClicked = new ArrayList<TrackFilter>();
					filtersClicked.add(tf);
					tfm.tableClicked(TTableID.kFilterTree, filtersClicked);
				}
			}
		});
	}

	/*
	 * Filter accounting has changed, so repopulate the FilterTree to
	 * consolidate the changes.
	 */
	public void filtersAccounted(boolean quick) {
		// Queues a non-blocking rebuild; repeated accounting changes go through the same buffer.
		populateAsync(false, false);
	}

	public void syncUpdate(PlaylistSimilarity sim) {

	}

	/**
	 * Shared non-blocking refresh request used by playlist changes and the radio reset.
	 */
	public void needRefresh() {
		populateAsync(false, false);
	}

	/**
	 * Prints the tree's size and state, and compares the last model's inspect text with a freshly
	 * built model's; eq=true means nothing changed since the last refresh.
	 */
	public void debugGUI() {
		String out = "";
		out = "tree=" + tree.getItemCount() + " vis=" + tree.isVisible() + " dis=" + tree.isDisposed() + "\n";
		String cm = curModel.inspect(",");
		FilterTreeModel newModel = new FilterTreeModel();
		String nm = newModel.inspect(",");
		out += "cm=" + cm + "\n";
		out += "nm=" + nm + "\n";
		out += "eq=" + cm.equals(nm);
		System.err.println(out);
	}

}
