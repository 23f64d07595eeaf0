/*
 * Handles the config-complete exchange: readRequest sends an empty CONFIG_COMPLETE_REQUEST,
 * readResponse turns the reply into a LocalDateTime via DeviceInfoUtils, and writeRequest sends a
 * six-byte timestamp (two-digit year, month, day, hour, minute, second) converted into the
 * requested time zone. A reply whose time cannot be built leaves the DTO's time null instead of
 * failing. The response buffer is released after parsing.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.ConfigCompleteDTO;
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
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConfigCompleteCodec implements UnitInfoCodec<ConfigCompleteDTO> {

    // 读数据电文的请求数据长度
    private static final int READ_REQUEST_DATA_SIZE = 0;

    /**
     * 读取设备信息请求数据包，并转成对应的十六进制
     *
     * @return ProtocolPacket
     */
    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket requestPacket = new ProtocolPacket();
        requestPacket.setHeader(ProtocolConstant.HEADER);
        requestPacket.setCommand(ProtocolCommand.CONFIG_COMPLETE_REQUEST);
        // An empty data buffer gives a packet length of 0.
        ByteBuf requestDataBuf = Unpooled.buffer(READ_REQUEST_DATA_SIZE);
        requestPacket.setLength(requestDataBuf.writerIndex());
        requestPacket.setRequestDataBuf(requestDataBuf);
        requestPacket.setTail(ProtocolConstant.TAIL);
        return requestPacket;
    }

    /**
     * 解析用户USB口协议V2读单元信息返回的数据
     *
     * @param responsePacket 响应报文
     * @return ConfigCompleteDTO
     */
    @Override
    public ConfigCompleteDTO readResponse(ProtocolPacket responsePacket) {
        LoggingUtils.info("新协议单元信息包为设备信息");
        ConfigCompleteDTO configCompleteDTO = new ConfigCompleteDTO();
        ByteBuf responseDataBuf = responsePacket.getResponseDataBuf();

        // 解析配置时间
        try {
            // The helper reads the time fields from the buffer; an invalid combination such as
            // month 13 ends up in the catch below.
            LocalDateTime configCompleteTime = DeviceInfoUtils.getLocalDateTime(responseDataBuf);
            configCompleteDTO.setConfigCompleteTime(configCompleteTime);
            LoggingUtils.info("配置时间:{}", configCompleteTime);
        } catch (DateTimeException | IllegalArgumentException e) {
            // 捕获时间相关异常，记录日志，配置时间保持为null
            LoggingUtils.warn("配置时间解析失败，时间异常: {}", e.getMessage());
        }
        // Release runs after the try/catch, so a failed time parse still frees the buffer.
        ReferenceCountUtil.release(responseDataBuf);
        return configCompleteDTO;
    }

    @Override
    public ProtocolPacket writeRequest(ConfigCompleteDTO requestDTO) {
        ProtocolPacket requestPacket = new ProtocolPacket();
        requestPacket.setHeader(ProtocolConstant.HEADER);
        requestPacket.setCommand(ProtocolCommand.CONFIG_COMPLETE_REQUEST);
        ByteBuf requestDataBuf = Unpooled.buffer(64);

        LocalDateTime configCompleteTime = requestDTO.getConfigCompleteTime();
        if (configCompleteTime == null) {
            // A missing time defaults to the moment of the request.
            configCompleteTime = LocalDateTime.now();
        }
        String timeZoneStr = requestDTO.getTimeZone();
        // 处理时区
        ZoneId zoneId = timeZoneStr != null ? ZoneId.of(timeZoneStr) : ZoneId.systemDefault();
        // 将 LocalDateTime 转换为 ZonedDateTime
        ZonedDateTime zonedDateTime = configCompleteTime.atZone(ZoneId.systemDefault())
                .withZoneSameInstant(zoneId);

        int year = zonedDateTime.getYear();
        int month = zonedDateTime.getMonthValue();
        int day = zonedDateTime.getDayOfMonth();
        int hour = zonedDateTime.getHour();
        int minute = zonedDateTime.getMinute();
        int second = zonedDateTime.getSecond();

        // Only the last two decimal digits of the year fit in the byte, e.g. a year ending in 45
        // is written as 45.
        requestDataBuf.writeByte(year % 100);
        requestDataBuf.writeByte(month);
        requestDataBuf.writeByte(day);
        requestDataBuf.writeByte(hour);
        requestDataBuf.writeByte(minute);
        requestDataBuf.writeByte(second);

        // The data is always six bytes, so the length is 6.
        requestPacket.setLength(requestDataBuf.writerIndex());
        requestPacket.setRequestDataBuf(requestDataBuf);
        requestPacket.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}", requestPacket);
        return requestPacket;
    }

    @Override
    public ConfigCompleteDTO writeResponse(ProtocolPacket responsePacket) {
        // The acknowledgement is not parsed; an empty DTO is returned.
        return new ConfigCompleteDTO();
    }
}
