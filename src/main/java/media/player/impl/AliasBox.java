package media.player.impl;

public class AliasBox extends DataEntryBox {
    public AliasBox() throws BoxException {
        super.init(null, "alis", null);
    }
}
