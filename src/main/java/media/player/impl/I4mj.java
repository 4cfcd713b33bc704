/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis as a MillisSource.
 */
package media.player.impl;

final public class I4mj implements MillisSource {

    public long millis() {
        return System.currentTimeMillis();
    }
}
