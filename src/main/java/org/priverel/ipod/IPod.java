package org.priverel.ipod;

import com.jcraft.jzlib.ZInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.priverel.elems.AlbumItem;
import org.priverel.elems.Database;
import org.priverel.elems.PlaylistHeader;
import org.priverel.elems.TrackItem;

import ss.platform.IProgress;
import ss.supersync.Globals;
import ss.util.shop.FileShop;

/**
 * org.priverel.ipod.IPod - reads and writes the iPod's iTunesDB and device files.
 * 
 */
public class IPod implements IIPod {


    /**
     * Uses the package name as the logger name, so all classes in this package share one logger.
     */
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    
    /**
     * Every path built below joins its parts with the platform separator.
     */
    private static final String FS = System.getProperty("file.separator");

    String controlDir = "iPod_Control";   // TODO hide me
    
    private static final int TRACKDIR_COUNT = 50;
    
    /**
     * Size of the output buffer used when writing the database.
     */
    private static final int BUFFER_SIZE = 65535;

    /** The JPot representation of the iTunesDB */
    protected Database database;
    
    /** the path to the root of the iPod FileSystem */
    protected String iPodPath;
    
    /** the absolute path to the iTunes Control Directory */
    protected File controlDirectory;
    
    /** the absolute path to the iTunesDB file */
    protected File itunesdbFile;
    
    /** the absolute path to the iTunesCDB file */
    protected File itunescdbFile;
    
    protected IDeviceInfoFile deviceInfoFile;
    
    protected ISysInfoFile sysInfoFile;
    
    /** returns the bit after the Control Dir path. */
    public String getDeviceDirectory() {
        return controlDir + FS + "Device";
    }

    /** returns the bit after the iPodRoot Dir. eg: iPod_Control */
    public String getControlDirectory() {
        return controlDir;
    }
    
    /** returns the bit after the iPodRoot Dir. eg: iPod_Control/iTunes */
    public String getITunesDirectory() {
        return controlDir + FS + "iTunes";
    }
    
    public String getDATABASE_PATH() {
        return getITunesDirectory() + FS + "iTunesDB";
    }
    
    public String getCOMPRESSEDDATABASE_PATH() {
        return getITunesDirectory() + FS + "iTunesCDB";
    }

    public String getSYSINFO_PATH() {
        return getDeviceDirectory() + FS + "SysInfo";
    }
    
    /**
     * DeviceInfo lives in the iTunes directory, not in the Device directory beside SysInfo.
     */
    public String getDEVICEINFO_PATH() {
        return getITunesDirectory() + FS + "DeviceInfo";
    }
    
    /** converts the supplied path to a file */
    public File toURL(String u) {
        return new File(u);
    }
    
    /**
     * Given a TrackItem - this method tries to find the underlying mp3 on the iPod filesystem 
     * using the tracks location attribute. <br><br>
     * If the attribute does not exist - a null will be returned.
     */
    public File getTrackFile(TrackItem item) throws IOException {
        // Type 2 holds the track location, stored with ':' as the separator, e.g.
        // ":iPod_Control:Music:F00:x.mp3".
        String path = item.getDataByType(2);
        if (path == null)
            return null;
        
        path = path.replace(':', '/');
        // With no root path, the result is relative to the working directory.
        if (iPodPath == null)
            return toURL(path); // Relative path
        else
            return toURL(iPodPath + FS + path);
    }

    /**
     * Given a TrackItem - this method returns the path of the underlying mp3 on the iPod filesystem 
     * using the tracks location attribute. <br><br>
     * If the attribute does not exist - a null will be returned.
     */
    public String getTrackPath(TrackItem item) throws IOException {
        String path = item.getDataByType(2);
        if (path == null)
            return null;
        
        path = path.replace(':', '/');
        return path; // Relative path
    }
    
    /** this constructor does nothing - you must call init() to instantiate this object */
    public IPod() {
    }

    /**
     * Ipod's constructor using the absolute path to the iPodPath <br>
     * eg: c:\Program Files\My MP3 Player <br><br>
     * 
     * @param iPodPath full path to the root of the iPod filesystem.
     */
    public IPod(String iPodPath) throws Exception {
        this.iPodPath = iPodPath;
        init(null);
    }

