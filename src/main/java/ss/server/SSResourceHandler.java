/*
 * Serves HTTP requests on top of the Jetty ResourceHandler, intercepting two cases before normal
 * resource serving. A URI containing ?web.cgi is rewritten and passed with its parameters to
 * WebAccessCGI, and the file it returns is streamed back; a request for /poster.jpg streams the
 * file SyncCGI gives for the id parameter. Everything else falls through to the parent handler.
 */
package ss.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.util.Resource;

import ss.servlet.SyncCGI;
import ss.supersync.Globals;
import ss.util.ContentType;
import ss.util.shop.FileShop;

public class SSResourceHandler extends ResourceHandler {

    public void handle(String pathInContext,
              String pathParams,
              HttpRequest request,
              HttpResponse response )
       throws HttpException, IOException {
        String uri = request.getURI().toString();
        int ch = uri.indexOf("?web.cgi");

        if (ch != -1){

            File f = null;
            try {
                // The text after the question mark becomes the path: "/lib?web.cgi?cmd=x" gives
                // "/web.cgi?cmd=x".
                String newRequest = "/" + uri.substring(ch + 1);
                System.err.println(request.getURI());
                System.err.println(newRequest);

                HashMap<String, String> m = new HashMap<String, String>();
                // getParameter yields one value per name, so a repeated parameter collapses to a
                // single map entry.
                Iterator<?> i = request.getParameters().keySet().iterator();

                while (i.hasNext()) {
                    Object key = i.next();
                    String val = request.getParameter(key.toString());
                    m.put(key.toString(), val);
                }
                WebAccessCGI cgi = WebAccessCGI.getWebAccessCGIInstance();
                f = cgi.process(newRequest, m, request.getField("Host"), request.getField("User-Agent") );

                // we expect a regular file:
                if (f == null)  throw new Exception("track not found");

                // ok we have our local file, shoot it back
                response.setContentType( ContentType.guessContentType(f.getName()));
                long len =f.length() ;
                response.setContentLength((int) len);
                FileInputStream fis = new FileInputStream(f);

                FileShop.copy(fis, response.getOutputStream(), len, true, false);

            } catch (Throwable t){
                // Failures are only logged; no error status is set here, and the method still
                // returns without calling the parent handler.
                t.printStackTrace();
            } finally {
                    // files in the temp dir are temporary, delete them.
                if (f != null && Globals.getTempDir().equals(f.getParentFile())){
                    f.delete();
                }
            }
            return  ;

        }
        if (pathInContext.equals("/poster.jpg")) {
            // the video player's poster (video.html): the track's artwork or the placeholder
            try {
                // A missing or non-numeric id makes parseInt throw, which the catch below logs.
                File f = SyncCGI.getPoster(Integer.parseInt(request.getParameter("id")));
                response.setContentType(ContentType.guessContentType(f.getName()));
                response.setContentLength((int) f.length());
                FileShop.copy(new FileInputStream(f), response.getOutputStream(), f.length(), true, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        // All other paths are served by ResourceHandler.
        super.handle(pathInContext, pathParams, request, response );
    }

    public void handleGet( HttpRequest request,
                                   HttpResponse response,
                                   String pathInContext,
                                   String pathParams,
                                   Resource resource)
        throws IOException{

        String uri = request.getURI().toString();
        uri.indexOf("?web.cgi");
        super.handleGet(request, response, pathInContext, pathParams, resource);
    }
}
