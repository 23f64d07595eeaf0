/*
 * Decodes the device's parameter-set reply into a DeviceSetDTO and builds the matching query
 * packet. readRequest produces a SET_REQUEST packet with an empty payload. readResponse walks the
 * reply buffer field by field in a fixed wire order: version, model text, device ID, product code,
 * capacities, probe count, feature bit flags, alarm count, interval, sensor flags, start mode,
 * working days, data-type bitmask, configuration time and PDF language bitmask. Each value is
 * copied into the DTO and logged. It releases the buffer once the last field is read.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.HexUtils;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 设备参数编解码类
 *
 * <p>该类负责处理设备参数的编码和解码。主要功能包括：
 * <ul>
 *   <li>构建设备参数编/解码</li>
 *   <li>解析设备参数的响应数据</li>
 *   <li>将设备参数的响应数据转换为 DeviceSetDTO 对象</li>
 * </ul>
 *
 */
@Slf4j
public class DeviceSetCodec implements UnitInfoCodec<DeviceSetDTO> {

    /**
     * Builds the parameter query: header, SET_REQUEST command, a zero-capacity payload so the
     * length taken from writerIndex is 0, then the tail.
     */
    @Override
    public ProtocolPacket readRequest() {
        // 构建 ProtocolPacket 对象，封装参数信息
        ProtocolPacket packet = new ProtocolPacket();
        // 设置数据包头（常量）
        packet.setHeader(ProtocolConstant.HEADER);
        // 设置命令字，用于标识设备参数的请求类型
        packet.setCommand(ProtocolCommand.SET_REQUEST);
        // 初始化参数缓冲区（0字节）
        ByteBuf requestDataBuf = Unpooled.buffer(0);
        // 设置请求数据长度
        packet.setLength(requestDataBuf.writerIndex());
        // 设置请求数据缓冲区
        packet.setRequestDataBuf(requestDataBuf);
        // 设置数据包尾（常量）
        packet.setTail(ProtocolConstant.TAIL);
        // 返回构建好的 ProtocolPacket 对象
        return packet;
    }

