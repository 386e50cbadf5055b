/*
 * Exercises the deprecated ConfigDBClient and Log4jLoader against the same shared ConfigDB server.
 * The client is bound to the component name "example" at construction, and reads resolve that name
 * within the type they are given unless a component name is passed explicitly. Unknown types or
 * components throw ConfigDBException, while writes such as adding or deleting a component report
 * failure by returning false.
 */
package cgn.csta.configdbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/** The deprecated ConfigDBClient and Log4jLoader. */
@SuppressWarnings("deprecation")
public class OldApiTest {

    private static ConfigDBClient client;

    @BeforeClass
    public static void startConfigDB() throws Exception {
        ConfigDBStandIn.start();
        // Binds the client to component name "example"; the single-name reads below resolve to
        // application/example.
        client = new ConfigDBClient("example");
    }

    @Test
    public void readsConfigurationValues() throws Exception {
        assertEquals("localhost", client.readConfig("server.host", "application"));
        Map<String, String> values = client.readConfigMap("application");
        assertEquals(3, values.size());
        assertEquals("secret", values.get("server.password"));
        // The third argument overrides the bound name, reading log4j.properties/example, whose
        // root logger the Log4jLoader test expects at INFO.
        assertEquals("INFO, console", client.readConfig("log4j.rootLogger", "log4j.properties", "example"));
        int typeId = client.getComponentTypeId("application");
        // getComponentId(typeId) finds the bound component within that type, so reading by ids
        // must match reading by names.
        List<ConfigurationEntry> byIds = client.getAllConfiguration(client.getComponentId(typeId), typeId);
        assertEquals(byIds, client.getAllConfiguration("example", "application"));
        // Index 2 holds timeout, so this depends on the order in which the server returns the
        // entries.
        assertEquals("30", byIds.get(2).getValue());
    }

    @Test
    public void browsesTypesAndComponents() throws Exception {
        List<String> typeNames = new ArrayList<>();
        for (ComponentTypeEntry type : client.getComponentTypes()) {
            typeNames.add(type.getName());
        }
        assertTrue(typeNames.contains("log4j.properties") && typeNames.contains("application"));
        int typeId = client.getComponentTypeId("application");
        ComponentEntry example = client.getComponent("application", "example");
        assertEquals(typeId, example.getIdComponentType());
        assertEquals(example.getIdComponent(), client.getComponentId(typeId));
        assertTrue(client.getComponents(typeId).contains(example));
    }

    @Test
    public void writesConfigurationAndAddsAndDeletesComponents() throws Exception {
        assertTrue(client.addComponent("old-api", "application"));
        // A second add of the same name, this time by type id, is refused with false rather than
        // an exception.
        assertFalse(client.addComponent("old-api", client.getComponentTypeId("application")));
        int id = client.getComponent("application", "old-api").getIdComponent();
        List<ConfigurationEntry> entries = new ArrayList<>();
        entries.add(ConfigurationEntry.newBuilder().setName("colour").setValue("blue").setFlags(0).build());
        // SET_MODE_KEEP adds colour without touching any other entries of the new component.
        assertTrue(client.setConfiguration(entries, SetMode.SET_MODE_KEEP, id));
        assertEquals("blue", client.readConfig("colour", "application", "old-api"));
        assertTrue(client.deleteComponent(id));
        // Deleting an id that is already gone returns false.
        assertFalse(client.deleteComponent(id));
    }

    @Test
    public void writesAndReadsLanguageTexts() throws Exception {
        assertTrue(client.setLanguageTextList(Map.of("old-api.text", "Farbe"), Locale.GERMAN));
        assertEquals(Map.of("old-api.text", "Farbe"), client.getLanguageTextList(List.of("old-api.text"), Locale.GERMAN));
    }

    @Test
    public void loadsLog4jSettingsOncePerComponent() {
        // Loads the log4j settings of the "example" component, whose root logger is "INFO,
        // console".
        Log4jLoader.getInstance("example").loadLog4jProperties();
        assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
        Logger.getRootLogger().setLevel(Level.ERROR);
        // A second load for the same component changes nothing, so the ERROR level set by hand
        // survives.
        Log4jLoader.getInstance("example").loadLog4jProperties();
        assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
    }

    @Test
    public void unknownTypeOrComponentIsRefusedAndUnknownKeyIsNull() throws Exception {
        // An unknown key gives null, while an unknown type or component throws ConfigDBException.
        assertNull(client.readConfig("no.such.key", "application"));
        try {
            client.readConfig("server.host", "no.such.type");
            fail("an unknown component type was accepted");
        } catch (ConfigDBException expected) {
        }
        try {
            new ConfigDBClient("nobody").readConfigMap("application");
            fail("an unknown component was accepted");
        } catch (ConfigDBException expected) {
        }
    }
}
