package cgn.csta.configdbclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the ConfigDB stand-in from stubs/ once per test JVM, in its own JVM on a free port, and hands its
 * port to the client classes as the JSS would, before any of them loads.
 */
final class ConfigDBStandIn {

    private static Process process;

    static synchronized void start() throws IOException {
        // All three test classes call this; the synchronized check starts the server only once per
        // JVM.
        if (process != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port 0 lets the server take a free port. It runs on the same classpath so it can find
        // its class and the seed file.
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                     "cgn.config.server.ConfigDBServer", "0", "stubs/configdb-seed.txtpb")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null) {
            throw new IOException("the ConfigDB stand-in did not start");
        }
        // The port is the last word of the first output line, e.g. "...listening on port 40123"
        // gives "40123".
        System.setProperty("cgn.jss.process.ConfigDBPort", line.substring(line.lastIndexOf(' ') + 1));
    }
}
