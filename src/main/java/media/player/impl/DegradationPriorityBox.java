package media.player.impl;

public class DegradationPriorityBox {
}
