package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PressureTripInfoCodec implements UnitInfoCodec<TripInfoDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.TRIP_REQUEST);
        ByteBuf byteBuf = Unpooled.buffer(0);
        packet.setLength(byteBuf.writerIndex());
        packet.setRequestDataBuf(byteBuf);
        packet.setTail(ProtocolConstant.TAIL);
        return packet;
    }

    @Override
    public TripInfoDTO readResponse(ProtocolPacket packet) {
        LoggingUtils.info("单元信息包为行程信息");

        /*** 读行程信息
         * 1）读行程描述————64个字节
         */
        TripInfoDTO tripInfoDTO = new TripInfoDTO();
        //行程描述
        ByteBuf responseDataBuf = packet.getResponseDataBuf();
        // 直接读取为字符串（自动按字节长度截取）
        String tripDesc = responseDataBuf
                .toString(CharsetUtil.US_ASCII)  // 明确指定ASCII字符集
                .replaceAll("\u0000", "")
                .trim();
        tripInfoDTO.setTripDesc(tripDesc);
        LoggingUtils.info("行程描述:{}",tripDesc);
        ReferenceCountUtil.release(responseDataBuf);
        return tripInfoDTO;
    }

    @Override
    public ProtocolPacket writeRequest(TripInfoDTO tripInfoDTO) {
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.TRIP_REQUEST);
        ByteBuf tripDescBuf = Unpooled.buffer(64);
        String tripDesc = tripInfoDTO.getTripDesc();
        int len = tripDesc.length();
        for (int i = 0; i < 64; i++) {
            if(i< len){
                byte b = (byte) tripDesc.charAt(i);
                tripDescBuf.writeByte(b);
            } else {
                tripDescBuf.writeByte(0);
            }
        }
        packet.setLength(tripDescBuf.writerIndex());
        packet.setRequestDataBuf(tripDescBuf);
        packet.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}",packet);
        return packet;
    }

    @Override
    public TripInfoDTO writeResponse(ProtocolPacket packet) {
        return new TripInfoDTO();
    }
}
