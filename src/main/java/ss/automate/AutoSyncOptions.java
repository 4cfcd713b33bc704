/*
 * Holds the automation settings on top of the schedule inherited from RescanInterval: get and put
 * sync modes and filters, the transfer-window flag, rescan options, the auto-rescan and auto-sync
 * switches, and the remote library's identity. That identity is a short description plus a source
 * kind. load and save map the fields to children of an "automate" XML element, and load uses the
 * current values as defaults for the booleans, interval and start hour. The mode setters keep the
 * public modes array in step for callers that index it by direction.
 */
package ss.automate;

import java.util.Date;

import org.w3c.dom.Element;

import ss.server.UploadFilter;
import ss.sources.Source;
import ss.sources.SourceKind;
import ss.sources.rescan.RescanOptions;
import ss.supersync.SuperSyncConstants;
import ss.util.NuUtils;
import ss.util.shop.xml;

public class AutoSyncOptions extends RescanInterval {

	private AutoSyncMode getMode = AutoSyncMode.Off;
	private AutoSyncMode putMode = AutoSyncMode.Off;
	/**
	 * Position 0 holds the put mode and position 1 the get mode. Only setPutMode and setGetMode
	 * refresh it, so assigning the private fields directly would leave it stale.
	 */
	public AutoSyncMode modes[] = { putMode, getMode };

	public UploadFilter getFilters = new UploadFilter();
	public UploadFilter putFilters = new UploadFilter();
	public UploadFilter filters[] = { putFilters, getFilters };

	public boolean showTransfer = true;

	private String remoteLibraryInfo = "";
	SourceKind remoteLibraryKind = SourceKind.kKindUnknown;
	  
	final RescanOptions rescanOptions;
	
	private boolean autoRescan = false;
	private boolean autoSync = false;

	public AutoSyncOptions() {
		rescanOptions = new RescanOptions();
	}

	public boolean getAutoRescanArt() {
		return false;
	}

	public RescanOptions getRescanOptions() {
		return rescanOptions;
	}

	public void setAutoRescanEnabled(boolean b) {
		autoRescan = b;
	}

	public boolean getAutoRescanEnabled() {
		return autoRescan;
	}

	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	public boolean getAutoSync() {
		return autoSync;
	}

	void load(xml xml) {
		Element element = xml.getChild("automate");
		autoRescan = xml.getBoolean("autoRescan", autoRescan, element);
		autoSync = xml.getBoolean("autoSync", autoSync, element);
		showTransfer = xml.getBoolean("showTransfer", showTransfer, element);
		setInterval(xml.getLong("interval", getInterval(), element));
		setStartHour(xml.getInt("startHour", getStartHour(), element));
		// Modes are stored by constant name, so a missing or unrecognised value loads as Off. An
		// interval not found in the list is logged and leaves the previous choice in place.
		setPutMode(AutoSyncMode.fromString(xml.get("putMode", element)));
		setGetMode(AutoSyncMode.fromString(xml.get("getMode", element)));
		
		// The kind is stored as its enum ordinal, so reordering the SourceKind constants would
		// change what saved settings load as.
		int kind = xml.getInt("remoteLibraryKind", remoteLibraryKind.ordinal(), element);
		remoteLibraryKind = SourceKind.fromIndex(kind);
		remoteLibraryInfo = xml.get("remoteLibraryInfo", element);
		for (RescanOptions.OPT c : RescanOptions.OPT.values())
			rescanOptions.set(c, xml.getBoolean(c.name(), rescanOptions.get(c), element));
	}

	void save(xml xml) {
		Element element = xml.newElement("automate");
		xml.saveBoolean("autoRescan", autoRescan, element);
		xml.saveBoolean("showTransfer", showTransfer, element);
		xml.saveBoolean("autoSync", autoSync, element);
		xml.saveLong("interval", getInterval(), element);
		xml.saveInt("startHour", getStartHour(), element);
		// name() is written here because fromString parses with valueOf, so the mode round-trips
		// exactly.
		xml.save("putMode", putMode.name(), element);
		xml.save("getMode", getMode.name(), element);
		xml.save("remoteLibraryInfo", remoteLibraryInfo, element);
		xml.saveInt("remoteLibraryKind", remoteLibraryKind.ordinal(), element);
		for (RescanOptions.OPT c : RescanOptions.OPT.values())
			xml.saveBoolean(c.name(), rescanOptions.get(c), element);
	}