    /** 
     * Initializes the files of the iPod's filesystem. 
     */
    public void init(IProgress task) throws Exception {
        // Must run before isAvailable, loadDatabase() or sync, since they use the fields set here.
        controlDirectory = new File(iPodPath,getControlDirectory()); 
        itunesdbFile = new File(iPodPath, getDATABASE_PATH());
        itunescdbFile = new File(iPodPath, getCOMPRESSEDDATABASE_PATH());
        deviceInfoFile = new DeviceInfoFile(iPodPath + FS + getDEVICEINFO_PATH());
        
        String sysInfoFilename = iPodPath + FS + getSYSINFO_PATH();
        File test = new File(sysInfoFilename);

        // Not all iPods have a SysInfo File
        if (test.exists())
            sysInfoFile = new SysInfoFile(sysInfoFilename);
        else
            sysInfoFile = new SysInfoFile();
    }

    
    /** 
     * returns the absolute path to the iTunesDB file 
     */
    public final File getITunesDBFile() {
        return itunesdbFile;
    }
    
    
    /**
     * convenience method - returns either the decompressed iTunesCDB file, or the regular iTunesDB.
     */
    private final Database loadDatabase() throws IOException {
        
        // A compressed database wins only if it exists and is non-empty; an empty iTunesCDB falls
        // back to iTunesDB.
        if        (itunescdbFile != null && itunescdbFile.exists() && itunescdbFile.length() > 0) {
            return loadDatabase(itunescdbFile, true);
            
        } else {
            return loadDatabase(getITunesDBFile(), false);
        }
    }

    
    /**
     * Reads the database file into memory, inflating the body of a compressed file
     * while keeping its header as is.
     */
    public final BAS dbToBAS(File f, boolean compressed) throws IOException {

        FileInputStream fis = null;
        ByteArrayOutputStream os = null;
        
        try {
            fis = new FileInputStream(f);
            os = new ByteArrayOutputStream();

            // A compressed file keeps a plain header followed by a zlib body. The header is copied
            // unchanged, so the result decodes like an uncompressed database.
            if (compressed) {
                byte[] bytes = new byte[4];
                fis.read(bytes);
                os.write(bytes);
                String cifdStr = new String(bytes);
                
                // Fields are little-endian 32-bit values.
                fis.read(bytes);            // HeaderSize
                os.write(bytes);
                int headerSize = toIntLE(bytes);

                fis.read(bytes);
                os.write(bytes);
                int cidfSize = toIntLE(bytes);

                // headerSize counts the three 4-byte fields already read, e.g. a 244-byte header
                // leaves 232 more bytes to copy.
                int adjustSize = headerSize - 12;   
                byte[] header = new byte[adjustSize];
                int r = fis.read(header);
                // A short read means the header is truncated, and inflating would start at the
                // wrong offset.
                if (r != adjustSize)
                    throw new IOException("Unable to cdb read header [" + r + " bytes read]");
                os.write(header);

                // Everything after the header is inflated into the same buffer, directly after the
                // copied header.
                FileShop.copy(new ZInputStream(fis), os);
                fis = null;
                
            } else {
                FileShop.copy(fis, os);
                fis = null;
            }
            
            return new BAS(os.toByteArray());
            
        } finally {
            if (fis != null)
                fis.close();
            if (os != null)
                os.close();
        }
    }
    
    
    /** 
     * reads a Database Element from disk (as with most ipod db files, this is in /iPod_Control/iTunes/iTunesDB)
     * 
     * @param f is the binary iTunesDB file
     * @param compressed iTunesCDB if it is flagged compressed.
     */
    public final Database loadDatabase(File f, boolean compressed) 
                        throws IOException {
        // Works without init(), so a bare IPod can read any database file.
        if (!f.exists())
            throw new IOException("iPod Database file not found: " + f.getAbsolutePath());

        Database result = new Database();
        BAS bas = dbToBAS(f, compressed);
        result.decodeRecursively(bas);

        int available = bas.available();
        if (available != 0) {
            if (available > 256)
                available = 256;
            byte[] unread = new byte[available];
            bas.read(unread);
        }
        // The loaded database becomes the one later saved by saveDatabase.
        database = result;
        bas.close();
        return result;
    }

    /**
     * Reads the first 4 bytes as a little-endian int, e.g. {0x0C,0,0,0} gives 12. Fewer than 4
     * bytes throws BufferUnderflowException.
     */
    public static final int toIntLE(byte[] value) {
        ByteBuffer result = ByteBuffer.wrap(value);
        result = result.order(ByteOrder.LITTLE_ENDIAN);
        return result.getInt();
    }  
    
    // TODO remove me
    private void debug(BAS stream) {
        byte[] scratch = new byte[512];

        byte[] bytes = new byte[4];
        int x = 0;
        while(true) {
            stream.read(bytes);
            String token = new String(bytes);
            stream.read(bytes);
            int len = toIntLE(bytes);
            len = len - 8;
            
            System.err.println(token + " len=" + len + " pos=" + stream.pos);
            
            if (len < 0) {
                return;
            }
            
            if ("mhod".equals(token)) {
                stream.mark(0);
                stream.read(scratch);
                stream.reset();
            }
            
            stream.skip(len);
            if (stream.available() <= 0)
                break;
            
            x++;
        }
    }
   
    
    /** this method will write the database  */
    private final void saveDatabase(FileOutputStream stream) throws IOException {
        // Does nothing when no database is loaded or set.
        if (database != null) {
            BufferedOutputStream buffered = new BufferedOutputStream(stream, BUFFER_SIZE);
            database.encodeRecursively(buffered);
            // Closing the buffer flushes it and also closes the underlying file stream.
            buffered.close();
        }
    }
    
