/*
 * Leaf element with two children, a StringArrayAtom and a TextCell, filled in that order by
 * setChildStates; activation always succeeds without notifying any output.
 */
package media.player.impl;

public final class SimpleNode extends LeafElement implements Renderable2, SceneElement
{
    public final StringArrayAtom head;
    public final TextCell tail;
    
    public SimpleNode() {
        this.head = new StringArrayAtom(this, 0, -1, -1, null);
        this.tail = new TextCell(this, 1, -1, -1, null);
    }
    
    @Override
    public final boolean activate(final int n, final AbstractNode abstractNode) {
        return true;
    }
    
    @Override
    public final void setChildStates(final Sample[] array) {
        super.setChildStates(array);
    }
}
