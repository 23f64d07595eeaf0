/*
 * Decodes the alarm-point section of a device reply into six AlarmPointDTO objects, using one of
 * three byte layouts, and encodes the two-byte parameter back again. Each reader takes a fixed
 * number of bytes per point from the caller's ByteBuf and advances its reader index. The buffer
 * must therefore start at the first point and hold all six, or Netty throws partway through the
 * loop. Invalid points are still read in full, which keeps the points after them aligned.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.dto.AlarmPointDTO;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 报警点参数信息 将原始字节信息转换成对象
 */
@Slf4j
public class AlarmInfoUtils {

    /**
     * 获取6个报警点的信息
     * @param buffer 除去包头的字节数组
     * @return 6个报警点的信息
     */
    public static List<AlarmPointDTO> getAlarmPointList(ByteBuf buffer) {
        // Layout per point: a 2-byte parameter, a 3-byte threshold and a 2-byte unsigned delay, so
        // six points consume 42 bytes.
        List<AlarmPointDTO> alarmPointList = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // 初始化
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            // 读取两个字节
            short alarmInfo = buffer.readShort();
            // Masking with 0xFFFF limits the hex text to four digits. Without it a negative short
            // would print as eight, for example ffffffff.
            LoggingUtils.info("报警点{}参数:0x{}",i,Integer.toHexString(alarmInfo & 0xFFFF));
            // 默认报警点无效
            int alarmStatus = 0;
            // 0xFFFF 表示该报警点无效
            if (alarmInfo != -1) {
                alarmStatus = 1;
            }
            // Parsing goes on after an invalid status, so the fields of an invalid point hold what
            // 0xFFFF decodes to: way 15, type 15, property 255.
            alarmPoint.setAlarmStatus(alarmStatus);
            LoggingUtils.info("报警点{}状态:{},(0:无效 1:有效)",i,alarmStatus);
            // 高字节: 高4位为报警方式, 低4位为报警类型
            int high = alarmInfo >> 8 & 0xFF;
            // The shift happens before the & 0xFF mask, which clears the sign bits carried in from
            // the short. Example: parameter 0x1201 gives high byte 0x12, so way 1, type 2 and
            // property 0x01.
            int way = high >> 4 & 0x0F;
            int type = high & 0x0F;
            // 低字节为报警属性
            int lowByte = alarmInfo & 0xFF;
            int property = lowByte & 0xFF;
            alarmPoint.setAlarmProperty(property);
            LoggingUtils.info("报警点{}属性:{},(1:温度 2:湿度)",i,property);
            alarmPoint.setAlarmType(type);
            LoggingUtils.info("报警点{}类型:{},(2:低报 1:高报)",i,type);
            alarmPoint.setAlarmWay(way);
            LoggingUtils.info("报警点{}方式:{},(1:单一 2:累计)",i,way);
            // 后面三个字节直接表示
            byte[] thresHoldByte = new byte[3];
            buffer.readBytes(thresHoldByte);
            // The three bytes are converted by HexUtils.byteArrayToDec and wrapped in BigDecimal
            // with no further scaling here.
            int thresHold = HexUtils.byteArrayToDec(thresHoldByte);
            alarmPoint.setAlarmThreshold(BigDecimal.valueOf(thresHold));
            LoggingUtils.info("报警点{}阈值:{}",i,thresHold);
            // The delay is read unsigned, so it ranges from 0 to 65535.
            int delayTime = buffer.readUnsignedShort();
            alarmPoint.setAlarmDelay(delayTime);
            LoggingUtils.info("报警点{}延时:{}",i,delayTime);
            alarmPointList.add(alarmPoint);
        }
        return alarmPointList;
    }

    /**
     * 获取6个报警点的信息（每个报警点1个字节参数）
     */
    public static List<AlarmPointDTO> getOldAlarmPointList(ByteBuf buffer) {
        // Layout per point: a 1-byte parameter, a 2-byte signed threshold and a 2-byte unsigned
        // delay, so six points consume 30 bytes.
        List<AlarmPointDTO> alarmPointList = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // 初始化
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            // 1个byte参数
            byte alarm = buffer.readByte();
            LoggingUtils.info("报警点{}参数:{}",i,alarm);
            // 0xff表示该报警点无效
            int alarmStatus = 0;
            // The byte is signed, so 0xFF compares as -1.
            if (alarm != -1) {
                alarmStatus = 1;
            }
            alarmPoint.setAlarmStatus(alarmStatus);
            LoggingUtils.info("报警点{}状态:{},(0:配置无效 1:配置有效)",i,alarmStatus);
            // 报警点属性 0温度 1湿度
            int alarmProp = HexUtils.byteToBit1(alarm);
            alarmPoint.setAlarmProperty(alarmProp);
            LoggingUtils.info("报警点{}属性:{},(0:温度 1:湿度)",i,alarmProp);
            //报警点类型 0低报 1高报
            int alarmType = HexUtils.byteToBit0(alarm);
            alarmPoint.setAlarmType(alarmType);
            LoggingUtils.info("报警点{}类型:{},(0:低报 1:高报)",i,alarmType);
            //单一累计报警类型 1单一报警 2累计报警
            int alarmWay = HexUtils.byteToHighBit(alarm);
            alarmPoint.setAlarmWay(alarmWay);
            LoggingUtils.info("报警点{}方式:{},(1:单一 2:累计)",i,alarmWay);
            //阈值
            double alarmThresholdDecimal = buffer.readShort();
            BigDecimal alarmThreshold = ProtocolUtils.getOneScaleValue(alarmThresholdDecimal);
            // 2550 或者 -2550 时，表示该报警点无效
            if(alarmThresholdDecimal == 2550d || alarmThresholdDecimal == -2550d){
                alarmPoint.setAlarmStatus(0);
            }
            alarmPoint.setAlarmThreshold(alarmThreshold);
            LoggingUtils.info("报警点{}阈值:{}",i,alarmThreshold);
            int delayTime = buffer.readUnsignedShort();
            alarmPoint.setAlarmDelay(delayTime);
            LoggingUtils.info("报警点{}延时:{}",i,delayTime);
            alarmPointList.add(alarmPoint);
        }
        return alarmPointList;
    }

    /**
     * 读取压力类报警点信息，阈值按原始值乘以10换算
     */
    public static List<AlarmPointDTO> getPressureAlarmPointList(ByteBuf buffer) {
        // Uses the same 5-byte-per-point layout as getOldAlarmPointList; only the threshold
        // scaling differs.
        List<AlarmPointDTO> alarmPointList = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // 初始化
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            // 1个byte参数
            byte alarm = buffer.readByte();
            LoggingUtils.info("报警点{}参数:{}",i,alarm);
            // 0xff表示该报警点无效
            int alarmStatus = 0;
            if (alarm != -1) {
                alarmStatus = 1;
            }
            alarmPoint.setAlarmStatus(alarmStatus);
            LoggingUtils.info("报警点{}状态:{},(0:配置无效 1:配置有效)",i,alarmStatus);
            // 报警点属性 0温度 1湿度
            int alarmProp = HexUtils.byteToBit1(alarm);
            alarmPoint.setAlarmProperty(alarmProp);
            LoggingUtils.info("报警点{}属性:{},(0:温度 1:湿度)",i,alarmProp);
            //报警点类型 0低报 1高报
            int alarmType = HexUtils.byteToBit0(alarm);
            alarmPoint.setAlarmType(alarmType);
            LoggingUtils.info("报警点{}类型:{},(0:低报 1:高报)",i,alarmType);
            //单一累计报警类型 1单一报警 2累计报警
            int alarmWay = HexUtils.byteToHighBit(alarm);
            alarmPoint.setAlarmWay(alarmWay);
            LoggingUtils.info("报警点{}方式:{},(1:单一 2:累计)",i,alarmWay);
            //阈值
            double alarmThresholdDecimal = buffer.readShort();
            // 2550 或者 -2550 表示该报警点无效
            if(alarmThresholdDecimal == 2550d || alarmThresholdDecimal == -2550d){
                // The comparison uses the raw value, before the multiplication by 10, so a raw 255
                // (which becomes 2550) stays valid.
                alarmPoint.setAlarmStatus(0);
            }
            // Example: a raw 25 reaches getOneScaleValue as 250.0.
            BigDecimal alarmThreshold = ProtocolUtils.getOneScaleValue(alarmThresholdDecimal * 10);
            alarmPoint.setAlarmThreshold(alarmThreshold);
            LoggingUtils.info("报警点{}阈值:{}",i,alarmThreshold);
            int delayTime = buffer.readUnsignedShort();
            alarmPoint.setAlarmDelay(delayTime);
            LoggingUtils.info("报警点{}延时:{}",i,delayTime);
            alarmPointList.add(alarmPoint);
        }
        return alarmPointList;
    }

    /**
     * 将两个单bit值与高位值组合成报警点参数
     */
    public static int combineBits(int bit9, int bit10, int bit11_12) {
        // 将第 bit9 和第 bit10 组合成一个两位的数
        int twoBits = (bit9 << 1) | bit10;
        // 将两位的数和第 bit11-12 拼接成最终的值
        return (bit11_12 << 4) | twoBits;
    }

    // 高字节: 高4位为报警方式, 低4位为报警类型; 低字节为报警属性
    public static short combineAlarmParam(int alarmWay, int alarmType, int alarmProperty) {
        // Reverses the parameter decoding in getAlarmPointList: way 1, type 2 and property 1 give
        // 0x1201. Each field is masked to its width first, so oversized inputs are truncated
        // instead of spilling into neighbouring fields. A way of 8 or more sets the sign bit, and
        // way 15, type 15, property 255 yield -1, which the reader treats as an invalid point.
        return (short) ((((alarmWay & 0xF) << 4 | (alarmType & 0xF)) << 8) | (alarmProperty & 0xFF));
    }
}
