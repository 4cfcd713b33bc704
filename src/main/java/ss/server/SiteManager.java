package ss.server;

import BlowfishJ.BlowfishEasy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ss.net.BonjourListener;
import ss.sources.Source;
import ss.supersync.SuperSync;
import ss.util.NuFiles;
import ss.util.log.Log;

/**
 * Place to track destinations accessed, read config from disk
 */

public class SiteManager {
	/**
	 * Set by init(); stays null until init() runs, and destroy code elsewhere does not reset it.
	 */
	public static SiteManager instance = null;
	
	ArrayList<DaapSite> list = new ArrayList<DaapSite>();
	private BlowfishEasy blowFish; 
	
	/**
	 * Sign of the result: a demo site compared with a non-demo site gives -1, the reverse gives 1.
	 */
	class DaapDisplayComparator implements Comparator<DaapSite> {
	    /* Demo sites sort before the others, the rest by their natural order */
		public int compare(DaapSite o1, DaapSite o2) {
			 	if (o1.isDemoSite() != o2.isDemoSite()) {
			 		return o1.isDemoSite() ? -1 : 1;
			 	}

				return o1.compareTo(o2);
		}
	}
		
	Log logger = Log.getLog("Client-SiteManager");
	
	private static final String SITE_EXTENSION = ".ss";
	public static final String PASSWORD_ENCODING = "BF_1";
	
	/**
	 * Where we save sites for later.
	 */
	File sitesDir = new File("sites");
				
	/** There can be only one... */
	public static void init(File f) {
	    // The demo file is written only when the directory has to be created, so an existing empty
	    // directory gets no demo. A null directory skips this and leaves the manager without
	    // persistence.
	    if (f != null && !f.exists()) {
		f.mkdirs();
		createDemoSite(f);
	    }
	    instance = new SiteManager(f);
	    // Runs after instance is assigned, so anything reached during the load already sees the
	    // singleton.
	    instance.reloadSitesList();
	}
	
	static void createDemoSite(File dir) {
	    try {
		// Create the demo site file
		File demo = new File(dir, "supersync_demo.ss");
		// Any failure here is printed and swallowed; init() still goes on with whatever the
		// directory holds.
		FileOutputStream fos = new FileOutputStream(demo);
		String sample = "NAME=Demo SuperSync\nURL=supersync://demo.host.example:5360\n"
		    + "USER=demo\nPASS=demo\nISBONJOUR=false\n";
		fos.write(sample.getBytes());
		fos.close();
	    } catch (Throwable th) {
		th.printStackTrace();
	    }
	}
	
	public SiteManager(File sitesDir) {
		this.sitesDir = sitesDir;
		blowFish = new BlowfishEasy("PLACEHOLDER_KEY".toCharArray());
	}
	
	/**
	 * Add a new site to the list, returning new site
	 * @param site
	 * @return the new DaapSite object (may be existing site found in list)
	 */
	protected DaapSite addSite(DaapSite site) {
		// With no sites directory nothing is saved or listed; the caller gets its own object back.
		if (sitesDir == null) {
			return site;
		}
		
		// Sites are unique by address and port; an existing entry is returned instead of the
		// argument.
		DaapSite result = findByURL(site);
		if (result != null) {
			return result;
		}
		
		String fName = site.getURL(); // already validated and turned
		if (fName.startsWith("daap://")) {
			fName = fName.substring(7, fName.length());
		}
		fName = fName.replace(':', '_');
		fName = fName.replaceAll("/", "");
		fName = Source.validName(fName);
		fName = fName + SITE_EXTENSION;
		
		// Save away site info
		File f = new File(sitesDir, fName);
		// The pref file must be set before save() so that save() writes to it.
		site.setPrefFile(f);
		
		if (f.exists()) {
		}

		// The site joins the list only if save() succeeds; on failure it is logged and returned
		// unlisted.
		try {
			site.save();
			synchronized (list) {
				list.add(site);
				sort(list);				
			}
		} catch (Exception e) {
			logger.report(e);
		}

		return site;
	}
	
	/**
	 * Locks the same object that the other list readers lock.
	 */
	private void sort(List<DaapSite> l) {
		synchronized(l) {
			Collections.sort(l, new DaapDisplayComparator());
		}
	}
	
