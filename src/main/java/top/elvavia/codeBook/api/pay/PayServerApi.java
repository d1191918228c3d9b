/*
 * Client for the pay server that pairs pooled HTTP calls (ping, put, get) with a long-lived
 * command-gateway WebSocket. The constructor chain fills in defaults: serverId "_IP_", 200 total
 * and 20 per-route connections, and a one-minute heartbeat. It then derives the gateway URL from
 * the HTTP URL, connects, and schedules the heartbeat. A two-thread scheduler runs the heartbeat
 * and, after each disconnect, a reconnect loop. allowReconnect serves as the open flag: close
 * clears it so both tasks stop acting, then releases the HTTP client, socket and scheduler.
 */
package top.elvavia.codeBook.api.pay;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import top.elvavia.codeBook.api.exection.Warn;
import top.elvavia.utils.StrUtils;

public class PayServerApi implements Closeable {
    private final CloseableHttpClient httpClient;
    private final String payServerUrl;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String serverId;
    private final ScheduledExecutorService scheduler;
    private CmdGatewayClient cmdGatewayClient;
    /**
     * Read from the scheduler threads through isOpen to decide whether to reconnect or ping.
     */
    private boolean allowReconnect = true;


    public PayServerApi(String payServerUrl, String webSocketSk, Consumer<StatusOrder> onMessageReceived, Consumer<Throwable> onError, Runnable onConnected) throws Exception {
        this(payServerUrl, "_IP_", webSocketSk, onMessageReceived, onError, onConnected);
    }

    public PayServerApi(String payServerUrl, String serverId, String webSocketSk, Consumer<StatusOrder> onMessageReceived, Consumer<Throwable> onError, Runnable onConnected) throws Exception {
        this(payServerUrl, serverId, webSocketSk, onMessageReceived, onError, onConnected, 200, 20);
    }

    public PayServerApi(String payServerUrl, String serverId, String webSocketSk, Consumer<StatusOrder> onMessageReceived, Consumer<Throwable> onError, Runnable onConnected, int maxTotal, int maxPerRoute) throws Exception {
        this(payServerUrl, serverId, webSocketSk, onMessageReceived, onError, onConnected, maxTotal, maxPerRoute, 1L, TimeUnit.MINUTES);
    }

    public PayServerApi(String payServerUrl, String serverId, String webSocketSk, Consumer<StatusOrder> onMessageReceived, Consumer<Throwable> onError, Runnable onConnected, int maxTotal, int maxPerRoute, long pingTimeSpilt, TimeUnit pingTimeUnit) throws Exception {
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(maxTotal);
        connManager.setDefaultMaxPerRoute(maxPerRoute);

        httpClient = HttpClients.custom().setConnectionManager(connManager).build();
        this.payServerUrl = payServerUrl;

        // 初始化 WebSocketClient
        String[] strings = StrUtils.splitBy(payServerUrl, ':', 2);
        // Everything before the colon is the scheme. The rest, starting with "//host", is reused
        // unchanged behind the WebSocket scheme, so http maps to ws and https to wss.
        String scheme = strings[0];
        String wsScheme;
        // A scheme containing an 's' anywhere gets the wss scheme. All others get ws.
        if (scheme.lastIndexOf('s') != -1) {
            wsScheme = "wss:";
        } else {
            wsScheme = "ws:";
        }
        // The server id and sk travel as query parameters of the gateway URL.
        String gatewayUrl = wsScheme + strings[1] + "/cmdGateway?serverId=" + serverId + "&sk=" + webSocketSk;
        this.serverId = serverId;
        // 一个线程用于断线重连，一个线程用于心跳包
        scheduler = Executors.newScheduledThreadPool(2);
        // This runnable is the disconnect callback, so a new retry loop starts on every
        // disconnect.
        cmdGatewayClient = new CmdGatewayClient(gatewayUrl, onMessageReceived, onError, onConnected, () -> {
            // 断开连接后每 2 秒尝试重新连接一次
            CompletableFuture<ScheduledFuture<?>> retry = new CompletableFuture<>();
            // The task must cancel itself, but its ScheduledFuture exists only once
            // scheduleAtFixedRate returns. With a zero initial delay the task may already be
            // running, so it waits on retry.join until the handle is completed here.
            retry.complete(scheduler.scheduleAtFixedRate(() -> {
                try {
                    if (isOpen()) {
                        cmdGatewayClient.connect();
                    }
                    // Cancels only this retry task, so the heartbeat keeps running. It is reached
                    // once an attempt returns without throwing, or after close(); a thrown
                    // exception leaves the loop retrying.
                    retry.join().cancel(false);
                } catch (Exception e) {
                    // The failure is reported as a Warn and the loop tries again two seconds
                    // later.
                    onError.accept(new Warn("无法与支付服务器通信，但我们正在尝试重新连接~~~", e));
                }
            }, 0, 2, TimeUnit.SECONDS));
        });
        // The first connection attempt is made directly, so a failure here propagates out of the
        // constructor.
        cmdGatewayClient.connect();
        // Starts immediately and repeats every pingTimeSpilt units. The server's "pong" reply
        // updates the time returned by getLastPingTime.
        scheduler.scheduleAtFixedRate(() -> {
            if (isOpen()) {
                try {
                    cmdGatewayClient.sendMessage("ping");
                } catch (Exception e) {
                    onError.accept(new Warn("心跳数据发送失败，时间：" + System.currentTimeMillis(), e));
                }
            }
        }, 0, pingTimeSpilt, pingTimeUnit);
    }

