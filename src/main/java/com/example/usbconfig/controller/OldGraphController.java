/*
 * Shows one stored logging record as a JFreeChart line chart inside a JavaFX ChartViewer and as a
 * paged table, and exports it as PNG, PDF, CSV or TXT. createChart builds the plot once.
 * updateChartSeries, or inquireButtonClick on a background query, then refills tempSeries and
 * humSeries and rebuilds markers, Y axes with their renderers, and the X axis. Table rows go
 * through filterAndDisplayData into TablePaginationHelper, whose callback replaces the TableView
 * items. Drag and wheel handlers on the canvas pan and zoom the X axis inside the bounds captured
 * by initAxisBounds, and a mouse-transparent overlay draws the crosshair and hover label. Language
 * and date-format listeners re-apply texts, formatters and picker skins.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.CustomLabelOverlay;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LabelOverlayFX;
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
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.DatePickerSkin;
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
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.util.AlarmTriggerUtils;
import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.stream.Collectors;
import javafx.stage.FileChooser;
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
import java.util.function.Consumer;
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
import com.example.usbconfig.dto.DataInfoDTO;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.RoundingMode;
import java.time.LocalDate;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.util.StringConverter;


/**
 * 显示历史数据的绘制
 */
public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * createChart clears this box and adds the StackPane that holds the viewer and overlay;
     * clearGraphData empties it again.
     */
    @FXML
    private VBox chartContainer;//图表容器
    /**
     * Set by createChart and nulled by clearGraphData. exportChartToImage uses its current width
     * and height as the image size.
     */
    private ChartViewer viewer;
    /**
     * The viewer's ChartCanvas. Its press, drag, release and scroll handlers are replaced, so
     * panning and zooming are done by this class, and each redraw first fills it white.
     */
    private ChartCanvas canvas;
    private LabelOverlayFX labelOverlayFX;
    /**
     * Guards createChart so it builds the chart only once; clearGraphData sets it back to false so
     * a new record can get a fresh chart.
     */
    private boolean isChartCreated;
    /**
     * Canvas X of the last drag event. NaN means no drag is in progress, so dragCanvas ignores
     * moves until startDrag records a position; releaseDrag sets it back to NaN.
     */
    private double lastMouseX = Double.NaN;
    /**
     * When false, startDrag and dragCanvas do nothing. clearGraphData sets it back to true.
     */
    private boolean isDragEnabled = true;
    /**
     * Display-time range of the loaded record, set by updateDatePicker. Both reset buttons put the
     * pickers back to these values.
     */
    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;
    /**
     * Set by updateDatePicker. While null, table cells and filters use times as stored, and hover
     * labels and the nearest-point search fall back to the system zone.
     */
    private String deviceTimezone; // 设备的当前时区

    /**
     * initialize adds the pagination controls to this box, below the table.
     */
    @FXML
    private VBox tableContainer;//表格容器

    /**
     * First and last X of the temperature series in epoch milliseconds, set by initAxisBounds.
     * dragCanvas clamps panning to them; clearGraphData sets both to NaN, which turns the clamp
     * off.
     */
    private double initialLowerBound;
    private double initialUpperBound;
    private static final double EPSILON = 0.1;
    private static final double MIN_VISIBLE_POINTS = 50.0;
    private static final double PAN_STEP_RATIO = 0.1;
    private static final double ZOOM_FACTOR = 0.1;
    /**
     * initialize assigns a first time-series chart, and createChart then assigns the XY line chart
     * that the viewer shows and getChart returns.
     */
    private JFreeChart chart; // 缓存图表实例
    /**
     * Single-series collections wrapping tempSeries and humSeries. setupYAxis binds them to plot
     * slots 0 and 1, and the renderers, zoom and crosshair read X values from them by series index
     * 0.
     */
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    /**
     * Holds only the current page: the paginationHelper callback replaces its items with each
     * page.
     */
    @FXML
    private TableView<DataPointDTO> dataPointTable;
    /**
     * Values come from displayTimeValue. updateListBatch sets the first cell factory, and
     * updateDateFormatDisplay replaces it when the date format changes.
     */
    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTime;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;
    /**
     * Shows a MarkN label looked up by data number in the map that updateListBatch builds;
     * unmarked rows stay blank.
     */
    @FXML
    private TableColumn<DataPointDTO, String> mark;
    /**
     * When selected, filterAndDisplayData keeps only marked points. Toggling it re-filters with
     * the list pickers' current range.
     */
    @FXML
    private CheckBox markFilter;
    @FXML
    private Button exportPicture;
    /**
     * The static info tab is appended to this pane later, on the FX thread.
     */
    @FXML
    private TabPane tabPane;
    /**
     * Graph-tab and list-tab buttons come in pairs that share bundle keys, so updateLabels sets
     * each pair from the same key.
     */
    @FXML
    private Button inquireButton1;
    @FXML
    private Button reportButton1;
    @FXML
    private Button resetButtonGraph;
    @FXML
    private Button inquireButton2;
    @FXML
    private Button reportButton2;
    @FXML
    private Button resetButtonList;
    @FXML
    private Tab graphTab;
    @FXML
    private Tab tableTab;
    /**
     * Created inside a Platform.runLater, so it is null until that block runs; onLanguageChange
     * checks it before relabeling.
     */
    private Tab staticInfoTab;
    /**
     * Reused as the table placeholder node; updatePlaceholder sets its localized text.
     */
    @FXML
    private Label placeholderLabel;

    /**
     * Graph-tab range, read by inquireButtonClick. Values are in display time and are converted
     * back to device time before the query.
     */
    @FXML
    DateTimePicker startDatePicker;

    @FXML
    DateTimePicker endDatePicker;

    /**
     * List-tab range, read by inquireButtonListClick and by the mark filter listener.
     */
    @FXML
    DateTimePicker startDateListPicker;

    @FXML
    DateTimePicker endDateListPicker;

    private CustomLabelOverlay labelOverlay;

    /**
     * Returns whichever chart is current, and null after clearGraphData.
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Runs once after FXML injection. The pagination helper comes first because its container is
     * added to tableContainer at once. The method then schedules the side tab, registers the
     * language and date-format listeners, applies the current texts and locale, and wires the
     * reset buttons and the mark filter. Last, it builds a first dataset, chart and Swing
     * ChartPanel, which createChart later replaces.
     */
    @Override
    @FXML
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // 初始化分页助手
        paginationHelper = new TablePaginationHelper<>(pageData -> {
            // Each page that the helper emits replaces the table items with a fresh observable
            // list, so the table never holds more than one page.
            dataPointTable.setItems(
                    FXCollections.observableArrayList(pageData)
            );
        });
        // The helper owns its own controls; adding its container here places them under the table.
        tableContainer.getChildren().add(paginationHelper.getContainer());

        try {
            // The checked IOException is rethrown unchecked, so a failure here aborts controller
            // initialization.
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // 添加语言监听
        LanguageUtils.addLanguageListener(this);
        // A method reference is registered, so every later format change reruns
        // updateDateFormatDisplay on this controller.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        updateLabels(LanguageUtils.getResourceBundle());
        resetButtonGraph.setOnAction(event -> onResetGraphButton(event));
        resetButtonList.setOnAction(event -> onResetListButton(event));
        // Any toggle re-runs the list filter with the list pickers' current values; the old and
        // new flags are not used.
        markFilter.selectedProperty().addListener((obs, oldV, newV) -> onListPickersChanged(obs, oldV, newV));
        // Sets the JVM default locale and then rebuilds the picker skins, so their calendar popups
        // use it from the start.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
        // 设置基本ui
        tempSeries = new XYSeries("Temp");
        // These series and this collection are replaced when createChart runs; until then chart
        // and chartPanel refer to this first dataset.
        humSeries = new XYSeries("Hum");
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(tempSeries);    // 默认显示温度
        dataset.addSeries(humSeries);     // 显示湿度，等同于同时显示温湿度
        chart = ChartFactory.createTimeSeriesChart(
                null,      // 标题
                null,      // X轴标签
                null,      // Y轴标签
                dataset            // 数据集
        );
        // In this class chartPanel is only repainted by inquireButtonClick; the chart on screen is
        // the ChartViewer built in createChart.
        chartPanel  = new ChartPanel(chart);
    }

    /**
     * Re-applies the current pattern to the X axis, the time column and the two graph pickers,
     * then refreshes the table. The axis is skipped while xAxis is null, that is before setupXAxis
     * has run. The time column switches to createDateFormatCell, replacing the createTimeCell
     * factory that updateListBatch installed. Only the graph pickers are reformatted here; the
     * list pickers keep the format that updateDatePicker gave them.
     */
    private void updateDateFormatDisplay() {
        String dateTimeFormat = DateFormatManager.getInstance().getFormatString();

        // 更新图表轴
        if (xAxis != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
            // SimpleDateFormat uses the JVM default zone unless told otherwise, so the effective
            // zone is set explicitly, as setupXAxis also does.
            dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(dateFormat);
        }

        // 更新表格列格式
        dataTime.setCellFactory(column -> createDateFormatCell(column));

        // 更新日期选择器格式
        String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        // Pickers show only the date part, so they use the date-only pattern, which is also
        // upper-cased as the prompt text.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOnlyFormat);
        setDatePickerFormat(startDatePicker, formatter, dateOnlyFormat);
        setDatePickerFormat(endDatePicker, formatter, dateOnlyFormat);


        // 刷新表格显示
        dataPointTable.refresh();
    }

    /**
     * Locale.setDefault changes the locale for the whole JVM, so every later default-locale
     * formatting in the application sees it too.
     */
    private void applyDatePickerLocaleOnly(Locale locale) {
        Locale.setDefault(locale);
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
        refreshDatePickerSkin(startDateListPicker);
        refreshDatePickerSkin(endDateListPicker);
    }

    /**
     * Setting the skin to null and then to a new DatePickerSkin rebuilds the popup calendar, which
     * picks up the current default locale for month and weekday names.
     */
    private void refreshDatePickerSkin(DatePicker datePicker) {
        datePicker.setSkin(null);
        datePicker.setSkin(new DatePickerSkin(datePicker));
    }

    /**
     * The bundle is read now, so the tab title uses the language current at call time, while the
     * tab itself is created later in runLater; staticInfoTab stays null until then.
     */
    private void initSideContentTab() throws IOException {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 在UI线程中初始化侧边栏
        Platform.runLater(() -> {
            // 获取侧边栏根节点（复用同一个实例）
            StackPane sideContentRoot = FxmlContext.getOldSideContentView();

            // 创建选项卡并设置内容
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo")); // 静态信息
            staticInfoTab.setContent(sideContentRoot);

            // 将选项卡添加到TabPane
            tabPane.getTabs().add(staticInfoTab);
        });
    }
    /**
     * Built in initialize. It keeps the whole list it was last given and pushes one page at a time
     * to the table callback.
     */
    private TablePaginationHelper<DataPointDTO> paginationHelper;
    // 设置表格数据时调用助手类的方法
    public void setPagedData(List<DataPointDTO> allData) {
        // The helper gets the full list and decides which page is shown.
        paginationHelper.setData(allData);
    }

    //------------------------------------------------------语言编辑----------------------------------------------------
    @Override
    public void onLanguageChange() {
        // 更新标签为新语言
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 更新选项卡文本
        if (staticInfoTab != null) {
            // staticInfoTab is only assigned inside the runLater from initSideContentTab, so a
            // language change before that skips the tab title.
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }

        // 刷新表格列标题
        updateLabels(LanguageUtils.getResourceBundle());
        // Rebuilding the picker skins after the labels makes the calendar popups follow the new
        // locale as well.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * Sets every tab, button and column title from the given bundle and must run after FXML
     * injection, since it dereferences the injected controls. updatePlaceholder at the end reads
     * the current bundle from LanguageUtils rather than this argument.
     */
    public void updateLabels(ResourceBundle bundle) {
        // 更新所有UI文本（排除侧边栏组件）
        graphTab.setText(bundle.getString("chart.graph"));//图表
        tableTab.setText(bundle.getString("chart.table"));//表格

        //图表标签页
        inquireButton1.setText(bundle.getString("chart.button.inquire"));
        inquireButton2.setText(bundle.getString("chart.button.inquire"));
        reportButton1.setText(bundle.getString("chart.button.exportData"));
        reportButton2.setText(bundle.getString("chart.button.exportData"));
        exportPicture.setText(bundle.getString("chart.button.exportImage"));
        resetButtonGraph.setText(bundle.getString("history.button.reset"));
        resetButtonList.setText(bundle.getString("history.button.reset"));

        //更新表格列名
        dataTime.setText(bundle.getString("chart.table.date"));
        humidity.setText(bundle.getString("chart.table.humidity"));
        temperature.setText(bundle.getString("chart.table.temperature"));

        // 更新占位符文本
        updatePlaceholder();
    }

    /**
     * Chart series with X in epoch milliseconds of the device zone and Y in the display
     * temperature unit; null Y values break the line. createChart replaces it and clearGraphData
     * sets it to null.
     */
    private XYSeries tempSeries;
    /**
     * Same layout for humidity, with Y in percent and no unit conversion.
     */
    private XYSeries humSeries;
    private ChartPanel chartPanel;
    /**
     * Alarm points of cachedAlarmHistoryId, loaded on the query thread in inquireButtonClick; a
     * different history id makes the next query reload them.
     */
    private List<AlarmPointDTO> cachedAlarmPoints; // 缓存报警点数据
    private int cachedAlarmHistoryId; // 缓存报警点所属的记录

    /**
     * Holds the point list loaded by updateListBatch. updateChartSeries plots it and
     * findNearestXValue binary-searches it, so the hover lookup needs it in ascending time order.
     */
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    /**
     * 创建完整图表（仅用于首次显示）
     *
     */
    public void createChart(DeviceInfoDTO deviceInfoDTO) {
        // Builds plot, fonts, legend, viewer, overlay and mouse handlers, and defers
        // layout-dependent work to runLater. It returns at once while a chart exists, so a second
        // record needs clearGraphData first. No data points are added here; updateChartSeries
        // fills the series afterwards.
        if (isChartCreated) {
            return;
        }

        // 初始化数据集
        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");

        // Only datasetTemp is handed to the chart now; datasetHum enters plot slot 1 later in
        // setupYAxis, in combined mode.
        datasetTemp = new XYSeriesCollection(tempSeries);
        datasetHum = new XYSeriesCollection(humSeries);

        // 创建基础图表
        chart = ChartFactory.createXYLineChart(
                null, // 标题
                "Time",    // X轴标签
                "Value",     // Y轴标签
                datasetTemp  // 数据集
        );

        // 获取图表的绘图区域
        plot = chart.getXYPlot();
        // A semi-bold 12-point font built from attributes becomes chartFont, shared by the legend,
        // axes and marker labels.
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.FAMILY, "微软雅黑");
        attributes.put(TextAttribute.SIZE, 12);
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        chartFont = Font.getFont(attributes);
        //设置字体
        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);

        chart.setBackgroundPaint(Color.WHITE); // 图表背景
        plot.setBackgroundPaint(Color.WHITE);  // 绘图区背景
        plot.setOutlinePaint(null);            // 去除边框
        //图表默认不允许拖拽
        plot.setDomainPannable(false);    // X轴不可平移（必须）
        // Built-in panning stays off so JFreeChart's own pan does not compete with the custom drag
        // handlers installed later.
        plot.setRangePannable(false);
        // setupPlotAppearance and updateLegend dereference plot and chartFont, so they must run
        // after both are assigned.
        setupPlotAppearance();
        updateLegend(chart);
        // 配置交互
        // 3. 使用 JavaFX 显示
        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        canvas.setCache(false); // 关闭缓存以确保事件正常

        // 4. 替换 ChartCanvas 默认的鼠标处理
        canvas.setOnMousePressed(event -> consumeMouseEvent(event));
        // Pressed, dragged, released and scroll events are consumed so ChartCanvas's built-in zoom
        // rectangle and pan never run; attachDragListener and setupMouseWheelZoom later overwrite
        // these handlers with the real ones.
        canvas.setOnMouseDragged(event -> consumeSecondMouseEvent(event));
        canvas.setOnMouseReleased(event -> consumeThirdMouseEvent(event));
        canvas.setOnScroll(event -> consumeScroll(event));
        // Added as an event filter, not a handler, so the context-menu request is consumed before
        // the canvas can open its popup.
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> consumeContextMenu(event));
        // 创建覆盖层
        overlayPane = new Pane();
        // The overlay only draws: with mouse transparency the events reach the viewer underneath,
        // where the crosshair move and exit handlers live.
        overlayPane.setPickOnBounds(false); // 让未被子节点捕获的事件穿透
        overlayPane.setMouseTransparent(true); // 避免干扰 canvas 的鼠标事件

// 十字线
        crosshairLine = new Line();
        // Stays hidden until updateCrosshair positions it; its end Y follows the overlay height.
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

// 悬浮框
        hoverLabel = new Label();
        // A semi-transparent white background keeps the curve readable behind the label.
        hoverLabel.setStyle("-fx-background-color: rgba(255,255,255,0.7);" +
                "-fx-border-color: gray;" +
                "-fx-padding: 6;" +
                "-fx-border-radius: 4;" +
                "-fx-background-radius: 4;");
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

