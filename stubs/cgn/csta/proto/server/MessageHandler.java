/*
 * Stand-in for the CTI framework's MessageHandler (cgn.csta.proto), which no registry serves:
 * answers one request that a MainThread read; null sends no answer.
 */
package cgn.csta.proto.server;

public interface MessageHandler<T> {

    T handleMessage(T request);
}
