/*
 * The library's example: what a program that uses it does, run against the ConfigDB stand-in
 * (its port given as -Dcgn.jss.process.ConfigDBPort). See the README.
 */
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.ConfigDBClientImpl;
import cgn.csta.configdbclient.ConfigDBClientInterface;
import cgn.csta.configdbclient.Log4jLoader;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.ComponentType;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.server.ReloadComponentStarter;
import cgn.csta.proto.client.ProtoClient;

public class ConfigDBExample {

    public static void main(String[] args) throws Exception {
        // Logging is configured before any client is created, so the ConfigDB calls below log with
        // the loaded log4j settings; the root level is then printed to show which level was
        // applied.
        Log4jLoader.getInstance("example").loadLog4jProperties();
        System.out.println("log4j root level: " + org.apache.log4j.Logger.getRootLogger().getLevel());

        ConfigDBClientInterface client = ConfigDBClientImpl.getInstance();
        for (ComponentType componentType : client.getAllComponentType()) {
            System.out.println("component type " + componentType.getId() + ": " + componentType.getName());
        }
        for (Component component : client.getComponentByTypeName("application")) {
            System.out.println("application component " + component.getId() + ": " + component.getName());
        }

        Component component = client.getComponentByTypeNameAndName("application", "example");
        for (Configuration configuration : component.getConfigurations()) {
            System.out.println(configuration.getName() + " = " + configuration.getValue() + " ["
                + configuration.getFlagString() + "] " + configuration.getDescription());
        }

        // The timeout value is changed only on the fetched Configuration object; nothing is sent
        // to the database until saveComponentValues runs.
        Configuration timeout = client.getConfigurationByComponentAndName(component, "timeout");
        timeout.setValue("60");
        component.isModified(timeout);
        client.saveComponentValues(component, true);
        // The timeout is read back through the client after saving, so the printed value shows
        // whether "60" was stored.
        System.out.println("saved timeout: " + client.getConfigurationByComponentAndName(component, "timeout").getValue());

        // The copy is then read by its new name, "example-copy", to show its configurations next
        // to the original's.
        client.copyComponent(component, "example-copy");
        for (Configuration configuration : client.getConfigurationByComponentTypeNameAndComponentName("application", "example-copy")) {
            System.out.println("copy: " + configuration.getName() + " = " + configuration.getValue());
        }
        // The copy is deleted again, so the printed count of application components should match
        // the count before the copy was made.
        client.deleteComponentByTypeNameAndName("application", "example-copy");
        System.out.println("copy deleted, application components: " + client.getComponentByTypeName("application").size());

        ReloadComponentStarter starter = new ReloadComponentStarter();
        // The reload server is started first, because the socket client below connects to the port
        // it reports.
        starter.start();
        ProtoClient<ConfigMsg.ConfigMessage> reloadClient =
            new ProtoClient<ConfigMsg.ConfigMessage>(starter.getPort(), "127.0.0.1", ConfigMsg.ConfigMessage.class);
        reloadClient.initConnection();
        // The reload request names the id of the "example" component of type log4j.properties, not
        // the application component edited above.
        int log4jComponentId = client.getComponentByTypeNameAndName("log4j.properties", "example").getId();
        reloadClient.writeToSocket(ConfigMsg.ConfigMessage.newBuilder()
            .setMessageType(ConfigMsg.MessageType.MT_REQ_RELOAD_COMPONENT)
            .setReloadComponent(ConfigMsg.ReloadComponent.newBuilder().setIdComponent(log4jComponentId)).build());
        // One reply is read for the one request sent, and its ack code is printed.
        System.out.println("reload of component " + log4jComponentId + ": " + reloadClient.readFromSocket().getAck().getAckCode());
        // The client connection is closed before the server is stopped.
        reloadClient.closeConnection();
        starter.stop();

        System.out.println("timeout read with ConfigDBClient: " + new ConfigDBClient("example").readConfig("timeout", "application"));
    }
}
