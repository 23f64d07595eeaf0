package com.example.usbconfig.controller;

import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {


    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    private double initialLowerBound;
    private double initialUpperBound;
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private Map<Integer, String> markNumberMap = new HashMap<>();

    @FXML
    DateTimePicker startDatePickerHistory;
    @FXML
    DateTimePicker endDatePickerHistory;
    @FXML
    DateTimePicker startDateListPickerHistory;
    @FXML
    DateTimePicker endDateListPickerHistory;

    private static int historyId;
    private LocalDateTime initialStartDateTime;
    private LocalDateTime initialEndDateTime;
    private Font chartFont;
    private List<DataPointDTO> getFullDataPoints;
    private List<AlarmPointDTO> cachedAlarmPoints;
    private DeviceInfoDTO cachedDeviceInfo;
    private DeviceSetDTO cachedDeviceSet;

    /**
     * A null reading counts as special. Each sentinel matches within ±0.1, so for example 2222.25
     * counts as a pause but 2222.35 does not.
     */
    private static boolean isSpecialValue(BigDecimal temp) {
        if (temp == null) return true;

        final double PAUSE_TEMP1 = 2222.2;  // °C
        final double PAUSE_TEMP2 = 4031.96; // °F
        final double PAUSE_TEMP3 = 4031.9;   // °F
        final double ERROR_TEMP = 1111.1;
        final double ERROR_TEMP1 = 2031.9;
        final double ERROR_TEMP2 = 2031.96;

        double tempValue = temp.doubleValue();

        return Math.abs(tempValue - PAUSE_TEMP1) < 0.1 ||
                Math.abs(tempValue - PAUSE_TEMP2) < 0.1 ||
                Math.abs(tempValue - PAUSE_TEMP3) < 0.1 ||
                Math.abs(tempValue - ERROR_TEMP) < 0.1 ||
                Math.abs(tempValue - ERROR_TEMP1) < 0.1 ||
                Math.abs(tempValue - ERROR_TEMP2) < 0.1;
    }

    /**
     * Uses the same sentinels and tolerance as isSpecialValue, and pause is tested first. Any
     * change to the constants has to be made in both methods.
     */
    private static String getSpecialValueType(BigDecimal temp) {
        if (temp == null) return null;

        final double PAUSE_TEMP1 = 2222.2;  // °C
        final double PAUSE_TEMP2 = 4031.96; // °F
        final double PAUSE_TEMP3 = 4031.9;
        final double ERROR_TEMP = 1111.1;
        final double ERROR_TEMP1 = 2031.9;
        final double ERROR_TEMP2 = 2031.96;

        double tempValue = temp.doubleValue();

        if (Math.abs(tempValue - PAUSE_TEMP1) < 0.1 ||
                Math.abs(tempValue - PAUSE_TEMP2) < 0.1 ||
                Math.abs(tempValue - PAUSE_TEMP3) < 0.1) {
            return "PAUSE";
        } else if (Math.abs(tempValue - ERROR_TEMP) < 0.1 ||
                Math.abs(tempValue - ERROR_TEMP1) < 0.1 ||
                Math.abs(tempValue - ERROR_TEMP2) < 0.1) {
            return "ERROR";
        }

        return null;
    }

    private void resetButtonGraphClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);

        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadFullDataForChart(getFullDataPoints);
    }
    private void resetButtonListClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);

        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadData(getFullDataPoints);
    }



    /**
     * Draws the stored curve for the static historyId. The alarm points, device info and device
     * settings are fetched once and then reused by later calls, including resets, until the cache
     * fields are set back to null. The list passed in is drawn as given and is never filtered by
     * the date pickers here.
     */
    private void loadFullDataForChart(List<DataPointDTO> getFullDataPoints) {
        // 参数验证
        if (historyId <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load full chart data.");
            return;
        }

        LoggingUtils.info("查询完整曲线图数据: historyId={}", historyId);

        // 使用缓存避免重复查询
        if (cachedAlarmPoints == null) {
            cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        }
        if (cachedDeviceInfo == null) {
            cachedDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        }
        if (cachedDeviceSet == null) {
            cachedDeviceSet = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        }

        List<AlarmPointDTO> alarmPointDTO = cachedAlarmPoints;
        DeviceInfoDTO deviceInfoDTO = cachedDeviceInfo;
        DeviceSetDTO deviceSetDTOList = cachedDeviceSet;
        // Assumes queryDeviceSetInfoOld returned a value. A null here makes getMarkList throw
        // before the empty-data check.
        List<Integer> markList = deviceSetDTOList.getMarkList();
        List<DataPointDTO> data = getFullDataPoints;
        
        if (data.isEmpty()) {
            LoggingUtils.warn("曲线图数据为空: historyId={}", historyId);
            return;
        }

        // Markers go in before the series are rebuilt. They read tempSeries and the current domain
        // axis, so they reflect whatever series and range were already installed.
        addVerticalMarkLinesByIndex(markList);
        updateChartSeries(alarmPointDTO, deviceInfoDTO, data);
    }


    void setupYAxis(List<AlarmPointDTO> alarmPointDTO,  int chartType,DeviceInfoDTO deviceInfoDTO) {
        // 获取当前语言资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        int deviceUnit = deviceInfoDTO != null ? deviceInfoDTO.getTemperatureUnit() : 0;
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // 温度轴（左侧Y轴，索引0）
        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature") + " (" + currentUnit + ")");
        // Requires tempSeries to hold at least one item. On an empty XYSeries getMinY and getMaxY
        // are NaN, and the axis range would be NaN too.
        double minTemp=tempSeries.getMinY();
        double maxTemp=tempSeries.getMaxY();

        // Only enabled temperature alarms (status 1, property 0) widen the range. Each threshold
        // is converted from the device unit into the display unit first. With no such alarm the
        // bounds stay infinite and the comparisons below fall through to the data's own min and
        // max.
        double minBound = Double.POSITIVE_INFINITY;
        double maxBound = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO a : alarmPointDTO) {
            if (a.getAlarmStatus() == 1 && a.getAlarmProperty() == 0) {

                BigDecimal threshold = a.getAlarmThreshold();
                if (threshold != null) {
                    double converted = DataInfoUtils.convertAlarmThreshold(threshold,deviceUnit,currentUnit);
                    minBound = Math.min(minBound, converted);
                    maxBound = Math.max(maxBound, converted);
                }
            }
        }
        // Pads 5 units beyond whichever is more extreme, the data or a threshold. For data from 20
        // to 30 with a threshold of 35, the range becomes 15 to 40.
        if (minBound < minTemp) {
            minTemp=  minBound - 5;
        }else{
            minTemp=minTemp-5;
        }
        if (maxBound > maxTemp){
            maxTemp=maxBound + 5;
        }else {maxTemp=maxTemp +5;}
      yAxisTemp.setRange( minTemp,  maxTemp);
        // The interval is split into 11 steps, so 15 to 40 gives ticks 25/11 ≈ 2.27 apart. Equal
        // bounds would give a zero tick unit.
        yAxisTemp.setTickUnit(new NumberTickUnit((maxTemp- minTemp) / 11));
       yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0")); // 设置刻度值保留一位小数
      yAxisTemp.setAutoRange(false); // 禁用自动范围，使用固定范围
        if (chartFont != null) {
           yAxisTemp.setLabelFont(chartFont);
           yAxisTemp.setTickLabelFont(chartFont);
        }
        // 湿度轴（右侧Y轴，索引1）
        yAxisHum = new NumberAxis(bundle.getString("yAxis.humidity"));
        yAxisHum.setRange(0, 100);
        yAxisHum.setTickUnit(new NumberTickUnit(10)); // 湿度范围是0-100，主刻度为10
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0")); // 设置刻度值保留一位小数
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }
        // 根据chartType为温度/湿度点设置坐标轴和渲染器
        if (chartType == 0) {
            // 仅显示温度：使用单个Y轴（温度）
           plot.setRangeAxis(0, yAxisTemp);
           plot.setDataset(0, datasetTemp);
           plot.setRenderer(0, createTempRenderer( alarmPointDTO,  deviceInfoDTO ));
           plot.mapDatasetToRangeAxis(0, 0);
        } else if (chartType == 1){
            // 仅显示湿度：将Y轴设置为湿度轴（映射到dataset索引0）
            plot.setRangeAxis(0, yAxisHum);
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createHumRenderer(alarmPointDTO));
            plot.mapDatasetToRangeAxis(0, 0);
        } else {
            // 同时显示：温度使用Y轴0，湿度使用Y轴1
           plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPointDTO, deviceInfoDTO));
            plot.mapDatasetToRangeAxis(0, 0);

            plot.setRangeAxis(1, yAxisHum);
           plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmPointDTO));
            plot.mapDatasetToRangeAxis(1, 1);
        }
        yAxisTemp.setAxisLinePaint(Color.WHITE);  // 左侧坐标轴线颜色
        yAxisHum.setAxisLinePaint(Color.WHITE);   // 右侧坐标轴线颜色
    }

    /**
     * Flags each point that breaks an enabled temperature alarm. Type 1 means above the threshold
     * and type 0 means below. Flags are indexed by item, so they only stay valid while datasetTemp
     * is not changed after this renderer is built.
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmPointDTO, DeviceInfoDTO deviceInfoDTO ) {
        int n = datasetTemp.getItemCount(0);
        boolean[] overLimit = new boolean[n];
        int deviceUnit = deviceInfoDTO != null ? deviceInfoDTO.getTemperatureUnit() : 0;
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        for (int i = 0; i < n; i++) {
            double yTemp = datasetTemp.getYValue(0, i);

            for (AlarmPointDTO alarm : alarmPointDTO) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                    // Unlike setupYAxis, this path does not skip null thresholds before
                    // conversion.
                    double threshold = DataInfoUtils.convertAlarmThreshold(
                            alarm.getAlarmThreshold(), deviceUnit, currentUnit);

                    if (alarm.getAlarmType() == 1 && yTemp > threshold ||
                            alarm.getAlarmType() == 0 && yTemp < threshold) {
                        overLimit[i] = true;
                        break;
                    }
                }
            }
        }

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {

            @Override
            public Paint getItemPaint(int series, int item) {
                if (item >= 0 && item < overLimit.length) {
                    return overLimit[item] ? Color.RED : Color.BLACK;
                }
                return Color.BLACK;
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // Point shapes are drawn only when roughly fewer than 500 samples fall in the
                // visible domain. The estimate assumes samples are evenly spaced: 10,000 points
                // over 100 hours, zoomed to 4 hours, gives 400, so the shapes are drawn. With a
                // single point totalRange is 0, which gives an infinite or NaN count, and that
                // count is cast to int before the comparison.
                double visibleRange = plot.getDomainAxis().getRange().getLength();
                double totalRange = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1)
                        - datasetTemp.getXValue(0, 0);
                int visibleCount = (int) ((tempSeries.getItemCount() * visibleRange) / totalRange);
                return visibleCount < 500;
            }
        };

        // 统一设置线条和点的样式
                renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        return renderer;
    }
    /**
     * Humidity thresholds are used without unit conversion (property 1). Points over the limit are
     * drawn in plain blue, and the rest in a lighter blue.
     */
    private   XYLineAndShapeRenderer  createHumRenderer(List<AlarmPointDTO> alarmPointDTO ) {
        int n = datasetHum.getItemCount(0);
        boolean[] overLimit = new boolean[n];

        Color myBlue= new Color(0,153,229);
        for (int i = 0; i < n; i++) {
            double yHum = datasetHum.getYValue(0, i);

            for (AlarmPointDTO alarm : alarmPointDTO) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                    // A null threshold on an enabled humidity alarm throws here.
                    double threshold = alarm.getAlarmThreshold().doubleValue();
                    if (alarm.getAlarmType() == 1 && yHum > threshold ||
                            alarm.getAlarmType() == 0 && yHum < threshold) {
                        overLimit[i] = true;
                        break;
                    }
                }
            }
        }

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // 对超限点着色
                if (item >= 0 && item < overLimit.length) {
                    return overLimit[item] ? Color.BLUE : myBlue;
                }
                return myBlue;
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double visibleRange = plot.getDomainAxis().getRange().getLength();
                double totalRange = datasetHum.getXValue(0, datasetHum.getItemCount(0) - 1) - datasetHum.getXValue(0, 0);
                int visibleCount = (int) (datasetHum.getItemCount(0) * visibleRange / totalRange);
                return visibleCount < 500; // 当可见点数少于500时显示点
            }
        };

        // 统一设置线条和点的样式
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        return renderer;
    }


    void setupXAxis() {
        // 获取当前语言资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // The result of this query is discarded.
        DeviceDataRepository.queryOldDeviceInfo(historyId);
        String currentFormat = DateFormatManager.getInstance().getFormatString();
            xAxis = new DateAxis(bundle.getString("yAxis.time"));
            SimpleDateFormat sdf = new SimpleDateFormat(currentFormat);
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
            // 简单保存边界值用于重置
            initialLowerBound = tempSeries.getMinX();
            initialUpperBound = tempSeries.getMaxX();
            xAxis.setRange(initialLowerBound, initialUpperBound);
            // 应用字体到横轴
            if (chartFont != null) {
                xAxis.setLabelFont(chartFont);
                xAxis.setTickLabelFont(chartFont);
            }

        plot.setDomainAxis(xAxis);

    }

    /**
     * 根据 markList（以数据索引为准）在 tempSeries 对应的索引处添加竖线。
     *
     * @param markList 数据集的索引列表（0-based）
     */
    public void addVerticalMarkLinesByIndex(List<Integer> markList) {
        if (markList == null || markList.isEmpty()) return;

        // Clears markers only when there is at least one mark. An empty or null list leaves any
        // earlier markers on the plot.
        plot.clearDomainMarkers();

        int labelOffsetCounter = 0;

        for (int i = 0; i < markList.size(); i++) {
            int idx = markList.get(i);

            // 直接使用 tempSeries 索引获取X值
            if (idx < 0 || idx >= tempSeries.getItemCount()) {
                continue;
            }
            double xTime = tempSeries.getX(idx).doubleValue();

            ValueMarker marker = new ValueMarker(xTime);
            marker.setPaint(new Color(19, 163, 59)); // #13a33b
            marker.setStroke(new BasicStroke(0.5f));

            String markLabel = "Mark" + (i + 1);
            marker.setLabel(markLabel);
            marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
            marker.setLabelPaint(new Color(19, 163, 59));
            marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));

            double domainMin = plot.getDomainAxis().getLowerBound();
            double domainMax = plot.getDomainAxis().getUpperBound();
            double totalDomainRange = domainMax - domainMin;
            double currentPosition = xTime - domainMin;

            // Labels within the first 8% of the visible range are anchored to the left so they are
            // not clipped at the plot edge.
            if (currentPosition < totalDomainRange * 0.08) {
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            } else {
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            }

            // Each label drops 12 px below the one before it so labels on nearby lines do not
            // overlap.
            marker.setLabelOffset(new RectangleInsets(labelOffsetCounter, 0.0, 0.0, 0.0));
            labelOffsetCounter += 12;

            plot.addDomainMarker(marker, Layer.FOREGROUND);
        }
    }


    private void setupPlotAppearance() {
        plot.setBackgroundPaint(Color.WHITE);                     // 绘图区背景色
        plot.setOutlinePaint(Color.WHITE);
plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }


    /**
     * Rebuilds markNumberMap from the marks in dataList order. The numbering follows table order,
     * which can differ from the chart's numbering by position in markList.
     */
    void prepareAndConfigureHistoryTable(List<DataPointDTO> dataList, int deviceId) {
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(deviceId);
        DeviceSetDTO deviceSetDTOList = DeviceDataRepository.queryDeviceSetInfoOld(deviceId);
        ObservableList<DataPointDTO> tempDataList = FXCollections.observableArrayList(dataList);
        DataInfoUtils.markDataPoints(tempDataList, deviceSetDTOList.getMarkList());

        // 重新生成markNumberMap
        markNumberMap.clear();
        int markNumber = 1;
        for (DataPointDTO point : tempDataList) {
            if (point.isMark()) {
                markNumberMap.put(point.getDataNum(), "Mark" + markNumber++);
            }
        }

        configureHistoryTableColumns(deviceInfo, markNumberMap);
    }


}
