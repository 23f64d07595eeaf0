/*
 * Builds and parses the device-parameter unit of a framed binary protocol using Netty ByteBufs.
 * readRequest makes a query frame with an empty payload. readResponse reads the device's reply
 * field by field, in a fixed order, into a DeviceInfoDTO, stores the record count in ConfigContext
 * and then releases the payload buffer. writeRequest writes a DTO back in the same field order,
 * except the trailing start time, and fills the fields the device owns with 0xFF. writeResponse
 * ignores its packet and returns an empty DTO.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.enums.DeviceStatusEnum;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.HexUtils;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 设备参数
 *
 */
@Slf4j
public class DeviceInfoCodec implements UnitInfoCodec<DeviceInfoDTO> {

    /**
     * Builds a DEVICE_REQUEST frame with header, empty payload and tail, so it carries the command
     * alone and no parameters.
     */
    @Override
    public ProtocolPacket readRequest() {
        // 在此处理请求对象
        // 组装协议
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.DEVICE_REQUEST);
        ByteBuf requestDataBuf = Unpooled.buffer(0);
        // A fresh zero-capacity buffer has writerIndex 0, so the length field reports an empty
        // payload.
        protocolPacket.setLength(requestDataBuf.writerIndex());
        protocolPacket.setRequestDataBuf(requestDataBuf);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        return protocolPacket;
    }

    /**
     * 设备解析指令
     *
     * @param protocolPacket 协议对象
     * @return 设备信息
     */
    @Override
    public DeviceInfoDTO readResponse(ProtocolPacket protocolPacket) {

        LoggingUtils.info("新协议单元信息包为设备信息");
        DeviceInfoDTO deviceInfoDTO = new DeviceInfoDTO();
        // Every read below advances this buffer's reader index, so the statement order is the wire
        // layout and no field can be moved without shifting all later ones.
        ByteBuf responseDataBuf = protocolPacket.getResponseDataBuf();
        // 在此处理响应对象
        byte[] bytes3 = new byte[3];

        // 读取数据量
        responseDataBuf.readBytes(bytes3);
        // bytes3 is reused for the next two fields; this is fine because each value is converted
        // before the next readBytes overwrites the array.
        int dataCount = HexUtils.byteArrayToDec(bytes3);
        deviceInfoDTO.setDataCount(dataCount);
        // The count is also put into ConfigContext, where code outside this class can read it
        // after the response is parsed.
        ConfigContext.setDataCount(dataCount);
        LoggingUtils.info("数据量：{}", dataCount);

        // 读取记录间隔
        responseDataBuf.readBytes(bytes3);
        int collectInterval = HexUtils.byteArrayToDec(bytes3);
        deviceInfoDTO.setCollectInterval(collectInterval);
        LoggingUtils.info("记录间隔:{}", collectInterval);

        // 读取启动延时
        responseDataBuf.readBytes(bytes3);
        int startDelay = HexUtils.byteArrayToDec(bytes3);
        deviceInfoDTO.setStartDelay(startDelay);
        LoggingUtils.info("启动延时:{}", startDelay);

        // 读取时区
        String timeZone = DeviceInfoUtils.getTimeZone(responseDataBuf);
        // DeviceInfoUtils decides how the time zone is decoded and how many bytes it consumes; the
        // reads that follow assume the reader index is already past that field.
        deviceInfoDTO.setTimeZone(timeZone);
        LoggingUtils.info("时区:{}", timeZone);

        // 读取关机模式
        short stopMode = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setStopMode((int) stopMode);
        LoggingUtils.info("关机模式:{}", stopMode);
        // 读取日期格式
        short dataFormat = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setDataFormat((int) dataFormat);
        LoggingUtils.info("日期格式:{}", dataFormat);
        // 读取报告格式
        short reportFormat = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setReportFormat((int) reportFormat);
        LoggingUtils.info("报告格式:{}", reportFormat);
        // 读取报告语言
        short reportLanguage = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setReportLanguage((int) reportLanguage);
        LoggingUtils.info("报告语言:{}", reportLanguage);
        // 设备属性
        int deviceProperty = responseDataBuf.readUnsignedShort();
        // readUnsignedShort takes two bytes big-endian, range 0 to 65535.
        deviceInfoDTO.setDeviceProperty(deviceProperty);
        LoggingUtils.info("设备属性:{}", deviceProperty);

        // 读取单位：低2位为温度单位，第2-3位为压力单位
        int unit = responseDataBuf.readInt();
        // readInt takes four bytes big-endian; the raw word is stored as well as the two masked
        // unit fields.
        deviceInfoDTO.setUnit(unit);
        LoggingUtils.info("单位: {}", unit);
        // Mask 0x3 keeps bits 0 and 1; for unit 0x0B (binary 1011) temperatureUnit is 3.
        int temperatureUnit = unit & 0x00000003;
        // Bits 2 and 3 are kept in place, not shifted down, so for 0x0B pressureUnit is 8 and the
        // possible values are 0, 4, 8 and 12.
        int pressureUnit = unit & 0x000000C;
        deviceInfoDTO.setTemperatureUnit(temperatureUnit);
        LoggingUtils.info("温度单位: {}", temperatureUnit);
        deviceInfoDTO.setPressureUnit(pressureUnit);
        LoggingUtils.info("压力单位: {}", pressureUnit);

        // 读取可记录秒数
        int canRecordSeconds = (int) responseDataBuf.readUnsignedInt();
        // readUnsignedInt yields a long from 0 to 4294967295, and the int cast turns values above
        // Integer.MAX_VALUE negative.
        deviceInfoDTO.setCanRecordSeconds(canRecordSeconds);
        LoggingUtils.info("可记录秒数:{}", canRecordSeconds);

        // 读取启动模式
        short startMode = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setStartMode((int) startMode);
        LoggingUtils.info("启动模式:{}", startMode);

        // 读取电池电量
        short batteryLevel = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setBatteryLevel((int) batteryLevel);
        LoggingUtils.info("电池电量:{}", batteryLevel);

        // 读取功能开关
        short userFeatures = responseDataBuf.readUnsignedByte();
        // The byte copy feeds the HexUtils bit helpers, while the whole flag byte is also stored
        // as an int.
        byte userFeaturesByte = (byte) userFeatures;
        deviceInfoDTO.setUserEnabledFeatures((int) userFeatures);
        LoggingUtils.info("功能开关:{}", userFeatures);
        // 临时报告开关
        int temporaryReport = HexUtils.byteToBit0(userFeaturesByte);
        // The next four flags all come from the same feature byte through separate HexUtils
        // helpers.
        deviceInfoDTO.setTemporaryReport(temporaryReport);
        LoggingUtils.info("临时报告:{}", temporaryReport);
        // 暂停功能开关
        int pauseFunction = HexUtils.byteToBit1(userFeaturesByte);
        deviceInfoDTO.setPauseFunction(pauseFunction);
        LoggingUtils.info("暂停功能:{}", pauseFunction);
        // 重复使用开关
        int reuse = HexUtils.byteToBit2(userFeaturesByte);
        deviceInfoDTO.setReuse(reuse);
        LoggingUtils.info("重复使用:{}", reuse);
        // 循环记录开关
        int loopRecording = HexUtils.byteToBit3(userFeaturesByte);
        deviceInfoDTO.setLoopRecording(loopRecording);
        LoggingUtils.info("循环记录:{}", loopRecording);

        // 读取传感器开关
        short sensorSwitch = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setSensorSwitch((int) sensorSwitch);
        LoggingUtils.info("传感器开关:{}", sensorSwitch);
        // Same byte-to-flags approach as the feature byte, here giving vibration and light.
        byte sensorByte = (byte) sensorSwitch;
        // 判断震动开关
        int vibration = HexUtils.byteToBit0(sensorByte);
        deviceInfoDTO.setVibration(vibration);
        LoggingUtils.info("震动:{}", vibration);
        // 判断光照开关
        int light = HexUtils.byteToBit1(sensorByte);
        deviceInfoDTO.setLight(light);
        LoggingUtils.info("光照:{}", light);

        // 读取设备状态
        short deviceStatus = responseDataBuf.readUnsignedByte();
        deviceInfoDTO.setDeviceStatus((int) deviceStatus);
        LoggingUtils.info("设备状态:{}", deviceStatus);

        // 读取使用次数
        int useCount = responseDataBuf.readUnsignedShort();
        deviceInfoDTO.setUseCount(useCount);
        LoggingUtils.info("使用次数:{}", useCount);

        // 读取mark点
        List<Integer> markList = new ArrayList<>();
        // 9个mark点，每个2字节（小端）
        for (int i = 32; i < 50; i = i + 2) {
            // Unlike the other multi-byte fields, marks are little-endian; the counter only sets
            // the count: i = 32, 34, …, 48 gives nine passes and 18 bytes.
            int mark = responseDataBuf.readUnsignedShortLE();
            // Called once per mark, so this field ends up holding the last of the nine.
            deviceInfoDTO.setSetMark(mark);
            markList.add(mark);
            // The same list instance is set on every pass, so the DTO holds all nine once the loop
            // ends.
            deviceInfoDTO.setMarkList(markList);
        }
        LoggingUtils.info("Mark点：{}", markList);
        // 读取开机时间（6字节），设备未运行时忽略
        if (!DeviceStatusEnum.NOT_RUN.getCode().equals((int) deviceStatus)) {
            // The start time is read only when the status code is not NOT_RUN and six bytes
            // remain; otherwise the buffer is released with any leftover bytes unread.
            if (responseDataBuf.readableBytes() >= 6) {
                try {
                    // 先预览6个字节，不移动读指针
                    // 1. 标记当前位置
                    responseDataBuf.markReaderIndex();

                    // 2. 读取6个字节
                    byte[] checkBytes = new byte[6];
                    // Together with the mark and reset around it, this lets the six bytes be
                    // checked before getLocalDateTime consumes them from the same position.
                    responseDataBuf.readBytes(checkBytes);

                    // 3. 恢复读指针，回到数据读取前的位置
                    responseDataBuf.resetReaderIndex();

                    // 4. 判断是否全为 FF（无效时间）或全为 00（未提供时间）
                    boolean isFF = true;
                    boolean is00 = true;
                    // Each byte clears whichever flag it breaks, and the loop stops once both are
                    // false, because the result can no longer change.
                    for (byte b : checkBytes) {
                        if (b != (byte) 0xFF) {
                            isFF = false;
                        }
                        if (b != (byte) 0x00) {
                            is00 = false;
                        }
                        // 如果已经确定既不全是FF也不全是00，可以提前退出循环
                        if (!isFF && !is00) {
                            break;
                        }
                    }
                    if (isFF) {
                        // Thrown inside the try, so it ends up in the catch below: a warning is
                        // logged and the six bytes are skipped.
                        throw new DateTimeException("硬件返回时间数据全为 FF，判定为无效时间");
                    }

                    // All zeros sets no start time and leaves the reader index before those six
                    // bytes; nothing else is read afterwards.
                    if (is00) {
                        LoggingUtils.warn("启动延时中，未提供开机时间");
                    } else {
                        // 如果所有检查都通过，现在可以安全地解析时间了
                        LocalDateTime startTime = DeviceInfoUtils.getLocalDateTime(responseDataBuf);
                        // getLocalDateTime is the step that actually advances past the six time
                        // bytes.
                        deviceInfoDTO.setStartTime(startTime);
                        LoggingUtils.info("开机时间:{}", startTime);
                    }

                } catch (DateTimeException | IllegalArgumentException e) {
                    // 捕获到任何非法字节或时间算法错误，都视为异常情况
                    LoggingUtils.warn("开机时间解析失败，判定为异常数据: {}", e.getMessage());

                    // 解析失败时跳过这6个字节
                    if (responseDataBuf.readableBytes() >= 6) {
                        // On the all-FF path the index was reset, so six bytes are still readable
                        // and are skipped here.
                        responseDataBuf.skipBytes(6);
                    }
                }
            } else {
                LoggingUtils.warn("数据长度不足，无法读取开机时间");
            }
        }
        // Decrements the payload buffer's reference count; callers should not use the packet's
        // response buffer after this returns.
        ReferenceCountUtil.release(responseDataBuf);
        return deviceInfoDTO;
    }


    /**
     * Serializes the DTO into a DEVICE_REQUEST frame. Device-maintained fields (data count,
     * battery, use count, marks) are sent as 0xFF, and the time zone string is checked and packed
     * into one byte.
     */
    @Override
    public ProtocolPacket writeRequest(DeviceInfoDTO requestObject) {
        // 在此处理请求对象
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.DEVICE_REQUEST);

        // The 64-byte initial capacity covers the 49 payload bytes written below; an Unpooled heap
        // buffer would grow if more were written.
        ByteBuf requestDataBuf = Unpooled.buffer(64);

        // 数据量 不设置，3 位 FF
        for (int i = 0; i < 3; i++) {
            requestDataBuf.writeByte((byte) 0xFF);
        }
        // 记录间隔  3
        int collectInterval = requestObject.getCollectInterval();
        // The collect interval is always written as three bytes, the same width readResponse reads
        // for this field.
        byte[] collectIntervalBytes = HexUtils.decToByteArray(collectInterval, 3);
        requestDataBuf.writeBytes(collectIntervalBytes);
        // 启动延时 3
        int startDelay = requestObject.getStartDelay();
        byte[] startDelayBytes = HexUtils.decToByteArray(startDelay, 3);
        requestDataBuf.writeBytes(startDelayBytes);

        String timezone = requestObject.getTimeZone();
        // A null time zone makes matches throw NullPointerException; a valid value looks like
        // "UTC+8:00" or "UTC-05:30".
        if (!isValidTimeZone(timezone)) {
            throw new IllegalArgumentException("无效的时区格式: " + timezone);
        }

        // 时区编码：东区整点为小时数，东区半点加16，西区整点加32，西区非整点加48
        boolean isPositive = timezone.substring(3).startsWith("+");
        // Dropping "UTC" and the sign splits "UTC+05:30" into ["05", "30"].
        String[] sub = timezone.substring(4).split(":");

        if (sub.length != 2) {
            throw new IllegalArgumentException("无效的时区字符串: " + timezone);
        }

        int hours, minutes, value = 0;
        try {
            hours = Integer.parseInt(sub[0]);
            minutes = Integer.parseInt(sub[1]);
            // Worked values: UTC+8:00 gives 8, UTC+5:30 gives 21, UTC-3:00 gives 35, UTC-9:30
            // gives 57.
            if (isPositive) {
                if (minutes == 0) {
                    value = hours;
                } else if (minutes == 30) {
                    value = hours + 16;
                    System.out.println(minutes);
                }
            } else if (minutes == 0) {
                value = hours + 32;
            } else {
                value = hours + 48;
            }
            System.out.println("写入的时区值: " + value);
            // writeByte keeps only the low eight bits of the int value.
            requestDataBuf.writeByte(value);
        } catch (NumberFormatException e) {
            // Parse failures are rethrown as IllegalArgumentException, with the original exception
            // kept as the cause.
            throw new IllegalArgumentException("无效的小时或分钟格式: " + timezone.substring(4), e);
        }
        // 关机模式
        requestDataBuf.writeByte(requestObject.getStopMode());
        // 日期格式
        requestDataBuf.writeByte(requestObject.getDataFormat());
        // 报告格式
        requestDataBuf.writeByte(requestObject.getReportFormat());
        // 报告语言
        requestDataBuf.writeByte(requestObject.getReportLanguage());
        // 设备属性
        requestDataBuf.writeShort(requestObject.getDeviceProperty());
        // 单位
        requestDataBuf.writeInt(requestObject.getUnit());
        // 可记录秒数
        requestDataBuf.writeInt(requestObject.getCanRecordSeconds());
        // 启动模式
        requestDataBuf.writeByte(requestObject.getStartMode());
        // 电池电量 不设置电量
        requestDataBuf.writeByte((byte) 0xFF);
        // 功能开关
        requestDataBuf.writeByte(requestObject.getUserEnabledFeatures());
        // 传感器开关
        requestDataBuf.writeByte(requestObject.getSensorSwitch());
        // 设备状态
        requestDataBuf.writeByte(requestObject.getDeviceStatus());
        // 使用次数 不设置，2个0xFF
        for (int i = 0; i < 2; i++) {
            // Two 0xFF bytes fill the two-byte use-count slot.
            requestDataBuf.writeByte((byte) 0xFF);
        }
        // 9个MarkPoint 不设置
        for (int i = 0; i < 18; i++) {
            // Eighteen bytes fill the nine two-byte mark slots that readResponse reads.
            requestDataBuf.writeByte((byte) 0xFF);
        }

        // The payload totals 49 bytes: 9 for the three 3-byte fields, 1 time zone, 4 single-byte
        // modes, 2 property, 4 unit, 4 seconds, 5 single-byte fields, 2 use count and 18 marks.
        protocolPacket.setLength(requestDataBuf.writerIndex());
        protocolPacket.setRequestDataBuf(requestDataBuf);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        // 输出整个协议
        LoggingUtils.info("写入数据:{}", protocolPacket);

        return protocolPacket;
    }

    /**
     * String.matches needs the whole string to fit: "UTC", a sign, one or two hour digits, a colon
     * and minutes 00 to 59.
     */
    private boolean isValidTimeZone(String timezone) {
        // Basic validation to ensure the string matches the expected format
        return timezone.matches("UTC[+-][0-9]{1,2}:[0-5][0-9]");
    }

    /**
     * Returns a new, empty DTO without reading the packet.
     */
    @Override
    public DeviceInfoDTO writeResponse(ProtocolPacket protocolPacket) {
        // 在此处理响应对象
        return new DeviceInfoDTO();
    }
}
