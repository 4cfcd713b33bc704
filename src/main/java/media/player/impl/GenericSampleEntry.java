package media.player.impl;

public class GenericSampleEntry implements Box2 {
}
