package media.player.impl;

public class HintInfoBox extends Container {
    private SdpSessionBox sdpBox = null;
    private SdpMediaDescriptionBox rtpBox = null;

    public HintInfoBox() throws BoxException {
        super.init(null, "hnti", null);
    }

    @Override
    public void register(IsoBox box2) throws BoxException {
        if (box2 instanceof SdpSessionBox) {
            if (this.sdpBox != null) {
                throw new BoxException();
            }
            this.sdpBox = (SdpSessionBox) box2;
        } else if (box2 instanceof SdpMediaDescriptionBox) {
            if (this.rtpBox != null) {
                throw new BoxException();
            }
            this.rtpBox = (SdpMediaDescriptionBox) box2;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("HintInformation : ").append(super.toString()).toString();
    }
}
