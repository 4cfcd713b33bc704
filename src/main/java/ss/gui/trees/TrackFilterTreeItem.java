/*
 * Tree node holding a TrackFilter, a FilterGroup heading, or neither for the hidden root,
 * depending on which constructor made it. FilterTreeModel creates these nodes and sets their
 * display through init.
 */
package ss.gui.trees;

import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.view.TreeDisplayable;

public class TrackFilterTreeItem extends TreeDisplayable<TrackFilter,TrackFilterTreeItem> {

	public final FilterGroup group;
	
	public TrackFilterTreeItem(TrackFilter k,	TrackFilterTreeItem p) {
		super(k, p);
		group = null;
	}
			
	public TrackFilterTreeItem(FilterGroup g, TrackFilterTreeItem p) {
		super(null, p);

		group = g;
	}

	/** only to create dummy root in tree */
	public TrackFilterTreeItem() {
		super(null, null);
		group = null;
	}
	
	public void init(String text, String image, String font, boolean expanded, boolean selected) {
		setImage(image);
		setFont(font);
		setText(text);
		setExpanded(expanded);
		setSelected(selected);
	}

	@Override
	public TrackFilter getData() {
		TrackFilter f = super.getData();
		return f;
	}

	/**
	 * Returns the group for a heading, else the filter, else the string tree for the root.
	 */
	public Object groupOrFilter() {
		if(group != null)
			return group;
		TrackFilter e = getData();
		if(e == null)
			return "tree";
		return e;
	}

	/** class-unique object for key */
	@Override
	public Object getMapKey() {
		// Uses the same order as groupOrFilter, so every kind of node has a non-null key.
		if(group != null)
			return group;
		TrackFilter e = getData();
		if(e == null)
			return "tree";
		return e;
	}

}
