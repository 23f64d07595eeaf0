/*
 * An empty class with no fields, so instances carry no data.
 */
package com.example.usbconfig.dto;

public class StopDTO {
}
