// Stand-in for the platform's own error codes (kd.bos.exception).
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error");

    private BosErrorCode() {
    }
}
