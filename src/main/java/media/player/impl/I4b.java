package media.player.impl;

/** The PlayerControl that ss.player.AudioPlayer4 instantiates. */
public final class I4b extends PlayerEngine {
}
