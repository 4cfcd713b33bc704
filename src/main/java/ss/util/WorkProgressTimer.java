package ss.util;

/**
 * Times the progress of a piece of work (uploads and downloads of a source).
 */
public class WorkProgressTimer {
}
