package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import javafx.fxml.Initializable;
import javafx.stage.FileChooser;

public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    public void exportCSV(List<DataPointDTO> dataPoints) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("\u4fdd\u5b58 CSV \u6587\u4ef6");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV \u6587\u4ef6 (*.csv)", "*.csv"));

        String specifiedPath = null;
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        if (deviceSetDTO != null) {
            specifiedPath = deviceSetDTO.getDeviceId();
        }
        // When no device set is loaded, the suggested file name falls back to "chart". For
        // example, device "A1" at 2024-01-02 03:04:05 gives A1_20240102030405.csv.
        String fileName = specifiedPath != null ? specifiedPath : "chart";

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileName += "_" + timestamp + ".csv";
        fileChooser.setInitialFileName(fileName);

        // A null file means the dialog was dismissed. Nothing is built or written in that case.
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file == null) {
            LoggingUtils.info("\u7528\u6237\u53d6\u6d88\u4e86\u4fdd\u5b58\u64cd\u4f5c\u3002");
            return;
        }

        StringBuilder csvContent = new StringBuilder();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // From here on the device info and alarm info must be present. Only the device set is
        // null-checked, and only for naming the file.
        String effectiveTimezone = deviceInfoDTO.getTimeZone();
        ConfigContext.getDataInfoDTO();
        deviceSetDTO = ConfigContext.getDeviceSetDTO();

        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
        // 在拿到 filteredDataPoints 后立刻转换成当前模式单位
        List<DataPointDTO> filteredDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(
                dataPoints.stream().filter(dp -> !isSpecialValue(dp.getTemperature()) && !isSpecialValue(dp.getHumidity())).collect(Collectors.toList()),
                deviceInfoDTO.getTemperatureUnit());
        // This unfiltered list drives the data rows and the trip length, so special-value points
        // still get a row (with an empty status) and still count toward duration.
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceInfoDTO.getTemperatureUnit());

        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // 当前软件设置的单位（K/C/F）
        csvContent.append("Data Report\n");
        csvContent.append("\n");

        // 日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

        // The human-readable header repeats the pattern used by formatter, upper-cased. For
        // example, "yy/MM/dd" becomes "yyyy/MM/dd" for parsing and "YYYY/MM/DD" for the header
        // line.
        String desiredFormat = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase(); // 显示给人看

        csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                DateFormatManager.getInstance().getEffectiveTimezone(), desiredFormat)).append("\n");

        // The list must not be empty: its last element supplies the stop time and the data point
        // count, so an empty list throws here before anything is written.
        DataPointDTO latestTrueDataPoint = dataPoints.get(dataPoints.size() - 1);
        String stopTime = DataInfoUtils.convertToDisplayTime(latestTrueDataPoint.getDataTime(), effectiveTimezone).format(formatter);

        // 当前系统家乡时间（用于对比 File Created Time）
        String fileCreated = DateFormatManager.getInstance()
                .convertToDisplayTime(LocalDateTime.now())
                .format(formatter);

        csvContent.append("File Created Time:").append(",")
                .append(fileCreated).append("\n");

        csvContent.append("\n");

        // The earlier null check on deviceSetDTO only covers the file name. From here on, a null
        // device set throws.
        int collectInterval = deviceSetDTO.getSecondInterval();
        // A second interval of 1 or 2 marks fast logging. This flag changes how both the log
        // interval and the trip length are formatted.
        boolean isFastInterval = (collectInterval == 1 || collectInterval == 2);
        String logInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isFastInterval);

        csvContent.append("Device Configuration\n");
        csvContent.append("Device:").append(",")
                .append(deviceInfoDTO.getProductModel()).append(",,,")
                .append("Firmware:").append(",")
                .append("V 2.0").append("\n");
        csvContent.append("Device ID:").append(",")
                .append(deviceSetDTO.getDeviceId()).append(",,,")
                .append("Log Interval/cycle:").append(",")
                .append(logInterval).append("\n");

        // 停止模式
        Integer stopMode = deviceInfoDTO.getStopMode();
        // stopMode is unboxed here, so a null stop mode throws. Any code other than 1, 2 or 4 is
        // reported as Temporary.
        if (stopMode == 1) {
            csvContent.append("Stop Mode:").append(",")
                    .append("Button").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        } else if (stopMode == 2) {
            csvContent.append("Stop Mode:").append(",")
                    .append("Software").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        } else if (stopMode == 4) {
            csvContent.append("Stop Mode:").append(",")
                    .append("USB").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        } else {
            csvContent.append("Stop Mode:").append(",")
                    .append("Temporary").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        }
        csvContent.append("\n");

        csvContent.append("Logging Summary\n");
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
// 1. 单位转换：从设备配置模式 → 当前软件设置单位（K/C/F）
        List<DataPointDTO> displaySampleList = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfoDTO.getTemperatureUnit(), currentUnit);