	/**
	 * pass must be non-null. An empty pass keeps any stored password, but savePassword is always
	 * overwritten.
	 */
	public DaapSite addSite(String url, String pass, boolean newSavePasswd) {
		DaapSite site = new DaapSite(url);
		
		DaapSite result = findByURL(site);		
		if (result != null) {
			if (pass.length() > 0) {
				result.setDecryptedPassword(pass);
			}
			result.savePassword = newSavePasswd;
			return result;
		}
		
		site.savePassword = newSavePasswd;
		if (pass.length() > 0) {
			site.setDecryptedPassword(pass);
		}
		addSite(site);
		return site;
	}
	
	/**
	 * Looks up in our list of remembered sites for the URL
	 * @param s
	 * @return the site in our remembered list, or null if not found
	 */
	public DaapSite findByURL(DaapSite s) {
		return findByURL(s.getAddress(), s.getPort());
	}
	
	/**
	 * Looks up site in list
	 */
	public DaapSite findByURL(String address, int port) {
		// The port must match exactly, while the address match ignores case; the first match in
		// list order wins.
		DaapSite s = null;

		synchronized (list) {
			for (int x = 0; x < list.size(); x++) {
				s = list.get(x);
				if (s.getPort() == port && s.getAddress().equalsIgnoreCase(address)) {
					return s;
				}
			}
			return null;
		}
	}
	
	public DaapSite findFirstLocalHost() {		
		DaapSite s = null;
		
		synchronized (list) {
			for (int x = 0; x < list.size(); x++) {
				s = list.get(x);
				if (s.isLocal()) {
					return s;
				}
			}
			return null;
		}
	}
	
	/**
	 * Called whenever client connects to a site
	 * @param d
	 */
	public synchronized void visitingSite(DaapSite d, boolean userVisit) {
		DaapSite s = findByURL(d);
		
		// An unknown site is only added and saved; none of the updates below apply to it.
		if (s == null) {
			addSite(d);
			return;
		}
		
		if (s != null) {
			s.setName(d.getName());
			s.setConnected();
			
			// Only a user visit changes the stored password and savePassword; other visits leave
			// them as they are.
			if (userVisit) {
				s.savePassword = d.savePassword;
				if (d.savePassword && d.hasPassword()) {
					s.setEncryptedPass(d.getEncryptedPass());
				} else {
					s.clearPassword();
				}
			}
			s.isBonjour = d.isBonjour;
			s.setOnlineBonjour(d.isOnlineBonjour());
			try {
				s.hasFile();
				// Only sites that already have a file are re-saved.
				if (s.hasFile()) {
					s.save();
				}
			
			} catch (Exception e) {
				logger.report(e);
			}
		}	
	}
	
		
	/** Returns encrypted password */
	public String _encryptPassword(String s) {
		// Calls are serialized on the single BlowfishEasy instance.
		synchronized(blowFish) {
			String s1 = blowFish.encryptString(s);
			return s1;
		}
	}
	
	/** Returns decrypted password */
	public String _decryptPassword(String s) {
		// Null or empty input gives "" without decrypting.
		if (s == null || s.equals("")) {
			return "";
		}
		synchronized(blowFish) {
			String s1 = blowFish.decryptString(s);
			return s1;
		}
	}
	
	
	/**
	 * Called to query sites
	 * DO NOT MODIFY RETURNED LIST
	 */
	public List<DaapSite> getSitesList() {
		// A read-only view of the live list, not a copy, so later additions show through it.
		return Collections.unmodifiableList(list);
	}
	
	public DaapSite[] getSites() {
		DaapSite[] sites = null;
		
		synchronized (list) {
			sites = new DaapSite[list.size()];
			list.toArray(sites);
		}
		
		return sites;
	}
		
