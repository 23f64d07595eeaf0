package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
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

/**
 * 气压曲线图历史页控制器
 */
public class PressureHistoryGraphController implements Initializable,LanguageUtils.LanguageListener{
    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    private double initialLowerBound;
    private double initialUpperBound;
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    @FXML
    private TableView<DataPointDTO> dataPointTableHistory;

    private static int historyId;
    private Font chartFont;
    //刷新数据时复用的缓存数据
    private List<AlarmPointDTO> cachedAlarmPoints;
    private DeviceInfoDTO cachedDeviceInfo;
    private DeviceSetDTO cachedDeviceSet;

    /**
     * 加载完整历史数据并更新图表
     */
    private void loadFullDataForChart(List<DataPointDTO> dataPoints) {
        // 通过 historyId 查询相关配置(未缓存时)
        if (historyId <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load full chart data.");
            return;
        }
        LoggingUtils.info("查询完整曲线图数据: historyId={}", historyId);
        // Alarm points, device info and settings are fetched once per controller and reused on
        // later refreshes; a new record needs these caches cleared first.
        if(cachedAlarmPoints==null){
            cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        }
        if(cachedDeviceInfo==null){
            cachedDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        }
        if(cachedDeviceSet==null){
            cachedDeviceSet = DeviceDataRepository.queryDeviceSetInfo(historyId);
        }
        // This runs before the empty-data check, so a null settings object fails even when there
        // are no points.
        List<Integer> markList = cachedDeviceSet.getMarkList();
        if (dataPoints.isEmpty()) {
            LoggingUtils.warn("曲线图数据为空: historyId={}", historyId);
            return;
        }
        // Markers are placed before the series are redrawn, using the temperature series as it
        // stands at this point.
        addVerticalMarkLinesByIndex(markList);
        updateChartSeries(cachedAlarmPoints,cachedDeviceInfo,dataPoints,cachedDeviceSet);
    }

