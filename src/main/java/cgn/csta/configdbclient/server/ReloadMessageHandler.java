/*
 * Answers reload requests that arrive as ConfigMessage. It reads the component id, fetches the
 * component from the config DB client, and runs the reloader registered for that component's type
 * name. The result is returned as an ack message: OK if no exception occurred, NOK otherwise.
 * Reloaders are added by type name before the listener starts.
 */
package cgn.csta.configdbclient.server;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClientImpl;
import cgn.csta.configdbclient.ConfigDBClientInterface;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.proto.server.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReloadMessageHandler implements MessageHandler<ConfigMsg.ConfigMessage> {

    private static final Logger logger = Logger.getLogger(ReloadMessageHandler.class);

    /**
     * Keyed by component type name, for example "log4j.properties".
     */
    private Map<String, ComponentReloader> reloadersByComponentType;

    public ReloadMessageHandler() {
        this.reloadersByComponentType = new HashMap<String, ComponentReloader>();
    }

    /**
     * Only MT_REQ_RELOAD_COMPONENT gets a reply; any other type is logged and gets null.
     */
    public ConfigMsg.ConfigMessage handleMessage(ConfigMsg.ConfigMessage request) {
        ConfigMsg.Ack ack;
        switch (request.getMessageType()) {
            case MT_REQ_RELOAD_COMPONENT:
                try {
                    int id = request.getReloadComponent().getIdComponent();
                    ConfigDBClientInterface configDBClient = ConfigDBClientImpl.getInstance();
                    Component component = configDBClient.getComponentByID(id);
                    // At most one reloader runs. If no type matches, the loop ends quietly and the
                    // reply is still ACK_OK.
                    for (String type : reloadersByComponentType.keySet()) {
                        if (type.equals(component.getComponentType().getName())) {
                            reloadersByComponentType.get(type).reloadComponent(component);
                            break;
                        }
                    }
                    ack = ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_OK).build();
                } catch (Exception e) {
                    ConfigMsg.Ack.Builder nokBuilder = ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK);
                    // protobuf setters reject null, and many exceptions carry no message
                    if (e.getMessage() != null) {
                        nokBuilder.setMessage(e.getMessage());
                    }
                    ack = nokBuilder.build();
                }
                return ConfigMsg.ConfigMessage.newBuilder().setMessageType(ConfigMsg.MessageType.MT_RES_ACK).setAck(ack).build();
            default:
                logger.error("Incoming message type: " + request.getMessageType());
        }
        return null;
    }

    public void addReloader(String componentType, ComponentReloader componentReloader) {
        // Registering the same type again replaces the earlier reloader.
        reloadersByComponentType.put(componentType, componentReloader);
    }

    public void addReloaders(Map<String, ComponentReloader> componentReloaders) {
        // Entries already present under the same type names are overwritten.
        reloadersByComponentType.putAll(componentReloaders);
    }


}
