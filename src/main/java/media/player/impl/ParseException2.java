package media.player.impl;

public class ParseException2 extends Exception {
}
