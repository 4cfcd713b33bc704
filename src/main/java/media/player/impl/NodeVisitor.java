package media.player.impl;

/** An element that a media handler's sample field can point to (TrackHandler, AudioSourceNode). */
public interface NodeVisitor {
}
