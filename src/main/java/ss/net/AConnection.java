/*
 * Wraps an Apache Commons HttpClient to send GET and POST requests to the single site given at
 * construction. Each request method builds an HttpMethod and passes it through setup, which stores
 * it in the shared method field and points the client at the site's host and port; the method then
 * executes it. The response accessors (getStatusCode, getHeader, getInputStream, getText and
 * getData) all read that last stored method. They must therefore be called after a request and
 * before close releases its connection. When credentials are known, requests send Basic
 * authorization preemptively instead of waiting for a challenge.
 */
package ss.net;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.AuthState;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.params.HttpParams;

import ss.queues.TrackQueueEntry;
import ss.server.DaapSite;
import ss.server.struct.MapStruct;
import ss.supersync.SuperSync;
import ss.supersync.Version;

public class AConnection extends Connection {

   /**
    * These are the library-wide default method parameters, so the settings made in the static
    * block reach every HttpMethod created afterwards in the process, not only this class's.
    */
   static HttpParams ourParams = HttpMethodParams.getDefaultParams();
   HttpClient client = new HttpClient();

   /**
    * Holds the most recent request. Every doGet and doPost replaces it, and all response
    * accessors, stop and close read it.
    */
   HttpMethodBase method;
   static int defTimeoutSeconds;

   AuthScope scope = null;
   Credentials cred;

   /**
    * Three states: null and true both let setup install a CredentialProvider; only false skips it.
    */
   Boolean interactionAllowed = null; // undefined

   static
   {
      // Zero retries by default, so a failed request surfaces at once; setRetries overrides this
      // on the client.
      ourParams.setParameter(HttpMethodParams.RETRY_HANDLER,
            new DefaultHttpMethodRetryHandler(0, false));
      ourParams.setParameter(HttpMethodParams.USER_AGENT,
            "SuperSync/" + Version.MAJOR_VERSION);

      // Every new instance uses this default through setTimeout; initNetworkTimeoutSeconds changes
      // it only for instances built later.
      defTimeoutSeconds = 300;
   }

   public AConnection(String hostPort)
   {
      this(new DaapSite(hostPort));
   }

   public AConnection(DaapSite s)
   {
      super(s);

      if (proxy != null)
      {
         client.getHostConfiguration().setProxy(proxy.getHost(),
               proxy.getPort());
      }
      setTimeout(defTimeoutSeconds);

      // The realm "SuperSync" and the site's host and port limit where these credentials are
      // offered. doGet later treats a non-null cred as the signal for preemptive auth.
      if (s.hasPassword())
      {
         scope = new AuthScope(s.getAddress(), s.getPort(), "SuperSync",
               AuthScope.ANY_SCHEME);
         cred = new UsernamePasswordCredentials(site.getUserName(),
               site.getDecryptedPass());
         client.getState().setCredentials(scope, cred);
      }
   }

   public static void initNetworkTimeoutSeconds(int seconds)
   {
      defTimeoutSeconds = seconds;
   }

