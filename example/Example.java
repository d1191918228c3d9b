/*
 * Runs the library end to end against local BlogServerStub and PayServerStub servers started here.
 * It logs in, saves an article with a cover, publishes it and mails a user, then stores an order,
 * builds its pay URL and reads it back. Each API object closes through try-with-resources before
 * its server stops in the finally block.
 */
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubs.BlogServerStub;
import stubs.PayServerStub;
import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.codeBook.api.pay.Order;
import top.elvavia.codeBook.api.pay.PayServerApi;
import top.elvavia.codeBook.api.pay.PayType;
import top.elvavia.utils.dataContainer.KeyValue;

/**
 * Uses the library as a caller would, against the stand-in servers from stubs/, started here.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        BlogServerStub blog = new BlogServerStub(new String[]{"7", "alice", "Alice", "secret"});
        // Both tokens are base64 URLs of the server's config and login routes, and
        // "alice"/"secret" matches the account given to the server, whose id is 7.
        try (LyMblApi api = LyMblApi.login("alice", "secret", blog.systemToken(), blog.loginToken())) {
            System.out.println("Logged in as " + api.getUser().getName());
            // The key is the new article id and the value is the cover's download URL; the test
            // expects the URL to carry "?sk=" only when the last argument is true.
            KeyValue<Long, String> saved = api.saveArticle(api.getDiskMirrorApi(), "Hello", "A first article", 1,
                    new ByteArrayInputStream(new byte[]{1, 2, 3}), "Java", "# Hello", StandardCharsets.UTF_8, false);
            System.out.println("Saved article " + saved.getKey() + " with cover " + saved.getValue());
            api.sendArticle(saved.getKey());
            System.out.println("Published article " + saved.getKey());
            // "7" is alice's own id, so she mails herself, and with no title given the default
            // title is used.
            System.out.println("Mail sent: " + api.sendMailTo("7", "<p>Hello</p>"));
        } finally {
            blog.stop();
        }

        // The secrets must match those passed to PayServerApi and to put and get; the gateway
        // handshake is refused with any other sk.
        PayServerStub pay = new PayServerStub("put-sk", "get-sk", "gateway-sk");
        try (PayServerApi payApi = new PayServerApi(pay.url(), "shop-1", "gateway-sk",
                statusOrder -> System.out.println(statusOrder.getStatus() + ": " + statusOrder.getOrder()),
                Throwable::printStackTrace, () -> System.out.println("Gateway connected"))) {
            // Amount 2 at 10.0 with discount 0.9 gives a price of 2 × 10.0 × 0.9 = 18.0, the same
            // rule OrderTest checks.
            Order order = new Order(UUID.randomUUID().toString(), "Book", 2, 10.0, 0.9, "Two books", "http://127.0.0.1/paid", "7");
            System.out.println("Order put: " + payApi.put(order, "put-sk"));
            System.out.println("Pay URL: " + payApi.createPayUrl(PayType.ALI_PAY, order));
            System.out.println("Read back: " + payApi.get(order.getOrderId(), "get-sk"));
        } finally {
            pay.stop();
        }
    }
}
