/*
 * Builds the empty-payload settings request and decodes the older protocol's device-settings
 * response into a DeviceSetDTO. The response is read in a fixed order: a 20-byte ASCII type
 * string, a four-byte capacity, six one-byte switches and counts, nine little-endian mark values
 * and a two-byte use count. The response buffer is released after decoding, so callers must not
 * read it again.
 */
package com.example.usbconfig.codec;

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
 * 兼容老版协议的设备参数编解码器
 */
@Slf4j
public class OldDeviceSetCodec implements UnitInfoCodec<DeviceSetDTO> {

    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(ProtocolConstant.HEADER);
        packet.setCommand(ProtocolCommand.SET_REQUEST);

        // 创建空的数据缓冲区
        ByteBuf dataBuffer = Unpooled.buffer(0);
        // An empty buffer has writerIndex 0, so the request declares a zero-length payload.
        packet.setLength(dataBuffer.writerIndex());
        packet.setRequestDataBuf(dataBuffer);

        packet.setTail(ProtocolConstant.TAIL);


        return packet;
    }

    @Override
    public DeviceSetDTO readResponse(ProtocolPacket packet) {
        LoggingUtils.info("旧协议单元信息包为功能开关");
        DeviceSetDTO deviceSetDTO = new DeviceSetDTO();

        // 获取数据区域的缓冲区
        ByteBuf buf = packet.getResponseDataBuf();

        // 读取 20 字节设备型号，并转换为 ASCII 字符串
        byte[] deviceTypeBytes = new byte[20];
        buf.readBytes(deviceTypeBytes);
        // All 20 bytes are decoded with no trimming, so any padding bytes in the field stay part
        // of the string.
        String deviceType = new String(deviceTypeBytes, StandardCharsets.US_ASCII);
        deviceSetDTO.setDeviceType(deviceType);
        LoggingUtils.info("设备型号：{}", deviceType);

        //读取4字节 Capacity max
        int capacityMax = (int) buf.readUnsignedInt();
        deviceSetDTO.setCapacityMax(capacityMax);
        LoggingUtils.info("最大容量：{}", capacityMax);

        // 读取 1 字节外置探头开关
        short exProbe = buf.readUnsignedByte();
        deviceSetDTO.setExProbe((int) exProbe);
        LoggingUtils.info("外置探头：{}", exProbe);

        // 读取 1 字节暂停功能开关
        short setPause = buf.readUnsignedByte();
        deviceSetDTO.setSetPause((int) setPause);
        LoggingUtils.info("暂停功能：{}", setPause);

        // 读取 1 字节重复启动开关
        short setRestart = buf.readUnsignedByte();
        deviceSetDTO.setSetRestart((int) setRestart);
        LoggingUtils.info("重复启动：{}", setRestart);

        // 读取 1 字节临时报告开关
        short setReport = buf.readUnsignedByte();
        deviceSetDTO.setSetReport((int) setReport);
        LoggingUtils.info("临时报告：{}", setReport);

        // 读取 1 字节报警点个数
        short alarmPointNum = buf.readUnsignedByte();
        deviceSetDTO.setAlarmPointNum((int) alarmPointNum);
        LoggingUtils.info("报警点个数：{}", alarmPointNum);

        // 读取 1 字节秒级间隔
        short secondInterval = buf.readUnsignedByte();
        // The device-info and data decoders use this mode: 1 and 2 scale the interval and offset
        // start times in seconds.
        deviceSetDTO.setSecondInterval((int) secondInterval);
        LoggingUtils.info("秒级间隔：{}", secondInterval);


        // 每两个字节（小端）代表一个mark点，共9个
        List<Integer> marks = new ArrayList<>();
        // The counter steps 32, 34 and so on up to 48, which gives exactly nine reads; i is not
        // used for anything else. The marks are little-endian, while the capacity and use count
        // are read big-endian.
        for (int i = 32; i < 50; i += 2) {
            Integer mark = buf.readUnsignedShortLE();
            // setSetMark is overwritten on every pass and ends up holding the ninth mark, and the
            // same list object is set again on each pass.
            deviceSetDTO.setSetMark(mark);
            marks.add(mark);
            deviceSetDTO.setMarkList(marks);
        }
        LoggingUtils.info("Mark点：{}", marks);



        // 读取2字节可用使用次数
        Integer setUseNumber = buf.readUnsignedShort();
        deviceSetDTO.setSetUseNumber(setUseNumber);
        LoggingUtils.info("使用次数：{}", setUseNumber);

        // 释放资源
        ReferenceCountUtil.release(buf);

        return deviceSetDTO;
    }

}
