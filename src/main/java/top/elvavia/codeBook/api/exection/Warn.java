/*
 * Unchecked exception for warning messages; its constructors only forward a message and a cause to
 * RuntimeException.
 */
package top.elvavia.codeBook.api.exection;

/**
 * 一般情况下提示警告信息用此异常，表示也是在异常情况下的一种输出
 */
public class Warn extends RuntimeException {
    public Warn() {
    }

    public Warn(String message) {
        super(message);
    }

    public Warn(String message, Throwable cause) {
        super(message, cause);
    }

    public Warn(Throwable cause) {
        super(cause);
    }
}
