package cgn.csta.configdbclient.entity;

import cgn.csta.configdbclient.ConfigDBClientInterface;

import org.apache.log4j.Logger;

public class ComponentType {

    private static Logger logger = Logger.getLogger(ComponentType.class);

    private int id;
    private String name;
    private ConfigDBClientInterface configDBClient;

    public ComponentType(int id, String name, ConfigDBClientInterface configDBClient) {
        this.id = id;
        this.name = name;
        this.configDBClient = configDBClient;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Brings a component of this type in line with what was saved: its modified configurations are
     * dropped and its configurations are read again.
     */
    public void componentChanged(Component component) {
        logger.trace("componentChanged(" + component.getId() + ")");
        component.getModifiedConfigurations().clear();
        component.getConfigurations(true);
    }
}
