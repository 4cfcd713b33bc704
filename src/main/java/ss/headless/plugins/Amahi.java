/*
 * Plugin that counts as detected when /etc/amahi-cloud.identity exists, and reports itself as a
 * supported NAS under a fixed name.
 */
package ss.headless.plugins;

import java.io.File;

public class Amahi extends PluginBase {
    protected Amahi() {
        super(Typs.Amahi);
    }

    public boolean detected() {
        return new File("/etc/amahi-cloud.identity").exists();
    }

    public String name() {
        return "Amahi";
    }

    @Override
    public boolean isSupportedNAS() {
        return true;
    }

}
