package media.player.impl;

public class TrackReferenceBox {
}
