/*
 * Builds and parses trip packets that carry only a description string, using the trip request
 * command for both reading and writing. readRequest builds a packet with an empty payload.
 * readResponse collects the response payload into a string and then releases the response buffer,
 * so that buffer must not be used once it returns. writeRequest packs the description into a fixed
 * 59-byte payload. Every packet built here gets the shared header and tail, and its length is
 * taken from the payload's writer index. writeResponse does not look at the packet and returns an
 * empty DTO.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

public class OldTripInfoCodec implements UnitInfoCodec<TripInfoDTO> {


    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket packet=new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.TRIP_REQUEST);
        // A zero-capacity buffer leaves the writer index at 0, so the declared length is 0.
        ByteBuf buf=Unpooled.buffer(0);
        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        packet.setTail(ProtocolConstant.TAIL);
        return packet;
    }

    @Override
    public TripInfoDTO readResponse(ProtocolPacket packet) {
        LoggingUtils.info("单元信息包为行程信息");
        TripInfoDTO dto =new TripInfoDTO();
        ByteBuf responseDataBuf = packet.getResponseDataBuf();
        // 2. 使用StringBuilder收集字符
        StringBuilder descBuilder = new StringBuilder();

        // 3. 读取直到缓冲区末尾
        while (responseDataBuf.isReadable()) {
            // Each kept byte is cast straight to char with no charset decoding. A byte with the
            // high bit set sign-extends, so 0x80 becomes U+FF80, not U+0080.
            byte b = responseDataBuf.readByte();
            // 跳过终止符(\0)和填充字节(0xFF)
            if (b == '\0' || b == -1) {
                continue;
            }
            descBuilder.append((char) b);
        }

        // 4. 转换为字符串
        String tripDesc = descBuilder.toString().trim();
        dto.setTripDesc(tripDesc);
        LoggingUtils.info("行程描述: {}", tripDesc);
        // Released only after every byte has been copied out, since the DTO keeps just the String.
        ReferenceCountUtil.release(responseDataBuf);
        return dto;
    }

    @Override
    public ProtocolPacket writeRequest(TripInfoDTO dto) {
        ProtocolPacket packet=new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.TRIP_REQUEST);
        ByteBuf buf=Unpooled.buffer(64);
        // A null description throws NullPointerException here. Characters outside ASCII encode as
        // '?'.
        byte[] bytes = dto.getTripDesc().getBytes(CharsetUtil.US_ASCII);
        // 创建50字节的固定长度数组
        byte[] fixedBytes = new byte[50];
        // 将原始字节数据复制到固定长度数组
        System.arraycopy(bytes, 0, fixedBytes, 0, Math.min(bytes.length, 50));
        // 写入固定长度的字节数据
        buf.writeBytes(fixedBytes);
        // 计算需要填充的空字节数以达到59字节
        int paddingNeeded = 59 - buf.writerIndex();
        // The 50-byte block puts the writer index at 50, so paddingNeeded is 9. For "ABC" the
        // payload is 3 bytes, 47 zeros, then 9 more zeros, 59 bytes in all.
        for (int i = 0; i < paddingNeeded; i++) {
            buf.writeByte(0);
        }
        // The length is always 59, whatever the description's length.
        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        packet.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}",packet);
        return packet;
    }

    @Override
    public TripInfoDTO writeResponse(ProtocolPacket packet) {
        return new TripInfoDTO();
    }
}
