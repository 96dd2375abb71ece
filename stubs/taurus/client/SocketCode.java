// Stand-in for the framework's client: the outcome handed to "connect" listeners.
package taurus.client;

public enum SocketCode {
    Connect,
    ExceptionOnConnect
}
