/*
 * Container for a sinf box that keeps at most one child of each of three box types. It reads the
 * key indicator length, the IV length and the selective-encryption flag from the SchemeInfoAtom
 * child, and each getter falls back to 0 or false when no such child has been registered.
 */
package media.player.impl;

public class ProtectionSchemeInfoBox extends Container {
    private OriginalFormatBox schemeTypeBox = null;
    private SchemeTypeBox schemeInfoBox = null;
    private SchemeInfoAtom trackEncryptionBox = null;

    public ProtectionSchemeInfoBox() throws BoxException {
        super.init(null, "sinf", null);
    }

    public int getBlockSize() {
        return this.trackEncryptionBox != null?this.trackEncryptionBox.getKeyIndicatorLength():0;
    }

    public int getIvSize() {
        return this.trackEncryptionBox != null?this.trackEncryptionBox.getIvLength():0;
    }

    public boolean isEncrypted() {
        return this.trackEncryptionBox != null?this.trackEncryptionBox.isSelectiveEncryption():false;
    }

    @Override
    public void register(IsoBox box) throws BoxException {
        // A second child of an already registered type throws BoxException; children of other
        // types are accepted but not kept.
        if(box instanceof OriginalFormatBox) {
            if(this.schemeTypeBox != null) {
                throw new BoxException();
            }

            this.schemeTypeBox = (OriginalFormatBox)box;
        } else if(box instanceof SchemeTypeBox) {
            if(this.schemeInfoBox != null) {
                throw new BoxException();
            }

            this.schemeInfoBox = (SchemeTypeBox)box;
        } else if(box instanceof SchemeInfoAtom) {
            if(this.trackEncryptionBox != null) {
                throw new BoxException();
            }

            this.trackEncryptionBox = (SchemeInfoAtom)box;
        }

    }
}