    /**
     * 配置Y轴
     */
    public void setupYAxis(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo, int deviceMode, boolean isOldDevice,PressureUnit newPressureUnit) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature"));
        double tempMin = Double.POSITIVE_INFINITY;
        double tempMax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < tempSeries.getItemCount(); i++) {
            Number yValue = tempSeries.getY(i);
            if (yValue != null && !Double.isNaN(yValue.doubleValue())) {
                tempMin = Math.min(tempMin, yValue.doubleValue());
                tempMax = Math.max(tempMax, yValue.doubleValue());
            }
        }
        // With no usable values the extremes stay infinite, so a fixed 0..100 range stands in to
        // keep the axis finite.
        if (Double.isInfinite(tempMin) || Double.isInfinite(tempMax)) {
            tempMin = 0;
            tempMax = 100;
        }
        String newTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        int oldTempUnit = deviceInfo.getTemperatureUnit();
        double alarmLower = Double.POSITIVE_INFINITY;
        double alarmUpper = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO alarm : alarmPoints) {
            // Only enabled alarms count here; property 0 selects temperature thresholds, and
            // property 1 selects pressure ones in the loop further down.
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double newThreshold = DataInfoUtils.convertAlarmThreshold(threshold, oldTempUnit, newTempUnit);
                    alarmLower = Math.min(alarmLower, newThreshold);
                    alarmUpper = Math.max(alarmUpper, newThreshold);
                }
            }
        }
        // The axis widens to include any enabled temperature alarm threshold, plus a 5-unit
        // margin. For example, data 20..30 with a 35 upper alarm gives a range 15..40.
        double tempLower = alarmLower < tempMin ? alarmLower - 5 : tempMin - 5;
        double tempUpper = alarmUpper > tempMax ? alarmUpper + 5 : tempMax + 5;
        yAxisTemp.setRange(tempLower, tempUpper);
        int interval = 12;
        // Twelve ticks means eleven gaps, so the step is the range divided by 11; 15..40 gives a
        // step of about 2.27.
        double step = (tempUpper - tempLower) / (interval - 1);
        NumberTickUnit tickUnit = new NumberTickUnit(step);
        yAxisTemp.setTickUnit(tickUnit);
        yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
        yAxisTemp.setAutoRange(false);
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }
        // A missing target unit falls back to kPa so the axis label and the threshold conversion
        // both have a unit.
        if(newPressureUnit==null){
            newPressureUnit=PressureUnit.KPA;
        }
        yAxisHum = new NumberAxis(bundle.getString("yAxis.pressure")+" ("+newPressureUnit.getSymbol()+")");
        double humMin = Double.POSITIVE_INFINITY;
        double humMax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < humSeries.getItemCount(); i++) {
            Number yValue = humSeries.getY(i);
            if (yValue != null && !Double.isNaN(yValue.doubleValue())) {
                humMin = Math.min(humMin, yValue.doubleValue());
                humMax = Math.max(humMax, yValue.doubleValue());
            }
        }
        if (Double.isInfinite(humMin) || Double.isInfinite(humMax)) {
            humMin = 0;
            humMax = 100;
        }
        // This is the unit the device recorded in, used as the source unit when converting
        // pressure thresholds.
        PressureUnit oldPressureUnit = PressureUnit.fromCode(deviceInfo.getPressureUnit());
        alarmLower = Double.POSITIVE_INFINITY;
        alarmUpper = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double newThreshold = DataInfoUtils.convertPressureThreshold(threshold,oldPressureUnit,newPressureUnit);
                    alarmLower = Math.min(alarmLower, newThreshold);
                    alarmUpper = Math.max(alarmUpper, newThreshold);
                }
            }
        }
        double humLower = alarmLower < humMin ? alarmLower - 5 : humMin - 5;
        double humUpper = alarmUpper > humMax ? alarmUpper + 5 : humMax + 5;
        // Unlike the temperature axis, auto-range is not turned off here.
        yAxisHum.setRange(humLower, humUpper);
        interval = 12;
        step = (humUpper - humLower) / (interval - 1);
        tickUnit = new NumberTickUnit(step);
        yAxisHum.setTickUnit(tickUnit);
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.00"));
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }
        // Mode 0 plots temperature alone and mode 1 pressure alone, both on axis 0; any other mode
        // shows both, with pressure on secondary axis 1.
        if (deviceMode == 0) {
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            // The renderer is rebuilt for each setup because it captures the over-limit flags
            // computed from the current dataset.
            plot.setRenderer(0, createTempRenderer(alarmPoints,newTempUnit,oldTempUnit));
            plot.mapDatasetToRangeAxis(0, 0);
        } else if (deviceMode == 1) {
            plot.setRangeAxis(0, yAxisHum);
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createPressureRenderer(alarmPoints,newPressureUnit,oldPressureUnit));
            plot.mapDatasetToRangeAxis(0, 0);
        } else {
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPoints,newTempUnit,oldTempUnit));
            plot.mapDatasetToRangeAxis(0, 0);
            plot.setRangeAxis(1, yAxisHum);
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createPressureRenderer(alarmPoints,newPressureUnit,oldPressureUnit));
            plot.mapDatasetToRangeAxis(1, 1);
        }
        yAxisTemp.setAxisLinePaint(Color.WHITE);
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

    /**
     * 创建温度渲染器
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmPoints,String newTempUnit,int oldTempUnit) {
        final int itemCount = datasetTemp.getItemCount(0);
        final boolean[] isTempOverLimit = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            double yValue = datasetTemp.getYValue(0, i);
            for (AlarmPointDTO alarm : alarmPoints) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                    // Thresholds are stored in the device's recorded unit and converted to the
                    // currently chosen unit so they compare with the displayed values.
                    double alarmThreshold = DataInfoUtils.convertAlarmThreshold(alarm.getAlarmThreshold(),oldTempUnit,newTempUnit);
                    // Alarm type 1 is an upper limit exceeded when the value is above the
                    // threshold, type 0 a lower limit breached when below it; one match is enough,
                    // so the loop stops at the first.
                    if ((alarm.getAlarmType() == 1 && yValue > alarmThreshold) ||
                            (alarm.getAlarmType() == 0 && yValue < alarmThreshold)) {
                        isTempOverLimit[i] = true;
                        break;
                    }
                }
            }
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // Over-limit flags are computed once when the renderer is built, so a series
                // changed afterwards keeps stale colours; the bounds check keeps indexes past the
                // array black instead of throwing.
                return (item >= 0 && item < isTempOverLimit.length && isTempOverLimit[item]) ? Color.RED : Color.BLACK;
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double domainRange = plot.getDomainAxis().getRange().getLength();
                // Shape visibility depends on density: the dataset's item count is scaled by the
                // share of its time span the domain axis covers. For example, 10,000 points over
                // 100 hours viewed through a 4-hour window gives 400, so shapes show; a full view
                // gives 10,000 and only the line is drawn.
                double dataRange = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1) - datasetTemp.getXValue(0, 0);
                // If the first and last points share the same x value, dataRange is zero and the
                // division yields infinity or NaN before the int cast.
                int visiblePoints = (int) (tempSeries.getItemCount() * domainRange / dataRange);
                return visiblePoints < 500;
            }
        };
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /**
     * 创建气压渲染器
     */
    private XYLineAndShapeRenderer createPressureRenderer(List<AlarmPointDTO> alarmPoints, PressureUnit newPressureUnit,PressureUnit oldPressureUnit) {
        final int itemCount = datasetHum.getItemCount(0);
        final boolean[] isPressOverLimit = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            double yValue = datasetHum.getYValue(0, i);
            for (AlarmPointDTO alarm : alarmPoints) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                    double alarmThreshold = DataInfoUtils.convertPressureThreshold(alarm.getAlarmThreshold(),oldPressureUnit,newPressureUnit);
                    if ((alarm.getAlarmType() == 1 && yValue > alarmThreshold) ||
                            (alarm.getAlarmType() == 0 && yValue < alarmThreshold)) {
                        isPressOverLimit[i] = true;
                        break;
                    }
                }
            }
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // Over-limit pressure points are drawn in dark blue, the rest in light blue.
                return (item >= 0 && item < isPressOverLimit.length && isPressOverLimit[item]) ? Color.BLUE : new Color(0, 153, 229);
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double domainRange = plot.getDomainAxis().getRange().getLength();
                double dataRange = datasetHum.getXValue(0, datasetHum.getItemCount(0) - 1) - datasetHum.getXValue(0, 0);
                int visiblePoints = (int) (datasetHum.getItemCount(0) * domainRange / dataRange);
                return visiblePoints < 500;
            }
        };
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /**
     * 配置X轴
     */
    public void setupXAxis() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        DeviceDataRepository.queryOldDeviceInfo(historyId);

        String newDateFormat = DateFormatManager.getInstance().getFormatString();
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat sdf = new SimpleDateFormat(newDateFormat);
        sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(sdf);
        // The initial domain range spans the temperature series, so that series must be filled
        // before the axis is built.
        initialLowerBound = tempSeries.getMinX();
        initialUpperBound = tempSeries.getMaxX();
        xAxis.setRange(initialLowerBound, initialUpperBound);
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        plot.setDomainAxis(xAxis);
    }

    /**
     * 按数据索引添加垂直标记线
     */
    public void addVerticalMarkLinesByIndex(List<Integer> markNumList) {
        if (markNumList == null || markNumList.isEmpty()) {
            return;
        }
        // Old markers are only cleared when new ones exist; an empty or null list leaves the
        // previous markers on the plot.
        plot.clearDomainMarkers();
        int offset = 0;
        for (int i = 0; i < markNumList.size(); i++) {
            int index = markNumList.get(i);
            // Mark indexes refer to positions in the temperature series; out-of-range ones are
            // skipped, but the label still counts them, so numbering can have gaps.
            if (index >= 0 && index < tempSeries.getItemCount()) {
                double xValue = tempSeries.getX(index).doubleValue();
                ValueMarker marker = new ValueMarker(xValue);
                marker.setPaint(new Color(19,163,59));
                marker.setStroke(new BasicStroke(0.5f));
                marker.setLabel("Mark" + (i + 1));
                marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
                marker.setLabelPaint(new Color(19,163,59));
                marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));
                double minX = plot.getDomainAxis().getLowerBound();
                double maxX = plot.getDomainAxis().getUpperBound();
                double range = maxX - minX;
                // Markers within the first 8% of the visible range anchor their label to the left
                // so it is not clipped at the left edge.
                if (xValue - minX < range * 0.08) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }
                // Each label moves 12 pixels lower than the one before so nearby markers do not
                // overlap; the offset only grows when a marker is added.
                marker.setLabelOffset(new RectangleInsets(offset, 0, 0, 0));
                offset += 12;
                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }
    }

    /**
     * 设置图表外观
     */
    private void setupPlotAppearance() {
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }

    /**
     * 准备并配置历史记录表格
     * @param dataPoints 数据点列表
     * @param historyId 历史记录ID
     */
    void prepareAndConfigureHistoryTable(List<DataPointDTO> dataPoints,int historyId) {
        DeviceInfoDTO info = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        ObservableList<DataPointDTO> data = FXCollections.observableArrayList(dataPoints);
        // The history table reads its marks from the older settings query, while the chart uses
        // the cached settings.
        DataInfoUtils.markDataPoints(data, deviceSetDTO.getMarkList());
        Map<Integer, String> markLabels = new HashMap<>();
        int markCount = 1;
        for (DataPointDTO dp : data) {
            if (dp.isMark()) {
                // Labels are numbered in data order among marked points and keyed by data number
                // for the column setup.
                markLabels.put(dp.getDataNum(), "Mark" + markCount++);
            }
        }
        configureHistoryTableColumns(info, markLabels);
        dataPointTableHistory.setItems(data);
    }
}
