/*
 * Receives an image file through a single takeImage callback.
 */
package ss.artwork;

import java.io.File;

public interface ResultListener {

	void takeImage(File image);

}
