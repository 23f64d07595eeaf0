/*
 * Encodes and decodes the device-information unit of the temperature/pressure protocol.
 * readRequest builds a packet with header, command and tail and an empty payload to ask the device
 * for its settings. readResponse then walks the reply payload field by field, in a fixed order,
 * into a DeviceInfoDTO; it also stores the data count in ConfigContext and releases the buffer.
 * writeRequest turns a DeviceInfoDTO into a configuration payload: it fills the positions it does
 * not set with 0xFF, encodes the time zone as one byte and stamps the current time in the device's
 * zone.
 */
package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.enums.DeviceStatusEnum;
import com.example.usbconfig.enums.ProductModelEnum;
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
import java.time.ZoneId;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * 设备基本信息解包
 */
@Slf4j
public class PressureDeviceInfoCodec implements UnitInfoCodec<DeviceInfoDTO> {

    /**
     * Read requests carry no payload, so the declared length is the writer index of an empty
     * buffer, which is 0.
     */
    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.DEVICE_REQUEST); // 读取设备信息
        ByteBuf request = Unpooled.buffer(0);
        protocolPacket.setLength(request.writerIndex()); // 实际上就是 request.readableBytes() 或使用write的index均可
        protocolPacket.setRequestDataBuf(request);
        protocolPacket.setTail(ProtocolConstant.TAIL);
        return protocolPacket;
    }

    /**
     * Every read advances the same reader index, so the order of the reads below is the wire
     * layout. Moving, adding or removing one read shifts every later field. Multi-byte fields use
     * Netty's big-endian readers.
     */
    @Override
    public DeviceInfoDTO readResponse(ProtocolPacket protocolPacket) {
        LoggingUtils.info("温压协议单元信息包为设备信息");
        DeviceInfoDTO deviceInfoDTO = new DeviceInfoDTO();
        ByteBuf readBuffer = protocolPacket.getResponseDataBuf();

        // 读取设备序列号
        String deviceSn = DeviceInfoUtils.getDeviceSn(readBuffer);
        deviceInfoDTO.setDeviceSn(deviceSn);
        LoggingUtils.info("设备序列号:{}", deviceSn);

        // 读取工作天数
        int workDays = readBuffer.readUnsignedShort();
        deviceInfoDTO.setWorkDays(workDays);
        LoggingUtils.info("工作天数:{}", workDays);

        // 读取数据总量
        int dataCount = (int) readBuffer.readUnsignedInt();
        // The unsigned 32-bit count arrives as a long and is narrowed to int, so counts above
        // 2147483647 turn negative; for example, 0xFFFFFFFF gives -1.
        deviceInfoDTO.setDataCount(dataCount);
        // 将dataCount存储到ConfigContext中，供后续使用
        ConfigContext.setDataCount(dataCount);
        LoggingUtils.info("数据总量:{}", dataCount);
        // 读取记录间隔
        int collectInterval = readBuffer.readUnsignedShort();
        deviceInfoDTO.setCollectInterval(collectInterval);
        LoggingUtils.info("记录间隔:{}", collectInterval);

        // 读取启动延时
        int startDelay = readBuffer.readUnsignedShort();
        deviceInfoDTO.setStartDelay(startDelay);
        LoggingUtils.info("启动延时:{}", startDelay);

        // 读取时区
        String timeZone = DeviceInfoUtils.getTimeZone(readBuffer);
        deviceInfoDTO.setTimeZone(timeZone);
        LoggingUtils.info("时区:{}", timeZone);

        // 读取报警值符号
        short alarmSignValue = readBuffer.readUnsignedByte();
        deviceInfoDTO.setAlarmSign((int) alarmSignValue);
        LoggingUtils.info("报警值符号:{}", alarmSignValue);

        // 高报和低报解析
        int alarmHigh = DeviceInfoUtils.getAlarmHigh(readBuffer, alarmSignValue);
        // The sign byte must be read before both alarms because both helpers take it to interpret
        // their bytes. High is read before low because each helper consumes its own bytes in that
        // order.
        deviceInfoDTO.setAlarmHigh(alarmHigh);

        LoggingUtils.info("高报:{}", alarmHigh);

        int alarmLow = DeviceInfoUtils.getAlarmLow(readBuffer, alarmSignValue);
        deviceInfoDTO.setAlarmLow(alarmLow);
        LoggingUtils.info("低报:{}", alarmLow);

        // 读取关机模式
        short stopMode = readBuffer.readUnsignedByte();
        deviceInfoDTO.setStopMode((int) stopMode);
        LoggingUtils.info("关机模式:{}", stopMode);

        // 读取单位设置字节 (方便后续处理)
        byte unitStateByte = readBuffer.readByte();

        // 温度单位（取Bit0）
        int temperatureUnitValue = HexUtils.byteToBit0(unitStateByte);
        // Bit 0 of the unit byte is the temperature unit. The same byte carries the pressure unit
        // in bits 1 and 2, so it is read once and then split.
        deviceInfoDTO.setTemperatureUnit(temperatureUnitValue);
        LoggingUtils.info("温度单位:{}", temperatureUnitValue);
        // 压力单位 (Bit1-2)
        int bit1 = HexUtils.byteToBit1(unitStateByte);
        int bit2 = HexUtils.byteToBit2(unitStateByte);
        // Bit 2 becomes the high bit and bit 1 the low bit. For example, bit2 = 1 and bit1 = 0
        // give (1 << 1) | 0 = 2.
        int pressureUnit = (bit2 << 1) | bit1;
        deviceInfoDTO.setPressureUnit(pressureUnit);
        LoggingUtils.info("压力单位:{}", pressureUnit);

        // 综合获取单位
        int unit = DeviceInfoUtils.combineUnitBits(temperatureUnitValue, pressureUnit);
        // writeRequest sends request.getUnit() as a single byte, so this combined value is what a
        // read-then-write round trip sends back.
        deviceInfoDTO.setUnit(unit);
        LoggingUtils.info("单位:{}", unit);

        // 读取设备属性
        short deviceAttr = readBuffer.readUnsignedByte();
        deviceInfoDTO.setDeviceProperty((int) deviceAttr);
        LoggingUtils.info("设备属性:{}", deviceAttr);

        // 读取日期格式
        short dateFormat = readBuffer.readUnsignedByte();
        deviceInfoDTO.setDataFormat((int) dateFormat);
        LoggingUtils.info("日期格式:{}", dateFormat);

        // 读取报告格式
        short reportFormat = readBuffer.readUnsignedByte();
        deviceInfoDTO.setReportFormat((int) reportFormat);
        LoggingUtils.info("报告格式:{}", reportFormat);

        // 读取报告语言
        short reportLanguage = readBuffer.readUnsignedByte();
        deviceInfoDTO.setReportLanguage((int) reportLanguage);
        LoggingUtils.info("报告语言:{}", reportLanguage);

        // 读取产品标识
        int productCode = readBuffer.readUnsignedShort();
        deviceInfoDTO.setProductCode(productCode);
        LoggingUtils.info("产品标识:{}", productCode);
        // 查找对应的产品型号
        ProductModelEnum productModelEnum = DeviceInfoUtils.getProductModel(productCode);
        // When the lookup yields null, the numeric code is kept in the name; for example, code 300
        // gives Unknown_300.
        String productModel = productModelEnum != null ? productModelEnum.getName() : "Unknown_" + productCode;
        deviceInfoDTO.setProductModel(productModel);
        LoggingUtils.info("产品型号:{}", productModel);

        // 读取启动模式
        short launchMode = readBuffer.readUnsignedByte();
        deviceInfoDTO.setStartMode((int) launchMode);
        LoggingUtils.info("启动模式:{}", launchMode);

        // 读取临时报告
        short tempReportEnabled = readBuffer.readUnsignedByte();
        deviceInfoDTO.setTemporaryReport((int) tempReportEnabled);
        LoggingUtils.info("临时报告:{}", tempReportEnabled);

        // 读取暂停功能
        short pauseEnabled = readBuffer.readUnsignedByte();
        deviceInfoDTO.setPauseFunction((int) pauseEnabled);
        LoggingUtils.info("暂停功能:{}", pauseEnabled);

        // 读取重复使用
        short reuseEnabled = readBuffer.readUnsignedByte();
        deviceInfoDTO.setReuse((int) reuseEnabled);
        LoggingUtils.info("重复使用:{}", reuseEnabled);

        // 读取传感器类型
        short sensorType = readBuffer.readUnsignedByte();
        deviceInfoDTO.setSensorType((int) sensorType);
        LoggingUtils.info("传感器类型:{}", sensorType);

        // 读取电池电量
        short batteryLevel = readBuffer.readUnsignedByte();
        deviceInfoDTO.setBatteryLevel((int) batteryLevel);
        LoggingUtils.info("电池电量:{}", batteryLevel);

        // 添加对设备时间的处理
        try {
            // 读取设备时间
            LocalDateTime deviceTime = DeviceInfoUtils.getLocalDateTime(readBuffer);
            // On success the time is stored and timeBroken is cleared. On a DateTimeException or
            // IllegalArgumentException, deviceTime is not set, timeBroken becomes true, and
            // decoding continues with the status byte from wherever the reader index was left.
            deviceInfoDTO.setDeviceTime(deviceTime);
            deviceInfoDTO.setTimeBroken(false); // 设置时间正常标志
            LoggingUtils.info("设备时间:{}", deviceTime);
        } catch (DateTimeException | IllegalArgumentException e) {
            // 捕获时间解析异常
            LoggingUtils.warn("设备时间解析失败，可能设备断电导致时间异常: {}", e.getMessage());
            deviceInfoDTO.setTimeBroken(true); // 设置时间异常标志
        }
        // 读取设备状态
        short deviceStatus = readBuffer.readUnsignedByte();
        deviceInfoDTO.setDeviceStatus((int) deviceStatus);
        LoggingUtils.info("设备状态:{}", deviceStatus);

        // 当设备状态不为“未启动”时，继续读取开机时间
        if (!DeviceStatusEnum.NOT_RUN.getCode().equals((int) deviceStatus)) {
            // The start time needs six bytes. With fewer, only a warning is logged and startTime
            // stays unset.
            if (readBuffer.readableBytes() >= 6) {
                // 检查开机时间的6个字节是否全为0x00
                readBuffer.markReaderIndex(); // 标记当前位置
                byte[] startTimeBytes = new byte[6];
                readBuffer.readBytes(startTimeBytes); // 读取6个字节
                readBuffer.resetReaderIndex(); // 恢复到标记的位置

                boolean allZero = true;
                for (byte b : startTimeBytes) {
                    if (b != 0x00) {
                        allZero = false;
                        break;
                    }
                }

                // All-zero bytes mean a delayed start has not begun yet. In that case the bytes
                // are left unread and startTime is not set.
                if (allZero) {
                    // 设备延时启动中，开机时间为无效值
                    LoggingUtils.warn("启动延时中，未提供开机时间（全 0）");
                } else {
                    // 正常解析开机时间
                    LocalDateTime startTime = DeviceInfoUtils.getLocalDateTime(readBuffer);
                    deviceInfoDTO.setStartTime(startTime);
                    LoggingUtils.info("开机时间:{}", startTime);
                }
            } else {
                LoggingUtils.warn("数据长度不足，无法读取开机时间，剩余字节: {}", readBuffer.readableBytes());
            }
        }

        // 释放ByteBuf资源
        ReferenceCountUtil.release(readBuffer);

        // The response buffer was released just above, so callers must not read protocolPacket's
        // response buffer after this returns.
        return deviceInfoDTO;
    }

    /**
     * Netty's writeByte and writeShort keep only the low 8 or 16 bits of each int, so out-of-range
     * values wrap without error.
     */
    @Override
    public ProtocolPacket writeRequest(DeviceInfoDTO request) {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        protocolPacket.setCommand(ProtocolCommand.DEVICE_REQUEST); // 配置设备信息
        ByteBuf writeBuffer = Unpooled.buffer(64);

        // 写入虚标识符 FF FF FF FF FF FF (6 bytes)
        for (int i = 0; i < 6; i++) {
            writeBuffer.writeByte(0xFF);
        }
        // 记录间隔单位为分钟
        Integer recordInterval = request.getCollectInterval();
        // A null collect interval throws NullPointerException on this unboxing, before the time
        // zone is checked.
        int hour = recordInterval / 60;
        int minute = recordInterval % 60;

        // 写入工作天数和虚标识 (2 bytes工作天数 + 4 bytes虚标识)
        writeBuffer.writeShort(request.getWorkDays()); // 工作天数
        for (int i = 0; i < 4; i++) { // 两个虚标识各2字节
            writeBuffer.writeByte(0xFF);
        }

        // 写入记录间隔
        writeBuffer.writeShort(recordInterval);
        // 写入启动延时
        writeBuffer.writeShort(request.getStartDelay());

        // 写入时区
        String timeZone = request.getTimeZone(); // 获取时区字符串，格式为UTC+HH:MM或UTC-HH:MM

        // 验证时区格式
        if (!isValidTimeZone(timeZone)) {
            // A bad zone, including a null one (matches throws NullPointerException), aborts the
            // whole request after earlier fields were already written, and no packet is returned.
            throw new IllegalArgumentException("无效的时区格式: " + timeZone);
        }
        // After validation, index 3 holds the sign and the text from index 4 is H:MM or HH:MM. For
        // example, "UTC-03:30" gives isPositive false and offset "03:30".
        boolean isPositive = timeZone.substring(3).startsWith("+");
        String offset = timeZone.substring(4); // 去掉UTC+或UTC-前缀
        String[] parts = offset.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("无效的时区字符串: " + timeZone);
        }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);

            // 根据符号和分钟数计算传输值
            int timeZoneValue = 0x0; // 默认值为0

            // Positive whole hours encode as hours and positive half hours as hours + 16. Negative
            // whole hours encode as hours + 32, and negative zones with any minutes as hours + 48.
            // Examples: UTC+08:00 gives 8, UTC+05:30 gives 21, UTC-05:00 gives 37, UTC-03:30 gives
            // 51.
            if (isPositive) {
                // UTC+时区
                if (minutes == 0) {
                    // 整点时区
                    timeZoneValue = hours;
                } else if (minutes == 30) {
                    // 半点时区
                    timeZoneValue = hours + 16;
                    System.out.println(minutes);
                }
            } else {
                // UTC-时区
                if (minutes == 0) {
                    // 负时区整点
                    timeZoneValue = hours + 32;
                } else {
                    // 负时区非整点
                    timeZoneValue = hours + 48;
                }
            }

            System.out.println("写入的时区值: " + timeZoneValue); // 输出写入的值
            writeBuffer.writeByte(timeZoneValue); // 单字节
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("无效的小时或分钟格式: " + offset, e);
        }
        // 写入报警值符号
        writeBuffer.writeByte(request.getAlarmSign());
        // 写入高报
        writeBuffer.writeByte(request.getAlarmHigh());
        // 写入低报
        writeBuffer.writeByte(request.getAlarmLow());
        // 写入关机模式
        writeBuffer.writeByte(request.getStopMode());

        // 单位设置
        writeBuffer.writeByte(request.getUnit());
        // 写入设备属性
        writeBuffer.writeByte(request.getDeviceProperty());
        // 写入日期格式
        writeBuffer.writeByte(request.getDataFormat());
        // 写入报告格式
        writeBuffer.writeByte(request.getReportFormat());
        // 写入报告语言 (虚拟字节)
        writeBuffer.writeByte(0x00);
        // 写入虚标识 FF FF
        for (int i = 0; i < 2; i++) {
            writeBuffer.writeByte(0xFF);
        }
        // 写入启动模式
        writeBuffer.writeByte(request.getStartMode());
        // 写入临时报告、暂停功能、重复使用和传感器类型
        writeBuffer.writeByte(request.getTemporaryReport());
        writeBuffer.writeByte(request.getPauseFunction());
        writeBuffer.writeByte(request.getReuse());
        writeBuffer.writeByte(request.getSensorType());

        // 写入虚标识 FF
        writeBuffer.writeByte(0xFF);
        // 写入设备时区下的当前时间
        LocalDateTime now = LocalDateTime.now();
        // The machine's current wall-clock time is moved to the same instant in the device's zone,
        // so the device receives its own local time. ZoneId.of parses the zone string again and
        // throws DateTimeException if it rejects it.
        ZoneId deviceZone = ZoneId.systemDefault(); // 运行环境的时区
        ZoneId targetZone = ZoneId.of(request.getTimeZone()); // 设备时区（例：UTC+08:00）
        ZonedDateTime zonedDateTime = now.atZone(deviceZone).withZoneSameInstant(targetZone);
        // 提取年、月、日、时、分、秒
        int year = zonedDateTime.getYear() % 100; // 提取年份的后两位
        // Only the last two digits of the year are sent, so 2031 becomes 31. Each date and time
        // field is one byte.
        int month = zonedDateTime.getMonthValue();
        int day = zonedDateTime.getDayOfMonth();
        int hours = zonedDateTime.getHour();
        int minutes = zonedDateTime.getMinute();
        int seconds = zonedDateTime.getSecond();
        // 写入时间
        writeBuffer.writeByte(year); // 年
        writeBuffer.writeByte(month); // 月
        writeBuffer.writeByte(day); // 日
        writeBuffer.writeByte(hours); // 时
        writeBuffer.writeByte(minutes); // 分
        writeBuffer.writeByte(seconds); // 秒
        // 写入设备状态
        writeBuffer.writeByte(request.getDeviceStatus());

        // 设置数据长度
        protocolPacket.setLength(writeBuffer.writerIndex());
        protocolPacket.setRequestDataBuf(writeBuffer);
        // 写入协议尾
        protocolPacket.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}", protocolPacket);
        return protocolPacket;
    }

    /**
     * 验证时区格式是否正确
     *
     * @param timeZone 时区字符串
     * @return 是否有效
     */
    private boolean isValidTimeZone(String timeZone) {
        // 检查时区字符串格式是否为UTC+HH:MM或UTC-HH:MM
        // 正则表达式：UTC后跟+或-，然后是1-2位小时数，再是冒号和2位分钟数
        String regex = "UTC[+-][0-9]{1,2}:[0-5][0-9]";
        // matches requires the whole string to fit. "UTC+8:00" and "UTC+08:30" pass, while
        // "UTC+08", "UTC+8:60" and "GMT+08:00" fail.
        return timeZone.matches(regex);
    }

    /**
     * No reply payload is decoded after a write. The returned DTO holds only default values, and
     * protocolPacket is neither read nor released.
     */
    @Override
    public DeviceInfoDTO writeResponse(ProtocolPacket protocolPacket) {
        // 写操作一般不需要响应解析
        return new DeviceInfoDTO();
    }
}
