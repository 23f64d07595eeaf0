/*
 * A static facade over two slf4j loggers: a general one named usbconfig and a device-traffic one
 * named usbconfig.device. Overloads without the boolean always write to the general logger.
 * Overloads with it choose the device logger when the flag is true, so logging configuration can
 * route or silence HID traffic separately by logger name.
 */
package com.example.usbconfig.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工具：消息用 {} 占位符格式化，交给 slf4j。
 * 首个参数为 boolean 的重载记录设备通信（HID 读写）日志。
 */
public class LoggingUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger("usbconfig");

    /**
     * 设备通信日志
     */
    private static final Logger DEVICE_LOGGER = LoggerFactory.getLogger("usbconfig.device");

    /**
     * This is the single switch between the two loggers; false falls back to the general logger.
     */
    private static Logger logger(boolean device) {
        return device ? DEVICE_LOGGER : LOGGER;
    }

    public static void info(String format, Object... args) {
        LOGGER.info(format, args);
    }

    public static void info(boolean device, String format, Object... args) {
        logger(device).info(format, args);
    }

    public static void warn(String format, Object... args) {
        LOGGER.warn(format, args);
    }

    public static void warn(boolean device, String format, Object... args) {
        logger(device).warn(format, args);
    }

    public static void error(String msg, Throwable t) {
        LOGGER.error(msg, t);
    }

    public static void error(String format, Object... args) {
        LOGGER.error(format, args);
    }

    public static void error(boolean device, String msg, Throwable t) {
        logger(device).error(msg, t);
    }
}
