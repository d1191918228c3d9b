/*
 * Each test gets a fresh PayServerStub with secrets put, get and ws, plus a PayServerApi for
 * server "shop" whose callbacks record status orders, errors and connects. Gateway events arrive
 * on other threads, so the lists are thread-safe and await polls for results. The tests cover put
 * and get with their secrets, the pay URL, gateway messages, reconnecting after drops and stopping
 * on close.
 */
package top.elvavia.codeBook.api.pay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.PayServerStub;

import static org.junit.jupiter.api.Assertions.*;

class PayServerApiTest {
    /**
     * Copy-on-write lists, because callbacks add to them from gateway threads while the test reads
     * them.
     */
    private final List<StatusOrder> received = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final AtomicInteger connects = new AtomicInteger();
    private PayServerStub server;
    private PayServerApi api;

    @BeforeEach
    void start() throws Exception {
        server = new PayServerStub("put", "get", "ws");
        api = open("ws");
    }

    @AfterEach
    void stop() {
        api.close();
        server.stop();
    }

    /**
     * The constructor connects to the gateway, so a wrong sk fails here, as
     * connectsTheGatewayAndRefusesAWrongSk expects.
     */
    private PayServerApi open(String webSocketSk) throws Exception {
        return new PayServerApi(server.url(), "shop", webSocketSk, received::add, errors::add, connects::incrementAndGet,
                20, 5, 100, TimeUnit.MILLISECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 × 50 ms, about 5 s, then asserts once more so a condition that never
        // holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void connectsTheGatewayAndRefusesAWrongSk() {
        // Exactly one connect comes from the constructor in start.
        assertEquals(1, connects.get());
        assertThrows(Exception.class, () -> open("wrong"));
    }

    @Test
    void pingReachesThePayServer() {
        assertTrue(api.ping());
    }

    @Test
    void createPayUrlNamesTheControllerAndTheOrder() {
        Order order = new Order("o1", "Book", 1, 2.0, 1.0, "A book", "http://127.0.0.1/ok", "u1");
        // ALI_PAY maps to /alipay/pay/{orderId} on the pay server's URL.
        assertEquals(server.url() + "/alipay/pay/o1", api.createPayUrl(PayType.ALI_PAY, order));
    }

    @Test
    void putThenGetReturnsTheOrderWithThisServerId() {
        Order order = new Order("o1", "书", 3, 10.0, 0.8, "Three books", "http://127.0.0.1/ok", "u1");
        // A wrong put sk returns false, while get throws RuntimeException for a wrong sk or an
        // unknown order; the server answers both with 403.
        assertFalse(api.put(order, "wrong"));
        assertTrue(api.put(order, "put"));
        Order got = api.get("o1", "get");
        // The order never set a server id, so "shop" comes from the client that put it.
        assertEquals("shop", got.getServerId());
        assertEquals("书", got.getProductName());
        assertEquals(24.0, got.getPrice(), 1e-9);
        assertThrows(RuntimeException.class, () -> api.get("o1", "wrong"));
        assertThrows(RuntimeException.class, () -> api.get("o2", "get"));
    }

    @Test
    void gatewayMessagesReachTheirCallbacks() throws Exception {
        // A heartbeat reply means the gateway is open and registered on the server; markPaid looks
        // up that connection and fails without it.
        await(() -> api.getLastPingTime() > 0);
        api.put(new Order("o1", "Book", 2, 3.0, 1.0, "Two books", "http://127.0.0.1/ok", "u1"), "put");
        // The server sends "success:" with the eleven fields; the order price is 2 × 3.0 × 1.0 =
        // 6.0.
        server.markPaid("o1");
        await(() -> received.size() == 1);
        assertEquals("success", received.get(0).getStatus());
        assertEquals("o1", received.get(0).getOrder().getOrderId());
        assertEquals(6.0, received.get(0).getOrder().getPrice(), 1e-9);
        assertTrue(received.get(0).getOrder().getPayDateTime() > 0);

        // A second client, as server "other", sends text that is not "ping"; the server answers
        // "error:hello", which should reach the error callback as "hello".
        CmdGatewayClient client = new CmdGatewayClient(server.url().replace("http", "ws") + "/cmdGateway?serverId=other&sk=ws",
                received::add, errors::add, () -> { }, () -> { });
        client.connect();
        client.sendMessage("hello");
        await(() -> !errors.isEmpty());
        assertEquals("hello", errors.get(0).getMessage());
        client.close();
    }

    @Test
    void reconnectsAfterADropWithTheHeartbeatStillRunning() throws Exception {
        for (int drop = 1; drop <= 2; drop++) {
            // Each drop should bring one reconnect, so the count goes to 2 and then 3, and a newer
            // ping time shows the heartbeat runs on the new connection.
            server.dropGateway("shop");
            int expected = drop + 1;
            await(() -> connects.get() == expected);
            long ping = api.getLastPingTime();
            await(() -> api.getLastPingTime() > ping);
        }
    }

    @Test
    void closeStopsReconnecting() throws Exception {
        api.close();
        // No reconnect within 2.5 s after close, so the count stays at the constructor's single
        // connect.
        Thread.sleep(2500);
        assertEquals(1, connects.get());
    }
}
