/*
 * Stand-in for the JSS process controller's client (cgn.csta.proto.jss). The JSS is a host program that is
 * not rebuilt here: it hands its processes the ConfigDB port as the system property cgn.jss.process.ConfigDBPort.
 */
package cgn.csta.proto.jss;

import cgn.csta.proto.exception.CommunicationException;

public class PCMessageClient {

    public int getConfigDBPort() throws CommunicationException {
        String port = System.getProperty("cgn.jss.process.ConfigDBPort");
        if (port == null) {
            throw new CommunicationException("cgn.jss.process.ConfigDBPort is not set");
        }
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException ex) {
            throw new CommunicationException("cgn.jss.process.ConfigDBPort is not a number: " + port, ex);
        }
    }
}
