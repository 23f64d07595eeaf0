/*
 * Requests and decodes recorded data packets. readResponse depends on shared ConfigContext state,
 * so the device info and device settings must already be stored there, and ConfigContext's start
 * number must point at the first record of this packet. Each reply yields a packet number and a
 * list of data points timed from the device start time. Afterwards the start number is advanced by
 * the number of points read, so consecutive replies must be parsed in order.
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
import com.example.usbconfig.util.HexUtils;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.time.LocalDateTime;
import java.util.List;

public class DataInfoCodec implements UnitInfoCodec<DataInfoDTO> {


    /**
     * 读取设备信息请求数据包，并转成对应的十六进制
     *
     * @return ProtocolPacket
     */
    @Override
    public ProtocolPacket readRequest() {

        ProtocolPacket requestPacket = new ProtocolPacket();
        requestPacket.setHeader(ProtocolConstant.HEADER);
        requestPacket.setCommand(ProtocolCommand.DATA_REQUEST_NEW);
        // No request data, so the packet length is 0.
        ByteBuf requestDataBuf = Unpooled.buffer(0);
        requestPacket.setLength(requestDataBuf.writerIndex());
        requestPacket.setRequestDataBuf(requestDataBuf);
        requestPacket.setTail(ProtocolConstant.TAIL);
        return requestPacket;
    }

    /**
     * 解析用户USB口协议V2读单元信息返回的数据
     *
     * @param responsePacket 响应报文
     * @return DataInfoDTO
     */
    @Override
    public DataInfoDTO readResponse(ProtocolPacket responsePacket) {

        LoggingUtils.info("单元信息包为新协议数据信息");
        DataInfoDTO dataInfoDTO = new DataInfoDTO();
        ByteBuf responseDataBuf = responsePacket.getResponseDataBuf();

        // 解析包号
        byte[] dataPacketNo = new byte[3];
        // The first three bytes hold the packet number, converted to an int by HexUtils.
        responseDataBuf.readBytes(dataPacketNo);
        int packetNo = HexUtils.byteArrayToDec(dataPacketNo);
        dataInfoDTO.setPacketNo(packetNo);
        LoggingUtils.info("包号:{}", packetNo);

        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        // The returned probe info is not used here.
        ConfigContext.getProbeInfoDTO();

        // 解析数据点信息
        int startNum = ConfigContext.getStartNum();
        LoggingUtils.info("开始条数:{}", startNum);
        LocalDateTime localDateTime = deviceInfoDTO.getStartTime();
        int delaySeconds = deviceInfoDTO.getStartDelay();
        LoggingUtils.info("开机时间：{}", localDateTime);
        Integer deviceInterval = deviceInfoDTO.getCollectInterval();
        LoggingUtils.info("记录间隔：{}", deviceInterval);
        // The delay is converted to whole minutes only for the log, e.g. 150 seconds gives 2.
        int minutes = delaySeconds / 60;
        LoggingUtils.info("启动延时：{}秒({})分", delaySeconds, minutes);
        int setInterval = deviceSetDTO.getSecondInterval();
        // The first record is timed one interval per preceding record after the start time, e.g.
        // interval 60 and startNum 11 give start time plus 600 seconds. An unset collect interval
        // fails on unboxing.
        LocalDateTime startTime = localDateTime.plusSeconds(deviceInterval * (startNum - 1));
        LoggingUtils.info("开始时间：{}", startTime);

        // 解析探头
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        // The probe interval is fixed at 1 for every call.
        int probeSecondInterval = 1;
        List dpAgreementList = DataInfoUtils.getUsbV2DataPointList(setInterval, startNum, deviceInterval, deviceProperty, probeSecondInterval, startTime, responseDataBuf);
        dataInfoDTO.setDataPointList(dpAgreementList);

        // 根据数据点数量，判断结束条数
        int dataSize = dpAgreementList.size();
        // The next packet starts right after this one, e.g. startNum 1 with 50 points gives 51,
        // which is stored back into ConfigContext.
        int endNum = startNum + dataSize;
        LoggingUtils.info("结束条数:{}", endNum);
        ConfigContext.setStartNum(endNum);
        ReferenceCountUtil.release(responseDataBuf);
        return dataInfoDTO;
    }
}
