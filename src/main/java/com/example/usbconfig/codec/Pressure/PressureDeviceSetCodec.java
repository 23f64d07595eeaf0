/*
 * Reads the function-switch unit of the temperature/pressure protocol. readRequest sends
 * SET_REQUEST with an empty payload. readResponse decodes the reply into a DeviceSetDTO by
 * consuming the payload in a fixed order: a 20-byte ASCII model, a 4-byte capacity, seven
 * single-byte flags and counts, nine little-endian marks and a 2-byte use count. That is 51 bytes
 * in all, after which the buffer is released.
 */
package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 设备功能开关解包
 */
@Slf4j
public class PressureDeviceSetCodec implements UnitInfoCodec<DeviceSetDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.SET_REQUEST); // 读取功能开关
        ByteBuf request = Unpooled.buffer(0);
        protocolPacket.setLength(request.writerIndex()); // 实际上就是 request.readableBytes() 或使用write的index均可
        protocolPacket.setRequestDataBuf(request);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        return protocolPacket;
    }

    @Override
    public DeviceSetDTO readResponse(ProtocolPacket protocolPacket) {
        LoggingUtils.info("温压协议单元信息包为功能开关");
        DeviceSetDTO deviceSetDTO = new DeviceSetDTO();
        ByteBuf buffer = protocolPacket.getResponseDataBuf();

        // 正确读取指定长度的字节数组
        byte[] deviceByte = new byte[20];
        // readBytes throws IndexOutOfBoundsException if fewer than 20 bytes remain. The decoded
        // model keeps any NUL or space padding, since nothing is trimmed.
        buffer.readBytes(deviceByte);
        // 确保使用正确的字符集解码
        String deviceSet = new String(deviceByte, StandardCharsets.US_ASCII);
        deviceSetDTO.setDeviceType(deviceSet);
        LoggingUtils.info("设备型号：{}", deviceSet);

        int contentMark = (int) buffer.readUnsignedInt();
        // The unsigned 32-bit value is narrowed to int, so capacities above 2147483647 turn
        // negative.
        deviceSetDTO.setCapacityMax(contentMark);
        LoggingUtils.info("最大容量：{}", contentMark);

        short exPort = buffer.readUnsignedByte();
        deviceSetDTO.setExProbe((int) exPort);
        LoggingUtils.info("外置探头：{}", exPort);

        short pause = buffer.readUnsignedByte();
        deviceSetDTO.setSetPause((int) pause);
        LoggingUtils.info("暂停功能：{}", pause);

        short restart = buffer.readUnsignedByte();
        deviceSetDTO.setSetRestart((int) restart);
        LoggingUtils.info("重复启动：{}", restart);

        short report = buffer.readUnsignedByte();
        deviceSetDTO.setSetReport((int) report);
        LoggingUtils.info("临时报告：{}", report);

        short warn_point = buffer.readUnsignedByte();
        deviceSetDTO.setAlarmPointNum((int) warn_point);
        LoggingUtils.info("报警点个数：{}", warn_point);

        short frequency = buffer.readUnsignedByte();
        deviceSetDTO.setSecondInterval((int) frequency);
        LoggingUtils.info("秒级间隔：{}", frequency);

        short location = buffer.readUnsignedByte();
        deviceSetDTO.setPlaceholder((int) location);
        LoggingUtils.info("区分协议占位符：{}", location);


        List<Integer> marks = new ArrayList<>();
        // The loop runs nine times (i = 32, 34, ..., 48). i only counts iterations and is not used
        // as an offset.
        for (int i = 32; i < 50; i += 2) {
            // Marks are little-endian, unlike the big-endian reads around them, so bytes 0x10 0x00
            // give 16.
            int markValue = buffer.readUnsignedShortLE();
            // setMark keeps only the final mark; the full list goes to markList.
            deviceSetDTO.setSetMark(markValue);
            marks.add(markValue);
            }
        deviceSetDTO.setMarkList(marks);
        LoggingUtils.info("Mark点：{}", marks);


        // The use count is big-endian and can only be read after all nine marks have been
        // consumed.
        int number = buffer.readUnsignedShort();
        deviceSetDTO.setSetUseNumber(number);
        LoggingUtils.info("使用次数：{}", number);

        // The response buffer is released here, so it must not be read after this method returns.
        ReferenceCountUtil.release(buffer);
        return deviceSetDTO;
    }
}
