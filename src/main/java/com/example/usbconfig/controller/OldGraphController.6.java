package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;

/**
 * 数据图表和列表信息
 * 主控制器，整合折线图绘制、数据列表展示、图标导出和刷新
 *
 */
public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {
    private XYSeries tempSeries;
    private XYSeries humSeries;
    private ChartPanel chartPanel;
    private List<AlarmPointDTO> cachedAlarmPoints;

    /**
     * 以TXT格式生成温湿度数据报告
     *
     * @param dataPoints 包含传感器读数的数据点列表
     * @return 生成的 TXT 报告内容
     */
    private String generateTxtReport(List<DataPointDTO> dataPoints) {
        // 使用 StringBuilder 构建报告内容
        StringBuilder txtContent = new StringBuilder();

        // 获取设备信息的相关配置参数
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String deviceTimezone = deviceInfo.getTimeZone(); // 设备时区
        ConfigContext.getDataInfoDTO();

        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

        // 从数据点列表中新建一个过滤后的遍历
        List<DataPointDTO> filteredDataPoints = dataPoints.stream()
                .filter(dataPoint -> !isSpecialValue(dataPoint.getTemperature()) && !isSpecialValue(dataPoint.getHumidity()))
                .collect(Collectors.toList());


        //将设备记录的温度单位转换为原始温度单位，以便统一计算统计量
        filteredDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(filteredDataPoints, deviceInfo.getTemperatureUnit());
        // This list keeps the paused and error points, so the detail rows can show them as "Pause"
        // or "Error". The filtered list above is used only for the summary statistics.
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceInfo.getTemperatureUnit());
        //根据显示单位将温度转换为目标单位
        String softUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // The device-unit conversion must run before the software-unit conversion, because this
        // step takes the device unit as its source unit.
        filteredDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfo.getTemperatureUnit(), softUnit);

        convertedDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(convertedDataPoints, deviceInfo.getTemperatureUnit(), softUnit);


        // 3. 构建报告标题部分
        txtContent.append("Data Report\n\n");
        // 定义温度单位
        String unit = softUnit;
        // Widens a two-digit year to four digits; for example "yy/MM/dd HH:mm:ss" becomes
        // "yyyy/MM/dd HH:mm:ss".
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

        // 获取时区信息
        String timeZoneInfo = DateFormatManager.getInstance().getEffectiveTimezone();
        // This upper-cased copy is only a label for the header. For example, "yyyy-MM-dd HH:mm:ss"
        // becomes "YYYY-MM-DD HH:MM:SS", and its first space-separated token "YYYY-MM-DD" is used
        // as the date column title.
        String format = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase() ;
        // 时区和时间格式说明
        String dateFormatType = format.split(" ")[0];
        txtContent.append(String.format(
                "Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]", timeZoneInfo, dateFormatType)
        ).append("\n");
        // 4. 格式化开始和结束时间
        DataPointDTO lastDataPoint = dataPoints.get(dataPoints.size() - 1);

        // The stop time comes from the last element of the unfiltered list, so the list must not
        // be empty and its last point must be the latest one. Paused or error points still count
        // here.
        String stopTime = DataInfoUtils.convertToDisplayTime(lastDataPoint.getDataTime(), deviceTimezone).format(formatter);
        String currentTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(formatter);
        txtContent.append("File Created Time: ").append(currentTime).append("\n\n");


        // 5. 获取采样间隔和日志间隔
        int sampleInterval = deviceSetDTO.getSecondInterval();
        // Sample intervals of 1 or 2 are treated as fast mode when the log interval text is
        // formatted.
        boolean isFastTime = (sampleInterval == 1) || (sampleInterval == 2);
        String logInterval = formatLogInterval(deviceInfo.getCollectInterval(), isFastTime);

        // 6. 构建设备配置信息部分
        txtContent.append("Device Configuration\n");
        txtContent.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        txtContent.append("Firmware: ").append("V 2.0").append("\n");
        txtContent.append("Device ID: ").append(deviceInfo.getDeviceSn()).append("\n");
        txtContent.append("Log Interval/cycle: ").append(logInterval).append("\n");

        // 7. 根据停止模式输出对应信息
        switch (deviceInfo.getStopMode()) {
            // Only 1, 2 and 4 have their own labels; every other stop mode value, including 3, is
            // reported as Temporary.
            case 1:
                txtContent.append("Stop Mode: Button\n");
                break;
            case 2:
                txtContent.append("Stop Mode: Software\n");
                break;
            case 4:
                txtContent.append("Stop Mode: USB\n");
                break;
            default:
                txtContent.append("Stop Mode: Temporary\n");
        }
        txtContent.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");

        // 8. 构建记录总结部分
        txtContent.append("Logging Summary\n");
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(filteredDataPoints, deviceInfo.getDeviceProperty());
        // 获取统计数据
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHum = stats.getMaxHumidity();
        BigDecimal minHum = stats.getMinHumidity();
        BigDecimal avgHum = stats.getAvgHumidity();

        // 格式化记录的开始和结束时间
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(), deviceTimezone).format(formatter);
        // The reported point count is the last point's own number, not the size of the list, so
        // skipped or filtered points do not change it.
        String dataPointNum = String.valueOf(lastDataPoint.getDataNum());

        // Device property 0 means temperature only, 1 means humidity only, and any other value
        // means both. The header and the detail rows use the same branching, so their columns stay
        // aligned.
        if (deviceInfo.getDeviceProperty() == 0) { // 温度记录模式
            // 温度数据摘要部分
            txtContent.append("Highest Temperature: ").append(maxTemp).append(unit).append("\n");
            txtContent.append("Start Time/First Point: ").append(startTime).append("\n");
            txtContent.append("Lowest Temperature: ").append(minTemp).append(unit).append("\n");
            txtContent.append("Stop Time: ").append(stopTime).append("\n");
            txtContent.append("Average Temperature: ").append(avgTemp).append(unit).append("\n");
            txtContent.append("Data Point: ").append(dataPointNum).append("\n");
            txtContent.append("Mean Kinetic Temperature: ").append(mkt).append(unit).append("\n");

            // 数据点表头
            txtContent.append(String.format("%-12s%-10s%-12s%-20s\n",
                    dateFormatType, "HH:MM:SS", "Temperature", "TemperatureStatus"));
        } else if (deviceInfo.getDeviceProperty() == 1) { // 湿度记录模式
            // 湿度数据摘要部分
            txtContent.append("Start Time/First Point: ").append(startTime).append("\n");
            txtContent.append("Stop Time: ").append(stopTime).append("\n");
            txtContent.append("Data Point: ").append(dataPointNum).append("\n");
            txtContent.append("Highest Humidity: ").append(maxHum).append("%RH\n");
            txtContent.append("Lowest Humidity: ").append(minHum).append("%RH\n");
            txtContent.append("Average Humidity: ").append(avgHum).append("%RH\n\n");

            // 数据点表头
            txtContent.append(String.format("%-12s%-10s%-12s%-20s\n",
                    dateFormatType, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else { // 温度 + 湿度模式
            // 温湿度数据摘要部分
            txtContent.append("Highest Temperature: ").append(maxTemp).append(unit).append("\n");
            txtContent.append("Start Time/First Point: ").append(startTime).append("\n");
            txtContent.append("Lowest Temperature: ").append(minTemp).append(unit).append("\n");
            txtContent.append("Stop Time: ").append(stopTime).append("\n");
            txtContent.append("Average Temperature: ").append(avgTemp).append(unit).append("\n");
            txtContent.append("Data Point: ").append(dataPointNum).append("\n");
            txtContent.append("Mean Kinetic Temperature: ").append(mkt).append(unit).append("\n");
            txtContent.append("Highest Humidity: ").append(maxHum).append("%RH\n");
            txtContent.append("Lowest Humidity: ").append(minHum).append("%RH\n");
            txtContent.append("Average Humidity: ").append(avgHum).append("%RH\n\n");

            // 数据点表头
            txtContent.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    dateFormatType, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        // 10. 构建数据点详细信息
        for (DataPointDTO dp : convertedDataPoints) {
            // 格式化时间
            String[] times = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), deviceTimezone).format(formatter).split(" ");
            // Splitting on a space assumes the pattern is exactly a date part, one space, then a
            // time part. A pattern without a space makes times[1] throw.
            String date = times[0];
            String time = times[1];

            // 获取温湿度值
            double temperature = dp.getTemperature().doubleValue();
            double humidity = dp.getHumidity().doubleValue();

            // 判断温湿度值是否为特殊值
            boolean isSpecialTemperature = isSpecialValue(temperature);
            boolean isSpecialHumidity = isSpecialValue(humidity);

            // 获取温湿度的显示值
            String temperatureDisplay = getValueDisplay(temperature, true);
            String humidityDisplay = getValueDisplay(humidity, false);

            // 获取温湿度状态
            String tempStatus = isSpecialTemperature ? "" : "Normal";
            String humStatus = isSpecialHumidity ? "" : "Normal";

            // 判断温度是否报警
            if (!isSpecialTemperature) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    // An enabled alarm has status 1. Type 1 fires above the threshold and type 0
                    // below it. The comparisons are strict, so a reading equal to the threshold
                    // stays Normal. The first matching alarm ends the search.
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) { // 温度报警
                        BigDecimal alarmTemp = alarm.getAlarmThreshold();
                        if (alarmTemp != null) {
                            double threshold = alarmTemp.doubleValue();
                            // Alarm thresholds are compared directly with the converted value, so
                            // they are expected to be in the same display unit.
                            if ((alarm.getAlarmType() == 1 && temperature > threshold) ||
                                    (alarm.getAlarmType() == 0 && temperature < threshold)) {
                                tempStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }

            // 判断湿度是否报警
            if (!isSpecialHumidity) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    // Same rule as the temperature check, but applied to humidity alarms, which
                    // have property 1.
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) { // 湿度报警
                        BigDecimal alarmHum = alarm.getAlarmThreshold();
                        if (alarmHum != null) {
                            double threshold = alarmHum.doubleValue();
                            if ((alarm.getAlarmType() == 1 && humidity > threshold) ||
                                    (alarm.getAlarmType() == 0 && humidity < threshold)) {
                                humStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }

            // 根据设备属性输出不同内容
            if (deviceInfo.getDeviceProperty() == 0) {
                // 输出温度数据
                txtContent.append(String.format("%-16s%-18s%-24s%-24s\n", date, time, temperatureDisplay, tempStatus));
            } else if (deviceInfo.getDeviceProperty() == 1) {
                // 输出湿度数据
                txtContent.append(String.format("%-16s%-18s%-36s%-20s\n", date, time, humidityDisplay, humStatus));
            } else {
                // 输出温湿度数据
                txtContent.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n", date, time, temperatureDisplay, tempStatus, humidityDisplay, humStatus));
            }
        }

        // 返回最终生成的报告
        return txtContent.toString();
    }

    /**
     * 判断温度或湿度是否为特殊值（暂停或错误标记）
     *
     * @param value 要判断的温度或湿度值
     * @return true 如果值是特殊值，false 否则
     */
    private boolean isSpecialValue(double value) {
        // Each marker matches within 0.1; for example, 2222.15 counts as a marker while 2222.35
        // does not. A value marked here never enters the statistics and never gets an alarm
        // status.
        return Math.abs(value - 2222.2) < 0.1 ||
                Math.abs(value - 4031.96) < 0.1 ||
                Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 ||
                Math.abs(value - 2031.9) < 0.1 ||
                Math.abs(value - 2031.96) < 0.1;
    }

    /**
     * 根据温度或湿度值获取显示字符串
     *
     * @param value       温度或湿度值
     * @param isTemperature 是否为温度（true 表示温度，false 表示湿度）
     * @return 转换后的显示值
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // 2222.2 is shown as Pause for both kinds of reading. The 4031.9x values are shown as
        // Pause only for temperature; for humidity they fall through to the numeric format.
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1) {
            // 1111.1 and the 2031.9x values are shown as Error for both temperature and humidity.
            return "Error";
        } else if (Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        } else {
            // 格式化数字为一位小数
            return String.format("%.1f", value);
        }
    }

    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;


    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;


    @FXML
    DateTimePicker startDatePicker;

    @FXML
    DateTimePicker endDatePicker;

    @FXML
    DateTimePicker startDateListPicker;

    @FXML
    DateTimePicker endDateListPicker;

    private LocalDateTime initialStartDate;

    private LocalDateTime initialEndDate;

    private String deviceTimezone;

    @FXML
    private void inquireButtonClick() {
        // Dropping nanoseconds keeps the query bounds at whole-second precision.
        LocalDateTime startDate = startDatePicker.getDateTimeValue().withNano(0);
        LocalDateTime endDate = endDatePicker.getDateTimeValue().withNano(0);
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String deviceTimeZone = deviceInfoDTO != null ? deviceInfoDTO.getTimeZone() : null;

        if (deviceTimeZone != null) {
            // The pickers show display time, but the stored data times are in device time, so the
            // bounds are converted back before querying. When the time zone is null, the values
            // are used unchanged.
            startDate = DataInfoUtils.convertFromDisplayTime(startDate, deviceTimeZone); // 转换回设备时间
            endDate = DataInfoUtils.convertFromDisplayTime(endDate, deviceTimeZone); // 转换回设备时间
        }
        ResourceBundle bundle = LanguageUtils.getResourceBundle();


        // 验证开始时间是否在结束时间之前
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDate, endDate);

        if (startDate != null && endDate != null) {
            LoggingUtils.info("更新图表日期范围内数据.");
            DeviceInfoDTO finalDeviceInfoDTO = deviceInfoDTO;
            final LocalDateTime finalStartDate = startDate;
            final LocalDateTime finalEndDate = endDate;
            // 在后台线程查询数据，不阻塞UI
            // 需要将 startDate 和 endDate 转换为 final 变量
            new Thread(() -> {
                try {
                    // Querying the repository runs on a background thread so the UI thread is not
                    // blocked. Any failure here is only logged.
                    int historyId = DeviceDataRepository.getCurrentHistoryId();
                    List<DataPointDTO> dateRange = DeviceDataRepository.getDataPointInfoByDateRange(historyId, finalStartDate, finalEndDate);

                    // Points are sorted by time so that each series is built in chronological
                    // order.
                    dateRange.sort(Comparator.comparing(DataPointDTO::getDataTime));

                    List<AlarmPointDTO> finalAlarmPoints;
                    // Alarm points are loaded once and reused by every later query made through
                    // this controller.
                    if (cachedAlarmPoints == null) {
                        // 缓存为空，从数据库加载并缓存
                        cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
                        finalAlarmPoints = cachedAlarmPoints;
                    } else {
                        // 使用缓存的值
                        finalAlarmPoints = cachedAlarmPoints;
                    }

                    // The chart series and the plot are changed only on the JavaFX application
                    // thread.
                    Platform.runLater(() -> {
                        try {
                            // An empty range returns early and leaves the previous chart contents
                            // in place.
                            if (dateRange.isEmpty()) {
                                System.out.println("No data points available.");
                                return;
                            }

                            int deviceProperty = finalDeviceInfoDTO.getDeviceProperty();

                            // 关闭通知（提升性能）
                            tempSeries.setNotify(false);
                            humSeries.setNotify(false);
                            tempSeries.clear();
                            humSeries.clear();

                            // When no device info is available, the system time zone is used to
                            // turn data times into epoch milliseconds for the X axis.
                            String tz = finalDeviceInfoDTO != null ? finalDeviceInfoDTO.getTimeZone() : ZoneId.systemDefault().getId();
                            for (DataPointDTO point : dateRange) {
                                double timestamp = point.getDataTime().atZone(ZoneId.of(tz)).toInstant().toEpochMilli();
                                BigDecimal tempVal = point.getTemperature();
                                BigDecimal humVal = point.getHumidity();

                                // Temperature is plotted for properties 0 and 2, and humidity for
                                // properties 1 and 2. The series that does not apply stays empty
                                // after the clear.
                                if (deviceProperty == 0 || deviceProperty == 2) {
                                    if (tempVal != null && !isSpecialValue(tempVal)) {
                                        tempSeries.add(timestamp, tempVal.doubleValue());
                                    } else {
                                        // A null Y value makes the chart leave a gap in the line,
                                        // so paused, error or missing readings break the line
                                        // instead of being plotted.
                                        tempSeries.add(timestamp, null); // 自动断开
                                    }
                                }

                                if (deviceProperty == 1 || deviceProperty == 2) {
                                    if (humVal != null && !isSpecialValue(humVal)) {
                                        humSeries.add(timestamp, humVal.doubleValue());
                                    } else {
                                        humSeries.add(timestamp, null);
                                    }
                                }
                            }

                            // 重新打开通知，并触发刷新一次
                            tempSeries.setNotify(true);
                            // Turning notification back on makes each series fire a single change
                            // event for the whole batch.
                            humSeries.setNotify(true);

                            // 重新设置标记、Y轴、X轴
                            addMarkers(finalAlarmPoints);
                            setupYAxis(finalAlarmPoints, deviceProperty);
                            setupXAxis(finalDeviceInfoDTO);
                            setupPlotAppearance();
                            setupCrosshair(finalDeviceInfoDTO);

                            // 手动重绘一次
                            if (chartPanel != null) {
                                chartPanel.repaint();
                            } else {
                                LoggingUtils.info("图表尚未生成，跳过重绘。");
                            }

                        } catch (Exception e) {
                            LoggingUtils.error("更新图表失败", e);
                        }
                    });

                } catch (Exception e) {
                    LoggingUtils.error("查询数据失败", e);
                }
            }).start();
        } else {
            LoggingUtils.warn("时间段内数据为空.");
        }
    }

    /**
     * Sets all four pickers from the first and last data points, converted to display time. Empty
     * or null data clears every picker instead.
     */
    public void updateDatePicker(DataInfoDTO dataInfoDTO, DeviceInfoDTO deviceInfoDTO) {
        if (dataInfoDTO != null && dataInfoDTO.getDataPointList() != null && !dataInfoDTO.getDataPointList().isEmpty()) {
            // 假设 dataPointList 是按照时间排序的
            LocalDateTime startTime = dataInfoDTO.getDataPointList().get(0).getDataTime().withNano(0);
            LocalDateTime stopTime = dataInfoDTO.getDataPointList().get(dataInfoDTO.getDataPointList().size() - 1).getDataTime().withNano(0);
            // This stores the time zone in the field; a null time zone leaves the picker values in
            // device time.
            deviceTimezone = deviceInfoDTO != null ? deviceInfoDTO.getTimeZone() : null;

            if (deviceTimezone != null) {
                startTime = DataInfoUtils.convertToDisplayTime(startTime, deviceTimezone); // 转换回显示时间
                stopTime = DataInfoUtils.convertToDisplayTime(stopTime, deviceTimezone); // 转换回显示时间
            }

            // 设置初始日期
            initialStartDate = startTime;
            initialEndDate = stopTime;

            // Both the chart pickers and the list pickers get the same range.
            startDatePicker.setRawDateTimeValue(startTime);
            endDatePicker.setRawDateTimeValue(stopTime);
            startDateListPicker.setRawDateTimeValue(startTime);
            endDateListPicker.setRawDateTimeValue(stopTime);

            // The date format is read again on each call, so the pickers follow the current format
            // setting.
            String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat(); // 动态获取当前格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
            setDatePickerFormat(startDatePicker, formatter, dateFormat);
            setDatePickerFormat(endDatePicker, formatter, dateFormat);
            setDatePickerFormat(startDateListPicker, formatter, dateFormat);
            setDatePickerFormat(endDateListPicker, formatter, dateFormat);
        } else {
            // 清空数据时清除日期选择器
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
            startDateListPicker.setValue(null);
            endDateListPicker.setValue(null);
        }
    }

}
