/*
 * Starts and stops the server thread that listens for ConfigMessage reload requests. Each incoming
 * request is passed to a ReloadMessageHandler. The port comes from a system property. Reloaders
 * are either supplied by the caller or default to a single log4j reloader.
 */
package cgn.csta.configdbclient.server;

import cgn.config.message.ConfigMsg;
import cgn.csta.proto.server.MainThread;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReloadComponentStarter {

    private static final Logger logger = Logger.getLogger(ReloadComponentStarter.class);
    /**
     * Static, so it is shared across instances; it holds whichever thread was started last.
     */
    private static MainThread<ConfigMsg.ConfigMessage> mainThread;

    private ReloadMessageHandler reloadMessageHandler;
    private int port;

    public ReloadComponentStarter(Map<String, ComponentReloader> componentReloaders) {
        // A non-numeric property value makes parseInt throw here.
        port = Integer.parseInt(System.getProperty("cgn.jss.process.ReloadPort", "0"));
        reloadMessageHandler = new ReloadMessageHandler();
        // A null map leaves the handler with no reloaders. Reload requests then still get ACK_OK
        // but change nothing.
        if (componentReloaders != null) {
            reloadMessageHandler.addReloaders(componentReloaders);
        }
    }

    public ReloadComponentStarter() {
        port = Integer.parseInt(System.getProperty("cgn.jss.process.ReloadPort", "0"));
        reloadMessageHandler = new ReloadMessageHandler();
        Map<String, ComponentReloader> componentReloaders = new HashMap<String, ComponentReloader>();
        // Components whose type name is "log4j.properties" go to Log4jReloader.
        componentReloaders.put("log4j.properties", new Log4jReloader());
        reloadMessageHandler.addReloaders(componentReloaders);
    }

    /**
     * Needs start to have run first; before that mainThread is null.
     */
    public int getPort() {
        return mainThread.getPort();
    }

    public void start() {
        logger.info("starting ReloadMessageListener, port: " + port);
        mainThread = new MainThread<ConfigMsg.ConfigMessage>("MainThread", reloadMessageHandler, port, ConfigMsg.ConfigMessage.class);
        mainThread.start();
    }

    public void stop() {
        logger.info("stoping ReloadMessageListener, port: " + port);
        // Calling stop before start does nothing.
        if (mainThread != null) {
            mainThread.stopSmoothly();
        }
    }
}
