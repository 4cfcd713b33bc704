package media.player.impl;

import java.util.Vector;

public class HintStatsBox extends Container {
    private Vector hintStatsEntries = null;

    public HintStatsBox() throws BoxException {
        this.hintStatsEntries = new Vector();
        super.init(null, "hinf", null);
    }

    public void addEntry(MaxRateBox maxRateBox) throws BoxException {
        this.hintStatsEntries.addElement(maxRateBox);
        addChild(maxRateBox);
        maxRateBox.init(this, maxRateBox.getType(), maxRateBox.getUuid());
    }

    @Override
    public void register(IsoBox box2) throws BoxException {
        if (box2 instanceof MaxRateBox) {
            addEntry((MaxRateBox) box2);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("HintStats : ").append(super.toString()).toString();
    }
}
