/*
 * Answers the program's HID requests from memory. write() checks one request frame and, under a
 * lock, drops unread replies and queues reply frames. These are built from the constructor's
 * settings, the CSV readings and earlier writes, and read() hands out one queued frame per report.
 * Unlike hid4java's HidDevice, nothing here reaches hidapi or hardware. The getters at the end
 * read the state under the same lock.
 */
package com.example.usbconfig.standin;

import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.enums.DeviceStatusEnum;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.LoggingUtils;

import com.sun.jna.WString;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hid4java.HidDevice;
import org.hid4java.HidServicesSpecification;
import org.hid4java.jna.HidDeviceInfoStructure;

/**
 * 记录仪替身（stand-in for the logger device）：这些机器上没有真实的记录仪，本类扮演一台
 * USB_V1（温湿度）、USB_V2（温湿度）或 PRE_V1（温度+压力）记录仪。
 * <p>
 * 协议按 device-protocol.md（由程序的解码器得出的约定）实现，不调用程序的编解码器：
 * 每个请求帧的回复都由本对象的状态算出，程序的写入（设备信息、报警、行程、配置时间、停止）改变状态。
 * 读数来自构造时给出的 CSV 文件，每行一条：温度,湿度（PRE_V1 为 温度,压力 kPa）；
 * 第三列非空表示该条是 mark 点；空行和 # 开头的行跳过。
 */
public class StandInLogger extends HidDevice {

    private static final int VENDOR_ID = 0x464D;
    private static final int PRODUCT_ID = 0x0402;
    private static final int REPORT_SIZE = 64;
    private static final int POINTS_PER_PACKET = 14;
    private static final int MARK_SLOTS = 9;
    private static final int ALARM_POINTS = 6;
    private static final int BATTERY = 90;
    private static final int NOT_RUN = DeviceStatusEnum.NOT_RUN.getCode();

    private final ProtocolType kind;
    private final String model;
    private final int productCode;
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final Object lock = new Object();
    private volatile boolean open;
    private volatile String lastError;

    // 读数：温度 x10，湿度或压力(kPa) x10；mark 点为 0 起的记录下标
    private final List<int[]> readings = new ArrayList<>();
    private final List<Integer> marks = new ArrayList<>();

    // 设备信息（间隔、延时按 D1 里的原始单位保存）
    private int status = DeviceStatusEnum.LOGGING.getCode();
    private LocalDateTime startTime;
    private LocalDateTime configTime;
    private Duration clockOffset = Duration.ZERO;
    private int interval;
    private int startDelay;
    private int zone;
    private int stopMode;
    private int dataFormat;
    private int reportFormat;
    private int reportLanguage;
    private int deviceProperty;
    private int unit;
    private int startMode = 1;
    private int canRecordSeconds;
    private int userFeatures;
    private int sensorSwitch;
    private int workDays = 365;
    private int alarmSign = 1;
    private int alarmHigh = 0xFF;
    private int alarmLow = 0xFF;
    private int temporaryReport;
    private int pause;
    private int reuse;
    private int sensorType;

    // 报警点：USB_V2 参数 u16、阈值 3 字节；USB_V1/PRE_V1 参数 u8、阈值 s16 x10
    private final int[] alarmParam = new int[ALARM_POINTS];
    private final int[] alarmThreshold = new int[ALARM_POINTS];
    private final int[] alarmDelay = new int[ALARM_POINTS];
    private Password softwarePassword;
    private Password reportPassword;

    private String tripCode = "";
    private String tripDesc;
    private boolean tripPart2Pending;

