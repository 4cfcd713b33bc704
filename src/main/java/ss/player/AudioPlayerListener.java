package ss.player;

public interface AudioPlayerListener {

	public void playerMessage(AudioPlayer player, int msg, Object data);

	public void audioStateChange(AudioPlayer player, int state, Object data);

	public void setPlayerTime(long time);
}
