/*
 * Lists the supported payment channels, each with the path segment createPayUrl inserts after the
 * server URL.
 */
package top.elvavia.codeBook.api.pay;

public enum PayType {
    ALI_PAY("/alipay");

    private final String name;

    PayType(String name) {
        this.name = name;
    }

    public String getControllerName() {
        return name;
    }

}
