package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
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

public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * The shared history record id keys every repository lookup in both exports, so all instances
     * report on the same record.
     */
    private static int historyId;

    /**
     * 保存为CSV格式压力/温度/状态
     */
    public void exportCSVHistory(List<DataPointDTO> dataList) {
        // 创建文件选择器
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));


        // 获取时区进行格式化
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(PressureHistoryGraphController.historyId);
        // deviceInfo may be null here, and the default file name then falls back to "chart". Once
        // a file has been chosen, however, the report reads deviceInfo and deviceSet without null
        // checks.
        String timeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;

        // 设置默认文件名（使用格式化后的日期和时间）
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        if (deviceSn == null) {
            deviceSn = "chart";
        }
        // The default name is built from the serial and the display time, for example
        // "ABC123_20240131094500.csv" when the serial is "ABC123".
        String defaultName = deviceSn + "_" + DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv";
        fileChooser.setInitialFileName(defaultName);

        // 显示保存对话框
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);


        // 如果用户选择了文件
        if (file != null) {
            StringBuilder csvContent = new StringBuilder();

            // 获取设备设置和报警点
            DeviceSetDTO deviceSet = DeviceDataRepository.queryDeviceSetInfo(PressureHistoryGraphController.historyId);
            List<AlarmPointDTO> alarmList = DeviceDataRepository.getAlarmPoints(PressureHistoryGraphController.historyId);

            // 过滤掉特殊值
            List<DataPointDTO> filteredDataList = dataList.stream()
                    .filter(point -> !isSpecialValue(point.getTemperature()) &&
                            !isSpecialValue(point.getHumidity()))
                    .collect(Collectors.toList());

            // 报告头
            csvContent.append("Data Report\n");
            csvContent.append("\n");
            // The temperature unit label written in the file follows the software setting: only
            // "°F" gives Fahrenheit, and every other value is written as "°C".
            int displayTempUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;
            String effTempUnit = displayTempUnit == 0 ? "°C" : "°F";//页面显示温度单位
            String s = SettingsManager.getInstance().getEffectivePressureUnit();
            // Any unit other than psi or bar falls into code 2. The header prints the setting
            // string exactly as it stands.
            int displayPressureUnit = "psi".equalsIgnoreCase(s) ? 0 : "bar".equalsIgnoreCase(s) ? 1 : 2; // 0: psi, 1: bar, 2: 其他
            String effPressureUnit = s;

            // 获取时间格式
            DateTimeFormatter fileDateFmt = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));
            csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                    DateFormatManager.getInstance().getEffectiveTimezone(),
                    DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase())).append("\n");
            // dataList must not be empty: the last element is read here without a size check, and
            // it supplies both the stop time and the data point count.
            DataPointDTO last = dataList.get(dataList.size() - 1);
            String stopDateTime = DataInfoUtils.convertToDisplayTime(last.getDataTime(), timeZone).format(fileDateFmt);
            String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(fileDateFmt);
            csvContent.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csvContent.append("\n");

            // 解析 deviceSet 获取 secondInterval
            int secondInterval = deviceSet.getSecondInterval();
            // An interval code of 1 or 2 makes both the log interval text and the trip length come
            // out in minutes. Any other code uses the other form.
            boolean isInMinutes = secondInterval == 1 || secondInterval == 2;
            String formattedlogInterval = formatLogInterval(deviceInfo.getCollectInterval(), isInMinutes);
            // 设备信息部分
            csvContent.append("Device Configuration\n");
            csvContent.append("Device:").append(",").append(deviceInfo.getProductModel()).append(",,,")
                    .append("Firmware:").append(",").append("V 2.0").append("\n");
            csvContent.append("Device ID:").append(",").append(deviceInfo.getDeviceSn()).append(",,,")
                    .append("Log Interval/cycle:").append(",").append(formattedlogInterval).append("\n");
            Integer stopMode = deviceInfo.getStopMode();
            // When getStopMode returns null, auto-unboxing it for this comparison throws an
            // exception. Every code other than 1, 2 or 4 is written as "Temporary".
            if (stopMode == 1) {
                csvContent.append("Stop Mode:").append(",").append("Button").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) {
                csvContent.append("Stop Mode:").append(",").append("Software").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) {
                csvContent.append("Stop Mode:").append(",").append("USB").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            } else {
                csvContent.append("Stop Mode:").append(",").append("Temporary").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            }
            csvContent.append("\n");

            // 数据统计部分
            csvContent.append("Logging Summary\n");
            // The layout is chosen by this value: 1 gives temperature only, 4 gives pressure only,
            // and any other value writes both sections and a five-column table.
            int temHumRemind = deviceSet.getPlaceholder(); // 1:只温度；4:只压力；其他:温度和压力

            // 计算数据统计（使用过滤后的数据进行计算）
            String softwareTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            List<DataPointDTO> filteredDataListConverted = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataList, deviceInfo.getTemperatureUnit(), softwareTempUnit);
            // Temperature is converted to the software unit twice, once for the filtered list
            // feeding the statistics and once for the full list feeding the rows, so both use the
            // same unit as effTempUnit.
            List<DataPointDTO> dataListConverted = DataInfoUtils.convertTemperatureToSoftwareUnit(dataList, deviceInfo.getTemperatureUnit(), softwareTempUnit);
            PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
            // 转换所有压力数据到显示单位
            for (DataPointDTO d : dataListConverted) {
                if (d.getHumidity() != null) {
                    if (pressureUnit != null)
                        d.setHumidity(pressureUnit.convertFromKpa(d.getHumidity()));
                }
            }
            DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(filteredDataListConverted, temHumRemind);
            BigDecimal lastHighestTem = stats.getMaxTemperature();
            BigDecimal lastLowestTem = stats.getMinTemperature();
            BigDecimal lastAveTem = stats.getAvgTemperature();
            double lastMKT = stats.getMkt();
            // The result of this call is discarded.
            PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
            BigDecimal lastHighestHum = stats.getMaxHumidity();
            BigDecimal lastLowestHum = stats.getMinHumidity();
            BigDecimal lastAveHum = stats.getAvgHumidity();

            // 开始时间
            String customString = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(), timeZone).format(fileDateFmt);
            String logTime = customString;

            // The data point count is taken from the data number of the last record, not from the
            // size of the list.
            String recordingNumber = String.valueOf(last.getDataNum()); // 数据量

            if (temHumRemind == 1) {
                csvContent.append("Highest Temperature:").append(",").append(lastHighestTem).append(effTempUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(lastLowestTem).append(effTempUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(lastAveTem).append(effTempUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");

                // 添加 Mean Kinetic Temperature
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataList, isInMinutes);

                csvContent.append("Mean Kinetic Temperature:").append(",")
                        .append(lastMKT).append(effTempUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");

                // 添加空行
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append("\n");

                for (DataPointDTO data : dataListConverted) {
                    String logTime1 = DataInfoUtils.convertToDisplayTime(data.getDataTime(), timeZone).format(fileDateFmt);
                    // A formatted time with no space yields one part, so the time column is left
                    // empty instead of failing.
                    String[] splitResult = logTime1.split(" ");
                    String currentDateStr = splitResult[0];
                    String currentTimeStr = splitResult.length > 1 ? splitResult[1] : "";

                    // 温度行
                    double temperature = data.getTemperature().doubleValue();
                    // 判断是否为有问题的温度
                    boolean isTempSpecial = isSpecialValue(temperature);

                    String tempDisplay = getValueDisplay(temperature, true);
                    String temperatureStatus = isTempSpecial ? "" : "Normal";
                    if (!isTempSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            // Only alarm points with status 1 and property 0 (temperature) are
                            // checked. Type 1 raises the status when the value is above the
                            // threshold, and type 0 when it is below. The first match wins, and a
                            // point with a null threshold is skipped.
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdTemp = alarmThreshold.doubleValue();
                                    // The comparison is strict, so a reading exactly equal to the
                                    // threshold stays "Normal".
                                    if ((point.getAlarmType() == 1 && temperature > thresholdTemp) ||
                                            (point.getAlarmType() == 0 && temperature < thresholdTemp)) {
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    csvContent.append(currentDateStr).append(",")
                            .append(currentTimeStr).append(",")
                            .append(tempDisplay).append(",")
                            .append(temperatureStatus).append("\n");
                }
            }
            // 只压力
            else if (temHumRemind == 4) {

                // In the pressure-only layout the statistics are read with toString, so a null
                // result here throws. The temperature layouts append through StringBuilder, which
                // writes "null" instead.
                csvContent.append("Highest Pressure:").append(",").append(lastHighestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(lastLowestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(lastAveHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");
                // 添加空行
                csvContent.append("\n");

                // 表头
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Pressure").append(",")
                        .append("PressureStatus").append("\n");

                // 数据行
                for (DataPointDTO data : dataListConverted) {
                    String logTime1 = DataInfoUtils.convertToDisplayTime(data.getDataTime(), timeZone).format(fileDateFmt);
                    // 分割日期和时间
                    String[] splitResult = logTime1.split(" ");
                    String currentDateStr = splitResult[0];
                    String currentTimeStr = splitResult.length > 1 ? splitResult[1] : "";
                    double pressure = data.getHumidity().doubleValue();
                    // 判断是否为有问题的压力
                    boolean isHumSpecial = isSpecialValue(pressure);

                    String pressDisplay = getValueDisplay(pressure, false);
                    String pressureStatus = isHumSpecial ? "" : "Normal";
                    if (!isHumSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            // Property 1 selects the pressure alarm points. The thresholds are
                            // compared with pressure that has already been converted to the
                            // display unit.
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdHum = alarmThreshold.doubleValue();
                                    if ((point.getAlarmType() == 1 && pressure > thresholdHum) ||
                                            (point.getAlarmType() == 0 && pressure < thresholdHum)) {
                                        pressureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    csvContent.append(currentDateStr).append(",")
                            .append(currentTimeStr).append(",")
                            .append(pressDisplay).append(",")
                            .append(pressureStatus).append("\n");
                }
            } else {

                csvContent.append("Highest Temperature:").append(",").append(lastHighestTem).append(effTempUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(lastLowestTem).append(effTempUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(lastAveTem).append(effTempUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");

                // 添加 Mean Kinetic Temperature
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataList, isInMinutes);

                csvContent.append("Mean Kinetic Temperature:").append(",")
                        .append(lastMKT).append(effTempUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");
                // The combined layout repeats the start time, stop time and data point count on
                // the pressure lines.
                csvContent.append("Highest Pressure:").append(",").append(lastHighestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(lastLowestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(lastAveHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");
                // 添加空行
                csvContent.append("\n");

                // 表头
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append(",")
                        .append("Pressure").append(",")
                        .append("PressureStatus").append("\n");

                // 数据行
                for (DataPointDTO data : dataListConverted) {
                    String logTime1 = DataInfoUtils.convertToDisplayTime(data.getDataTime(), timeZone).format(fileDateFmt);
                    // 分割日期和时间
                    String[] splitResult = logTime1.split(" ");
                    String currentDateStr = splitResult[0];
                    String currentTimeStr = splitResult.length > 1 ? splitResult[1] : "";
                    double temperature = data.getTemperature().doubleValue();
                    double pressure = data.getHumidity().doubleValue();
                    // 判断是否为有问题的温度
                    boolean isTempSpecial = isSpecialValue(temperature);
                    // 判断是否为有问题的压力
                    boolean isHumSpecial = isSpecialValue(pressure);

                    String tempDisplay = getValueDisplay(temperature, true);
                    String pressDisplay = getValueDisplay(pressure, false);
                    String temperatureStatus = isTempSpecial ? "" : "Normal";
                    String pressureStatus = isHumSpecial ? "" : "Normal";
                    if (!isTempSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdTemp = alarmThreshold.doubleValue();
                                    if ((point.getAlarmType() == 1 && temperature > thresholdTemp) ||
                                            (point.getAlarmType() == 0 && temperature < thresholdTemp)) {
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!isHumSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdHum = alarmThreshold.doubleValue();
                                    if ((point.getAlarmType() == 1 && pressure > thresholdHum) ||
                                            (point.getAlarmType() == 0 && pressure < thresholdHum)) {
                                        pressureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    csvContent.append(currentDateStr).append(",")
                            .append(currentTimeStr).append(",")
                            .append(tempDisplay).append(",")
                            .append(temperatureStatus).append(",")
                            .append(pressDisplay).append(",")
                            .append(pressureStatus).append("\n");
                }
            }

            // 写入文件
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
                // 添加 BOM
                writer.write('\uFEFF');
                writer.write(csvContent.toString());
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                // A write failure is only printed. The user is not told, and the file may be left
                // partly written.
                e.printStackTrace();
            }
        } else {
            // 用户取消了保存操作
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 将数据存为 TXT 格式报告
     */
    public void exportTXTHistory(List<DataPointDTO> dataList) {
        // 创建文件选择器，选择保存路径
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt")
        );

        // 设置默认文件名（使用格式化后的日期和时间）
        String timestamp = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(PressureHistoryGraphController.historyId);
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        if (deviceSn == null) {
            deviceSn = "chart";
        }
        String defaultFileName = deviceSn + "_" + timestamp + ".txt";
        fileChooser.setInitialFileName(defaultFileName);

        // 显示保存对话框
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);

        // 校验用户选择的保存路径
        if (file == null) {
            System.out.println("用户取消了保存操作。");
            return;
        }

        // Unlike the CSV export, FileWriter uses the platform default charset and writes no byte
        // order mark. Any IOException is ignored without a trace.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // 创建文本内容
            String content = generateTxtReport(dataList);
            writer.write(content);

        } catch (IOException e) {
        }
    }

}
