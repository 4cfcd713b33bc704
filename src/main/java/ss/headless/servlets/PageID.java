package ss.headless.servlets;

/**
 * An admin page: its title and the URL it is served at.
 */
public class PageID {
    public final String title;
    public final String url;

    public PageID(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
