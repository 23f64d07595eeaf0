package com.example.usbconfig.controller;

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

/**
 * Exports a stored history record to CSV or TXT; every query is keyed by the static historyId, so
 * both exports describe whichever history was selected last.
 */
public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    private static int historyId;
    public void exportCSVHistory(List<DataPointDTO> allData) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));
        // queryOldDeviceInfo may return null, yet the timezone and later fields are read from it
        // unconditionally, so the null check in the next lines only guards the serial number.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String timeZone = deviceInfoDTO.getTimeZone();
        String deviceSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String time = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String defaultFileName = (deviceSn != null ? deviceSn : "chart") + "_" + time + ".csv";
        fileChooser.setInitialFileName(defaultFileName);
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            StringBuilder csv = new StringBuilder();
            DeviceSetDTO oldDeviceSetInfo = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
            List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
            // Readings where temperature or humidity is a special value are dropped only for the
            // summary statistics; the per-row table below still lists every point from allData.
            List<DataPointDTO> filterAllData = allData.stream()
                    .filter(p -> !isSpecialValue(p.getTemperature())
                            && !isSpecialValue(p.getHumidity()))
                    .collect(Collectors.toList());
            csv.append("Data Report\n");
            csv.append("\n");
            String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            String targetTemperatureUnit = effectiveTempUnit;
            // dataPoint (filtered) feeds the statistics, while dataPointAll (unfiltered) feeds the
            // rows; both are converted from the device's unit to the software's effective unit so
            // the printed figures match the unit suffix.
            List<DataPointDTO> dataPoint = DataInfoUtils.convertTemperatureToSoftwareUnit(filterAllData, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
            List<DataPointDTO> dataPointAll = DataInfoUtils.convertTemperatureToSoftwareUnit(allData, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
            String formatString = DateFormatManager.getInstance().getFormatString();
            // Widens a two-digit year to four digits for the CSV, e.g. "yy/MM/dd HH:mm:ss" becomes
            // "yyyy/MM/dd HH:mm:ss"; a pattern that already holds "yyyy" would turn into
            // "yyyyyyyy".
            String csvTimePattern = formatString.replace("yy", "yyyy");
            DateTimeFormatter csvTimeFormatter = DateTimeFormatter.ofPattern(csvTimePattern);
            // The uppercased pattern is used as the header text shown to the reader and as the
            // first column title of the data table, not as a formatter.
            String timeFormatDisplay = csvTimePattern.toUpperCase();
            csv.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                    DateFormatManager.getInstance().getEffectiveTimezone(),
                    timeFormatDisplay)).append("\n");
            // The stop time and the data point count come from the last element of allData, so
            // allData must be non-empty and in time order; an empty list throws
            // IndexOutOfBoundsException.
            DataPointDTO dataPoint1 = allData.get(allData.size() - 1);
            String stopTime = DataInfoUtils.convertToDisplayTime(dataPoint1.getDataTime(), timeZone)
                    .format(csvTimeFormatter);
            String fileCreatedTime = DateFormatManager.getInstance()
                    .convertToDisplayTime(LocalDateTime.now())
                    .format(csvTimeFormatter);
            csv.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csv.append("\n");
            // A second interval of 1 or 2 sets isLimit, which changes how both the log interval
            // and the trip length are formatted.
            int secondInstance = oldDeviceSetInfo.getSecondInterval();
            boolean isLimit = secondInstance == 1 || secondInstance == 2;
            String collectInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isLimit);
            csv.append("Device Configuration").append("\n");
            csv.append("Device:").append(",").append(deviceInfoDTO.getProductModel()).append(",,,").
                    append("Firmware:").append(",").append("V 2.0").append("\n");
            csv.append("Device ID:").append(",").append(deviceInfoDTO.getDeviceSn()).append(",,,")
                    .append("Log Interval/cycle:").append(",").append(collectInterval).append("\n");
            Integer stopMode = deviceInfoDTO.getStopMode();
            // Stop mode codes: 1 is Button, 2 is Software, 4 is USB, and any other value,
            // including 3, is reported as Temporary; a null stopMode throws on unboxing.
            if (stopMode == 1) {
                csv.append("Stop Mode:").append(",").append("Button").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) {
                csv.append("Stop Mode:").append(",").append("Software").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) {
                csv.append("Stop Mode:").append(",").append("USB").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else {
                csv.append("Stop Mode:").append(",").append("Temporary").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            }
            csv.append("\n");
            csv.append("Logging Summary\n");
            // Statistics use only the filtered, unit-converted points, so special readings never
            // affect the highest, lowest, average or mean kinetic values.
            DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(dataPoint, deviceInfoDTO.getDeviceProperty());
            BigDecimal maxTemp = stats.getMaxTemperature();
            BigDecimal minTemp = stats.getMinTemperature();
            BigDecimal avgTemp = stats.getAvgTemperature();
            double mkt = stats.getMkt();
            BigDecimal maxHum = stats.getMaxHumidity();
            BigDecimal minHum = stats.getMinHumidity();
            BigDecimal avgHum = stats.getAvgHumidity();
            String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone)
                    .format(csvTimeFormatter);
            // The "Data Point" figure is the last point's own data number, not the size of the
            // exported list.
            String dataPointNum = String.valueOf(dataPoint1.getDataNum());
            // Device property selects the layout: 0 is temperature only, 1 is humidity only, and
            // any other value writes both columns.
            if (deviceInfoDTO.getDeviceProperty() == 0) {
                csv.append("Highest Temperature:").append(",").append(maxTemp)
                        .append(targetTemperatureUnit).append(",,,").append("Start Time/First Point:")
                        .append(",").append(startTime).append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp)
                        .append(targetTemperatureUnit).append(",,,").append("Stop Time:")
                        .append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp)
                        .append(targetTemperatureUnit).append(",,,").append("Data Point:")
                        .append(",").append(dataPointNum).append("\n");
                // Trip length is computed from the unfiltered, unconverted allData, since it
                // depends only on timestamps.
                String durationStr = DeviceInfoUtils.calculateFormattedDuration(allData, isLimit);
                csv.append("Mean Kinetic Temperature:").append(",").append(mkt)
                        .append(targetTemperatureUnit).append(",,,").append("Trip Length:")
                        .append(",").append(durationStr).append("\n");
                csv.append("\n");
                csv.append(timeFormatDisplay).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus")
                        .append("\n");
                for (DataPointDTO point : dataPointAll) {
                    String formatted = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone)
                            .format(csvTimeFormatter);
                    // The formatted time is split at the first space into date and time columns; a
                    // pattern without a space leaves the time column empty.
                    String[] parts = formatted.split(" ");
                    String datePart = parts[0];
                    String timePart = parts.length > 1 ? parts[1] : "";
                    double temp = point.getTemperature().doubleValue();
                    boolean tempSpecial = isSpecialValue(temp);
                    // Special values are still written through getValueDisplay, but their status
                    // cell stays blank and no alarm is checked.
                    String tempValue = getValueDisplay(temp, true);
                    String tempStatus = tempSpecial ? "" : "Normal";
                    if (!tempSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            // Only enabled alarms (status 1) for temperature (property 0) apply;
                            // type 1 is an upper limit tripped above it and type 0 a lower limit
                            // tripped below it, and the first match wins.
                            if (alarm.getAlarmStatus() == 1
                                    && alarm.getAlarmProperty() == 0) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                // A threshold-less alarm is skipped rather than treated as never
                                // or always tripped.
                                if (thresholdBD == null) {
                                    continue;
                                }
                                // Rows have been converted to the software unit, but thresholds
                                // are compared as stored, so both must share a unit for the status
                                // to be right.
                                double limit = thresholdBD.doubleValue();
                                if ((alarm.getAlarmType() == 1 && temp > limit)
                                        || (alarm.getAlarmType() == 0 && temp < limit)) {
                                    tempStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    csv.append(datePart).append(",")
                            .append(timePart).append(",")
                            .append(tempValue).append(",")
                            .append(tempStatus)
                            .append("\n");
                }
            } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                csv.append("Highest Humidity:").append(",").append(maxHum.toString())
                        .append("%RH").append(",,,").append("Start Time/First Point:").append(",")
                        .append(startTime).append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHum.toString())
                        .append("%RH").append(",,,").append("Stop Time:").append(",")
                        .append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHum.toString())
                        .append("%RH").append(",,,").append("Data Point:").append(",")
                        .append(dataPointNum).append("\n");
                csv.append("\n");
                csv.append(timeFormatDisplay).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus")
                        .append("\n");
                for (DataPointDTO point : dataPointAll) {
                    String formatted = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone)
                            .format(csvTimeFormatter);
                    String[] parts = formatted.split(" ");
                    String datePart = parts[0];
                    String timePart = parts.length > 1 ? parts[1] : "";
                    double hum = point.getHumidity().doubleValue();
                    boolean humSpecial = isSpecialValue(hum);
                    String humValue = getValueDisplay(hum, false);
                    String humStatus = humSpecial ? "" : "Normal";
                    if (!humSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            // Same alarm rule as for temperature, limited to humidity alarms
                            // (property 1).
                            if (alarm.getAlarmStatus() == 1
                                    && alarm.getAlarmProperty() == 1) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                double limit = thresholdBD.doubleValue();
                                if ((alarm.getAlarmType() == 1 && hum > limit)
                                        || (alarm.getAlarmType() == 0 && hum < limit)) {
                                    humStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    csv.append(datePart).append(",")
                            .append(timePart).append(",")
                            .append(humValue).append(",")
                            .append(humStatus)
                            .append("\n");

                }
            } else {
                // Combined devices repeat the temperature and humidity summary lines, so the start
                // time, stop time and point count appear twice.
                csv.append("Highest Temperature:").append(",").append(maxTemp)
                        .append(targetTemperatureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime)
                        .append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp)
                        .append(targetTemperatureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp)
                        .append(targetTemperatureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
                String durationStr = DeviceInfoUtils.calculateFormattedDuration(allData, isLimit);
                csv.append("Mean Kinetic Temperature:").append(",").append(mkt).append(targetTemperatureUnit)
                        .append(",,,").append("Trip Length:").append(",").append(durationStr)
                        .append("\n");
                csv.append("Highest Humidity:").append(",").append(maxHum.toString())
                        .append("%RH").append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime)
                        .append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHum.toString())
                        .append("%RH").append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHum.toString())
                        .append("%RH").append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
                csv.append("\n");
                csv.append(timeFormatDisplay).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus")
                        .append("\n");
                for (DataPointDTO point : dataPointAll) {
                    String formatted = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone)
                            .format(csvTimeFormatter);
                    String[] parts = formatted.split(" ");
                    String datePart = parts[0];
                    String timePart = parts.length > 1 ? parts[1] : "";
                    double temp = point.getTemperature().doubleValue();
                    double hum = point.getHumidity().doubleValue();
                    boolean tempSpecial = isSpecialValue(temp);
                    boolean humSpecial = isSpecialValue(hum);
                    String tempValue = getValueDisplay(temp, true);
                    String humValue = getValueDisplay(hum, false);
                    String tempStatus = tempSpecial ? "" : "Normal";
                    String humStatus = humSpecial ? "" : "Normal";
                    // Temperature and humidity statuses are decided separately, so one column can
                    // read Alarm while the other reads Normal.
                    if (!tempSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                double limit = thresholdBD.doubleValue();
                                if ((alarm.getAlarmType() == 1 && temp > limit)
                                        || (alarm.getAlarmType() == 0 && temp < limit)) {
                                    tempStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    if (!humSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                double limit = thresholdBD.doubleValue();
                                if ((alarm.getAlarmType() == 1 && hum > limit)
                                        || (alarm.getAlarmType() == 0 && hum < limit)) {
                                    humStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }

                    csv.append(datePart).append(",")
                            .append(timePart).append(",")
                            .append(tempValue).append(",")
                            .append(tempStatus).append(",")
                            .append(humValue).append(",")
                            .append(humStatus)
                            .append("\n");
                }
            }
            // The file is written as UTF-8 with a leading byte order mark so spreadsheet programs
            // detect the encoding; failures are only printed and the user gets no message.
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
                // UTF-8 byte order mark
                writer.write('\ufeff');
                writer.write(csv.toString());
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    public void exportTXTHistory(List<DataPointDTO> allData) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt"));
        // The default file name timestamp uses the display timezone, e.g. serial "A1" at 2:05:09
        // pm on a given day gives "A1_<yyyyMMdd>140509.txt"; "chart" replaces a missing serial.
        String currentTime = DateFormatManager.getInstance()
                .convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String defaultFileName = (deviceSn != null ? deviceSn : "chart") + "_" + currentTime + ".txt";
        fileChooser.setInitialFileName(defaultFileName);
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            // FileWriter uses the platform default charset, unlike the CSV export, and any
            // IOException, including one raised while building the report, is swallowed silently.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                String report = generateTxtReport(allData);
                writer.write(report);
            } catch (IOException e) {
            }
        } else {
            System.out.println("用户取消了保存操作。");
        }
    }

}
