package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.viewModel.DataPointViewModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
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
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * This controller draws the temperature and humidity chart. Temperature and humidity each have
 * their own dataset, axis and renderer, and readings that break an alarm are coloured differently.
 */
public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {
    private XYPlot plot;

    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;

    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    // 在控制器中定义列
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;

    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    private Font chartFont;

    // 自定义图例：分别绘制温度和湿度两组图例，每组第一项为标题
    void updateLegend(JFreeChart chart) {
        ResourceBundle  resourceBundle = LanguageUtils.getResourceBundle();
        // 清空副标题（图例），避免重复
        chart.setSubtitles(new ArrayList<>());
        Font font = chartFont; // 使用当前设置的图表字体
        if (font == null) {
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.FAMILY, "微软雅黑");
            attributes.put(TextAttribute.SIZE, 12);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
            // When no chart font has been set, a 12-point semibold font is built from attributes.
            // Font.getFont falls back to a default family if the named one is not installed.
            font = Font.getFont(attributes);
        }
        // 第一部分：温度图例
        LegendItemCollection tempItems = new LegendItemCollection();
        // The first item in each group uses an empty rectangle and a fully transparent colour, so
        // only its text shows. It acts as the group title ahead of the normal and alarm swatches.
        tempItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.temperature"), null, null, null, new java.awt.geom.Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        tempItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLACK));
        tempItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.RED));
        LegendTitle tempLegend = new LegendTitle(() -> tempItems);
        tempLegend.setPosition(RectangleEdge.TOP);
        tempLegend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        tempLegend.setMargin(new RectangleInsets(0.0, 30.0, 5.0, 0.0));
        tempLegend.setItemFont(font);

        // 第二部分：湿度图例
        LegendItemCollection humItems = new LegendItemCollection();
        // This is the title entry for the humidity group, drawn with no visible shape, the same
        // way as the temperature title.
        humItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.humidity"), null, null, null, new java.awt.geom.Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        humItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), new Color(0, 153, 229)));
        humItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLUE));
        LegendTitle humLegend = new LegendTitle(() -> humItems);
        humLegend.setPosition(RectangleEdge.TOP);
        humLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // The negative top inset pulls the humidity legend up by about one row so it sits on the
        // same line as the temperature legend, right-aligned. A 30-pixel right margin mirrors the
        // temperature legend's 30-pixel left margin.
        humLegend.setMargin(new RectangleInsets(-23.0, 0.0, 0.0, 30.0));
        humLegend.setItemFont(font);

        // 清除默认图例，并按顺序添加温度和湿度图例
        chart.removeLegend();
        chart.addSubtitle(tempLegend);
        chart.addSubtitle(humLegend);
        chart.fireChartChanged();
    }

    // 添加标记线
    public void addMarkers(List<AlarmPointDTO> alarmPointDTOS) {
        // 清除已有的所有标记与标注
        plot.clearRangeMarkers();
        //获取预期单位
        String expectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        // When no device info is loaded, the device unit defaults to 0. Thresholds are then
        // converted from that unit into the displayed unit.
        int oldDeviceUnit = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;
        // 遍历报警点列表，按照集合顺序进行绘制
        for (AlarmPointDTO alarmPoint : alarmPointDTOS) {
            // -----------------------------
            // 绘制“温度”对应的报警点 (alarmProperty == 0)
            // -----------------------------
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                BigDecimal threshold = alarmPoint.getAlarmThreshold();
                if (threshold != null) {
                    double converted = DataInfoUtils.convertAlarmThreshold(threshold, oldDeviceUnit, expectedUnit);

                    // 创建标记线
                    ValueMarker tempMarker = new ValueMarker(converted);
                    tempMarker.setPaint(Color.RED);
                    tempMarker.setStroke(new BasicStroke(0.8f,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_BEVEL,
                            0.0f,
                            new float[]{2.6f,2.2f},  // 虚线样式
                            0.0f));

                    // 设置标签文本格式
                    String label = alarmPoint.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        // The label joins the alarm label and the converted value with a
                        // full-width colon. The value comes from the double's default text form,
                        // so 25.5 prints as "25.5".
                        tempMarker.setLabel(label + "：" + converted);
                    }else {
                        tempMarker.setLabel(""+converted);
                    }

                    // 设置标签字体样式
                    if (chartFont != null) {
                        Map<TextAttribute, Object> attributes = new HashMap<>(chartFont.getAttributes());
                        // TextAttribute weight 1.8 sits between WEIGHT_SEMIBOLD (1.25) and
                        // WEIGHT_BOLD (2.0). It gives marker labels a heavier weight than the
                        // chart font.
                        attributes.put(TextAttribute.WEIGHT, 1.8f);
                        tempMarker.setLabelFont(new Font(attributes));
                    }

                    // 设置标签背景色为半透明浅灰色
                    tempMarker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
                    // 调整标签位置
                    tempMarker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    tempMarker.setLabelTextAnchor(TextAnchor.TOP_LEFT);

                    // 将温度标记线添加到plot的第一个数据集（索引0）
                    plot.addRangeMarker(0, tempMarker, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            }else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // -----------------------------
            // 绘制“湿度”对应的报警点 (alarmProperty == 1)
            // -----------------------------
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) {
                BigDecimal threshold = alarmPoint.getAlarmThreshold();
                if (threshold != null) {
                    // Humidity thresholds are used as stored, with no unit conversion.
                    double converted = threshold.doubleValue();

                    // 创建标记线
                    ValueMarker tempMarker = new ValueMarker(converted);
                    tempMarker.setPaint(Color.BLUE);
                    tempMarker.setStroke(new BasicStroke(0.8f,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_BEVEL,
                            0.0f,
                            new float[]{2.6f,2.2f},  // 虚线样式
                            0.0f));

                    // 设置标签文本格式
                    String label = alarmPoint.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        tempMarker.setLabel(label + "：" + converted);
                    }else {
                        tempMarker.setLabel(""+converted);
                    }

                    // 设置标签字体样式
                    if (chartFont != null) {
                        Map<TextAttribute, Object> attributes = new HashMap<>(chartFont.getAttributes());
                        attributes.put(TextAttribute.WEIGHT, 1.8f);
                        tempMarker.setLabelFont(new Font(attributes));
                    }

                    // 设置标签背景色为半透明浅灰色
                    tempMarker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
                    // 调整标签位置
                    tempMarker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    tempMarker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

                    // 将湿度标记线添加到plot的第二个数据集（索引1）
                    plot.addRangeMarker(1, tempMarker, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            }else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }
        }
    }

    // 更新图表数据
    public void updateChartSeries(List<AlarmPointDTO> alarmPointDTOS, DeviceInfoDTO deviceInfoDTO) {
        // 1. 冻结数据集通知，防止自动触发刷新
        tempSeries.setNotify(false);
        humSeries.setNotify(false);

        // 2. 清空旧数据
        tempSeries.clear();
        humSeries.clear();
        // 3. 获取设备配置
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        List<AlarmPointDTO> sortedAlarmPointDTOS = AlarmTriggerUtils.sortAlarmPoints(deviceInfoDTO,alarmPointDTOS);

        // 4. 获取预期单位
        String expectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 5. 批量添加新数据
        if (!dataPointViewModel.getDataPoints().isEmpty()) {
            for (DataPointDTO point : dataPointViewModel.getDataPoints()) {
                // The device time zone is read for every point. When the device info has no zone,
                // the system default zone is used, so the same readings can land on different X
                // positions on different machines.
                String tz = deviceInfoDTO != null ? deviceInfoDTO.getTimeZone() : null;
                if (tz == null) {
                    tz = ZoneId.systemDefault().getId(); // 获取系统默认时区
                }
                // 数据时间转时间戳
                // 使用 Instant 将 LocalDateTime 转换为时间戳（毫秒）
                double timestamp = point.getDataTime()
                        .atZone(ZoneId.of(tz))
                        .toInstant()
                        .toEpochMilli(); // 毫秒级时间戳
                BigDecimal temperature = point.getTemperature();
                BigDecimal humidity = point.getHumidity();

                // 处理温度数据
                if (deviceProperty == 0 || deviceProperty == 2) {
                    if (isSpecialValue(temperature)) {
                        // A null Y value makes the line stop and restart here instead of joining
                        // across a special reading. The timestamp is still recorded, so the gap
                        // appears at the right time.
                        tempSeries.add(timestamp, null); // 添加null值断开线段
                    } else if (temperature != null) {
                        double value = temperature.doubleValue();
                        // 根据目标单位转换温度
                        if ("°F".equals(expectedUnit)) {
                            // Only a target of °F triggers conversion. For any other unit the
                            // stored value is plotted as is, which treats stored temperatures as
                            // Celsius.
                            value = DataInfoUtils.celsiusToFahrenheit(temperature).doubleValue();
                        }
                        tempSeries.add(timestamp, value);
                    }
                }

                // 处理湿度数据
                if (deviceProperty == 1 || deviceProperty == 2) {
                    if (isSpecialValue(humidity)) {
                        humSeries.add(timestamp, null);
                    } else if (humidity != null) {
                        humSeries.add(timestamp, humidity.doubleValue());
                    }
                }
            }
        }
        // 6. 恢复数据集通知 - 触发单次刷新
        tempSeries.setNotify(true);
        humSeries.setNotify(true);

        // Order matters here. The series are filled first, then markers are drawn, then the axes
        // and renderers are built. The renderers read the datasets when they are created, so they
        // must come after the data is loaded.
        setupPlotAppearance(); // 重新设置绘图外观
        // Markers take the list as sorted by AlarmTriggerUtils. The axis and renderers take the
        // original list, because only its min, max and membership matter to them.
        addMarkers(sortedAlarmPointDTOS);
        setupYAxis(alarmPointDTOS, deviceProperty);
        setupXAxis(deviceInfoDTO);
    }


    // 设置Y轴
    void setupYAxis(List<AlarmPointDTO> alarmPointDTOS, int deviceProperty) {
        // 设置Y轴资源包
        ResourceBundle  resourceBundle = LanguageUtils.getResourceBundle();

        // 温度轴配置
        // 获取预期单位，设置Y轴标签，增加单位
        String expectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // 获取设备温度单位，默认摄氏度
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int deviceTemperatureUnit = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;
        // The axis title carries the displayed unit, for example "(°F)", so it matches the
        // converted values and thresholds.
        yAxisTemp = new NumberAxis(resourceBundle.getString("yAxis.temperature") + " (" + expectedUnit + ")");

        // 获取当前数据范围、报警阈值范围
        double dataMin = tempSeries.getMinY();
        double dataMax = tempSeries.getMaxY();

        double alarmMin = Double.POSITIVE_INFINITY;
        double alarmMax = Double.NEGATIVE_INFINITY;

        // 处理报警线
        for (AlarmPointDTO alarmPoint : alarmPointDTOS) {
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                BigDecimal threshold = alarmPoint.getAlarmThreshold();
                if (threshold != null) {
                    double converted = DataInfoUtils.convertAlarmThreshold(threshold, deviceTemperatureUnit, expectedUnit);
                    alarmMin = Math.min(alarmMin, converted);
                    alarmMax = Math.max(alarmMax, converted);
                }
            }
        }

        // 设置Y轴范围：取数据范围与报警阈值范围中较宽的一侧，上下各留出5的余量
        double yMin, yMax;
        // With no active temperature alarms, alarmMin stays at +infinity and alarmMax at
        // -infinity, so both comparisons fall through to the data range. Example: data 20–30 and
        // one alarm at 35 give a range of 15–40.
        if (alarmMin < dataMin) {
            yMin = alarmMin - 5;
        } else {
            yMin = dataMin -5;
        }

        if (alarmMax > dataMax) {
            yMax = alarmMax + 5;
        } else {
            yMax = dataMax + 5;
        }

        // 将范围划分为11个刻度间隔
        double range = yMax - yMin;
        // 设置Y轴范围
        yAxisTemp.setRange(yMin, yMax);
        // 设置Y轴刻度单位
        yAxisTemp.setTickUnit(new NumberTickUnit(range / 11));
        // 设置Y轴刻度格式
        yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
        // 取消自动调整范围，固定范围，
        yAxisTemp.setAutoRange(false);
        // 应用字体设置
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);        // 标签字体（如 "温度 (°C)"）
            yAxisTemp.setTickLabelFont(chartFont);    // 刻度字体（如 "30.0", "40.0"）
        }

        // 湿度轴配置
        yAxisHum = new NumberAxis(resourceBundle.getString("yAxis.humidity"));

        // 湿度轴固定范围（0-100）
        yAxisHum.setRange(0, 100);
        // Humidity always uses a fixed 0–100 scale in steps of 10, whatever the data or thresholds
        // are.
        yAxisHum.setTickUnit(new NumberTickUnit(10));
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0"));
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        // 轴控制逻辑：第一个设置的轴在左侧，第二个在右侧
        if (deviceProperty == 0) { // 仅温度
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0,createTempRenderer(alarmPointDTOS));
            plot.mapDatasetToRangeAxis(0, 0);
        }
        else if (deviceProperty == 1) { // 仅湿度
            plot.setRangeAxis(0, yAxisHum);
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createHumRenderer(alarmPointDTOS));
            plot.mapDatasetToRangeAxis(0, 0);
        }
        else { // 温湿度
            // 温度轴（左侧）
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPointDTOS));
            plot.mapDatasetToRangeAxis(0, 0);

            // 湿度轴（右侧）
            plot.setRangeAxis(1, yAxisHum);
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmPointDTOS));
            plot.mapDatasetToRangeAxis(1, 1);
        }

        // 设置轴线颜色为白色
        yAxisTemp.setAxisLinePaint(Color.WHITE);
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

    // 创建温度曲线渲染器：超过报警阈值的数据点以红色显示，可视点较多时隐藏标记
        private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmPointDTOS) {
            // 初始化布尔数组
            int tempItemCount = datasetTemp.getItemCount(0);
            // The flags are computed once, from the dataset contents at the time the renderer is
            // built. updateChartSeries rebuilds the renderers through setupYAxis every time the
            // data changes.
            final boolean[] tempExceededFlags = new boolean[tempItemCount];

            //获取预期单位
            String expectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            // 获取设备温度单位，默认摄氏度
            DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
            int oldDeviceUnit = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

            for (int i = 0; i < tempItemCount; i++) {
                double dataValue = datasetTemp.getYValue(0, i);

                // 检查是否超过任何报警阈值
                for (AlarmPointDTO alarmPoint : alarmPointDTOS) {
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        double convertedThreshold = DataInfoUtils.convertAlarmThreshold(alarmThreshold, oldDeviceUnit, expectedUnit);
                        // Alarm type 1 flags values above the threshold and type 0 flags values
                        // below it. Checking stops at the first alarm the point breaks, because
                        // one hit is enough to colour it.
                        if ((alarmPoint.getAlarmType() == 1 && dataValue > convertedThreshold) ||
                                (alarmPoint.getAlarmType() == 0 && dataValue < convertedThreshold)) {
                            tempExceededFlags[i] = true;
                            break;
                        }
                    }
                }
            }

            // 重写 getItemPaint 方法，使每个数据点根据其是否超过阈值而有不同颜色
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true)  {
                @Override
                public Paint getItemPaint(int series, int item) {
                    // The renderer may ask for item indexes outside the flag array, for example
                    // after the series has grown since the flags were built. Those items get the
                    // normal colour.
                    if (item >= 0 && item < tempExceededFlags.length) {
                        return tempExceededFlags[item] ? Color.RED : Color.BLACK;
                    }
                    return Color.BLACK; // 默认颜色
                }

                @Override
                public boolean getItemShapeVisible(int series, int item) {
                    // 获取X轴当前显示范围
                    double xRange = plot.getDomainAxis().getRange().getLength();
                    // 计算数据点间隔和总数据点数
                    double firstXValue = datasetTemp.getXValue(0, 0);
                    double lastXValue = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1);
                    double totalXRange = lastXValue - firstXValue;
                    // This estimates how many points fall inside the visible X window. Example:
                    // 2000 points spanning 10 hours with 2 hours in view gives 400, which is under
                    // 500, so point shapes are drawn.
                    int visiblePoints = (int)(tempSeries.getItemCount() * xRange / totalXRange);
                    return visiblePoints < 500; // 可视点小于500时才显示标记
                }
            };

            // 确保第一个系列的形状是可见的
            renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
            // 确保第一个系列的线条是可见的
            renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            return renderer;
        }

        private XYLineAndShapeRenderer createHumRenderer(List<AlarmPointDTO> alarmPointDTOS) {
            // 初始化布尔数组
            int humItemCount = datasetHum.getItemCount(0);
            final boolean[] humExceededFlags = new boolean[humItemCount];

            for (int i = 0; i < humItemCount; i++) {
                double dataValue = datasetHum.getYValue(0, i);

                // 检查是否超过任何报警阈值
                for (AlarmPointDTO alarmPoint : alarmPointDTOS) {
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) {
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        // Humidity thresholds are compared raw, because humidity has no unit
                        // conversion.
                        if ((alarmPoint.getAlarmType() == 1 && dataValue > alarmThreshold.doubleValue()) ||
                            (alarmPoint.getAlarmType() == 0 && dataValue < alarmThreshold.doubleValue())) {
                            humExceededFlags[i] = true;
                            break;
                        }
                    }
                }
            }

            // 重写 getItemPaint 方法，使每个数据点根据其是否超过阈值而有不同颜色
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true)  {
                @Override
                public Paint getItemPaint(int series, int item) {
                    if (item >= 0 && item < humExceededFlags.length) {
                        return humExceededFlags[item] ? Color.BLUE : new Color(0, 153, 229);
                    }
                    return new Color(0, 153, 229); // 默认颜色
                }

                @Override
                public boolean getItemShapeVisible(int series, int item) {
                    // 获取X轴当前显示范围
                    double xRange = plot.getDomainAxis().getRange().getLength();
                    // 计算数据点间隔和总数据点数
                    double firstXValue = datasetHum.getXValue(0, 0);
                    double lastXValue = datasetHum.getXValue(0, datasetHum.getItemCount(0) - 1);
                    double totalXRange = lastXValue - firstXValue;
                    int visiblePoints = (int)(datasetHum.getItemCount(0) * xRange / totalXRange);
                    return visiblePoints < 500; // 可视点小于500时才显示标记
                }
            };
            // 确保第一个系列的形状是可见的
            renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
            // 确保第一个系列的线条是可见的
            renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            return renderer;
        }

}
