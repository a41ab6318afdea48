package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.Main;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Volume;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * Static methods on the server itself: its settings, kept as a properties file in the data
 * folder (server.properties), and its file system.
 */
public class ServerFacade {

    public static final String SETTINGS_FILE = "server.properties";

    /**
     * @return if the path exists on the server's file system
     */
    public static boolean pathExistsOnServer(String path) {
        return path != null && !path.trim().isEmpty() && Files.exists(Paths.get(path.trim()));
    }

    public static ServerProperties getServerProperties() throws IOException {
        Properties p = load();
        ServerProperties props = new ServerProperties();
        props.setHardQuota(getInteger(p, "hardQuota", 5));
        props.setSoftQuota(getInteger(p, "softQuota", 10));
        props.setTaskHistoryLimit(getInteger(p, "taskHistoryLimit", 1000));
        props.setServerAllowIP(p.getProperty("serverAllowIP", ""));
        props.setActivationURL(p.getProperty("activationURL", "http://localhost:1/activation"));
        return props;
    }

    /** Saves the settings that props holds; those left null keep their values. */
    public static synchronized void setServerProperties(ServerProperties props) throws IOException {
        Properties p = load();
        put(p, "hardQuota", props.getHardQuota());
        put(p, "softQuota", props.getSoftQuota());
        put(p, "taskHistoryLimit", props.getTaskHistoryLimit());
        put(p, "serverAllowIP", props.getServerAllowIP());
        put(p, "activationURL", props.getActivationURL());
        store(p);
    }

    private static void put(Properties p, String key, Object value) {
        if(value != null)
            p.setProperty(key, String.valueOf(value));
    }

    public static JettyProperties getJettyProperties() throws IOException {
        Properties p = load();
        JettyProperties props = new JettyProperties();
        props.setHttpEnabled(Boolean.valueOf(p.getProperty("http.enabled", String.valueOf(props.isHttpEnabled()))));
        props.setHttpPort(getInteger(p, "http.port", props.getHttpPort()));
        props.setHttpMaxConnections(getInteger(p, "http.maxConnections", props.getHttpMaxConnections()));
        props.setSslEnabled(Boolean.valueOf(p.getProperty("ssl.enabled", String.valueOf(props.isSslEnabled()))));
        props.setSslPort(getInteger(p, "ssl.port", props.getSslPort()));
        props.setSslMaxConnections(getInteger(p, "ssl.maxConnections", props.getSslMaxConnections()));
        props.setSslKeystorePath(p.getProperty("ssl.keystorePath", props.getSslKeystorePath()));
        return props;
    }

    /**
     * Saves the web server settings; they are in force from the next start of the web server, or
     * at once when it is restarted.
     *
     * @param props the settings
     * @param restart if the web server is to be restarted with them now
     */
    public static synchronized void changeJettyProperties(JettyProperties props, Boolean restart) throws IOException {
        Properties p = load();
        p.setProperty("http.enabled", String.valueOf(props.isHttpEnabled()));
        p.setProperty("http.port", String.valueOf(props.getHttpPort()));
        p.setProperty("http.maxConnections", String.valueOf(props.getHttpMaxConnections()));
        p.setProperty("ssl.enabled", String.valueOf(props.isSslEnabled()));
        p.setProperty("ssl.port", String.valueOf(props.getSslPort()));
        p.setProperty("ssl.maxConnections", String.valueOf(props.getSslMaxConnections()));
        p.setProperty("ssl.keystorePath", props.getSslKeystorePath() == null ? "" : props.getSslKeystorePath());
        store(p);

        if(Boolean.TRUE.equals(restart))
            Main.restartWebServer();
    }

    /**
     * @return the mount points of the disks that hold the data folder and the volumes
     */
    public static Collection<String> getStorageDiskPaths() {
        Collection<String> paths = new LinkedHashSet<String>();
        paths.add(getMountPoint(Main.getDataFolder()));

        for(Volume volume : EntityManagerFacade.findAll(Volume.class))
            if(pathExistsOnServer(volume.getVolumePath()))
                paths.add(getMountPoint(Paths.get(volume.getVolumePath())));

        paths.remove(null);
        return paths;
    }

    /**
     * @return the top folder of the file store that holds the path, or null if unreadable
     */
    private static String getMountPoint(Path path) {
        try {
            path = path.toAbsolutePath().normalize();
            FileStore store = Files.getFileStore(path);

            while(path.getParent() != null && store.equals(Files.getFileStore(path.getParent())))
                path = path.getParent();

            return path.toString();
        }
        catch(IOException e) {
            return null;
        }
    }

    private static Integer getInteger(Properties p, String key, Integer defaultValue) {
        String value = p.getProperty(key);
        return value == null || value.trim().isEmpty() || "null".equals(value) ? defaultValue : Integer.valueOf(value.trim());
    }

    private static Properties load() throws IOException {
        Properties p = new Properties();
        Path file = Main.getDataFolder().resolve(SETTINGS_FILE);

        if(Files.exists(file)) {
            try(InputStream in = Files.newInputStream(file)) {
                p.load(in);
            }
        }

        return p;
    }

    private static void store(Properties p) throws IOException {
        Files.createDirectories(Main.getDataFolder());

        try(OutputStream out = Files.newOutputStream(Main.getDataFolder().resolve(SETTINGS_FILE))) {
            p.store(out, "CDP server settings");
        }
    }
}
