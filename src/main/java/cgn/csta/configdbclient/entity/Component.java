/*
 * Represents one database component, identified by its id, with its type and configurations. The
 * type is resolved through the client singleton during construction, while configurations are
 * loaded on first request and cached until a refresh. Configurations passed in by callers are
 * collected in a separate list, and descriptions for a locale are filled in by one batched text
 * request.
 */
package cgn.csta.configdbclient.entity;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClientImpl;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class Component {
    
    private int id;
    private ComponentType componentType;
    private static Logger logger = Logger.getLogger(Component.class);
    
    private String name;
    /**
     * Null means not loaded yet; getConfigurations fills it from the database and keeps it until a
     * refresh.
     */
    private List<Configuration> configurations;
    /**
     * Collects configurations added through addConfiguration or isModified, in call order and
     * without removing duplicates.
     */
    private List<Configuration> modifiedConfigurations;
    
    public Component(int id, int componentTypeId, String name) {
        this.id = id;
        this.name = name;
        try {
            // If the lookup fails, the error is only logged and componentType stays null, so
            // getComponentType can return null.
            componentType = ConfigDBClientImpl.getInstance().getComponentTypeByID(componentTypeId);
        } catch (ConfigDBException ex) {
            logger.error("", ex);
        }
        configurations = null;
        modifiedConfigurations = new ArrayList<>();
    }
    
    public ComponentType getComponentType() {
        return componentType;
    }
    
    public List<Configuration> getConfigurations() {
        if(configurations == null)
            try {
                // A failed load leaves the field null, so this call returns null and the next call
                // tries the database again.
                configurations = ConfigDBClientImpl.getInstance().getConfigurationByComponent(this);
            } catch (ConfigDBException ex) {
                logger.error("", ex);
            }
        return configurations;
    }
    
    public List<Configuration> getConfigurations(boolean refresh) {
        if(refresh)
            configurations = null;
        
        return getConfigurations();
    }
    
    public List<Configuration> getModifiedConfigurations() {
        return modifiedConfigurations;
    }
    
    public void addConfiguration(Configuration configuration) {
        modifiedConfigurations.add(configuration);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Equality rests on the id alone; name, type and configuration lists are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Component other = (Component) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // For id 3 this gives 59 * 7 + 3 = 416, so equal ids always give equal hashes.
        hash = 59 * hash + this.id;
        return hash;
    }

    public void isModified(Configuration configuration) {
        modifiedConfigurations.add(configuration);
    }

    void requestDescriptions(Locale locale) {
        logger.trace("getDescriptions(" + locale + ")");
        getConfigurations();
        // Only configurations without a description for this locale contribute keys, so texts
        // already known are not requested again.
        List<String> descriptionKeys = new ArrayList<>();
        for(Configuration configuration : configurations)
            if(!configuration.hasDescription(locale))
                descriptionKeys.add(configuration.getDescriptionKey());
        
        // When every configuration already has a description, the remote call is skipped.
        if(descriptionKeys.size() > 0) {
            try {
                Map<String, String> values = ConfigDBClientImpl.getInstance().getLanguageTexts(locale, descriptionKeys);
                for(Configuration configuration : configurations)
                    if(descriptionKeys.contains(configuration.getDescriptionKey()))
                        configuration.setDescription(locale, values.get(configuration.getDescriptionKey()));
            } catch (ConfigDBException ex) {
                logger.error("getDescriptions()", ex);
                // On failure, each configuration still lacking a description is given an empty
                // string instead of being left unset.
                for(Configuration configuration : configurations)
                    if(!configuration.hasDescription(locale))
                        configuration.setDescription(locale, "");
            }
        }
    }

    public Component(ConfigMsg.ComponentEntry componentEntry) {
        try {
            componentType = ConfigDBClientImpl.getInstance().getComponentTypeByID(componentEntry.getIdComponentType());
        } catch (ConfigDBException ex) {
            logger.error("", ex);
        }
        id = componentEntry.getIdComponent();
        name = componentEntry.getName();
        // configurations is not assigned here and so starts as null, which makes the first
        // getConfigurations call load it, as with the other constructor.
        modifiedConfigurations = new ArrayList<>();
        
    }
}
