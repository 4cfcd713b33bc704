package ss.headless.plugins;

/**
 * Support for a NAS or a tool the headless server finds on its machine.
 */
public interface Plugin {
    /** true when this plugin's NAS or tool is on this machine */
    boolean detected();

    /** true for a NAS kind the server names its library after */
    boolean isSupportedNAS();

    boolean ok();

    String shortStatus();

    String name();

    Typs kind();

    String inspect();

    void install();

    void idle();

    void load();

    void save();

    boolean canRescan();

    /** tells the NAS's own media index that the library changed */
    void rescan();
}
