package kd.fi.gl.exception;

/**
 * An unchecked wrapper of a checked failure (such as a failed clone).
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only the cause is kept. The message is the cause's toString().
     */
    public BOSException(Throwable cause) {
        super(cause);
    }
}
