package ss.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A tree rooted at tree, plus a flat map from each added node's map key to the node, so find needs
 * no tree walk.
 */
public class TreeModel<K, E extends TreeDisplayable<K, E>> {

    protected E tree;

    private HashMap<Object, E> map = new HashMap<Object, E>();

    /**
     * Add the specified node to the tree as a child of its parent node,
     * or of the root node if it has no parent
     * 
     * @param d
     *            node to add
     */
    public void add( E d ) {
        // A node without a parent goes under the root. Its own parent field is final and stays
        // null.
        E parent = d.getParent();
        if ( parent == null )
            parent = tree;
        add( d, parent );
    }

    /**
     * Add the specified node to the specified parent node of the tree
     * 
     * @param d
     *            node to add
     * @param parent
     *            parent node to add it to
     */
    public void add( E d, E parent ) {

        // The root must be set, and neither the node nor its key may be present yet. These are
        // only asserted; with assertions off, a duplicate key overwrites the earlier map entry.
        assert( tree != null );
        assert( !map.containsValue( d ) );
        assert( d != null );
        
        // Only the child-list change is locked on the root. The map update below runs outside the
        // lock.
        synchronized( tree ) {
            parent.getItems().add( d );
            int size = parent.getItems().size();
        }

        Object key = d.getMapKey();
        assert( key!=null );
        assert( !map.containsKey( key ) );
        map.put( key, d );
        
    }

    @SuppressWarnings("unchecked")
    private void addChildrenRecursive( ArrayList<E> list, E node ) {
        assert( node!=null );
        list.add( node );
        for ( E n : node.getItems() ) {
            addChildrenRecursive( list, n );
        }
    }

    /**
     * @return Returns a list containing all items of the tree
     */
    public Collection<E> getAllItems() {
        
        int size = map.size();
        
        // The walk includes the root as well as the mapped nodes, hence one slot more than the map
        // size.
        ArrayList<E> list = new ArrayList<E>( map.size()+1 );
        
        addChildrenRecursive( list, tree );
                
        size = list.size();
        
        return list;
    }

    public String inspect() {
        return inspect( tree, 0, "\n" );
    }
    
    public String inspect( E node, int level, String sep ) {
        // Nesting deeper than 10 levels is cut off. Each line is prefixed with one '+' per level,
        // so level 2 gives "++".
        if ( level > 10 )
            return "";
        String spaces = "";
        for ( int x=0; x<level; x++ )
            spaces += "+";
        String out = spaces+inspect( node )+sep;
        for ( E n : node.getItems() ) {
            out += inspect( n, level+1, sep );
        }
        return out;
    }
    
    public String inspect( E node ) {
        String out = node.displayHash()+" children:"+node.getItems().size();
        return out;
    }
    
    @SuppressWarnings("unchecked")
    public E find( Object key ) {
        assert( key!=null );
        // Finds only nodes whose key went into the map through add.
        return map.get( key );
    }

    public ArrayList<E> getItems() {
        return tree.getItems();
    }

    /**
     * Detaches only this node from its parent's list; its children stay attached to it and keep
     * their map entries. Returns the mapped node, or null if its key was not mapped.
     */
    public E remove( E item ) {
        assert( item!=null );
        E parent = item.getParent();
        if ( parent == null )
            parent = tree;
        synchronized( tree ) {
            parent.getItems().remove( item );
        }
        return map.remove( item.getMapKey() );
    }

    /**
     * Remove everything from the map.
     */
    public void clear() {
        // Only the key map is emptied. Nodes stay in the tree, so getAllItems still walks them
        // while find returns null.
        map.clear();
    }

}
