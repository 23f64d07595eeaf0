/*
 * Encodes and decodes the device-information unit of the older protocol. Reading sends an empty
 * request, then parses a fixed sequence of fields from the response in wire order into a
 * DeviceInfoDTO. It relies on device settings already held in ConfigContext for interval scaling
 * and product-code resolution, and it stores the data count back into ConfigContext. Writing
 * builds a 41-byte payload that mixes DTO fields, 0xFF filler bytes and the host's current time
 * converted to the device's UTC offset. The response buffer is released once parsing ends.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.DeviceStatusEnum;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description 旧版协议的设备信息编解码器
 */
@Slf4j
public class OldDeviceInfoCodec implements UnitInfoCodec<DeviceInfoDTO> {

    /**
     * 构建读取设备信息的请求命令包
     *
     * @return ProtocolPacket 请求命令包
     */
    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket requestPacket = new ProtocolPacket();
        // 设置协议头
        requestPacket.setHeader(ProtocolConstant.HEADER);
        // 设置命令类型为0xD1
        requestPacket.setCommand(ProtocolCommand.DEVICE_REQUEST);

        // 构建数据缓冲区，长度为空
        ByteBuf dataBuf = Unpooled.buffer(0);
        // An empty buffer leaves writerIndex at 0, so the declared payload length is 0.
        requestPacket.setLength(dataBuf.writerIndex());
        requestPacket.setRequestDataBuf(dataBuf);

        // 设置协议尾
        requestPacket.setTail(ProtocolConstant.TAIL);

