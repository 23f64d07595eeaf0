/*
 * Turns raw little-endian sample bytes from a ByteBuf into numbered, timestamped DataPointDTO
 * lists, then converts temperatures, alarm thresholds and times into the units and time zone the
 * interface shows. The first two parsers drop data numbers above ConfigContext's data count, while
 * the USB V2 parser keeps them and raises that shared count. Every temperature conversion goes
 * through celsiusToFahrenheit or fahrenheitToCelsius, which truncate to one decimal, and the time
 * helpers rely on DateFormatManager's effective timezone. markDataPoints and sortAndRefresh change
 * the given list in place.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.enums.PressureUnit;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataInfoUtils {

    /**
     * 解析ByteBuf中的多个数据点（根据剩余字节数自动计算总点数）
     *
     * @param type      数据类型（1、2按秒计时，其余按分钟计时）
     * @param startNum  起始条数
     * @param interval  采样间隔
     * @param startTime 起始时间
     * @param dataBuf   包含多个数据点的ByteBuf（每点4字节）
     * @return DataPointDTO列表
     */
    public static List<DataPointDTO> getDataPointList(int type, int startNum, int interval, LocalDateTime startTime, ByteBuf dataBuf) {
        // 计算本次数据包中包含的数据规模个数（每4字节1个规模值，包含温度+湿度两个值）
        int totalScaleCount = dataBuf.readableBytes() / 4;
        // Each 4-byte group yields one point made of two little-endian signed shorts, temperature
        // then humidity, each scaled by ProtocolUtils.getOneScaleValue. Because currentDataNo
        // rises with i, once one point passes ConfigContext.getDataCount() every later one does
        // too, so the skipped groups stay unread in dataBuf. Example: 12 readable bytes, startNum
        // 9 and a data count of 10 give points 9 and 10, and the last 4 bytes are not read.
        List<DataPointDTO> list = new ArrayList<>();
        // 直接遍历所有数据点，根据剩余字节数自动判断
        for (int i = 0; i < totalScaleCount; i++) {
            // 只处理当前数据点（温度+湿度2个值）
            int currentDataNo = startNum + i; // 计算实际数据条数（从startNum开始递增）
            // 数据条数 <= config.getDataCount()
            if(currentDataNo > ConfigContext.getDataCount()) {
                // 若数据总数不够省略下列
                continue;
            }
            DataPointDTO dataPoint = new DataPointDTO();
            dataPoint.setDataNum(currentDataNo);
            // Types 1 and 2 space points interval seconds apart and every other type spaces them
            // interval minutes apart. Both count from startTime by the loop index, not by the data
            // number. Example: startTime 10:00:00, interval 5 and i 3 give 10:00:15 here and
            // 10:15:00 in the else branch.
            if (type == 1 || type == 2) {
                // The long cast widens interval * i before it is handed to plusSeconds.
                LocalDateTime currentDataTime = startTime.plusSeconds((long) interval * i);
                dataPoint.setDataTime(currentDataTime);
                // 读取温度和湿度（每个2字节）
                BigDecimal temperature = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                dataPoint.setTemperature(temperature);
                BigDecimal humidity = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                dataPoint.setHumidity(humidity);
                list.add(dataPoint);
                LoggingUtils.info("条数：{},时间：{},温度：{},湿度：{}", currentDataNo, currentDataTime, temperature, humidity);
            } else {
                LocalDateTime currentDataTime = startTime.plusMinutes(interval * i);
                dataPoint.setDataTime(currentDataTime);
                // 读取温度和湿度（每个2字节）
                BigDecimal temperature = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                dataPoint.setTemperature(temperature);
                BigDecimal humidity = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                dataPoint.setHumidity(humidity);
                list.add(dataPoint);
                LoggingUtils.info("条数：{},时间：{},温度：{},湿度：{}", currentDataNo, currentDataTime, temperature, humidity);
            }
        }
        return list;
    }

    /**
     * 解析压力采集数据点（压力数据按 kPa 存储，解析后转换为配置单位）
     *
     * @param type          数据类型（1、2按秒计时，其余按分钟计时）
     * @param startNum      起始条数
     * @param interval      采样间隔
     * @param pressureUnitCode 压力单位代码
     * @param startTime     起始时间
     * @param dataBuf       包含多个数据点的 ByteBuf（每点4字节：温度2字节 + 压力2字节）
     * @return DataPointDTO 列表
     */
    public static List<DataPointDTO> getPressureDataPointList(int type, int startNum, int interval, int pressureUnitCode, LocalDateTime startTime, ByteBuf dataBuf) {
        // 计算本次数据包中包含的数据点个数（每4字节1个点：温度2字节 + 压力2字节）
        int totalPointCount = dataBuf.readableBytes() / 4;
        // 根据代码获取压力单位枚举
        PressureUnit pressureUnit = PressureUnit.fromCode(pressureUnitCode);
        // Uses the same layout, skipping rule and timing as getDataPointList, except that the
        // second short of each group is read as kPa. The PressureUnit is looked up from
        // pressureUnitCode once, before the loop.
        List<DataPointDTO> list = new ArrayList<>();
        for (int i = 0; i < totalPointCount; i++) {
            int currentDataNo = startNum + i; // 计算实际数据条数（从 startNum 开始递增）
            if (currentDataNo > ConfigContext.getDataCount()) {
                // 若数据总数不够则省略后续解析
                continue;
            }
            DataPointDTO dataPoint = new DataPointDTO();
            dataPoint.setDataNum(currentDataNo);
            if (type == 1 || type == 2) {
                LocalDateTime currentDataTime = startTime.plusSeconds((long) interval * i);
                dataPoint.setDataTime(currentDataTime);
                // 读取温度（2字节）
                BigDecimal temperature = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                dataPoint.setTemperature(temperature);
                // 读取压力（2字节，单位 kPa）并转换为配置单位
                BigDecimal pressureKpa = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                // convertFromKpa turns the scaled kPa reading into the configured unit, and the
                // symbol logged below comes from the same enum value.
                BigDecimal pressureInUnit = pressureUnit.convertFromKpa(pressureKpa);
                dataPoint.setHumidity(pressureInUnit); // 压力存入 humidity 字段
                list.add(dataPoint);
                LoggingUtils.info("条数：{},时间：{},温度：{},压力：{} {}", currentDataNo, currentDataTime, temperature, pressureInUnit, pressureUnit.getSymbol());
            } else {
                LocalDateTime currentDataTime = startTime.plusMinutes(interval * i);
                dataPoint.setDataTime(currentDataTime);
                // 读取温度（2字节）
                BigDecimal temperature = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                dataPoint.setTemperature(temperature);
                // 读取压力（2字节，单位 kPa）并转换为配置单位
                BigDecimal pressureKpa = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                BigDecimal pressureInUnit = pressureUnit.convertFromKpa(pressureKpa);
                dataPoint.setHumidity(pressureInUnit); // 压力存入 humidity 字段
                list.add(dataPoint);
                LoggingUtils.info("条数：{},时间：{},温度：{},压力：{} {}", currentDataNo, currentDataTime, temperature, pressureInUnit, pressureUnit.getSymbol());
            }
        }
        return list;
    }

    /**
     * 解析USB V2协议数据（支持多类型数据）
     *
     * @param type        数据类型
     * @param startNum    起始条数
     * @param interval    采样间隔（秒）
     * @param sensorType  传感器类型
     * @param scaleFactor 规模因子（用于温度缩放）
     * @param startTime   起始时间
     * @param dataBuf     包含多个数据的ByteBuf
     * @return DataPointDTO列表
     */
    public static List<DataPointDTO> getUsbV2DataPointList(int type, int startNum, int interval, int sensorType, int scaleFactor, LocalDateTime startTime, ByteBuf dataBuf) {
        // 根据传感器类型确定每个数据点的字节数
        int bytesPerPoint;
        // Sensor types 3 and 5 pack two shorts per point, so they take 4 bytes, while every other
        // type is read as a single 2-byte short. Example: 10 readable bytes give 2 points with
        // sensorType 3, leaving 2 bytes unread, and 5 points with sensorType 1.
        switch (sensorType) {
            case 3: // 温湿度
                bytesPerPoint = 4;
                break;
            case 5: // 温度+压力
                bytesPerPoint = 4;
                break;
            default: // 温度(1), 湿度(2), 压力(4)
                bytesPerPoint = 2;
                break;
        }

        // 计算本次数据包中包含的数据点个数
        int totalPointCount = dataBuf.readableBytes() / bytesPerPoint;
        // 获取总数据点数量
        int totalDataCount = ConfigContext.getDataCount();
        // totalDataCount is read once, so after the first point beyond it every later point also
        // exceeds it and raises the shared count again. The count therefore ends at the last data
        // number parsed.
        List<DataPointDTO> list = new ArrayList<>();

        for (int i = 0; i < totalPointCount; i++) {
            int currentDataNo = startNum + i; // 计算实际数据条数（从startNum开始递增）

            // 检查当前缓冲区的数据是否为数据无效标志（0xFFFF），如果是，提前结束解析
            // 记录当前读取位置并查看两个字节是否是无效数据标志
            dataBuf.markReaderIndex();
            // Marking and resetting the reader index turns this into a peek. The next two bytes
            // are inspected as an unsigned little-endian value and then read again by the sensor
            // switch below. An all-ones value stops parsing, and the points parsed before it are
            // still returned.
            int checkValue = dataBuf.readUnsignedShortLE();
            dataBuf.resetReaderIndex();

            // 检查是否是无效数据标志0xFFFF
            if (checkValue == 0xFFFF) {
                LoggingUtils.info("检测到无效数据(0xFFFF)，停止解析，当前条数:{}", currentDataNo);
                break;
            }

            // 数据条数超出总数时继续解析
            if (currentDataNo > totalDataCount) {
                // A point past the configured count is kept rather than skipped, and
                // ConfigContext's shared data count is raised to its number so that later callers
                // see the larger total.
                LoggingUtils.info("数据条数{}超出data总数{}，但数据有效，继续解析", currentDataNo, totalDataCount);
                ConfigContext.setDataCount(currentDataNo); // 更新总数据点数量
            }

            DataPointDTO dataPoint = new DataPointDTO();
            dataPoint.setDataNum(currentDataNo);
            // Time always advances in seconds here, whatever the type: startTime plus interval *
            // i.
            LocalDateTime currentDataTime = startTime.plusSeconds((long) interval * i);
            dataPoint.setDataTime(currentDataTime);

            switch (sensorType) {
                case 1: // 温度
                    // Only the single-temperature case applies scaleFactor, through
                    // ProtocolUtils.getScaledValue; every other reading uses getOneScaleValue.
                    BigDecimal temperature = ProtocolUtils.getScaledValue(dataBuf.readShortLE(), scaleFactor);
                    dataPoint.setTemperature(temperature);
                    LoggingUtils.info("条数：{}, 时间：{}, 温度：{}", currentDataNo, currentDataTime, temperature);
                    break;

                case 2: // 湿度
                    BigDecimal humidity = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                    dataPoint.setHumidity(humidity);
                    LoggingUtils.info("条数：{}, 时间：{}, 湿度：{}", currentDataNo, currentDataTime, humidity);
                    break;

                case 3: // 温湿度
                    // Both shorts are read in wire order, temperature first and then humidity, and
                    // are passed as double into getOneScaleValue.
                    double tempValue = dataBuf.readShortLE();
                    double humidValue = dataBuf.readShortLE();
                    BigDecimal temp = ProtocolUtils.getOneScaleValue(tempValue);
                    BigDecimal humid = ProtocolUtils.getOneScaleValue(humidValue);
                    dataPoint.setTemperature(temp);
                    dataPoint.setHumidity(humid);
                    LoggingUtils.info("条数：{}, 时间：{}, 温度：{}, 湿度：{}", currentDataNo, currentDataTime, temp, humid);
                    break;

                case 4: // 压力
                    BigDecimal pressure = ProtocolUtils.getOneScaleValue(dataBuf.readShortLE());
                    dataPoint.setPressure(pressure);
                    LoggingUtils.info("条数：{}, 时间：{}, 压力：{}", currentDataNo, currentDataTime, pressure);
                    break;

                case 5: // 温度+压力
                    // Same layout as case 3, but the second short fills pressure and no unit
                    // conversion is applied.
                    double tempVal = dataBuf.readShortLE();
                    double pressVal = dataBuf.readShortLE();
                    BigDecimal tempValue2 = ProtocolUtils.getOneScaleValue(tempVal);
                    BigDecimal pressValue2 = ProtocolUtils.getOneScaleValue(pressVal);
                    dataPoint.setTemperature(tempValue2);
                    dataPoint.setPressure(pressValue2);
                    LoggingUtils.info("条数：{}, 时间：{}, 温度：{}, 压力：{}", currentDataNo, currentDataTime, tempValue2, pressValue2);
                    break;
            }

            // Each iteration that does not stop adds one point, so the result holds consecutive
            // data numbers starting at startNum.
            list.add(dataPoint);
        }
        return list;
    }

    /**
     * 计算起始时间：配置时间加偏移秒数
     *
     * @param configTime 设备配置时间
     * @param offset     偏移秒数
     * @return 起始时间
     */
    public static LocalDateTime getStartTime(LocalDateTime configTime, int offset) {
        // A null config time is rejected with IllegalArgumentException, and a negative offset
        // moves the start earlier. Example: 08:00:00 with offset 90 gives 08:01:30.
        if (configTime == null) {
            throw new IllegalArgumentException("配置时间不能为空");
        }
        return configTime.plusSeconds(offset);
    }

    /**
     * Multiplies by 1.8, adds 32 and truncates toward zero to one decimal; null comes back as
     * null. Example: 25 gives 77.0, and -10.05 gives 13.91, which truncates to 13.9.
     */
    public static BigDecimal celsiusToFahrenheit(BigDecimal celsius) {
        if (celsius == null) return null;
        // 转换公式：32 + (celsius * 9/5)，保留一位小数（截断）
        return celsius.multiply(BigDecimal.valueOf(1.8))
                .add(BigDecimal.valueOf(32))
                .setScale(1, RoundingMode.DOWN);
    }

    /**
     * Subtracts 32, multiplies by the BigDecimal form of the double 5.0 / 9, and truncates toward
     * zero to one decimal, so negative results move up toward zero. Example: 100 gives 37.77...,
     * which becomes 37.7, and 0 gives -17.77..., which becomes -17.7.
     */
    public static BigDecimal fahrenheitToCelsius(BigDecimal fahrenheit) {
        if (fahrenheit == null) return null;
        // 转换公式：(fahrenheit - 32) * 5/9，保留一位小数（截断）
        return fahrenheit.subtract(BigDecimal.valueOf(32))
                .multiply(BigDecimal.valueOf(5.0 / 9))
                .setScale(1, RoundingMode.DOWN);
    }

    /**
     * 转换阈值到界面显示单位
     *
     * @param alarmValue     原始阈值（设备单位）
     * @param deviceUnitCode 设备温度单位代码（0=摄氏度，1=华氏度）
     * @param displayUnit    界面显示单位
     * @return 转换后的阈值
     */
    public static double convertAlarmThreshold(BigDecimal alarmValue, int deviceUnitCode, String displayUnit) {
        // A null threshold yields 0. Only deviceUnitCode 1 counts as Fahrenheit, and only the
        // exact string "°F" counts as a Fahrenheit display, so any other code or string, null
        // included, is treated as Celsius. A conversion happens only when the two disagree.
        // Example: 86 stored in Fahrenheit and shown in Celsius gives 30.0.
        if (alarmValue == null) {
            return 0;
        }

        // 判断设备单位
        boolean isDeviceFahrenheit = (deviceUnitCode == 1);
        // 显示单位为华氏度符号时为true
        boolean isDisplayFahrenheit = "°F".equals(displayUnit);

        if (isDeviceFahrenheit == isDisplayFahrenheit) {
            return alarmValue.doubleValue();
        } else if (isDeviceFahrenheit) {
            return fahrenheitToCelsius(alarmValue).doubleValue(); // 华氏转摄氏
        } else {
            return celsiusToFahrenheit(alarmValue).doubleValue(); // 摄氏转华氏
        }
    }

    /**
     * 根据设备配置转换温度数据
     *
     * @param dataList       原始数据列表（摄氏度）
     * @param deviceUnitCode 设备温度单位代码
     * @return 转换后的数据列表（华氏度）
     */
    public static List<DataPointDTO> convertTemperatureByDeviceConfig(List<DataPointDTO> dataList, int deviceUnitCode) {
        // Returns the same list instance untouched when it is null or empty, or when
        // deviceUnitCode is 0. Any other code converts each temperature from Celsius to Fahrenheit
        // into new DataPointDTO objects and leaves the input points unchanged.
        if (dataList == null || dataList.isEmpty() || deviceUnitCode == 0) {
            return dataList;
        }

        // 创建新的数据列表，避免修改原始数据
        List<DataPointDTO> convertedList = new ArrayList<>(dataList.size());

        // Each new point gets only the data number, time, temperature, humidity and pressure of
        // its source point.
        for (DataPointDTO point : dataList) {
            // 创建新的数据点对象
            DataPointDTO convertedPoint = new DataPointDTO();

            // 复制基本属性
            convertedPoint.setDataNum(point.getDataNum());
            convertedPoint.setDataTime(point.getDataTime());

            // 转换温度值（摄氏转华氏）
            if (point.getTemperature() != null) {
                convertedPoint.setTemperature(celsiusToFahrenheit(point.getTemperature()));
            } else {
                convertedPoint.setTemperature(null);
            }

            // 复制其他属性
            convertedPoint.setHumidity(point.getHumidity());
            convertedPoint.setPressure(point.getPressure());

            convertedList.add(convertedPoint);
        }

        return convertedList;
    }

    /**
     * 转换温度数据到软件单位（界面显示用）
     *
     * @param dataList       原始数据列表
     * @param deviceUnitCode 设备温度单位代码
     * @param softwareUnit   软件当前温度单位
     * @return 转换后的数据列表
     */
    public static List<DataPointDTO> convertTemperatureToSoftwareUnit(List<DataPointDTO> dataList, int deviceUnitCode, String softwareUnit) {
        // Units are decided as in convertAlarmThreshold: deviceUnitCode 1 and the exact string
        // "°F". When they match, the caller gets the input list itself, not a copy, so changing
        // the result also changes the input. When they differ, each temperature is converted into
        // a new point object.
        if (dataList == null || dataList.isEmpty()) {
            return dataList;
        }

        // 判断设备单位
        boolean isDeviceFahrenheit = (deviceUnitCode == 1);
        // 判断软件单位
        boolean isSoftwareFahrenheit = "°F".equals(softwareUnit);

        // 如果单位相同，无需转换
        if (isDeviceFahrenheit == isSoftwareFahrenheit) {
            return dataList;
        }

        // 需要转换时，创建新列表
        List<DataPointDTO> convertedList = new ArrayList<>(dataList.size());

        for (DataPointDTO point : dataList) {
            // 创建新的数据点对象
            DataPointDTO convertedPoint = new DataPointDTO();

            // 复制基本属性
            convertedPoint.setDataNum(point.getDataNum());
            convertedPoint.setDataTime(point.getDataTime());

            // 转换温度值
            if (point.getTemperature() != null) {
                // The conversion direction is fixed by the device unit, a null temperature stays
                // null, and humidity and pressure are copied as they are.
                if (isDeviceFahrenheit) {
                    // 设备华氏，转为摄氏
                    convertedPoint.setTemperature(fahrenheitToCelsius(point.getTemperature()));
                } else {
                    // 设备摄氏，转为华氏
                    convertedPoint.setTemperature(celsiusToFahrenheit(point.getTemperature()));
                }
            } else {
                convertedPoint.setTemperature(null);
            }

            // 复制其他属性
            convertedPoint.setHumidity(point.getHumidity());
            convertedPoint.setPressure(point.getPressure());

            convertedList.add(convertedPoint);
        }

        return convertedList;
    }

    /**
     * 按设备单位配置转换单个温度值为软件单位
     * @param value 原始温度值（来自设备的原始值）
     * @param deviceUnitCode 设备单位代码（0=摄氏度，1=华氏度）
     * @param softwareUnit 软件单位符号（"°C"或"°F"）
     * @return 转换后的值
     */
    public static double convertTemperatureValueToSoftwareUnit(double value, int deviceUnitCode, String softwareUnit) {
        // Primitive variant with the same unit rules. Going through BigDecimal.valueOf lets it
        // reuse the truncating conversions, so a converted result has one decimal. Example: device
        // Celsius 36.66 shown in °F gives 97.988, truncated to 97.9.
        boolean isDeviceFahrenheit = (deviceUnitCode == 1);
        boolean isSoftwareFahrenheit = "°F".equals(softwareUnit);

        if (isDeviceFahrenheit == isSoftwareFahrenheit) {
            return value;
        }

        BigDecimal bd = BigDecimal.valueOf(value);
        if (isDeviceFahrenheit) {
            return fahrenheitToCelsius(bd).doubleValue();
        } else {
            return celsiusToFahrenheit(bd).doubleValue();
        }
    }

    /**
     * 转换压力阈值
     * @param alarmValue 阈值
     * @param deviceUnit 设备的原始压力单位
     * @param softwareUnit 软件当前的压力单位
     * @return 转换后的阈值
     */
    public static double convertPressureThreshold(BigDecimal alarmValue, PressureUnit deviceUnit, PressureUnit softwareUnit) {
        // A null threshold yields 0.0 and equal units return the value unchanged; otherwise
        // PressureUnit.convertTo maps the value from the device unit to the software unit.
        if (alarmValue == null) return 0.0;
        if (deviceUnit == softwareUnit) return alarmValue.doubleValue();
        return deviceUnit.convertTo(alarmValue, softwareUnit).doubleValue();
    }

    public static void markDataPoints(List<DataPointDTO> dataList, List<Integer> marks) {
        // Marks are zero-based positions while dataNum counts from one, so mark m flags the point
        // whose dataNum is m + 1. Example: marks [0, 4] flag points 1 and 5. Points change in
        // place, unmatched points keep their current mark, and duplicate marks collapse in the
        // set.
        if (dataList == null || marks == null || dataList.isEmpty() || marks.isEmpty()) return;
        
        // 使用 HashSet 提高查找效率
        Set<Integer> markSet = new HashSet<>(marks);
        
        for (DataPointDTO point : dataList) {
            // dataNum 是 1-based，marks 是 0-based 索引
            if (markSet.contains(point.getDataNum().intValue() - 1)) {
                point.setMark(true);
            }
        }
    }
    
    /**
     * 排序和显示刷新通用方法
     * 
     * @param list 待排序的数据列表
     * @param fieldName 排序字段名
     * @param ascending 是否升序
     * @param displayRefreshCallback 显示刷新回调
     */
    @SuppressWarnings("unchecked")
    public static void sortAndRefresh(List<DataPointDTO> list, String fieldName, boolean ascending, 
                                        Consumer<List<DataPointDTO>> displayRefreshCallback) {
        // If any argument is null or the list is empty, the method returns at once and the
        // callback is not run.
        if (list == null || list.isEmpty() || fieldName == null || displayRefreshCallback == null) {
            return;
        }
        
        try {
            // 使用反射获取排序字段的getter
            Method getter = DataPointDTO.class.getMethod("get" + capitalize(fieldName));
            
            // 创建比较器（取值失败或为空的值排在最后）
            Comparator<Comparable<Object>> valueComparator = Comparator.nullsLast(Comparator.naturalOrder());
            // Each comparison invokes the getter by reflection, and a failed call counts as null.
            // nullsLast places those values after all others when ascending.
            Comparator<DataPointDTO> comparator = Comparator.comparing(point -> {
                try {
                    return (Comparable<Object>) getter.invoke(point);
                } catch (Exception e) {
                    return null;
                }
            }, valueComparator);
            if (!ascending) {
                // Reversing the whole comparator also reverses where nulls go, so null values come
                // first in descending order.
                comparator = comparator.reversed();
            }
            
            // 执行排序
            list.sort(comparator);
            
            // 执行显示刷新回调
            displayRefreshCallback.accept(list);
            
        } catch (Exception e) {
            // Exceptions thrown while sorting or inside the callback are only logged, not
            // rethrown.
            log.error("排序失败: {}", e.getMessage());
        }
    }
    
    /**
     * 首字母大写
     */
    private static String capitalize(String str) {
        // Upper-cases only the first character; null and empty strings pass through unchanged.
        // Example: "dataNum" becomes "DataNum".
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * 获取数据点用于显示的本地化时间（包含时区转换）
     * 
     * @param point 数据点
     * @return 转换后的显示时间
     */
    public static LocalDateTime getDisplayTime(DataPointDTO point) {
        // Without device info in ConfigContext the stored time is shown unchanged; otherwise the
        // device's time zone string is passed to convertToDisplayTime.
        if (point == null || point.getDataTime() == null) return null;
        
        if (ConfigContext.getDeviceInfoDTO() == null) {
            return point.getDataTime();
        }
        
        String deviceTimezone = ConfigContext.getDeviceInfoDTO().getTimeZone();
        return convertToDisplayTime(point.getDataTime(), deviceTimezone);
    }

    /**
     * 将设备时间转换为软件显示时间
     * 
     * @param deviceTime 设备返回的原始时间
     * @param deviceTimezone 设备所属时区ID (例如 "UTC+08:00")
     * @return 转换到当前软件显示时区后的时间
     */
    public static LocalDateTime convertToDisplayTime(LocalDateTime deviceTime, String deviceTimezone) {
        if (deviceTime == null) return null;
        if (deviceTimezone == null) return deviceTime;
        
        // The target zone is DateFormatManager's effective timezone: the user's manual choice if
        // one is set, otherwise the device zone last given to it.
        DateFormatManager formatManager = DateFormatManager.getInstance();
        String softwareTimezone = formatManager.getEffectiveTimezone();
        
        // 如果时区相同，无需转换
        if (softwareTimezone == null || deviceTimezone.equals(softwareTimezone)) {
            return deviceTime;
        }
        
        // Zones are first compared as strings, so identical IDs skip parsing, while different IDs
        // with the same offset still convert to the same clock time. An ID that ZoneId.of cannot
        // parse falls back to the unconverted time. Example: device "UTC+08:00" and software
        // "UTC+00:00" turn 12:00 into 04:00.
        try {
            // 设备时区 -> 软件显示时区
            return deviceTime.atZone(ZoneId.of(deviceTimezone))
                    .withZoneSameInstant(ZoneId.of(softwareTimezone))
                    .toLocalDateTime();
        } catch (Exception e) {
            // 时区ID不合法时返回原始时间
            return deviceTime;
        }
    }

    /**
     * 将软件显示时间转换为目标设备时间
     * 
     * @param softwareTime 软件显示时区下的时间
     * @param deviceTimezone 目标设备所属时区ID
     * @return 适用于该时区下设备的本地时间
     */
    public static LocalDateTime convertFromDisplayTime(LocalDateTime softwareTime, String deviceTimezone) {
        if (softwareTime == null) return null;
        if (deviceTimezone == null) return softwareTime;
        
        DateFormatManager formatManager = DateFormatManager.getInstance();
        String softwareTimezone = formatManager.getEffectiveTimezone();
        
        if (softwareTimezone == null || deviceTimezone.equals(softwareTimezone)) {
            return softwareTime;
        }
        
        // Inverse of convertToDisplayTime, with the same null, equality and fallback rules.
        // Example: software "UTC+00:00" and device "UTC+08:00" turn 04:00 into 12:00.
        try {
            // 软件显示时区 -> 设备时区
            return softwareTime.atZone(ZoneId.of(softwareTimezone))
                    .withZoneSameInstant(ZoneId.of(deviceTimezone))
                    .toLocalDateTime();
        } catch (Exception e) {
            return softwareTime;
        }
    }
}
