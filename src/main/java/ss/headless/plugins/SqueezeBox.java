/*
 * Plugin detected by /etc/squeezeboxserver that is not a NAS. Its rescan goes through SlimAPI
 * instead of the configured script, printing and swallowing a ConnectionException so the manager's
 * loop continues.
 */
package ss.headless.plugins;

import java.io.File;

import org.bff.squeezeserver.exception.ConnectionException;

import ss.headless.SlimAPI;

public class SqueezeBox extends PluginBase {
    public SqueezeBox() {
        super(Typs.Squeezebox);
    }
    

    @Override
    public void rescan() {
        try {
            SlimAPI.rescanStatic();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }

    public boolean detected() {
        return (new File("/etc/squeezeboxserver")).exists();
    }

    @Override
    public boolean isSupportedNAS() {
        return false;
    }

}
