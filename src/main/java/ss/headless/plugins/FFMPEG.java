/*
 * Plugin whose detection depends on the transcoder's configured executable path. shortStatus turns
 * a null, empty or missing path into a message, and detected is true only when that message is
 * empty.
 */
package ss.headless.plugins;

import java.io.File;

import ss.util.log.DebugLog;

public class FFMPEG extends PluginBase {
    public FFMPEG() {
        super(Typs.FFmpeg);
    }

    public String shortStatus(){
        String out = "";
        String path = ss.transcoder.FFMPEG.FFMPEGPath;
        if (path == null)
            return "ffmpeg not found";
        if (path.length() == 0)
            return "ffmpeg not defined";
        File f = new File(path);
        if (!f.exists())
            return path+" not found";
        return out;
    }

    @Override
    public boolean detected() {
        return shortStatus().equals("");
    }

    public boolean isSupportedNAS(){
        return false;
    }

    public boolean canRescan(){
        return true;
    }

    /**
     * Only logs a line here, unlike the base rescan, which runs the manager's script.
     */
    public void rescan() {
        DebugLog.println("plugin-rescan");
    }

}
