/*
 * Drives the history view of one recorded session: a JFreeChart time chart with a hover crosshair,
 * a paged data table, date-range queries, and export to PNG, PDF, CSV and TXT. The session is
 * chosen through the static historyId. setHistoryId stores the id and the full point list, clears
 * the per-record caches and schedules refreshUI. refreshUI then builds the chart, configures the
 * table, fills both XY series, sets the date pickers and draws the threshold and mark lines. The
 * series tempSeries and humSeries back datasetTemp and datasetHum, and every series refill
 * rebuilds both value axes and the time axis. createChart must therefore run before any method
 * that touches plot, canvas or the series.
 */
package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.util.AlarmTriggerUtils;
import java.awt.BasicStroke;
import java.time.ZoneId;
import java.util.ArrayList;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYDataItem;
import com.example.usbconfig.util.LoggingUtils;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import javafx.collections.ObservableList;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleInsets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.stream.Collectors;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javax.imageio.ImageIO;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.PdfUtils;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Function;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Cursor;
import javafx.scene.control.TableCell;
import javafx.scene.layout.BorderPane;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Registered as a language listener in initialize, so onLanguageChange runs whenever the
 * application language switches; most other entry points are FXML handlers or calls from the side
 * and main content controllers.
 */
public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * Holds exactly one child, the StackPane built in createChart; it is cleared and refilled on
     * every createChart call, and its scene window owns the PNG save dialog.
     */
    @FXML
    private VBox chartContainer;
    /**
     * Created in createChart around the current chart; its mouse-move and mouse-exit handlers
     * drive the crosshair, and its width and height set the pixel size of the exported PNG.
     */
    private ChartViewer viewer;
    /**
     * The viewer's drawing surface; the pan, zoom and event-swallowing handlers all sit here, and
     * the helpers that redraw after pan and zoom paint it white before calling draw.
     */
    private ChartCanvas canvas;
    /**
     * Mouse-transparent layer stacked above the viewer; its width and height bound where the hover
     * label may be placed and how tall the crosshair line is drawn.
     */
    private Pane overlayPane;
    /**
     * Vertical line at the mouse X, hidden until showCrosshair finds a nearest data point and
     * hidden again when the mouse leaves the viewer.
     */
    private Line crosshairLine;
    /**
     * Floating text box whose content comes from generateLabel; it is positioned in overlay
     * coordinates next to the crosshair line.
     */
    private Label hoverLabel;
    /**
     * XY plot of the current chart; dataset and renderer index 0 hold the main channel, and index
     * 1 holds pressure when both channels are shown.
     */
    private XYPlot plot;
    /**
     * Built by setupXAxis on every series refill, so it stays null until the first refill;
     * updateDateFormatDisplay and onMouseWheel use this field rather than plot.getDomainAxis().
     */
    private DateAxis xAxis;
    /**
     * Rebuilt from scratch by setupYAxis on each refill, as is the pressure axis below; neither
     * keeps state between refills.
     */
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    @FXML
    private VBox tableContainer;
    /**
     * Epoch-millisecond span of the full domain series, set by initAxisBounds and setupXAxis;
     * onDragMoved keeps the panned window inside it.
     */
    private double initialLowerBound;
    private double initialUpperBound;
    /**
     * Each collection wraps exactly one series, so series index 0 is used everywhere data is read
     * back, for example datasetTemp.getXValue(0, i).
     */
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    /**
     * X is epoch milliseconds of the recorded time in the device time zone, and Y is the
     * temperature in the display unit; a null Y marks a pause, error or missing reading and breaks
     * the line there.
     */
    private XYSeries tempSeries;
    /**
     * Same X scheme as tempSeries; Y is pressure converted from kPa to the display pressure unit.
     */
    private XYSeries humSeries;
    private ChartPanel chartPanel;

    /**
     * The items list is replaced with the current page slice each time the pagination helper calls
     * back, and once directly by prepareAndConfigureHistoryTable.
     */
    @FXML
    private TableView<DataPointDTO> dataPointTableHistory;

    @FXML
    private Label placeholderLabelHistory;

    /**
     * Cell values are display times from DataInfoUtils.getDisplayTime; the cell factory only
     * formats them and is swapped by updateDateFormatDisplay when the date pattern changes.
     */
    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTimeHistory;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperatureHistory;
    /**
     * Shows each point's humidity field converted with the selected pressure unit; its header text
     * comes from the pressure resource key.
     */
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidityHistory;

    /**
     * Shows "MarkN" for points flagged as marks, looked up by data number in the map built by
     * prepareAndConfigureHistoryTable.
     */
    @FXML
    private TableColumn<DataPointDTO, String> mark;

    /**
     * Hidden and unmanaged at start-up; when selected, loadData and the list query keep only
     * points whose isMark flag is set.
     */
    @FXML
    private CheckBox markFilter;

    @FXML
    private Button exportPictureHistory;

    private Map<Integer, String> markNumberMap = new HashMap<>();

    @FXML
    private Button inquireButtonHistory;

    @FXML
    private Button resetButtonGraphHistory;

    @FXML
    private Button reportButtonHistory;

    @FXML
    private Button inquireButtonHistory1;

    @FXML
    private Button reportButtonHistory1;

    @FXML
    private Button resetButtonListHistory;

    @FXML
    private RadioButton tempRadioButton;
    @FXML
    private RadioButton humRadioButton;

    @FXML
    private Tab graphHistory;

    @FXML
    private Tab tableHistory;

    @FXML
    private TabPane tabPane;

    /**
     * Static, so the tab is shared across instances; it stays null until the runLater in
     * initSideContentTab has run, which is why onLanguageChange checks it.
     */
    private static Tab staticInfoTab;

    /**
     * The two graph-tab pickers define the range queried by inquireButtonClickHistory; the
     * list-tab pair below feeds inquireButtonListClickHistory.
     */
    @FXML
    DateTimePicker startDatePickerHistory;
    @FXML
    DateTimePicker endDatePickerHistory;
    @FXML
    DateTimePicker startDateListPickerHistory;
    @FXML
    DateTimePicker endDateListPickerHistory;

    /**
     * Static id of the record being shown; a value of 0 or less means no record, and loadData,
     * loadFullDataForChart and the side queries skip their work in that case.
     */
    private static int historyId;

    /**
     * NaN means no drag is in progress; onDragMoved ignores movement until onDragStarted stores
     * the press position.
     */
    private double lastMouseX = Double.NaN;

    /**
     * Checked by both onDragStarted and onDragMoved; while it is false, presses and drags leave
     * the time axis untouched.
     */
    private boolean isDragEnabled = true;

    /**
     * First and last data times converted to display time by updateDatePicker; both reset handlers
     * write these back into all four pickers.
     */
    private LocalDateTime initialStartDateTime;
    private LocalDateTime initialEndDateTime;

    private static final double EPSILON = 1e-1; // 用于去重的X轴误差
    private static final double MIN_VISIBLE_POINTS = 50.0; // “只剩50个刻度”时停止缩放的阈值

    private static final double PAN_STEP_RATIO = 0.1;

    private static final double ZOOM_FACTOR = 0.10;

    /**
     * Returns null until createChart has run for the first record.
     */
    public JFreeChart getChart(){
        return this.chart;
    }

    private JFreeChart chart;

    /**
     * Built once in createChart; every later axis, legend and marker setup checks it for null
     * before applying it, so those methods can run before a chart exists.
     */
    private Font chartFont;

    /**
     * Owns paging of the table: setData receives the full (optionally filtered) list, and the
     * callback given in initialize receives each page slice.
     */
    private TablePaginationHelper<DataPointDTO> paginationHelper;

    /**
     * The whole point list of the current record, as passed to setHistoryId; reset buttons and the
     * mark filter reload from it.
     */
    private List<DataPointDTO> fullDataPoints;

    /**
     * Lazily filled by loadFullDataForChart and reused by the query handlers; setHistoryId nulls
     * this cache and the two below so a new record never sees the old record's alarms or settings.
     */
    private List<AlarmPointDTO> cachedAlarmPoints;

    private DeviceInfoDTO cachedDeviceInfo;

    private DeviceSetDTO cachedDeviceSet;

    /**
     * Runs once after FXML injection; it wires handlers and listeners only, since no record is
     * known yet and the chart is built later by refreshUI.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化隐藏checkbox
        this.markFilter.setVisible(false);
        // Making it unmanaged as well as invisible stops the hidden checkbox from reserving layout
        // space.
        this.markFilter.setManaged(false);
        try {
            // 初始化侧边内容tab
            initSideContentTab();
        } catch (IOException e) {
            // Wrapping the checked exception makes a side-tab failure abort controller
            // initialization instead of leaving a half-built view.
            throw new RuntimeException(e);
        }

        this.resetButtonGraphHistory.setOnAction(event -> {
            onResetGraphClicked(event);
        });
        this.resetButtonListHistory.setOnAction(event -> {
            onResetListClicked(event);
        });

        // The callback receives one page of rows and replaces the table items with a fresh
        // observable copy of it.
        paginationHelper = new TablePaginationHelper<>(list -> {
            dataPointTableHistory.setItems(FXCollections.observableArrayList(list));
        });

        // 添加分页控件
        tableContainer.getChildren().add(paginationHelper.getContainer());

        // 初始化语言
        LanguageUtils.addLanguageListener(this);
        // 更新文本
        updateLabels(LanguageUtils.getResourceBundle());
        // 注册时间格式变化监听器
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        // 添加监听器：标记筛选
        markFilter.selectedProperty().addListener((obs, old, val) -> onDataChanged(obs, old, val));
    }

    /**
     * 在界面就绪后添加静态信息Tab
     * @throws IOException
     */
    private void initSideContentTab() throws IOException {
        // The bundle is read now, but the tab is built inside runLater on a later FX pulse; until
        // then staticInfoTab is null.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 初始静态页面Tab
        Platform.runLater(() ->{
            // The side content view comes from FxmlContext already loaded; it is added as the last
            // tab of the tab pane.
            StackPane pressureHistorySideContentView = FxmlContext.getPressureHistorySideContentView();
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(pressureHistorySideContentView);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    // 按当前时间格式刷新坐标轴、表格和日期选择器
    private void updateDateFormatDisplay() {
        // Re-applies the global date pattern to every date display: the time axis, the table time
        // column, the graph-tab pickers and, when data exists, all four pickers through
        // updateDatePicker.
        String pattern = DateFormatManager.getInstance().getFormatString();
        if (xAxis != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Tick labels use DateFormatManager's effective zone, so the axis shows the same
            // wall-clock times as the table and pickers.
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
        }
        // 更新表格时间列格式
        String timeZone = null;
        if (this.cachedDeviceInfo != null) {
            timeZone = this.cachedDeviceInfo.getTimeZone();
        }
        // Falls back to a repository query when no device info is cached and a record is selected;
        // the result is stored in cachedDeviceInfo, which loadFullDataForChart then reuses.
        if (timeZone == null && historyId > 0) {
            // 如果都没有，尝试查询数据库
            DeviceInfoDTO queriedInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            if (queriedInfo != null) {
                timeZone = queriedInfo.getTimeZone();
                this.cachedDeviceInfo = queriedInfo;
            }
        }

        // 使用独立变量
        final String finalTimeZone = timeZone;
        // The time zone is copied into an effectively final local so the cell factory lambda can
        // capture it. The cell values are already display times, so each rebuilt cell only applies
        // the current format.
        dataTimeHistory.setCellFactory(column -> createDateCell(finalTimeZone, column));

        // 更新日期选择器的格式显示
        String dateOnlyPattern = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter dateOnlyFormatter = DateTimeFormatter.ofPattern(dateOnlyPattern);

        // 更新日期选择器的显示格式
        setDatePickerFormat(startDatePickerHistory, dateOnlyFormatter, dateOnlyPattern);
        // Only the graph-tab pickers are reformatted here; the list-tab pickers get the new format
        // inside updateDatePicker on the next line.
        setDatePickerFormat(endDatePickerHistory, dateOnlyFormatter, dateOnlyPattern);

        if (this.fullDataPoints != null && !this.fullDataPoints.isEmpty()) {
            // updateDatePicker also writes the first and last data times back into all four
            // pickers, so a date-format change resets any range the user had chosen.
            updateDatePicker(this.fullDataPoints);
        }

        // 更新表格格式
        dataPointTableHistory.refresh();
    }


    private DateTimeFormatter getDateFormatter() {
        // Reads the pattern on every call, so each caller picks up the latest date-format setting
        // rather than a cached formatter.
        String pattern = DateFormatManager.getInstance().getFormatString();
        return DateTimeFormatter.ofPattern(pattern);
    }

    private void applyDatePickerLocaleOnly(Locale locale) {
        // 1. 设置全局默认语言（让 DateTimePicker 内部组件跟随）
        Locale.setDefault(locale);

        // 2. 强制刷新日期选择器皮肤（这将重新加载 LocaleProvider）
        refreshDatePickerSkin(startDatePickerHistory);
        refreshDatePickerSkin(endDatePickerHistory);
        refreshDatePickerSkin(startDateListPickerHistory);
        refreshDatePickerSkin(endDateListPickerHistory);
    }

    private void refreshDatePickerSkin(DatePicker picker) {
        // Clearing the skin first disposes the old one before a new DatePickerSkin builds its
        // month and weekday names from the current default locale.
        picker.setSkin(null);                    // 清除旧皮肤
        picker.setSkin(new DatePickerSkin(picker)); // 重新创建皮肤（触发本地化加载）
    }

    @Override
    public void onLanguageChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 设置初始页面标签文字
        if (staticInfoTab != null){
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }

        // 更新文本
        updateLabels(LanguageUtils.getResourceBundle());

        Platform.runLater(() -> {
            // updateLegendHistory returns at once when this.chart is still null, so a language
            // switch before any record is loaded only relabels the controls.
            updateLegendHistory(this.chart);
        });

        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * Sets every visible caption from the bundle; paired buttons on the graph and list tabs share
     * keys, and the humidity column takes the pressure caption.
     */
    public void updateLabels(ResourceBundle bundle) {
        this.graphHistory.setText(bundle.getString("chart.graph"));
        this.tableHistory.setText(bundle.getString("chart.table"));
        this.inquireButtonHistory.setText(bundle.getString("chart.button.inquire"));
        this.inquireButtonHistory1.setText(bundle.getString("chart.button.inquire"));
        this.exportPictureHistory.setText(bundle.getString("chart.button.exportImage"));
        this.reportButtonHistory.setText(bundle.getString("chart.button.exportData"));
        this.reportButtonHistory1.setText(bundle.getString("chart.button.exportData"));
        this.resetButtonGraphHistory.setText(bundle.getString("history.button.reset"));
        this.resetButtonListHistory.setText(bundle.getString("history.button.reset"));
        this.dataTimeHistory.setText(bundle.getString("chart.table.date"));
        this.temperatureHistory.setText(bundle.getString("chart.table.temperature"));
        this.humidityHistory.setText(bundle.getString("chart.table.pressure"));
        updatePlaceholderHistory();
    }


    public void  createChart(List<DataPointDTO> dataPointsDTO){
        // Device info and settings are queried fresh here rather than taken from the caches, and
        // are passed only to setupCrosshair for the hover label.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);

        // 创建数据集
        this.tempSeries = new XYSeries("temperature");
        this.humSeries = new XYSeries("pressure");

        this.datasetTemp = new XYSeriesCollection(tempSeries);
        this.datasetHum = new XYSeriesCollection(humSeries);

        // 创建图表
        this.chart = ChartFactory.createXYLineChart(
                null,       // 标题
                "Time",        // X轴
                "Value",       // Y轴
                datasetTemp
        );

        // 获取Plot
        this.plot = chart.getXYPlot();

        // Raw-typed attribute map handed to Font.getFont, which builds a 12-point semibold font
        // from it; that font becomes chartFont for every later axis, legend and marker label.
        java.util.Map attributes = new java.util.HashMap();
        attributes.put(TextAttribute.FAMILY, "微软雅黑"); // 字体
        attributes.put(TextAttribute.SIZE, 12); // 字号
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD); // 半粗体
        chartFont = Font.getFont(attributes);
        // The legend created by ChartFactory exists at this point; updateLegendHistory, called a
        // few lines below, removes it and adds the two custom legends.
        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont); // 设置X轴标签字体
        plot.getDomainAxis().setTickLabelFont(chartFont); // 设置X轴刻度标签字体

        plot.getRangeAxis().setLabelFont(chartFont); // 设置Y轴标签字体
        plot.getRangeAxis().setTickLabelFont(chartFont); // 设置Y轴刻度标签字体

        chart.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setOutlinePaint(null); // 去掉 JFreeChart Plot 框线
        // Built-in panning is switched off so that only the custom drag handlers move the time
        // axis.
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        setupPlotAppearance();

        // 设置图例Legend
        updateLegendHistory(chart);

        this.viewer  = new ChartViewer(chart);

        this.canvas = viewer.getCanvas();  // 获取内部 canvas（ChartCanvas）
        // Caching is off because pan and zoom repaint the canvas directly; a cached bitmap could
        // keep showing stale pixels.
        canvas.setCache(false);

        // These first handlers only consume the events, which stops the viewer's built-in mouse
        // zoom and pan; setupMouseWheelZoom replaces the scroll handler and attachDragListener,
        // run later, replaces press, drag and release.
        canvas.setOnMousePressed(e -> consumeMouseEvent(e));
        canvas.setOnMouseDragged(e -> consumeMouseEventSecond(e));
        canvas.setOnMouseReleased(e -> consumeMouseEventThird(e));
        canvas.setOnScroll(e -> consumeScrollEvent(e));
        // Added as an event filter rather than a handler, so the context-menu request is consumed
        // before it reaches the canvas; nothing later removes it.
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> consumeContextMenuEvent(e));

        // 创建覆盖层
        this.overlayPane = new Pane();
        // Both settings are needed so the overlay neither picks on its empty bounds nor takes
        // events meant for the chart underneath.
        overlayPane.setPickOnBounds(false);       // overlay 不拦截点击
        overlayPane.setMouseTransparent(true);    // overlay 不拦截鼠标事件，鼠标事件由 canvas 处理

        // 创建 crosshair 十字线
        this.crosshairLine = new Line();
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        // 创建悬停标签
        this.hoverLabel = new Label();
        hoverLabel.setStyle(
                "-fx-background-color: rgba(255,255,255,0.7);" +
                        "-fx-border-color: gray;" +
                        "-fx-padding: 6;" +
                        "-fx-border-radius: 4;" +
                        "-fx-background-radius: 4;"
        );
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        // StackPane 叠加：底层 canvas，上层 overlayPane
        StackPane wrapper = new StackPane(viewer, overlayPane);

        // 让 wrapper 随容器大小变化
        wrapper.prefWidthProperty().bind(chartContainer.widthProperty());
        wrapper.prefHeightProperty().bind(chartContainer.heightProperty());

        // Clearing first ensures a second createChart for a new record replaces the old chart
        // instead of stacking a second one below it.
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(wrapper);

        // Deferred so the wrapper has a real size: the canvas is painted white, drawn, the axis
        // bounds are read from the series, and only then does drag handling go live.
        Platform.runLater(() -> {
            wrapper.layout(); // 确保尺寸就绪
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            initAxisBounds();
            attachDragListener();
        });

        setupMouseWheelZoom();

        // Hands the initial point list to the crosshair; each later series refill calls
        // setupCrosshair again with the list it plotted.
        setupCrosshair(deviceInfoDTO, deviceSetDTO, dataPointsDTO);
    }

    public void setupCrosshair(DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO, List<DataPointDTO> dataPoints) {
        // Each call replaces the previous handlers, so the crosshair always searches the list from
        // the most recent call.
        viewer.setOnMouseMoved(e -> showCrosshair(dataPoints, deviceInfoDTO, deviceSetDTO, e));
        viewer.setOnMouseExited(e -> hideCrosshair(e));
    }

    /**
     * Builds the hover text for one point: Pause or Error for marker readings, otherwise the value
     * or values allowed by the placeholder mode plus a time line; a point that yields no values
     * gets the not-data text.
     */
    private String generateLabel(DataPointDTO point, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO){
        // 获取国际化资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 检查空数据
        if (point == null) {
            return bundle.getString("chart.label.notData");
        }

        // Both DTOs are dereferenced without checks, so callers must supply non-null device info
        // and settings.
        int placeholder = deviceSetDTO.getPlaceholder();

        String timeZone = deviceInfoDTO.getTimeZone();

        // Recorded times are converted from the device zone to the display zone; a null result
        // shows as "--" in the time line.
        LocalDateTime actualTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone);
        DateTimeFormatter formatter = getDateFormatter();
        String formattedTime = (actualTime != null) ? actualTime.format(formatter) : "--";


        // 提取原始数据
        BigDecimal rawTemp = point.getTemperature();
        BigDecimal rawHum  = point.getHumidity();

        // Pause is tested before Error, and either channel triggers it, so a point whose
        // temperature is paused reads Pause even when its pressure is valid.
        if (isPauseValue(rawTemp) || isPauseValue(rawHum)) {
            return "Pause";
        }
        if (isErrorValue(rawTemp) || isErrorValue(rawHum)) {
            return "Error";
        }

        // 获取单位配置
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // "℃" or "°F"
        String pressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
        // fromSymbol may give null for a symbol it does not know; in that case finalHum below
        // stays null and no pressure line is produced.
        PressureUnit pressureUnit = PressureUnit.fromSymbol(pressureUnitStr);

        // 单位转换
        BigDecimal finalTemp = rawTemp;
        BigDecimal finalHum = null;

        // 判断当前目标单位是否为华氏度
        boolean isFahrenheit = "°F".equals(tempUnit);

        // 转换温度 (如果不是null且目标是华氏度)
        if (rawTemp != null && isFahrenheit) {
            finalTemp = DataInfoUtils.celsiusToFahrenheit(rawTemp);
        }

        // 转换气压 (如果不是null且单位不为null)
        if (rawHum != null && pressureUnit != null) {
            finalHum = pressureUnit.convertFromKpa(rawHum);
        }

        // 构建最终字符串
        StringBuilder sb = new StringBuilder();

        // 处理占位符逻辑
        switch (placeholder) {
            case 4:
                // 模式: 只显示压力
                appendPressure(sb, bundle, pressureUnit, finalHum);
                break;

            case 1:
                // 模式: 只显示温度
                appendTemperature(sb, bundle, isFahrenheit, finalTemp);
                break;

            case 5:
                // 模式: 显示温度 + 压力
                appendTemperature(sb, bundle, isFahrenheit, finalTemp);

                // 用换行分隔
                if (finalTemp != null && finalHum != null) {
                    sb.append("\n");
                }

                appendPressure(sb, bundle, pressureUnit, finalHum);
                break;

            default:
                return bundle.getString("chart.label.notData");
        }

        // 统一追加时间
        if (sb.length() > 0) {
            sb.append("\n")
                    .append(bundle.getString("chart.label.time"))
                    .append(formattedTime);
        } else {
            // 没有可显示的数值
            sb.append(bundle.getString("chart.label.notData"));
        }

        return sb.toString();
    }

    /**
     * 校验是否为暂停值
     */
    private boolean isPauseValue(BigDecimal val) {
        // Uses compareTo, which ignores scale, so 2222.20 matches 2222.2 but 2222.21 does not;
        // isSpecialValue uses a 0.1 tolerance instead.
        if (val == null) return false;
        return val.compareTo(BigDecimal.valueOf(2222.2)) == 0
                || val.compareTo(BigDecimal.valueOf(4031.9)) == 0
                || val.compareTo(BigDecimal.valueOf(4031.96)) == 0;
    }

    /**
     * 校验是否为错误值
     */
    private boolean isErrorValue(BigDecimal val) {
        // Same exact-match rule as isPauseValue, applied to the three values this controller
        // treats as device error readings.
        if (val == null) return false;
        return val.compareTo(BigDecimal.valueOf(1111.1)) == 0
                || val.compareTo(BigDecimal.valueOf(2031.9)) == 0
                || val.compareTo(BigDecimal.valueOf(2031.96)) == 0;
    }

    private void appendTemperature(StringBuilder sb, ResourceBundle bundle, boolean isF, BigDecimal temp) {
        // The bundle entries are format patterns with one numeric slot; the BigDecimal is passed
        // as a double to fill it.
        if (temp == null) return;

        if (isF) {
            String format = bundle.getString("chart.label.temperatureF");
            sb.append(String.format(format, temp.doubleValue()));
        } else {
            String format = bundle.getString("chart.label.temperatureC");
            sb.append(String.format(format, temp.doubleValue()));
        }
    }

    private void appendPressure(StringBuilder sb, ResourceBundle bundle, PressureUnit unit, BigDecimal press) {
        // unit cannot be null when press is non-null, because generateLabel converts pressure only
        // when a unit was resolved; the switch therefore sees a valid constant.
        if (press == null) return;

        switch (unit) {
            case PSI:
                sb.append(String.format(bundle.getString("chart.label.pressure.psi"), press.doubleValue()));
                break;

            case BAR:
                sb.append(String.format(bundle.getString("chart.label.pressure.bar"), press.doubleValue()));
                break;

            case KPA:
                sb.append(String.format(bundle.getString("chart.label.pressure.kpa"), press.doubleValue()));
                break;

            // Covers any PressureUnit constant other than PSI, BAR and KPA with a generic pressure
            // pattern.
            default:
                // 兜底
                sb.append(String.format(bundle.getString("chart.label.pressure.unknown"), press.doubleValue()));
                break;
        }
    }





    /**
     * 根据给定的 X 值（时间戳）返回最接近的数据点
     */
    private DataPointDTO findNearestXValue(double xValue, List<DataPointDTO> dataPoints ,String deviceTimeZone) {
        if (dataPoints.isEmpty()) {
            return null;
        }

        int left = 0;
        int right = dataPoints.size() - 1;
        DataPointDTO nearest = null;
        double minDiff = Double.MAX_VALUE;

        while (left <= right) {
            int mid = (left + right) / 2;
            DataPointDTO point = dataPoints.get(mid);
            // Uses the same device-zone conversion as the series X values, so the mouse value and
            // the point times are directly comparable in epoch milliseconds.
            double dataX = point.getDataTime().atZone(ZoneId.of(deviceTimeZone)).toInstant().toEpochMilli();
            double diff = Math.abs(dataX - xValue);
            if (diff < minDiff) {
                minDiff = diff;
                nearest = point;
            }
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
        canvas.setOnScroll(e -> onMouseWheel(e));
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
        // The white fill clears pixels left by the previous frame before the chart is drawn again
        // at the new range.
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
        canvas.setOnMousePressed(e -> onDragStarted(e));
        // 设置鼠标拖动过程中的事件处理器
        canvas.setOnMouseDragged(e -> onDragMoved(e));
        // 设置鼠标释放时的事件处理器
        canvas.setOnMouseReleased(e -> onDragReleased(e));
    }

    /**
     * 更新图例
     *
     * @param chart 要更新图例的图表对象，可以为 null
     */
    public void updateLegendHistory(JFreeChart chart) {
        // Rebuilds two custom legends each call: temperature on the left with black normal and red
        // alarm dots, pressure on the right with light blue normal and blue alarm dots, the same
        // colours the two renderers use.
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
        // Both legends sit on the top edge; the negative top inset of 23 pulls the right legend up
        // onto the same row as the left one.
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
        // Reads mark indices from the stored device settings on every call; each index is a
        // position in tempSeries, not a data number.
        List<Integer> markList = DeviceDataRepository.queryDeviceSetInfoOld(historyId).getMarkList();
        // Returning before clearDomainMarkers means an empty mark list leaves any existing
        // vertical markers in place.
        if (markList == null || markList.isEmpty()) return;

        plot.clearDomainMarkers();
        int yOffsetStep = 12; // 每条标记线下移的像素
        int yOffset = 0;
        for (int i = 0; i < markList.size(); i++) {
            int dataIndex = markList.get(i); // 直接使用索引
            // Indices outside tempSeries are skipped; in pressure-only mode tempSeries is empty,
            // so no mark lines are drawn. Labels keep the list position, so a skipped index still
            // uses up its number.
            if (dataIndex >= 0 && dataIndex < tempSeries.getItemCount()) {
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
                // Example: a visible range of 0 to 1000 gives a threshold of 80; a mark at 50
                // anchors its label top-left, a mark at 500 top-right.
                double threshold = (xMax - xMin) * 0.08; // 距离左边8%范围内为“左边”
                if (xValue - xMin < threshold) {
                    marker.setLabelAnchor(org.jfree.chart.ui.RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(org.jfree.chart.ui.TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(org.jfree.chart.ui.RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(org.jfree.chart.ui.TextAnchor.TOP_RIGHT);
                }
                // Each successive label drops 12 more pixels (0, 12, 24 and so on) so labels of
                // nearby marks do not overlap.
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
                            BasicStroke.JOIN_BEVEL,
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
                            BasicStroke.JOIN_BEVEL,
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

        // The placeholder mode decides which series get filled: 1 and 5 fill temperature, 4 and 5
        // fill pressure; any other mode leaves both empty.
        int activeType = deviceSetDTO.getPlaceholder();

        AlarmTriggerUtils.sortAlarmPoints(deviceInfoDTO, alarmPoints);

        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        boolean isTempUnit = "°F".equals(unit);
        PressureUnit pressureUnitEnum = PressureUnit.fromSymbol(pressureUnit);

        if (dataPoints.isEmpty()) {
            System.out.println("No data points available.");
        } else {
            for (DataPointDTO dataPoint : dataPoints) {
                double xValue = dataPoint.getDataTime()
                        .atZone(ZoneId.of(deviceInfoDTO.getTimeZone()))
                        .toInstant()
                        .toEpochMilli();

                BigDecimal tempYValue = dataPoint.getTemperature();
                BigDecimal humYValue = dataPoint.getHumidity();

                if (activeType == 1 || activeType == 5) {
                    // isSpecialValue is true for null, so both a missing reading and a marker
                    // become a null-Y item, which JFreeChart draws as a break in the line.
                    if (isSpecialValue(tempYValue)) {
                        tempSeries.add(xValue, null);
                    } else if (tempYValue != null) {
                        double tempValue = tempYValue.doubleValue();
                        if (isTempUnit) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(tempYValue).doubleValue();
                        }
                        tempSeries.add(new XYDataItem(xValue, tempValue));
                    }
                }

                if ((activeType == 4 || activeType == 5)) {
                    // Only real readings are converted from kPa; marker values keep their raw
                    // number so the isSpecialValue test below still recognises them.
                    if(humYValue != null && !isSpecialValue(humYValue) && pressureUnitEnum != null) {
                        humYValue = pressureUnitEnum.convertFromKpa(humYValue);
                    }
                    if (isSpecialValue(humYValue)) {
                        humSeries.add(xValue, null);
                    } else if (humYValue != null) {
                        humSeries.add(new XYDataItem(xValue, humYValue.doubleValue()));
                    }
                }
            }
        }

        // Notification must be back on before setupYAxis, which reads the refilled series to size
        // the axes.
        tempSeries.setNotify(true);
        humSeries.setNotify(true);
        setupYAxis(alarmPoints, deviceInfoDTO, activeType, isTempUnit, pressureUnitEnum);
        setupXAxis();
        setupPlotAppearance();
        setupCrosshair(deviceInfoDTO, deviceSetDTO, dataPoints);
    }

    /**
     * Whether a point has real readings for the channels of the display mode: temperature unless
     * mode 4 (pressure only), pressure unless mode 1 (temperature only).
     */
    private static boolean hasValidReadings(DataPointDTO point, int displayMode) {
        // A null reading counts as special here, so a point missing a channel that the mode
        // displays fails the check.
        return (displayMode == 4 || !isSpecialValue(point.getTemperature()))
                && (displayMode == 1 || !isSpecialValue(point.getHumidity()));
    }

    /**
     * 判断数值是否为特殊值
     */
    private static boolean isSpecialValue(BigDecimal value) {
        // Null is treated as special. Values within 0.1 of a marker also count: 2222.25 is
        // special, 2222.31 is not.
        if (value == null) return true;
        double val = value.doubleValue();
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
        // Unlike isSpecialValue, null gives null here rather than a type; the same 0.1 tolerance
        // groups the values into PAUSE and ERROR.
        if (value == null) return null;
        double val = value.doubleValue();
        if (Math.abs(val - 2222.2) < 0.1 || Math.abs(val - 4031.96) < 0.1 || Math.abs(val - 4031.9) < 0.1) {
            return "PAUSE";
        } else if (Math.abs(val - 1111.1) < 0.1 || Math.abs(val - 2031.9) < 0.1 || Math.abs(val - 2031.96) < 0.1) {
            return "ERROR";
        }
        return null;
    }

    /**
     * Restores all four pickers, not only the graph pair, to the full recorded span, then reloads
     * every point into the chart; the table is not touched.
     */
    private void resetButtonGraphClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);
        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadFullDataForChart(fullDataPoints);
    }

    private void resetButtonListClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);
        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        // Reloads the table from the full list through loadData, so the mark filter and paging
        // apply again; the chart is not touched.
        loadData(fullDataPoints);
    }

    /**
     * 加载完整历史数据并更新图表
     */
    private void loadFullDataForChart(List<DataPointDTO> dataPoints) {
        // 通过 historyId 查询相关配置(未缓存时)
        if (historyId <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load full chart data.");
            return;
        }
        // Requires a selected record; fills the three caches on first use, places the mark lines
        // and then refills the series and axes from the given points.
        LoggingUtils.info("查询完整曲线图数据: historyId={}", historyId);
        // Alarm points, device info and settings are fetched once per record (setHistoryId clears
        // them) and reused on later refreshes.
        if(cachedAlarmPoints==null){
            cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        }
        if(cachedDeviceInfo==null){
            cachedDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        }
        if(cachedDeviceSet==null){
            cachedDeviceSet = DeviceDataRepository.queryDeviceSetInfo(historyId);
        }
        // cachedDeviceSet is dereferenced here, so the settings query must return a record for the
        // current id.
        List<Integer> markList = cachedDeviceSet.getMarkList();
        // An empty list returns after the caches are filled but before any marker or series
        // change, so the chart keeps its previous contents.
        if (dataPoints.isEmpty()) {
            LoggingUtils.warn("曲线图数据为空: historyId={}", historyId);
            return;
        }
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
        // With no plotted values the axis falls back to 0 to 100 before thresholds and padding are
        // applied.
        if (Double.isInfinite(tempMin) || Double.isInfinite(tempMax)) {
            tempMin = 0;
            tempMax = 100;
        }
        String newTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        int oldTempUnit = deviceInfo.getTemperatureUnit();
        double alarmLower = Double.POSITIVE_INFINITY;
        double alarmUpper = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double newThreshold = DataInfoUtils.convertAlarmThreshold(threshold, oldTempUnit, newTempUnit);
                    alarmLower = Math.min(alarmLower, newThreshold);
                    alarmUpper = Math.max(alarmUpper, newThreshold);
                }
            }
        }
        // The axis spans the lower of the minimum value and lowest threshold to the higher of the
        // maximum value and highest threshold, padded by 5. Example: values 20 to 30 and one
        // threshold of 35 give 15 to 40.
        double tempLower = alarmLower < tempMin ? alarmLower - 5 : tempMin - 5;
        double tempUpper = alarmUpper > tempMax ? alarmUpper + 5 : tempMax + 5;
        yAxisTemp.setRange(tempLower, tempUpper);
        int interval = 12;
        // Twelve ticks means eleven intervals; for the 15 to 40 example each step is 25 / 11,
        // about 2.27, shown with one decimal.
        double step = (tempUpper - tempLower) / (interval - 1);
        NumberTickUnit tickUnit = new NumberTickUnit(step);
        yAxisTemp.setTickUnit(tickUnit);
        yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
        yAxisTemp.setAutoRange(false);
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }
        if(newPressureUnit==null){
            newPressureUnit=PressureUnit.KPA;
        }
        // The pressure axis title carries the display unit symbol, and kPa is used when the
        // display unit was not resolved.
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
        // Pressure thresholds are stored in the recorded unit, so they are converted to the
        // display unit before they can widen the axis.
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
        // Mode 1 plots temperature alone and mode 4 pressure alone, both on axis 0; any other mode
        // shows both, with pressure on secondary axis 1.
        if (deviceMode == 1) {
            plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPoints,newTempUnit,oldTempUnit));
            plot.mapDatasetToRangeAxis(0, 0);
        } else if (deviceMode == 4) {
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
        // Axis lines are painted white so they vanish against the white plot, leaving only the
        // tick labels and the gray horizontal grid.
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
            // Null-Y gap items read back as NaN, and every comparison with NaN is false, so gaps
            // are never flagged as alarms.
            double yValue = datasetTemp.getYValue(0, i);
            for (AlarmPointDTO alarm : alarmPoints) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                    double alarmThreshold = DataInfoUtils.convertAlarmThreshold(alarm.getAlarmThreshold(),oldTempUnit,newTempUnit);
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
                // The flags are indexed by item, so an item index outside the array, for example
                // after the series changes, is painted black.
                return (item >= 0 && item < isTempOverLimit.length && isTempOverLimit[item]) ? Color.RED : Color.BLACK;
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // Estimates how many points fall in the visible window as count times visible span
                // over full data span. Example: 10000 points over 10 days viewed 6 hours at a time
                // gives 250, so dots are drawn; 12 hours gives 500, so they are not.
                double domainRange = plot.getDomainAxis().getRange().getLength();
                double dataRange = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1) - datasetTemp.getXValue(0, 0);
                int visiblePoints = (int) (tempSeries.getItemCount() * domainRange / dataRange);
                return visiblePoints < 500;
            }
        };
        // A tiny 1.5-unit circle marks each point once few enough points are visible for the dots
        // to be told apart.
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
        // The initial domain range spans the temperature series, or the pressure series when no
        // temperature is plotted, so the series must be filled before the axis is built.
        XYSeries rangeSeries = getDomainSeries();
        initialLowerBound = rangeSeries.getMinX();
        initialUpperBound = rangeSeries.getMaxX();
        xAxis.setRange(initialLowerBound, initialUpperBound);
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        // Installing a new axis replaces the old one, so any pan or zoom is lost and the view
        // returns to the full span on every refill.
        plot.setDomainAxis(xAxis);
    }

    /**
     * Returns the series that spans the time axis: temperature, or pressure when no temperature
     * is plotted.
     */
    private XYSeries getDomainSeries() {
        return tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
    }

    /**
     * 按数据索引添加垂直标记线
     */
    public void addVerticalMarkLinesByIndex(List<Integer> markNumList) {
        if (markNumList == null || markNumList.isEmpty()) {
            return;
        }
        plot.clearDomainMarkers();
        int offset = 0;
        for (int i = 0; i < markNumList.size(); i++) {
            int index = markNumList.get(i);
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
                // Example: a visible range of 0 to 1000 gives a cutoff of 80, so a mark at 50
                // anchors its label on the left and a mark at 500 on the right.
                if (xValue - minX < range * 0.08) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }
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
        // markDataPoints sets the mark flag on the listed points; the loop below relies on it to
        // decide which rows get a label.
        DataInfoUtils.markDataPoints(data, deviceSetDTO.getMarkList());
        Map<Integer, String> markLabels = new HashMap<>();
        int markCount = 1;
        for (DataPointDTO dp : data) {
            if (dp.isMark()) {
                // Labels are keyed by data number and numbered in list order. Example: marks on
                // data numbers 15 and 40 give {15: Mark1, 40: Mark2}.
                markLabels.put(dp.getDataNum(), "Mark" + markCount++);
            }
        }
        configureHistoryTableColumns(info, markLabels);
        dataPointTableHistory.setItems(data);
    }
    
        /**
         * 配置历史数据表格的各列属性，包括时间、温度、湿度、 Mark列。
         */
        private void configureHistoryTableColumns(DeviceInfoDTO deviceInfo,
                Map<Integer, String> fixedPropMap) {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            // 设置时间列，按自定义格式显示
            DateTimeFormatter formatter = getDateFormatter();
            
            // 获取保存的单位格式
            String storedTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            String storedPressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            boolean isFahrenheit = "°F".equals(storedTempUnit);
            PressureUnit currentPressureUnit = PressureUnit.fromSymbol(storedPressureUnit);
            
            // Cell values are already display times, so the time cell only formats them with the
            // pattern captured above.
            dataTimeHistory.setCellValueFactory(features -> getDisplayTimeValue(features));
            dataTimeHistory.setCellFactory(column -> createTimeCell(formatter, column));
            
            // 温度列（按所选温度单位显示）
            temperatureHistory.setCellValueFactory(features -> getTemperatureValue(isFahrenheit,
                    features));
            temperatureHistory.setCellFactory(column -> createTemperatureCell(bundle, column));
            
            // 湿度列（按所选压力单位显示）
            humidityHistory.setCellValueFactory(features -> getPressureValue(currentPressureUnit,
                    features));
            humidityHistory.setCellFactory(column -> createPressureCell(bundle, column));
            
            // Mark 列
            mark.setCellValueFactory(features -> getStatusValue(fixedPropMap, features));
            mark.setCellFactory(column -> createTextCell(column));
            // 根据设备属性设置列的可见性
            if (deviceInfo != null) {
              // Device property 1 shows only temperature and 4 only pressure; any other value
              // shows both. With no device info, visibility stays as it was.
              int deviceProperty = deviceInfo.getDeviceProperty();
              if (deviceProperty == 1) {
                temperatureHistory.setVisible(true); // 仅温度
                humidityHistory.setVisible(false);
              } else if (deviceProperty == 4) {
                temperatureHistory.setVisible(false);
                humidityHistory.setVisible(true);   // 仅湿度
              } else {
                temperatureHistory.setVisible(true);
                humidityHistory.setVisible(true);
              }
            }
            // The constrained policy spreads the table width over the visible columns, so hiding
            // one column widens the rest.
            dataPointTableHistory.setColumnResizePolicy(
                TableView.CONSTRAINED_RESIZE_POLICY);
        }
    
        /**
         * 更新表格占位符（无数据时显示的提示）。
         */
        private void updatePlaceholderHistory() {
            // Reuses the same label as placeholder so an empty table or empty page shows the
            // localized not-data text.
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            placeholderLabelHistory.setText(
                bundle.getString("chart.label.notData"));
            dataPointTableHistory.setPlaceholder(placeholderLabelHistory);
        }
    
    
        /**
         * 加载并显示数据到表格。
         */
        public void loadData(List<DataPointDTO> dataList) {
            if (historyId <= 0) {
              return;
            }
            
            // 按设备设置中的 mark 列表标记数据点
            DataInfoUtils.markDataPoints(dataList, DeviceDataRepository.queryDeviceSetInfoOld(historyId).getMarkList());
            
            // 根据复选框状态过滤数据
            List<DataPointDTO> filteredList = markFilter.isSelected() 
                ? dataList.stream().filter(DataPointDTO::isMark).collect(Collectors.toList())
                : dataList;
    
            paginationHelper.setData(filteredList);
        }
    
        /**
         * "查询"按钮事件：根据日期范围加载并更新图表数据。
         */
        @FXML
        private void inquireButtonClickHistory() {
            LocalDateTime startDateTime = startDatePickerHistory.getDateTimeValue();
            LocalDateTime endDateTime = endDatePickerHistory.getDateTimeValue();
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            // A start later than the end shows a localized warning and stops; a null end on either
            // picker skips the query and only logs.
            if (startDateTime != null && endDateTime != null && startDateTime.isAfter(endDateTime)) {
                LoggingUtils.warn("开始时间不能晚于结束时间.");
                showAlert(bundle.getString("chart.alert.title.inquire"),
                    bundle.getString("chart.alert.content.inquire"));
                return;
            }
            LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}",
                startDateTime, endDateTime);
            if (startDateTime != null && endDateTime != null) {
                LoggingUtils.info("更新图表日期范围内数据.");
                
                // 获取设备时区用于时间转换
                String deviceTimeZone = cachedDeviceInfo != null ? cachedDeviceInfo.getTimeZone() : null;
                // The device zone is needed to convert the picker values back to recorded times; a
                // repository query covers the case where nothing is cached.
                if (deviceTimeZone == null && historyId > 0) {
                    // 如果缓存中没有时区，从数据库查询
                    DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
                    if (deviceInfo != null) {
                        deviceTimeZone = deviceInfo.getTimeZone();
                    }
                }
                
                // 转换显示时间到设备时间（用于数据库查询）
                LocalDateTime startDeviceTime = DataInfoUtils.convertFromDisplayTime(startDateTime, deviceTimeZone);
                LocalDateTime endDeviceTime = DataInfoUtils.convertFromDisplayTime(endDateTime, deviceTimeZone);
                // The database work runs off the FX thread so the window stays responsive; every
                // series and axis change is posted back with runLater.
                new Thread(() -> {
                    try {
                        // 查询基本数据，使用设备时间
                        List<DataPointDTO> dataPoints = DeviceDataRepository.getDataPointInfoByDateRange(
                            historyId, startDeviceTime, endDeviceTime);
                        // Sorting by time is required because findNearestXValue performs a binary
                        // search on this same list once it reaches setupCrosshair.
                        dataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));
                        
                        // 使用缓存的数据，如果缓存为空则重新查询
                        List<AlarmPointDTO> alarmPoints = cachedAlarmPoints != null ? cachedAlarmPoints : 
                            DeviceDataRepository.getAlarmPoints(historyId);
                        DeviceInfoDTO deviceInfo = cachedDeviceInfo != null ? cachedDeviceInfo : 
                            DeviceDataRepository.queryOldDeviceInfo(historyId);
                        DeviceSetDTO deviceSet = cachedDeviceSet != null ? cachedDeviceSet : 
                            DeviceDataRepository.queryDeviceSetInfo(historyId);
        
                        final DeviceSetDTO finalDeviceSet = deviceSet;
                        final DeviceInfoDTO finalDeviceInfo = deviceInfo;
                        final List<AlarmPointDTO> finalAlarmPoints = alarmPoints;
                        
                        Platform.runLater(() -> {
                            try {
                                // An empty result returns before the series are cleared, so the
                                // previously shown curve stays visible.
                                if (dataPoints.isEmpty()) {
                                    System.out.println("No data points available.");
                                    return;
                                }
                                int propType = finalDeviceSet.getPlaceholder();
                                
                                // 获取用户保存的温度单位设置
                                String storedTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                                String storedPressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
                                boolean isFahrenheit = "°F".equals(storedTempUnit);
                                PressureUnit currentPressureUnit = PressureUnit.fromSymbol(storedPressureUnit);
                                // 暂停序列通知并清空旧数据
                                tempSeries.setNotify(false);
                                humSeries.setNotify(false);
        
                                tempSeries.clear();
                                humSeries.clear();
        
                                for (DataPointDTO dp : dataPoints) {
                              // 按设备时区把设备时间转换为时间戳
                              ZonedDateTime deviceTime = dp.getDataTime()
                                  .atZone(ZoneId.of(finalDeviceInfo.getTimeZone()));
                              // Same epoch-millisecond X scheme as updateChartSeries, so axis
                              // bounds, marks and the crosshair stay comparable.
                              double xTime = deviceTime.toInstant().toEpochMilli();
                                    BigDecimal tempVal = dp.getTemperature();
                                    BigDecimal humVal = dp.getHumidity();
        
                                    if (propType == 1 || propType == 5) {
                              // Missing and marker temperatures both become null-Y items, breaking
                              // the curve at those times.
                              if (tempVal != null && !isSpecialValue(tempVal)) {
                                        double tempYValue = tempVal.doubleValue();
                                        // 如果用户选择的是华氏度，进行转换再绘图
                                        if (isFahrenheit) {
                                            BigDecimal fahrenheitValue = DataInfoUtils.celsiusToFahrenheit(tempVal);
                                            tempYValue = fahrenheitValue.doubleValue();
                                        }
                                        tempSeries.add(xTime, tempYValue);
                                    } else {
                                                tempSeries.add(xTime, null); // 添加null值让jfreechart处理断开
                                            }
                                        }
                                        if (propType == 4 || propType == 5) {
                                            // 使用当前选择的压力单位进行转换（存储值为kPa）
                                            BigDecimal humDisplayValue = humVal;
                                            // Real readings are converted from kPa; markers and
                                            // missing values become null Y and break the curve.
                                            if (humVal != null && !isSpecialValue(humVal) && currentPressureUnit != null) {
                                                humDisplayValue = currentPressureUnit.convertFromKpa(humVal);
                                            }
                                            // 如果有特殊值，按需处理
                                  if (humDisplayValue == null || isSpecialValue(humDisplayValue)) {
                                                humSeries.add(xTime, null); // 添加null值让jfreechart处理断开
                                            } else {
                                                humSeries.add(xTime, humDisplayValue.doubleValue());
                                            }
                                        }
                                
                                        }
                                tempSeries.setNotify(true);
                                humSeries.setNotify(true);
                                // 更新标记点
                                addMarkers();
                                // ==============================
                                // 根据 propType 设置多轴
                                // ==============================
                                setupYAxis(finalAlarmPoints, finalDeviceInfo, propType, isFahrenheit, currentPressureUnit);
                                // 更新 X 轴时间范围
                                setupXAxis();
                                // 配置绘图区域的背景等
                                setupPlotAppearance();
                                setupCrosshair(finalDeviceInfo, finalDeviceSet, dataPoints);
                                // 添加竖虚线标记
                                addVerticalMarkLinesByIndex();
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
         * "查询列表"按钮事件：根据日期范围更新表格数据。
         */
        @FXML
        private void inquireButtonListClickHistory() {
            LocalDateTime startDateTime = startDateListPickerHistory.getDateTimeValue();
            LocalDateTime endDateTime = endDateListPickerHistory.getDateTimeValue();
            if (startDateTime != null && endDateTime != null && startDateTime.isAfter(endDateTime)) {
                // This validation message is a fixed literal, unlike the graph-tab query, which
                // reads it from the bundle.
                showAlert("查询失败", "开始时间不能晚于结束时间");
                return;
            }
            
            // 获取设备信息
            DeviceInfoDTO deviceInfo = cachedDeviceInfo != null ? cachedDeviceInfo : 
                DeviceDataRepository.queryOldDeviceInfo(historyId);
            // A null device zone is handed straight to convertFromDisplayTime, which decides how
            // to treat it.
            String deviceTimeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
            
            // 转换显示时间到设备时间（用于数据库查询）
            LocalDateTime startDeviceTime = DataInfoUtils.convertFromDisplayTime(startDateTime, deviceTimeZone);
            LocalDateTime endDeviceTime = DataInfoUtils.convertFromDisplayTime(endDateTime, deviceTimeZone);
            
            // 查询指定时间范围内的数据
            List<DataPointDTO> allDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, startDeviceTime, endDeviceTime);
            
            // 确保数据只包含在时间范围内的点
            List<DataPointDTO> dataPoints = allDataPoints.stream()
                .filter(point -> !point.getDataTime().isBefore(startDeviceTime) && !point.getDataTime().isAfter(endDeviceTime))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());
            
            // 根据复选框状态过滤数据
            // 不会影响图表的绘制逻辑，只影响表格数据的显示
            List<DataPointDTO> filteredList = markFilter.isSelected() 
                ? dataPoints.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList())
                : dataPoints;
        
            
            paginationHelper.setData(filteredList);
        }
        
        /**
         * 根据加载的数据更新日期选择器，并保存初始日期范围数据
         */
        public void updateDatePicker(List<DataPointDTO> dataPointList) {
            DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            
            LocalDateTime startTimeUTC = dataPointList.get(0).getDataTime();
            LocalDateTime endTimeUTC = dataPointList.get(dataPointList.size() - 1).getDataTime();
            String dateFormatPreference = DateFormatManager.getInstance().getDateOnlyFormat();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormatPreference);
            
            // 转换数据时间到显示时间
            String timeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
            // Picker values are display times, so the recorded times are converted with the device
            // zone first.
            LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(startTimeUTC, timeZone);
            LocalDateTime endTime = DataInfoUtils.convertToDisplayTime(endTimeUTC, timeZone);
            
            // 保存初始日期时间
            initialStartDateTime = startTime;
            initialEndDateTime = endTime;
            
            startDatePickerHistory.setRawDateTimeValue(startTime);
            endDatePickerHistory.setRawDateTimeValue(endTime);
            startDateListPickerHistory.setRawDateTimeValue(startTime);
            endDateListPickerHistory.setRawDateTimeValue(endTime);
            
            setDatePickerFormat(startDatePickerHistory, formatter, dateFormatPreference);
            setDatePickerFormat(endDatePickerHistory, formatter, dateFormatPreference);
            setDatePickerFormat(startDateListPickerHistory, formatter, dateFormatPreference);
            setDatePickerFormat(endDateListPickerHistory, formatter, dateFormatPreference);
        }
        
        /**
         * 设置 DatePicker 的显示格式和转换器
         */
        private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String dateFormatPreference) {
            // 创建完整格式的格式化器（包含时分秒）用于显示
            DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString());
            
            datePicker.setConverter(new StringConverter<LocalDate>() {
                @Override
                public String toString(LocalDate date) {
                    // 如果使用的是 DateTimePicker，显示完整的时间信息
                    if (datePicker instanceof DateTimePicker) {
                        // For a DateTimePicker the text comes from the picker's own date-time
                        // value, not from the date argument, so the time of day stays visible.
                        DateTimePicker dtPicker = (DateTimePicker) datePicker;
                        LocalDateTime dateTime = dtPicker.getDateTimeValue();
                        return dateTime != null ? dateTime.format(fullFormatter) : "";
                    }
                    // 否则只显示日期部分
                    return date != null ? date.format(formatter) : "";
                }
                
                @Override
                public LocalDate fromString(String string) {
                    if (string == null || string.isEmpty()) {
                        return null;
                    }
                    
                    try {
                        // 尝试解析完整格式
                        if (string.contains(" ")) {
                            LocalDateTime dateTime = LocalDateTime.parse(string, fullFormatter);
                            return dateTime.toLocalDate();
                        } else {
                            // 尝试解析仅日期格式
                            return LocalDate.parse(string, formatter);
                        }
                    } catch (Exception e) {
                        // 解析失败时返回当前值
                        return datePicker.getValue();
                    }
                }
            });
            
            // The prompt shows the date-only pattern in capitals, for example "yyyy-MM-dd" appears
            // as "YYYY-MM-DD".
            datePicker.setPromptText(dateFormatPreference.toUpperCase());
        }
    
        /**
         * 弹出提示框，显示警告信息。
         */
        private void showAlert(String title, String content) {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            Alert alert = new Alert(Alert.AlertType.WARNING);
            ButtonType buttonTypeOne = new ButtonType(
                bundle.getString("config.alert.button.confirm"),
                ButtonBar.ButtonData.OK_DONE);
            alert.getButtonTypes().setAll(buttonTypeOne);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.showAndWait();
        }
        
        // ==================== 导出功能 ====================
    
        /**
         * 导出图表为图片（历史界面）
         */
        public void exportPictureHistory() {
            // Delegates to exportChartToImage; it shares the entry with the FXML button of the
            // same name.
            exportChartToImage();
        }
    
        /**
         * 将 JFreeChart 图表导出为 PNG 图片文件。
         */
        public void exportChartToImage() {
            if (chart == null || viewer == null) {
                return;
            }
            // 使用 BufferedImage 渲染图表
            int width = (int) viewer.getWidth();
            int height = (int) viewer.getHeight();
            // createBufferedImage paints the JFreeChart model itself, so the JavaFX overlay with
            // crosshair and hover label is not part of the image.
            BufferedImage bufferedImage = chart.createBufferedImage(width, height);
    
            // 弹出文件保存对话框，让用户选择保存位置和文件名
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("保存图片");
            // 限定只保存 PNG 格式
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));
            // 获取设备信息以设置默认文件名
            DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            String serialNumber = deviceInfo != null ? deviceInfo.getDeviceSn() : null; // 获取设备序列号
            String defaultFileName = serialNumber != null ? serialNumber : "chart"; // 设置文件名前缀
            java.time.format.DateTimeFormatter formatter = java.time.format
                .DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            // The default name is the device serial (or "chart") plus the local current time as
            // yyyyMMddHHmmss; unlike the PDF name, no display-zone conversion is applied here.
            fileChooser
                .setInitialFileName(defaultFileName + "_" + LocalDateTime.now().format(formatter) + ".png");
            // 弹出保存对话框
            File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());
            if (file != null) {
                try {
                    // 确保文件名以 .png 结尾
                    if (!file.getName().endsWith(".png")) {
                        // Adds the extension when the user typed a name without it, so the file
                        // always ends in .png.
                        file = new File(file.getParent(), file.getName() + ".png");
                    }
                    // 将 BufferedImage 保存到指定文件
                    ImageIO.write(bufferedImage, "PNG", file);
                    LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
                } catch (IOException e) {
                    LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
                }
            } else {
                LoggingUtils.warn("用户未选择保存路径，图表未导出。");
            }
        }
    
        // ==================== 导出数据相关方法 ====================
    
        /**
         * 导出数据（历史界面）
         */
        public void exportDataHistory() throws IOException {
          // Opens the export popup through FxmlContext; the PDF, CSV and TXT writers below receive
          // the point list from there.
          FxmlContext.showPopup(true, true);
        }
    
        public void exportDataHistory1() throws IOException {
          FxmlContext.showPopup(true, true);
        }
    /**
     * Writes a multi-page A4 report: page one holds the device, configuration, statistics and
     * alarm-zone summary above a drawn chart, and the following pages list every point in a
     * five-column table. The file is saved to a user-chosen path, with protection applied when
     * possible.
     */
    public void exportPDFHistory(List<DataPointDTO> rawDataPoints, ResourceBundle localeBundle) throws IOException {
        // 创建新的PDF文档
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        // 设置文档权限（禁止编辑）
        AccessPermission accessPermission = new AccessPermission();
        // These permissions stop editing, copying, form filling and annotation changes; they take
        // effect through document.protect at save time.
        accessPermission.setCanModify(false);
        accessPermission.setCanExtractContent(false);
        accessPermission.setCanFillInForm(false);
        accessPermission.setCanModifyAnnotations(false);
        // The policy is only prepared here; document.protect is called after a file is chosen, and
        // a failure there saves the file unprotected.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("1111", "", accessPermission);
        policy.setEncryptionKeyLength(128);
        policy.setPermissions(accessPermission);
        
        // 创建PDF内容流
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // 加载字体
        PDFont boldFont = PDType0Font.load(document,
                this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        // Both fonts are embedded as subsets, so the report renders the localized text without
        // relying on fonts on the reader's machine.
        PDFont font = PDType0Font.load(document,
                this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
 
        // 添加页脚
        PdfUtils.writeFooter(contentStream, font);
        //添加公司 logo
        try (InputStream imageStream = this.getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (imageStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            byte[] imageBytes = imageStream.readAllBytes();
            PDImageXObject image = PDImageXObject.createFromByteArray(document, imageBytes, "demo_logo");
            // The logo is drawn at a fixed top-right spot and size; a missing resource throws
            // inside the try, is printed, and the report continues without the logo.
            contentStream.drawImage(image, 452f, 748f, 94f, 67f); 
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 数据准备
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceTimezone = deviceInfoDTO.getTimeZone(); // 获取设备时区
        TripInfoDTO tripInfoDTO = DeviceDataRepository.queryTripInfo(historyId);
        List<AlarmPointDTO> alarmPointDTOList = DeviceDataRepository.getAlarmPoints(historyId);

        // 过滤特殊值数据点
        List<DataPointDTO> validRawDataPoints = rawDataPoints.stream()
                .filter(p -> hasValidReadings(p, deviceSetDTO.getPlaceholder()))
                .collect(Collectors.toList());
        //计算逻辑转换与UI层完全隔离( 转换为软件 最小单元摄氏度、千帕 来执行逻辑分段 )
        // 转换报警阈值（华氏度和压力单位转换）
        List<AlarmPointDTO> convertedAlarms = new ArrayList<>();

        // Makes copies of the alarms with thresholds normalized to Celsius and kPa, matching the
        // normalized points below, so alarm-range detection uses one unit set whatever the
        // recorded units were.
        for (AlarmPointDTO raw : alarmPointDTOList) {
            AlarmPointDTO converted = new AlarmPointDTO();
            converted.setAlarmStatus(raw.getAlarmStatus());
            converted.setAlarmProperty(raw.getAlarmProperty());
            converted.setAlarmType(raw.getAlarmType());
            converted.setAlarmWay(raw.getAlarmWay());
            converted.setAlarmDelay(raw.getAlarmDelay());
            converted.setAlarmLabel(raw.getAlarmLabel());
            converted.setAlarmFlag(raw.getAlarmFlag());

            // 报警阈值单位转换 - 统一转换到项目默认单位（℃，kPa）
            if (raw.getAlarmProperty() == 0 && raw.getAlarmThreshold() != null) {
                // 设备记录的华氏度，转换为界面默认的摄氏度
                if (deviceInfoDTO.getTemperatureUnit() == 1) {
                    converted.setAlarmThreshold(DataInfoUtils.fahrenheitToCelsius(raw.getAlarmThreshold()));
                } else {
                    converted.setAlarmThreshold(raw.getAlarmThreshold());
                }
            } else if (raw.getAlarmProperty() == 1 && raw.getAlarmThreshold() != null) {
                // 设备记录的压力单位不是kPa时，转换为kPa
                PressureUnit deviceUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                if (deviceUnit != PressureUnit.KPA) {
                    converted.setAlarmThreshold(deviceUnit.convertTo(raw.getAlarmThreshold(), PressureUnit.KPA));
                } else {
                    converted.setAlarmThreshold(raw.getAlarmThreshold());
                }
            } else {
                converted.setAlarmThreshold(raw.getAlarmThreshold());
            }

            convertedAlarms.add(converted);
        }

        //将所有 PDF 颜色判断逻辑统一收口
        List<LimitPointDTO> limitRanges = AlarmTriggerUtils.listLimitData(
                validRawDataPoints.stream().map(raw -> {
                    DataPointDTO dto = new DataPointDTO();
                    dto.setDataNum(raw.getDataNum());
                    dto.setDataTime(raw.getDataTime());
                    dto.setHumidity(raw.getHumidity()); //压力不需要转换
                    
                    // 温度统一转换为摄氏度，与图表保持一致
                    if(raw.getTemperature() != null) {
                        if (deviceInfoDTO.getTemperatureUnit() == 1) {
                            // 设备记录华氏度，转换为摄氏度
                            dto.setTemperature(DataInfoUtils.fahrenheitToCelsius(raw.getTemperature()));
                        } else {
                            //设备记录摄氏度
                            dto.setTemperature(raw.getTemperature());
                        }
                    }
                    return dto;
                }).collect(Collectors.toList()),
                convertedAlarms,
                ProtocolType.PRE_V1
        );

        // 准备数据（用于绘图和表格显示）
        ProtocolType protocolType = ProtocolType.PRE_V1;
        int collectTime = deviceInfoDTO.getCollectInterval();
        int placeholderMode = deviceSetDTO.getPlaceholder();   // 获取数据显示模式 (1=仅温度, 4=仅压力, 5=温度与压力)
        // Setting values 1 and 2 make every interval and duration in this report include seconds.
        int logIntervalMode = deviceSetDTO.getSecondInterval(); // 获取时间录取模式 (1、2 显示秒)

        // 准备显示数据
        // 使用统一数据处理与图表保持一致，确保在同一温度单位逻辑下进一步处理
        String currentDisplayUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> displayPDFData = DataInfoUtils.convertTemperatureByDeviceConfig(rawDataPoints, "°F".equals(currentDisplayUnit) ? 1 : 0);
        
        // 转换压力显示单位
        PressureUnit targetPressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());

        // 判断是否需要在PDF中再次转换（如果统一数据处理后的单位与显示单位不一致）
        boolean needsPdfConversion = (deviceInfoDTO.getTemperatureUnit() == 1) != "°F".equals(currentDisplayUnit);
        
        // 报警阈值转换（如果需要）
        List<AlarmPointDTO> displayAlarms = alarmPointDTOList;
        PressureUnit tablePressureUnit = targetPressureUnit != null ? targetPressureUnit : PressureUnit.KPA;
        PressureUnit recordedPressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
        // Temperature thresholds are converted to the display temperature unit and pressure
        // thresholds to the unit of the table's pressure values.
        if (needsPdfConversion || recordedPressureUnit != tablePressureUnit) {
            displayAlarms = new ArrayList<>();
            for(AlarmPointDTO raw:alarmPointDTOList){
                AlarmPointDTO dto = new AlarmPointDTO();
                dto.setAlarmStatus(raw.getAlarmStatus());
                dto.setAlarmProperty(raw.getAlarmProperty());
                dto.setAlarmType(raw.getAlarmType());
                dto.setAlarmWay(raw.getAlarmWay());
                dto.setAlarmDelay(raw.getAlarmDelay());
                dto.setAlarmLabel(raw.getAlarmLabel());
                dto.setAlarmFlag(raw.getAlarmFlag());

                if(raw.getAlarmProperty() == 0 && raw.getAlarmThreshold() != null){ // 温度报警
                    double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                            raw.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit(), currentDisplayUnit);
                    dto.setAlarmThreshold(BigDecimal.valueOf(convertedThreshold));
                }else if(raw.getAlarmProperty() == 1 && raw.getAlarmThreshold() != null && recordedPressureUnit != tablePressureUnit){
                    dto.setAlarmThreshold(recordedPressureUnit.convertTo(raw.getAlarmThreshold(), tablePressureUnit));
                }else {
                    // 不转换
                    dto.setAlarmThreshold(raw.getAlarmThreshold());
                }
                displayAlarms.add(dto);
            }
        }


        //标题文字内容
        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);
        contentStream.showText(localeBundle.getString("pdf.title"));
        contentStream.endText();


        //文件生成时间说明文字
        contentStream.beginText();
        contentStream.setFont(font, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(localeBundle.getString("pdf.fileCreatAt"));
        contentStream.endText();
         //日期格式
        contentStream.beginText();
        contentStream.setFont(font, 7);
        contentStream.newLineAtOffset(197, 734);
        // Read but not used below; the bracketed pattern shown comes from the date-format manager
        // instead.
        int format = deviceInfoDTO.getDataFormat();
        String formatString = DateFormatManager.getInstance().getFormatString();
        contentStream.showText("[" + formatString.toUpperCase() + "]");
        contentStream.endText();
        //生成时间   应用时区转换后的时间
        LocalDateTime now = LocalDateTime.now();
        // The creation time is the local now converted to the display zone, matching the zone
        // named in the notes on the table pages.
        LocalDateTime convertedTime = DateFormatManager.getInstance().convertToDisplayTime(now);
        String dateTime = convertedTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));

        contentStream.beginText();
        contentStream.setFont(font, 7);
        contentStream.newLineAtOffset(120, 734);
        contentStream.showText(dateTime);
        contentStream.endText();
        //矩形框
        contentStream.setLineWidth(0.2f);
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(39, 729);
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();
        //小横线
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);
        //小竖线
        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);
        PdfUtils.drawVerticalLine(contentStream, 376, 620, 500);
        //设备信息标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(localeBundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        //设备信息具体内容（左边一栏）
        //设备名称
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,698);
        contentStream.showText(localeBundle.getString("pdf.deviceName"));
        contentStream.endText();

        //设备类型
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,698);
        contentStream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        contentStream.endText();

        //设备序列号
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,689);
        contentStream.showText(localeBundle.getString("pdf.serialNumber"));
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,689);
        contentStream.showText(String.valueOf(deviceInfoDTO.getDeviceSn()));
        contentStream.endText();


        //探头类型（中间一栏）
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(217,698);
        contentStream.showText(localeBundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291,698);
        if(deviceInfoDTO.getSensorType() == 1){
            contentStream.showText(localeBundle.getString("pdf.probeType.inner"));
        }
        else contentStream.showText(localeBundle.getString("pdf.probeType.external"));
        contentStream.endText();

        //行程描述
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(217,689);
        contentStream.showText(localeBundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291,689);
        
        // The trip description is word-free wrapped by character: each glyph width is the font's
        // 1000-unit width times 8 / 1000, and a line breaks as soon as the next glyph would exceed
        // 195 points.
        String tripDesc = tripInfoDTO.getTripDesc();
        float tripDescWidth = font.getStringWidth(tripDesc) / 1000 * 8; // 计算字符串宽度（以点为单位）
        float availableWidth = 195; // 可用宽度
        
        if (tripDescWidth > availableWidth) {
            // 字符串太长，需要换行显示
            StringBuilder currentLine = new StringBuilder();
            float currentLineWidth = 0;
            boolean isFirstLine = true;
            
            for (int i = 0; i < tripDesc.length(); i++) {
                char c = tripDesc.charAt(i);
                String charStr = String.valueOf(c);
                float charWidth = font.getStringWidth(charStr) / 1000 * 8;
                
                // The extra condition prevents an empty line when a single glyph is wider than the
                // available width.
                if (currentLineWidth + charWidth > availableWidth && currentLine.length() > 0) {
                    // 当前行已满，输出当前行并换行
                    if (isFirstLine) {
                        // The first chunk prints at the cursor set above; each later chunk moves
                        // the cursor 10 points down first.
                        contentStream.showText(currentLine.toString());
                        isFirstLine = false;
                    } else {
                        contentStream.newLineAtOffset(0, -10); // 向下偏移10个点
                        contentStream.showText(currentLine.toString());
                    }
                    currentLine = new StringBuilder();
                    currentLineWidth = 0;
                }
                
                currentLine.append(c);
                currentLineWidth += charWidth;
            }
            
            // 输出最后一行
            if (currentLine.length() > 0) {
                if (isFirstLine) {
                    contentStream.showText(currentLine.toString());
                } else {
                    contentStream.newLineAtOffset(0, -10);
                    contentStream.showText(currentLine.toString());
                }
            }
        } else {
            // 字符串长度合适，正常显示
            contentStream.showText(tripDesc);
        }
        
        contentStream.endText();

        //固件（右边一栏）
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(385,698);
        contentStream.showText(localeBundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(459,698);
        // The firmware value is a fixed text, as in the CSV and TXT reports.
        contentStream.showText("V 2.0");
        contentStream.endText();


                // 传入统一转换后的数据
                PdfUtils.isShowAlarmStatus(contentStream, document, collectTime, logIntervalMode, convertedAlarms, limitRanges);
                //标志事件
                contentStream.beginText();
                contentStream.setFont(boldFont, 12);
                contentStream.newLineAtOffset(49,661);
                contentStream.showText(localeBundle.getString("pdf.markEvent"));
                contentStream.endText();

        // 配置信息
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(localeBundle.getString("pdf.configuration"));
        contentStream.endText();
                //开始模式
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,588);
                contentStream.showText(localeBundle.getString("pdf.startMode"));
                contentStream.endText();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,588);
                int startMode = deviceInfoDTO.getStartMode();
                // Start modes 1, 2 and 4 map to button, software and timed; any other value leaves
                // the field empty.
                if(startMode == 1){
                    //按键启动
                    contentStream.showText(localeBundle.getString("pdf.button"));
                }
                else if(startMode == 2){
                    //软件启动
                    contentStream.showText(localeBundle.getString("pdf.software"));

                }
                else if(startMode == 4){
                    //定时启动
                    contentStream.showText(localeBundle.getString("pdf.timedStart"));

                }
                contentStream.endText();
                 //启动延迟
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,577);
                contentStream.showText(localeBundle.getString("pdf.startDelay"));
                contentStream.endText();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,577);
                contentStream.showText(deviceInfoDTO.getStartDelay() + localeBundle.getString("pdf.minute"));
                contentStream.endText();
                 //时区
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,566);
                contentStream.showText(localeBundle.getString("pdf.timeZone"));
                contentStream.endText();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,566);
                contentStream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
                contentStream.endText();
                 //记录间隔
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,555);
                contentStream.showText(localeBundle.getString("pdf.logInterval"));
                contentStream.endText();

        // Seconds are shown for the same setting values 1 and 2 used for logIntervalMode above.
        boolean showSeconds = logIntervalMode == 1 || logIntervalMode == 2;
        String intervalText = formatLogInterval(deviceInfoDTO.getCollectInterval(), showSeconds);
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,555);
                contentStream.showText(intervalText);
                contentStream.endText();
                //停止模式
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,544);
                contentStream.showText(localeBundle.getString("pdf.stopMode"));
                contentStream.endText();

                int temporaryReport = deviceInfoDTO.getTemporaryReport();
                int deviceStopMode = deviceInfoDTO.getStopMode();
                int deviceStatus = deviceInfoDTO.getDeviceStatus();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,544);
                // The first matching rule wins: the temporary-report case is tested before the
                // stop-mode values, so a temporary report hides the recorded stop mode.
                if(temporaryReport == 1 && deviceStatus == 0xFC){
                    //临时报告
                    contentStream.showText(localeBundle.getString("pdf.temporary"));
                }
                else if(deviceStopMode == 2 && deviceStatus == 4){
                    // 软件停止
                    contentStream.showText(localeBundle.getString("pdf.software"));
                }
                else if(deviceStopMode == 1){
                    // 按键停止
                    if(deviceStatus == 4){
                        contentStream.showText(localeBundle.getString("pdf.software"));
                    }else {
                        contentStream.showText(localeBundle.getString("pdf.button"));
                    }
                } else if (deviceStopMode == 4){
                    // USB 停止
                    contentStream.showText("USB");
                }
                contentStream.endText();
                 //开始时间
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,533);
                contentStream.showText(localeBundle.getString("pdf.startTime"));
                contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), deviceTimezone).format(
                DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.newLineAtOffset(123,533);
        contentStream.showText(startTime);
        contentStream.endText();
                 //停止时间
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,522);
                contentStream.showText(localeBundle.getString("pdf.stopTime"));
                contentStream.endText();

        // The stop time shown is the time of the last recorded point in display time, not a stop
        // time stored in device info.
        String stopTime = DataInfoUtils.convertToDisplayTime(rawDataPoints.get(rawDataPoints.size() - 1).getDataTime(), deviceTimezone).format(
                DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,522);
        contentStream.showText(stopTime);
        contentStream.endText();
         //经过时间
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,511);
        contentStream.showText(localeBundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,511);
        contentStream.showText(String.valueOf(DeviceInfoUtils.calculateFormattedDuration(rawDataPoints, showSeconds)));
        contentStream.endText();

        // 温度与压力状态/统计
        String currentTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics are computed over the valid points with temperatures in the display unit; the
        // pressure statistics come back in kPa and are converted below.
        DeviceInfoUtils.Stats stats =
                DeviceInfoUtils.calculatePressureStats(
                        DataInfoUtils.convertTemperatureToSoftwareUnit(
                                validRawDataPoints, deviceInfoDTO.getTemperatureUnit(), currentTemperatureUnit
                        ), placeholderMode); 

                BigDecimal highTemperatureDisplay = stats.getMaxTemperature();
                BigDecimal lowTemperatureDisplay = stats.getMinTemperature();
                BigDecimal averageTemperatureDisplay = stats.getAvgTemperature();
                double mktValue = stats.getMkt();


                BigDecimal maxPressureValue = stats.getMaxHumidity();
                BigDecimal minPressureValue = stats.getMinHumidity();
                BigDecimal averagePressureValue = stats.getAvgHumidity();
                String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                String currentPressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
                // Red flags are checked against displayAlarms (display unit) for temperature and
                // convertedAlarms (kPa) for pressure. The last argument selects temperature (0) or
                // pressure (1).
                Map<String, Boolean> temperatureStats = PdfUtils.checkAlarmColorStatus(
                        displayAlarms,
                        highTemperatureDisplay.doubleValue(),
                        lowTemperatureDisplay.doubleValue(),
                        mktValue,
                        averageTemperatureDisplay.doubleValue(),
                        0 
                );
                // Pressure maxima, minima and averages in kPa are checked against the kPa alarm
                // copies; a missing statistic is passed as 0.
                Map<String, Boolean> pressureStats = PdfUtils.checkAlarmColorStatus(
                        convertedAlarms,
                        maxPressureValue != null ? maxPressureValue.doubleValue() : 0,
                        minPressureValue != null ? minPressureValue.doubleValue() : 0,
                        0,
                        averagePressureValue != null ? averagePressureValue.doubleValue() : 0,
                        1
                );
                PressureUnit currentPressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
                if (currentPressureUnit == null) currentPressureUnit = PressureUnit.KPA;
                final PressureUnit targetPressureUnit2 = currentPressureUnit;

                PressureUnit deviceUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                
                Function<BigDecimal, BigDecimal> convertToDeviceUnit2 = pressure -> {
                    // 从设备压力单位转换为显示压力单位
                    return deviceUnit != targetPressureUnit2 ? deviceUnit.convertTo(pressure, targetPressureUnit2) : pressure;
                };

        // The displayed pressure statistics are converted from kPa to the display unit; a missing
        // value prints as "null" through string concatenation.
        BigDecimal maxPressure = stats.getMaxHumidity() != null ? targetPressureUnit2.convertFromKpa(stats.getMaxHumidity()) : null;
        BigDecimal minPressure = stats.getMinHumidity() != null ? targetPressureUnit2.convertFromKpa(stats.getMinHumidity()) : null;
        BigDecimal avgPressure = stats.getAvgHumidity() != null ? targetPressureUnit2.convertFromKpa(stats.getAvgHumidity()) : null;

        //温度统计
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217,603);
        // The temperature block header and its lines are drawn only in modes 1 and 5; the pressure
        // block follows the same rule for modes 4 and 5.
        if(placeholderMode == 1 || placeholderMode == 5){
            contentStream.showText(localeBundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();
        if(placeholderMode == 1 || placeholderMode == 5){
                //最高温度
            PdfUtils.setValueColor(contentStream, temperatureStats.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.highest"), highTemperatureDisplay + currentUnit,
                    217, 588, font);
                    //最低温度
            PdfUtils.setValueColor(contentStream, temperatureStats.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.lowest"), lowTemperatureDisplay + currentUnit,
                    217, 577, font);
                    //平均温度
            PdfUtils.setValueColor(contentStream, temperatureStats.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.average"), averageTemperatureDisplay + currentUnit,
                    217, 566, font);

            // The MKT line is drawn only when the colour check returns an mktRed entry.
            if (temperatureStats.containsKey("mktRed")) {
                PdfUtils.setValueColor(contentStream, temperatureStats.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.mkt"), mktValue + currentUnit,
                        217, 555, font);
            }
            //报警位于
            contentStream.setNonStrokingColor(0,0,0);
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(217,544);
            contentStream.showText(localeBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        // 显示温度报警区域超限时间点
        List<LimitPointDTO> temperatureLimitsForDisplay = limitRanges.stream()
                .filter(point -> point.getAlarmProperty() == 0)  // 温度属性为0
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291, 544);
        // Shows the display time of the first temperature alarm range, or a blank when there is
        // none; the blank keeps the text object non-empty.
        if(!temperatureLimitsForDisplay.isEmpty()) {
            String timeText5 = DataInfoUtils.convertToDisplayTime(temperatureLimitsForDisplay.get(0).getDataTime(), deviceTimezone).format(
                    DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())
            );
            contentStream.showText(timeText5);
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        //温度曲线数据点
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(217,533);
        if (placeholderMode == 1 || placeholderMode == 5) {
            contentStream.showText(localeBundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // 过滤有效温度数据点 (temperature不为null)
        List<DataPointDTO> validTemperatureData = rawDataPoints.stream()
                .filter(point -> point.getTemperature() != null)
                .collect(Collectors.toList());

        // 显示总数
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291, 533);

// 只在温度或温度与压力模式下显示
        if (!validTemperatureData.isEmpty() &&
                (placeholderMode == 1 || placeholderMode == 5)) {
            contentStream.showText(String.valueOf(validTemperatureData.size()));
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        //压力统计
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385,603);
        if(placeholderMode == 4 || placeholderMode == 5){
            contentStream.showText(localeBundle.getString("pdf.pressureInfo"));
        }
        contentStream.endText();
        if(placeholderMode == 4 || placeholderMode == 5){
            PdfUtils.setValueColor(contentStream, pressureStats.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.highest"), maxPressure + currentPressureUnitStr,
                    385, 588, font);
            PdfUtils.setValueColor(contentStream,pressureStats.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.lowest"), minPressure + currentPressureUnitStr,
                    385, 577, font);
            PdfUtils.setValueColor(contentStream,pressureStats.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.average"), avgPressure + currentPressureUnitStr,
                    385, 566, font);
            //报警位于
            contentStream.setNonStrokingColor(0,0,0);
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(385,555);
            contentStream.showText(localeBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        // 显示压力报警区域超限时间点
        List<LimitPointDTO> pressureLimitsForDisplay = limitRanges.stream()
                .filter(point -> point.getAlarmProperty() == 1)  // 压力属性为1
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(459, 555);
        if(!pressureLimitsForDisplay.isEmpty()) {
            String timeText5 = DataInfoUtils.convertToDisplayTime(pressureLimitsForDisplay.get(0).getDataTime(), deviceTimezone).format(
                    DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())
            );
            contentStream.showText(timeText5);
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        //压力曲线数据点
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(385,544);
        if (placeholderMode == 4 || placeholderMode == 5) {
            contentStream.showText(localeBundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // 过滤有效压力数据点 (humidity不为null)
        List<DataPointDTO> validHumidityData = rawDataPoints.stream()
                .filter(point -> point.getHumidity() != null)
                .collect(Collectors.toList());

        // 显示总数
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(459, 544);

// 只在压力或温度与压力模式下显示
        if (!validHumidityData.isEmpty() &&
                (placeholderMode == 4 || placeholderMode == 5)) {
            contentStream.showText(String.valueOf(validHumidityData.size()));
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        // 报警区域总标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49,486);
        contentStream.showText(localeBundle.getString("pdf.alarmZone"));
        contentStream.endText();
        // H3
        contentStream.beginText();
        // Alarm zone rows run from H3 at y 470 down to L3 at y 410 in steps of 10, with the
        // ideal-region row at 440 between H1 and L1.
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,470);
        contentStream.showText("H3:");
        contentStream.endText();
        // H2
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,460);
        contentStream.showText("H2:");
        contentStream.endText();
         // H1
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,450);
        contentStream.showText("H1:");
        contentStream.endText();

         //理想区域
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,440);
        contentStream.showText(localeBundle.getString("pdf.idealRegion"));
        contentStream.endText();
         // L1
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,430);
        contentStream.showText("L1:");
        contentStream.endText();
         // L2
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,420);
        contentStream.showText("L2:");
        contentStream.endText();
         // L3
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,410);
        contentStream.showText("L3:");
        contentStream.endText();

 

        // 报警阈值列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123,486);
        contentStream.showText(localeBundle.getString("pdf.alarmLimit"));
        contentStream.endText();
        // 获取当前温度单位和设备压力单位
        String currentTemperatureUnitForAlarm = SettingsManager.getInstance().getEffectiveTempUnit();
        boolean useFahrenheit = "°F".equals(currentTemperatureUnitForAlarm);
        int backColorR = 0;
        int backColorG = 0;
        int backColorB = 0;
        // The recorded pressure unit code is passed on so PdfUtils can show pressure thresholds
        // with their unit.
        int pressureUnit = deviceInfoDTO.getPressureUnit();
        // H3阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,470);
        // The threshold, delay and type columns are filled from the original alarm list, not the
        // converted copies.
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "H3", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();
        // H2阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,460);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "H2", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();
        // H1阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,450);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "H1", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();

        // L1阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,430);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "L1", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();
        // L2阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,420);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "L2", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,410);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "L3", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();

        // 报警延迟列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197,486);
        contentStream.showText(localeBundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,470);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,460);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,450);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,430);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,420);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,410);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "L3");
        contentStream.endText();

        // 报警类型列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271,486);
        contentStream.showText(localeBundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,470);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,460);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,450);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,430);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,420);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,410);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "L3");
        contentStream.endText();

        // 总时长列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345,486);
        contentStream.showText(localeBundle.getString("pdf.totalTime"));
        contentStream.endText();
                // Total-time values for the H and L zones are drawn in red, and the ideal-region
                // value between them in black.
                contentStream.setNonStrokingColor(1,0,0);
        String h3 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "H3");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,470);
                contentStream.showText(h3);
                contentStream.endText();

        String h2 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "H2");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,460);
                contentStream.showText(h2);
                contentStream.endText();

        String h1 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "H1");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,450);
                contentStream.showText(h1);
                contentStream.endText();
                        // 在 L1 之前显示理想区域时间
                        contentStream.setNonStrokingColor(backColorR, backColorG, backColorB);
        // The ideal-region time is derived from the ranges, the total point count and the alarm
        // list, not from the zone rows above it.
        String idealTime = PdfUtils.calculateNonExceedingTime(collectTime, logIntervalMode, limitRanges, rawDataPoints.size(), rawDataPoints, alarmPointDTOList);
                        contentStream.beginText();
                        contentStream.setFont(font, 8);
                        contentStream.newLineAtOffset(345,440);
                        contentStream.showText(idealTime);
                        contentStream.endText();

        // 恢复红色
                contentStream.setNonStrokingColor(1,0,0);
        String l1 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "L1");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,430);
                contentStream.showText(l1);
                contentStream.endText();

        String l2 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "L2");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,420);
                contentStream.showText(l2);
                contentStream.endText();

        String l3 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "L3");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,410);
                contentStream.showText(l3);
                contentStream.endText();

        // 恢复默认颜色
        contentStream.setNonStrokingColor(0,0,0);




                //报警次数
        boolean isRussian = "ru".equals(localeBundle.getLocale().getLanguage());
        int violationsX = isRussian ? 420 : 427;
        int statusHeaderX = isRussian ? 476 : 501;
        int statusX = isRussian ? 476 : 501;
        
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(violationsX,486);
        contentStream.showText(localeBundle.getString("pdf.violations"));
        contentStream.endText();
        // H3 组
        contentStream.setNonStrokingColor(1,0,0);
        Optional<Integer> h3CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "H3");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,470);
        // ifPresentOrElse takes lambdas that cannot throw checked exceptions, so the IOException
        // from showText is rethrown wrapped in a RuntimeException.
        h3CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // H2 组
        Optional<Integer> h2CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "H2");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,460);
        h2CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // H1 组
        Optional<Integer> h1CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "H1");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,450);
        h1CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // L1 组
        Optional<Integer> l1CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "L1");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,430);
        l1CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // L2 组
        Optional<Integer> l2CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "L2");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,420);
        l2CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // L3 组
        Optional<Integer> l3CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "L3");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,410);
        l3CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();
        contentStream.setNonStrokingColor(0,0,0);

        //报警状态列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(statusHeaderX,486);
        contentStream.showText(localeBundle.getString("pdf.status"));
        contentStream.endText();

        // 各区域报警状态
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,470);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,460);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,450);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,430);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,420);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,410);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "L3");
        contentStream.endText();
        // 重置为黑色
        contentStream.setNonStrokingColor(0,0,0);

        // 绘制曲线坐标
        //温度坐标
        contentStream.beginText();
        contentStream.setFont(font, 10);
        contentStream.newLineAtOffset(30,363);
        // The left axis unit follows the display temperature unit, the same flag used for the
        // alarm threshold column.
        if(!useFahrenheit){
            contentStream.showText("[°C]");
        }
        else contentStream.showText("[°F]");
        contentStream.endText();
        //压力坐标
        contentStream.beginText();
        contentStream.setFont(font, 10);
        contentStream.newLineAtOffset(530,363);
        // The display pressure unit maps to psi, bar, and anything else = kPa. The same
        // mapping is used in the table header on later pages.
        if(currentPressureUnit == PressureUnit.PSI){
            contentStream.showText("[psi]");
        }
        else if(currentPressureUnit == PressureUnit.BAR){
            contentStream.showText("[bar]");
        }
        else contentStream.showText("[kPa]");
        contentStream.endText();



        // 绘制曲线图例
        // 根据语言调整图例位置
        int lang_offset_x = isRussian ? 99 : 87;
        int lang_offset_a = isRussian ? 347 : 382;
        int lang_text_x = isRussian ? 58 : 58;
        int lang_text_a = isRussian ? 305 : 353;

        int lang_alarm_offset_x = isRussian ? 182 : 134;
        int lang_alarm_offset_a = isRussian ? 431 : 429;
        int lang_alarm_text_x = isRussian ? 115 : 110;
        int lang_alarm_text_a = isRussian ? 362 : 405;

        int lang_error_offset_x = isRussian ? 261 : 209;
        int lang_error_offset_a = isRussian ? 506 : 504;
        int lang_error_text_x = isRussian ? 197 : 162;
        int lang_error_text_a = isRussian ? 445 : 457;

        // The first legend line has no colour set before it, so it uses the current stroking
        // colour, black at this point, for the normal temperature curve.
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(lang_offset_x,369);
        contentStream.lineTo(lang_offset_x+12,369);
        contentStream.stroke();
        // 浅蓝色图例线

        contentStream.setStrokingColor(0, 0.635f, 0.910f);
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(lang_offset_a,369);
        contentStream.lineTo(lang_offset_a+12,369);
        contentStream.stroke();


        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_text_x,366);
        contentStream.showText(localeBundle.getString("pdf.normal"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_text_a,366);
        contentStream.showText(localeBundle.getString("pdf.normal"));
        contentStream.endText();
        //报警图例（红、蓝）
        contentStream.setStrokingColor(1, 0, 0);
        contentStream.moveTo(lang_alarm_offset_x,369);
        contentStream.lineTo(lang_alarm_offset_x+12,369);
        contentStream.stroke();

        contentStream.setStrokingColor(0, 0, 1);
        contentStream.moveTo(lang_alarm_offset_a,369);
        contentStream.lineTo(lang_alarm_offset_a+12,369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_alarm_text_x,366);
        contentStream.showText(localeBundle.getString("pdf.alarm"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_alarm_text_a,366);
        contentStream.showText(localeBundle.getString("pdf.alarm"));
        contentStream.endText();

        //两个黄色虚线图例
        contentStream.setStrokingColor(1, 1, 0);
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(lang_error_offset_x,369);
        contentStream.lineTo(lang_error_offset_x+12,369);
        contentStream.stroke();

        contentStream.setStrokingColor(1, 1, 0);
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(lang_error_offset_a,369);
        contentStream.lineTo(lang_error_offset_a+12,369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_error_text_x,366);
        contentStream.showText(localeBundle.getString("pdf.errorOrPause"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_error_text_a,366);
        contentStream.showText(localeBundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        // 绘制矩形框
        contentStream.setStrokingColor(0, 0, 0);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        // Frame of the chart area from x 58 to 518 and y 97 to 353; drawAxes and
        // drawTemperatureGraph draw inside it.
        contentStream.moveTo(58, 353);  // 左上角
        contentStream.lineTo(518, 353); // 右上角
        contentStream.lineTo(518, 97);  // 右下角
        contentStream.lineTo(58, 97);   // 左下角
        contentStream.closePath();        // 闭合矩形
        contentStream.stroke();

        // 绘制网格虚线
        contentStream.setLineWidth(0.1f);
        contentStream.setLineDashPattern(new float[]{1, 3}, 0);  // 更稀疏的虚线

        // Eleven horizontal grid lines at y 105 + 24 i (105 up to 345) and nineteen vertical ones
        // at x 81 + 23 i (81 to 495).
        for (int i = 0; i < 19; i++) {
            // 绘制虚线
            if(i<11){
                contentStream.moveTo(58, 105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(81 + i * 23, 353);
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();

        }

        // 页面底部分隔线
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();


        //绘制曲线
        // 获取设备温度单位和当前显示单位
        int actualTargetTemperatureUnit = deviceInfoDTO.getTemperatureUnit();
        String targetTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        PressureUnit targetPressureUnit3 = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        if (targetPressureUnit3 == null) targetPressureUnit3 = PressureUnit.KPA;
        final PressureUnit finalTargetPressureUnit3 = targetPressureUnit3;

        // 根据placeholderMode选择合适的数据集
        List<DataPointDTO> chartDataPoints;
        // Modes 4 and 5 convert temperatures to the display unit and pressures from kPa to the
        // display pressure unit; mode 1 converts temperature only; other modes pass the raw points
        // through.
        if(placeholderMode == 5 || placeholderMode == 4) {
            chartDataPoints = rawDataPoints.stream().map(raw -> {
                DataPointDTO dto = new DataPointDTO();
                dto.setDataNum(raw.getDataNum());
                dto.setDataTime(raw.getDataTime());
                // 温度从设备单位转换为显示单位
                dto.setTemperature(
                        raw.getTemperature() != null
                                ? BigDecimal.valueOf(
                                DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                        raw.getTemperature().doubleValue(),
                                        actualTargetTemperatureUnit,
                                        targetTemperatureUnit
                                ))
                                : null
                );
                // 压力转换：从kPa数据转换为显示单位
                if(raw.getHumidity() != null){
                    dto.setHumidity(finalTargetPressureUnit3.convertFromKpa(raw.getHumidity()));
                }else {
                    dto.setHumidity(null);
                }
                return dto;
            }).collect(Collectors.toList()); //原始数据只做基础单位转换为显示数据
            
        } else if(placeholderMode == 1){
            //仅温度
            chartDataPoints = rawDataPoints.stream().map(raw -> {
                    DataPointDTO dto = new DataPointDTO();
                    dto.setDataNum(raw.getDataNum());
                    dto.setDataTime(raw.getDataTime());
                    dto.setTemperature(
                            raw.getTemperature() != null
                                    ? BigDecimal.valueOf(
                                    DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                            raw.getTemperature().doubleValue(),
                                            actualTargetTemperatureUnit,
                                            targetTemperatureUnit
                                    ))
                                    : null
                    );
                    dto.setHumidity(raw.getHumidity());
                    return dto;
            }).collect(Collectors.toList()); //原始数据只做基础单位转换为显示数据
        }
        else {
            chartDataPoints = rawDataPoints;
        }


        
        // 为图表准备转换后的报警数据
        List<AlarmPointDTO> chartAlarmPoints = new ArrayList<>();
        for (AlarmPointDTO raw : alarmPointDTOList) {
            AlarmPointDTO dto = new AlarmPointDTO();
            dto.setAlarmStatus(raw.getAlarmStatus());
            dto.setAlarmProperty(raw.getAlarmProperty());
            dto.setAlarmType(raw.getAlarmType());
            dto.setAlarmWay(raw.getAlarmWay());
            dto.setAlarmDelay(raw.getAlarmDelay());
            dto.setAlarmLabel(raw.getAlarmLabel());
            dto.setAlarmFlag(raw.getAlarmFlag());

            // 报警阈值转换
            if(raw.getAlarmProperty() == 0 && raw.getAlarmThreshold() != null){ // 温度报警
                // 设备记录的单位转换到目标显示单位
                double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                        raw.getAlarmThreshold(),
                        actualTargetTemperatureUnit,
                        targetTemperatureUnit
                );
                dto.setAlarmThreshold(BigDecimal.valueOf(convertedThreshold));
            }else if(raw.getAlarmProperty() == 1 && raw.getAlarmThreshold() != null) { // 压力报警
                // 压力转换，设备记录的压力转换到目标显示单位
                PressureUnit actualDevicePressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                if (actualDevicePressureUnit != finalTargetPressureUnit3) {
                    dto.setAlarmThreshold(actualDevicePressureUnit.convertTo(raw.getAlarmThreshold(), finalTargetPressureUnit3));
                } else {
                    dto.setAlarmThreshold(raw.getAlarmThreshold());
                }
            }else {
                // 其他报警阈值不转换
                dto.setAlarmThreshold(raw.getAlarmThreshold());
            }
            chartAlarmPoints.add(dto);
        }

        //绘制图表 （将完整数据交给绘图方法处理，由其自动划分区间进行绘制）
        PdfUtils.drawAxes(contentStream, chartDataPoints, chartAlarmPoints, deviceInfoDTO, protocolType, font);

        // 绘制温度曲线
        PdfUtils.drawTemperatureGraph(contentStream, deviceInfoDTO, chartDataPoints, chartAlarmPoints, placeholderMode, font);

        // Page one is finished here; the data table starts on a new page with its own stream.
        contentStream.close();
        // 创建第二页
        PDPage page1 = new PDPage(PDRectangle.A4);
        document.addPage(page1);
        PDPageContentStream contentStream1 = new PDPageContentStream(document, page1);

        // 添加页脚
        PdfUtils.writeFooter(contentStream1, font);

        String deviceSN = deviceInfoDTO.getDeviceSn();
        contentStream1.beginText();
        contentStream1.setFont(font, 8);
        contentStream1.newLineAtOffset(29,808);
        contentStream1.showText(localeBundle.getString("pdf.deviceID") + deviceSN);
        contentStream1.endText();
        LocalDateTime createTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        String createTimeText = createTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream1.beginText();
        contentStream1.setFont(font, 8);
        contentStream1.newLineAtOffset(29,798);
        contentStream1.showText(localeBundle.getString("pdf.fileCreatTime") + createTimeText);
        contentStream1.endText();
         //后面拼接的时区
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        contentStream1.beginText();
        contentStream1.setFont(font, 8);
        contentStream1.newLineAtOffset(29,788);
        contentStream1.showText(localeBundle.getString("pdf.note1") + effectiveTimezone + localeBundle.getString("pdf.note2")+ "[" + formatString.toUpperCase() + "]");
        contentStream1.endText();
        //绘制表格
        contentStream1.setLineWidth(0.2f);
        contentStream1.setStrokingColor(0,0,0); // 黑色笔画
        // Table geometry: 5 columns 108 points wide and 120 rows 6 points high, so the grid runs
        // from y 782 (760 + 22) down to 40 (760 minus 720) and one page holds 600 rows.
        float startX = 28;
        float startY = 760;
        float cellWidth = 108;
        float cellHeight = 6;
        int rowsPerColumn = 120;
        int columnCount = 5;

                // 顶部横线
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY + 22);
        // 底部横线
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY - (cellHeight * rowsPerColumn));

        // 绘制竖线
        for (int i = 0; i <= columnCount; i++) {
            PdfUtils.drawVerticalLine(contentStream1, startX + i * cellWidth, startY + 22, startY - (cellHeight * rowsPerColumn));
        }

        // 添加表头标识
        for (int col = 0; col < columnCount; col++) {
            float x = startX + col * cellWidth;

            //绘制表头
            contentStream1.setFont(font, 9);
            // 日期标识
            PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.date"), x + 7, startY + 12, font);
            // 时间标识
            PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.time"), x + 41, startY + 12, font);
            // 温度标识（根据偏好设置显示单位）
            PdfUtils.writeText(contentStream1, currentDisplayUnit, x + 68, startY + 12, font);
            // 压力标识（根据偏好设置显示单位）
            if(placeholderMode == 0){
                PdfUtils.writeText(contentStream1, " ", x + 87, startY + 12, font);
            }else {
                // The header shows the effective pressure symbol here, as the overflow pages do.
                PdfUtils.writeText(contentStream1, SettingsManager.getInstance().getEffectivePressureUnit(), x + 87, startY + 12, font);            }
        }

        // 在表头下方添加一条横线分隔表头和数据
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY + 6);


        int rowPerPage = 0;

        // Converts the pressure of each table point from kPa to the display unit before the rows
        // are written.
        for (DataPointDTO point : displayPDFData) {
            if (point.getHumidity() != null && targetPressureUnit != null) {
                point.setHumidity(targetPressureUnit.convertFromKpa(point.getHumidity()));
            }
        }

