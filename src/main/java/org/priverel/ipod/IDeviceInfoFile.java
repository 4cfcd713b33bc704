package org.priverel.ipod;

import java.io.IOException;

public interface IDeviceInfoFile {

    public String getName();

    public void setName(String name);

    public void sync() throws IOException;
}
