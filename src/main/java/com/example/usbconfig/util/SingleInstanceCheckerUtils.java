/*
 * Uses a bound port as a lock: lockInstance returns false when binding throws an IOException, and
 * keeps the open socket in a static field.
 */
package com.example.usbconfig.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * 单例检查
 */
public class SingleInstanceCheckerUtils {

    private static ServerSocket socket;

    public static boolean lockInstance(int port) {
        try {
            socket = new ServerSocket(port);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
