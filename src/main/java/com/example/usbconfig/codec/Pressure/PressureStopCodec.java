/*
 * Builds the stop-command request: the protocol header, STOP_REQUEST, an empty payload declared
 * with length 0, and the tail.
 */
package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.dto.StopDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import lombok.extern.slf4j.Slf4j;

/**
 * 设备停止解包
 */
@Slf4j
public class PressureStopCodec implements UnitInfoCodec<StopDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.STOP_REQUEST);
        // The zero-capacity buffer leaves writerIndex at 0, so the packet declares no payload
        // bytes.
        ByteBuf request = Unpooled.buffer(0);
        protocolPacket.setLength(request.writerIndex()); // 实际上就是 request.readableBytes() 或使用write的index均可
        protocolPacket.setRequestDataBuf(request);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        return protocolPacket;
    }


}
