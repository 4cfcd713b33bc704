/*
 * Plugin detected when /etc/vortexbox exists and /etc/s1digital does not, so it never activates
 * alongside S1Digital. Like that plugin, it reports a fixed playlist path and calls setVortex on
 * install.
 */
package ss.headless.plugins;

import java.io.File;

import ss.playlists.M3UManager;

public class VortexBox extends PluginBase {
    public VortexBox() {
        super(Typs.VortexBox);
    }

    public boolean detected() {
        return ((new File("/etc/vortexbox")).exists() && !(new File("/etc/s1digital")).exists());
    }

    public String name() {
        return "VortexBox";
    }

    public String getPlaylistPath() {
        return "/storage/music/playlist";
    }

    @Override
    public boolean isSupportedNAS() {
        return true;
    }
    
    public void install() {
        M3UManager.instance.setVortex();
    }

}
