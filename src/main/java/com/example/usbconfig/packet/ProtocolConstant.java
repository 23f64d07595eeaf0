/*
 * Fixed protocol values, including the header and tail bytes that open and close every frame.
 */
package com.example.usbconfig.packet;

public class ProtocolConstant {

    /**
     * 协议包头
     */
    public static final int HEADER = 0xaa;

    /**
     * 协议包尾
     */
    public static final int TAIL = 0xee;

    /**
     * 报警点数量
     */
    public static final int ALARM_POINT_COUNT = 6;

    /**
     * 比例因子
     */
    public static final int SCALE = 1;


}