	/**
	 * Offline Bonjour sites are dropped. Non-demo Bonjour sites are sorted; demo and non-Bonjour
	 * sites follow in list order. With skipNetDuplicates, the last site seen per non-empty
	 * _serverID wins.
	 */
	public List<DaapSite> getAvailableSites(boolean skipNetDuplicates) {
		ArrayList<DaapSite> demos = new ArrayList<DaapSite>();
		HashMap<String, DaapSite> map = new HashMap<String, DaapSite>();
		// want to add all bonjours to list and re-sort them
		ArrayList<DaapSite> l = new ArrayList<DaapSite>();
		
		synchronized (list) {			
			for (DaapSite ds : list) {
				if (!ds.isOnlineBonjour() && ds.isBonjour) {
					continue;
				}
				
				if (!ds.isDemoSite() && ds.isBonjour) {
				  if (skipNetDuplicates && ds._serverID.length() > 0) {
					   map.put(ds._serverID, ds);
				   } else {
					   l.add(ds);
				   }
				} else {
					demos.add(ds);
				}
			}
		}
		
		if (skipNetDuplicates) {
			l.addAll(map.values());
		}
		sort(l);
		l.addAll(demos);
		
		return l;
	}
	
	/** 
	 * This runs test if necessary to determine if able to connect
	 */
	public boolean canConnect(DaapSite s) {
		// A local site is never reported as connectable.
		if (s.isLocal()) {
			return false;
		}
		if (s.canConnect()) {
			return true;
		}
		
		return false;
	}
	
	public void removeBonjourSite(DaapSite s) {
		if (SuperSync.instance.getGlobals().moreBonjour()) {
			logger.println("Remove bonjour site:" + s);
		}
		DaapSite site = findByURL(s);
		if (site != null) {
			site.setOnlineBonjour(false);
		}
	}
	
	public int getBonjourSites() {
		BonjourListener bl = SuperSync.instance.getDAAPServiceListener();
		if (bl != null) {
				return bl.numKnownHosts();
		}
		return 0;
	}
	
	public void addBonjourSite(DaapSite s) {
		if (SuperSync.instance.getGlobals().moreBonjour()) {
			logger.println("Add bonjour site:" + s);
		}
		// Only a site already on disk is updated, and it gets the announced name. The announced
		// object takes the stored password. An unknown Bonjour site is not added.
		DaapSite disk = findByURL(s);
		if (disk != null) {
			s.setEncryptedPass(disk.getEncryptedPass());
			s.savePassword = disk.savePassword;
			s.setOnlineBonjour(true);
			disk.setName(s.getName());
			disk.setOnlineBonjour(true);
			try {
				disk.save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String inspect(String sep) {
		String out = "";
		for (DaapSite d : list) {
			out += d.inspect() + sep;
		}
		return out;
	}

	public void setPassword(DaapSite d) {
		DaapSite saved = findByURL(d);
		if (saved != null && saved.hasPassword()) {
				d.setEncryptedPass(saved.getEncryptedPass());
		}
	}
	
	/**
	 * Reads the saved sites from the sites directory into the list
	 */
	public ArrayList<DaapSite> reloadSitesList() {
		synchronized (list) {
			// The list is not cleared first; files are checked against entries already present.
			if (sitesDir == null || !sitesDir.exists() || !sitesDir.isDirectory()) {
				;
			} else {
				// We read all preferences, clearing out duplicates. We must have unique url now
				for (File f:  NuFiles.list(sitesDir)) {
					if (f.getName().endsWith(SITE_EXTENSION)) {
						DaapSite s = new DaapSite(f);
						try {
							s.load();
							
							if (s.getAddress().indexOf("0.0.0.0") != -1) {
								throw new IOException("bad address for " + s);
							}
							
							DaapSite dup = findByURL(s);
							// For a shared address and port, the entry with the later
							// lastConnected keeps its file. On a tie or a newer file, the listed
							// entry takes over the new file and its password.
							if (dup != null) {
								if (dup.lastConnected > s.lastConnected) {
									s.deleteFile();
								} else {
									dup.deleteFile();
									if (s.hasFile()) {
										dup.setPrefFile(new File(s.fileName));
									}
									// If we have a password and old doesnt, move
									if (s.hasPassword()) {
										dup.setEncryptedPass(s.getEncryptedPass());
									}							
								}
								s = null;
							}
							if (s != null) {					
								list.add(s);
							}
						} catch (Throwable  e) {
							logger.report(e);
							if (f.exists()) {
								f.delete();
							}
						}
					}
				}
			}
			sort(list);
		}
		return list;
	}
	
	public void deleteSite(DaapSite ds) {
	    // The file is deleted before the entry leaves the list.
	    ds.deleteFile();
	    synchronized(list) {
		list.remove(ds);
	    }
	}
}
