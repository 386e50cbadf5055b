/*
 * A client for a configuration management server that talks over a socket using ConfigMessage
 * requests and responses. Each public operation builds a request, and sendMessage opens a new
 * ProtoClient connection, writes that one request, reads one response and closes the connection. A
 * private parser then checks the response's message type and turns its entries into Component,
 * ComponentType or Configuration objects, or turns a NOK acknowledgement into ConfigDBException.
 * The port is read from the jss process through PCMessageClient when the class loads, and again
 * after every fifth failed connect; all retries pause with a delay that grows with the attempt
 * count. Component types are fetched once and kept in a map that callers synchronize on, while
 * components are rebuilt from each response and stored by id in a second map. The lookups by name,
 * id and type are combined into add, delete, copy and save operations, so one public call can cost
 * several round trips.
 */
package cgn.csta.configdbclient;

import cgn.config.message.ConfigMsg;
import cgn.config.message.ConfigMsg.AckCode;
import cgn.config.message.ConfigMsg.AddComponent;
import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigMessage;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.DeleteComponent;
import cgn.config.message.ConfigMsg.GetComponents;
import cgn.config.message.ConfigMsg.GetConfiguration;
import cgn.config.message.ConfigMsg.GetLanguageText;
import cgn.config.message.ConfigMsg.LanguageTextEntry;
import cgn.config.message.ConfigMsg.MessageType;
import cgn.config.message.ConfigMsg.SetConfiguration;
import cgn.config.message.ConfigMsg.SetLanguageText;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.ComponentType;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.entity.ConfigurationFactory;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.client.ProtoClient;
import cgn.csta.proto.exception.CommunicationException;
import cgn.csta.proto.jss.PCMessageClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* The Class ConfigDBClientImpl. Implementation of the ConfigDBClientInterface. Connects to the configuration
 * management via socket using the CTI framework by parsing ConfigMsgs. The Component object model hides all
 * these socket operations from the user.
*/
public class ConfigDBClientImpl implements ConfigDBClientInterface {
    /** The logger. */
    private static Logger logger = Logger.getLogger(ConfigDBClientImpl.class);
    
    /** The host. */
    private final String host;
    
    /** The port. */
    private static int port;
    
    /** The instance. */
    private static ConfigDBClientInterface instance = null;
    
    /** The component types. */
    private Map<Integer, ComponentType> componentTypes = new HashMap<Integer, ComponentType>();
    
    /** The components. */
    private Map<Integer, Component> components = new HashMap<Integer, Component>();
    
    /** Number of failed attempts to read the configDB port from jss. */
    private static int getConfigDBPortAttempts = 0;
    
    /** Number of failed attempts to connect to the configDB. */
    private static int initializeConfigDBConnectionAttempts = 0;
    
    /**
     * Reads the configDB port from jss before first use.
     */
    static {
    	// Runs once when the class is loaded, before any instance exists. It does not return until
    	// jss has reported a nonzero port, so the first use of the class can block for as long as
    	// jss is unreachable.
    	refreshConfigDBPortFromJSS();
    }

    /**
     * Gets the single instance of ConfigDBClientImpl.
     *
     * @return single instance of ConfigDBClientImpl
     */
    public static ConfigDBClientInterface getInstance() {
        // The first call creates the object and later calls return that same object, so the
        // componentTypes and components maps are shared by every caller of getInstance.
        if (instance == null) {
            instance = new ConfigDBClientImpl();
        }
        return instance;
    }

    /**
     * Instantiates a new config db client.
     */
    private ConfigDBClientImpl() {
        host = System.getProperty("configdb.host", "127.0.0.1");
    }

    /**
     * Initialize config db.
     *
     * @return the proto client
     * @throws ConfigDBException the config db exception
     */
    private ProtoClient<ConfigMsg.ConfigMessage> initializeConfigDB() throws ConfigDBException {
        // Returns only a connected client. Every failure is logged, counted, followed by a wait,
        // and then retried through a recursive call, so the caller blocks until a connection
        // succeeds.
        logger.trace("initializeConfigDB()");
        // A new ProtoClient is built on every attempt, and it reads the static port at that
        // moment. A port refreshed from jss during an earlier failed attempt is therefore used by
        // the next attempt.
        ProtoClient<ConfigMsg.ConfigMessage> configDB =
            new ProtoClient<ConfigMsg.ConfigMessage>(port, host, ConfigMsg.ConfigMessage.class);
        try {
            configDB.initConnection();
            // The counter is reset after a successful connect, so the next run of failures starts
            // again with the one-second delays and its own count toward the five-failure port
            // refresh.
            initializeConfigDBConnectionAttempts = 0;
            return configDB;
        }
        catch (IOException ex) {
        	logger.error("initializeConfigDB unsuccessful.", ex);
            initializeConfigDBConnectionAttempts++;
            // The port is re-read from jss on failures 5, 10, 15 and so on. This lets a port that
            // changed on the jss side be picked up, and refreshConfigDBPortFromJSS itself blocks
            // until jss answers with a nonzero port.
            if(initializeConfigDBConnectionAttempts % 5 == 0) {
            	refreshConfigDBPortFromJSS();
            }
            // The delay depends on the running failure count. For example, failures 1 to 9 each
            // wait one second, failure 10 waits ten seconds, and failure 100 and later wait one
            // minute.
            waitForConnection(initializeConfigDBConnectionAttempts);
            // Each retry adds one level of recursion. The result of the attempt that finally
            // succeeds is passed back up through all of the levels.
            return initializeConfigDB();
        }
    }
    