    public StandInLogger(ProtocolType kind, Path csv) throws IOException {
        super(info(kind), null, new HidServicesSpecification());
        this.kind = kind;
        loadCsv(csv);
        zone = zoneByte(ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds());
        tripDesc = "Stand-in " + csv.getFileName();
        int intervalSeconds;
        switch (kind) {
            case USB_V2 -> {
                model = "Stand-in USB-V2";
                productCode = ProductModelEnum.ATLAS_LOG_TH.getCode();
                interval = 600;
                intervalSeconds = interval;
                canRecordSeconds = 16000 * interval;
                deviceProperty = 3;
                // 高温 8、低温 2、高湿 70：way<<12 | type<<8 | property
                setAlarm(0, 0x1101, 8);
                setAlarm(1, 0x1201, 2);
                setAlarm(2, 0x1102, 70);
                softwarePassword = Password.none(0x01);
                reportPassword = Password.none(0x02);
            }
            case USB_V1 -> {
                model = "Stand-in USB-V1";
                productCode = ProductModelEnum.FRESH_TAG_10TH.getCode();
                interval = 10;
                intervalSeconds = interval * 60;
                deviceProperty = 2;
                // 高温 8.0、低温 2.0、高湿 70.0：way<<4 | property<<1 | type
                setAlarm(0, 0x11, 80);
                setAlarm(1, 0x10, 20);
                setAlarm(2, 0x13, 700);
                softwarePassword = Password.none(0);
                reportPassword = Password.none(0);
            }
            default -> {
                model = "Stand-in PRE-V1";
                productCode = ProductModelEnum.IRON_TAG_200.getCode();
                interval = 5;
                intervalSeconds = interval * 60;
                deviceProperty = 5;
                // 压力单位 kPa（bit1-2 = 2），温度 ℃
                unit = 2 << 1;
                // 高温 40.0、高压 300.0 kPa、低压 200.0 kPa
                setAlarm(0, 0x11, 400);
                setAlarm(1, 0x13, 3000);
                setAlarm(2, 0x12, 2000);
                softwarePassword = Password.none(0);
                reportPassword = Password.none(0);
            }
        }
        // 其余报警点关闭：全 FF
        for (int i = 3; i < ALARM_POINTS; i++) {
            alarmParam[i] = kind == ProtocolType.USB_V2 ? 0xFFFF : 0xFF;
            alarmThreshold[i] = kind == ProtocolType.USB_V2 ? 0xFFFFFF : -1;
            alarmDelay[i] = 0xFFFF;
        }
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        startTime = now.minusSeconds((long) intervalSeconds * Math.max(readings.size() - 1, 0));
        configTime = startTime.minusMinutes(1);
        LoggingUtils.info("记录仪替身 {}：{} 条读数，来自 {}", kind, readings.size(), csv);
    }

    private static HidDeviceInfoStructure info(ProtocolType kind) {
        HidDeviceInfoStructure info = new HidDeviceInfoStructure();
        info.path = "stand-in-" + kind;
        info.vendor_id = (short) VENDOR_ID;
        info.product_id = (short) PRODUCT_ID;
        info.serial_number = new WString("STANDIN-" + kind);
        info.manufacturer_string = new WString("stand-in");
        info.product_string = new WString("Stand-in logger " + kind);
        return info;
    }

