/*
 * Decodes fixed-layout fields from a device's binary record held in a Netty ByteBuf, and derives
 * summary values from lists of data points. Each buffer reader consumes its bytes from the current
 * reader index, so callers must call them in the record's field order; for example, getDeviceSn
 * takes six bytes. The other members do several jobs: they map codes and names to enums and
 * canonical model strings, format the span between the first and last data point, and rewrite
 * pressure values in place. They also compute minimum, maximum, average and mean kinetic
 * temperature into the nested Stats holder. The class keeps no state of its own.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.enums.DeviceStatusEnum;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProductModelEnum;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于获取设备信息工具类
 */
@Slf4j
public class DeviceInfoUtils {

    // 获取设备型号
    public static void getDeviceType(ByteBuf buffer) {
        // The net effect is to move the reader index 21 bytes forward: one byte is skipped, then
        // 20 are read one at a time, and nothing is returned.
        buffer.readUnsignedByte();  // 跳过一个字节
        System.out.print("设备型号：");
        for (int i = 0; i < 20; i++) {
            char c = (char) buffer.readUnsignedByte();
        }
    }

    /**
     * For example, "Fresh-Tag 1D" normalises to "freshtag1d" and returns "Fresh Tag 1D". Null
     * input, input that is empty after stripping, and any model not in the table all give null.
     * The table is rebuilt on every call.
     */
    public static String matchStandardDeviceType(String deviceType) {
        if (deviceType == null) return null;

        // 定义允许的标准设备型号集合（注意格式化为小写、无空格和无特殊字符后的匹配）
        Map<String, String> normalizedDeviceModels = Map.ofEntries(
                // Fresh Tag / Temp Sensors
                Map.entry("freshtag1", "Fresh Tag 1"),
                Map.entry("freshtag1d", "Fresh Tag 1D"),
                Map.entry("freshtag1e", "Fresh Tag 1E"),
                Map.entry("freshtag1u", "Fresh Tag 1U"),
                Map.entry("freshtag10t", "Fresh Tag 10T"),
                Map.entry("freshtag10th", "Fresh Tag 10TH"),

                // Thermis
                Map.entry("thermislog1", "Thermis Log 1"),
                Map.entry("thermislog10t", "Thermis Log 10T"),
                Map.entry("thermislog10th", "Thermis Log 10TH"),

                // TagPlus
                Map.entry("tagplust", "TagPlus-T"),
                Map.entry("tagplusth", "TagPlus-TH"),

                // Keeper
                Map.entry("freshkeeper1", "Fresh Keeper 1"),
                Map.entry("freshkeeperiut", "Fresh Keeper-IUT"),

                // Iron Tag
                Map.entry("irontag1", "Iron Tag 1"),
                Map.entry("irontag100", "Iron Tag 100"),
                Map.entry("irontag200", "Iron Tag 200"),
                Map.entry("irontag300", "Iron Tag 300"),

                // Atlas Log
                Map.entry("atlaslog30", "Atlas Log-30"),
                Map.entry("atlaslog60", "Atlas Log-60"),
                Map.entry("atlaslog90", "Atlas Log-90"),
                Map.entry("atlaslog200", "Atlas Log-200"),
                Map.entry("atlaslogth", "Atlas Log TH"),
                Map.entry("atlaslogiut", "Atlas Log IUT"),

                // UDL
                Map.entry("udl11", "UDL-11"),
                Map.entry("udl21", "UDL-21")
        );

        // 标准化用户输入（去非字母数字字符，转小写）
        String inputNormalized = deviceType.replaceAll("[^A-Za-z0-9]", "").toLowerCase();

        // 精确匹配返回标准名称，否则返回 null
        return normalizedDeviceModels.getOrDefault(inputNormalized, null);
    }

