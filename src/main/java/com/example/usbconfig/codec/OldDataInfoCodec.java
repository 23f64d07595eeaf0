/*
 * Builds the empty-payload data request and turns a data response into a DataInfoDTO. Decoding
 * reads a packet number, then hands the rest of the buffer to DataInfoUtils together with a start
 * time. That start time comes from the device info, the device settings and the running record
 * number held in ConfigContext, so those must already be filled in. Each decode moves the shared
 * record number forward by the points it parsed, so the next response continues the sequence, and
 * then releases the response buffer.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.time.LocalDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description 旧版协议的数据信息编解码器
 */
@Slf4j
public class OldDataInfoCodec implements UnitInfoCodec<DataInfoDTO> {


    /**
     * 读取数据信息的请求数据包
     *
     * @return 请求数据包
     */
    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket requestPacket = new ProtocolPacket();
        // 设置包头字段为0xAA
        requestPacket.setHeader(ProtocolConstant.HEADER);
        // 设置命令字段为0xD4
        requestPacket.setCommand(ProtocolCommand.DATA_REQUEST);

        // 创建数据缓冲区（无数据内容）
        ByteBuf dataBuf = Unpooled.buffer(0);
        // An empty buffer has writerIndex 0, so the request declares a zero-length payload.
        requestPacket.setLength(dataBuf.writerIndex());
        requestPacket.setRequestDataBuf(dataBuf);

        // 设置尾字节为0xEE
        requestPacket.setTail(ProtocolConstant.TAIL);

        return requestPacket;
    }

    /**
     * 读取设备返回的数据信息并解析
     *
     * @param responsePacket 设备返回的数据包
     * @return 解析后的数据信息
     */
    @Override
    public DataInfoDTO readResponse(ProtocolPacket responsePacket) {
        LoggingUtils.info("单元信息包为数据信息");
        DataInfoDTO dataInfo = new DataInfoDTO();

        // 获取响应数据缓冲区
        ByteBuf dataBuf = responsePacket.getResponseDataBuf();

        // 读取包号（2字节）
        int packetNumber = dataBuf.readUnsignedShort();
        dataInfo.setPacketNo(packetNumber);
        LoggingUtils.info("包号:{}", packetNumber);

        // 从上下文获取设备信息配置
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();

        int startNumber = ConfigContext.getStartNum();
        LoggingUtils.info("开始条数:{}", startNumber);

        // 计算数据采集开始时间
        LocalDateTime startTime = deviceInfo.getStartTime();
        LoggingUtils.info("开机时间：{}", startTime);
        Integer recordInterval = deviceInfo.getCollectInterval();
        LoggingUtils.info("记录间隔：{}", recordInterval);
        Integer startDelay = deviceInfo.getStartDelay();
        LoggingUtils.info("启动延时：{}", startDelay);

        // 根据秒级间隔设置开始时间
        int secondInterval = deviceSetDTO.getSecondInterval();
        // Modes 1 and 2 treat the interval as seconds, matching the ×10 or ×5 scaling applied when
        // device info was decoded; any other mode treats it as minutes. Example: start number 101,
        // interval 10, mode 1 adds 1000 seconds; start number 1 adds nothing.
        if (secondInterval == 1 || secondInterval == 2) {
            startTime = startTime.plusSeconds(recordInterval * (startNumber - 1));
            LoggingUtils.info("开始时间：{}", startTime);
        } else {
            startTime = startTime.plusMinutes(recordInterval * (startNumber - 1));
            LoggingUtils.info("开始时间：{}", startTime);
        }


        int deviceProperty = deviceInfo.getDeviceProperty();
        // 解析数据点列表
        List dataPoints = DataInfoUtils.getDataPointList(secondInterval, startNumber, recordInterval, startTime, dataBuf);
        dataInfo.setDataPointList(dataPoints);

        // 更新结束条数
        startNumber += dataPoints.size();
        ConfigContext.setStartNum(startNumber);
        LoggingUtils.info("结束条数:{}", startNumber);

        // 释放资源
        ReferenceCountUtil.release(dataBuf);
        return dataInfo;
    }


}
