/*
 * Reads and writes the trip-code unit of the protocol. readRequest asks for the code with an empty
 * TRIP_REQUEST packet. readResponse decodes the whole reply payload as ASCII text and releases the
 * buffer. writeRequest sends the code under the same command as a fixed 64-byte, zero-padded
 * field, and writeResponse returns an empty DTO.
 */
package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.dto.TripCodeInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * @description: 行程编码信息解包
 */
@Slf4j
public class PressureTripCodeInfoCodec implements UnitInfoCodec<TripCodeInfoDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.TRIP_REQUEST);
        ByteBuf request = Unpooled.buffer(0);
        protocolPacket.setLength(request.writerIndex()); // 实际上就是 request.readableBytes() 或使用write的index均可
        protocolPacket.setRequestDataBuf(request);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        return protocolPacket;
    }

    @Override
    public TripCodeInfoDTO readResponse(ProtocolPacket protocolPacket) {
        LoggingUtils.info("单元信息包为行程编码信息");
        TripCodeInfoDTO tripCodeInfoDTO = new TripCodeInfoDTO();
        ByteBuf newBuffer = protocolPacket.getResponseDataBuf();
        // toString decodes all readable bytes without moving the reader index. NUL padding is then
        // removed and surrounding whitespace trimmed, so "AB12\0\0\0" becomes "AB12".
        String tripCode = newBuffer.toString(CharsetUtil.US_ASCII).replaceAll("\0", "").trim();
        tripCodeInfoDTO.setTripCode(tripCode);
        LoggingUtils.info("行程编码:{}", tripCode);
        // The buffer is released after decoding, so the packet's response buffer must not be read
        // once this returns.
        ReferenceCountUtil.release(newBuffer);
        return tripCodeInfoDTO;
    }

    @Override
    public ProtocolPacket writeRequest(TripCodeInfoDTO tripCodeInfoDTO) {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.TRIP_REQUEST);

        // 创建写入缓冲区，容量为64字节
        ByteBuf tripCodeByteBuf = Unpooled.buffer(64);
        // A null trip code throws NullPointerException on the length call below.
        String tripCode = tripCodeInfoDTO.getTripCode();
        // The payload is always 64 bytes: up to 64 characters are written and the rest is
        // zero-filled. "TRIP01" yields 6 code bytes and 58 zeros, and longer codes are cut off at
        // 64.
        int codeLength = tripCode.length();

        // 写入字符串内容
        for (int i = 0; i < 64; i++) {
            // Each char is cast to byte, keeping only its low 8 bits, so characters above 0xFF are
            // altered on the wire.
            if (i < codeLength) {
                // 写入实际的字符
                tripCodeByteBuf.writeByte((byte) tripCode.charAt(i));
            } else {
                // 写入0以填充剩余空间
                tripCodeByteBuf.writeByte(0x00);
            }
        }

        // The declared length is the writer index, which is 64 after the loop.
        protocolPacket.setLength(tripCodeByteBuf.writerIndex());
        protocolPacket.setRequestDataBuf(tripCodeByteBuf);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}", protocolPacket);
        return protocolPacket;
    }

    /**
     * No reply payload is decoded after a write. The returned DTO holds only defaults, and the
     * packet is neither read nor released.
     */
    @Override
    public TripCodeInfoDTO writeResponse(ProtocolPacket protocolPacket) {
        // 写操作一般不需要响应解析
        return new TripCodeInfoDTO();
    }
}
