package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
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
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML private TableColumn<DataPointDTO, LocalDateTime> dataTime;
    /**
     * 生成TXT格式报表
     */
    private String generateTxtReport(List<DataPointDTO> dataList) {
        StringBuilder content = new StringBuilder();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String deviceTimeZone = deviceInfo.getTimeZone();

        ConfigContext.getDataInfoDTO();
        DeviceSetDTO deviceSet = ConfigContext.getDeviceSetDTO();

        List<AlarmPointDTO> alarmPointDTOList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

        // Statistics use only rows whose temperature and pressure are both real readings; the
        // table below still lists every row from dataList, with marker values shown as Pause or
        // Error.
        List<DataPointDTO> filteredList = dataList.stream()
                .filter(data -> !isSpecialValue(data.getTemperature()) && !isSpecialValue(data.getHumidity()))
                .collect(Collectors.toList());

        content.append("Data Report\n\n");

        // 保存当前单位（用于取值）
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
        int unitPressureCode;
        // 报表记录的压力单位
        PressureUnit currentPressureUnit = PressureUnit.fromSymbol(pressureUnit);
        if ("psi".equalsIgnoreCase(pressureUnit)) {
            unitPressureCode = 0;
        } else if ("bar".equalsIgnoreCase(pressureUnit)) {
            unitPressureCode = 1;
        } else {
            unitPressureCode = 2;
        }
        // 温度符号：华氏度以外一律按摄氏度
        String tempSign = "°F".equals(tempUnit) ? "°F" : "°C";

        // 格式化：yy替换为yyyy用于报表显示
        String rawFormat = DateFormatManager.getInstance().getFormatString();
        // Every "yy" is widened, so a pattern already holding "yyyy" becomes "yyyyyyyy"; the same
        // widening is repeated for the timezone note and the date-only table header so they match
        // the row dates.
        String reportDateFormat = rawFormat.replace("yy", "yyyy");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(reportDateFormat);

        // 时区说明文本
        String timeZoneText = String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                DateFormatManager.getInstance().getEffectiveTimezone(),
                rawFormat.replace("yy", "yyyy").toUpperCase());
        content.append(timeZoneText).append("\n");
        // ========== 文件创建时间（用户时间格式）==========
        DataPointDTO lastData = dataList.get(dataList.size() - 1);

        // 跟随用户时间格式
        String stopTime = DataInfoUtils.convertToDisplayTime(
                lastData.getDataTime(), deviceTimeZone).format(dateTimeFormatter);
        String fileCreatedTime = DateFormatManager.getInstance()
                .convertToDisplayTime(LocalDateTime.now())
                .format(dateTimeFormatter);
        content.append("File Created Time: ").append(fileCreatedTime).append("\n\n");
        // =====================================================

        // Device Configuration部分
        int secondInterval = deviceSet.getSecondInterval();
        // Only interval codes 1 and 2 mean the collect interval is counted in seconds; every other
        // code is formatted as the non-second case.
        boolean isSecondInterval = (secondInterval == 1 || secondInterval == 2);
        String formattedInterval = formatLogInterval(deviceInfo.getCollectInterval(), isSecondInterval);
        content.append("Device Configuration\n");
        content.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        content.append("Firmware: ").append("V 2.0").append("\n");
        content.append("Device ID: ").append(deviceInfo.getDeviceSn()).append("\n");
        content.append("Log Interval/cycle: ").append(formattedInterval).append("\n");

        int stopMode = deviceInfo.getStopMode();
        switch (stopMode) {
            case 1 -> content.append("Stop Mode: Button\n");
            case 2 -> content.append("Stop Mode: Software\n");
            case 4 -> content.append("Stop Mode: USB\n");
            // Code 3 and any unknown code both print as Temporary.
            default -> content.append("Stop Mode: Temporary\n"); // 3 和其他值
        }

        content.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");

        // Logging Summary部分
        content.append("Logging Summary\n");

        int placeholderValue = deviceSet.getPlaceholder();
        // ===================== 统一数据单位（以全局单位为准）=====================
        // 1. 获取全局设置的温度单位
        String globalTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 2. 转换统计用的温度数据（filteredList→全局单位）
        List<DataPointDTO> convertedFilteredList = DataInfoUtils.convertTemperatureToSoftwareUnit(
                filteredList, deviceInfo.getTemperatureUnit(), globalTempUnit
        );

        // 3. 转换表格展示的温度数据（dataList→全局单位）
        List<DataPointDTO> convertedDataList = DataInfoUtils.convertTemperatureToSoftwareUnit(
                dataList, deviceInfo.getTemperatureUnit(), globalTempUnit
        );
        // 4. 转换压力为当前单位（原始kPa→当前单位）
        for (DataPointDTO dataPoint : convertedDataList) {
            // Pressure is stored in the humidity field in kPa and converted in place here, so the
            // table and alarm checks see the display unit. When the unit symbol is not recognised,
            // the value stays in kPa while the header still prints the raw symbol.
            if (dataPoint.getHumidity() != null && currentPressureUnit != null) {
                BigDecimal convertedPressure = currentPressureUnit.convertFromKpa(dataPoint.getHumidity());
                dataPoint.setHumidity(convertedPressure);
            }
        }

        // 统计转换后的列表
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(convertedFilteredList, placeholderValue);

        // 用转换后的统计结果
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();

        String startTime = DataInfoUtils.convertToDisplayTime(
                deviceInfo.getStartTime(),
                deviceTimeZone
        ).format(dateTimeFormatter);
        final String dataPoint = String.valueOf(lastData.getDataNum());

        // 仅温度
        if(placeholderValue == 1){
            content.append("Highest Temperature: ").append(maxTemp).append(tempSign).append("\n");
            content.append("Start Time/First Point: ").append(startTime).append("\n");
            content.append("Lowest Temperature: ").append(minTemp).append(tempSign).append("\n");
            content.append("Stop Time: ").append(stopTime).append("\n");
            content.append("Average Temperature: ").append(avgTemp).append(tempSign).append("\n");
            content.append("Data Point: ").append(dataPoint).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempSign).append("\n");

            // Data Table部分
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(),//用户时间格式
                    "HH:MM:SS", "Temperature", "TemperatureStatus"));
        }else if(placeholderValue == 4){
            // 仅压力
            content.append("Start Time/First Point: ").append(startTime).append("\n");
            content.append("Stop Time: ").append(stopTime).append("\n");
            content.append("Data Point: ").append(dataPoint).append("\n");
            // 根据压力单位显示Highest Pressure
            content.append("Highest Pressure: ").append(maxHumidity).append(pressureUnit).append("\n");

            content.append("Lowest Pressure: ").append(minHumidity).append(pressureUnit).append("\n");

            content.append("Average Pressure: ").append(avgHumidity).append(pressureUnit).append("\n");
            content.append("\n");

            // Data Table部分 (标题为Pressure)
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(),//用户时间格式
                    "HH:MM:SS", "Pressure", "PressureStatus"));
        }
        // 其他模式：温度和压力
        else {
            content.append("Highest Temperature: ").append(maxTemp).append(tempSign).append("\n");
            content.append("Start Time/First Point: ").append(startTime).append("\n");
            content.append("Lowest Temperature: ").append(minTemp).append(tempSign).append("\n");
            content.append("Stop Time: ").append(stopTime).append("\n");
            content.append("Average Temperature: ").append(avgTemp).append(tempSign).append("\n");
            content.append("Data Point: ").append(dataPoint).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempSign).append("\n");

            // 根据压力单位显示Highest Pressure
            content.append("Highest Pressure: ").append(maxHumidity).append(pressureUnit).append("\n");
            content.append("Lowest Pressure: ").append(minHumidity).append(pressureUnit).append("\n");
            content.append("Average Pressure: ").append(avgHumidity).append(pressureUnit).append("\n");
            content.append("\n");

            // Data Table部分
            content.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(),//用户时间格式
                    "HH:MM:SS", "Temperature", "TemperatureStatus", "Pressure", "PressureStatus"));
        }

        // Data Table rows
        for (DataPointDTO data : convertedDataList) {
            String displayTimeStr = DataInfoUtils.convertToDisplayTime(
                    data.getDataTime(),
                    deviceTimeZone
            ).format(dateTimeFormatter);

            // The display pattern must contain exactly one space separating date from time; a
            // pattern without a space throws ArrayIndexOutOfBoundsException on parts[1], and extra
            // spaces shift the time into the wrong column.
            String[] parts = displayTimeStr.split(" ");
            String date = parts[0];
            String time = parts[1];

            // Marker checks run on the pressure after unit conversion, so a kPa marker such as
            // 2222.2 that was converted to psi or bar no longer matches and prints as a number.
            double temperature = data.getTemperature().doubleValue();
            double humidity = data.getHumidity().doubleValue();

            // 判断是否为特殊值
            boolean isTempSpecial = isSpecialValue(temperature);
            boolean isHumiditySpecial = isSpecialValue(humidity);

            // 获取温度值显示内容
            String tempValue = getValueDisplay(temperature, true);

            // 获取湿度值显示内容
            String humidityValue = getValueDisplay(humidity, false);

            String tempStatus = "Normal";
            String humidityStatus = "Normal";

            // 如果是特殊值，不显示状态
            if (isTempSpecial) {
                tempStatus = "";
            } else {
                // Check for alarm conditions
                for (AlarmPointDTO alarm : alarmPointDTOList) {
                    // Temperature alarms are enabled points with property 0; type 1 trips above
                    // the threshold and type 0 below. The first matching point wins, and
                    // thresholds are compared in the display unit without conversion.
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                        // 获取当前告警点的阈值，如果没有设置则跳过
                        BigDecimal alarmThresholdDecimal = alarm.getAlarmThreshold();
                        if (alarmThresholdDecimal == null) {
                            continue; // 跳过没有设置阈值的告警
                        }
                        double alarmThreshold = alarmThresholdDecimal.doubleValue();
                        if (alarm.getAlarmType() == 1 && temperature > alarmThreshold) {
                            tempStatus = "Alarm";
                            break;
                        } else if (alarm.getAlarmType() == 0 && temperature < alarmThreshold) {
                            tempStatus = "Alarm";
                            break;
                        }
                    }
                }
            }

            if (isHumiditySpecial) {
                humidityStatus = "";
            } else {
                // Check for humidity alarm conditions
                for (AlarmPointDTO alarm : alarmPointDTOList) {
                    // Same rule for pressure alarms with property 1, compared against the already
                    // converted pressure value.
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                        // 获取当前告警点的阈值，如果没有设置则跳过
                        BigDecimal alarmThresholdDecimal = alarm.getAlarmThreshold();
                        if (alarmThresholdDecimal == null) {
                            continue; // 跳过没有设置阈值的告警
                        }
                        double alarmThreshold = alarmThresholdDecimal.doubleValue();
                        if (alarm.getAlarmType() == 1 && humidity > alarmThreshold) {
                            humidityStatus = "Alarm";
                            break;
                        } else if (alarm.getAlarmType() == 0 && humidity < alarmThreshold) {
                            humidityStatus = "Alarm";
                            break;
                        }
                    }
                }
            }

            // 使用placeholderValue进行条件判断来格式化每行的内容
            if (placeholderValue == 1) {
                // 只输出温度部分
                content.append(String.format("%-16s%-18s%-24s%-24s\n",
                        date,
                        time,
                        tempValue,
                        tempStatus));
            } else if (placeholderValue == 4) {
                // 只输出压力部分
                content.append(String.format("%-16s%-18s%-36s%-20s\n",
                        date,
                        time,
                        humidityValue,
                        humidityStatus));
            } else {
                // 其他模式: 输出所有部分
                content.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n",
                        date,
                        time,
                        tempValue,
                        tempStatus,
                        humidityValue,
                        humidityStatus));
            }
        }

        return content.toString();
    }


    /**
     * 判断数值是否为特殊值（2222.2, 4031.96, 4031.9, 1111.1, 2031.9, 2031.96）
     */
    private boolean isSpecialValue(double value) {
        // A value within 0.1 of any marker is treated as not a reading, so a genuine value such as
        // 2222.25 is also excluded from statistics and the graph range.
        return Math.abs(value - 2222.2) < 0.1 ||
                Math.abs(value - 4031.96) < 0.1 ||
                Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 ||
                Math.abs(value - 2031.9) < 0.1 ||
                Math.abs(value - 2031.96) < 0.1;
    }

    /**
     * 获取用于显示的值
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // 2222.2 reads as Pause for both quantities, but the 4031.x markers count as Pause only
        // for temperature; for pressure they fall through and print as a number.
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        }
        if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        }
        if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        }
        if (Math.abs(value - 1111.1) < 0.1) {
            return "Error";
        }
        if (Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        }
        if (Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        }

        // Ordinary values are rounded to one decimal, for example 23.46 prints as "23.5".
        return String.format("%.1f", value);
    }

    private static void drawAxes(PDPageContentStream contentStream, List<DataPointDTO> data, List<AlarmPointDTO> alarmPointDTOS, DeviceInfoDTO deviceInfo, PDFont font) throws IOException {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("数据列表不能为空");
        }

        // 计算数据范围
        // 使用isSpecialValue过滤无效数据
        double minTemp = data.stream()
                .filter(d -> !isSpecialValue(d.getTemperature())) // 过滤错误值
                .map(d -> d.getTemperature().doubleValue())
                .min(Double::compareTo).orElse(20.0);

        double maxTemp = data.stream()
                .filter(d -> !isSpecialValue(d.getTemperature())) // 过滤错误值
                .map(d -> d.getTemperature().doubleValue())
                .max(Double::compareTo).orElse(30.0);

        double minHumidity = data.stream()
                .filter(d -> !isSpecialValue(d.getHumidity())) // 过滤错误值
                .map(d -> d.getHumidity().doubleValue())
                .min(Double::compareTo).orElse(0.0);

        double maxHumidity = data.stream()
                .filter(d -> !isSpecialValue(d.getHumidity())) // 过滤错误值
                .map(d -> d.getHumidity().doubleValue())
                .max(Double::compareTo).orElse(5076.0);

        // 先筛选温度告警点（低温/高温），再计算极值
        // 筛选条件：告警状态=1（开启） + 告警属性=0（温度）
        double tempAlarmMin = Double.MAX_VALUE; // 初始最大值，找最小
        double tempAlarmMax = -Double.MAX_VALUE; // 初始最小值，找最大

        // 遍历筛选出温度告警的最大值和最小值
        for (AlarmPointDTO point : alarmPointDTOS) {
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                BigDecimal thresholdDecimal = point.getAlarmThreshold();
                if (thresholdDecimal == null) {
                    continue; // 跳过空阈值，避免NPE
                }
                double threshold = thresholdDecimal.doubleValue();

                if (threshold < tempAlarmMin) {
                    tempAlarmMin = threshold;
                }
                if (threshold > tempAlarmMax) {
                    tempAlarmMax = threshold;
                }
            }
        }

        // 湿度告警极值（同上，仅属性过滤改为=1）
        double humAlarmMin = Double.MAX_VALUE;
        double humAlarmMax = -Double.MAX_VALUE;
        for (AlarmPointDTO point : alarmPointDTOS) {
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                BigDecimal thresholdDecimal = point.getAlarmThreshold();
                if (thresholdDecimal == null) {
                    continue;
                }
                double threshold = thresholdDecimal.doubleValue();

                if (threshold < humAlarmMin) {
                    humAlarmMin = threshold;
                }
                if (threshold > humAlarmMax) {
                    humAlarmMax = threshold;
                }
            }
        }

        // 根据告警值调整温度和湿度的最大最小值
        double adjustedMinTemp = (tempAlarmMin < minTemp) ? tempAlarmMin - 5 : minTemp - 5;
        double adjustedMaxTemp = (tempAlarmMax > maxTemp) ? tempAlarmMax + 5 : maxTemp + 5;
        double adjustedMinHumidity = (humAlarmMin < minHumidity) ? humAlarmMin - 5 : minHumidity - 5;
        double adjustedMaxHumidity = (humAlarmMax > maxHumidity) ? humAlarmMax + 5 : maxHumidity + 5;

        double tempRange = adjustedMaxTemp - adjustedMinTemp;

        // ========== 温度坐标轴 左侧 ==========
        double tempStep = tempRange / 5;
        for (int i = 0; i <= 5; i++) {
            float y = (float) (105 + i * 48);
            double tempValue = adjustedMinTemp + i * tempStep;

            // 获取当前温度单位
            int curUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;

            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(25, y - 4);

            // 数值带上对应单位，转为字符串
            if (curUnit == 0) {
                // 摄氏度：数字 + ℃ 符号
                contentStream.showText(String.format("%.1f°C", tempValue));
            } else if (curUnit == 1) {
                // 华氏度：数字 + ℉ 符号
                contentStream.showText(String.format("%.1f°F", tempValue));
            }
            contentStream.endText();
        }

        // ========== 压力坐标轴 右侧 ==========
        double humidityStep = (adjustedMaxHumidity - adjustedMinHumidity) / 5;
        for (int i = 0; i <= 5; i++) {
            float y = (float) (105 + i * 48);
            double humidityValue = adjustedMinHumidity + i * humidityStep;

            // 获取当前压力单位
            int curPressureUnit = deviceInfo.getPressureUnit();

            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(550, y - 4);

            // 数值带上对应单位，转为字符串
            if (curPressureUnit == 0) {
                contentStream.showText(String.format("%.1f psi", humidityValue));
            } else if (curPressureUnit == 1) {
                contentStream.showText(String.format("%.1f bar", humidityValue));
            } else {
                contentStream.showText(String.format("%.1f kPa", humidityValue));
            }
            contentStream.endText();
        }

        // 绘制X轴时间标签 (下方，共11个等间隔时间点)
        LocalDateTime startTime = data.get(0).getDataTime();
        LocalDateTime endTime = data.get(data.size() - 1).getDataTime();
        long totalSeconds = Duration.between(startTime, endTime).getSeconds();
        // Eleven x labels span ten equal gaps; integer division drops leftover seconds. For
        // example, 1005 s gives 100 s per gap, so the last label falls 5 s before the final point.
        // Under 10 s of data every label shows the start time.
        final long timeInterval = totalSeconds / (11 - 1);

        // 根据deviceInfo中的dataFormat选择日期格式
        int dataFormat = deviceInfo.getDataFormat();
        DateTimeFormatter formatter = null;
        switch (dataFormat) {
            // Only 0 and 1 pick month-first or day-first ordering; any other code uses year-first.
            case 0 -> formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            case 1 -> formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            default -> formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        }
        List<LocalDateTime> timePoints = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = startTime.plusSeconds(i * timeInterval);
            timePoints.add(timePoint);
        }

        for (int i = 0; i < 11; i++) {
            // Labels sit 43 points apart from x = 58, so the eleventh lands at x = 488, inside the
            // right axis labels at x = 550.
            float x = (float) (58 + i * 43);
            LocalDateTime timePoint = timePoints.get(i);
            String dateStr = timePoint.format(formatter);
            // LocalTime.toString omits the seconds when they are zero, for example "10:00" rather
            // than "10:00:00".
            String timeStr = timePoint.toLocalTime().toString();

            // 绘制日期
            contentStream.beginText();
            contentStream.setFont(font, 6);
            contentStream.newLineAtOffset(x, 90);
            contentStream.showText(dateStr);
            contentStream.endText();

            // 绘制时间
            contentStream.beginText();
            contentStream.setFont(font, 6);
            contentStream.newLineAtOffset(x, 80);
            contentStream.showText(timeStr);
            contentStream.endText();
        }
    }
}
