/*
 * Declares read access to a displayable tree node: its parent, its children by index or as a list,
 * expanded and selected flags, and attached data.
 */
package ss.view;

import java.util.ArrayList;

public interface ITreeDisplayable<K, E extends ITreeDisplayable> extends IDisplayable {

    public E getParent();

    public void setExpanded(boolean expanded);

    public E getItem(int index);

    public ArrayList<E> getItems();

    public int getItemCount();

    public boolean getExpanded();

    public boolean getSelected();

    public K getData();

}
