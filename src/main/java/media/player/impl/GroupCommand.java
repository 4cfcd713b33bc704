package media.player.impl;

public class GroupCommand {
}
