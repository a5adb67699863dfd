// Stand-in for the platform's error code (kd.bos.exception): a code and a message.
package kd.bos.exception;

import java.io.Serializable;

/**
 * A code and its message. The message may hold placeholders {0}, {1}, ... that the exception's
 * arguments fill (see {@link KDException}).
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
