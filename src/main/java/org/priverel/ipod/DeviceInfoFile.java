package org.priverel.ipod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The iPod's DeviceInfo file (iPod_Control/iTunes/DeviceInfo): the length of the iPod's name in
 * characters (16 bit little-endian), then the name in UTF-16LE, in a file of 1536 bytes.
 */
public class DeviceInfoFile implements IDeviceInfoFile {

    private static final int FILE_LENGTH = 1536;

    private static final int MAX_NAME_CHARS = (FILE_LENGTH - 2) / 2;

    private final File file;

    private String name = "";

    private boolean isDirty = false;

    protected DeviceInfoFile(String location) throws IOException {
        file = new File(location);
        if (file.isFile()) {
            byte[] bytes = new byte[(int) Math.min(file.length(), FILE_LENGTH)];
            FileInputStream stream = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int r = stream.read(bytes, read, bytes.length - read);
                    if (r < 0)
                        break;
                    read += r;
                }
            } finally {
                stream.close();
            }
            if (bytes.length >= 2) {
                int chars = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
                int n = Math.min(chars * 2, bytes.length - 2);
                name = new String(bytes, 2, n, StandardCharsets.UTF_16LE);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null)
            name = "";
        if (name.length() > MAX_NAME_CHARS)
            name = name.substring(0, MAX_NAME_CHARS);
        this.name = name;
        isDirty = true;
    }

    public void sync() throws IOException {
        if (isDirty) {
            byte[] bytes = new byte[FILE_LENGTH];
            byte[] chars = name.getBytes(StandardCharsets.UTF_16LE);
            bytes[0] = (byte) name.length();
            bytes[1] = (byte) (name.length() >> 8);
            System.arraycopy(chars, 0, bytes, 2, chars.length);
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
            } finally {
                stream.close();
            }
            isDirty = false;
        }
    }
}
