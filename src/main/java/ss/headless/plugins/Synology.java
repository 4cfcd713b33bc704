/*
 * Plugin detected by /etc/synoinfo.conf. Its rescan runs synoindex -R on music and then on video,
 * counting each attempt and keeping progress dots or the last error in debug, which inspect
 * appends to the base report.
 */
package ss.headless.plugins;

import java.io.File;

import ss.util.shop.ProcessShop;

public class Synology extends PluginBase {
    String debug = "";
    int syncRescanCount = 0;

    public Synology() {
        super(Typs.Synology);
    }

    @Override
    public boolean detected() {
        return isSynologyBox();
    }

    public static boolean isSynologyBox(){
        return (new File("/etc/synoinfo.conf")).exists();
    }

    @Override
    public boolean isSupportedNAS() {
        return true;
    }

    @Override
    public void install() {
    }



    @Override
    public String inspect() {
        String s = super.inspect();
        s += "syncRescanCount="+syncRescanCount+" "+debug;
        return s;
    }

    public void rescan(){
        // asks the Synology indexer to rescan the music and video shares
        try {
            String[] music = {"synoindex","-R","music"};
            String[] video = {"synoindex","-R","video"};
            // Incremented before the commands run, so failed attempts are counted too.
            syncRescanCount ++;
            ProcessShop.exec(music);
            ProcessShop.exec(video);

            // progress dots for the status display
            if (debug.length() < 50)
                debug += ".";

        } catch (Throwable t) {
            t.printStackTrace();
            // Replaces the dots, so later successful rescans append dots after this message.
            debug = "err with rescan:"+t;
        }
    }

    /**
     * True even with no rescanScript set, unlike the base.
     */
    @Override
    public boolean canRescan() {
        return true;
    }
    
    
    

}
