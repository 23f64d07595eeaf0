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

public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {

    // ==================== 导出功能 ====================

    /**
     * 导出为CSV格式
     */
    public void exportCSV(List<DataPointDTO> dataPoints) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));

        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        // When no device info is loaded, the default file name falls back to "chart". The export
        // itself still reads device info on line 51 without a null check.
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        String defaultFileName = (deviceSn != null ? deviceSn : "chart") + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv";
        fileChooser.setInitialFileName(defaultFileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            StringBuilder csv = new StringBuilder();
            DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
            String timeZone = deviceInfoDTO.getTimeZone();
            ConfigContext.getDataInfoDTO();

            DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
            List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

            // 计算统计信息
            List<DataPointDTO> nonSpecialPoints = dataPoints.stream()
                    .filter(p -> !isSpecialValue(p.getTemperature()) && !isSpecialValue(p.getHumidity()))
                    .collect(Collectors.toList());

            // 转换温度单位到软件配置单位（国际化）
            List<DataPointDTO> convertedNonSpecialPoints = DataInfoUtils.convertTemperatureByDeviceConfig(nonSpecialPoints, deviceInfoDTO.getTemperatureUnit());
            // The full list, special values included, is converted separately because it feeds the
            // data rows and the trip length, while the filtered list feeds only the summary.
            List<DataPointDTO> convertedAllPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceInfoDTO.getTemperatureUnit());

            // 转换到软件配置单位用于导出（基于当前选择的单位）
            String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            // Both lists go through the same two conversions, device setting first and then
            // software unit, so the summary and the rows are expressed in the unit named by
            // tempUnit.
            List<DataPointDTO> exportNonSpecialPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(convertedNonSpecialPoints, deviceInfoDTO.getTemperatureUnit(), tempUnit);
            List<DataPointDTO> exportAllPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(convertedAllPoints, deviceInfoDTO.getTemperatureUnit(), tempUnit);

            // 标题部分
            csv.append("Data Report\n");
            csv.append("\n");

            // 获取当前日期格式

            String tempUnitForStatistics = tempUnit;

            // The date pattern is widened so a two-letter year prints four digits; a pattern such
            // as "yy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss". A pattern that already holds
            // "yyyy" would turn into "yyyyyyyy", and the same replace runs on line 81.
            DateTimeFormatter dataTimeFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

            // The header keeps only the part before the first space and uppercases it, so
            // "yyyy-MM-dd HH:mm:ss" becomes "YYYY-MM-DD". This label is reused as the first column
            // title of the data table.
            String currentDateFormat = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase().split(" ")[0];
            csv.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                    DateFormatManager.getInstance().getEffectiveTimezone(), currentDateFormat)).append("\n");

            // 使用 dataPoints 的最后一条数据的时间格式
            DataPointDTO lastPoint = dataPoints.get(dataPoints.size() - 1); // 取 dataPoints 的最后一条数据
            // The stop time comes from the last point in list order, so the list is assumed to be
            // sorted by time. The same assumption applies to the Data Point count on line 140.
            String stopTime = DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(), timeZone).format(dataTimeFormatter);
            String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(dataTimeFormatter);
            csv.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csv.append("\n"); // 空行

            // 获取 DeviceSetDTO 数据
            int secondInterval = deviceSetDTO.getSecondInterval();
            // Only the values 1 and 2 count as second-based logging. The flag changes how both the
            // log interval and the trip length are formatted.
            boolean isSecondLogging = (secondInterval == 1 || secondInterval == 2);
            String formattedInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isSecondLogging);

            csv.append("Device Configuration\n");
            csv.append("Device:").append(",").append(deviceInfoDTO.getProductModel()).append(",,,")
                    .append("Firmware:").append(",").append("V 2.0").append("\n");

            csv.append("Device ID:").append(",").append(deviceInfoDTO.getDeviceSn()).append(",,,")
                    .append("Log Interval/cycle:").append(",").append(formattedInterval).append("\n");

            // 根据 Stop Mode 输出相应的内容
            Integer stopMode = deviceInfoDTO.getStopMode();
            // Unboxing a null stopMode throws NullPointerException. Any value other than 1, 2 or 4
            // is labelled Temporary.
            if (stopMode == 1) {
                csv.append("Stop Mode:").append(",").append("Button").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) {
                csv.append("Stop Mode:").append(",").append("Software").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) {
                csv.append("Stop Mode:").append(",").append("USB").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else {
                csv.append("Stop Mode:").append(",").append("Temporary").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            }

            csv.append("\n");

            // 使用转换后的数据计算统计信息
            csv.append("Logging Summary\n");

            // 使用导出格式的统计信息计算（基于软件配置单位）
            DeviceInfoUtils.Stats exportStats = DeviceInfoUtils.calculateStats(exportNonSpecialPoints, deviceInfoDTO.getDeviceProperty());
            BigDecimal maxTemp = exportStats.getMaxTemperature();
            BigDecimal minTemp = exportStats.getMinTemperature();
            BigDecimal avgTemp = exportStats.getAvgTemperature();
            double mkt = exportStats.getMkt(); // 获取 MKT
            BigDecimal maxHumidity = exportStats.getMaxHumidity();
            BigDecimal minHumidity = exportStats.getMinHumidity();
            BigDecimal avgHumidity = exportStats.getAvgHumidity();

            String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone).format(dataTimeFormatter);
            String dataPointNum = String.valueOf(lastPoint.getDataNum()); // 提取 DataNum 字段并转换为字符串   Data Point:

            // The device property selects the layout. 0 is temperature only and 1 is humidity
            // only, and any other value falls into the combined branch that prints both blocks.
            if (deviceInfoDTO.getDeviceProperty() == 0) {
                // T模式：温度数据统计
                csv.append("Highest Temperature:").append(",").append(maxTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");

                // 使用 DeviceInfoUtils 提供的方法计算并格式化时间间隔
                String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedAllPoints, isSecondLogging);


                csv.append("Mean Kinetic Temperature:").append(",").append(mkt).append(tempUnitForStatistics).append(",,,")
                        .append("Trip Length:").append(",").append(tripLength).append("\n");

            } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                // H模式：湿度数据统计
                csv.append("Highest Humidity:").append(",").append(maxHumidity.toString()).append("%RH").append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHumidity.toString()).append("%RH").append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHumidity.toString()).append("%RH").append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
            } else {
                // TH模式：温度和湿度数据统计
                csv.append("Highest Temperature:").append(",").append(maxTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");

                // 使用 DeviceInfoUtils 提供的方法计算并格式化时间间隔
                String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedAllPoints, isSecondLogging);

                csv.append("Mean Kinetic Temperature:").append(",").append(mkt).append(tempUnitForStatistics).append(",,,")
                        .append("Trip Length:").append(",").append(tripLength).append("\n");

                csv.append("Highest Humidity:").append(",").append(maxHumidity.toString()).append("%RH").append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHumidity.toString()).append("%RH").append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHumidity.toString()).append("%RH").append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
            }

            // 表头
            csv.append("\n");
            // The header columns must match the field order of the data rows written for the same
            // device property further down.
            if (deviceInfoDTO.getDeviceProperty() == 0) {
                // T模式：年、时、温度、温度状态
                csv.append(currentDateFormat).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append("\n");
            } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                // H模式：年、时、湿度、湿度状态
                csv.append(currentDateFormat).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus").append("\n");
            } else {
                // TH模式：年、时、温度、温度状态、湿度、湿度状态
                csv.append(currentDateFormat).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus").append("\n");
            }

            // 数据行 - 使用所有数据点（包括特殊值）
            for (DataPointDTO point : exportAllPoints) {
                // Each row's date and time are split on the first space of the formatted value. If
                // the pattern has no space, the time column is left empty.
                String dataTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone).format(dataTimeFormatter);
                String[] dateTimeParts = dataTime.split(" ");
                String date = dateTimeParts[0];
                String time = dateTimeParts.length > 1 ? dateTimeParts[1] : "";

                if (deviceInfoDTO.getDeviceProperty() == 0) {
                    // T模式：只有温度
                    double tempValue = point.getTemperature().doubleValue();
                    boolean isTempSpecial = isSpecialValue(tempValue);

                    // 如果是特殊值，直接显示原始值；否则转换单位
                    double actualTempValue;
                    // Special values are written out as they are, because unit conversion would
                    // turn a marker into a meaningless temperature.
                    if (isTempSpecial) {
                        actualTempValue = tempValue; // 特殊值直接使用原始值
                    } else {
                        // 普通值从设备配置单位转换到软件配置单位
                        actualTempValue = DataInfoUtils.convertTemperatureValueToSoftwareUnit(tempValue, deviceInfoDTO.getTemperatureUnit().intValue(), tempUnit);
                    }

                    // 温度值显示
                    String displayTemp = getValueDisplay(actualTempValue, true);

                    // 温度状态
                    String tempStatus = isTempSpecial ? "" : "Normal";

                    // 检查温度报警
                    if (!isTempSpecial) {
                        // The first enabled alarm whose threshold is crossed marks the row and
                        // ends the search. Type 1 is an upper limit and type 0 a lower limit, and
                        // both comparisons are strict, so a value equal to the threshold stays
                        // Normal. Alarms with a null threshold are skipped.
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = threshold.doubleValue();
                                    if (alarm.getAlarmType() == 1 && tempValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && tempValue < thresholdValue) {
                                        tempStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    csv.append(date).append(",")
                            .append(time).append(",")
                            .append(displayTemp).append(",")
                            .append(tempStatus).append("\n");

                } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                    // H模式：只有湿度
                    double humValue = point.getHumidity().doubleValue();
                    boolean isHumiditySpecial = isSpecialValue(humValue);

                    String displayHum = getValueDisplay(humValue, false);
                    String humStatus = isHumiditySpecial ? "" : "Normal";

                    // 检查湿度报警
                    if (!isHumiditySpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = threshold.doubleValue();
                                    if (alarm.getAlarmType() == 1 && humValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && humValue < thresholdValue) {
                                        humStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // H模式下不输出特殊值行
                    if (!isHumiditySpecial) {
                        csv.append(date).append(",")
                                .append(time).append(",")
                                .append(displayHum).append(",")
                                .append(humStatus).append("\n");
                    }

                } else {
                    // TH模式：有温度和湿度
                    double tempValue = point.getTemperature().doubleValue();
                    double humValue = point.getHumidity().doubleValue();

                    boolean isTempSpecial = isSpecialValue(tempValue);
                    boolean isHumiditySpecial = isSpecialValue(humValue);

                    // The TH branch displays values from exportAllPoints without the extra
                    // per-value conversion used in T mode.
                    String displayTemp = getValueDisplay(tempValue, true);
                    String displayHum = getValueDisplay(humValue, false);

                    String tempStatus = isTempSpecial ? "" : "Normal";
                    String humStatus = isHumiditySpecial ? "" : "Normal";

                    // 检查报警
                    if (!isTempSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = threshold.doubleValue();
                                    if (alarm.getAlarmType() == 1 && tempValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && tempValue < thresholdValue) {
                                        tempStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!isHumiditySpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = threshold.doubleValue();
                                    if (alarm.getAlarmType() == 1 && humValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && humValue < thresholdValue) {
                                        humStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    csv.append(date).append(",")
                            .append(time).append(",")
                            .append(displayTemp).append(",")
                            .append(tempStatus).append(",")
                            .append(displayHum).append(",")
                            .append(humStatus).append("\n");
                }
            }

            // 写入文件（添加BOM以支持Excel正确显示UTF-8编码）
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"))) {
                // 写入BOM标记，确保Excel正确识别UTF-8编码
                writer.write('\ufeff');
                writer.write(csv.toString());
                // The UTF-8 encoding is stated explicitly, and the leading byte-order mark lets
                // spreadsheet programs detect the encoding before reading the text. A write
                // failure only prints a stack trace, and the user is not told.
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 导出为TXT格式
     */
    public void exportTXT(List<DataPointDTO> dataPoints) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt"));

        // 使用当前时间作为文件名的时间部分
        String currentTimestamp = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        // 获取设备SN
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;

        // 根据是否有设备SN动态生成文件名
        String fileName = (deviceSn != null ? deviceSn : "chart") + "_" + currentTimestamp + ".txt";
        fileChooser.setInitialFileName(fileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file == null) {
            System.out.println("用户取消了保存操作。");
            return;
        }

        // The TXT export uses FileWriter, which takes the platform default charset and writes no
        // byte-order mark, unlike the CSV export. The report is built inside the try block, so an
        // IOException from either building or writing is silently ignored.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // 生成TXT内容
            String txtContent = generateTxtReport(dataPoints);
            writer.write(txtContent);
        } catch (IOException e) {
            // 写入失败时不做处理
        }
    }

}
