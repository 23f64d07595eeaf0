package com.example.usbconfig.controller.Pressure;
import com.example.usbconfig.context.FxmlContext;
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
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import org.jfree.chart.fx.ChartCanvas;

public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * This field is static, so every instance shares the last id given to setHistoryId. The report
     * queries read it through that shared value.
     */
    private static int historyId;
    private List<DataPointDTO> getFullDataPoints;

    public static void updateHistoryData() {

        // All views and controllers come from FxmlContext, so they must already be loaded before
        // this static call.
        BorderPane  windowsView =  FxmlContext.getWindowsView();
        BorderPane  pressureHistoryMainContentView =  FxmlContext.getPressureHistoryMainContentView();
        StackPane pressureHistoryGraphView =  FxmlContext.getPressureHistoryGraphView();

        PressureHistorySideContentController pressureHistorySideContentController =  FxmlContext.getPressureHistorySideContentController();

        PressureHistoryMainContentController pressureHistoryMainContentController =  FxmlContext.getPressureHistoryMainContentController();
        // Device info, side content and alarms are refreshed before the views are swapped in, so
        // the new page never shows stale values.
        pressureHistoryMainContentController.updateDeviceInfo();
        pressureHistorySideContentController.updateSideContentHistory();
        pressureHistorySideContentController.updateAlarmInfo();

        windowsView.setCenter(pressureHistoryMainContentView);
        pressureHistoryMainContentView.setCenter(pressureHistoryGraphView);
    }

    private String generateTxtReport(List<DataPointDTO> allPoints) {

        StringBuilder report = new StringBuilder();
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String zoneId = deviceInfoDTO.getTimeZone();
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        // 过滤掉特殊值
        List<DataPointDTO> allVisiblePoints = allPoints.stream()
                .filter(p -> !isSpecialValue(p.getTemperature()) && !isSpecialValue(p.getHumidity()))
                .collect(Collectors.toList());

        // 报告头
        report.append("Data Report\n\n");
        // 检查当前设置
        //转换温度单位
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        String unitTag = isFahrenheit ? "°F" : "°C";
        String pressureSender = SettingsManager.getInstance().getEffectivePressureUnit();
        int unitFlag;
        // Any unit other than psi or bar falls into the third flag.
        if ("psi".equalsIgnoreCase(pressureSender)) {
            unitFlag = 0;
        } else if ("bar".equalsIgnoreCase(pressureSender)) {
            unitFlag = 1;
        } else {
            unitFlag = 2;
        }
        // 时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

        // This derives the year pattern the same way as the formatter, so the printed note matches
        // the actual row format.
        String postfix = "24-Hour clock [" + DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase() + "]";
        // 注释行，明确说明基于设备本地时间（无时区偏移）
        report.append("Note: All times shown are based on " + DateFormatManager.getInstance().getEffectiveTimezone() + " and " + postfix).append("\n");
        // 获取显示时间字符串（应用TimeConvertUtils转换）
        LocalDateTime lastPointTime = DataInfoUtils.convertToDisplayTime(allPoints.get(allPoints.size() - 1).getDataTime(), zoneId);
        String stopTimeStr =  lastPointTime.format(formatter);
        // Creation time is taken from the local clock and converted the same way as the data
        // times.
        LocalDateTime fileCreateTime = LocalDateTime.now();
        String fileCreateTimeStr = DateFormatManager.getInstance().convertToDisplayTime(fileCreateTime).format(formatter);
        report.append("File Created Time: ").append(fileCreateTimeStr).append("\n\n");
        // Modes 1 and 2 treat the collect interval as seconds and print hours, minutes and
        // seconds. Any other mode treats it as minutes.
        int mode = deviceSetDTO.getSecondInterval();
        boolean isLogging = (mode == 1 || mode == 2);
        String logIntervalX = formatLogInterval(deviceInfoDTO.getCollectInterval(), isLogging);
        // Device Configuration 部分
        report.append("Device Configuration\n");
        report.append("Device: ").append(deviceInfoDTO.getProductModel()).append("\n");
        report.append("Firmware: ").append("V 2.0").append("\n");
        report.append("Device ID: ").append(deviceInfoDTO.getDeviceSn()).append("\n");
        report.append("Log Interval/cycle: ").append(logIntervalX).append("\n");
        // Any value other than 1, 2 or 4 is reported as Temporary.
        switch (deviceInfoDTO.getStopMode()) {
            case 1: report.append("Stop Mode: Button\n"); break;
            case 2: report.append("Stop Mode: Software\n"); break;
            case 4: report.append("Stop Mode: USB\n"); break;
            default: report.append("Stop Mode: Temporary\n"); break;
        }
        report.append("Start Delay: ").append(deviceInfoDTO.getStartDelay()).append(" min\n\n");

        // Logging Summary 部分
        report.append("Logging Summary\n");

        int recordingType = deviceSetDTO.getPlaceholder();
        String selectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> allVisiblePointcTempConv = DataInfoUtils.convertTemperatureToSoftwareUnit(allVisiblePoints,deviceInfoDTO.getTemperatureUnit(), selectedUnit);
        List<DataPointDTO> allPointsTempConv = DataInfoUtils.convertTemperatureToSoftwareUnit(allPoints,deviceInfoDTO.getTemperatureUnit(), selectedUnit);
        // 转换湿度单位
        PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        // The pressure conversion changes these points in place. They come from the
        // temperature-converted list that the data rows print below.
        for (DataPointDTO point : allPointsTempConv) {
            if (point.getHumidity() != null && pressureUnit != null) {
                BigDecimal convertedPressure = pressureUnit.convertFromKpa(point.getHumidity());
                point.setHumidity(convertedPressure);
            }
        }
        // Statistics use only the filtered visible points, so marker values never enter the max,
        // min, average or MKT.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(allVisiblePointcTempConv,recordingType);
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mktTemp = stats.getMkt();
        BigDecimal maxPressure = stats.getMaxHumidity();
        BigDecimal minPressure = stats.getMinHumidity();
        BigDecimal avgPressure = stats.getAvgHumidity();
        String startTimeStr = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), zoneId).format(formatter);
        String dataPointStr = String.valueOf(allPoints.get(allPoints.size()-1).getDataNum());
        // Type 1 gives temperature-only output, type 4 gives pressure-only output, and every other
        // value gives both. The header and the data rows below must use the same branches.
        if(recordingType == 1){
            // 模式主要是温度
            report.append("Highest Temperature: ").append(maxTemp).append(unitTag).append("\n");
            report.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            report.append("Lowest Temperature: ").append(minTemp).append(unitTag).append("\n");
            report.append("Stop Time: ").append(stopTimeStr).append("\n");
            report.append("Average Temperature: ").append(avgTemp).append(unitTag).append("\n");
            report.append("Data Point: ").append(dataPointStr).append("\n");
            report.append("Mean Kinetic Temperature: ").append(mktTemp).append(unitTag).append("\n");
            // Temperature Data 部分
            report.append(String.format("%-12s%-10s%-12s%-20s\n", DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(), "HH:MM:SS","Temperature", "TemperatureStatus"));
        }else if(recordingType == 4){
            // 模式主要是压力
            report.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            report.append("Stop Time: ").append(stopTimeStr).append("\n");
            report.append("Data Point: ").append(dataPointStr).append("\n");
            // The unit string from settings is appended exactly as stored, with no space before
            // it.
            report.append("Highest Pressure: ").append(maxPressure).append(pressureSender).append("\n");
            report.append("Lowest Pressure: ").append(minPressure).append(pressureSender).append("\n");
            report.append("Average Pressure: ").append(avgPressure).append(pressureSender).append("\n\n");
            // Pressure Data 部分
            report.append(String.format("%-12s%-10s%-12s%-20s\n", DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(), "HH:MM:SS","Pressure", "PressureStatus"));
        }else{
            // 模式都有
            report.append("Highest Temperature: ").append(maxTemp).append(unitTag).append("\n");
            report.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            report.append("Lowest Temperature: ").append(minTemp).append(unitTag).append("\n");
            report.append("Stop Time: ").append(stopTimeStr).append("\n");
            report.append("Average Temperature: ").append(avgTemp).append(unitTag).append("\n");
            report.append("Data Point: ").append(dataPointStr).append("\n");
            report.append("Mean Kinetic Temperature: ").append(mktTemp).append(unitTag).append("\n");
            report.append("Highest Pressure: ").append(maxPressure).append(pressureSender).append("\n");
            report.append("Lowest Pressure: ").append(minPressure).append(pressureSender).append("\n");
            report.append("Average Pressure: ").append(avgPressure).append(pressureSender).append("\n\n");
            // Temperature/Pressure Data 部分
            report.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n", DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(), "HH:MM:SS","Temperature", "TemperatureStatus","Pressure","PressureStatus"));
        }
        for (DataPointDTO point : allPointsTempConv) {
            LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), zoneId);
            String displayTimeStr = displayTime.format(formatter); // 使用格式化器格式化显示时间
            // This relies on the formatted time having the date first, then one space, then the
            // time. A format with no space would fail on timeSplit[1], and extra spaces would
            // shift the parts.
            String[] timeSplit = displayTimeStr.split(" "); // 分割日期和时间
            String date = timeSplit[0];
            String time = timeSplit[1];
            // Both temperature and pressure must be non-null on every point here. Unlike the
            // filter above, this loop covers all points, including the Pause and Error markers.
            double tempValue = point.getTemperature().doubleValue();
            double pressureValue = point.getHumidity().doubleValue();
            boolean isTempSpecial = isSpecialValue(tempValue);
            boolean isPressureSpecial = isSpecialValue(pressureValue);
            String tempDisplay = getValueDisplay(tempValue, true);
            String pressureDisplay = getValueDisplay(pressureValue, false);

            String tempStatus = isTempSpecial ? "" : "Normal";
            String pressureStatus = isPressureSpecial ? "" : "Normal";

            // 温度部分的alarm处理
            if (!isTempSpecial) {
                // Only alarms with status 1 are checked. Property 0 applies to temperature and
                // property 1 to pressure, while type 1 is an upper limit and type 0 a lower limit.
                // Comparisons are strict, so a value equal to the threshold stays Normal, and the
                // first matching alarm ends the search.
                for (AlarmPointDTO alarm : alarmPoints) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                        BigDecimal thresholdBD = alarm.getAlarmThreshold();
                        if (thresholdBD != null) {
                            double threshold = thresholdBD.doubleValue();
                            if ((alarm.getAlarmType() == 1 && tempValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && tempValue < threshold)) {
                                tempStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }

            // 压力部分的alarm处理
            if (!isPressureSpecial) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                        BigDecimal thresholdBD = alarm.getAlarmThreshold();
                        if (thresholdBD != null) {
                            double threshold = thresholdBD.doubleValue();
                            if ((alarm.getAlarmType() == 1 && pressureValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && pressureValue < threshold)) {
                                pressureStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }
            // 添加数据行
            if(recordingType == 1){
                // 模式主要是温度
                report.append(String.format("%-16s%-18s%-24s%-24s\n",
                        date, time,tempDisplay, tempStatus));
            }else if(recordingType == 4){
                // 模式主要是压力
                report.append(String.format("%-16s%-18s%-36s%-20s\n",
                        date, time,pressureDisplay, pressureStatus));
            }else{
                // 模式都有
                report.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n",
                        date, time,tempDisplay, tempStatus,pressureDisplay, pressureStatus));
            }
        }

        return report.toString();
    }
    /**
     * 判断值是否为特殊值
     */
    private boolean isSpecialValue(double value) {
        // Each marker is matched within ±0.1 rather than exactly, because the values arrive as
        // doubles. For example, 4031.96 and 4031.9 are both caught by either nearby check.
        return Math.abs(value - 2222.2) < 0.1 ||  // Pause标记
                Math.abs(value - 4031.96) < 0.1 ||   // Pause标记
                Math.abs(value - 4031.9) < 0.1 ||   // Pause标记
                Math.abs(value - 1111.1) < 0.1 ||   // Error标记
                Math.abs(value - 2031.9) < 0.1 ||   // Error标记
                Math.abs(value - 2031.96) < 0.1;   // Error标记
    }

    /**
     * 获取值的显示文本
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // Only 2222.2 shows as Pause for pressure; the 4031.x values show as Pause only for
        // temperature. Any non-marker value prints with one decimal, so 23.456 becomes "23.5".
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1 ) {
            return "Error";
        } else if ( Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        }else if ( Math.abs(value - 2031.96) < 0.1 ) {
            return "Error";
        }
        return String.format("%.1f", value);
    }


    private ChartCanvas canvas;
    private double lastMouseX = Double.NaN; // 记录上一次鼠标 X 坐标


    private TableCell createTextCell(TableColumn col) {
        return new TableCell<DataPointDTO, String>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty); setText(empty ? null : item);
            }
        };
    }
    /**
     * Statuses are looked up by data number. A point missing from the map shows an empty status.
     */
    private static ObservableValue getStatusValue(Map map,TableColumn.CellDataFeatures features) {
        int dataNum = ((DataPointDTO) features.getValue()).getDataNum();
        String status = (String)map.getOrDefault(dataNum, "");
        return new SimpleStringProperty(status);
    }
    private TableCell createTemperatureCell(ResourceBundle bundle,TableColumn col) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else {
                    // BigDecimal.compareTo ignores scale, so 2222.20 matches 2222.2. The match is
                    // exact, though, unlike the ±0.1 tolerance used in the text report.
                    if (item.compareTo(new BigDecimal("2222.2")) == 0) {
                        setText(bundle.getString("list.pause"));
                    } else if (item.compareTo(new BigDecimal("1111.1")) == 0) {
                        setText(bundle.getString("list.error"));
                    } else {
                        setText(item.toPlainString());
                    }
                }
            }
        };
    }
    /**
     * A null pressure passes through as null and the cell shows nothing. With no recognised unit
     * the raw kPa value is shown.
     */
    private static ObservableValue getPressureValue(PressureUnit pressureUnit,TableColumn.CellDataFeatures features) {
        BigDecimal humidity = ((DataPointDTO) features.getValue()).getHumidity();
        // 转换湿度单位
        if (humidity != null && pressureUnit != null) {
            BigDecimal convertedPressure = pressureUnit.convertFromKpa(humidity);
            humidity = convertedPressure;
        }
        return new SimpleObjectProperty<>(humidity);
    }
    private TableCell createPressureCell(ResourceBundle bundle,TableColumn col) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else {
                    if(item.compareTo(new BigDecimal("2222.2")) == 0 || item.compareTo(new BigDecimal("4031.96")) == 0 || item.compareTo(new BigDecimal("4031.9")) == 0){
                        setText(bundle.getString("list.pause"));
                    }else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText(bundle.getString("list.error"));
                    }else if (item.compareTo(BigDecimal.valueOf(2031.9)) == 0) {
                        setText(bundle.getString("list.error"));
                    }else if (item.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
                        setText(bundle.getString("list.error"));
                    }else{
                        setText(item.toPlainString()); // 不加单位，直接显示数字
                    }
                }
            }
        };
    }
    /**
     * Conversion happens only for Fahrenheit; Celsius values pass through unchanged.
     */
    private static ObservableValue getTemperatureValue(boolean isFahrenheit,TableColumn.CellDataFeatures features) {
        BigDecimal temperature = ((DataPointDTO) features.getValue()).getTemperature();
        // 转换温度单位
        if (temperature != null && isFahrenheit) {
            BigDecimal temperatureF = DataInfoUtils.celsiusToFahrenheit(temperature);
            temperature = temperatureF;
        }
        return new SimpleObjectProperty<>(temperature);
    }
    private TableCell createTimeCell(DateTimeFormatter formatter,TableColumn col) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : formatter.format(item));
            }
        };
    }
    /**
     * The display time comes from the point itself, so the table and chart share one time
     * conversion.
     */
    private static ObservableValue getDisplayTimeValue(TableColumn.CellDataFeatures features) {
        LocalDateTime displayTime = DataInfoUtils.getDisplayTime((DataPointDTO)features.getValue());
        return new SimpleObjectProperty<>(displayTime);
    }

    /**
     * Example with seconds: 3725 gives "01H02M05S". Example with minutes: 125 gives "02H05M".
     * Hours are not capped at 24.
     */
    public static String formatLogInterval(int s, boolean isTwoDigits) {
        if (isTwoDigits) {
            int hours = s / 3600;
            int minutes = (s % 3600) / 60;
            int seconds = s % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            int hours = s/60;
            int minutes = s % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }

    }

    /**
     * The points are stored before the UI refresh is queued, so refreshUI sees the new list.
     * runLater keeps chart and table work on the JavaFX thread.
     */
    public void setHistoryId(int id,List<DataPointDTO> allDataPoints) {
        historyId = id;
        getFullDataPoints = allDataPoints;
        Platform.runLater(this::refreshUI);
    }

    public void refreshUI() {
        // A null or empty list leaves the current view untouched.
        if(getFullDataPoints == null || getFullDataPoints.isEmpty()) {
            return;
        }
        // The chart and data are loaded before the markers and mark lines are added, which need
        // the loaded series.
        createChart(getFullDataPoints);
        prepareAndConfigureHistoryTable(getFullDataPoints, historyId);
        loadData(getFullDataPoints);
        loadFullDataForChart(getFullDataPoints);
        updateDatePicker(getFullDataPoints);
        addMarkers();
        addVerticalMarkLinesByIndex();
    }

    private void onDragReleased(MouseEvent event) {
        // Setting NaN marks that no drag is in progress, so the next drag starts from its own
        // press point instead of jumping from the old position.
        lastMouseX = Double.NaN;      // 清除缓存
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }

}
