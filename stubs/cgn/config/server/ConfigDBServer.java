/*
 * Stand-in for the configuration management server ("ConfigDB"), which can't be had here.
 * It keeps component types, components, configuration entries and language texts in memory, seeded from a
 * ConfigMessage in protobuf text format, and answers the client's ConfigMsg requests from that data.
 * Start: ConfigDBServer <port, 0 for a free one> <seed file>; it prints the port it listens on.
 */
package cgn.config.server;

import cgn.config.message.ConfigMsg.Ack;
import cgn.config.message.ConfigMsg.AckCode;
import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentList;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigMessage;
import cgn.config.message.ConfigMsg.Configuration;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.GetConfiguration;
import cgn.config.message.ConfigMsg.LanguageTextEntry;
import cgn.config.message.ConfigMsg.LanguageTextList;
import cgn.config.message.ConfigMsg.MessageType;
import cgn.config.message.ConfigMsg.SetConfiguration;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.proto.server.MainThread;
import cgn.csta.proto.server.MessageHandler;

import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConfigDBServer implements MessageHandler<ConfigMessage> {

    private static Logger logger = Logger.getLogger(ConfigDBServer.class);

    private final Map<Integer, ComponentTypeEntry> componentTypes = new LinkedHashMap<>();
    private final Map<Integer, ComponentEntry> components = new LinkedHashMap<>();
    private final Map<Integer, ConfigurationEntry> entries = new LinkedHashMap<>();
    /** Language texts by locale, then by key. */
    private final Map<String, Map<String, String>> languageTexts = new HashMap<>();
    private int lastId = 0;

    /**
     * Takes the seed's component_type_list, component_list, configuration and languagetext_list (root locale).
     */
    public ConfigDBServer(ConfigMessage seed) {
        for (ComponentTypeEntry componentType : seed.getComponentTypeList().getComponentListList()) {
            componentTypes.put(componentType.getIdComponentType(), componentType);
        }
        for (ComponentEntry component : seed.getComponentList().getComponentListList()) {
            components.put(component.getIdComponent(), component);
            lastId = Math.max(lastId, component.getIdComponent());
        }
        for (ConfigurationEntry entry : seed.getConfiguration().getConfigurationEntryList()) {
            entries.put(entry.getIdConfigEntry(), entry);
            lastId = Math.max(lastId, entry.getIdConfigEntry());
        }
        setLanguageTexts("", seed.getLanguagetextList().getLanguageTextListList());
    }

    public synchronized ConfigMessage handleMessage(ConfigMessage request) {
        logger.debug("handleMessage(" + request.getMessageType() + ")");
        ConfigMessage.Builder response = ConfigMessage.newBuilder();
        switch (request.getMessageType()) {
            case MT_REQ_GET_COMPONENT_TYPES:
                response.getComponentTypeListBuilder().addAllComponentList(componentTypes.values());
                return response.setMessageType(MessageType.MT_RES_COMPONENT_TYPE_LIST).build();
            case MT_REQ_GET_COMPONENTS:
                ComponentList.Builder componentList = response.getComponentListBuilder();
                for (ComponentEntry component : components.values()) {
                    if (!request.getGetComponents().hasIdComponentType()
                            || component.getIdComponentType() == request.getGetComponents().getIdComponentType()) {
                        componentList.addComponentList(component);
                    }
                }
                return response.setMessageType(MessageType.MT_RES_COMPONENT_LIST).build();
            case MT_REQ_GET_CONFIGURATION:
                GetConfiguration filter = request.getGetConfiguration();
                Configuration.Builder configuration = response.getConfigurationBuilder();
                for (ConfigurationEntry entry : entries.values()) {
                    ComponentEntry component = components.get(entry.getIdComponent());
                    if ((!filter.hasIdComponent() || entry.getIdComponent() == filter.getIdComponent())
                            && (!filter.hasIdComponentType()
                                || component.getIdComponentType() == filter.getIdComponentType())) {
                        configuration.addConfigurationEntry(entry);
                    }
                }
                return response.setMessageType(MessageType.MT_RES_CONFIGURATION).build();
            case MT_REQ_SET_CONFIGURATION:
                return ack(setConfiguration(request.getSetConfiguration()));
            case MT_REQ_ADD_COMPONENT:
                return ack(addComponent(request.getAddComponent().getComponentName(),
                                        request.getAddComponent().getIdComponentType()));
            case MT_REQ_DELETE_COMPONENT:
                int id = request.getDeleteComponent().getIdComponent();
                if (components.remove(id) == null) {
                    return ack("Component by id " + id + " not found.");
                }
                entries.values().removeIf(entry -> entry.getIdComponent() == id);
                return ack(null);
            case MT_REQ_GET_LANGUAGE_TEXT:
                Map<String, String> texts =
                    languageTexts.getOrDefault(request.getGetLanguagetext().getLocale(), new HashMap<>());
                LanguageTextList.Builder languageTextList = response.getLanguagetextListBuilder();
                for (String key : request.getGetLanguagetext().getKeyList()) {
                    if (texts.containsKey(key)) {
                        languageTextList.addLanguageTextList(
                            LanguageTextEntry.newBuilder().setKey(key).setValue(texts.get(key)));
                    }
                }
                return response.setMessageType(MessageType.MT_RES_LANGUAGE_TEXT_LIST).build();
            case MT_REQ_SET_LANGUAGE_TEXT:
                setLanguageTexts(request.getSetLanguagetext().getLocale(),
                                 request.getSetLanguagetext().getLanguageTextListList());
                return ack(null);
            default:
                return ack("Unsupported message type: " + request.getMessageType());
        }
    }

    private String setConfiguration(SetConfiguration setConfiguration) {
        int componentId = setConfiguration.getIdComponent();
        if (!components.containsKey(componentId)) {
            return "Component by id " + componentId + " not found.";
        }
        Set<Integer> sent = new HashSet<>();
        for (ConfigurationEntry entry : setConfiguration.getConfiguration().getConfigurationEntryList()) {
            ConfigurationEntry stored = entry.hasIdConfigEntry() ? entries.get(entry.getIdConfigEntry()) : null;
            if (stored == null) {
                for (ConfigurationEntry candidate : entries.values()) {
                    if (candidate.getIdComponent() == componentId && candidate.getName().equals(entry.getName())) {
                        stored = candidate;
                    }
                }
            }
            ConfigurationEntry.Builder builder =
                stored == null ? ConfigurationEntry.newBuilder().setIdConfigEntry(++lastId) : stored.toBuilder();
            builder.mergeFrom(entry.toBuilder().clearIdConfigEntry().build()).setIdComponent(componentId);
            entries.put(builder.getIdConfigEntry(), builder.build());
            sent.add(builder.getIdConfigEntry());
        }
        if (setConfiguration.getMode() == SetMode.SET_MODE_DELETE) {
            entries.values().removeIf(entry -> entry.getIdComponent() == componentId
                && !sent.contains(entry.getIdConfigEntry()));
        }
        return null;
    }

    private String addComponent(String name, int componentTypeId) {
        if (!componentTypes.containsKey(componentTypeId)) {
            return "Component type by id " + componentTypeId + " not found.";
        }
        for (ComponentEntry component : components.values()) {
            if (component.getIdComponentType() == componentTypeId && component.getName().equals(name)) {
                return "Component " + name + " already exists.";
            }
        }
        components.put(++lastId, ComponentEntry.newBuilder().setIdComponent(lastId)
                                               .setIdComponentType(componentTypeId).setName(name).build());
        return null;
    }

    private void setLanguageTexts(String locale, List<LanguageTextEntry> languageTextList) {
        Map<String, String> texts = languageTexts.computeIfAbsent(locale, l -> new HashMap<>());
        for (LanguageTextEntry entry : languageTextList) {
            texts.put(entry.getKey(), entry.getValue());
        }
    }

    /** ACK_OK where there is no error, else ACK_NOK with it. */
    private static ConfigMessage ack(String error) {
        Ack.Builder ack = Ack.newBuilder().setAckCode(error == null ? AckCode.ACK_OK : AckCode.ACK_NOK);
        if (error != null) {
            logger.info(error);
            ack.setMessage(error);
        }
        return ConfigMessage.newBuilder().setMessageType(MessageType.MT_RES_ACK).setAck(ack).build();
    }

    public static void main(String[] args) throws IOException {
        ConfigMessage.Builder seed = ConfigMessage.newBuilder();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            TextFormat.merge(reader, seed);
        }
        MainThread<ConfigMessage> mainThread =
            new MainThread<ConfigMessage>("ConfigDB", new ConfigDBServer(seed.build()), Integer.parseInt(args[0]),
                                          ConfigMessage.class);
        mainThread.start();
        System.out.println("ConfigDB stand-in listening on port " + mainThread.getPort());
    }
}
