/*
 * Checks how Order derives its price, that its toString is JSON, and how parse reads the eleven
 * '☺'-separated fields the pay gateway sends.
 */
package top.elvavia.codeBook.api.pay;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OrderTest {
    @Test
    void priceIsAmountTimesUnitPriceTimesDiscount() {
        Order order = new Order("o1", "Book", 3, 10.0, 0.8, "Three books", "http://127.0.0.1/ok", "u1");
        // 3 × 10.0 × 0.8 = 24.0; a new order has pay time -1 until it is paid.
        assertEquals(24.0, order.getPrice(), 1e-9);
        assertEquals(-1, order.getPayDateTime());
        JSONObject json = JSON.parseObject(order.toString());
        assertEquals("o1", json.getString("orderId"));
        assertEquals(24.0, json.getDoubleValue("price"), 1e-9);
    }

    @Test
    void parseReadsElevenFieldsAndNothingElse() {
        // Field order: orderId, serverId, productName, amount, onePrice, discount, orderName,
        // successUrl, createDate, payDateTime, userId; price 2 × 5.5 × 1.0 = 11.0.
        Order order = Order.parse("o1☺s1☺Book☺2☺5.5☺1.0☺Two books☺http://127.0.0.1/ok☺100☺200☺u1");
        assertEquals("s1", order.getServerId());
        assertEquals(2, order.getAmount());
        assertEquals(11.0, order.getPrice(), 1e-9);
        assertEquals("http://127.0.0.1/ok", order.getSuccessUrl());
        assertEquals(100, order.getCreateDate());
        assertEquals(200, order.getPayDateTime());
        assertEquals("u1", order.getUserId());
        // Ten fields, missing userId, gives null.
        assertNull(Order.parse("o1☺s1☺Book☺2☺5.5☺1.0☺Two books☺http://127.0.0.1/ok☺100☺200"));
    }
}
