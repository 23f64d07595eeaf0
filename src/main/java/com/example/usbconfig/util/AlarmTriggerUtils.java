/*
 * Turns alarm points and logged data points into alarm decisions. listLimitData marks every
 * reading that breaches an active alarm point and sorts the marks by time.
 * getSingleOverLimitRecord or getCumulativeAlarmData then takes one alarm point and those marks
 * and decides whether its delay is exceeded, either by a continuous run or by a running count.
 * sortAlarmPoints and usbV2sortAlarmPoints pick and label up to three low and three high points.
 * Labels must be set before listLimitData runs, since it copies them into each mark for the
 * deciders to match on. Property codes and the low-alarm code differ between USB_V2 and the other
 * protocols.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.enums.ProtocolType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description 根据阈值点判断获取某行数据的温湿度
 */
public class AlarmTriggerUtils {


    /**
     * 根据正常工作时标记好的超限点 返回超限点数据并按时间从小到大排列
     * 通过某行数据 某一个阈值点，判断是否超限
     * @param dataPoints 需要检测的数据点
     * @param alarmPoints 阈值报警点
     * @param type 判断协议
     * @return 超限点数据
     */
    public static List<LimitPointDTO> listLimitData(List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints,
                                                    ProtocolType type) {
        // 可使用的阈值点(报警有效 )
        List<AlarmPointDTO> useAlarmPoints = alarmPoints.stream().filter(a -> a.getAlarmStatus() == 1)
                .collect(Collectors.toList());
        // Each active alarm point is tested against every data point, so one reading can produce
        // several marks, one per breached alarm point.
        List<LimitPointDTO> limitDataPoints = new ArrayList<>();
        // Property codes: USB_V2 uses 1 for temperature, 2 for humidity and 3 for both; the other
        // protocols use 0, 1 and 2 for the same meanings.
        boolean isUSBV2Protocol = type == ProtocolType.USB_V2;
        // 开始循环判断点是否超限
        for (AlarmPointDTO alarmPoint : useAlarmPoints) {
            Integer alarmType = alarmPoint.getAlarmType();
            Integer alarmProperty = alarmPoint.getAlarmProperty();
            double threshold = alarmPoint.getAlarmThreshold().doubleValue();
            for (DataPointDTO dataPoint : dataPoints) {
                // A missing reading becomes NaN, and checkLimit reports NaN as not exceeded.
                double temp = dataPoint.getTemperature() != null ? dataPoint.getTemperature().doubleValue() : Double.NaN;
                double rh = dataPoint.getHumidity() != null ? dataPoint.getHumidity().doubleValue() : Double.NaN;
                boolean exceeded = false;

                if (isUSBV2Protocol) {
                    // USB_V2协议，使用新的属性映射规则
                    if ((alarmProperty == 1) || (alarmProperty == 3)) {
                        exceeded = checkLimit(temp, alarmType, threshold);
                    }
                    // Humidity is tested only when temperature has not already breached, so a
                    // point covering both yields at most one mark per reading.
                    if (!exceeded && ((alarmProperty == 2) || (alarmProperty == 3))) {
                        exceeded = checkLimit(rh, alarmType, threshold);
                    }
                } else {
                    // 原有协议，保持原有逻辑
                    if (alarmProperty == 0 || alarmProperty == 2) {
                        exceeded = checkLimit(temp, alarmType, threshold);
                    }
                    if (!exceeded && (alarmProperty == 1 || alarmProperty == 2)) {
                        exceeded = checkLimit(rh, alarmType, threshold);
                    }
                }

                if (exceeded) {
                    LimitPointDTO limitPoint = new LimitPointDTO();
                    limitPoint.setDataNum(dataPoint.getDataNum());
                    limitPoint.setDataTime(dataPoint.getDataTime());
                    limitPoint.setTemperature(dataPoint.getTemperature());
                    limitPoint.setHumidity(dataPoint.getHumidity());
                    limitPoint.setAlarmType(alarmPoint.getAlarmType());
                    limitPoint.setAlarmProperty(alarmPoint.getAlarmProperty());
                    limitPoint.setAlarmLabel(alarmPoint.getAlarmLabel());
                    limitDataPoints.add(limitPoint);
                }
            }
        }
        // List.sort is stable, so marks with equal times keep alarm-point order. The deciders
        // compare neighbouring marks by time and rely on this ascending order.
        limitDataPoints.sort(Comparator.comparing(LimitPointDTO::getDataTime));
        return limitDataPoints;
    }

