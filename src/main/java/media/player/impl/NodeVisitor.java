package media.player.impl;

/** An element that a media handler's sample field can point to (TrackHandler, SampleTableBox2). */
public interface NodeVisitor {
}
