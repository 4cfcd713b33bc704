package media.player.impl;

public interface Box2 {

	int getType();

	Box2 getParent();
}
