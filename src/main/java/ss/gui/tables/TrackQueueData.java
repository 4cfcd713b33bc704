/*
 * Wraps a queued transfer entry as a row of the transfer table. The constructor links the entry
 * back to its row, and getTextValue reads the title through that link. Sorting always follows the
 * entries' own ordering, whatever the column. isFiltered recomputes visibility each time from
 * TransferTable's static show settings.
 */
package ss.gui.tables;

import org.eclipse.swt.graphics.Image;

import ss.queues.TrackQueueEntry;
import ss.tracks.Track;

//------------------------------------------------
// TrackQueueData
//------------------------------------------------

public class TrackQueueData implements SuperTableData<TrackQueueEntry>
{
    boolean				filtered = false;
    public static boolean 	sShowIDs = false;
    int					sortIndex = 0;
    int					listIndex = 0;
    
    public TrackQueueEntry	tqe;
    
    public Track getTrack()
    {
    	return tqe.track;
    }
    
    public Image flagImage = null;
    String flagString = "";
    public String flagCache = "";

    //------------------------------------------------
    // Methods
    //------------------------------------------------

    public TrackQueueData(TrackQueueEntry tqEntry)
    {
    	tqe = tqEntry;
    	// Back-reference from the entry to this row; getTextValue reaches the track through it.
    	tqe.td = this;
    }
    
    public String getTextValue(SuperTable table, int col)
    {
    	// kTableOrder maps the visible column to a content code from 0 to 3; any other code yields
    	// "ERR".
    	switch (TransferTable.kTableOrder[col])
		{
			case 0: 		return "";
			case 1: 		return tqe.td.getTrack().getTitle();
			case 2: 		return tqe.getDestPath();
			case 3:			return tqe.getMessage();
		}

		return "ERR";
    }
    
    /**
     * The table and column ID are ignored, so every column sorts by queue-entry order.
     */
    public int compareTo(SuperTable table, SuperTableData t, int id)
    {
    	TrackQueueData that = (TrackQueueData)t;
    	
        return tqe.compareTo(that.tqe);
    }
    
	// compares by the queue entries
	
    public int compareTo(SuperTableData other)
    {
    	TrackQueueData that = (TrackQueueData)other;
    	return tqe.compareTo(that.tqe);
    }
    
    public void setSortIndex(int index)
    {
    	sortIndex = index;
    }

    public void setListIndex(int index)
    {
    	listIndex = index;
    }

    //------------------------------------------------
    // Accessors
    //------------------------------------------------

    public int getListIndex()
    {
    	return listIndex;
    }
    
    public void setFiltered(boolean value)
    {
        filtered = value;
    }
    
    public int getSortIndex()
    {
    	return sortIndex;
    }
    
    /**
     * Being private, this constructor keeps other classes from creating a row without an entry.
     */
    private TrackQueueData() {}
    
    public boolean isFiltered()
    {
    	// filter by the transfer table's show settings

    	boolean f = false;
    	
    	// An entry is hidden when any matching show setting is off. Success counts only done
    	// entries without an error, so errored entries depend on showError alone.
    	if (!TransferTable.showError && tqe.isError())
    		f = true;
    	
    	if (!TransferTable.showSkipped && tqe.isSkipped())
    		f = true;
    	
    	if (!TransferTable.showSuccess && tqe.isDone() && !tqe.isError())
    		f = true;
    	
    	filtered = f;
        return filtered;
    }
    
    @Override
	public String toString()
    {
    	return super.toString() + " filtered=" + filtered + " sortIndex=" + sortIndex;
    }
    
	/**
	 * Unlike TrackData, this clears the cache unconditionally.
	 */
	public void flagsChanged()
	{
		// clear the cached flag image
		
		flagCache = "";
		flagImage = null;
	}
	
	public TrackQueueEntry getObject()
	{
		return tqe;
	}
}
