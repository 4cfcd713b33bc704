/*
 * Describes a server's capabilities for a connecting client. On the sending side init fills the
 * map from global settings, platform checks and the local source. On the receiving side the
 * accessors read the same keys, giving false, 0 or "" when a key is absent. Because MapStruct
 * stores booleans and ints as text, these values survive the stream round trip.
 */
package ss.server.struct;

import java.io.File;

import ss.gui.SuperSyncApp;
import ss.platform.Platform;
import ss.server.credentials.AccessKind;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.Version;
import ss.util.NuUtils;

public class ServerInfo extends MapStruct implements Version {
    
    public ServerInfo()
    {
        
    }
    
    public ServerInfo(MapStruct m)
    {
        // Shares m's map, so a MapStruct read from a stream can be queried through the accessors
        // here.
        super(m);
    }
    
    /**
     * Adds to any keys already present and overwrites those with the same names.
     */
    public void init(AccessKind accessKind)
    {
        Globals g = Globals.getInstance();
        // err stays 0 on every path, so offline or missing-source states reach the client only as
        // text in "why" and throwWhy raises nothing.
        int err = 0;
        
        String why = "";
        set("version", INT_VERSION);
        set("build",  MAJOR_VERSION);
        set("cgi", 9);
        set("libraryName", g.libraryName);
        set("requirePassword", true);
       
        set("uploadTracks", g.getUploadTracks());
        set("modifyTracks", g.getModifyTracks());
        set("uploadPlaylists", g.getUploadPlaylists());
        set("uploadPlaycounts", g.getUploadPlaycount());
        set("uploadRatings", g.getUploadRatings());
        set("modifyPlaylists", g.isUploadModifyPlaylists());
        set("uploadArt", g.uploadArt);
        set("modifyArt", g.modifyArt);
        set("fileMode", g.fileMode);
        set("isMac", Platform.isMac());
        set("isWin", Platform.isWindows());
        set("serial", SuperSync.getPublicKey());
        set("demo", SuperSync.instance.isDemo());
        set("avoidDuplicates" , g.avoidDuplicates);
        set("uploadTrash", g.uploadTrash);
        set("remoteEmptyTrash", g.remoteEmptyTrash);
        set("remoteRescan", g.remoteRescan);
        set("remoteAdmin", g.remoteAdmin);
        set("headless", Platform.isHeadless());
        set("deletePlaylists", g.deletePlaylists);
        set("uploadReplaceMetaData", g.uploadReplaceMetaData);
        set("separator", File.separator);
        set("supportsLocks", true);


        // The shutdown message can still be replaced below when no local source is open.
        if (SuperSyncApp.isClosing || Globals.quitting)
        {
            why = "Going Offline...";
        }

        // Set the Access Kind for this connection
        //
        Source src = Source.getLocal();
        
        if (accessKind != null)
        {
            set("accessKind", accessKind);
        }
        else
        {
        	set("accessKind", "");
        }
        
        // Without a local source, readOnly, libraryID and the update flags stay unset, so
        // readOnly() and getServerID() read false and "".
        if (src == null)
        {
            why = "No Local Source open on remote";
        } else
        {
            // only the local source is reported
            {
                set("readOnly", src.isReadOnly());
                set("libraryID", Source.getLocal().getUID());
                set("canUpdateMetaData", src.canUpdateMetaData());
                set("canReplaceFile", src.canReplaceFile());
            }
            
        }
        set("err", err);
        set("why", why);
    }

	/**
	 * init sets neither "crcVersion" nor "SyncVersion", so these read as 0 and "" unless they were
	 * put separately.
	 */
	public int getCRCVersion() { return getInt("crcVersion", 0); }
    
    public String getServerName()
    {
        return getString("libraryName");
    }
    
    public String getSerial()
    {
        return getString("serial");
    }
    
    public boolean supportsUpload()
    {
        return this.getBool("uploadTracks", false);
    }
    
    public String getSyncVersion() 
    { 	
    	return getString("SyncVersion"); 
    }
    
    public boolean supportsDeletePlaylist()
    {
        return getBool("deletePlaylists", false);
    }
    
    
    public boolean supportsRemoteTrash()
    {
        return getBool("uploadTrash", false);
    }
    
    public boolean supportsRemoteEmptyTrash()
    {
        return getBool("remoteEmptyTrash", false);
    }
    
    public boolean supportsRemoteRescan()
    {
        return getBool("remoteRescan", false);
    }

    public boolean supportsUploadPlaylists()
    {
        return getBool("uploadPlaylists", false);
    }
    
    public boolean supportsMetaUpdates()
    {
        return getBool("uploadReplaceMetaData", false);
    }

    public boolean readOnly() 
    { 
        return getBool("readOnly", false); 
    }

    @Override
    public String inspect(String sep)
    {
        // Gives the same output as MapStruct.inspect.
        return NuUtils.mapToString(map, sep);
    } 
    
    public int getIntVersion()
    {
        return getInt("version",0);
    }
    
    public boolean okToConnect()
    {
        // A missing "cgi" defaults to 0 and is refused; only exactly 9 passes.
        if (getInt("cgi", 0) == 9)
            return true;
        return false;
        
        
    }
    
    public boolean supportsRemoteAdmin()
    {
        return getBool("remoteAdmin",false);
    }
    
    public boolean isHeadless()
    {
        return getBool("headless", false);
    }

    public String getServerID()
    {
        return getString("libraryID");
    }
    
    public boolean supportsLocks()
    {
        return getBool("supportsLocks",false);
    }

}