    /**
     * Consumes six bytes. Year and month are unsigned bytes padded to two digits, and the
     * three-byte sequence is turned into a decimal string by HexUtils.byteArrayToDec and padded to
     * five characters. The last byte is appended as a single character. A year byte of 5 gives
     * "05"; leftPad only pads and never truncates, so longer values keep all their digits.
     */
    public static String getDeviceSn(ByteBuf buffer) {
        String year = StringUtils.leftPad(String.valueOf(buffer.readUnsignedByte()), 2, "0");
        String month = StringUtils.leftPad(String.valueOf(buffer.readUnsignedByte()), 2, "0");
        byte[] bytes = new byte[3];
        buffer.readBytes(bytes);
        String sequenceNumber = String.valueOf(HexUtils.byteArrayToDec(bytes));
        String paddedSequenceNumber = StringUtils.leftPad(sequenceNumber, 5, "0");
        char unicode = (char) buffer.readUnsignedByte();
        return year + month + paddedSequenceNumber + unicode;
    }

    /**
     * Same six-byte layout as getDeviceSn, except the sequence is padded to six characters, so a
     * sequence string of "42" becomes "000042" instead of "00042".
     */
    public static String getDeviceId(ByteBuf buffer) {
        String year = StringUtils.leftPad(String.valueOf(buffer.readUnsignedByte()), 2, "0");
        String month = StringUtils.leftPad(String.valueOf(buffer.readUnsignedByte()), 2, "0");
        byte[] bytes = new byte[3];
        buffer.readBytes(bytes);
        String sequenceNumber = String.valueOf(HexUtils.byteArrayToDec(bytes));
        String paddedSequenceNumber = StringUtils.leftPad(sequenceNumber, 6, "0");
        char unicode = (char) buffer.readUnsignedByte();
        return year + month + paddedSequenceNumber + unicode;
    }

    /**
     * One byte carries both sign and offset. Values below 32 count as positive and are used as
     * they are; 32 or more mean negative and have 32 removed first. For example, a byte of 40
     * gives "UTC-" and passes 8 to HexUtils, where byteToLowBit supplies the hours and
     * byteToHighBit times 30 supplies the minutes.
     */
    public static String getTimeZone(ByteBuf buffer) {
        // 1. 读取字节
        int advance = buffer.readUnsignedByte();

        // 2. 确定符号（小于 32 为正时区）
        boolean isPositive = false;
        if (advance < 32) {
            isPositive = true;
        } else {
            advance -= 32;  // 减去 32，恢复原始值
        }

        // 3. 解析小时和分钟
        String hours = StringUtils.leftPad(String.valueOf(HexUtils.byteToLowBit(advance)), 2, "0");
        String minutes = StringUtils.leftPad(String.valueOf(HexUtils.byteToHighBit(advance) * 30), 2, "0");

        // 4. 返回时区字符串
        return (isPositive) ? "UTC" + "+" + hours + ":" + minutes : "UTC" + "-" + hours + ":" + minutes;
    }

    /**
     * Reads one unsigned byte (0–255), keeping its sign for number 0 or 1 and negating it for any
     * other number. getAlarmLow keeps the sign only for 0, so number 1 with bytes 30 and 10 yields
     * a high of 30 and a low of -10.
     */
    public static int getAlarmHigh(ByteBuf buffer, int number) {
        // 1. 读取告警上限值
        short maxAlarm = buffer.readUnsignedByte();

        // 2. 根据 number 调整符号
        return (number == 0 || number == 1) ? maxAlarm : -maxAlarm;
    }

    public static int getAlarmLow(ByteBuf buffer, int number) {
        // 1. 读取告警下限值
        short minAlarm = buffer.readUnsignedByte();

        // 2. 根据 number 调整符号
        return (number == 0) ? minAlarm : -minAlarm;
    }

    /**
     * Three-byte big-endian unsigned form of getAlarmHigh: bytes 0x01 0x02 0x03 give 66051, and
     * the range is 0 to 16777215. The sign rule is the same, positive for number 0 or 1.
     */
    public static int readAlarmHigh(ByteBuf buffer, int number) {
        // 1. 读取告警上限值
        byte[] alarmBytes = new byte[3];
        buffer.readBytes(alarmBytes);
        int maxAlarm = ((alarmBytes[0] & 0xFF) << 16) |  // 取第1个字节，左移16位
                ((alarmBytes[1] & 0xFF) << 8) |   // 取第2个字节，左移8位
                (alarmBytes[2] & 0xFF); // 取第3个字节
        // 2. 根据 number 调整符号
        return (number == 0 || number == 1) ? maxAlarm : -maxAlarm;
    }

