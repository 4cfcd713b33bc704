/*
 * Shows and deletes the server's log files from the admin Logs tab. reply reads the id parameter
 * as a LOGKIND name and resolves the file with getLog. When that file exists, its tail is streamed
 * through the File-taking writePage; otherwise the base writePage shows a not-found notice. doPost
 * first looks for a trash parameter or a trash_KIND button, deletes that log through deleteLog and
 * redirects back to the tab. Only when neither is present does it fall through to reply.
 */
package ss.headless.servlets;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.logging.LogRecord;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.html.Page;
import org.mortbay.util.Code;

import ss.logs.TransferLog;
import ss.supersync.Directories;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class LogsServlet extends AdminServlet {

   @Override
   public PageID getID() {
      return AdminPages.LOGS;
   }

   /**
    * Streams the file instead of buffering it: the head, body tag and elements are written and
    * flushed, then each line is escaped and followed by a break, then the page end is written.
    * Unlike the base writePage, this adds no contentEnd and ignores the ajax parameter.
    */
   public void 
   writePage (HttpServletRequest request, HttpServletResponse   response, org.mortbay.html.Page page, File f)
   throws ServletException, IOException 
   {
      if (javaScript.length() > 0) {
         String js = "<script type=\"text/javascript\" language=\"Javascript\">\n";
         js += javaScript;
         js += "</script>";
         page.addHeader (js);
      }
      response.setContentType ("text/html");

      response.setHeader ("Pragma", "no-cache");
      response.setHeader ("Cache-Control", "no-cache,no-store");

      Writer writer = response.getWriter();

      long len = (long) f.length();
      final long max = 1024 * 1024;
      page.add (f.getAbsolutePath() + "  (" + len + " bytes)" + "<BR>");
      FileInputStream fis = new FileInputStream (f);
      DataInputStream is = new DataInputStream (fis);
      try {
          // Only show the last megabyte, starting at a line boundary.
          if (len > max) {
              // For a 3 MB file this skips the first 2 MB, and the readLine that follows discards
              // the partial line where the skip landed.
              fis.skip (len - max);
              is.readLine();
          }
          page.writeHtmlHead (writer);
          page.writeBodyTag (writer);
          page.writeElements (writer);
          writer.flush();
          String l = null;
          while ((l = is.readLine()) != null) {
              writer.append (htmlEncode (l));
              writer.append ("<BR>\n");
          }
      } finally { 
         // The stream is closed even when writing to the client fails, while writeHtmlEnd runs
         // only on success.
         fis.close();
      }
      page.writeHtmlEnd (writer);
   }

   /**
    * Escapes the five HTML-significant characters so log text shows literally; a<b&c becomes
    * a&lt;b&amp;c.
    */
   private static String htmlEncode (String s) {
      StringBuilder sb = new StringBuilder (s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt (i);
         switch (c) {
            case '<': sb.append ("&lt;"); break;
            case '>': sb.append ("&gt;"); break;
            case '&': sb.append ("&amp;"); break;
            case '"': sb.append ("&quot;"); break;
            case '\'': sb.append ("&#39;"); break;
            default: sb.append (c);
         }
      }
      return sb.toString();
   }
   /**
    * Maps a kind to its file. For Errors it also rebuilds recent.txt from DebugLog's recent error
    * messages, with a count header and one message per line. It returns null if that write fails,
    * and deletes the file when there are no errors so reply then reports it as missing.
    */
   static File getLog (LOGKIND k) { 
      File f = null;
      switch (k) {
         case Log: {
            f = DebugLog.getLogFile();
         }
         break;
         case Rescan: {
            f = new File (Directories.instance.getLogDir(), "rescan_log.txt");
         }
         break;
         case Transfers: {
            f = TransferLog.instance.getFile();
         }
         break;
                
         case Errors: {
        	 f = new File (Directories.instance.getLogDir(), "recent.txt");
        	 Collection<LogRecord> list = DebugLog.getErrors();
        	 if (list.size() > 0) {
        		 String html = "Recent Errors:" + list.size() + "\n";
        		 for (LogRecord r : list) {
        			 html += r.getMessage();
        			 html += "\n";
        		 }
        		 try {
					FileShop.writeFile (f, html.getBytes(), true);
				} catch (IOException e) {
					e.printStackTrace();
					f = null;
				}
        	 } else {
        		 f.delete();
        	 }
         }
         break;
          
      }
      return f;
   }
   /**
    * Log and Transfers are deleted through their owners' delete methods, which give the success
    * flag; every other kind deletes the file that getLog returned.
    */
   static void deleteLog (LOGKIND k) { 
      boolean ok = false;
      File f = getLog (k);
      switch (k) {
         case Log: 
            ok = DebugLog.getInstance().deleteLogFile();
            break;
         case Transfers:
            ok = TransferLog.instance.deleteFile();
            break;
         default: {
            if (f != null) {
               ok = f.delete();
            }
         }
      }
      System.err.println (f.getAbsolutePath() + " " + f.length() + " ok=" + ok);
   }

   @Override
   public void doPost (HttpServletRequest request, HttpServletResponse   response)
   throws ServletException, IOException {

      String toTrash = request.getParameter ("trash");
      if (toTrash != null) {
         System.err.println (toTrash);
         // valueOf throws IllegalArgumentException for any name that matches no LOGKIND constant.
         LOGKIND k = LOGKIND.valueOf (toTrash);
         LogsServlet.deleteLog (k);
         response.sendRedirect ("/admin?tab=Logs");
         return;

      } else {
         // Image submit buttons send their click position as name.x, so both the plain and the .x
         // form of trash_KIND are accepted, and the first kind that matches wins.
         for (LOGKIND c : LOGKIND.values()) {
            String p = "trash_" + c.name();
            String px = p + ".x";
            if (request.getParameter (p) != null || request.getParameter (px) != null) {
               LogsServlet.deleteLog (c);
               response.sendRedirect ("/admin?tab=Logs");
               return;
            }
         }
      }

      try {
      reply (request, response, "");
      } catch (Exception e) {
      Code.debug (e);
      throw new ServletException (e.toString());
      }
   }

   /**
     * Reply (essentially "doGet").
    */
   @Override
   public void 
   reply (HttpServletRequest request, HttpServletResponse   response, String message)
   throws ServletException, IOException {

      Page page = this.newPage();
      String html = "";

      // id must be the exact name of a LOGKIND constant.
      String log = request.getParameter ("id");
      if (log != null) {
         LOGKIND k = LOGKIND.valueOf (log);

         html += "<H2><a href='/admin?tab=Logs'>Back</A> | Log File: " + k.name() + "</H2> \n";

         File f = getLog (k);
         html += "<BR>";
         if (f != null && f.exists()) {
        	 page.add (html);
            this.writePage (request, response, page, f);
            return;
         } else {
            html += "No Log File: ";
            if (f != null) {
               html += f.getAbsolutePath();
            }
            page.add (html);
            this.writePage (request, response, page);
            return;
         }
      } else {
    	  // Without an id, the parameter map goes to inspectMap and the request is redirected back
    	  // to the Logs tab.
    	  NuUtils.inspectMap (request.getParameterMap());
      }
      response.sendRedirect ("/admin?tab=Logs");
   }
}
