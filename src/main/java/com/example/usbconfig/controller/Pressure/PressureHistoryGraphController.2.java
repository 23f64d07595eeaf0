package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * 压力历史记录 - 折线图控制器
 */
public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    private ChartCanvas canvas;
    private XYPlot plot;
    private double initialLowerBound;
    private double initialUpperBound;
    XYSeriesCollection datasetTemp; // 温度数据集
    private XYSeries tempSeries;    // 主序列
    private XYSeries humSeries;     // 次序列

    @FXML DateTimePicker startDatePickerHistory, endDatePickerHistory;                 // 折线图
    @FXML DateTimePicker startDateListPickerHistory, endDateListPickerHistory;         // 列表
    private static int historyId;
    private LocalDateTime initialStartDateTime, initialEndDateTime;
    private Font chartFont;

    private List<DataPointDTO> getFullDataPoints;

    /**
     * 根据给定的 X 值（时间戳）返回最接近的数据点
     */
    private DataPointDTO findNearestXValue(double xValue, List<DataPointDTO> dataPoints ,String deviceTimeZone) {
        // An empty list yields null, so callers must handle a missing nearest point.
        if (dataPoints.isEmpty()) {
            return null;
        }

        int left = 0;
        int right = dataPoints.size() - 1;
        DataPointDTO nearest = null;
        double minDiff = Double.MAX_VALUE;

        while (left <= right) {
            // Binary search over dataPoints, which must be sorted by dataTime ascending or the
            // search skips the closest sample. Every probed point is compared, so the nearest one
            // seen on the path is returned, not only an exact match.
            int mid = (left + right) / 2;
            DataPointDTO point = dataPoints.get(mid);
            // The stored local time is read in the device's time zone, so xValue must be epoch
            // milliseconds on the same basis as the chart's X values built in updateChartSeries.
            double dataX = point.getDataTime().atZone(ZoneId.of(deviceTimeZone)).toInstant().toEpochMilli();
            double diff = Math.abs(dataX - xValue);
            if (diff < minDiff) {
                minDiff = diff;
                nearest = point;
            }
            // Equal times move right leftwards; the point already has diff 0 and stays as nearest
            // because later diffs must be strictly smaller to replace it.
            if (dataX < xValue) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return nearest;
    }

    /**
     * 在 canvas 上添加鼠标滚轮缩放事件（带时间轴）
     */
    private void setupMouseWheelZoom() {
        // 鼠标滚轮滑动进行缩放
        canvas.setOnScroll(e -> _lambda$setupMouseWheelZoom$15(e));
    }

    /**
     * 初始化轴边界值
     */
    private void initAxisBounds() {
        // 获取数据点数量
        int count = tempSeries.getItemCount();
        // 确保至少有一个数据点
        if (count >= 1) {
            // 获取X轴的最小值（第一个数据点的索引为0）
            double minX = datasetTemp.getXValue(0, 0);
            // 获取X轴的最大值（最后一个数据点的索引为count - 1）
            double maxX = datasetTemp.getXValue(0, count - 1);
            // 初始化图表边界值
            initialLowerBound = minX;
            // Bounds come from series 0 of datasetTemp, so they assume that series is sorted by X;
            // with one point lower and upper bound are equal.
            initialUpperBound = maxX;
            // 获取图表的X轴
            ValueAxis domainAxis = plot.getDomainAxis();
            // 如果当前边界值未设置或不合理，则设置为初始值
            if (Double.isNaN(domainAxis.getLowerBound()) || domainAxis.getLowerBound() >= domainAxis.getUpperBound()) {
                domainAxis.setRange(initialLowerBound, initialUpperBound);
            }
        }
    }

    /**
     * 清空画布，防止残留绘制内容
     */
    private void redrawCanvas() {
        // The canvas is filled white first so earlier drawing does not show through before the
        // chart repaints.
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    /**
     * 初始化拖动事件
     */
    public void attachDragListener() {
        // 设置鼠标样式为默认样式
        canvas.setCursor(javafx.scene.Cursor.DEFAULT);
        // 设置鼠标按下时的事件处理器
        canvas.setOnMousePressed(e -> _lambda$attachDragListener$16(e));
        // 设置鼠标拖动过程中的事件处理器
        canvas.setOnMouseDragged(e -> _lambda$attachDragListener$17(e));
        // 设置鼠标释放时的事件处理器
        canvas.setOnMouseReleased(e -> _lambda$attachDragListener$18(e));
    }

    /**
     * 更新图例
     *
     * @param chart 要更新图例的图表对象，可以为 null
     */
    public void updateLegendHistory(JFreeChart chart) {
        ResourceBundle res = LanguageUtils.getResourceBundle();
        // 检查图表对象是否为空，为空则直接返回
        if (chart == null) {
            return;
        }
        // 清除已有的字幕
        chart.setSubtitles(new ArrayList<>());
        // 创建一个新的图例项集合
        LegendItemCollection collection = new LegendItemCollection();
        // 添加温度图例项
        collection.add(new LegendItem(res.getString("chart.legendItem.temperature"), null, null, null,
                new java.awt.geom.Rectangle2D.Double(), new Color(0, 0, 0, 0))); // 完全透明

        // 添加圆形的普通和警报图例项
        collection.add(new LegendItem(res.getString("chart.legendItem.normal"), null, null, null,
                new java.awt.geom.Ellipse2D.Double(-4, -4, 8, 8), Color.BLACK));
        collection.add(new LegendItem(res.getString("chart.legendItem.alarm"), null, null, null,
                new java.awt.geom.Ellipse2D.Double(-4, -4, 8, 8), Color.RED));
        // 创建左侧图例标题
        LegendTitle leftLegend = new LegendTitle(() -> collection);
        leftLegend.setPosition(RectangleEdge.TOP);
        leftLegend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        leftLegend.setMargin(new org.jfree.chart.ui.RectangleInsets(0, 30, 5, 0));

        // 如果字体不为空，设置图例项的字体
        if (chartFont != null) {
            leftLegend.setItemFont(chartFont);
        }

        // 添加压力图例项
        LegendItemCollection collection1 = new LegendItemCollection();
        // Transparent item acting as a group heading for the right legend.
        collection1.add(new LegendItem(res.getString("chart.legendItem.pressure"), null, null, null,
                new java.awt.geom.Rectangle2D.Double(), new Color(0, 0, 0, 0))); // 完全透明

        collection1.add(new LegendItem(res.getString("chart.legendItem.normal"), null, null, null,
                new java.awt.geom.Ellipse2D.Double(-4, -4, 8, 8), new Color(0, 153, 229))); // 更鲜艳的蓝色
        collection1.add(new LegendItem(res.getString("chart.legendItem.alarm"), null, null, null,
                new java.awt.geom.Ellipse2D.Double(-4, -4, 8, 8), Color.BLUE)); // 纯蓝色

        // 创建右侧图例标题
        LegendTitle rightLegend = new LegendTitle(() -> collection1);
        rightLegend.setPosition(RectangleEdge.TOP);
        rightLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // The negative top inset lifts the right legend onto the same row as the left one.
        rightLegend.setMargin(new org.jfree.chart.ui.RectangleInsets(-23, 0, 0, 30));

        // 如果字体不为空，设置图例项的字体
        if (chartFont != null) {
            rightLegend.setItemFont(chartFont);
        }

        // 移除现有图例，并添加左右两侧图例
        chart.removeLegend();
        chart.addSubtitle(leftLegend);
        chart.addSubtitle(rightLegend);

        // 通知图表数据或样式已更改，需要重绘
        chart.fireChartChanged();
    }

    /**
     * 添加垂直标记线（通过索引）
     */
    public void addVerticalMarkLinesByIndex() {
        // Mark entries are indices into tempSeries, not times; out-of-range indices are skipped,
        // while the Mark number still follows the list position.
        List<Integer> markList = DeviceDataRepository.queryDeviceSetInfoOld(historyId).getMarkList();
        // With no marks the existing domain markers are kept, because the clear below is not
        // reached.
        if (markList == null || markList.isEmpty()) return;

        // Cleared only after marks are found, so the new set replaces the old one.
        plot.clearDomainMarkers();
        int yOffsetStep = 12; // 每条标记线下移的像素
        int yOffset = 0;
        for (int i = 0; i < markList.size(); i++) {
            int dataIndex = markList.get(i); // 直接使用索引
            if (dataIndex >= 0 && dataIndex < tempSeries.getItemCount()) {
                // X is read from the series at that index, so the marks follow the currently
                // loaded data.
                double xValue = tempSeries.getX(dataIndex).doubleValue();
                // 动态标签位置：如果在图表左边则往后移动，否则往前移动
                org.jfree.chart.plot.ValueMarker marker = new org.jfree.chart.plot.ValueMarker(xValue);
                marker.setPaint(new java.awt.Color(19,163,59)); // 绿色
                marker.setStroke(new java.awt.BasicStroke(0.5f)); // 设置更细的线
                marker.setLabel("Mark" + (i + 1));
                marker.setLabelFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
                marker.setLabelPaint(new java.awt.Color(19,163,59)); // 标签绿色
                marker.setLabelBackgroundColor(new Color(0, 0, 0, 0)); // 完全透明
                // 根据X轴轴刻度自动判断左右
                double xMin = plot.getDomainAxis().getLowerBound();
                double xMax = plot.getDomainAxis().getUpperBound();
                // Example: with an axis spanning 0 to 1000, marks with X below 80 put their label
                // to the right of the line so it stays inside the plot.
                double threshold = (xMax - xMin) * 0.08; // 距离左边8%范围内为“左边”
                if (xValue - xMin < threshold) {
                    marker.setLabelAnchor(org.jfree.chart.ui.RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(org.jfree.chart.ui.TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(org.jfree.chart.ui.RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(org.jfree.chart.ui.TextAnchor.TOP_RIGHT);
                }
                // Each successive label is pushed 12 pixels lower so labels of nearby marks do not
                // overlap.
                marker.setLabelOffset(new org.jfree.chart.ui.RectangleInsets(yOffset, 0, 0, 0));
                yOffset += yOffsetStep;
                plot.addDomainMarker(marker, org.jfree.chart.ui.Layer.FOREGROUND);
            }
        }
    }

    /**
     * 添加水平标记线（报警阈值线）
     * 该方法从数据库中获取报警点的信息，并根据报警点的属性（温度或压力）添加相应的水平标记线和标签。
     * 同时，根据设备的信息调整温度和压力的单位转换。
     */
    public void addMarkers() {
        // 清除所有已存在的范围标记
        plot.clearRangeMarkers();

        // 从设置管理器获取有效的温度单位
        String unit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 从数据库中获取设备信息，如果历史 ID 大于 0 则获取旧设备信息，否则获取当前设备信息
        DeviceInfoDTO deviceInfoDTO = historyId > 0 ?
                DeviceDataRepository.queryOldDeviceInfo(historyId) :
                ConfigContext.getDeviceInfoDTO();

        // 获取设备的温度单位
        int temperatureUnit = deviceInfoDTO != null ?
                deviceInfoDTO.getTemperatureUnit() : 0;

        // 从数据库中获取报警点列表
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);

        // 遍历报警点列表
        for (AlarmPointDTO point : alarmPoints) {
            // 检查报警点状态是否有效（状态为 1）且属性为温度（属性为 0）
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                // 获取报警点的阈值
                BigDecimal alarmValue = point.getAlarmThreshold();
                if (alarmValue != null) {
                    // 根据温度单位将阈值转换为目标单位
                    double thresholdValue = DataInfoUtils.convertAlarmThreshold(alarmValue, temperatureUnit, unit);
                    // 创建一个新的范围标记，使用报警阈值值
                    ValueMarker marker = new ValueMarker(thresholdValue);
                    // 设置标记线的颜色为红色
                    marker.setPaint(Color.RED);
                    // 设置标记线的样式为虚线
                    marker.setStroke(new BasicStroke(
                            0.8f,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER,
                            0.0f,
                            new float[] { 2.6f, 2.2f }, // 虚线样式
                            0.0f
                    ));

                    // 获取报警点的标签
                    String label = point.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        // 如果标签不为空，将标签和报警阈值值组合显示
                        marker.setLabel(label + "：" + thresholdValue);
                    } else {
                        // 如果标签为空，只显示报警阈值值
                        marker.setLabel("" + thresholdValue);
                    }

                    // 检查字体是否存在
                    if (chartFont != null) {
                        // 获取 Java 字体的属性映射
                        Map<TextAttribute, Object> javaAttributes = new HashMap<>(chartFont.getAttributes());
                        // 设置字体的粗细
                        javaAttributes.put(TextAttribute.WEIGHT, 1.8f);
                        // 创建 Java 字体对象
                        Font javaFont = new java.awt.Font(javaAttributes);
                        // 设置标记的标签字体
                        marker.setLabelFont(javaFont);
                    }

                    // 设置标签的背景颜色为半透明灰色
                    marker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
                    // 设置标签锚点为左上角
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    // 设置标签文本锚点为左上角
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);

                    // 将标记添加到图表的第一个范围轴上
                    plot.addRangeMarker(0, marker, Layer.FOREGROUND);
                } else {
                    // 如果报警阈值为 null，打印警告信息
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                // 如果报警点状态无效或属性不是温度，打印警告信息
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // 检查报警点状态是否有效（状态为 1）且属性为压力（属性为 1）
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                // 获取报警点的阈值
                BigDecimal alarmValue = point.getAlarmThreshold();
                if (alarmValue != null) {
                    // 获取设备初始化时的压力单位，如果设备信息为空或压力单位为 null，则默认使用千帕单位
                    PressureUnit pressureUnitInit = (deviceInfoDTO != null && deviceInfoDTO.getPressureUnit() != null) ?
                            PressureUnit.fromCode(deviceInfoDTO.getPressureUnit()) : PressureUnit.KPA;
                    // 从有效压力单位符号获取目标压力单位
                    PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
                    // 将阈值从初始压力单位转换为目标压力单位
                    double thresholdValue = DataInfoUtils.convertPressureThreshold(alarmValue, pressureUnitInit, pressureUnit);
                    // 创建一个新的范围标记，使用报警阈值值
                    ValueMarker marker = new ValueMarker(thresholdValue);
                    // 设置标记线的颜色为蓝色
                    marker.setPaint(Color.BLUE);
                    // 设置标记线的样式为虚线
                    marker.setStroke(new BasicStroke(
                            0.8f,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER,
                            0.0f,
                            new float[] { 2.6f, 2.2f }, // 虚线样式
                            0.0f
                    ));

                    // 获取报警点的标签
                    String label = point.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        // 如果标签不为空，将标签和报警阈值值组合显示
                        marker.setLabel(label + "：" + thresholdValue);
                    } else {
                        // 如果标签为空，只显示报警阈值值
                        marker.setLabel("" + thresholdValue);
                    }

                    // 检查字体是否存在
                    if (chartFont != null) {
                        // 获取 Java 字体的属性映射
                        Map<TextAttribute, Object> javaAttributes = new HashMap<>(chartFont.getAttributes());
                        // 设置字体的粗细
                        javaAttributes.put(TextAttribute.WEIGHT, 1.8f);
                        // 创建 Java 字体对象
                        Font javaFont = new java.awt.Font(javaAttributes);
                        // 设置标记的标签字体
                        marker.setLabelFont(javaFont);
                    }

                    // 设置标签的背景颜色为半透明灰色
                    marker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
                    // 设置标签锚点为右上角
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    // 设置标签文本锚点为右上角
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

                    // 将标记添加到图表的第二个范围轴上
                    plot.addRangeMarker(1, marker, Layer.FOREGROUND);
                } else {
                    // 如果报警阈值为 null，打印警告信息
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                // 如果报警点状态无效或属性不是压力，打印警告信息
                System.out.println("报警点状态无效，无法添加标记线。");
            }
        }
    }

    /**
     * 更新图表系列（带数据类型）
     */
    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> dataPoints, DeviceSetDTO deviceSetDTO) {
        // 临时关闭通知，提升性能
        tempSeries.setNotify(false);
        humSeries.setNotify(false);
        // 清空所有数据，准备重新填充
        tempSeries.clear();
        humSeries.clear();

        int activeType = deviceSetDTO.getPlaceholder();

        // Alarm points are sorted in place before the Y axis setup reads them.
        AlarmTriggerUtils.sortAlarmPoints(deviceInfoDTO, alarmPoints);

        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        boolean isTempUnit = "°F".equals(unit);
        PressureUnit pressureUnitEnum = PressureUnit.fromSymbol(pressureUnit);

        if (dataPoints.isEmpty()) {
            System.out.println("No data points available.");
        } else {
            for (DataPointDTO dataPoint : dataPoints) {
                // X values are epoch milliseconds from the local data time read in the device time
                // zone, the same basis findNearestXValue uses.
                double xValue = dataPoint.getDataTime()
                        .atZone(ZoneId.of(deviceInfoDTO.getTimeZone()))
                        .toInstant()
                        .toEpochMilli();

                BigDecimal tempYValue = dataPoint.getTemperature();
                BigDecimal humYValue = dataPoint.getHumidity();

                // Temperature is plotted only for types 1 and 5, pressure only for 4 and 5; any
                // other type leaves both series empty.
                if (activeType == 1 || activeType == 5) {
                    // Null temperature is special, so the later non-null branch only ever sees
                    // real readings.
                    if (isSpecialValue(tempYValue)) {
                        tempSeries.add(xValue, null);
                    } else if (tempYValue != null) {
                        double tempValue = tempYValue.doubleValue();
                        if (isTempUnit) {
                            // Conversion to Fahrenheit starts from the BigDecimal reading, so the
                            // doubleValue taken above is discarded in that case.
                            tempValue = DataInfoUtils.celsiusToFahrenheit(tempYValue).doubleValue();
                        }
                        tempSeries.add(new XYDataItem(xValue, tempValue));
                    }
                }

                if ((activeType == 4 || activeType == 5)) {
                    // Pressure is converted from kPa before the special-value check, so only raw
                    // values are tested against the fixed markers; converting first could move a
                    // marker value out of its 0.1 window.
                    if(humYValue != null && !isSpecialValue(humYValue) && pressureUnitEnum != null) {
                        humYValue = pressureUnitEnum.convertFromKpa(humYValue);
                    }
                    // A special or null reading adds a null Y, which leaves a break in the line
                    // instead of joining across the gap.
                    if (isSpecialValue(humYValue)) {
                        humSeries.add(xValue, null);
                    } else if (humYValue != null) {
                        humSeries.add(new XYDataItem(xValue, humYValue.doubleValue()));
                    }
                }
            }
        }

        // Restoring notification triggers one redraw with the complete data.
        tempSeries.setNotify(true);
        humSeries.setNotify(true);
        setupYAxis(alarmPoints, deviceInfoDTO, activeType, isTempUnit, pressureUnitEnum);
        setupXAxis();
        setupPlotAppearance();
        setupCrosshair(deviceInfoDTO, deviceSetDTO, dataPoints);
    }

    /**
     * 判断数值是否为特殊值
     */
    private static boolean isSpecialValue(BigDecimal value) {
        if (value == null) return true;
        double val = value.doubleValue();
        // Readings within 0.1 of these fixed values are treated as markers rather than
        // measurements, and null also counts as special. Both the temperature and pressure paths
        // call this, so a change here alters which points are drawn as gaps.
        return Math.abs(val - 2222.2) < 0.1 ||
               Math.abs(val - 4031.96) < 0.1 ||
               Math.abs(val - 4031.9) < 0.1 ||
               Math.abs(val - 1111.1) < 0.1 ||
               Math.abs(val - 2031.9) < 0.1 ||
               Math.abs(val - 2031.96) < 0.1;
    }

    /**
     * 获取特殊值类型
     */
    private static String getSpecialValueType(BigDecimal value) {
        if (value == null) return null;
        double val = value.doubleValue();
        // Uses the same values as isSpecialValue split into two groups, so the two methods must be
        // kept in step; null returns null here although isSpecialValue treats it as special.
        if (Math.abs(val - 2222.2) < 0.1 || Math.abs(val - 4031.96) < 0.1 || Math.abs(val - 4031.9) < 0.1) {
            return "PAUSE";
        } else if (Math.abs(val - 1111.1) < 0.1 || Math.abs(val - 2031.9) < 0.1 || Math.abs(val - 2031.96) < 0.1) {
            return "ERROR";
        }
        return null;
    }

    private void resetButtonGraphClick() {
        // Both the chart and list pickers go back to the initial range so the two views stay in
        // step.
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);
        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        // Reloads the complete stored data set rather than querying again.
        loadFullDataForChart(getFullDataPoints);
    }

    private void resetButtonListClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);
        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadData(getFullDataPoints);
    }
}
