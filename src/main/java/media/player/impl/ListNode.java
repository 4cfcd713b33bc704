package media.player.impl;

public class ListNode {
}
