/*
 * Stand-in for the CTI framework's ProtoClient (cgn.csta.proto), which no registry serves:
 * a socket to a server that carries length-delimited protobuf messages of one class.
 */
package cgn.csta.proto.client;

import com.google.protobuf.Internal;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ProtoClient<T extends Message> {

    private static Logger logger = Logger.getLogger(ProtoClient.class);

    private final int port;
    private final String host;
    private final Parser<T> parser;
    private Socket socket;

    @SuppressWarnings("unchecked")
    public ProtoClient(int port, String host, Class<T> messageClass) {
        this.port = port;
        this.host = host;
        this.parser = (Parser<T>) Internal.getDefaultInstance(messageClass).getParserForType();
    }

    public void initConnection() throws IOException {
        logger.trace("initConnection(" + host + ":" + port + ")");
        socket = new Socket(host, port);
    }

    public void writeToSocket(T message) throws IOException {
        message.writeDelimitedTo(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    public T readFromSocket() throws IOException {
        T message = parser.parseDelimitedFrom(socket.getInputStream());
        if (message == null) {
            throw new IOException("Connection closed by " + host + ":" + port);
        }
        return message;
    }

    public void closeConnection() {
        logger.trace("closeConnection()");
        try {
            socket.close();
        } catch (IOException ex) {
            logger.warn("closeConnection() ", ex);
        }
    }
}
