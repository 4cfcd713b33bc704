package ss.sources;

public enum OpenState {
	kSourceClosed("Closed"),
	kSourceOpening("Opening"),
	kSourceOpened("Open"),
	kSourceClosing("Closing");

	private final String name;

	private OpenState(String n) {
		name = n;
	}

	public String toString() {
		return name;
	}
}
