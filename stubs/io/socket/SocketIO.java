/*
 * Connect, disconnect and connect-error events map to the matching IOCallback methods. An incoming
 * "message" event goes to onMessage, as a JSONObject or else as a string, and other events go to
 * on. The ack argument is always null.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Replacement for the old socket.io client API that Comunicador is written for; it hands on to
 * io.socket:socket.io-client with its own reconnection off, since Comunicador reconnects by itself.
 */
public class SocketIO {

    private final Socket socket;

    public SocketIO(String url) throws MalformedURLException {
        new URL(url);
        IO.Options opcoes = new IO.Options();
        opcoes.forceNew = true;
        opcoes.reconnection = false;
        socket = IO.socket(URI.create(url), opcoes);
    }

    public void connect(IOCallback callback) {
        socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect());
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onError(
                new SocketIOException(args.length > 0 ? String.valueOf(args[0]) : "connect_error")));
        socket.onAnyIncoming(args -> {
            String event = String.valueOf(args[0]);
            Object[] dados = Arrays.copyOfRange(args, 1, args.length);
            if (!event.equals("message")) {
                callback.on(event, null, dados);
            } else if (dados.length > 0 && dados[0] instanceof JSONObject) {
                callback.onMessage((JSONObject) dados[0], null);
            } else {
                callback.onMessage(dados.length > 0 ? String.valueOf(dados[0]) : "", null);
            }
        });
        socket.connect();
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void send(String texto) {
        socket.send(texto);
    }
}
