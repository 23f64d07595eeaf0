/*
 * Parses and builds the alarm-configuration payloads of a pressure device: point settings plus a
 * software-password block and a report-password block. readRequest sends an empty alarm-read
 * request, and readResponse decodes the reply. readResponse reads the alarm points first, then
 * each password block as one object byte, one length byte and six content bytes. When every stored
 * point is off and the device is not the single-configured kind, readResponse replaces the points
 * with six defaults built from the thresholds in ConfigContext. writeRequest serializes a DTO back
 * into the same byte layout.
 */
package com.example.usbconfig.codec.Pressure;

import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolConstant;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.util.AlarmInfoUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.ProtocolUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PressureAlarmInfoCodec implements UnitInfoCodec<AlarmInfoDTO> {

    /**
     * Builds an alarm-read request whose payload is an empty buffer, so the length field is 0.
     */
    @Override
    public ProtocolPacket readRequest() {
        ProtocolPacket protocolPacket = new ProtocolPacket();
        //帧头
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        //命令
        protocolPacket.setCommand(ProtocolCommand.ALARM_REQUEST);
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
     * Requires ConfigContext to already hold the device info, because the default thresholds come
     * from it; releases the response buffer before returning.
     */
    @Override
    public AlarmInfoDTO readResponse(ProtocolPacket protocolPacket) {
        LoggingUtils.info("单元信息包为报警信息");
        AlarmInfoDTO alarmInfoDTO = new AlarmInfoDTO();
        //响应数据
        ByteBuf byteBuf = protocolPacket.getResponseDataBuf();
        // The alarm points are parsed before any password byte, so the password fields are read
        // from wherever this call leaves the reader index.
        List<AlarmPointDTO> oldAlarmPointList = AlarmInfoUtils.getOldAlarmPointList(byteBuf);
        //空数组，用于存放转化后的报警点信息列表
        List<AlarmPointDTO> alarmPointList = new ArrayList<>();
        //默认使用原报警点信息
        alarmInfoDTO.setAlarmPointList(oldAlarmPointList);

        //获取设备信息
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // These thresholds only become alarm points when the defaults below are generated.
        int alarmHigh = deviceInfoDTO.getAlarmHigh();
        int alarmLow = deviceInfoDTO.getAlarmLow();
        //原来单独配置的表
        boolean isSingle = false;
        //在现场中，配置的报警上线为255，下限为-255，认为是单独配置的
        if (alarmHigh == 255 && alarmLow == -255) {
            isSingle = true;
        }
        //原来的报警点信息全部都没开
        boolean fullMatch = oldAlarmPointList.stream().allMatch(alarmPointDTO -> alarmPointDTO.getAlarmStatus() == 0);
        //如果有开
        if (!fullMatch) {
            alarmInfoDTO.setAlarmPointList(oldAlarmPointList);
        }
        //现在有6个报警点
        for (int i = 0; i < 6; i++) {
            // Defaults are built only when no stored point is enabled and the 255/-255 pair is
            // absent. For example, six stored points with status 0 and thresholds 60/-10 give
            // point 0 as type 1 at 60 and point 1 as type 0 at -10. In every other case the stored
            // list stays untouched.
            if (!fullMatch || isSingle) {
                continue;
            }
            // Points 0 and 1 are enabled and pushed but not forwarded; points 2 to 5 get -1 in
            // every field.
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            //压力仪表有两个报警点
            if(i < 2) {
                //如果原来的全是关，就按照原来的机制来
                //是否启用 0 不启用 1启用
                alarmPoint.setAlarmStatus(1);
                //是否推送  0 不推送  1推送
                alarmPoint.setAlarmWay(1);
                //是否转发 0 不转发  1转发
                alarmPoint.setAlarmProperty(0);
                //与原来的一致
                if (i == 0) {
                    //报警类型
                    alarmPoint.setAlarmType(1);
                    //报警阈值
                    alarmPoint.setAlarmThreshold(new BigDecimal(alarmHigh));
                } else if (i == 1) {
                    alarmPoint.setAlarmType(0);
                    alarmPoint.setAlarmThreshold(new BigDecimal(alarmLow));
                }
                //延时时长 -- 不用配置
                alarmPoint.setAlarmDelay(0);
            } else {
                //不用配置
                //是否启用 0不启用 1启用
                alarmPoint.setAlarmStatus(-1);
                //是否推送  0：不推送 1：推送
                alarmPoint.setAlarmWay(-1);
                //是否转发 0：不转发1：转发
                alarmPoint.setAlarmProperty(-1);
                //报警类型
                alarmPoint.setAlarmType(-1);
                //报警阈值
                alarmPoint.setAlarmThreshold(BigDecimal.valueOf(-1));
                //延时时长
                alarmPoint.setAlarmDelay(-1);
            }
            // The DTO's list is replaced on each pass, so after the loop it holds all six
            // generated points.
            alarmPointList.add(alarmPoint);
            alarmInfoDTO.setAlarmPointList(alarmPointList);
        }
        //报警点信息

        LoggingUtils.info("报警点信息：{}", oldAlarmPointList);
        //软件密码对象
        short softwarePasswordObject = byteBuf.readUnsignedByte();
        // The software-password block starts right after the alarm points.
        alarmInfoDTO.setSoftwarePasswordObject((int)softwarePasswordObject);
        LoggingUtils.info("软件密码对象:{}", softwarePasswordObject);
        //软件密码长度 FF:软件密码没有启用
        short softwarePasswordLength = byteBuf.readUnsignedByte();
        alarmInfoDTO.setSoftwarePasswordLength((int)softwarePasswordLength);
        LoggingUtils.info("软件密码长度:{}", softwarePasswordLength);
        //软件密码状态
        int softwarePasswordStatus = 0;
        // Only the exact value 0xFF means disabled; any other length, even 0, marks the password
        // as enabled.
        if (softwarePasswordLength != 0xFF) {
            softwarePasswordStatus = 1;
        }
        alarmInfoDTO.setSoftwarePasswordStatus(softwarePasswordStatus);
        LoggingUtils.info("软件密码状态:{}", softwarePasswordStatus);
        //软件密码
        if (softwarePasswordStatus == 0) {
            // The six content bytes are consumed even when the password is disabled, which keeps
            // the report block aligned. Six 0xFF bytes, as writeRequest produces, are stored as
            // "[-1, -1, -1, -1, -1, -1]".
            byte[] bytes = new byte[6];
            byteBuf.readBytes(bytes);
            alarmInfoDTO.setSoftwarePassword(Arrays.toString(bytes));
            LoggingUtils.info("软件密码内容:{}", bytes);
        } else {
            byte[] bytes = new byte[6];
            byteBuf.readBytes(bytes);
            // All six bytes are decoded without using the length byte, so zero padding written by
            // writeRequest stays at the end of the string.
            String softwarePassword = new String(bytes, CharsetUtil.US_ASCII);
            alarmInfoDTO.setSoftwarePassword(softwarePassword);
            LoggingUtils.info("软件密码内容:{}", "******");
        }
        //报告密码对象
        short reportPasswordObject = byteBuf.readUnsignedByte();
        alarmInfoDTO.setReportPasswordObject((int)reportPasswordObject);
        LoggingUtils.info("报告密码对象:{}", reportPasswordObject);
        //报告密码长度 FF:报告密码没有启用 1~6 报告密码的长度
        short reportPasswordLength = byteBuf.readUnsignedByte();
        alarmInfoDTO.setReportPasswordLength((int)reportPasswordLength);
        LoggingUtils.info("报告密码长度:{}", reportPasswordLength);
        //报告密码状态
        int reportPasswordStatus = 0;
        if (reportPasswordLength != 0xFF) {
            reportPasswordStatus = 1;
        }
        alarmInfoDTO.setReportPasswordStatus(reportPasswordStatus);
        LoggingUtils.info("报告密码状态:{}", reportPasswordStatus);
        //报告密码
        if (reportPasswordStatus == 0) {
            byte[] bytes = new byte[6];
            byteBuf.readBytes(bytes);
            alarmInfoDTO.setReportPassword(Arrays.toString(bytes));
            LoggingUtils.info("报告内容:{}", bytes);
        } else {
            byte[] bytes = new byte[6];
            byteBuf.readBytes(bytes);
            String reportPassword = new String(bytes, CharsetUtil.US_ASCII);
            alarmInfoDTO.setReportPassword(reportPassword);
            LoggingUtils.info("报告内容:{}", "******");
        }
        //释放资源
        ReferenceCountUtil.release(byteBuf);
        return alarmInfoDTO;
    }

    @Override
    public ProtocolPacket writeRequest(AlarmInfoDTO alarmInfoDTO) {
        // Each alarm point takes five bytes, and each password block takes eight bytes when the
        // password has at most six characters.
        ProtocolPacket protocolPacket = new ProtocolPacket();
        //帧头
        protocolPacket.setHeader(ProtocolConstant.HEADER);
        //命令
        protocolPacket.setCommand(ProtocolCommand.ALARM_REQUEST);
        // An initial capacity of 64 is only a hint, because Unpooled heap buffers grow as bytes
        // are written.
        ByteBuf byteBuf = Unpooled.buffer(64);
        //写入报警点信息
        for (AlarmPointDTO alarmPointDTO : alarmInfoDTO.getAlarmPointList()) {
            // A disabled point still takes five bytes, all 0xFF, so later points keep their
            // positions.
            if (alarmPointDTO.getAlarmStatus() == 0) {
                byteBuf.writeByte(0xFF);
                byteBuf.writeShort(0xFFFF);
                byteBuf.writeShort(0xFFFF);
                continue;
            }
            //是否转发
            Integer alarmProperty = alarmPointDTO.getAlarmProperty();
            //报警类型
            Integer alarmType = alarmPointDTO.getAlarmType();
            //报警方式
            Integer alarmWay = alarmPointDTO.getAlarmWay();
            //将报警点按照协议要求的规则拼接在一起
            int commonInfo = AlarmInfoUtils.combineBits(alarmProperty, alarmType, alarmWay);
            // Forwarding, type and push mode are packed into one byte by
            // AlarmInfoUtils.combineBits.
            byteBuf.writeByte(commonInfo);
            //报警上下限
            int alarmThreshold = ProtocolUtils.getShortValue(alarmPointDTO.getAlarmThreshold().doubleValue() * 10);
            byteBuf.writeShort(alarmThreshold);
            //报警延时时长
            int alarmDelay = alarmPointDTO.getAlarmDelay();
            // The delay is written unscaled as two bytes; a null delay throws when it is unboxed.
            byteBuf.writeShort(alarmDelay);
        }
        //软件密码和报告密码
        String softwarePassword = alarmInfoDTO.getSoftwarePassword();
        String reportPassword = alarmInfoDTO.getReportPassword();
        //写入密码对象
        int softwareBothFlag = 0;
        // The object byte is 3 when both passwords are present, 1 for software only, 2 for report
        // only and 0 for neither. isNotBlank treats a whitespace-only string as absent.
        if (StringUtils.isNotBlank(softwarePassword) && StringUtils.isNotBlank(reportPassword)) {
            softwareBothFlag = 3;
        } else if (StringUtils.isNotBlank(softwarePassword)) {
            softwareBothFlag = 1;
        } else if (StringUtils.isNotBlank(reportPassword)) {
            softwareBothFlag = 2;
        }
        byteBuf.writeByte((byte) softwareBothFlag);
        //写入密码
        //软件密码
        //密码长度 FF: 说明密码未启用
        if (StringUtils.isNotBlank(softwarePassword)) {
            // The length byte is followed by the ASCII bytes. A password longer than six
            // characters is written at full length with no padding.
            byteBuf.writeByte((byte) softwarePassword.length());
            byteBuf.writeBytes(softwarePassword.getBytes(CharsetUtil.US_ASCII));
            //软件密码长度不满6位写0x00
            int softwarePasswordLength = softwarePassword.length();
            // For example, "1234" writes length 4, four characters and two 0x00 bytes, giving six
            // content bytes.
            while (softwarePasswordLength < 6) {
                byteBuf.writeByte(0x00);
                softwarePasswordLength++;
            }

        } else {
            // An absent password becomes a 0xFF length followed by six 0xFF bytes, which
            // readResponse decodes as disabled.
            byteBuf.writeByte(0xFF);
            for (int i = 0; i < 6; i++) {
                byteBuf.writeByte(0xFF);
            }
        }
        //写入密码对象
        int reportBothFlag = 0;
        // The same rule is applied again, so the report object byte always equals the software
        // object byte.
        if (StringUtils.isNotBlank(softwarePassword) && StringUtils.isNotBlank(reportPassword)) {
            reportBothFlag = 3;
        } else if (StringUtils.isNotBlank(softwarePassword)) {
            reportBothFlag = 1;
        } else if (StringUtils.isNotBlank(reportPassword)) {
            reportBothFlag = 2;
        }
        byteBuf.writeByte((byte) reportBothFlag);
        //写入密码
        //报告密码
        //密码长度 FF: 说明密码未启用
        if (StringUtils.isNotBlank(reportPassword)) {
            byteBuf.writeByte((byte) reportPassword.length());
            byteBuf.writeBytes(reportPassword.getBytes(CharsetUtil.US_ASCII));
            //报告密码长度不满6位写0x00
            int reportPasswordLength = reportPassword.length();
            while (reportPasswordLength < 6) {
                byteBuf.writeByte(0x00);
                reportPasswordLength++;
            }
        } else {
            byteBuf.writeByte(0xFF);
            for (int i = 0; i < 6; i++) {
                byteBuf.writeByte(0xFF);
            }
        }
        //数据长度
        protocolPacket.setLength(byteBuf.writerIndex());
        //请求数据
        protocolPacket.setRequestDataBuf(byteBuf);
        //帧尾
        protocolPacket.setTail(ProtocolConstant.TAIL);
        LoggingUtils.info("写入数据:{}",protocolPacket);
        return protocolPacket;
    }

    @Override
    public AlarmInfoDTO writeResponse(ProtocolPacket protocolPacket) {
        // No reply data is decoded after a write; the packet is ignored and an empty DTO is
        // returned.
        return new AlarmInfoDTO();
    }

}
