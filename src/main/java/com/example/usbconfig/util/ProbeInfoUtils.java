/*
 * Declares an empty class that holds no state and no methods.
 */
package com.example.usbconfig.util;

public class ProbeInfoUtils {
}
