/*
 * Reads and writes the legacy alarm-parameter block: up to six alarm points followed by a software
 * password and a report password. readRequest builds an empty ALARM_REQUEST query. readResponse
 * parses the points through AlarmInfoUtils, then the two password sections. If every parsed point
 * has status 0, it replaces the point list with six points synthesized from the upper and lower
 * limits in the DeviceInfoDTO held by ConfigContext, so that object must be populated before this
 * runs. writeRequest serializes a DTO back into the same layout: five bytes per point, then
 * object, length and six content bytes for each password.
 */
package com.example.usbconfig.codec;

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

/**
 * 老协议获取报警参数编解码类
 *
 * <p>该类负责处理设备参数的编码和解码。主要功能包括：
 * <ul>
 *   <li>构建设备参数编/解码</li>
 *   <li>解析设备参数的响应数据</li>
 *   <li>将设备参数的响应数据转换为 AlarmInfoDTO 对象</li>
 * </ul>
 *
 */
@Slf4j
public class OldAlarmInfoCodec implements UnitInfoCodec<AlarmInfoDTO> {

    /**
     * Same empty-payload query shape as the other codecs, using ALARM_REQUEST. writeRequest below
     * reuses this same command for sending the values.
     */
    @Override
    public ProtocolPacket readRequest() {
        // 构建 ProtocolPacket 对象，封装参数信息
        ProtocolPacket packet = new ProtocolPacket();
        // 设置数据包头（常量）
        packet.setHeader(ProtocolConstant.HEADER);
        // 设置命令字，用于标识获取报警参数的请求类型
        packet.setCommand(ProtocolCommand.ALARM_REQUEST);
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
     * The point section is parsed first and the password sections after it, so readerIndex must
     * end exactly at the end of the point data when AlarmInfoUtils returns.
     */
    @Override
    public AlarmInfoDTO readResponse(ProtocolPacket responsePacket) {
        // 单元信息包为报警信息
        LoggingUtils.info("单元信息包为报警信息");
        // 创建设备参数 DTO 对象
        AlarmInfoDTO alarmInfoDTO = new AlarmInfoDTO();
        // 获取设备参数的响应数据
        ByteBuf responseDataBuf = responsePacket.getResponseDataBuf();
        // 解析设备参数的响应数据
        List<AlarmPointDTO> alarmPointList = AlarmInfoUtils.getOldAlarmPointList(responseDataBuf);

        // 新协议的报警点数应该为6个
        List<AlarmPointDTO> alarmPointDTOList = new ArrayList<>();

        // 设置报警点列表
        alarmInfoDTO.setAlarmPointList(alarmPointList);


        // 大于上限阈值  小于下限阈值
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // The limits are read before the all-default check, so ConfigContext must hold a
        // DeviceInfoDTO even when the parsed points are kept.
        int tmpHigh = deviceInfoDTO.getAlarmHigh();
        int tmpLow = deviceInfoDTO.getAlarmLow();


        // 检查所有报警点是否都是默认值（报警状态 = 0）
        boolean allDefault = alarmPointList.stream()
                // 定义一个变量 allDefault，用于检查所有报警点是否都是默认值
                .allMatch(point -> point.getAlarmStatus() == 0);

        // 如果不全是默认值，保留原始的报警点列表
        if (!allDefault) {
            alarmInfoDTO.setAlarmPointList(alarmPointList);
        }

        // 设置默认值
        if (allDefault) {
            // Exactly six points are produced. Index 0 is the upper limit from alarmHigh and index
            // 1 the lower limit from alarmLow. Indexes 2 to 5 are placeholders with every field
            // -1.
            for (int i = 0; i < 6; i++) {
                AlarmPointDTO alarmPointDTO = new AlarmPointDTO();
                if (i < 2) {
                    int alarmPointValue = 0;
                    if (i == 0) {
                        alarmPointValue = tmpHigh;
                    } else if (i == 1) {
                        alarmPointValue = tmpLow;
                    }
                    // A limit of 255 or -255 means no limit, so that point gets status 0 with -1
                    // fields. For example, alarmHigh 30 yields status 1, way 1, property 0, type
                    // 1, threshold 30 and delay 0.
                    if (alarmPointValue == 0xFF || alarmPointValue == -0xFF) {// 兼容有符号和无符号
                        alarmPointDTO.setAlarmStatus(0);// 报警状态 0 关闭
                        alarmPointDTO.setAlarmWay(-1);// 报警方式
                        alarmPointDTO.setAlarmProperty(-1);// 报警属性
                        alarmPointDTO.setAlarmType(-1);// 报警类型
                        alarmPointDTO.setAlarmThreshold(BigDecimal.valueOf(-1));// 报警阈值
                        alarmPointDTO.setAlarmDelay(-1);// 报警延迟时间
                    } else {
                        alarmPointDTO.setAlarmStatus(1);// 报警状态 1 开启
                        alarmPointDTO.setAlarmWay(1);// 报警方式

                        alarmPointDTO.setAlarmProperty(0);// 报警属性

                        // 老协议的报警点数只有上限和下限 所以上限为1 下限为0
                        alarmPointDTO.setAlarmType(i == 0 ? 1 : 0);// 报警类型

                        // The limit is used as the threshold unscaled, whereas writeRequest
                        // multiplies thresholds by 10 before sending.
                        alarmPointDTO.setAlarmThreshold(new BigDecimal(alarmPointValue));// 报警阈值
                        alarmPointDTO.setAlarmDelay(0);// 报警延迟时间
                    }
                } else {
                    alarmPointDTO.setAlarmStatus(-1);// 报警状态
                    alarmPointDTO.setAlarmWay(-1);// 报警方式
                    alarmPointDTO.setAlarmProperty(-1);// 报警属性
                    alarmPointDTO.setAlarmType(-1);// 报警类型
                    alarmPointDTO.setAlarmThreshold(BigDecimal.valueOf(-1));// 报警阈值
                    alarmPointDTO.setAlarmDelay(-1);// 报警延迟时间
                }
                alarmPointDTOList.add(alarmPointDTO);
            }
            alarmInfoDTO.setAlarmPointList(alarmPointDTOList);


        }


        // This logs the list as parsed from the device, even when the synthesized defaults
        // replaced it in the DTO.
        LoggingUtils.info("报警点信息：{}", alarmPointList);

        // 读取8位无符号整数 软件密码对象
        int spObject = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setSoftwarePasswordObject(spObject);
        LoggingUtils.info("软件密码对象:{}", spObject);

        // 读取8位无符号整数 软件密码长度
        int spLength = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setSoftwarePasswordLength(spLength);
        LoggingUtils.info("软件密码长度:{}", spLength);

        // 根据密码长度判断软件密码状态
        int spStatus = 0;
        // A length byte of 0xFF marks no software password, giving status 0. Any other length,
        // including 0, gives status 1.
        if (spLength != 0xff) {
            spStatus = 1;
        }
        alarmInfoDTO.setSoftwarePasswordStatus(spStatus);
        LoggingUtils.info("软件密码状态:{}", spStatus);

        //  读取6字节 软件密码内容
        if (spStatus == 0) {
            // Both branches consume exactly six bytes, which keeps the report password fields
            // aligned. With no password the bytes are kept as Arrays.toString text, for example
            // six 0xFF bytes become "[-1, -1, -1, -1, -1, -1]".
            byte[] mlByteArr1 = new byte[6];
            responseDataBuf.readBytes(mlByteArr1);
            alarmInfoDTO.setSoftwarePassword(Arrays.toString(mlByteArr1));
            LoggingUtils.info("软件密码内容:{}", mlByteArr1);
        } else {
            byte[] mlByteArr1 = new byte[6];
            responseDataBuf.readBytes(mlByteArr1);
            // 以ASCII码显示
            String softwarePassWord = new String(mlByteArr1, CharsetUtil.US_ASCII);
            // All six bytes are decoded without trimming to the length byte, so zero padding
            // written by writeRequest comes back as NUL characters.
            alarmInfoDTO.setSoftwarePassword(softwarePassWord);
            // 密码内容不写入日志
            LoggingUtils.info("软件密码内容:{}", "******");
        }

        //读取8位无符号整数 报告密码对象
        int rpObject = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setReportPasswordObject(rpObject);
        LoggingUtils.info("报告密码对象:{}", rpObject);

        // 读取8位无符号整数 报告密码长度
        int rpLength = responseDataBuf.readUnsignedByte();
        alarmInfoDTO.setReportPasswordLength(rpLength);
        LoggingUtils.info("报告密码长度:{}", rpLength);

        // 根据密码长度判断报告密码状态
        int rpStatus = 0;
        // Same 0xFF rule as the software password: 0xFF gives status 0, anything else gives status
        // 1. The following six content bytes are consumed in either case.
        if (rpLength != 0xff) {
            rpStatus = 1;
        }
        alarmInfoDTO.setReportPasswordStatus(rpStatus);
        LoggingUtils.info("报告密码状态:{}", rpStatus);

        // 根据rpStatus 看是以ascii码显示 还是以字节数组显示
        if (rpStatus == 0) {
            byte[] rByteArr1 = new byte[6];
            responseDataBuf.readBytes(rByteArr1);
            alarmInfoDTO.setReportPassword(Arrays.toString(rByteArr1));
            LoggingUtils.info("报告内容:{}", rByteArr1);
        } else {
            byte[] rByteArr2 = new byte[6];
            // 读取6字节 报告密码内容
            responseDataBuf.readBytes(rByteArr2);
            // 以ASCII码显示
            String reportPassword = new String(rByteArr2, CharsetUtil.US_ASCII);
            alarmInfoDTO.setReportPassword(reportPassword);
            // 密码内容不写入日志
            LoggingUtils.info("报告内容:{}", "******");
        }
        // Released after the last password byte. The DTO holds only copied values, not the buffer.
        ReferenceCountUtil.release(responseDataBuf);// 释放ByteBuf
        return alarmInfoDTO;
    }


    /**
     * 写入报警参数：依次写入各报警点信息、软件密码和报告密码。
     */
    @Override
    public ProtocolPacket writeRequest(AlarmInfoDTO alarmInfoDTO) {
        // The payload is the points followed by the software and report password sections, and its
        // length is taken from writerIndex after all writes. For example, six points produce 6*5 +
        // 2*(1+1+6) = 46 bytes.
        ProtocolPacket packet = new ProtocolPacket();
        // 设置数据包头（常量）
        packet.setHeader(ProtocolConstant.HEADER);
        // 设置命令字，用于标识获取报警参数的请求类型
        packet.setCommand(ProtocolCommand.ALARM_REQUEST);
        // 初始化参数缓冲区（初始容量64字节）
        ByteBuf requestDataBuf = Unpooled.buffer(64);


        // 依次写入各报警点信息
        List<AlarmPointDTO> alarmPointList = alarmInfoDTO.getAlarmPointList();
        // Each point takes five bytes in list order. Points with status 0 or -1 are written as
        // 0xFF, 0xFFFF, 0xFFFF. Active points get a byte built by AlarmInfoUtils.combineBits, then
        // the threshold and the delay as 16-bit values.
        for (AlarmPointDTO alarmPointDTO : alarmPointList) {
            // 如果是关闭的报警点，写入默认值
            if (alarmPointDTO.getAlarmStatus() == 0 || alarmPointDTO.getAlarmStatus() == -1) {
                // 关闭的报警点写入 0xFF 及两个 0xFFFF
                requestDataBuf.writeByte(0xFF); // 写入报警点属性
                requestDataBuf.writeShort(0xFFFF); // 写入报警点阈值
                requestDataBuf.writeShort(0xFFFF); // 写入报警点延迟时间
            } else {
                // 写入报警属性 报警类型 报警方式的组合值
                int alarmBits = AlarmInfoUtils.combineBits(alarmPointDTO.getAlarmProperty(), alarmPointDTO.getAlarmType(), alarmPointDTO.getAlarmWay());
                requestDataBuf.writeByte(alarmBits); // 写入报警点属性

                // 写入报警点阈值
                requestDataBuf.writeShort(ProtocolUtils.getShortValue(alarmPointDTO.getAlarmThreshold().doubleValue() * 10));
                // 写入报警点延迟时间
                requestDataBuf.writeShort(alarmPointDTO.getAlarmDelay());
            }
        }

        // 软件密码和报告密码都有则写入03，只有软件密码写入01
        // 只有报告密码写入02，都没有写入00
        // 密码为空时长度和内容都写入 0xFF
        String softwarePassWord = alarmInfoDTO.getSoftwarePassword();
        String reportPassWord = alarmInfoDTO.getReportPassword();

        // 写入软件密码对象
        int softwarePassWordObject = 0;
        // The object code is 3 for both passwords, 1 for software only, 2 for report only and 0
        // for neither. Whitespace-only strings count as blank under isNotBlank.
        if (StringUtils.isNotBlank(softwarePassWord) && StringUtils.isNotBlank(reportPassWord)) {
            softwarePassWordObject = 3; // 都写入
        } else if (StringUtils.isNotBlank(softwarePassWord)) {
            softwarePassWordObject = 1;// 只有软件密码 写入01
        } else if (StringUtils.isNotBlank(reportPassWord)) {
            softwarePassWordObject = 2;// 只有报告密码 写入02
        }

        requestDataBuf.writeByte(softwarePassWordObject); // 写入软件密码对象
        if (StringUtils.isNotBlank(softwarePassWord)) {
            // The length byte is the string's character count. The content is written as US-ASCII
            // and padded with zero bytes up to six, so "abc" writes 0x03, 'a', 'b', 'c', 0, 0, 0.
            requestDataBuf.writeByte(softwarePassWord.length()); // 写入软件密码长度

            requestDataBuf.writeBytes(softwarePassWord.getBytes(CharsetUtil.US_ASCII)); // 写入软件密码内容
            for (int i = softwarePassWord.length(); i < 6; i++) {
                requestDataBuf.writeByte(0); // 填充剩余的0
            }
        } else {
            // 对象长度都设置为0xFF
            requestDataBuf.writeByte(0xFF); // 写入密码长度
            // 写入软件密码内容 为 0xFF 0xFF 0xFF 0xFF 0xFF 0xFF
            for (int i = 0; i < 6; i++) {
                // A blank password writes length 0xFF and six 0xFF bytes. readResponse treats that
                // 0xFF length as no password.
                requestDataBuf.writeByte(0xFF); // 填充6个0xFF
            }
        }

        // 写入报告密码对象
        int reportPassWordObject = 0;
        // The same conditions are evaluated again, so the report object byte always equals the
        // software object byte written above.
        if (StringUtils.isNotBlank(softwarePassWord) && StringUtils.isNotBlank(reportPassWord)) {
            reportPassWordObject = 3; // 都写入
        } else if (StringUtils.isNotBlank(softwarePassWord)) {
            reportPassWordObject = 1;// 只有软件密码 写入01
        } else if (StringUtils.isNotBlank(reportPassWord)) {
            reportPassWordObject = 2;// 只有报告密码 写入02
        }
        requestDataBuf.writeByte(reportPassWordObject); // 写入报告密码对象
        if (StringUtils.isNotBlank(reportPassWord)) {
            // Same length, ASCII and zero-padding scheme as the software password, so "abcd"
            // writes 0x04, the four characters and two zero bytes.
            requestDataBuf.writeByte(reportPassWord.length()); // 写入报告密码长度
            requestDataBuf.writeBytes(reportPassWord.getBytes(CharsetUtil.US_ASCII)); // 写入报告密码内容
            for (int i = reportPassWord.length(); i < 6; i++) {
                requestDataBuf.writeByte(0); // 填充剩余的0
            }
        } else {
            // 对象长度都设置为0xFF
            requestDataBuf.writeByte(0xFF); // 写入密码长度
            // 写入报告密码内容 为 0xFF 0xFF 0xFF 0xFF 0xFF 0xFF
            for (int i = 0; i < 6; i++) {
                requestDataBuf.writeByte(0xFF); // 填充6个0xFF
            }
        }


        // 设置请求数据长度
        packet.setLength(requestDataBuf.writerIndex());
        // 设置请求数据缓冲区
        packet.setRequestDataBuf(requestDataBuf);
        // 设置数据包尾（常量）
        packet.setTail(ProtocolConstant.TAIL);


        // The whole packet is logged here, including the payload buffer that carries the password
        // bytes.
        LoggingUtils.info("写入数据:{}", packet);


        // 返回构建好的 ProtocolPacket 对象
        return packet;
    }

    @Override
    public AlarmInfoDTO writeResponse(ProtocolPacket responsePacket) {
        // The device's reply packet is not read; an empty AlarmInfoDTO is always returned.
        return new AlarmInfoDTO();
    }
}
