package ss.headless.plugins;

import java.io.File;

public class QNAP extends PluginBase {
    public QNAP() {
        super(Typs.QNAP);
    }

    public boolean detected() {
        return (new File("/etc/config/uLinux.conf")).exists();
    }

    @Override
    public boolean isSupportedNAS() {
        return true;
    }

}
