/*
 * A descriptor box whose body is a list of IPMP descriptors. parseFields fills the list through
 * readChildrenByTag (11, 1, 255), writeFields writes each entry in order, and computeBodySize adds
 * up their serialized sizes.
 */
package media.player.impl;

public class BoxTable extends BoxReader {
    private IpmpDescriptor [] entries = null;
    private int entryCount = 0;

    public BoxTable () {
        super (5);
        entryCount = 0;
        entries = new IpmpDescriptor [255];
    }

    public BoxTable (BitReader bits) throws DescriptorParseException {
        // Here entries stays null until parseFields runs, and entryCount is 0, so writing or
        // sizing before parsing does nothing.
        super (bits, 5);
    } 

    @Override
    public void parseFields () throws DescriptorParseException {
        entries = (IpmpDescriptor [])readChildrenByTag (11, 1, 255);
        entryCount = entries.length;
    }

    @Override
    public void writeFields () {
        for (int i = 0; i < entryCount; i++) {
            entries[i].writeTo (bits);
        }
    }

    @Override
    public int computeBodySize () {
        int size = 0;

        for (int i = 0; i < entryCount; i++) {
            size += entries[i].getSerializedSize ();
        }
        return size;
    }

}
