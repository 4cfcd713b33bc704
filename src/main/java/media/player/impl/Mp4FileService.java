package media.player.impl;

public class Mp4FileService {
}