    /**
     * Every read advances the buffer's readerIndex, so the statements must stay in wire order.
     * Removing, reordering or resizing any read shifts every later field, including those parsed
     * inside DeviceInfoUtils.
     */
    @Override
    public DeviceSetDTO readResponse(ProtocolPacket packet) {
        // 新协议单元信息包为功能开关
        LoggingUtils.info("新协议单元信息包为功能开关");
        // 创建设备参数 DTO 对象
        DeviceSetDTO deviceSetDTO = new DeviceSetDTO();

        ByteBuf responseDataBuf = packet.getResponseDataBuf();// 获取响应数据缓冲区
        // The first payload byte is stored through setFirmwareVersion even though it is logged as
        // the hardware version.
        int hardwareVersion = responseDataBuf.readUnsignedByte();// 读取硬件版本号
        deviceSetDTO.setFirmwareVersion(hardwareVersion);// 设置硬件版本号
        LoggingUtils.info("硬件版本号：{}", hardwareVersion);
        // The model is a fixed 20-byte field decoded as US-ASCII. Padding bytes stay in the
        // string, and that untrimmed string is what resolveProductCode receives.
        byte[] deviceModelBytes = new byte[20];
        responseDataBuf.readBytes(deviceModelBytes);
        String deviceModel = new String(deviceModelBytes, StandardCharsets.US_ASCII);
        deviceSetDTO.setDeviceType(deviceModel);
        LoggingUtils.info("设备型号：{}", deviceModel);
        // 设备ID
        String deviceId = DeviceInfoUtils.getDeviceId(responseDataBuf);
        deviceSetDTO.setDeviceId(deviceId);
        LoggingUtils.info("设备ID：{}", deviceId);
        // 解析设备编码
        int code = responseDataBuf.readUnsignedShort();
        // 根据设备型号矫正设备编码
        int correctedCode = DeviceInfoUtils.resolveProductCode(code, deviceModel);
        // A message is logged only when the model changed the code. The corrected value, not the
        // raw one, is stored and used for the product model lookup.
        if (correctedCode != code) {
            LoggingUtils.info("设备编码 code=64 矫正为:{}", correctedCode);
        }

        deviceSetDTO.setDeviceCode(correctedCode);
        LoggingUtils.info("设备编码：{}", correctedCode);
        // 产品型号
        String productModelName = DeviceInfoUtils.getProductModel(correctedCode).getName();
        deviceSetDTO.setProductModel(productModelName);
        LoggingUtils.info("产品型号:{}", productModelName);

        // 读取pdf容量
        byte[] pdfMaxStoreBytes = new byte[3];// 创建一个长度为3的字节数组，用于存储pdf容量
        responseDataBuf.readBytes(pdfMaxStoreBytes);// 从缓冲区中读取数据
        // The PDF and CSV capacities are each 3-byte fields converted by HexUtils.byteArrayToDec.
        int pdfMaxStoreCount = HexUtils.byteArrayToDec(pdfMaxStoreBytes);// 将字节数组转换为十进制整数
        deviceSetDTO.setPdfCapacityMax(pdfMaxStoreCount);// 设置pdf容量
        LoggingUtils.info("pdf 容量：{}", pdfMaxStoreCount);


        // 读取csv容量
        byte[] csvMaxStoreBytes = new byte[3];// 创建一个长度为3的字节数组，用于存储csv容量
        responseDataBuf.readBytes(csvMaxStoreBytes);// 从缓冲区中读取数据
        int csvMaxStoreCount = HexUtils.byteArrayToDec(csvMaxStoreBytes);// 将字节数组转换为十进制整数
        deviceSetDTO.setCsvCapacityMax(csvMaxStoreCount);// 设置csv容量
        LoggingUtils.info("csv 容量：{}", csvMaxStoreCount);

        // 读取探头数量
        int probeNum = responseDataBuf.readUnsignedShort();// 读取探头数量
        deviceSetDTO.setProbeNum(probeNum);// 设置探头数量
        LoggingUtils.info("探头数量：{}", probeNum);

        // 读取功能开关
        int functionIndicator = responseDataBuf.readUnsignedByte();// 读取功能开关
        // The cast keeps the same 8 bits for the HexUtils bit helpers. The whole byte is stored as
        // enabledFeatures, and bits 0 through 6 are then split into separate DTO fields; bit 7 is
        // not extracted.
        byte function = (byte) functionIndicator;// 将功能开关转换为字节
        deviceSetDTO.setEnabledFeatures(functionIndicator);// 设置功能开关
        LoggingUtils.info("功能开关：{}", functionIndicator);
        int setPause = HexUtils.byteToBit0(function); // 对功能开关进行位操作
        deviceSetDTO.setSetPause(setPause);// 设置暂停功能
        LoggingUtils.info("暂停功能(0关1开)：{}", setPause);
        int setRestart = HexUtils.byteToBit1(function);// 对功能开关进行位操作
        deviceSetDTO.setSetRestart(setRestart);// 设置重复启动功能
        LoggingUtils.info("重复启动(0关1开)：{}", setRestart);
        int setReport = HexUtils.byteToBit2(function);// 对功能开关进行位操作
        deviceSetDTO.setSetReport(setReport);// 设置报告功能
        LoggingUtils.info("临时报告(0关1开)：{}", setReport);
        int setLoopRecord = HexUtils.byteToBit3(function);// 对功能开关进行位操作
        deviceSetDTO.setSetLoopRecord(setLoopRecord);// 设置循环记录功能
        LoggingUtils.info("循环记录(0关1开)：{}", setLoopRecord);
        int setShutdown = HexUtils.byteToBit4(function);// 对功能开关进行位操作
        deviceSetDTO.setSetShutdown(setShutdown);// 设置按键关机功能
        LoggingUtils.info("按键关机(0关1开)：{}", setShutdown);
        int setHighPrecision = HexUtils.byteToBit5(function);// 对功能开关进行位操作
        deviceSetDTO.setSetHighPrecision(setHighPrecision);// 设置精度功能
        LoggingUtils.info("精度(0关1开)：{}", setHighPrecision);
        int setMarkFlag = HexUtils.byteToBit6(function);// 对功能开关进行位操作
        deviceSetDTO.setSetMarkFlag(setMarkFlag);// 设置MARK点标志功能
        LoggingUtils.info("MARK点标志(0关1开)：{}", setMarkFlag);


        // 读取报警点个数
        int alarmPointNum = responseDataBuf.readUnsignedByte();// 读取报警点个数
        deviceSetDTO.setAlarmPointNum(alarmPointNum);// 设置报警点个数
        LoggingUtils.info("报警点个数：{}", alarmPointNum);

        // 读取秒级间隔
        int secondLevelInterval = responseDataBuf.readUnsignedByte();// 读取秒级间隔
        deviceSetDTO.setSecondInterval(secondLevelInterval);// 设置秒级间隔
        LoggingUtils.info("秒级间隔：{}", secondLevelInterval);

        // 读取震动 + 光照
        int vibrationAndLight = responseDataBuf.readUnsignedByte();// 读取震动 + 光照
        // Only bit 0 (vibration) and bit 1 (light) of this byte are split out. The full byte is
        // also stored as vibrationLight.
        byte vibrationAndLightByte = (byte) vibrationAndLight;// 将震动 + 光照转换为字节
        deviceSetDTO.setVibrationLight(vibrationAndLight);// 设置震动 + 光照
        LoggingUtils.info("震动 + 光照：{}", vibrationAndLight);
        int vibration = HexUtils.byteToBit0(vibrationAndLightByte);// 对震动 + 光照进行位操作
        deviceSetDTO.setVibration(vibration);// 设置震动
        LoggingUtils.info("震动(0关1开)：{}", vibration);
        int light = HexUtils.byteToBit1(vibrationAndLightByte);// 对震动 + 光照进行位操作
        deviceSetDTO.setLight(light);// 设置光照
        LoggingUtils.info("光照(0关1开)：{}", light);

        // 读取启动模式
        int startMode = responseDataBuf.readUnsignedByte();// 读取启动模式
        deviceSetDTO.setStartModeFlags(startMode);// 设置启动模式
        LoggingUtils.info("启动模式：{}", startMode);

        // 最大工作天数
        int WorkDaysMAx = responseDataBuf.readUnsignedShort();
        deviceSetDTO.setWorkDaysMax(WorkDaysMAx);
        LoggingUtils.info("最大工作天数：{}", WorkDaysMAx);

        // 读取设备支持的数据类型
        int runningDataTypes = responseDataBuf.readUnsignedShort(); // 将 2 个字节作为一个无符号短整型读取
        List<Integer> dataTypeFlags = new ArrayList<>(); // 创建一个用于存储数据类型标识的列表
        String[] dataTypesArray = {"温度", "湿度", "压力", "二氧化碳", "H2S", "分贝(dB)", "PH", "照度(lux)", "PM2.5", "PM10", "TVOC", "VOC", "NH4", "预留13", "预留14", "预留15"}; // 有几个字段暂时为预留
        List<String> dataTypeNames = new ArrayList<>(); // 创建一个用于存储数据类型的名称的列表
        // 逐位检查 16 个数据类型标识位
        for (int i = 0; i < 16; i++) {
            if (((runningDataTypes >> i) & 1) == 1) { // 判断每一位是否为 1，为 1 表示支持该数据类型
                dataTypeFlags.add(i);// 将对应的数据类型标识添加到列表中
                dataTypeNames.add(i + ":" + dataTypesArray[i]); // 添加到数据类型名称列表中
            }
        }

        deviceSetDTO.setDataTypeFlags(dataTypeFlags);// 设置支持的数据类型
        LoggingUtils.info("设备支持数据类型：{}", dataTypeNames);

        // 配置时间
        try {
            // If DeviceInfoUtils throws DateTimeException or IllegalArgumentException, configTime
            // stays unset and parsing continues with the language byte.
            LocalDateTime deviceTime = DeviceInfoUtils.getLocalDateTime(responseDataBuf);// 获取配置时间
            deviceSetDTO.setConfigTime(deviceTime);// 设置配置时间
            LoggingUtils.info("配置时间:{}", deviceTime);
        } catch (DateTimeException | IllegalArgumentException e) {
            // 精确的日期或时间异常捕获
            LoggingUtils.warn("配置时间解析失败，时间异常: {}", e.getMessage());
        }

        // pdf语言
        short languageSettingTmp = responseDataBuf.readUnsignedByte();
        List<Integer> languageFlags = new ArrayList<>(); // 创建一个用于存储语言标识的列表
        String[] languageArray = {"英语", "中文", "俄语", "德语"}; // 创建一个语言数组，用于存储 pdf 语言类型
        List<String> languageNames = new ArrayList<>(); // 创建一个用于存储语言名称的列表
        // Only the low four bits map to languages, and bits 4 to 7 are ignored. For example, 0x03
        // yields flags [0, 1].
        for (int i = 0; i < 4; i++) {
            if (((languageSettingTmp >> i) & 1) == 1) { // 判断对应的位是否为 1
                languageFlags.add(i);// 将语言对应的标识添加到列表中
                languageNames.add(i + ":" + languageArray[i]); // 添加到语言名称列表中
            }
        }
        deviceSetDTO.setPdfLanguageFlags(languageFlags); // 设置支持语言
        LoggingUtils.info("支持语言：{}", languageNames);
        // All decoded values have already been copied into the DTO as ints, strings, lists or a
        // LocalDateTime, so the buffer is released before returning.
        ReferenceCountUtil.release(responseDataBuf); // 将响应数据缓冲区释放，确保资源被正确回收
        return deviceSetDTO;
    }

}
