/*
 * Gives log4j a separate logger hierarchy for each logging context name found in JNDI. The
 * constructor installs the single instance as log4j's global selector, so afterwards every logger
 * lookup goes through getLoggerRepository. Hierarchies are created on first lookup and kept in a
 * table. Log4jReloader then gets them back by name to reconfigure them.
 */
package cgn.csta.configdbclient.log4j;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RootCategory;

public class RepositorySelector implements org.apache.log4j.spi.RepositorySelector {

    private Hashtable<String,Hierarchy> ht;
    private Hierarchy defaultHierarchy;
    private static RepositorySelector instance;

    /**
     * The first call builds the selector and so installs it into log4j as a side effect.
     */
    public static RepositorySelector getInstance() {
        if ( instance == null ) {
            instance = new RepositorySelector();
        }
        return instance;
    }

    private RepositorySelector() {
        ht = new Hashtable<String,Hierarchy>();
        defaultHierarchy = new Hierarchy(new RootCategory(Level.DEBUG));
        LogManager.resetConfiguration();
        // The guard object is stored nowhere, so log4j refuses any later attempt to replace this
        // selector with a different guard.
        LogManager.setRepositorySelector(this, new Object());
    }

    public LoggerRepository getLoggerRepository() {

        String loggingContextName = null;
        try {
            // When no JNDI environment exists or the entry is missing, the lookup fails or yields
            // null, and the default hierarchy is used.
            Context ctx = new InitialContext();
            loggingContextName = (String) ctx.lookup("java:comp/env/logging-context");
        } catch (NamingException ne) { }

        if (loggingContextName == null)
            return defaultHierarchy;
        Hierarchy h = ht.get(loggingContextName);
        // Each new context name gets its own hierarchy with a DEBUG root, created once and reused
        // after that.
        if (h == null) {
            h = new Hierarchy(new RootCategory(Level.DEBUG));
            ht.put(loggingContextName, h);
        }
        return h;
    }

    public LoggerRepository getLoggerRepositroyByName(String name) {
        // Unlike getLoggerRepository, this never creates a hierarchy. An unknown name falls back
        // to the default one.
        if (ht.get(name) == null) {
            return defaultHierarchy;
        }
        return ht.get(name);
    }
}
