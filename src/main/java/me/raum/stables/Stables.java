package me.raum.stables;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class that plugin.yml names: the server creates it and enables it.
 */
public class Stables extends JavaPlugin {
    public static Stables plugin;
    // Set by the first OpenDatabase, so later reopens skip the schema work.
    public static boolean setup = false;
    // The same setting as MySQL.prefix, which DB reads under both names.
    public static String dbprefix;

    @Override
    public void onEnable(){
        // Also makes the data folder that the SQLite file needs.
        saveDefaultConfig();
        plugin = this;
        dbprefix = getConfig().getString("MySQL.prefix");
        DB.OpenDatabase();
    }

    @Override
    public void onDisable(){
        DB.CloseDatabase();
    }
}
