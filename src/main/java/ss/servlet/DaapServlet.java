/*
 * A servlet whose processing always throws, reporting that it can not connect to a newer
 * SuperSync; newInstance gives ServletBase a fresh DaapServlet.
 */
package ss.servlet;

import java.io.IOException;

import ss.server.NetworkConstants;
import ss.supersync.SuperSyncConstants;

public class DaapServlet extends ServletBase
        implements NetworkConstants, SuperSyncConstants
{
    private static final long serialVersionUID = 1L;
    
     
    public DaapServlet()
    {
        super();
    }

    @Override
    protected String process() throws Exception
    {
        throw new Exception("Can not connect to newer SuperSync.");
        
    }
    
    private void doLogin()
    {
    }
    
    private void doServerInfo() throws IOException
    {
    }

    @Override
    public String getServletInfo()
    {
        return "DaapServlet";
    }

    @Override
    protected ServletBase newInstance()
    {
        return new DaapServlet();
    }
}