   @Override
   public void setRetries(int retries)
   {
      client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
            new DefaultHttpMethodRetryHandler(retries, false));
   }

   @Override
   public void setTimeout(int seconds)
   {
      // Converts to milliseconds for the socket read timeout, e.g. 300 seconds becomes 300000 ms;
      // 0 means the socket waits indefinitely.
      client.getParams().setSoTimeout(seconds * 1000);
   }

   @Override
   public void addBasicAuthorization(String realm, String user, String pass)
   {
      // The scope uses the client's current host configuration, so it matches the site only once
      // the constructor or setup has set that host. It replaces cred, which doGet checks.
      scope = new AuthScope(client.getHostConfiguration().getHost(), client
            .getHostConfiguration().getPort(), realm, AuthScope.ANY_SCHEME);
      cred = new UsernamePasswordCredentials(user, pass);
      client.getState().setCredentials(scope, cred);
   }

   private void setup(HttpMethodBase m)
   {
      method = m;
      final HttpClientParams p = client.getParams();

      // Request URLs are paths, so the host, port and http scheme always come from the site here.
      client.getHostConfiguration().setHost(site.getAddress(), site.getPort(),
            "http");

      if ((this.interactionAllowed == null) || this.interactionAllowed)
      {
         p.setParameter(CredentialsProvider.PROVIDER, new CredentialProvider(
               site));
      }
   }

   @Override
   public void doPost(String url, NameValuePair[] data) throws IOException
   {
      PostMethod pm = new PostMethod(url);
      pm.addParameters(data);
      setup(pm);
      // The response status is not checked here, unlike the stream overload; callers read
      // getStatusCode.
      client.executeMethod(method);
   }

   @Override
   public void doPost(String url, List nvp) throws IOException
   {
      // Every element must be a NameValuePair, otherwise toArray throws ArrayStoreException.
      NameValuePair[] pairs = new NameValuePair[nvp.size()];
      nvp.toArray(pairs);
      this.doPost(url, pairs);
   }

   @Override
   public void doPost(String url, byte[] data) throws IOException
   {
      ByteArrayInputStream bas = new ByteArrayInputStream(data);
      // Closing a ByteArrayInputStream has no effect, so the request can still read it.
      bas.close();
      doPost(url, bas);
   }

   @Override
   public void doPost(String url, InputStream is) throws IOException
   {
      if (!url.contains("?cmd="))
      {
         long diff = System.currentTimeMillis();
      }
      if (!site.hasPassword())
      {
         System.currentTimeMillis();
      }
      assert (url.contains("?cmd="));
      PostMethod pm = new PostMethod(url);
      InputStreamRequestEntity ire = new InputStreamRequestEntity(is);
      pm.setRequestEntity(ire);
      setup(pm);
      try
      {
         // Sends Basic credentials with the first request rather than after a 401 challenge.
         if (site.hasPassword())
         {
            pm.setDoAuthentication(true);
            pm.getParams().setBooleanParameter(
                  "http.authentication.preemptive", true);

            AuthState authstate = pm.getHostAuthState();
            authstate.setPreemptive();
            authstate.setAuthScheme(new BasicScheme());
         }

         // This zero timeout stays on the client for later requests on this instance too, until
         // setTimeout is called again.
         client.getParams().setSoTimeout(0); // disable timeout
         client.executeMethod(method);

         // Anything above 200 counts as failure, e.g. 204 or a 302 redirect throws with the
         // decoded reason text; codes at or below 200 pass.
         if (method.getStatusCode() > 200)
         {
            String r = getReasonLine();
            throw new IOException(r);
         }
      }
      catch (IOException ioe)
      {
         // IOExceptions pass through unchanged; any other Throwable is printed and rewrapped, so
         // callers only ever see IOException.
         throw ioe;
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         throw new IOException(t.getMessage());
      }
   }

   /**
    * A request body that streams a track's file through the track copier instead of
    * FileRequestEntity's plain file copy.
    */
   class FileRequestEntityWithProgress extends FileRequestEntity
   {
      final TrackQueueEntry tqe;

      public FileRequestEntityWithProgress(TrackQueueEntry tqe)
      {
         // The content type is null, so this entity supplies no Content-Type.
         super(tqe.track.getFileExists(), null);
         this.tqe = tqe;
      }

      @Override
      public void writeRequest(OutputStream out) throws IOException
      {
         // An entry already marked error or done is passed to retry before its file is copied
         // again.
         if (tqe.isError() || tqe.isDone())
         {
            tqe.retry();
         }

         // A new stream is opened on each call, so a rewritten body starts again from the file's
         // first byte.
         InputStream instream = new FileInputStream(tqe.track.getFileExists());

         SuperSync.instance.trackCopier.copyTrack(tqe, instream, out, false);
      }
   }

   /**
    * Posts any request entity and parses the body of a 200 reply into a MapStruct. Every other
    * status, including 201 or 204, is printed and thrown as an IOException carrying the status
    * line.
    */
   public MapStruct doPost(String postURL, RequestEntity r) throws IOException
   {
      PostMethod httppost = new PostMethod(postURL);
      setup(httppost);
      httppost.setRequestEntity(r);

      if (site.hasPassword())
      {
         method.getParams().setBooleanParameter("http.authentication.preemptive", true);

         AuthState authstate = method.getHostAuthState();
         authstate.setPreemptive();
         authstate.setAuthScheme(new BasicScheme());
      }
      // Same timeout override as the stream overload: 0 stays on the client for later requests.
      client.getParams().setSoTimeout(0); // disable timeout
      client.executeMethod(httppost);

      if (httppost.getStatusCode() == HttpStatus.SC_OK)
      {
         MapStruct result = new MapStruct(httppost.getResponseBodyAsStream());
         return result;
      }
      else
      {
         System.out.println("Unexpected failure: "
               + httppost.getStatusLine().toString());
         throw new IOException(httppost.getStatusLine().toString());
      }
   }

   @Override
   public void stop()
   {
      // Aborts only the last request; close still has to release its connection.
      if (method != null)
      {
         method.abort();
         System.out.println("Abort: " + method);
      }
   }

   @Override
   public void doGet(String request, NameValuePair[] headers,
         NameValuePair[] args) throws IOException
   {
      try
      {
         // Paths are made absolute, e.g. "server-info" becomes "/server-info", because the host
         // comes from setup.
         if (!request.startsWith("/"))
         {
            request = "/" + request;
         }
         GetMethod m = new GetMethod(request);
         setup(m);
         if (headers != null)
         {
            for (int x = 0; x < headers.length; x++)
            {
               method.addRequestHeader(headers[x].getName(),
                     headers[x].getValue());
            }
         }
         if (args != null)
         {
            // Replaces any query already present in the request string with the encoded args.
            method.setQueryString(args);
         }
         // Keyed on cred, which the constructor or addBasicAuthorization sets, rather than on the
         // site's password as doPost is.
         if (cred != null)
         {
            method.setDoAuthentication(true);
            method.getParams().setBooleanParameter(
                  "http.authentication.preemptive", true);
            AuthState authstate = method.getHostAuthState();
            authstate.setPreemptive();
            authstate.setAuthScheme(new BasicScheme());
         }

         client.executeMethod(method);
         int status = getStatusCode();
         // As in doPost, any status above 200 fails; the message carries the reason and the code,
         // e.g. "Server reports: Not Found (404)".
         if (status > 200)
         {
            String s = getReasonLine();
            throw new IOException("Server reports: " + s + " (" + status + ")");
         }
      }
      catch (IOException ioe)
      {
         throw ioe;
      }
      catch (Throwable e)
      {
         // getReasonLine returns "" instead of throwing, so this logging line cannot raise a
         // second exception.
         System.out.println("doGet failed: " + request + " = "
               + getReasonLine() + " method=" + method);
         throw new IOException(e.getMessage());

      }
   }

   @Override
   public InputStream getInputStream() throws IOException
   {
      InputStream is = getCompressedInputStream();
      boolean gzip = false;

      String encoding = getHeader("Content-Encoding");

      if (encoding != null)
      {
         // Matches any value containing gzip, such as "gzip" or "x-gzip".
         if (encoding.indexOf("gzip") != -1)
            gzip = true;
      }
      if (gzip)
         is = new GZIPInputStream(is);

      return is;

   }

   /**
    * Returns the raw body without decoding. It returns null when no request has been made, since
    * instanceof is false for null.
    */
   public InputStream getCompressedInputStream() throws IOException
   {
      if (method instanceof GetMethod)
      {
         GetMethod gm = (GetMethod) method;
         return gm.getResponseBodyAsStream();

      }
      else if (method instanceof PostMethod)
      {
         PostMethod pm = (PostMethod) method;
         InputStream is = pm.getResponseBodyAsStream();
         return is;
      }

      return null;
   }

   @Override
   public int getStatusCode()
   {
      try
      {
         // -1 stands for no response, including when no request has been made yet and method is
         // null.
         return method.getStatusCode();
      }
      catch (Exception e)
      {
         return -1;
      }
   }

   @Override
   public long getContentLength()
   {
      // Needs a prior request; the library reports -1 when the length is unknown.
      return method.getResponseContentLength();
   }

   @Override
   public String getReasonLine()
   {
      try
      {
         if (method == null)
         {
            return "";
         }
         String s = method.getStatusText();
         // The status text is URL-decoded, e.g. "Not%20Found" becomes "Not Found" and "+" becomes
         // a space; a failed decode yields "".
         s = URLDecoder.decode(s);
         return s;
      }
      catch (Exception e)
      {
         return "";
      }
   }

   @Override
   public String getHeader(String which)
   {
      try
      {
         // A missing header and a missing request both give null.
         Header header = method.getResponseHeader(which);
         if (header == null)
            return null;
         String newuri = header.getValue();
         return newuri;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   @Override
   public String getText() throws IOException
   {
      try
      {
         return method.getResponseBodyAsString();
      }
      catch (Exception e)
      {
         throw new IOException(e.getMessage());
      }
   }

   @Override
   public void close()
   {
      // Releases the last method's connection back to the client; the response accessors should
      // not be used after this.
      if (method != null)
         method.releaseConnection();
   }

   public byte[] getData() throws IOException
   {
      // Buffers the whole body in memory, unlike getInputStream.
      return method.getResponseBody();
   }

   public void setUserInteraction(boolean allowed)
   {
      // Once this is false, later calls to setup stop installing a CredentialProvider.
      this.interactionAllowed = allowed;
   }
}