    public final void saveDatabase(String filename) throws IOException {
        saveDatabase(new FileOutputStream(filename));
    }
    
    public final void saveDatabase(File file) throws IOException {
        saveDatabase(new FileOutputStream(file));
    }
    
    /**
     * Saves various files to the ipod
     */
    public final void sync() throws IOException {
        deviceInfoFile.sync();
        sysInfoFile.sync();
    }
    
    
    // ------------------------------------------------------------------------------------------
    //     All the following methods are from IIPod Interface
    // ------------------------------------------------------------------------------------------

    
    /**
     * returns true if the ipod is connected or if the specified ipod home directory is available.
     */
    public boolean isAvailable() {
        // The null check comes first, because controlDirectory is only set by init().
        if (iPodPath == null || !controlDirectory.canRead()) {
            return false;
        }
        return true;
    }
    
    /**
     * returns the iPod's name
     */
    public String getName() throws IOException {
        if (deviceInfoFile != null)
            return deviceInfoFile.getName();
        else
            return "";
    }
    
    public void setName(String name) {
        if (deviceInfoFile != null)
            deviceInfoFile.setName(name);
    }
    
    /**
     * returns a database Item
     */
    public Database getDatabase() throws IOException {
        // Loads once and caches the result. Later calls return the same object until setDatabase
        // replaces it.
        if (database == null) {
            database = loadDatabase();
        }
        return database;
    }
    
    public void setDatabase(Database iTunesDB) {
        database = iTunesDB;
    }
    
    /**
     * From SysInfo File
     */
    public String getBoardHardwareName() {
        if (sysInfoFile != null)
            return sysInfoFile.getBoardHardwareName();
        else
            return "";
    }
    
    /**
     * From SysInfo File
     */
    public int getGeneration() {
        if (sysInfoFile != null)
            return sysInfoFile.getGeneration();
        else
            return 0;
    }
    
    /**
     * From SysInfo File
     */
    public String getBuildID() {
        if (sysInfoFile != null)
            return sysInfoFile.getBuildID();
        else
            return "";
    }
    
    /**
     * From SysInfo File
     */
    public String getRegionCode() {
        if (sysInfoFile != null)
            return sysInfoFile.getRegionCode();
        else
            return "";
    }
    
    /**
     * From SysInfo File
     */
    public String getSerialNumber() {
        if (sysInfoFile != null)
            return sysInfoFile.getSerialNumber();
        else
            return "";
    }
    
    
    /**
     * A useful method that dumps the database contents in a format thats easy to read on the console.
     */
    public void printDatabase(PrintStream out) throws IOException {
        
        // Reads the cached field directly, so getDatabase or loadDatabase must have run first.
        List songs = database.findElementsByClass(TrackItem.class);
        Iterator it = songs.iterator();
        while(it.hasNext()) {
            TrackItem item = (TrackItem)it.next();
            String path = item.getDataByType(2);
            path = path.replace(':', '/');
            File src = new File(iPodPath + FS + path).getCanonicalFile();
            out.println(item.toString());
            out.println(src.getAbsolutePath() + " " + src.exists());
        }
    }


    /**
     *  returns the file representing the database
     */
    public File getDatabaseFile() {
        return itunesdbFile;
    }
    
       
    /**
     * Pending changes are lost unless sync and saveDatabase are called before this.
     */
    public void quit() {
        // does not sync()
    }
    
    /**
     * this method exists as a testing post-mortum of a saved iTunesDB.
     * it prints the database contents to the console.
     */
    public static void readLastDB(String file, boolean compressed) {
        
        try {
            File f = new File(file);

            if (!f.exists()) 
                throw new Exception("file not found: " + f);
            
            IPod ipd = new IPod();
            Database db = ipd.loadDatabase(f, compressed);
            
            List albums = db.findElementsByClass(AlbumItem.class);
            List elem;
            
            for(int x=0; x < albums.size(); x++) {
                Object t = albums.get(x);
                System.out.println(t);
            }
            
            PlaylistHeader plh = db.getPlaylistHeader();
            if (plh != null)
                System.out.println(plh);
            
            System.out.println(db);
            
            ArrayList classList = new ArrayList();
            elem = db.findAllElements();
            for(int x=0; x < elem.size(); x++) {
                Object t = elem.get(x);

                if (!classList.contains(t.getClass()))
                    classList.add(t.getClass());
            }
            
            for(int x=0; x < classList.size(); x++) {
                Class c = (Class)classList.get(x);
                List l = db.findElementsByClass(c);
                System.err.println (c + " count=" + l.size());
            }
            
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * tempfile: iTunesDB.tmp
     */
    public static File getLastiTunesDB() {
        return new File(Globals.getTempDir(), "iTunesDB.tmp");
    }
    
    /**
     * tempfile: iTunesCDB.tmp
     */
    public static File getLastiTunesCDB() {
        return new File(Globals.getTempDir(), "iTunesCDB.tmp");
    }
    
    public static void main(String args[]) {
        readLastDB("E:\\last_ipod_db.dat", false);
    }
}
