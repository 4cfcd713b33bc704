package ss.sources;

public interface SourceListener {

	public void sourceOpening(Source s);

	public void sourceOpened(Source s);

	public void sourceClosing(Source s);

	public void sourceClosed(Source s);
}