// 2. 用转换后的数据算统计（均值、MKT、极值）
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(displaySampleList, deviceProperty);

// 3. 极值、均值、MKT 都直接用转换后的数据（和图表一致）
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mkt = stats.getMkt();

        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();
        // Start time comes from the device configuration, not from the first data point. Stop time
        // comes from the last data point.
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), effectiveTimezone).format(formatter);
        // The count is the last point's own data number, not the size of the list, so it still
        // reflects the device's numbering when points were filtered or skipped.
        String dataPointCount = String.valueOf(latestTrueDataPoint.getDataNum());

        // 温度摘要
        if (deviceInfoDTO.getDeviceProperty() == 1) {
            csvContent.append("Highest Temperature:").append(",")
                    .append(maxTemp).append(currentUnit).append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Temperature:").append(",")
                    .append(minTemp).append(currentUnit).append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Temperature:").append(",")
                    .append(avgTemp).append(currentUnit).append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            // Trip length is measured over the unfiltered, converted list, so it covers the whole
            // recording, including points with special values.
            String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedDataPoints, isFastInterval);
            csvContent.append("Mean Kinetic Temperature:").append(",") // 平均动力学温度
                    .append(mkt).append(currentUnit).append(",,,")
                    .append("Trip Length:").append(",") // 行程时长
                    .append(tripLength).append("\n");
            csvContent.append("\n"); // 保留空行
            // 数据部分
            csvContent.append(desiredFormat).append(",")
                    .append("HH:MM:SS").append(",")
                    .append("Temperature").append(",")
                            .append("TemperatureStatus").append("\n");
            for (DataPointDTO dp : convertedDataPoints) {
                // The date and time are split on the first space of the formatted value. If the
                // date pattern itself contains a space, the date column loses its tail. A pattern
                // with no space leaves the time column empty rather than throwing.
                String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), effectiveTimezone)
                        .format(formatter).split(" ");
                String datePart = timeParts[0];
                String timePart = timeParts.length > 1 ? timeParts[1] : "";
                double tempValue = dp.getTemperature().doubleValue();
                boolean isSpecial = isSpecialValue(tempValue);
                // Special values skip unit conversion so the marker value reaches getValueDisplay
                // unchanged; converting it would turn it into an ordinary-looking reading.
                double displayTemp = isSpecial ? tempValue : DataInfoUtils.convertTemperatureValueToSoftwareUnit(tempValue, deviceInfoDTO.getTemperatureUnit().intValue(), currentUnit);
                String tempStr = getValueDisplay(displayTemp, true);

                String statusStr = isSpecial ? "" : "Normal";

                if (!isSpecial) {
                    outer:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        // Only enabled alarms (status 1) for the temperature property (1) are
                        // checked. The first match wins, and later alarms cannot change the
                        // result.
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            // Thresholds are compared against tempValue in the device-configured
                            // unit, not displayTemp. Alarm thresholds and raw values must
                            // therefore share the device unit. Type 1 is an upper limit and type 0
                            // a lower limit. Both comparisons are strict, so a reading equal to
                            // the threshold stays Normal.
                            if ((alarm.getAlarmType() == 1 && tempValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && tempValue < threshold)) {
                                statusStr = "Alarm"; // 只改状态字样
                                break outer;
                            }
                        }
                    }
                }

                csvContent.append(datePart).append(",")
                        .append(timePart).append(",")
                        .append(tempStr).append(",")
                        .append(statusStr).append("\n");
            }
        } else if (deviceInfoDTO.getDeviceProperty() == 2) {
            // Humidity extremes are printed with toString, so a null statistic throws here. The
            // temperature branches append the BigDecimal directly and would print "null" instead.
            csvContent.append("Highest Humidity:").append(",")
                    .append(maxHumidity.toString()).append("%RH").append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Humidity:").append(",")
                    .append(minHumidity.toString()).append("%RH").append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Humidity:").append(",")
                    .append(avgHumidity.toString()).append("%RH").append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            csvContent.append("\n"); // 保留空行
            // 数据部分
            csvContent.append(desiredFormat).append(",")
                    .append("HH:MM:SS").append(",")
                    .append("Humidity").append(",")
                    .append("HumidityStatus").append("\n");
            for (DataPointDTO dp : convertedDataPoints) {
                String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), effectiveTimezone)
                        .format(formatter).split(" ");
                String datePart = timeParts[0];
                String timePart = timeParts.length > 1 ? timeParts[1] : "";
                double humidityValue = dp.getHumidity().doubleValue();
                boolean isSpecial = isSpecialValue(humidityValue);
                String humidityStr = getValueDisplay(humidityValue,false);

                String statusStr = isSpecial ? "" : "Normal";

                if (!isSpecial) {
                    outer:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        // Same rule as the temperature rows, restricted to humidity alarms
                        // (property 2). Humidity is never unit-converted, so the comparison uses
                        // the displayed value.
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 2) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            if ((alarm.getAlarmType() == 1 && humidityValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && humidityValue < threshold)) {
                                statusStr = "Alarm"; // 只改状态字样
                                break outer;
                            }
                        }
                    }
                }

                csvContent.append(datePart).append(",")
                        .append(timePart).append(",")
                        .append(humidityStr).append(",")
                        .append(statusStr).append("\n");
            }
        } else {
            csvContent.append("Highest Temperature:").append(",")
                    .append(maxTemp).append(currentUnit).append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Temperature:").append(",")
                    .append(minTemp).append(currentUnit).append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Temperature:").append(",")
                    .append(avgTemp).append(currentUnit).append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedDataPoints, isFastInterval);
            csvContent.append("Mean Kinetic Temperature:").append(",") // 平均动力学温度
                    .append(mkt).append(currentUnit).append(",,,")
                    .append("Trip Length:").append(",") // 行程时长
                    .append(tripLength).append("\n");
            csvContent.append("Highest Humidity:").append(",")
                    .append(maxHumidity.toString()).append("%RH").append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Humidity:").append(",")
                    .append(minHumidity.toString()).append("%RH").append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Humidity:").append(",")
                    .append(avgHumidity.toString()).append("%RH").append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            csvContent.append("\n"); // 保留空行
            // 数据部分
            csvContent.append(desiredFormat).append(",")
                    .append("HH:MM:SS").append(",")
                    .append("Temperature").append(",")
                    .append("TemperatureStatus").append(",")
                    .append("Humidity").append(",")
                    .append("HumidityStatus").append("\n");
            for (DataPointDTO dp : convertedDataPoints) {
                String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), effectiveTimezone)
                        .format(formatter).split(" ");
                String datePart = timeParts[0];
                String timePart = timeParts.length > 1 ? timeParts[1] : "";
                double tempValue = dp.getTemperature().doubleValue();
                double humidityValue = dp.getHumidity().doubleValue();
                boolean tempSpecial = isSpecialValue(tempValue);
                boolean humiditySpecial = isSpecialValue(humidityValue);
                // Temperature and humidity are judged independently. One channel being special or
                // in alarm does not affect the other channel's status.
                double displayTemp = tempSpecial ? tempValue : DataInfoUtils.convertTemperatureValueToSoftwareUnit(tempValue, deviceInfoDTO.getTemperatureUnit().intValue(), currentUnit);
                String tempStr = getValueDisplay(displayTemp, true);
                String humidityStr = getValueDisplay(humidityValue,false);

                String tempStatusStr = tempSpecial ? "" : "Normal";
                String humidityStatusStr = humiditySpecial ? "" : "Normal";

