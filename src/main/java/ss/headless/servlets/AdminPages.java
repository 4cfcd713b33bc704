/*
 * Static table of the two admin pages with a factory that returns a new servlet for each PageID.
 * An unknown page fails the assert when assertions are enabled, and otherwise yields null.
 */
package ss.headless.servlets;

import javax.servlet.http.HttpServlet;

public class AdminPages {

    public static PageID LOGS = new PageID("Logs","/admin/logs");
    public static PageID ADMIN = new PageID("Admin","/admin");


    public static PageID[] pages = new PageID[]{ADMIN, LOGS};


    public static HttpServlet createServlet(PageID page) {
        if (ADMIN.equals(page))
            return new SuperSyncAdminServlet();
        if (LOGS.equals(page))
            return new LogsServlet();
        assert(false);
        return null;
    }
}
