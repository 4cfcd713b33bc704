package media.player.impl;

/** Receives the scene elements as they are propagated through the scene. */
public interface Renderer {

	void dispatchEvent(Object target, int flags, int level, Attributes attributes, ScaledValue scale,
			boolean enabled, BoxNode container, Attributes containerAttributes);
}