    /**
     * Same three-byte decoding as readAlarmHigh, but the sign is kept for number 0 or 2 and
     * negated for 1 and every other number.
     */
    public static int readAlarmLow(ByteBuf buffer, int number) {
        byte[] alarmBytes = new byte[3];
        buffer.readBytes(alarmBytes);
        int minAlarm = ((alarmBytes[0] & 0xFF) << 16) |  // 取第1个字节，左移16位
                ((alarmBytes[1] & 0xFF) << 8) |   // 取第2个字节，左移8位
                (alarmBytes[2] & 0xFF); // 取第3个字节
        // 根据 number 调整符号
        return (number == 0 || number == 2) ? minAlarm : -minAlarm;
    }

    /**
     * 合并两个单位位，生成最终的 int 类型值
     */
    public static int combineUnitBits(int high, int low) {
        // Only bit 0 of high survives, and low is shifted above it. High 1 with low 1 gives 3,
        // while high 2 with low 1 gives 2, because bit 0 of 2 is clear.
        return (low << 1) | (high & 1);
    }

    public static ProductModelEnum getProductModel(int productCode) {
        return ProductModelEnum.getProductModelByCode(productCode);
    }

    /**
     * 统一处理产品型号码：当 code==0x40（64）时，使用产品名判定具体型号。
     *
     * @param code        原始 productCode（可能是 0x40）
     * @param productName 设备名称（如 "Thermis Log 10T\0\0..."）
     * @return 统一后的 productCode（命中则返回对应枚举编码，否则原样返回）
     */
    public static int resolveProductCode(int code, String productName) {
        // 当 code 为 0x40 时，用产品名再判一次
        if (code == 0x40 && productName != null && !productName.isBlank()) {
            // 清理末尾空字符与空白
            String clean = productName.replaceAll("[\\x00\\s]+$", "").trim();
            // The regex strips only a trailing run of NUL characters and whitespace, and trim then
            // removes leading spaces; NULs in the middle of the name are kept.
            ProductModelEnum guess = ProductModelEnum.getProductModelByName(clean);
            if (guess != null) {
                return guess.getCode();
            }
        }
        // Reached for any code other than 0x40, for a null or blank name, and when the name lookup
        // finds no model.
        return code;
    }

    public static ProductModelEnum getProductCode(String text) {
        return ProductModelEnum.getProductModelByName(text);
    }

    public static DeviceStatusEnum getDeviceStatus(int deviceStatus) {
        return DeviceStatusEnum.getDeviceStatusByCode(deviceStatus);
    }

    public static LocalDateTime getLocalDateTime(ByteBuf buffer) {
        // Consumes six bytes in this order: year offset from 2000, month, day, hour, minute,
        // second. Java evaluates arguments left to right, which fixes that order, and years run
        // from 2000 to 2255. LocalDateTime.of throws DateTimeException for an out-of-range field,
        // such as a month byte of 0.
        return LocalDateTime.of(
                2000 + buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte()
        );
    }

    /**
     * Only the first and last elements are used, so the list must already be in time order; the
     * result is not the span from the earliest to the latest time. A single point gives all zeros.
     */
    public static String calculateFormattedDuration(List<DataPointDTO> dataPoints, boolean includeSeconds) {
        if (dataPoints == null || dataPoints.isEmpty()) {
            throw new IllegalArgumentException("数据点列表不能为空");
        }

        // 获取首尾数据点的时间戳
        LocalDateTime firstTime = dataPoints.get(0).getDataTime();
        LocalDateTime lastTime = dataPoints.get(dataPoints.size() - 1).getDataTime();

        // 计算时间差
        Duration duration = Duration.between(firstTime, lastTime);

        if (includeSeconds) {
            // 包含秒的时间格式: 00D00H00M00S
            long totalSeconds = duration.getSeconds();
            // Worked example: 90061 seconds is 1 day with 3661 left over, giving 1 hour, 1 minute
            // and 1 second, so the result is "01D01H01M01S". %02d sets only a minimum width, so
            // 100 days prints as "100D".
            long days = totalSeconds / 86400;
            long hours = (totalSeconds % 86400) / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds % 60;

            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            // 不包含秒的时间格式: 00D00H00M
            long totalMinutes = duration.toMinutes();
            long days = totalMinutes / 1440;
            long hours = (totalMinutes % 1440) / 60;
            long minutes = totalMinutes % 60;

            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }
    }




