package com.example.usbconfig.exception;

import lombok.Data;

/**
 * 错误码对象
 *
 */
@Data
public class ErrorCode {

    /**
     * 错误码
     */
    private final Integer code;
    /**
     * 错误提示
     */
    private final String msg;

    /**
     * 构造函数
     *
     * @param code 错误码
     * @param message 错误提示
     */
    public ErrorCode(Integer code, String message) {
        // The constructor parameter is named message but is stored in the field msg, which the
        // getter exposes as getMsg.
        this.code = code;
        this.msg = message;
    }

}
