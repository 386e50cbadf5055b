/*
 * Starts ReloadComponentStarter servers, sends them reload requests over a ProtoClient socket, and
 * checks both the acknowledgement and the effect of the reload. The starter built without
 * arguments applies a log4j.properties component's settings to log4j; one built with a map from
 * type name to ComponentReloader runs the reloader registered for the reloaded component's type.
 * Each test stops its starter in finally so that it is shut down even when an assertion fails.
 */
package cgn.csta.configdbclient;

import static org.junit.Assert.assertEquals;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.server.ComponentReloader;
import cgn.csta.configdbclient.server.ReloadComponentStarter;
import cgn.csta.proto.client.ProtoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/** ReloadComponentStarter with ReloadMessageHandler and Log4jReloader. */
public class ReloadTest {

    private static ConfigDBClientInterface client;

    @BeforeClass
    public static void startConfigDB() throws Exception {
        ConfigDBStandIn.start();
        client = ConfigDBClientImpl.getInstance();
    }

    /**
     * Uses one connection per request, sending MT_REQ_RELOAD_COMPONENT for the id and reading
     * exactly one reply; a reply of any type other than an ACK fails the test before the Ack is
     * returned.
     */
    private static ConfigMsg.Ack reload(ReloadComponentStarter starter, int componentId) throws Exception {
        ProtoClient<ConfigMsg.ConfigMessage> reloadClient =
            new ProtoClient<>(starter.getPort(), "127.0.0.1", ConfigMsg.ConfigMessage.class);
        reloadClient.initConnection();
        reloadClient.writeToSocket(ConfigMsg.ConfigMessage.newBuilder()
            .setMessageType(ConfigMsg.MessageType.MT_REQ_RELOAD_COMPONENT)
            .setReloadComponent(ConfigMsg.ReloadComponent.newBuilder().setIdComponent(componentId)).build());
        ConfigMsg.ConfigMessage response = reloadClient.readFromSocket();
        reloadClient.closeConnection();
        assertEquals(ConfigMsg.MessageType.MT_RES_ACK, response.getMessageType());
        return response.getAck();
    }

    @Test
    public void reloadAppliesLog4jSettingsOfTheComponent() throws Exception {
        // Works on a copy so that log4j.properties/example keeps "INFO, console", which OldApiTest
        // expects.
        client.copyComponentByTypeNameAndName("log4j.properties", "example", "reloaded");
        Component component = client.getComponentByTypeNameAndName("log4j.properties", "reloaded");
        Configuration rootLogger = client.getConfigurationByComponentAndName(component, "log4j.rootLogger");
        rootLogger.setValue("WARN, console");
        component.isModified(rootLogger);
        // The change is saved before the reload, so that the reload has WARN to read.
        client.saveComponentValues(component, true);

        ReloadComponentStarter starter = new ReloadComponentStarter();
        starter.start();
        try {
            assertEquals(ConfigMsg.AckCode.ACK_OK, reload(starter, component.getId()).getAckCode());
            // The root level can only be WARN if the reload read the saved value and applied it.
            assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
        } finally {
            starter.stop();
        }
    }

    @Test
    public void reloadRunsTheReloaderOfTheTypeAndAnswersNokWhenItFails() throws Exception {
        List<Component> reloaded = new ArrayList<>();
        // Makes every reload of a log4j.properties component fail, so that the starter must turn
        // the exception into ACK_NOK.
        ComponentReloader failing = component -> {
            throw new IllegalStateException("cannot reload " + component.getName());
        };
        ReloadComponentStarter starter = new ReloadComponentStarter(Map.of("application", reloaded::add, "log4j.properties", failing));
        starter.start();
        try {
            Component example = client.getComponentByTypeNameAndName("application", "example");
            assertEquals(ConfigMsg.AckCode.ACK_OK, reload(starter, example.getId()).getAckCode());
            // The application reloader must have run exactly once, with example.
            assertEquals(List.of(example), reloaded);
            ConfigMsg.Ack failed = reload(starter, client.getComponentByTypeNameAndName("log4j.properties", "example").getId());
            assertEquals(ConfigMsg.AckCode.ACK_NOK, failed.getAckCode());
            // The exception's message is passed back in the Ack.
            assertEquals("cannot reload example", failed.getMessage());
            // Id -1 names no component, so the reload is answered with ACK_NOK.
            assertEquals(ConfigMsg.AckCode.ACK_NOK, reload(starter, -1).getAckCode());
        } finally {
            starter.stop();
        }
    }
}
