/*
 * Enumerates three device protocol variants: two USB versions and PRE_V1.
 */
package com.example.usbconfig.enums;

/**
 * 设备协议类型
 */
public enum ProtocolType {
    USB_V1,
    USB_V2,
    PRE_V1
}
