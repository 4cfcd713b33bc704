/*
 * Runs one JmDNS multicast DNS responder per non-loopback IPv4 address of this host, or a single
 * default responder when none is found. Each listener, registration and unregistration call is
 * repeated on every responder. The constructor records itself in the static instance and close
 * clears it, so only one object should be live at a time. getBroadcastList looks up interface
 * addresses afresh on each call and leaves the raw lookup in addrs for inspect.
 */
package ss.net;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import ss.supersync.SuperSyncConstants;
import ss.util.log.Log;

public class Bonjour
{
   ArrayList<JmDNS> list = new ArrayList();
   private boolean useOne = false;

   public static boolean debug = false;
   static Log log = Log.getLog("DAAPServiceListener");

   public static Bonjour instance;

   public static Bonjour create()
   {
      // Set before construction, so it is already in place when the responders are created.
      System.setProperty("jmdns.debug", "1");
      Bonjour b = new Bonjour();
      return b;
   }

   /**
    * The last result of the host-name lookup in getBroadcastList, read only for the count shown by
    * inspect.
    */
   static InetAddress[] addrs;

   public static ArrayList<InetAddress> getBroadcastList()
   {
      ArrayList<InetAddress> l = new ArrayList();
      try
      {
         // Resolves the local host name to all its addresses. A failed lookup leaves an empty
         // list, which makes the constructor fall back to one default responder.
         addrs = InetAddress
               .getAllByName(InetAddress.getLocalHost().getHostName());

         for (int x = 0; x < addrs.length; x++)
         {
            if (!addrs[x].isLoopbackAddress())
            {
               String str = addrs[x].getHostAddress();
               if (!str.equals("127.0.0.1")
                     && !(addrs[x] instanceof Inet6Address))
               {
                  l.add(addrs[x]);
               }
            }
         }
      }
      catch (IOException ioe)
      {
         ioe.printStackTrace();
      }

      return l;
   }

   public Bonjour()
   {
      ArrayList<InetAddress> l = getBroadcastList();

      // The assertion holds only when any earlier instance has been closed, since close resets
      // instance.
      assert (instance == null);
      instance = this;

      if (l.size() == 0)
      {
         useOne = true;
      }

      if (!useOne)
      {
         for (int x = 0; x < l.size(); x++)
         {
            InetAddress ip = l.get(x);
            try
            {
               // A responder that fails to start on one address is skipped, so list may hold fewer
               // entries than there are addresses, or none.
               JmDNS re = JmDNS.create(ip);
               list.add(re);
            }
            catch (IOException ioe)
            {
               ioe.printStackTrace();
            }

         }
      }
      else
      {
         JmDNS re;
         try
         {
            re = JmDNS.create();
            list.add(re);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
         }
      }

   }

   public JmDNSImpl[] getList()
   {
      // Every element must be a JmDNSImpl, or toArray throws ArrayStoreException.
      JmDNSImpl[] out = new JmDNSImpl[list.size()];
      list.toArray(out);
      return out;
   }

   public static void println(String str)
   {
      if (debug)
      {
         log.println("B " + str);
      }
   }

   public void addServiceListener(String type, ServiceListener listener)
   {
      JmDNS[] j = getList();
      for (int x = 0; x < j.length; x++)
      {
         j[x].addServiceListener(type, listener);
      }
   }

   public void unregisterService(ServiceInfo serviceInfo)
   {
      println("Unregister service: " + serviceInfo);
      JmDNS[] j = getList();
      for (int x = 0; x < j.length; x++)
      {
         j[x].unregisterService(serviceInfo);
      }
   }

   public void close()
   {
      JmDNS[] j = getList();
      for (int x = 0; x < j.length; x++)
      {
         try { j[x].close(); } catch (IOException e) { e.printStackTrace(); }
      }
      instance = null;
   }

   public void unregisterAllServices()
   {
      JmDNS[] j = getList();
      for (int x = 0; x < j.length; x++)
      {
         j[x].unregisterAllServices();
      }
   }

   public void _registerService(ServiceInfo si) throws IOException
   {
      JmDNS[] j = getList();
      for (int x = 0; x < j.length; x++)
      {
         // The first responder takes the given ServiceInfo and each further one takes a clone, so
         // no two responders share one object.
         j[x].registerService(x == 0 ? si : si.clone());
      }
   }
   public void registerService(ServiceInfo si) throws IOException
   {
      JmDNS[] j = getList();
      for (int x = 0; x < j.length; x++)
      {
         j[x].registerService(x == 0 ? si : si.clone());
      }
   }

   public static String interfaceListString = "";

   public void addInterfaceList(Hashtable<String, String> props)
   {
      ArrayList<InetAddress> l = getBroadcastList();
      String interfaceList = "";
      for (int x = 0; x < l.size(); x++)
      {
         InetAddress a = l.get(x);
         String str = a.getHostAddress();
         if (interfaceList.length() > 0)
            interfaceList += ", ";
         interfaceList += str;
      }
      props.put("http.interfaces", interfaceList);
      // Also kept in a static field, which each call overwrites.
      interfaceListString = interfaceList;
   }

   int regCount = 0;

   public void registerService(String type, String serverName, int port,
         int priority, int weight, Hashtable<?, String> props)
         throws IOException
   {
      regCount++;
      JmDNS[] j = getList();

      // one ServiceInfo per JmDNS instance; priority and weight are always registered as 0
      for (int x = 0; x < j.length; x++)
      {
         ServiceInfo serviceInfo = ServiceInfo.create(type, serverName, port, 0, 0, (java.util.Map) props);
         j[x].registerService(serviceInfo);
      }
   }

   public void setMaxDebug(boolean enable)
   {
      // Only active in dev builds. Each logger whose name contains "javax.jmdns." is set to FINEST
      // when enabled and to SEVERE otherwise; loggers not yet created are left untouched.
      if (SuperSyncConstants.supersync_dev_only)
      {
         Enumeration names = LogManager.getLogManager().getLoggerNames();
         while (names.hasMoreElements())
         {
            String s = names.nextElement().toString();
            if (s.contains("javax.jmdns."))
            {
               Logger l = Logger.getLogger(s);
               if (l != null)
               {
                  l.setLevel(enable ? Level.FINEST : Level.SEVERE);
               }
            }
         }
      }
   }

   public void rebroadcast()
   {
      // Restarts the announcer on every responder so that its services are announced again.
      for (JmDNS j : getList())
      {
         ((JmDNSImpl) j).startAnnouncer();
      }
   }

   public String inspect()
   {
      String out = "";
      for (InetAddress a : getBroadcastList())
      {
         out += "Broadcast:" + a.getHostAddress() + "\n";
      }

      out += "addrs:";
      // The loop above has just called getBroadcastList, so addrs reflects a fresh lookup unless
      // that lookup failed before the assignment.
      if (addrs != null)
      {
         out += "" + addrs.length;
      }
      out += "\n";

      out += "JmDNS count=" + getList().length;
      int n = 0;
      for (JmDNS j : getList())
      {
         n++;
         out += n + ".";
         out += "JmDNS \n";
         out += j.toString();
      }

      return out;
   }
}
