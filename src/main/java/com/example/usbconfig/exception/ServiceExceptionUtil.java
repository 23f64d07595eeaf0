/*
 * Builds a ServiceException from an ErrorCode; callers throw the result themselves.
 */
package com.example.usbconfig.exception;

/**
 * 业务异常工具类
 */
public class ServiceExceptionUtil {

    public static ServiceException exception(ErrorCode errorCode) {
        return new ServiceException(errorCode);
    }
}
