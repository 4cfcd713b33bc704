/*
 * Records one decided removal: the pair, which side goes (index 0 for track1, 1 for track2) and
 * why, and hands the removed track and reason text to TrackTodoItem.
 */
package ss.duplicates;

import ss.tracks.SimilarTrack;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;

public class RemoveDuplicateTodoItem extends TrackTodoItem
{
	public final SimilarTrack	st;
	public final Why			why;
	public final int			index;
	
	boolean						reverse		= false;

	RemoveDuplicateTodoItem(SimilarTrack st, int index, Why why)
	{
		super(st.tracks[index], why.toString(), TrackTodoAction.RemoveDuplicate);
		this.st = st;
		this.index = index;
		this.why = why;
	}

	@Override
	public String toString()
	{
		return why + ": " + st.tracks[index];
	}

	/**
	 * True only for index 0; updateRemote is true only for index 1.
	 */
	public boolean updateLocal()
	{
		if (index == 0)
			return true;

		return false;
	}

	public boolean updateRemote()
	{
		if (index == 1)
			return true;

		return false;
	}

	public void swap()
	{
	}
}
