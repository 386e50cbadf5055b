/*
 * Client for a configuration database service that speaks a protobuf message protocol over a
 * socket. Every public operation opens a fresh connection through initializeConfigDB, writes one
 * ConfigMessage, reads one reply and closes the connection, then checks the reply's message type
 * and throws ConfigDBException for any other type. The port is static and shared by all instances:
 * it is fetched from the JSS process when the class loads, and fetched again after repeated
 * connection failures. Each instance caches component type ids by name, and the id of its own
 * named component per type id. Reads resolve a type name to a type id, then to a component id, and
 * then request the configuration.
 */
package cgn.csta.configdbclient;

import cgn.config.message.ConfigMsg.AckCode;
import cgn.config.message.ConfigMsg.AddComponent;
import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigMessage;
import cgn.config.message.ConfigMsg.Configuration;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.DeleteComponent;
import cgn.config.message.ConfigMsg.GetComponentTypes;
import cgn.config.message.ConfigMsg.GetComponents;
import cgn.config.message.ConfigMsg.GetConfiguration;
import cgn.config.message.ConfigMsg.GetLanguageText;
import cgn.config.message.ConfigMsg.LanguageTextEntry;
import cgn.config.message.ConfigMsg.MessageType;
import cgn.config.message.ConfigMsg.SetConfiguration;
import cgn.config.message.ConfigMsg.SetLanguageText;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.configdbclient.log4j.RepositorySelector;
import cgn.csta.proto.client.ProtoClient;
import cgn.csta.proto.exception.CommunicationException;
import cgn.csta.proto.jss.PCMessageClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *
 * ConfigDB interface
 */
@Deprecated
public class ConfigDBClient {

    private static Logger logger = Logger.getLogger(ConfigDBClient.class);
    /**
     * Name of this client's own component; getComponentId looks for a component with exactly this
     * name inside each requested type.
     */
    private final String componentName;

    // Typen/Komponenten aus der Klientenkomponente
    private Map<String, Integer> componentTypes = new HashMap<String, Integer>();
    /**
     * Cache keyed by component type id, holding the id of the component named componentName within
     * that type; filled lazily by getComponentId and never cleared.
     */
    private Map<Integer, Integer> components = new HashMap<Integer, Integer>();
    /**
     * Fixed per instance at construction, while the port can change later for all instances at
     * once.
     */
    private final String host;
    /**
     * Shared by every instance; 0 means no usable port. It is overwritten by
     * getConfigDBPortFromJSS and read afresh on each connection attempt.
     */
    private static int port = 0;
    /**
     * Counts consecutive failed port lookups inside refreshConfigDBPortFromJSS and selects the
     * backoff delay; reset to 0 once a lookup succeeds.
     */
    private static int getConfigDBPortAttempts = 0;
    /**
     * Consecutive failed connection attempts, summed across all instances because it is static;
     * reset to 0 on the first successful connection.
     */
    private static int initializeConfigDBConnectionAttempts = 0;

    static {
        // Runs once when the class loads and blocks until JSS reports a nonzero port, so the first
        // use of this class can wait indefinitely if JSS is unreachable.
        refreshConfigDBPortFromJSS();
    }

    /**
     * Performs no network I/O; the host comes from the system property configdb.host and defaults
     * to the loopback address.
     */
    public ConfigDBClient(String componentName) {
        this.componentName = componentName;
        this.host = System.getProperty("configdb.host", "127.0.0.1");
    }

    /**
     * Also stores the fetched value into the static port as a side effect. A
     * CommunicationException is logged and turned into 0, which the caller treats like a missing
     * port.
     */
    private static int getConfigDBPortFromJSS() {
        logger.info("Getting the configDB port from jss");
        try {
            port = new PCMessageClient().getConfigDBPort();
            logger.info("ConfigDB port from jss process: " + port);
            return port;
        } catch (CommunicationException ex) {
            logger.error("", ex);
            return 0;
        }
    }

    /**
     * Loops until a nonzero port arrives, waiting between attempts. Example: the first nine
     * failures wait 1 s each, failures 10 to 99 wait 10 s each, and later ones wait 60 s. The
     * counter is reset afterwards so the next refresh starts again with short waits.
     */
    private static void refreshConfigDBPortFromJSS() {
        while ((port = getConfigDBPortFromJSS()) == 0) {
            getConfigDBPortAttempts++;
            waitForConnection(getConfigDBPortAttempts);
        }
        getConfigDBPortAttempts = 0;
    }