    /**
     * 测试支付服务器是否可用
     *
     * @return 支付服务器是否可用
     */
    public boolean ping() {
        // Only status 200 counts as available. An I/O failure is rethrown as a RuntimeException
        // rather than returning false.
        HttpGet httpGet = new HttpGet(payServerUrl + "/global/ping");
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode == 200;
        } catch (IOException e) {
            throw new RuntimeException("Failed to ping pay server", e);
        }
    }

    /**
     * 新增订单，需要记录返回值
     *
     * @param order 订单对象
     * @return 是否添加成功
     */
    public boolean put(Order order, String putSk) {
        HttpPost httpPost = new HttpPost(payServerUrl + "/global/put?putNotPayOrderSk=" + putSk);
        httpPost.setHeader("Content-Type", "application/json");
        try {
            // Mutates the caller's order, replacing any serverId it carried with this client's id.
            order.setServerId(serverId);
            // Jackson serializes through the getters, so the computed price is sent along with its
            // inputs.
            String json = objectMapper.writeValueAsString(order);
            httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                return statusCode == 200;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to put order", e);
        }
    }

    /**
     * 根据订单ID获取特定订单
     *
     * @param orderId 订单ID
     * @param getSk   获取订单需要的sk
     * @return 对应支付服务器的订单对象
     */
    public Order get(String orderId, String getSk) {
        HttpGet httpGet = new HttpGet(payServerUrl + "/global/get?orderId=" + orderId + "&getNotPayOrderSk=" + getSk);
        httpGet.setHeader("Accept", "application/json");

        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status throws directly. The IOException catch below does not wrap it.
            if (statusCode != 200) {
                throw new RuntimeException("Failed to get order, status code: " + statusCode);
            }

            String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Deserialization goes through the @JsonCreator constructor, so price is taken from
            // the response, not recomputed.
            return objectMapper.readValue(responseBody, Order.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to get order", e);
        }
    }

    /**
     * 为生成支付链接
     *
     * @param payType 支付类型
     * @param order   订单对象
     * @return 支付链接
     */
    public String createPayUrl(PayType payType, Order order) {
        // Built locally without contacting the server. Example: ALI_PAY and orderId "A1" give
        // payServerUrl + "/alipay/pay/A1".
        return payServerUrl + payType.getControllerName() + "/pay/" + order.getOrderId();
    }

    /**
     * Reflects only whether close has been called, not whether the socket is currently connected.
     */
    public boolean isOpen() {
        return allowReconnect;
    }

    public long getLastPingTime() {
        // Returns 0 until the first pong has been received.
        return cmdGatewayClient.getLastPingTime();
    }

    @Override
    public void close() {
        // Cleared first so heartbeat or reconnect runs that are already under way skip their ping
        // or connect.
        allowReconnect = false;
        try {
            httpClient.close();
        } catch (IOException ignored) {

        }
        cmdGatewayClient.close();
        // Under the executor's default policy, periodic tasks do not run again after shutdown.
        scheduler.shutdown();
    }

}
