package cgn.csta.configdbclient.server;

import cgn.csta.configdbclient.entity.Component;

/**
 * Reloads one component; the handler picks the reloader by component type name.
 */
public interface ComponentReloader {

    void reloadComponent(Component component) throws Exception;

}
