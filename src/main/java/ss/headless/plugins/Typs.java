package ss.headless.plugins;

/**
 * The kinds of plugins.
 */
public enum Typs {
    Amahi, S1Digital, Squeezebox, VortexBox, FFmpeg, FFprobe, ReadyNAS, Synology, Generic, QNAP
}