    /**
     * Backoff schedule keyed by attempt number: i below 10 sleeps 1000 ms, i from 10 to 99 sleeps
     * 10000 ms, and i of 100 or more sleeps 60000 ms. An InterruptedException only ends the
     * current sleep early; it is caught and ignored.
     */
    private static void waitForConnection(int i) {
        if (i < 10) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        } else if (i < 100) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
        } else {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Retrieves a config key from ConfigDB for the requested component type,
     * using the component of this client. Returns null if the key is not
     * present.
     * <p/>
     * @see #readConfigMap(java.lang.String)
     * <p/>
     * @param key
     * @param componentType
     * @return
     * @throws ConfigDBException
     */
    public String readConfig(String key, String componentType)
            throws ConfigDBException {
        logger.trace("readConfig(" + key + ", " + componentType + ")");
        // Returns null when the key is absent from the component's entries. An unknown type name
        // or component name makes the id lookups throw ConfigDBException instead.
        return readConfigMap(componentType).get(key);
    }

    /**
     * Retrieves all config keys from ConfigDB for the requested component
     * type, using the component of this client.
     * <p/>
     * @see #getAllConfiguration(java.lang.Integer, java.lang.Integer)
     * <p/>
     * @param componentType
     * @return
     * @throws ConfigDBException
     */
    public Map<String, String> readConfigMap(String componentType)
            throws ConfigDBException {
        logger.trace("readConfigMap(" + componentType + ")");

        // Served from the componentTypes cache after the first successful lookup, so only the
        // first call for a type name costs a round trip.
        Integer componentTypeId = getComponentTypeId(componentType);
        if (componentTypeId == null) {
            return null;
        }

        // Resolves this client's own componentName within the type; the result is cached per type
        // id.
        Integer componentId = getComponentId(componentTypeId);
        if (componentId == null) {
            return null;
        }

        // Connecting is retried with backoff until it succeeds, so this call waits rather than
        // failing when the service is down.
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            Map<String, String> result = new HashMap<String, String>();

            // Both ids are sent, so the reply is scoped to one component of one type.
            GetConfiguration getConfiguration = GetConfiguration.newBuilder()
                    .setIdComponent(componentId)
                    .setIdComponentType(componentTypeId)
                    .build();
            ConfigMessage configMessage = ConfigMessage.newBuilder()
                    .setGetConfiguration(getConfiguration)
                    .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION)
                    .build();

            configDB.writeToSocket(configMessage);
            ConfigMessage response = configDB.readFromSocket();

            // Closed before the reply is inspected, so the unexpected-type exception below leaves
            // no connection open.
            configDB.closeConnection();

            if (response.getMessageType().equals(MessageType.MT_RES_CONFIGURATION)) {
                Configuration configuration = response.getConfiguration();
                for (ConfigurationEntry configurationEntry : configuration
                        .getConfigurationEntryList()) {
                    // If the reply holds the same name twice, the later entry overwrites the
                    // earlier one in the map.
                    result.put(configurationEntry.getName(), configurationEntry.getValue());
                }
                return result;
            } else {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }
        } catch (IOException ex) {
            logger.error("readConfigMap() ", ex);
            // I/O failures while writing or reading are logged and wrapped, so callers only need
            // to handle ConfigDBException.
            throw new ConfigDBException(ex);
        }
    }

    /**
     * This method will first get the componentId for the Component given and
     * then search in that component for the key given.
     * <p/>
     * @param key
     * @param componentType
     * @param component
     * @return
     * @throws ConfigDBException
     */
    public String readConfig(String key, String componentType, String component)
            throws ConfigDBException {
        // Unlike the two-argument form, the component is given by name and its id is not cached.
        // Each call therefore costs a component-list round trip and a configuration round trip,
        // plus a type-list round trip the first time a type name is used.
        logger.trace("readConfig(" + key + ", " + componentType + ", " + component + ")");
        Integer componentTypeId = getComponentTypeId(componentType);
        if (componentTypeId == null) {
            return null;
        }
        // Throws ConfigDBException when no component of that type carries this exact name.
        ComponentEntry componentEntry = requestComponent(componentTypeId, component);
        Integer componentId = componentEntry.getIdComponent();
        if (componentId == null) {
            return null;
        }

        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetConfiguration getConfiguration = GetConfiguration.newBuilder()
                    .setIdComponent(componentId)
                    .setIdComponentType(componentTypeId)
                    .build();
            ConfigMessage configMessage = ConfigMessage.newBuilder()
                    .setGetConfiguration(getConfiguration)
                    .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION)
                    .build();

            configDB.writeToSocket(configMessage);
            ConfigMessage response = configDB.readFromSocket();

            configDB.closeConnection();

            if (!response.getMessageType().equals(MessageType.MT_RES_CONFIGURATION)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            Configuration configuration = response.getConfiguration();
            // Linear scan that returns the first entry whose name equals key. Later duplicates are
            // ignored here, whereas readConfigMap keeps the last one.
            for (ConfigurationEntry configurationEntry : configuration.getConfigurationEntryList()) {
                if (configurationEntry.getName().equals(key)) {
                    return configurationEntry.getValue();
                }
            }
        } catch (IOException ex) {
            logger.error("readConfigMap() ", ex);
            throw new ConfigDBException(ex);
        }

        // Reached only when the configuration reply held no entry named key.
        logger.debug("Key not found: " + key);
        return null;
    }

    /**
     * @return the componentId
     * @param componentTypeId
     * @throws ConfigDBException
     */
    public int getComponentId(int componentTypeId) throws ConfigDBException {
        logger.trace("getComponentId(" + componentTypeId + ")");
        if (components.get(componentTypeId) == null) {
            components.put(componentTypeId, requestComponent(componentTypeId, componentName).getIdComponent());
        }
        return components.get(componentTypeId);
    }

    /**
     * Lists every component of the type and returns the first whose name matches exactly
     * (case-sensitive String.equals). It throws on an I/O error, on an unexpected reply type, and
     * when nothing matches.
     */
    private ComponentEntry requestComponent(int componentTypeId, String name)
            throws ConfigDBException {
        logger.trace("requestComponent(" + componentTypeId + ", " + name + ")");
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetComponents getComponents = GetComponents.newBuilder()
                    .setIdComponentType(componentTypeId)
                    .build();
            ConfigMessage request = ConfigMessage.newBuilder()
                    .setGetComponents(getComponents)
                    .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
            configDB.writeToSocket(request);
            ConfigMessage response = configDB.readFromSocket();
            configDB.closeConnection();
            if (!response.getMessageType().equals(MessageType.MT_RES_COMPONENT_LIST)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            for (ComponentEntry componentEntry : response.getComponentList().getComponentListList()) {
                if (componentEntry.getName().equals(name)) {
                    return componentEntry;
                }
            }
        } catch (IOException ex) {
            logger.error("requestComponent() ", ex);
            throw new ConfigDBException(ex);
        }
        // Reached when the list is empty or no entry matches the name.
        throw new ConfigDBException("Component " + name + " not found.");
    }

    /**
     * @return the componentTypeId
     *         <p/>
     * @param name
     * @throws ConfigDBException
     */
    public int getComponentTypeId(String name) throws ConfigDBException {
        // Cached by exact name; a name is stored only after requestComponentTypeId succeeds.
        logger.trace("getComponentTypeId(" + name + ")");
        if (componentTypes.get(name) == null) {
            componentTypes.put(name, requestComponentTypeId(name));
        }
        return componentTypes.get(name);
    }

    /**
     * The request carries no filter, so the full type list is fetched on every call and the first
     * entry with an exactly equal name wins.
     */
    private int requestComponentTypeId(String name)
            throws ConfigDBException {
        logger.trace("requestComponentTypeId(" + name + ")");
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetComponentTypes getComponentTypes = GetComponentTypes.newBuilder()
                    .build();
            ConfigMessage request = ConfigMessage.newBuilder()
                    .setGetComponentTypes(getComponentTypes)
                    .setMessageType(MessageType.MT_REQ_GET_COMPONENT_TYPES).build();
            configDB.writeToSocket(request);
            ConfigMessage response = configDB.readFromSocket();
            configDB.closeConnection();
            if (!response.getMessageType().equals(MessageType.MT_RES_COMPONENT_TYPE_LIST)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            for (ComponentTypeEntry componentTypeEntry : response.getComponentTypeList().getComponentListList()) {
                if (componentTypeEntry.getName().equals(name)) {
                    return componentTypeEntry.getIdComponentType();
                }
            }
        } catch (IOException ex) {
            logger.error("requestComponentTypeId() ", ex);
            throw new ConfigDBException(ex);
        }
        throw new ConfigDBException("Component type by name " + name + " not found.");
    }

    /**
     * Uncached. It returns the component list from the reply as delivered, with no filtering.
     */
    public List<ComponentEntry> getComponents(int componentTypeId) throws ConfigDBException {
        logger.trace("GetComponents(" + componentTypeId + ")");
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetComponents getComponents = GetComponents.newBuilder()
                    .setIdComponentType(componentTypeId)
                    .build();
            ConfigMessage request = ConfigMessage.newBuilder()
                    .setGetComponents(getComponents)
                    .setMessageType(MessageType.MT_REQ_GET_COMPONENTS).build();
            configDB.writeToSocket(request);
            ConfigMessage response = configDB.readFromSocket();
            configDB.closeConnection();
            if (!response.getMessageType().equals(MessageType.MT_RES_COMPONENT_LIST)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            return response.getComponentList().getComponentListList();
        } catch (IOException ex) {
            logger.error("getComponents() ", ex);
            throw new ConfigDBException(ex);
        }
    }

    public ComponentEntry getComponent(String componentType, String component) throws ConfigDBException {
        logger.trace("GetComponent(" + componentType + ", " + component + ")");
        // The type id comes from the cache, but the component itself is fetched from the server on
        // every call.
        int componentTypeId = getComponentTypeId(componentType);
        return requestComponent(componentTypeId, component);
    }

    /**
     * Uncached full list of component types from the server.
     */
    public List<ComponentTypeEntry> getComponentTypes() throws ConfigDBException {
        logger.trace("getComponentTypes()");
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetComponentTypes getComponentTypes = GetComponentTypes.newBuilder()
                    .build();
            ConfigMessage request = ConfigMessage.newBuilder()
                    .setGetComponentTypes(getComponentTypes)
                    .setMessageType(MessageType.MT_REQ_GET_COMPONENT_TYPES).build();
            configDB.writeToSocket(request);
            ConfigMessage response = configDB.readFromSocket();
            configDB.closeConnection();
            if (!response.getMessageType().equals(MessageType.MT_RES_COMPONENT_TYPE_LIST)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            return response.getComponentTypeList().getComponentListList();
        } catch (IOException ex) {
            logger.error("getComponentTypes() ", ex);
            throw new ConfigDBException(ex);
        }
    }

    /**
     * Each null argument leaves the matching id unset in the request, so the server receives only
     * the ids that were given.
     */
    public List<ConfigurationEntry> getAllConfiguration(Integer componentId,
                                                        Integer componentTypeId)
            throws ConfigDBException {
        logger.trace("getAllConfiguration(" + componentId + ", " + componentTypeId + ")");

        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetConfiguration.Builder builder = GetConfiguration.newBuilder();
            if (componentId != null) {
                builder.setIdComponent(componentId);
            }
            if (componentTypeId != null) {
                builder.setIdComponentType(componentTypeId);
            }

            GetConfiguration getConfiguration = builder.build();
            ConfigMessage configMessage = ConfigMessage.newBuilder()
                    .setGetConfiguration(getConfiguration)
                    .setMessageType(MessageType.MT_REQ_GET_CONFIGURATION)
                    .build();

            configDB.writeToSocket(configMessage);
            ConfigMessage response = configDB.readFromSocket();

            configDB.closeConnection();

            if (!response.getMessageType().equals(MessageType.MT_RES_CONFIGURATION)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            Configuration configuration = response.getConfiguration();
            return configuration.getConfigurationEntryList();
        } catch (IOException ex) {
            logger.error("getAllConfiguration() ", ex);
            throw new ConfigDBException(ex);
        }
    }

    public List<ConfigurationEntry> getAllConfiguration(String component, String componentType)
            throws ConfigDBException {
        logger.trace("getAllConfiguration(" + component + ", " + componentType + ")");
        // Resolves both names to ids first: the type id may come from the cache, while the
        // component lookup always costs a round trip. The overload taking ids then does the fetch.
        int componentTypeId = getComponentTypeId(componentType);
        int componentId = requestComponent(componentTypeId, component).getIdComponent();
        return getAllConfiguration(componentId, componentTypeId);
    }

    /**
     * Loads logging settings stored as configuration of this client's own component under the type
     * named log4j.properties, copying every entry into a Properties object.
     * RepositorySelector.getInstance() is called for its side effect before
     * PropertyConfigurator.configure applies the settings; its return value is discarded.
     */
    void loadLog4jProperties() throws ConfigDBException {
        Map<String, String> log4jproperties = readConfigMap("log4j.properties");
        if (log4jproperties != null) {
            Properties properties = new Properties();
            for (String key : log4jproperties.keySet()) {
                properties.setProperty(key, log4jproperties.get(key));
            }
            RepositorySelector.getInstance();
            PropertyConfigurator.configure(properties);
        } else {
            // If readConfigMap throws instead of returning null, the exception propagates and this
            // branch is not reached.
            logger.error("Log4j properties not loaded. Using default config.");
        }
    }

    /**
     * Returns true only when the reply is an ack carrying ACK_OK, and false for any other ack
     * code. A reply of a different type, or an I/O failure, throws ConfigDBException.
     */
    public boolean setConfiguration(List<ConfigurationEntry> configurations,
                                    SetMode setMode,
                                    int componentId)
            throws ConfigDBException {
        logger.trace("setConfiguration(configurations, " + setMode.name() + ", " + componentId + ")");
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            Configuration configuration = Configuration.newBuilder()
                    .addAllConfigurationEntry(configurations)
                    .build();
            SetConfiguration setConfiguration = SetConfiguration.newBuilder()
                    .setConfiguration(configuration)
                    .setMode(setMode)
                    .setIdComponent(componentId)
                    .build();
            ConfigMessage configMessage = ConfigMessage.newBuilder()
                    .setSetConfiguration(setConfiguration)
                    .setMessageType(MessageType.MT_REQ_SET_CONFIGURATION)
                    .build();

            configDB.writeToSocket(configMessage);
            ConfigMessage response = configDB.readFromSocket();

            configDB.closeConnection();

            if (!response.getMessageType().equals(MessageType.MT_RES_ACK)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }

            return response.getAck().getAckCode().equals(AckCode.ACK_OK);
        } catch (IOException ex) {
            logger.error("setConfiguration() ", ex);
            throw new ConfigDBException(ex);
        }
    }

    /**
     * The locale is sent as Locale.toString(); for example, Locale.GERMANY becomes de_DE. Keys the
     * server does not return are simply absent from the resulting map.
     */
    public Map<String, String> getLanguageTextList(List<String> keys,
                                                   java.util.Locale locale)
            throws ConfigDBException {
        logger.trace("getLanguageTextList()");

        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            GetLanguageText getLanguageText = GetLanguageText.newBuilder()
                    .addAllKey(keys)
                    .setLocale(locale.toString())
                    .build();
            ConfigMessage configMessage = ConfigMessage.newBuilder()
                    .setGetLanguagetext(getLanguageText)
                    .setMessageType(MessageType.MT_REQ_GET_LANGUAGE_TEXT)
                    .build();

            configDB.writeToSocket(configMessage);
            ConfigMessage response = configDB.readFromSocket();

            configDB.closeConnection();

            if (!response.getMessageType().equals(MessageType.MT_RES_LANGUAGE_TEXT_LIST)) {
                throw new ConfigDBException("Unexpected response: " + response.getMessageType());
            }
            Map<String, String> map = new HashMap<String, String>();
            for (LanguageTextEntry entry : response.getLanguagetextList().getLanguageTextListList()) {
                map.put(entry.getKey(), entry.getValue());
            }
            return map;
        } catch (IOException ex) {
            logger.error("getLanguageTextList() ", ex);
            throw new ConfigDBException(ex);
        }
    }

    /**
     * Builds one LanguageTextEntry per map key. Generated protobuf setters reject null, so a null
     * value in the map throws NullPointerException before anything is sent.
     */
    public boolean setLanguageTextList(Map<String, String> values, java.util.Locale locale)
            throws ConfigDBException {
        logger.trace("setLanguageTextList()");

        List<LanguageTextEntry> languageTextEntrys = new ArrayList<LanguageTextEntry>();
        for (String key : values.keySet()) {
            languageTextEntrys.add(LanguageTextEntry.newBuilder().setKey(key).setValue(values.get(key)).build());
        }

        SetLanguageText setLanguageText = SetLanguageText.newBuilder()
                .setLocale(locale.toString())
                .addAllLanguageTextList(languageTextEntrys)
                .build();
        ConfigMessage configMessage = ConfigMessage.newBuilder()
                .setSetLanguagetext(setLanguageText)
                .setMessageType(MessageType.MT_REQ_SET_LANGUAGE_TEXT)
                .build();

        // Delegates the connect, write, read and close round trip to sendMessage; only the reply
        // type and ack code are checked here.
        ConfigMessage response = sendMessage(configMessage);

        if (response.getMessageType().equals(MessageType.MT_RES_ACK)) {
            return response.getAck().getAckCode().equals(AckCode.ACK_OK);
        } else {
            throw new ConfigDBException("Unexpected response: " + response.getMessageType());
        }
    }

    public boolean addComponent(String componentName, String componentType)
            throws ConfigDBException {
        // The componentName parameter hides the field of the same name, so the new component is
        // named by the argument and not by this client's own name.
        logger.trace("addComponent(" + componentName + ", " + componentType + ")");
        int componentTypeId = getComponentTypeId(componentType);
        return addComponent(componentName, componentTypeId);
    }

    /**
     * Returns true only for an ACK_OK reply; any other ack code gives false, and a non-ack reply
     * throws.
     */
    public boolean addComponent(String componentName, int componentTypeId)
            throws ConfigDBException {
        logger.trace("addComponent(" + componentName + ", " + componentTypeId + ")");

        AddComponent addComponent = AddComponent.newBuilder()
                .setComponentName(componentName)
                .setIdComponentType(componentTypeId)
                .build();
        ConfigMessage request = ConfigMessage.newBuilder()
                .setAddComponent(addComponent)
                .setMessageType(MessageType.MT_REQ_ADD_COMPONENT)
                .build();
        ConfigMessage response = sendMessage(request);

        if (response.getMessageType().equals(MessageType.MT_RES_ACK)) {
            return response.getAck().getAckCode().equals(AckCode.ACK_OK);
        } else {
            throw new ConfigDBException("Unexpected response: " + response.getMessageType());
        }
    }

    /**
     * Same ack handling as addComponent: true for ACK_OK, false for other ack codes, and an
     * exception for any other reply type.
     */
    public boolean deleteComponent(int componentId) throws ConfigDBException {
        DeleteComponent deleteComponent = DeleteComponent.newBuilder()
                .setIdComponent(componentId)
                .build();
        ConfigMessage request = ConfigMessage.newBuilder()
                .setDeleteComponent(deleteComponent)
                .setMessageType(MessageType.MT_REQ_DELETE_COMPONENT)
                .build();
        ConfigMessage response = sendMessage(request);

        if (response.getMessageType().equals(MessageType.MT_RES_ACK)) {
            return response.getAck().getAckCode().equals(AckCode.ACK_OK);
        } else {
            throw new ConfigDBException("Unexpected response: " + response.getMessageType());
        }
    }

    /**
     * Creates a new ProtoClient per call from the current static port and the instance host. On an
     * IOException the shared failure count grows, every fifth consecutive failure refetches the
     * port from JSS, and the method then sleeps and calls itself again. Example: failures 1 to 4
     * each wait 1 s; failure 5 refreshes the port and then waits 1 s; failure 10 refreshes and
     * waits 10 s.
     */
    private ProtoClient<ConfigMessage> initializeConfigDB() throws ConfigDBException {
        logger.trace("initializeConfigDB()");
        // Reads port at call time, so a port refreshed by an earlier failed attempt takes effect
        // on this attempt.
        ProtoClient<ConfigMessage> configDB = new ProtoClient<ConfigMessage>(port, host, ConfigMessage.class);
        try {
            configDB.initConnection();
            // A success clears the shared failure count, so the refresh cadence and the backoff
            // restart from the beginning.
            initializeConfigDBConnectionAttempts = 0;
            return configDB;
        } catch (IOException ex) {
            logger.error("initializeConfigDB unsuccessful.", ex);
            initializeConfigDBConnectionAttempts++;
            // True on failures 5, 10, 15 and so on. The refresh itself loops until JSS returns a
            // nonzero port.
            if (initializeConfigDBConnectionAttempts % 5 == 0) {
                // refresh port from jss
                refreshConfigDBPortFromJSS();
            }
            // The delay is keyed to the connection failure count, not to the port lookup count
            // used during the refresh.
            waitForConnection(initializeConfigDBConnectionAttempts);
            // initialize again
            return initializeConfigDB();
        }
    }

    /**
     * Shared single round trip used by setLanguageTextList, addComponent and deleteComponent. It
     * returns the raw reply and leaves the message-type check to the caller, while I/O errors are
     * logged and wrapped in ConfigDBException.
     */
    private ConfigMessage sendMessage(ConfigMessage request) throws ConfigDBException {
        logger.trace("sendMessage()" + request.getMessageType());
        ProtoClient<ConfigMessage> configDB = initializeConfigDB();
        try {
            configDB.writeToSocket(request);
            ConfigMessage response = configDB.readFromSocket();
            configDB.closeConnection();
            return response;
        } catch (IOException ex) {
            logger.error("setLanguageTextList() ", ex);
            throw new ConfigDBException(ex);
        }
    }
}