	public AutoSyncMode getGetMode() {
		return getMode;
	}

	public void setGetMode(AutoSyncMode getMode) {
		// When kAllowAutoSync is set, changing the get mode also forces the put mode to Off.
		this.getMode = getMode;
		if (SuperSyncConstants.kAllowAutoSync)
			putMode = AutoSyncMode.Off;
		modes[0] = this.putMode;
		modes[1] = this.getMode;
	}

	public AutoSyncMode getPutMode() {
		return putMode;
	}

	public void setPutMode(AutoSyncMode putMode) {
		this.putMode = putMode;
		// When kAllowAutoSync is set, the requested put mode is discarded and Off is kept.
		if (SuperSyncConstants.kAllowAutoSync)
			this.putMode = AutoSyncMode.Off;
		modes[0] = this.putMode;
		modes[1] = this.getMode;
	}

	public UploadFilter getGetFilters() {
		return getFilters;
	}

	public void setGetFilters(UploadFilter getFilters) {
		this.getFilters = getFilters;
	}

	public UploadFilter getPutFilters() {
		return putFilters;
	}

	public void setPutFilters(UploadFilter putFilters) {
		this.putFilters = putFilters;
	}

	public boolean isShowTransfer() {
		return showTransfer;
	}

	public void setShowTransfer(boolean showTransfer) {
		this.showTransfer = showTransfer;
	}

	public String getRemoteLibraryInfo() {
		return remoteLibraryInfo;
	}

	public void setRemoteLibraryInfo(String remoteLibraryInfo) {
		this.remoteLibraryInfo = remoteLibraryInfo;
	}
	


	//------------------------------------------
	public void setDefaultInterval() {
		setAutoRescanEnabled(true);
		rescanOptions.enable(RescanOptions.OPT.ADD); // as the admin page's Rescan Now
		rescanOptions.enable(RescanOptions.OPT.DEL);
		setStartHour(3); // 3am
		// 1000*60*60*24 is 86,400,000 ms, which equals the "Every Day" entry, so setInterval finds
		// it and enables the schedule.
		setInterval(1000 * 60 * 60 * 24); // every 1 day
	}

	public String getNextTimeString() {
		long t = getNextTime();
		// Zero from getNextTime means the schedule is off, and that is shown as an empty string.
		if (t != 0)
			return (NuUtils.shortDateTime(new Date(t)));
		return "";
	}

	public String getLastStatusString() {
		// lastTime is stamped when a run starts, so this reports the most recent start, not its
		// completion.
		if (lastTime != 0) {
			return (NuUtils.shortDateTime(new Date(lastTime)));
		}

		return "";
	}

	// remote library
	// ------------------------------------------

	public static String libraryInfo(Source s)
	{
		return s != null? s.getShortDesc() : "";
	}
	
	public boolean remoteAlreadyOpen()
	{
		Source.getRemote();
		return false;
	}
	
	public void setRemoteLibrary(Source r)
	{
		// A null source clears the identity to an empty description and unknown kind, which
		// openRemote treats as no remote library defined.
		remoteLibraryInfo = libraryInfo(r);
		if (r != null) {
			remoteLibraryKind = r. getKind();
			assert(remoteLibraryInfo.length() > 0);
			assert(remoteLibraryKind != SourceKind.kKindUnknown);
		}
		else {
			remoteLibraryKind = SourceKind.kKindUnknown;
		}
	}
	
	public boolean isRemote(Source r)
	{
		// Both the short description and the kind must match what setRemoteLibrary stored. A null
		// source never matches.
		if (r != null) {
			if ( libraryInfo(r).equals( getRemoteLibraryInfo() ) &&
				 r.getKind() == remoteLibraryKind)
				return true;
		}
		return false;
	}


}
