/*
 * Singleton registry of plugins. create records every plugin in all and, when it reports detected,
 * also in plugs, the active map keyed by kind, and calls its install. idle, load, save, rescan,
 * getNASKind and rescannablePlugins iterate plugs only, while inspect lists all. reinstall
 * rebuilds plugs from all by re-running detection.
 */
package ss.headless.plugins;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import ss.util.NuUtils;
import ss.util.log.DebugLog;

public class PluginManager {
    public static PluginManager instance;

    HashMap<Typs,Plugin> plugs = new HashMap<Typs,Plugin>();
    HashMap<Typs,Plugin> all = new HashMap<Typs, Plugin>();

    int rescans = 0;
    long lastRescan = 0;

    public PluginManager() {
        // Publishes itself as the static instance that plugins read. A second construction fails
        // this assert only when assertions are enabled, and otherwise replaces the instance.
        assert(instance==null);
        instance = this;
    }

    public void idle() {
        for (Plugin p:plugs.values())
            p.idle();
    }

    public void rescan(){
        rescans ++;
        DebugLog.println("plugin-rescan "+rescans+" started");
        for (Plugin p:plugs.values())
            p.rescan();
    }
    
    
    
    public void load(){
        for (Plugin p:plugs.values())
            p.load();
    }
    public void save(){
        for (Plugin p:plugs.values())
            p.save();        
    }

    public boolean has(Typs k){
        return plugs.containsKey(k);
    }

    public void reinstall(){
        // Clearing first drops plugins that are no longer detected. install is not called again
        // for newly detected ones.
        plugs.clear();
        for (Plugin p:all.values())
            if (p.detected())
                plugs.put(p.kind(), p);
    }

    /**
     * A live view of the map, so later create or reinstall calls show through.
     */
    public Collection<Plugin> activePlugins(){
        return plugs.values();
    }
    
    public void create(Plugin p){
        if (p.detected()){
            plugs.put(p.kind(), p);
            p.install();
        }
        all.put(p.kind(), p);
    }

    /**
     * GenericNAS reads genericNAS when it is created here, so setNASKind must run before this for
     * it to become active at once.
     */
    public void initOnce() {
        create(new Amahi());
        create(new S1Digital());
        create(new SqueezeBox());
        create(new VortexBox());
        create(new FFMPEG());
        create(new FFProbe());
        create(new ReadyNAS());
        create(new Synology());
        create(new GenericNAS());
        create(new QNAP());
    }

    /**
     * HashMap iteration order is unspecified, so with several detected NAS plugins the one
     * returned is arbitrary.
     */
    public Plugin getNASKind(){
        for (Plugin p:activePlugins())
            if (p.isSupportedNAS())
                return p;
        return null;
    }

    public String name(Typs k){
        return k.name();
    }

    public Collection<Plugin> allPlugins() {
        return all.values();
    }

    public String inspect(String nl) {
        String out = "";
        out += "Plugin Manager: rescans:"+rescans+nl;
        if (lastRescan != 0){
            out += "lastRescan:"+NuUtils.time(new Date(lastRescan));
        }
        for (Plugin p:allPlugins()){
            out += p.inspect();
            out += " detected:"+p.detected();
            out += " status: "+p.shortStatus();
            out += " active:"+active(p);
            out += nl;
        }
        return out;
    }

    public boolean active(Plugin p) {
        return plugs.containsKey(p.kind());
    }

    public boolean showInGUI(Plugin p) {
        if (active(p))
            return true;
        if (p instanceof FFMPEG)
            return true;
        return false;
    }

    public boolean isVortexBox() {
        if (has(Typs.VortexBox)) return true;
        if (has(Typs.S1Digital)) return true;
        return false;
    }


    public int rescannablePlugins(){
        int yay = 0;
        for (Plugin p:activePlugins())
            if (p.canRescan())
                yay ++;
        return yay;
    }

    protected String genericNAS = null;        
    public String[] rescanScript = null;
    
    /**
     * Applies only while no active NAS plugin exists, so a detected platform plugin wins over the
     * configured name.
     */
    public void setNASKind(String naskind) {
        if (getNASKind() == null)
            genericNAS = naskind;
    }
    
    public void setRescanScript(String rs){
        if (rs != null && rs.length() > 0){
            // Splits on single spaces, so "a b c" becomes three arguments. Null or empty input
            // clears the script, which also makes base canRescan false.
            rescanScript = rs.split(" ");
        } else {
            rescanScript = null;
        }
    }
}
