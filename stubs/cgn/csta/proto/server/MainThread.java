/*
 * Stand-in for the CTI framework's MainThread (cgn.csta.proto), which no registry serves:
 * a socket server that hands each length-delimited protobuf request to a MessageHandler and writes its answer back.
 */
package cgn.csta.proto.server;

import com.google.protobuf.Internal;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class MainThread<T extends Message> extends Thread {

    private static Logger logger = Logger.getLogger(MainThread.class);

    private final MessageHandler<T> handler;
    private final Parser<T> parser;
    private final ServerSocket serverSocket;

    /**
     * Binds the port at once (0 takes a free one), so that getPort() answers as soon as start() has returned.
     */
    @SuppressWarnings("unchecked")
    public MainThread(String name, MessageHandler<T> handler, int port, Class<T> messageClass) {
        super(name);
        this.handler = handler;
        this.parser = (Parser<T>) Internal.getDefaultInstance(messageClass).getParserForType();
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException ex) {
            throw new IllegalStateException("Port " + port + " can't be bound", ex);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        logger.info(getName() + " listening on port " + getPort());
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), getName() + "-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException ex) {
                if (!serverSocket.isClosed()) {
                    logger.error("accept() ", ex);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            T request;
            while ((request = parser.parseDelimitedFrom(s.getInputStream())) != null) {
                T response = handler.handleMessage(request);
                if (response != null) {
                    response.writeDelimitedTo(s.getOutputStream());
                    s.getOutputStream().flush();
                }
            }
        } catch (IOException ex) {
            logger.debug("connection ended: " + ex);
        }
    }

    public void stopSmoothly() {
        logger.info("stopSmoothly() " + getName());
        try {
            serverSocket.close();
        } catch (IOException ex) {
            logger.warn("stopSmoothly() ", ex);
        }
    }
}
