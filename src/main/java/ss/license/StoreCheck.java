package ss.license;

import java.io.File;
import java.util.zip.CRC32;

import ss.supersync.Directories;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.ProcessShop;

public class StoreCheck {
	public static String lastCheck = "none";
    public static long crc = 0;
    public static void checkStoreReceipt() throws Exception {
        String fn = "supersync_vsr";
        File f = new File(Directories.instance.getMacOSDir(), fn);
        DebugLog.println(f.getAbsolutePath()+" " +f.exists());
        if (f.exists()) {
            crc = checksum(f);
            DebugLog.println("Checksum: "+crc);
            PlatformUtils.chmod(f);
            String[] cmd = new String[] {f.getAbsolutePath(),"-check"};
            long s = System.currentTimeMillis();
            String result = ProcessShop.exec(cmd);
            long t = System.currentTimeMillis()-s;
            DebugLog.println(result+"\nIn "+t+" ms");
            StoreCheck.lastCheck = result;
        } else {
            lastCheck = "No file: "+f.getCanonicalPath();
        }
    }

    public static long checksum(File f) throws Exception {
        byte[] buf = FileShop.readFile(f);
        if (buf.length == 0) throw new Exception("File size 0");
        CRC32 crc32 = new CRC32();
        crc32.update(buf);
        return crc32.getValue();
    }
}