    private void loadCsv(Path csv) throws IOException {
        for (String line : Files.readAllLines(csv, StandardCharsets.UTF_8)) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            String[] f = s.split(",");
            if (f.length > 2 && !f[2].isBlank() && marks.size() < MARK_SLOTS) {
                marks.add(readings.size());
            }
            readings.add(new int[]{tenths(f[0]), tenths(f[1])});
        }
    }

    private static int tenths(String value) {
        return (int) Math.round(Double.parseDouble(value.trim()) * 10);
    }

    private void setAlarm(int i, int param, int threshold) {
        alarmParam[i] = param;
        alarmThreshold[i] = threshold;
    }

    //========================================================================
    //                  HID 设备
    //========================================================================

    @Override
    public boolean open() {
        // Only sets a flag and always returns true. hid4java's open() goes through hidapi and
        // returns false when the device cannot be opened.
        open = true;
        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isClosed() {
        return !open;
    }

    /**
     * Unlike hid4java's close(), this also discards queued replies, so a reply left unread is gone
     * after reopening.
     */
    @Override
    public void close() {
        open = false;
        replies.clear();
    }

    /**
     * Null until a read or write is tried while closed. hid4java returns hidapi's last error text
     * instead.
     */
    @Override
    public String getLastErrorMessage() {
        return lastError;
    }

    /**
     * 一个请求帧：丢弃未读的回复，再按请求放入新的回复。
     */
    @Override
    public int write(byte[] message, int packetLength, byte reportId) {
        // reportId is ignored, whereas hid4java sends the report ID ahead of the message. Only the
        // first packetLength bytes are kept, and copyOf pads with zeros when packetLength exceeds
        // the message. Each request wipes any reply not yet read, so reads after a write see only
        // that request's replies.
        if (!open) {
            lastError = "Device has not been opened";
            return -1;
        }
        byte[] frame = Arrays.copyOf(message, packetLength);
        synchronized (lock) {
            replies.clear();
            handle(frame);
        }
        return packetLength;
    }

    /**
     * 每次取一个回复帧，填入报告缓冲区（帧在 data[0] 起，其余补 0）；超时返回 0。
     */
    @Override
    public int read(byte[] data, int timeoutMillis) {
        if (!open) {
            lastError = "Device has not been opened";
            return -1;
        }
        byte[] frame;
        try {
            frame = timeoutMillis < 0 ? replies.take() : replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (frame == null) {
            return 0;
        }
        int n = Math.min(data.length, REPORT_SIZE);
        Arrays.fill(data, 0, n, (byte) 0);
        System.arraycopy(frame, 0, data, 0, Math.min(frame.length, n));
        return n;
    }

    //========================================================================
    //                  帧与命令
    //========================================================================

    private void handle(byte[] frame) {
        // 帧：AA | cmd | len | payload | crc | EE，crc = (AA + cmd + len + sum(payload)) & 0xFF
        int len = frame.length >= 5 ? frame[2] & 0xFF : -1;
        if (len < 0 || (frame[0] & 0xFF) != 0xAA || frame.length < len + 5 || (frame[len + 4] & 0xFF) != 0xEE
                || (frame[len + 3] & 0xFF) != checksum(frame, len)) {
            LoggingUtils.warn(true, "替身收到无效帧，不回复: {}", Arrays.toString(frame));
            return;
        }
        int cmd = frame[1] & 0xFF;
        ByteBuf payload = Unpooled.wrappedBuffer(frame, 3, len);
        boolean write = payload.isReadable();
        boolean part2 = tripPart2Pending;
        tripPart2Pending = false;
        boolean v2 = kind == ProtocolType.USB_V2;
        switch (cmd) {
            case 0xD0 -> reply(cmd, deviceSet());
            case 0xD1 -> {
                if (write) {
                    writeDeviceInfo(payload);
                }
                reply(cmd, write ? Unpooled.EMPTY_BUFFER : deviceInfo());
            }
            case 0xD2 -> {
                if (write) {
                    writeAlarm(payload);
                }
                reply(cmd, write ? Unpooled.EMPTY_BUFFER : alarm());
            }
            case 0xD3 -> {
                if (write) {
                    writeTrip(payload, part2);
                }
                reply(cmd, write ? Unpooled.EMPTY_BUFFER : trip());
            }
            case 0xD4 -> {
                if (v2) {
                    reply(cmd, probe());
                } else {
                    streamRecords(cmd);
                }
            }
            case 0xD5 -> {
                if (v2) {
                    streamRecords(cmd);
                } else {
                    stop(cmd);
                }
            }
            case 0xD6 -> {
                if (v2) {
                    stop(cmd);
                } else {
                    unknown(cmd);
                }
            }
            case 0xD8 -> {
                if (v2) {
                    configComplete(cmd, payload);
                } else {
                    unknown(cmd);
                }
            }
            default -> unknown(cmd);
        }
    }

    private static int checksum(byte[] frame, int len) {
        int sum = 0;
        for (int i = 0; i < len + 3; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    /**
     * 回复命令 = 请求命令 + 0x10；一帧一个报告。
     */
    private void reply(int requestCmd, ByteBuf payload) {
        int len = payload.readableBytes();
        byte[] frame = new byte[len + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) (requestCmd + 0x10);
        frame[2] = (byte) len;
        payload.readBytes(frame, 3, len);
        frame[len + 3] = (byte) checksum(frame, len);
        frame[len + 4] = (byte) 0xEE;
        replies.add(frame);
    }

    private void unknown(int cmd) {
        LoggingUtils.warn(true, "替身 {} 不支持命令 0x{}，不回复", kind, Integer.toHexString(cmd));
    }

    private int dataCount() {
        return status == NOT_RUN ? 0 : readings.size();
    }

    //========================================================================
    //                  D0 设备设置
    //========================================================================

    private ByteBuf deviceSet() {
        ByteBuf b = Unpooled.buffer();
        if (kind == ProtocolType.USB_V2) {
            b.writeByte(0x10);                 // 固件版本
            ascii(b, model, 20);
            serial(b);
            b.writeShort(productCode);
            b.writeMedium(16000);              // PDF 容量
            b.writeMedium(32000);              // CSV 容量
            b.writeShort(1);                   // 探头数量
            b.writeByte(0x47);                 // 暂停、重复启动、临时报告、MARK
            b.writeByte(ALARM_POINTS);
            b.writeByte(0);                    // 秒级间隔
            b.writeByte(0);                    // 震动、光照
            b.writeByte(0x0B);                 // 启动模式：按键、软件、定时
            b.writeShort(365);                 // 最大工作天数
            b.writeShort(0x0003);              // 数据类型：温度、湿度
            time(b, configTime);
            b.writeByte(0x03);                 // PDF 语言：英、中
        } else {
            ascii(b, model, 20);
            b.writeInt(16000);                 // 最大容量
            b.writeByte(0);                    // 外置探头
            b.writeByte(0);                    // 暂停
            b.writeByte(0);                    // 重复启动
            b.writeByte(1);                    // 临时报告
            b.writeByte(ALARM_POINTS);
            b.writeByte(0);                    // 秒级间隔：0 表示间隔以分钟计
            if (kind == ProtocolType.PRE_V1) {
                b.writeByte(5);                // 数据属性：温度+压力
            }
            marks(b);
            b.writeShort(1);                   // 使用次数
            if (kind == ProtocolType.PRE_V1) {
                b.writeByte(0);                // 预留：长度 52 表示 PRE_V1
            }
        }
        return b;
    }

    //========================================================================
    //                  D1 设备信息
    //========================================================================

    private ByteBuf deviceInfo() {
        ByteBuf b = Unpooled.buffer();
        if (kind == ProtocolType.USB_V2) {
            b.writeMedium(dataCount());
            b.writeMedium(interval);
            b.writeMedium(startDelay);
            b.writeByte(zone);
            b.writeByte(stopMode);
            b.writeByte(dataFormat);
            b.writeByte(reportFormat);
            b.writeByte(reportLanguage);
            b.writeShort(deviceProperty);
            b.writeInt(unit);
            b.writeInt(canRecordSeconds);
            b.writeByte(startMode);
            b.writeByte(BATTERY);
            b.writeByte(userFeatures);
            b.writeByte(sensorSwitch);
            b.writeByte(status);
            b.writeShort(1);                   // 使用次数
            marks(b);
        } else {
            serial(b);
            b.writeShort(workDays);
            b.writeInt(dataCount());
            b.writeShort(interval);
            b.writeShort(startDelay);
            b.writeByte(zone);
            b.writeByte(alarmSign);
            b.writeByte(alarmHigh);
            b.writeByte(alarmLow);
            b.writeByte(stopMode);
            b.writeByte(unit);                 // USB_V1 温度单位；PRE_V1 b0 温度单位，b1-2 压力单位
            b.writeByte(deviceProperty);
            b.writeByte(dataFormat);
            b.writeByte(reportFormat);
            b.writeByte(reportLanguage);
            b.writeShort(productCode);
            b.writeByte(startMode);
            b.writeByte(temporaryReport);
            b.writeByte(pause);
            b.writeByte(reuse);
            b.writeByte(sensorType);
            b.writeByte(BATTERY);
            time(b, LocalDateTime.now().plus(clockOffset));
            b.writeByte(status);
        }
        if (status != NOT_RUN) {
            time(b, startTime);
        }
        return b;
    }

    /**
     * 程序写入的设备信息；以 FF 填充的字段（数据量、序列号、电量、使用次数、MARK 等）不改。
     */
    private void writeDeviceInfo(ByteBuf p) {
        if (kind == ProtocolType.USB_V2) {
            p.skipBytes(3);
            interval = p.readUnsignedMedium();
            startDelay = p.readUnsignedMedium();
            zone = p.readUnsignedByte();
            stopMode = p.readUnsignedByte();
            dataFormat = p.readUnsignedByte();
            reportFormat = p.readUnsignedByte();
            reportLanguage = p.readUnsignedByte();
            deviceProperty = p.readUnsignedShort();
            unit = p.readInt();
            canRecordSeconds = p.readInt();
            startMode = p.readUnsignedByte();
            p.skipBytes(1);
            userFeatures = p.readUnsignedByte();
            sensorSwitch = p.readUnsignedByte();
            status = p.readUnsignedByte();
        } else {
            p.skipBytes(6);
            workDays = p.readUnsignedShort();
            p.skipBytes(4);
            interval = p.readUnsignedShort();
            startDelay = p.readUnsignedShort();
            zone = p.readUnsignedByte();
            alarmSign = p.readUnsignedByte();
            alarmHigh = p.readUnsignedByte();
            alarmLow = p.readUnsignedByte();
            stopMode = p.readUnsignedByte();
            unit = p.readUnsignedByte();
            deviceProperty = p.readUnsignedByte();
            dataFormat = p.readUnsignedByte();
            reportFormat = p.readUnsignedByte();
            // 报告语言（固定写 00）与产品标识（FF FF）不改
            p.skipBytes(3);
            startMode = p.readUnsignedByte();
            temporaryReport = p.readUnsignedByte();
            pause = p.readUnsignedByte();
            reuse = p.readUnsignedByte();
            sensorType = p.readUnsignedByte();
            p.skipBytes(1);
            // 主机时间（设备时区）校准设备时钟
            LocalDateTime hostTime = readTime(p);
            if (hostTime != null) {
                clockOffset = Duration.between(LocalDateTime.now(), hostTime);
            }
            status = p.readUnsignedByte();
        }
    }

    //========================================================================
    //                  D2 报警
    //========================================================================

    private ByteBuf alarm() {
        ByteBuf b = Unpooled.buffer();
        for (int i = 0; i < ALARM_POINTS; i++) {
            if (kind == ProtocolType.USB_V2) {
                b.writeShort(alarmParam[i]);
                b.writeMedium(alarmThreshold[i]);
            } else {
                b.writeByte(alarmParam[i]);
                b.writeShort(alarmThreshold[i]);
            }
            b.writeShort(alarmDelay[i]);
        }
        softwarePassword.write(b);
        reportPassword.write(b);
        return b;
    }

    private void writeAlarm(ByteBuf p) {
        for (int i = 0; i < ALARM_POINTS; i++) {
            if (kind == ProtocolType.USB_V2) {
                alarmParam[i] = p.readUnsignedShort();
                alarmThreshold[i] = p.readUnsignedMedium();
            } else {
                alarmParam[i] = p.readUnsignedByte();
                alarmThreshold[i] = p.readShort();
            }
            alarmDelay[i] = p.readUnsignedShort();
        }
        softwarePassword = Password.read(p);
        reportPassword = Password.read(p);
    }

    /**
     * 密码块：对象、长度（FF 表示无密码）、6 字节内容（ASCII，不足补 00）。
     */
    private record Password(int object, int length, byte[] content) {

        static Password none(int object) {
            byte[] content = new byte[6];
            Arrays.fill(content, (byte) 0xFF);
            return new Password(object, 0xFF, content);
        }

        static Password read(ByteBuf p) {
            int object = p.readUnsignedByte();
            int length = p.readUnsignedByte();
            byte[] content = new byte[6];
            p.readBytes(content);
            // 程序写入超过 6 位的密码时内容更长，只存前 6 位
            if (length != 0xFF && length > 6) {
                p.skipBytes(length - 6);
                length = 6;
            }
            return new Password(object, length, content);
        }

        void write(ByteBuf b) {
            b.writeByte(object);
            b.writeByte(length);
            b.writeBytes(content);
        }

        String text() {
            return length == 0xFF ? null : new String(content, 0, length, StandardCharsets.US_ASCII);
        }
    }

    //========================================================================
    //                  D3 行程
    //========================================================================

    private ByteBuf trip() {
        ByteBuf b = Unpooled.buffer();
        switch (kind) {
            case USB_V2 -> {
                ascii(b, tripCode, 18);
                ascii(b, tripDesc, 41);
            }
            case USB_V1 -> {
                ascii(b, tripDesc, 50);
                b.writeZero(9);
            }
            default -> ascii(b, tripDesc, 59);
        }
        return b;
    }

    /**
     * USB_V2 分两包写：第 1 包编码 18 字节 + 描述前 41 字节，紧接的第 2 包为描述后 59 字节。
     */
    private void writeTrip(ByteBuf p, boolean part2) {
        switch (kind) {
            case USB_V2 -> {
                if (part2) {
                    tripDesc += text(p, p.readableBytes());
                } else {
                    tripCode = text(p, 18);
                    tripDesc = text(p, p.readableBytes());
                    tripPart2Pending = true;
                }
            }
            case USB_V1 -> tripDesc = text(p, 50);
            default -> tripDesc = text(p, p.readableBytes());
        }
    }

    //========================================================================
    //                  D4 探头、记录、停止、D8 配置完成
    //========================================================================

    private ByteBuf probe() {
        // 一个内置温湿度探头
        ByteBuf b = Unpooled.buffer();
        b.writeByte(1);                        // 包号
        b.writeShort(0x0001);                  // 外置 0，内置 1
        b.writeShort(0x0003);                  // 探头类型
        b.writeShort(0x0001);                  // 数据1类型：温度
        b.writeByte(0);                        // 单位 ℃
        b.writeByte(1);                        // 精度 0.1
        b.writeInt(850);                       // 量程上限
        b.writeInt(0);                         // 量程下限
        return b;
    }

    /**
     * 一个请求后连续发出全部记录包，每包最多 14 条；数量与 D1 的数据量一致。
     */
    private void streamRecords(int cmd) {
        int count = dataCount();
        int packetNo = 1;
        for (int first = 0; first < count; first += POINTS_PER_PACKET, packetNo++) {
            ByteBuf b = Unpooled.buffer();
            if (kind == ProtocolType.USB_V2) {
                b.writeMedium(packetNo);
            } else {
                b.writeShort(packetNo);
            }
            for (int i = first; i < Math.min(first + POINTS_PER_PACKET, count); i++) {
                int[] r = readings.get(i);
                // USB_V2 按设备属性：3、5 两个值，1 仅温度，2、4 仅湿度或压力
                boolean temperature = kind != ProtocolType.USB_V2 || deviceProperty != 2 && deviceProperty != 4;
                boolean second = kind != ProtocolType.USB_V2 || deviceProperty != 1;
                if (temperature) {
                    b.writeShortLE(r[0]);
                }
                if (second) {
                    b.writeShortLE(r[1]);
                }
            }
            reply(cmd, b);
        }
    }

    private void stop(int cmd) {
        status = DeviceStatusEnum.SOFTWARE_STOP.getCode();
        reply(cmd, Unpooled.EMPTY_BUFFER);
    }

    /**
     * 写入 6 字节配置时间；回复配置时间和 BC（配置成功）。
     */
    private void configComplete(int cmd, ByteBuf p) {
        if (p.readableBytes() >= 6) {
            LocalDateTime time = readTime(p);
            if (time != null) {
                configTime = time;
            }
        }
        ByteBuf b = Unpooled.buffer();
        time(b, configTime);
        b.writeByte(0xBC);
        reply(cmd, b);
    }

    //========================================================================
    //                  字段编码
    //========================================================================

    private void serial(ByteBuf b) {
        // YY、MM、3 字节序号、1 个字符
        b.writeByte(25);
        b.writeByte(1);
        b.writeMedium(kind.ordinal() + 1);
        b.writeByte('S');
    }

    private void marks(ByteBuf b) {
        for (int i = 0; i < MARK_SLOTS; i++) {
            b.writeShortLE(i < marks.size() ? marks.get(i) : 0xFFFF);
        }
    }

    private static void time(ByteBuf b, LocalDateTime t) {
        b.writeByte(t.getYear() - 2000);
        b.writeByte(t.getMonthValue());
        b.writeByte(t.getDayOfMonth());
        b.writeByte(t.getHour());
        b.writeByte(t.getMinute());
        b.writeByte(t.getSecond());
    }

    private static LocalDateTime readTime(ByteBuf p) {
        byte[] t = new byte[6];
        p.readBytes(t);
        try {
            return LocalDateTime.of(2000 + (t[0] & 0xFF), t[1] & 0xFF, t[2] & 0xFF, t[3] & 0xFF, t[4] & 0xFF, t[5] & 0xFF);
        } catch (DateTimeException e) {
            return null;
        }
    }

    private static void ascii(ByteBuf b, String s, int size) {
        byte[] field = new byte[size];
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
        b.writeBytes(field);
    }

    private static String text(ByteBuf p, int size) {
        byte[] bytes = new byte[size];
        p.readBytes(bytes);
        return new String(bytes, StandardCharsets.US_ASCII).replace("\0", "");
    }

    /**
     * 时区字节：+h:00 = h，+h:30 = h+16，西区再加 32。
     */
    private static int zoneByte(int offsetSeconds) {
        int abs = Math.abs(offsetSeconds);
        int minutes = abs % 3600 / 60;
        int value = abs / 3600 + (minutes == 30 ? 16 : 0);
        if (minutes != 0 && minutes != 30) {
            return 0;
        }
        return offsetSeconds < 0 ? value + 32 : value;
    }

    //========================================================================
    //                  测试读取的状态
    //========================================================================

    public int getDeviceStatus() {
        synchronized (lock) {
            return status;
        }
    }

    /**
     * D1 中的原始值：USB_V2 为秒，USB_V1/PRE_V1 按秒级间隔设置（此替身为 0，即分钟）。
     */
    public int getCollectInterval() {
        synchronized (lock) {
            return interval;
        }
    }

    public int getStartDelay() {
        synchronized (lock) {
            return startDelay;
        }
    }

    public int getStartMode() {
        synchronized (lock) {
            return startMode;
        }
    }

    /**
     * 与程序读出的格式相同，例如 "UTC+08:00"。
     */
    public String getTimeZone() {
        synchronized (lock) {
            int value = zone < 32 ? zone : zone - 32;
            return String.format("UTC%s%02d:%02d", zone < 32 ? "+" : "-", value & 0x0F, (value >> 4 & 0x0F) * 30);
        }
    }

    /**
     * 按程序的报警解码器解释的 6 个报警点。
     */
    public List<AlarmPointDTO> getAlarmPoints() {
        synchronized (lock) {
            List<AlarmPointDTO> points = new ArrayList<>();
            for (int i = 0; i < ALARM_POINTS; i++) {
                int param = alarmParam[i];
                AlarmPointDTO point = new AlarmPointDTO();
                if (kind == ProtocolType.USB_V2) {
                    point.setAlarmStatus(param == 0xFFFF ? 0 : 1);
                    point.setAlarmWay(param >> 12 & 0x0F);
                    point.setAlarmType(param >> 8 & 0x0F);
                    point.setAlarmProperty(param & 0xFF);
                    point.setAlarmThreshold(BigDecimal.valueOf(alarmThreshold[i]));
                } else {
                    point.setAlarmStatus(param == 0xFF || Math.abs(alarmThreshold[i]) == 2550 ? 0 : 1);
                    point.setAlarmWay(param >> 4 & 0x0F);
                    point.setAlarmType(param & 1);
                    point.setAlarmProperty(param >> 1 & 1);
                    point.setAlarmThreshold(BigDecimal.valueOf(alarmThreshold[i], 1));
                }
                point.setAlarmDelay(alarmDelay[i]);
                points.add(point);
            }
            return points;
        }
    }

    /**
     * 未设密码时为 null。
     */
    public String getSoftwarePassword() {
        synchronized (lock) {
            return softwarePassword.text();
        }
    }

    public String getReportPassword() {
        synchronized (lock) {
            return reportPassword.text();
        }
    }

    /**
     * 仅 USB_V2 有行程编码，其余为 ""。
     */
    public String getTripCode() {
        synchronized (lock) {
            return tripCode;
        }
    }

    public String getTripDescription() {
        synchronized (lock) {
            return tripDesc;
        }
    }

    /**
     * USB_V2 的配置时间（D0 返回，D8 写入）。
     */
    public LocalDateTime getConfigTime() {
        synchronized (lock) {
            return configTime;
        }
    }
}
