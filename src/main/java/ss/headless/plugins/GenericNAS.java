/*
 * Fallback NAS plugin driven by a name stored on the manager. It counts as detected, and takes
 * that name, only while PluginManager.genericNAS is non-null.
 */
package ss.headless.plugins;

public class GenericNAS extends PluginBase {
    String debug = "";
    int syncRescanCount = 0;

    public GenericNAS() {
        super(Typs.Generic);
    }


    /**
     * Lets the same behaviour be registered under another kind.
     */
    public GenericNAS(Typs type){
        super(type);
    }

    @Override
    public boolean detected() {
        if (PluginManager.instance.genericNAS != null)
            return true;
        return false;
    }

    @Override
    public String name() {
        if (PluginManager.instance.genericNAS != null)
            return PluginManager.instance.genericNAS;
        // With no name set, falls back to PluginBase.name(), the kind's name.
        return super.name();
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
        return s;
    }



}
