package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.DataPointViewModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.TableColumn;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;
    private ChartCanvas canvas;
    @FXML DateTimePicker startDatePicker;
    @FXML DateTimePicker endDatePicker;
    @FXML DateTimePicker startDateListPicker;
    @FXML DateTimePicker endDateListPicker;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;
    private Font chartFont; // 图表字体

    private XYPlot plot;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;


    /**
     * Press, drag and release handlers are set together, and each call replaces any earlier ones
     * on the canvas.
     */
    public void attachDragListener() {
        canvas.setCursor(Cursor.DEFAULT);

        canvas.setOnMousePressed(event -> _lambda$attachDragListener$14(event));

        canvas.setOnMouseDragged(event -> _lambda$attachDragListener$15(event));

        canvas.setOnMouseReleased(event -> _lambda$attachDragListener$16(event));
    }

    void updateLegend(JFreeChart chart) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 清除现有的图例和自定义图例
        chart.setSubtitles(new ArrayList<>()); // 清空所有副标题（包括之前的图例）

        // 温度图例（第一条曲线控制）
        LegendItemCollection tempLegendItems = new LegendItemCollection();
        // The first entry has an empty, fully transparent shape, so it acts as a text heading for
        // the two coloured dots after it.
        tempLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.temperature"), null, null, null, new Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        tempLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLACK));
        tempLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.RED));
        LegendTitle tempLegendTitle = new LegendTitle(() -> tempLegendItems);
        tempLegendTitle.setPosition(RectangleEdge.TOP);
        tempLegendTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);
        tempLegendTitle.setMargin(new RectangleInsets(0.0, 30.0, 5.0, 0.0));
        // 设置温度图例的字体
        if (chartFont != null) {
            tempLegendTitle.setItemFont(chartFont);
        }

        // 湿度图例（第二条曲线控制）
        LegendItemCollection humLegendItems = new LegendItemCollection();
        humLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.humidity"), null, null, null, new Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        humLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), new Color(0, 153, 229)));
        humLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLUE));
        LegendTitle humLegendTitle = new LegendTitle(() -> humLegendItems);
        humLegendTitle.setPosition(RectangleEdge.TOP);
        humLegendTitle.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // The negative top margin pulls the humidity legend up onto the same row as the
        // left-aligned temperature legend.
        humLegendTitle.setMargin(new RectangleInsets(-23.0, 0.0, 0.0, 30.0));
        // 设置湿度图例的字体
        if (chartFont != null) {
            humLegendTitle.setItemFont(chartFont);
        }

        chart.removeLegend(); // 移除默认图例

        // 添加图例
        chart.addSubtitle(tempLegendTitle);
        chart.addSubtitle(humLegendTitle);
        chart.fireChartChanged();
    }

    public void addMarkers(List<AlarmPointDTO> alarmList, int deviceType) {
        // Existing range markers are removed first, so repeated redraws do not stack duplicate
        // lines.
        plot.clearRangeMarkers();
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        // Unit code 0 is used when no device info is loaded in the context.
        int originalUnitCode = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

        for (AlarmPointDTO alarmAlarmPointDTO : alarmList) {
            // 处理 alarmProperty 为 1 的情况（红色标记线，针对温度数据）
            if (alarmAlarmPointDTO.getAlarmStatus() == 1 && alarmAlarmPointDTO.getAlarmProperty() == 1) {
                BigDecimal convertedAlarmInProperty1 = alarmAlarmPointDTO.getAlarmThreshold();
                if (convertedAlarmInProperty1 != null) {
                    // Property 1 thresholds are converted from the device's unit into the current
                    // display unit, so they line up with the converted temperature series.
                    double originalAlarmInProperty1Celsius = DataInfoUtils.convertAlarmThreshold(convertedAlarmInProperty1, originalUnitCode, currentUnit);
                    ValueMarker alarmMarkerInProperty1Red = new ValueMarker(originalAlarmInProperty1Celsius);
                    alarmMarkerInProperty1Red.setPaint(Color.RED);
                    alarmMarkerInProperty1Red.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2.5f, 2f}, 0.0f));
                    String labelInProperty1 = alarmAlarmPointDTO.getAlarmLabel();
                    if (labelInProperty1 != null && !labelInProperty1.isEmpty()) {
                        // The label shows the label text plus the threshold to one decimal place,
                        // or only the number when the label is empty.
                        alarmMarkerInProperty1Red.setLabel(labelInProperty1 + "：" + String.format("%.1f", originalAlarmInProperty1Celsius));
                    } else {
                        alarmMarkerInProperty1Red.setLabel(String.format("%.1f", originalAlarmInProperty1Celsius));
                    }
                    alarmMarkerInProperty1Red.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    alarmMarkerInProperty1Red.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                    plot.addRangeMarker(0, alarmMarkerInProperty1Red, Layer.FOREGROUND); // 温度轴为第0轴
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // 处理 alarmProperty 为 2 的情况（根据 deviceType 决定目标轴）
            if (alarmAlarmPointDTO.getAlarmStatus() == 1 && alarmAlarmPointDTO.getAlarmProperty() == 2) {
                BigDecimal originalAlarm = alarmAlarmPointDTO.getAlarmThreshold();
                if (originalAlarm != null) {
                    // Property 2 thresholds are used as stored, with no unit conversion.
                    double alarmValue = originalAlarm.doubleValue();
                    ValueMarker alarmMarkerInProperty2Blue = new ValueMarker(alarmValue);
                    alarmMarkerInProperty2Blue.setPaint(Color.BLUE);
                    alarmMarkerInProperty2Blue.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2.5f, 2f}, 0.0f));
                    String labelInProperty2 = alarmAlarmPointDTO.getAlarmLabel();
                    if (labelInProperty2 != null && !labelInProperty2.isEmpty()) {
                        alarmMarkerInProperty2Blue.setLabel(labelInProperty2 + "：" + String.format("%.1f", alarmValue));
                    } else {
                        alarmMarkerInProperty2Blue.setLabel(String.format("%.1f", alarmValue));
                    }
                    alarmMarkerInProperty2Blue.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    alarmMarkerInProperty2Blue.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

                    // 根据 deviceType 决定目标轴索引
                    int targetAxisIndex = (deviceType == 3) ? 1 : 0; // deviceType == 3 映射到湿度轴（1），否则映射到第0轴
                    plot.addRangeMarker(targetAxisIndex, alarmMarkerInProperty2Blue, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }
        }
    }

    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo) {
        // 禁用通知，暂停图表刷新
        tempSeries.setNotify(false);
        humSeries.setNotify(false);

        tempSeries.clear();
        humSeries.clear();

        // deviceInfo is dereferenced here, so callers must pass a non-null device. The same
        // object's time zone and device property drive the whole redraw.
        int deviceType = deviceInfo.getDeviceProperty();
        List<AlarmPointDTO> alarmList = AlarmTriggerUtils.usbV2sortAlarmPoints(deviceInfo, alarmPoints);
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        boolean isFahrenheit = "°F".equals(currentUnit);

        if (dataPointViewModel.getDataPoints().isEmpty()) {
            System.out.println("No data points available.");
        } else {
            for (DataPointDTO dataPoint : dataPointViewModel.getDataPoints()) {
                LocalDateTime localDateTime = dataPoint.getDataTime();
                // 获取设备时区并转换为毫秒时间戳
                String zoneId = deviceInfo != null ? deviceInfo.getTimeZone() : null;
                if (zoneId == null) {
                    zoneId = ZoneId.systemDefault().getId(); // 默认使用系统时区
                }
                // Stored times carry no zone. They are read in the device's time zone, or in the
                // system default when the device gives none. The epoch milliseconds become the x
                // value.
                double timeInMillis = localDateTime.atZone(ZoneId.of(zoneId)).toInstant().toEpochMilli();

                // 获取原始温度值（摄氏度）和湿度
                BigDecimal originalTemp = dataPoint.getTemperature();
                BigDecimal hum = dataPoint.getHumidity();

                // 根据 deviceType 和温度单位选择数据
                if (deviceType == 1 || deviceType == 3 || deviceType == 5) {
                    // deviceType 为 1、3 或 5 时，添加温度数据到 tempSeries
                    if (isSpecialValue(originalTemp)) {
                        // A special or null reading is added with a null y value. JFreeChart then
                        // draws a break in the line at that time instead of joining its
                        // neighbours.
                        tempSeries.add(timeInMillis, null); // 特殊值设为空
                    } else if (originalTemp != null) {
                        // 根据当前温度单位转换温度值
                        double convertedTemp = originalTemp.doubleValue(); // 原始摄氏度
                        if (isFahrenheit) {
                            // 如果设置为华氏度，转换温度值
                            convertedTemp = DataInfoUtils.celsiusToFahrenheit(originalTemp).doubleValue();
                        }
                        tempSeries.add(new XYDataItem(timeInMillis, convertedTemp));
                    }
                }

                if (deviceType == 2 || deviceType == 3 || deviceType == 4 || deviceType == 5) {
                    // deviceType 为 2、3、4 或 5 时，添加湿度数据到 humSeries
                    if (isSpecialValue(hum)) {
                        humSeries.add(timeInMillis, null); // 特殊值设为空
                    } else if (hum != null) {
                        // Humidity is plotted as stored, with no unit conversion.
                        humSeries.add(new XYDataItem(timeInMillis, hum.doubleValue())); // 湿度不转换
                    }
                }
            }
        }

        // 更新完成后，重新启用通知以刷新图表
        tempSeries.setNotify(true);
        humSeries.setNotify(true);

        // Order matters here. setupYAxis reads the min and max of tempSeries, so it must run after
        // the series are filled. The markers are added to the plot before the axes are replaced.
        setupPlotAppearance();
        addMarkers(alarmList, deviceType);
        setupYAxis(alarmPoints, deviceType, isFahrenheit);
        setupXAxis(deviceInfo);
    }

    /**
     * Null counts as special, so a missing reading shows as a gap. Any value within 0.1 of one of
     * the listed constants also counts. For example, 2222.25 matches and 2222.35 does not.
     */
    private static boolean isSpecialValue(BigDecimal value) {
        if (value == null) {
            return true;
        }
        double doubleValue = value.doubleValue();
        // These constants must stay the same as those in getSpecialValueType, or a gap would have
        // no type.
        return Math.abs(doubleValue - 2222.2) < 0.1 ||
               Math.abs(doubleValue - 4031.96) < 0.1 ||
               Math.abs(doubleValue - 4031.9) < 0.1 ||
               Math.abs(doubleValue - 1111.1) < 0.1 ||
               Math.abs(doubleValue - 2031.9) < 0.1 ||
               Math.abs(doubleValue - 2031.96) < 0.1;
    }

    /**
     * This uses the same constants as isSpecialValue, split into two groups. Unlike
     * isSpecialValue, it returns null for a null value, and also for any value that is not
     * special.
     */
    private static String getSpecialValueType(BigDecimal value) {
        if (value == null) {
            return null;
        }
        double doubleValue = value.doubleValue();
        if (Math.abs(doubleValue - 2222.2) < 0.1 || Math.abs(doubleValue - 4031.96) < 0.1 || Math.abs(doubleValue - 4031.9) < 0.1) {
            return "PAUSE";
        } else if (Math.abs(doubleValue - 1111.1) < 0.1 || Math.abs(doubleValue - 2031.9) < 0.1 || Math.abs(doubleValue - 2031.96) < 0.1) {
            return "ERROR";
        }
        return null;
    }

    /**
     * This restores all four pickers to the initial range and rebuilds the chart from the current
     * history's stored alarms and device info.
     */
    private void resetButtonGraphClick(){
        startDatePicker.setRawDateTimeValue(initialStartDate);
        endDatePicker.setRawDateTimeValue(initialEndDate);
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        int historyId = DeviceDataRepository.getCurrentHistoryId();
        updateChartSeries(DeviceDataRepository.getAlarmPoints(historyId) ,DeviceDataRepository.queryOldDeviceInfo(historyId));
    }

    /**
     * This resets only the list pickers and refilters the list, leaving the chart range as it is.
     */
    private void resetButtonListClick() {
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        filterAndDisplayData(initialStartDate, initialEndDate);
    }

    /**
     * The temperature axis is fitted to both the data and the enabled temperature alarm
     * thresholds, so every threshold line stays visible.
     */
    void setupYAxis(List<AlarmPointDTO> alarmList, int deviceType, boolean isFahrenheit) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String tempUnit = isFahrenheit ? "°F" : "°C";

        // 配置温度 Y 轴
        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature") + " (" + tempUnit + ")");
        // 获取 tempSeries 的数据范围
        double minTemp = tempSeries.getMinY();
        double maxTemp = tempSeries.getMaxY();

        // 获取原始温度单位
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int originalUnitCode = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

        // 初始化报警阈值的最小值和最大值
        double minAlarmThreshold = Double.POSITIVE_INFINITY;
        double maxAlarmThreshold = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO alarmAlarmPointDTO : alarmList) {
            // 仅检查 alarmStatus 为 1 且 alarmProperty 为 1 的报警点（温度报警）
            if (alarmAlarmPointDTO.getAlarmStatus() == 1 && alarmAlarmPointDTO.getAlarmProperty() == 1) {
                BigDecimal originalAlarm = alarmAlarmPointDTO.getAlarmThreshold();
                if (originalAlarm != null) {
                    // The threshold is converted into the same unit as the axis label, matching
                    // what addMarkers draws.
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(originalAlarm, originalUnitCode, tempUnit);
                    minAlarmThreshold = Math.min(minAlarmThreshold, alarmValue);
                    maxAlarmThreshold = Math.max(maxAlarmThreshold, alarmValue);
                }
            }
        }

        // 设置 Y 轴范围，基于 tempSeries 数据范围和报警阈值
        double margin = 5.0; // 在最大值和最小值基础上增加的偏移量
        double yMin;
        // The axis extends 5 units past whichever is lower, the data or the lowest alarm. For
        // example, with data from 10 to 30 and an alarm at 35, the range is 5 to 40.
        if (minAlarmThreshold < minTemp) {
            yMin = minAlarmThreshold - margin; // 在报警阈值最小值基础上向下增加 margin
        } else {
            yMin = minTemp - margin; // 在数据最小值基础上向下增加 margin
        }

        double yMax;
        if (maxAlarmThreshold > maxTemp) {
            yMax = maxAlarmThreshold + margin; // 在报警阈值最大值基础上向上增加 margin
        } else {
            yMax = maxTemp + margin; // 在数据最大值基础上向上增加 margin
        }

        // 设置 Y 轴范围
        yAxisTemp.setRange(yMin, yMax);
        // The range is split into 11 equal steps. For the 5 to 40 example, each tick is 35 / 11 ≈
        // 3.18.
        yAxisTemp.setTickUnit(new NumberTickUnit((yMax - yMin) / 11.0));
        yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
        // Auto range is turned off so that a later dataset change does not override the computed
        // range.
        yAxisTemp.setAutoRange(false); // 关闭自动范围以保留自定义范围
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }

        yAxisHum = new NumberAxis(bundle.getString("yAxis.humidity"));
        // Humidity always uses a fixed 0 to 100 scale with ticks every 10.
        yAxisHum.setRange(0, 100);
        yAxisHum.setTickUnit(new NumberTickUnit(10));
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0"));
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        // 根据数据和设备类型设置数据集和渲染器
        if (deviceType == 1) { // 仅温度
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
            plot.mapDatasetToRangeAxis(0, 0); // 温度数据集映射到温度轴（range axis 0）
        } else if (deviceType == 2) { // 仅湿度
            // For a humidity-only device, the humidity axis takes index 0, where the temperature
            // axis would otherwise be.
            plot.setRangeAxis(0, yAxisHum); // 将湿度轴设置为 range axis 0
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createHumRenderer(alarmList));
            plot.mapDatasetToRangeAxis(0, 0); // 湿度数据集映射到湿度轴（range axis 0）
        } else if (deviceType == 3) { // 温度和湿度
            plot.setRangeAxis(0, yAxisTemp); // 温度轴
            plot.setRangeAxis(1, yAxisHum);  // 湿度轴

            // 设置温度数据集和渲染器
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
            plot.mapDatasetToRangeAxis(0, 0); // 温度数据集映射到温度轴（range axis 0）

            // 设置湿度数据集和渲染器
            plot.setRangeAxis(1, yAxisHum); // 再次设置湿度轴
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmList));
            plot.mapDatasetToRangeAxis(1, 1); // 湿度数据集映射到湿度轴（range axis 1）
        } else if (deviceType == 5) {
            plot.setRangeAxis(0, yAxisTemp); // 温度轴
            plot.setRangeAxis(1, yAxisHum);  // 湿度轴

            // 温度数据集
            plot.setDataset(0, datasetTemp);
            // 湿度数据集
            plot.setDataset(1, datasetHum);
            XYLineAndShapeRenderer humRenderer = createHumRenderer(alarmList);
            plot.setRenderer(1, humRenderer);
            plot.mapDatasetToRangeAxis(1, 1); // 湿度数据集映射到 range axis 1
        } else {
            // 其他类型：按已有数据配置坐标轴
            if (tempSeries.getItemCount() > 0) {
                plot.setRangeAxis(0, yAxisTemp);
                plot.setDataset(0, datasetTemp);
                plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
                plot.mapDatasetToRangeAxis(0, 0); // 温度数据集映射到温度轴
            }
            if (humSeries.getItemCount() > 0) {
                // Humidity moves to index 1 only when temperature already occupies index 0.
                int axisIndex = tempSeries.getItemCount() > 0 ? 1 : 0; // 如果有温度数据，使用第1轴
                plot.setRangeAxis(axisIndex, yAxisHum);
                plot.setDataset(axisIndex, datasetHum);
                plot.setRenderer(axisIndex, createHumRenderer(alarmList));
                plot.mapDatasetToRangeAxis(axisIndex, axisIndex); // 湿度数据集映射到对应轴
            }
        }

        // 坐标轴线设为白色
        yAxisTemp.setAxisLinePaint(Color.WHITE);
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

}
