/*
 * Plugin detected by /etc/s1digital, flagged as a supported NAS, with a fixed playlist path. When
 * it is created as detected, its install calls M3UManager.instance.setVortex().
 */
package ss.headless.plugins;

import java.io.File;

import ss.playlists.M3UManager;

public class S1Digital extends PluginBase {
    public S1Digital() {
        super(Typs.S1Digital);
    }

    public boolean detected() {
        return (new File("/etc/s1digital")).exists();
    }

    public String getPlaylistPath() {
        return "/storage/music/playlist";
    }

    @Override
    public boolean isSupportedNAS() {
        return true;
    }

    @Override
    public void install() {
        M3UManager.instance.setVortex();
    }

}
