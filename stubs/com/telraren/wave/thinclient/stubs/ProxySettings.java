package com.telraren.wave.thinclient.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the proxy server's configuration: the users, profiles, channels, phone lines and
 * address book of ProxyStandIn, read from a plain properties file (stubs/proxy-settings.properties
 * shows the format).
 */
public class ProxySettings {
    public static final String DEFAULT_FILE = "stubs/proxy-settings.properties";

    public static class User {
        public String username, password, endpointId, name;
        public List<String> profiles, lines;
    }

    public static class Profile {
        public String id, name;
        public List<Integer> channels = new ArrayList<>();
    }

    public static class Channel {
        public int id, flags;
        public String name;
        public Map<String, String> properties;
    }

    public final Properties raw = new Properties();
    public final Map<String, User> users = new TreeMap<>();
    public final Map<String, Profile> profiles = new TreeMap<>();
    public final Map<Integer, Channel> channels = new TreeMap<>();
    public final Map<String, String> addressBook = new TreeMap<>();
    public String version;
    public short addressBookVersion;

    public static ProxySettings load(String file) throws IOException {
        ProxySettings s = new ProxySettings();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            s.raw.load(reader);
        }
        s.version = s.raw.getProperty("version", "1.0.0");
        s.addressBookVersion = Short.parseShort(s.raw.getProperty("addressbook.version", "0"));
        s.addressBook.putAll(s.properties("addressbook.entry."));
        for (String name : s.names("user.")) {
            User u = new User();
            u.username = name;
            u.password = s.raw.getProperty("user." + name + ".password", "");
            u.endpointId = s.raw.getProperty("user." + name + ".endpoint");
            u.name = s.raw.getProperty("user." + name + ".name", name);
            u.profiles = s.list("user." + name + ".profiles");
            u.lines = s.list("user." + name + ".lines");
            s.users.put(name, u);
        }
        for (String id : s.names("profile.")) {
            Profile p = new Profile();
            p.id = id;
            p.name = s.raw.getProperty("profile." + id + ".name", id);
            for (String channel : s.list("profile." + id + ".channels")) {
                p.channels.add(Integer.valueOf(channel));
            }
            s.profiles.put(id, p);
        }
        for (String id : s.names("channel.")) {
            Channel c = new Channel();
            c.id = Integer.parseInt(id);
            c.name = s.raw.getProperty("channel." + id + ".name", id);
            c.flags = Integer.parseInt(s.raw.getProperty("channel." + id + ".flags", "0"));
            c.properties = s.properties("channel." + id + ".property.");
            s.channels.put(c.id, c);
        }
        return s;
    }

    /** The second parts of the keys that start with prefix, e.g. the user names of "user.". */
    private Set<String> names(String prefix) {
        Set<String> names = new TreeSet<>();
        for (String key : raw.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                names.add(key.substring(prefix.length()).split("\\.")[0]);
            }
        }
        return names;
    }

    Map<String, String> properties(String prefix) {
        Map<String, String> properties = new TreeMap<>();
        for (String key : raw.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                properties.put(key.substring(prefix.length()), raw.getProperty(key));
            }
        }
        return properties;
    }

    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        for (String item : raw.getProperty(key, "").split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
