/*
 * Checksum and number-scaling helpers for protocol packets. Each checksum adds the header, command
 * and length, plus every payload byte when the length is non-zero, and keeps only the low eight
 * bits of the sum.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.packet.ProtocolPacket;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProtocolUtils {

    public static int getRequestCRC(ProtocolPacket protocolPacket)
    {
        // A request checksum leaves out the payload: 0xAA + 0x01 + 0x00 gives 0xAB.
        return HexUtils.intToByte(protocolPacket.getHeader() + protocolPacket.getCommand() + protocolPacket.getLength());
    }

    public static int getPacketCRC(ProtocolPacket protocolPacket) {

        int count = protocolPacket.getHeader() + protocolPacket.getCommand() + protocolPacket.getLength();

        if (protocolPacket.getLength() != 0) {
            ByteBuf retBuf = protocolPacket.getResponseDataBuf();
            // Sums from index 0 up to writerIndex whatever the readerIndex is, so bytes already
            // read are still counted.
            for (int i = 0; i < retBuf.writerIndex(); i++) {
                count += retBuf.getUnsignedByte(i);
            }
        }

        return HexUtils.intToByte(count);
    }

    public static int getPacketCRC(int header, int command, int length, ByteBuf retBuf) {

        int count = header + command + length;

        if (length != 0) {
            for (int i = 0; i < retBuf.writerIndex(); i++) {
                count += retBuf.getUnsignedByte(i);
            }
        }

        return HexUtils.intToByte(count);
    }

    public static BigDecimal getOneScaleValue(double value) {
        // Divides by ten and floors toward negative infinity at one decimal place: 123 gives 12.3,
        // and -1.25 gives -0.125, which floors to -0.2.
        return BigDecimal.valueOf(value).divide(BigDecimal.TEN, 1, BigDecimal.ROUND_FLOOR);
    }

    public static BigDecimal getScaledValue(double value,int scale) {
        // Same division with scale decimal places: 123.45 with scale 2 gives 12.345, which floors
        // to 12.34.
        return BigDecimal.valueOf(value).divide(BigDecimal.TEN, scale, BigDecimal.ROUND_FLOOR);
    }

    // 将double类型值四舍五入后转换为short类型值，并进行范围检查
    public static short getShortValue(double value) {
        // Values past the short range are clamped: 40000.4 rounds to 40000 and is returned as
        // 32767.
        int rounded = (int) Math.round(value);
        if (rounded < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        } else if (rounded > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        } else {
            return (short) rounded;
        }
    }
}
