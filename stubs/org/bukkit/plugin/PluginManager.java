// Stand-in for the Bukkit server API: only what this plugin calls. Not the real server.
package org.bukkit.plugin;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    // As a server does, an error while enabling is logged and the server runs on.
    public void enablePlugin(JavaPlugin plugin){
        try{
            plugin.setEnabled(true);
        }catch(RuntimeException e){
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling the plugin", e);
        }
    }

    public void disablePlugin(JavaPlugin plugin){
        plugin.setEnabled(false);
    }
}