    /**
     * Overwrites each point's humidity field in place with targetUnit.convertFromKpa of its
     * current value, so that field must hold kilopascals beforehand. A second call converts the
     * already converted values again. A null list throws NullPointerException.
     */
    public static void convertPressureUnit(List<DataPointDTO> dataPoints, PressureUnit targetUnit) {
        for (DataPointDTO point : dataPoints) {
            point.setHumidity(targetUnit.convertFromKpa(point.getHumidity()));
        }
    }

    // 统计结果：温度最大值、最小值、平均值、平均动力温度，湿度最大值、最小值、平均值及对应时间
    public static class Stats {
        /**
         * The maximum, minimum and average fields are null when the selected type left that
         * measurement out, or when every reading of it was null.
         */
        private BigDecimal maxTemperature;
        private BigDecimal minTemperature;
        private BigDecimal avgTemperature;
        /**
         * Primitive, so it is 0.0 rather than null when no temperature was counted.
         */
        private double mkt;
        private BigDecimal maxHumidity;
        private BigDecimal minHumidity;
        private BigDecimal avgHumidity;
        private BigDecimal maxPressure;
        private BigDecimal minPressure;
        private BigDecimal avgPressure;
        private LocalDateTime maxTempTime;
        private LocalDateTime minTempTime;
        private LocalDateTime maxHumidityTime;
        private LocalDateTime minHumidityTime;
        private LocalDateTime maxPressureTime;
        private LocalDateTime minPressureTime;

        // 构造函数
        public Stats(BigDecimal maxTemperature, BigDecimal minTemperature, BigDecimal avgTemperature, double mkt,
                     BigDecimal maxHumidity, BigDecimal minHumidity, BigDecimal avgHumidity,
                     LocalDateTime maxTempTime, LocalDateTime minTempTime,
                     LocalDateTime maxHumidityTime, LocalDateTime minHumidityTime) {
            this.maxTemperature = maxTemperature;
            this.minTemperature = minTemperature;
            this.avgTemperature = avgTemperature;
            this.mkt = mkt;
            this.maxHumidity = maxHumidity;
            this.minHumidity = minHumidity;
            this.avgHumidity = avgHumidity;
            this.maxTempTime = maxTempTime; // 设置最大温度时间
            this.minTempTime = minTempTime; // 设置最小温度时间
            this.maxHumidityTime = maxHumidityTime; // 设置最大湿度时间
            this.minHumidityTime = minHumidityTime; // 设置最小湿度时间
        }

        // Getter 方法
        public BigDecimal getMaxTemperature() {
            return maxTemperature;
        }

        public BigDecimal getMinTemperature() {
            return minTemperature;
        }

        public BigDecimal getAvgTemperature() {
            return avgTemperature;
        }

        public double getMkt() {
            return mkt;
        }

        public BigDecimal getMaxHumidity() {
            return maxHumidity;
        }

        public BigDecimal getMinHumidity() {
            return minHumidity;
        }

        public BigDecimal getAvgHumidity() {
            return avgHumidity;
        }

        public LocalDateTime getMaxTempTime() {
            return maxTempTime;
        }

        public LocalDateTime getMinTempTime() {
            return minTempTime;
        }

        public LocalDateTime getMaxHumidityTime() {
            return maxHumidityTime;
        }

        public LocalDateTime getMinHumidityTime() {
            return minHumidityTime;
        }
    }

