/*
 * Holds device settings read as Java properties from a key/value file, and answers each getter by
 * looking up one fixed key. The constructor without a file leaves the set empty, so the string
 * getters return null and getGeneration returns -1. sync rewrites the file with store only while
 * the dirty flag is set, then clears the flag.
 */
package org.priverel.ipod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SysInfoFile extends Properties implements ISysInfoFile {

    private final File file;
    private boolean isDirty = false;
    
    protected SysInfoFile(String location) throws IOException {
        super();
        file = new File(location);
        InputStream stream = new FileInputStream(file);
        load(stream);
    }
    
    protected SysInfoFile() {
        this.file = null;
    }
    
    
    
    public String getBoardHardwareName() {
        return getProperty("BoardHwName");
    }

    /**
     * Returns -1 when the key is missing (new Integer(null) throws NumberFormatException) or when
     * its value is not a whole number, such as "abc".
     */
    public int getGeneration() {
        String value = getProperty("iPodFamily");
        Integer result = new Integer(-1);
        try {
            result = new Integer(value);
        } catch (NumberFormatException e) {
        }
        return result.intValue() ;
    }

    public String getBuildID() {
        return getProperty("buildID");
    }

    public String getRegionCode() {
        return getProperty("RegionCode");
    }

    public String getSerialNumber() {
        return getProperty("pszSerialNumber");
    }



    public void sync() throws IOException {
        if (isDirty) {
            FileOutputStream stream = new FileOutputStream(file);
            store(stream, "");
            isDirty = false;
        }
    }
}
