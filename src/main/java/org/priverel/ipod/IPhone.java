package org.priverel.ipod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ss.platform.IProgress;
import ss.transport.CmdLineTransport;

/**
 * An iPhone/iPod touch: no file system is mounted, its files (under iTunes_Control) are fetched
 * through the mobile device transport. The database is copied to the temp files
 * getLastiTunesCDB()/getLastiTunesDB() and read from there.
 */
public class IPhone extends IPod {

    private CmdLineTransport transport = null;

    private boolean fetched = false;

    public IPhone() {
        controlDir = "iTunes_Control";
    }

    /** the device path of a file below the control directory */
    private String devicePath(String name) {
        return "/" + controlDir + "/iTunes/" + name;
    }

    /** connects to the device through the transport */
    public void connect(IProgress task) throws Exception {
        transport = CmdLineTransport.getInstance();
        if (!transport.isConnected()) {
            if (task != null)
                task.setTaskAsync(null, "Looking for iPhone...");
            transport.startFind();
            transport.connect();
        }
        fetched = false;
    }

    /** fetches the database from the device (once per connection) */
    public void init(IProgress task) throws Exception {
        if (transport == null)
            throw new IOException("Not connected to iPhone.");
        if (fetched)
            return;
        if (task != null)
            task.setTaskAsync(null, "Reading iPhone database...");
        itunescdbFile = getLastiTunesCDB();
        itunesdbFile = getLastiTunesDB();
        itunescdbFile.delete();
        itunesdbFile.delete();
        try {
            transport.getFile(devicePath("iTunesCDB"), itunescdbFile);
        } catch (IOException e) {
            // older devices keep an uncompressed iTunesDB
            itunescdbFile.delete();
            transport.getFile(devicePath("iTunesDB"), itunesdbFile);
        }
        database = null;
        fetched = true;
    }

    /** copies the file at the device path to f */
    public void getFile(String path, File f) throws IOException {
        if (transport == null)
            throw new IOException("Not connected to iPhone.");
        transport.getFile(path, f);
    }

    /** the file at the device path, read from a temporary copy that is deleted on close */
    public InputStream getTrackInputStream(String path) throws IOException {
        final File tmp = File.createTempFile("iphone", ".tmp");
        try {
            getFile(path, tmp);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        return new FileInputStream(tmp) {
            public void close() throws IOException {
                super.close();
                tmp.delete();
            }
        };
    }

    public boolean isAvailable() {
        return transport != null && transport.isConnected();
    }

    /** closes the connection to the device */
    public void quit(IProgress task) {
        if (transport != null)
            transport.quit(task);
        transport = null;
        fetched = false;
    }
}
