// Stand-in for the Bukkit server API: only what this plugin calls. Not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Values of a YAML file, reached by dotted paths such as MySQL.port. */
public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    public void load(File file){
        try(Reader in = new FileReader(file)){
            Map<String, Object> read = new Yaml().load(in);
            if(read != null){
                root = read;
            }
        }catch(IOException e){
            // A missing file reads as an empty configuration, as on a server.
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try(Writer out = new FileWriter(file)){
            new Yaml(options).dump(root, out);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String[] keys, boolean create){
        Map<String, Object> map = root;
        for(int i = 0; i < keys.length - 1 && map != null; i++){
            Object next = map.get(keys[i]);
            if(!(next instanceof Map) && create){
                next = new LinkedHashMap<String, Object>();
                map.put(keys[i], next);
            }
            map = next instanceof Map ? (Map<String, Object>) next : null;
        }
        return map;
    }

    private Object get(String path){
        String[] keys = path.split("\\.");
        Map<String, Object> map = section(keys, false);
        return map == null ? null : map.get(keys[keys.length - 1]);
    }

    public boolean getBoolean(String path){
        return Boolean.TRUE.equals(get(path));
    }

    // Any value reads as text, so port: 3306 reads "3306".
    public String getString(String path){
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public void set(String path, Object value){
        String[] keys = path.split("\\.");
        section(keys, true).put(keys[keys.length - 1], value);
    }
}
