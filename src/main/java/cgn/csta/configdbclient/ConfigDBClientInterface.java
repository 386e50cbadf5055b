/*
 * Declares the operations of a configuration database client: lookups of component types,
 * components and their configurations, creation, deletion and copying of components, saving
 * component values, and reading and writing locale-specific texts. Most entities can be addressed
 * several ways: by entity object, by numeric id, or by type name or type id plus component name.
 * Every operation reports failure through ConfigDBException.
 */
package cgn.csta.configdbclient;

import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.ComponentType;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface ConfigDBClientInterface {
    /**
     * Component types can be fetched singly by name or by id, or all at once.
     */
    public ComponentType getComponentTypeByName(final String name) throws ConfigDBException;
    public ComponentType getComponentTypeByID(final int id) throws ConfigDBException;
    public List<ComponentType> getAllComponentType() throws ConfigDBException;
    
    /**
     * These four return a single component, which is looked up either by its own id or by name
     * together with its type, given as an object, a name or an id.
     */
    public Component getComponentByTypeAndName(final ComponentType componentType, final String name) throws ConfigDBException;
    public Component getComponentByTypeNameAndName(final String componentTypeName, final String componentName) throws ConfigDBException;
    public Component getComponentByTypeIDAndName(final int componentTypeId, final String componentName) throws ConfigDBException;
    public Component getComponentByID(final int id) throws ConfigDBException;
    /**
     * The list variants return the components of one type, or of all types in the case of
     * getAllComponent.
     */
    public List<Component> getComponentByType(final ComponentType componentType) throws ConfigDBException;
    public List<Component> getComponentByTypeID(final int componentTypeId) throws ConfigDBException;
    public List<Component> getComponentByTypeName(final String componentTypeName) throws ConfigDBException;
    public List<Component> getAllComponent() throws ConfigDBException;
    
    public List<Configuration> getAllConfiguration() throws ConfigDBException;
    public List<Configuration> getConfigurationByComponentType(final ComponentType componentType) throws ConfigDBException;
    public List<Configuration> getConfigurationByComponent(final Component component) throws ConfigDBException;
    public List<Configuration> getConfigurationByComponentID(final int componentId) throws ConfigDBException;
    public List<Configuration> getConfigurationByComponentTypeNameAndComponentName(final String componentTypeName, final String componentName) throws ConfigDBException;
    public List<Configuration> getConfigurationByComponentTypeIDAndComponentName(final int componentTypeId, final String componentName) throws ConfigDBException;
    /**
     * Unlike the other configuration queries, this one returns a single configuration, chosen by
     * name within the given component.
     */
    public Configuration getConfigurationByComponentAndName(final Component component, final String configurationName) throws ConfigDBException;
    
    /**
     * The three overloads take the type as an object, a name or an id, and each returns the
     * created Component.
     */
    public Component addComponent(final ComponentType componentType, final String componentName) throws ConfigDBException;
    public Component addComponent(final String componentTypeName, final String componentName) throws ConfigDBException;
    public Component addComponent(final int componentTypeId, final String componentName) throws ConfigDBException;

    public void deleteComponent(final Component component) throws ConfigDBException;
    public void deleteComponentByID(final int componentId) throws ConfigDBException;
    public void deleteComponentByTypeNameAndName(final String componentTypeName, final String componentName) throws ConfigDBException;
    public void deleteComponentByTypeAndName(final ComponentType componentType, final String componentName) throws ConfigDBException;
    public void deleteComponentByTypeIDAndName(final int componentTypeId, final String componentName) throws ConfigDBException;
    
    /**
     * Copy operations return nothing; the copy gets newComponentName, and the source is picked by
     * the same keys as the lookups.
     */
    public void copyComponent(final Component component, final String newComponentName) throws ConfigDBException;
    public void copyComponentByID(final int componentId, final String newComponentName) throws ConfigDBException;
    public void copyComponentByTypeNameAndName(final String componentTypeName, final String componentName, final String newComponentName) throws ConfigDBException;
    public void copyComponentByTypeAndName(final ComponentType componentType, final String componentName, final String newComponentName) throws ConfigDBException;
    public void copyComponentByTypeIDAndName(final int componentTypeId, final String componentName, final String newComponentName) throws ConfigDBException;
    
    public Component saveComponentValues(Component component, boolean keep) throws ConfigDBException;
    
    /**
     * Component.requestDescriptions passes its configurations' description keys here and reads
     * each result with values.get(key), so a key absent from the returned map becomes a null
     * description.
     */
    public Map<String, String> getLanguageTexts(final Locale locale, final List<String> descriptionKeys) throws ConfigDBException;
    public void setLanguageTexts(Locale locale, Map<String, String> languageTexts) throws ConfigDBException;
}
