/*
 * Rebuilds log4j settings from a component's stored name/value pairs. It turns the configurations
 * into Properties and applies them to the logger hierarchy registered under the component's name.
 * Any exception thrown here reaches ReloadMessageHandler and becomes a negative ack.
 */
package cgn.csta.configdbclient.server;

import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.log4j.RepositorySelector;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jReloader implements ComponentReloader {

    private static final Logger logger = Logger.getLogger(Log4jReloader.class);

    public void reloadComponent(Component component) throws Exception {
        logger.info("Update log4j properties, component: " + component.getName());
        List<Configuration> configurations = component.getConfigurations();
        Properties properties = new Properties();
        // Properties rejects a null name or value by throwing. A repeated name keeps the value
        // that comes last.
        for (Configuration configuration : configurations) {
            properties.put(configuration.getName(), configuration.getValue());
        }

        // The hierarchy is found by component name, not type. If no logging context has that name,
        // the default hierarchy is reconfigured.
        new PropertyConfigurator().doConfigure(properties, RepositorySelector.getInstance().getLoggerRepositroyByName(component.getName()));
    }

}
