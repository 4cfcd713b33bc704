/*
 * Base of every track filter: subclasses supply the match test, image and group, while this class
 * holds the selection, check and global flags and the per-pass counters. A change to any of the
 * three flags notifies TrackFilterManager.instance, and an unchanged value does not. A counting
 * pass calls zero(), then account(Track) for each track, then changedSinceZero(). Filters sort by
 * display name, and in dev builds the constructor records names to report duplicates.
 */
package ss.filters;

import java.util.HashMap;

import ss.playlists.Playlist;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackItem;

public abstract class TrackFilter implements Comparable<TrackFilter>
{
	
	
	/**
	 * Dev-only name registry used to spot duplicates; entries are never removed, and a later
	 * filter with the same name replaces the earlier one.
	 */
	static
	HashMap<String, TrackFilter>	nameMap		= new HashMap<String, TrackFilter>();
	
	public 
	final String	name;
	
	boolean	_transient = false;
	
	abstract public
	String	getFilterImage();
	
	abstract public boolean trackMatches(Track t);

	abstract public FilterGroup getGroup();

	private		boolean checkFiltered 	= false;
	public	boolean isCheckFiltered() { return checkFiltered; }
	private TrackFilter() {
		this(null);
	}
	public TrackFilter(String n) {
		
		name = n;
		assert(n != null);
		
		// Playlists and TrackItems skip the duplicate check, and the names "Purchased" and
		// "Search" are never reported.
		if (SuperSyncConstants.supersync_dev_only && ! (this instanceof Playlist) && ! (this instanceof TrackItem)) {
			if (n == null)
				n = this.getFilterName();
			if (n != null) {

				TrackFilter	dup = nameMap.get(n);
				if (dup != null)
					if (! "Purchased".equals(n) && ! "Search".equals(n)) {
						System.err.println("Dup filter: " + dup.getClass() + " and " + this.getClass()+ " n=" + n);
						new Exception("").printStackTrace();

					}
				nameMap.put(n,  this);
			}
		}
	}
	private boolean globalFiltered = false;
	/**
	 * setGloballyFiltered ignores every request unless this is true.
	 */
	public boolean	canBeGloballyFiltered = false;
	public boolean	isRadioButton = false;
	public boolean  nullFilter() {
		return false;
	}

	public	boolean isGlobalFiltered() { return globalFiltered; }
	

	/**
	 * Current pass: every accounted track adds to filterTotal, matches add to filterCount, and
	 * select-filtered tracks add to selectCount. The prev fields keep the previous pass for
	 * changedSinceZero.
	 */
	public
	int	filterTotal 	= 0;

	public
	int	filterCount 	= 0;
	public
	int	selectCount 	= 0;

	public
	int	prevFilterTotal = 0;

	public
	int	prevFilterCount = 0;
	public
	int	prefSelectCount = 0;


	boolean accountsChanged;
	
	public 
	String getInfo()
	{
		return "";
	}
	
	private		boolean selected = false;
	

	
	public	int	getFilterTotal() { return filterTotal;	}
	public	void	setFilterTotal(int count) { 		filterTotal = count;	}
	public	int	getFilterCount() { return filterCount; 	}
	public	void	setFilterCount(int f) 	{ 	filterCount = f;	}

	public	int	getSelectCount() 		{ return selectCount; 		}
	public	void	setSelectCount(int s) 	{ 	selectCount = s;	}

	public
	boolean isSelected() { return selected; }


	/**
	 * The manager is notified before the field is stored, so during the callback the base
	 * isSelected still returns the old value; returns true only when the value changes.
	 */
	public 
	boolean setSelected(boolean s) 
	{ 
		if (selected != s)
		{
			TrackFilterManager.instance.selectFilterChanged(this, s);
			selected = s; 
			return true;
		}
		return false;
	}

	
	public
	String toString()
	{
		return getFilterName();
	}

	
	/**
	 * Clears check and selection through their setters, so each change reaches the manager; source
	 * filters override this and keep their state.
	 */
	public void reset() {
		setCheckFiltered(false);
		setSelected(false);
	}
	

