/*
 * Builds the stop command packet with an empty payload between the shared header and tail.
 * readResponse ignores the reply's contents and returns a fresh StopDTO. The write methods fall
 * back to the interface defaults, which throw.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.StopDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StopCodec implements UnitInfoCodec<StopDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket packet=new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.STOP_REQUEST);
        // A zero-capacity buffer makes the declared length 0.
        ByteBuf buf=Unpooled.buffer(0);
        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        packet.setTail(ProtocolConstant.TAIL);
        return packet;
    }

    @Override
    public StopDTO readResponse(ProtocolPacket packet) {
        return new StopDTO();
    }
}
