/*
 * Holds one payment order, built three ways: the short constructor for a new local order, the
 * Jackson creator for JSON from the server, and parse for the gateway's delimited text. The short
 * constructor and parse compute price as amount × onePrice × discount. The JSON creator takes
 * price exactly as sent. Only serverId and userId can change after construction, and
 * PayServerApi.put overwrites serverId before posting. toString renders the order as JSON through
 * fastjson2, while PayServerApi reads and writes it with Jackson.
 */
package top.elvavia.codeBook.api.pay;

import com.alibaba.fastjson2.JSON;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import top.elvavia.utils.StrUtils;

public class Order {
    private final String orderId;
    private final String productName;
    private final long amount;
    private final double onePrice;
    private final double discount;
    private final String orderName;
    private final double price;
    private final String successUrl;
    private final long createDate;
    private final long payDateTime;
    /**
     * Left null by the short constructor until PayServerApi.put fills it in.
     */
    private String serverId;
    private String userId;

    public Order(String orderId,
                 String productName,
                 long amount,
                 double onePrice,
                 double discount,
                 String orderName,
                 String successUrl, String userId) {
        // A new order gets createDate set to now and payDateTime -1. Example: amount 2, onePrice
        // 5.0, discount 0.5 gives price 2 × 5.0 × 0.5 = 5.0.
        this(orderId, null, productName, amount, onePrice, discount, orderName, amount * onePrice * discount, successUrl, System.currentTimeMillis(), -1, userId);
    }

    /**
     * Jackson matches JSON keys to these parameters, so a renamed getter or key must keep the
     * names in step.
     */
    @JsonCreator
    public Order(@JsonProperty("orderId") String orderId,
                 @JsonProperty("serverId") String serverId,
                 @JsonProperty("productName") String productName,
                 @JsonProperty("amount") long amount,
                 @JsonProperty("onePrice") double onePrice,
                 @JsonProperty("discount") double discount,
                 @JsonProperty("orderName") String orderName,
                 @JsonProperty("price") double price,
                 @JsonProperty("successUrl") String successUrl,
                 @JsonProperty("createDate") long createDate,
                 @JsonProperty("payDateTime") long payDateTime,
                 @JsonProperty("userId") String userId) {
        this.orderId = orderId;
        this.serverId = serverId;
        this.productName = productName;
        this.amount = amount;
        this.onePrice = onePrice;
        this.discount = discount;
        this.orderName = orderName;
        this.price = price;
        this.successUrl = successUrl;
        this.createDate = createDate;
        this.payDateTime = payDateTime;
        this.userId = userId;
    }

    /**
     * Fields are separated by '☺' in a fixed order: orderId, serverId, productName, amount,
     * onePrice, discount, orderName, successUrl, createDate, payDateTime, userId. Price is not in
     * the text and is recomputed from amount, onePrice and discount.
     */
    public static Order parse(String orderString) {
        String[] strings = StrUtils.splitBy(orderString, '☺');
        // A wrong field count yields null rather than an exception. A non-numeric amount, price,
        // discount or date still throws NumberFormatException from the parse calls below.
        if (strings.length != 11) {
            return null;
        }
        long amount = Long.parseLong(strings[3]);
        double onePrice = Double.parseDouble(strings[4]);
        double discount = Double.parseDouble(strings[5]);
        return new Order(strings[0], strings[1], strings[2], amount, onePrice, discount, strings[6], amount * onePrice * discount, strings[7], Long.parseLong(strings[8]), Long.parseLong(strings[9]), strings[10]);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getProductName() {
        return productName;
    }

    public long getAmount() {
        return amount;
    }

    public double getOnePrice() {
        return onePrice;
    }

    public double getDiscount() {
        return discount;
    }

    public String getOrderName() {
        return orderName;
    }

    public double getPrice() {
        return price;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getPayDateTime() {
        return payDateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
