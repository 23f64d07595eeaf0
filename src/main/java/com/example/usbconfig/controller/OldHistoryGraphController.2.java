package com.example.usbconfig.controller;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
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
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    private ChartCanvas canvas;

    private XYPlot plot;

    // 记录原始坐标范围
    private double initialLowerBound;
    private double initialUpperBound;

    //左轴对应的温度数据
    XYSeriesCollection datasetTemp;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    private static int historyId = 0;

    // 字体变量
    private java.awt.Font chartFont;



    /**
     * 生成标签文本
     *
     * @return 标签
     */
    private String generateLabel(DataPointDTO nearest, DeviceInfoDTO deviceInfoDTO) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();

        if (nearest == null) {
            return resources.getString("chart.label.notData");
        }

        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        DateTimeFormatter formatter = getDateFormatter();
        String timeZone = deviceInfoDTO.getTimeZone();
        String time = DataInfoUtils.convertToDisplayTime(nearest.getDataTime(), timeZone)
                .format(formatter);

        BigDecimal temp = nearest.getTemperature();
        BigDecimal hum = nearest.getHumidity();

        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        StringBuilder tooltipText = new StringBuilder();

        // 检查是否为特殊值
        boolean hasTempPauseValue = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.9)) == 0
        );

        // These three temperature values count as error markers. A reading that matches neither
        // set is shown as a number.
        boolean hasTempErrorValue = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.96)) == 0
        );

        // Humidity has only one pause value and one error value, unlike the three values each for
        // temperature.
        boolean hasHumPauseValue = hasHum && hum.compareTo(BigDecimal.valueOf(2222.2)) == 0;
        boolean hasHumErrorValue = hasHum && hum.compareTo(BigDecimal.valueOf(1111.1)) == 0;

        // 1. 暂停功能：当温度或湿度为暂停值时显示"Pause"
        if (hasTempPauseValue || hasHumPauseValue) {
            tooltipText.append("Pause");
        }
        // 2. 错误信息功能：当温度或湿度为错误值时显示"Error"
        else if (hasTempErrorValue || hasHumErrorValue) {
            tooltipText.append("Error");
        }
        // 3. 正常数据显示逻辑
        else {
            String unit = SettingsManager.getInstance().getEffectiveTempUnit();

            switch (deviceProperty) {
                case 0: // 温度设备
                    if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        // Only the exact string "°F" selects Fahrenheit; any other effective unit
                        // leaves the stored Celsius value and the Celsius format key.
                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        // Locale.US keeps the decimal point a dot whatever the UI language; the
                        // bundle pattern is expected to hold one floating-point placeholder.
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    break;

                case 1: // 湿度设备
                    // A humidity device falls back to showing temperature when the point has no
                    // humidity.
                    if (hasHum) {
                        tooltipText.append(String.format(Locale.US, resources.getString("chart.label.humidity"),
                                hum.doubleValue()));
                    } else if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    break;

                case 2: // 温湿度通用设备
                    if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    if (hasHum) {
                        // The line break is written only when a temperature line precedes it, so a
                        // humidity-only point has no leading blank line.
                        if (hasTemp) tooltipText.append("\n");
                        tooltipText.append(String.format(Locale.US, resources.getString("chart.label.humidity"),
                                hum.doubleValue()));
                    }
                    break;

                default: // 其他设备按温度显示
                    if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    break;
            }

            // 确保有内容显示
            if (tooltipText.length() == 0) {
                return resources.getString("chart.label.notData");
            }

            tooltipText.append("\n").append(resources.getString("chart.label.time")).append(time);
        }

        return tooltipText.toString();
    }

    /**
     * Binary search over points assumed sorted by time ascending; an unsorted list can return a
     * point that is not the nearest. Every probed point is compared, so the closest probe wins
     * even when the loop ends between two points.
     */
    private DataPointDTO findNearestXValue(double mouseX, List<DataPointDTO> dataPoints, String timeZone) {
        if (dataPoints.isEmpty()) return null;

        int left = 0;
        int right = dataPoints.size() - 1;
        DataPointDTO nearestPoint = null;
        double nearestDistance = Double.MAX_VALUE;

        while (left <= right) {
            int mid = (left + right) / 2;
            DataPointDTO current = dataPoints.get(mid);
            // The device time zone turns the local data time into epoch millis, the same X scale
            // that updateChartSeries plots. A blank or unknown zone id makes ZoneId.of throw.
            double currentX = current.getDataTime().atZone(ZoneId.of(timeZone))
                    .toInstant().toEpochMilli();

            double distance = Math.abs(currentX - mouseX);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestPoint = current;
            }

            // On an exact match the search keeps moving left, but the match is already kept as
            // nearest with distance 0.
            if (currentX < mouseX) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return nearestPoint;
    }
    /**
     * 设置鼠标滚轮实现X坐标范围调整功能
     */
    private void setupMouseWheelZoom() {
        canvas.setOnScroll(event -> _lambda$setupMouseWheelZoom$15(event));
    }

    private void initAxisBounds() {
        int count = tempSeries.getItemCount();
        // With an empty series the stored bounds and the axis stay unchanged.
        if (count >= 1) {
            // Series 0 of datasetTemp is read for the X bounds, while the count comes from
            // tempSeries.
            final double firstX = datasetTemp.getXValue(0, 0);
            final double lastX = datasetTemp.getXValue(0, count - 1);

            // 存储原始范围
            initialLowerBound = firstX;
            initialUpperBound = lastX;

            // 初始化Plot坐标轴
            ValueAxis domainAxis = plot.getDomainAxis();

            // 避免重复初始化
            if (domainAxis.getLowerBound() >= domainAxis.getUpperBound() || Double.isNaN(domainAxis.getLowerBound())) {
                domainAxis.setRange(initialLowerBound, initialUpperBound);
            }

        }
    }

    // 重绘画布
    private void redrawCanvas() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        // The canvas is painted white first so that nothing from the previous frame shows through
        // before the chart redraws.
        gc.setFill(javafx.scene.paint.Color.WHITE);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    /**
     * 添加拖拽监听器到 ChartCanvas 上。
     *
     * <p>此方法为 {@link ChartCanvas} 设置了鼠标按下、拖动和释放事件处理器。</p>
     *
     */
    public void attachDragListener() {
        // 设置鼠标光标为默认样式
        canvas.setCursor(Cursor.DEFAULT);
        canvas.setOnMousePressed(event -> _lambda$attachDragListener$16(event));
        canvas.setOnMouseDragged(event -> _lambda$attachDragListener$17(event));
        canvas.setOnMouseReleased(event -> _lambda$attachDragListener$18(event));
    }

    /**
     * 更新图表图例（温度图例居左，湿度图例居右）
     */
    void updateLegendHistory(JFreeChart chart) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (chart == null) {
            return;
        }
        // Clearing all subtitles first keeps repeated calls, such as on a language change, from
        // stacking duplicate legends.
        chart.setSubtitles(new ArrayList<>());

        // 温度图例
        LegendItemCollection tempItems = new LegendItemCollection();
        // A transparent empty shape turns the first entry into a plain heading with no symbol.
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.temperature"), null, null, null,
                new Rectangle2D.Double(), new java.awt.Color(0, 0, 0, 0)));
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.normal"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), java.awt.Color.BLACK));
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.alarm"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), java.awt.Color.RED));
        // The lambda returns the same collection each time, so the legend shows the items built
        // here rather than the plot's series.
        LegendTitle tempLegend = new LegendTitle(() -> tempItems);
        tempLegend.setPosition(RectangleEdge.TOP);
        tempLegend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        tempLegend.setMargin(new RectangleInsets(0, 30, 5, 0));
        if (chartFont != null) {
            tempLegend.setItemFont(chartFont);
        }

        // 湿度图例
        LegendItemCollection humItems = new LegendItemCollection();
        humItems.add(new LegendItem(resources.getString("chart.legendItem.humidity"), null, null, null,
                new Rectangle2D.Double(), new java.awt.Color(0, 0, 0, 0)));
        humItems.add(new LegendItem(resources.getString("chart.legendItem.normal"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), new java.awt.Color(0, 153, 229)));
        humItems.add(new LegendItem(resources.getString("chart.legendItem.alarm"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), java.awt.Color.BLUE));
        LegendTitle humLegend = new LegendTitle(() -> humItems);
        humLegend.setPosition(RectangleEdge.TOP);
        humLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // 负的上边距使湿度图例与温度图例处于同一行
        humLegend.setMargin(new RectangleInsets(-23, 0, 0, 30));
        if (chartFont != null) {
            humLegend.setItemFont(chartFont);
        }

        // The chart's default legend is removed so that only the two custom legends remain.
        chart.removeLegend();
        chart.addSubtitle(tempLegend);
        chart.addSubtitle(humLegend);
        chart.fireChartChanged();
    }

    /**
     * 添加垂直标记线到指定索引处
     */
    public void addVerticalMarkLinesByIndex() {
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        List<Integer> markList = deviceInfoDTO.getMarkList();
        // With no marks, the existing domain markers are left in place rather than cleared.
        if (markList == null || markList.isEmpty()) {

            return;
        }

        plot.clearDomainMarkers(); // 清除已存在的垂直标记线
        int yOffset = 0;

        java.awt.Color markerColor = new java.awt.Color(19, 163, 59);

        for (int i = 0; i < markList.size(); i++) {
            int index = markList.get(i);
            // Mark indexes are positions in tempSeries; any out of range are skipped without
            // error, but they still use up a label number.
            if (index >= 0 && index < tempSeries.getItemCount()) {
                double xValue = tempSeries.getX(index).doubleValue();
                ValueMarker marker = new ValueMarker(xValue);
                marker.setPaint(markerColor);
                marker.setStroke(new BasicStroke(0.5f));
                marker.setLabel("Mark"+(i+1));
                marker.setLabelFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
                marker.setLabelPaint(markerColor);
                marker.setLabelBackgroundColor(new java.awt.Color(0, 0, 0, 0)); // 透明背景

                // 动态调整标签锚点
                double lowerX = plot.getDomainAxis().getLowerBound();
                // A marker inside the leftmost 8% of the visible range is labelled to its right so
                // the text is not clipped at the left edge. For a visible range of 0–1000, markers
                // below X 80 flip.
                if (xValue - lowerX < (plot.getDomainAxis().getUpperBound() - lowerX) * 0.08) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }
                // Each later label is pushed down by a further 12 px so that labels of nearby
                // markers do not overlap.
                marker.setLabelOffset(new RectangleInsets(yOffset, 0, 0, 0)); // 设置标签的偏移量
                yOffset += 12;
                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }
    }

    /**
     * 添加警报标记线
     */
    public void addMarkers(DeviceInfoDTO Dto) {
        // 清除已存在的范围标记线
        plot.clearRangeMarkers();

        // 获取设备单位
        int rawUnit = Dto != null ? Dto.getTemperatureUnit() : 0;
        String effectiveUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 报警点取值集合
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        for (AlarmPointDTO prop : alarmPoints) {
            // Y轴左侧范围标记
            if (prop.getAlarmStatus() == 1 && prop.getAlarmProperty() == 0) {
                BigDecimal threshold = prop.getAlarmThreshold();

                if (threshold != null) {
                    // 转换阈值单位
                    double adjustedValue = DataInfoUtils.convertAlarmThreshold(threshold, rawUnit, effectiveUnit);

                    ValueMarker marker = new ValueMarker(adjustedValue);
                    marker.setPaint(java.awt.Color.RED); // 设置红色
                    marker.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.5f, 2f}, 0.0f)); // 设置虚线样式，0.5磅宽

                    // 修改标签文本
                    String label = prop.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        // The label shows the converted value, so it matches the axis unit rather
                        // than the stored threshold.
                        marker.setLabel(label + "：" + adjustedValue);
                    } else {
                        marker.setLabel(adjustedValue + "");
                    }
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                    plot.addRangeMarker(0, marker, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // Y轴右侧范围标记 (湿度值)
            if (prop.getAlarmStatus() == 1 && prop.getAlarmProperty() == 1) {
                BigDecimal threshold = prop.getAlarmThreshold();

                if (threshold != null) {
                    // 湿度值不需要转换单位
                    double adjustedValue = threshold.doubleValue();

                    ValueMarker marker = new ValueMarker(adjustedValue);
                    marker.setPaint(java.awt.Color.BLUE); // 设置蓝色
                    marker.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.5f, 2f}, 0.0f)); // 设置虚线样式，0.5磅宽

                    // 修改标签文本
                    String label = prop.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        marker.setLabel(label + "：" + adjustedValue);
                    } else {
                        marker.setLabel(adjustedValue + "");
                    }
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                    plot.addRangeMarker(1, marker, Layer.FOREGROUND);

                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }
        }
    }

    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> dataPoints) {
        // 1. 禁用通知，避免重复重绘
        tempSeries.setNotify(false);
        humSeries.setNotify(false);

        // 2. 清空已有数据
        tempSeries.clear();
        humSeries.clear();

        int deviceProperty = deviceInfoDTO.getDeviceProperty();

        // 获取有效单位
        String effectiveUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        boolean isFahrenheit = "°F".equals(effectiveUnit);

        // 3. 数据处理
        List<DataPointDTO> originalDataPoints = dataPoints; // 原始数据
        if (originalDataPoints.isEmpty()) {
            System.out.println("No data points available.");
        } else {
            for (DataPointDTO point : originalDataPoints) {
                // X is epoch millis in the device time zone, matching findNearestXValue.
                double time = point.getDataTime().atZone(ZoneId.of(deviceInfoDTO.getTimeZone()))
                        .toInstant().toEpochMilli();

                BigDecimal temp = point.getTemperature();
                BigDecimal hum = point.getHumidity();

                // 处理温度数据
                if (deviceProperty == 0 || deviceProperty == 2) {
                    // A pause or error value adds a null Y at that time, which breaks the line
                    // instead of plotting a spike. A plain null reading adds no item at all.
                    if (isSpecialValue(temp)) {
                        // 添加null值使曲线断开
                        tempSeries.add(time, null);
                    } else if (temp != null) {
                        double tempValue = temp.doubleValue();

                        // 如果需要转换为华氏度
                        if (isFahrenheit) {
                            // 使用DataInfoUtils的转换方法
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                        }

                        tempSeries.add(new XYDataItem(time, tempValue));
                    }
                }

                // 处理湿度数据
                if (deviceProperty == 1 || deviceProperty == 2) {
                    if (isSpecialValue(hum)) {
                        // 添加null值使曲线断开
                        humSeries.add(time, null);
                    } else if (hum != null) {
                        humSeries.add(new XYDataItem(time, hum.doubleValue()));
                    }
                }
            }
        }

        // 4. 重新启用通知，触发一次重绘
        tempSeries.setNotify(true);
        humSeries.setNotify(true);
        setupYAxis(alarmPoints, deviceProperty,deviceInfoDTO);
        setupXAxis();
        setupPlotAppearance();
        setupCrosshair(deviceInfoDTO, dataPoints);
    }

}
