/*
 * Drives the history page for a stored USB_V2 record. setHistoryId stores the record id in a
 * static field shared by all instances, together with the full point list. refreshUI then reloads
 * device info, settings and alarm points from the repository and rebuilds the JFreeChart curve,
 * the paged table and four date-time pickers. The canvas handles wheel zoom and drag panning
 * itself, and a mouse-transparent overlay shows a crosshair and the nearest point's values. Range
 * queries feed either the chart or the table, and the PDF, CSV and TXT exports re-query the
 * repository for the same id.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.PdfUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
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

/**
 * USB_V2 历史记录页面（曲线、列表、静态信息）。设备信息、设备设置、报警点和数据点都取自数据库中
 * 保存的记录（historyId），不读取 ConfigContext。
 */
public class HistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private VBox chartContainer;
    @FXML
    private VBox tableContainer;
    @FXML
    private TableView<DataPointDTO> dataPointTableHistory;
    @FXML
    private Label placeholderLabelHistory;
    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTimeHistory;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperatureHistory;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidityHistory;
    @FXML
    private TableColumn<DataPointDTO, String> mark;
    @FXML
    private CheckBox markFilter;
    @FXML
    private Button exportPictureHistory;
    @FXML
    private Button inquireButtonHistory;
    @FXML
    private Button resetButtonGraphHistory;
    @FXML
    private Button reportButtonHistory;
    /**
     * The controls ending in 1 belong to the list tab. The others of the same name belong to the
     * graph tab.
     */
    @FXML
    private Button inquireButtonHistory1;
    @FXML
    private Button reportButtonHistory1;
    @FXML
    private Button resetButtonListHistory;
    @FXML
    private Tab graphHistory;
    @FXML
    private Tab tableHistory;
    @FXML
    private TabPane tabPane;
    /**
     * Graph-tab and list-tab pickers are separate controls. updateDatePicker and both reset
     * buttons always set all four to the same values.
     */
    @FXML
    private DateTimePicker startDatePickerHistory;
    @FXML
    private DateTimePicker endDatePickerHistory;
    @FXML
    private DateTimePicker startDateListPickerHistory;
    @FXML
    private DateTimePicker endDateListPickerHistory;

    /**
     * Created inside a runLater from initSideContentTab, so it is still null while initialize
     * runs. attachSideContentView and onLanguageChange therefore check it.
     */
    private Tab staticInfoTab;

    /**
     * Every chart object below is replaced by createChart on each refreshUI. Handlers set in
     * createChart and updateChartSeries capture the new canvas, series and data list.
     */
    private ChartViewer viewer;
    private ChartCanvas canvas;
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    private JFreeChart chart;
    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;
    private XYSeriesCollection datasetTemp;
    private XYSeriesCollection datasetHum;
    private Font chartFont;
    /**
     * X bounds in epoch milliseconds, written by initAxisBounds and setupXAxis. Drag panning keeps
     * the visible range inside them. They are 0.0 until first written.
     */
    private double initialLowerBound;
    private double initialUpperBound;
    /**
     * NaN 表示当前没有拖拽。
     */
    private double lastMouseX = Double.NaN;

    private TablePaginationHelper<DataPointDTO> paginationHelper;
    /**
     * Maps a point's dataNum to its label Mark1, Mark2 and so on. prepareAndConfigureHistoryTable
     * rebuilds it and the mark column reads it.
     */
    private final Map<Integer, String> markNumberMap = new HashMap<>();
    /**
     * Display-zone times of the first and last point of the full record, used by both reset
     * buttons.
     */
    private LocalDateTime initialStartDateTime;
    private LocalDateTime initialEndDateTime;

    /**
     * 静态字段，所有实例共用同一个历史记录ID。
     */
    private static int historyId;
    /**
     * Full point list of the opened record. Reset and the mark filter always go back to this list,
     * while range queries only produce temporary lists.
     */
    private List<DataPointDTO> fullDataPoints;
    // 当前历史记录在数据库中保存的设备信息、设备设置和报警点（refreshUI 时重新读取）
    private DeviceInfoDTO deviceInfo;
    private DeviceSetDTO deviceSet;
    private List<AlarmPointDTO> alarmPoints;

    /**
     * Returns the chart built by the last createChart, or null before the first refreshUI.
     */
    public JFreeChart getChart() {
        return chart;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The static info tab is added later through runLater, so the side view is attached only
        // after FxmlContext has loaded it.
        initSideContentTab();
        resetButtonGraphHistory.setOnAction(event -> resetButtonGraphClick());
        resetButtonListHistory.setOnAction(event -> resetButtonListClick());

        // 分页控件每翻一页就用新的列表替换表格数据
        paginationHelper = new TablePaginationHelper<>(
                pagedData -> dataPointTableHistory.setItems(FXCollections.observableArrayList(pagedData)));
        // The pagination controls are added below the table inside tableContainer.
        tableContainer.getChildren().add(paginationHelper.getContainer());

        // Registration makes onLanguageChange run on every language switch. updateLabels is called
        // once here to apply the current language.
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        // A date format change rebuilds the axis format, the time cells and the picker converters
        // through updateDateFormatDisplay.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        // Toggling the mark-only filter reloads the table from fullDataPoints, so a list range
        // query result is replaced by the full record.
        markFilter.selectedProperty().addListener(this::reloadOnChange);
    }

    /**
     * 静态信息 Tab 在下一次 FX 脉冲时创建，此时 FxmlContext 已加载历史侧栏视图。
     */
    private void initSideContentTab() {
        // The bundle is read before runLater, so the tab title uses the language that is current
        // when initialize runs.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Platform.runLater(() -> {
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(FxmlContext.getHistorySideContentView());
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    /**
     * 历史侧栏视图也被 USB_V1 历史页放进自己的 Tab，一个节点只能有一个父节点，
     * 所以每次显示本页时重新挂到本页的 Tab 上（先置空，确保内容变化会被 TabPane 感知）。
     */
    private void attachSideContentView() {
        // Before the deferred tab exists nothing is attached. Calls made after the tab is created
        // attach the view.
        if (staticInfoTab == null) {
            return;
        }
        staticInfoTab.setContent(null);
        staticInfoTab.setContent(FxmlContext.getHistorySideContentView());
    }

    /**
     * Listener for date format changes. It rebuilds every date display this page owns.
     */
    private void updateDateFormatDisplay() {
        // xAxis 只在建图后才有，建图前只更新表格和日期控件
        if (xAxis != null) {
            // DateAxis formats java.util.Date values, so a SimpleDateFormat is built from the
            // current pattern. It is set to the software's effective zone so axis ticks follow the
            // same display zone as the table.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatManager.getInstance().getFormatString());
            dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(dateFormat);
        }

        // The device zone is captured once, and every cell created by the factory reuses it. It is
        // null before a record is loaded.
        String deviceTimeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        dataTimeHistory.setCellFactory(column -> createDisplayTimeCell(deviceTimeZone, column));

        // With data, updateDatePicker also resets the stored initial range and then applies the
        // converters. Without data only the converters are replaced.
        if (fullDataPoints != null && !fullDataPoints.isEmpty()) {
            updateDatePicker(fullDataPoints);
        } else {
            applyDatePickerFormat();
        }
        // refresh makes the visible cells pick up the new factory and pattern without reloading
        // the data.
        dataPointTableHistory.refresh();
    }

    /**
     * Built from the current pattern on each call, so a format change takes effect without
     * anything being cached.
     */
    private DateTimeFormatter getDateFormatter() {
        return DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
    }

    /**
     * 只把语言应用到日期控件（重建皮肤）。
     */
    private void applyDatePickerLocaleOnly(Locale locale) {
        // 修改的是 JVM 默认 Locale，DatePickerSkin 只在创建时读取它
        Locale.setDefault(locale);
        refreshDatePickerSkin(startDatePickerHistory);
        refreshDatePickerSkin(endDatePickerHistory);
        refreshDatePickerSkin(startDateListPickerHistory);
        refreshDatePickerSkin(endDateListPickerHistory);
    }

    /**
     * Clearing the skin first drops the old one, so the new DatePickerSkin reads the changed
     * default locale for its month and day names.
     */
    private void refreshDatePickerSkin(DatePicker datePicker) {
        datePicker.setSkin(null);
        datePicker.setSkin(new DatePickerSkin(datePicker));
    }

    @Override
    public void onLanguageChange() {
        // Language-dependent parts are the tab title, the labels, the legend and the picker skins.
        // The legend update is deferred, and it does nothing before the first chart because
        // updateLegendHistory returns on null.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (staticInfoTab != null) {
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }
        updateLabels(bundle);
        Platform.runLater(() -> updateLegendHistory(chart));
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * All texts come from bundle keys. The placeholder label is set on the table again so the
     * empty-table message follows the language.
     */
    private void updateLabels(ResourceBundle bundle) {
        graphHistory.setText(bundle.getString("chart.graph"));
        tableHistory.setText(bundle.getString("chart.table"));
        inquireButtonHistory.setText(bundle.getString("chart.button.inquire"));
        inquireButtonHistory1.setText(bundle.getString("chart.button.inquire"));
        exportPictureHistory.setText(bundle.getString("chart.button.exportImage"));
        reportButtonHistory.setText(bundle.getString("chart.button.exportData"));
        reportButtonHistory1.setText(bundle.getString("chart.button.exportData"));
        resetButtonGraphHistory.setText(bundle.getString("history.button.reset"));
        resetButtonListHistory.setText(bundle.getString("history.button.reset"));
        dataTimeHistory.setText(bundle.getString("chart.table.date"));
        temperatureHistory.setText(bundle.getString("chart.table.temperature"));
        humidityHistory.setText(bundle.getString("chart.table.humidity"));
        placeholderLabelHistory.setText(bundle.getString("chart.label.notData"));
        dataPointTableHistory.setPlaceholder(placeholderLabelHistory);
    }

    // ==================== 页面刷新 ====================

    /**
     * 设置历史记录ID和完整数据，并在 FX 线程上刷新页面。
     */
    public void setHistoryId(int historyId, List<DataPointDTO> fullDataPoints) {
        // The id goes into the static field first because refreshUI, the queries and all exports
        // read it from there. refreshUI is posted with runLater, so callers need not be on the FX
        // thread.
        HistoryGraphController.historyId = historyId;
        this.fullDataPoints = fullDataPoints;
        Platform.runLater(this::refreshUI);
    }

    /**
     * 从数据库重新读取记录信息，重建曲线和表格。
     */
    public void refreshUI() {
        // A null or empty list leaves the previous chart and table unchanged.
        if (fullDataPoints == null || fullDataPoints.isEmpty()) {
            return;
        }
        // Device info, settings and alarm points are reloaded for the current id. Every later step
        // reads these three fields.
        deviceInfo = DeviceDataRepository.queryDeviceInfo(historyId);
        deviceSet = DeviceDataRepository.queryDeviceSetInfo(historyId);
        alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);

        // Order matters: createChart makes a new plot and series; table setup needs deviceInfo and
        // deviceSet; updateChartSeries fills the series and rebuilds the axes; the mark lines come
        // after that so their label placement uses the new domain range.
        createChart();
        prepareAndConfigureHistoryTable(fullDataPoints);
        loadData(fullDataPoints);
        updateChartSeries(alarmPoints, fullDataPoints);
        addVerticalMarkLines(deviceSet.getMarkList(), fullDataPoints);
        // Also stores the first and last times as the reset range.
        updateDatePicker(fullDataPoints);
    }

    /**
     * 显示 USB_V2 历史页：先刷新设备信息和历史侧栏，再把本页放进历史主内容区，并放入窗口。
     */
    public static void updateHistoryData() {
        // Static entry point: it refreshes the shared history views, moves the side view into this
        // page's tab, then sets the window center to the history main view with this graph view
        // inside it.
        BorderPane windowsView = FxmlContext.getWindowsView();
        BorderPane historyMainContentView = FxmlContext.getHistoryMainContentView();
        StackPane historyGraphView = FxmlContext.getHistoryGraphView();
        HistorySideContentController historySideContentController = FxmlContext.getHistorySideContentController();

        // Header and side panel are refreshed before the center is swapped in.
        HistoryMainContentController.updateDeviceInfo();
        historySideContentController.updateSideContentHistory();
        historySideContentController.updateAlarmInfo();
        FxmlContext.getHistoryGraphController().attachSideContentView();

        windowsView.setCenter(historyMainContentView);
        historyMainContentView.setCenter(historyGraphView);
    }

    // ==================== 曲线图 ====================

    /**
     * 新建曲线图，连同十字线浮层放入曲线容器。
     */
    private void createChart() {
        // New series and datasets on every build. Only the temperature dataset goes to the
        // factory; the humidity dataset is attached in setupYAxis.
        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");
        datasetTemp = new XYSeriesCollection(tempSeries);
        datasetHum = new XYSeriesCollection(humSeries);

        // The factory creates a DateAxis domain axis, which makes the cast below valid.
        chart = ChartFactory.createTimeSeriesChart(null, "Time", "Value", datasetTemp);
        plot = chart.getXYPlot();
        xAxis = (DateAxis) plot.getDomainAxis();

        // The font is built from attributes (family, size 12, semibold) and kept in chartFont so
        // the legends and rebuilt axes reuse it.
        Map<TextAttribute, Object> fontAttributes = new HashMap<>();
        fontAttributes.put(TextAttribute.FAMILY, "\u5fae\u8f6f\u96c5\u9ed1");
        fontAttributes.put(TextAttribute.SIZE, 12);
        fontAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        chartFont = Font.getFont(fontAttributes);

        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);
        chart.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(null);
        // 关闭内置平移，由画布上的鼠标事件负责拖拽和缩放
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        setupPlotAppearance();
        updateLegendHistory(chart);

        // ChartViewer wraps a ChartCanvas. Mouse events reach the canvas, so the handlers below
        // are set on it.
        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        canvas.setCache(false);
        // Until attachDragListener runs, press, drag and release only consume the event, and the
        // filter swallows context-menu requests. The real drag handlers are installed after the
        // first layout.
        canvas.setOnMousePressed(HistoryGraphController::consumeEvent);
        canvas.setOnMouseDragged(HistoryGraphController::consumeEvent);
        canvas.setOnMouseReleased(HistoryGraphController::consumeEvent);
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, HistoryGraphController::consumeEvent);
        // Zoom is handled here, since panning on the plot itself was turned off above.
        canvas.setOnScroll(this::onMouseWheelZoom);

        // 透明浮层：十字线和数值标签，不接收鼠标事件
        overlayPane = new Pane();
        // With both settings, mouse moves pass through the overlay to the viewer, whose handlers
        // drive the crosshair.
        overlayPane.setPickOnBounds(false);
        overlayPane.setMouseTransparent(true);

        crosshairLine = new Line();
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        hoverLabel = new Label();
        hoverLabel.setStyle("-fx-background-color: rgba(255,255,255,0.7);" + "-fx-border-color: gray;" + "-fx-padding: 6;" + "-fx-border-radius: 4;" + "-fx-background-radius: 4;");
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        // The overlay is stacked over the viewer in one StackPane, so mouse X from the viewer can
        // be used directly as overlay X.
        StackPane chartStack = new StackPane();
        chartStack.getChildren().addAll(viewer, overlayPane);
        // Binding to chartContainer makes the chart resize with its container.
        chartStack.prefWidthProperty().bind(chartContainer.widthProperty());
        chartStack.prefHeightProperty().bind(chartContainer.heightProperty());

        // The previous chart stack is removed, so repeated refreshes never show two charts.
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(chartStack);

        // 先布局再绘制，画布有了实际尺寸后再记录坐标轴边界和挂上拖拽
        Platform.runLater(() -> {
            chartStack.layout();
            redrawCanvas();
            initAxisBounds();
            attachDragListener();
        });
    }

    /**
     * 十字线和数值提示。处理器绑定本次传入的数据列表。
     */
    private void setupCrosshair(List<DataPointDTO> dataPoints) {
        // Handlers sit on the viewer. Each call replaces the previous ones, so the crosshair
        // always searches the list last given to updateChartSeries, for example a range query
        // result.
        viewer.setOnMouseMoved(event -> updateCrosshair(dataPoints, event));
        viewer.setOnMouseExited(this::hideCrosshair);
    }

    /**
     * 提示文本：设备属性 1 温度，2 湿度，3 温湿度；暂停/错误值显示 Pause/Error。
     */
    private String generateLabel(DataPointDTO dataPoint) {
        // The time zone, unit and bundle are read on every call, so the tooltip follows current
        // settings.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (dataPoint == null) {
            return bundle.getString("chart.label.notData");
        }
        // Mode 2 shows humidity only, mode 3 shows temperature then humidity, and any other mode
        // shows temperature only.
        int mode = deviceInfo.getDeviceProperty();
        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
        String timeStr = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceInfo.getTimeZone())
                .format(getDateFormatter());
        BigDecimal temp = dataPoint.getTemperature();
        BigDecimal hum = dataPoint.getHumidity();
        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        // Exact BigDecimal comparisons against the pause and error values. A pause on either value
        // is checked before an error, and either one replaces the whole tooltip.
        boolean tempPause = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.9)) == 0
        );
        boolean tempError = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.96)) == 0
        );
        boolean humPause = hasHum && hum.compareTo(BigDecimal.valueOf(2222.2)) == 0;
        boolean humError = hasHum && hum.compareTo(BigDecimal.valueOf(1111.1)) == 0;

        if (tempPause || humPause) {
            return "Pause";
        }
        if (tempError || humError) {
            return "Error";
        }

        StringBuilder label = new StringBuilder();
        if (mode == 2) {
            if (hasHum) {
                label.append(String.format(Locale.US, bundle.getString("chart.label.humidity"), hum.doubleValue()));
            }
        } else if (hasTemp) {
            double displayValue = temp.doubleValue();
            String tempFormat = "chart.label.temperatureC";
            // In °F mode the value goes through celsiusToFahrenheit and the °F format key is used.
            // Otherwise the raw value and the °C key are used.
            if ("°F".equals(unit)) {
                displayValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                tempFormat = "chart.label.temperatureF";
            }
            // Locale.US fixes the decimal point whatever the interface language is.
            label.append(String.format(Locale.US, bundle.getString(tempFormat), displayValue));
        }
        if (mode == 3 && hasHum) {
            if (label.length() > 0) label.append("\n");
            label.append(String.format(Locale.US, bundle.getString("chart.label.humidity"), hum.doubleValue()));
        }
        // If the value the mode asks for is null, the not-data text is returned instead of a label
        // holding only a time.
        if (label.length() == 0) {
            return bundle.getString("chart.label.notData");
        }
        label.append("\n").append(bundle.getString("chart.label.time")).append(timeStr);
        return label.toString();
    }

    /**
     * 在按时间升序的数据中二分查找离 X 值最近的点。
     */
    private DataPointDTO findNearestXValue(double mouseX, List<DataPointDTO> dataPoints) {
        // The list must be sorted by time ascending. inquireButtonClickHistory sorts its results
        // for this reason.
        if (dataPoints.isEmpty()) return null;
        ZoneId zone = deviceZone();
        int left = 0;
        int right = dataPoints.size() - 1;
        DataPointDTO nearestPoint = null;
        double nearestDistance = Double.MAX_VALUE;

        while (left <= right) {
            // Every probed midpoint is a candidate, and the search narrows towards mouseX.
            // Example: times 0, 60000 and 120000 ms with mouseX 70000 probe index 1 (distance
            // 10000) and then index 2 (distance 50000), so index 1 is returned.
            int mid = (left + right) >>> 1;
            DataPointDTO current = dataPoints.get(mid);
            // Same device-zone epoch-millis conversion as in updateChartSeries, so the value
            // matches axis values.
            double currentX = current.getDataTime().atZone(zone).toInstant().toEpochMilli();
            double distance = Math.abs(currentX - mouseX);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestPoint = current;
            }
            if (currentX < mouseX) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return nearestPoint;
    }

    /**
     * 设备时区，记录没有时区时用系统默认时区。数据时间按它换算为 X 轴毫秒值。
     */
    private ZoneId deviceZone() {
        // ZoneId.of throws if the stored zone text is not a valid zone id.
        String timeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        return timeZone != null ? ZoneId.of(timeZone) : ZoneId.systemDefault();
    }

    /**
     * X 轴范围取自温度序列；仅湿度设备没有温度点，此时取湿度序列。
     */
    private XYSeries domainSeries() {
        return tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
    }

    private void initAxisBounds() {
        // XYSeries keeps items sorted by X by default, so the first and last items are the minimum
        // and the maximum.
        XYSeries series = domainSeries();
        int count = series.getItemCount();
        if (count < 1) {
            return;
        }
        initialLowerBound = series.getX(0).doubleValue();
        initialUpperBound = series.getX(count - 1).doubleValue();
        ValueAxis domainAxis = plot.getDomainAxis();
        // The range is only forced when it is empty, inverted or NaN. A valid automatic range is
        // left as it is.
        if (domainAxis.getLowerBound() >= domainAxis.getUpperBound() || Double.isNaN(domainAxis.getLowerBound())) {
            domainAxis.setRange(initialLowerBound, initialUpperBound);
        }
    }

    private void redrawCanvas() {
        // The canvas is filled white before drawing so nothing from the previous frame shows where
        // the chart paints nothing.
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    private void attachDragListener() {
        // Replaces the consuming handlers set in createChart. This runs only after initAxisBounds,
        // so the drag clamp has bounds.
        canvas.setCursor(Cursor.DEFAULT);
        canvas.setOnMousePressed(this::onDragPressed);
        canvas.setOnMouseDragged(this::onDragMoved);
        canvas.setOnMouseReleased(this::onDragReleased);
    }

    /**
     * 更新图表图例（温度图例居左，湿度图例居右）
     */
    public void updateLegendHistory(JFreeChart chart) {
        // The bundle is read on each call, so repeated calls follow the current language.
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (chart == null) {
            return;
        }
        // 先清空副标题，避免重复调用时图例叠加
        chart.setSubtitles(new ArrayList<>());

        LegendItemCollection tempItems = new LegendItemCollection();
        // The first item of each group is a header: an empty rectangle with a fully transparent
        // colour, so only its text shows.
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.temperature"), null, null, null,
                new Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.normal"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), Color.BLACK));
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.alarm"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), Color.RED));
        // LegendTitle needs a LegendItemSource. The lambda returns the prepared collection.
        LegendTitle tempLegend = new LegendTitle(() -> tempItems);
        tempLegend.setPosition(RectangleEdge.TOP);
        tempLegend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        tempLegend.setMargin(new RectangleInsets(0, 30, 5, 0));
        if (chartFont != null) {
            tempLegend.setItemFont(chartFont);
        }

        LegendItemCollection humItems = new LegendItemCollection();
        humItems.add(new LegendItem(resources.getString("chart.legendItem.humidity"), null, null, null,
                new Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        humItems.add(new LegendItem(resources.getString("chart.legendItem.normal"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), new Color(0, 153, 229)));
        humItems.add(new LegendItem(resources.getString("chart.legendItem.alarm"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), Color.BLUE));
        LegendTitle humLegend = new LegendTitle(() -> humItems);
        humLegend.setPosition(RectangleEdge.TOP);
        humLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // 负的上边距使湿度图例与温度图例处于同一行
        humLegend.setMargin(new RectangleInsets(-23, 0, 0, 30));
        if (chartFont != null) {
            humLegend.setItemFont(chartFont);
        }

        // No default legend remains, so only the two custom titles are shown.
        chart.removeLegend();
        chart.addSubtitle(tempLegend);
        chart.addSubtitle(humLegend);
        // Notifies listeners so the viewer repaints with the new legends.
        chart.fireChartChanged();
    }

    /**
     * 按标记列表画竖线。mark 为 0 起的序号，对应 dataNum - 1；只画当前显示数据中存在的标记。
     */
    private void addVerticalMarkLines(List<Integer> markList, List<DataPointDTO> dataPoints) {
        // Old domain markers are removed first, so each call shows only the marks for the given
        // list.
        plot.clearDomainMarkers();
        if (markList == null || markList.isEmpty()) {
            return;
        }
        // Indexed by dataNum so each mark finds its point directly. A duplicate dataNum keeps the
        // last point.
        Map<Integer, DataPointDTO> pointByNum = new HashMap<>();
        for (DataPointDTO point : dataPoints) {
            pointByNum.put(point.getDataNum(), point);
        }
        ZoneId zone = deviceZone();
        Color markerColor = new Color(19, 163, 59);
        double labelOffsetY = 0.0;

        // 标签按在 markList 中的位置编号 Mark1, Mark2, ...
        for (int i = 0; i < markList.size(); i++) {
            // markList holds zero-based indexes while dataNum starts at 1, so mark 4 looks up
            // dataNum 5. Marks outside a range query result are skipped but still use up their
            // MarkN number.
            DataPointDTO point = pointByNum.get(markList.get(i) + 1);
            if (point == null) {
                continue;
            }
            // Same device-zone epoch milliseconds as the series, so the line falls exactly on the
            // point.
            double x = point.getDataTime().atZone(zone).toInstant().toEpochMilli();

            ValueMarker marker = new ValueMarker(x);
            marker.setPaint(markerColor);
            marker.setStroke(new BasicStroke(0.5f));
            marker.setLabel("Mark" + (i + 1));
            marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
            marker.setLabelPaint(markerColor);
            marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));

            // 靠近左边 8% 范围内的标签放在竖线右侧，避免被裁掉
            double lower = plot.getDomainAxis().getLowerBound();
            double upper = plot.getDomainAxis().getUpperBound();
            if ((x - lower) < (upper - lower) * 0.08) {
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            } else {
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            }
            // 每个标签比上一个下移 12，避免重叠
            marker.setLabelOffset(new RectangleInsets(labelOffsetY, 0, 0, 0));
            // The offset grows only for drawn markers. The third drawn label sits 24 below the
            // first.
            labelOffsetY += 12;
            plot.addDomainMarker(marker, Layer.FOREGROUND);
        }
    }

    /**
     * 报警阈值线：属性 1（温度）画在温度轴，属性 2（湿度）在温湿度设备上画在湿度轴。
     */
    private void addMarkers(List<AlarmPointDTO> alarmList, int deviceType) {
        // Range markers are rebuilt from scratch. Only enabled alarms (status 1) with a threshold
        // become lines.
        plot.clearRangeMarkers();
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Unit code 0 is used when no device info is loaded.
        int originalUnitCode = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

        for (AlarmPointDTO alarm : alarmList) {
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                // 温度阈值从设备单位换算为当前显示单位
                double value = DataInfoUtils.convertAlarmThreshold(alarm.getAlarmThreshold(), originalUnitCode, currentUnit);
                ValueMarker marker = new ValueMarker(value);
                marker.setPaint(Color.RED);
                marker.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2.5f, 2f}, 0.0f));
                String label = alarm.getAlarmLabel();
                if (label != null && !label.isEmpty()) {
                    marker.setLabel(label + "：" + String.format("%.1f", value));
                } else {
                    marker.setLabel(String.format("%.1f", value));
                }
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                // Temperature alarm lines always go on range axis 0.
                plot.addRangeMarker(0, marker, Layer.FOREGROUND);
            }

            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 2 && alarm.getAlarmThreshold() != null) {
                // 湿度阈值不换算
                double value = alarm.getAlarmThreshold().doubleValue();
                ValueMarker marker = new ValueMarker(value);
                marker.setPaint(Color.BLUE);
                marker.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2.5f, 2f}, 0.0f));
                String label = alarm.getAlarmLabel();
                if (label != null && !label.isEmpty()) {
                    marker.setLabel(label + "：" + String.format("%.1f", value));
                } else {
                    marker.setLabel(String.format("%.1f", value));
                }
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                // 设备属性 3、5 的湿度在第 1 轴，否则在第 0 轴
                int targetAxisIndex = (deviceType == 3 || deviceType == 5) ? 1 : 0;
                plot.addRangeMarker(targetAxisIndex, marker, Layer.FOREGROUND);
            }
        }
    }

    /**
     * 用给定数据重建曲线：设备属性 1、3、5 画温度，2、3、4、5 画湿度；暂停/错误值断开曲线。
     */
    private void updateChartSeries(List<AlarmPointDTO> alarmPoints, List<DataPointDTO> dataPoints) {
        // Notifications are off while the series are cleared and refilled, so the chart is not
        // redrawn for each item. They are turned back on once all items are in.
        tempSeries.setNotify(false);
        humSeries.setNotify(false);
        tempSeries.clear();
        humSeries.clear();

        int deviceType = deviceInfo.getDeviceProperty();
        // The sorted list is used for the threshold markers. setupYAxis and the renderers get the
        // unsorted alarmPoints.
        List<AlarmPointDTO> alarmList = AlarmTriggerUtils.usbV2sortAlarmPoints(deviceInfo, alarmPoints);
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        ZoneId zone = deviceZone();

        for (DataPointDTO dataPoint : dataPoints) {
            double timeInMillis = dataPoint.getDataTime().atZone(zone).toInstant().toEpochMilli();
            BigDecimal temp = dataPoint.getTemperature();
            BigDecimal hum = dataPoint.getHumidity();

            // Properties 1, 3 and 5 fill the temperature series and 2 to 5 fill humidity, so
            // property 4 never has temperature points.
            if (deviceType == 1 || deviceType == 3 || deviceType == 5) {
                if (isSpecialValue(temp)) {
                    // A null Y value makes the renderer break the line at this time instead of
                    // joining across a pause or error.
                    tempSeries.add(timeInMillis, null);
                } else {
                    double tempValue = temp.doubleValue();
                    if (isFahrenheit) {
                        tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                    }
                    tempSeries.add(new XYDataItem(timeInMillis, tempValue));
                }
            }
            if (deviceType == 2 || deviceType == 3 || deviceType == 4 || deviceType == 5) {
                if (isSpecialValue(hum)) {
                    humSeries.add(timeInMillis, null);
                } else {
                    humSeries.add(new XYDataItem(timeInMillis, hum.doubleValue()));
                }
            }
        }

        tempSeries.setNotify(true);
        humSeries.setNotify(true);

        // setupYAxis 读取 tempSeries 的最值，必须在填充数据之后
        addMarkers(alarmList, deviceType);
        setupYAxis(alarmPoints, deviceType, isFahrenheit);
        // Comes after setupYAxis and replaces the domain axis with one spanning the series just
        // filled.
        setupXAxis();
        setupPlotAppearance();
        // The crosshair is bound to this exact list. For a graph query it is the query result, not
        // the full record.
        setupCrosshair(dataPoints);
    }

    /**
     * 空值也算特殊值；与暂停/错误哨兵值相差 0.1 以内即为特殊值。
     */
    private static boolean isSpecialValue(BigDecimal value) {
        if (value == null) {
            return true;
        }
        return isSpecialValue(value.doubleValue());
    }

    /**
     * Tolerance example: 2222.15 is within 0.1 of 2222.2 and counts as special; 2222.0 is 0.2 away
     * and does not.
     */
    private static boolean isSpecialValue(double value) {
        return Math.abs(value - 2222.2) < 0.1 || Math.abs(value - 4031.96) < 0.1 || Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 || Math.abs(value - 2031.9) < 0.1 || Math.abs(value - 2031.96) < 0.1;
    }

    /**
     * 低报类型：USB_V2 记录中低报为 2（见 AlarmTriggerUtils.usbV2sortAlarmPoints），旧协议为 0；高报均为 1。
     */
    private static boolean isLowAlarm(int alarmType) {
        return alarmType == 0 || alarmType == 2;
    }

    /**
     * 温度轴范围覆盖数据和已启用的温度报警阈值（属性 1），上下各留 5。
     */
    public void setupYAxis(List<AlarmPointDTO> alarmList, int deviceType, boolean isFahrenheit) {
        // New temperature and humidity axes are built on every call. The axis, dataset and
        // renderer slots are then wired by device property.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String tempUnit = isFahrenheit ? "°F" : "°C";

        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature") + " (" + tempUnit + ")");
        double minTemp = tempSeries.getMinY();
        double maxTemp = tempSeries.getMaxY();

        int originalUnitCode = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

        // Starting at ±infinity means that without an enabled temperature alarm the comparisons
        // below fall back to the data extremes.
        double minAlarmThreshold = Double.POSITIVE_INFINITY;
        double maxAlarmThreshold = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO alarm : alarmList) {
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                double alarmValue = DataInfoUtils.convertAlarmThreshold(alarm.getAlarmThreshold(), originalUnitCode, tempUnit);
                minAlarmThreshold = Math.min(minAlarmThreshold, alarmValue);
                maxAlarmThreshold = Math.max(maxAlarmThreshold, alarmValue);
            }
        }

        double margin = 5.0;
        // Example: data 2 to 8 and alarms at 0 and 10 give yMin = 0 − 5 = −5 and yMax = 10 + 5 =
        // 15, with a tick unit of 20 / 11 ≈ 1.82.
        double yMin = (minAlarmThreshold < minTemp ? minAlarmThreshold : minTemp) - margin;
        double yMax = (maxAlarmThreshold > maxTemp ? maxAlarmThreshold : maxTemp) + margin;

        yAxisTemp.setRange(yMin, yMax);
        yAxisTemp.setTickUnit(new NumberTickUnit((yMax - yMin) / 11.0));
        yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
        // Auto range is off so the axis keeps this range instead of refitting to the data.
        yAxisTemp.setAutoRange(false);
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }

        // 湿度轴固定 0-100，刻度 10
        yAxisHum = new NumberAxis(bundle.getString("yAxis.humidity"));
        yAxisHum.setRange(0, 100);
        yAxisHum.setTickUnit(new NumberTickUnit(10));
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0"));
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        if (deviceType == 1) { // 仅温度
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
            plot.mapDatasetToRangeAxis(0, 0);
        } else if (deviceType == 2) { // 仅湿度：湿度轴占第 0 轴
            plot.setRangeAxis(0, yAxisHum);
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createHumRenderer(alarmList));
            plot.mapDatasetToRangeAxis(0, 0);
        } else if (deviceType == 3) { // 温度和湿度
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
            plot.mapDatasetToRangeAxis(0, 0);

            plot.setRangeAxis(1, yAxisHum);
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmList));
            plot.mapDatasetToRangeAxis(1, 1);
        } else if (deviceType == 5) {
            plot.setRangeAxis(0, yAxisTemp);
            plot.setRangeAxis(1, yAxisHum);
            plot.setDataset(0, datasetTemp);
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmList));
            plot.mapDatasetToRangeAxis(1, 1);
        } else {
            // 其他类型：按已有数据配置坐标轴
            if (tempSeries.getItemCount() > 0) {
                plot.setRangeAxis(0, yAxisTemp);
                plot.setDataset(0, datasetTemp);
                plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
                plot.mapDatasetToRangeAxis(0, 0);
            }
            if (humSeries.getItemCount() > 0) {
                // Humidity takes axis 0 when there are no temperature points, as with property 4.
                int axisIndex = tempSeries.getItemCount() > 0 ? 1 : 0;
                plot.setRangeAxis(axisIndex, yAxisHum);
                plot.setDataset(axisIndex, datasetHum);
                plot.setRenderer(axisIndex, createHumRenderer(alarmList));
                plot.mapDatasetToRangeAxis(axisIndex, axisIndex);
            }
        }

        // Axis lines are painted white, which hides them against the white background.
        yAxisTemp.setAxisLinePaint(Color.WHITE);
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

    /**
     * 温度渲染器：超出已启用温度报警（属性 1，高报或低报）的点画红色。
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmList, String tempSuffix, int tempFlag) {
        // The alarm state of each item is computed once. The renderer only looks up the array
        // while painting.
        int itemCount = datasetTemp.getItemCount(0);
        final boolean[] overLimit = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // Null (pause or error) items come back as NaN. NaN fails both comparisons, so these
            // items are never marked over the limit.
            double tempValue = datasetTemp.getYValue(0, i);
            for (AlarmPointDTO alarm : alarmList) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                    // Each threshold is converted from the device unit to the shown unit so it
                    // compares with the plotted values. The first alarm that matches stops the
                    // inner loop.
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(alarm.getAlarmThreshold(), tempFlag, tempSuffix);
                    // Example: a high alarm (type 1) at 8 turns a point at 9 red; a low alarm
                    // (type 0 or 2) at 2 leaves a point at 3 black.
                    if (alarm.getAlarmType() == 1 && tempValue > alarmValue
                            || isLowAlarm(alarm.getAlarmType()) && tempValue < alarmValue) {
                        overLimit[i] = true;
                        break;
                    }
                }
            }
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // An index outside the precomputed array falls back to black.
                if (item >= 0 && item < overLimit.length) {
                    return overLimit[item] ? Color.RED : Color.BLACK;
                }
                return Color.BLACK;
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // 估算可见范围内的点数，少于 500 时才画点
                double visibleRange = plot.getDomainAxis().getRange().getLength();
                double fullRange = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1) - datasetTemp.getXValue(0, 0);
                // Example: 10000 items over 10 days with 1 day visible gives 1000, so shapes are
                // hidden. At 1 hour visible it gives 41, so shapes are drawn.
                int visibleCount = (int) (tempSeries.getItemCount() * visibleRange / fullRange);
                return visibleCount < 500;
            }
        };
        // A small dot shape and a round-capped 1-pixel line for series 0.
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /**
     * 湿度渲染器：属性 2 的报警，阈值不换算；超限点深蓝，正常点浅蓝。
     */
    private XYLineAndShapeRenderer createHumRenderer(List<AlarmPointDTO> alarmList) {
        // Same scheme as the temperature renderer, but thresholds are compared raw against
        // humidity values.
        int itemCount = datasetHum.getItemCount(0);
        final boolean[] overLimit = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            double humValue = datasetHum.getYValue(0, i);
            for (AlarmPointDTO alarm : alarmList) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 2) {
                    double alarmValue = alarm.getAlarmThreshold().doubleValue();
                    if (alarm.getAlarmType() == 1 && humValue > alarmValue
                            || isLowAlarm(alarm.getAlarmType()) && humValue < alarmValue) {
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
                    // Over-limit points are dark blue, normal ones light blue. These match the
                    // humidity legend colours.
                    return overLimit[item] ? Color.BLUE : new Color(0, 153, 229);
                }
                return new Color(0, 153, 229);
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double visibleRange = plot.getDomainAxis().getRange().getLength();
                double fullRange = datasetHum.getXValue(0, datasetHum.getItemCount(0) - 1) - datasetHum.getXValue(0, 0);
                int visibleCount = (int) (datasetHum.getItemCount(0) * visibleRange / fullRange);
                return visibleCount < 500;
            }
        };
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /**
     * 重建时间轴，范围为当前数据的首尾时间，并记为拖拽/重置的边界。
     */
    public void setupXAxis() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The new DateAxis becomes the plot's domain axis and the xAxis field. The wheel zoom
        // reads and sets xAxis directly, so the two must be the same object.
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatManager.getInstance().getFormatString());
        dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(dateFormat);
        XYSeries series = domainSeries();
        // The bounds come from the filled series. After a graph query they cover only the queried
        // period, and drag panning is held inside it.
        initialLowerBound = series.getMinX();
        initialUpperBound = series.getMaxX();
        xAxis.setRange(initialLowerBound, initialUpperBound);
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        plot.setDomainAxis(xAxis);
    }

    private void setupPlotAppearance() {
        // Reapplied after the axes are replaced, because the new domain axis has its own line
        // paint.
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }

    /**
     * 鼠标滚轮缩放 X 轴：向上放大（最少显示约 50 个点），向下缩小，不超出数据范围。
     */
    private void onMouseWheelZoom(ScrollEvent event) {
        // A purely horizontal scroll has deltaY 0 and is ignored.
        if (event.getDeltaY() == 0) return;

        double currentLower = xAxis.getLowerBound();
        double currentUpper = xAxis.getUpperBound();
        double currentRange = currentUpper - currentLower;

        XYSeries series = domainSeries();
        int itemCount = series.getItemCount();
        if (itemCount < 2) return;

        double totalDataLower = series.getX(0).doubleValue();
        double totalDataUpper = series.getX(itemCount - 1).doubleValue();
        double totalRange = totalDataUpper - totalDataLower;
        if (totalRange <= 0) return;

        // Minimum span is about 50 points. Example: 1000 points over 1000000 ms give 50000 ms.
        double minZoomRange = totalRange * (50.0 / itemCount);
        double newLower;
        double newUpper;

        // Scrolling up zooms in by trimming 10% off the right end, keeping the left edge where it
        // is.
        if (event.getDeltaY() > 0) {
            if (currentRange > minZoomRange + 1e-9) {
                double upper = currentUpper - currentRange * 0.1;
                if (upper - currentLower < minZoomRange) {
                    upper = currentLower + minZoomRange;
                }
                newLower = currentLower;
                newUpper = Math.min(upper, totalDataUpper);
            } else {
                // 已到最小范围时保持宽度向右平移
                newLower = Math.min(currentLower + currentRange * 0.1, Math.max(totalDataLower, totalDataUpper - currentRange));
                newUpper = newLower + currentRange;
            }
        } else {
            double upper = Math.min(totalDataUpper, currentUpper + currentRange * 0.1);
            if (upper > currentUpper) {
                newLower = currentLower;
                newUpper = upper;
            } else {
                newLower = Math.max(totalDataLower, currentLower - currentRange * 0.1);
                newUpper = Math.min(totalDataUpper, newLower + currentRange + currentRange * 0.1);
            }
        }

        // Final guards keep the span at least minZoomRange and inside the data bounds.
        if (newUpper - newLower < minZoomRange) {
            newUpper = newLower + minZoomRange;
            if (newUpper > totalDataUpper) {
                newUpper = totalDataUpper;
                newLower = Math.max(totalDataLower, newUpper - minZoomRange);
            }
        }
        newLower = Math.max(newLower, totalDataLower);
        newUpper = Math.min(newUpper, totalDataUpper);
        if (newUpper - newLower <= 0) return;

        xAxis.setRange(newLower, newUpper);
        redrawCanvas();
        // Consumed so the scroll does not also scroll a parent pane.
        event.consume();
    }

    private void onDragPressed(MouseEvent event) {
        // Stores the start pixel. lastMouseX stays a number until release resets it to NaN.
        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }

    private void onDragMoved(MouseEvent event) {
        if (Double.isNaN(lastMouseX)) return;

        double deltaX = event.getX() - lastMouseX;
        lastMouseX = event.getX();

        ValueAxis domainAxis = plot.getDomainAxis();
        double lower = domainAxis.getLowerBound();
        double upper = domainAxis.getUpperBound();
        double range = upper - lower;
        if (range <= 0) return;

        // 向右拖显示更早的数据；不超出初始范围
        double axisOffset = (deltaX / canvas.getWidth()) * range;
        double newLower = lower - axisOffset;
        double newUpper = upper - axisOffset;
        // Clamping keeps the span constant and pins it to the initial data bounds.
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }
        // Redraws only when the range actually changed, which is not the case at a clamp.
        if (newLower != lower || newUpper != upper) {
            domainAxis.setRange(newLower, newUpper);
            redrawCanvas();
        }
        event.consume();
    }

    private void onDragReleased(MouseEvent event) {
        lastMouseX = Double.NaN;
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }

    private void hideCrosshair(MouseEvent event) {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }

    /**
     * 鼠标移动时更新十字线和最近数据点的提示。
     */
    private void updateCrosshair(List<DataPointDTO> dataList, MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        XYSeries series = domainSeries();
        if (series.getItemCount() == 0) return;

        // The rendering info holds the data area of the last draw. Axis values are converted to
        // pixels against it.
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();
        DateAxis domainAxis = (DateAxis) plot.getDomainAxis();

        double minDomainJava2D = domainAxis.valueToJava2D(series.getX(0).doubleValue(), dataArea, RectangleEdge.BOTTOM);
        double maxDomainJava2D = domainAxis.valueToJava2D(series.getX(series.getItemCount() - 1).doubleValue(), dataArea, RectangleEdge.BOTTOM);
        // 把鼠标位置限制在首尾数据点之间
        if (mouseX < minDomainJava2D) {
            mouseX = minDomainJava2D;
        }
        if (mouseX > maxDomainJava2D) {
            mouseX = maxDomainJava2D;
        }

        // The clamped pixel is turned back into epoch milliseconds for the binary search.
        double domainValue = domainAxis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);
        DataPointDTO nearestData = findNearestXValue(domainValue, dataList);

        if (nearestData != null) {
            crosshairLine.setVisible(true);
            crosshairLine.setStartX(mouseX);
            crosshairLine.setEndX(mouseX);
            crosshairLine.setStartY(0);
            crosshairLine.setEndY(overlayPane.getHeight());

            hoverLabel.setText(generateLabel(nearestData));
            // CSS and layout are applied now so the new text's width and height are known before
            // positioning.
            hoverLabel.applyCss();
            hoverLabel.layout();
            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double padding = 5;

            // 标签默认在鼠标右上方，超出右边界时放到左侧
            double layoutX = mouseX + 10;
            // Example: overlay 800 wide, mouse at 700, label 150 wide: 710 + 150 + 5 exceeds 800,
            // so the label moves to 700 − 10 − 150 = 540.
            if (layoutX + labelWidth + padding > overlayPane.getWidth()) {
                layoutX = mouseX - 10 - labelWidth;
            }
            double layoutY = mouseY - 10;
            if (layoutY < 0) {
                layoutY = 0;
            }
            if (layoutY + labelHeight > overlayPane.getHeight()) {
                layoutY = overlayPane.getHeight() - labelHeight;
            }
            hoverLabel.setLayoutX(layoutX);
            hoverLabel.setLayoutY(layoutY);
            hoverLabel.setVisible(true);
        } else {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    private static void consumeEvent(Event event) {
        event.consume();
    }

    private void resetButtonGraphClick() {
        // Puts all four pickers back to the stored range and redraws the chart from
        // fullDataPoints. The table is not touched.
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);
        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        updateChartSeries(alarmPoints, fullDataPoints);
        addVerticalMarkLines(deviceSet.getMarkList(), fullDataPoints);
    }

    private void resetButtonListClick() {
        // Puts all four pickers back and reloads only the table from fullDataPoints, keeping the
        // mark filter.
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);
        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadData(fullDataPoints);
    }

    // ==================== 列表 ====================

    /**
     * 按记录的标记列表标记数据点，按数据顺序生成 Mark 编号，再配置表格列。
     */
    private void prepareAndConfigureHistoryTable(List<DataPointDTO> dataList) {
        // markDataPoints flags the points in the record's mark list. Numbering follows list order,
        // so the first flagged point becomes Mark1.
        DataInfoUtils.markDataPoints(dataList, deviceSet.getMarkList());
        markNumberMap.clear();
        int markNumber = 1;
        for (DataPointDTO point : dataList) {
            if (point.isMark()) {
                markNumberMap.put(point.getDataNum(), "Mark" + markNumber++);
            }
        }
        configureHistoryTableColumns();
    }

    private void configureHistoryTableColumns() {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // The unit and zone are captured here. The cells keep them until this method runs again.
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        String deviceTimeZone = deviceInfo.getTimeZone();

        // 时间列保存原始设备时间，显示时按设备时区换算
        dataTimeHistory.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getDataTime()));
        dataTimeHistory.setCellFactory(column -> createDisplayTimeCell(deviceTimeZone, column));
        // In °F mode the value factory converts, so the cell receives the converted number.
        temperatureHistory.setCellValueFactory(cellData -> temperatureValue(isFahrenheit, cellData));
        temperatureHistory.setCellFactory(column -> createTemperatureCell(resources, column));
        humidityHistory.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getHumidity()));
        humidityHistory.setCellFactory(column -> createHumidityCell(resources, column));
        // Points without an entry in markNumberMap show an empty string.
        mark.setCellValueFactory(cellData -> new SimpleStringProperty(markNumberMap.getOrDefault(cellData.getValue().getDataNum(), "")));

        // USB_V2 设备属性：1 仅温度，2 仅湿度，其余显示两列
        int deviceProperty = deviceInfo.getDeviceProperty();
        temperatureHistory.setVisible(deviceProperty != 2);
        humidityHistory.setVisible(deviceProperty != 1);
        dataPointTableHistory.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * 标记数据点，按“仅标记”筛选后交给分页显示。
     */
    private void loadData(List<DataPointDTO> dataPoints) {
        // 还没有打开任何历史记录时不加载
        if (historyId <= 0) return;

        // Points are flagged again before filtering, so a list query result also gets its marks.
        DataInfoUtils.markDataPoints(dataPoints, deviceSet.getMarkList());
        List<DataPointDTO> dataToShow;
        if (markFilter.isSelected()) {
            dataToShow = dataPoints.stream().filter(DataPointDTO::isMark).collect(Collectors.toList());
        } else {
            dataToShow = dataPoints;
        }
        // The helper pages the list and calls the setItems callback from initialize for each page.
        paginationHelper.setData(dataToShow);
    }

    private void reloadOnChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        loadData(fullDataPoints);
    }

    private static ObservableValue<BigDecimal> temperatureValue(boolean isFahrenheit,
                                                                TableColumn.CellDataFeatures<DataPointDTO, BigDecimal> param) {
        // A null temperature stays null and shows as an empty cell.
        BigDecimal temp = param.getValue().getTemperature();
        if (temp != null && isFahrenheit) {
            temp = DataInfoUtils.celsiusToFahrenheit(temp);
        }
        return new SimpleObjectProperty<>(temp);
    }

    // 湿度列：暂停/错误值显示为文字
    private TableCell<DataPointDTO, BigDecimal> createHumidityCell(ResourceBundle bundle, TableColumn<DataPointDTO, BigDecimal> column) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else if (item.compareTo(new BigDecimal("2222.2")) == 0) {
                    setText(bundle.getString("list.pause"));
                } else if (item.compareTo(new BigDecimal("1111.1")) == 0) {
                    setText(bundle.getString("list.error"));
                } else {
                    setText(item.toPlainString());
                }
            }
        };
    }

    // 温度列：摄氏/华氏换算后的暂停/错误值也显示为文字
    private TableCell<DataPointDTO, BigDecimal> createTemperatureCell(ResourceBundle bundle, TableColumn<DataPointDTO, BigDecimal> column) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    // Pause values are checked before error values. Any other value prints with
                    // toPlainString, which never uses exponent notation.
                    setText(null);
                } else if (item.compareTo(new BigDecimal("2222.2")) == 0
                        || item.compareTo(new BigDecimal("4031.96")) == 0
                        || item.compareTo(new BigDecimal("4031.9")) == 0) {
                    setText(bundle.getString("list.pause"));
                } else if (item.compareTo(new BigDecimal("1111.1")) == 0
                        || item.compareTo(new BigDecimal("2031.9")) == 0
                        || item.compareTo(new BigDecimal("2031.96")) == 0) {
                    setText(bundle.getString("list.error"));
                } else {
                    setText(item.toPlainString());
                }
            }
        };
    }

    // 时间列：按设备时区换算到软件显示时区再格式化
    private TableCell<DataPointDTO, LocalDateTime> createDisplayTimeCell(String deviceTimeZone, TableColumn<DataPointDTO, LocalDateTime> column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            // The pattern is fixed when the cell is created, which is why a format change has to
            // replace the cell factory.
            final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(DataInfoUtils.convertToDisplayTime(item, deviceTimeZone).format(formatter));
                }
            }
        };
    }

    // ==================== 时间段查询 ====================

    @FXML
    private void inquireButtonClickHistory() {
        // Graph-tab query. The pickers hold times in the software display zone.
        LocalDateTime startDate = startDatePickerHistory.getDateTimeValue();
        LocalDateTime endDate = endDatePickerHistory.getDateTimeValue();
        // 两个时间不全时不查询
        if (startDate == null || endDate == null) {
            return;
        }
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(resources.getString("chart.alert.title.inquire"), resources.getString("chart.alert.content.inquire"));
            return;
        }
        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDate, endDate);

        // 控件显示的是软件时区时间，按设备时区换算回数据库中的时间
        String timeZone = deviceInfo.getTimeZone();
        // Converted back into device local time, which is how the points are stored and queried.
        LocalDateTime newStart = DataInfoUtils.convertFromDisplayTime(startDate, timeZone);
        LocalDateTime newEnd = DataInfoUtils.convertFromDisplayTime(endDate, timeZone);

        // The repository call runs on a new thread so the FX thread stays free. Only the chart
        // update returns through runLater; the table and the reset range stay as they were.
        new Thread(() -> {
            try {
                List<DataPointDTO> newDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, newStart, newEnd);
                // Sorted by time because the crosshair's binary search runs on this list.
                newDataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));
                Platform.runLater(() -> {
                    updateChartSeries(alarmPoints, newDataPoints);
                    addVerticalMarkLines(deviceSet.getMarkList(), newDataPoints);
                });
            } catch (Exception e) {
                LoggingUtils.error("查询曲线图数据异常", e);
            }
        }).start();
    }

    @FXML
    private void inquireButtonListClickHistory() {
        // List-tab query. Unlike the graph query it runs on the FX thread, and a missing start or
        // end is passed on to the conversion and repository as null.
        LocalDateTime startDate = startDateListPickerHistory.getDateTimeValue();
        LocalDateTime endDate = endDateListPickerHistory.getDateTimeValue();
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(resources.getString("chart.alert.title.inquire"), resources.getString("chart.alert.content.inquire"));
            return;
        }

        String timeZone = deviceInfo.getTimeZone();
        LocalDateTime newStart = DataInfoUtils.convertFromDisplayTime(startDate, timeZone);
        LocalDateTime newEnd = DataInfoUtils.convertFromDisplayTime(endDate, timeZone);

        List<DataPointDTO> newDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, newStart, newEnd);
        newDataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));
        // loadData applies the mark filter to the result.
        loadData(newDataPoints);
    }

    /**
     * 用数据首尾时间（换算到显示时区）设置四个日期控件，并记为重置用的初始范围。
     */
    private void updateDatePicker(List<DataPointDTO> dataPoints) {
        String timeZone = deviceInfo.getTimeZone();
        // Uses the first and last items, so the list must be non-empty and sorted by time.
        LocalDateTime start = DataInfoUtils.convertToDisplayTime(dataPoints.get(0).getDataTime(), timeZone);
        LocalDateTime end = DataInfoUtils.convertToDisplayTime(dataPoints.get(dataPoints.size() - 1).getDataTime(), timeZone);
        initialStartDateTime = start;
        initialEndDateTime = end;

        startDatePickerHistory.setRawDateTimeValue(start);
        endDatePickerHistory.setRawDateTimeValue(end);
        startDateListPickerHistory.setRawDateTimeValue(start);
        endDateListPickerHistory.setRawDateTimeValue(end);
        // The converters are reapplied so the pickers show the new values in the current pattern.
        applyDatePickerFormat();
    }

    private void applyDatePickerFormat() {
        // The date-only pattern parses plain dates and builds the prompt text. The full pattern
        // formats what a DateTimePicker shows.
        String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        setDatePickerFormat(startDatePickerHistory, formatter, dateFormat);
        setDatePickerFormat(endDatePickerHistory, formatter, dateFormat);
        setDatePickerFormat(startDateListPickerHistory, formatter, dateFormat);
        setDatePickerFormat(endDateListPickerHistory, formatter, dateFormat);
    }

    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter fmtDate, String dateFormat) {
        DateTimeFormatter fmtDateTime = getDateFormatter();
        // Each picker gets its own converter that captures the current patterns.
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // DateTimePicker 显示自己保存的日期时间
                if (datePicker instanceof DateTimePicker) {
                    LocalDateTime dateTime = ((DateTimePicker) datePicker).getDateTimeValue();
                    return dateTime != null ? dateTime.format(fmtDateTime) : "";
                }
                return date != null ? date.format(fmtDate) : "";
            }

            @Override
            public LocalDate fromString(String string) {
                if (string == null || string.isEmpty()) return null;
                try {
                    // Text containing a space is parsed with the full date-time pattern and
                    // reduced to its date. Text without one is parsed as a date only.
                    if (string.contains(" ")) {
                        return LocalDateTime.parse(string, fmtDateTime).toLocalDate();
                    }
                    return LocalDate.parse(string, fmtDate);
                } catch (Exception e) {
                    // 无法解析时保留当前值
                    return datePicker.getValue();
                }
            }
        });
        datePicker.setPromptText(dateFormat.toUpperCase());
    }

    private void showAlert(String title, String message) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // A single localized OK button replaces the defaults. showAndWait blocks until the alert
        // closes.
        ButtonType okButton = new ButtonType(resources.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ==================== 导出 ====================

    public void exportPictureHistory() {
        exportChartToImage();
    }

    /**
     * 把当前显示的图表导出为 PNG 图片。
     */
    private void exportChartToImage() {
        if (chart == null || viewer == null) {
            return;
        }
        // Rendered at the viewer's current pixel size, so the image has the on-screen dimensions.
        // It is rendered before the dialog opens.
        BufferedImage image = chart.createBufferedImage((int) viewer.getWidth(), (int) viewer.getHeight());

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        String name = deviceSn != null ? deviceSn : "chart";
        fileChooser.setInitialFileName(name + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".png");
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());

        if (file != null) {
            try {
                // A name without a .png ending gets the suffix added in the same folder.
                if (!file.getName().endsWith(".png")) {
                    file = new File(file.getParent(), file.getName() + ".png");
                }
                ImageIO.write(image, "PNG", file);
                LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
            } catch (IOException e) {
                LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
            }
        } else {
            LoggingUtils.warn("用户未选择保存路径，图表未导出。");
        }
    }

    /**
     * 曲线页的导出按钮：打开历史模式的导出弹窗。
     */
    public void exportDataHistory() throws IOException {
        FxmlContext.showPopup(true, false);
    }

    /**
     * 列表页的导出按钮：打开历史模式的导出弹窗。
     */
    public void exportDataHistory1() throws IOException {
        FxmlContext.showPopup(true, false);
    }

    /**
     * 导出 PDF：第一页为设备信息、统计、报警区间表和曲线，后续页为数据表。
     * 设备信息、设置、行程和报警点都取自数据库中保存的记录。list 不能为空（最后一个点是停止时间）。
     */
    public void exportPDFHistory(List<DataPointDTO> list, ResourceBundle bundle) throws IOException {
        // The whole document is built in memory before the save dialog opens at the end.
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        // 权限只在保存前 document.protect 时生效
        AccessPermission accessPermission = new AccessPermission();
        accessPermission.setCanModify(false);
        accessPermission.setCanExtractContent(false);
        accessPermission.setCanFillInForm(false);
        accessPermission.setCanModifyAnnotations(false);
        StandardProtectionPolicy policy = new StandardProtectionPolicy("1111", "", accessPermission);
        // A 128-bit key length. protect is called only once the user has chosen a file.
        policy.setEncryptionKeyLength(128);
        policy.setPermissions(accessPermission);

        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        // The true flag embeds only the glyphs used, as a font subset.
        PDFont boldFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont regularFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
        PdfUtils.writeFooter(contentStream, regularFont);

        // A missing or unreadable logo is only logged, and the page is still drawn.
        try (InputStream imageStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (imageStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            PDImageXObject logo = PDImageXObject.createFromByteArray(document, imageStream.readAllBytes(), "demo_logo");
            contentStream.drawImage(logo, 452, 748, 94, 67);
        } catch (IOException e) {
            LoggingUtils.error("PDF logo 加载失败", e);
        }

        // 记录信息全部来自数据库
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryDeviceInfo(historyId);
        String deviceTimeZone = deviceInfoDTO.getTimeZone();
        TripInfoDTO tripInfoDTO = DeviceDataRepository.queryTripInfo(historyId);
        List<AlarmPointDTO> alarmPointDTOList = DeviceDataRepository.getAlarmPoints(historyId);

        // 只要温度或湿度有一项不是无效值就保留
        List<DataPointDTO> filteredDataPoints = list.stream()
                .filter(point -> (point.getTemperature() != null && !isSpecialValue(point.getTemperature()))
                        || (point.getHumidity() != null && !isSpecialValue(point.getHumidity())))
                .collect(Collectors.toList());
        // 设备单位的有效数据，用于超限判断和标记事件
        List<DataPointDTO> dataPointDTOS = DataInfoUtils.convertTemperatureByDeviceConfig(filteredDataPoints, deviceInfoDTO.getTemperatureUnit());
        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // 数据表按软件当前温度单位显示
        List<DataPointDTO> fahrenheitPoints = DataInfoUtils.convertTemperatureByDeviceConfig(list, "°F".equals(effectiveTempUnit) ? 1 : 0);
        // Over-limit records for the device-unit data against the stored alarm points. The status
        // icon, zone totals, counts and first alarm times all come from them.
        List<LimitPointDTO> limitPointDTOList = AlarmTriggerUtils.listLimitData(dataPointDTOS, alarmPointDTOList, ProtocolType.USB_V2);
        int collectInterval = deviceInfoDTO.getCollectInterval();
        // 记录模式（设备属性）：1 温度，2 湿度，3 温湿度
        int recordMode = deviceInfoDTO.getDeviceProperty();
        // secondInterval decides whether the interval, durations and totals include seconds.
        int secondInterval = deviceSetDTO.getSecondInterval();
        DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // PDF coordinates start at the bottom-left of the A4 page, so a larger y is higher up. The
        // title is near the top.
        showText(contentStream, boldFont, 34, 37, 769, bundle.getString("pdf.title"));
        showText(contentStream, regularFont, 7, 44, 734, bundle.getString("pdf.fileCreatAt"));
        showText(contentStream, regularFont, 7, 197, 734, "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        LocalDateTime currentDate = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        showText(contentStream, regularFont, 7, 120, 734, currentDate.format(fullFormatter));

        // 虚线外框和分隔线（虚线样式一直保持到图例前）
        contentStream.setLineWidth(0.2f);
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(39, 729);
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();
        // These lines split the box into the device, mark, configuration and statistics, and
        // alarm-zone sections.
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);
        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);
        PdfUtils.drawVerticalLine(contentStream, 207 + 169, 620, 500);

        // 设备信息
        showText(contentStream, boldFont, 12, 49, 713, bundle.getString("pdf.deviceInfo"));
        showText(contentStream, regularFont, 8, 49, 698, bundle.getString("pdf.deviceName"));
        showText(contentStream, regularFont, 8, 123, 698, String.valueOf(deviceSetDTO.getDeviceType()).trim());
        showText(contentStream, regularFont, 8, 49, 689, bundle.getString("pdf.serialNumber"));
        showText(contentStream, regularFont, 8, 123, 689, String.valueOf(deviceSetDTO.getDeviceId()));
        showText(contentStream, regularFont, 8, 217, 698, bundle.getString("pdf.probeType"));
        showText(contentStream, regularFont, 8, 291, 698, bundle.getString("pdf.probeType.inner"));
        showText(contentStream, regularFont, 8, 217, 689, bundle.getString("pdf.tripDesc"));
        showText(contentStream, regularFont, 8, 291, 689, tripInfoDTO.getTripDesc());
        showText(contentStream, regularFont, 8, 385, 698, bundle.getString("pdf.firmware"));
        showText(contentStream, regularFont, 8, 459, 698, "V 2.0");

        // Draws the overall alarm or normal icon and returns whether any alarm fired in its own
        // way. The loop below can widen this result.
        boolean isShowAlarmStatus = isShowAlarmStatus(contentStream, document, collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList);

        showText(contentStream, boldFont, 12, 49, 661, bundle.getString("pdf.markEvent"));
        // Marks are printed from device-unit data, with the unit suffix taken from the deviceInfo
        // field.
        addMarkedDataToPDF(contentStream, dataPointDTOS, deviceSetDTO.getMarkList(), regularFont, deviceTimeZone);

        // 配置信息
        showText(contentStream, boldFont, 10, 49, 603, bundle.getString("pdf.configuration"));
        showText(contentStream, regularFont, 8, 49, 588, bundle.getString("pdf.startMode"));
        // USB_V2 启动方式：1 按键，2 软件，8 定时
        int startMode = deviceInfoDTO.getStartMode();
        String startModeText = "";
        if (startMode == 1) {
            startModeText = bundle.getString("pdf.button");
        } else if (startMode == 2) {
            startModeText = bundle.getString("pdf.software");
        } else if (startMode == 8) {
            startModeText = bundle.getString("pdf.timedStart");
        }
        showText(contentStream, regularFont, 8, 123, 588, startModeText);
        showText(contentStream, regularFont, 8, 49, 577, bundle.getString("pdf.startDelay"));
        showText(contentStream, regularFont, 8, 123, 577, deviceInfoDTO.getStartDelay() + bundle.getString("pdf.minute"));
        showText(contentStream, regularFont, 8, 49, 566, bundle.getString("pdf.timeZone"));
        showText(contentStream, regularFont, 8, 123, 566, String.valueOf(deviceInfoDTO.getTimeZone()));
        showText(contentStream, regularFont, 8, 49, 555, bundle.getString("pdf.logInterval"));
        // secondInterval 为 1 或 2 时记录间隔按秒
        boolean isSecondInterval = (secondInterval == 1 || secondInterval == 2);
        showText(contentStream, regularFont, 8, 123, 555, GraphController.formatLogInterval(deviceInfoDTO.getCollectInterval(), isSecondInterval));
        showText(contentStream, regularFont, 8, 49, 544, bundle.getString("pdf.stopMode"));

        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();
        String stopModeText = "";
        // A temporary report with status 252 comes first. Mode 2 counts as software only with
        // status 4. Mode 1 shows software with status 4 and button otherwise. Mode 4 is USB.
        // Anything else stays blank.
        if (temporaryReport == 1 && deviceStatus == 252) {
            stopModeText = bundle.getString("pdf.temporary");
        } else if (stopMode == 2 && deviceStatus == 4) {
            stopModeText = bundle.getString("pdf.software");
        } else if (stopMode == 1) {
            stopModeText = deviceStatus == 4 ? bundle.getString("pdf.software") : bundle.getString("pdf.button");
        } else if (stopMode == 4) {
            stopModeText = "USB";
        }
        showText(contentStream, regularFont, 8, 123, 544, stopModeText);

        showText(contentStream, regularFont, 8, 49, 533, bundle.getString("pdf.startTime"));
        showText(contentStream, regularFont, 8, 123, 533,
                DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), deviceTimeZone).format(fullFormatter));
        showText(contentStream, regularFont, 8, 49, 522, bundle.getString("pdf.stopTime"));
        // The stop time comes from the last point of the unfiltered list, which is why list must
        // not be empty.
        DataPointDTO lastPoint = list.get(list.size() - 1);
        showText(contentStream, regularFont, 8, 123, 522,
                DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(), deviceTimeZone).format(fullFormatter));
        showText(contentStream, regularFont, 8, 49, 511, bundle.getString("pdf.elapsedTime"));
        showText(contentStream, regularFont, 8, 123, 511, String.valueOf(DeviceInfoUtils.calculateFormattedDuration(list, isSecondInterval)));

        // 统计值按软件温度单位计算
        List<DataPointDTO> softwareUnitPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(softwareUnitPoints, recordMode);
        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal averageTemperature = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal averageHumidity = stats.getAvgHumidity();

        boolean hasTemperature = recordMode == 1 || recordMode == 3;
        boolean hasHumidity = recordMode == 2 || recordMode == 3;

        if (hasTemperature) {
            showText(contentStream, boldFont, 10, 217, 603, bundle.getString("pdf.temperatureInfo"));
        }
        // 任一报警点有单次或累计超限记录时，统计值用红色
        for (AlarmPointDTO alarmPointDTO : alarmPointDTOList) {
            LimitPointDTO singleRecord = AlarmTriggerUtils.getSingleOverLimitRecord(collectInterval, secondInterval, alarmPointDTO, limitPointDTOList, ProtocolType.USB_V2);
            LimitPointDTO cumulativeRecord = AlarmTriggerUtils.getCumulativeAlarmData(collectInterval, secondInterval, alarmPointDTO, limitPointDTOList, ProtocolType.USB_V2);
            if (singleRecord != null || cumulativeRecord != null) {
                isShowAlarmStatus = true;
            }
        }
        // red is 1 or 0 and is passed as the red channel, so the statistic rows print in red or
        // black.
        float red = isShowAlarmStatus ? 1.0f : 0.0f;
        if (hasTemperature) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature + effectiveTempUnit, 217, 588, red, regularFont);
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature + effectiveTempUnit, 217, 577, red, regularFont);
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageTemperature + effectiveTempUnit, 217, 566, red, regularFont);
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mkt + effectiveTempUnit, 217, 555, red, regularFont);
        }
        // Colour is reset to black after the coloured rows.
        contentStream.setNonStrokingColor(0, 0, 0);
        if (hasTemperature) {
            showText(contentStream, regularFont, 8, 217, 544, bundle.getString("pdf.alarmAt"));
        }
        // The first property-1 limit point in list order gives the first temperature alarm time. A
        // single space is written when there is none.
        List<LimitPointDTO> temperatureLimitPoints = limitPointDTOList.stream()
                .filter(dto -> dto.getAlarmProperty() == 1)
                .collect(Collectors.toList());
        String temperatureAlarmAt = " ";
        if (!temperatureLimitPoints.isEmpty()) {
            temperatureAlarmAt = DataInfoUtils.convertToDisplayTime(temperatureLimitPoints.get(0).getDataTime(), deviceTimeZone).format(fullFormatter);
        }
        showText(contentStream, regularFont, 8, 291, 544, temperatureAlarmAt);

        if (hasTemperature) {
            showText(contentStream, regularFont, 8, 217, 533, bundle.getString("pdf.dataPoints"));
        }
        // 数据点数按原始列表中温度不为空的点计
        long temperatureCount = list.stream().filter(point -> point.getTemperature() != null).count();
        // The cell is a space when no point has a temperature and empty when the device does not
        // record temperature.
        showText(contentStream, regularFont, 8, 291, 533, temperatureCount == 0 ? " " : (hasTemperature ? String.valueOf(temperatureCount) : ""));

        if (hasHumidity) {
            showText(contentStream, boldFont, 10, 385, 603, bundle.getString("pdf.humidityInfo"));
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxHumidity + " %", 385, 588, red, regularFont);
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minHumidity + " %", 385, 577, red, regularFont);
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageHumidity + " %", 385, 566, red, regularFont);
        }
        contentStream.setNonStrokingColor(0, 0, 0);
        if (hasHumidity) {
            showText(contentStream, regularFont, 8, 385, 555, bundle.getString("pdf.alarmAt"));
        }
        List<LimitPointDTO> humidityLimitPoints = limitPointDTOList.stream()
                .filter(dto -> dto.getAlarmProperty() == 2)
                .collect(Collectors.toList());
        String humidityAlarmAt = " ";
        if (!humidityLimitPoints.isEmpty()) {
            humidityAlarmAt = DataInfoUtils.convertToDisplayTime(humidityLimitPoints.get(0).getDataTime(), deviceTimeZone).format(fullFormatter);
        }
        showText(contentStream, regularFont, 8, 459, 555, humidityAlarmAt);
        if (hasHumidity) {
            showText(contentStream, regularFont, 8, 385, 544, bundle.getString("pdf.dataPoints"));
        }
        long humidityCount = list.stream().filter(point -> point.getHumidity() != null).count();
        showText(contentStream, regularFont, 8, 459, 544, humidityCount == 0 ? " " : (hasHumidity ? String.valueOf(humidityCount) : ""));

        // 报警区间表：H3..H1、理想区间、L1..L3，每行 10 点
        String[] zoneLabels = {"H3", "H2", "H1", "L1", "L2", "L3"};
        // Rows step down by 10 from 470. The free row at 440 between H1 and L1 is the ideal-region
        // row.
        float[] zoneRows = {470, 460, 450, 430, 420, 410};
        showText(contentStream, boldFont, 8, 49, 486, bundle.getString("pdf.alarmZone"));
        for (int i = 0; i < zoneLabels.length; i++) {
            showText(contentStream, regularFont, 8, 49, zoneRows[i], zoneLabels[i] + ":");
        }
        showText(contentStream, regularFont, 8, 49, 440, bundle.getString("pdf.idealRegion"));

        int temperatureUnit = deviceInfoDTO.getTemperatureUnit();
        showText(contentStream, boldFont, 8, 123, 486, bundle.getString("pdf.alarmLimit"));
        showText(contentStream, boldFont, 8, 197, 486, bundle.getString("pdf.alarmDelay"));
        showText(contentStream, boldFont, 8, 271, 486, bundle.getString("pdf.alarmType"));
        // For each zone, the threshold, delay and type are written in separate text blocks at
        // fixed x positions. showAlarmThreshold writes nothing when the zone has no alarm point.
        for (int i = 0; i < zoneLabels.length; i++) {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(128, zoneRows[i]);
            showAlarmThreshold(contentStream, alarmPointDTOList, zoneLabels[i], temperatureUnit);
            contentStream.endText();

            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(197, zoneRows[i]);
            PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, zoneLabels[i]);
            contentStream.endText();

            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(271, zoneRows[i]);
            PdfUtils.showAlarmType(contentStream, alarmPointDTOList, bundle, zoneLabels[i]);
            contentStream.endText();
        }

        // 超限累计时间红色，理想区间时间黑色
        showText(contentStream, boldFont, 8, 345, 486, bundle.getString("pdf.totalTime"));
        contentStream.setNonStrokingColor(1, 0, 0);
        // Over-limit totals per zone print in red. The ideal-region time after them prints in
        // black.
        for (int i = 0; i < zoneLabels.length; i++) {
            showText(contentStream, regularFont, 8, 345, zoneRows[i],
                    calculateLimit(collectInterval, secondInterval, limitPointDTOList, list, alarmPointDTOList, zoneLabels[i]));
        }
        contentStream.setNonStrokingColor(0, 0, 0);
        showText(contentStream, regularFont, 8, 345, 440,
                calculateNonExceedingTime(collectInterval, secondInterval, limitPointDTOList, list.size(), list, alarmPointDTOList));

        // 超限次数（连续的超限记为一次），没有记录时为空
        showText(contentStream, boldFont, 8, 427, 486, bundle.getString("pdf.violations"));
        contentStream.setNonStrokingColor(1, 0, 0);
        for (int i = 0; i < zoneLabels.length; i++) {
            // An empty Optional means the zone has no limit points, and the cell stays blank.
            Optional<Integer> count = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList, collectInterval, secondInterval, zoneLabels[i]);
            showText(contentStream, regularFont, 8, 427, zoneRows[i], count.map(String::valueOf).orElse(""));
        }
        contentStream.setNonStrokingColor(0, 0, 0);

        showText(contentStream, boldFont, 8, 501, 486, bundle.getString("pdf.status"));
        for (int i = 0; i < zoneLabels.length; i++) {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(501, zoneRows[i]);
            showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList, bundle, zoneLabels[i]);
            contentStream.endText();
        }
        contentStream.setNonStrokingColor(0, 0, 0);

        // 曲线图例
        showText(contentStream, regularFont, 10, 30, 363, temperatureUnit == 0 ? "[°C]" : "[°F]");
        showText(contentStream, regularFont, 10, 530, 363, "[RH%]");
        // Legend samples: solid black and light blue for normal, red and blue for alarm, dashed
        // yellow for error or pause. Each is a short line at y 369.
        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(87, 369);
        contentStream.lineTo(99, 369);
        contentStream.stroke();
        contentStream.setStrokingColor(0f, 0.635f, 0.91f);
        contentStream.moveTo(382, 369);
        contentStream.lineTo(394, 369);
        contentStream.stroke();
        showText(contentStream, regularFont, 8, 58, 366, bundle.getString("pdf.normal"));
        showText(contentStream, regularFont, 8, 353, 366, bundle.getString("pdf.normal"));
        contentStream.setStrokingColor(1f, 0f, 0f);
        contentStream.moveTo(134, 369);
        contentStream.lineTo(146, 369);
        contentStream.stroke();
        contentStream.setStrokingColor(0f, 0f, 1f);
        contentStream.moveTo(429, 369);
        contentStream.lineTo(441, 369);
        contentStream.stroke();
        showText(contentStream, regularFont, 8, 110, 366, bundle.getString("pdf.alarm"));
        showText(contentStream, regularFont, 8, 405, 366, bundle.getString("pdf.alarm"));
        contentStream.setStrokingColor(1f, 1f, 0f);
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(209, 369);
        contentStream.lineTo(223, 369);
        contentStream.stroke();
        contentStream.moveTo(504, 369);
        contentStream.lineTo(518, 369);
        contentStream.stroke();
        showText(contentStream, regularFont, 8, 162, 366, bundle.getString("pdf.errorOrPause"));
        showText(contentStream, regularFont, 8, 457, 366, bundle.getString("pdf.errorOrPause"));

        // 曲线外框 58-518 x 97-353
        contentStream.setStrokingColor(0, 0, 0);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(58, 353);
        contentStream.lineTo(518, 353);
        contentStream.lineTo(518, 97);
        contentStream.lineTo(58, 97);
        contentStream.closePath();
        contentStream.stroke();

        // 网格：11 条横线、19 条竖线
        contentStream.setLineWidth(0.1f);
        contentStream.setLineDashPattern(new float[]{1, 3}, 0);
        for (int i = 0; i < 19; i++) {
            if (i < 11) {
                // Horizontal lines at y 105, 129 and so on up to 345 (step 24). Vertical lines at
                // x 81, 104 and so on up to 495 (step 23).
                contentStream.moveTo(58, 105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(81 + i * 23, 353);
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();
        }
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        // Solid separator above the footer area at y 42.
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();

        // 曲线与报警阈值、坐标轴单位一致，使用设备单位的数据
        List<DataPointDTO> deviceUnitPoints = DataInfoUtils.convertTemperatureByDeviceConfig(list, deviceInfoDTO.getTemperatureUnit());
        drawAxes(contentStream, deviceUnitPoints, alarmPointDTOList, deviceInfoDTO, regularFont, deviceTimeZone);
        drawTemperatureGraph(contentStream, deviceInfoDTO, deviceUnitPoints, alarmPointDTOList, regularFont);
        // The first page's stream is closed before table pages open streams of their own.
        contentStream.close();

        // ===== 数据表页：每页 5 列 x 120 行 =====
        String deviceId = deviceSetDTO.getDeviceId();
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        float tableX = 28f;
        float tableY = 760f;
        float lineSpacing = 6f;
        float columnWidth = 108f;
        int rowsPerPage = 120;
        int columnsPerPage = 5;
        DateTimeFormatter dateOnlyFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat());
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

        PDPageContentStream tableContentStream = newTablePage(document, bundle, regularFont, deviceId, currentDate.format(fullFormatter),
                effectiveTimezone, recordMode, effectiveTempUnit, tableX, tableY, lineSpacing, columnWidth, rowsPerPage, columnsPerPage);
        // dataIndex counts points on the current table page, up to 600 (5 × 120).
        int dataIndex = 0;
        for (int i = 0; i < fahrenheitPoints.size(); i++) {
            DataPointDTO point = fahrenheitPoints.get(i);
            // 数据按列从上到下填，再换到右边一列
            int column = (i / rowsPerPage) % columnsPerPage;
            int row = i % rowsPerPage;
            float columnX = tableX + column * columnWidth;
            float rowY = tableY - row * lineSpacing;

            LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceTimeZone);
            PdfUtils.writeText(tableContentStream, displayTime.toLocalDate().format(dateOnlyFormatter), columnX + 7, rowY, regularFont);
            PdfUtils.writeText(tableContentStream, displayTime.toLocalTime().format(timeFormatter), columnX + 41, rowY, regularFont);
            // 暂停/错误值在各数据列显示类型文字；仅湿度设备没有温度，温度列留空
            String specialValueType = PdfUtils.getSpecialValueType(recordMode == 2 ? point.getHumidity() : point.getTemperature());
            if (specialValueType != null) {
                if (recordMode != 2) {
                    PdfUtils.writeText(tableContentStream, specialValueType, columnX + 68, rowY, regularFont);
                }
                if (hasHumidity) {
                    PdfUtils.writeText(tableContentStream, specialValueType, columnX + 87, rowY, regularFont);
                }
            } else {
                if (recordMode != 2) {
                    PdfUtils.writeText(tableContentStream, String.format("%.1f", point.getTemperature()), columnX + 68, rowY, regularFont);
                }
                if (hasHumidity) {
                    PdfUtils.writeText(tableContentStream, String.format("%.1f", point.getHumidity()), columnX + 87, rowY, regularFont);
                }
            }

            // After 600 points the page stream is closed and a new page with header and frame
            // begins.
            if (++dataIndex >= rowsPerPage * columnsPerPage) {
                tableContentStream.close();
                tableContentStream = newTablePage(document, bundle, regularFont, deviceId, currentDate.format(fullFormatter),
                        effectiveTimezone, recordMode, effectiveTempUnit, tableX, tableY, lineSpacing, columnWidth, rowsPerPage, columnsPerPage);
                dataIndex = 0;
            }
        }
        tableContentStream.close();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));
        String fileNamePrefix = deviceId != null ? deviceId : "chart";
        fileChooser.setInitialFileName(fileNamePrefix + "_" + currentDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".pdf");
        File selectedFile = fileChooser.showSaveDialog(StageContext.primaryStage);

        if (selectedFile != null) {
            try {
                // If protect throws, the error is logged and saving goes on.
                document.protect(policy);
            } catch (Exception e) {
                LoggingUtils.error("PDF 加密失败", e);
            }
            document.save(selectedFile.getAbsolutePath());
            document.close();
            LoggingUtils.info("PDF 创建成功，路径为: {}", selectedFile.getAbsolutePath());
        } else {
            // On cancel the document is closed without being saved.
            document.close();
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 新建一页数据表：设备ID、创建时间、时区说明、表格框线、表头和页脚。
     */
    private PDPageContentStream newTablePage(PDDocument document, ResourceBundle bundle, PDFont font, String deviceId,
                                             String createTime, String timezone, int recordMode, String tempUnit,
                                             float tableX, float tableY, float lineSpacing, float columnWidth,
                                             int rowsPerPage, int columnsPerPage) throws IOException {
        // Each table page gets its own content stream, which the caller must close before the next
        // page starts.
        PDPage tablePage = new PDPage(PDRectangle.A4);
        document.addPage(tablePage);
        PDPageContentStream stream = new PDPageContentStream(document, tablePage);
        PdfUtils.writeFooter(stream, font);
        showText(stream, font, 8, 29, 808, bundle.getString("pdf.deviceID") + deviceId);
        showText(stream, font, 8, 29, 798, bundle.getString("pdf.fileCreatTime") + createTime);
        showText(stream, font, 8, 29, 788, bundle.getString("pdf.note1") + timezone + bundle.getString("pdf.note2")
                + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");

        stream.setLineWidth(0.2f);
        stream.setStrokingColor(0, 0, 0);
        // Example: 5 columns × 108 = 540 wide, bottom at 760 − 120 × 6 = 40.
        float tableWidth = columnWidth * columnsPerPage;
        float bottomY = tableY - rowsPerPage * lineSpacing;
        // Frame top is at tableY + 22, and the header underline at tableY + 6.
        PdfUtils.drawHorizontalLine(stream, tableX, tableX + tableWidth, tableY + 22);
        PdfUtils.drawHorizontalLine(stream, tableX, tableX + tableWidth, bottomY);
        for (int i = 0; i <= columnsPerPage; i++) {
            PdfUtils.drawVerticalLine(stream, tableX + i * columnWidth, tableY + 22, bottomY);
        }
        PdfUtils.writeTableHeader(stream, tableX, tableY, columnWidth, columnsPerPage, tempUnit, recordMode, ProtocolType.USB_V2, bundle, font);
        PdfUtils.drawHorizontalLine(stream, tableX, tableX + tableWidth, tableY + 6);

        // 页面底部实线
        stream.setLineDashPattern(new float[]{}, 0);
        stream.setLineWidth(0.5f);
        stream.moveTo(39, 32);
        stream.lineTo(544, 32);
        stream.stroke();
        return stream;
    }

    /**
     * Each call wraps one string in its own text block, so callers can change colour between
     * calls.
     */
    private static void showText(PDPageContentStream contentStream, PDFont font, float fontSize, float x, float y, String text) throws IOException {
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(x, y);
        contentStream.showText(text);
        contentStream.endText();
    }

    /**
     * 右上角报警/正常图标；任一报警点按其方式（1 单次，2 累计）触发即为报警。
     */
    private boolean isShowAlarmStatus(PDPageContentStream contentStream, PDDocument document, int interval, int timeUnit,
                                      List<AlarmPointDTO> alarmPoints, List<LimitPointDTO> limitPoints) {
        // alarmWay 1 needs a single over-limit record and alarmWay 2 a cumulative one. Any other
        // way never counts as an alarm.
        boolean isAlarm = alarmPoints.stream().anyMatch(alarmPoint -> {
            LimitPointDTO singleRecord = GraphController.getSingleOverLimitRecord(interval, timeUnit, alarmPoint, limitPoints, alarmPoint.getAlarmLabel());
            LimitPointDTO cumulativeRecord = GraphController.getCumulativeAlarmData(interval, alarmPoint, limitPoints, alarmPoint.getAlarmLabel());
            return alarmPoint.getAlarmWay() == 1 && singleRecord != null
                    || alarmPoint.getAlarmWay() == 2 && cumulativeRecord != null;
        });
        String imagePath = isAlarm ? "/assets/image/pdf/pdf_alarm.png" : "/assets/image/pdf/pdf_normal.png";
        try (InputStream inputStream = getClass().getResourceAsStream(imagePath)) {
            if (inputStream == null) {
                throw new FileNotFoundException("Image file not found: " + imagePath);
            }
            PDImageXObject image = PDImageXObject.createFromByteArray(document, inputStream.readAllBytes(), "status_image");
            // The 40 × 40 icon is drawn at the top right of the device section.
            contentStream.drawImage(image, 490, 682, 40, 40);
        } catch (IOException e) {
            LoggingUtils.error("PDF 报警状态图标加载失败", e);
        }
        return isAlarm;
    }

    /**
     * 某个区间（H1..L3）的报警状态：触发显示红色 ALARM，否则黑色 OK；没有该区间时不写。
     */
    private void showAlarmStatus(PDPageContentStream contentStream, int interval, int timeUnit, List<AlarmPointDTO> alarmPoints,
                                 List<LimitPointDTO> limitPoints, ResourceBundle bundle, String label) throws IOException {
        // Writes into the caller's open text block. Only the first alarm point with this label is
        // checked, and without one nothing is written.
        Optional<AlarmPointDTO> matchingAlarm = alarmPoints.stream()
                .filter(point -> label.equals(point.getAlarmLabel()))
                .findFirst();
        if (matchingAlarm.isPresent()) {
            AlarmPointDTO alarmPoint = matchingAlarm.get();
            LimitPointDTO singleRecord = GraphController.getSingleOverLimitRecord(interval, timeUnit, alarmPoint, limitPoints, label);
            LimitPointDTO cumulativeRecord = GraphController.getCumulativeAlarmData(interval, alarmPoint, limitPoints, label);
            int alarmWay = alarmPoint.getAlarmWay();
            if (alarmWay == 1 && singleRecord != null || alarmWay == 2 && cumulativeRecord != null) {
                contentStream.setNonStrokingColor(1f, 0f, 0f);
                contentStream.showText(bundle.getString("pdf.alarm"));
            } else {
                contentStream.setNonStrokingColor(0f, 0f, 0f);
                contentStream.showText(bundle.getString("pdf.ok"));
            }
        }
    }

    /**
     * 标记事件：按记录的标记列表标记数据，最多 9 条，分 3 列显示。
     */
    private void addMarkedDataToPDF(PDPageContentStream stream, List<DataPointDTO> dataPoints, List<Integer> markList,
                                    PDFont font, String timeZone) throws IOException {
        // Flags are set on the given list. At most the first nine flagged points in list order are
        // printed.
        DataInfoUtils.markDataPoints(dataPoints, markList);
        List<DataPointDTO> markedData = dataPoints.stream()
                .filter(DataPointDTO::isMark)
                .limit(9)
                .collect(Collectors.toList());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss");
        float startY = 646f;
        float lineHeight = 11f;
        for (int i = 0; i < markedData.size(); i++) {
            DataPointDTO point = markedData.get(i);
            String formattedTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone).format(formatter);
            String markText = String.format("%d: %s %.1f%s %.1f%%", i + 1, formattedTime, point.getTemperature(),
                    deviceInfo.getTemperatureUnit() == 1 ? "°F" : "°C", point.getHumidity());
            // 序号 0-2 在第一列，3-5 第二列，6-8 第三列
            float x = 49f + (i / 3) * 168f;
            float y = startY - (i % 3) * lineHeight;
            showText(stream, font, 8, x, y, markText);
        }
    }

    /**
     * 区间阈值：属性 1（温度）附加温度单位，其余附加 %。
     */
    private void showAlarmThreshold(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, String label, int temperatureUnit) throws IOException {
        // Writes into the caller's open text block. The stored threshold is printed unconverted,
        // with the device unit.
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();
        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            String threshold;
            if (alarm.getAlarmProperty() == 1) {
                threshold = alarm.getAlarmThreshold() + " " + (temperatureUnit == 0 ? "°C" : "°F");
            } else {
                threshold = alarm.getAlarmThreshold() + " %";
            }
            contentStream.showText(threshold);
        }
    }

    /**
     * 第一条数据是否已经超出某个已启用报警点（属性 1 温度，2 湿度）。
     */
    private boolean isFirstPointInAlarm(List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints) {
        // Looks only at the first point of the list. A null value becomes NaN, which fails both
        // comparisons.
        DataPointDTO firstDataPoint = dataPoints.get(0);
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmThreshold() == null || alarm.getAlarmStatus() == null || alarm.getAlarmStatus() != 1) {
                continue;
            }
            double alarmThreshold = alarm.getAlarmThreshold().doubleValue();
            double value;
            if (alarm.getAlarmProperty() == 1) {
                value = firstDataPoint.getTemperature() != null ? firstDataPoint.getTemperature().doubleValue() : Double.NaN;
            } else if (alarm.getAlarmProperty() == 2) {
                value = firstDataPoint.getHumidity() != null ? firstDataPoint.getHumidity().doubleValue() : Double.NaN;
            } else {
                continue;
            }
            if (isLowAlarm(alarm.getAlarmType()) && value < alarmThreshold || alarm.getAlarmType() == 1 && value > alarmThreshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * 某个区间的超限累计时间；第一条就超限时少算一个间隔。间隔以秒计，outputStatus 为 1 或 2 时显示秒。
     */
    private String calculateLimit(int samplingRate, int outputStatus, List<LimitPointDTO> limitPoints, List<DataPointDTO> dataPoints,
                                  List<AlarmPointDTO> alarmPoints, String label) {
        // Counts this zone's limit points. Each point stands for one sampling interval.
        long pointCount = limitPoints.stream()
                .filter(limitPoint -> label.equals(limitPoint.getAlarmLabel()))
                .count();
        if (pointCount == 0) {
            return " ";
        }
        boolean triggered = isFirstPointInAlarm(dataPoints, alarmPoints);
        // Example: 7 points at 60 s with the first point already in alarm give (7 − 1) × 60 = 360
        // s, shown as 00D00H06M or, with seconds, 00D00H06M00S.
        int total = (int) (triggered ? pointCount - 1 : pointCount) * samplingRate;
        if (outputStatus == 1 || outputStatus == 2) {
            return String.format("%02dD%02dH%02dM%02dS", total / (24 * 3600), (total % (24 * 3600)) / 3600, (total % 3600) / 60, total % 60);
        }
        return String.format("%02dD%02dH%02dM", total / (24 * 3600), (total % (24 * 3600)) / 3600, (total % 3600) / 60);
    }

    /**
     * 理想区间时间：记录总时长减去所有超限时间，不小于 0。
     */
    private String calculateNonExceedingTime(int samplingRate, int outputStatus, List<LimitPointDTO> limitPoints, int dataSize,
                                             List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints) {
        if (dataSize <= 1 || dataPoints == null || dataPoints.isEmpty()) {
            return "00D00H00M" + (outputStatus == 0 ? "" : "00S");
        }
        boolean triggered = isFirstPointInAlarm(dataPoints, alarmPoints);
        // Example: 11 points at 60 s record 600 s. Three limit points with the first in alarm give
        // 2 × 60 = 120 s, so the ideal time is 480 s, or 00D00H08M.
        int recordPeriod = (dataSize - 1) * samplingRate;
        int limitPeriod = limitPoints.size();
        if (triggered && limitPeriod > 0) {
            limitPeriod -= 1;
        }
        limitPeriod *= samplingRate;
        int notTime = Math.max(recordPeriod - limitPeriod, 0);
        if (outputStatus != 0) {
            return String.format("%02dD%02dH%02dM%02dS", notTime / (24 * 3600), (notTime % (24 * 3600)) / 3600, (notTime % 3600) / 60, notTime % 60);
        }
        return String.format("%02dD%02dH%02dM", notTime / (24 * 3600), (notTime % (24 * 3600)) / 3600, (notTime % 3600) / 60);
    }

    /**
     * 某个区间的超限次数：时间上连续的超限记录算一次；没有记录时为空。
     */
    private Optional<Integer> calculateLimitCountContinuous(List<LimitPointDTO> limitPoints, List<AlarmPointDTO> alarmPoints,
                                                            int interval, int timeUnit, String label) {
        // This label's points sorted by time. A new violation starts at the first one and wherever
        // the gap to the previous point is not exactly one interval.
        List<LimitPointDTO> typePoints = limitPoints.stream()
                .filter(point -> label.equals(point.getAlarmLabel()))
                .sorted(Comparator.comparing(LimitPointDTO::getDataTime))
                .collect(Collectors.toList());
        if (typePoints.isEmpty()) {
            return Optional.empty();
        }
        int continuousLimitCount = 0;
        for (int i = 0; i < typePoints.size(); i++) {
            LimitPointDTO currentPoint = typePoints.get(i);
            // Points that do not exceed the threshold are skipped but still act as the previous
            // point in the gap check. Example: points at 0, 60, 120, 300 and 360 s with interval
            // 60 count 2.
            if (!isDataAlarm(currentPoint, alarmPoints, label)) {
                continue;
            }
            if (i == 0) {
                continuousLimitCount++;
            } else {
                LocalDateTime previousTime = typePoints.get(i - 1).getDataTime();
                // USB_V2 的间隔总以秒计
                LocalDateTime expectedTime = previousTime.plusSeconds(interval);
                if (!expectedTime.equals(currentPoint.getDataTime())) {
                    continuousLimitCount++;
                }
            }
        }
        return Optional.of(continuousLimitCount);
    }

    /**
     * 超限记录是否超出该区间的报警阈值（按 USB_V2 属性区分温度/湿度）。
     */
    private boolean isDataAlarm(LimitPointDTO limitPoint, List<AlarmPointDTO> alarmPoints, String label) {
        Optional<AlarmPointDTO> matchingAlarm = alarmPoints.stream()
                .filter(point -> label.equals(point.getAlarmLabel()))
                .findFirst();
        if (matchingAlarm.isEmpty()) {
            return false;
        }
        AlarmPointDTO alarm = matchingAlarm.get();
        int alarmType = alarm.getAlarmType();
        // The threshold is compared without unit conversion, since the limit points come from
        // device-unit data.
        double alarmThreshold = alarm.getAlarmThreshold().doubleValue();
        boolean isTemperature = AlarmTriggerUtils.isTemperatureProperty(alarm.getAlarmProperty(), ProtocolType.USB_V2);
        BigDecimal value = isTemperature ? limitPoint.getTemperature() : limitPoint.getHumidity();
        if (value == null) {
            return false;
        }
        double v = value.doubleValue();
        return isLowAlarm(alarmType) && v < alarmThreshold || alarmType == 1 && v > alarmThreshold;
    }

    private void setTemperatureOrHumidityText(PDPageContentStream contentStream, String title, String value, float startX, float startY,
                                              float red, PDFont font) throws IOException {
        // 只有红色分量变化：报警时红色，否则黑色
        contentStream.setNonStrokingColor(red, 0f, 0f);
        showText(contentStream, font, 8f, startX, startY, title);
        // The value column sits 74 points to the right of the title.
        showText(contentStream, font, 8f, startX + 74, startY, value);
    }

    /**
     * 曲线坐标轴：左侧温度（数据与温度阈值范围各扩 5），右侧湿度 0-100%，下方 11 个时间刻度。
     */
    private static void drawAxes(PDPageContentStream contentStream, List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints,
                                 DeviceInfoDTO deviceInfo, PDFont font, String zoneId) throws IOException {
        // With no valid temperature the range defaults to 20 to 30 before the margin of 5 is
        // added.
        double minData = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()))
                .mapToDouble(dto -> dto.getTemperature().doubleValue())
                .min().orElse(20.0);
        double maxData = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()))
                .mapToDouble(dto -> dto.getTemperature().doubleValue())
                .max().orElse(30.0);
        double alarmMin = Double.MAX_VALUE;
        double alarmMax = -Double.MAX_VALUE;
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                double threshold = alarm.getAlarmThreshold().doubleValue();
                alarmMin = Math.min(alarmMin, threshold);
                alarmMax = Math.max(alarmMax, threshold);
            }
        }
        double tempAxisMin = Math.min(alarmMin, minData) - 5.0;
        double tempAxisMax = Math.max(alarmMax, maxData) + 5.0;

        int tickCountY = 5;
        // Example: data 10 to 20 with no alarms gives an axis from 5 to 25 in five steps of 4,
        // labelled at y 105, 153 and so on up to 345.
        double yStep = (tempAxisMax - tempAxisMin) / tickCountY;
        double hStep = 100.0 / tickCountY;
        int tempUnit = deviceInfo.getTemperatureUnit();
        for (int i = 0; i <= tickCountY; i++) {
            float yPos = 105 + i * 48;
            double tVal = tempAxisMin + i * yStep;
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(25, yPos - 4);
            if (tempUnit == 0) contentStream.showText(String.format("%.1f°C", tVal));
            else if (tempUnit == 1) contentStream.showText(String.format("%.1f°F", tVal));
            contentStream.endText();

            // Humidity labels run from 0% to 100% in steps of 20.
            showText(contentStream, font, 8, 550, yPos - 4, String.format("%.0f%%", i * hStep));
        }

        LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(dataPoints.get(0).getDataTime(), zoneId);
        LocalDateTime endTime = DataInfoUtils.convertToDisplayTime(dataPoints.get(dataPoints.size() - 1).getDataTime(), zoneId);
        // Ten equal steps between the first and last display time give eleven labels, at x 58 to
        // 488 in steps of 43.
        long intervalSeconds = Duration.between(startTime, endTime).getSeconds() / 10;

        // 日期格式：0 月/日/年，1 日/月/年，其他 年/月/日
        int dataFormat = deviceInfo.getDataFormat();
        DateTimeFormatter dateFormatter;
        if (dataFormat == 0) {
            dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        } else if (dataFormat == 1) {
            dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        } else {
            dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        }
        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = startTime.plusSeconds(i * intervalSeconds);
            float x = 58 + i * 43;
            showText(contentStream, font, 6, x, 90, timePoint.format(dateFormatter));
            // LocalTime.toString leaves out the seconds when they are zero.
            showText(contentStream, font, 6, x, 80, timePoint.toLocalTime().toString());
        }
    }

    /**
     * 温度曲线（设备属性 1、3）和湿度曲线（2、3，按 0-100 缩放），超限线段变色，并画报警线。
     */
    private static void drawTemperatureGraph(PDPageContentStream contentStream, DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints,
                                             List<AlarmPointDTO> alarmPoints, PDFont font) throws IOException {
        int deviceProperty = deviceInfo.getDeviceProperty();
        int temperatureUnit = deviceInfo.getTemperatureUnit();

        // Same range as drawAxes, except that alarms of property 3 are also included here.
        double tempMin = dataPoints.stream()
                .map(DataPointDTO::getTemperature)
                .filter(t -> !isSpecialValue(t))
                .mapToDouble(BigDecimal::doubleValue)
                .min().orElse(20.0);
        double tempMax = dataPoints.stream()
                .map(DataPointDTO::getTemperature)
                .filter(t -> !isSpecialValue(t))
                .mapToDouble(BigDecimal::doubleValue)
                .max().orElse(30.0);
        // 温度报警阈值（属性 1 或 3）参与 Y 轴范围，上下各留 5
        double alarmTempMin = Double.MAX_VALUE;
        double alarmTempMax = -Double.MAX_VALUE;
        for (AlarmPointDTO alarm : alarmPoints) {
            int alarmProperty = alarm.getAlarmProperty();
            if (alarm.getAlarmStatus() == 1 && (alarmProperty == 1 || alarmProperty == 3) && alarm.getAlarmThreshold() != null) {
                double alarmValue = alarm.getAlarmThreshold().doubleValue();
                alarmTempMin = Math.min(alarmTempMin, alarmValue);
                alarmTempMax = Math.max(alarmTempMax, alarmValue);
            }
        }
        tempMin = Math.min(alarmTempMin, tempMin) - 5.0;
        tempMax = Math.max(alarmTempMax, tempMax) + 5.0;

        // The plot area runs from x 58 to 518 and from y 97 upward for 246 points.
        double x0 = 58;
        double x1 = x0 + 460;
        double y1 = 97;
        double graphWidth = x1 - x0;
        double graphHeight = 246;

        if (deviceProperty == 1 || deviceProperty == 3) {
            contentStream.setLineWidth(0.5f);
            // Temperature segments are coloured against the limits from property 1 and 3 alarms.
            Double[] limits = segmentLimits(alarmPoints, 1);
            drawCurve(contentStream, dataPoints, true, tempMin, tempMax, x0, y1, graphWidth, graphHeight, limits,
                    new float[]{0.0f, 0.0f, 0.0f}, new float[]{1.0f, 0.0f, 0.0f});
            drawAlarmLine(contentStream, alarmPoints, temperatureUnit, tempMin, tempMax, x0, x1, y1, graphHeight, true, font);
        }
        if (deviceProperty == 2 || deviceProperty == 3) {
            contentStream.setLineWidth(0.5f);
            Double[] limits = segmentLimits(alarmPoints, 2);
            // Humidity is scaled on a fixed 0 to 100 range, with limits from property 2 and 3
            // alarms.
            drawCurve(contentStream, dataPoints, false, 0.0, 100.0, x0, y1, graphWidth, graphHeight, limits,
                    new float[]{0.0f, 0.635f, 0.91f}, new float[]{0.0f, 0.0f, 1.0f});
            drawAlarmLine(contentStream, alarmPoints, temperatureUnit, 0.0, 100.0, x0, x1, y1, graphHeight, false, font);
        }
    }

    /**
     * 曲线变色用的上下限：低限取低报中最大的阈值，高限取高报中最小的阈值（属性为给定值或 3）。
     */
    private static Double[] segmentLimits(List<AlarmPointDTO> alarmPoints, int property) {
        // Example: low alarms at 2 and 4 and high alarms at 8 and 10 give limits {4, 8}, so a
        // segment with an end below 4 or above 8 gets the alarm colour.
        Double lowLimit = null;
        Double highLimit = null;
        for (AlarmPointDTO alarm : alarmPoints) {
            int alarmProperty = alarm.getAlarmProperty();
            if (alarm.getAlarmStatus() == 1 && (alarmProperty == property || alarmProperty == 3)) {
                double alarmValue = alarm.getAlarmThreshold().doubleValue();
                if (isLowAlarm(alarm.getAlarmType())) {
                    if (lowLimit == null || alarmValue > lowLimit) {
                        lowLimit = alarmValue;
                    }
                } else if (alarm.getAlarmType() == 1) {
                    if (highLimit == null || alarmValue < highLimit) {
                        highLimit = alarmValue;
                    }
                }
            }
        }
        return new Double[]{lowLimit, highLimit};
    }

    /**
     * 逐段画曲线，跳过无效值（从上一个有效点连过去）；任一端超限的线段用报警颜色。
     */
    private static void drawCurve(PDPageContentStream contentStream, List<DataPointDTO> dataPoints, boolean isTemperature,
                                  double axisMin, double axisMax, double x0, double y1, double graphWidth, double graphHeight,
                                  Double[] limits, float[] normalColor, float[] alarmColor) throws IOException {
        int pointCount = dataPoints.size();
        Double lastX = null;
        Double lastY = null;
        Float lastValue = null;
        for (int i = 0; i < pointCount; i++) {
            BigDecimal rawValue = isTemperature ? dataPoints.get(i).getTemperature() : dataPoints.get(i).getHumidity();
            if (isSpecialValue(rawValue)) {
                continue;
            }
            float value = rawValue.floatValue();
            // X is spaced by index, not by time. Example: with 5 points, i = 2 gives x = 58 + 0.5
            // × 460 = 288.
            double x = x0 + (double) i / (pointCount - 1) * graphWidth;
            // axisMin maps to y1 and axisMax to y1 + graphHeight. Example: value 15 on a 5 to 25
            // axis gives 97 + 0.5 × 246 = 220.
            double y = y1 + ((value - axisMin) / (axisMax - axisMin)) * graphHeight;
            if (lastX != null) {
                boolean isWithinLimits = true;
                // A segment takes the alarm colour if either end is outside a limit. Across
                // skipped values it joins straight from the last valid point.
                if (limits[0] != null && (lastValue < limits[0] || value < limits[0])) {
                    isWithinLimits = false;
                }
                if (limits[1] != null && (lastValue > limits[1] || value > limits[1])) {
                    isWithinLimits = false;
                }
                float[] color = isWithinLimits ? normalColor : alarmColor;
                contentStream.setStrokingColor(color[0], color[1], color[2]);
                contentStream.moveTo(lastX.floatValue(), lastY.floatValue());
                contentStream.lineTo((float) x, (float) y);
                contentStream.stroke();
            }
            lastX = x;
            lastY = y;
            lastValue = value;
        }
    }

    /**
     * 报警线：温度（属性 1）红色虚线，湿度（属性 2）蓝色虚线，右侧标注阈值。
     */
    private static void drawAlarmLine(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, int temperatureUnit,
                                      double yAxisMin, double yAxisMax, double x0, double x1, double y1, double graphHeight,
                                      boolean isTemperature, PDFont font) throws IOException {
        contentStream.setLineWidth(0.5f);
        for (AlarmPointDTO alarm : alarmPoints) {
            // Property 1 draws on the temperature axis. Property 2 is placed at value / 100 of the
            // height.
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == (isTemperature ? 1 : 2) && alarm.getAlarmThreshold() != null) {
                double alarmValue = alarm.getAlarmThreshold().doubleValue();
                double y;
                if (isTemperature) {
                    y = y1 + ((alarmValue - yAxisMin) / (yAxisMax - yAxisMin)) * graphHeight;
                    contentStream.setStrokingColor(1.0f, 0.0f, 0.0f);
                } else {
                    y = y1 + (alarmValue / 100.0) * graphHeight;
                    contentStream.setStrokingColor(0.0f, 0.0f, 1.0f);
                }
                contentStream.setLineDashPattern(new float[]{2, 2}, 0);
                contentStream.moveTo((float) x0, (float) y);
                contentStream.lineTo((float) x1, (float) y);
                contentStream.stroke();

                String unit = isTemperature ? (temperatureUnit == 1 ? "°F" : "°C") : "%";
                // The label sits 5 points right of the plot's right edge, at the line's height.
                showText(contentStream, font, 6, (float) x1 + 5f, (float) y, String.format("%.1f %s", alarmValue, unit));
            }
        }
        // The dash pattern is reset so later strokes are solid.
        contentStream.setLineDashPattern(new float[]{}, 0);
    }

    /**
     * 导出 CSV（UTF-8 带 BOM）：设备配置、统计和逐条数据及报警状态。
     */
    public void exportCSVHistory(List<DataPointDTO> allData) {
        // The record is read from the database again. Only historyId links this export to the
        // page.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryDeviceInfo(historyId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(historyId);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));
        String deviceId = deviceSetDTO != null ? deviceSetDTO.getDeviceId() : null;
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileChooser.setInitialFileName((deviceId != null ? deviceId : "chart") + "_" + timestamp + ".csv");
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        // Cancelling returns before any data work starts.
        if (file == null) {
            LoggingUtils.info("用户取消了保存操作。");
            return;
        }

        String timeZone = deviceInfoDTO.getTimeZone();
        int deviceUnit = deviceInfoDTO.getTemperatureUnit();
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // 统计只用温湿度都有效的点；数据行和行程时长用全部点
        List<DataPointDTO> filteredDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(
                allData.stream().filter(dp -> isValidForStats(dp, deviceProperty)).collect(Collectors.toList()),
                deviceUnit);
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(allData, deviceUnit);

        // 年份按四位显示
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));
        String desiredFormat = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase();

        StringBuilder csvContent = new StringBuilder();
        csvContent.append("Data Report\n");
        csvContent.append("\n");
        csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                DateFormatManager.getInstance().getEffectiveTimezone(), desiredFormat)).append("\n");

        // The stop time comes from the last point of allData, so the list must not be empty.
        DataPointDTO lastDataPoint = allData.get(allData.size() - 1);
        String stopTime = DataInfoUtils.convertToDisplayTime(lastDataPoint.getDataTime(), timeZone).format(formatter);
        String fileCreated = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(formatter);
        csvContent.append("File Created Time:").append(",").append(fileCreated).append("\n");
        csvContent.append("\n");

        int secondInterval = deviceSetDTO.getSecondInterval();
        boolean isSecondInterval = (secondInterval == 1 || secondInterval == 2);
        String logInterval = GraphController.formatLogInterval(deviceInfoDTO.getCollectInterval(), isSecondInterval);

        csvContent.append("Device Configuration\n");
        csvContent.append("Device:").append(",").append(deviceSetDTO.getProductModel()).append(",,,")
                .append("Firmware:").append(",").append("V 2.0").append("\n");
        csvContent.append("Device ID:").append(",").append(deviceSetDTO.getDeviceId()).append(",,,")
                .append("Log Interval/cycle:").append(",").append(logInterval).append("\n");
        csvContent.append("Stop Mode:").append(",").append(stopModeName(deviceInfoDTO.getStopMode())).append(",,,")
                .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        csvContent.append("\n");

        csvContent.append("Logging Summary\n");
        List<DataPointDTO> displaySampleList = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceUnit, currentUnit);
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(displaySampleList, deviceProperty);
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone).format(formatter);
        // 数据点数取最后一个点的序号
        String dataPointCount = String.valueOf(lastDataPoint.getDataNum());
        String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedDataPoints, isSecondInterval);

        // Temperature rows appear for every property except 2, and humidity rows for every
        // property except 1. Both blocks repeat start, stop and count in the right-hand column.
        if (deviceProperty != 2) {
            csvContent.append("Highest Temperature:").append(",").append(stats.getMaxTemperature()).append(currentUnit).append(",,,")
                    .append("Start Time/First Point:").append(",").append(startTime).append("\n");
            csvContent.append("Lowest Temperature:").append(",").append(stats.getMinTemperature()).append(currentUnit).append(",,,")
                    .append("Stop Time:").append(",").append(stopTime).append("\n");
            csvContent.append("Average Temperature:").append(",").append(stats.getAvgTemperature()).append(currentUnit).append(",,,")
                    .append("Data Point:").append(",").append(dataPointCount).append("\n");
            csvContent.append("Mean Kinetic Temperature:").append(",").append(stats.getMkt()).append(currentUnit).append(",,,")
                    .append("Trip Length:").append(",").append(tripLength).append("\n");
        }
        if (deviceProperty != 1) {
            csvContent.append("Highest Humidity:").append(",").append(stats.getMaxHumidity().toString()).append("%RH").append(",,,")
                    .append("Start Time/First Point:").append(",").append(startTime).append("\n");
            csvContent.append("Lowest Humidity:").append(",").append(stats.getMinHumidity().toString()).append("%RH").append(",,,")
                    .append("Stop Time:").append(",").append(stopTime).append("\n");
            csvContent.append("Average Humidity:").append(",").append(stats.getAvgHumidity().toString()).append("%RH").append(",,,")
                    .append("Data Point:").append(",").append(dataPointCount).append("\n");
        }
        csvContent.append("\n");

        csvContent.append(desiredFormat).append(",").append("HH:MM:SS");
        if (deviceProperty != 2) {
            csvContent.append(",").append("Temperature").append(",").append("TemperatureStatus");
        }
        if (deviceProperty != 1) {
            csvContent.append(",").append("Humidity").append(",").append("HumidityStatus");
        }
        csvContent.append("\n");

        for (DataPointDTO dp : convertedDataPoints) {
            // 按第一个空格拆成日期和时间
            String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), timeZone).format(formatter).split(" ");
            // If the formatted time has no space, the time column stays empty.
            csvContent.append(timeParts[0]).append(",").append(timeParts.length > 1 ? timeParts[1] : "");
            if (deviceProperty != 2) {
                // The shown value goes through temperatureDisplay. The status compares the
                // device-unit value with raw thresholds.
                double tempValue = dp.getTemperature().doubleValue();
                csvContent.append(",").append(temperatureDisplay(tempValue, deviceUnit, currentUnit))
                        .append(",").append(alarmStatus(tempValue, 1, alarmPointList));
            }
            if (deviceProperty != 1) {
                double humidityValue = dp.getHumidity().doubleValue();
                csvContent.append(",").append(getValueDisplay(humidityValue, false))
                        .append(",").append(alarmStatus(humidityValue, 2, alarmPointList));
            }
            csvContent.append("\n");
        }

        // Written as UTF-8, and the BOM character goes first, before the report text.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            writer.write('\ufeff');
            writer.write(csvContent.toString());
            LoggingUtils.info("CSV 导出成功: {}", file.getAbsolutePath());
        } catch (IOException e) {
            LoggingUtils.error("CSV 导出失败", e);
        }
    }

    /**
     * 导出 TXT：内容与 CSV 相同，按固定列宽排版。
     */
    public void exportTXTHistory(List<DataPointDTO> allData) {
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt"));
        String deviceId = deviceSetDTO != null ? deviceSetDTO.getDeviceId() : null;
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileChooser.setInitialFileName((deviceId != null ? deviceId : "chart") + "_" + timestamp + ".txt");
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file == null) {
            LoggingUtils.info("用户取消了保存操作。");
            return;
        }

        // The report is built completely before anything is written to the file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(generateTxtReport(allData, deviceSetDTO));
            LoggingUtils.info("TXT 导出成功: {}", file.getAbsolutePath());
        } catch (IOException e) {
            LoggingUtils.error("TXT 导出失败", e);
        }
    }

    private String generateTxtReport(List<DataPointDTO> dataPoints, DeviceSetDTO deviceSetDTO) {
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryDeviceInfo(historyId);
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(historyId);
        String timeZone = deviceInfoDTO.getTimeZone();
        int deviceUnit = deviceInfoDTO.getTemperatureUnit();
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        String currentTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 统计用去掉暂停/错误值的数据，并换算到软件温度单位
        List<DataPointDTO> validDataPoints = dataPoints.stream()
                .filter(dto -> isValidForStats(dto, deviceProperty))
                .collect(Collectors.toList());
        // Validity is checked on raw values; temperatures are then converted by device config and
        // into the software unit for the statistics.
        validDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(validDataPoints, deviceUnit);
        validDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(validDataPoints, deviceUnit, currentTempUnit);
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceUnit);
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(validDataPoints, deviceProperty);

        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));
        String timePattern = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase();

        StringBuilder txtReport = new StringBuilder();
        txtReport.append("Data Report\n\n");
        txtReport.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                DateFormatManager.getInstance().getEffectiveTimezone(), timePattern)).append("\n");

        // The stop time comes from the last point, so dataPoints must not be empty.
        DataPointDTO latest = dataPoints.get(dataPoints.size() - 1);
        String stopTime = DataInfoUtils.convertToDisplayTime(latest.getDataTime(), timeZone).format(dateFormatter);
        String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(dateFormatter);
        txtReport.append("File Created Time: ").append(fileCreatedTime).append("\n\n");

        int secondInterval = deviceSetDTO.getSecondInterval();
        boolean isSecondInterval = secondInterval == 1 || secondInterval == 2;
        txtReport.append("Device Configuration\n");
        txtReport.append("Device: ").append(deviceSetDTO.getProductModel()).append("\n");
        txtReport.append("Firmware: ").append("V 2.0").append("\n");
        txtReport.append("Device ID: ").append(deviceSetDTO.getDeviceId()).append("\n");
        txtReport.append("Log Interval/cycle: ").append(GraphController.formatLogInterval(deviceInfoDTO.getCollectInterval(), isSecondInterval)).append("\n");
        txtReport.append("Stop Mode: ").append(stopModeName(deviceInfoDTO.getStopMode())).append("\n");
        txtReport.append("Start Delay: ").append(deviceInfoDTO.getStartDelay()).append(" min\n\n");

        txtReport.append("Logging Summary\n");
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone).format(dateFormatter);
        String dataPointNum = String.valueOf(latest.getDataNum());
        // Humidity-only records skip the temperature statistics but keep the start, stop and count
        // lines. The humidity block follows for every property except 1.
        if (deviceProperty == 2) {
            txtReport.append("Start Time/First Point: ").append(startTime).append("\n");
            txtReport.append("Stop Time: ").append(stopTime).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
        } else {
            txtReport.append("Highest Temperature: ").append(stats.getMaxTemperature()).append(currentTempUnit).append("\n");
            txtReport.append("Start Time/First Point: ").append(startTime).append("\n");
            txtReport.append("Lowest Temperature: ").append(stats.getMinTemperature()).append(currentTempUnit).append("\n");
            txtReport.append("Stop Time: ").append(stopTime).append("\n");
            txtReport.append("Average Temperature: ").append(stats.getAvgTemperature()).append(currentTempUnit).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Mean Kinetic Temperature: ").append(stats.getMkt()).append(currentTempUnit).append("\n");
        }
        if (deviceProperty != 1) {
            txtReport.append("Highest Humidity: ").append(stats.getMaxHumidity()).append("%RH\n");
            txtReport.append("Lowest Humidity: ").append(stats.getMinHumidity()).append("%RH\n");
            txtReport.append("Average Humidity: ").append(stats.getAvgHumidity()).append("%RH\n\n");
        }

        if (deviceProperty == 1) {
            txtReport.append(String.format("%-12s%-10s%-12s%-20s\n", timePattern, "HH:MM:SS", "Temperature", "TemperatureStatus"));
        } else if (deviceProperty == 2) {
            txtReport.append(String.format("%-12s%-10s%-12s%-20s\n", timePattern, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else {
            txtReport.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    timePattern, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        for (DataPointDTO point : convertedDataPoints) {
            // 日期和时间之间有一个空格
            String[] dateTimeSplit = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone).format(dateFormatter).split(" ");
            // The formatted date-time is split at spaces. The first part becomes the date column
            // and the second the time column.
            String datePart = dateTimeSplit[0];
            String timePart = dateTimeSplit[1];
            String tempValueStr = "";
            String temperatureStatus = "";
            String humidityValueStr = "";
            String humidityStatus = "";
            if (deviceProperty != 2) {
                double temperatureValue = point.getTemperature().doubleValue();
                tempValueStr = temperatureDisplay(temperatureValue, deviceUnit, currentTempUnit);
                temperatureStatus = alarmStatus(temperatureValue, 1, alarmPointList);
            }
            if (deviceProperty != 1) {
                double humidityValue = point.getHumidity().doubleValue();
                humidityValueStr = getValueDisplay(humidityValue, false);
                humidityStatus = alarmStatus(humidityValue, 2, alarmPointList);
            }

            // Rows are padded with left-aligned fixed widths. For example %-16s pads the date to
            // 16 characters.
            if (deviceProperty == 1) {
                txtReport.append(String.format("%-16s%-18s%-24s%-24s\n", datePart, timePart, tempValueStr, temperatureStatus));
            } else if (deviceProperty == 2) {
                txtReport.append(String.format("%-16s%-18s%-36s%-20s\n", datePart, timePart, humidityValueStr, humidityStatus));
            } else {
                txtReport.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n",
                        datePart, timePart, tempValueStr, temperatureStatus, humidityValueStr, humidityStatus));
            }
        }
        return txtReport.toString();
    }

    // 停止方式：1 按键，2 软件，4 USB，其他为临时报告
    private static String stopModeName(int stopMode) {
        switch (stopMode) {
            case 1:
                return "Button";
            case 2:
                return "Software";
            case 4:
                return "USB";
            default:
                return "Temporary";
        }
    }

    /**
     * 统计用的有效点：设备所测的量（属性 1 温度，2 湿度，其余温湿度）都不是暂停/错误/空值。
     */
    private static boolean isValidForStats(DataPointDTO point, int deviceProperty) {
        boolean temperatureValid = !isSpecialValue(point.getTemperature());
        boolean humidityValid = !isSpecialValue(point.getHumidity());
        if (deviceProperty == 1) {
            return temperatureValid;
        }
        if (deviceProperty == 2) {
            return humidityValid;
        }
        return temperatureValid && humidityValid;
    }

    /**
     * 温度显示值：特殊值不换算（显示 Pause/Error），其余从设备单位换算到软件单位。
     */
    private static String temperatureDisplay(double value, int deviceUnit, String softwareUnit) {
        // Sentinel values skip conversion so getValueDisplay still recognises them. Example:
        // 2222.2 stays 2222.2 and prints as Pause.
        double displayValue = isSpecialValue(value) ? value : DataInfoUtils.convertTemperatureValueToSoftwareUnit(value, deviceUnit, softwareUnit);
        return getValueDisplay(displayValue, true);
    }

    /**
     * 数据状态：特殊值为空；超出该属性（1 温度，2 湿度）任一已启用报警点为 Alarm，否则 Normal。
     * 阈值与设备单位的数值比较。
     */
    private static String alarmStatus(double value, int property, List<AlarmPointDTO> alarmPoints) {
        // Sentinel values get an empty status. Otherwise the first enabled alarm of the property
        // that is exceeded gives Alarm.
        if (isSpecialValue(value)) {
            return "";
        }
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == property && alarm.getAlarmThreshold() != null) {
                double threshold = alarm.getAlarmThreshold().doubleValue();
                if (alarm.getAlarmType() == 1 && value > threshold || isLowAlarm(alarm.getAlarmType()) && value < threshold) {
                    return "Alarm";
                }
            }
        }
        return "Normal";
    }

    /**
     * 特殊值显示 Pause/Error（4031.x 仅温度），其余保留一位小数。
     */
    private static String getValueDisplay(double value, boolean isTemperature) {
        // Example: 23.456 gives 23.5; 1111.12 gives Error; 4031.9 with isTemperature false matches
        // nothing and prints as 4031.9.
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && (Math.abs(value - 4031.96) < 0.1 || Math.abs(value - 4031.9) < 0.1)) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1 || Math.abs(value - 2031.9) < 0.1 || Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        }
        return String.format(Locale.US, "%.1f", value);
    }
}
