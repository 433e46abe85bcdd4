/*
 * Records a failed logic's name, path and parameter text together with the service error code. It
 * can also chain a LogicException from an inner logic, so toString reports the whole nesting. The
 * shortest constructor takes the cause's message and fixes the code at 500; the longer ones let
 * the caller choose both.
 */
package com.af.v4.system.common.core.exception;

public class LogicException extends ServiceException {
    private final String logicName;
    private final String logicParams;
    private final String logicPath;
    private final LogicException logicException;

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath, LogicException logicException) {
        super(message, code);
        // The super constructor sets no cause, so this first initCause call is allowed; a second
        // call would throw IllegalStateException.
        initCause(ex);
        this.logicName = logicName;
        this.logicParams = logicParams;
        this.logicPath = logicPath;
        this.logicException = logicException;
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath) {
        this(message, code, ex, logicName, logicParams, logicPath, null);
    }

    public LogicException(Exception ex, String logicName, String logicParams, String logicPath) {
        // ex must not be null, because its message is read before anything else.
        this(ex.getMessage(), 500, ex, logicName, logicParams, logicPath);
    }

    @Override
    public String toString() {
        // The nested exception's own toString runs the same code, so each nesting level appends
        // its logic name, path and params.
        return super.toString() + "，Logic[" + logicName + "]，path: " + logicPath + "，params: " + logicParams
                + (logicException == null ? "" : "，嵌套异常: " + logicException);
    }
}
