/*
 * Unchecked exception that pairs a message with a numeric status code, which callers read back
 * through getCode.
 */
package com.af.v4.system.common.core.exception;

public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
