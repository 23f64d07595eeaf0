package com.example.usbconfig.controller;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.CustomLabelOverlay;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.viewModel.DataPointViewModel;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * JavaFX controller for the history view: a JFreeChart line chart of temperature and humidity with
 * a hover crosshair, plus a paged table. It registers itself as a language listener so tab, button
 * and column texts follow the current locale.
 */
public class GraphController implements Initializable, LanguageUtils.LanguageListener {


    private static final double EPSILON = 0.1;
    private static final double MIN_VISIBLE_POINTS = 50;
    private static final double PAN_STEP_RATIO = 0.1;
    private static final double ZOOM_FACTOR = 0.1;



    private JFreeChart chart;
    private Font chartFont;

    /**
     * Holds data numbers as a set, so adding the same number twice keeps only one entry.
     */
    private final Set<Integer> convertedDataNums = new HashSet<>();

    @FXML private TableView<DataPointDTO> dataPointTable;
    @FXML private TableColumn<DataPointDTO, LocalDateTime> dataTime;
    @FXML private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML private TableColumn<DataPointDTO, BigDecimal> humidity;
    @FXML private TableColumn<DataPointDTO, String> mark;
    @FXML private CheckBox markFilter;
    @FXML private ImageView exportPicture;

    // 分页支持
    private List<DataPointDTO> allData = new ArrayList<>();
    private TablePaginationHelper<DataPointDTO> paginationHelper;

    public JFreeChart getChart() {
        return this.chart;
    }



    /**
     * 图形模式部分
     */
    @FXML private TabPane tabPane;
    @FXML private Button inquireButton1;
    @FXML private Button reportButton1;
    @FXML private Button resetButtonGraph;

    /**
     * 列表模式部分
     */
    @FXML private Button inquireButton2;
    @FXML private Button reportButton2;
    @FXML private Button resetButtonList;
    @FXML private Tab graphTab;
    @FXML private Tab tableTab;
    private Tab staticInfoTab;
    @FXML private Label placeholderLabel;

    @FXML DateTimePicker startDatePicker,endDatePicker,startDateListPicker,endDateListPicker;

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    private CustomLabelOverlay labelOverlay;
    private double lastMouseX = Double.NaN;
    private boolean isDragEnabled = true;
    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;
    private String deviceTimezone;