    /**
     * selectedType 1 counts temperature only, 2 counts humidity only, and 3 counts both. Any other
     * value counts neither, which leaves the extremes and averages null and mkt at 0.0. The method
     * returns null only for a null or empty list.
     */
    public static Stats UsbV2calculateStats(List<DataPointDTO> dataPointDTOList,int selectedType) {
        if (dataPointDTOList == null || dataPointDTOList.isEmpty()) {
            return null;
        }

        // ====== 温度 ======
        BigDecimal maxTemp = null;
        BigDecimal minTemp = null;
        BigDecimal sumTemp = BigDecimal.ZERO;
        LocalDateTime maxTempTime = null;
        LocalDateTime minTempTime = null;
        int tempCount = 0;
        double sumExpTemp = 0;
        double deltaG = 83144.0;  // 活化能 (J/mol)
        double R = 8.314;         // 气体常数 (J/(mol·K))

        // ====== 湿度 ======
        BigDecimal maxHum = null;
        BigDecimal minHum = null;
        BigDecimal sumHum = BigDecimal.ZERO;
        LocalDateTime maxHumTime = null;
        LocalDateTime minHumTime = null;
        int humCount = 0;

        for (DataPointDTO dataPointDTO : dataPointDTOList) {
            BigDecimal temp = dataPointDTO.getTemperature();
            BigDecimal hum = dataPointDTO.getHumidity();

            // ===== 温度 =====
            if ((selectedType == 1 || selectedType == 3) && temp != null) {
                // Strict comparisons keep the earliest point's time when values tie.
                // BigDecimal.compareTo ignores scale, so 25.0 and 25.00 count as equal.
                if (maxTemp == null || temp.compareTo(maxTemp) > 0) {
                    maxTemp = temp;
                    maxTempTime = dataPointDTO.getDataTime();
                }
                if (minTemp == null || temp.compareTo(minTemp) < 0) {
                    minTemp = temp;
                    minTempTime = dataPointDTO.getDataTime();
                }
                sumTemp = sumTemp.add(temp);
                tempCount++;

                // === MKT ===
                double tempKelvin = temp.doubleValue() + 273.15;
                // Each sample adds exp(-ΔH/(R·T)) with T in kelvin; after the loop the mean of
                // these terms is inverted back into a temperature.
                sumExpTemp += Math.exp(-deltaG / (R * tempKelvin));
            }

            // ===== 湿度 =====
            if ((selectedType == 2 || selectedType == 3) && hum != null) {
                if (maxHum == null || hum.compareTo(maxHum) > 0) {
                    maxHum = hum;
                    maxHumTime = dataPointDTO.getDataTime();
                }
                if (minHum == null || hum.compareTo(minHum) < 0) {
                    minHum = hum;
                    minHumTime = dataPointDTO.getDataTime();
                }
                sumHum = sumHum.add(hum);
                humCount++;
            }
        }

        // ===== 平均值处理 =====
        BigDecimal avgTemp = tempCount > 0
                ? sumTemp.divide(BigDecimal.valueOf(tempCount), 2, RoundingMode.HALF_UP)
                : null;

        // Averages keep two decimals with HALF_UP, so a sum of 50.05 over 2 points gives 25.03.
        // calculateStats instead truncates to one decimal.
        BigDecimal avgHum = humCount > 0
                ? sumHum.divide(BigDecimal.valueOf(humCount), 2, RoundingMode.HALF_UP)
                : null;

        // ===== MKT计算 =====
        Double mkt = null;
        if (tempCount > 0) {
            // If every sample is 25, the mean term is exp(-ΔH/(R·298.15)) and the inversion
            // returns exactly 25 before rounding.
            mkt = deltaG / (-R * Math.log(sumExpTemp / tempCount)) - 273.15;
            // Math.round rounds halves toward positive infinity: 24.96 becomes 25.0 and -3.46
            // becomes -3.5.
            mkt = Math.round(mkt * 10) / 10.0; // 取小数点后1位四舍五入
        }

        return new Stats(
                maxTemp, minTemp, avgTemp, mkt != null ? mkt : 0.0,
                maxHum, minHum, avgHum,
                maxTempTime, minTempTime,
                maxHumTime, minHumTime
        );
    }

