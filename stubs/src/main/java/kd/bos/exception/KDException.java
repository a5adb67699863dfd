// Stand-in for the platform's exception (kd.bos.exception): unchecked, with an error code.
package kd.bos.exception;

/**
 * An unchecked exception with an {@link ErrorCode}. Its message is the code's message with
 * {0}, {1}, ... replaced by the arguments (arguments the message has no placeholder for are
 * appended after ": "), followed by ": " and the cause when there is one.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Exception cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args, cause), cause);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Exception) null, errorCode, args);
    }

    /**
     * An exception with a message of its own and no error code.
     */
    protected KDException(String message) {
        super(message);
    }

    private static String message(ErrorCode errorCode, Object[] args, Throwable cause) {
        String text = errorCode == null || errorCode.getMessage() == null ? "" : errorCode.getMessage();
        StringBuilder unused = new StringBuilder();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String placeholder = "{" + i + "}";
                if (text.contains(placeholder)) {
                    text = text.replace(placeholder, String.valueOf(args[i]));
                } else {
                    unused.append(unused.length() == 0 ? "" : ", ").append(args[i]);
                }
            }
        }
        StringBuilder message = new StringBuilder(text);
        if (unused.length() > 0) {
            message.append(message.length() == 0 ? "" : ": ").append(unused);
        }
        if (cause != null) {
            message.append(message.length() == 0 ? "" : ": ").append(cause);
        }
        return message.toString();
    }
}
