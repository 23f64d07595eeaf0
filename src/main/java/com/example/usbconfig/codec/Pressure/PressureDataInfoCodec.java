/*
 * Reads one packet of recorded pressure samples and stamps each sample with its time. The start
 * time comes from the device's power-on time, its record interval and a running sample counter
 * kept in ConfigContext. readRequest sends an empty data request. Each readResponse call advances
 * that counter by the number of samples decoded, so consecutive packets continue the numbering.
 * Because of this, the counter must be set before the first packet is read.
 */
package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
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

@Slf4j
public class PressureDataInfoCodec implements UnitInfoCodec<DataInfoDTO> {
    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        //帧头
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        //命令
        protocolPacket.setCommand(ProtocolCommand.DATA_REQUEST);
        ByteBuf byteBuf = Unpooled.buffer(0);
        //长度
        protocolPacket.setLength(byteBuf.writerIndex());
        //请求数据
        protocolPacket.setRequestDataBuf(byteBuf);
        //帧尾
        protocolPacket.setTail(ProtocolConstant.TAIL);
        return protocolPacket;
    }

    /**
     * Requires device info and device settings in ConfigContext, and releases the response buffer
     * before returning.
     */
    @Override
    public DataInfoDTO readResponse(ProtocolPacket protocolPacket) {
        LoggingUtils.info("单元信息包为数据信息");
        DataInfoDTO dataInfoDTO = new DataInfoDTO();
        ByteBuf byteBuf = protocolPacket.getResponseDataBuf();
        //包号
        int packetNo = byteBuf.readUnsignedShort();
        dataInfoDTO.setPacketNo(packetNo);
        LoggingUtils.info("包号:{}", packetNo);
        //从上下文中获取设备配置信息
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        //上下文中获取开始条数
        int startNum = ConfigContext.getStartNum();
        LoggingUtils.info("开始条数:{}", startNum);
        //开机时间和记录间隔
        LocalDateTime startTime = deviceInfoDTO.getStartTime();
        LoggingUtils.info("开机时间：{}", startTime);
        Integer collectInterval = deviceInfoDTO.getCollectInterval();
        LoggingUtils.info("记录间隔：{}", collectInterval);
        Integer startDelay = deviceInfoDTO.getStartDelay();
        LoggingUtils.info("启动延时：{}", startDelay);
        //根据是否为秒级间隔计算记录的开始时间
        int secondInterval = deviceSetDTO.getSecondInterval();
        LocalDateTime firstTime;
        // When secondInterval is 1, the interval is counted in ten-second steps: an interval of 3
        // and a start of 5 give 3 × 10 × 4 = 120 seconds. Otherwise the same values give 12
        // minutes.
        if (secondInterval == 1) {
            firstTime = startTime.plusSeconds(collectInterval * 10L * (startNum - 1));
            LoggingUtils.info("开始时间：{}", firstTime);
        } else {
            firstTime = startTime.plusMinutes(collectInterval * (startNum - 1));
            LoggingUtils.info("开始时间：{}", firstTime);
        }
        //压力单位
        int pressureUnit = deviceInfoDTO.getPressureUnit();
        // The remaining payload bytes are decoded here as samples; the start delay is only logged
        // and plays no part in the timing.
        List dataPointList = DataInfoUtils.getPressureDataPointList(secondInterval, startNum, collectInterval, pressureUnit, firstTime, byteBuf);
        dataInfoDTO.setDataPointList(dataPointList);
        //结束条数作为下次的开始条数存入上下文
        int endNum = startNum + dataPointList.size();
        ConfigContext.setStartNum(endNum);
        LoggingUtils.info("结束条数:{}", endNum);
        //将读取的数据释放
        ReferenceCountUtil.release(byteBuf);
        return dataInfoDTO;
    }
}
