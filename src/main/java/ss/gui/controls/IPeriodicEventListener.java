package ss.gui.controls;

/**
 * Called on the display thread at each beat of the GUIHeartbeat.
 */
public interface IPeriodicEventListener {

	/**
	 * @return true when the listener has finished
	 */
	public boolean runTask() throws Exception;
}