// 把 canvas 和 overlayPane 放到一个 StackPane 里
        StackPane container = new StackPane(viewer, overlayPane);
        // Binding the container size to chartContainer makes the chart resize with the surrounding
        // VBox.
        container.prefWidthProperty().bind(chartContainer.widthProperty());
        container.prefHeightProperty().bind(chartContainer.heightProperty());

// 添加 container 进 chartContainer
        chartContainer.getChildren().clear();
        // The clear just before drops any earlier chart node, so only this container remains in
        // chartContainer.
        chartContainer.getChildren().add(container);

        // Runs after layout so the canvas has a real size: it paints white, draws, captures the
        // axis bounds from whatever tempSeries holds at that moment, then installs the drag and
        // crosshair handlers.
        Platform.runLater(() -> {
            container.layout();
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            initAxisBounds();	// 一次性初始化所有坐标轴锚点
            attachDragListener();	// 绑定拖拽事件
            setupCrosshair(deviceInfoDTO);     // 3. 绑定十字线
        });
        // Runs synchronously, so zoomOnScroll replaces the consuming scroll handler at once,
        // before the deferred block.
        setupMouseWheelZoom();// 滚轮缩放
        isChartCreated = true;
    }
    /**
     * Recreated by every setupXAxis call; zoomOnScroll and updateDateFormatDisplay act on the
     * latest one.
     */
    private DateAxis xAxis;

    /**
     * Rebuilt by every setupYAxis call with a fixed range and tick unit.
     */
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    /**
     * Set by createChart. Before that it is null, so the other methods either check it or build
     * the same font themselves.
     */
    private Font chartFont;
    private final Set<Integer> convertedDataNums = new HashSet<>();
    /**
     * Mouse-transparent layer stacked over the viewer; it holds crosshairLine and hoverLabel.
     */
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    /**
     * Plot of the current chart. Slot 0 holds temperature, or the only sensor on single-sensor
     * devices; slot 1 holds humidity in combined mode.
     */
    private XYPlot plot;
    /**
     * Installs move and exit handlers on the viewer that capture the given device info for label
     * formatting. Calling it again replaces both handlers, which is how inquireButtonClick updates
     * the captured info.
     */
    public void setupCrosshair(DeviceInfoDTO deviceInfoDTO) {
        viewer.setOnMouseMoved(event -> updateCrosshair(deviceInfoDTO, event));

        viewer.setOnMouseExited(event -> hideCrosshair(event));
    }

    /**
     * Builds the hover text for one point. A paused or errored reading returns Pause or Error
     * before anything else, so a combined point with one paused sensor shows only Pause. Otherwise
     * it adds the lines the device property selects and then the time. Example: property 2, 25.0
     * °C and 60.0 % with a °F display gives the temperature line with 77.0, the humidity line,
     * then the time line.
     */
    private String generateLabel(DataPointDTO dataPoint,DeviceInfoDTO deviceInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        if (dataPoint == null) {
            return bundle.getString("chart.label.notData"); // 未找到数据
        }
        int dataType = deviceInfoDTO.getDeviceProperty(); // 0 = 只显示温度，1 = 只显示湿度，2 = 同时显示
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // "°C" or "°F"
        DateTimeFormatter formatter = getDateFormatter();

        // Falls back to the system zone when updateDatePicker found no device zone.
        String zoneIdStr = (this.deviceTimezone != null) ? this.deviceTimezone : ZoneId.systemDefault().getId();
        String time = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), zoneIdStr)
                .format(formatter);

        BigDecimal temp = dataPoint.getTemperature();
        BigDecimal hum = dataPoint.getHumidity();

        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        // These are exact compareTo checks, which ignore BigDecimal scale, so 2222.20 matches as
        // well; isSpecialValue instead allows a 0.1 window.
        boolean isTempPause = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.9)) == 0);

        boolean isTempError = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.96)) == 0);

        boolean isHumPause = hasHum && (hum.compareTo(BigDecimal.valueOf(2222.2)) == 0);
        boolean isHumError = hasHum && (hum.compareTo(BigDecimal.valueOf(1111.1)) == 0);

        // Pause is tested before Error, so a point with a paused temperature and an errored
        // humidity reports Pause.
        if (isTempPause || isHumPause) {
            return "Pause";
        }

        if (isTempError || isHumError) {
            return "Error";
        }

        StringBuilder sb = new StringBuilder();

        // 只在设备类型为温度或温湿时显示温度
        if (dataType == 0 || dataType == 2) {
            if (hasTemp) {
                double tempValue = temp.doubleValue();
                String tempKey = "chart.label.temperatureC";
                //如果用户設置為華氏度，切換
                if ("°F".equals(currentUnit)) {
                    tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                    tempKey = "chart.label.temperatureF";
                }
                // Locale.US keeps a dot as the decimal separator whatever the UI locale; the
                // bundle pattern supplies the unit text and the number placeholder.
                sb.append(String.format(Locale.US, bundle.getString(tempKey), tempValue));
            }
        }

        // 只在设备类型为湿度或温湿时显示湿度
        if (dataType == 1 || dataType == 2) {
            if (hasHum) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(String.format(Locale.US, bundle.getString("chart.label.humidity"), hum.doubleValue()));
            }
        }

        // Reached when the selected sensors have null readings, for example property 1 with no
        // humidity value.
        if (sb.length() == 0) {
            return bundle.getString("chart.label.notData");
        }

        sb.append("\n").append(bundle.getString("chart.label.time")).append(time);
        return sb.toString();
    }

    /**
     * Binary search by epoch milliseconds that keeps the closest point seen along the search path;
     * an empty list gives null. Example: points at 0, 60000 and 120000 ms with mouseX 70000: mid 1
     * gives a difference of 10000, left moves to 2, mid 2 gives 50000, right moves to 1, and the
     * point at 60000 is returned.
     */
    private DataPointDTO findNearestXValue(double mouseX) {
        List<DataPointDTO> dataList = dataPointViewModel.getDataPoints();
        if (dataList.isEmpty()) return null;

        int left = 0, right = dataList.size() - 1;
        DataPointDTO nearest = null;
        double minDiff = Double.MAX_VALUE;

        while (left <= right) {
            int mid = (left + right) / 2;
            DataPointDTO dp = dataList.get(mid);
            // This zone must match the one used to build the series X values, or the looked-up
            // point is shifted by the difference between the two zones.
            String zoneIdStr = (deviceTimezone != null) ? deviceTimezone : ZoneId.systemDefault().getId();

            double xValue = dp.getDataTime().atZone(ZoneId.of(zoneIdStr)).toInstant().toEpochMilli();
            double diff = Math.abs(xValue - mouseX);

            if (diff < minDiff) {
                minDiff = diff;
                nearest = dp;
            }

            if (xValue < mouseX) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return nearest;
    }
    // 滚轮缩放处理
    private void setupMouseWheelZoom() {
        // Replaces the consuming scroll handler set in createChart; runs directly on the
        // ChartCanvas.
        canvas.setOnScroll(event -> zoomOnScroll(event)); // 直接在 ChartCanvas 上绑定
    }
    /**
     * Captures the first and last X of the temperature series as the pan limits and returns
     * without changes when the series is empty. The axis range is set only when it is NaN or
     * inverted, so a range that setupXAxis already set stays as it is.
     */
    private void initAxisBounds() {
        int itemCount = tempSeries.getItemCount();
        if (itemCount < 1) return;

        // XYSeries keeps its items sorted by X by default, so index 0 and the last index are the
        // earliest and latest times.
        double leftX = datasetTemp.getXValue(0, 0);
        double rightX = datasetTemp.getXValue(0, itemCount - 1);

        initialLowerBound = leftX;
        initialUpperBound = rightX;

        // 坐标轴范围无效时才设置
        ValueAxis xAxis = plot.getDomainAxis();
        if (Double.isNaN(xAxis.getLowerBound()) ||
                xAxis.getLowerBound() >= xAxis.getUpperBound()) {
            xAxis.setRange(initialLowerBound, initialUpperBound);
        }
    }
    /**
     * Called after every pan step; the white fill matches the first paint in createChart before
     * canvas.draw renders the chart again.
     */
    private void redrawCanvas() {
        // 清除畫布（填充白色背景）
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE); // 設置填充顏色為白色
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight()); // 用白色填充畫布

        // 重新繪製圖表區域
        canvas.draw(); // 繪製圖表的所有內容（包括坐標軸和線條）
    }
    /**
     * Called from the deferred block in createChart. It overwrites the consuming press, drag and
     * release handlers with startDrag, dragCanvas and releaseDrag.
     */
    public void attachDragListener() {//主要用於拖拽頁面
        canvas.setCursor(Cursor.DEFAULT);    // 立即生效
        canvas.setOnMousePressed(event -> startDrag(event));
        canvas.setOnMouseDragged(event -> dragCanvas(event));
        canvas.setOnMouseReleased(event -> releaseDrag(event));
    }


    // 自定义图例：分别绘制温度和湿度两组图例，每组第一项为标题
    void updateLegend(JFreeChart chart) {
        // Replaces every subtitle with two hand-built legends, temperature on the left and
        // humidity on the right, each starting with a heading entry. Legend texts are read from
        // the bundle at call time, so they change only when this runs again.
        ResourceBundle  resourceBundle = LanguageUtils.getResourceBundle();
        // 清空副标题（图例），避免重复
        chart.setSubtitles(new ArrayList<>());
        // The subtitle list was emptied just before, so repeated calls do not stack legends.
        Font font = chartFont; // 使用当前设置的图表字体
        // Covers calls made before createChart has set chartFont; the attributes are the same as
        // in createChart.
        if (font == null) {
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.FAMILY, "微软雅黑");
            attributes.put(TextAttribute.SIZE, 12);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
            font = Font.getFont(attributes);
        }
        // 第一部分：温度图例
        LegendItemCollection tempItems = new LegendItemCollection();
        // A zero-size rectangle in fully transparent paint makes this first entry read as a
        // heading with no swatch.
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
        humItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.humidity"), null, null, null, new java.awt.geom.Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        humItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), new Color(0, 153, 229)));
        humItems.add(new LegendItem(resourceBundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLUE));
        LegendTitle humLegend = new LegendTitle(() -> humItems);
        humLegend.setPosition(RectangleEdge.TOP);
        humLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // The negative top inset lifts the humidity legend by 23 units toward the temperature
        // legend's row, since both are stacked at the TOP edge.
        humLegend.setMargin(new RectangleInsets(-23.0, 0.0, 0.0, 30.0));
        humLegend.setItemFont(font);

        // 清除默认图例，并按顺序添加温度和湿度图例
        chart.removeLegend();
        // The default legend is removed before the two custom legends are added, so only these two
        // are shown.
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
        // Clears every range marker and adds one dashed horizontal line per enabled alarm: red at
        // dataset 0 for property 0 and blue at dataset 1 for property 1. Temperature thresholds
        // are converted from the device unit to the display unit; humidity thresholds are used as
        // they are. Unit code 0 is used when ConfigContext has no device info, the same default as
        // in setupYAxis and createTempRenderer.
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int oldDeviceUnit = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;
        // 遍历报警点列表，按照集合顺序进行绘制
        for (AlarmPointDTO alarmPoint : alarmPointDTOS) {
            // -----------------------------
            // 绘制“温度”对应的报警点 (alarmProperty == 0)
            // -----------------------------
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                BigDecimal threshold = alarmPoint.getAlarmThreshold();
                if (threshold != null) {
                    // The label shows this converted double through string concatenation, so a
                    // whole value prints with a trailing .0.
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
                    // The label reads as the alarm label, a full-width colon and the value, or
                    // only the value when the alarm label is null or empty.
                    if (label != null && !label.isEmpty()) {
                        tempMarker.setLabel(label + "：" + converted);
                    }else {
                        tempMarker.setLabel(""+converted);
                    }

                    // 设置标签字体样式
                    if (chartFont != null) {
                        Map<TextAttribute, Object> attributes = new HashMap<>(chartFont.getAttributes());
                        // TextAttribute.WEIGHT accepts any Float; 1.8 lies between WEIGHT_DEMIBOLD
                        // (1.75) and WEIGHT_BOLD (2.0).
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
                // Reached for every alarm that is not an enabled temperature alarm, including
                // enabled humidity alarms, which the next block handles.
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // -----------------------------
            // 绘制“湿度”对应的报警点 (alarmProperty == 1)
            // -----------------------------
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) {
                // Both if-blocks are evaluated for every alarm, so an enabled temperature alarm
                // also reaches the humidity block's else branch.
                BigDecimal threshold = alarmPoint.getAlarmThreshold();
                if (threshold != null) {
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
                    // Right-anchored labels keep humidity labels apart from the left-anchored
                    // temperature labels when thresholds are close.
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
        // Refills both series from the view model, then rebuilds the appearance, markers, Y axes
        // with their renderers, and the X axis. Notifications stay off during the refill so the
        // chart gets one change event instead of one per point. Alarm points reach addMarkers
        // sorted by AlarmTriggerUtils and setupYAxis in the given order.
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
                // The zone decides the epoch value: 08:00 local in a zone at UTC+8 becomes 00:00
                // UTC of the same day.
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
                    // isSpecialValue also returns true for null, so missing readings become gaps
                    // as well.
                    if (isSpecialValue(temperature)) {
                        tempSeries.add(timestamp, null); // 添加null值断开线段
                    } else if (temperature != null) {
                        double value = temperature.doubleValue();
                        // 根据目标单位转换温度
                        if ("°F".equals(expectedUnit)) {
                            // Only temperature is converted, and the stored value is passed to the
                            // Celsius-to-Fahrenheit helper.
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

        // Appearance first, then markers, then Y axes (which swap renderers and datasets), then a
        // fresh X axis whose range comes from tempSeries.
        setupPlotAppearance(); // 重新设置绘图外观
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
        // Builds both range axes and binds datasets, renderers and axes to plot slots by device
        // property. The temperature axis covers the wider of the data span and the enabled
        // temperature alarm span, padded by 5 on each side and split into 11 ticks. Example: data
        // from 20 to 30 and one alarm at 35 give 15 to 40, with ticks every 25/11 ≈ 2.27. Humidity
        // is fixed from 0 to 100 in steps of 10.
        int deviceTemperatureUnit = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;
        yAxisTemp = new NumberAxis(resourceBundle.getString("yAxis.temperature") + " (" + expectedUnit + ")");

        // 获取当前数据范围、报警阈值范围
        double dataMin = tempSeries.getMinY();
        // Null Y values used as gaps do not count toward the series minimum and maximum.
        double dataMax = tempSeries.getMaxY();

        // If no enabled temperature alarm has a threshold, both values stay infinite and the
        // comparisons below fall back to the data bounds.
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
            // Turning auto range off earlier keeps JFreeChart from recomputing the bounds from
            // data and dropping the alarm padding.
            yAxisTemp.setLabelFont(chartFont);        // 标签字体（如 "温度 (°C)"）
            yAxisTemp.setTickLabelFont(chartFont);    // 刻度字体（如 "30.0", "40.0"）
        }

        // 湿度轴配置
        yAxisHum = new NumberAxis(resourceBundle.getString("yAxis.humidity"));

        // 湿度轴固定范围（0-100）
        yAxisHum.setRange(0, 100);
        // Ten-unit steps over the fixed 0 to 100 span give eleven tick labels.
        yAxisHum.setTickUnit(new NumberTickUnit(10));
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0"));
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        // 轴控制逻辑：第一个设置的轴在左侧，第二个在右侧
        // 单一传感器时先换渲染器再换数据集：上一次读取留下的渲染器读取它自己的序列，此时为空
        if (deviceProperty == 0) { // 仅温度
            // Only slot 0 is assigned in the single-sensor branches.
            plot.setRangeAxis(0, yAxisTemp);
            plot.setRenderer(0,createTempRenderer(alarmPointDTOS));
            plot.setDataset(0, datasetTemp);
            plot.mapDatasetToRangeAxis(0, 0);
        }
        else if (deviceProperty == 1) { // 仅湿度
            plot.setRangeAxis(0, yAxisHum);
            plot.setRenderer(0, createHumRenderer(alarmPointDTOS));
            plot.setDataset(0, datasetHum);
            plot.mapDatasetToRangeAxis(0, 0);
        }
        else { // 温湿度
            // 温度轴（左侧）
            plot.setRangeAxis(0, yAxisTemp);
            // createTempRenderer reads datasetTemp directly rather than the plot slot, so its
            // alarm flags do not depend on whether the dataset or the renderer is set first.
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
        // White axis lines on the white plot background hide the lines while ticks and labels stay
        // visible.
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

    // 创建温度曲线渲染器：超过报警阈值的数据点以红色显示，可视点较多时隐藏标记
        private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmPointDTOS) {
            // 初始化布尔数组
            int tempItemCount = datasetTemp.getItemCount(0);
            // Precomputes one flag per temperature item: true when any enabled temperature alarm
            // is crossed, type 1 above its threshold or type 0 below it, with thresholds in the
            // display unit. The renderer paints flagged items red and others black. Flags are
            // indexed by item, so the renderer must be rebuilt whenever the series is refilled, as
            // setupYAxis does.
            final boolean[] tempExceededFlags = new boolean[tempItemCount];

            //获取预期单位
            String expectedUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            // 获取设备温度单位，默认摄氏度
            DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
            int oldDeviceUnit = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

            for (int i = 0; i < tempItemCount; i++) {
                // A null Y used for a gap comes back as NaN, and NaN compares false both ways, so
                // gaps are never flagged.
                double dataValue = datasetTemp.getYValue(0, i);

                // 检查是否超过任何报警阈值
                for (AlarmPointDTO alarmPoint : alarmPointDTOS) {
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        double convertedThreshold = DataInfoUtils.convertAlarmThreshold(alarmThreshold, oldDeviceUnit, expectedUnit);
                        // Example: an upper alarm at 30 flags 30.1 but not 30.0; a lower alarm at
                        // 2 flags 1.9.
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
                    // Items beyond the precomputed array fall back to black.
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
                    // Estimated visible count is item count × visible axis length ÷ full data
                    // span. Example: 2000 points over 10 days with 2 days visible gives 400, below
                    // 500, so shapes are drawn.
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

        /**
         * Same scheme as createTempRenderer for enabled humidity alarms (property 1). Thresholds
         * are compared unconverted, crossed items are painted blue and others light blue, and the
         * visible-point estimate uses datasetHum.
         */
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


    /**
     * Creates a new DateAxis each call with the current pattern and effective zone, sets its range
     * to the temperature span when the series is not empty, and installs it on the plot. A new
     * axis replaces any panned or zoomed range, so every refill shows the whole span. In
     * humidity-only mode tempSeries stays empty and the axis keeps automatic range.
     */
    void setupXAxis(DeviceInfoDTO deviceInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String pattern = DateFormatManager.getInstance().getFormatString();
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(sdf);

        // 先把 X 轴的上下界设为 tempSeries 的 minX / maxX
        if (!tempSeries.isEmpty()) {
            double minX = tempSeries.getMinX(); // 最早的时间戳，单位 ms
            double maxX = tempSeries.getMaxX(); // 最晚的时间戳
            xAxis.setRange(minX, maxX);
        }

        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        plot.setDomainAxis(xAxis);
    }

    /**
     * Draws a green vertical line for each given tempSeries index after clearing earlier domain
     * markers. A null or empty list returns before the clear, so old marks stay. Labels near the
     * left edge grow right; all others grow left. Each next label is pushed 12 units lower so
     * stacked labels do not overlap.
     */
    public void addVerticalMarkLinesByIndex(List<Integer> indexList) {
        if (indexList == null || indexList.isEmpty()) return;

        plot.clearDomainMarkers();
        int offset = 0;
        int verticalSpacing = 12;
        int SAFE_ZONE_PERCENT = 8;

        for (int i = 0; i < indexList.size(); i++) {
            int idx = indexList.get(i);
            // A skipped index still uses up a label number, because labels use the list position
            // i, but the offset does not grow for it.
            if (idx < 0 || idx >= tempSeries.getItemCount()) continue;

            double xVal = tempSeries.getX(idx).doubleValue();
            ValueMarker marker = new ValueMarker(xVal);
            marker.setPaint(new Color(19, 163, 59));
            marker.setStroke(new BasicStroke(0.5f));
            marker.setLabel("Mark" + (i + 1));
            marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
            marker.setLabelPaint(new Color(19, 163, 59));
            marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));
            double lowerBound = plot.getDomainAxis().getLowerBound();
            double upperBound = plot.getDomainAxis().getUpperBound();

            // 计算当前点在 X 轴的位置百分比
            double chartRange = upperBound - lowerBound;
            double currentPos = xVal - lowerBound;
            // Example: an axis from 0 to 1000 and xVal 50 give 0.05, below 0.08, so the label is
            // anchored at the top left.
            double percent = currentPos / chartRange;

            // 如果点的位置在左侧安全区 (前 8% 的位置)
            if (percent < (SAFE_ZONE_PERCENT / 100.0)) {
                // 锚定点改左，文字也改左，让它向右长
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            } else {
                // 其他情况右对齐向左长
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            }
            // 设置标签偏移
            marker.setLabelOffset(new RectangleInsets(offset, 0.0, 0.0, 0.0));
            // Only the top inset grows, 12 units per marker added.
            offset += verticalSpacing;

            plot.addDomainMarker(marker, Layer.FOREGROUND);
        }
    }


    /**
     * Sets white backgrounds and outline, hides the line of whatever domain axis is installed at
     * the time, shows grey horizontal gridlines and hides vertical ones.
     */
    private void setupPlotAppearance() {
        // 设置 Plot 背景
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        // 设置网格线
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }

    /**
     * Static BigDecimal check with a window of 0.1 around each listed value, so 2222.15 also
     * counts; null counts as special. The chart uses it to turn readings into gaps, and the
     * exports use it to leave readings out of statistics.
     */
    private static boolean isSpecialValue(BigDecimal value) {
        if (value == null) {
            return true;
        }
        double val = value.doubleValue();
        return Math.abs(val - 2222.2) < 0.1
                || Math.abs(val - 4031.96) < 0.1
                || Math.abs(val - 4031.9) < 0.1
                || Math.abs(val - 1111.1) < 0.1
                || Math.abs(val - 2031.9) < 0.1
                || Math.abs(val - 2031.96) < 0.1;
    }

    /**
     * Restores all four pickers to the record's initial range, reloads alarm points and device
     * info for the current history id, and replots from the view model. No points are queried
     * again, so the chart shows what updateListBatch last loaded.
     */
    private void resetButtonGraphClick() {
        startDatePicker.setRawDateTimeValue(this.initialStartDate);
        endDatePicker.setRawDateTimeValue(this.initialEndDate);

        startDateListPicker.setRawDateTimeValue(this.initialStartDate);
        endDateListPicker.setRawDateTimeValue(this.initialEndDate);
        // 查询当前记录的数据
        int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(currentHistoryId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(currentHistoryId);
        updateChartSeries(alarmPoints,deviceInfoDTO);
    }

    /**
     * Restores only the list pickers; filterAndDisplayData converts the saved display-time range
     * back to device time.
     */
    private void resetButtonListClick() {
        startDateListPicker.setRawDateTimeValue(this.initialStartDate);
        endDateListPicker.setRawDateTimeValue(this.initialEndDate);
        // 触发列表重新过滤
        filterAndDisplayData(initialStartDate, initialEndDate);
    }


    /**
     * Loads the points into the view model and configures the columns for the device property. The
     * time column shows the DataInfoUtils display time in the current pattern. Table rows
     * themselves come later from setPagedData or filterAndDisplayData.
     */
    public void updateListBatch(DeviceInfoDTO deviceInfo,List<DataPointDTO> dataPoints) {
        dataPointViewModel.clearData();

        // 批量添加数据点
        for (DataPointDTO dp : dataPoints) {
            dataPointViewModel.addDataPoint(dp);
        }


        SettingsManager settings = SettingsManager.getInstance();
        settings.getEffectiveTempUnit();
        settings.getEffectivePressureUnit();

        setupColumnsVisibility(deviceInfo.getDeviceProperty());

        DateTimeFormatter formatter = getDateFormatter();

        dataTime.setCellValueFactory(c -> displayTimeValue(c));
        dataTime.setCellFactory(column -> createTimeCell(formatter, column));
        // The constrained policy makes the columns share the table width, so no horizontal scroll
        // bar appears.
        dataPointTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // 处理 Mark 列的显示逻辑
        Map<Integer, String> dataPointNumberToMarkText = new HashMap<>();
        int markCounter = 1;
        for (DataPointDTO dp : dataPoints) {
            if (dp.isMark()) {
                // Marks are numbered in list order among the marked points: marked data numbers 7
                // and 42 become Mark1 and Mark2. A repeated data number keeps the later label.
                dataPointNumberToMarkText.put(dp.getDataNum(), "Mark" + markCounter++);
            }
        }

        mark.setCellValueFactory(c -> dataNumValue(dataPointNumberToMarkText, c));


    }

    /**
     * 对 List 进行过滤和排序，然后交给分页表格显示
     */
    private void filterAndDisplayData(LocalDateTime start, LocalDateTime end) {
        // 1. 获取当前记录的全量数据
        List<DataPointDTO> rawList = DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId());

        // Loads every point of the current history id on the calling thread, which is the FX
        // thread for the buttons and listener. It flags marks, keeps points whose time lies in
        // [start, end] with both ends inclusive, sorts by time, optionally keeps only marked
        // points, and hands the result to the paginator.
        DataInfoUtils.markDataPoints(rawList, ConfigContext.getMarkList());

        // 2. 转换筛选时间到设备时区
        LocalDateTime effectiveStart = (start != null && deviceTimezone != null) ?
                DataInfoUtils.convertFromDisplayTime(start, deviceTimezone) : start;
        // Bounds arrive in display time; without a device zone they are compared as given.
        LocalDateTime effectiveEnd = (end != null && deviceTimezone != null) ?
                DataInfoUtils.convertFromDisplayTime(end, deviceTimezone) : end;

        // 3. Java Stream 进行过滤和排序
        List<DataPointDTO> filteredList = rawList.stream()
                // 过滤：只保留在 [start, end] 之间的数据
                .filter(dp -> dp.getDataTime() != null &&
                        !dp.getDataTime().isBefore(effectiveStart) &&
                        !dp.getDataTime().isAfter(effectiveEnd))
                // 排序：按时间升序
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());

        // 应用 "只看Mark点" 过滤
        if (markFilter.isSelected()) {
            // The mark filter runs after sorting, so the marked rows keep time order.
            filteredList = filteredList.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        }

        paginationHelper.setData(filteredList);

    }

    /**
     * Builds a new formatter on every call, so it always reflects the current DateFormatManager
     * pattern.
     */
    private DateTimeFormatter getDateFormatter() {
        return DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString()
        );
    }

    /**
     * Both columns get value factories only in combined mode; each single-sensor branch sets the
     * factory for its own column and shows it again if an earlier call hid it.
     */
    void setupColumnsVisibility(int deviceProperty) {
        // 0: 仅温度，1: 仅湿度，其他: 温湿度
        if (deviceProperty == 0) {
            // Only one column gets a value factory in the single-sensor cases, and the other is
            // hidden; each branch shows its own columns again after an earlier call may have
            // hidden one.
            this.temperature.setCellValueFactory(c -> temperatureValueForColumnAlt(c));
            this.temperature.setVisible(true);
            this.humidity.setVisible(false);
        } else if (deviceProperty == 1) {
            this.humidity.setCellValueFactory(c -> humidityValueForColumnAlt(c));
            this.humidity.setVisible(true);
            this.temperature.setVisible(false);
        } else {
            this.temperature.setCellValueFactory(c -> temperatureValueForColumn(c));
            this.humidity.setCellValueFactory(c -> humidityValueForColumn(c));
            this.temperature.setVisible(true);
            this.humidity.setVisible(true);
        }

        // Cell factories are set after the branches, so both columns always carry the
        // special-value renderers whether visible or not.
        this.temperature.setCellFactory(column -> createTemperatureCell(column));
        this.humidity.setCellFactory(column -> createPauseErrorCell(column));
    }


    /**
     * The same label node is reused each time; its text comes from the current bundle.
     */
    private void updatePlaceholder() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        placeholderLabel.setText(bundle.getString("chart.label.notData"));
        dataPointTable.setPlaceholder(placeholderLabel);
    }


    /**
     * FXML action handler that simply delegates.
     */
    public void exportPicture() {
        exportChartToImage();
    }

    /**
     * 导出当前图表为图片。
     */
    public void exportChartToImage() {
        // Renders the chart off-screen at the viewer's current size, so the image matches what is
        // shown, and then asks for a PNG path. Nothing happens before a chart exists. The default
        // name is the device id, or chart, plus a yyyyMMddHHmmss timestamp.
        if (chart == null || viewer == null) return;

        // Width and height are truncated to whole pixels.
        int width = (int) this.viewer.getWidth();
        int height = (int) this.viewer.getHeight();

        BufferedImage bufferedImage = this.chart.createBufferedImage(width, height);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));

        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        String deviceId = (deviceSetDTO != null) ? deviceSetDTO.getDeviceId() : null;

        String fileNamePrefix = (deviceId != null) ? deviceId : "chart";

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String fileName = fileNamePrefix + "_" + LocalDateTime.now().format(formatter) + ".png";
        fileChooser.setInitialFileName(fileName);

        File file = fileChooser.showSaveDialog(this.chartContainer.getScene().getWindow());

        if (file != null) {
            try {
                // endsWith is case-sensitive, so a name ending in .PNG gets .png appended as well.
                if (!file.getName().endsWith(".png")) {
                    file = new File(file.getParent(), file.getName() + ".png");
                }
                // Write failures are logged as warnings and not rethrown.
                ImageIO.write(bufferedImage, "PNG", file);

                LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
            } catch (IOException e) {
                LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
            }
        } else {
            LoggingUtils.warn("用户未选择保存路径，图表未导出。");
        }
    }

    public void exportData() throws IOException {
        FxmlContext.showPopup(false, false);
    }

    /**
     * 导出PDF报告：第一页为设备信息、统计与曲线图，后续页为数据表格
     */
    public void exportPDF(List<DataPointDTO> list, ResourceBundle bundle) throws IOException {
        // Writes a protected A4 report: page one holds device info, configuration, statistics, the
        // alarm-zone table and a drawn curve chart, and later pages list every point, 600 per page
        // in five columns of 120 rows. Device, trip and alarm data come from ConfigContext, not
        // from the argument. The list must not be empty, since its last point gives the stop time.
        // The document is saved to the chosen path, or closed when the dialog is cancelled.
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        // 禁止修改、提取内容、填写表单和修改注释
        AccessPermission permission = new AccessPermission();
        permission.setCanModify(false);
        permission.setCanExtractContent(false);
        permission.setCanFillInForm(false);
        permission.setCanModifyAnnotations(false);
        // The policy restricts modifying, copying, form filling and annotating, with a 128-bit
        // key; document.protect applies it only at the end, after every page is written.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("PDF_OWNER_PASSWORD", "", permission);
        policy.setEncryptionKeyLength(128);
        policy.setPermissions(permission);
        PDPageContentStream stream = new PDPageContentStream(document, page);
        // Fonts are loaded as embedded subsets into this document, so the file carries only the
        // glyphs it uses.
        PDType0Font boldFont = PDType0Font.load(document,
                getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont regularFont = PDType0Font.load(document,
                getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
        // The footer goes on page one first; each later table page writes its own footer when it
        // is created.
        PdfUtils.writeFooter(stream, regularFont);
        // A missing logo resource throws FileNotFoundException, which the catch below handles, so
        // the report is still built without the logo.
        try (InputStream logoStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (logoStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            // PDF coordinates start at the bottom left, so y 748 on the 842-point-high A4 page
            // puts the logo near the top right.
            stream.drawImage(PDImageXObject.createFromByteArray(document, logoStream.readAllBytes(), "demo_logo"),
                    452.0F, 748.0F, 94.0F, 67.0F);
        } catch (IOException e) {
            e.printStackTrace();
        }
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String timeZone = deviceInfoDTO.getTimeZone();
        ConfigContext.getDataInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        List<AlarmPointDTO> alarmPointList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
        // 排除温湿度为空或为特殊值的数据点
        List<DataPointDTO> validDataList = DataInfoUtils.convertTemperatureByDeviceConfig(list.stream()
                .filter(point -> point.getTemperature() != null && !isSpecialValue(point.getTemperature())
                        && point.getHumidity() != null && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList()),
                deviceInfoDTO.getTemperatureUnit());
        // validDataList above keeps only points where both readings are present and not special,
        // converted by the device's temperature unit; it feeds limit points, marks and statistics.
        // tableDataList below keeps every point and converts it by the display unit, 1 for °F and
        // 0 otherwise.
        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> tableDataList = DataInfoUtils.convertTemperatureByDeviceConfig(list,
                "\u00b0F".equals(effectiveTempUnit) ? 1 : 0);
        // 设备温度单位与软件显示单位不一致时，需要转换报警阈值
        boolean unitDiffers = deviceInfoDTO.getTemperatureUnit().intValue() == 1 != "\u00b0F".equals(effectiveTempUnit);
        List<AlarmPointDTO> tableAlarmPoints = alarmPointList;
        // Copies the alarm points, converting only temperature thresholds, so the table's red
        // colouring compares like units; the original list still goes to the PdfUtils calls that
        // take alarmPointList.
        if (unitDiffers) {
            tableAlarmPoints = new ArrayList<>();
            for (AlarmPointDTO alarmPoint : alarmPointList) {
                AlarmPointDTO convertedPoint = new AlarmPointDTO();
                convertedPoint.setAlarmStatus(alarmPoint.getAlarmStatus());
                convertedPoint.setAlarmProperty(alarmPoint.getAlarmProperty());
                convertedPoint.setAlarmType(alarmPoint.getAlarmType());
                convertedPoint.setAlarmWay(alarmPoint.getAlarmWay());
                convertedPoint.setAlarmDelay(alarmPoint.getAlarmDelay());
                convertedPoint.setAlarmLabel(alarmPoint.getAlarmLabel());
                convertedPoint.setAlarmFlag(alarmPoint.getAlarmFlag());
                if (alarmPoint.getAlarmProperty().intValue() == 0 && alarmPoint.getAlarmThreshold() != null) {
                    convertedPoint.setAlarmThreshold(BigDecimal.valueOf(DataInfoUtils.convertAlarmThreshold(
                            alarmPoint.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit().intValue(),
                            effectiveTempUnit)));
                } else {
                    convertedPoint.setAlarmThreshold(alarmPoint.getAlarmThreshold());
                }
                tableAlarmPoints.add(convertedPoint);
            }
        }
        // Limit points are computed from the device-unit validDataList and the unconverted alarm
        // points with a fixed USB_V1 protocol.
        List<LimitPointDTO> limitPoints = AlarmTriggerUtils.listLimitData(validDataList, alarmPointList,
                ProtocolType.USB_V1);
        ProtocolType protocolType = ConfigContext.getProtocolType();
        int collectInterval = deviceInfoDTO.getCollectInterval();
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        int secondInterval = deviceSetDTO.getSecondInterval();
        // Each text item gets its own beginText/endText block, so each newLineAtOffset is an
        // absolute position in points from the bottom left of the page.
        stream.beginText();
        stream.setFont(boldFont, 34.0F);
        stream.newLineAtOffset(37.0F, 769.0F);
        stream.showText(bundle.getString("pdf.title"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 7.0F);
        stream.newLineAtOffset(44.0F, 734.0F);
        stream.showText(bundle.getString("pdf.fileCreatAt"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 7.0F);
        stream.newLineAtOffset(197.0F, 734.0F);
        deviceInfoDTO.getDataFormat().intValue();
        stream.showText("[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        stream.endText();
        // The creation time is the current time converted to the display zone and formatted with
        // the user pattern.
        String createdAt = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        stream.beginText();
        stream.setFont(regularFont, 7.0F);
        stream.newLineAtOffset(120.0F, 734.0F);
        stream.showText(createdAt);
        stream.endText();
        // A dashed 0.2-point box frames the info area from y 394 to 729; the rules below split it
        // into rows and three columns.
        stream.setLineWidth(0.2F);
        stream.setLineDashPattern(new float[]{2.0F, 2.0F}, 0.0F);
        stream.moveTo(39.0F, 729.0F);
        stream.lineTo(544.0F, 729.0F);
        stream.lineTo(544.0F, 394.0F);
        stream.lineTo(39.0F, 394.0F);
        stream.lineTo(39.0F, 729.0F);
        stream.stroke();
        PdfUtils.drawHorizontalLine(stream, 39.0F, 544.0F, 677.0F);
        PdfUtils.drawHorizontalLine(stream, 39.0F, 544.0F, 620.0F);
        PdfUtils.drawHorizontalLine(stream, 39.0F, 544.0F, 500.0F);
        PdfUtils.drawVerticalLine(stream, 207.0F, 620.0F, 500.0F);
        PdfUtils.drawVerticalLine(stream, 376.0F, 620.0F, 500.0F);
        stream.beginText();
        stream.setFont(boldFont, 12.0F);
        stream.newLineAtOffset(49.0F, 713.0F);
        stream.showText(bundle.getString("pdf.deviceInfo"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 698.0F);
        stream.showText(bundle.getString("pdf.deviceName"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 698.0F);
        stream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 689.0F);
        stream.showText(bundle.getString("pdf.serialNumber"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 689.0F);
        stream.showText(String.valueOf(deviceInfoDTO.getDeviceSn()));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(217.0F, 698.0F);
        stream.showText(bundle.getString("pdf.probeType"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 698.0F);
        if (deviceInfoDTO.getSensorType().intValue() == 1) {
            stream.showText(bundle.getString("pdf.probeType.inner"));
        } else {
            stream.showText(bundle.getString("pdf.probeType.external"));
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(217.0F, 689.0F);
        stream.showText(bundle.getString("pdf.tripDesc"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 689.0F);
        String tripDesc = tripInfoDTO.getTripDesc();
        // Font widths are in thousandths of an em, so width ÷ 1000 × 8 gives points; wrapping
        // starts only when the whole description is wider than 195 points.
        float maxDescWidth = 195.0F;
        float descFontSize = 8.0F;
        // 行程描述超出宽度时按字符自动换行
        if (regularFont.getStringWidth(tripDesc) / 1000.0F * descFontSize > maxDescWidth) {
            StringBuilder lineBuilder = new StringBuilder();
            float lineWidth = 0.0F;
            boolean firstLine = true;
            for (int charIndex = 0; charIndex < tripDesc.length(); charIndex++) {
                String character = String.valueOf(tripDesc.charAt(charIndex));
                float charWidth = regularFont.getStringWidth(character) / 1000.0F * descFontSize;
                if (lineWidth + charWidth > maxDescWidth && lineBuilder.length() > 0) {
                    if (firstLine) {
                        stream.showText(lineBuilder.toString());
                        firstLine = false;
                    } else {
                        stream.newLineAtOffset(0.0F, -10.0F);
                        stream.showText(lineBuilder.toString());
                    }
                    lineBuilder = new StringBuilder();
                    lineWidth = 0.0F;
                }
                lineBuilder.append(character);
                lineWidth += charWidth;
            }
            if (lineBuilder.length() > 0) {
                if (firstLine) {
                    stream.showText(lineBuilder.toString());
                } else {
                    stream.newLineAtOffset(0.0F, -10.0F);
                    stream.showText(lineBuilder.toString());
                }
            }
        } else {
            stream.showText(tripDesc);
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(385.0F, 698.0F);
        stream.showText(bundle.getString("pdf.firmware"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(459.0F, 698.0F);
        stream.showText("V 2.0");
        stream.endText();
        PdfUtils.isShowAlarmStatus(stream, document, collectInterval, secondInterval, alarmPointList, limitPoints);
        stream.beginText();
        stream.setFont(boldFont, 12.0F);
        stream.newLineAtOffset(49.0F, 661.0F);
        stream.showText(bundle.getString("pdf.markEvent"));
        stream.endText();
        PdfUtils.addMarkedDataToPDF(stream, deviceInfoDTO, validDataList, regularFont, ConfigContext.getMarkList(), ConfigContext.getProtocolType());
        stream.beginText();
        stream.setFont(boldFont, 10.0F);
        stream.newLineAtOffset(49.0F, 603.0F);
        stream.showText(bundle.getString("pdf.configuration"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 588.0F);
        stream.showText(bundle.getString("pdf.startMode"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 588.0F);
        // Start mode codes 1, 2 and 4 select the button, software and timed-start texts; any other
        // code leaves the field blank.
        int startMode = deviceInfoDTO.getStartMode();
        if (startMode == 1) {
            stream.showText(bundle.getString("pdf.button"));
        } else if (startMode == 2) {
            stream.showText(bundle.getString("pdf.software"));
        } else if (startMode == 4) {
            stream.showText(bundle.getString("pdf.timedStart"));
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 577.0F);
        stream.showText(bundle.getString("pdf.startDelay"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 577.0F);
        // The delay prints as the raw number followed by the localized minute suffix.
        stream.showText(deviceInfoDTO.getStartDelay() + bundle.getString("pdf.minute"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 566.0F);
        stream.showText(bundle.getString("pdf.timeZone"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 566.0F);
        stream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 555.0F);
        stream.showText(bundle.getString("pdf.logInterval"));
        stream.endText();
        // A second interval of 1 or 2 switches the interval text to the hours, minutes and seconds
        // form.
        boolean useSeconds = secondInterval == 1 || secondInterval == 2;
        String logInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), useSeconds);
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 555.0F);
        stream.showText(logInterval);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 544.0F);
        stream.showText(bundle.getString("pdf.stopMode"));
        stream.endText();
        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 544.0F);
        // Checked in order: a temporary report with status 252, then a software stop with status
        // 4, then a button stop (shown as software when the status is 4), then USB; other
        // combinations print nothing.
        if (temporaryReport == 1 && deviceStatus == 252) {
            stream.showText(bundle.getString("pdf.temporary"));
        } else if (stopMode == 2 && deviceStatus == 4) {
            stream.showText(bundle.getString("pdf.software"));
        } else if (stopMode == 1) {
            if (deviceStatus == 4) {
                stream.showText(bundle.getString("pdf.software"));
            } else {
                stream.showText(bundle.getString("pdf.button"));
            }
        } else if (stopMode == 4) {
            stream.showText("USB");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 533.0F);
        stream.showText(bundle.getString("pdf.startTime"));
        stream.endText();
        stream.beginText();
        // The start time comes from device info, not from the first point, converted from the
        // device zone to display time.
        String startTimeText = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone)
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 533.0F);
        stream.showText(startTimeText);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 522.0F);
        stream.showText(bundle.getString("pdf.stopTime"));
        stream.endText();
        // The last element of list gives the stop time, so the list must not be empty.
        String stopTimeText = DataInfoUtils.convertToDisplayTime(list.get(list.size() - 1).getDataTime(), timeZone)
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 522.0F);
        stream.showText(stopTimeText);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 511.0F);
        stream.showText(bundle.getString("pdf.elapsedTime"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 511.0F);
        // Elapsed time is computed over the full list, special values included.
        stream.showText(String.valueOf(DeviceInfoUtils.calculateFormattedDuration(list, useSeconds)));
        stream.endText();
        String statsTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics use validDataList converted from the device unit to the display unit; the MKT
        // line further down is printed only when the colour map has an mktRed key.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(DataInfoUtils.convertTemperatureToSoftwareUnit(
                validDataList, deviceInfoDTO.getTemperatureUnit(), statsTempUnit), deviceProperty);
        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal avgTemperature = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();
        // Null statistics are passed as 0.0 to the colour check, which decides per value whether
        // its text is red.
        Map<String, Boolean> temperatureColors = PdfUtils.checkAlarmColorStatus(alarmPointList,
                maxTemperature != null ? maxTemperature.doubleValue() : 0.0,
                minTemperature != null ? minTemperature.doubleValue() : 0.0, mkt,
                avgTemperature != null ? avgTemperature.doubleValue() : 0.0, 0);
        Map<String, Boolean> humidityColors = PdfUtils.checkAlarmColorStatus(alarmPointList,
                maxHumidity != null ? maxHumidity.doubleValue() : 0.0,
                minHumidity != null ? minHumidity.doubleValue() : 0.0, 0.0,
                avgHumidity != null ? avgHumidity.doubleValue() : 0.0, 1);
        stream.beginText();
        stream.setFont(boldFont, 10.0F);
        stream.newLineAtOffset(217.0F, 603.0F);
        if (deviceProperty == 0 || deviceProperty == 2) {
            stream.showText(bundle.getString("pdf.temperatureInfo"));
        }
        stream.endText();
        if (deviceProperty == 0 || deviceProperty == 2) {
            String tempUnit = statsTempUnit;
            PdfUtils.setValueColor(stream, temperatureColors.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.highest"), maxTemperature + tempUnit,
                    217.0F, 588.0F, regularFont);
            PdfUtils.setValueColor(stream, temperatureColors.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.lowest"), minTemperature + tempUnit,
                    217.0F, 577.0F, regularFont);
            PdfUtils.setValueColor(stream, temperatureColors.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.average"), avgTemperature + tempUnit,
                    217.0F, 566.0F, regularFont);
            if (temperatureColors.containsKey("mktRed")) {
                PdfUtils.setValueColor(stream, temperatureColors.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.mkt"), mkt + tempUnit, 217.0F,
                        555.0F, regularFont);
            }
            // Resets the fill to black after setValueColor may have changed it.
            stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(217.0F, 544.0F);
            stream.showText(bundle.getString("pdf.alarmAt"));
            stream.endText();
        }
        // The first limit point with property 0 gives the temperature alarm time; a single space
        // is written when there is none.
        List<LimitPointDTO> temperatureLimitPoints = limitPoints.stream()
                .filter(point -> point.getAlarmProperty().intValue() == 0)
                .collect(Collectors.toList());
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 544.0F);
        if (!temperatureLimitPoints.isEmpty()) {
            stream.showText(DataInfoUtils.convertToDisplayTime(temperatureLimitPoints.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())));
        } else {
            stream.showText(" ");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(217.0F, 533.0F);
        stream.showText(bundle.getString("pdf.dataPoints"));
        stream.endText();
        // Counts points that have any temperature, special values included, unlike the statistics
        // list.
        List<DataPointDTO> temperaturePoints = list.stream().filter(point -> point.getTemperature() != null)
                .collect(Collectors.toList());
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 533.0F);
        stream.showText(String.valueOf(temperaturePoints.size()));
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 10.0F);
        stream.newLineAtOffset(385.0F, 603.0F);
        if (deviceProperty == 1 || deviceProperty == 2) {
            stream.showText(bundle.getString("pdf.humidityInfo"));
        }
        stream.endText();
        if (deviceProperty == 1 || deviceProperty == 2) {
            PdfUtils.setValueColor(stream, humidityColors.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.highest"), maxHumidity + " %", 385.0F,
                    588.0F, regularFont);
            PdfUtils.setValueColor(stream, humidityColors.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.lowest"), minHumidity + " %", 385.0F,
                    577.0F, regularFont);
            PdfUtils.setValueColor(stream, humidityColors.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.average"), avgHumidity + " %", 385.0F,
                    566.0F, regularFont);
            stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(385.0F, 555.0F);
            stream.showText(bundle.getString("pdf.alarmAt"));
            stream.endText();
        }
        List<LimitPointDTO> humidityLimitPoints = limitPoints.stream()
                .filter(point -> point.getAlarmProperty().intValue() == 1)
                .collect(Collectors.toList());
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(459.0F, 555.0F);
        if (!humidityLimitPoints.isEmpty()) {
            stream.showText(DataInfoUtils.convertToDisplayTime(humidityLimitPoints.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())));
        } else {
            stream.showText(" ");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(385.0F, 544.0F);
        // On temperature-only devices the humidity data-points label is an empty string.
        if (deviceProperty == 0) {
            stream.showText("");
        } else if (deviceProperty == 1) {
            stream.showText(bundle.getString("pdf.dataPoints"));
        } else if (deviceProperty == 2) {
            stream.showText(bundle.getString("pdf.dataPoints"));
        }
        stream.endText();
        List<DataPointDTO> humidityPoints = list.stream().filter(point -> point.getHumidity() != null)
                .collect(Collectors.toList());
        if (!humidityPoints.isEmpty()) {
            int humidityCount = humidityPoints.size();
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(459.0F, 544.0F);
            if (deviceProperty == 0) {
                stream.showText("");
            } else if (deviceProperty == 1) {
                stream.showText(String.valueOf(humidityCount));
            } else if (deviceProperty == 2) {
                stream.showText(String.valueOf(humidityCount));
            }
            stream.endText();
        } else {
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(459.0F, 544.0F);
            stream.showText(" ");
            stream.endText();
        }
        // 报警区域表格
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(49.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmZone"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 470.0F);
        stream.showText("H3:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 460.0F);
        stream.showText("H2:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 450.0F);
        stream.showText("H1:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 440.0F);
        stream.showText(bundle.getString("pdf.idealRegion"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 430.0F);
        stream.showText("L1:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 420.0F);
        stream.showText("L2:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 410.0F);
        stream.showText("L3:");
        stream.endText();
        // 1 when the display unit is Fahrenheit; used for the threshold column and the unit label
        // above the chart.
        int fahrenheitFlag = "\u00b0F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(123.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmLimit"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 470.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "H3", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 460.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "H2", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 450.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "H1", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 430.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "L1", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 420.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "L2", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 410.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "L3", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(197.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmDelay"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 470.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "H3");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 460.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "H2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 450.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "H1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 430.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "L1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 420.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "L2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 410.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "L3");
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(271.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmType"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 470.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "H3");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 460.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "H2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 450.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "H1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 430.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "L1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 420.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "L2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 410.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "L3");
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(345.0F, 486.0F);
        stream.showText(bundle.getString("pdf.totalTime"));
        stream.endText();
        // Total-time values are red for the H rows, black for the ideal row and red again for the
        // L rows.
        stream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
        String h3Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "H3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 470.0F);
        stream.showText(h3Time);
        stream.endText();
        String h2Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "H2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 460.0F);
        stream.showText(h2Time);
        stream.endText();
        String h1Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "H1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 450.0F);
        stream.showText(h1Time);
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        // Time without alarm is computed from the limit points over the whole list size.
        String normalTime = PdfUtils.calculateNonExceedingTime(collectInterval, secondInterval, limitPoints,
                list.size(), list, alarmPointList);
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 440.0F);
        stream.showText(normalTime);
        stream.endText();
        stream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
        String l1Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "L1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 430.0F);
        stream.showText(l1Time);
        stream.endText();
        String l2Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "L2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 420.0F);
        stream.showText(l2Time);
        stream.endText();
        String l3Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "L3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 410.0F);
        stream.showText(l3Time);
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        // 俄语文本较长，调整列位置
        boolean isRussian = "ru".equals(bundle.getLocale().getLanguage());
        // Example: for Russian the violations column starts at 420 and the status column at 476,
        // otherwise at 427 and 501.
        int violationsX = isRussian ? 420 : 427;
        int statusTitleX = isRussian ? 476 : 501;
        int statusX = isRussian ? 476 : 501;
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(violationsX, 486.0F);
        stream.showText(bundle.getString("pdf.violations"));
        stream.endText();
        stream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
        Optional<Integer> h3Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "H3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 470.0F);
        // ifPresentOrElse takes lambdas that cannot throw checked exceptions, so IOException is
        // wrapped unchecked; an empty Optional writes an empty string.
        h3Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> h2Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "H2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 460.0F);
        h2Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> h1Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "H1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 450.0F);
        h1Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> l1Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "L1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 430.0F);
        l1Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> l2Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "L2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 420.0F);
        l2Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> l3Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "L3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 410.0F);
        l3Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(statusTitleX, 486.0F);
        stream.showText(bundle.getString("pdf.status"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 470.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "H3");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 460.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "H2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 450.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "H1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 430.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "L1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 420.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "L2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 410.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "L3");
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        stream.beginText();
        stream.setFont(regularFont, 10.0F);
        stream.newLineAtOffset(30.0F, 363.0F);
        if (fahrenheitFlag == 0) {
            stream.showText("[\u00b0C]");
        } else {
            stream.showText("[\u00b0F]");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 10.0F);
        stream.newLineAtOffset(530.0F, 363.0F);
        stream.showText("[RH%]");
        stream.endText();
        // 曲线图例位置
        int tempNormalLineX = isRussian ? 99 : 87;
        int humiNormalLineX = isRussian ? 347 : 382;
        int tempNormalTextX = isRussian ? 58 : 58;
        int humiNormalTextX = isRussian ? 305 : 353;
        int tempAlarmLineX = isRussian ? 182 : 134;
        int humiAlarmLineX = isRussian ? 431 : 429;
        int tempAlarmTextX = isRussian ? 115 : 110;
        int humiAlarmTextX = isRussian ? 362 : 405;
        int tempErrorLineX = isRussian ? 261 : 209;
        int humiErrorLineX = isRussian ? 506 : 504;
        int tempErrorTextX = isRussian ? 197 : 162;
        int humiErrorTextX = isRussian ? 445 : 457;
        stream.setLineWidth(2.0F);
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.moveTo(tempNormalLineX, 369.0F);
        stream.lineTo(tempNormalLineX + 12, 369.0F);
        stream.stroke();
        stream.setStrokingColor(0.0F, 0.635F, 0.91F);
        stream.setLineWidth(2.0F);
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.moveTo(humiNormalLineX, 369.0F);
        stream.lineTo(humiNormalLineX + 12, 369.0F);
        stream.stroke();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(tempNormalTextX, 366.0F);
        stream.showText(bundle.getString("pdf.normal"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(humiNormalTextX, 366.0F);
        stream.showText(bundle.getString("pdf.normal"));
        stream.endText();
        stream.setStrokingColor(1.0F, 0.0F, 0.0F);
        stream.moveTo(tempAlarmLineX, 369.0F);
        stream.lineTo(tempAlarmLineX + 12, 369.0F);
        stream.stroke();
        stream.setStrokingColor(0.0F, 0.0F, 1.0F);
        stream.moveTo(humiAlarmLineX, 369.0F);
        stream.lineTo(humiAlarmLineX + 12, 369.0F);
        stream.stroke();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(tempAlarmTextX, 366.0F);
        stream.showText(bundle.getString("pdf.alarm"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(humiAlarmTextX, 366.0F);
        stream.showText(bundle.getString("pdf.alarm"));
        stream.endText();
        // Yellow dashed swatches stand for error or pause segments in both legends.
        stream.setStrokingColor(1.0F, 1.0F, 0.0F);
        stream.setLineDashPattern(new float[]{2.0F, 2.0F}, 0.0F);
        stream.moveTo(tempErrorLineX, 369.0F);
        stream.lineTo(tempErrorLineX + 12, 369.0F);
        stream.stroke();
        stream.setStrokingColor(1.0F, 1.0F, 0.0F);
        stream.setLineDashPattern(new float[]{2.0F, 2.0F}, 0.0F);
        stream.moveTo(humiErrorLineX, 369.0F);
        stream.lineTo(humiErrorLineX + 12, 369.0F);
        stream.stroke();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(tempErrorTextX, 366.0F);
        stream.showText(bundle.getString("pdf.errorOrPause"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(humiErrorTextX, 366.0F);
        stream.showText(bundle.getString("pdf.errorOrPause"));
        stream.endText();
        // 曲线图边框与网格
        stream.setStrokingColor(0.0F, 0.0F, 0.0F);
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.setLineWidth(0.5F);
        // Chart frame spanning x 58 to 518 and y 97 to 353.
        stream.moveTo(58.0F, 353.0F);
        stream.lineTo(518.0F, 353.0F);
        stream.lineTo(518.0F, 97.0F);
        stream.lineTo(58.0F, 97.0F);
        stream.closePath();
        stream.stroke();
        stream.setLineWidth(0.1F);
        stream.setLineDashPattern(new float[]{1.0F, 3.0F}, 0.0F);
        // Nineteen dotted vertical lines every 23 points from x 81, and during the first 11 passes
        // dotted horizontal lines every 24 points from y 105.
        for (int gridIndex = 0; gridIndex < 19; gridIndex++) {
            if (gridIndex < 11) {
                stream.moveTo(58.0F, 105 + gridIndex * 24);
                stream.lineTo(518.0F, 105 + gridIndex * 24);
                stream.stroke();
            }
            stream.moveTo(81 + gridIndex * 23, 353.0F);
            stream.lineTo(81 + gridIndex * 23, 97.0F);
            stream.stroke();
        }
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.setLineWidth(0.5F);
        // Rule at y 42 above the footer area.
        stream.moveTo(39.0F, 42.0F);
        stream.lineTo(544.0F, 42.0F);
        stream.stroke();
        String chartTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> chartData = DataInfoUtils.convertTemperatureToSoftwareUnit(list,
                deviceInfoDTO.getTemperatureUnit(), chartTempUnit);
        // Same copy as tableAlarmPoints but always built, converting temperature thresholds to
        // chartTempUnit for the drawn chart.
        List<AlarmPointDTO> chartAlarmPoints = new ArrayList<>();
        for (AlarmPointDTO alarmPoint : alarmPointList) {
            AlarmPointDTO convertedPoint = new AlarmPointDTO();
            convertedPoint.setAlarmStatus(alarmPoint.getAlarmStatus());
            convertedPoint.setAlarmProperty(alarmPoint.getAlarmProperty());
            convertedPoint.setAlarmType(alarmPoint.getAlarmType());
            convertedPoint.setAlarmWay(alarmPoint.getAlarmWay());
            convertedPoint.setAlarmDelay(alarmPoint.getAlarmDelay());
            convertedPoint.setAlarmLabel(alarmPoint.getAlarmLabel());
            convertedPoint.setAlarmFlag(alarmPoint.getAlarmFlag());
            if (alarmPoint.getAlarmProperty().intValue() == 0 && alarmPoint.getAlarmThreshold() != null) {
                convertedPoint.setAlarmThreshold(BigDecimal.valueOf(DataInfoUtils.convertAlarmThreshold(
                        alarmPoint.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit().intValue(),
                        chartTempUnit)));
            } else {
                convertedPoint.setAlarmThreshold(alarmPoint.getAlarmThreshold());
            }
            chartAlarmPoints.add(convertedPoint);
        }
        PdfUtils.drawAxes(stream, chartData, chartAlarmPoints, deviceInfoDTO, protocolType, regularFont);
        PdfUtils.drawTemperatureGraph(stream, deviceInfoDTO, chartData, chartAlarmPoints,
                deviceInfoDTO.getDeviceProperty(), regularFont);
        // Page one's stream is closed before a stream is opened for the next page.
        stream.close();
        // 数据表格页
        PDPage dataPage = new PDPage(PDRectangle.A4);
        document.addPage(dataPage);
        PDPageContentStream tableStream = new PDPageContentStream(document, dataPage);
        PdfUtils.writeFooter(tableStream, regularFont);
        String deviceSn = deviceInfoDTO.getDeviceSn();
        tableStream.beginText();
        tableStream.setFont(regularFont, 8.0F);
        tableStream.newLineAtOffset(29.0F, 808.0F);
        tableStream.showText(bundle.getString("pdf.deviceID") + deviceSn);
        tableStream.endText();
        LocalDateTime createTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        String createTimeText = createTime
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        tableStream.beginText();
        tableStream.setFont(regularFont, 8.0F);
        tableStream.newLineAtOffset(29.0F, 798.0F);
        tableStream.showText(bundle.getString("pdf.fileCreatTime") + createTimeText);
        tableStream.endText();
        // The header note names the effective zone and the upper-cased pattern, for example
        // [YYYY-MM-DD HH:MM:SS] for yyyy-MM-dd HH:mm:ss.
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        tableStream.beginText();
        tableStream.setFont(regularFont, 8.0F);
        tableStream.newLineAtOffset(29.0F, 788.0F);
        tableStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2") + "["
                + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        tableStream.endText();
        tableStream.setLineWidth(0.2F);
        tableStream.setStrokingColor(0.0F, 0.0F, 0.0F);
        float tableX = 28.0F;
        float tableY = 760.0F;
        float columnWidth = 108.0F;
        float rowHeight = 6.0F;
        int rowsPerColumn = 120;
        int columnCount = 5;
        // Table frame: the top line is 22 points above tableY and the bottom is 120 rows × 6
        // points below it, at y 40.
        PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 22.0F);
        PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth,
                tableY - rowHeight * rowsPerColumn);
        for (int columnIndex = 0; columnIndex <= columnCount; columnIndex++) {
            PdfUtils.drawVerticalLine(tableStream, tableX + columnIndex * columnWidth, tableY + 22.0F,
                    tableY - rowHeight * rowsPerColumn);
        }
        PdfUtils.writeTableHeader(tableStream, tableX, tableY, columnWidth, columnCount, effectiveTempUnit,
                deviceProperty, ProtocolType.USB_V1, bundle, regularFont);
        PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 6.0F);
        int rowsOnPage = 0;
        // Index to cell: column = index / 120 % 5 and row = index % 120. Example: index 250 gives
        // column 2, row 10, drawn at x 244 and y 700.
        for (int index = 0; index < tableDataList.size(); index++) {
            DataPointDTO point = tableDataList.get(index);
            int column = index / rowsPerColumn % columnCount;
            int row = index % rowsPerColumn;
            float cellX = tableX + column * columnWidth;
            float cellY = tableY - row * rowHeight;
            // Only the temperature decides whether a row is special; its text then also fills the
            // humidity cell on humidity and combined devices.
            String specialValueType = PdfUtils.getSpecialValueType(point.getTemperature());
            LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone);
            if (specialValueType != null) {
                tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                String dateText = displayTime.toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                // Time is always 24-hour HH:mm:ss whatever the user pattern; only the date follows
                // the date-only pattern.
                String timeText = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                PdfUtils.writeText(tableStream, dateText, cellX + 7.0F, cellY, regularFont);
                PdfUtils.writeText(tableStream, timeText, cellX + 41.0F, cellY, regularFont);
                PdfUtils.writeText(tableStream, specialValueType, cellX + 68.0F, cellY, regularFont);
                if (deviceProperty != 2 && deviceProperty != 1) {
                    PdfUtils.writeText(tableStream, "", cellX + 87.0F, cellY, regularFont);
                } else {
                    PdfUtils.writeText(tableStream, specialValueType, cellX + 87.0F, cellY, regularFont);
                }
            } else {
                String dateText = displayTime.toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                String timeText = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                // Colouring compares table values with tableAlarmPoints, whose temperature
                // thresholds are in the display unit whenever the units differ.
                boolean temperatureAlarm = PdfUtils.checkAlarm(point.getTemperature(), 0, tableAlarmPoints);
                boolean humidityAlarm = PdfUtils.checkAlarm(point.getHumidity(), 1, tableAlarmPoints);
                tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                PdfUtils.writeText(tableStream, dateText, cellX + 7.0F, cellY, regularFont);
                PdfUtils.writeText(tableStream, timeText, cellX + 41.0F, cellY, regularFont);
                if (temperatureAlarm) {
                    tableStream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
                } else {
                    tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                }
                // Locale.US keeps a dot separator; the value is already converted to the display
                // unit.
                PdfUtils.writeText(tableStream, String.format(Locale.US, "%.1f", point.getTemperature()),
                        cellX + 68.0F, cellY, regularFont);
                // Humidity is written only for humidity or combined devices, while temperature is
                // written for every device property.
                if (deviceProperty == 1 || deviceProperty == 2) {
                    if (humidityAlarm) {
                        tableStream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
                    } else {
                        tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                    }
                    PdfUtils.writeText(tableStream, String.format(Locale.US, "%.1f", point.getHumidity()),
                            cellX + 87.0F, cellY, regularFont);
                }
            }
            tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
            tableStream.setLineDashPattern(new float[0], 0.0F);
            tableStream.setLineWidth(0.5F);
            tableStream.moveTo(39.0F, 32.0F);
            tableStream.lineTo(544.0F, 32.0F);
            tableStream.stroke();
            // After 600 rows the stream is closed and a new page gets the same header, grid and
            // footer. Because 600 is a multiple of the 120 × 5 cycle, the column and row formula
            // starts again at the top left.
            rowsOnPage++;
            // 当前页写满后新建一页
            if (rowsOnPage >= rowsPerColumn * columnCount) {
                tableStream.close();
                PDPage nextPage = new PDPage(PDRectangle.A4);
                document.addPage(nextPage);
                tableStream = new PDPageContentStream(document, nextPage);
                tableStream.setLineWidth(0.2F);
                tableStream.setStrokingColor(0.0F, 0.0F, 0.0F);
                tableY = 760.0F;
                tableStream.beginText();
                tableStream.setFont(regularFont, 8.0F);
                tableStream.newLineAtOffset(29.0F, 808.0F);
                tableStream.showText(bundle.getString("pdf.deviceID") + deviceSn);
                tableStream.endText();
                String headerTimeText = createTime
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
                tableStream.beginText();
                tableStream.setFont(regularFont, 8.0F);
                tableStream.newLineAtOffset(29.0F, 798.0F);
                tableStream.showText(bundle.getString("pdf.fileCreatTime") + headerTimeText);
                tableStream.endText();
                tableStream.beginText();
                tableStream.setFont(regularFont, 8.0F);
                tableStream.newLineAtOffset(29.0F, 788.0F);
                tableStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2")
                        + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
                tableStream.endText();
                PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 22.0F);
                PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth,
                        tableY - rowHeight * rowsPerColumn);
                for (int lineIndex = 0; lineIndex <= columnCount; lineIndex++) {
                    PdfUtils.drawVerticalLine(tableStream, tableX + lineIndex * columnWidth, tableY + 22.0F,
                            tableY - rowHeight * rowsPerColumn);
                }
                PdfUtils.writeTableHeader(tableStream, tableX, tableY, columnWidth, columnCount, effectiveTempUnit,
                        deviceProperty, ProtocolType.USB_V1, bundle, regularFont);
                PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 6.0F);
                PdfUtils.writeFooter(tableStream, regularFont);
                rowsOnPage = 0;
            }
        }
        tableStream.close();
        // If protection fails, the warning is logged and the document is still saved without
        // protection.
        try {
            document.protect(policy);
        } catch (Exception e) {
            LoggingUtils.warn("PDF\u52a0\u5bc6\u5931\u8d25: " + e.getMessage());
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("\u4fdd\u5b58 PDF \u6587\u4ef6");
        chooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("PDF \u6587\u4ef6 (*.pdf)", "*.pdf"));
        String fileSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        chooser.setInitialFileName((fileSn != null ? fileSn : "chart") + "_"
                + createTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".pdf");
        // The dialog opens only after the whole document is built, so cancelling discards that
        // work and just closes the document.
        File file = chooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            document.save(file.getAbsolutePath());
            document.close();
            System.out.println("PDF \u521b\u5efa\u6210\u529f\uff0c\u8def\u5f84\u4e3a: " + file.getAbsolutePath());
        } else {
            document.close();
            System.out.println("\u7528\u6237\u53d6\u6d88\u4e86\u4fdd\u5b58\u64cd\u4f5c\u3002");
        }
    }

    // ==================== 导出功能 ====================

    /**
     * 导出为CSV格式
     */
    public void exportCSV(List<DataPointDTO> dataPoints) {
        // Builds a UTF-8 CSV report after the save dialog: notes, device configuration, a logging
        // summary by device property, then one row per point with date, time, value and Normal or
        // Alarm status. Statistics use only points where neither reading is special; rows include
        // special values shown as Pause or Error. Nothing is written when the dialog is cancelled.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));

        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;
        // The default name uses the raw local time, with the device SN or chart as prefix.
        String defaultFileName = (deviceSn != null ? deviceSn : "chart") + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv";
        fileChooser.setInitialFileName(defaultFileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            StringBuilder csv = new StringBuilder();
            DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
            // Device zone used to convert every stored time to display time below.
            String timeZone = deviceInfoDTO.getTimeZone();
            ConfigContext.getDataInfoDTO();

            DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
            List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

            // 计算统计信息
            List<DataPointDTO> nonSpecialPoints = dataPoints.stream()
                    .filter(p -> !isSpecialValue(p.getTemperature()) && !isSpecialValue(p.getHumidity()))
                    .collect(Collectors.toList());

            // 转换温度单位到软件配置单位（国际化）
            List<DataPointDTO> convertedNonSpecialPoints = DataInfoUtils.convertTemperatureByDeviceConfig(nonSpecialPoints, deviceInfoDTO.getTemperatureUnit());
            // Both lists go through two steps, first by device unit and then from the device unit
            // to the display unit; stats read the non-special result and rows read the full one.
            // The non-special list drops any point whose temperature or humidity is null or
            // special.
            List<DataPointDTO> convertedAllPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceInfoDTO.getTemperatureUnit());

            // 转换到软件配置单位用于导出（基于当前选择的单位）
            String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            List<DataPointDTO> exportNonSpecialPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(convertedNonSpecialPoints, deviceInfoDTO.getTemperatureUnit(), tempUnit);
            List<DataPointDTO> exportAllPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(convertedAllPoints, deviceInfoDTO.getTemperatureUnit(), tempUnit);

            // 标题部分
            csv.append("Data Report\n");
            csv.append("\n");

            // 获取当前日期格式

            String tempUnitForStatistics = tempUnit;

            // Replacing yy with yyyy widens the year: dd/MM/yy HH:mm:ss becomes dd/MM/yyyy
            // HH:mm:ss.
            DateTimeFormatter dataTimeFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

            // Date part of the pattern, upper-cased for the header: DD/MM/YYYY for the example
            // above.
            String currentDateFormat = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase().split(" ")[0];
            csv.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                    DateFormatManager.getInstance().getEffectiveTimezone(), currentDateFormat)).append("\n");

            // 使用 dataPoints 的最后一条数据的时间格式
            DataPointDTO lastPoint = dataPoints.get(dataPoints.size() - 1); // 取 dataPoints 的最后一条数据
            // The last point supplies both the stop time and the data point number, so dataPoints
            // must not be empty.
            String stopTime = DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(), timeZone).format(dataTimeFormatter);
            String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(dataTimeFormatter);
            csv.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csv.append("\n"); // 空行

            // 获取 DeviceSetDTO 数据
            int secondInterval = deviceSetDTO.getSecondInterval();
            // Second intervals 1 or 2 select the hours, minutes and seconds form of the log
            // interval.
            boolean isSecondLogging = (secondInterval == 1 || secondInterval == 2);
            String formattedInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isSecondLogging);

            csv.append("Device Configuration\n");
            // Each line holds two label and value pairs separated by three commas, which leaves
            // two empty cells between them.
            csv.append("Device:").append(",").append(deviceInfoDTO.getProductModel()).append(",,,")
                    .append("Firmware:").append(",").append("V 2.0").append("\n");

            csv.append("Device ID:").append(",").append(deviceInfoDTO.getDeviceSn()).append(",,,")
                    .append("Log Interval/cycle:").append(",").append(formattedInterval).append("\n");

            // 根据 Stop Mode 输出相应的内容
            Integer stopMode = deviceInfoDTO.getStopMode();
            // stopMode is an Integer unboxed for these comparisons; codes other than 1, 2 and 4
            // print Temporary.
            if (stopMode == 1) {
                csv.append("Stop Mode:").append(",").append("Button").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) {
                csv.append("Stop Mode:").append(",").append("Software").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) {
                csv.append("Stop Mode:").append(",").append("USB").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else {
                csv.append("Stop Mode:").append(",").append("Temporary").append(",,,")
                        .append("Start Delay:").append(",")
                        .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            }

            csv.append("\n");

            // 使用转换后的数据计算统计信息
            csv.append("Logging Summary\n");

            // 使用导出格式的统计信息计算（基于软件配置单位）
            DeviceInfoUtils.Stats exportStats = DeviceInfoUtils.calculateStats(exportNonSpecialPoints, deviceInfoDTO.getDeviceProperty());
            BigDecimal maxTemp = exportStats.getMaxTemperature();
            BigDecimal minTemp = exportStats.getMinTemperature();
            BigDecimal avgTemp = exportStats.getAvgTemperature();
            double mkt = exportStats.getMkt(); // 获取 MKT
            BigDecimal maxHumidity = exportStats.getMaxHumidity();
            BigDecimal minHumidity = exportStats.getMinHumidity();
            BigDecimal avgHumidity = exportStats.getAvgHumidity();

            String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone).format(dataTimeFormatter);
            // Data Point is the last point's data number, not the size of the list.
            String dataPointNum = String.valueOf(lastPoint.getDataNum()); // 提取 DataNum 字段并转换为字符串   Data Point:

            if (deviceInfoDTO.getDeviceProperty() == 0) {
                // T模式：温度数据统计
                csv.append("Highest Temperature:").append(",").append(maxTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");

                // 使用 DeviceInfoUtils 提供的方法计算并格式化时间间隔
                String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedAllPoints, isSecondLogging);


                // MKT is a double, so it is appended in Double.toString form.
                csv.append("Mean Kinetic Temperature:").append(",").append(mkt).append(tempUnitForStatistics).append(",,,")
                        .append("Trip Length:").append(",").append(tripLength).append("\n");

            } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                // H模式：湿度数据统计
                csv.append("Highest Humidity:").append(",").append(maxHumidity.toString()).append("%RH").append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHumidity.toString()).append("%RH").append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHumidity.toString()).append("%RH").append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
            } else {
                // TH模式：温度和湿度数据统计
                csv.append("Highest Temperature:").append(",").append(maxTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp).append(tempUnitForStatistics).append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");

                // 使用 DeviceInfoUtils 提供的方法计算并格式化时间间隔
                String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedAllPoints, isSecondLogging);

                csv.append("Mean Kinetic Temperature:").append(",").append(mkt).append(tempUnitForStatistics).append(",,,")
                        .append("Trip Length:").append(",").append(tripLength).append("\n");

                csv.append("Highest Humidity:").append(",").append(maxHumidity.toString()).append("%RH").append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHumidity.toString()).append("%RH").append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHumidity.toString()).append("%RH").append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
            }

            // 表头
            csv.append("\n");
            // The upper-cased date pattern is the first column title, followed by HH:MM:SS.
            if (deviceInfoDTO.getDeviceProperty() == 0) {
                // T模式：年、时、温度、温度状态
                csv.append(currentDateFormat).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append("\n");
            } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                // H模式：年、时、湿度、湿度状态
                csv.append(currentDateFormat).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus").append("\n");
            } else {
                // TH模式：年、时、温度、温度状态、湿度、湿度状态
                csv.append(currentDateFormat).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus").append("\n");
            }

            // 数据行 - 使用所有数据点（包括特殊值）
            for (DataPointDTO point : exportAllPoints) {
                // Date and time come from splitting the formatted text at spaces; a pattern
                // without a space leaves time empty.
                String dataTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone).format(dataTimeFormatter);
                String[] dateTimeParts = dataTime.split(" ");
                String date = dateTimeParts[0];
                String time = dateTimeParts.length > 1 ? dateTimeParts[1] : "";

                if (deviceInfoDTO.getDeviceProperty() == 0) {
                    // T模式：只有温度
                    double tempValue = point.getTemperature().doubleValue();
                    // The double overload uses the same 0.1 windows but has no null case, so every
                    // point needs a temperature here.
                    boolean isTempSpecial = isSpecialValue(tempValue);

                    // 温度值显示：特殊值保持原始值，普通值已在导出前转换到软件配置单位
                    String displayTemp = getValueDisplay(tempValue, true);

                    // 温度状态
                    String tempStatus = isTempSpecial ? "" : "Normal";

                    // 检查温度报警
                    if (!isTempSpecial) {
                        // Status stays empty for special values and becomes Alarm when any enabled
                        // temperature alarm is crossed; thresholds are converted to the display
                        // unit to match the value.
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = DataInfoUtils.convertAlarmThreshold(threshold, deviceInfoDTO.getTemperatureUnit().intValue(), tempUnit);
                                    if (alarm.getAlarmType() == 1 && tempValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && tempValue < thresholdValue) {
                                        tempStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    csv.append(date).append(",")
                            .append(time).append(",")
                            .append(displayTemp).append(",")
                            .append(tempStatus).append("\n");

                } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                    // H模式：只有湿度
                    double humValue = point.getHumidity().doubleValue();
                    boolean isHumiditySpecial = isSpecialValue(humValue);

                    String displayHum = getValueDisplay(humValue, false);
                    String humStatus = isHumiditySpecial ? "" : "Normal";

                    // 检查湿度报警
                    if (!isHumiditySpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = threshold.doubleValue();
                                    if (alarm.getAlarmType() == 1 && humValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && humValue < thresholdValue) {
                                        humStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // H模式下不输出特殊值行
                    if (!isHumiditySpecial) {
                        // Only humidity-only mode drops special rows; temperature-only and
                        // combined modes keep them with an empty status.
                        csv.append(date).append(",")
                                .append(time).append(",")
                                .append(displayHum).append(",")
                                .append(humStatus).append("\n");
                    }

                } else {
                    // TH模式：有温度和湿度
                    double tempValue = point.getTemperature().doubleValue();
                    double humValue = point.getHumidity().doubleValue();

                    boolean isTempSpecial = isSpecialValue(tempValue);
                    boolean isHumiditySpecial = isSpecialValue(humValue);

                    // The TH branch displays values from exportAllPoints as they are, the same
                    // way as T mode.
                    String displayTemp = getValueDisplay(tempValue, true);
                    String displayHum = getValueDisplay(humValue, false);

                    String tempStatus = isTempSpecial ? "" : "Normal";
                    String humStatus = isHumiditySpecial ? "" : "Normal";

                    // 检查报警
                    if (!isTempSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = DataInfoUtils.convertAlarmThreshold(threshold, deviceInfoDTO.getTemperatureUnit().intValue(), tempUnit);
                                    if (alarm.getAlarmType() == 1 && tempValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && tempValue < thresholdValue) {
                                        tempStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!isHumiditySpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                                BigDecimal threshold = alarm.getAlarmThreshold();
                                if (threshold != null) {
                                    double thresholdValue = threshold.doubleValue();
                                    if (alarm.getAlarmType() == 1 && humValue > thresholdValue ||
                                            alarm.getAlarmType() == 0 && humValue < thresholdValue) {
                                        humStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Combined rows have six columns, each reading with its own status.
                    csv.append(date).append(",")
                            .append(time).append(",")
                            .append(displayTemp).append(",")
                            .append(tempStatus).append(",")
                            .append(displayHum).append(",")
                            .append(humStatus).append("\n");
                }
            }

            // 写入文件（添加BOM以支持Excel正确显示UTF-8编码）
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"))) {
                // 写入BOM标记，确保Excel正确识别UTF-8编码
                writer.write('\ufeff');
                writer.write(csv.toString());
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 导出为TXT格式
     */
    public void exportTXT(List<DataPointDTO> dataPoints) {
        // Asks for the path first and returns on cancel, then writes the text from
        // generateTxtReport.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt"));

        // 使用当前时间作为文件名的时间部分
        String currentTimestamp = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        // 获取设备SN
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String deviceSn = deviceInfo != null ? deviceInfo.getDeviceSn() : null;

        // 根据是否有设备SN动态生成文件名
        String fileName = (deviceSn != null ? deviceSn : "chart") + "_" + currentTimestamp + ".txt";
        // The file name timestamp is the current time converted to the display zone, with the
        // device SN or chart as prefix.
        fileChooser.setInitialFileName(fileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file == null) {
            System.out.println("用户取消了保存操作。");
            return;
        }

        // FileWriter uses the platform default charset; try-with-resources closes the file whether
        // writing succeeds or not.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // 生成TXT内容
            String txtContent = generateTxtReport(dataPoints);
            writer.write(txtContent);
        } catch (IOException e) {
            // 写入失败时不做处理
        }
    }

    /**
     * 以TXT格式生成温湿度数据报告
     *
     * @param dataPoints 包含传感器读数的数据点列表
     * @return 生成的 TXT 报告内容
     */
    private String generateTxtReport(List<DataPointDTO> dataPoints) {
        // 使用 StringBuilder 构建报告内容
        StringBuilder txtContent = new StringBuilder();

        // 获取设备信息的相关配置参数
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        // Same data path as exportCSV: statistics come from the non-special points converted to
        // the display unit, rows from every point. This local deviceTimezone shadows the field and
        // comes from ConfigContext. Rows use padded String.format fields, and special values print
        // as Pause or Error with an empty status.
        String deviceTimezone = deviceInfo.getTimeZone(); // 设备时区
        ConfigContext.getDataInfoDTO();

        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

        // 从数据点列表中新建一个过滤后的遍历
        List<DataPointDTO> filteredDataPoints = dataPoints.stream()
                .filter(dataPoint -> !isSpecialValue(dataPoint.getTemperature()) && !isSpecialValue(dataPoint.getHumidity()))
                .collect(Collectors.toList());


        //将设备记录的温度单位转换为原始温度单位，以便统一计算统计量
        filteredDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(filteredDataPoints, deviceInfo.getTemperatureUnit());
        // Both lists are converted by the device unit first and then to the display unit softUnit
        // in the two calls below.
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceInfo.getTemperatureUnit());
        //根据显示单位将温度转换为目标单位
        String softUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        filteredDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfo.getTemperatureUnit(), softUnit);

        convertedDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(convertedDataPoints, deviceInfo.getTemperatureUnit(), softUnit);


        // 3. 构建报告标题部分
        txtContent.append("Data Report\n\n");
        // 定义温度单位
        String unit = softUnit;
        // Same yy to yyyy widening as in exportCSV.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

        // 获取时区信息
        String timeZoneInfo = DateFormatManager.getInstance().getEffectiveTimezone();
        String format = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase() ;
        // 时区和时间格式说明
        String dateFormatType = format.split(" ")[0];
        // The note shows the effective zone and the date part of the pattern in upper case.
        txtContent.append(String.format(
                "Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]", timeZoneInfo, dateFormatType)
        ).append("\n");
        // 4. 格式化开始和结束时间
        DataPointDTO lastDataPoint = dataPoints.get(dataPoints.size() - 1);

        // The last point gives the stop time and the data point number, so dataPoints must not be
        // empty.
        String stopTime = DataInfoUtils.convertToDisplayTime(lastDataPoint.getDataTime(), deviceTimezone).format(formatter);
        String currentTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(formatter);
        txtContent.append("File Created Time: ").append(currentTime).append("\n\n");


        // 5. 获取采样间隔和日志间隔
        int sampleInterval = deviceSetDTO.getSecondInterval();
        boolean isFastTime = (sampleInterval == 1) || (sampleInterval == 2);
        String logInterval = formatLogInterval(deviceInfo.getCollectInterval(), isFastTime);

        // 6. 构建设备配置信息部分
        txtContent.append("Device Configuration\n");
        txtContent.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        txtContent.append("Firmware: ").append("V 2.0").append("\n");
        txtContent.append("Device ID: ").append(deviceInfo.getDeviceSn()).append("\n");
        txtContent.append("Log Interval/cycle: ").append(logInterval).append("\n");

        // 7. 根据停止模式输出对应信息
        switch (deviceInfo.getStopMode()) {
            case 1:
                txtContent.append("Stop Mode: Button\n");
                break;
            case 2:
                txtContent.append("Stop Mode: Software\n");
                break;
            case 4:
                txtContent.append("Stop Mode: USB\n");
                break;
            default:
                txtContent.append("Stop Mode: Temporary\n");
        }
        txtContent.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");

        // 8. 构建记录总结部分
        txtContent.append("Logging Summary\n");
        // Statistics are computed from the filtered points already converted to the display unit.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(filteredDataPoints, deviceInfo.getDeviceProperty());
        // 获取统计数据
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHum = stats.getMaxHumidity();
        BigDecimal minHum = stats.getMinHumidity();
        BigDecimal avgHum = stats.getAvgHumidity();

        // 格式化记录的开始和结束时间
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(), deviceTimezone).format(formatter);
        String dataPointNum = String.valueOf(lastDataPoint.getDataNum());

        if (deviceInfo.getDeviceProperty() == 0) { // 温度记录模式
            // 温度数据摘要部分
            txtContent.append("Highest Temperature: ").append(maxTemp).append(unit).append("\n");
            txtContent.append("Start Time/First Point: ").append(startTime).append("\n");
            txtContent.append("Lowest Temperature: ").append(minTemp).append(unit).append("\n");
            txtContent.append("Stop Time: ").append(stopTime).append("\n");
            txtContent.append("Average Temperature: ").append(avgTemp).append(unit).append("\n");
            txtContent.append("Data Point: ").append(dataPointNum).append("\n");
            txtContent.append("Mean Kinetic Temperature: ").append(mkt).append(unit).append("\n");

            // 数据点表头
            txtContent.append(String.format("%-12s%-10s%-12s%-20s\n",
                    dateFormatType, "HH:MM:SS", "Temperature", "TemperatureStatus"));
        } else if (deviceInfo.getDeviceProperty() == 1) { // 湿度记录模式
            // 湿度数据摘要部分
            txtContent.append("Start Time/First Point: ").append(startTime).append("\n");
            txtContent.append("Stop Time: ").append(stopTime).append("\n");
            txtContent.append("Data Point: ").append(dataPointNum).append("\n");
            txtContent.append("Highest Humidity: ").append(maxHum).append("%RH\n");
            txtContent.append("Lowest Humidity: ").append(minHum).append("%RH\n");
            txtContent.append("Average Humidity: ").append(avgHum).append("%RH\n\n");

            // 数据点表头
            txtContent.append(String.format("%-12s%-10s%-12s%-20s\n",
                    dateFormatType, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else { // 温度 + 湿度模式
            // 温湿度数据摘要部分
            txtContent.append("Highest Temperature: ").append(maxTemp).append(unit).append("\n");
            txtContent.append("Start Time/First Point: ").append(startTime).append("\n");
            txtContent.append("Lowest Temperature: ").append(minTemp).append(unit).append("\n");
            txtContent.append("Stop Time: ").append(stopTime).append("\n");
            txtContent.append("Average Temperature: ").append(avgTemp).append(unit).append("\n");
            txtContent.append("Data Point: ").append(dataPointNum).append("\n");
            txtContent.append("Mean Kinetic Temperature: ").append(mkt).append(unit).append("\n");
            txtContent.append("Highest Humidity: ").append(maxHum).append("%RH\n");
            txtContent.append("Lowest Humidity: ").append(minHum).append("%RH\n");
            txtContent.append("Average Humidity: ").append(avgHum).append("%RH\n\n");

            // 数据点表头
            txtContent.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    dateFormatType, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        // 10. 构建数据点详细信息
        for (DataPointDTO dp : convertedDataPoints) {
            // 格式化时间
            String[] times = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), deviceTimezone).format(formatter).split(" ");
            // times[1] requires the pattern to separate date and time with a space.
            String date = times[0];
            String time = times[1];

            // 获取温湿度值
            double temperature = dp.getTemperature().doubleValue();
            // Both readings are unboxed for every device property, so each point needs a
            // temperature and a humidity here.
            double humidity = dp.getHumidity().doubleValue();

            // 判断温湿度值是否为特殊值
            boolean isSpecialTemperature = isSpecialValue(temperature);
            boolean isSpecialHumidity = isSpecialValue(humidity);

            // 获取温湿度的显示值
            String temperatureDisplay = getValueDisplay(temperature, true);
            String humidityDisplay = getValueDisplay(humidity, false);

            // 获取温湿度状态
            String tempStatus = isSpecialTemperature ? "" : "Normal";
            String humStatus = isSpecialHumidity ? "" : "Normal";

            // 判断温度是否报警
            if (!isSpecialTemperature) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) { // 温度报警
                        BigDecimal alarmTemp = alarm.getAlarmThreshold();
                        if (alarmTemp != null) {
                            double threshold = DataInfoUtils.convertAlarmThreshold(alarmTemp, deviceInfo.getTemperatureUnit().intValue(), softUnit);
                            // Alarm thresholds are converted from the device unit to the display
                            // unit before they are compared with the converted value.
                            if ((alarm.getAlarmType() == 1 && temperature > threshold) ||
                                    (alarm.getAlarmType() == 0 && temperature < threshold)) {
                                tempStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }

            // 判断湿度是否报警
            if (!isSpecialHumidity) {
                for (AlarmPointDTO alarm : alarmPoints) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) { // 湿度报警
                        BigDecimal alarmHum = alarm.getAlarmThreshold();
                        if (alarmHum != null) {
                            // Humidity thresholds are compared unconverted, in percent.
                            double threshold = alarmHum.doubleValue();
                            if ((alarm.getAlarmType() == 1 && humidity > threshold) ||
                                    (alarm.getAlarmType() == 0 && humidity < threshold)) {
                                humStatus = "Alarm";
                                break;
                            }
                        }
                    }
                }
            }

            // 根据设备属性输出不同内容
            if (deviceInfo.getDeviceProperty() == 0) {
                // 输出温度数据
                txtContent.append(String.format("%-16s%-18s%-24s%-24s\n", date, time, temperatureDisplay, tempStatus));
            } else if (deviceInfo.getDeviceProperty() == 1) {
                // 输出湿度数据
                txtContent.append(String.format("%-16s%-18s%-36s%-20s\n", date, time, humidityDisplay, humStatus));
            } else {
                // 输出温湿度数据
                txtContent.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n", date, time, temperatureDisplay, tempStatus, humidityDisplay, humStatus));
            }
        }

        // 返回最终生成的报告
        return txtContent.toString();
    }

    /**
     * 判断温度或湿度是否为特殊值（暂停或错误标记）
     *
     * @param value 要判断的温度或湿度值
     * @return true 如果值是特殊值，false 否则
     */
    private boolean isSpecialValue(double value) {
        // Same 0.1 windows as the BigDecimal overload, without the null case.
        return Math.abs(value - 2222.2) < 0.1 ||
                Math.abs(value - 4031.96) < 0.1 ||
                Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 ||
                Math.abs(value - 2031.9) < 0.1 ||
                Math.abs(value - 2031.96) < 0.1;
    }

    /**
     * 根据温度或湿度值获取显示字符串
     *
     * @param value       温度或湿度值
     * @param isTemperature 是否为温度（true 表示温度，false 表示湿度）
     * @return 转换后的显示值
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // The two 4031 values count as Pause only for temperature; for humidity they fall through
        // and print as numbers. Example: 25.04 prints 25.0 and 2222.25 prints Pause.
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        } else {
            // 格式化数字为一位小数
            return String.format(Locale.US, "%.1f", value);
        }
    }

    /**
     * Converts the graph pickers' display-time range to device time, shows an alert when start is
     * after end, and queries on a new background thread. The sorted points replot both series on
     * the FX thread with gaps for special or null readings, and then markers, axes, appearance and
     * crosshair are rebuilt. An empty result leaves the chart unchanged.
     */
    @FXML
    private void inquireButtonClick() {
        // Both pickers must hold a value, since withNano(0) is applied directly.
        LocalDateTime startDate = startDatePicker.getDateTimeValue().withNano(0);
        LocalDateTime endDate = endDatePicker.getDateTimeValue().withNano(0);
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String deviceTimeZone = deviceInfoDTO != null ? deviceInfoDTO.getTimeZone() : null;

        if (deviceTimeZone != null) {
            startDate = DataInfoUtils.convertFromDisplayTime(startDate, deviceTimeZone); // 转换回设备时间
            endDate = DataInfoUtils.convertFromDisplayTime(endDate, deviceTimeZone); // 转换回设备时间
        }
        ResourceBundle bundle = LanguageUtils.getResourceBundle();


        // 验证开始时间是否在结束时间之前
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDate, endDate);

        if (startDate != null && endDate != null) {
            LoggingUtils.info("更新图表日期范围内数据.");
            DeviceInfoDTO finalDeviceInfoDTO = deviceInfoDTO;
            final LocalDateTime finalStartDate = startDate;
            final LocalDateTime finalEndDate = endDate;
            // 在后台线程查询数据，不阻塞UI
            // 需要将 startDate 和 endDate 转换为 final 变量
            new Thread(() -> {
                try {
                    int historyId = DeviceDataRepository.getCurrentHistoryId();
                    List<DataPointDTO> dateRange = DeviceDataRepository.getDataPointInfoByDateRange(historyId, finalStartDate, finalEndDate);

                    dateRange.sort(Comparator.comparing(DataPointDTO::getDataTime));

                    List<AlarmPointDTO> finalAlarmPoints;
                    // Alarm points are loaded once per history record and reused by later queries
                    // for the same record.
                    if (cachedAlarmPoints == null || cachedAlarmHistoryId != historyId) {
                        // 缓存为空或记录已变，从数据库加载并缓存
                        cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
                        cachedAlarmHistoryId = historyId;
                        finalAlarmPoints = cachedAlarmPoints;
                    } else {
                        // 使用缓存的值
                        finalAlarmPoints = cachedAlarmPoints;
                    }

                    Platform.runLater(() -> {
                        try {
                            // This return leaves only the runLater block; the series keep their
                            // previous points.
                            if (dateRange.isEmpty()) {
                                System.out.println("No data points available.");
                                return;
                            }

                            int deviceProperty = finalDeviceInfoDTO.getDeviceProperty();

                            // 关闭通知（提升性能）
                            tempSeries.setNotify(false);
                            humSeries.setNotify(false);
                            tempSeries.clear();
                            humSeries.clear();

                            // Falls back to the system zone only when there is no device info; the
                            // zone must be the one findNearestXValue uses for the hover to line
                            // up.
                            String tz = finalDeviceInfoDTO != null ? finalDeviceInfoDTO.getTimeZone() : ZoneId.systemDefault().getId();
                            for (DataPointDTO point : dateRange) {
                                double timestamp = point.getDataTime().atZone(ZoneId.of(tz)).toInstant().toEpochMilli();
                                BigDecimal tempVal = point.getTemperature();
                                BigDecimal humVal = point.getHumidity();

                                if (deviceProperty == 0 || deviceProperty == 2) {
                                    if (tempVal != null && !isSpecialValue(tempVal)) {
                                        // As in updateChartSeries, the stored value is passed to
                                        // the Celsius-to-Fahrenheit helper when the display unit
                                        // is °F.
                                        tempSeries.add(timestamp, "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit())
                                                ? DataInfoUtils.celsiusToFahrenheit(tempVal).doubleValue() : tempVal.doubleValue());
                                    } else {
                                        tempSeries.add(timestamp, null); // 自动断开
                                    }
                                }

                                if (deviceProperty == 1 || deviceProperty == 2) {
                                    if (humVal != null && !isSpecialValue(humVal)) {
                                        humSeries.add(timestamp, humVal.doubleValue());
                                    } else {
                                        humSeries.add(timestamp, null);
                                    }
                                }
                            }

                            // 重新打开通知，并触发刷新一次
                            tempSeries.setNotify(true);
                            humSeries.setNotify(true);

                            // 重新设置标记、Y轴、X轴
                            addMarkers(finalAlarmPoints);
                            setupYAxis(finalAlarmPoints, deviceProperty);
                            setupXAxis(finalDeviceInfoDTO);
                            // Unlike updateChartSeries, appearance runs after the new X axis is
                            // installed, so its axis-line colour lands on that axis.
                            setupPlotAppearance();
                            // Re-installs the viewer handlers so hover labels format with this
                            // query's device info.
                            setupCrosshair(finalDeviceInfoDTO);

                            // 手动重绘一次
                            if (chartPanel != null) {
                                // The ChartViewer redraws on its own from the series and axis
                                // change events; this repaint only touches the Swing panel.
                                chartPanel.repaint();
                            } else {
                                LoggingUtils.info("图表尚未生成，跳过重绘。");
                            }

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
     * Takes the first and last point times as the record range, trusting the list order, converts
     * them to display time when the device has a zone, stores them as the reset range and
     * deviceTimezone, fills all four pickers and applies the date-only format. With no points the
     * pickers are cleared, while the stored range and zone stay as they were.
     */
    public void updateDatePicker(DataInfoDTO dataInfoDTO, DeviceInfoDTO deviceInfoDTO) {
        if (dataInfoDTO != null && dataInfoDTO.getDataPointList() != null && !dataInfoDTO.getDataPointList().isEmpty()) {
            // 假设 dataPointList 是按照时间排序的
            LocalDateTime startTime = dataInfoDTO.getDataPointList().get(0).getDataTime().withNano(0);
            LocalDateTime stopTime = dataInfoDTO.getDataPointList().get(dataInfoDTO.getDataPointList().size() - 1).getDataTime().withNano(0);
            deviceTimezone = deviceInfoDTO != null ? deviceInfoDTO.getTimeZone() : null;

            if (deviceTimezone != null) {
                startTime = DataInfoUtils.convertToDisplayTime(startTime, deviceTimezone); // 转换回显示时间
                stopTime = DataInfoUtils.convertToDisplayTime(stopTime, deviceTimezone); // 转换回显示时间
            }

            // 设置初始日期
            initialStartDate = startTime;
            initialEndDate = stopTime;

            startDatePicker.setRawDateTimeValue(startTime);
            endDatePicker.setRawDateTimeValue(stopTime);
            startDateListPicker.setRawDateTimeValue(startTime);
            endDateListPicker.setRawDateTimeValue(stopTime);

            String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat(); // 动态获取当前格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
            setDatePickerFormat(startDatePicker, formatter, dateFormat);
            setDatePickerFormat(endDatePicker, formatter, dateFormat);
            setDatePickerFormat(startDateListPicker, formatter, dateFormat);
            setDatePickerFormat(endDateListPicker, formatter, dateFormat);
        } else {
            // 清空数据时清除日期选择器
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
            startDateListPicker.setValue(null);
            endDateListPicker.setValue(null);
        }
    }


    /**
     * 设置DatePicker的显示与解析格式及提示文本
     * <p>
     * DateTimePicker 显示完整的日期时间，普通 DatePicker 只显示日期
     *
     * @param datePicker 日期选择器
     * @param formatter 仅日期的格式化器
     * @param promptText 提示文本
     */
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String promptText) {
        // 完整日期时间格式，与 DateTimePicker 一致
        DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // A DateTimePicker shows its full date-time value and ignores the LocalDate argument; a
        // plain DatePicker shows its date in the date-only pattern. Parsing uses the full pattern
        // when the text contains a space, and on any parse error keeps the picker's current value.
        // The prompt is the date-only pattern in upper case, for example YYYY-MM-DD.
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (datePicker instanceof DateTimePicker) {
                    // 使用 DateTimePicker 中选择的时间
                    LocalDateTime dateTimeValue = ((DateTimePicker) datePicker).getDateTimeValue();
                    return dateTimeValue != null ? dateTimeValue.format(fullFormatter) : "";
                }
                return date != null ? date.format(formatter) : "";
            }

            @Override
            public LocalDate fromString(String text) {
                if (text == null || text.isEmpty()) {
                    return null;
                }

                try {
                    if (text.contains(" ")) {
                        // 处理包含日期和时间的完整字符串
                        return LocalDateTime.parse(text, fullFormatter).toLocalDate();
                    } else {
                        // 处理仅包含日期的字符串
                        return LocalDate.parse(text, formatter);
                    }
                } catch (Exception e) {
                    return datePicker.getValue();
                }
            }
        });

        datePicker.setPromptText(promptText.toUpperCase());
    }
    /**
     * 查询
     */
    @FXML
    private void inquireButtonListClick() {

        // Trims nanoseconds, shows an alert when start is after end, and filters synchronously; a
        // missing value only logs. The values stay in display time here, and filterAndDisplayData
        // converts them to device time.
        LocalDateTime listStartValue = startDateListPicker.getDateTimeValue();
        LocalDateTime listEndValue = endDateListPicker.getDateTimeValue();
        LocalDateTime listStartCompareTime = listStartValue != null ? listStartValue.withNano(0) : null;
        LocalDateTime endCompareTime = listEndValue != null ? listEndValue.withNano(0) : null;
        //获取当前语言资源包
        ResourceBundle messages = LanguageUtils.getResourceBundle();

        if (listStartCompareTime != null && endCompareTime != null && listStartCompareTime.isAfter(endCompareTime)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");

            showAlert(messages.getString("chart.alert.title.inquire"), messages.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("列表选择精确范围: 开始 = {}, 结束 = {}", listStartCompareTime, endCompareTime);

        if (listStartCompareTime != null && endCompareTime != null) {
            filterAndDisplayData(listStartCompareTime, endCompareTime);
        } else {
            LoggingUtils.warn("时间段非法或为空.");
        }
    }

    /**
     * With withSeconds, total seconds split into hours, minutes and seconds, each padded to two
     * digits: 3725 gives 01H02M05S.
     */
    public static String formatLogInterval(int totalSeconds, boolean withSeconds) {
        if (withSeconds) {
            int hours = totalSeconds / 3600;
            int minutes = ((totalSeconds % 3600) / 60);
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM", minutes, seconds);
        }
    }
    /**
     * 显示警告对话框
     */
    private void showAlert(String title, String content) {
        // Warning dialog with a single localized confirm button; showAndWait blocks until it is
        // closed, so it must run on the FX thread.
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // 获取确认按钮文本
        String confirmButtonText = messages.getString("config.alert.button.confirm");
        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType okButton = new ButtonType(confirmButtonText, ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }


    /**
     * 导出成功的弹出对话框
     * 导出成功后弹出对话框提示成功
     */
    private void exportSuccessAlert(String title, String content) {
        // Information dialog with the default buttons; showAndWait blocks until it is closed.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * 清理图表数据
     */
    public void clearGraphData(){
        // 清除 XYSeries 数据
        if (tempSeries != null) {
            // Drops the chart, its nodes and its data, empties the table and pickers, and resets
            // the drag state so createChart can build again. The axes, chartFont, the alarm cache
            // and the initial dates are left in place.
            tempSeries.clear();
        }
        if (humSeries != null) {
            humSeries.clear();
        }

        // 清除界面和相关引用
        chartContainer.getChildren().clear(); // 清除图表容器中的所有子节点
        viewer = null;
        canvas = null;
        overlayPane = null;
        crosshairLine = null;
        hoverLabel = null;
        chart = null; // 图表对象置空

        // 清除数据集和坐标轴
        plot = null;
        datasetTemp = null;
        datasetHum = null;
        tempSeries = null;
        humSeries = null;

        // 清空图表数据源
        if (dataPointViewModel != null) {
            dataPointViewModel.clearData();
        }

        // 清空表格数据
        if (dataPointTable != null) {
            dataPointTable.getItems().clear();
        }

        // 重置日期选择器
        if (startDatePicker != null) {
            startDatePicker.setValue(null);
        }
        if (endDatePicker != null) {
            endDatePicker.setValue(null);
        }
        if (startDateListPicker != null) {
            startDateListPicker.setValue(null);
        }
        if (endDateListPicker != null) {
            endDateListPicker.setValue(null);
        }

        // 重置变量状态
        initialLowerBound = Double.NaN;
        initialUpperBound = Double.NaN;
        lastMouseX = Double.NaN;
        isDragEnabled = true;
        isChartCreated = false;
    }

    /**
     * 自定义单元格工厂，渲染自定义特殊值（Pause/Error）
     * @param column 表格列
     * @return 单元格
     */
    private TableCell createPauseErrorCell(TableColumn column) {
        // Humidity cell: exact BigDecimal matches show Pause or Error; other values print with
        // BigDecimal.toString and keep their stored scale, so 55.50 stays 55.50.
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // 使用 compareTo 方法进行 BigDecimal 的比较
                    if (item.compareTo(BigDecimal.valueOf(2222.2)) == 0) {
                        setText("Pause");
                    } else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText("Error");
                    } else {
                        setText(item.toString());
                    }
                }
            }
        };
    }

    /**
     * 自定义单元格工厂，渲染特殊值（Pause/Error）并格式化温度数据
     * 温度按当前有效单位显示，截断保留一位小数
     * @param column 表格列
     * @return 单元格
     */
    private TableCell createTemperatureCell(TableColumn column) {
        // Three values show Pause and three show Error by exact comparison. Other values are shown
        // in the display unit, cut toward zero to one decimal: 25.19 shows 25.1 and −3.27 shows
        // −3.2. The unit is read at each cell update, so a refresh picks up a unit change.
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String text;
                    if (item.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(4031.9)) == 0) {
                        setText("Pause");
                    } else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
                        setText("Error");
                    } else {
                        // 获取 getEffectiveTempUnit
                        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
                        if ("°F".equals(unit)) {
                            // 转换为华氏度，截断保留一位小数
                            text = DataInfoUtils.celsiusToFahrenheit(item).setScale(1, RoundingMode.DOWN).toString();
                        } else {
                            // 摄氏度，截断保留一位小数
                            text = item.setScale(1, RoundingMode.DOWN).toString();
                        }
                        setText(text);
                    }
                }
            }
        };
    }

    /**
     * Raw-typed value factory used in combined mode; it wraps the humidity in a new property, so
     * the cell does not follow later changes to the DTO.
     */
    private static ObservableValue humidityValueForColumn(TableColumn.CellDataFeatures features) {
        DataPointDTO dto = (DataPointDTO) features.getValue();
        return new SimpleObjectProperty<>(dto.getHumidity());
    }

    /**
     * Same wrapping for temperature in combined mode.
     */
    private static ObservableValue temperatureValueForColumn(TableColumn.CellDataFeatures features) {
        DataPointDTO dto = (DataPointDTO) features.getValue();
        return new SimpleObjectProperty<>(dto.getTemperature());
    }

    /**
     * Typed variant used for humidity-only devices; it yields the same value.
     */
    private static ObservableValue humidityValueForColumnAlt(TableColumn.CellDataFeatures<DataPointDTO, BigDecimal> cellData) {
        return new SimpleObjectProperty<>(cellData.getValue().getHumidity());
    }

    /**
     * Typed variant used for temperature-only devices.
     */
    private static ObservableValue temperatureValueForColumnAlt(TableColumn.CellDataFeatures<DataPointDTO, BigDecimal> cellData) {
        return new SimpleObjectProperty<>(cellData.getValue().getTemperature());
    }

    // 按数据编号查找对应单位
    private static ObservableValue dataNumValue(Map<Integer, String> dataUnitMap, TableColumn.CellDataFeatures cellData) {
        // Unmarked points get an empty string; the data number is unboxed, so it must not be null.
        DataPointDTO dto = (DataPointDTO) cellData.getValue();
        String unit = dataUnitMap.getOrDefault(dto.getDataNum().intValue(), "");
        return new SimpleStringProperty(unit);
    }

    /**
     * 自定义单元格工厂，用于格式化时间显示
     * @param formatter 时间格式化器
     * @param column 表格列
     * @return 配置了时间格式化的 TableCell
     */
    private TableCell createTimeCell(DateTimeFormatter formatter, TableColumn column) {
        // Formats with the formatter captured when updateListBatch ran; a later format change
        // takes effect when updateDateFormatDisplay replaces this factory.
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime dateTime, boolean empty) {
                super.updateItem(dateTime, empty);
                if (empty || dateTime == null) {
                    setText(null);
                } else {
                    setText(dateTime.format(formatter));
                }
            }
        };
    }

    // displayTime列数值绑定
    private static ObservableValue displayTimeValue(TableColumn.CellDataFeatures<DataPointDTO, LocalDateTime> cellData) {
        // The value is the display time from DataInfoUtils, which the time cell factory then
        // formats.
        DataPointDTO dto = cellData.getValue();
        return new SimpleObjectProperty<>(DataInfoUtils.getDisplayTime(dto));
    }

    /**
     * 释放拖动
     */
    private void releaseDrag(MouseEvent event) {
        // NaN marks that no drag is running, so stray drag events after release do nothing.
        lastMouseX = Double.NaN;
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }

    /**
     * 拖动画布
     */
    private void dragCanvas(MouseEvent event) {
        // 如果没有启用拖动，或者无效的 X 坐标，直接返回
        if (!isDragEnabled) return;
        // Pans by the mouse delta as a share of the canvas width: 100 px on an 800 px canvas over
        // a one-hour range shifts 7.5 minutes, toward earlier times when dragging right. The
        // window keeps its width when clamped at a stored bound, and the canvas is redrawn only
        // when the range changed.
        if (Double.isNaN(lastMouseX)) return;

        // 计算鼠标移动的差值
        double dx = event.getX() - lastMouseX;
        lastMouseX = event.getX();

        // 获取 X 轴的当前范围
        ValueAxis xAxis = plot.getDomainAxis();
        double currentLower = xAxis.getLowerBound();
        double currentUpper = xAxis.getUpperBound();
        double range = currentUpper - currentLower;
        if (range <= 0) return;

        // 根据鼠标拖动距离占画布宽度的比例来平移 X 轴
        double shift = range * (dx / canvas.getWidth());
        double newLower = currentLower - shift;
        double newUpper = currentUpper - shift;

        // 确保新的范围不会超出初始的左、右边界
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            // 如果新的下边界小于初始的下边界，则将下边界设置为初始下边界
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = initialLowerBound + range; // 调整上边界
            }
            // 如果新的上边界超过初始的上边界，则将上边界设置为初始上边界
            else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = initialUpperBound - range; // 调整下边界
            }
        }

        // 范围有变化时更新 X 轴并重绘
        if (newLower != currentLower || newUpper != currentUpper) {
            xAxis.setRange(newLower, newUpper);
            redrawCanvas(); // 重新绘制画布，更新显示
        }

        event.consume();
    }

    /**
     * 开始拖动
     */
    private void startDrag(MouseEvent event) {
        // Records the X so the first dragCanvas call has an origin for its delta, and shows a
        // closed hand while dragging.
        if (!isDragEnabled) {
            // 如果拖动禁用，不执行任何操作
            return;
        }

        // 记录按下时的鼠标X坐标
        lastMouseX = event.getX();
        // 改变光标为拖动状态
        canvas.setCursor(javafx.scene.Cursor.CLOSED_HAND);
        event.consume();
    }

    /**
     * 滚动缩放
     */
    private void zoomOnScroll(ScrollEvent event) {
        // 如果滚动的 deltaY 为 0，表示没有滚动，直接返回
        if (event.getDeltaY() == 0) {
            return;
        }

        /** 获取x轴当前范围 */
        double currentLower = xAxis.getLowerBound();
        // Zooms with the left edge fixed. Scrolling up trims 10 % off the right end until the
        // window narrows to the share of 50 points, after which further up-scrolls slide the
        // window right by 10 %. Scrolling down grows the right end by 10 % up to the data end,
        // then grows leftward. Results are clamped to the data span and the minimum width, and at
        // least two temperature items are needed.
        double currentUpper = xAxis.getUpperBound();
        double currentRange = currentUpper - currentLower;

        /** 数据总点数 */
        int totalCount = tempSeries.getItemCount();
        if (totalCount < 2) {
            return; // 数据太少
        }

        /** 获取整体 x 数据范围（数据中第一个点和最后一个点的时间） */
        double overallLower = datasetTemp.getXValue(0, 0);                 // 整体数据起始时间
        double overallUpper = datasetTemp.getXValue(0, totalCount - 1);    // 整体数据结束时间
        double overallRange = overallUpper - overallLower;
        if (overallRange <= 0) {
            return; // 避免除以零或负范围
        }

        /** 定义最小可视范围（可见 50 个数据点） */
        final int MIN_VISIBLE_POINTS = 50;

        // Example: 5000 points over 5,000,000 ms give a minimum width of 50,000 ms.
        double minRangePoint = overallRange * (MIN_VISIBLE_POINTS / (double) totalCount);

        double newLower, newUpper;

        // 放大
        if (event.getDeltaY() > 0) {
            // 判断当前可视范围是否已经达到最小范围
            if (currentRange > minRangePoint + 1e-9) {
                // 缩放从右侧边界而非中心进行
                double zoomOffset = currentRange * 0.1;
                newUpper = currentUpper - zoomOffset;
                newLower = currentLower;// 使用当前下边界作为起点

                // 确保新范围不会小于最小可视范围
                if (newUpper - newLower < minRangePoint) {
                    newUpper = newLower + minRangePoint;
                }

                // 确保不超过整体数据右边界
                newUpper = Math.min(newUpper, overallUpper);
            } else {// 已达到最小范围，保持范围不变并向右平移可视窗口
                double zoomOffset = currentRange * 0.1;
                // Slides right by 10 % but never past the point where the window would end at the
                // last data time.
                newLower =  Math.min(currentLower + zoomOffset, Math.max(overallLower, overallUpper - currentRange));
                newUpper = newLower + currentRange;
            }
        } else {
            // 缩小：优先向右侧扩展
            double zoomOffset = currentRange * 0.1;
            double expandedUpper = Math.min(overallUpper, currentUpper + zoomOffset);
            if (expandedUpper > currentUpper) {
                newLower = currentLower;
                newUpper = expandedUpper;
            } else {
                // 右侧已达整体边界，向左扩展
                newLower = Math.max(overallLower, currentLower - zoomOffset);
                newUpper = newLower + currentRange;

                // 确保不超过整体数据右边界
                double newRange = newUpper - newLower;
                // After expanding left, the window is widened again by 10 % to the right, capped
                // at the data end.
                newUpper = Math.min(overallUpper, newLower + newRange + newRange * 0.1);
            }
        }

        /** 最小范围限制 */
        if (newUpper - newLower < minRangePoint) {
            newUpper = newLower + minRangePoint;
            if (newUpper > overallUpper) {
                newUpper = overallUpper;
                newLower = Math.max(overallLower, newUpper - minRangePoint);
            }
        }

        /** 最大范围限制（不超过全部数据） */
        if (newLower < overallLower) newLower = overallLower;
        if (newUpper > overallUpper) newUpper = overallUpper;

        /** 设置范围 */
        if (newUpper - newLower <= 0) {
            return; // 避免无效范围
        }

        xAxis.setRange(newLower, newUpper);

        // 清空背景（防止旧图像残留）
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // 重绘
        canvas.draw();
        event.consume();
    }

    /**
     * 隐藏交叉线
     */
    private void hideCrosshair(MouseEvent event) {
        // Hides both overlay nodes when the mouse leaves the viewer.
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }

    /**
     * 更新图表交叉线及标签位置
     */
    private void updateCrosshair( DeviceInfoDTO info, MouseEvent event) {
        // Clamps the mouse X to the pixel span of the first and last temperature points, converts
        // it to a time through the domain axis and the data area of the last draw, looks up the
        // nearest point, and positions the vertical line and label. The label sits 10 px right of
        // the cursor, moves to the left side if it would pass the right edge, and is kept inside
        // the overlay vertically.
        double mouseX = event.getX();
        double mouseY = event.getY();

        // 获取当前图表数据点
        XYSeries tempSeries = datasetTemp.getSeries(0);
        // This local tempSeries shadows the field; it is the series held in datasetTemp.
        if (tempSeries.getItemCount() == 0) {
            return;
        }

        // 获取绘图区域
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();

        // 确保鼠标X坐标在数据范围内
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        double minX = datasetTemp.getXValue(0, 0);
        double maxX = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1);

        // The same data area maps both ways, so a clamped pixel maps back to exactly the first or
        // last point time.
        double minPixelX = axis.valueToJava2D(minX, dataArea, RectangleEdge.BOTTOM);
        double maxPixelX = axis.valueToJava2D(maxX, dataArea, RectangleEdge.BOTTOM);

        // 限制鼠标X坐标，确保不会超出数据范围
        if (mouseX < minPixelX) {
            mouseX = minPixelX;
        }
        if (mouseX > maxPixelX) {
            mouseX = maxPixelX;
        }

        Point2D panPoint = new Point2D.Double(mouseX, mouseY);

        // 获取 X 轴的时间戳
        double xValue = axis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);

        // 根据 X 坐标查找最接近的数据点
        DataPointDTO nearestDataPoint = findNearestXValue(xValue);

        // 如果找不到数据点，则不绘制交叉线
        if (nearestDataPoint == null) {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
            return;
        }

        crosshairLine.setVisible(true);

        // 绘制垂直线
        crosshairLine.setStartX(mouseX);
        crosshairLine.setEndX(mouseX);
        crosshairLine.setStartY(0);
        // The line spans the full overlay height, not only the plot area.
        crosshairLine.setEndY(overlayPane.getHeight());

        // 更新悬浮标签内容
        hoverLabel.setText(generateLabel(nearestDataPoint,info));
        hoverLabel.applyCss();
        // applyCss and layout make the label size itself for the new text now, so its width and
        // height are current for the edge checks.
        hoverLabel.layout();
        double labelWidth = hoverLabel.getWidth();
        double labelHeight = hoverLabel.getHeight();
        double labelPadding = 5; // 额外间距，防止贴边

        // 计算初始标签位置 X
        double labelX = mouseX + 10;
        double overlayWidth = overlayPane.getWidth();

        // 标签是否超出右边界？
        if (labelX + labelWidth + labelPadding > overlayWidth) {
            // Example: mouse at 700 in an 800 px overlay with a 120 px label: 710 + 120 + 5 passes
            // 800, so the label moves to 570.
            labelX = mouseX - 10 - labelWidth; // 放在鼠标左侧
        }
        // 标签是否超出左边界？
        else if (mouseX - 10 - labelWidth < 0) {
            labelX = mouseX + 10; // 强制右移
        }

        // 计算初始标签位置 Y
        double labelY = mouseY - 10;
        if (labelY < 0) labelY = 0;
        if (labelY + labelHeight > overlayPane.getHeight()) {
            labelY = overlayPane.getHeight() - labelHeight;
        }
        hoverLabel.setLayoutX(labelX);
        hoverLabel.setLayoutY(labelY);
        hoverLabel.setVisible(true);
    }
    /**
     * 禁止上下文菜单事件
     */
    private static void consumeContextMenu(ContextMenuEvent event) {
        // Consumed in an event filter, so the chart's popup menu never opens.
        event.consume();
    }
    /**
     * 滚动事件
     */
    private static void consumeScroll(ScrollEvent event) {
        // Placeholder scroll handler from createChart; setupMouseWheelZoom replaces it with
        // zoomOnScroll.
        event.consume();
    }
    /**
     * 鼠标事件
     */
    private static void consumeMouseEvent(MouseEvent event) {
        // Blocks the canvas's default press handling until attachDragListener replaces this
        // handler; the next two do the same for drag and release.
        event.consume();
    }
    /**
     * 鼠标事件
     */
    private static void consumeSecondMouseEvent(MouseEvent event) {
        event.consume();
    }
    /**
     * 鼠标事件
     */
    private static void consumeThirdMouseEvent(MouseEvent event) {
        event.consume();
    }

    /**
     * 自定义工厂 - 创建单元格渲染器，格式化显示日期
     * @param column 表格列
     * @return 单元格
     */
    private TableCell createDateFormatCell(TableColumn column) {
        // The formatter is captured once per cell; cells created after a format change get the new
        // one because updateDateFormatDisplay installs a fresh factory. Times are converted
        // through deviceTimezone at each update.
        return new TableCell<DataPointDTO, LocalDateTime>() {
            final DateTimeFormatter formatter = getDateFormatter();
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    // 先转换为设备当前时区时间，再格式化显示
                    LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(item, deviceTimezone);
                    setText(displayTime.format(formatter));
                }
            }
        };
    }

    /**
     * 监听器：按列表日期选择器的范围重新筛选并显示数据
     * @param observable 被观察的属性
     * @param oldValue 旧值
     * @param newValue 新值
     */
    private void onListPickersChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // Only the list pickers' current values are used; filterAndDisplayData reads the checkbox
        // state itself.
        filterAndDisplayData(startDateListPicker.getDateTimeValue(), endDateListPicker.getDateTimeValue());
    }

    /**
     * 重置事件处理
     */
    private void onResetListButton(ActionEvent event) {
        // Wired in initialize rather than in FXML.
        resetButtonListClick();
    }
    /**
     * 重置事件处理
     */
    private void onResetGraphButton(ActionEvent event) {
        // Wired in initialize rather than in FXML.
        resetButtonGraphClick();
    }
}
