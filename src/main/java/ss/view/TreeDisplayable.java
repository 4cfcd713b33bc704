/*
 * A basic tree node that holds display strings, expanded and selected flags, a fixed parent and
 * data value, and a child list that callers fill through getItems. The data value doubles as the
 * node's map key. displayHash folds in the whole parent chain, so a node's hash changes when any
 * ancestor's display state changes.
 */
package ss.view;

import java.util.ArrayList;

public class TreeDisplayable<K, E extends TreeDisplayable> implements ITreeDisplayable {

    private String text = "";    
    private String image = "";
    private String font = "";
    private boolean expanded = true;
    private boolean selected = false;
    /**
     * Parent and data are fixed at construction. A node built from a name alone has neither, so it
     * can act as a root but has no map key.
     */
    private final E parent;
    private final K data;
    /**
     * getItems returns this list itself, so adding to or removing from that list changes this
     * node's children.
     */
    ArrayList<E> children = new ArrayList<E>( 0 );
    public int index;
    
    public TreeDisplayable( K key, E parentNode ) {
        if ( key==null )
            System.currentTimeMillis();
        data = key;
        parent = parentNode;
    }

    public TreeDisplayable( String name ) {
        this( null, null );
        text = name;
    }
    
    /**
     * Example: a node with text a, empty font and image, not selected, under a root with text r
     * gives a|||false| followed by the root's r|||false|, that is a|||false|r|||false|.
     */
    public String displayHash() {
        String s = getText()+"|"+getFont()+"|"+getImage()+"|"+getSelected()+"|";
        if ( getParent()!=null ) {
            s += getParent().displayHash();
        }
        return s;
    }

    
    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
        }

        public String getFont() {
        return font;
    }

    public void setExpanded(boolean expand) {
        if ( !expand )
            System.currentTimeMillis();
        expanded = expand;
    }

    public E getItem( int itemIndex ) {
        return children.get( itemIndex );
    }

    public ArrayList<E> getItems() {
        return children;
    }

    public int getItemCount() {
        return children.size();
    }

    public boolean getExpanded() {
        return expanded;
    }

    @SuppressWarnings("unchecked")
    public E getParent() {
        return parent;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setText( String t ) {
        text = t;
    }

    public void setImage( String i ) {
        image = i;
    }

    public void setFont( String displayFont ) {
        font = displayFont;
    }

    /**
     * @return Returns the selected state.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected The selected to set.
     */
    public void setSelected( boolean selected ) {
        this.selected = selected;
    }

    public K getData() {
        return data;
    }

    public String toString() {
        return getText();
    }
    
    public String inspect() {
        return toString()+" data="+data+" parent="+getParent();
    }
    
    public void clear() {
        children.clear();
    }

    /**
     * Returns the data value. When data is null the assertion fails if assertions are enabled;
     * otherwise null is returned.
     */
    public Object getMapKey() {
        if ( data != null )
            return data;
        assert( false );
        return null;
    }

}
