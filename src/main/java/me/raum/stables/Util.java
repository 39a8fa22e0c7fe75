package me.raum.stables;

/**
 * Carries the plugin's messages to its log.
 */
public class Util {
    public static void info(String msg){
        Stables.plugin.getLogger().info(msg);
    }

    public static void error(String msg){
        Stables.plugin.getLogger().severe(msg);
    }

    public static void debug(String msg){
        Stables.plugin.getLogger().fine(msg);
    }
}
