package media.player.impl;

public class ParseException3 extends Exception {
}