    /**
     * Codes 0 and 2 are low alarms and 1 is a high alarm; any other type never breaches.
     * Comparisons are strict: with threshold 30, a high point fires on 30.1 but not on 30.0.
     */
    private static boolean checkLimit(double value, int alarmType, double threshold) {
        if (Double.isNaN(value)) {
            return false; // 不做超限判断
        }
        boolean isLowAlarm = (alarmType == 0) || (alarmType == 2);  // 低报
        boolean isHighAlarm = (alarmType == 1);                     // 高报

        return (isLowAlarm && value < threshold) || (isHighAlarm && value > threshold);
    }

    /**
     * 根据某一个阈值点，判断某种属性连续超限点 是否存在超限
     * @param alarmPoint 确定的报警点， 根据labelType标记超限状态
     * @param limitPoints  已经标记了的超限点
     * @return null不报警 或超限点记录
     */
    public static LimitPointDTO getSingleOverLimitRecord(Integer interval, int intervalType, AlarmPointDTO alarmPoint,
                                                         List<LimitPointDTO> limitPoints, ProtocolType type) {
        // 判断label是否一致
        String alarmLabel = alarmPoint.getAlarmLabel();
        // A null label matches only marks whose label is also null.
        List<LimitPointDTO> useLimitPoints = limitPoints.stream().filter(
                a -> a.getAlarmType().equals(alarmPoint.getAlarmType())
                        && a.getAlarmProperty().equals(alarmPoint.getAlarmProperty())
                        && (alarmLabel != null ? alarmLabel.equals(a.getAlarmLabel()) : a.getAlarmLabel() == null)
        ).collect(Collectors.toList());
        // Returns null when no mark carries this point's type, property and label.
        if (useLimitPoints.size() == 0) {
            return null;
        }
        // 判断报警属性是否为温度
        boolean isTemperature = isTemperatureProperty(alarmPoint.getAlarmProperty(), type);
        // For a point covering both, isTemperature is false. The primary value is then humidity,
        // and the isBoth clause adds the temperature test.
        boolean isBoth = isBothProperty(alarmPoint.getAlarmProperty(), type);
        List<LimitPointDTO> uselessDataPoint;
        // Type 1 keeps marks strictly above this point's threshold. Every other type keeps marks
        // strictly below it, which covers both low codes 0 and 2.
        if ((alarmPoint.getAlarmType() == 1)) {
            uselessDataPoint = useLimitPoints.stream().filter(
                    a -> {
                        double influenceValue = isTemperature ? 
                            (a.getTemperature() != null ? a.getTemperature().doubleValue() : Double.NaN) : 
                            (a.getHumidity() != null ? a.getHumidity().doubleValue() : Double.NaN);
                        return (!Double.isNaN(influenceValue) && (influenceValue > alarmPoint.getAlarmThreshold().doubleValue()))
                                || (isBoth && a.getTemperature() != null && a.getTemperature().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue());
                    }
            ).collect(Collectors.toList());
        } else {
            uselessDataPoint = useLimitPoints.stream().filter(
                    a -> {
                        double influenceValue = isTemperature ? 
                            (a.getTemperature() != null ? a.getTemperature().doubleValue() : Double.NaN) : 
                            (a.getHumidity() != null ? a.getHumidity().doubleValue() : Double.NaN);
                        return (!Double.isNaN(influenceValue) && (influenceValue < alarmPoint.getAlarmThreshold().doubleValue()))
                                || (isBoth && a.getTemperature() != null && a.getTemperature().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue());
                    }
            ).collect(Collectors.toList());
        }

        // timeGap counts the points in the current run of evenly spaced marks. The first matching
        // pair counts 2, each further match adds 1, and any break resets it to 0.
        int timeGap = 0;
        // 统计时间上连续的超限点个数
        for (int i = 0; i < uselessDataPoint.size() - 1; i++) {
            LocalDateTime pre = uselessDataPoint.get(i).getDataTime();
            LimitPointDTO dataPoint = uselessDataPoint.get(i + 1);
            LocalDateTime current = dataPoint.getDataTime();
            LocalDateTime expectTime;
            // Interval types 1 and 2 measure the interval in seconds and the delay in minutes; all
            // other types measure both in minutes. USB_V2 intervals are always in seconds.
            if ((intervalType == 1) || (intervalType == 2) || type == ProtocolType.USB_V2) {
                expectTime = pre.plusSeconds(interval);
            } else {
                expectTime = pre.plusMinutes(interval);
            }
            // The next mark must fall exactly one interval later; an offset of even one second
            // breaks the run.
            if (expectTime.equals(current)) {
                if (timeGap == 0) {
                    timeGap += 2;
                } else {
                    timeGap += 1;
                }
            } else {
                timeGap = 0;
            }
            int delay;
            // 单位秒
            if ((intervalType == 1) || (intervalType == 2) || type == ProtocolType.USB_V2) {
                delay = alarmPoint.getAlarmDelay() * 60; // 分钟转秒
            } else {
                delay = alarmPoint.getAlarmDelay();

            }
            // Example: an interval of 60 s and a delay of 2 min give 120. Marks at 10:00:00,
            // 10:01:00 and 10:02:00 first give 120 > 120, which is false, then 180 > 120, which
            // returns the 10:02:00 mark. With fewer than two marks the loop never runs and the
            // method returns null.
            if (interval * timeGap > delay) {

                // Sets the flag on the caller's AlarmPointDTO as a side effect.
                alarmPoint.setAlarmFlag(1);
                return dataPoint;
            }
        }
        return null;
    }