	public		boolean shouldBeVisible() { return true; }


	public
	String getFilterName() {
		
		assert name != null;
		return name;
	}

	public
	boolean setCheckFiltered(boolean checkFiltered) { 
		if (this.checkFiltered != checkFiltered) {
			this.checkFiltered = checkFiltered;
			TrackFilterManager.instance.checkFilterChanged(this);
			return true;
		}
		return false;
	}

	public String xmlName()
	{
		return Globals.xmlName(getFilterName());
	}

	public		void    setGloballyFiltered(boolean selection) { 
		
		if (canBeGloballyFiltered)
			if (globalFiltered != selection)
			{
				globalFiltered = selection;
				TrackFilterManager.instance.globalFilterChanged(this);
			}
	}
	

	public
	String inspect()
	{
		return "TF:" + getFilterName() + " {tot:" + filterTotal + " fil:" + filterCount + " sel:" + selected
        + "loc:" + getMatched(0) + " rem:" + getMatched(1)
        + "}";
	}
	public boolean isProblem() {
		return FilterGroup.rProblems.equals(this.getGroup());
	}
	public boolean isDuplicate() {
		return FilterGroup.rDuplicates.equals(this.getGroup());
	}

	/**
	 * Saves this pass's counters before clearing them, so changedSinceZero compares the next pass
	 * with this one; the per-source arrays are cleared without saving.
	 */
	public	void		zero()
	{
		prevFilterTotal = filterTotal;
		prevFilterCount = filterCount;
		prefSelectCount = selectCount;

		filterTotal = 0;
		filterCount = 0;
		selectCount = 0;

		for (int x = 0; x < 2; x++)
		{
			matched[x]	=  0;
			unmatched[x] = 0;
			unsyncedMatched[x] = 0;
		}

	}
	/**
	 * Compares the three counters with the values saved by zero(); filterCount 5 before and 7 now
	 * gives true. The result is also stored in accountsChanged.
	 */
	public boolean changedSinceZero()
	{
		accountsChanged = false;

		if (prevFilterTotal != filterTotal)
			accountsChanged = true;
		if (prevFilterCount != filterCount)
			accountsChanged = true;
		if (prefSelectCount != selectCount)
			accountsChanged = true;

		return accountsChanged;

	}

	/**
	 * Every track adds to filterTotal. A match adds to filterCount and to matched for the track's
	 * source, plus unsyncedMatched when the track is not synchronized; otherwise unmatched is
	 * increased. getSource() must return 0 or 1 to index the arrays.
	 */
	public
	void		account(Track t)
	{
		boolean match = trackMatches(t);
		account(match, false);
		if (match)
		{
			matched[t.getSource()]++;
			if (! t.isSynchronized())
				unsyncedMatched[t.getSource()]++;
		}
		else
			unmatched[t.getSource()]++;
	}

	
	public
	void		account(boolean filtered, boolean selectFiltered)
	{

		filterTotal++;
		if (filtered)
			filterCount++;
		if (selectFiltered)
			selectCount++;
	}

	// Indexed by track source: 0 = local, 1 = remote
	int[]	matched = new int[2];
	int[]	unsyncedMatched = new int[2];
	int[]	unmatched = new int[2];

	public int getMatched(int s) { return matched[s]; };
	public int getUnsyncedMatched(int s) { return unsyncedMatched[s]; };
	public int getUnmatched(int s) { return unmatched[s]; };

	/**
	 * Orders by getFilterName, so filters with dynamic labels sort by their current label; a null
	 * argument returns -1.
	 */
	public int compareTo(TrackFilter a) {
		
		if (a == null || !(a instanceof TrackFilter))
			return -1;

		TrackFilter that = a;
		
		return this.getFilterName().compareTo(that.getFilterName());

	}

	

}
