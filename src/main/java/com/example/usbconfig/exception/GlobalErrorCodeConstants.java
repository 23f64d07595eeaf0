/*
 * Holds shared error codes; NOT_IMPLEMENTED pairs 501 with its message.
 */
package com.example.usbconfig.exception;

/**
 * 全局错误码
 */
public interface GlobalErrorCodeConstants {

    ErrorCode NOT_IMPLEMENTED = new ErrorCode(501, "功能未实现");
}