    /**
     * 判断是否存在累计超限
     * @param interval 间隔
     * @param alarmPoint 阈值点
     * @param limitPoints 根据检测周期和阈值点 提前获取的超限点
     * @return null不报警 或超限点记录
     */
    public static LimitPointDTO getCumulativeAlarmData(Integer interval, int intervalType,AlarmPointDTO alarmPoint, List<LimitPointDTO> limitPoints,
                                                       ProtocolType type) {
        // 判断label是否一致
        String alarmLabel = alarmPoint.getAlarmLabel();
        List<LimitPointDTO> useLimitPoints = limitPoints.stream().filter(a -> a.getAlarmType().equals(alarmPoint.getAlarmType()) 
                && a.getAlarmProperty().equals(alarmPoint.getAlarmProperty()) 
                && (alarmLabel != null ? alarmLabel.equals(a.getAlarmLabel()) : a.getAlarmLabel() == null)).collect(Collectors.toList());
        // Returns null when no mark carries this point's type, property and label.
        if (useLimitPoints.size() == 0) {
            return null;
        }
        boolean isTemperature = isTemperatureProperty(alarmPoint.getAlarmProperty(), type);
        boolean isBoth = isBothProperty(alarmPoint.getAlarmProperty(), type);
        List<LimitPointDTO> uselessDataPoint;
        // Applies the same direction and threshold re-check as getSingleOverLimitRecord.
        if ((alarmPoint.getAlarmType() == 1)) {
            uselessDataPoint = useLimitPoints.stream().filter(
                    a -> {
                        double influenceValue = isTemperature ? 
                            (a.getTemperature() != null ? a.getTemperature().doubleValue() : Double.NaN) : 
                            (a.getHumidity() != null ? a.getHumidity().doubleValue() : Double.NaN);
                        return (!Double.isNaN(influenceValue) && (influenceValue > alarmPoint.getAlarmThreshold().doubleValue()))
                                || (isBoth && a.getTemperature() != null && a.getTemperature().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue());
                    }
            ).collect(Collectors.toList());
        } else {
            uselessDataPoint = useLimitPoints.stream().filter(
                    a -> {
                        double influenceValue = isTemperature ? 
                            (a.getTemperature() != null ? a.getTemperature().doubleValue() : Double.NaN) : 
                            (a.getHumidity() != null ? a.getHumidity().doubleValue() : Double.NaN);
                        return (!Double.isNaN(influenceValue) && (influenceValue < alarmPoint.getAlarmThreshold().doubleValue()))
                                || (isBoth && a.getTemperature() != null && a.getTemperature().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue());
                    }
            ).collect(Collectors.toList());
        }
        // alarmTime counts the marks seen so far, starting at 1 for the first. Time between marks
        // is ignored, so marks far apart still add up.
        int alarmTime = 1;
        int totalTime;
        // 单位：秒（USB_V2 间隔总以秒计）
        if ((intervalType == 1) || (intervalType == 2) || type == ProtocolType.USB_V2) {
            totalTime = alarmPoint.getAlarmDelay() * 60;
        } else {
            totalTime = alarmPoint.getAlarmDelay();
        }

        for (LimitPointDTO limitPoint : uselessDataPoint) {
            // Example: an interval of 60 s and a delay of 2 min give 120. The first mark gives 60
            // and the second 120, neither exceeding it; the third gives 180 and is returned with
            // the flag set.
            if (interval * alarmTime > totalTime) {
                alarmPoint.setAlarmFlag(1);
                return limitPoint;
            }
            alarmTime += 1;
        }
        return null;
    }

