/*
 * Builds the probe-info read request, an empty payload under the probe request command. It decodes
 * the response payload into a ProbeInfoDTO by reading fixed-width unsigned fields in sequence: a
 * 1-byte packet number, a 2-byte probe position, a 2-byte probe type, a 2-byte data type, a 1-byte
 * unit, a 1-byte precision, and two 4-byte range limits, 17 bytes in total. The multi-byte fields
 * are read in the ByteBuf's default big-endian order. The response buffer is released after the
 * last field is read. The write methods keep the interface defaults.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.ProbeInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProbeInfoCodec implements UnitInfoCodec<ProbeInfoDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket packet=new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.PROBE_REQUEST);
        // An empty buffer gives a declared length of 0.
        ByteBuf buf=Unpooled.buffer(0);
        packet.setLength(buf.writerIndex());
        packet.setRequestDataBuf(buf);
        packet.setTail(ProtocolConstant.TAIL);
        return packet;
    }

    @Override
    public ProbeInfoDTO readResponse(ProtocolPacket packet) {
        LoggingUtils.info("单元信息包为探头信息");
        ProbeInfoDTO probeInfoDTO =new ProbeInfoDTO();
        //解析数据
        ByteBuf responseDataBuf = packet.getResponseDataBuf();
        // Each read advances the reader index, so the order of these reads must match the field
        // order on the wire.
        int packetNo=responseDataBuf.readUnsignedByte();
        probeInfoDTO.setPacketNo(packetNo);
        LoggingUtils.info("包号:{}",packetNo);
        int probePosition=responseDataBuf.readUnsignedShort();
        // The high byte is the external probe and the low byte is the internal one. For 0x0203,
        // external is 2 and internal is 3.
        int externalProbe = (probePosition & 0xFF00) >> 8;
        int internalProbe = probePosition & 0x00FF;
        probeInfoDTO.setExternalProbe(externalProbe);
        probeInfoDTO.setInternalProbe(internalProbe);
        LoggingUtils.info("探头位置 -> 外置:{} 内置:{}", externalProbe, internalProbe);
        int probeType=responseDataBuf.readUnsignedShort();
        probeInfoDTO.setProbeType(probeType);
        LoggingUtils.info("探头类型:{}", probeType);
        int data1Type=responseDataBuf.readUnsignedShort();
        probeInfoDTO.setData1Type(data1Type);
        LoggingUtils.info("数据类型:{}",data1Type);
        int data1Unit=responseDataBuf.readUnsignedByte();
        probeInfoDTO.setData1Unit(data1Unit);
        LoggingUtils.info("数据1单位:{}",data1Unit);
        int data1Precision=responseDataBuf.readUnsignedByte();
        probeInfoDTO.setData1Precision(data1Precision);
        LoggingUtils.info("数据1精度:{}",data1Precision);
        // readUnsignedInt returns a long so values up to 4294967295 stay positive.
        long data1MaxValue=responseDataBuf.readUnsignedInt();
        probeInfoDTO.setData1MaxValue(data1MaxValue);
        LoggingUtils.info("数据1测量范围最大值:{}",data1MaxValue);
        long data1MinValue=responseDataBuf.readUnsignedInt();
        probeInfoDTO.setData1MinValue(data1MinValue);
        LoggingUtils.info("数据1测量范围最小值:{}",data1MinValue);
        // By this point every field has been copied into the DTO, so no later step needs the
        // buffer.
        ReferenceCountUtil.release(responseDataBuf);
        return probeInfoDTO;
    }

}
