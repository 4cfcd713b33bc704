package media.player.impl;

public class TypeInfo {
}
