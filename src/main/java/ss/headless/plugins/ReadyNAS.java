/*
 * Plugin detected when /var/readynasd exists, reporting itself as a supported NAS with fixed music
 * and video directories under /data.
 */
package ss.headless.plugins;

import java.io.File;

public class ReadyNAS extends PluginBase {
    public ReadyNAS(){
        super(Typs.ReadyNAS);
    }

    public boolean detected(){
        return (new File("/var/readynasd")).exists();
    }

    public String getMusicDir(){
        return "/data/Music";
    }

    public String getVideoDir(){
          return "/data/Videos";
    }

    @Override
    public boolean isSupportedNAS() {
        return true;
    }

}
