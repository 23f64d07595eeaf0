package com.example.usbconfig.packet;

import io.netty.buffer.ByteBuf;

import lombok.Data;

/**
 * ProtocolPacket is a DTO.
 */
@Data
public class ProtocolPacket {
    /**
     * MCU标识
     */
    private int header;

    /**
     * 操作指令字段
     * 0xd0(写设置)、0xd1（读设备）、0xd2（写报警）、0xd3（工况信息）
     * 0xe0(设置回复)、0xe1（设备回复）、0xe2（报警回复（读或写））
     * 0xd4（探头信息请求）、0xe4（探头信息应答）
     */
    private int command;

    /**
     * 后续数据部分长度
     */
    private int length;

    /**
     * 传入时传输数据缓存区
     */
    private ByteBuf requestDataBuf;
    /**
     * 传出时传输数据缓存区
     */
    private ByteBuf responseDataBuf;

    /**
     * 校验位
     */
    private int crc;

    /**
     * 包尾
     */
    private int tail;

    /**
     * 此版本号不使用，统一设为默认值，需要预留此位置，后续修改程序时无需修改设备端设备(USB支持)
     */
    private Byte version = 0x01;

    /**
     * JSON字符串
     */
    private String json;

}
