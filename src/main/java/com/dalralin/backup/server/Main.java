package com.dalralin.backup.server;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.facade.JettyProperties;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.util.misc.UIInsulator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.ConnectionLimit;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the CDP server: opens the database in the data folder, creates the first superuser
 * when there is no user, starts the task scheduler and serves the web console with Jetty.
 *
 * Arguments: --data DIR (or -Dcdp.data, default ./data) and --port N (the HTTP port, saved
 * in the web server settings).
 */
public class Main {

    /** The first superuser, created when the database has no user; its password is the setting cdp.password. */
    public static final String FIRST_USER = "admin";
    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    public static final String FIRST_PASSWORD = System.getProperty("cdp.password", "admin123");

    private static Path dataFolder;

    private static Server server;

    /** How long a restart of the web server waits before it stops it (the restart page is shown first). */
    private static final long RESTART_DELAY_MILLIS = 3000;

    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    public static void main(String[] args) throws Exception {
        start(args);

        // runs until the process ends: a restart of the web server stops and starts it again
        Thread.currentThread().join();
    }

    /**
     * Starts the server as the arguments say.
     *
     * @param args --data DIR, --port N
     * @return the running Jetty server
     */
    public static synchronized Server start(String... args) throws Exception {
        Path data = Paths.get(System.getProperty("cdp.data", "data"));
        Integer port = null;

        // Each flag takes the next argument. A flag given last, with no value, falls through to
        // the error. A repeated flag keeps its last value, and a non-numeric port throws
        // NumberFormatException.
        for(int i = 0; i < args.length; i++) {
            if("--data".equals(args[i]) && i + 1 < args.length)
                data = Paths.get(args[++i]);
            else if("--port".equals(args[i]) && i + 1 < args.length)
                port = Integer.valueOf(args[++i]);
            else
                throw new IllegalArgumentException("Unknown argument " + args[i] + "; use --data DIR --port N");
        }

        // The folder is created if missing and made absolute, so a later change of working
        // directory doesn't move it.
        dataFolder = Files.createDirectories(data).toAbsolutePath();

        EntityManagerFacade.open(dataFolder);
        // This runs before the first user is created, so it is told whether this database has no
        // user yet.
        UIInsulator.getInstance().recordTrialStart(EntityManagerFacade.findAll(User.class).isEmpty());

        if(EntityManagerFacade.findAll(User.class).isEmpty()) {
            User admin = new User();
            admin.setSuperUser(true);
            UserFacade.setUserProperties(admin, FIRST_USER, FIRST_PASSWORD);
        }

        // The scheduler starts before the web console, so left-over QUEUED or RUNNING rows are
        // already marked CANCELLED when the console first serves requests.
        TaskSchedulerWrapper.getInstance().start();

        JettyProperties web = ServerFacade.getJettyProperties();

        // A given port turns HTTP on and is saved, so getWebServerPort and later restarts read it
        // from the settings.
        if(port != null) {
            web.setHttpEnabled(true);
            web.setHttpPort(port);
            ServerFacade.changeJettyProperties(web, false);
        }

        server = new Server();
        addConnectors(server, web);

        WebAppContext context = new WebAppContext();
        // The default is relative to the working directory.
        context.setResourceBase(System.getProperty("cdp.webapp", "src/main/webapp"));
        context.setContextPath("/");
        // The web app uses the server's class path first, so it sees the same static instances as
        // this class.
        context.setParentLoaderPriority(true);
        // A failing web app makes server.start() throw instead of serving an unavailable context.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();

        return server;
    }

    /**
     * Restarts the web server with the saved web server settings (new ports, connection limits,
     * keystore). It runs in a thread of its own, a few seconds later, so that the request asking
     * for it and the restart page (/restart.zul) are answered first.
     */
    public static void restartWebServer() {
        Thread restart = new Thread("web server restart") {
            public void run() {
                try {
                    // The wait happens outside the lock, so start() isn't blocked meanwhile.
                    Thread.sleep(RESTART_DELAY_MILLIS);

                    // Same lock as start(), so a start and a restart never interleave.
                    synchronized(Main.class) {
                        server.stop();

                        for(Connector connector : server.getConnectors())
                            server.removeConnector(connector);

                        // Old connectors and their limits are removed first; otherwise
                        // addConnectors would add a second set.
                        for(ConnectionLimit limit : server.getBeans(ConnectionLimit.class))
                            server.removeBean(limit);

                        addConnectors(server, ServerFacade.getJettyProperties());
                        server.start();
                    }
                }
                catch(Exception e) {
                    // Only logged: after a failure the server may stay stopped.
                    LOG.log(Level.SEVERE, "Could not restart the web server", e);
                }
            }
        };
        restart.start();
    }

    /**
     * @return the protocol and port the web server answers at from its saved settings, e.g. "http:8080"
     */
    public static String getWebServerPort() {
        try {
            JettyProperties web = ServerFacade.getJettyProperties();
            // HTTP wins when both are enabled; an empty string means the settings could not be
            // read.
            return Boolean.TRUE.equals(web.isHttpEnabled()) ? "http:" + web.getHttpPort() : "https:" + web.getSslPort();
        }
        catch(IOException e) {
            return "";
        }
    }

    /**
     * Adds the HTTP and HTTPS connectors that the web server settings enable.
     */
    private static void addConnectors(Server server, JettyProperties web) {
        if(Boolean.TRUE.equals(web.isHttpEnabled()))
            addConnector(server, new ServerConnector(server), web.getHttpPort(), web.getHttpMaxConnections());

        if(Boolean.TRUE.equals(web.isSslEnabled())) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(web.getSslKeystorePath());
            ssl.setKeyStorePassword(System.getProperty("cdp.keystore.password", "changeit"));
            addConnector(server, new ServerConnector(server, ssl), web.getSslPort(), web.getSslMaxConnections());
        }
    }

    private static void addConnector(Server server, ServerConnector connector, Integer port, Integer maxConnections) {
        connector.setPort(port);
        server.addConnector(connector);

        // A null, zero or negative limit means no connection limit.
        if(maxConnections != null && maxConnections > 0)
            server.addBean(new ConnectionLimit(maxConnections, connector));
    }

    /**
     * @return the data folder: database, settings, licence state and key pair
     */
    public static Path getDataFolder() {
        // Used when start() has not run: the folder isn't created here.
        if(dataFolder == null)
            dataFolder = Paths.get(System.getProperty("cdp.data", "data")).toAbsolutePath();

        return dataFolder;
    }
}
