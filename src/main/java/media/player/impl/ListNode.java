package media.player.impl;

public class ListNode {

	public ListNode(Object arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
