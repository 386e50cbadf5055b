/*
 * Holds one configuration entry (name, value, flags, owning component id) and converts it to and
 * from the ConfigMsg.ConfigurationEntry message. The owning Component is fetched lazily through
 * the client and cached until updateConfiguration resets it. Descriptions are cached per locale,
 * and getDescription asks the component to request them when the current locale has none. Equality
 * rests on name and component id, not on the database id.
 */
package cgn.csta.configdbclient.entity;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClientInterface;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class Configuration {
    private static Logger logger = Logger.getLogger(Configuration.class);
    
    /**
     * Display names indexed by the flags value, so getFlagString needs flags of 0, 1 or 2.
     */
    public static final String[] flagCodes = {"Text", "Password", "Hidden"};
    
    private int id;
    private String name;
    private String value;
    private int componentId;
    private String descriptionKey;
    private int flags;
    private ConfigDBClientInterface configDBClient;
    private Map<Locale, String> descriptions = new HashMap<>();
    private Component component;
    /**
     * Locale used by getDescription and the one-argument setDescription; when null it becomes
     * Locale.ROOT, and the first such call stores ROOT here.
     */
    private Locale locale;
    
    /**
     * Sets the id once; every other field goes through updateConfiguration, which the factory also
     * calls to refresh an existing instance.
     */
    Configuration(int id, String name, String value, int componentId, String description, int flags, ConfigDBClientInterface configDBClient) {
        this.id = id;
        updateConfiguration(name, value, componentId, description, flags, configDBClient);
    }
    
    final void updateConfiguration(String name, String value, int componentId, String description, int flags, ConfigDBClientInterface configDBClient) {
        this.name = name;
        this.value = value;
        this.componentId = componentId;
        this.descriptionKey = description;
        this.flags = flags;
        this.configDBClient = configDBClient;
        // Drops the cached component because componentId may have changed, so the next
        // getComponent fetches it again; the description cache is kept.
        component = null;
    }
    
    public Component getComponent() {
        if(component == null)
            try {
                // Only queried while nothing is cached; on a ConfigDBException the error is
                // logged, null is returned, and the next call tries again.
                component = configDBClient.getComponentByID(componentId);
            } catch (ConfigDBException ex) {
                logger.error("", ex);
            }
        return component;
    }
    
    public void setComponent(Component component) {
        this.component = component;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public String getDescriptionKey() {
        return descriptionKey;
    }
    
    public int getFlags() {
        return flags;
    }

    public int getId() {
        return id;
    }
    
    public ConfigMsg.ConfigurationEntry getConfigurationEntry() {
        // An id of -1, as set by the copy constructor, leaves the entry id unset in the message;
        // an id of 0 or more is sent along.
        if(id > -1)
	        return ConfigMsg.ConfigurationEntry.newBuilder()
	        	.setIdComponent(componentId)
	        	.setName(name)
	        	.setValue(value)
	        	.setFlags(flags)
	        	.setIdConfigEntry(id)
	        	.build();
        else
	        return ConfigMsg.ConfigurationEntry.newBuilder()
	        	.setIdComponent(componentId)
	        	.setName(name)
	        	.setValue(value)
	        	.setFlags(flags)
	        	.build();
    }
    
    /**
     * Builds straight from the message without the factory's cache; component and locale start
     * null.
     */
    public Configuration(ConfigMsg.ConfigurationEntry configurationEntry, ConfigDBClientInterface configDBClient) {
        id = configurationEntry.getIdConfigEntry();
        name = configurationEntry.getName();
        value = configurationEntry.getValue();
        descriptionKey = configurationEntry.getDescription();
        flags = configurationEntry.getFlags();
        componentId = configurationEntry.getIdComponent();
        descriptions = new HashMap<>();
        this.configDBClient = configDBClient;
    }
    
    public Configuration(Configuration configuration, ConfigDBClientInterface configDBClient) {
        // Copies content but not identity: id -1 makes getConfigurationEntry omit the entry id,
        // and the copy may use another client.
        id = -1;
        name = configuration.getName();
        value = configuration.getValue();
        descriptionKey = configuration.getDescriptionKey();
        flags = configuration.getFlags();
        componentId = configuration.getComponentId();
        descriptions = new HashMap<>();
        this.configDBClient = configDBClient;
    }
    
    public int getComponentId() {
        return componentId;
    }

    public String getDescription() {
        logger.trace("getDescription()");

        if(locale == null)
            locale = Locale.ROOT;
        logger.trace("locale=" + locale);
        // On a cache miss the component is asked to request descriptions for this locale; the
        // value is then read from the cache again and may still be null.
        if(descriptions.get(locale) == null)
            getComponent().requestDescriptions(locale);
        
        return descriptions.get(locale);
    }
    
    boolean hasDescription(Locale locale) {
        return descriptions.get(locale) != null;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Configuration other = (Configuration) obj;
        // Two configurations are equal when names (both may be null) and component ids match, even
        // if their ids differ; hashCode mixes the same two fields.
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        if (this.componentId != other.componentId) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 67 * hash + this.componentId;
        return hash;
    }

    public void setDescription(String description) {
        if(locale == null)
            locale = Locale.ROOT;
        descriptions.put(locale, description);
    }
    
    void setDescription(Locale locale, String description) {
        descriptions.put(locale, description);
    }

    public String getFlagString() {
        return flagCodes[flags];
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
