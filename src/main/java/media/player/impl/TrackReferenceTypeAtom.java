package media.player.impl;

public class TrackReferenceTypeAtom {
}