    /**
     * Reads the configuration management port from the jss process.
     *
     * @return the port, or 0 if it could not be read
     */
    private static int getConfigDBPortFromJSS() {
    	// Asks the jss process for the port through a new PCMessageClient on each call.
    	logger.info("Getting the configDB port from jss");
        try {
            // Besides returning the value, this assigns the static port field directly. A
            // successful read therefore updates the port used by later connections even before the
            // caller stores the result.
            port = new PCMessageClient().getConfigDBPort();
            logger.info("ConfigDB port from jss process: " + port);
            return port;
        }
        catch (CommunicationException ex) {
        	logger.error("", ex);
        }
        // Zero is the failure marker. refreshConfigDBPortFromJSS treats a CommunicationException
        // and a port of 0 reported by jss in the same way, and keeps retrying.
        return 0;
    }
    
    /*
     * waits until jss port can be read
     */
    private static void refreshConfigDBPortFromJSS() {
    	// The loop stores each result in port and repeats while that result is 0. Each failed read
    	// increments the attempt counter and waits according to the waitForConnection schedule
    	// before jss is asked again.
    	while((port = getConfigDBPortFromJSS()) == 0) {
    		getConfigDBPortAttempts++;
    		waitForConnection(getConfigDBPortAttempts);
    	}
    	// The counter is cleared once a nonzero port has been read, so a later refresh starts
    	// again with one-second waits.
    	getConfigDBPortAttempts = 0;
    }

