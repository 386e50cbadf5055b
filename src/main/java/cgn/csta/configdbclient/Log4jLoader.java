/*
 * Keeps one loader per component name and uses it to pull Log4j settings through a ConfigDBClient
 * built for that component. A loader loads at most once after success; a failed attempt is logged
 * and can be retried.
 */
package cgn.csta.configdbclient;

import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Log4jLoader {
    
    private boolean propertiesLoaded;
    private ConfigDBClient configDBClient;
    
    /**
     * Keyed by component name; entries are never removed, so each name keeps one loader for the
     * process.
     */
    private static final Map<String, Log4jLoader> instances = new HashMap<>();
    
    public static Log4jLoader getInstance(String component) {
        if(instances.get(component) == null)
            instances.put(component, new Log4jLoader(component));
        return instances.get(component);
    }  
    
    private Log4jLoader(String component) {
        configDBClient = new ConfigDBClient(component);
        propertiesLoaded = false;           
    }
    
    public void loadLog4jProperties() {
        if(!propertiesLoaded) {
            try {
                configDBClient.loadLog4jProperties();
                propertiesLoaded = true;
            } catch(ConfigDBException ex) {
                Logger.getLogger(Log4jLoader.class).error("Log4j properties not loaded. Using default config.", ex);
            }
        }
    }
}