    /**
     * 阈值点去除无效的点，区分低报和高报点并标记标签
     * @param model 设备信息
     * @param alarmPoints 阈值点
     * @return 返回经过过滤的点
     */
    public static List<AlarmPointDTO> sortAlarmPoints(DeviceInfoDTO model, List<AlarmPointDTO> alarmPoints) {
        // Only active points of type 0 (low) or type 1 (high) are kept; all other types are
        // dropped.
        List<AlarmPointDTO> lowAlarmPoints = new ArrayList<>();
        List<AlarmPointDTO> highAlarmPoints = new ArrayList<>();
        // 去除无效的报警点 并将报警点区分，低报和高报点
        for (AlarmPointDTO alarmPoint : alarmPoints) {
            if (alarmPoint.getAlarmStatus() == 1) {
                if (alarmPoint.getAlarmType() == 0) {
                    lowAlarmPoints.add(alarmPoint);
                } else if (alarmPoint.getAlarmType() == 1) {
                    highAlarmPoints.add(alarmPoint);
                }
            }
        }

        // 低报按照阈值从大到小排序
        lowAlarmPoints.sort((a, b) -> b.getAlarmThreshold().compareTo(a.getAlarmThreshold()));
        // 高报阈值从小到大
        highAlarmPoints.sort(Comparator.comparing(AlarmPointDTO::getAlarmThreshold));
        // Example: low thresholds 2, 5, -1 and 0 sort to 5, 2, 0, -1 and become L1=5, L2=2, L3=0.
        // The -1 point is left out of the result and its label is not changed.
        List<AlarmPointDTO> result = new ArrayList<>();

        // 各只取前3条记录
        for (int i = 0; i < lowAlarmPoints.size(); i++) {
            if (i >= 3) {
                break;
            }
            AlarmPointDTO alarmPoint1 = lowAlarmPoints.get(i);
            // L1 L2 L3
            alarmPoint1.setAlarmLabel("L" + (i + 1));
            result.add(alarmPoint1);
        }
        for (int i = 0; i < highAlarmPoints.size(); i++) {
            if (i >= 3) {
                break;
            }
            AlarmPointDTO alarmPoint1 = highAlarmPoints.get(i);
            // H1 H2 H3
            alarmPoint1.setAlarmLabel("H" + (i + 1));
            result.add(alarmPoint1);
        }
        // The result holds at most six points, lows first and then highs.
        return result;
    }


