package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;

public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML private TableColumn<DataPointDTO, BigDecimal> humidity;
    private ChartPanel chartPanel;
    private XYSeries tempSeries;
    private XYSeries humSeries;
    private List<AlarmPointDTO> cachedAlarmPoints; // Cache alarm points to prevent reloading
    @FXML
    DateTimePicker startDatePicker;
    @FXML
    DateTimePicker endDatePicker;
    @FXML
    DateTimePicker startDateListPicker;

    @FXML
    DateTimePicker endDateListPicker;

    private LocalDateTime initialStartDate;  // Original start date
    private LocalDateTime initialEndDate;    // Original end date
    private String deviceTimezone;  // Device's timezone for time conversion

    /**
     * 绘制温度，湿度图形
     * @param cs  PDFBox 内容流对象，在这里绘制图形
     * @param dataPoints 图表数据点
     * @param positions  触发警报的位置
     * @param font  默认字体
     * @throws IOException  IO错误
     */
    private static void drawTemperatureGraph(PDPageContentStream cs,
                                             List<DataPointDTO> dataPoints,
                                             List<AlarmPointDTO> positions,
                                             PDFont font)
            throws IOException {

        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        int deviceMode = ConfigContext.getDeviceSetDTO().getPlaceholder();
        int temperatureUnit = deviceInfoDTO.getTemperatureUnit();
        int pressureUnit = deviceInfoDTO.getPressureUnit();

        // 数据点总数
        int numPoints = dataPoints.size();
        // An empty list is rejected, because the range defaults alone would leave nothing to draw.
        if (numPoints == 0) {
            throw new IllegalArgumentException("数据点列表为空，无法绘制曲线");
        }

        // 提取最小值、最大值
        double tempMin = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getTemperature()))
                .map(point -> point.getTemperature().doubleValue())
                .min(Double::compareTo)
                .orElse(20.0);

        double tempMax = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getTemperature()))
                .map(point -> point.getTemperature().doubleValue())
                .max(Double::compareTo)
                .orElse(30.0);

        double humMin = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getHumidity()))
                .map(point -> point.getHumidity().doubleValue())
                .min(Double::compareTo)
                .orElse(30.0);

        double humMax = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getHumidity()))
                .map(point -> point.getHumidity().doubleValue())
                .max(Double::compareTo)
                .orElse(70.0);

        // 提前计算警报范围
        double tempAlarmMin = Double.POSITIVE_INFINITY;
        double tempAlarmMax = Double.NEGATIVE_INFINITY;
        double humAlarmMin = Double.POSITIVE_INFINITY;
        double humAlarmMax = Double.NEGATIVE_INFINITY;

        // 提前计算温度最大，最小警报
        for(AlarmPointDTO alarmPointDTO : positions){
            if(alarmPointDTO.getAlarmStatus() == 1) {
                if(alarmPointDTO.getAlarmProperty() == 0) {
                    BigDecimal alarmThreshold = alarmPointDTO.getAlarmThreshold();
                    if (alarmThreshold != null) {
                        double threshold = alarmThreshold.doubleValue();
                        if (threshold < tempAlarmMin) {
                            tempAlarmMin = threshold;
                        }
                        if (threshold > tempAlarmMax) {
                            tempAlarmMax = threshold;
                        }
                    }
                }
            }
        }

        // 提前计算湿度最大，最小警报
        for(AlarmPointDTO alarmPointDTO : positions){
            if(alarmPointDTO.getAlarmStatus() == 1) {
                if(alarmPointDTO.getAlarmProperty() == 1) {
                    BigDecimal alarmThreshold = alarmPointDTO.getAlarmThreshold();
                    if (alarmThreshold != null) {
                        double threshold = alarmThreshold.doubleValue();
                        if (threshold < humAlarmMin) {
                            humAlarmMin = threshold;
                        }
                        if (threshold > humAlarmMax) {
                            humAlarmMax = threshold;
                        }
                    }
                }
            }
        }
        // Each axis spans the wider of the data range and the alarm thresholds, padded by 5 units
        // on each side, so every alarm line stays inside the chart; for example, data 18..26 with
        // a threshold of 30 gives a range of 13..35.
        double yMinTemp,yMaxTemp,yMinHum,yMaxHum;
        // When no enabled temperature alarm has a threshold, tempAlarmMin stays +infinity and
        // tempAlarmMax stays -infinity, so both comparisons fail and the range falls back to the
        // data extremes.
        if(tempAlarmMin < tempMin){
            yMinTemp = tempAlarmMin - 5;
        }else {
            yMinTemp = tempMin - 5;
        }
        if(tempAlarmMax > tempMax){
            yMaxTemp = tempAlarmMax + 5;
        }else {
            yMaxTemp = tempMax + 5;
        }
        if(humAlarmMin < humMin){
            yMinHum = humAlarmMin - 5;
        }else {
            yMinHum = humMin - 5;
        }
        if(humAlarmMax > humMax){
            yMaxHum = humAlarmMax + 5;
        }else {
            yMaxHum = humMax + 5;
        }

        //==================== 图表坐标参数 ====================
        final double chartLeft = 58.0;   // 左侧边距
        final double chartRight = 518.0;  // 右侧边距
        final double chartBottom = 97.0;  // 底部Y坐标
        final double chartTop = 343.0;    // 顶部Y坐标
        final double chartWidth = chartRight - chartLeft;
        final double chartHeight = chartTop - chartBottom;


        // Mode 5 draws both curves; mode 1 draws only temperature and mode 4 only the second
        // channel, and any other mode draws nothing.
        if (deviceMode == 1 || deviceMode == 5) {  // 温度模式

            cs.setLineWidth(0.5f);
            cs.setStrokingColor(1f, 0f, 0f); // 红色

            // 提前计算警报阈值
            Double highThreshold = null;
            Double lowThreshold = null;

            for (AlarmPointDTO p : positions) {
                if (p.getAlarmStatus()==1 && p.getAlarmProperty()==0) {

                    // Unlike the loops above, this reads the threshold without a null check, so an
                    // enabled alarm with a null threshold throws here.
                    double threshold = p.getAlarmThreshold().doubleValue();
                    // Type 0 collects the highest high-alarm threshold and type 1 the lowest
                    // low-alarm threshold; these two values drive the segment colouring below.
                    if (p.getAlarmType()==0
                            && (highThreshold == null || threshold > highThreshold)) {

                        highThreshold = threshold;
                    } else if (p.getAlarmType()==1
                            && (lowThreshold == null || threshold < lowThreshold)) {

                        lowThreshold = threshold;
                    }
                }
            }

            // 先绘制温度曲线
            Double lastTempPointX = null;
            Double lastTempPointY = null;  // 记录上一个点的位置
            Float previousTemp = null;     // 上一个点的温度值
            for (int x = 0; x < numPoints; x++) {

                BigDecimal tempBd = dataPoints.get(x).getTemperature();
                if(tempBd != null && !isSpecialValue(tempBd)){
                    float temp = tempBd.floatValue();    // 提取温度的浮点值

                    // 计算当前点的位置
                    double px = chartLeft + ((double) x / (numPoints - 1) * chartWidth);
                    // Maps the value linearly into the chart box: with yMinTemp 15 and yMaxTemp 35
                    // over a height of 246, a reading of 25 lands at 97 + 0.5 * 246 = 220.
                    double py = chartBottom + ((temp - yMinTemp) / (yMaxTemp - yMinTemp) * chartHeight);

                    if (lastTempPointX != null && lastTempPointY != null && previousTemp != null) {
                        // 检查线段两端是否越过警报阈值
                        boolean isWithinRange = true;
                        // A segment counts as normal only when both ends sit at or above the high
                        // threshold and at or below the low threshold; one end on the wrong side
                        // of either turns the segment red.
                        if (highThreshold != null && (previousTemp < highThreshold || temp < highThreshold)) {
                            isWithinRange = false;
                        }
                        if (lowThreshold != null && (previousTemp > lowThreshold || temp > lowThreshold)) {
                            isWithinRange = false;
                        }

                        // 根据是否在警报范围内选择颜色
                        if (isWithinRange) {
                            cs.setStrokingColor(0f, 0f, 0f); // 安全区域为黑色
                        } else {
                            cs.setStrokingColor(1f, 0f, 0f); // 警报范围内为红色
                        }


                        // 绘制上一个点到当前点的直线
                        cs.moveTo(lastTempPointX.floatValue(), lastTempPointY.floatValue());
                        cs.lineTo((float) px, (float) py);
                        cs.stroke();
                    }

                    // 更新上一个点信息
                    lastTempPointX = px;
                    lastTempPointY = py;
                    previousTemp = temp;
                }
            }
            // 最后一段
            cs.stroke();

            // 绘制水平方向警戒线
            drawAlarmLine(cs, positions, temperatureUnit, pressureUnit,yMinTemp, yMaxTemp, chartLeft,
                    chartRight, chartBottom, chartHeight,true,font);


        }

        if (deviceMode == 4 || deviceMode == 5  ) {  // 湿度模式

            cs.setLineWidth(0.5f);
            cs.setStrokingColor(0f, 0f, 1f); // 蓝色

            // 提前计算警报阈值
            Double highThreshold = null;
            Double lowThreshold = null;

            for (AlarmPointDTO p : positions) {
                if (p.getAlarmStatus()==1 && p.getAlarmProperty()==1) {

                    double threshold = p.getAlarmThreshold().doubleValue();
                    if (p.getAlarmType()==0
                            && (highThreshold == null || threshold > highThreshold)) {

                        highThreshold = threshold;
                    } else if (p.getAlarmType()==1
                            && (lowThreshold == null || threshold < lowThreshold)) {

                        lowThreshold = threshold;
                    }
                }
            }

            // 先绘制湿度曲线
            Double lastTempPointX = null;
            Double lastTempPointY = null;  // 记录上一个点的位置
            Float previousTemp = null;     // 上一个点的湿度值
            for (int x = 0; x < numPoints; x++) {
                BigDecimal humBd = dataPoints.get(x).getHumidity();
                if(humBd != null && !isSpecialValue(humBd)){
                    float hum = humBd.floatValue();    // 提取湿度的浮点值
                    // 计算当前点的位置
                    double px = chartLeft + ((double) x / (numPoints - 1) * chartWidth);
                    double py = chartBottom + ((hum - yMinHum) / (yMaxHum - yMinHum) * chartHeight);

                    if (lastTempPointX != null && lastTempPointY != null && previousTemp != null) {
                        // 检查线段两端是否越过警报阈值
                        boolean isWithinRange = true;
                        // Same colouring rule as for temperature: both ends must lie inside the
                        // high/low thresholds for the light-blue normal colour.
                        if (highThreshold != null && (previousTemp < highThreshold || hum < highThreshold)) {
                            isWithinRange = false;
                        }
                        if (lowThreshold != null && (previousTemp > lowThreshold || hum > lowThreshold)) {
                            isWithinRange = false;
                        }

                        // 根据是否在警报范围内选择颜色
                        if (isWithinRange) {
                            cs.setStrokingColor(0f, 0.635f, 0.91f); // 安全区域为浅蓝色
                        } else {
                            cs.setStrokingColor(0f, 0f, 1f); // 警报范围内为蓝色
                        }


                        // 绘制上一个点到当前点的直线
                        cs.moveTo(lastTempPointX.floatValue(), lastTempPointY.floatValue());
                        cs.lineTo((float) px, (float) py);
                        cs.stroke();
                    }

                    // 更新上一个点信息
                    lastTempPointX = px;
                    lastTempPointY = py;
                    previousTemp = hum;
                }
            }
            // 最后一段
            cs.stroke();

            // 绘制水平方向警戒线
            drawAlarmLine(cs, positions, temperatureUnit, pressureUnit,yMinHum, yMaxHum, chartLeft,
                    chartRight, chartBottom, chartHeight,false,font);

        }
    }

    private static void drawAlarmLine(PDPageContentStream cs,
                                      List<AlarmPointDTO> positions,
                                      int temperatureUnit,
                                      int pressureUnit,
                                      double yMinHum,
                                      double yMaxHum,
                                      double chartLeft,
                                      double chartRight,
                                      double chartBottom,
                                      double chartHeight,
                                      boolean istemp,PDFont font)
            throws IOException {
        cs.setLineWidth(0.5f);

        for (AlarmPointDTO alarmPointDTO : positions) {
            if(alarmPointDTO.getAlarmStatus() == 1){
                if((istemp && alarmPointDTO.getAlarmProperty() == 0)
                || (!istemp && alarmPointDTO.getAlarmProperty() == 1)){
                    BigDecimal alarmThresholdBD = alarmPointDTO.getAlarmThreshold();
                    if (alarmThresholdBD != null) {
                        double alarmThreshold = alarmThresholdBD.doubleValue();

                        // 计算警戒线的Y坐标
                        double alarmY;
                        if(istemp){
                            // Both branches use the same mapping; only the stroke colour differs
                            // between temperature and the second channel.
                            alarmY = chartBottom + ((alarmThreshold - yMinHum) / (yMaxHum - yMinHum) * chartHeight);
                            // 设置警戒线颜色为红色
                            cs.setStrokingColor(1f, 0f, 0f); // 警戒线颜色为红色
                        }else {
                            alarmY = chartBottom + ((alarmThreshold - yMinHum) / (yMaxHum - yMinHum) * chartHeight);
                            cs.setStrokingColor(0f, 0f, 1f); // 警戒线颜色为蓝色
                        }

                        // 设置虚线样式
                        cs.setLineDashPattern(new float[]{2, 2}, 0); // 设置虚线样式，参数可以根据需要调整

                        // 绘制警戒线
                        cs.moveTo((float) chartLeft, (float) alarmY);
                        cs.lineTo((float) chartRight, (float) alarmY);
                        cs.stroke();

                        // 在警戒线右侧标示阈值
                        float textX = (float) chartRight + 5; // 右侧偏移
                        float textY = (float) alarmY;        // 与警戒线同高

                        cs.beginText(); // 开始文本绘制
                        cs.setFont(font, 6); // 设置字体和大小
                        cs.newLineAtOffset(textX, textY); // 设置文本位置
                        String unit="";
                        // Units 0, 1 and 2 map to psi, bar and kPa; any other value leaves the
                        // label with no unit text.
                        switch (pressureUnit) {
                            case 0:
                                unit = "psi";  // PSI
                                break;
                            case 1:
                                unit = "bar"; // bar
                                break;
                            case 2:
                                unit = "kPa"; // kPa
                                break;
                        }
                        // The temperature label shows °F only for unit 1 and °C for every other
                        // value.
                        String displayTemeUnit = istemp ?(temperatureUnit == 1 ? "°F" : "°C"):unit;
                        // The label is always printed with one decimal, for example 30.0 °C.
                        cs.showText(String.format("%.1f %s", alarmThreshold, displayTemeUnit)); // 显示阈值和单位
                        cs.endText(); // 结束文本绘制
                    }
                }
            }
        }
        // 重置虚线样式为实线
        cs.setLineDashPattern(new float[]{}, 0);
    }


    /**
     * 按照新输入时间查询数据
     */
    @FXML
    private void inquireButtonClick() {
        LocalDateTime start = startDatePicker.getDateTimeValue();
        LocalDateTime end = endDatePicker.getDateTimeValue();

        // Convert user input (display time) for database query
        String timezone = deviceTimezone != null ? deviceTimezone : null;
        if (timezone == null) {
            DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
            timezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        }

        if (timezone != null) {
            // The pickers show display time, so both ends are converted back to device time before
            // the database query.
            start = DataInfoUtils.convertFromDisplayTime(start, timezone);
            end = DataInfoUtils.convertFromDisplayTime(end, timezone);
        }

        ResourceBundle r = LanguageUtils.getResourceBundle();
        // A null end means there is no range check and no query; only the warning below is logged.
        if (start != null && end != null && start.isAfter(end)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(r.getString("chart.alert.title.inquire"),
                    r.getString("chart.alert.content.inquire"));
            return;
        }
        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", start, end);

        if (start != null && end != null) {
            LoggingUtils.info("更新图表日期范围内数据.");

            final LocalDateTime queryStart = start;
            final LocalDateTime queryEnd = end;

            // 在后台线程读取数据库并排序
            new Thread(() -> {
                try {
                    int historyId = DeviceDataRepository.getCurrentHistoryId();
                    // 获取指定日期范围的数据点
                    List<DataPointDTO> filteredDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, queryStart, queryEnd);
                filteredDataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));
                    // Cache alarm points when loading for the first time
                    List<AlarmPointDTO> cachedAlarmPoints = this.cachedAlarmPoints;
                    if (cachedAlarmPoints == null) {
                        cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
                        this.cachedAlarmPoints = cachedAlarmPoints;
                    }

                    // Capture needed data outside Platform.runLater()
                    DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
                    DeviceSetDTO deviceSettings = ConfigContext.getDeviceSetDTO();
                    List<AlarmPointDTO> finalCachedAlarmPoints = cachedAlarmPoints;
                    Platform.runLater(() -> {
                        try {
                            if (filteredDataPoints.isEmpty()) {
                                System.out.println("No data points available.");
                                return;
                            }

                            // Pre-calculate common values
                            int deviceMode = deviceSettings.getPlaceholder();
                            String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                            String pressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
                            boolean isFahrenheit = "°F".equals(tempUnit);
                            PressureUnit pressureUnit= PressureUnit.fromSymbol(pressureUnitStr);

                            // Disable notifications for batch update
                            tempSeries.setNotify(false);
                            humSeries.setNotify(false);

                            // Clear old data

                            tempSeries.clear();
                            humSeries.clear();

                            // Use device's timezone for chart rendering, or the system default without device info
                            ZoneId zoneId = deviceInfo != null ? ZoneId.of(deviceInfo.getTimeZone()) : ZoneId.systemDefault();

                            // Batch process new data
                            for (DataPointDTO point : filteredDataPoints) {
                                double timestamp = point.getDataTime().atZone(zoneId).toInstant().toEpochMilli();
                                BigDecimal temperature = point.getTemperature();
                                BigDecimal humidity = point.getHumidity();
                                // Convert humidity if needed
                                BigDecimal displayHumidity = humidity;
                                // The humidity field carries a value stored in kPa here; it is
                                // converted to the chosen pressure unit, and an unknown unit
                                // symbol leaves it in kPa.
                                if (humidity != null && !isSpecialValue(humidity)  && pressureUnit!=null) {
                                    displayHumidity=pressureUnit.convertFromKpa(humidity);
                                }

                                    // Handle temperature data
                                    if (deviceMode == 1 || deviceMode == 5) {
                                        if (temperature != null && !isSpecialValue(temperature)) {
                                            BigDecimal displayTemp = temperature;
                                            double tempValue = displayTemp.doubleValue();
                                            if (isFahrenheit) {
                                                displayTemp = DataInfoUtils.celsiusToFahrenheit(temperature);
                                                tempValue = displayTemp.doubleValue();
                                            } else {
                                                tempValue = displayTemp.doubleValue();
                                            }
                                            tempSeries.add(timestamp, tempValue);
                                        } else {
                                            // A null y value leaves a gap in the plotted line
                                            // rather than joining across invalid readings.
                                            tempSeries.add(timestamp, null);
                                        }
                                    }

                                    // Handle humidity data
                                    if (deviceMode == 4 || deviceMode == 5) {
                                        if (humidity != null && !isSpecialValue(displayHumidity)) {
                                            if (displayHumidity != null)
                                                humSeries.add(timestamp, displayHumidity.doubleValue());

                                        } else {
                                            humSeries.add(timestamp, null);
                                        }
                                    }


                            }

                            // Re-enable notifications
                            tempSeries.setNotify(true);
                            humSeries.setNotify(true);

                            // Update all components
                            addMarkers(finalCachedAlarmPoints,deviceInfo);
                            setupYAxis(finalCachedAlarmPoints,deviceInfo,deviceMode, isFahrenheit,pressureUnit);
                            setupXAxis(deviceInfo);
                            setupPlotAppearance();
                            setupCrosshair(deviceInfo, deviceSettings);

                            // Trigger final repaint
                            chartPanel.repaint();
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
     * 设置图表起始时间，结束时间的初始范围
     *
     * @param dataInfoDTO 数据点集合
     * @param deviceInfo 设备信息（提供时区）
     */
    public void updateDatePicker(DataInfoDTO dataInfoDTO, DeviceInfoDTO deviceInfo) {
        // Null check and empty check
        if (dataInfoDTO == null || dataInfoDTO.getDataPointList() == null || dataInfoDTO.getDataPointList().isEmpty()) {
            // Reset pickers to empty/default state
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
            startDateListPicker.setValue(null);
            endDateListPicker.setValue(null);
            return;
        }

        // Takes the first and last list entries as the range, which assumes the list is already in
        // time order; the nanoseconds are dropped so the pickers show whole seconds.
        LocalDateTime firstDate = ((DataPointDTO) dataInfoDTO.getDataPointList().get(0)).getDataTime().withNano(0);
        LocalDateTime lastDate = ((DataPointDTO) dataInfoDTO.getDataPointList().get(dataInfoDTO.getDataPointList().size() - 1)).getDataTime().withNano(0);

        // Get timezone from passed deviceInfo parameter (not ConfigContext)
        deviceTimezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;

        // Convert to display time
        if (deviceTimezone != null) {
            firstDate = DataInfoUtils.convertToDisplayTime(firstDate, deviceTimezone);
            lastDate = DataInfoUtils.convertToDisplayTime(lastDate, deviceTimezone);
        }

        // Kept as display-time values, matching what the pickers show.
        initialStartDate = firstDate;
        initialEndDate = lastDate;
        // The chart pickers and the list pickers start out on the same range.
        startDatePicker.setRawDateTimeValue(firstDate);
        endDatePicker.setRawDateTimeValue(lastDate);

        startDateListPicker.setRawDateTimeValue(firstDate);
        endDateListPicker.setRawDateTimeValue(lastDate);

        // 获取日期格式（日期部分用于 DateTimePicker 显示）
        DateFormatManager formatManager = DateFormatManager.getInstance();
        String dateOnlyFormat = formatManager.getDateOnlyFormat();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOnlyFormat);

        // 设置格式（用户选择的日期格式）
        setDatePickerFormat(startDatePicker, formatter, dateOnlyFormat);
        setDatePickerFormat(endDatePicker, formatter, dateOnlyFormat);
        setDatePickerFormat(startDateListPicker, formatter, dateOnlyFormat);
        setDatePickerFormat(endDateListPicker, formatter, dateOnlyFormat);
    }
}
