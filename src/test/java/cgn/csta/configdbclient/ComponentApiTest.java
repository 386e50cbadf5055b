/*
 * Exercises ConfigDBClientImpl's component and configuration API against the ConfigDB server that
 * ConfigDBStandIn.start() launches once per test JVM, whose data has the component types
 * "application" and "log4j.properties" and a component "example" under each. The BeforeClass
 * method resolves the shared client, the "application" type and its "example" component once, and
 * every test reads through those three fields. The server keeps its data for the whole JVM and
 * other test classes use it too, so each test that writes works on new component names (saved,
 * added-N, copy-N) and leaves "example" as the read tests expect it.
 */
package cgn.csta.configdbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.ComponentType;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** ConfigDBClientImpl with Component and Configuration. */
public class ComponentApiTest {

    /**
     * Shared by all tests; it is a singleton, so every test class in the JVM talks to the same
     * client.
     */
    private static ConfigDBClientInterface client;
    private static ComponentType application;
    private static Component example;

    @BeforeClass
    public static void startConfigDB() throws Exception {
        // Must run before ConfigDBClientImpl.getInstance(), because start() sets the system
        // property cgn.jss.process.ConfigDBPort that the client classes read the server port from.
        ConfigDBStandIn.start();
        client = ConfigDBClientImpl.getInstance();
        application = client.getComponentTypeByName("application");
        example = client.getComponentByTypeAndName(application, "example");
    }

    /**
     * Flattens configurations to a name-to-value map so that lists can be compared with Map.of
     * regardless of order; a TreeMap and a Map.of map are equal when their entries are, and a
     * duplicate name keeps the last value seen.
     */
    private static Map<String, String> values(List<Configuration> configurations) {
        Map<String, String> values = new TreeMap<>();
        for (Configuration configuration : configurations) {
            values.put(configuration.getName(), configuration.getValue());
        }
        return values;
    }

    /**
     * Every lookup overload must resolve to the same component, so these assertions also rely on
     * Component and ComponentType equality holding between separately fetched objects.
     */
    @Test
    public void looksUpTypesAndComponents() throws Exception {
        assertEquals("application", client.getComponentTypeByID(application.getId()).getName());
        // Exactly two component types are expected in the seeded data: application and
        // log4j.properties.
        assertEquals(2, client.getAllComponentType().size());
        assertEquals(example, client.getComponentByTypeNameAndName("application", "example"));
        assertEquals(example, client.getComponentByTypeIDAndName(application.getId(), "example"));
        assertEquals("example", client.getComponentByID(example.getId()).getName());
        // A Component built by hand from bare ids must still resolve its type to the same
        // ComponentType.
        assertEquals(application, new Component(example.getId(), application.getId(), "example").getComponentType());
        assertTrue(client.getComponentByType(application).contains(example));
        assertTrue(client.getComponentByTypeID(application.getId()).contains(example));
        assertTrue(client.getComponentByTypeName("application").contains(example));
        // The log4j.properties type also has a component named "example", so the type-filtered
        // lookups must not mix up components that share a name across types.
        Component log4j = client.getComponentByTypeNameAndName("log4j.properties", "example");
        assertFalse(client.getComponentByType(application).contains(log4j));
        assertTrue(client.getAllComponent().containsAll(List.of(example, log4j)));
    }

    /**
     * All five ways of reading the configuration of application/example must give the same three
     * name-value pairs.
     */
    @Test
    public void readsConfigurations() throws Exception {
        Map<String, String> expected = Map.of("server.host", "localhost", "server.password", "secret", "timeout", "30");
        assertEquals(expected, values(client.getConfigurationByComponent(example)));
        assertEquals(expected, values(client.getConfigurationByComponentID(example.getId())));
        assertEquals(expected, values(client.getConfigurationByComponentTypeNameAndComponentName("application", "example")));
        assertEquals(expected, values(client.getConfigurationByComponentTypeIDAndComponentName(application.getId(), "example")));
        // The true argument makes the component read its configurations again, as
        // ComponentType.componentChanged does after dropping modified ones.
        assertEquals(expected, values(example.getConfigurations(true)));
        assertTrue(client.getConfigurationByComponentType(application).containsAll(example.getConfigurations()));
        assertTrue(client.getAllConfiguration().containsAll(example.getConfigurations()));
        Configuration password = client.getConfigurationByComponentAndName(example, "server.password");
        assertEquals("secret", password.getValue());
        // A password entry keeps its cleartext value here and reports the flag string "Password".
        assertEquals("Password", password.getFlagString());
        assertEquals(example, password.getComponent());
        // An unknown configuration name gives null, while an unknown component throws
        // ConfigDBException.
        assertNull(client.getConfigurationByComponentAndName(example, "no.such.name"));
    }

