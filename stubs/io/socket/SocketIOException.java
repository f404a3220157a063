package io.socket;

/**
 * Replacement for the old socket.io client's error, handed to IOCallback.onError.
 */
public class SocketIOException extends Exception {

    public SocketIOException(String message) {
        super(message);
    }
}