        return requestPacket;
    }

    /**
     * 解析设备返回的设备信息命令包
     *
     * @param responsePacket 设备返回的响应命令包
     * @return DeviceInfoDTO 解析后的设备信息
     */
    @Override
    public DeviceInfoDTO readResponse(ProtocolPacket responsePacket) {
        LoggingUtils.info("旧协议单元信息包为设备信息");
        DeviceInfoDTO deviceInfo = new DeviceInfoDTO();

        // Every read below consumes bytes from the reader index in wire order; reordering, adding
        // or dropping a read shifts every field after it.
        ByteBuf dataBuf = responsePacket.getResponseDataBuf();

        // 读取设备序列号
        String deviceSn = DeviceInfoUtils.getDeviceSn(dataBuf);
        deviceInfo.setDeviceSn(deviceSn);
        LoggingUtils.info("设备序列号:{}", deviceSn);

        // 读取工作天数
        int workDays = dataBuf.readUnsignedShort();
        deviceInfo.setWorkDays(workDays);
        LoggingUtils.info("工作天数:{}", workDays);

        // 读取数据总量
        int dataCount = (int) dataBuf.readUnsignedInt();
        deviceInfo.setDataCount(dataCount);
        ConfigContext.setDataCount(dataCount);
        LoggingUtils.info("数据总量:{}", dataCount);

        // 读取采集时间间隔，并按秒级间隔设置换算
        int collectInterval = dataBuf.readUnsignedShort();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        Integer secondInterval = deviceSetDTO.getSecondInterval();
        // Mode 1 multiplies the raw interval by 10 and mode 2 by 5, so a raw 6 becomes 60 or 30;
        // any other mode keeps the raw value. The data decoder treats modes 1 and 2 as
        // second-based intervals.
        switch (secondInterval) {
            case 1:
                collectInterval = collectInterval * 10;
                break;
            case 2:
                collectInterval = collectInterval * 5;
                break;
        }
        deviceInfo.setCollectInterval(collectInterval);
        LoggingUtils.info("记录间隔:{}", collectInterval);

        // 读取启动延时
        int startDelay = dataBuf.readUnsignedShort();
        deviceInfo.setStartDelay(startDelay);
        LoggingUtils.info("启动延时:{}", startDelay);

        // 读取时区
        String timeZone = DeviceInfoUtils.getTimeZone(dataBuf);
        deviceInfo.setTimeZone(timeZone);
        LoggingUtils.info("时区:{}", timeZone);

        // 读取报警值符号
        short alarmSign = dataBuf.readUnsignedByte();
        // The sign byte is passed to both alarm readers, which use it when decoding the high and
        // low values that follow.
        deviceInfo.setAlarmSign((int) alarmSign);
        LoggingUtils.info("报警值符号:{}", alarmSign);

        // 读取高位告警值
        int alarmHigh = DeviceInfoUtils.getAlarmHigh(dataBuf, alarmSign);
        deviceInfo.setAlarmHigh(alarmHigh);
        LoggingUtils.info("高报:{}", alarmHigh);

        // 读取低位告警值
        int alarmLow = DeviceInfoUtils.getAlarmLow(dataBuf, alarmSign);
        deviceInfo.setAlarmLow(alarmLow);
        LoggingUtils.info("低报:{}", alarmLow);

        // 读取关机模式
        short stopMode = dataBuf.readUnsignedByte();
        deviceInfo.setStopMode((int) stopMode);
        LoggingUtils.info("关机模式:{}", stopMode);

        // 读取温度单位
        short temperatureUnit = dataBuf.readUnsignedByte();
        deviceInfo.setTemperatureUnit((int) temperatureUnit);
        LoggingUtils.info("温度单位:{}", temperatureUnit);

        // 读取设备属性
        short deviceProperty = dataBuf.readUnsignedByte();
        deviceInfo.setDeviceProperty((int) deviceProperty);
        LoggingUtils.info("设备属性:{}", deviceProperty);

        // 读取日期格式
        short dataFormat = dataBuf.readUnsignedByte();
        deviceInfo.setDataFormat((int) dataFormat);
        LoggingUtils.info("日期格式:{}", dataFormat);

        // 读取报告格式
        short reportFormat = dataBuf.readUnsignedByte();
        deviceInfo.setReportFormat((int) reportFormat);
        LoggingUtils.info("报告格式:{}", reportFormat);

        // 读取报告语言
        short reportLanguage = dataBuf.readUnsignedByte();
        deviceInfo.setReportLanguage((int) reportLanguage);
        LoggingUtils.info("报告语言:{}", reportLanguage);

        // 读取产品ID
        int rawProductCode = dataBuf.readUnsignedShort();
        // The product code is resolved against the device type from the settings decode, and null
        // is passed when no settings are present. When the resolved code differs from the raw one,
        // the change is logged before it is stored.
        DeviceSetDTO deviceSetDTO1 = ConfigContext.getDeviceSetDTO();
        String deviceTypeCode = deviceSetDTO1 != null ? deviceSetDTO1.getDeviceType() : null;
        int productCode = DeviceInfoUtils.resolveProductCode(rawProductCode, deviceTypeCode);
        if (productCode != rawProductCode) {
            LoggingUtils.info("产品标识：64 修正为:{}", productCode);
        }
        deviceInfo.setProductCode(productCode);
        LoggingUtils.info("产品标识:{}", productCode);
        ProductModelEnum productModel = DeviceInfoUtils.getProductModel(productCode);
        // A code with no known model gets the name Unknown_ followed by the code, for example
        // Unknown_77.
        String productModelName = productModel != null ? productModel.getName() : "Unknown_" + productCode;
        deviceInfo.setProductModel(productModelName);
        LoggingUtils.info("产品型号:{}", productModelName);

        // 读取启动模式
        short startMode = dataBuf.readUnsignedByte();
        deviceInfo.setStartMode((int) startMode);
        LoggingUtils.info("启动模式:{}", startMode);

        // 读取临时报告
        short temporaryReport = dataBuf.readUnsignedByte();
        deviceInfo.setTemporaryReport((int) temporaryReport);
        LoggingUtils.info("临时报告:{}", temporaryReport);

        // 读取暂停功能
        short pauseFunction = dataBuf.readUnsignedByte();
        deviceInfo.setPauseFunction((int) pauseFunction);
        LoggingUtils.info("暂停功能:{}", pauseFunction);

        // 读取重复使用
        short reuse = dataBuf.readUnsignedByte();
        deviceInfo.setReuse((int) reuse);
        LoggingUtils.info("重复使用:{}", reuse);

        // 读取传感器类型
        short sensorType = dataBuf.readUnsignedByte();
        deviceInfo.setSensorType((int) sensorType);
        LoggingUtils.info("传感器类型:{}", sensorType);

        // 读取电池电量
        short batteryLevel = dataBuf.readUnsignedByte();
        deviceInfo.setBatteryLevel((int) batteryLevel);
        LoggingUtils.info("电池电量:{}", batteryLevel);

        // 读取设备时间（解析失败时标记时间异常）
        try {
            // A device clock that fails to parse does not stop decoding: timeBroken is set,
            // deviceTime is left unset, and the status byte is still read next.
            LocalDateTime deviceTime = DeviceInfoUtils.getLocalDateTime(dataBuf);
            deviceInfo.setDeviceTime(deviceTime);
            deviceInfo.setTimeBroken(false);
            LoggingUtils.info("设备时间:{}", deviceTime);
        } catch (DateTimeException | IllegalArgumentException e) {
            // 捕获时间格式异常和参数验证异常
            LoggingUtils.warn("设备时间解析失败，可能设备断电导致时间异常: {}", e.getMessage());
            deviceInfo.setTimeBroken(true);
        }
        short deviceStatus = dataBuf.readUnsignedByte();
        deviceInfo.setDeviceStatus((int) deviceStatus);
        LoggingUtils.info("设备状态:{}", deviceStatus);

        // 如果设备状态不是未运行，则继续读取开机时间
        if (!DeviceStatusEnum.NOT_RUN.getCode().equals((int) deviceStatus)) {
            // 检查是否至少还有6个字节可读（时间信息需要6字节）
            if (dataBuf.readableBytes() >= 6) {
                // 检查前6字节是否全为0
                dataBuf.markReaderIndex();
                // The six bytes are peeked with mark and reset, so the reader index returns to
                // their start and getLocalDateTime can consume them if they are used.
                byte[] timeBytes = new byte[6];
                dataBuf.readBytes(timeBytes);
                dataBuf.resetReaderIndex();

                // 判断是否全为0
                boolean allZero = true;
                for (byte b : timeBytes) {
                    if (b != 0) {
                        allZero = false;
                        break;
                    }
                }

                // All-zero bytes are logged as the start delay still running, and startTime stays
                // unset. The data decoder later derives record times from this start time.
                if (!allZero) {
                    // 不全为0时才读取开机时间
                    LocalDateTime startTime = DeviceInfoUtils.getLocalDateTime(dataBuf);
                    deviceInfo.setStartTime(startTime);
                    LoggingUtils.info("开机时间:{}", startTime);
                } else {
                    LoggingUtils.warn("启动延时中，未提供开机时间（全 0）");
                }
            } else {
                LoggingUtils.warn("数据长度不足，无法读取开机时间，剩余字节: {}", dataBuf.readableBytes());
            }
        }

        // 释放资源
        ReferenceCountUtil.release(dataBuf);
        // The response buffer has been released above, so callers must not read it after this
        // returns.
        return deviceInfo;
    }

    /**
     * Builds a write under the same command as the read. Layout in bytes: 6 filler, work days 2, 4
     * filler, interval 2, start delay 2, zone 1, then alarm sign, high, low, stop mode, unit,
     * property, date format and report format at 1 each, language 0, 2 filler, start mode,
     * temporary report, pause, reuse and sensor type at 1 each, 1 filler, time 6, status 1. That
     * is 41 bytes, inside the 64-byte initial capacity.
     */
    @Override
    public ProtocolPacket writeRequest(DeviceInfoDTO obj) {
        ProtocolPacket requestPacket = new ProtocolPacket();
        // 设置协议头(AA)
        requestPacket.setHeader(ProtocolConstant.HEADER);

        // 设置命令字(D1)
        requestPacket.setCommand(ProtocolCommand.DEVICE_REQUEST);

        // 创建数据缓冲区
        ByteBuf dataBuf = Unpooled.buffer(64);

        // 写入6字节0xFF作为填充数据 (偏移)
        for (int i = 0; i < 6; i++) {
            // Six 0xFF bytes come before work days, where the read layout begins with the serial
            // number.
            dataBuf.writeByte(0xFF);
        }

        // 记录间隔
        Integer collectInterval = obj.getCollectInterval();
        int hours = collectInterval / 60;
        int minutes = collectInterval % 60;

        // 写入工作天数 (2字节)
        dataBuf.writeShort(obj.getWorkDays());

        // 写入4字节0xFF作为填充数据
        for (int i = 0; i < 4; i++) {
            // These four 0xFF bytes fill the place that the read layout gives to the four-byte
            // data count, between work days and the interval.
            dataBuf.writeByte(0xFF);
        }

        // 写入采集间隔 (2字节)
        dataBuf.writeShort(collectInterval);

        // 写入启动延时 (2字节)
        dataBuf.writeShort(obj.getStartDelay());

        // 解析时区：根据 DeviceInfoDTO 中的字符串，写入设备所需的时区值
        // 示例 "UTC+05:30" 或 "UTC-08:00"
        String tzString = obj.getTimeZone();
        // The check accepts UTC, a sign, a one- or two-digit hour and minutes 00 to 59, for
        // example UTC+5:30 or UTC-08:00. A string that fails it aborts the build with
        // IllegalArgumentException.
        if (!isValidTimeZone(tzString)) {
            throw new IllegalArgumentException("无效的时区格式: " + tzString);
        }

        // 根据 "+" 或 "-" 提取小时和分钟，例如 "UTC+05:30"
        boolean isPositive = tzString.substring(3).startsWith("+");
        // Index 3 holds the sign, so the offset text starts at index 4: UTC+05:30 gives 05:30 and
        // UTC+5:30 gives 5:30.
        String offsetPart = tzString.substring(4); // 提取 "05:30" 或 "08:00"
        String[] offsetTokens = offsetPart.split(":");
        if (offsetTokens.length != 2) {
            throw new IllegalArgumentException("无效的时区字符串: " + tzString);
        }

        try {
            int tzHour = Integer.parseInt(offsetTokens[0]);
            int tzMinute = Integer.parseInt(offsetTokens[1]);

            // Zone byte encoding: a positive whole hour is the hour itself, a positive half hour
            // adds 0x10, a negative whole hour adds 0x20 and any other negative minute adds 0x30.
            // Examples: UTC+08:00 gives 0x08, UTC+05:30 gives 0x15, UTC-08:00 gives 0x28,
            // UTC-03:30 gives 0x33.
            int tzValue = 0;
            if (isPositive) {
                // 例如：对于 0 分钟返回小时偏移，30 分钟加 0x10
                if (tzMinute == 0) {
                    tzValue = tzHour;
                } else if (tzMinute == 30) {
                    tzValue = tzHour + 0x10;
                    System.out.println(tzMinute);
                }
            } else {
                // 对于负偏移，基准值 0x20
                if (tzMinute == 0) {
                    tzValue = tzHour + 0x20;
                } else {
                    tzValue = tzHour + 0x30;
                }
            }
            System.out.println("写入的时区值: " + tzValue);
            dataBuf.writeByte(tzValue);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("无效的小时或分钟格式: " + offsetPart, e);
        }

        // Each of these values goes out as one byte and writeByte keeps only the low 8 bits, so an
        // alarm value of 300 is sent as 44.
        dataBuf.writeByte(obj.getAlarmSign());
        dataBuf.writeByte(obj.getAlarmHigh());
        dataBuf.writeByte(obj.getAlarmLow());
        dataBuf.writeByte(obj.getStopMode());

        // 写入温度单位 (1字节)
        dataBuf.writeByte(obj.getTemperatureUnit());

        // 写入设备属性 (1字节)
        dataBuf.writeByte(obj.getDeviceProperty());

        // 写入数据格式 (1字节)
        dataBuf.writeByte(obj.getDataFormat());

        // 写入报告格式 (1字节)
        dataBuf.writeByte(obj.getReportFormat());

        // 写入报告语言 (1字节) - 默认为0
        dataBuf.writeByte(0);

        // 写入2字节0xFF作为填充数据
        for (int i = 0; i < 2; i++) {
            // These two 0xFF bytes fill the place that the read layout gives to the two-byte
            // product code, after the language byte.
            dataBuf.writeByte(0xFF);
        }

        // 写入启动模式 (1字节)
        dataBuf.writeByte(obj.getStartMode());
        int startMode = obj.getStartMode();

        // 写入临时打印 (1字节)
        dataBuf.writeByte(obj.getTemporaryReport());

        // 写入暂停功能 (1字节)
        dataBuf.writeByte(obj.getPauseFunction());

        // 写入重用 (1字节)
        dataBuf.writeByte(obj.getReuse());

        // 写入传感器类型 (1字节)
        dataBuf.writeByte(obj.getSensorType());

        // 写入1字节0xFF作为填充数据
        dataBuf.writeByte(0xFF);

        // 获取当前系统时间，并将其转换到设备所在时区
        LocalDateTime now = LocalDateTime.now();
        ZoneId systemZone = ZoneId.systemDefault();
        // The device zone is built from the hour and minute parsed above, so "UTC+5:30" works
        // too. The current time is written in the device's zone, not the host's.
        int offsetHours = Integer.parseInt(offsetTokens[0]);
        // The offset is rebuilt from the parsed parts with the sign applied to both hour and
        // minute, so UTC-03:30 becomes -3 h -30 min. Hours above 18 pass the format check, but
        // ZoneOffset.ofHoursMinutes then throws DateTimeException.
        int offsetMinutes = Integer.parseInt(offsetTokens[1]);
        ZoneId deviceZoneId = ZoneId.ofOffset("UTC", ZoneOffset.ofHoursMinutes(
                isPositive ? offsetHours : -offsetHours, isPositive ? offsetMinutes : -offsetMinutes));
        // The host clock is taken in the system zone and moved to the same instant at the device
        // offset. Example: a host at UTC+00:00 reading 10:00 with a device at UTC+05:30 writes
        // 15:30.
        ZonedDateTime zonedDateTime = now.atZone(systemZone).withZoneSameInstant(deviceZoneId);
        // year % 100 keeps only the last two digits so the year fits one byte, and the century is
        // not sent.
        int year = zonedDateTime.getYear() % 100;
        int month = zonedDateTime.getMonthValue();
        int dayOfMonth = zonedDateTime.getDayOfMonth();
        int hour = zonedDateTime.getHour();
        int minute = zonedDateTime.getMinute();
        int second = zonedDateTime.getSecond();

        // 写入当前时间 (6字节)
        dataBuf.writeByte(year);
        dataBuf.writeByte(month);
        dataBuf.writeByte(dayOfMonth);
        dataBuf.writeByte(hour);
        dataBuf.writeByte(minute);
        dataBuf.writeByte(second);

        // 写入设备状态 (1字节)
        dataBuf.writeByte(obj.getDeviceStatus());

        // The length is the number of bytes written, which is 41 for this layout.
        requestPacket.setLength(dataBuf.writerIndex());
        requestPacket.setRequestDataBuf(dataBuf);

        // 设置协议尾(EE)
        requestPacket.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}", requestPacket);
        return requestPacket;
    }


    /**
     * 校验输入的时区字符串格式是否符合 "UTC+xx:yy" 或 "UTC-xx:yy"
     *
     * @param tzStr 时区字符串
     * @return 如果格式正确返回 true，否则返回 false
     */
    private boolean isValidTimeZone(String tzStr) {
        // 正则表达式说明：
        // - 开头为 "UTC"
        // - 后面紧跟 "+" 或 "-"
        // - 接着是1到2位数字（小时部分）
        // - 然后是 ":" 以及两位数字（分钟部分，00-59可用简单的[0-5]\d判断）
        return tzStr.matches("UTC[+-][0-9]{1,2}:[0-5][0-9]");
    }


    @Override
    public DeviceInfoDTO writeResponse(ProtocolPacket responsePacket) {
        return new DeviceInfoDTO();
    }

}
