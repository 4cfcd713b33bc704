package ss.headless.servlets;

/**
 * The logs the admin pages show.
 */
public enum LOGKIND {
    Log, Rescan, Transfers, Errors
}
