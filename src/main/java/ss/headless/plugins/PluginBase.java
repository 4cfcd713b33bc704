/*
 * Default behaviour shared by the plugins. Each holds a kind fixed at construction and is ok
 * exactly when detected. It rescans by running the manager's rescanScript when one is set. The
 * idle, load, save and install hooks do nothing unless overridden.
 */
package ss.headless.plugins;

import ss.util.shop.ProcessShop;

public abstract class PluginBase implements Plugin {

    final Typs kind;

    protected PluginBase(Typs type){
        this.kind = type;
    }

    @Override
    public void idle() {}
    
    @Override
    public void load() {}

    @Override
    public void save() {}




    @Override
    public boolean ok(){
        return detected();
    }

    @Override
    public String shortStatus(){
        return "ok";
    }

    @Override
    public void rescan() {
        try {
            if (PluginManager.instance.rescanScript != null)
                ProcessShop.exec(PluginManager.instance.rescanScript);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    @Override
    public String name(){
        return kind.name();
    }


    @Override
    public String inspect() {
        String out = name();
        // The kind is added only when a subclass reports another name, e.g. GenericNAS given a NAS
        // name.
        if (!name().equals(kind().name()))
            out += " kind:"+kind();
        out += " detected:"+detected();
        out += " active: "+PluginManager.instance.active(this);
        return out;
    }

    @Override
    public Typs kind() {
        return kind;
    }

    @Override
    public boolean canRescan() {
        if (PluginManager.instance.rescanScript != null)
            return true;
        else
            return false;
    }

    @Override
    public void install() {}


}
