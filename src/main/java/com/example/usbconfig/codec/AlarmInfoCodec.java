/*
 * Builds and parses the alarm-information exchange: readRequest and writeRequest produce packets
 * under the same ALARM_REQUEST command, and readResponse decodes a device reply into an
 * AlarmInfoDTO. The data layout is a run of 7-byte alarm points, then two 8-byte password blocks
 * (object byte, length byte, six content bytes), software first and report second. writeRequest
 * emits this layout and readResponse consumes it in the same order. readResponse releases the
 * response buffer, so the packet's data must not be used after it returns.
 */
package com.example.usbconfig.codec;

import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.AlarmInfoUtils;
import com.example.usbconfig.util.HexUtils;
import com.example.usbconfig.util.LoggingUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AlarmInfoCodec implements UnitInfoCodec<AlarmInfoDTO> {

    // 读数据电文的请求数据长度
    private static final int READ_REQUEST_DATA_SIZE = 0;

    /**
     * 读取报警信息请求数据包，并转成对应的十六进制
     *
     * @return ProtocolPacket
     */
    @Override
    public ProtocolPacket readRequest() {
        // Read requests carry no data, so the length field is set from an empty buffer's writer
        // index, which is 0.
        ProtocolPacket requestPacket = new ProtocolPacket();
        requestPacket.setHeader(ProtocolConstant.HEADER);
        requestPacket.setCommand(ProtocolCommand.ALARM_REQUEST);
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
     * @return AlarmInfoDTO
     */
    @Override
    public AlarmInfoDTO readResponse(ProtocolPacket responsePacket) {
        LoggingUtils.info("单元信息包为新协议报警信息");
        AlarmInfoDTO alarmInfoDTO = new AlarmInfoDTO();
        // Every read below advances this buffer's reader index, so the parsing order must match
        // the device layout exactly.
        ByteBuf responseDataBuf = responsePacket.getResponseDataBuf();

        // 解析报警点参数
        List<AlarmPointDTO> alarmPointDTOList = AlarmInfoUtils.getAlarmPointList(responseDataBuf);
        // The point list is parsed first; the password blocks start right after the bytes this
        // helper consumes.
        alarmInfoDTO.setAlarmPointList(alarmPointDTOList);
        LoggingUtils.info("报警点信息：{}", alarmPointDTOList);

        // 解析软件密码对象
        int softwarePasswordObject = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setSoftwarePasswordObject(softwarePasswordObject);
        LoggingUtils.info("软件密码对象:{}", softwarePasswordObject);

        // 解析软件密码长度
        int softwarePasswordLength = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setSoftwarePasswordLength(softwarePasswordLength);
        LoggingUtils.info("软件密码长度:{}", softwarePasswordLength);

        // 解析软件密码状态
        int softwarePasswordStatus = softwarePasswordLength == 0xFF ? 0 : 1;
        alarmInfoDTO.setSoftwarePasswordStatus(softwarePasswordStatus);
        LoggingUtils.info("软件密码状态:{}", softwarePasswordStatus);

        // 解析软件密码内容
        if (softwarePasswordStatus == 0) {
            // With no password, the six bytes are still consumed to keep the following block
            // aligned, and they are kept only as their array text, e.g. six 0xFF bytes become
            // "[-1, -1, -1, -1, -1, -1]".
            byte[] softwarePasswordContentBytes = new byte[6];
            responseDataBuf.readBytes(softwarePasswordContentBytes);
            alarmInfoDTO.setSoftwarePassword(Arrays.toString(softwarePasswordContentBytes));
            LoggingUtils.info("软件密码内容:{}", softwarePasswordContentBytes);
        }else {
            byte[] softwarePasswordBytes = new byte[6];
            responseDataBuf.readBytes(softwarePasswordBytes);
            // All six bytes are decoded as ASCII, so any 0x00 padding written by writeRequest
            // stays in the resulting string.
            String softwarePassword = new String(softwarePasswordBytes, CharsetUtil.US_ASCII);
            alarmInfoDTO.setSoftwarePassword(softwarePassword);
            // The content is masked in the log.
            LoggingUtils.info("软件密码内容:{}", "******");
        }

        // 解析报告密码对象
        int reportPasswordObject=  responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setReportPasswordObject(reportPasswordObject);
        LoggingUtils.info("报告密码对象:{}", reportPasswordObject);

        // 解析报告密码长度
        int reportPasswordLength = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setReportPasswordLength(reportPasswordLength);
        LoggingUtils.info("报告密码长度:{}", reportPasswordLength);


        // 解析报告密码状态及内容
        int reportPasswordStatus = reportPasswordLength == 0xFF ? 0 : 1;
        alarmInfoDTO.setReportPasswordStatus(reportPasswordStatus);
        LoggingUtils.info("报告密码状态:{}", reportPasswordStatus);

        if (reportPasswordStatus == 0) {
            byte[] reportPasswordContentBytes = new byte[6];
            responseDataBuf.readBytes(reportPasswordContentBytes);
            alarmInfoDTO.setReportPassword(Arrays.toString(reportPasswordContentBytes));
            LoggingUtils.info("报告内容:{}", reportPasswordContentBytes);
        }else {
            byte[] reportPasswordBytes = new byte[6];
            responseDataBuf.readBytes(reportPasswordBytes);
            String reportPassword = new String(reportPasswordBytes, CharsetUtil.US_ASCII);
            alarmInfoDTO.setReportPassword(reportPassword);
            LoggingUtils.info("报告内容:{}", "******");
        }

        // Releases the buffer taken from the packet; the DTO holds only copied values and strings.
        ReferenceCountUtil.release(responseDataBuf);
        return alarmInfoDTO;
    }

    @Override
    public ProtocolPacket writeRequest(AlarmInfoDTO requestDTO) {
        ProtocolPacket requestPacket = new ProtocolPacket();
        requestPacket.setHeader(ProtocolConstant.HEADER);
        requestPacket.setCommand(ProtocolCommand.ALARM_REQUEST);
        // 64 bytes is only the initial capacity; a Netty heap buffer grows as more is written.
        ByteBuf requestDataBuf = Unpooled.buffer(64);

        // 写报警点参数
        for (AlarmPointDTO alarmPointDTO : requestDTO.getAlarmPointList()) {
            // A point with status 0 is written as seven 0xFF bytes (2 + 3 + 2), so every point
            // occupies the same 7-byte slot.
            if (alarmPointDTO.getAlarmStatus() == 0) {
                requestDataBuf.writeShort(0xFFFF);
                for (int i = 0; i < 3; i++) {
                    requestDataBuf.writeByte(0xFF);
                }
                requestDataBuf.writeShort(0xFFFF);
            } else {
                // An enabled point writes the combined parameter as 2 bytes, the threshold as a
                // 3-byte value from HexUtils, then the delay as a 2-byte short.
                requestDataBuf.writeShort(AlarmInfoUtils.combineAlarmParam(alarmPointDTO.getAlarmWay(), alarmPointDTO.getAlarmType(), alarmPointDTO.getAlarmProperty()));
                requestDataBuf.writeBytes(HexUtils.decToByteArray(alarmPointDTO.getAlarmThreshold().intValue(), 3));
                requestDataBuf.writeShort(alarmPointDTO.getAlarmDelay());
            }
        }

        // 写密码
        String softwarePassword = requestDTO.getSoftwarePassword();
        String reportPassword = requestDTO.getReportPassword();
        // Object byte 0x01 tags the software password block; 0x02 below tags the report block.
        requestDataBuf.writeByte(0x01);
        if (StringUtils.isNotBlank(softwarePassword)) {
            // The length byte is the character count. Shorter passwords are padded with 0x00 to
            // six bytes, e.g. "abc" gives 03, 'a' 'b' 'c', 00 00 00.
            requestDataBuf.writeByte(softwarePassword.length());
            requestDataBuf.writeBytes(softwarePassword.getBytes(CharsetUtil.US_ASCII));
            int softwarePasswordLength = softwarePassword.length();
            if (softwarePasswordLength < 6) {
                for (int i = softwarePasswordLength; i < 6; i++) {
                    requestDataBuf.writeByte(0x00);
                }
            }
        } else {
            // A blank or null password writes length 0xFF plus six 0xFF bytes, which readResponse
            // maps to status 0.
            requestDataBuf.writeByte(0xFF);
            for (int i = 0; i < 6; i++) {
                requestDataBuf.writeByte(0xFF);
            }
        }
        requestDataBuf.writeByte(0x02);
        if (StringUtils.isNotBlank(reportPassword)) {
            requestDataBuf.writeByte(reportPassword.length());
            requestDataBuf.writeBytes(reportPassword.getBytes(CharsetUtil.US_ASCII));
            int reportPasswordLength = reportPassword.length();
            if (reportPasswordLength < 6) {
                for (int i = reportPasswordLength; i < 6; i++) {
                    requestDataBuf.writeByte(0x00);
                }
            }
        } else {
            requestDataBuf.writeByte(0xFF);
            for (int i = 0; i < 6; i++) {
                requestDataBuf.writeByte(0xFF);
            }
        }
        // The packet length is the total bytes written: 7 per alarm point plus 16 for the two
        // password blocks.
        requestPacket.setLength(requestDataBuf.writerIndex());
        requestPacket.setRequestDataBuf(requestDataBuf);
        requestPacket.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}", requestPacket);
        return requestPacket;
    }

    @Override
    public AlarmInfoDTO writeResponse(ProtocolPacket responsePacket) {
        // The write acknowledgement is not parsed; an empty DTO is returned whatever the packet
        // holds.
        return new AlarmInfoDTO();
    }
}
