// Stand-in for the Bukkit server API: only what this plugin calls. Not the real server.
package org.bukkit;

public class Bukkit {
    private static final Server server = new Server();

    public static Server getServer(){
        return server;
    }
}
