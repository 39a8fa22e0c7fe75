// Stand-in for the Bukkit server API: only what this plugin calls. Not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled = false;

    /**
     * Bukkit's constructor throws unless a plugin class loader loaded the class; this one reads
     * plugin.yml from any loader.
     */
    public JavaPlugin(){
        // As on a server, the name in plugin.yml names the data folder plugins/<name>.
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        dataFolder = new File("plugins", name);
        configFile = new File(dataFolder, "config.yml");
        logger = Logger.getLogger(name);
    }

    public void onEnable(){
    }

    public void onDisable(){
    }

    public final boolean isEnabled(){
        return enabled;
    }

    public final void setEnabled(boolean enabled){
        if(this.enabled != enabled){
            this.enabled = enabled;
            if(enabled){
                onEnable();
            }else{
                onDisable();
            }
        }
    }

    public File getDataFolder(){
        return dataFolder;
    }

    public Logger getLogger(){
        return logger;
    }

    public FileConfiguration getConfig(){
        if(config == null){
            config = new FileConfiguration();
            // Unlike Bukkit, the jar's config.yml is not applied as defaults here.
            config.load(configFile);
        }
        return config;
    }

    public void saveConfig(){
        try{
            getConfig().save(configFile);
        }catch(IOException e){
            logger.severe("Could not save config.yml: " + e);
        }
    }

    // Copies the jar's config.yml into the data folder when none is there yet.
    public void saveDefaultConfig(){
        if(configFile.exists()){
            return;
        }
        dataFolder.mkdirs();
        try(InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")){
            Files.copy(in, configFile.toPath());
        }catch(IOException e){
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