    /**
     * Writes go to a copy named "saved" so that the values of "example" stay as the other tests
     * expect.
     */
    @Test
    public void savesChangedValuesKeepingOrDroppingTheOthers() throws Exception {
        client.copyComponent(example, "saved");
        Component component = client.getComponentByTypeAndName(application, "saved");
        Configuration timeout = client.getConfigurationByComponentAndName(component, "timeout");
        timeout.setValue("60");
        // Registers timeout as modified on the component; saveComponentValues with true keeps the
        // entries that were not sent, so all three remain and timeout reads 60.
        component.isModified(timeout);
        client.saveComponentValues(component, true);
        assertTrue(component.getModifiedConfigurations().isEmpty());
        assertEquals("60", values(component.getConfigurations()).get("timeout"));
        assertEquals(3, client.getConfigurationByComponent(component).size());

        Configuration host = client.getConfigurationByComponentAndName(component, "server.host");
        host.setValue("example.org");
        // With false, only the sent entries survive: the component's configurations shrink to
        // server.host alone, now example.org.
        component.addConfiguration(host);
        client.saveComponentValues(component, false);
        assertEquals(Map.of("server.host", "example.org"), values(component.getConfigurations()));
    }

    /**
     * Each add/delete pair covers another overload; the closing loop checks that no added-N
     * component is left, which fails if any delete overload misses its component.
     */
    @Test
    public void addsAndDeletesComponents() throws Exception {
        client.deleteComponent(client.addComponent(application, "added-1"));
        client.deleteComponentByID(client.addComponent("application", "added-2").getId());
        client.addComponent(application.getId(), "added-3");
        client.deleteComponentByTypeNameAndName("application", "added-3");
        client.addComponent(application, "added-4");
        client.deleteComponentByTypeAndName(application, "added-4");
        client.addComponent(application, "added-5");
        client.deleteComponentByTypeIDAndName(application.getId(), "added-5");
        for (Component component : client.getAllComponent()) {
            assertFalse(component.getName().startsWith("added-"));
        }
    }

    /**
     * Each copy overload must produce a component whose values equal those of example read afresh.
     */
    @Test
    public void copiesComponentWithItsValues() throws Exception {
        client.copyComponentByID(example.getId(), "copy-1");
        client.copyComponentByTypeNameAndName("application", "example", "copy-2");
        client.copyComponentByTypeAndName(application, "example", "copy-3");
        client.copyComponentByTypeIDAndName(application.getId(), "example", "copy-4");
        Map<String, String> expected = values(example.getConfigurations(true));
        for (String name : List.of("copy-1", "copy-2", "copy-3", "copy-4")) {
            assertEquals(expected, values(client.getConfigurationByComponentTypeNameAndComponentName("application", name)));
        }
    }

    @Test
    public void textsAreKeptByLocaleAndDescribeConfigurations() throws Exception {
        // The German text goes in under the key that, according to the assertions below, also
        // supplies the description of example's timeout configuration.
        client.setLanguageTexts(Locale.GERMAN, Map.of("application.timeout", "Zeitlimit in Sekunden"));
        assertEquals(Map.of("application.timeout", "Zeitlimit in Sekunden"),
                     client.getLanguageTexts(Locale.GERMAN, List.of("application.timeout")));
        // The root locale still gives the English text from the seeded data, so setting German
        // texts must not overwrite other locales.
        assertEquals(Map.of("application.timeout", "Timeout in seconds"),
                     client.getLanguageTexts(Locale.ROOT, List.of("application.timeout")));
        Configuration timeout = client.getConfigurationByComponentAndName(example, "timeout");
        assertEquals("Timeout in seconds", timeout.getDescription());
        // Switching the configuration's locale changes which locale's text getDescription returns.
        timeout.setLocale(Locale.GERMAN);
        assertEquals("Zeitlimit in Sekunden", timeout.getDescription());
    }

    @Test
    public void unknownNamesDuplicatesAndExistingCopyTargetsAreRefused() throws Exception {
        // Each call must throw ConfigDBException: two unknown components, a duplicate name within
        // the type, and a copy onto an existing name.
        List<ThrowingCall> refused = List.of(
            () -> client.getComponentByTypeNameAndName("application", "no-such-component"),
            () -> client.getComponentByID(-1),
            () -> client.addComponent(application, "example"),
            () -> client.copyComponent(example, "example"));
        for (ThrowingCall call : refused) {
            try {
                call.run();
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted call fails the test.
                fail("accepted, though ConfigDB has no such component or already has one");
            } catch (ConfigDBException expected) {
            }
        }
    }

    /**
     * Needed because Runnable cannot throw the checked ConfigDBException that the refused calls
     * declare.
     */
    private interface ThrowingCall {
        void run() throws ConfigDBException;
    }
}
