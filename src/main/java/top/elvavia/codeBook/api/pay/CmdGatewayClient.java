/*
 * Wraps a WebSocket connection to the pay server's command gateway and turns each text message
 * into a callback. A message is split on ':' with a limit of two; "success" messages are parsed
 * into an Order and handed on as a StatusOrder, "pong" records when it arrived, and any other
 * status goes to the error callback. Connect and disconnect events pass straight through to the
 * caller's runnables.
 */
package top.elvavia.codeBook.api.pay;

import java.io.Closeable;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import top.elvavia.utils.StrUtils;
import top.elvavia.utils.WebSocketClient;

public class CmdGatewayClient implements Closeable {
    private final WebSocketClient webSocketClient;
    /**
     * Stays 0 until the first pong arrives; written on the message callback and read through
     * getLastPingTime.
     */
    private long lastPingTime;

    public CmdGatewayClient(String webSocketUrl,
                            Consumer<StatusOrder> onMessageReceived,
                            Consumer<Throwable> onError,
                            Runnable onConnected,
                            Runnable onDisconnected) throws URISyntaxException {
        webSocketClient = new WebSocketClient(webSocketUrl,
                statusMessage -> {
                    String[] strings = StrUtils.splitBy(statusMessage, ':', 2);
                    // A message that does not split into exactly two parts is reported as a format
                    // error and dropped.
                    if (strings.length != 2) {
                        onError.accept(new Exception("消息格式错误：" + statusMessage));
                        return;
                    }
                    switch (strings[0]){
                        case "success":
                            // Order.parse returns null when the payload lacks eleven fields, so
                            // the StatusOrder can carry a null order.
                            onMessageReceived.accept(new StatusOrder(strings[0], Order.parse(strings[1])));
                            break;
                        case "pong":
                            lastPingTime = System.currentTimeMillis();
                            break;
                        default:
                            // The status word is dropped and only the payload text becomes the
                            // exception message.
                            onError.accept(new Exception(strings[1]));
                            break;
                    }
                }, onError, onConnected, onDisconnected);
    }

    public void connect() throws Exception {
        webSocketClient.connect();
    }

    public void sendMessage(String message) {
        webSocketClient.sendMessage(message);
    }

    public long getLastPingTime() {
        return lastPingTime;
    }

    @Override
    public void close() {
        webSocketClient.disconnect();
    }
}
