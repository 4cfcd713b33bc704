package media.player.impl;

public final class TypeSelector extends BaseElement {
    public final Float2Attribute zeroSelector = new Float2Attribute(this, 0, 0, 0, null);
    public final FloatAttribute oneSelector = new FloatAttribute(this, 1, 1, 1, null);
    public final Float2Attribute twoSelector = new Float2Attribute(this, 2, 2, 2, null, new Float2(1.0f, 1.0f));
    public final Float2Attribute threeSelector = new Float2Attribute(this, 3, 3, 3, null);

    @Override
    public int resolveType(AbstractNode node, Attribute attribute, Sample sample) {
        boolean matched = false;
        switch (node.getIndex()) {
            case 0:
                if ((attribute != null && this.zeroSelector.matchesAttr(attribute)) || (sample != null && this.zeroSelector.matchesSample(sample))) {
                    matched = true;
                    break;
                }
                break;
            case 1:
                if ((attribute != null && this.oneSelector.matchesAttr(attribute)) || (sample != null && this.oneSelector.matchesSample(sample))) {
                    matched = true;
                    break;
                }
                break;
            case 2:
                if ((attribute != null && this.twoSelector.matchesAttr(attribute)) || (sample != null && this.twoSelector.matchesSample(sample))) {
                    matched = true;
                    break;
                }
                break;
            case 3:
                if ((attribute != null && this.threeSelector.matchesAttr(attribute)) || (sample != null && this.threeSelector.matchesSample(sample))) {
                    matched = true;
                    break;
                }
                break;
        }
        return matched ? 0 : 1;
    }

    @Override
    public boolean activate(int index, AbstractNode node) {
        if (super.mode == null) {
            return true;
        }
        super.mode.markSeek();
        return true;
    }
}
