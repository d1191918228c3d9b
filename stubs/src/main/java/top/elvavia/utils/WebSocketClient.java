// Stand-in for the maker's utility library (not served by any registry): its WebSocket client, on Java-WebSocket.
package top.elvavia.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import org.java_websocket.handshake.ServerHandshake;

/**
 * A text WebSocket client that can connect again after a disconnect. onDisconnected runs when an
 * open connection closes, not when a connect attempt fails.
 */
public class WebSocketClient {
    private final URI uri;
    private final Consumer<String> onMessage;
    private final Consumer<Throwable> onError;
    private final Runnable onConnected;
    private final Runnable onDisconnected;
    private volatile org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(String url, Consumer<String> onMessage, Consumer<Throwable> onError,
                           Runnable onConnected, Runnable onDisconnected) throws URISyntaxException {
        this.uri = new URI(url);
        this.onMessage = onMessage;
        this.onError = onError;
        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
    }

    /**
     * Blocks until the connection is open; throws when it cannot be opened.
     */
    public void connect() throws IOException, InterruptedException {
        // Java-WebSocket clients connect once, so each attempt gets a new one.
        client = new org.java_websocket.client.WebSocketClient(uri) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                onConnected.run();
            }

            @Override
            public void onMessage(String message) {
                onMessage.accept(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (opened) {
                    onDisconnected.run();
                }
            }

            @Override
            public void onError(Exception e) {
                onError.accept(e);
            }
        };
        if (!client.connectBlocking()) {
            throw new IOException("Failed to connect to " + uri);
        }
    }

    public void sendMessage(String message) {
        client.send(message);
    }

    /**
     * Closes the connection and waits until it is closed.
     */
    public void disconnect() {
        try {
            client.closeBlocking();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