    /*
     * Sleeps before the next attempt; the delay grows with the number of attempts.
     */
    private static void waitForConnection(int attempt) {
        // The schedule is one second for attempts below 10, ten seconds for 10 to 99, and sixty
        // seconds from 100 on. Attempt 0 also falls in the first band.
        if (attempt < 10) {
            try {
                // If the sleep is interrupted, the exception is caught and the method returns
                // early, so the caller simply goes on to its next attempt.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
            }
        }
        else if (attempt < 100) {
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException ex) {
            }
        }
        else {
            try {
                Thread.sleep(60000);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Send a configmessage to the configuration management via the cti framework.
     * @param request the request
     * @return the response
     * @throws ConfigDBException the config db exception
     */
    private ConfigMsg.ConfigMessage sendMessage(ConfigMessage request) throws ConfigDBException {
        // One request and one response make up a whole exchange. The reply that is read belongs to
        // the request that was just written because no other request shares this connection.
        logger.trace("sendMessage(" + request.getMessageType() + ")");
        // This call blocks until a connection is established, so ConfigDBException does not arise
        // here for an unreachable server; the method waits instead.
        ProtoClient<ConfigMsg.ConfigMessage> configDB = initializeConfigDB();
        try {
            // The request must be written before the response is read. Reading first would wait
            // for a reply to a request the server never received.
            configDB.writeToSocket(request);

            ConfigMsg.ConfigMessage response = configDB.readFromSocket();
            configDB.closeConnection();
            return response;
        }
        catch (IOException ex) {
        	logger.error("sendMessage() ", ex);
            // An IOException during the write or read is not retried. It is wrapped in
            // ConfigDBException and passed to the caller.
            throw new ConfigDBException(ex);
        }

    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentTypeByName(java.lang.String)
     */
    public ComponentType getComponentTypeByName(String name) throws ConfigDBException {
        logger.trace("getComponentTypeByName(" + name + ")");
        // Synchronizing on the map lets only one thread fetch the type list while the map is
        // empty. A thread that waits here finds the map filled when it gets the lock and skips the
        // request.
        synchronized (componentTypes) {
            // The type list is requested only while the map is empty. If the server returns no
            // types, the map stays empty and every later call sends the request again.
            if (componentTypes.isEmpty()) {
                ConfigMsg.GetComponentTypes getComponentTypes = ConfigMsg.GetComponentTypes.newBuilder().build();
                ConfigMsg.ConfigMessage request =
                    ConfigMsg.ConfigMessage.newBuilder().setGetComponentTypes(getComponentTypes)
                                           .setMessageType(MessageType.MT_REQ_GET_COMPONENT_TYPES).build();
                readComponentTypesFromConfigMessage(sendMessage(request));
            }
        }
        // Does not match to key in map - we have to search the whole map
        for (ComponentType componentType : componentTypes.values()) {
            // This is a linear scan that returns the first type whose name equals the argument, in
            // HashMap iteration order. Names are not indexed, because the map is keyed by type id.
            if (componentType.getName().equals(name)) return componentType;
        }
        // A null result means no cached type has that name. An unknown name does not cause the
        // type list to be fetched again.
        return null;
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentTypeByID(int)
     */
    public ComponentType getComponentTypeByID(int id) throws ConfigDBException {
        logger.trace("getComponentTypeByID(" + id + ")");
        synchronized (componentTypes) {
            // The fill-once check is the same as in getComponentTypeByName. A map that already
            // holds any types is never refreshed here.
            if (componentTypes.isEmpty()) {
                ConfigMsg.GetComponentTypes getComponentTypes = ConfigMsg.GetComponentTypes.newBuilder().build();
                ConfigMsg.ConfigMessage request =
                    ConfigMsg.ConfigMessage.newBuilder().setGetComponentTypes(getComponentTypes)
                                           .setMessageType(MessageType.MT_REQ_GET_COMPONENT_TYPES).build();
                readComponentTypesFromConfigMessage(sendMessage(request));
            }
        }
        // The lookup is by the type id key. It returns null for an id the server did not list when
        // the map was filled.
        return componentTypes.get(id);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getAllComponentType()
     */
    public List<ComponentType> getAllComponentType() throws ConfigDBException {
        logger.trace("getAllComponentType()");
        synchronized (componentTypes) {
            // The same lazy fill is used as in the other type lookups, so whichever of them runs
            // first loads the map for all of them.
            if (componentTypes.isEmpty()) {
                ConfigMsg.GetComponentTypes getComponentTypes = ConfigMsg.GetComponentTypes.newBuilder().build();
                ConfigMsg.ConfigMessage request =
                    ConfigMsg.ConfigMessage.newBuilder().setGetComponentTypes(getComponentTypes)
                                           .setMessageType(MessageType.MT_REQ_GET_COMPONENT_TYPES).build();
                readComponentTypesFromConfigMessage(sendMessage(request));
            }
        }
        List<ComponentType> result = new ArrayList<ComponentType>();
        // The caller gets a new list, so changing it does not change the cache. The order follows
        // HashMap iteration and is not sorted.
        result.addAll(componentTypes.values());
        return result;
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByTypeAndName(cgn.csta.configdbclient.entity.ComponentType, java.lang.String)
     */
    public Component getComponentByTypeAndName(ComponentType componentType, String name) throws ConfigDBException {
        // componentType must not be null, because its name is logged and its id goes into the
        // request.
        logger.trace("getComponentByTypeAndName(" + componentType.getName() + ", " + name + ")");
        // The server filters by component type id only. The name is matched on the client side in
        // getComponentByNameFromConfigMessage, which throws ConfigDBException when no entry
        // matches.
        GetComponents getComponents =
            GetComponents.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        return getComponentByNameFromConfigMessage(sendMessage(request), name);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByTypeNameAndName(java.lang.String, java.lang.String)
     */
    public Component getComponentByTypeNameAndName(String componentTypeName, String name) throws ConfigDBException {
        logger.trace("getComponentByTypeNameAndName(" + componentTypeName + ", " + name + ")");
        // Resolving the type name uses the cached type map, which may cost one extra request the
        // first time. The component list of that type is then requested in a second round trip.
        ComponentType componentType = this.getComponentTypeByName(componentTypeName);
        GetComponents getComponents =
            GetComponents.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        return getComponentByNameFromConfigMessage(sendMessage(request), name);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByTypeIDAndName(int, java.lang.String)
     */
    public Component getComponentByTypeIDAndName(int typeID, String name) throws ConfigDBException {
        logger.trace("getComponentByTypeIDAndName(" + typeID + ", " + name + ")");
        // The type is resolved through the cache and only its id is used in the request. A type id
        // that is not in the cache yields null here.
        ComponentType componentType = this.getComponentTypeByID(typeID);
        GetComponents getComponents =
            GetComponents.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        return getComponentByNameFromConfigMessage(sendMessage(request), name);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByID(int)
     */
    public Component getComponentByID(int id) throws ConfigDBException {
        logger.trace("getComponentByID(" + id + ")");
        // No type id is set, so the request covers components of every type. The id is matched on
        // the client side in getComponentByIdFromConfigMessage.
        GetComponents getComponents =
            cgn.config.message.ConfigMsg.GetComponents.newBuilder().build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        // An id that is not in the returned list raises ConfigDBException and does not return
        // null.
        return getComponentByIdFromConfigMessage(sendMessage(request), id);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getAllComponent()
     */
    public List<Component> getAllComponent() throws ConfigDBException {
        logger.trace("getAllComponent()");
        GetComponents getComponents =
            cgn.config.message.ConfigMsg.GetComponents.newBuilder().build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        // Every listed component is rebuilt as a new object and replaces any earlier cache entry
        // with the same id.
        return getComponentsFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByTypeID(int)
     */
    public List<Component> getComponentByTypeID(int typeID) throws ConfigDBException {
        logger.trace("getComponentByTypeID(" + typeID + ")");
        // The type is looked up in the cache only to read back its id for the request.
        ComponentType componentType = this.getComponentTypeByID(typeID);
        GetComponents getComponents =
            GetComponents.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        return getComponentsFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByTypeName(java.lang.String)
     */
    public List<Component> getComponentByTypeName(String typeName) throws ConfigDBException {
        logger.trace("getComponentByTypeName(" + typeName + ")");
        // The type name is resolved through the cached type map before the component list for that
        // type id is requested.
        ComponentType componentType = this.getComponentTypeByName(typeName);
        GetComponents getComponents =
            GetComponents.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        return getComponentsFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getComponentByType(cgn.csta.configdbclient.entity.ComponentType)
     */
    public List<Component> getComponentByType(ComponentType componentType) throws ConfigDBException {
        logger.trace("getComponentByType(" + componentType.getName() + ")");
        // The caller's ComponentType is used as given, so this overload needs no request to the
        // type cache.
        GetComponents getComponents =
            GetComponents.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetComponents(getComponents)
                                      .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
        return getComponentsFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getConfigurationByComponentTypeNameAndComponentName(java.lang.String, java.lang.String)
     */
    public List<Configuration> getConfigurationByComponentTypeNameAndComponentName(String componentTypeName,
                                                                                   String componentName)
        throws ConfigDBException {
        logger.trace("getConfigurationByComponentTypeNameAndComponentName(" + componentTypeName + ", " +
            componentName + ")");
        // This can take up to three round trips: the type list on first use, the component list of
        // the type to find the component by name, and finally the configuration request.
        ComponentType componentType = this.getComponentTypeByName(componentTypeName);
        // ConfigDBException is thrown here when the type has no component of that name, so no
        // configuration request is sent in that case.
        Component component = this.getComponentByTypeAndName(componentType, componentName);
        GetConfiguration getConfiguration =
            GetConfiguration.newBuilder().setIdComponentType(componentType.getId()).setIdComponent(component.getId())
                            .build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        return getConfigurationFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getConfigurationByComponentTypeIDAndComponentName(int, java.lang.String)
     */
    public List<Configuration> getConfigurationByComponentTypeIDAndComponentName(int componentTypeID,
                                                                                 String componentName)
        throws ConfigDBException {
        logger.trace("getConfigurationByComponentTypeIDAndComponentName(" + componentTypeID + ", " + componentName +
            ")");
        // Resolving the component goes through the type cache and a component list request. The
        // request below then sends the given type id directly, together with the component's id.
        Component component = this.getComponentByTypeIDAndName(componentTypeID, componentName);
        GetConfiguration getConfiguration =
            GetConfiguration.newBuilder().setIdComponentType(componentTypeID).setIdComponent(component.getId())
                            .build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        return getConfigurationFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getAllConfiguration()
     */
    public List<Configuration> getAllConfiguration() throws ConfigDBException {
        logger.trace("getAllConfiguration()");
        // Neither a component nor a type id is set. The set of entries the server returns for such
        // an unfiltered request decides the result.
        GetConfiguration getConfiguration = GetConfiguration.newBuilder().build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        return getConfigurationFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getConfigurationByComponentType(cgn.csta.configdbclient.entity.ComponentType)
     */
    public List<Configuration> getConfigurationByComponentType(ComponentType componentType) throws ConfigDBException {
        logger.trace("getConfigurationByComponentType(" + componentType.getId() + ")");
        // Only the type id is set, so the request is not narrowed to a single component.
        GetConfiguration getConfiguration =
            GetConfiguration.newBuilder().setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        return getConfigurationFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getConfigurationByComponent(cgn.csta.configdbclient.entity.Component)
     */
    public List<Configuration> getConfigurationByComponent(Component component) throws ConfigDBException {
        logger.trace("getConfigurationByComponent(" + component.getId() + ")");
        // Both the component id and the id of the component's type are sent. This differs from
        // getConfigurationByComponentID, which sends the component id alone.
        GetConfiguration getConfiguration =
            GetConfiguration.newBuilder().setIdComponent(component.getId())
                            .setIdComponentType(component.getComponentType().getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        return getConfigurationFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getConfigurationByComponentID(int)
     */
    public List<Configuration> getConfigurationByComponentID(int componentID) throws ConfigDBException {
        logger.trace("getConfigurationByComponentID(" + componentID + ")");
        // Only the component id is set. Callers that hold a Component can use
        // getConfigurationByComponent to send its type id as well.
        GetConfiguration getConfiguration = GetConfiguration.newBuilder().setIdComponent(componentID).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        return getConfigurationFromConfigMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#getConfigurationByComponentAndName(cgn.csta.configdbclient.entity.Component, java.lang.String)
     */
    public Configuration getConfigurationByComponentAndName(Component component, String name) throws ConfigDBException {
        logger.trace("getConfigurationByComponentAndName(" + component.getId() + ", " + name + ")");
        GetConfiguration getConfiguration =
            GetConfiguration.newBuilder().setIdComponent(component.getId())
                            .setIdComponentType(component.getComponentType().getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setGetConfiguration(getConfiguration)
                                      .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION).build();
        // All configurations of the component are fetched and the first one whose name equals the
        // argument is returned; null means none matched. The comparison is case-sensitive.
        for (Configuration configuration : this.getConfigurationFromConfigMessage(sendMessage(request))) {
            if (configuration.getName().equals(name)) return configuration;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#addComponent(cgn.csta.configdbclient.entity.ComponentType, java.lang.String)
     */
    public Component addComponent(ComponentType componentType, String componentName) throws ConfigDBException {
        logger.trace("addComponent(" + componentType + ", " + componentName + ")");
        // Only the name and type id are sent. The server assigns the new component's id, which is
        // why the result is looked up by name afterwards.
        AddComponent addComponent =
            AddComponent.newBuilder().setComponentName(componentName).setIdComponentType(componentType.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setAddComponent(addComponent)
                                      .setMessageType(MessageType.MT_REQ_ADD_COMPONENT).build();
        // A NOK acknowledgement or an unexpected response type throws here, before the lookup, so
        // the lookup runs only after the server has accepted the add.
        processAckMessage(sendMessage(request));
        // Read component again to be sure, we read the componet from the same source
        return this.getComponentByTypeAndName(componentType, componentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#addComponent(java.lang.String, java.lang.String)
     */
    public Component addComponent(String componentTypeName, String componentName) throws ConfigDBException {
        logger.trace("addComponent(" + componentTypeName + ", " + componentName + ")");
        // The name is resolved through the cached type map before the overload that takes a
        // ComponentType is called.
        ComponentType componentType = this.getComponentTypeByName(componentTypeName);
        return this.addComponent(componentType, componentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#addComponent(int, java.lang.String)
     */
    public Component addComponent(int componentTypeID, String componentName) throws ConfigDBException {
        logger.trace("addComponent(" + componentTypeID + ", " + componentName + ")");
        // The id is resolved through the cached type map. An id missing from the cache produces a
        // null type, which is passed on unchanged.
        ComponentType componentType = this.getComponentTypeByID(componentTypeID);
        return this.addComponent(componentType, componentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#deleteComponent(cgn.csta.configdbclient.entity.Component)
     */
    public void deleteComponent(Component component) throws ConfigDBException {
        logger.trace("deleteComponent(" + component.getId() + ")");
        // The server identifies the component by its id only; the type and name are not sent.
        DeleteComponent deleteComponent =
            DeleteComponent.newBuilder().setIdComponent(component.getId()).build();
        ConfigMessage request =
            ConfigMessage.newBuilder().setDeleteComponent(deleteComponent)
                                      .setMessageType(MessageType.MT_REQ_DELETE_COMPONENT).build();
        // Success returns nothing. A NOK acknowledgement becomes ConfigDBException carrying the
        // server's message text.
        processAckMessage(sendMessage(request));
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#deleteComponentByID(int)
     */
    public void deleteComponentByID(int id) throws ConfigDBException {
        logger.trace("deleteComponentByID(" + id + ")");
        // getComponentByID throws when the id is not in the server's list, and in that case no
        // delete request is sent.
        Component component = this.getComponentByID(id);
        this.deleteComponent(component);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#deleteComponentByTypeNameAndName(java.lang.String, java.lang.String)
     */
    public void deleteComponentByTypeNameAndName(String componentTypeName, String name) throws ConfigDBException {
        logger.trace("deleteComponentByTypeNameAndName(" + componentTypeName + ", " + name + ")");
        // Resolving the component may cost a type list request and a component list request before
        // the delete request is sent.
        Component component = this.getComponentByTypeNameAndName(componentTypeName, name);
        this.deleteComponent(component);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#deleteComponentByTypeAndName(cgn.csta.configdbclient.entity.ComponentType, java.lang.String)
     */
    public void deleteComponentByTypeAndName(ComponentType componentType, String name) throws ConfigDBException {
        logger.trace("deleteComponentByTypeAndName(" + componentType.getId() + ", " + name + ")");
        // The component is looked up by type id and name first, because the delete request needs
        // the component id.
        Component component = this.getComponentByTypeAndName(componentType, name);
        this.deleteComponent(component);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#deleteComponentByTypeIDAndName(int, java.lang.String)
     */
    public void deleteComponentByTypeIDAndName(int typeID, String name) throws ConfigDBException {
        logger.trace("deleteComponentByTypeIDAndName(" + typeID + ", " + name + ")");
        // The type id goes through the type cache, then the component list of that type is
        // searched by name.
        Component component = this.getComponentByTypeIDAndName(typeID, name);
        this.deleteComponent(component);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#copyComponent(cgn.csta.configdbclient.entity.Component, java.lang.String)
     */
    public void copyComponent(Component oldComponent, String newComponentName) throws ConfigDBException {
        logger.trace("copyComponent(" + oldComponent + ", " + newComponentName + ")");
        // The target name is treated as free when this lookup throws ConfigDBException, which
        // getComponentByNameFromConfigMessage does when no entry in the type's list has that name.
        // If the lookup succeeds, the catch block is skipped and the exception at the end is
        // reached.
        try {
            getComponentByTypeAndName(oldComponent.getComponentType(), newComponentName);
        }
        catch (ConfigDBException ex) {
            // the new component does not exist yet
            Component newComponent = addComponent(oldComponent.getComponentType(), newComponentName);
            for (Configuration configuration : oldComponent.getConfigurations()) {
                // Each configuration is copied through the Configuration constructor with this
                // client as its second argument, then attached to the new component.
                newComponent.addConfiguration(new Configuration(configuration, this));
            }
            // Keep mode is used for the save, and the return inside the catch block keeps the code
            // from reaching the "already exists" throw after a successful copy.
            saveComponentValues(newComponent, true);
            return;
        }
        // This is reached only when a component with the new name was found for the old
        // component's type.
        throw new ConfigDBException("Component " + newComponentName + " with type " + oldComponent.getComponentType().getName() + " already existrs.");
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#copyComponentByID(int, java.lang.String)
     */
    public void copyComponentByID(int id, String newComponentName) throws ConfigDBException {
        logger.trace("copyComponentByID(" + id + ", " + newComponentName + ")");
        // The source is resolved by id first, and its type and configurations then drive
        // copyComponent.
        Component component = getComponentByID(id);
        copyComponent(component, newComponentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#copyComponentByTypeNameAndName(java.lang.String, java.lang.String, java.lang.String)
     */
    public void copyComponentByTypeNameAndName(String componentTypeName, String oldComponentName,
                                               String newComponentName) throws ConfigDBException {
        logger.trace("copyComponentByTypeNameAndName(" + componentTypeName + ", " + oldComponentName + ", " +
            newComponentName + ")");
        // The source is looked up by type name and old name, and copyComponent then checks that
        // the new name is unused within the same type.
        Component component = getComponentByTypeNameAndName(componentTypeName, oldComponentName);
        copyComponent(component, newComponentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#copyComponentByTypeAndName(cgn.csta.configdbclient.entity.ComponentType, java.lang.String, java.lang.String)
     */
    public void copyComponentByTypeAndName(ComponentType componentType, String oldComponentName,
                                           String newComponentName) throws ConfigDBException {
        logger.trace("copyComponentByTypeAndName(" + componentType + ", " + oldComponentName + ", " + newComponentName +
            ")");
        // The caller's ComponentType is used to find the source by name before copying.
        Component component = getComponentByTypeAndName(componentType, oldComponentName);
        copyComponent(component, newComponentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#copyComponentByTypeIDAndName(int, java.lang.String, java.lang.String)
     */
    public void copyComponentByTypeIDAndName(int typeID, String oldComponentName, String newComponentName)
        throws ConfigDBException {
        logger.trace("copyComponentByTypeIDAndName(" + typeID + ", " + oldComponentName + ", " + newComponentName +
            ")");
        // The type id is resolved through the cached type map, then the source is found by name in
        // that type's component list.
        Component component = getComponentByTypeIDAndName(typeID, oldComponentName);
        copyComponent(component, newComponentName);
    }

    /* (non-Javadoc)
     * @see cgn.csta.configdbclient.ConfigDBClientInterface#saveComponentValues(cgn.csta.configdbclient.entity.Component, boolean)
     */
    public Component saveComponentValues(Component component, boolean keep) throws ConfigDBException {
        logger.trace("saveComponentValues(" + component.getId() + ", " + keep + ")");
        List<ConfigurationEntry> configurationEntrys = new ArrayList<ConfigurationEntry>();
        // Only the configurations returned by getModifiedConfigurations are sent. If none are
        // returned, the request carries an empty configuration list.
        for (Configuration configuration : component.getModifiedConfigurations()) {
            configurationEntrys.add(configuration.getConfigurationEntry());
        }
        cgn.config.message.ConfigMsg.Configuration configuration =
            cgn.config.message.ConfigMsg.Configuration.newBuilder()
                                                      .addAllConfigurationEntry(configurationEntrys).build();
        SetMode setMode;
        // keep set to true selects SET_MODE_KEEP and false selects SET_MODE_DELETE. What each mode
        // does to stored values is decided by the server.
        if (keep) {
            setMode = SetMode.SET_MODE_KEEP;
        }
        else {
            setMode = SetMode.SET_MODE_DELETE;
        }
        SetConfiguration setConfiguration =
            SetConfiguration.newBuilder().setConfiguration(configuration).setMode(setMode)
                            .setIdComponent(component.getId()).build();
        ConfigMessage configMessage =
            ConfigMessage.newBuilder().setSetConfiguration(setConfiguration)
                                      .setMessageType(MessageType.MT_REQ_SET_CONFIGURATION).build();

        // The response must be a positive acknowledgement; otherwise processAckMessage throws and
        // nothing is re-read.
        ConfigMessage response = sendMessage(configMessage);
        processAckMessage(response);
        // The saved state is read back by id as a new Component object. The component passed in is
        // not updated and is not the object returned.
        Component result = getComponentByID(component.getId());
        // componentChanged is called on the type of the freshly read component, with the caller's
        // original component as its argument.
        result.getComponentType().componentChanged(component);
        return result;
    }

    /**
     * Reads the configurations from a MT_RES_CONFIGURATION response.
     *
     * @param response the response
     * @return the configuration from config message
     * @throws ConfigDBException the config db exception
     */
    private List<Configuration> getConfigurationFromConfigMessage(ConfigMessage response) throws ConfigDBException {
        // Any response type other than MT_RES_CONFIGURATION is reported as unexpected by naming
        // that type in the exception.
        if (response.getMessageType().equals(MessageType.MT_RES_CONFIGURATION)) {
            List<Configuration> configurations = new ArrayList<Configuration>();
            cgn.config.message.ConfigMsg.Configuration configuration = response.getConfiguration();
            for (ConfigurationEntry configurationEntry : configuration.getConfigurationEntryList()) {
                // Each entry becomes a Configuration through ConfigurationFactory, bound to this
                // client, in the order the response lists them.
                configurations.add(ConfigurationFactory.generateConfiguration(configurationEntry, this));
            }
            return configurations;
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
     * Reads the components from a MT_RES_COMPONENT_LIST response and updates the component cache.
     *
     * @param response the response
     * @return the components from config message
     * @throws ConfigDBException the config db exception
     */
    private List<Component> getComponentsFromConfigMessage(ConfigMessage response) throws ConfigDBException {
        // Every entry in the response is returned and cached, in response order. An empty
        // component list yields an empty result, not an exception.
        List<Component> componentList = new ArrayList<Component>();
        if (response.getMessageType().equals(MessageType.MT_RES_COMPONENT_LIST)) {
            for (ComponentEntry componentEntry : response.getComponentList().getComponentListList()) {
                Component component  = components.get(componentEntry.getIdComponent());
                if (component != null) {
                    // The put below replaces any earlier object stored under the same id.
                    // Component objects that callers got from earlier calls are therefore no
                    // longer the cached ones and are not updated.
                    components.remove(componentEntry.getIdComponent());
                }
                component = getComponentFromComponentEntry(componentEntry);
                components.put(component.getId(), component);
                componentList.add(component);
            }
            return componentList;
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
     * Get the component given a componentName
     * 
     * @param response ConfigMessage
     * @param name String component name
     * @return Component
     * @throws ConfigDBException
     */
    private Component getComponentByNameFromConfigMessage(ConfigMessage response, String name) throws ConfigDBException {
        if (response.getMessageType().equals(MessageType.MT_RES_COMPONENT_LIST)) {
            // The first entry whose name equals the argument wins, and only that entry is
            // converted and cached; the other entries in the response are ignored.
            for (ComponentEntry componentEntry : response.getComponentList().getComponentListList())
                if (componentEntry.getName().equals(name)) {
                    Component component  = components.get(componentEntry.getIdComponent());
                    if (component != null) {
                        components.remove(componentEntry.getIdComponent());
                    }
                    component = getComponentFromComponentEntry(componentEntry);
                    components.put(component.getId(), component);
                    return component;
                }
            // This is reached when the list is valid but has no entry with that name. Callers such
            // as copyComponent rely on this exception to detect a free name.
            throw new ConfigDBException("Component by name " + name + " not found.");
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
     * Get the component given a componentId
     *
     * @param response the response
     * @param id the component id
     * @return the component by id from config message
     * @throws ConfigDBException the config db exception
     */
    private Component getComponentByIdFromConfigMessage(ConfigMessage response, int id) throws ConfigDBException {
        if (response.getMessageType().equals(MessageType.MT_RES_COMPONENT_LIST)) {
            // The whole list is scanned for the id, because the request for it carried no filter.
            for (ComponentEntry componentEntry : response.getComponentList().getComponentListList())
                if (componentEntry.getIdComponent() == id) {
                    Component component  = components.get(componentEntry.getIdComponent());
                    if (component != null) {
                        components.remove(componentEntry.getIdComponent());
                    }
                    component = getComponentFromComponentEntry(componentEntry);
                    components.put(component.getId(), component);
                    return component;
                }
            // This is thrown when the list holds no entry with that id. getComponentByID therefore
            // never returns null.
            throw new ConfigDBException("Component by id " + id + " not found.");
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
     * Gets the Component from component entry.
     *
     * @param componentEntry the component entry
     * @return the component from component entry
     */
    private Component getComponentFromComponentEntry(ComponentEntry componentEntry) {
        // A new Component is built from every entry, and objects already in the components map are
        // not reused.
        return new Component(componentEntry);
    }

    /**
     * Read component types from the response of the Configuration Management.
     *
     * @param response the response
     * @throws ConfigDBException the config db exception
     */
    private void readComponentTypesFromConfigMessage(ConfigMessage response) throws ConfigDBException {
        // Every listed type is added under its id, which overwrites an entry with the same id.
        // Types already in the map that are absent from this response stay in it.
        if (response.getMessageType().equals(MessageType.MT_RES_COMPONENT_TYPE_LIST)) {
            for (ComponentTypeEntry componentTypeEntry : response.getComponentTypeList().getComponentListList()) {
                ComponentType componentType =
                    new ComponentType(componentTypeEntry.getIdComponentType(), componentTypeEntry.getName(), this);
                componentTypes.put(componentType.getId(), componentType);
            }
            return;
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
     * Read components from the response of the Configuration Management.
     *
     * @param response the response
     * @param componentType the component type
     * @throws ConfigDBException the config db exception
     */
    private void readComponentsFromConfigMessage(ConfigMessage response, ComponentType componentType) throws ConfigDBException {
        // Every listed component is stored by id, replacing any earlier entry with that id.
        // Nothing is returned and entries absent from the response stay in the map.
        if (response.getMessageType().equals(MessageType.MT_RES_COMPONENT_LIST)) {
        	for (ComponentEntry componentEntry : response.getComponentList().getComponentListList()) {
        		Component component = getComponentFromComponentEntry(componentEntry);
                components.put(component.getId(), component);
            }
            return;
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
     * Process MT_RES_ACK Responses of the Configuration Management.
     *
     * @param response the response
     * @throws ConfigDBException the config db exception
     */
    private void processAckMessage(ConfigMessage response) throws ConfigDBException {
        // Only ACK_NOK is treated as failure, and its message text becomes the exception message.
        // Any other ack code counts as success.
        if (response.getMessageType().equals(MessageType.MT_RES_ACK)) {
            if (response.getAck().getAckCode().equals(AckCode.ACK_NOK)) {
                throw new ConfigDBException(response.getAck().getMessage());
            }
            return;
        }
        // A response that is not an acknowledgement at all, for example a list response, is
        // rejected as unexpected.
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
	 * Gets the language texts.
	 * 
	 * @param locale
	 *            the locale
	 * @param keys
	 *            the keys
	 * @return Map<String, String> with key and text
	 * @throws ConfigDBException
	 *             the config db exception
	 */
    public Map<String, String> getLanguageTexts(Locale locale, List<String> keys) throws ConfigDBException {
        logger.trace("getLanguageTexts(" + locale + ")");
        // The locale is sent as its toString form, so Locale.GERMANY is sent as "de_DE". All
        // requested keys go into one request.
        GetLanguageText getLanguageText = GetLanguageText.newBuilder().addAllKey(keys).setLocale(locale.toString()).build();
        ConfigMessage configMessage =
            ConfigMessage.newBuilder().setGetLanguagetext(getLanguageText)
                                      .setMessageType(MessageType.MT_REQ_GET_LANGUAGE_TEXT).build();
        ConfigMessage response = sendMessage(configMessage);
        if (response.getMessageType().equals(MessageType.MT_RES_LANGUAGE_TEXT_LIST)) {
        	Map<String, String> map = new HashMap<String, String>();
            // The map holds only the keys the server returned. If the server repeats a key, the
            // later entry overwrites the earlier one.
            for (LanguageTextEntry entry : response.getLanguagetextList().getLanguageTextListList()) {
                map.put(entry.getKey(), entry.getValue());
            }
            return map;
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }

    /**
	 * Sets the LanguageTexts.
	 * 
	 * @param locale
	 *            the locale
	 * @param values
	 *            the values
	 * @throws ConfigDBException
	 *             the config db exception
	 */
    public void setLanguageTexts(Locale locale, Map<String, String> values) throws ConfigDBException {
        logger.trace("setLanguageTexts(" + locale + ")");
        List<LanguageTextEntry> languageTextEntrys = new ArrayList<LanguageTextEntry>();
        // One entry is built for each map key, and all of them are sent in a single request for
        // the given locale.
        for (String key : values.keySet()) {
            languageTextEntrys.add(LanguageTextEntry.newBuilder().setKey(key).setValue(values.get(key)).build());
        }
        SetLanguageText setLanguageText = SetLanguageText.newBuilder().setLocale(locale.toString()).addAllLanguageTextList(languageTextEntrys).build();
        ConfigMessage configMessage =
            ConfigMessage.newBuilder().setSetLanguagetext(setLanguageText)
                                      .setMessageType(MessageType.MT_REQ_SET_LANGUAGE_TEXT).build();
        ConfigMessage response = sendMessage(configMessage);
        // The acknowledgement is checked inline with the same rules as processAckMessage: ACK_NOK
        // throws with the server's message, any other code succeeds, and any other response type
        // is unexpected.
        if (response.getMessageType().equals(MessageType.MT_RES_ACK)) {
            if (response.getAck().getAckCode().equals(AckCode.ACK_NOK)) {
                throw new ConfigDBException(response.getAck().getMessage());
            }
            return;
        }
        throw new ConfigDBException("Unexpected response: " + response.getMessageType());
    }
}
