/*
 * Holds one shared, mutable history id, which stays null until something assigns it.
 */
package com.example.usbconfig.util;

public class HistoryUtils {
    //密码登录成功后的第3条数据id
    public static Integer thirdHistoryId = null;
}
