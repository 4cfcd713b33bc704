/*
 * Discovers servers advertised over multicast DNS under the supersync service type, probes each
 * one over the network, and keeps the set of sites that answered and allow a connection. jmDNS
 * callbacks arrive first in serviceAdded, which requests full service info; serviceResolved then
 * passes that info to addHost, which builds DaapSite candidates and hands each to checkSite.
 * checkSite runs the probe on its own thread, and a site that passes is registered through
 * visitSite. The three site maps are shared with those threads and are guarded by locking on each
 * map. open must run before discovery starts, and periodic must be called regularly for the timed
 * rebroadcast to happen.
 */
package ss.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import ss.server.DaapSite;
import ss.server.NetworkConstants;
import ss.server.SiteManager;
import ss.server.SuperSyncServer;
import ss.server.struct.ServerInfo;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.util.EventTimer;
import ss.util.log.Log;

public class BonjourListener implements ServiceListener, NetworkConstants
	{
		/**
		 * Every candidate ever seen, whether or not it passed a check, keyed by site key; inspect
		 * lists these as recent sites.
		 */
		protected final HashMap<String, DaapSite> allHosts = new HashMap<String, DaapSite>();
		/**
		 * Sites that passed a check and allow a connection, keyed by site key; only these are
		 * searched by findByAddress and findByName.
		 */
		private final HashMap<String, DaapSite> knownSites = new HashMap<String, DaapSite>();
		/**
		 * Sites whose check has been queued; an entry here makes a repeat checkSite call for the
		 * same key return at once.
		 */
		private HashMap<String, DaapSite> checkList = new HashMap();
		
		/**
		 * When not empty, a site whose text contains this string is reported on standard error as
		 * it is checked.
		 */
		String debugSite = "";
		
		protected Bonjour r;
		static Log log = Log.getLog("DAAPServiceListener");
		/**
		 * Five minutes in milliseconds between automatic rebroadcasts.
		 */
		static final long rescanInterval = 300000L; 
		// periodically check out bonjour sites again
		int numChecks;
		/**
		 * Probe counters, read only by inspect for its statistics line.
		 */
		int goodCount;
		int badCount;
		int inProgress;
		long nextRescan = System.currentTimeMillis() + rescanInterval;
		Thread refresher;
	
		public static void setDebug(boolean b)
		{
			Bonjour.debug = b;
		}
		
		public static boolean getDebug()
		{
			return Bonjour.debug;
		}
		
		public Bonjour getJmDNS()
		{
			return r;
		}
		
		@Override
		public void serviceResolved(ServiceEvent event)
		{
			_resolveService(event.getDNS(), event.getType(), event.getName(), event.getInfo());
		}
		
		private void _resolveService(JmDNS dns, String type, String name, ServiceInfo info)
		{
			println("_resolveService:" + name + " info=" + info);
			
			if (info == null)
			{
					if (Bonjour.debug) println("Bonjour resolve service not found:" + name);
			}
			else
			{
			  // Strips the service type suffix, so "Lib._supersync._tcp.local." with type
			  // "_supersync._tcp.local." becomes "Lib".
			  if (name.endsWith("." + type))
			  {
			    name = name.substring(0, name.length() - (type.length() + 1));
			  }
				addHost(name, info);
			}
		}
		
		private boolean addKnown(DaapSite site)
		{
			boolean added = false;
			
			synchronized (knownSites)
			{
				// Returns true only when the key was absent, which lets visitSite treat a first
				// registration as a change.
				if (knownSites.containsKey(site.key()) == false)
				{
					knownSites.put(site.key(), site);
					added = true;
				}
			}
			return added;
		}
		
		private boolean removeKnown(DaapSite site)
		{
			DaapSite removed = null;
			
			synchronized (knownSites)
			{
				removed = knownSites.remove(site.key());
			}
			// Listeners are told only when an entry was actually removed.
			if (removed != null)
			{
				listChanged();
				return true;
			}
			return false;
		}
		
		private void refreshBonjour() throws InterruptedException
		{
			// only one refresher at a time
			if (refresher == null)
			{
				refresher = new Thread("Bonj Refresher")
				{
					// The finally block clears refresher even if the rebroadcast throws, so a
					// later call can start a new thread. It also restarts the five-minute wait
					// from the end of the rebroadcast.
					public void run()
					{
						try
						{ 
							r.rebroadcast();
						}
						finally
						{
							refresher = null;
							nextRescan = System.currentTimeMillis() + rescanInterval;
						}
					}
				};
				refresher.start();
			}
		}
		
		public void periodic()
		{
			long now = System.currentTimeMillis();
			if (now > nextRescan)
			{
				// nextRescan is pushed forward before the refresh starts, so repeated calls during
				// the rebroadcast do not start another one.
				nextRescan = now + rescanInterval; 
				try
				{
					refreshBonjour();
				}
				catch(Throwable e) {}
			}
		}
		
		// check a site asynchronously unless it is already known or being checked
		private void checkSite(final DaapSite site, final int maxAttempts)
		{
			// Claims the key before any other work, so two resolutions of the same site cannot
			// start two probe threads.
			synchronized (checkList)
			{
				if (checkList.get(site.key()) != null)
					return; // check already in progress
				checkList.put(site.key(), site);
			}
			
			boolean known;
			synchronized (knownSites)
			{
				known = knownSites.containsKey(site.key());
			}
			if (Globals.getInstance().moreBonjour())
			{
				println("Bonjour async site check: " + site + " known: " + known);
			}
			// A site that is already known gets no new probe.
			if (known)
				return;
			
			Thread t = new Thread("Bonjour Site Check " + site.hostAndPort())
			{
				public void run()
				{
					EventTimer evt = new EventTimer();
					boolean ok = false;
					boolean known = false;
					String err = "";
					try
					{
						ok = _checkSite(site, maxAttempts);
						synchronized (checkList)
						{
							Object ds = checkList.remove(site.getURL());
							if (ds == null)
							{
								println("**boj checkList remove assert failed:" + site);
							}
						}
						synchronized (knownSites)
						{
							known = knownSites.containsKey(site.key());
						}
						if (ok == false)
						{
							Throwable t = site.lastCheckException;
							if (t != null)
							{
								err += t.getMessage();
							}
						}
					}
					catch (Throwable t)
					{
						err += " exception: " + t;
						assert (false);
						t.printStackTrace();
					}
					println(evt.reportString("Finish: async site check: ok=" + ok + " site:" + site + " known: " + known + " " + err));
				}
			};
			t.start();
		}
		
		// actually check a site
		private boolean _checkSite(DaapSite site, int maxAttempts)
		{
			allHosts.put(site.getURL(), site);
			
			println("_checkSite: " + site + " max=" + maxAttempts);
			// A site probed less than 30 seconds ago is skipped and reported as failed. For
			// example, a second resolve 10000 ms after the first returns false here.
			if (site.lastCheckTime > 0)
			{
				long delta = System.currentTimeMillis() - site.lastCheckTime;
				if (delta < 30000L)
				{
					// don't recheck any site too often
					println("_checkSite: skip " + delta);
					return false;
				}
			}
			numChecks++;
			maxAttempts = 1;
			
			if (debugSite.length() > 0)
			{
				if (site.toString().contains(debugSite))
				{
					System.err.println("Checking debug site: " + site);
				}
			}
			for (int attempt = 0; attempt < maxAttempts; attempt++)
			{
				// close sets r to null, so probes that were still queued after a close stop here.
				if (r == null)
				{
					return false;
				}
				long start = System.currentTimeMillis();
				try
				{
					site.checking = true;
					site.checksNumber++;
					// The check time is stamped before the request, so a failed attempt also
					// starts the 30-second wait.
					site.lastCheckTime = System.currentTimeMillis();
					inProgress++;
					ServerInfo si = Client.getServerInfo(site, false);
					
					goodCount++;
					site._serverID = si.getServerID();
					// A server that answers but refuses a connection is recorded as a failure with
					// its own exception, without counting toward badCount.
					if (si.okToConnect())
					{
						visitSite(site);
						return true;
					}
					else
					{
						site.lastCheckException = new Exception("Unable to connect: ");
						return false;
					}
				}
				catch (Throwable e)
				{
					badCount++;
					long ms = System.currentTimeMillis() - start;
					if (Globals.getInstance().moreBonjour())
						println("Bonjour unable to connect to site " + site + " #" + attempt + " ms=" + ms + " " + e.getMessage());
					site.lastCheckException = e;
				}
				finally
				{
					site.checking = false;
					inProgress--;
				}
				// The one-second pause between attempts ends the loop early if the thread is
				// interrupted.
				try
				{
					Thread.sleep(1000);
				}
				catch(Throwable t)
				{
					break;
				}
			}
			return false;
		}
		
		// visit a new site you can login to
		private void visitSite(DaapSite site)
		{
			boolean needUpdate = false;
			
			// is this site already registered ?
			DaapSite existingSite = findByAddress(site.getAddress(), site.getPort());
			// Matching is by address and port among known sites, so a server that was renamed is
			// updated in place and not added twice.
			if (existingSite != null)
			{
				// mark this site as still being online
				if (existingSite.isOnlineBonjour() == false)
				{
					existingSite.setOnlineBonjour(true);
					needUpdate = true;
				}
				if (!existingSite.getName().equals(site.getName()))
				{
					if (SuperSync.instance.getGlobals().moreBonjour())
						log.println("Daap changed from " + existingSite.toString() + " to " + site);
					existingSite.setName(site.getName());
					needUpdate = true;
				}
			}
			else
			{
				// add new site
				existingSite = site;
				SiteManager.instance.addBonjourSite(site);
				needUpdate = true;
			}
			existingSite.lastVisitTime = System.currentTimeMillis();
			existingSite.lastCheckException = null;
			
			// Listeners and the site manager are told only when the online flag, the name or
			// membership in knownSites changed.
			if (addKnown(existingSite))
				needUpdate = true;
			if (needUpdate)
			{
				SiteManager.instance.addBonjourSite(site);
				SiteManager.instance.visitingSite(site, false);
				listChanged();
			}
		}
		
		// might be a new site offering DAAP service
		public void addHost(String name, ServiceInfo info)
		{
			println("addHost: " + name + " server: " + info.getName());
			String vers = info.getPropertyString("Version");
			info.getHostAddress();
			InetAddress d = info.getAddress();
			// IPv6 announcements are ignored.
			if (d instanceof Inet6Address)
			{
				return;
			}
			int itunesVers = 3;
			// The version property holds major and minor in the high and low 16 bits. For example,
			// 0x00030003 gives 3:3, which becomes 4; 0x00030002 becomes 3. Any other major keeps
			// the raw parsed number. Text that cannot be parsed leaves the default 3.
			if (vers != null)
			{
				try
				{
					itunesVers = Integer.parseInt(vers);
					int major = itunesVers & 0xffff0000;
					major >>= 16;
					int minor = (itunesVers & 0xffff);
					println("version=" + Integer.toHexString(itunesVers) + " " + major + ":" + minor);
					if (major == 3)
					{
						itunesVers = 3;
						if (minor >= 3)
						{
							itunesVers = 4;
						}
					}
				}
				catch (NumberFormatException ee) {}
			}
			DaapSite site = new DaapSite(info.getHostAddress(), name, info.getPort(), itunesVers); // may not be itunes
			site.isBonjour = true;
			
			synchronized (allHosts)
			{
				String key = site.key();
				if (!allHosts.containsKey(key))
				{
					allHosts.put(site.key(), site);
				}
			}

			final String ss_vers = info.getPropertyString("SS_Vers");
			// Services without an SS_Vers property are only recorded in allHosts and never probed.
			if (ss_vers == null)
			{
				println("Skipping server " + info.getName());
				return;
			}

			byte[] b = info.getTextBytes();
			println("found supersync server: " + info.getName());
			if (getDebug())
			{
				for (Enumeration<?> e = info.getPropertyNames(); e.hasMoreElements();)
				{
					String key = (String) e.nextElement();
					b = info.getPropertyBytes(key);
					println(site + " " + key + "=" + new String(b));
				}
			}
			final String ssuid = info.getPropertyString("SS_ID");
			if (ssuid != null)
			{
				// An SS_ID equal to this process's own server id means the announcement came from
				// the local server, which is not probed.
				if (ssuid.equals("" + SuperSyncServer.uid))
				{
					return; // our local server
				}
			}
			// for a SuperSync server try each advertised address
			final String interfaceList = info.getPropertyString("http.interfaces");
			// When the server lists its interfaces, each comma-separated address becomes a
			// separate candidate that is checked once. The resolved host address is then not
			// probed at all.
			if ((interfaceList != null) && (interfaceList.length() > 0))
			{
				final String[] ips = interfaceList.split(",");
				if (ips.length > 0)
				{
					for (int x = 0; x < ips.length; x++)
					{
						// Only a local address on our own DAAP port is skipped, so another local
						// server on a different port is still probed.
						if (isLocalHost(ips[x]))
						{
							if (info.getPort() == Globals.getInstance().daapPort)
								continue;
						}
						DaapSite s = new DaapSite(ips[x].trim(), name, info.getPort(), itunesVers);
						s.isBonjour = true;
						
						if (!allHosts.containsKey(s.key()))
							allHosts.put(s.key(), s);
						
						checkSite(s, 1);
					}
					return;
				}
			}
			
			boolean local = isLocalHost(site.getAddress());
			site.setLocal(local);
			// Without an interface list, a local server is marked local and left unprobed; remote
			// servers get the three-attempt check.
			if (local)
			{
				return;
			}
			checkSite(site, 3);
		}
		
		public DaapSite findByAddress(String address, int port)
		{
			synchronized (knownSites)
			{
				for (DaapSite d : knownSites.values())
				{
					if (address.equals(d.getAddress()) && port == d.getPort())
						return d;
				}
			}
			return null;
		}
		
		public DaapSite findByName(String name)
		{
			synchronized (knownSites)
			{
				for (DaapSite d : knownSites.values())
				{
					if (d.getName().equalsIgnoreCase(name))
						return d;
				}
			}
			return null;
		}
		
		// return TRUE if the host is local
		public static boolean isLocalHost(String host)
		{
			if (host == null || host.length() == 0) return true;
			boolean out = false;
			try
			{
				InetAddress addr = InetAddress.getByName(host);
				InetAddress[] localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				String thisAddr = addr.getHostAddress();
				if ("0.0.0.0".equals(thisAddr)) 	return true;
				for (int i = 0; i < localAddresses.length; i++)
				{
					String a1 = localAddresses[i].getHostAddress();
					if (thisAddr.equals(a1))
					{
						out = true;
						break;
					}
				}
			}
			catch (UnknownHostException e) {}
			return out;
		}
		
		public void serviceAdded(ServiceEvent event)
		{
			_addService(event.getDNS(),event.getType(), event.getName());
		}
		
		public void serviceRemoved(ServiceEvent event)
		{
			String name = event.getName();
		  String type = event.getType();
		  if (name.endsWith("." + type))
		  {
		    name = name.substring(0, name.length() - (type.length() + 1));
		  }
		  DaapSite s;
			// findByName is called while holding the knownSites lock, which it also takes; Java
			// locks are reentrant, so this does not block. The match ignores case.
			synchronized (knownSites)
			{
				s = findByName(name);
				if (s != null)
				{
					// site once working but now not found
					knownSites.remove(s.key());
					SiteManager.instance.removeBonjourSite(s);
				}
				else
				{
					println("Site not registered went offline: " + name + " type=" + type);
				}
			}
			// listChanged is called after the lock is released, so the hook does not run while
			// knownSites is locked.
			if (s != null)
			{
				listChanged();
			}
		}
		
		public List<DaapSite> getKnownSites()
		{
			ArrayList<DaapSite> out = new ArrayList<DaapSite>();
			synchronized (knownSites)
			{
				out.addAll(knownSites.values());
			}
			return out;
		}
		
		public int getKnownSitesCount()
		{
			return knownSites.size();
		}
		
		public void updateStatus(String name, int status)
		{
			println("status: " + name + " " + status);
		}
	
		public String getAddressFromHostname(String hostname)
		{
			String ipAddrStr = "";
			try
			{
				InetAddress addr = InetAddress.getByName(hostname);
				// Each byte is masked with 0xFF so that, for example, the byte -64 prints as 192.
				// An IPv6 result gives 16 dot-separated numbers. A name that cannot be resolved
				// returns "".
				byte[] ipAddr = addr.getAddress();
				
				for (int i = 0; i < ipAddr.length; i++)
				{
					if (i > 0)
						ipAddrStr += ".";
					ipAddrStr += ipAddr[i] & 0xFF;
				}
				return ipAddrStr;
			}
			catch (UnknownHostException e) {}
			return ipAddrStr;
		}
		
		public BonjourListener()
		{
			r = null;
		}
		
		// append a name we discovered
		public void _addService(JmDNS dns, String type, String name)
		{
			println("bonjour serviceAdded " + name  + " "+ dns.getHostName());
			if (name.endsWith("." + type))
			{
			  name = name.substring(0, name.length() - (type.length() + 1));
			}
			// The cached lookup here only feeds the log. requestServiceInfo is what asks jmDNS to
			// resolve the service, and the result is delivered to serviceResolved.
			ServiceInfo service = dns.getServiceInfo("_supersync._tcp.local.", name);
			if (service == null)
				println("bonjour serviceAdded " + name + " service not found");
			else
			{
				// is updated info present
				String out = "";
				out +="bonjour serviceAdded " + name + " got service: " + service.toString();
				println(out);
			}
			dns.requestServiceInfo(type, name);
		}
		
		// append a name we discovered
		public void addService(String type, String name)
		{
			// The same name is requested from every jmDNS instance that r holds.
			JmDNS[] j = r.getList();
			for (int x = 0; x < j.length; x++)
			{
				_addService(j[x],type,name);
			}
		}
		
		public void open()
		{
			if (r == null)
				r = Bonjour.create();
			// The listener is registered before the cached services are listed, so services
			// announced later still reach this object. The loop then replays the services each
			// instance already knows.
			r.addServiceListener("_supersync._tcp.local.", this);
			
			JmDNSImpl[] jlist = r.getList();
			for (int i = 0; i < jlist.length; i++)
			{
				ServiceInfo[] list = jlist[i].list("_supersync._tcp.local.");
				for (int x = 0; x < list.length; x++)
				{
					println("Initial add jmdns: " + list[x]);
					addService(list[x].getType(), list[x].getName());
				}
			}
		}
		
		public void close()
		{
			if (r == null)
				return;
			// r is cleared last, after known sites are dropped and listeners told, so any probe
			// still running sees null and gives up.
			r.unregisterAllServices();
			r.close();
			synchronized (knownSites)
			{
				knownSites.clear();
			}
			listChanged();
			r = null;
		}
		
		/**
		 * Called after any change to knownSites; meant to be overridden, as the base version does
		 * nothing.
		 */
		public void listChanged()
		{
			// hook called when the known site list changes
		}
			
		public static void println(String str)
		{
			if (Bonjour.debug )
			{
				log.println("B " + str);
			}
		}
		/**
		 * Builds a multi-line report of known sites with their last check error, all recent
		 * candidates, sites in checkList, the probe counters and the jmDNS state.
		 */
		public String inspect()
		{
			String out = "";
			if (r != null)
				out = "Rendevous Listener: " + r.toString();
				
			out += "\nKnown Sites:\n";
			synchronized (knownSites)
			{
				for (DaapSite site : knownSites.values())
				{
					String err = "";
					if (site.lastCheckException != null)
					{
						err = " err [" + site.lastCheckException.getMessage() + "]";
					}
					out += " " + site.inspect() + err + "\n";
				}
			}
			out += "All Recent Sites:\n";
			synchronized (allHosts)
			{
				for (DaapSite site : allHosts.values())
				{
					out += " " + site.inspect() + "\n";
				}
			}
			Collection<DaapSite> c;
			synchronized (checkList)
			{
				c = checkList.values();
			}
			out += "checkList=" + c.size() + "\n";
			for (Iterator<DaapSite> i = c.iterator(); i.hasNext();)
			{
				DaapSite site = (DaapSite) i.next();
				out += " " + site.inspect() + "\n";
			}
			out += "NumChecks:" + numChecks + " numGood:" + goodCount + " bad:" + badCount + " in progress:"
					+ inProgress + "\n";
			if (r != null)
				out += "JMDNS: " + r.inspect();
			return out;
		}
		
		public int numKnownHosts()
		{
			return knownSites.size();
		}
	
		public void rebroadcast()
		{
			r.rebroadcast();
		}
	}