    /**
     * sensorType 0, 2 or 5 counts temperature, and 1, 2, 4 or 5 counts humidity. So 2 and 5 count
     * both, while 3 or any other value counts neither. MKT is cut toward zero to one decimal by
     * the int cast, so 24.97 gives 24.9. The method returns null only for a null or empty list.
     */
    public static Stats calculateStats(List<DataPointDTO> dataPoints, int sensorType) {
        if (dataPoints == null || dataPoints.isEmpty()) {
            return null;
        }

        // 温度相关
        BigDecimal maxTemp = null;
        // Min and max start empty and are only set by points of an included sensor type, so an
        // excluded type reports null value and time.
        BigDecimal minTemp = null;
        BigDecimal sumTemp = BigDecimal.ZERO;
        LocalDateTime maxTempTime = null;
        LocalDateTime minTempTime = null; // 初始化最小温度时间

        // 湿度相关
        BigDecimal maxHumidity = null;
        BigDecimal minHumidity = null;
        BigDecimal sumHumidity = BigDecimal.ZERO;
        LocalDateTime maxHumidityTime = null;
        LocalDateTime minHumidityTime = null;

        double sumExponentialTemp = 0.0;
        double deltaG = 83144.0; // 活化能 (J/mol)
        double gasConstant = 8.314; // 气体常数 (J/(mol·K))

        int tempCount = 0;
        int humidityCount = 0;

        for (DataPointDTO dataPoint : dataPoints) {
            BigDecimal temperature = dataPoint.getTemperature();
            BigDecimal humidity = dataPoint.getHumidity();

            // 只有当温度不为 null 并且设备类型支持温度时进行处理
            if (temperature != null && (sensorType == 0 || sensorType == 2 || sensorType == 5)) {
                if (maxTemp == null || temperature.compareTo(maxTemp) > 0) {
                    maxTemp = temperature;
                    maxTempTime = dataPoint.getDataTime();
                }
                if (minTemp == null || temperature.compareTo(minTemp) < 0) {
                    minTemp = temperature;
                    minTempTime = dataPoint.getDataTime(); // 更新最小温度时间
                }
                sumTemp = sumTemp.add(temperature);
                tempCount++;
                double temperatureInKelvin = temperature.doubleValue() + 273.15;
                double exponentialTermTemp = Math.exp(-deltaG / (gasConstant * temperatureInKelvin));
                sumExponentialTemp += exponentialTermTemp;
            }

            // 只有当湿度不为 null 并且设备类型支持湿度时进行处理
            if (humidity != null && (sensorType == 1 || sensorType == 2 || sensorType == 4 || sensorType == 5)) {
                if (maxHumidity == null || humidity.compareTo(maxHumidity) > 0) {
                    maxHumidity = humidity;
                    maxHumidityTime = dataPoint.getDataTime(); // 更新最大湿度时间
                }
                if (minHumidity == null || humidity.compareTo(minHumidity) < 0) {
                    minHumidity = humidity;
                    minHumidityTime = dataPoint.getDataTime(); // 更新最小湿度时间
                }
                sumHumidity = sumHumidity.add(humidity);
                humidityCount++;
            }
        }

        // 计算平均温度和湿度（仅在计数大于 0 时计算，保留一位小数并截断）
        BigDecimal avgTemp = tempCount > 0 ? sumTemp.divide(BigDecimal.valueOf(tempCount), 1, RoundingMode.DOWN) : null;
        // RoundingMode.DOWN truncates toward zero: an average of 25.08 gives 25.0, and -2.35 gives
        // -2.3.
        BigDecimal avgHumidity = humidityCount > 0 ? sumHumidity.divide(BigDecimal.valueOf(humidityCount), 1, RoundingMode.DOWN) : null;

        // 计算 MKT
        double mkt = tempCount > 0 ? deltaG / (-gasConstant * Math.log(sumExponentialTemp / tempCount)) - 273.15 : 0.0;

        // 构造返回的 Stats 对象，注意这里返回的是最大和最小值的时间
        return new Stats(
                maxTemp, minTemp, avgTemp, (int) (mkt * 10) / 10.0,
                maxHumidity, minHumidity, avgHumidity,
                maxTempTime, minTempTime, // 最大和最小温度时间
                maxHumidityTime, minHumidityTime // 最大和最小湿度时间
        );
    }

    /**
     * calculateStats for a PRE_V1 display mode (1 temperature, 4 pressure, 5 both): mode 1 goes in
     * as 0, the code calculateStats keeps temperature for.
     */
    public static Stats calculatePressureStats(List<DataPointDTO> dataPoints, int displayMode) {
        // Modes 4 and 5 pass through unchanged. Mode 4 reaches only the humidity branch of
        // calculateStats, so pressure readings are expected in each point's humidity field.
        return calculateStats(dataPoints, displayMode == 1 ? 0 : displayMode);
    }


}
