package media.player.impl;

public class GroupCommand {

	public GroupCommand(RequestGroup arg0) {
	}
}
