package media.player.impl;

public class UrlMediaService {
}
