/*
 * Declares lookups of device hardware and identity values, plus a sync call for writing them back.
 */
package org.priverel.ipod;

import java.io.IOException;

public interface ISysInfoFile {
    
    public String getBoardHardwareName();

    public int getGeneration();

    public String getBuildID();

    public String getRegionCode();

    public String getSerialNumber();

    public void sync() throws IOException;
}
