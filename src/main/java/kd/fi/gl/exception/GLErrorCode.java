/*
 * Holds the ledger's shared error codes; each pairs a code name with a message pattern whose {0}
 * takes the detail text.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the general ledger.
 */
public final class GLErrorCode {

    public static final ErrorCode SYS_ERR = new ErrorCode("GL_SYS_ERR", "系统错误：{0}");

    public static final ErrorCode BIZ_ERR = new ErrorCode("GL_BIZ_ERR", "业务错误：{0}");

    public static final ErrorCode NOT_IMPLEMENT = new ErrorCode("GL_NOT_IMPLEMENT", "功能未实现：{0}");

    private GLErrorCode() {
    }
}
