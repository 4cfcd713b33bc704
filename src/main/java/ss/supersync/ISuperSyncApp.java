package ss.supersync;

import ss.sources.Source;

/**
 * An abstract view of the actions that a SuperSyncApp might do.
 * 
 * 
 */
public interface ISuperSyncApp {

	/**
	 * Interface fields are implicitly final, so this is always null.
	 */
	public static ISuperSyncApp instance = null;

	public abstract void closeSource(Source s);

}
