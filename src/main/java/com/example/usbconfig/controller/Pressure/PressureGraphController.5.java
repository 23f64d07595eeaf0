package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import javafx.fxml.Initializable;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * 导出数据点为 CSV 文件
     *
     * @param dataPointList 要导出的数据点列表
     */
    public void exportCSV(List<DataPointDTO> dataPointList) {
        // 创建 FileChooser
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");

        // 设置文件扩展名过滤器
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(filter);

        // 自动生成默认文件名
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String deviceSnStr = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String prefix = deviceSnStr == null ? "chart" : deviceSnStr;

        // The file-name timestamp uses the display time zone, matching the times written inside
        // the report.
        String dateTimeInfo = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")); // 生成当前日期时间字符串
        String defaultFileName = prefix + "_" + dateTimeInfo + ".csv"; // 设置默认文件名
        fileChooser.setInitialFileName(defaultFileName);

        // 显示保存文件对话框
        Stage primaryStage = StageContext.primaryStage;
        File file = fileChooser.showSaveDialog(primaryStage);

        if (file != null) {
            StringBuilder csvContent = new StringBuilder();

            // This second lookup is not null-checked, unlike the one used for the file name, so a
            // missing device info throws once the user has confirmed the dialog.
            DeviceInfoDTO deviceInfoData = ConfigContext.getDeviceInfoDTO();
            String deviceTimeZone = deviceInfoData.getTimeZone();
            ConfigContext.getDataInfoDTO();

            DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
            List<AlarmPointDTO> alarmPointList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
            // 过滤掉温度或压力为特殊值的数据点
            List<DataPointDTO> validTemperatureDataPointList = dataPointList.stream()
                    .filter(dp -> !isSpecialValue(dp.getTemperature()) && !isSpecialValue(dp.getHumidity()))
                    .collect(Collectors.toList());
            csvContent.append("Data Report\n\n");
            String temperatureUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? "°F" : "°C";
            String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            int pressureUnitIndex;
            if ("psi".equalsIgnoreCase(pressureUnit)) {
                pressureUnitIndex = 0;
            } else if ("bar".equalsIgnoreCase(pressureUnit)) {
                pressureUnitIndex = 1;
            } else {
                pressureUnitIndex = 2;
            }

            // The device format's two-digit year pattern is widened to four digits so exported
            // dates are unambiguous; the same widened pattern is printed in the header note so the
            // file states the format its timestamps use.
            DateTimeFormatter rawDateTimeFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));
            String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
            csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]"
                    , effectiveTimezone
                    , DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase())
            ).append("\n");

            // Takes the last element without a size check, so an empty dataPointList throws
            // IndexOutOfBoundsException here, after the user has already picked a file; its
            // getDataNum() is reported as the point count rather than the list size.
            DataPointDTO lastDataPoint = dataPointList.get(dataPointList.size() - 1); // 数据点最后一项
            String stopTime = DataInfoUtils.convertToDisplayTime(lastDataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
            String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(rawDateTimeFormatter);
            csvContent.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csvContent.append("\n");

            // A second-interval setting of 1 or 2 switches interval formatting and trip-length
            // calculation into the sub-minute timestamp mode.
            int deviceTimeZoneEnv = deviceSetDTO.getSecondInterval();
            boolean timestamp2DMode = deviceTimeZoneEnv == 1 || deviceTimeZoneEnv == 2;
            Integer collectInterval = deviceInfoData.getCollectInterval();
            String intervalStr = formatLogInterval(collectInterval, timestamp2DMode);
            csvContent.append("Device Configuration\n");
            csvContent.append("Device:").append(",").append(deviceInfoData.getProductModel()).append(",,,").append("Firmware:").append(",").append("V 2.0").append("\n");
            csvContent.append("Device ID:").append(",").append(deviceInfoData.getDeviceSn()).append(",,,").append("Log Interval/cycle:").append(",").append(intervalStr).append("\n");
            Integer stopMode = deviceInfoData.getStopMode();
            // stopMode is unboxed for the comparison, so a null value throws NullPointerException;
            // unknown codes fall through to Temporary.
            if (stopMode == 1) { // 按钮停止
                csvContent.append("Stop Mode:").append(",").append("Button").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) { // 软件停止
                csvContent.append("Stop Mode:").append(",").append("Software").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) { // USB 模式
                csvContent.append("Stop Mode:").append(",").append("USB").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            } else { // 默认 temporary
                csvContent.append("Stop Mode:").append(",").append("Temporary").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            }
            csvContent.append("\n");

            csvContent.append("Logging Summary\n");
            int placeHolder = deviceSetDTO.getPlaceholder();
            String softTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            List<DataPointDTO> convertedValidList = DataInfoUtils.convertTemperatureToSoftwareUnit(validTemperatureDataPointList, deviceInfoData.getTemperatureUnit(), softTemperatureUnit);
            // Both the filtered and the full list are converted to the software temperature unit
            // so statistics and rows use the unit named in the headers.
            List<DataPointDTO> convertedList = DataInfoUtils.convertTemperatureToSoftwareUnit(dataPointList, deviceInfoData.getTemperatureUnit(), softTemperatureUnit);
            String softwarePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            PressureUnit preUnit = PressureUnit.fromSymbol(softwarePressureUnit);
            // Pressure is stored in the humidity field in kPa and converted in place; only
            // convertedList is touched, so the statistics built from convertedValidList stay in
            // kPa while rows are shown in the software unit. When fromSymbol finds no match the
            // values stay in kPa.
            for (DataPointDTO dataPoint : convertedList) {
                if (dataPoint.getHumidity() != null && preUnit != null) {
                    BigDecimal value = preUnit.convertFromKpa(dataPoint.getHumidity());
                    dataPoint.setHumidity(value); // 将转换后的值重新赋值给 datapoint
                }
            }
            DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(convertedValidList, placeHolder);
            // 最大温度、最小温度、平均温度
            BigDecimal maxTemperature = stats.getMaxTemperature();
            BigDecimal minTemperature = stats.getMinTemperature();
            BigDecimal avgTemperature = stats.getAvgTemperature();
            double mkt = stats.getMkt();
            String effectivePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            PressureUnit unit = PressureUnit.fromSymbol(effectivePressureUnit);
            // 最大压力、最小压力、平均压力
            BigDecimal maxPressure = stats.getMaxHumidity();
            BigDecimal minPressure = stats.getMinHumidity();
            BigDecimal avgPressure = stats.getAvgHumidity();


            String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoData.getStartTime(), deviceTimeZone).format(rawDateTimeFormatter);
            String dataPointSize = String.valueOf(lastDataPoint.getDataNum());
            // placeHolder chooses the report layout: 1 is temperature only, 4 is pressure only,
            // and any other value writes both columns.
            if (placeHolder == 1) {
                csvContent.append("Highest Temperature:").append(",").append(maxTemperature).append(temperatureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(minTemperature).append(temperatureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(avgTemperature).append(temperatureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataPointList, timestamp2DMode);
                csvContent.append("Mean Kinetic Temperature:").append(",").append(mkt).append(temperatureUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",").append("HH:MM:SS").append(",").append("Temperature").append(",").append("TemperatureStatus").append("\n");
                for (DataPointDTO dataPoint : convertedList) {
                    String dateTime = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
                    // The formatted date-time is split on the first space into date and time
                    // columns; a format with no space leaves the time column empty, and a format
                    // with extra spaces drops everything after the second token.
                    String[] split = dateTime.split(" ");
                    String datePart = split[0];
                    String timePart = split.length > 1 ? split[1] : "";
                    double temperature = dataPoint.getTemperature().doubleValue();
                    boolean speicialValue = isSpecialValue(temperature);
                    String temperatureDisplay = getValueDisplay(temperature, true);
                    String temperatureStatus = speicialValue ? "" : "Normal";
                    if (!speicialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            // Only enabled alarms (status 1) on temperature (property 0) apply;
                            // type 1 fires above the threshold and type 0 below it, and the first
                            // match marks the row as Alarm. Thresholds equal to the reading do not
                            // trigger.
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) { // 1-使能 0-温度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double threshold = alarmThreshold.doubleValue();
                                    if ((alarmPoint.getAlarmType() == 1 && temperature > threshold) || (alarmPoint.getAlarmType() == 0 && temperature < threshold)) { // 超高、超低告警
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    String line = String.format("%s,%s,%s,%s\n", datePart, timePart, temperatureDisplay, temperatureStatus);
                    csvContent.append(line);
                }
            } else if (placeHolder == 4) {
                // maxPressure and the other pressure statistics are dereferenced with toString, so
                // a null statistic throws here, unlike the temperature path which appends null as
                // text.
                csvContent.append("Highest Pressure:").append(",").append(maxPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(minPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(avgPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",").append("HH:MM:SS").append(",").append("Pressure").append(",").append("PressureStatus").append("\n");
                for (DataPointDTO dataPoint : convertedList) {
                    String dateTime = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
                    String[] split = dateTime.split(" ");
                    String datePart = split[0];
                    String timePart = split.length > 1 ? split[1] : "";
                    double humidity = dataPoint.getHumidity().doubleValue();
                    boolean isHumiditySpecialValue = isSpecialValue(humidity);
                    String humidityDisplay = getValueDisplay(humidity, false);
                    String humidityStatus = isHumiditySpecialValue ? "" : "Normal";
                    // In pressure-only layout a point with a special pressure value produces no
                    // row at all, so row count can be smaller than the reported Data Point total.
                    if (!isHumiditySpecialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            // Alarm property 1 is matched against the pressure reading held in the
                            // humidity field; a null threshold skips just that alarm and keeps
                            // checking the rest.
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) { // 1-使能 1-湿度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold == null) {
                                    continue;
                                }
                                double threshold = alarmThreshold.doubleValue();
                                if ((alarmPoint.getAlarmType() == 1 && humidity > threshold) || (alarmPoint.getAlarmType() == 0 && humidity < threshold)) { // 超高、超低告警
                                    humidityStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                        if (!isHumiditySpecialValue) {
                            String line = String.format("%s,%s,%s,%s\n", datePart, timePart, humidityDisplay, humidityStatus);
                            csvContent.append(line);
                        }
                    }
                }
            } else {
                csvContent.append("Highest Temperature:").append(",").append(maxTemperature).append(temperatureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(minTemperature).append(temperatureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(avgTemperature).append(temperatureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataPointList, timestamp2DMode);
                csvContent.append("Mean Kinetic Temperature:").append(",").append(mkt).append(temperatureUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");
                csvContent.append("Highest Pressure:").append(",").append(maxPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(minPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(avgPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                csvContent.append("\n");
                // Combined layout writes one row per point with both columns, leaving a status
                // blank only for the value that is special.
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",").append("HH:MM:SS").append(",").append("Temperature").append(",").append("TemperatureStatus").append(",").append("Pressure").append(",").append("PressureStatus").append("\n");
                for (DataPointDTO dataPoint : convertedList) {
                    String dateTime = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
                    String[] split = dateTime.split(" ");
                    String datePart = split[0];
                    String timePart = split.length > 1 ? split[1] : "";
                    double temperature = dataPoint.getTemperature().doubleValue();
                    double humidity = dataPoint.getHumidity().doubleValue();
                    boolean isTemperatureSpecialValue = isSpecialValue(temperature);
                    boolean isHumiditySpecialValue = isSpecialValue(humidity);
                    String temperatureDisplay = getValueDisplay(temperature, true);
                    String humidityDisplay = getValueDisplay(humidity, false);
                    String temperatureStatus = isTemperatureSpecialValue ? "" : "Normal";
                    String humidityStatus = isHumiditySpecialValue ? "" : "Normal";
                    if (!isTemperatureSpecialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) { // 1-使能 0-温度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double threshold = alarmThreshold.doubleValue();
                                    if ((alarmPoint.getAlarmType() == 1 && temperature > threshold) || (alarmPoint.getAlarmType() == 0 && temperature < threshold)) { // 超高、超低告警
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Pressure alarms are evaluated independently of the temperature result, so a
                    // row can show Alarm in one column and Normal in the other.
                    if (!isHumiditySpecialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) { // 1-使能 1-湿度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold == null) {
                                    continue;
                                }
                                double threshold = alarmThreshold.doubleValue();
                                if ((alarmPoint.getAlarmType() == 1 && humidity > threshold) || (alarmPoint.getAlarmType() == 0 && humidity < threshold)) { // 超高、超低告警
                                    humidityStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    String line = String.format("%s,%s,%s,%s,%s,%s\n", datePart, timePart, temperatureDisplay, temperatureStatus, humidityDisplay, humidityStatus);
                    csvContent.append(line);
                }
            }
            // 写入 CSV 文件，确保使用 UTF-8 编码并添加 BOM
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                // 添加 BOM 以确保 Excel 正确识别编码
                writer.write('\uFEFF');
                writer.write(csvContent.toString());
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 导出数据点为 TXT 文件
     *
     * @param dataPointList 要导出的数据点列表
     */
    public void exportTXT(List<DataPointDTO> dataPointList) {
        // 创建 FileChooser
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");

        // 设置文件扩展名过滤器
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt");
        fileChooser.getExtensionFilters().add(filter);

        // 自动生成默认文件名
        String dateTimeInfo = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")); // 生成当前日期时间字符串
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String deviceSnStr = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String prefix = deviceSnStr == null ? "chart" : deviceSnStr;
        String defaultFileName = prefix + "_" + dateTimeInfo + ".txt"; // 设置默认文件名
        fileChooser.setInitialFileName(defaultFileName);

        // 显示保存文件对话框
        Stage primaryStage = StageContext.primaryStage;
        File file = fileChooser.showSaveDialog(primaryStage);

        if (file != null) {
            // 使用用户选择的文件路径
            File defaultFile = file; // 保存的文件

            // FileWriter uses the platform default charset, so unlike the CSV export the TXT
            // file's encoding depends on the machine running the tool.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(defaultFile))) {
                // 生成 TXT 内容
                String txtContent = generateTxtReport(dataPointList);
                // 写入 TXT 文件
                writer.write(txtContent);
            } catch (IOException e) {
                // 写入失败时忽略
            }

        } else {
            System.out.println("用户取消了保存操作。");
        }
    }
}
