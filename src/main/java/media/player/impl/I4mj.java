package media.player.impl;

final public class I4mj implements Clock2 {

    public long millis() {
        return System.currentTimeMillis();
    }
}
