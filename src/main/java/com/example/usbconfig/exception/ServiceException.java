/*
 * Unchecked business exception carrying an integer code and a message, built from an ErrorCode or
 * from raw values and adjustable through chainable setters.
 */
package com.example.usbconfig.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 业务异常  unchecked
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public final class ServiceException extends RuntimeException {

    /**
     * 异常错误码
     *
     */
    private Integer code;

    /**
     * 异常提示
     */
    private String message;

    /**
     * 空构造方法
     */
    public ServiceException() {
    }

    /**
     * Copies code and msg out of the ErrorCode; a null argument throws NullPointerException.
     */
    public ServiceException(ErrorCode errorCode) {
        this.code = errorCode.getCode();
        this.message = errorCode.getMsg();
    }

    public ServiceException(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public ServiceException setCode(Integer code) {
        this.code = code;
        return this;
    }

    /**
     * The message field backs getMessage, so the value set here is what callers read, while the
     * superclass detail message stays null.
     */
    public ServiceException setMessage(String message) {
        this.message = message;
        return this;
    }
}