// 温度超标检测 → 只改状态字样
                if (!tempSpecial) {
                    // Each channel gets its own labelled loop, so breaking out of the temperature
                    // scan cannot skip the humidity scan below.
                    alarmLoop:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            if ((alarm.getAlarmType() == 1 && tempValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && tempValue < threshold)) {
                                tempStatusStr = "Alarm";
                                break alarmLoop;
                            }
                        }
                    }
                }

// 湿度超标检测 → 只改状态字样
                if (!humiditySpecial) {
                    alarmLoop:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 2) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            if ((alarm.getAlarmType() == 1 && humidityValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && humidityValue < threshold)) {
                                humidityStatusStr = "Alarm";
                                break alarmLoop;
                            }
                        }
                    }
                }

                csvContent.append(datePart).append(",")
                        .append(timePart).append(",")
                        .append(tempStr).append(",")
                        .append(tempStatusStr).append(",")
                        .append(humidityStr).append(",")
                        .append(humidityStatusStr).append("\n");
            }
        }
        // 写入 CSV 文件
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            // 写入 UTF-8 BOM 头
            writer.write('\ufeff');
            writer.write(csvContent.toString());
            System.out.println("CSV file created successfully!");
        } catch (IOException e) {
            // Write failures are only printed. The caller gets no signal that the export failed.
            e.printStackTrace();
        }
    }

    public void exportTXT(List<DataPointDTO> dataPoints) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("\u4fdd\u5b58 TXT \u6587\u4ef6");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT \u6587\u4ef6 (*.txt)", "*.txt"));

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String specifiedPath = null;
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        if (deviceSetDTO != null) {
            specifiedPath = deviceSetDTO.getDeviceId();
        }
        String fileName = specifiedPath != null ? specifiedPath : "chart";
        fileName += "_" + timestamp + ".txt";
        fileChooser.setInitialFileName(fileName);

        // A null file means the dialog was dismissed, so the report is not generated at all.
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file == null) {
            System.out.println("\u7528\u6237\u53d6\u6d88\u4e86\u4fdd\u5b58\u64cd\u4f5c\u3002");
            return;
        }

        // This writer uses the platform default charset with no byte-order mark, unlike the CSV
        // export.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(generateTxtReport(dataPoints));
        } catch (IOException e) {
        }
    }


}
