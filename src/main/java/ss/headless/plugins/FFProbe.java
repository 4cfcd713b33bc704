/*
 * Plugin that works like the FFMPEG one but for the probe path. shortStatus returns an empty
 * string only when the path is non-null, non-empty and exists, and detected tests for exactly
 * that.
 */
package ss.headless.plugins;

import java.io.File;

public class FFProbe extends PluginBase {
    public FFProbe() {
        super(Typs.FFprobe);
    }

    public String shortStatus(){
        String out = "";
        String path = ss.transcoder.FFProbe.FFProbePath;
        if (path == null)
            return "ffprobe not found";
        if (path.length() == 0)
            return "ffprobe not defined";
        File f = new File(path);
        if (!f.exists())
            return path+" not found";
        return out;
    }

    public boolean detected() {
        return shortStatus().equals("");
    }

    public boolean isSupportedNAS(){
        return false;
    }

}
