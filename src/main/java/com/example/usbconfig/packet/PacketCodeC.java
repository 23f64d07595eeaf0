/*
 * Converts between ProtocolPacket objects and the byte frames laid out above. encode computes the
 * checksum over header, command, length and payload with ProtocolUtils, copies everything into a
 * new buffer and releases the packet's request buffer. decode reads the fields in frame order from
 * the buffer's reader index, recomputes the same checksum and only logs a mismatch, still
 * returning the packet. No state is kept between calls.
 */
package com.example.usbconfig.packet;

import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.ProtocolUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * ProtocolPacket 编码/解码器
 * - 不依赖解析器/处理器
 * - 仅负责把 ProtocolPacket 转为 ByteBuf / 从 ByteBuf 解为 ProtocolPacket
 *
 * 协议帧结构：
 * [header(1)][command(1)][length(1)][data...][crc(1)][tail(1)]
 */
@Slf4j
public class PacketCodeC {

    /**
     * 将 ProtocolPacket 编码为 ByteBuf
     *
     * @param packet 协议包对象
     * @return 编码后的 ByteBuf（含 header/cmd/len/data/crc/tail）
     */
    public ByteBuf encode(ProtocolPacket packet) {
        int header = packet.getHeader();
        int command = packet.getCommand();
        ByteBuf requestDataBuf = packet.getRequestDataBuf();
        // The length byte is the writer index, so the payload buffer must not have been read from
        // before encoding; writeBytes below copies only its readable bytes.
        int writerIndex = requestDataBuf.writerIndex();
        int packetCRC = ProtocolUtils.getPacketCRC(header, command, writerIndex, requestDataBuf);
        int tail = packet.getTail();

        // Three leading bytes, the payload, then checksum and tail: a 4-byte payload gives a
        // 9-byte frame.
        ByteBuf buffer = Unpooled.buffer(3 + writerIndex + 1 + 1);
        buffer.writeByte(header);
        buffer.writeByte(command);
        buffer.writeByte(writerIndex);
        buffer.writeBytes(requestDataBuf);
        buffer.writeByte(packetCRC);
        buffer.writeByte(tail);
        // After this release the packet's request buffer must not be used again.
        ReferenceCountUtil.release(requestDataBuf);
        return buffer;
    }

    /**
     * 从 ByteBuf 解码为 ProtocolPacket（不做完整帧校验，仅拆包与简单CRC校验提示）
     *
     * @param buffer 输入字节（设备响应）
     * @return ProtocolPacket
     */
    public ProtocolPacket decode(ByteBuf buffer) {
        // 固定头部字段
        short header = buffer.readUnsignedByte();
        short command = buffer.readUnsignedByte();
        short length = buffer.readUnsignedByte();

        // 读取数据区
        ByteBuf dataBuf = ByteBufAllocator.DEFAULT.heapBuffer(length);
        // Copies exactly length bytes, the new buffer's writable space; a frame shorter than its
        // declared length makes this read throw.
        buffer.readBytes(dataBuf);

        // crc & tail
        short crc = buffer.readUnsignedByte();
        short tail = buffer.readUnsignedByte();

        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(header);
        packet.setCommand(command);
        packet.setLength(length);
        packet.setResponseDataBuf(dataBuf);
        packet.setCrc(crc);
        packet.setTail(tail);

        // 计算校验（不因失败中断，只做日志记录；需要严格校验时外部自行判断）
        int checkCrc = ProtocolUtils.getPacketCRC(header, command, length, dataBuf);
        if (checkCrc != crc) {
            LoggingUtils.info(true, "crc check failed,checkCrc:{},crc:{}", checkCrc, crc);
        }
        return packet;
    }


}
