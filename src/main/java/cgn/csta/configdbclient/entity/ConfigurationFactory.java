/*
 * Keeps a process-wide cache of Configuration objects keyed by entry id, so the same id yields the
 * same instance. A new id creates and stores a Configuration; a known id overwrites that
 * instance's fields in place, so earlier holders see the new values.
 */
package cgn.csta.configdbclient.entity;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClientInterface;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationFactory {
    private static final Map<Integer, Configuration> configurations = new HashMap<>();
    
    public static Configuration generateConfiguration(ConfigMsg.ConfigurationEntry configurationEntry, ConfigDBClientInterface configDBClient) {
        if(configurations.get(configurationEntry.getIdConfigEntry()) == null) {
            // The message's description is passed as the description key, not as localized text.
            Configuration configuration = new Configuration(
                    configurationEntry.getIdConfigEntry(),
                    configurationEntry.getName(),
                    configurationEntry.getValue(),
                    configurationEntry.getIdComponent(),
                    configurationEntry.getDescription(),
                    configurationEntry.getFlags(),
                    configDBClient
            );
                    
            configurations.put(configuration.getId(), configuration);
        } else {
            // For example, two entries with id 5 return one object whose name, value and flags
            // come from the second entry.
            configurations.get(configurationEntry.getIdConfigEntry()).updateConfiguration(
                    configurationEntry.getName(),
                    configurationEntry.getValue(),
                    configurationEntry.getIdComponent(),
                    configurationEntry.getDescription(),
                    configurationEntry.getFlags(),
                    configDBClient
            );
        }
        return configurations.get(configurationEntry.getIdConfigEntry());
    }
}
