/*
 * Declares a public class with no fields or methods.
 */
package com.example.usbconfig.util;

public class ExportDataUtils {
}
