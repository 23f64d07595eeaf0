/*
 * Wraps a payload with a success flag; the static success factory sets the flag true and stores
 * the given data directly.
 */
package com.example.usbconfig.core;

import lombok.Data;

/**
 * 通用返回结果
 *
 * @param <T> 数据类型
 */
@Data
public class CommonResult<T> {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 返回数据
     */
    private T data;

    public static <T> CommonResult<T> success(T data) {
        CommonResult<T> result = new CommonResult<>();
        result.success = true;
        result.data = data;
        return result;
    }
}
