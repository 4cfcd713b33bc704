/*
 * Lets a progress reporter copy its text lines into a chosen log file.
 */
package ss.gui.progress;

import java.io.File;

public interface IProgressLogger {
	public void openLogFile(File f);

	public void logToFile(String text);

	public void closeLogFile();
}
