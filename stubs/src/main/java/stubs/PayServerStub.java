// Stand-in for the pay server, which can't be had here: a plain in-memory server on 127.0.0.1 for
// the tests and the example, serving the order routes and the command gateway on one port. As a
// billing stand-in it keeps every order unpaid; only a caller's own markPaid marks one paid.
package stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import fi.iki.elonen.NanoWSD;

/**
 * Serves /global/ping, /global/put, /global/get and the /cmdGateway WebSocket, checking the
 * secrets it was created with.
 */
public class PayServerStub extends NanoWSD {
    private final String putSk;
    private final String getSk;
    private final String gatewaySk;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> gateways = new ConcurrentHashMap<>();

    public PayServerStub(String putSk, String getSk, String gatewaySk) throws IOException {
        super("127.0.0.1", 0);
        this.putSk = putSk;
        this.getSk = getSk;
        this.gatewaySk = gatewaySk;
        // No socket read timeout, or an idle gateway connection is dropped.
        start(0, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /**
     * Plain bodies: a gzip body is written after its headers, and a caller that closes a response
     * unread would leave it failing with a logged broken pipe.
     */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if ("/cmdGateway".equals(session.getUri()) && !gatewaySk.equals(session.getParms().get("sk"))) {
            return BlogServerStub.forbidden();
        }
        return super.serve(session);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Map<String, String> p = session.getParms();
        switch (session.getUri()) {
            case "/global/ping":
                return newFixedLengthResponse("pong");
            case "/global/put":
                if (!putSk.equals(p.get("putNotPayOrderSk"))) {
                    return BlogServerStub.forbidden();
                }
                try {
                    byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    JSONObject order = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                    orders.put(order.getString("orderId"), order.fluentPut("payDateTime", -1));
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
                }
                return newFixedLengthResponse("ok");
            case "/global/get":
                JSONObject order = orders.get(p.getOrDefault("orderId", ""));
                if (order == null || !getSk.equals(p.get("getNotPayOrderSk"))) {
                    return BlogServerStub.forbidden();
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", order.toJSONString());
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, session.getUri());
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        String serverId = handshake.getParms().get("serverId");
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                gateways.put(serverId, this);
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                gateways.remove(serverId, this);
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
                String text = message.getTextPayload();
                try {
                    send("ping".equals(text) ? "pong:" + System.currentTimeMillis() : "error:" + text);
                } catch (IOException e) {
                    onException(e);
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }

    /**
     * Marks the order paid, as a buyer's payment would, and sends "success:" with its eleven
     * '☺'-separated fields to the gateway connection of its server.
     */
    public void markPaid(String orderId) throws IOException {
        JSONObject order = orders.get(orderId).fluentPut("payDateTime", System.currentTimeMillis());
        String fields = Stream.of("orderId", "serverId", "productName", "amount", "onePrice", "discount",
                        "orderName", "successUrl", "createDate", "payDateTime", "userId")
                .map(order::getString).collect(Collectors.joining("☺"));
        gateways.get(order.getString("serverId")).send("success:" + fields);
    }

    /**
     * Drops the gateway connection of a server, as a network failure would.
     */
    public void dropGateway(String serverId) throws IOException {
        gateways.get(serverId).close(WebSocketFrame.CloseCode.GoingAway, "dropped", false);
    }
}