    @FXML
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The pagination helper hands each page to updateTableData, so the table only ever shows
        // the current page and never the whole of allData.
        paginationHelper = new TablePaginationHelper<>(this::updateTableData);
        tableContainer.getChildren().add(paginationHelper.getContainer());
        try {
            // The tab itself is built in a later UI pulse, so staticInfoTab is still null when
            // initialize returns. onLanguageChange guards against that.
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LanguageUtils.addLanguageListener(this);
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        updateLabels(LanguageUtils.getResourceBundle());
        // 重置
        resetButtonGraph.setOnAction(actionEvent -> _lambda$initialize$0(actionEvent));
        resetButtonList.setOnAction(actionEvent -> _lambda$initialize$1(actionEvent));

        // 列表按钮侦听事件
        markFilter.selectedProperty().addListener((obs, oldVal, newVal) -> _lambda$initialize$2(obs, oldVal, newVal));
        // Runs last, after the listeners and labels are set, so the pickers are rebuilt once with
        // the current locale.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * A fresh observable copy replaces the table items, so edits to the table never reach the
     * helper's page list.
     */
    private void updateTableData(List<DataPointDTO> pageData) {
        dataPointTable.setItems(FXCollections.observableArrayList(pageData));
    }

    private void updateDateFormatDisplay() {
        String fullFormat = DateFormatManager.getInstance().getFormatString();

        /* 折线图 X 轴 ---------------- */
        if (xAxis != null) {
            // SimpleDateFormat uses the system time zone unless told otherwise. Setting the
            // effective zone keeps axis ticks consistent with the times shown in the table.
            SimpleDateFormat sdf = new SimpleDateFormat(fullFormat);
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
        }

        // A new cell factory is needed because existing cells keep their old formatter. The
        // refresh below then redraws the visible rows.
        dataTime.setCellFactory(col -> _lambda$updateDateFormatDisplay$3(col));
        String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter displayFmt = DateTimeFormatter.ofPattern(dateOnlyFormat);
        setDatePickerFormat(startDatePicker,  displayFmt,  dateOnlyFormat);
        setDatePickerFormat(endDatePicker,    displayFmt,  dateOnlyFormat);
        dataPointTable.refresh();
    }

    /** 只改语言 / 日期格式，不动 TimeZone */
    private void applyDatePickerLocaleOnly(Locale loc) {
        // This changes the JVM-wide default locale, not just these pickers. The skins are rebuilt
        // because a DatePickerSkin reads the locale only when it is built.
        Locale.setDefault(loc);
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
        refreshDatePickerSkin(startDateListPicker);
        refreshDatePickerSkin(endDateListPicker);
    }

    private void refreshDatePickerSkin(DatePicker dp) {
        // Clearing the skin first disposes the old one before the new skin attaches to the same
        // control.
        dp.setSkin(null);                // 清掉旧 Skin
        dp.setSkin(new DatePickerSkin(dp)); // 重新用新 Locale 构建
    }

    @FXML private VBox tableContainer;


    private void initSideContentTab() throws IOException {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Platform.runLater(() -> {
            StackPane sideContentRoot = FxmlContext.getSideContentView();
            // 先创建 Tab
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(sideContentRoot);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    public void setPagedData(List<DataPointDTO> data) {
        // On null or empty data the pagination bar is hidden and the table emptied. The helper's
        // earlier data is not cleared.
        if (data != null && !data.isEmpty()) {
            paginationHelper.setData(data);
        } else {
            dataPointTable.getItems().clear();
            paginationHelper.getContainer().setVisible(false);
        }
    }

    @Override
    public void onLanguageChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Null until the runLater in initSideContentTab has run.
        if (staticInfoTab != null) {
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }
        updateLabels(LanguageUtils.getResourceBundle());
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    public void updateLabels(ResourceBundle bundle) {
        graphTab.setText(bundle.getString("chart.graph"));
        tableTab.setText(bundle.getString("chart.table"));
        inquireButton1.setText(bundle.getString("chart.button.inquire"));
        inquireButton2.setText(bundle.getString("chart.button.inquire"));
        reportButton1.setText(bundle.getString("chart.button.exportData"));
        reportButton2.setText(bundle.getString("chart.button.exportData"));
        resetButtonGraph.setText(bundle.getString("history.button.reset"));
        resetButtonList.setText(bundle.getString("history.button.reset"));
        dataTime.setText(bundle.getString("chart.table.date"));
        humidity.setText(bundle.getString("chart.table.humidity"));
        temperature.setText(bundle.getString("chart.table.temperature"));
        updatePlaceholder();
        Tooltip tooltip = new Tooltip(bundle.getString("chart.button.exportImage"));
        Tooltip.install(exportPicture, tooltip);
    }

    private ChartViewer viewer;
    private ChartPanel chartPanel;
    private boolean isChartCreated = false; // 防止重复创建

    // === Crosshair/overlay fields ===
    private ChartCanvas canvas;
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp, yAxisHum;
    private double initialLowerBound, initialUpperBound;

    @FXML
    private VBox chartContainer;

    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    public void createChart(DeviceInfoDTO deviceInfo) {
        // Only the first call builds the chart. Later calls return at once, even with a different
        // deviceInfo, so the crosshair keeps the first device.
        if (isChartCreated) return; // 避免重复创建

        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");
        datasetTemp = new XYSeriesCollection(tempSeries);
        datasetHum = new XYSeriesCollection(humSeries);

        chart = ChartFactory.createXYLineChart(
                null,
                "Time",
                "Value",
                datasetTemp
        );

        plot = chart.getXYPlot();
        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.FAMILY, "微软雅黑");
        attrs.put(TextAttribute.SIZE, 12);
        attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        // If the named family is not installed, the AWT font system substitutes a default family.
        chartFont = Font.getFont(attrs);
        // 应用于图表所有文字元素
        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);
        chart.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(null);
        // Built-in panning is turned off because dragging and scrolling go through the canvas
        // handlers set below.
        plot.setDomainPannable(false);
        plot.setRangePannable(false);
        setupPlotAppearance();
        updateLegend(chart);

        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();


        canvas.setCache(false);
        canvas.setOnMousePressed(e -> _lambda$createChart$5(e));
        canvas.setOnMouseDragged(e -> _lambda$createChart$6(e));
        canvas.setOnMouseReleased(e -> _lambda$createChart$7(e));

        // This scroll handler is replaced by setupMouseWheelZoom at the end of this method,
        // because setOnScroll keeps only one handler.
        canvas.setOnScroll(e -> _lambda$createChart$8(e));
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> _lambda$createChart$9(e));

        overlayPane = new Pane();
        // The overlay must not take mouse events, or the crosshair line and label would block
        // hover, drag and scroll on the canvas beneath.
        overlayPane.setPickOnBounds(false);
        overlayPane.setMouseTransparent(true);

        crosshairLine = new Line();
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        hoverLabel = new Label();
        hoverLabel.setStyle("-fx-background-color: rgba(255,255,255,0.7);" +"-fx-border-color: gray;" +"-fx-padding: 6;" +"-fx-border-radius: 4;" +"-fx-background-radius: 4;");
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        StackPane stackPane = new StackPane(viewer, overlayPane);
        // Bound to the container size so the chart resizes with the window.
        stackPane.prefWidthProperty().bind(chartContainer.widthProperty());
        stackPane.prefHeightProperty().bind(chartContainer.heightProperty());

        // 只清空一次，再加入新图表
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(stackPane);

        // Deferred until the stack pane has joined the scene and can be laid out. Before that the
        // canvas size is zero and the painted area would be empty.
        Platform.runLater(() -> {
            stackPane.layout();
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            // Initial bounds come from the series as it is at this moment. If there is no data
            // yet, it returns without setting them.
            initAxisBounds();

            attachDragListener();
            setupCrosshair(deviceInfo);
        });

        setupMouseWheelZoom();

        isChartCreated = true;
    }

    public void setupCrosshair(DeviceInfoDTO deviceInfo) {

        viewer.setOnMouseMoved(e -> _lambda$setupCrosshair$11(deviceInfo, e));

        viewer.setOnMouseExited(e -> _lambda$setupCrosshair$12(e));
    }


    /**
     * Returns a localized "no data" text when there is no point. Sentinel readings produce a fixed
     * "Pause" or "Error" instead of a value.
     */
    private String generateLabel(DataPointDTO dataPoint, DeviceInfoDTO deviceInfo) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (dataPoint == null) {
            return bundle.getString("chart.label.notData");
        }
        // Mode 1 shows temperature, mode 2 shows humidity, and any other mode shows temperature.
        // Mode 3 also adds humidity on a second line.
        int mode = deviceInfo.getDeviceProperty();
        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
        DateTimeFormatter fmt = getDateFormatter();
        String timeStr = DataInfoUtils.getDisplayTime(dataPoint).format(fmt);
        BigDecimal temp = dataPoint.getTemperature();
        BigDecimal hum = dataPoint.getHumidity();
        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        // These are exact BigDecimal comparisons, so a different scale still matches. For example,
        // 2222.20 compares equal to 2222.2.
        boolean tempHigh = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.9)) == 0
        );
        boolean tempLow = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.96)) == 0
        );
        boolean humHigh = hasHum && (hum.compareTo(BigDecimal.valueOf(2222.2)) == 0);
        boolean humLow = hasHum && (hum.compareTo(BigDecimal.valueOf(1111.1)) == 0);

        // The "high" sentinels are checked before the "low" ones, so a point carrying both shows
        // "Pause".
        if (tempHigh || humHigh) {
            return "Pause";
        }
        if (tempLow || humLow) {
            return "Error";
        }

        StringBuilder label = new StringBuilder();
        if (mode == 1) { // 温度模式
            if (hasTemp) {
                double displayValue = temp.doubleValue();
                String tempFormat = "chart.label.temperatureC";
                if ("°F".equals(unit)) {
                    displayValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                    tempFormat = "chart.label.temperatureF";
                }
                // Locale.US keeps a dot as the decimal separator whatever the UI language is.
                label.append(String.format(Locale.US, bundle.getString(tempFormat), displayValue));
            }
        } else if (mode == 2 && hasHum) { // 湿度模式
            label.append(String.format(Locale.US, bundle.getString("chart.label.humidity"), hum.doubleValue()));
        } else {
            if (hasTemp) {
                double displayValue = temp.doubleValue();
                String tempFormat = "chart.label.temperatureC";
                if ("°F".equals(unit)) {
                    displayValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                    tempFormat = "chart.label.temperatureF";
                }
                label.append(String.format(Locale.US, bundle.getString(tempFormat), displayValue));
            }
        }
        // 湿度模式已在上面加入湿度
        if (mode == 3) {
            if (hasHum) {
                if (label.length() > 0) label.append("\n");
                label.append(String.format(Locale.US, bundle.getString("chart.label.humidity"), hum.doubleValue()));
            }
        }
        // Reached in mode 2 without humidity, or in a temperature mode without temperature.
        if (label.length() == 0) {
            return bundle.getString("chart.label.notData");
        }
        label.append("\n")
                .append(bundle.getString("chart.label.time"))
                .append(timeStr);
        return label.toString();
    }


    /**
     * Binary search over points that must be in ascending time order. Every probed point counts as
     * a candidate, so the nearest one is found even when the target lies between two samples.
     */
    private DataPointDTO findNearestXValue(double targetX) {
        List<DataPointDTO> list = dataPointViewModel.getDataPoints();
        if (list.isEmpty()) {
            return null;
        }
        /* ----------- 二分查找 ----------- */
        int lo = 0, hi = list.size() - 1;
        DataPointDTO nearest = null;
        double nearestDist = Double.MAX_VALUE;

        while (lo <= hi) {
            // An unsigned shift avoids int overflow when lo + hi is large.
            int mid = (lo + hi) >>> 1;
            DataPointDTO dp = list.get(mid);
            // 计算横坐标（毫秒）
            String zoneId = (deviceTimezone != null) ? deviceTimezone : ZoneId.systemDefault().getId();
            double xMs = dp.getDataTime().atZone(ZoneId.of(zoneId)).toInstant().toEpochMilli();
            double dist = Math.abs(xMs - targetX);
            /* 寻找最近点 */
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = dp;
            }
            // 根据横坐标决定二分方向
            if (xMs < targetX) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return nearest;
    }

    private void setupMouseWheelZoom() {
        canvas.setOnScroll(event -> _lambda$setupMouseWheelZoom$13(event));
    }


    /**
     * Takes the first and last X values as the reset range. This assumes the series is ordered by
     * time.
     */
    private void initAxisBounds() {
        int cnt = tempSeries.getItemCount();
        if (cnt < 1) return;

        double min = datasetTemp.getXValue(0, 0);
        double max = datasetTemp.getXValue(0, cnt - 1);
        initialLowerBound = min;
        initialUpperBound = max;

        ValueAxis axis = plot.getDomainAxis();
        // The range is applied only when the axis has no valid range yet, so a zoom the user has
        // already set is kept.
        if (Double.isNaN(axis.getLowerBound()) || axis.getLowerBound() >= axis.getUpperBound()) {
            axis.setRange(initialLowerBound, initialUpperBound);
        }
    }

    private void redrawCanvas() {
        // The background is filled white before drawing because canvas caching is off and
        // transparent areas would otherwise show old frames.
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }}
