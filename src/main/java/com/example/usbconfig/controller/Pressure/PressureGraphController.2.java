package com.example.usbconfig.controller.Pressure;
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
import com.example.usbconfig.viewModel.DataPointViewModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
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

public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    private XYPlot plot;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;

    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;

    private XYSeries tempSeries;
    private XYSeries humSeries;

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

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;

    private Font chartFont;

    /**
     * This replaces every subtitle with two hand-built legends: temperature on the left and
     * pressure on the right. Each legend has a transparent heading entry followed by a normal dot
     * and an alarm dot.
     */
    public void updateLegend(JFreeChart chart) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // Clearing the subtitles first keeps repeated calls, for example after a language change,
        // from adding duplicate legends.
        chart.setSubtitles(new ArrayList<>());

        LegendItemCollection temperatureLegend = new LegendItemCollection();

        temperatureLegend.add(new LegendItem(bundle.getString("chart.legendItem.temperature"),
                null, null, null,
                new Rectangle2D.Double(),
                new Color(0, 0, 0, 0)));

        temperatureLegend.add(new LegendItem(bundle.getString("chart.legendItem.normal"),
                null, null, null,
                new Ellipse2D.Double(-4, -4, 8, 8),
                Color.BLACK));

        temperatureLegend.add(new LegendItem(bundle.getString("chart.legendItem.alarm"),
                null, null, null,
                new Ellipse2D.Double(-4, -4, 8, 8),
                Color.RED));

        LegendTitle leftLegend = new LegendTitle(() -> temperatureLegend);
        leftLegend.setPosition(RectangleEdge.TOP);
        leftLegend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        leftLegend.setMargin(new RectangleInsets(0, 30, 5, 0));
        if (chartFont != null) {
            leftLegend.setItemFont(chartFont);
        }

        final LegendItemCollection humidityLegend = new LegendItemCollection();

        humidityLegend.add(new LegendItem(bundle.getString("chart.legendItem.pressure"),
                null, null, null,
                new Rectangle2D.Double(),
                new Color(0, 0, 0, 0)));

        humidityLegend.add(new LegendItem(bundle.getString("chart.legendItem.normal"),
                null, null, null,
                new Ellipse2D.Double(-4, -4, 8, 8),
                new Color(0, 153, 229)));

        humidityLegend.add(new LegendItem(bundle.getString("chart.legendItem.alarm"),
                null, null, null,
                new Ellipse2D.Double(-4, -4, 8, 8),
                Color.BLUE));

        LegendTitle rightLegend = new LegendTitle(() -> humidityLegend);
        rightLegend.setPosition(RectangleEdge.TOP);
        rightLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // A top inset of -23 lifts the right legend onto the same row as the left one. Both sit at
        // the TOP edge and would otherwise stack vertically.
        rightLegend.setMargin(new RectangleInsets(-23, 0, 0, 30));
        if (chartFont != null) {
            rightLegend.setItemFont(chartFont);
        }

        // The default legend is removed so that only the two custom titles are shown.
        chart.removeLegend();
        chart.addSubtitle(leftLegend);
        chart.addSubtitle(rightLegend);

        chart.fireChartChanged();
    }

    public void addMarkers(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo) {
        // Only range markers are cleared. Calling this again replaces the old threshold lines
        // instead of stacking new ones.
        plot.clearRangeMarkers();

        PressureUnit sourceUnit = PressureUnit.fromCode(deviceInfo.getPressureUnit());

        PressureUnit targetUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        int sourceUnitTemp = deviceInfo.getTemperatureUnit();

        for (AlarmPointDTO alarmPoint : alarmPoints) {

            // Active alarms (status 1) with property 0 are temperature thresholds. They are drawn
            // red on range axis 0 with the label at the top left.
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                if (alarmThreshold != null) {
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(alarmThreshold, sourceUnitTemp, tempUnit);

                    ValueMarker marker = new ValueMarker(alarmValue);
                    marker.setPaint(Color.RED);

                    final float DASH_SEGMENT = 2.6f;
                    final float GAP_SEGMENT = 2.2f;
                    Stroke dashedStroke = new BasicStroke(0.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f,
                            new float[]{DASH_SEGMENT, GAP_SEGMENT}, 0.0f);
                    marker.setStroke(dashedStroke);

                    String alarmLabel = alarmPoint.getAlarmLabel();
                    if (alarmLabel != null && !alarmLabel.isEmpty()) {
                        marker.setLabel(alarmLabel + "：" + alarmValue);
                    } else {
                        marker.setLabel("" + alarmValue);
                    }
                    if (chartFont != null) {
                        // The chart font's attributes are copied and WEIGHT is set to 1.8, which
                        // yields a bold variant of whatever font is configured.
                        Map<TextAttribute, Object> attributes = new HashMap<>(chartFont.getAttributes());
                        attributes.put(TextAttribute.WEIGHT, 1.8f);
                        Font boldFont = new Font(attributes);
                        marker.setLabelFont(boldFont);
                    }
                    marker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);

                    // The marker is attached to range axis 0. If display == 1 puts the pressure
                    // axis on index 0, this line is measured against that axis.
                    plot.addRangeMarker(0, marker, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                // Each point goes through both checks, so any point that is not a temperature
                // alarm prints this line once, and a pressure alarm also prints it once at 239.
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // Property 1 marks pressure thresholds. They are drawn blue on range axis 1 with the
            // label at the top right, so the two kinds of labels don't overlap.
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) {
                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                if (alarmThreshold != null) {
                    double alarmValue = DataInfoUtils.convertPressureThreshold(alarmThreshold, sourceUnit, targetUnit);

                    ValueMarker marker = new ValueMarker(alarmValue);
                    marker.setPaint(Color.BLUE);

                    final float DASH_SEGMENT = 2.6f;
                    final float GAP_SEGMENT = 2.2f;
                    Stroke dashedStroke = new BasicStroke(0.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f,
                            new float[]{DASH_SEGMENT, GAP_SEGMENT}, 0.0f);
                    marker.setStroke(dashedStroke);

                    String alarmLabel = alarmPoint.getAlarmLabel();
                    if (alarmLabel != null && !alarmLabel.isEmpty()) {
                        marker.setLabel(alarmLabel + "：" + alarmValue);
                    } else {
                        marker.setLabel("" + alarmValue);
                    }
                    if (chartFont != null) {
                        Map<TextAttribute, Object> attributes = new HashMap<>(chartFont.getAttributes());
                        attributes.put(TextAttribute.WEIGHT, 1.8f);
                        Font boldFont = new Font(attributes);
                        marker.setLabelFont(boldFont);
                    }
                    marker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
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


    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSetInfo) {

        int display = deviceSetInfo.getPlaceholder();
        List<AlarmPointDTO> sortedAlarmPoints = AlarmTriggerUtils.sortAlarmPoints(deviceInfo, alarmPoints);

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        boolean useFahrenheit = "°F".equals(tempUnit);
        PressureUnit unit = PressureUnit.fromSymbol(pressureUnit);

        // Notification is turned off during the rebuild so listeners don't redraw once per added
        // item. It must be turned back on at 331, even when the point list is empty.
        tempSeries.setNotify(false);
        humSeries.setNotify(false);

        tempSeries.clear();
        humSeries.clear();

        List<DataPointDTO> points = dataPointViewModel.getDataPoints();
        if (points.isEmpty()) {
            System.out.println("No data points available.");
        } else {
            List<XYDataItem> tempItems = points.parallelStream()
                    .filter(point -> display == 1 || display == 5)
                    .map(point -> {
                        // When deviceInfo is null the system zone is used. Later calls such as
                        // addMarkers and setupYAxis still dereference deviceInfo, so null only
                        // gets through this stream.
                        String timeZoneId = deviceInfo != null ? deviceInfo.getTimeZone() : ZoneId.systemDefault().getId();
                        double timestamp = point.getDataTime()
                                .atZone(ZoneId.of(timeZoneId))
                                .toInstant()
                                .toEpochMilli();

                        BigDecimal temperature = point.getTemperature();
                        if (isSpecialValue(temperature)) {
                            // A null Y keeps the timestamp in the series, so the line breaks at
                            // this sample rather than joining its neighbours across it.
                            return new XYDataItem(Double.valueOf(timestamp), null);
                        } else if (temperature != null) {
                            double temp = temperature.doubleValue();
                            if (useFahrenheit) {
                                BigDecimal fahrenheit = DataInfoUtils.celsiusToFahrenheit(temperature);
                                temp = fahrenheit.doubleValue();
                            }
                            return new XYDataItem(timestamp, temp);
                        } else {
                            // This branch is unreachable, because isSpecialValue already returns
                            // true for null.
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            List<XYDataItem> humItems = points.parallelStream()
                    .filter(point -> display == 4 || display == 5)
                    .map(point -> {
                        String timeZoneId = deviceInfo != null ? deviceInfo.getTimeZone() : ZoneId.systemDefault().getId();
                        double timestamp = point.getDataTime()
                                .atZone(ZoneId.of(timeZoneId))
                                .toInstant()
                                .toEpochMilli();

                        BigDecimal humidity = point.getHumidity();
                        BigDecimal hum;

                        if (humidity != null && !isSpecialValue(humidity) && unit != null) {
                            hum = unit.convertFromKpa(humidity);
                        } else {
                            hum = humidity;
                        }

                        // The check runs on the converted value, but conversion is skipped for
                        // sentinels and null at 305. A sentinel therefore reaches this test
                        // unchanged and still becomes a gap.
                        if (isSpecialValue(hum)) {
                            return new XYDataItem(Double.valueOf(timestamp), null);
                        } else if (hum != null) {
                            return new XYDataItem(timestamp, hum.doubleValue());
                        } else {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // The parallel streams collect in encounter order, so items are added in the same
            // order as the data points.
            for (XYDataItem item : tempItems) {
                tempSeries.add(item, false);
            }

            for (XYDataItem item : humItems) {
                humSeries.add(item, false);
            }
        }

        tempSeries.setNotify(true);
        humSeries.setNotify(true);

        setupPlotAppearance();

        // The sorted list is passed for the markers, but setupYAxis below receives the unsorted
        // list. Only min and max are taken from it there, so order does not matter.
        addMarkers(sortedAlarmPoints, deviceInfo);

        setupYAxis(alarmPoints, deviceInfo, display, useFahrenheit, unit);

       setupXAxis(deviceInfo);

    }


    // Sentinel readings that mark missing or invalid data
    private static boolean isSpecialValue(BigDecimal value) {
        if (value == null) {
            return true;
        }

        double doubleValue = value.doubleValue();

        // Readings within 0.1 of any of these values count as no-reading sentinels. Null is
        // treated the same way, so callers get a gap instead of a plotted point.
        return Math.abs(doubleValue - 2222.2) < 0.1 ||
                Math.abs(doubleValue - 4031.96) < 0.1 ||
                Math.abs(doubleValue - 4031.9) < 0.1 ||
                Math.abs(doubleValue - 1111.1) < 0.1 ||
                Math.abs(doubleValue - 2031.9) < 0.1 ||
                Math.abs(doubleValue - 2031.96) < 0.1;
    }

    private void resetButtonGraphClick() {
        startDatePicker.setRawDateTimeValue(initialStartDate);
        endDatePicker.setRawDateTimeValue(initialEndDate);
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        int id = DeviceDataRepository.getCurrentHistoryId();
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(id);
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(id);
        DeviceSetDTO deviceSetInfo = DeviceDataRepository.queryDeviceSetInfo(id);

        updateChartSeries(alarmPoints, deviceInfo, deviceSetInfo);
    }

    private void resetButtonListClick() {
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        filterAndDisplayData(initialStartDate, initialEndDate);
    }

    public void setupYAxis(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo, int display, boolean useFahrenheit, PressureUnit unit) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // New axis objects are built on every call and replace the plot's axes below.
        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature"));

        double tempMin = Double.POSITIVE_INFINITY;
        double tempMax = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < tempSeries.getItemCount(); i++) {
            Number y = tempSeries.getY(i);
            if (y != null && !Double.isNaN(y.doubleValue())) {
                double val = y.doubleValue();
                tempMin = Math.min(tempMin, val);
                tempMax = Math.max(tempMax, val);
            }
        }

        // With no valid samples the range falls back to 0..100. Without this, the infinities would
        // produce an unusable axis range.
        if (Double.isInfinite(tempMin) || Double.isInfinite(tempMax)) {
            tempMin = 0;
            tempMax = 100;
        }

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        int sourceUnit = deviceInfo.getTemperatureUnit();

        double alarmTempMin = Double.POSITIVE_INFINITY;
        double alarmTempMax = Double.NEGATIVE_INFINITY;

        for (AlarmPointDTO alarmPoint : alarmPoints) {

            // Only active temperature alarms (status 1, property 0) widen this axis, matching the
            // markers drawn in addMarkers.
            if (alarmPoint.getAlarmStatus() != 1 || alarmPoint.getAlarmProperty() != 0) {
                continue;
            }

            BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
            if (alarmThreshold != null) {
                double alarmValue = DataInfoUtils.convertAlarmThreshold(alarmThreshold, sourceUnit, tempUnit);
                alarmTempMin = Math.min(alarmTempMin, alarmValue);
                alarmTempMax = Math.max(alarmTempMax, alarmValue);
            }
        }

        // The axis spans 5 units below the lowest of data and thresholds, and 5 above the highest,
        // so threshold lines stay visible. For example, data 20..30 with an alarm at 35 gives an
        // axis of 15..40.
        double axisTempMin = alarmTempMin < tempMin ? alarmTempMin - 5 : tempMin - 5;

        double axisTempMax = alarmTempMax > tempMax ? alarmTempMax + 5 : tempMax + 5;

        yAxisTemp.setRange(axisTempMin, axisTempMax);
        // Dividing the span by 11 gives 11 ticks across the whole range. In the 15..40 example
        // that is a tick every 25/11 ≈ 2.27.
        double tempInterval = (axisTempMax - axisTempMin) / 11;
        yAxisTemp.setTickUnit(new NumberTickUnit(tempInterval));
        DecimalFormat tempFormat = new DecimalFormat("0.0");
        yAxisTemp.setNumberFormatOverride(tempFormat);
        // Auto range is turned off on the temperature axis so the computed range is kept. The
        // pressure axis does not get this call.
        yAxisTemp.setAutoRange(false);
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }

        String displayUnit;
        if (unit != null) {
            displayUnit = unit.getSymbol();
        } else {
            // An unrecognised pressure unit symbol falls back to kPa. This matches the data, which
            // was left unconverted from kPa when unit was null.
            unit = PressureUnit.KPA;
            displayUnit = unit.getSymbol();
        }
        yAxisHum = new NumberAxis(bundle.getString("yAxis.pressure") + " (" + displayUnit + ")");

        double pressureMin = Double.POSITIVE_INFINITY;
        double pressureMax = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < humSeries.getItemCount(); i++) {
            Number y = humSeries.getY(i);
            if (y != null && !Double.isNaN(y.doubleValue())) {
                double val = y.doubleValue();
                pressureMin = Math.min(pressureMin, val);
                pressureMax = Math.max(pressureMax, val);
            }
        }

        if (Double.isInfinite(pressureMin) || Double.isInfinite(pressureMax)) {
            pressureMin = 0;
            pressureMax = 100;
        }

        PressureUnit sourceUnit2 = PressureUnit.fromCode(deviceInfo.getPressureUnit());

        double alarmPressureMin = Double.POSITIVE_INFINITY;
        double alarmPressureMax = Double.NEGATIVE_INFINITY;

        for (AlarmPointDTO alarmPoint : alarmPoints) {

            // Only active pressure alarms (property 1) widen the pressure axis.
            if (alarmPoint.getAlarmStatus() != 1 || alarmPoint.getAlarmProperty() != 1) {
                continue;
            }

            BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
            if (alarmThreshold != null) {
                double alarmValue = DataInfoUtils.convertPressureThreshold(alarmThreshold, sourceUnit2, unit);
                alarmPressureMin = Math.min(alarmPressureMin, alarmValue);
                alarmPressureMax = Math.max(alarmPressureMax, alarmValue);
            }
        }

        double axisHumidityMin = alarmPressureMin < pressureMin ? alarmPressureMin - 5 : pressureMin - 5;

        double axisHumidityMax = alarmPressureMax > pressureMax ? alarmPressureMax + 5 : pressureMax + 5;

        yAxisHum.setRange(axisHumidityMin, axisHumidityMax);
        double humInterval = (axisHumidityMax - axisHumidityMin) / 11;
        yAxisHum.setTickUnit(new NumberTickUnit(humInterval));
        DecimalFormat pressureFormat = new DecimalFormat("0.00");
        yAxisHum.setNumberFormatOverride(pressureFormat);
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        // Display 0 shows only temperature and display 1 only pressure. Every other value puts
        // temperature on axis 0 and pressure on axis 1. Here display 1 plots pressure, but the
        // series fill at 268 and 294 used 1 for temperature.
        if (display == 0) {
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPoints, tempUnit, sourceUnit));
            plot.mapDatasetToRangeAxis(0, 0);
        } else if(display == 1){
            plot.setRangeAxis(0, yAxisHum);
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createPressureRenderer(alarmPoints, unit, sourceUnit2));
            plot.mapDatasetToRangeAxis(0, 0);
        }
        else{
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPoints, tempUnit, sourceUnit));
            plot.mapDatasetToRangeAxis(0, 0);

            plot.setRangeAxis(1, yAxisHum);
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createPressureRenderer(alarmPoints, unit, sourceUnit2));
            plot.mapDatasetToRangeAxis(1, 1);
        }

        yAxisTemp.setAxisLinePaint(Color.WHITE);
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }



}
