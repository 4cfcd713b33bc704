package media.player.impl;

public interface BooleanValue {

	boolean getValue();
}