// 遍历数据点
        for (int i = 0; i < displayPDFData.size(); i++) {
            // 获取当前数据点
            DataPointDTO point = displayPDFData.get(i);

            // 计算当前行和列
            int col = (i / rowsPerColumn) % columnCount;
            int row = i % rowsPerColumn;

            float x = startX + col * cellWidth;
            float y = startY - row * cellHeight;

            // Only the temperature decides whether a row is written as a special row.
            String specialValueType = PdfUtils.getSpecialValueType(point.getTemperature());

            if (specialValueType != null) {
                // 处理特殊值显示
                LocalDateTime dateTime8 = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceTimezone);
                String date = dateTime8.toLocalDate().format(
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())
                );
                String time = dateTime8.toLocalTime().format(
                        DateTimeFormatter.ofPattern("HH:mm:ss")
                );

                PdfUtils.writeText(contentStream1, date, x + 7, y, font);
                PdfUtils.writeText(contentStream1, time, x + 41, y, font);

                // 显示特殊值类型
                PdfUtils.writeText(contentStream1, specialValueType, x + 68, y, font);

                // In a special row the marker type is repeated in the pressure column only for
                // modes 1 and 2; other modes leave it empty.
                if (placeholderMode == 2 || placeholderMode == 1) {
                    PdfUtils.writeText(contentStream1, specialValueType, x + 87, y, font);
                } else {
                    PdfUtils.writeText(contentStream1, "", x + 87, y, font);
                }
            } else {
                // 处理正常数值显示
                // 数据时间
                LocalDateTime dateTime2 = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceTimezone);
                String date = dateTime2.toLocalDate().format(
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())
                );
                String time = dateTime2.toLocalTime().format(
                        DateTimeFormatter.ofPattern("HH:mm:ss")
                );

                // 根据placeholderMode控制显示内容
                // placeholderMode = 1: 只显示温度
                // placeholderMode = 4: 只显示压力
                // placeholderMode = 5: 显示温度和压力
                // 其他值: 隐藏压力

                BigDecimal humiditys = (placeholderMode == 4 || placeholderMode == 5) ? point.getHumidity() : null;
                // 使用已经准备好的报警数据检查单个数据点是否有报警（没有读数时不报警）
                boolean tempAlarm = point.getTemperature() != null && PdfUtils.checkAlarm(point.getTemperature(), 0, displayAlarms); // 温度报警
                boolean pressureAlarm = humiditys != null && PdfUtils.checkAlarm(humiditys, 1, displayAlarms); // 压力报警
                contentStream1.setNonStrokingColor(0,0,0);
                PdfUtils.writeText(contentStream1, date, x + 7, y, font);
                PdfUtils.writeText(contentStream1, time, x + 41, y, font);
                // 设置温度数值颜色
                if (tempAlarm) {
                    contentStream1.setNonStrokingColor(1, 0, 0); // 红色
                } else {
                    contentStream1.setNonStrokingColor(0, 0, 0); // 黑色
                }
                PdfUtils.writeText(contentStream1, String.format("%.1f",point.getTemperature()), x + 68, y, font);
                // 根据placeholderMode控制是否显示压力
                if(placeholderMode == 4 || placeholderMode == 5) {
                    // 设置压力数值颜色
                    if (pressureAlarm) {
                        contentStream1.setNonStrokingColor(1, 0, 0); // 红色
                    } else {
                        contentStream1.setNonStrokingColor(0, 0, 0); // 黑色
                    }
                    PdfUtils.writeText(contentStream1, String.format("%.1f",humiditys), x + 87, y, font);
                }
            }
            // 恢复黑色
            contentStream1.setNonStrokingColor(0, 0, 0);
            // 底部横线
            contentStream1.setLineDashPattern(new float[] {}, 0);
            contentStream1.setLineWidth(0.5f);
            contentStream1.moveTo(39, 32);
            contentStream1.lineTo(544, 32);
            contentStream1.stroke();
            // 检查是否需要创建新页面
            rowPerPage++;// 增加当前页的行数

            // 当前页写满 rowsPerColumn * columnCount 行后，关闭当前页并创建新页面
            if (rowPerPage >= rowsPerColumn * columnCount) {
                // 关闭当前页面
                contentStream1.close();

                // 创建新页面
                PDPage newPage = new PDPage(PDRectangle.A4);
                document.addPage(newPage);
                contentStream1 = new PDPageContentStream(document, newPage);
                contentStream1.setLineWidth(0.2f);
                contentStream1.setStrokingColor(0,0,0); // 黑色笔画
                startY = 760;

                // 补绘制表头
                contentStream1.beginText();
                contentStream1.setFont(font, 8);
                contentStream1.newLineAtOffset(29,808);
                contentStream1.showText(localeBundle.getString("pdf.deviceID") + deviceSN);
                contentStream1.endText();

                // Reuses createTime from the second page, so every table page shows the same
                // creation time.
                String dateTime6 = createTime.format(
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())
                );
                contentStream1.beginText();
                contentStream1.setFont(font, 8);
                contentStream1.newLineAtOffset(29,798);
                contentStream1.showText(localeBundle.getString("pdf.fileCreatTime") + dateTime6);
                contentStream1.endText();
                // 后面拼接的时区
                contentStream1.beginText();
                contentStream1.setFont(font, 8);
                contentStream1.newLineAtOffset(29,788);
                contentStream1.showText(localeBundle.getString("pdf.note1") + effectiveTimezone + localeBundle.getString("pdf.note2")+ "[" + formatString.toUpperCase() + "]");
                contentStream1.endText();
                // 绘制表格
                // 上方横线
                PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY + 22);

                // 底部横线
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY - (cellHeight * rowsPerColumn));

                // 绘制竖线
                for (int j = 0; j <= columnCount; j++) {
                    PdfUtils.drawVerticalLine(contentStream1, startX + j * cellWidth, startY + 22, startY - (cellHeight * rowsPerColumn));
                }

                // 添加表头标识
                for (int k = 0; k < columnCount; k++) {
                    float xPosition = startX + k * cellWidth;

                    //绘制表头
                    contentStream1.setFont(font, 9);
                    // 日期标识
                    PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.date"), xPosition + 7, startY + 12, font);
                    // 时间标识
                    PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.time"), xPosition + 41, startY + 12, font);
                    // 温度标识（根据当前显示单位）
                    if (useFahrenheit == false) {
                        PdfUtils.writeText(contentStream1, "°C", xPosition + 68, startY + 12, font);
                    } else {
                        PdfUtils.writeText(contentStream1, "°F", xPosition + 68, startY + 12, font);
                    }
                    if (placeholderMode == 0) {
                        PdfUtils.writeText(contentStream1, " ", xPosition + 87, startY + 12, font);
                    } else if (currentPressureUnit == PressureUnit.PSI) {
                        PdfUtils.writeText(contentStream1, "psi", xPosition + 87, startY + 12, font);
                    } else if (currentPressureUnit == PressureUnit.BAR) {
                        PdfUtils.writeText(contentStream1, "bar", xPosition + 87, startY + 12, font);
                    } else {
                        PdfUtils.writeText(contentStream1, "kPa", xPosition + 87, startY + 12, font);
                    }
                }

                // 在表头下方添加一条横线分隔表头和数据
                PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth,startY + 6);

                // 添加页脚
                PdfUtils.writeFooter(contentStream1, font);

                // 重置行号
                rowPerPage = 0;
            }
        }
        //循环结束后关闭最后一页
        contentStream1.close();

        // 保存文档时使用弹窗选择保存路径
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // 生成默认文件名
        String deviceSerialNumber = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String saveTime = createTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String defaultFileName = (deviceSerialNumber != null ? deviceSerialNumber : "chart") + "_" + saveTime + ".pdf";
        fileChooser.setInitialFileName(defaultFileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);

        if (file != null) {
            // 用户选择了文件并点击了"保存"
            try {
                // 尝试加密保存，使用 try-catch 捕获潜在的加密异常
                document.protect(policy);
            } catch (Exception e) {
                // 如果加密失败，则静默处理，不进行加密保存
            }
            document.save(file.getAbsolutePath());
            // The document is closed on both branches, releasing the loaded fonts and images.
            document.close();
            System.out.println("PDF 创建成功，路径为: " + file.getAbsolutePath());
        } else {
            // 用户点击了"取消"或关闭了对话框
            // 关闭文档资源
            document.close();
            System.out.println("用户取消了保存操作。");
        }
    }

    /**
     * 保存为CSV格式压力/温度/状态
     */
    public void exportCSVHistory(List<DataPointDTO> dataList) {
        // 创建文件选择器
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));


        // 获取时区进行格式化
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(PressureHistoryGraphController.historyId);
        String timeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;

        // 设置默认文件名（使用格式化后的日期和时间）
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        if (deviceSn == null) {
            deviceSn = "chart";
        }
        String defaultName = deviceSn + "_" + DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv";
        fileChooser.setInitialFileName(defaultName);

        // 显示保存对话框
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);


        // 如果用户选择了文件
        if (file != null) {
            StringBuilder csvContent = new StringBuilder();

            // 获取设备设置和报警点
            DeviceSetDTO deviceSet = DeviceDataRepository.queryDeviceSetInfo(PressureHistoryGraphController.historyId);
            List<AlarmPointDTO> alarmList = DeviceDataRepository.getAlarmPoints(PressureHistoryGraphController.historyId);

            // 过滤掉特殊值
            List<DataPointDTO> filteredDataList = dataList.stream()
                    .filter(point -> hasValidReadings(point, deviceSet.getPlaceholder()))
                    .collect(Collectors.toList());

            // 报告头
            csvContent.append("Data Report\n");
            csvContent.append("\n");
            int displayTempUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;
            String effTempUnit = displayTempUnit == 0 ? "°C" : "°F";//页面显示温度单位
            String s = SettingsManager.getInstance().getEffectivePressureUnit();
            // Psi maps to 0, bar to 1 and anything else to 2.
            int displayPressureUnit = "psi".equalsIgnoreCase(s) ? 0 : "bar".equalsIgnoreCase(s) ? 1 : 2; // 0: psi, 1: bar, 2: 其他
            String effPressureUnit = s;

            // 获取时间格式
            DateTimeFormatter fileDateFmt = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));
            csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                    DateFormatManager.getInstance().getEffectiveTimezone(),
                    DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase())).append("\n");
            DataPointDTO last = dataList.get(dataList.size() - 1);
            String stopDateTime = DataInfoUtils.convertToDisplayTime(last.getDataTime(), timeZone).format(fileDateFmt);
            String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(fileDateFmt);
            csvContent.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csvContent.append("\n");

            // 解析 deviceSet 获取 secondInterval
            int secondInterval = deviceSet.getSecondInterval();
            boolean isInMinutes = secondInterval == 1 || secondInterval == 2;
            String formattedlogInterval = formatLogInterval(deviceInfo.getCollectInterval(), isInMinutes);
            // 设备信息部分
            csvContent.append("Device Configuration\n");
            // Each row holds two label-value pairs; the three commas leave two empty cells, so the
            // second pair lands in columns E and F.
            csvContent.append("Device:").append(",").append(deviceInfo.getProductModel()).append(",,,")
                    .append("Firmware:").append(",").append("V 2.0").append("\n");
            csvContent.append("Device ID:").append(",").append(deviceInfo.getDeviceSn()).append(",,,")
                    .append("Log Interval/cycle:").append(",").append(formattedlogInterval).append("\n");
            Integer stopMode = deviceInfo.getStopMode();
            if (stopMode == 1) {
                csvContent.append("Stop Mode:").append(",").append("Button").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) {
                csvContent.append("Stop Mode:").append(",").append("Software").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) {
                csvContent.append("Stop Mode:").append(",").append("USB").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            } else {
                csvContent.append("Stop Mode:").append(",").append("Temporary").append(",,,").append("Start Delay:").append(",").append(deviceInfo.getStartDelay()).append("min").append("\n");
            }
            csvContent.append("\n");

            // 数据统计部分
            csvContent.append("Logging Summary\n");
            int temHumRemind = deviceSet.getPlaceholder(); // 1:只温度；4:只压力；其他:温度和压力

            // 计算数据统计（使用过滤后的数据进行计算）
            String softwareTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            List<DataPointDTO> filteredDataListConverted = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataList, deviceInfo.getTemperatureUnit(), softwareTempUnit);
            List<DataPointDTO> dataListConverted = DataInfoUtils.convertTemperatureToSoftwareUnit(dataList, deviceInfo.getTemperatureUnit(), softwareTempUnit);
            PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
            DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(filteredDataListConverted, temHumRemind);
            // 转换所有压力数据到显示单位
            for (DataPointDTO d : dataListConverted) {
                if (d.getHumidity() != null && !isSpecialValue(d.getHumidity())) {
                    if (pressureUnit != null)
                        d.setHumidity(pressureUnit.convertFromKpa(d.getHumidity()));
                }
            }
            BigDecimal lastHighestTem = stats.getMaxTemperature();
            BigDecimal lastLowestTem = stats.getMinTemperature();
            BigDecimal lastAveTem = stats.getAvgTemperature();
            double lastMKT = stats.getMkt();
            PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
            BigDecimal lastHighestHum = stats.getMaxHumidity() != null ? pressureUnit.convertFromKpa(stats.getMaxHumidity()) : null;
            BigDecimal lastLowestHum = stats.getMinHumidity() != null ? pressureUnit.convertFromKpa(stats.getMinHumidity()) : null;
            BigDecimal lastAveHum = stats.getAvgHumidity() != null ? pressureUnit.convertFromKpa(stats.getAvgHumidity()) : null;

            // 开始时间
            String logTime = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(), timeZone).format(fileDateFmt);

            // The data point figure is the last point's data number, not the size of the exported
            // list.
            String recordingNumber = String.valueOf(last.getDataNum()); // 数据量

            if (temHumRemind == 1) {
                csvContent.append("Highest Temperature:").append(",").append(lastHighestTem).append(effTempUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(lastLowestTem).append(effTempUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(lastAveTem).append(effTempUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");

                // 添加 Mean Kinetic Temperature
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataList, isInMinutes);

                csvContent.append("Mean Kinetic Temperature:").append(",")
                        .append(lastMKT).append(effTempUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");

                // 添加空行
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append("\n");

                for (DataPointDTO data : dataListConverted) {
                    String logTime1 = DataInfoUtils.convertToDisplayTime(data.getDataTime(), timeZone).format(fileDateFmt);
                    // Date and time are split at the first space of the formatted text; a pattern
                    // without a space leaves the time cell empty.
                    String[] splitResult = logTime1.split(" ");
                    String currentDateStr = splitResult[0];
                    String currentTimeStr = splitResult.length > 1 ? splitResult[1] : "";

                    // 温度行
                    double temperature = data.getTemperature().doubleValue();
                    // 判断是否为有问题的温度
                    boolean isTempSpecial = isSpecialValue(temperature);

                    String tempDisplay = getValueDisplay(temperature, true);
                    String temperatureStatus = isTempSpecial ? "" : "Normal";
                    if (!isTempSpecial) {
                        // The first active temperature alarm that is crossed sets Alarm; type 1
                        // alarms fire above the threshold and type 0 below it.
                        for (AlarmPointDTO point : alarmList) {
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdTemp = DataInfoUtils.convertAlarmThreshold(alarmThreshold, deviceInfo.getTemperatureUnit(), softwareTempUnit);
                                    if ((point.getAlarmType() == 1 && temperature > thresholdTemp) ||
                                            (point.getAlarmType() == 0 && temperature < thresholdTemp)) {
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    csvContent.append(currentDateStr).append(",")
                            .append(currentTimeStr).append(",")
                            .append(tempDisplay).append(",")
                            .append(temperatureStatus).append("\n");
                }
            }
            // 只压力
            else if (temHumRemind == 4) {

                csvContent.append("Highest Pressure:").append(",").append(lastHighestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(lastLowestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(lastAveHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");
                // 添加空行
                csvContent.append("\n");

                // 表头
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Pressure").append(",")
                        .append("PressureStatus").append("\n");

                // 数据行
                for (DataPointDTO data : dataListConverted) {
                    String logTime1 = DataInfoUtils.convertToDisplayTime(data.getDataTime(), timeZone).format(fileDateFmt);
                    // 分割日期和时间
                    String[] splitResult = logTime1.split(" ");
                    String currentDateStr = splitResult[0];
                    String currentTimeStr = splitResult.length > 1 ? splitResult[1] : "";
                    double pressure = data.getHumidity().doubleValue();
                    // 判断是否为有问题的压力
                    boolean isHumSpecial = isSpecialValue(pressure);

                    String pressDisplay = getValueDisplay(pressure, false);
                    String pressureStatus = isHumSpecial ? "" : "Normal";
                    if (!isHumSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            // Property 1 selects the pressure alarm points. The thresholds are
                            // converted to the display unit, as the pressure already is.
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdHum = DataInfoUtils.convertPressureThreshold(alarmThreshold,
                                            PressureUnit.fromCode(deviceInfo.getPressureUnit()), pressureUnit != null ? pressureUnit : PressureUnit.KPA);
                                    if ((point.getAlarmType() == 1 && pressure > thresholdHum) ||
                                            (point.getAlarmType() == 0 && pressure < thresholdHum)) {
                                        pressureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    csvContent.append(currentDateStr).append(",")
                            .append(currentTimeStr).append(",")
                            .append(pressDisplay).append(",")
                            .append(pressureStatus).append("\n");
                }
            } else {

                csvContent.append("Highest Temperature:").append(",").append(lastHighestTem).append(effTempUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(lastLowestTem).append(effTempUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(lastAveTem).append(effTempUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");

                // 添加 Mean Kinetic Temperature
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataList, isInMinutes);

                csvContent.append("Mean Kinetic Temperature:").append(",")
                        .append(lastMKT).append(effTempUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");
                csvContent.append("Highest Pressure:").append(",").append(lastHighestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Start Time/First Point:").append(",").append(logTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(lastLowestHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Stop Time:").append(",").append(stopDateTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(lastAveHum.toString()).append(effPressureUnit)
                        .append(",,,").append("Data Point:").append(",").append(recordingNumber).append("\n");
                // 添加空行
                csvContent.append("\n");

                // 表头
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append(",")
                        .append("Pressure").append(",")
                        .append("PressureStatus").append("\n");

                // 数据行
                for (DataPointDTO data : dataListConverted) {
                    String logTime1 = DataInfoUtils.convertToDisplayTime(data.getDataTime(), timeZone).format(fileDateFmt);
                    // 分割日期和时间
                    String[] splitResult = logTime1.split(" ");
                    String currentDateStr = splitResult[0];
                    String currentTimeStr = splitResult.length > 1 ? splitResult[1] : "";
                    double temperature = data.getTemperature().doubleValue();
                    double pressure = data.getHumidity().doubleValue();
                    // 判断是否为有问题的温度
                    boolean isTempSpecial = isSpecialValue(temperature);
                    // 判断是否为有问题的压力
                    boolean isHumSpecial = isSpecialValue(pressure);

                    String tempDisplay = getValueDisplay(temperature, true);
                    String pressDisplay = getValueDisplay(pressure, false);
                    String temperatureStatus = isTempSpecial ? "" : "Normal";
                    String pressureStatus = isHumSpecial ? "" : "Normal";
                    if (!isTempSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdTemp = DataInfoUtils.convertAlarmThreshold(alarmThreshold, deviceInfo.getTemperatureUnit(), softwareTempUnit);
                                    if ((point.getAlarmType() == 1 && temperature > thresholdTemp) ||
                                            (point.getAlarmType() == 0 && temperature < thresholdTemp)) {
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!isHumSpecial) {
                        for (AlarmPointDTO point : alarmList) {
                            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                                BigDecimal alarmThreshold = point.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double thresholdHum = DataInfoUtils.convertPressureThreshold(alarmThreshold,
                                            PressureUnit.fromCode(deviceInfo.getPressureUnit()), pressureUnit != null ? pressureUnit : PressureUnit.KPA);
                                    if ((point.getAlarmType() == 1 && pressure > thresholdHum) ||
                                            (point.getAlarmType() == 0 && pressure < thresholdHum)) {
                                        pressureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    csvContent.append(currentDateStr).append(",")
                            .append(currentTimeStr).append(",")
                            .append(tempDisplay).append(",")
                            .append(temperatureStatus).append(",")
                            .append(pressDisplay).append(",")
                            .append(pressureStatus).append("\n");
                }
            }

            // 写入文件
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
                // 添加 BOM
                writer.write('\uFEFF');
                writer.write(csvContent.toString());
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // 用户取消了保存操作
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 将数据存为 TXT 格式报告
     */
    public void exportTXTHistory(List<DataPointDTO> dataList) {
        // 创建文件选择器，选择保存路径
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt")
        );

        // 设置默认文件名（使用格式化后的日期和时间）
        String timestamp = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(PressureHistoryGraphController.historyId);
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        if (deviceSn == null) {
            deviceSn = "chart";
        }
        String defaultFileName = deviceSn + "_" + timestamp + ".txt";
        fileChooser.setInitialFileName(defaultFileName);

        // 显示保存对话框
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);

        // 校验用户选择的保存路径
        if (file == null) {
            System.out.println("用户取消了保存操作。");
            return;
        }

        // FileWriter uses the platform default charset, unlike the CSV export, which writes UTF-8
        // with a byte order mark.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // 创建文本内容
            String content = generateTxtReport(dataList);
            writer.write(content);

        } catch (IOException e) {
        }
    }

    /**
     * Static refresh called after a record is chosen: updates the main and side controllers'
     * device and alarm info, then shows the history main view with the graph view in its centre.
     */
    public static void updateHistoryData() {

        BorderPane  windowsView =  FxmlContext.getWindowsView();
        BorderPane  pressureHistoryMainContentView =  FxmlContext.getPressureHistoryMainContentView();
        StackPane pressureHistoryGraphView =  FxmlContext.getPressureHistoryGraphView();

        PressureHistorySideContentController pressureHistorySideContentController =  FxmlContext.getPressureHistorySideContentController();

        PressureHistoryMainContentController pressureHistoryMainContentController =  FxmlContext.getPressureHistoryMainContentController();
        pressureHistoryMainContentController.updateDeviceInfo();
        pressureHistorySideContentController.updateSideContentHistory();
        pressureHistorySideContentController.updateAlarmInfo();

        windowsView.setCenter(pressureHistoryMainContentView);
        pressureHistoryMainContentView.setCenter(pressureHistoryGraphView);
    }

    /**
     * Builds the fixed-width text report: the same header, configuration and summary as the CSV,
     * then one padded row per point with values and statuses in the display units.
     */
    private String generateTxtReport(List<DataPointDTO> allPoints) {

        StringBuilder report = new StringBuilder();
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String zoneId = deviceInfoDTO.getTimeZone();
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        // 过滤掉特殊值
        List<DataPointDTO> allVisiblePoints = allPoints.stream()
                .filter(p -> hasValidReadings(p, deviceSetDTO.getPlaceholder()))
                .collect(Collectors.toList());

        // 报告头
        report.append("Data Report\n\n");
        // 检查当前设置
        //转换温度单位
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        String unitTag = isFahrenheit ? "°F" : "°C";
        String pressureSender = SettingsManager.getInstance().getEffectivePressureUnit();
        // Psi maps to 0, bar to 1 and anything else to 2.
        int unitFlag;
        if ("psi".equalsIgnoreCase(pressureSender)) {
            unitFlag = 0;
        } else if ("bar".equalsIgnoreCase(pressureSender)) {
            unitFlag = 1;
        } else {
            unitFlag = 2;
        }
        // 时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

        String postfix = "24-Hour clock [" + DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase() + "]";
        // 注释行，明确说明基于设备本地时间（无时区偏移）
        report.append("Note: All times shown are based on " + DateFormatManager.getInstance().getEffectiveTimezone() + " and " + postfix).append("\n");
        // 获取显示时间字符串（应用TimeConvertUtils转换）
        LocalDateTime lastPointTime = DataInfoUtils.convertToDisplayTime(allPoints.get(allPoints.size() - 1).getDataTime(), zoneId);
        String stopTimeStr =  lastPointTime.format(formatter);
        LocalDateTime fileCreateTime = LocalDateTime.now();
        String fileCreateTimeStr = DateFormatManager.getInstance().convertToDisplayTime(fileCreateTime).format(formatter);
        report.append("File Created Time: ").append(fileCreateTimeStr).append("\n\n");
        int mode = deviceSetDTO.getSecondInterval();
        boolean isLogging = (mode == 1 || mode == 2);
        String logIntervalX = formatLogInterval(deviceInfoDTO.getCollectInterval(), isLogging);
        // Device Configuration 部分
        report.append("Device Configuration\n");
        report.append("Device: ").append(deviceInfoDTO.getProductModel()).append("\n");
        report.append("Firmware: ").append("V 2.0").append("\n");
        report.append("Device ID: ").append(deviceInfoDTO.getDeviceSn()).append("\n");
        report.append("Log Interval/cycle: ").append(logIntervalX).append("\n");
        switch (deviceInfoDTO.getStopMode()) {
            case 1: report.append("Stop Mode: Button\n"); break;
            case 2: report.append("Stop Mode: Software\n"); break;
            case 4: report.append("Stop Mode: USB\n"); break;
            default: report.append("Stop Mode: Temporary\n"); break;
        }
        report.append("Start Delay: ").append(deviceInfoDTO.getStartDelay()).append(" min\n\n");

        // Logging Summary 部分
        report.append("Logging Summary\n");

        int recordingType = deviceSetDTO.getPlaceholder();
        String selectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> allVisiblePointcTempConv = DataInfoUtils.convertTemperatureToSoftwareUnit(allVisiblePoints,deviceInfoDTO.getTemperatureUnit(), selectedUnit);
        List<DataPointDTO> allPointsTempConv = DataInfoUtils.convertTemperatureToSoftwareUnit(allPoints,deviceInfoDTO.getTemperatureUnit(), selectedUnit);
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(allVisiblePointcTempConv,recordingType);
        // 转换湿度单位
        PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        for (DataPointDTO point : allPointsTempConv) {
            if (point.getHumidity() != null && pressureUnit != null && !isSpecialValue(point.getHumidity())) {
                BigDecimal convertedPressure = pressureUnit.convertFromKpa(point.getHumidity());
                point.setHumidity(convertedPressure);
            }
        }
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mktTemp = stats.getMkt();
        BigDecimal maxPressure = stats.getMaxHumidity() != null ? pressureUnit.convertFromKpa(stats.getMaxHumidity()) : null;
        BigDecimal minPressure = stats.getMinHumidity() != null ? pressureUnit.convertFromKpa(stats.getMinHumidity()) : null;
        BigDecimal avgPressure = stats.getAvgHumidity() != null ? pressureUnit.convertFromKpa(stats.getAvgHumidity()) : null;
        String startTimeStr = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), zoneId).format(formatter);
        // Like the CSV, the data point figure is the last point's data number, not the number of
        // rows.
        String dataPointStr = String.valueOf(allPoints.get(allPoints.size()-1).getDataNum());
        if(recordingType == 1){
            // 模式主要是温度
            report.append("Highest Temperature: ").append(maxTemp).append(unitTag).append("\n");
            report.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            report.append("Lowest Temperature: ").append(minTemp).append(unitTag).append("\n");
            report.append("Stop Time: ").append(stopTimeStr).append("\n");
            report.append("Average Temperature: ").append(avgTemp).append(unitTag).append("\n");
            report.append("Data Point: ").append(dataPointStr).append("\n");
            report.append("Mean Kinetic Temperature: ").append(mktTemp).append(unitTag).append("\n");
            // Temperature Data 部分
            report.append(String.format("%-12s%-10s%-12s%-20s\n", DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(), "HH:MM:SS","Temperature", "TemperatureStatus"));
        }else if(recordingType == 4){
            // 模式主要是压力
            report.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            report.append("Stop Time: ").append(stopTimeStr).append("\n");
            report.append("Data Point: ").append(dataPointStr).append("\n");
            report.append("Highest Pressure: ").append(maxPressure).append(pressureSender).append("\n");
            report.append("Lowest Pressure: ").append(minPressure).append(pressureSender).append("\n");
            report.append("Average Pressure: ").append(avgPressure).append(pressureSender).append("\n\n");
            // Pressure Data 部分
            report.append(String.format("%-12s%-10s%-12s%-20s\n", DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(), "HH:MM:SS","Pressure", "PressureStatus"));
        }else{
            // 模式都有
            report.append("Highest Temperature: ").append(maxTemp).append(unitTag).append("\n");
            report.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            report.append("Lowest Temperature: ").append(minTemp).append(unitTag).append("\n");
            report.append("Stop Time: ").append(stopTimeStr).append("\n");
            report.append("Average Temperature: ").append(avgTemp).append(unitTag).append("\n");
            report.append("Data Point: ").append(dataPointStr).append("\n");
            report.append("Mean Kinetic Temperature: ").append(mktTemp).append(unitTag).append("\n");
            report.append("Highest Pressure: ").append(maxPressure).append(pressureSender).append("\n");
            report.append("Lowest Pressure: ").append(minPressure).append(pressureSender).append("\n");
            report.append("Average Pressure: ").append(avgPressure).append(pressureSender).append("\n\n");
            // Temperature/Pressure Data 部分
            report.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n", DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(), "HH:MM:SS","Temperature", "TemperatureStatus","Pressure","PressureStatus"));
        }
        for (DataPointDTO point : allPointsTempConv) {
            LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), zoneId);
            String displayTimeStr = displayTime.format(formatter); // 使用格式化器格式化显示时间
            String[] timeSplit = displayTimeStr.split(" "); // 分割日期和时间
            String date = timeSplit[0];
            // The time part requires a space in the formatted date-time, since index 1 of the
            // split is read directly.
            String time = timeSplit[1];
            // Unlike the filter above, this loop covers all points, including the Pause and Error
            // markers. A missing reading, like a marker, gets no status.
            double tempValue = point.getTemperature() != null ? point.getTemperature().doubleValue() : Double.NaN;
            double pressureValue = point.getHumidity() != null ? point.getHumidity().doubleValue() : Double.NaN;
            boolean isTempSpecial = point.getTemperature() == null || isSpecialValue(tempValue);
            boolean isPressureSpecial = point.getHumidity() == null || isSpecialValue(pressureValue);
            String tempDisplay = getValueDisplay(tempValue, true);
            String pressureDisplay = getValueDisplay(pressureValue, false);

            String tempStatus = isTempSpecial ? "" : "Normal";
            String pressureStatus = isPressureSpecial ? "" : "Normal";

            // 温度部分的alarm处理
            if (!isTempSpecial) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                        BigDecimal thresholdBD = alarm.getAlarmThreshold();
                        if (thresholdBD != null) {
                            double threshold = DataInfoUtils.convertAlarmThreshold(thresholdBD, deviceInfoDTO.getTemperatureUnit(), selectedUnit);
                            if ((alarm.getAlarmType() == 1 && tempValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && tempValue < threshold)) {
                                tempStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }

            // 压力部分的alarm处理
            if (!isPressureSpecial) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                        BigDecimal thresholdBD = alarm.getAlarmThreshold();
                        if (thresholdBD != null) {
                            double threshold = DataInfoUtils.convertPressureThreshold(thresholdBD,
                                    PressureUnit.fromCode(deviceInfoDTO.getPressureUnit()),
                                    pressureUnit != null ? pressureUnit : PressureUnit.KPA);
                            if ((alarm.getAlarmType() == 1 && pressureValue > threshold) ||
                                    (alarm.getAlarmType() == 0 && pressureValue < threshold)) {
                                pressureStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }
            // 添加数据行
            if(recordingType == 1){
                // 模式主要是温度
                report.append(String.format("%-16s%-18s%-24s%-24s\n",
                        date, time,tempDisplay, tempStatus));
            }else if(recordingType == 4){
                // 模式主要是压力
                report.append(String.format("%-16s%-18s%-36s%-20s\n",
                        date, time,pressureDisplay, pressureStatus));
            }else{
                // 模式都有
                report.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n",
                        date, time,tempDisplay, tempStatus,pressureDisplay, pressureStatus));
            }
        }

        return report.toString();
    }
    /**
     * 判断值是否为特殊值
     */
    private boolean isSpecialValue(double value) {
        // Same marker set and 0.1 tolerance as the BigDecimal overload, for callers that already
        // hold a double; NaN compares false, so NaN is not special.
        return Math.abs(value - 2222.2) < 0.1 ||  // Pause标记
                Math.abs(value - 4031.96) < 0.1 ||   // Pause标记
                Math.abs(value - 4031.9) < 0.1 ||   // Pause标记
                Math.abs(value - 1111.1) < 0.1 ||   // Error标记
                Math.abs(value - 2031.9) < 0.1 ||   // Error标记
                Math.abs(value - 2031.96) < 0.1;   // Error标记
    }

    /**
     * 获取值的显示文本
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // The two 4031 values map to Pause only for temperature; for pressure they fall through
        // and print as plain numbers.
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1 ) {
            return "Error";
        } else if ( Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        }else if ( Math.abs(value - 2031.96) < 0.1 ) {
            return "Error";
        }
        // Locale.US forces a dot as decimal separator so the CSV commas stay unambiguous. Example:
        // 23.46 is written as "23.5".
        return String.format(Locale.US, "%.1f", value);
    } // 记录上一次鼠标 X 坐标


    /**
     * Plain text cell that shows the mark label and clears the text for empty rows.
     */
    private TableCell createTextCell(TableColumn col) {
        return new TableCell<DataPointDTO, String>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty); setText(empty ? null : item);
            }
        };
    }
    /**
     * Looks up the mark label by the row's data number and returns an empty string for unmarked
     * rows.
     */
    private static ObservableValue getStatusValue(Map map,TableColumn.CellDataFeatures features) {
        int dataNum = ((DataPointDTO) features.getValue()).getDataNum();
        String status = (String)map.getOrDefault(dataNum, "");
        return new SimpleStringProperty(status);
    }
    private TableCell createTemperatureCell(ResourceBundle bundle,TableColumn col) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else {
                    // Only the exact values 2222.2 and 1111.1 are replaced with the localized
                    // pause and error words; any other value prints in plain notation.
                    if (item.compareTo(new BigDecimal("2222.2")) == 0) {
                        setText(bundle.getString("list.pause"));
                    } else if (item.compareTo(new BigDecimal("1111.1")) == 0) {
                        setText(bundle.getString("list.error"));
                    } else {
                        setText(item.toPlainString());
                    }
                }
            }
        };
    }
    /**
     * Converts a non-null humidity from kPa with the selected pressure unit; with no unit the
     * stored value is shown unchanged.
     */
    private static ObservableValue getPressureValue(PressureUnit pressureUnit,TableColumn.CellDataFeatures features) {
        BigDecimal humidity = ((DataPointDTO) features.getValue()).getHumidity();
        // 转换湿度单位
        if (humidity != null && pressureUnit != null) {
            BigDecimal convertedPressure = pressureUnit.convertFromKpa(humidity);
            humidity = convertedPressure;
        }
        return new SimpleObjectProperty<>(humidity);
    }
    private TableCell createPressureCell(ResourceBundle bundle,TableColumn col) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else {
                    // Pressure cells recognise three pause values and three error values by exact
                    // comparison; other values show as a bare number without a unit.
                    if(item.compareTo(new BigDecimal("2222.2")) == 0 || item.compareTo(new BigDecimal("4031.96")) == 0 || item.compareTo(new BigDecimal("4031.9")) == 0){
                        setText(bundle.getString("list.pause"));
                    }else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText(bundle.getString("list.error"));
                    }else if (item.compareTo(BigDecimal.valueOf(2031.9)) == 0) {
                        setText(bundle.getString("list.error"));
                    }else if (item.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
                        setText(bundle.getString("list.error"));
                    }else{
                        setText(item.toPlainString()); // 不加单位，直接显示数字
                    }
                }
            }
        };
    }
    /**
     * Converts a non-null Celsius temperature to Fahrenheit when the Fahrenheit flag is set.
     */
    private static ObservableValue getTemperatureValue(boolean isFahrenheit,TableColumn.CellDataFeatures features) {
        BigDecimal temperature = ((DataPointDTO) features.getValue()).getTemperature();
        // 转换温度单位
        if (temperature != null && isFahrenheit) {
            BigDecimal temperatureF = DataInfoUtils.celsiusToFahrenheit(temperature);
            temperature = temperatureF;
        }
        return new SimpleObjectProperty<>(temperature);
    }
    /**
     * Formats the display time with the formatter captured when the columns were configured; empty
     * rows and null times get no text.
     */
    private TableCell createTimeCell(DateTimeFormatter formatter,TableColumn col) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : formatter.format(item));
            }
        };
    }
    /**
     * Display time per row from DataInfoUtils.getDisplayTime, so the column shows the same zone as
     * the pickers.
     */
    private static ObservableValue getDisplayTimeValue(TableColumn.CellDataFeatures features) {
        LocalDateTime displayTime = DataInfoUtils.getDisplayTime((DataPointDTO)features.getValue());
        return new SimpleObjectProperty<>(displayTime);
    }

    /**
     * Two modes. With the flag set, s is seconds: 3725 gives 01H02M05S. Without it, s is minutes:
     * 90 gives 01H30M.
     */
    public static String formatLogInterval(int s, boolean isTwoDigits) {
        if (isTwoDigits) {
            int hours = s / 3600;
            int minutes = (s % 3600) / 60;
            int seconds = s % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            int hours = s/60;
            int minutes = s % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }

    }

    /**
     * Switches to a new record: stores the static id and the full list, clears the caches so they
     * are queried again, and defers the rebuild to the FX thread.
     */
    public void setHistoryId(int id,List<DataPointDTO> allDataPoints) {
        historyId = id;
        fullDataPoints = allDataPoints;
        // 新记录：清空上一条记录的报警点、设备信息和设置缓存
        cachedAlarmPoints = null;
        cachedDeviceInfo = null;
        cachedDeviceSet = null;
        Platform.runLater(this::refreshUI);
    }

    public void refreshUI() {
        // Nothing is built for a record with no points, so the previous chart and table stay on
        // screen.
        if(fullDataPoints == null || fullDataPoints.isEmpty()) {
            return;
        }
        // Order matters: createChart creates the plot and empty series, the table is set up,
        // loadFullDataForChart fills the series and axes, and the threshold and mark lines are
        // drawn last against the filled plot.
        createChart(fullDataPoints);
        prepareAndConfigureHistoryTable(fullDataPoints, historyId);
        loadData(fullDataPoints);
        loadFullDataForChart(fullDataPoints);
        updateDatePicker(fullDataPoints);
        addMarkers();
        addVerticalMarkLinesByIndex();
    }

    private void onDragReleased(MouseEvent event) {
        // Clearing the stored X ends the drag, so later moves are ignored until the next press.
        lastMouseX = Double.NaN;      // 清除缓存
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }


    /**
     * Pans the time axis by the mouse movement scaled to the visible range. Example: a one-hour
     * window on a 900-pixel canvas moved 90 pixels to the right shifts the window 6 minutes
     * earlier.
     */
    private void onDragMoved(MouseEvent event) {
        if (!isDragEnabled) return;
        if (Double.isNaN(lastMouseX)) { return; }

        double currentX = event.getX();
        double deltaX = currentX - lastMouseX;
        lastMouseX = currentX;

        ValueAxis axis = plot.getDomainAxis();
        double lower = axis.getLowerBound();
        double upper = axis.getUpperBound();
        double range = upper - lower;
        if (range <= 0) return;

        double totalWidth = canvas.getWidth();
        double shift = range * (deltaX / totalWidth);

        double newLower = lower - shift;
        double newUpper = upper - shift;

        // Keep the panned window inside the initially shown range
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }

        // The canvas is redrawn only when the range really changed, so drags against a limit cost
        // no repaint.
        if (newLower != lower || newUpper != upper) {
            axis.setRange(newLower, newUpper);
            redrawCanvas();
        }

        event.consume();
    }
    private void onDragStarted(MouseEvent event) {
        if (!isDragEnabled) return;
        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }
    /**
     * Wheel up zooms in by trimming 10% off the right edge until the window reaches about 50
     * points, then moves the window right instead; wheel down widens the window by 10%, first to
     * the right, then to the left once at the end.
     */
    private void onMouseWheel(ScrollEvent event) {
        if (event.getDeltaY() == 0) {
            return;
        }
        double start = xAxis.getLowerBound();
        double end = xAxis.getUpperBound();
        double range = end - start;
        XYSeries domainSeries = getDomainSeries();
        int count = domainSeries.getItemCount();
        // Fewer than two points or a zero data span gives nothing to zoom.
        if (count < 2) return;
        double minX = domainSeries.getX(0).doubleValue();
        double maxX = domainSeries.getX(count - 1).doubleValue();
        double fullRange = maxX - minX;
        if (fullRange <= 0) {
            return;
        }
        // Smallest visible window: roughly 50 data points
        double minWindowSize = fullRange * (50.0 / count);
        double newStart = start;
        double newEnd;
        boolean zoomIn = event.getDeltaY() > 0;
        if (zoomIn) {
            if (range > minWindowSize + 1e-9) {
                newEnd = end - range * 0.1;
                if (newEnd - start < minWindowSize) {
                    newEnd = start + minWindowSize;
                }
                newEnd = Math.min(newEnd, maxX);
            } else {
                newStart = start + range * 0.1;
                newStart = Math.min(newStart, Math.max(minX, maxX - range));
                newEnd = newStart + range;
            }
        } else {
            newEnd = Math.min(maxX, end + range * 0.1);
            if (!(newEnd > end)) {
                newStart = start - range * 0.1;
                newStart = Math.max(minX, newStart);
                newEnd = newStart + range + range * 0.1;

                newEnd = Math.min(maxX, newEnd);
            }

        }
        // Keeps the window at least the minimum size, shifting it left when widening would pass
        // the last data time.
        if (newEnd - newStart < minWindowSize) {
            newEnd = newStart + minWindowSize;
            if (newEnd > maxX) {
                newStart = Math.max(minX, maxX - minWindowSize);
                newEnd = maxX;
            }
        }

        if (newStart < minX) newStart = minX;
        if (newEnd > maxX) newEnd = maxX;

        if (newEnd - newStart <= 0) {
            return;
        }
        xAxis.setRange(newStart, newEnd);
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
        event.consume();
    }
    private static void consumeContextMenuEvent(ContextMenuEvent event) {
        event.consume();
    }

    private void hideCrosshair(MouseEvent event) {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }
    /**
     * Moves the crosshair to the mouse X, clamped to the first and last plotted points, finds the
     * nearest data point and shows its label beside the line.
     */
    private void showCrosshair(List earlyList1, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO, MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();
        XYSeries series = getDomainSeries();
        int count = series.getItemCount();
        if (count == 0) return;
        // The data area from the last render maps pixels to time values, so the clamp and lookup
        // match what is currently drawn.
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        double minX = series.getX(0).doubleValue();
        double maxX = series.getX(count - 1).doubleValue();
        double leftPixel = axis.valueToJava2D(minX, dataArea, RectangleEdge.BOTTOM);
        double rightPixel = axis.valueToJava2D(maxX, dataArea, RectangleEdge.BOTTOM);
        // Clamp the crosshair to the plotted data
        if (mouseX < leftPixel) {
            mouseX = leftPixel;
        }
        if (mouseX > rightPixel) {
            mouseX = rightPixel;
        }

        Point2D chartPoint = new Point2D.Double(mouseX, mouseY);
        double chartX = axis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);
        DataPointDTO bestPoint = findNearestXValue(chartX, earlyList1, deviceInfoDTO.getTimeZone());

        if (bestPoint != null) {
            crosshairLine.setVisible(true);
            double lineX = mouseX;
            crosshairLine.setStartX(lineX);
            crosshairLine.setEndX(lineX);
            crosshairLine.setStartY(0);
            crosshairLine.setEndY(overlayPane.getHeight());
            String labelText = generateLabel(bestPoint, deviceInfoDTO, deviceSetDTO);
            hoverLabel.setText(labelText);
            // CSS and layout are applied first so the label's width and height reflect the new
            // text before it is positioned.
            hoverLabel.applyCss();
            hoverLabel.layout();
            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double labelX = lineX + 10;
            double labelY = mouseY - 10;
            // Flip the label to the left of the line when it would overflow on the right
            if (labelX + labelWidth + 5 > overlayPane.getWidth()) {
                labelX = lineX - 10 - labelWidth;
            } else if (lineX - 10 - labelWidth < 0) {
                labelX = lineX + 10;
            }
            if (labelY < 0) {
                labelY = 0;
            }
            if (labelY + labelHeight > overlayPane.getHeight()) {
                labelY = overlayPane.getHeight() - labelHeight;
            }
            hoverLabel.setLayoutX(labelX);
            hoverLabel.setLayoutY(labelY);
            hoverLabel.setVisible(true);
        } else {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    /**
     * Used only until setupMouseWheelZoom installs the zoom handler; it stops the viewer's own
     * wheel zoom.
     */
    private static void consumeScrollEvent(ScrollEvent event) {
        event.consume();
    }

    /**
     * Consume-only handlers installed in createChart and later replaced by the drag handlers.
     */
    private static void consumeMouseEvent(MouseEvent event) {
        event.consume();
    }
    private static void consumeMouseEventSecond(MouseEvent event) {
        event.consume();
    }
    private static void consumeMouseEventThird(MouseEvent event) {
        event.consume();
    }

    /**
     * The formatter is built once per cell from the current pattern; updateDateFormatDisplay
     * installs new cells and refreshes the table, so a pattern change reaches every row.
     */
    private TableCell createDateCell(String fmtDeviceTz, TableColumn date) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            private final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime dt, boolean empty) {
                super.updateItem(dt, empty);
                if (!empty && dt != null) {
                    setText(dt.format(formatter));
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * Reloads the table from the full list whenever the mark checkbox toggles, so the filter
     * applies at once.
     */
    private void onDataChanged(ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        loadData(fullDataPoints);
    }

    /**
     * Button handler wired in initialize; restores the pickers and reloads the table.
     */
    private void onResetListClicked(ActionEvent actionEvent) {
        resetButtonListClick();
    }

    /**
     * Button handler wired in initialize; restores the pickers and redraws the chart with all
     * points.
     */
    private void onResetGraphClicked(ActionEvent actionEvent) {
        resetButtonGraphClick();
    }
}
