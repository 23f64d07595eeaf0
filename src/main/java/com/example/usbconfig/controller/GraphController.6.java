package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javafx.fxml.Initializable;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * 图表控制器
 * 负责显示设备记录的温度和湿度数据曲线
 */
public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    private String generateTxtReport (List<DataPointDTO> dataPoints) {
        StringBuilder txtReport = new StringBuilder();

        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String zoneId = deviceInfo.getTimeZone();

        ConfigContext.getDataInfoDTO();
        DeviceSetDTO deviceSet = ConfigContext.getDeviceSetDTO();
        // 获取告警点列表
        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

        // 过滤有效数据点（不包含暂停和错误值）
        List<DataPointDTO> validDataPoints = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()) && !isSpecialValue(dto.getHumidity()))
                .collect(Collectors.toList());

        // 使用设备配置的温度单位进行转换
        Integer deviceTempUnit = deviceInfo.getTemperatureUnit();
        // The filtered list is converted here for statistics, while the full list, with its
        // sentinels, is converted separately for the rows below. Sentinels are dropped first so
        // they cannot distort max, min or average.
        validDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(validDataPoints, deviceTempUnit);

        // 使用设备配置的温度单位进行转换
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceTempUnit);

        // 获取当前软件温度单位设置
        String currentTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 将有效数据点的温度转换为软件温度单位，用于统计
        validDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(validDataPoints, deviceTempUnit, currentTempUnit);

        // 温度单位文本
        String sourceTempUnitText = currentTempUnit;

        txtReport.append("Data Report\n\n");

        // 使用有效数据点（软件温度单位）计算统计
        DeviceInfoUtils.Stats realTimeStats = DeviceInfoUtils.UsbV2calculateStats(validDataPoints, deviceInfo.getDeviceProperty());

        // 创建日期格式化器
        String datePattern = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy");
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(datePattern);
        // Upper-casing the date pattern gives the header label, e.g. "yy/MM/dd" becomes
        // "YYYY/MM/DD". The same label is reused as the first column header.
        String timePattern = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase();

        txtReport.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                DateFormatManager.getInstance().getEffectiveTimezone(), timePattern)).append("\n");

        // 最后一个数据点的时间作为停止时间；文件创建时间为当前时间
        DataPointDTO latest = dataPoints.get(dataPoints.size() - 1);
        String stopTimeFormatted = DataInfoUtils.convertToDisplayTime(latest.getDataTime(), zoneId).format(dateFormatter);
        String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(dateFormatter);
        txtReport.append("File Created Time: ").append(fileCreatedTime).append("\n\n");

        
        // 设备配置部分
        int secondInterval = deviceSet.getSecondInterval();
        // Second intervals of 1 or 2 switch formatLogInterval to seconds mode. Any other value is
        // treated as a normal interval.
        boolean isShortInterval = secondInterval == 1 || secondInterval == 2; // 秒间隔模式
        String formattedInterval = formatLogInterval(deviceInfo.getCollectInterval(), isShortInterval);
        
        txtReport.append("Device Configuration\n");
        txtReport.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        String firmwareVersion = "V 2.0";
        txtReport.append("Firmware: ").append(firmwareVersion).append("\n");
        String deviceId = deviceSet.getDeviceId();
        txtReport.append("Device ID: ").append(deviceId).append("\n");
        txtReport.append("Log Interval/cycle: ").append(formattedInterval).append("\n");
        
        // Stop mode codes are 1 = Button, 2 = Software and 4 = USB. Every other code, including 3
        // and 0, prints "Temporary".
        switch (deviceInfo.getStopMode()) {
            case 1:
                txtReport.append("Stop Mode: ").append("Button").append("\n");                        
                break;
            case 2:
                txtReport.append("Stop Mode: ").append("Software").append("\n");  
                break;
            case 4:
                txtReport.append("Stop Mode: ").append("USB").append("\n");  
                break;
            default:
                txtReport.append("Stop Mode: ").append("Temporary").append("\n");  
                break;
        }
        txtReport.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");
        
        txtReport.append("Logging Summary\n");
        // 温度相关统计
        BigDecimal maxTemp = realTimeStats.getMaxTemperature();
        BigDecimal minTemp = realTimeStats.getMinTemperature();
        BigDecimal avgTemp = realTimeStats.getAvgTemperature();
        double mkt = realTimeStats.getMkt();
        
        // 湿度相关统计
        BigDecimal maxHumidity = realTimeStats.getMaxHumidity();
        BigDecimal minHumidity = realTimeStats.getMinHumidity();
        BigDecimal avgHumidity = realTimeStats.getAvgHumidity();
        
        String formattedStartTime2 = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(), zoneId).format(dateFormatter);
        String dataPointNum = String.valueOf(latest.getDataNum());

        // 根据设备属性输出不同的统计信息
        if (deviceInfo.getDeviceProperty() == 1) {
            // 设备属性为1：输出温度相关统计
            txtReport.append("Highest Temperature: ").append(maxTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Start Time/First Point: ").append(formattedStartTime2).append("\n");
            txtReport.append("Lowest Temperature: ").append(minTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Stop Time: ").append(stopTimeFormatted).append("\n");
            txtReport.append("Average Temperature: ").append(avgTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Mean Kinetic Temperature: ").append(mkt).append(sourceTempUnitText).append("\n");
            
            // 数据表头（仅温度）
            txtReport.append(String.format("%-12s%-10s%-12s%-20s\n", 
                    timePattern, "HH:MM:SS", "Temperature", "TemperatureStatus"));
        } else if (deviceInfo.getDeviceProperty() == 2) {
            // 设备属性为2：输出湿度相关统计
            txtReport.append("Start Time/First Point: ").append(formattedStartTime2).append("\n");
            txtReport.append("Stop Time: ").append(stopTimeFormatted).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Highest Humidity: ").append(maxHumidity).append("%RH\n");
            txtReport.append("Lowest Humidity: ").append(minHumidity).append("%RH\n");
            txtReport.append("Average Humidity: ").append(avgHumidity).append("%RH\n\n");
            
            // 数据表头（仅湿度）
            txtReport.append(String.format("%-12s%-10s%-12s%-20s\n", 
                    timePattern, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else {
            // 其他设备属性：输出温度和湿度统计
            txtReport.append("Highest Temperature: ").append(maxTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Start Time/First Point: ").append(formattedStartTime2).append("\n");
            txtReport.append("Lowest Temperature: ").append(minTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Stop Time: ").append(stopTimeFormatted).append("\n");
            txtReport.append("Average Temperature: ").append(avgTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Mean Kinetic Temperature: ").append(mkt).append(sourceTempUnitText).append("\n");
            txtReport.append("Highest Humidity: ").append(maxHumidity).append("%RH\n");
            txtReport.append("Lowest Humidity: ").append(minHumidity).append("%RH\n");
            txtReport.append("Average Humidity: ").append(avgHumidity).append("%RH\n\n");
            
            // 数据表头（温度和湿度）
            txtReport.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n", 
                    timePattern, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        // 使用时间格式化器
        for (DataPointDTO point : convertedDataPoints) {
            // 按设备时区转换后拆分日期/时间
            String dateTimePart = DataInfoUtils.convertToDisplayTime(point.getDataTime(), zoneId).format(dateFormatter);
            // This relies on the configured pattern holding exactly one space between the date and
            // the time. With no space, index 1 throws.
            String[] dateTimeSplit = dateTimePart.split(" ");
            String datePart = dateTimeSplit[0];
            String timePart = dateTimeSplit[1];
            
            // 获取温度和湿度值
            double temperatureValue = point.getTemperature().doubleValue();
            double humidityValue = point.getHumidity().doubleValue();
            
            // 检查异常值
            boolean isTempError = isSpecialValue(temperatureValue);
            boolean isHumidityError = isSpecialValue(humidityValue);
            
            // 非异常值时转换到软件温度单位
            double convertedTempValue = isTempError ? temperatureValue : 
                    DataInfoUtils.convertTemperatureValueToSoftwareUnit(temperatureValue, deviceInfo.getTemperatureUnit(), currentTempUnit);
            
            // 处理温度值显示
            String tempValueStr = getValueDisplay(convertedTempValue, true);
            
            // 处理湿度值显示
            String humidityValueStr = getValueDisplay(humidityValue, false);
        
            // 处理温度状态（异常值为空，Alarm优先于Normal）
            String temperatureStatus = "";
            // An error or pause reading gets an empty status, so alarms are never evaluated for
            // it.
            if (isTempError) {
                // 温度异常显示为空
                temperatureStatus = "";
            } else {
                // 默认显示Normal
                temperatureStatus = "Normal";
                // 检查是否有报警
                for (AlarmPointDTO alarmPoint : alarmPoints) {
                    // Thresholds are compared with the raw device-unit temperature, not
                    // convertedTempValue. If the software unit differs from the device unit, the
                    // printed value and its Alarm status use different scales.
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) { // 温度报警
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        if (alarmThreshold != null) {
                            double alarmTempValue = alarmThreshold.doubleValue();
                            // 检查是否触发报警
                            if ((alarmPoint.getAlarmType() == 1 && temperatureValue > alarmTempValue) ||
                                (alarmPoint.getAlarmType() == 0 && temperatureValue < alarmTempValue)) {
                                temperatureStatus = "Alarm";
                                break; // 找到第一个触发的报警就退出循环
                            }
                        }
                    }
                }
            }

            // 处理湿度状态（异常值为空，Alarm优先于Normal）
            String humidityStatus = "";
            if (isHumidityError) {
                // 湿度异常显示为空
                humidityStatus = "";
            } else {
                // 默认显示Normal
                humidityStatus = "Normal";
                // 检查是否有报警
                for (AlarmPointDTO alarmPoint : alarmPoints) {
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 2) { // 湿度报警
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        if (alarmThreshold != null) {
                            double alarmHumidityValue = alarmThreshold.doubleValue();
                            // 检查是否触发报警
                            if ((alarmPoint.getAlarmType() == 1 && humidityValue > alarmHumidityValue) ||
                                (alarmPoint.getAlarmType() == 0 && humidityValue < alarmHumidityValue)) {
                                humidityStatus = "Alarm";
                                break; // 找到第一个触发的报警就退出循环
                            }
                        }
                    }
                }
            }

            // 根据设备属性输出数据
            if (deviceInfo.getDeviceProperty() == 1) {
                // 仅输出温度数据
                txtReport.append(String.format("%-16s%-18s%-24s%-24s\n", 
                        datePart, timePart, tempValueStr, temperatureStatus));
            } else if (deviceInfo.getDeviceProperty() == 2) {
                // 仅输出湿度数据
                txtReport.append(String.format("%-16s%-18s%-36s%-20s\n", 
                        datePart, timePart, humidityValueStr, humidityStatus));
            } else {
                // 输出温度和湿度数据
                txtReport.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n", 
                        datePart, timePart, tempValueStr, temperatureStatus, humidityValueStr, humidityStatus));
            }
        }      

        return txtReport.toString();
    }

    /**
     * 判断是否为特殊值（暂停或错误值）
     */
    private boolean isSpecialValue(double value) {
        // A value counts as paused or error when it lies within 0.1 of one of these sentinel
        // readings. Both the two-decimal and one-decimal forms are listed, so either rounding of a
        // sentinel still matches.
        return Math.abs(value - 2222.2) < 0.1 || Math.abs(value - 4031.96) < 0.1 || Math.abs(value - 4031.9) < 0.1||
               Math.abs(value - 1111.1) < 0.1 || Math.abs(value - 2031.9) < 0.1 || Math.abs(value - 2031.96) < 0.1;
    }
    
    /**
     * 获取特殊值的显示文本
     * @param value 原始值
     * @param isTemperature 是否为温度值
     * @return 显示文本
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // The check order matters: 2222.2 reads as "Pause" for both temperature and humidity,
        // 4031.96 and 4031.9 read as "Pause" only for temperature, and the 1111.1 and 2031.x
        // values always read as "Error". Any other value is printed with one decimal, e.g. 23.456
        // becomes "23.5".
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        }
        return String.format("%.1f", value);
    }

    /**
     * 绘制水平线
     */
    private static void drawHorizontalLine(PDPageContentStream contentStream, float startX, float endX, float y) throws IOException {
        contentStream.moveTo(startX, y);
        contentStream.lineTo(endX, y);
        contentStream.stroke();
    }

    /**
     * 绘制垂直线
     */
    private static void drawVerticalLine(PDPageContentStream contentStream, float x, float startY, float endY) throws IOException {
        contentStream.moveTo(x, startY);
        contentStream.lineTo(x, endY);
        contentStream.stroke();
    }

    /**
     * 绘制坐标轴（Y轴：左侧为温度，右侧为湿度；X轴：时间）
     * 温度坐标范围为数据与温度告警阈值中的最小值-5到最大值+5；右侧湿度固定0-100%
     */
    private static void drawAxes(PDPageContentStream contentStream, 
                                   List<DataPointDTO> dataPoints, 
                                   List<AlarmPointDTO> alarmPoints,
                                   DeviceInfoDTO deviceInfo,
                                   PDFont font,
                                   String zoneId) throws IOException {
        if (dataPoints == null || dataPoints.isEmpty()) {
            throw new IllegalArgumentException("数据列表不能为空");
        }

        double tempAxisMin;
        double tempAxisMax;
        {
            // Sentinel temperatures are excluded from the axis range. With no valid readings, the
            // range falls back to 20–30.
            double minData = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()))
                .map(dto -> dto.getTemperature().doubleValue())
                .min(Double::compareTo).orElse(20.0);
            double maxData = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()))
                .map(dto -> dto.getTemperature().doubleValue())
                .max(Double::compareTo).orElse(30.0);
            // These start at opposite extremes, so when no temperature alarm is enabled the
            // ternaries below keep the data bounds unchanged.
            double alarmMin = Double.MAX_VALUE;
            double alarmMax = -Double.MAX_VALUE;
            for (AlarmPointDTO ap : alarmPoints) {
                if (ap.getAlarmStatus() == 1 && ap.getAlarmProperty() == 1 && ap.getAlarmThreshold() != null) {
                    double th = ap.getAlarmThreshold().doubleValue();
                    if (th < alarmMin) alarmMin = th;
                    if (th > alarmMax) alarmMax = th;
                }
            }
            double base = (alarmMin < minData) ? alarmMin : minData;
            double topBase = (alarmMax > maxData) ? alarmMax : maxData;
            // The 5-degree margin on each side keeps the curve and thresholds off the frame. For
            // example, data 18–26 with an alarm at 30 gives an axis of 13–35.
            tempAxisMin = base - 5.0;
            tempAxisMax = topBase + 5.0;
        }
        int tickCountY = 5;
        // The axis is split into five steps, giving six labels. Using the example above, (35-13)/5
        // = 4.4 per step.
        double yStep = (tempAxisMax - tempAxisMin) / tickCountY;
        double humMin = 0.0;
        double humMax = 100.0;
        double hStep = (humMax - humMin) / tickCountY; // 0,20,40,60,80,100
        
        for (int i = 0; i <= tickCountY; i++) {
            // Labels are spaced 48 points apart starting at y=105, so the six labels cover
            // 105–345.
            float yPos = 105 + i * 48;
            // 左侧温度刻度
            double tVal = tempAxisMin + i * yStep;
            int tempUnit = deviceInfo.getTemperatureUnit();
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(25, yPos - 4);
            // Unit codes 0 and 1 print °C and °F. Any other code leaves the label position empty.
            if (tempUnit == 0) contentStream.showText(String.format("%.1f°C", tVal));
            else if (tempUnit == 1) contentStream.showText(String.format("%.1f°F", tVal));
            contentStream.endText();

            // 右侧湿度刻度
            double hVal = humMin + i * hStep;
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(550, yPos - 4);
            contentStream.showText(String.format("%.0f%%", hVal));
            contentStream.endText();
        }

        LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(dataPoints.get(0).getDataTime(), zoneId);
        LocalDateTime endTime = DataInfoUtils.convertToDisplayTime(dataPoints.get(dataPoints.size() - 1).getDataTime(), zoneId);
        // The time span is split into ten integer-second steps for eleven labels. Remainder
        // seconds are dropped, so the last label may fall slightly before the final point; a span
        // under 10 seconds repeats the start time.
        long intervalSeconds = Duration.between(startTime, endTime).getSeconds() / 10;
        
        int dataFormat = deviceInfo.getDataFormat();
        DateTimeFormatter dateFormatter;
        
        // Date format 0 is month-first, 1 is day-first, and anything else is year-first.
        if (dataFormat == 0) {
            dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        } else if (dataFormat == 1) {
            dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        } else {
            dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        }

        List<LocalDateTime> timePoints = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = startTime.plusSeconds(i * intervalSeconds);
            timePoints.add(timePoint);
        }

        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = timePoints.get(i);
            String dateStr = timePoint.format(dateFormatter);
            // LocalTime.toString omits seconds when they are zero, so label widths can vary.
            String timeStr = timePoint.toLocalTime().toString();
            
            // 绘制日期（上方）
            contentStream.beginText();
            contentStream.setFont(font, 6);
            // Columns are spaced 43 points apart starting at x=58, so the eleven labels span
            // 58–488.
            float xPosDate = 58 + i * 43;
            contentStream.newLineAtOffset(xPosDate, 90);
            contentStream.showText(dateStr);
            contentStream.endText();
            
            // 绘制时间（下方）
            contentStream.beginText();
            contentStream.setFont(font, 6);
            float xPosTime = 58 + i * 43;
            contentStream.newLineAtOffset(xPosTime, 80);
            contentStream.showText(timeStr);
            contentStream.endText();
        }
    }
}