    /**
     * 阈值点去除无效的点  适用USB_V2协议（低报类型为2）
     * @param model 设备信息
     * @param alarmPoints 阈值点
     * @return 返回经过过滤的点
     */
    public static List<AlarmPointDTO> usbV2sortAlarmPoints(DeviceInfoDTO model, List<AlarmPointDTO> alarmPoints) {
        List<AlarmPointDTO> lowAlarmPoints = new ArrayList<>();
        List<AlarmPointDTO> highAlarmPoints = new ArrayList<>();
        // 去除无效的报警点 并将报警点区分，低报和高报点
        for (AlarmPointDTO alarmPoint : alarmPoints) {
            if (alarmPoint.getAlarmStatus() == 1) {
                // USB_V2 uses 2 for low alarms; otherwise this method matches sortAlarmPoints.
                if (alarmPoint.getAlarmType() == 2) {
                    lowAlarmPoints.add(alarmPoint);
                } else if (alarmPoint.getAlarmType() == 1) {
                    highAlarmPoints.add(alarmPoint);
                }
            }
        }

        // 低报按照阈值从大到小排序
        lowAlarmPoints.sort((a, b) -> b.getAlarmThreshold().compareTo(a.getAlarmThreshold()));
        // 高报阈值从小到大
        highAlarmPoints.sort(Comparator.comparing(AlarmPointDTO::getAlarmThreshold));
        List<AlarmPointDTO> result = new ArrayList<>();

        // 各只取前3条记录
        for (int i = 0; i < lowAlarmPoints.size(); i++) {
            if (i >= 3) {
                break;
            }
            AlarmPointDTO alarmPoint1 = lowAlarmPoints.get(i);
            // L1 L2 L3
            alarmPoint1.setAlarmLabel("L" + (i + 1));
            result.add(alarmPoint1);
        }
        for (int i = 0; i < highAlarmPoints.size(); i++) {
            if (i >= 3) {
                break;
            }
            AlarmPointDTO alarmPoint1 = highAlarmPoints.get(i);
            // H1 H2 H3
            alarmPoint1.setAlarmLabel("H" + (i + 1));
            result.add(alarmPoint1);
        }
        return result;
    }

    // 将有效的和无效的做合并 保持原有顺序 无效的报警点在最后
    public static List<AlarmPointDTO> mergeValidAndInvalidPoints(List<AlarmPointDTO> invalidPoints, List<AlarmPointDTO> validPoints) {
        // 以有效点开头，保持原有顺序
        List<AlarmPointDTO> mergedList = new ArrayList<>(validPoints);
        // 遍历 invalidPoints 列表，将不在 validPoints 中的无效报警点添加到合并后的列表中
        for (AlarmPointDTO invalidPoint : invalidPoints) {
            // contains uses equals, so the outcome depends on how AlarmPointDTO defines equality.
            // Duplicates inside invalidPoints are all appended.
            if (!validPoints.contains(invalidPoint)) {
                mergedList.add(invalidPoint);
            }
        }
        return mergedList;
    }

    /**
     * 判断报警点属性是否为温度
     * @param property 报警点属性
     * @param type 协议类型
     * @return 是否为温度
     */
    public static boolean isTemperatureProperty(Integer property, ProtocolType type) {
        if (property == null) {
            return false;
        }
        
        // A property covering both returns false here, which is why callers pair this method with
        // isBothProperty.
        if (type == ProtocolType.USB_V2) {
            return property == 1; // USB_V2协议：1温度
        } else {
            return property == 0; // 原有逻辑：0温度
        }
    }

    private static boolean isBothProperty(Integer property, ProtocolType type) {
        // A null property counts as neither temperature nor both.
        if (property == null) {
            return false;
        }
        // USB_V2 codes "both" as 3; the other protocols code it as 2.
        return type == ProtocolType.USB_V2 ? property == 3 : property == 2;
    }
}
