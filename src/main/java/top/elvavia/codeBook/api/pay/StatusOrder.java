package top.elvavia.codeBook.api.pay;

/**
 * A gateway status together with the order it is about; the order is null when the payload did
 * not parse.
 */
public class StatusOrder {
    private final String status;
    private final Order order;

    public StatusOrder(String status, Order order) {
        this.status = status;
        this.order = order;
    }

    public String getStatus() {
        return status;
    }

    public Order getOrder() {
        return order;
    }
}
