package media.player.impl;

import java.util.Hashtable;

/** A value of a multi-valued scene field: in a field list each is a node. */
public abstract class Element extends Sample {

	/** Reads one element of a node list: a node of the scene stream. */
	public static Element read(BitReader reader, BoxContext context, Hashtable registry,
			MediaRequest parent, int field, int nodeType) throws SceneParseException {
		return MediaRequest.parse(reader, context, registry, parent, nodeType);
	}
}
