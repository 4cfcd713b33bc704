package media.player.impl;

import java.util.Enumeration;

/** Track reference box ("tref"): the reference types of a track. */
public class TrackReferenceBox extends Container {

	public TrackReferenceBox() throws BoxException {
		super.init(null, "tref", null);
	}

	/** The references of the given type, or null. */
	public TrackReferenceTypeAtom getReferences(String type) {
		Enumeration e = getChildren();
		while (e.hasMoreElements()) {
			IsoBox b = (IsoBox) e.nextElement();
			if (b instanceof TrackReferenceTypeAtom && type.equals(b.getType()))
				return (TrackReferenceTypeAtom) b;
		}
		return null;
	}
}
