// Stand-in for the platform's business exception (kd.bos.exception): a KDException shown to the user.
package kd.bos.exception;

/**
 * A business error: a rule of the data or the filter was broken. See {@link KDException} for the
 * message of the error-code forms.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Exception cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
