/*
 * Backs a logger view that shows temperature and pressure readings as a JFreeChart line chart, as
 * a paged table and as PNG, PDF, CSV and TXT exports; pressure travels in the humidity field of
 * each DataPointDTO, stored in kPa. Callers fill dataPointViewModel through loadList or
 * updateListBatch, build the chart once with createChart, then call updateChartSeries. That fills
 * tempSeries and humSeries, draws alarm markers, and rebuilds the Y and X axes. The placeholder
 * value picks the channels: 1 temperature, 4 pressure, 5 both. deviceTimezone and the initial axis
 * bounds, set along the way, drive time filtering, crosshair lookup and pan or zoom limits.
 */
package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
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
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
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
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYDataItem;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.util.LoggingUtils;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import javafx.stage.FileChooser;
import javax.imageio.ImageIO;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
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
import java.nio.charset.StandardCharsets;
import javafx.stage.Stage;
import java.time.Duration;
import com.example.usbconfig.dto.DataInfoDTO;
import java.awt.geom.Point2D;
import java.math.RoundingMode;
import java.time.LocalDate;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.embed.swing.SwingNode;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.util.StringConverter;
import org.jfree.chart.plot.PlotRenderingInfo;


/**
 * PressureGraphController 控制器类，处理压力图形视图的逻辑。
 * 实现了 Initializable 接口以初始化控制器，实现了 LanguageUtils.LanguageListener 接口以监听语言变化。
 * 包含 VBox 容器、TabPane、按钮（包括导出功能）和 Label 组件，管理图表展示、数据过滤和导出功能。
 */
public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * Holds the chart; createChart clears it and puts the viewer-plus-overlay stack in it, and
     * exportChartToImage uses its scene's window as the owner of the save dialog.
     */
    @FXML
    private VBox chartContainer;
    /**
     * Wraps chart; created once per createChart run. The crosshair handlers hang on it, and
     * exportChartToImage reads its current width and height for the PNG size.
     */
    private ChartViewer viewer;
    /**
     * The viewer's drawing surface; its press, drag, release and scroll handlers are replaced in
     * stages during createChart, so whatever was set last is what runs.
     */
    private ChartCanvas canvas;
    private LabelOverlayFX labelOverlayFX;

    /**
     * The chart's only XYPlot; setupYAxis swaps which dataset, renderer and range axis sit at
     * index 0 and 1 depending on the placeholder value.
     */
    private XYPlot plot;
    /**
     * Rebuilt by every setupXAxis call and null before the first. updateDateFormatDisplay checks
     * for null, but handleWheelZoom reads it directly, so wheel zoom relies on setupXAxis having
     * run.
     */
    private DateAxis xAxis;
    /**
     * A fresh temperature axis is built on every setupYAxis call, ranged from the series and the
     * enabled temperature thresholds.
     */
    private NumberAxis yAxisTemp;
    /**
     * A fresh pressure axis is built on every setupYAxis call; its label carries the display unit
     * symbol.
     */
    private NumberAxis yAxisHum;

    @FXML
    private VBox tableContainer;

    /**
     * Single-series collection around tempSeries, so series index 0 is used everywhere it is read.
     */
    XYSeriesCollection datasetTemp;
    /**
     * Single-series collection around humSeries; setupYAxis maps it to axis 0 for placeholder 4
     * and to axis 1 otherwise.
     */
    XYSeriesCollection datasetHum;
    /**
     * Temperature points keyed by epoch milliseconds; a null Y value marks a pause, error or
     * missing reading so the line breaks there.
     */
    private XYSeries tempSeries;
    /**
     * Pressure points keyed by epoch milliseconds, already converted from kPa into the display
     * unit; null Y values mark gaps.
     */
    private XYSeries humSeries;

    private ChartPanel chartPanel;
    /**
     * Alarm list reused by inquireButtonClick while the current history id equals
     * cachedAlarmHistoryId; both are written from that method's background thread.
     */
    private List<AlarmPointDTO> cachedAlarmPoints;
    private Integer cachedAlarmHistoryId;

    /**
     * Items come either straight from the view model (loadList, updateListBatch) or one page at a
     * time from the pagination helper's callback.
     */
    @FXML
    private TableView<DataPointDTO> dataPointTable;
    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTime;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;
    /**
     * Shows pressure: updateLabels gives it the pressure heading and its cell factory converts the
     * stored kPa value.
     */
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;
    @FXML
    private TableColumn<DataPointDTO, String> mark;
    /**
     * Hidden in initialize, but its selection listener stays attached; when selected,
     * filterAndDisplayData keeps only marked points.
     */
    @FXML
    private CheckBox markFilter;
    @FXML
    private Button exportPicture;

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

    @FXML
    private Label placeholderLabel;

    /**
     * The graph-tab range pickers; they hold times in display form, which inquireButtonClick
     * converts back to device time.
     */
    @FXML
    DateTimePicker startDatePicker;
    @FXML
    DateTimePicker endDatePicker;
    /**
     * The table-tab range pickers; filterAndDisplayData converts their display times back to
     * device time before filtering.
     */
    @FXML
    DateTimePicker startDateListPicker;
    @FXML
    DateTimePicker endDateListPicker;

    /**
     * Display-time range of the first and last data points, stored by updateDatePicker and
     * restored into the pickers by both reset handlers.
     */
    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;

    /**
     * Shared source of points for the table, updateChartSeries and findNearestXValue; the binary
     * search in findNearestXValue needs it in ascending time order.
     */
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    private static final double EPSILON = 0.1;       // 鼠标选中阈值
    private static final double MIN_VISIBLE_POINTS = 50;
    private static final double PAN_STEP_RATIO = 0.1; // 每次拖拽平移的比例
    private static final double ZOOM_FACTOR = 0.1; // 每次滚轮缩放的范围比例
    private JFreeChart chart;
    /**
     * Built in createChart; legend, axis and marker code checks it for null so those methods can
     * run before a chart exists.
     */
    private Font chartFont;

    /**
     * Created in initialize; setData receives a full list and the helper's callback puts the
     * current page into the table.
     */
    private TablePaginationHelper<DataPointDTO> paginationHelper;

    /**
     * 获取当前图表实例。
     */
    public JFreeChart getChart() {
        // Null until createChart has run, and createChart builds a new one again after
        // clearGraphData.
        return chart;
    }

    /**
     * Makes createChart a no-op after the first build; clearGraphData sets it back to false so the
     * next createChart call builds a fresh chart, viewer and overlay.
     */
    private boolean isChartCreated = false; // 防止重复初始化
    /**
     * NaN means no drag is in progress; startDragListener sets it to the press position and
     * endDragListener resets it.
     */
    private double lastMouseX = Double.NaN;
    /**
     * Gates both drag start and drag move; it starts true and this class never changes it.
     */
    private boolean isDragEnabled = true;

    private CustomLabelOverlay labelOverlay;
    /**
     * Device time zone id saved by updateDatePicker; null until then. It is used to turn picker
     * display times back into device times and to turn point times into epoch milliseconds for the
     * crosshair lookup.
     */
    private String deviceTimezone; // 存储设备时区

    @FXML
    private TabPane tabPane;
    /**
     * Created inside a runLater by initSideContentTab, so it is still null right after initialize;
     * onLanguageChange checks for that.
     */
    private Tab staticInfoTab;

    /**
     * 初始化控制器方法，在加载 FXML 文件后调用。
     * 初始化分页表格、静态信息页签、语言与日期格式监听器以及复位按钮。
     */
    @FXML
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 分页表格
        paginationHelper = new TablePaginationHelper<>(
                filteredData -> dataPointTable.setItems(FXCollections.observableArrayList(filteredData))
        );
        // The helper built just above calls back with each page, which replaces the table items;
        // its container node is appended under the table.
        tableContainer.getChildren().add(paginationHelper.getContainer());

        // initialize cannot throw checked exceptions, so an IOException from tab setup is rethrown
        // unchecked and stops initialization.
        try {
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // setManaged(false) also frees the checkbox's layout space; setVisible alone would leave
        // an empty gap.
        markFilter.setVisible(false);
        markFilter.setManaged(false);//隐藏过滤按钮
        // 添加语言变更监听器
        LanguageUtils.addLanguageListener(this);
        // 注册日期格式变更监听器
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        // 设置初始标签
        updateLabels(LanguageUtils.getResourceBundle());
        // 绑定复位按钮操作
        resetButtonGraph.setOnAction(e -> onResetGraphClicked(e));
        resetButtonList.setOnAction(e -> onResetListClicked(e));
        // Any toggle of the mark filter re-runs filterAndDisplayData over the list pickers'
        // current values, which must both be non-null at that point.
        markFilter.selectedProperty().addListener((obs, oldVal, newVal) -> onListRangeChanged(obs, oldVal, newVal));
        // Locale.setDefault is process-wide, so this also changes the default locale used later by
        // String.format and other locale-sensitive formatting in the whole application.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * 更新日期时间格式显示。
     * 当用户更改日期格式时更新表格和 DatePicker 的显示格式。
     */
    private void updateDateFormatDisplay() {
        // Called by DateFormatManager whenever the user changes the date format, so the axis,
        // table and pickers stay in step with the new pattern.
        String pattern = DateFormatManager.getInstance().getFormatString();
        // 更新 X 轴的日期格式
        if (xAxis != null) {
            // The formatter carries the effective display time zone, so axis tick labels show
            // display time, not the JVM zone.
            SimpleDateFormat tooltipFormat = new SimpleDateFormat(pattern);
            tooltipFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(tooltipFormat);
        }

        // 更新表格的日期时间格式
        dataTime.setCellFactory(column -> (TableCell<DataPointDTO, LocalDateTime>) createFormattedDateCell(column));

        // 更新 DatePicker 的显示格式
        String dateOnlyPattern = DateFormatManager.getInstance().getDateOnlyFormat();
        // Built from the date-only pattern; setDatePickerFormat uses it for plain dates and for
        // the prompt text.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateOnlyPattern);

        // Only the two graph pickers are reformatted here; the list pickers take the new format
        // the next time updateDatePicker runs.
        setDatePickerFormat(startDatePicker, dateFormatter, dateOnlyPattern);
        setDatePickerFormat(endDatePicker, dateFormatter, dateOnlyPattern);

        // Existing cells keep their old text until refreshed; refresh makes them re-render through
        // the new date cell factory.
        dataPointTable.refresh();
    }

    // 只设置 Java 默认语言
    private void applyDatePickerLocaleOnly(Locale locale) {
        // DatePicker builds month and weekday names from the default locale when its skin is
        // created, so the locale is set first and the skins are rebuilt afterwards.
        Locale.setDefault(locale); // 保证 DatePicker 用该 Locale
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
        refreshDatePickerSkin(startDateListPicker);
        refreshDatePickerSkin(endDateListPicker);
    }
    /**
     * Clearing the skin before setting a new DatePickerSkin forces the popup and calendar to be
     * created again, this time with the new default locale.
     */
    private void refreshDatePickerSkin(DatePicker datePicker) {
        // 完全移除旧的皮肤再设置新的
        datePicker.setSkin(null);
        datePicker.setSkin(new javafx.scene.control.skin.DatePickerSkin(datePicker));
    }

    private void initSideContentTab() throws IOException {
        // The bundle is read now, while the tab itself is created later on the FX thread; a
        // language change before then is picked up by onLanguageChange only once the tab exists.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Platform.runLater(() -> {
            StackPane sideContentView = FxmlContext.getPressureSideContentView();
            this.staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            this.staticInfoTab.setContent(sideContentView);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    /**
     * The table then shows only the helper's current page, not the whole list.
     */
    public void setPagedData(List<DataPointDTO> data) {
        paginationHelper.setData(data);
    }
    /**
     * 语言变更方法。
     * 当语言更改时更新所有相关组件的文本内容。
     */
    @Override
    public void onLanguageChange() {
        // Called by LanguageUtils after a language switch; the locale step comes last so the date
        // pickers are rebuilt under the new language.
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (staticInfoTab != null) {
            staticInfoTab.setText(resources.getString("chart.staticInfo"));
        }
        updateLabels(LanguageUtils.getResourceBundle());
        // 只设置 Java 默认语言
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * 更新 UI 标签的方法。
     * 更新所有相关组件的文本内容。
     *
     * @param resources 当前语言的资源包。
     */
    public void updateLabels(ResourceBundle resources) {
        // The two inquire, export and reset buttons sit on the graph tab and the table tab and
        // share one text each.
        graphTab.setText(resources.getString("chart.graph"));
        tableTab.setText(resources.getString("chart.table"));

        inquireButton1.setText(resources.getString("chart.button.inquire"));
        inquireButton2.setText(resources.getString("chart.button.inquire"));

        exportPicture.setText(resources.getString("chart.button.exportImage"));
        reportButton1.setText(resources.getString("chart.button.exportData"));
        reportButton2.setText(resources.getString("chart.button.exportData"));

        resetButtonGraph.setText(resources.getString("history.button.reset"));
        resetButtonList.setText(resources.getString("history.button.reset"));

        dataTime.setText(resources.getString("chart.table.date"));
        // The humidity column gets the pressure heading, matching the pressure values its cell
        // factory renders.
        humidity.setText(resources.getString("chart.table.pressure"));
        temperature.setText(resources.getString("chart.table.temperature"));

        // The empty-table placeholder is re-set so its text follows the language too.
        updatePlaceholder();
    }

    /**
     * 创建图表的方法。
     * 根据设备信息和设备设置生成 JFreeChart 图表，并将其嵌入到 VBox 容器中。
     *
     * @param deviceInfo 当前设备信息。
     * @param deviceSet  当前设备设置。
     */
    public void createChart(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet) {
        // Only the first call does work, so the device info and settings captured by the crosshair
        // handlers below come from the first call until inquireButtonClick installs new ones or
        // clearGraphData resets the flag.
        if (isChartCreated) return;

        // 创建 dataset 和 series
        tempSeries = new XYSeries("temperature");
        // Series names are fixed; the visible legend is replaced by updateLegend with localized
        // custom items.
        humSeries = new XYSeries("pressure");
        // The chart starts with only the temperature dataset; setupYAxis later decides which
        // datasets are attached and to which axes.
        datasetTemp = new XYSeriesCollection(tempSeries);    // dataset 用于温度
        datasetHum = new XYSeriesCollection(humSeries);      // dataset 用于压力

        // 创建 XYPlot 和 JFreeChart
        chart = ChartFactory.createXYLineChart(null, "Time", "Value", datasetTemp);
        // All later axis, dataset, renderer and marker changes go through this plot.
        plot = chart.getXYPlot();

        // 字体设置
        Map<TextAttribute, Object> fontAttributes = new HashMap<>();
        // Font attributes ask for a named family at size 12, semibold; Font.getFont resolves them
        // through AWT and falls back to a default family if that one is missing.
        fontAttributes.put(TextAttribute.FAMILY, "微软雅黑");
        fontAttributes.put(TextAttribute.SIZE, 12);
        fontAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        chartFont = Font.getFont(fontAttributes);
        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);

        // White chart and plot backgrounds match the white fill painted onto the canvas before
        // every draw.
        chart.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(null);

        // JFreeChart's own panning is turned off; panning and zooming come from this class's
        // canvas handlers instead.
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        // Sets the white outline and grey range gridlines; updateChartSeries calls it again after
        // each rebuild.
        setupPlotAppearance();
        // Replaces the default legend with two custom ones, one for each channel.
        updateLegend(chart);

        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        // Canvas caching is switched off, so each draw is shown as it is painted.
        canvas.setCache(false);

        // These three handlers replace the canvas's press, drag and release handling with ones
        // that only consume the event. No mouse interaction happens until attachDragListener
        // installs drag panning in the deferred block below.
        canvas.setOnMousePressed(e -> consumeMouseEventFirst(e));
        canvas.setOnMouseDragged(e -> consumeMouseEventSecond(e));
        canvas.setOnMouseReleased(e -> consumeMouseEventThird(e));

        // Placeholder consumer; setupMouseWheelZoom replaces it with the zoom handler before this
        // method returns.
        canvas.setOnScroll(e -> consumeScrollEvent(e));

        // 右键菜单事件
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> consumeContextMenuEvent(event));

        // 添加十字光标覆盖层
        overlayPane = new Pane();
        // The overlay ignores the mouse, so moves reach the viewer, whose handlers draw the
        // crosshair line and label on this pane.
        overlayPane.setPickOnBounds(false);
        overlayPane.setMouseTransparent(true);

        // Vertical light-grey line that follows the mouse; hidden until the first mouse move over
        // the viewer.
        crosshairLine = new Line();
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        // Semi-transparent tooltip showing the nearest point's values; its text comes from
        // generateLabel.
        hoverLabel = new Label();
        hoverLabel.setStyle("-fx-background-color: rgba(255,255,255,0.7);" +
                "-fx-border-color: gray;" +
                "-fx-padding: 6;-fx-border-radius: 4;-fx-background-radius: 4;");
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        // 容器布局
        StackPane chartWithOverlay = new StackPane(viewer, overlayPane);
        // The stack is bound to the container's size, so the chart resizes with the window.
        chartWithOverlay.prefWidthProperty().bind(chartContainer.widthProperty());
        chartWithOverlay.prefHeightProperty().bind(chartContainer.heightProperty());
        // Removes whatever the container held before, such as a chart from an earlier build.
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(chartWithOverlay);
        // 延迟处理
        Platform.runLater(() -> {
            // Deferred to a later pulse so the canvas has its laid-out size. It is painted white
            // and drawn, initAxisBounds reads the domain range from tempSeries (doing nothing when
            // it is empty), and attachDragListener replaces the consuming mouse handlers with drag
            // panning.
            chartWithOverlay.layout();
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            initAxisBounds();
            attachDragListener();
        });
        // Installs the wheel handler over the consumer set above; it works only once setupXAxis
        // has created xAxis.
        setupMouseWheelZoom();
        setupCrosshair(deviceInfo, deviceSet);

        // The flag is set only after every handler is in place, so a failure above leaves the next
        // call free to try again.
        isChartCreated = true;
    }

    // 十字光标覆盖层
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;

    /**
     * Handlers sit on the viewer, not the canvas, and capture deviceInfo and deviceSet; calling
     * this again replaces them with ones using the new arguments.
     */
    public void setupCrosshair(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet) {
        // 监听鼠标移动事件
        viewer.setOnMouseMoved(event -> updateCrosshair(deviceInfo, deviceSet, event));

        // 鼠标离开图表时隐藏交互组件
        viewer.setOnMouseExited(event -> hideCrosshair(event));
    }

    /**
     * Checks run in a fixed order: no point gives the no-data text; a Pause value in either
     * channel gives "Pause" before any Error check; then the placeholder picks the lines. For
     * example, placeholder 5 with a temperature and a null pressure gives only the temperature
     * line followed by the time line.
     */
    private String generateLabel(DataPointDTO point, DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (point == null) {
            return resources.getString("chart.label.notData");
        }

        // 显示参数（折线展示哪个，字典编号）
        int displayProperty = deviceSet.getPlaceholder();

        //温度单位
        String Unit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 使用全局日期格式管理器格式化
        DateTimeFormatter formatter = getDateFormatter();
        // The time comes from getDisplayTime and is formatted with the user's current date format.
        String time = DataInfoUtils.getDisplayTime(point).format(formatter);

        BigDecimal temperatureValue = point.getTemperature();
        BigDecimal humidityValue = point.getHumidity();

        // 判断是否是 Pause 值
        if (isPauseValue(temperatureValue) || isPauseValue(humidityValue)) {
            return "Pause";
        }

        // 判断是否是 Error 值
        if (isErrorValue(temperatureValue) || isErrorValue(humidityValue)) {
            return "Error";
        }

        StringBuilder sb = new StringBuilder();
        // Only placeholders 1, 4 and 5 produce values; 0, 2, 3 and anything else give the no-data
        // text.
        switch (displayProperty) {
            case 0:
            case 2:
            case 3:
                // 不显示温度或压力，返回 notData
                return resources.getString("chart.label.notData");
            case 1:
                // 只显示温度
                appendTemperature(sb, resources,deviceInfo, temperatureValue);
                break;
            case 4:
                // 只显示压力
                appendPressure(sb, resources, deviceInfo, humidityValue);
                break;
            case 5:
                // 显示温度和压力
                appendTemperature(sb, resources, deviceInfo, temperatureValue);
                // The line break is added only when both values exist, so a lone pressure line has
                // no leading blank line.
                if (temperatureValue != null && humidityValue != null) {
                    sb.append("\n"); // 如果两个都有值，换行
                }
                appendPressure(sb, resources, deviceInfo, humidityValue);
                break;
            default:
                // 占位符值无效，返回 notData
                return resources.getString("chart.label.notData");
        }

        // An empty builder, as with placeholder 1 and a null temperature, gives the no-data text
        // with no time line.
        if (sb.length() > 0) {
            sb.append("\n").append(resources.getString("chart.label.time")).append(time);
        }else {
            sb.append(resources.getString("chart.label.notData"));
        }
        return sb.toString();
    }

    // 判断是否为 Pause 值
    private boolean isPauseValue(BigDecimal value) {
        // compareTo ignores scale, so 2222.20 matches 2222.2, but there is no tolerance: unlike
        // isSpecialValue, 2222.25 does not match here.
        return value != null && (value.compareTo(BigDecimal.valueOf(2222.2)) == 0
                || value.compareTo(BigDecimal.valueOf(4031.9)) == 0
                || value.compareTo(BigDecimal.valueOf(4031.96)) == 0);
    }

    // 判断是否为 Error 值
    private boolean isErrorValue(BigDecimal value) {
        // Same exact matching as isPauseValue, against the values this class labels Error.
        return value != null && (value.compareTo(BigDecimal.valueOf(1111.1)) == 0
                || value.compareTo(BigDecimal.valueOf(2031.9)) == 0
                || value.compareTo(BigDecimal.valueOf(2031.96)) == 0);
    }

    // 辅助方法：追加温度
    private void appendTemperature(StringBuilder sb, ResourceBundle resources, DeviceInfoDTO deviceInfo, BigDecimal temperatureValue) {
        // Stored temperatures are Celsius; they are converted only when the effective unit is
        // "°F", and each unit has its own resource format string.
        if (temperatureValue == null) return;

        String Unit = SettingsManager.getInstance().getEffectiveTempUnit();
        double temp = temperatureValue.doubleValue();
        if ("°F".equals(Unit)) {
            temp = DataInfoUtils.celsiusToFahrenheit(temperatureValue).doubleValue();
            sb.append(String.format(resources.getString("chart.label.temperatureF"), temp));
        } else {
            sb.append(String.format(resources.getString("chart.label.temperatureC"), temp));
        }
    }

    // 辅助方法：追加湿度
    private void appendHumidity(StringBuilder sb, ResourceBundle resources, BigDecimal humidityValue) {
        if (humidityValue == null) return;
        sb.append(String.format(resources.getString("chart.label.humidity"), humidityValue.doubleValue()));
    }

    // 辅助方法：追加压力
    private void appendPressure(StringBuilder sb, ResourceBundle resources, DeviceInfoDTO deviceInfo, BigDecimal humidityValue) {
        // The stored kPa value is converted only when fromSymbol recognises the unit; otherwise
        // the raw kPa number is shown.
        if (humidityValue == null) return;
        // 获取压力单位
        String Unit = SettingsManager.getInstance().getEffectivePressureUnit();
        // 将 Unit 转换为 PressureUnit 枚举
        PressureUnit pressureUnit = PressureUnit.fromSymbol(Unit);
        //转换压力单位
        BigDecimal convertedValue = humidityValue;
        if (pressureUnit != null) {
            convertedValue = pressureUnit.convertFromKpa(humidityValue);
        }
        // 确保压力单位是小写
        Unit = Unit.toLowerCase();

        // The resource key is built from the lower-cased unit, so "kPa" reads
        // "chart.label.pressure.kpa"; each supported unit needs its own key.
        sb.append(String.format(resources.getString("chart.label.pressure." + Unit), convertedValue.doubleValue()));
    }

    /**
     * 在数据点列表中按二分查找给定时间戳（毫秒）对应的最近数据点。
     * 若数据为空返回 null。
     */
    private DataPointDTO findNearestXValue(double targetTimestamp) {
        // Binary search over the view model's points, which must be sorted by time. The final
        // bounds are always set next to a probed point, so both neighbours of the target get
        // probed and the closest probe is the true nearest. Example: times 0, 60000, 120000 and
        // target 70000 probe 60000 (difference 10000) then 120000 (difference 50000), returning
        // the middle point.
        List<DataPointDTO> allDataPoints = dataPointViewModel.getDataPoints();
        // With no data, null makes updateCrosshair hide the line and label.
        if (allDataPoints.isEmpty()) return null;

        int left = 0, right = allDataPoints.size() - 1;
        DataPointDTO closest = null;
        double minDiff = Double.MAX_VALUE;

        while (left <= right) {
            int mid = (left + right) / 2;
            DataPointDTO point = allDataPoints.get(mid);

            // 转换 LocalDateTime 到时间戳
            String effectiveZone = (deviceTimezone != null) ? deviceTimezone : java.time.ZoneId.systemDefault().getId();
            double timestamp = point.getDataTime().atZone(java.time.ZoneId.of(effectiveZone))
                    .toInstant().toEpochMilli();

            double diff = Math.abs(timestamp - targetTimestamp);
            if (diff < minDiff) {
                minDiff = diff;
                closest = point;
            }

            if (timestamp < targetTimestamp) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return closest;
    }

    /**
     * 设置鼠标滚轮缩放功能。
     */
    private void setupMouseWheelZoom() {
        // Replaces the scroll consumer set in createChart.
        canvas.setOnScroll(event -> handleWheelZoom(event));
    }


    // X 轴初始范围
    private double initialLowerBound;
    private double initialUpperBound;

    /**
     * 根据 datasetTemp 的首尾数据点初始化 X 轴的初始范围。
     */
    private void initAxisBounds() {
        // 获取 datasetTemp 的范围作为初始范围
        int itemCount = tempSeries.getItemCount();
        if (itemCount < 1) return;

        double min = datasetTemp.getXValue(0, 0);                 // 第一个点的 X 值（时间戳）
        double max = datasetTemp.getXValue(0, itemCount - 1);     // 最后一个点的 X 值

        initialLowerBound = min;
        initialUpperBound = max;

        ValueAxis axis = plot.getDomainAxis();
        // The axis range is set only when it is NaN or inverted; a valid existing range is kept.
        if (Double.isNaN(axis.getLowerBound()) || axis.getLowerBound() >= axis.getUpperBound()) {
            axis.setRange(initialLowerBound, initialUpperBound);
        }
    }

    /**
     * 重绘图表画布。
     */
    private void redrawCanvas() {
        // The white fill first wipes pixels the chart does not repaint, then draw renders the
        // chart again.
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    /**
     * 为画布添加拖动事件监听器。
     */
    public void attachDragListener() {
        // Replaces the consuming handlers from createChart; press, drag and release now pan the X
        // axis.
        canvas.setCursor(Cursor.DEFAULT);

        // 鼠标按下
        canvas.setOnMousePressed(e -> startDragListener(e));

        // 鼠标拖动
        canvas.setOnMouseDragged(e -> handleDragMoved(e));

        // 鼠标松开
        canvas.setOnMouseReleased(e -> endDragListener(e));
    }


    /**
     * Builds two custom legends, one per channel. The first item of each uses an empty shape with
     * a fully transparent colour, so it shows only its caption text.
     */
    public void updateLegend(JFreeChart chart) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // Clears every subtitle, so any other subtitle on the chart is removed too.
        chart.setSubtitles(new ArrayList<>());

        LegendItemCollection temperatureLegend = new LegendItemCollection();

        temperatureLegend.add(new LegendItem(bundle.getString("chart.legendItem.temperature"),
                null, null, null,
                new Rectangle2D.Double(),
                new Color(0, 0, 0, 0)));

        // Black and red dots match the temperature renderer's normal and over-limit colours.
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
        // Left legend at the top with a 30-point left inset.
        leftLegend.setMargin(new RectangleInsets(0, 30, 5, 0));
        if (chartFont != null) {
            leftLegend.setItemFont(chartFont);
        }

        final LegendItemCollection humidityLegend = new LegendItemCollection();

        humidityLegend.add(new LegendItem(bundle.getString("chart.legendItem.pressure"),
                null, null, null,
                new Rectangle2D.Double(),
                new Color(0, 0, 0, 0)));

        // Light-blue and blue dots match the pressure renderer's normal and over-limit colours.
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
        // Both legends are TOP subtitles that would stack; the negative top margin pulls the right
        // legend up toward the left legend's row.
        rightLegend.setMargin(new RectangleInsets(-23, 0, 0, 30));
        if (chartFont != null) {
            rightLegend.setItemFont(chartFont);
        }

        // The default legend is removed so only the two custom legends remain.
        chart.removeLegend();
        chart.addSubtitle(leftLegend);
        chart.addSubtitle(rightLegend);

        // Tells listeners the chart changed, so the next draw shows the new legends.
        chart.fireChartChanged();
    }

    /**
     * Range markers are cleared first, so repeated calls do not pile up old threshold lines.
     */
    public void addMarkers(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo) {
        plot.clearRangeMarkers();

        // Pressure thresholds are converted from the device's unit code to the unit chosen in
        // settings; the target may be null when the setting's symbol is not recognised.
        PressureUnit sourceUnit = PressureUnit.fromCode(deviceInfo.getPressureUnit());

        PressureUnit targetUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Temperature thresholds are converted from the device's unit code to the settings unit by
        // convertAlarmThreshold.
        int sourceUnitTemp = deviceInfo.getTemperatureUnit();

        // Each alarm point is tested twice, once as a temperature alarm and once as a pressure
        // alarm, so an enabled alarm draws one marker and logs the other branch's message.
        for (AlarmPointDTO alarmPoint : alarmPoints) {

            // Only enabled (status 1) temperature (property 0) alarms get a red line on axis 0.
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) {
                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                if (alarmThreshold != null) {
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(alarmThreshold, sourceUnitTemp, tempUnit);

                    ValueMarker marker = new ValueMarker(alarmValue);
                    marker.setPaint(Color.RED);

                    // Dashes are 2.6 points on and 2.2 off, with a 0.8-point line width.
                    final float DASH_SEGMENT = 2.6f;
                    final float GAP_SEGMENT = 2.2f;
                    Stroke dashedStroke = new BasicStroke(0.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f,
                            new float[]{DASH_SEGMENT, GAP_SEGMENT}, 0.0f);
                    marker.setStroke(dashedStroke);

                    String alarmLabel = alarmPoint.getAlarmLabel();
                    if (alarmLabel != null && !alarmLabel.isEmpty()) {
                        // The label reads "label：value" with a full-width colon, or just the value
                        // when no label is set.
                        marker.setLabel(alarmLabel + "：" + alarmValue);
                    } else {
                        marker.setLabel("" + alarmValue);
                    }
                    if (chartFont != null) {
                        Map<TextAttribute, Object> attributes = new HashMap<>(chartFont.getAttributes());
                        // The weight attribute is raised to 1.8 so marker labels stand out from
                        // the chart font.
                        attributes.put(TextAttribute.WEIGHT, 1.8f);
                        Font boldFont = new Font(attributes);
                        marker.setLabelFont(boldFont);
                    }
                    // A translucent grey box behind the label keeps it readable over the data
                    // line.
                    marker.setLabelBackgroundColor(new Color(210, 210, 210, 180));
                    // Temperature labels sit top-left and pressure labels top-right, so two
                    // thresholds at the same height do not overlap.
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);

                    // The marker is attached to range axis 0. If display == 4 puts the pressure
                    // axis on index 0, this line is measured against that axis.
                    plot.addRangeMarker(0, marker, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // Enabled pressure alarms (property 1) get a blue line drawn against range axis index
            // 1.
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) {
                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                if (alarmThreshold != null) {
                    // The result is already in the display unit, the same unit setupYAxis uses for
                    // the pressure axis.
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


    /**
     * Rebuilds both series from the view model, then markers, Y axes with fresh renderers, and the
     * X axis. deviceSetInfo, and deviceInfo for addMarkers and setupYAxis, must be non-null.
     */
    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSetInfo) {

        int display = deviceSetInfo.getPlaceholder();
        // The sorted list is used only for markers; setupYAxis and the renderers get the list as
        // passed in.
        List<AlarmPointDTO> sortedAlarmPoints = AlarmTriggerUtils.sortAlarmPoints(deviceInfo, alarmPoints);

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        // Stored temperatures are Celsius, so only "°F" triggers conversion.
        boolean useFahrenheit = "°F".equals(tempUnit);
        // Null when the settings symbol is unknown; pressures are then plotted in kPa.
        PressureUnit unit = PressureUnit.fromSymbol(pressureUnit);

        // Notifications stay off while the series are cleared and refilled, so the chart does not
        // redraw for every item.
        tempSeries.setNotify(false);
        humSeries.setNotify(false);

        tempSeries.clear();
        humSeries.clear();

        List<DataPointDTO> points = dataPointViewModel.getDataPoints();
        // With no points both series stay empty, yet the axes are still rebuilt; setupYAxis then
        // falls back to a 0 to 100 range.
        if (points.isEmpty()) {
            System.out.println("No data points available.");
        } else {
            // Parallel mapping keeps encounter order in collect, so items stay in view-model
            // order. When the placeholder is not 1 or 5 the filter drops everything and the
            // temperature series stays empty.
            List<XYDataItem> tempItems = points.parallelStream()
                    .filter(point -> display == 1 || display == 5)
                    .map(point -> {
                        // Point times are local device times; the device zone turns them into the
                        // epoch milliseconds the DateAxis works with.
                        String timeZoneId = deviceInfo != null ? deviceInfo.getTimeZone() : ZoneId.systemDefault().getId();
                        double timestamp = point.getDataTime()
                                .atZone(ZoneId.of(timeZoneId))
                                .toInstant()
                                .toEpochMilli();

                        BigDecimal temperature = point.getTemperature();
                        // isSpecialValue is true for null as well, so missing and marker
                        // temperatures both become null-Y items, which leave a gap in the line.
                        if (isSpecialValue(temperature)) {
                            return new XYDataItem(Double.valueOf(timestamp), null);
                        } else if (temperature != null) {
                            double temp = temperature.doubleValue();
                            // Celsius is converted only for display; the stored value is
                            // unchanged.
                            if (useFahrenheit) {
                                BigDecimal fahrenheit = DataInfoUtils.celsiusToFahrenheit(temperature);
                                temp = fahrenheit.doubleValue();
                            }
                            return new XYDataItem(timestamp, temp);
                        } else {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Filled only for placeholders 4 and 5; otherwise the pressure series stays empty.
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

                        // Marker values are left unconverted, so the isSpecialValue check below
                        // still recognises them after real pressures are converted.
                        if (humidity != null && !isSpecialValue(humidity) && unit != null) {
                            hum = unit.convertFromKpa(humidity);
                        } else {
                            hum = humidity;
                        }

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

            // add without notification; XYSeries built with the default constructor keeps its
            // items sorted by X on insert.
            for (XYDataItem item : tempItems) {
                tempSeries.add(item, false);
            }

            for (XYDataItem item : humItems) {
                humSeries.add(item, false);
            }
        }

        // Turning notification back on fires one change event, so the chart redraws once for the
        // whole batch.
        tempSeries.setNotify(true);
        humSeries.setNotify(true);

        setupPlotAppearance();

        // Markers come before setupYAxis, which attaches the axes they are drawn against.
        addMarkers(sortedAlarmPoints, deviceInfo);

        setupYAxis(alarmPoints, deviceInfo, display, useFahrenheit, unit);

       // Runs last because it takes the X range from the newly filled series.
       setupXAxis(deviceInfo);

    }


    // Sentinel readings that mark missing or invalid data
    private static boolean isSpecialValue(BigDecimal value) {
        // Null counts as special. The 0.1 tolerance on the double value also catches nearby
        // values: 2222.15 is 0.05 away and matches, and a genuine reading that close to a marker
        // is treated the same way.
        if (value == null) {
            return true;
        }

        double doubleValue = value.doubleValue();

        return Math.abs(doubleValue - 2222.2) < 0.1 ||
                Math.abs(doubleValue - 4031.96) < 0.1 ||
                Math.abs(doubleValue - 4031.9) < 0.1 ||
                Math.abs(doubleValue - 1111.1) < 0.1 ||
                Math.abs(doubleValue - 2031.9) < 0.1 ||
                Math.abs(doubleValue - 2031.96) < 0.1;
    }

    /**
     * Restores all four pickers, then reloads alarms and device settings for the current history
     * id. The series are rebuilt from the view model, which still holds the fully loaded list, so
     * any inquiry filter on the chart is dropped.
     */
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

    /**
     * Only the list pickers are restored; filterAndDisplayData converts the restored display times
     * back to device time.
     */
    private void resetButtonListClick() {
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        filterAndDisplayData(initialStartDate, initialEndDate);
    }

    /**
     * Builds both axes. Each range spans the data and the enabled thresholds, padded by 5 with
     * eleven tick intervals. Example: temperatures 20 to 30 with thresholds 10 and 35 give a range
     * of 5 to 40 and an interval of 35 / 11, about 3.18.
     */
    public void setupYAxis(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo, int display, boolean useFahrenheit, PressureUnit unit) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature"));

        double tempMin = Double.POSITIVE_INFINITY;
        double tempMax = Double.NEGATIVE_INFINITY;

        // Null or NaN Y values (gaps) are skipped, so markers do not affect the range.
        for (int i = 0; i < tempSeries.getItemCount(); i++) {
            Number y = tempSeries.getY(i);
            if (y != null && !Double.isNaN(y.doubleValue())) {
                double val = y.doubleValue();
                tempMin = Math.min(tempMin, val);
                tempMax = Math.max(tempMax, val);
            }
        }

        // With no usable points the range falls back to 0 to 100, which becomes -5 to 105 when
        // there are no thresholds.
        if (Double.isInfinite(tempMin) || Double.isInfinite(tempMax)) {
            tempMin = 0;
            tempMax = 100;
        }

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        int sourceUnit = deviceInfo.getTemperatureUnit();

        double alarmTempMin = Double.POSITIVE_INFINITY;
        double alarmTempMax = Double.NEGATIVE_INFINITY;

        for (AlarmPointDTO alarmPoint : alarmPoints) {

            // Only enabled temperature alarms widen the temperature axis.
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

        // With no alarms, alarmTempMin stays positive infinity, the comparison fails and the data
        // minimum minus 5 is used.
        double axisTempMin = alarmTempMin < tempMin ? alarmTempMin - 5 : tempMin - 5;

        double axisTempMax = alarmTempMax > tempMax ? alarmTempMax + 5 : tempMax + 5;

        yAxisTemp.setRange(axisTempMin, axisTempMax);
        // Eleven equal steps between the padded ends, whatever the span.
        double tempInterval = (axisTempMax - axisTempMin) / 11;
        yAxisTemp.setTickUnit(new NumberTickUnit(tempInterval));
        DecimalFormat tempFormat = new DecimalFormat("0.0");
        yAxisTemp.setNumberFormatOverride(tempFormat);
        yAxisTemp.setAutoRange(false);
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }

        // An unrecognised unit falls back to kPa; the reassigned parameter is also used below to
        // convert thresholds and build the pressure renderer.
        String displayUnit;
        if (unit != null) {
            displayUnit = unit.getSymbol();
        } else {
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

        // Pressure thresholds are stored in the device's unit code and converted to the display
        // unit for comparison with the series.
        PressureUnit sourceUnit2 = PressureUnit.fromCode(deviceInfo.getPressureUnit());

        double alarmPressureMin = Double.POSITIVE_INFINITY;
        double alarmPressureMax = Double.NEGATIVE_INFINITY;

        for (AlarmPointDTO alarmPoint : alarmPoints) {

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

        // Same padding rule as temperature: the lower of data and thresholds minus 5, the higher
        // plus 5.
        double axisHumidityMin = alarmPressureMin < pressureMin ? alarmPressureMin - 5 : pressureMin - 5;

        double axisHumidityMax = alarmPressureMax > pressureMax ? alarmPressureMax + 5 : pressureMax + 5;

        yAxisHum.setRange(axisHumidityMin, axisHumidityMax);
        double humInterval = (axisHumidityMax - axisHumidityMin) / 11;
        yAxisHum.setTickUnit(new NumberTickUnit(humInterval));
        // Pressure ticks show two decimals, temperature ticks one.
        DecimalFormat pressureFormat = new DecimalFormat("0.00");
        yAxisHum.setNumberFormatOverride(pressureFormat);
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        // Display 0 and 1 show only temperature and display 4 only pressure. Every other value
        // puts temperature on axis 0 and pressure on axis 1, matching the series fill above.
        // The renderer is set before the dataset: the last read's renderer reads its own series.
        if (display == 0 || display == 1) {
            plot.setRangeAxis(0, yAxisTemp);
            plot.setRenderer(0, createTempRenderer(alarmPoints, tempUnit, sourceUnit));
            plot.setDataset(0, datasetTemp);
            plot.mapDatasetToRangeAxis(0, 0);
            // Clearing index 1 removes the second channel left over from an earlier call with
            // another placeholder.
            plot.setDataset(1, null);
            plot.setRangeAxis(1, null);
        } else if(display == 4){
            plot.setRangeAxis(0, yAxisHum);
            plot.setRenderer(0, createPressureRenderer(alarmPoints, unit, sourceUnit2));
            plot.setDataset(0, datasetHum);
            plot.mapDatasetToRangeAxis(0, 0);
            plot.setDataset(1, null);
            plot.setRangeAxis(1, null);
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

        // White axis lines disappear against the white plot, leaving only tick labels and
        // gridlines.
        yAxisTemp.setAxisLinePaint(Color.WHITE);
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

    /**
     * accuracy receives the device temperature unit code from setupYAxis. Every item is checked
     * against every enabled temperature alarm: type 1 fires above the threshold and type 0 below.
     * Example: a type-1 threshold of 30 marks an item at 31.2 red.
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarms, String unitName, int accuracy) {
        int count = datasetTemp.getItemCount(0);
        boolean[] overLimit = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Gap items read as NaN, and NaN comparisons are false, so gaps are never marked
            // over-limit.
            double y = datasetTemp.getYValue(0, i);
            for (AlarmPointDTO a : alarms) {
                if (a.getAlarmStatus() == 1 && a.getAlarmProperty() == 0) {
                    double th = DataInfoUtils.convertAlarmThreshold(a.getAlarmThreshold(), accuracy, unitName);
                    if ((a.getAlarmType() == 1 && y > th) || (a.getAlarmType() == 0 && y < th)) {
                        overLimit[i] = true; break;
                    }
                }
            }
        }
        // Item paint is looked up per item, so each over-limit point and the line segment drawn to
        // it are red, and all other items black.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // The index guard keeps the lookup in bounds if the series holds more items than
                // when the array was sized.
                if (item >= 0 && item < overLimit.length && overLimit[item]) {
                    return Color.RED;
                }
                return Color.BLACK;
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // getDomainAxis().getRange() 返回的是显示区间的Range对象
                double axisWidth = plot.getDomainAxis().getRange().getLength();
                // Estimates how many points are on screen: item count times visible width over
                // full span. Example: 10,000 points over 10 days with 0.4 day visible gives 400,
                // below 500, so dots are drawn.
                double xValue = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1) -
                        datasetTemp.getXValue(0,0);
                // With one item the span is 0 and the division gives infinity, which the int cast
                // turns into Integer.MAX_VALUE, so no dot is drawn.
                int visiblePoints = (int) (tempSeries.getItemCount() * axisWidth / xValue);

                // 当可见点较少时显示形状标记
                return visiblePoints < 500;
            }
        };
        // A tiny ellipse, only visible when zoomed in far enough for the shape test above to pass.
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /*
     * 创建压力专用渲染器
     */
    private XYLineAndShapeRenderer createPressureRenderer(List<AlarmPointDTO> alarms, PressureUnit displayUnit, PressureUnit sourceUnit) {
        // Same over-limit scan as createTempRenderer, for enabled pressure alarms; displayUnit is
        // never null here because setupYAxis substitutes kPa.
        int count = datasetHum.getItemCount(0);
        boolean[] overLimit = new boolean[count];
        for (int i = 0; i < count; i++) {
            double y = datasetHum.getYValue(0, i);
            for (AlarmPointDTO a : alarms) {
                if (a.getAlarmStatus() == 1 && a.getAlarmProperty() == 1) {
                    double th = DataInfoUtils.convertPressureThreshold(a.getAlarmThreshold(), sourceUnit, displayUnit);
                    if ((a.getAlarmType() == 1 && y > th) || (a.getAlarmType() == 0 && y < th)) {
                        overLimit[i] = true; break;
                    }
                }
            }
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                if (item >= 0 && item < overLimit.length && overLimit[item]) {
                    return Color.BLUE;
                }
                // Normal points use the same light blue as the pressure legend; over-limit points
                // use plain blue.
                return new Color(0,153,229);
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // getDomainAxis().getRange() 返回的是显示区间的Range对象
                double axisWidth = plot.getDomainAxis().getRange().getLength();
                double xValue = datasetHum.getXValue(0, datasetHum.getItemCount(0) - 1) -
                        datasetHum.getXValue(0,0);
                int visiblePoints = (int) (datasetHum.getItemCount(0) * axisWidth / xValue);

                // 当可见点较少时显示形状标记
                return visiblePoints < 500;
            }
        };
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /*
     * 配置X轴的时间格式
     */
    public void setupXAxis(DeviceInfoDTO deviceInfo) {
        // The tick pattern comes from the device's date-format code, for example code 1 gives
        // "dd/MM/yyyy HH:mm:ss". A later updateDateFormatDisplay swaps in the user's pattern.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String datePattern;
        switch (deviceInfo.getDataFormat()) {
            case 0:
                datePattern = "MM/dd/yyyy HH:mm:ss";
                break;
            case 1:
                datePattern = "dd/MM/yyyy HH:mm:ss";
                break;
            default:
                datePattern = "yyyy/MM/dd HH:mm:ss";
        }
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        // Ticks are shown in the effective display zone, while the values are epoch milliseconds
        // built from device times.
        sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(sdf);
        // The filled series (temperature, or pressure when temperature is not shown) gives the
        // initial view and the reference for isAtBoundary.
        XYSeries domainSeries = tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
        initialLowerBound = domainSeries.getMinX();
        initialUpperBound = domainSeries.getMaxX();
        // Always resets the view to the full data span, dropping any zoom or pan.
        xAxis.setRange(initialLowerBound, initialUpperBound);
        // 应用自定义字体
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        // The new axis replaces the old one, so the dragging and wheel code, which read
        // plot.getDomainAxis() or xAxis, now act on it.
        plot.setDomainAxis(xAxis);
    }

    /*
     * 添加垂直线
     * */
    public void addVerticalMarkLinesByIndex(List<Integer> idxList) {
        // Indices point into tempSeries; a null or empty list returns before clearing, so earlier
        // mark lines stay.
        if (idxList == null || idxList.isEmpty()) return;

        // 先清除所有旧垂直线和标签
        plot.clearDomainMarkers();

        int labelYOffset = 0; // 每个标记的纵向偏移

        for (int i = 0; i < idxList.size(); i++) {
            int idx = idxList.get(i);
            // Out-of-range indices are skipped, but numbering follows list position: [3, 999, 10]
            // on 100 items gives Mark1 at item 3 and Mark3 at item 10.
            if (idx >= 0 && idx < tempSeries.getItemCount()) {
                double xValue = tempSeries.getX(idx).doubleValue();

                ValueMarker marker = new ValueMarker(xValue);
                marker.setPaint(new Color(19, 163, 59));
                marker.setStroke(new BasicStroke(0.5f));
                marker.setLabel("Mark" + (i + 1));
                marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
                marker.setLabelPaint(new Color(19, 163, 59));
                marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));

                double startX = plot.getDomainAxis().getLowerBound();
                double endX = plot.getDomainAxis().getUpperBound();
                // Despite its name this is an absolute distance from the visible left edge,
                // compared with 8% of the visible width.
                double markRatio = (xValue - startX);

                // Example: visible 0 to 1000 and a mark at 50; 50 is below 80, so the label
                // anchors top-left and stays inside the plot.
                if (markRatio < (endX - startX) * 0.08) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }

                // 每个标记标签纵向偏移
                marker.setLabelOffset(new RectangleInsets(labelYOffset, 0, 0, 0));
                labelYOffset += 12; // 每个标签往下偏移 12 个像素

                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }
    }

    /*
     * 设置绘图区域样式
     */
    private void setupPlotAppearance() {
        // Styles whichever domain axis is installed at call time; a DateAxis installed later by
        // setupXAxis keeps its own line paint.
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }

    /**
     * 检查当前是否在数据边界
     */
    private boolean isAtBoundary(double currentLower, double currentUpper) {
        return currentLower <= initialLowerBound || currentUpper >= initialUpperBound;
    }

    /**
     * Refills the view model, sets column visibility and time cells, binds the table to the whole
     * list and computes mark labels. The time formatter is fixed now; updateDateFormatDisplay
     * replaces the cell factory when the format changes.
     */
    public void updateListBatch(DeviceSetDTO deviceSetDTO, DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints) {
        dataPointViewModel.clearData();
        int placeholder = deviceSetDTO.getPlaceholder();

        // 一次性将所有数据点添加到 ViewModel
        for (DataPointDTO dataPoint : dataPoints) {
            dataPointViewModel.addDataPoint(dataPoint);
        }

        // 时间列获取设置的日期格式
        DateTimeFormatter formatter = getDateFormatter();
        setupColumnsVisibility(placeholder);

        // 时间列绑定
        dataTime.setCellValueFactory(cellData -> batchDisplayTimeValue(cellData));
        // Cells format the value from batchDisplayTimeValue, which is already converted to display
        // time.
        dataTime.setCellFactory(col -> createBatchTimeCell(formatter, col));

        // 一次性绑定表格数据
        dataPointTable.setItems(dataPointViewModel.getDataPoints());

        // 为被标记的数据点生成Mark编号
        Map<Integer, String> markMap = new HashMap<>();
        // Marks are numbered in list order and keyed by dataNum: marked points with dataNum 5 and
        // 9 become Mark1 and Mark2, and a repeated dataNum keeps the later label.
        int markNumber = 1;
        for (DataPointDTO point : dataPoints) {
            if (point.isMark()) {
                markMap.put(point.getDataNum(), "Mark" + (markNumber++));
            }
        }

        // 为Mark列设置值工厂
        mark.setCellValueFactory(cell -> dataNumLabelValueBatch(markMap, cell));

        // The mark column is filled but kept hidden.
        mark.setVisible(false);
    }

    /**
     * Same steps as updateListBatch, but the placeholder is passed in directly instead of read
     * from a DeviceSetDTO.
     */
    public void loadList(int placeholder, DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints) {
        dataPointViewModel.clearData();

        // 一次性将所有数据点添加到 ViewModel
        for (DataPointDTO dataPoint : dataPoints) {
            dataPointViewModel.addDataPoint(dataPoint);
        }

        // 时间列获取设置的日期格式
        DateTimeFormatter formatter = getDateFormatter();
        setupColumnsVisibility(placeholder);

        // 时间列绑定
        dataTime.setCellValueFactory(cellData -> listDisplayTimeValue(cellData));
        dataTime.setCellFactory(col -> createListTimeCell(formatter, col));

        // 一次性绑定表格数据
        dataPointTable.setItems(dataPointViewModel.getDataPoints());

        // 为被标记的数据点生成Mark编号
        Map<Integer, String> markMap = new HashMap<>();
        int markNumber = 1;
        for (DataPointDTO point : dataPoints) {
            if (point.isMark()) {
                markMap.put(point.getDataNum(), "Mark" + (markNumber++));
            }
        }

        // 为Mark列设置值工厂
        mark.setCellValueFactory(cell -> dataNumLabelValue(markMap, cell));

        mark.setVisible(false);
    }

    /**
     * 根据用户选择的时间范围过滤数据点
     */
    private void filterAndDisplayData(LocalDateTime startTime, LocalDateTime endTime) {
        // Reloads the full history from the repository on every call and applies the mark list
        // from ConfigContext. startTime and endTime must be non-null, since isBefore and isAfter
        // throw on null.
        int historyId = DeviceDataRepository.getCurrentHistoryId();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int placeholder = ConfigContext.getDeviceSetDTO().getPlaceholder();
        List<DataPointDTO> allPoints = DeviceDataRepository.getFullDataPointInfo(historyId);

        // Marks are written onto the freshly loaded points, so the mark filter below sees the
        // current mark list.
        List<Integer> markIndexList = ConfigContext.getMarkList();

        // 将 mark 信息写入 allPoints
        DataInfoUtils.markDataPoints(allPoints, markIndexList);

        // Without a device zone the picker times are used as they are, taken as device times.
        if (startTime != null && deviceTimezone != null) {
            startTime = DataInfoUtils.convertFromDisplayTime(startTime, deviceTimezone);
        }
        if (endTime != null && deviceTimezone != null) {
            endTime = DataInfoUtils.convertFromDisplayTime(endTime, deviceTimezone);
        }

        LocalDateTime finalStartTime = startTime;
        LocalDateTime finalEndTime = endTime;
        // Both ends are inclusive: a 10:00 to 10:05 range keeps points at exactly 10:00 and 10:05.
        // Points without a time are dropped, and the rest are sorted by time.
        List<DataPointDTO> filteredList = allPoints.stream()
                .filter(dp -> dp.getDataTime() != null
                        && !dp.getDataTime().isBefore(finalStartTime)
                        && !dp.getDataTime().isAfter(finalEndTime))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());
        // The mark filter runs after the time filter, so only marked points inside the range
        // remain.
        if (markFilter.isSelected()) {
            // 过滤出被标记的数据点
            filteredList = filteredList.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        }

        // 使用分页助手设置过滤后的数据
        paginationHelper.setData(filteredList);
    }

    private DateTimeFormatter getDateFormatter() {
        // A new formatter from the current pattern on every call, so callers always get the latest
        // format.
        return DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
    }

    /**
     * 配置表格列的可见性
     * 根据传感器类型设置温度和湿度列的显示状态
     */
    public void setupColumnsVisibility(int placeholder) {
        // 根据传感器类型配置列显示
        if (placeholder == 1) {
            // For placeholder 1 only the temperature values are bound and shown, and the humidity
            // column is hidden.
            temperature.setCellValueFactory(cellData -> temperatureValueForSecondColumn(cellData));
            temperature.setVisible(true);
            humidity.setVisible(false);
        } else if (placeholder == 4) {
            // For placeholder 4 only the humidity values are bound and shown, and the temperature
            // column is hidden.
            humidity.setCellValueFactory(cellData -> humidityValueForSecondColumn(cellData));
            humidity.setVisible(true);
            temperature.setVisible(false);
        } else {
            // Any other placeholder, including 0, 2, 3 and 5, binds and shows both columns.
            temperature.setCellValueFactory(cellData -> temperatureValueForColumn(cellData));
            humidity.setCellValueFactory(cellData -> humidityValueForColumn(cellData));
            temperature.setVisible(true);
            humidity.setVisible(true);
        }

        // 设置自定义单元格工厂
        temperature.setCellFactory(col -> createTemperatureCell(col));
        // Value factories pass the raw stored values; these cell factories apply Pause and Error
        // text and unit conversion at render time, so a settings change shows up after a refresh.
        humidity.setCellFactory(col -> createPauseErrorPressureCell(col));
    }
    /*
     *
     * 更新占位符标签
     * */
    private void updatePlaceholder() {
        // The placeholder label is reused and its text follows the current language.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        placeholderLabel.setText(bundle.getString("chart.label.notData"));
        dataPointTable.setPlaceholder(placeholderLabel);
    }

    /**
     * Handler for the export-image button; all the work is in exportChartToImage.
     */
    public void exportPicture() {
        exportChartToImage();
    }

    /**
     * 导出当前图表为图片
     */
    public void exportChartToImage() {
        // Renders a fresh image off-screen at the viewer's current size; it does not copy the
        // canvas pixels.
        if (viewer == null || chart == null){
            return;
        }

        // 获取图表的宽度和高度
        int width = (int) viewer.getWidth();
        int height = (int) viewer.getHeight();

        // 将图表渲染为 BufferedImage
        BufferedImage bufferedImage = chart.createBufferedImage(width, height);

        // 打开文件保存对话框
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));

        // 从全局上下文获取设备SN号用于命名图片
        DeviceSetDTO deviceSet = ConfigContext.getDeviceSetDTO();
        // 固定用SN号（DeviceID）命名
        String sn = (deviceSet != null) ? deviceSet.getDeviceId() : null;
        // The device id is taken from the settings DTO, with "chart" as fallback, and the file
        // name gets a yyyyMMddHHmmss timestamp.
        String base = sn != null ? sn : "chart";
        // 追加时间戳（yyyyMMddHHmmss）
        java.time.format.DateTimeFormatter df = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String timestamp = java.time.LocalDateTime.now().format(df);
        String fileName = base + "_" + timestamp + ".png";
        fileChooser.setInitialFileName(fileName);

        // 显示保存对话框并获取用户选择的文件
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());
        // A null file means the user cancelled; the rendered image is simply dropped.
        if (file != null) {
            try {
                // 确保文件扩展名为 .png
                if (!file.getName().endsWith(".png")) {
                    // The check is case-sensitive: "report" becomes "report.png", and "REPORT.PNG"
                    // becomes "REPORT.PNG.png".
                    file = new File(file.getParent(), file.getName() + ".png");
                }

                // 将 BufferedImage 写入文件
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
        // Delegates to a popup from FxmlContext; the export format is chosen there.
        FxmlContext.showPopup(false, false);
    }

    public void exportPressurePDF(List<DataPointDTO> data, ResourceBundle bundle) throws IOException {
        // Builds an A4 report. Page one holds the header, device info, configuration, statistics,
        // the alarm-zone table, the legend and the chart; later pages hold the data table, 600
        // rows per page. Encryption is applied only at save time.
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        // The permissions deny modifying, extracting content, filling forms and editing
        // annotations.
        AccessPermission accessPermission = new AccessPermission();
        accessPermission.setCanModify(false);
        accessPermission.setCanExtractContent(false);
        accessPermission.setCanFillInForm(false);
        accessPermission.setCanModifyAnnotations(false);


        String ownerPassword = "OWNER_PASSWORD";

        String userPassword = "";

        // The policy pairs these permissions with the owner and user passwords set just above; it
        // is applied in the save step at the end.
        StandardProtectionPolicy policy = new StandardProtectionPolicy(
            ownerPassword,
            userPassword,
            accessPermission
        );

        // Uses a 128-bit encryption key.
        policy.setEncryptionKeyLength(128);

        policy.setPermissions(accessPermission);

        // Page one's stream; it must be closed before the stream for the next page is opened.
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // Type0 fonts loaded from resources and embedded as subsets; they draw the localized
        // strings, which may use non-Latin scripts.
        PDFont boldFont = PDType0Font.load(document,
            this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont normalFont = PDType0Font.load(document,
            this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);

        PdfUtils.writeFooter(contentStream, normalFont);
        try (InputStream inputStream = this.getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (inputStream != null) {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, inputStream.readAllBytes(), "demo_logo");
                // The logo is drawn 94 by 67 points at x 452, y 748, near the top right of the 595
                // by 842 point A4 page.
                contentStream.drawImage(image, 452, 748, 94, 67);
            } else {
                // A missing logo throws here and is caught just below, so the report goes on
                // without the image.
                throw new FileNotFoundException("Image file not found");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // The device zone turns stored times into display times for every timestamp in the report.
        String timeZone = deviceInfoDTO.getTimeZone();
        ConfigContext.getDataInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();


        // A point counts as valid only if both channels are present and not special, so a pressure
        // marker excludes the point even when only temperature is shown.
        List<DataPointDTO> validData = data.stream()
                .filter(d -> d.getTemperature() != null && !isSpecialValue(d.getTemperature())
                        && d.getHumidity() != null && !isSpecialValue(d.getHumidity()))
                .collect(Collectors.toList());
        // Three derived lists: mktDataPointDTOS feeds the statistics, convertedData the elapsed
        // time, and softwareConvertedData (converted with the software unit code) the data table.
        List<DataPointDTO> mktDataPointDTOS = DataInfoUtils.convertTemperatureByDeviceConfig(validData, deviceInfoDTO.getTemperatureUnit());
        List<DataPointDTO> convertedData = DataInfoUtils.convertTemperatureByDeviceConfig(data, deviceInfoDTO.getTemperatureUnit());
        String softwareTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Code 1 stands for °F and 0 for °C, the same codes the device uses.
        int tempUnitCode = "°F".equals(softwareTempUnit) ? 1 : 0;
        List<DataPointDTO> softwareConvertedData = DataInfoUtils.convertTemperatureByDeviceConfig(data, tempUnitCode);

        // alarm thresholds need converting when device and software temperature units differ
        boolean needConvertAlarm = false;
        String softwareTempUnitSymbol = softwareTempUnit;

        // Device code 1 (°F) with software °C, or device °C with software °F, needs conversion;
        // matching units reuse the original alarm list.
        if (deviceInfoDTO.getTemperatureUnit() == 1) {
            if (!"°F".equals(softwareTempUnitSymbol)) {
                needConvertAlarm = true;
            }
        } else {
            if ("°F".equals(softwareTempUnitSymbol)) {
                needConvertAlarm = true;
            }
        }

        // Without conversion this refers to the same alarm objects as alarmPoints, not a copy.
        List<AlarmPointDTO> convertedDataFor = alarmPoints;
        if (needConvertAlarm) {
            convertedDataFor = new ArrayList<>();
            for (AlarmPointDTO alarm : alarmPoints) {
                // Every field is copied; only temperature thresholds are converted and pressure
                // thresholds keep their device unit.
                AlarmPointDTO convertedAlarm = new AlarmPointDTO();

                convertedAlarm.setAlarmStatus(alarm.getAlarmStatus());
                convertedAlarm.setAlarmProperty(alarm.getAlarmProperty());
                convertedAlarm.setAlarmType(alarm.getAlarmType());
                convertedAlarm.setAlarmWay(alarm.getAlarmWay());
                convertedAlarm.setAlarmDelay(alarm.getAlarmDelay());
                convertedAlarm.setAlarmLabel(alarm.getAlarmLabel());
                convertedAlarm.setAlarmFlag(alarm.getAlarmFlag());

                if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                    BigDecimal originalValue = alarm.getAlarmThreshold();

                    int deviceTempUnitCode = deviceInfoDTO.getTemperatureUnit();
                    double convertedValue = DataInfoUtils.convertAlarmThreshold(originalValue, deviceTempUnitCode, softwareTempUnitSymbol);

                    convertedAlarm.setAlarmThreshold(BigDecimal.valueOf(convertedValue));
                } else {
                    convertedAlarm.setAlarmThreshold(alarm.getAlarmThreshold());
                }

                convertedDataFor.add(convertedAlarm);
            }
        }

        // thresholds normalized to °C and kPa for limit detection
        List<AlarmPointDTO> totalConvertedData = new ArrayList<>();
        for (AlarmPointDTO alarm : alarmPoints) {
            AlarmPointDTO convertedAlarm = new AlarmPointDTO();

            convertedAlarm.setAlarmStatus(alarm.getAlarmStatus());
            convertedAlarm.setAlarmProperty(alarm.getAlarmProperty());
            convertedAlarm.setAlarmType(alarm.getAlarmType());
            convertedAlarm.setAlarmWay(alarm.getAlarmWay());
            convertedAlarm.setAlarmDelay(alarm.getAlarmDelay());
            convertedAlarm.setAlarmLabel(alarm.getAlarmLabel());
            convertedAlarm.setAlarmFlag(alarm.getAlarmFlag());

            if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                BigDecimal convertedThreshold = alarm.getAlarmThreshold();
                // A device in °F has its temperature thresholds turned into Celsius, to match the
                // Celsius values in AdjustedData.
                if (deviceInfoDTO.getTemperatureUnit() == 1) {
                    convertedThreshold = DataInfoUtils.fahrenheitToCelsius(alarm.getAlarmThreshold());
                }
                convertedAlarm.setAlarmThreshold(convertedThreshold);
            } else if (alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                PressureUnit devicePressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());

                // Pressure thresholds in another device unit are converted to kPa, the unit the
                // stored pressures use.
                if (devicePressureUnit != PressureUnit.KPA) {
                    BigDecimal convertedThreshold = devicePressureUnit.convertTo(alarm.getAlarmThreshold(), PressureUnit.KPA);
                    convertedAlarm.setAlarmThreshold(convertedThreshold);
                } else {
                    convertedAlarm.setAlarmThreshold(alarm.getAlarmThreshold());
                }
            } else {
                convertedAlarm.setAlarmThreshold(alarm.getAlarmThreshold());
            }

            totalConvertedData.add(convertedAlarm);
        }

        // Copies of the valid points with Celsius temperatures and stored kPa pressures, so limit
        // detection compares them with totalConvertedData unit for unit.
        List<DataPointDTO> AdjustedData = validData.stream()
                .map(dataPoint -> {
                    DataPointDTO adjustedPoint = new DataPointDTO();
                    adjustedPoint.setDataNum(dataPoint.getDataNum());
                    adjustedPoint.setDataTime(dataPoint.getDataTime());

                    if (dataPoint.getTemperature() != null) {
                        if (deviceInfoDTO.getTemperatureUnit() == 1) {
                            adjustedPoint.setTemperature(DataInfoUtils.fahrenheitToCelsius(dataPoint.getTemperature()));
                        } else {
                            adjustedPoint.setTemperature(dataPoint.getTemperature());
                        }
                    }
                    adjustedPoint.setHumidity(dataPoint.getHumidity());

                    return adjustedPoint;
                })
                .collect(Collectors.toList());

        // Limit points feed the alarm status, zone totals, violation counts and first-alarm times
        // below.
        List<LimitPointDTO> limitPoints = AlarmTriggerUtils.listLimitData(AdjustedData, totalConvertedData, ProtocolType.PRE_V1);
        ProtocolType protocolType = ProtocolType.PRE_V1;
        int collectInterval = deviceInfoDTO.getCollectInterval();
        // The value from getPlaceholder selects which channels are shown throughout the report. 1
        // shows temperature only, 4 pressure only, 5 both, and 0 leaves the pressure table header
        // blank. The same value is also passed to calculatePressureStats.
        int delay = deviceSetDTO.getPlaceholder();
        // Second-interval flag; 1 or 2 switches intervals and durations to a form with seconds.
        int secondInterval = deviceSetDTO.getSecondInterval();
        // Title in 34-point bold at the top left.
        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);
        contentStream.showText(bundle.getString("pdf.title"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(bundle.getString("pdf.fileCreatAt"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 7);
        contentStream.newLineAtOffset(197, 734);
        int dataFormat = deviceInfoDTO.getDataFormat();
        String format = DateFormatManager.getInstance().getFormatString();
        // The pattern is printed upper-cased, so "yyyy/MM/dd HH:mm:ss" shows as "[YYYY/MM/DD
        // HH:MM:SS]".
        contentStream.showText("[" + format.toUpperCase() + "]");
        contentStream.endText();

        LocalDateTime localDateTime = LocalDateTime.now();
        // Creation time is shown in display time, like every other timestamp in the report.
        localDateTime = DateFormatManager.getInstance().convertToDisplayTime(localDateTime);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        String formattedDateTime = localDateTime.format(formatter);
        contentStream.beginText();
        contentStream.setFont(normalFont, 7);
        contentStream.newLineAtOffset(120, 734);
        contentStream.showText(formattedDateTime);
        contentStream.endText();

        // Dashed box, 2 on and 2 off, from x 39 to 544 and y 394 to 729, framing the info
        // sections.
        contentStream.setLineWidth(0.2f);
        contentStream.setLineDashPattern(new float[]{ 2, 2 }, 0);
        contentStream.moveTo(39, 729);
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();

        // Rules at y 677, 620 and 500 split device info, mark events and the configuration band;
        // the verticals at x 207 and 376 split that band into configuration, temperature and
        // pressure columns.
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);

        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);

        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);

        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);

        PdfUtils.drawVerticalLine(contentStream, 376, 620, 500);


        // Labels sit at x 49, 217 and 385, with their values 74 points to the right at 123, 291
        // and 459.
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(bundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 698);
        contentStream.showText(bundle.getString("pdf.deviceName"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 698);
        // String.valueOf turns a null device type into the text "null" instead of failing.
        String deviceType = String.valueOf(deviceSetDTO.getDeviceType());
        contentStream.showText(deviceType.trim());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 689);
        contentStream.showText(bundle.getString("pdf.serialNumber"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 689);
        String deviceSn = String.valueOf(deviceInfoDTO.getDeviceSn());
        contentStream.showText(deviceSn);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(217, 698);
        contentStream.showText(bundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 698);
        int sensorType = deviceInfoDTO.getSensorType();
        // Sensor type 1 prints the inner-probe text; any other value prints the external-probe
        // text.
        if (sensorType == 1) {
            contentStream.showText(bundle.getString("pdf.probeType.inner"));
        } else {
            contentStream.showText(bundle.getString("pdf.probeType.external"));
        }
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(217, 689);
        contentStream.showText(bundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 689);
        String tripDesc = tripInfoDTO.getTripDesc();

        // Wrapping settings: at most 195 points per line, 8-point font and 10-point line spacing.
        float maxWidth = 195.0f;
        float fontSize = 8f;
        float lineHeight = 10f;

        // wrap the description character by character when it exceeds the column width
        if (normalFont.getStringWidth(tripDesc) / 1000 * fontSize > maxWidth) {
            StringBuilder currentLine = new StringBuilder();
            float currentLineWidth = 0f;
            boolean isFirstLine = true;

            for (int i = 0; i < tripDesc.length(); i++) {
                String currentChar = String.valueOf(tripDesc.charAt(i));
                float charWidth = normalFont.getStringWidth(currentChar) / 1000 * fontSize;

                // A line is emitted only when adding the next character would overflow and the
                // line is not empty, so a single very wide character still gets placed.
                if (currentLineWidth + charWidth > maxWidth && currentLine.length() > 0) {
                    if (isFirstLine) {
                        contentStream.showText(currentLine.toString());
                        isFirstLine = false;
                    } else {
                        // The first line prints where the text starts; each later line moves 10
                        // points down.
                        contentStream.newLineAtOffset(0, -lineHeight);
                        contentStream.showText(currentLine.toString());
                    }

                    currentLine = new StringBuilder();
                    currentLineWidth = 0f;
                }

                currentLine.append(currentChar);
                currentLineWidth += charWidth;
            }

            if (currentLine.length() > 0) {
                if (isFirstLine) {
                    contentStream.showText(currentLine.toString());
                } else {
                    contentStream.newLineAtOffset(0, -lineHeight);
                    contentStream.showText(currentLine.toString());
                }
            }
        } else {
            contentStream.showText(tripDesc);
        }

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(385, 698);
        contentStream.showText(bundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(459, 698);
        // Firmware is printed as a fixed text.
        contentStream.showText("V 2.0");
        contentStream.endText();


        // Gets the kPa and Celsius thresholds together with the detected limit points.
        PdfUtils.isShowAlarmStatus(contentStream, document, collectInterval, secondInterval, totalConvertedData, limitPoints);

        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 661);
        contentStream.showText(bundle.getString("pdf.markEvent"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(bundle.getString("pdf.configuration"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 588);
        contentStream.showText(bundle.getString("pdf.startMode"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 588);
        int startMode = deviceInfoDTO.getStartMode();
        // Start mode 1 is button, 2 software, 4 timed start; any other value leaves the slot
        // blank.
        if (startMode == 1) {
            contentStream.showText(bundle.getString("pdf.button"));
        } else if (startMode == 2) {
            contentStream.showText(bundle.getString("pdf.software"));
        } else if (startMode == 4) {
            contentStream.showText(bundle.getString("pdf.timedStart"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 577);
        contentStream.showText(bundle.getString("pdf.startDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 577);
        // The start delay is printed as a number followed by the localized minute suffix.
        contentStream.showText(deviceInfoDTO.getStartDelay() + bundle.getString("pdf.minute"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 566);
        contentStream.showText(bundle.getString("pdf.timeZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 566);
        String timeZoneText = String.valueOf(deviceInfoDTO.getTimeZone());
        contentStream.showText(timeZoneText);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 555);
        contentStream.showText(bundle.getString("pdf.logInterval"));
        contentStream.endText();

        // Second-interval values 1 and 2 switch to the hours-minutes-seconds form of
        // formatLogInterval.
        boolean showSeconds = (secondInterval == 1 || secondInterval == 2);
        String formattedInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), showSeconds);

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 555);
        contentStream.showText(formattedInterval);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 544);
        contentStream.showText(bundle.getString("pdf.stopMode"));
        contentStream.endText();

        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 544);
        // A temporary report with device status 252 wins. Otherwise stop mode 2 with status 4
        // reads Software, stop mode 1 reads Software with status 4 and Button otherwise, and mode
        // 4 reads USB; for example, mode 2 with status 3 leaves the slot blank.
        if (temporaryReport == 1 && deviceStatus == 252) {
            contentStream.showText(bundle.getString("pdf.temporary"));
        } else {
            if (stopMode == 2 && deviceStatus == 4) {
                contentStream.showText(bundle.getString("pdf.software"));

            } else if (stopMode == 1) {
                if (deviceStatus == 4) {
                    contentStream.showText(bundle.getString("pdf.software"));

                } else {
                    contentStream.showText(bundle.getString("pdf.button"));

                }

            } else if (stopMode == 4) {
                contentStream.showText("USB");

            }
        }
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 533);
        contentStream.showText(bundle.getString("pdf.startTime"));
        contentStream.endText();

        contentStream.beginText();
        // Start time comes from device info and is converted to display time.
        LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone);
        String timeString = startTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 533);
        contentStream.showText(timeString);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 522);
        contentStream.showText(bundle.getString("pdf.stopTime"));
        contentStream.endText();

        // Stop time is the last point's time, so data must not be empty.
        String timeString1 = DataInfoUtils.convertToDisplayTime(data.get(data.size() - 1).getDataTime(), timeZone)
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 522);
        contentStream.showText(timeString1);
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 511);
        contentStream.showText(bundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 511);
        // Elapsed time is computed from convertedData, which still includes special points.
        String resultTime = String.valueOf(DeviceInfoUtils.calculateFormattedDuration(convertedData, showSeconds));
        contentStream.showText(resultTime);
        contentStream.endText();


        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics are computed from valid points converted to the software temperature unit.
        // Their pressures stay in kPa; the printed ones are converted below.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(DataInfoUtils.convertTemperatureToSoftwareUnit(mktDataPointDTOS,
                deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit), delay);

        // Temperature statistics are in the software unit, matching tempUnitText printed next to
        // them.
        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal avgTemperature = stats.getAvgTemperature();
        double mktTemperature = stats.getMkt();

        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();
        String tempUnitText = softwareTempUnit;
        String softwarePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        // Compares statistics in the software temperature unit against the temperature thresholds
        // in convertedDataFor, which use the same unit.
        Map<String, Boolean> tempAlarmStatus = PdfUtils.checkAlarmColorStatus(convertedDataFor,
                maxTemperature.doubleValue(), minTemperature.doubleValue(), mktTemperature, avgTemperature.doubleValue(), 0);
        // Pressure statistics in kPa are compared with the kPa thresholds of totalConvertedData.
        // Null statistics become 0, MKT is passed as 0.0, and the last argument selects pressure
        // alarms.
        Map<String, Boolean> pressureAlarmStatus = PdfUtils.checkAlarmColorStatus(totalConvertedData,
                maxHumidity != null ? maxHumidity.doubleValue() : 0,
                minHumidity != null ? minHumidity.doubleValue() : 0,
                0.0, avgHumidity != null ? avgHumidity.doubleValue() : 0, 1);

        // An unknown pressure setting falls back to kPa for the printed statistics.
        PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        if (pressureUnit == null) {
            pressureUnit = PressureUnit.KPA;
        }
        PressureUnit devicePressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
        final PressureUnit finalPressureUnit = pressureUnit;
        // pressureConverter starts from the device unit and is not used; the statistics are in kPa
        // and are converted with convertFromKpa below.
        Function<BigDecimal, BigDecimal> pressureConverter = (bigDecimal) -> {
            if (devicePressureUnit != finalPressureUnit) {
                return devicePressureUnit.convertTo(bigDecimal, finalPressureUnit);
            } else {
                return bigDecimal;
            }
        };
        // Missing statistics stay null and print as "null" followed by the unit.
        BigDecimal maxPressure = stats.getMaxHumidity() != null ? finalPressureUnit.convertFromKpa(stats.getMaxHumidity()) : null;
        BigDecimal minPressure = stats.getMinHumidity() != null ? finalPressureUnit.convertFromKpa(stats.getMinHumidity()) : null;
        BigDecimal avgPressure = stats.getAvgHumidity() != null ? finalPressureUnit.convertFromKpa(stats.getAvgHumidity()) : null;

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217, 603);
        // The temperature column is filled only for delay 1 or 5; otherwise an empty text block is
        // written.
        if (delay == 1 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();

        if (delay == 1 || delay == 5) {
            // Each value's colour comes from checkAlarmColorStatus, and the MKT line is drawn only
            // when that result has an "mktRed" entry.
            PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature + tempUnitText, 217, 588, normalFont);

            PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature + tempUnitText, 217, 577, normalFont);

            PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), avgTemperature + tempUnitText, 217, 566, normalFont);

            if (tempAlarmStatus.containsKey("mktRed")) {
                PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mktTemperature + tempUnitText, 217, 555, normalFont);

            }

            // The fill colour goes back to black so later text is not tinted.
            contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

            contentStream.beginText();
            contentStream.setFont(normalFont, 8);
            contentStream.newLineAtOffset(217, 544);
            contentStream.showText(bundle.getString("pdf.alarmAt"));
            contentStream.endText();

        }


        // The first temperature limit point gives the alarm time; it is written next to the
        // temperature column whatever delay is.
        List<LimitPointDTO> tempAlarms = limitPoints.stream()
                .filter(alarm -> alarm.getAlarmProperty() == 0)
                .collect(Collectors.toList());
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 544);

        if (!tempAlarms.isEmpty()) {
            String tempAlarmTime = DataInfoUtils.convertToDisplayTime(tempAlarms.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));

            contentStream.showText(tempAlarmTime);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(217, 533);
        if (delay == 1 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 533);

        // Counts points with any non-null temperature, special markers included: 100 points with 3
        // pause markers give 100.
        List<DataPointDTO> msgs = data.stream()
                .filter(dataPointDTO -> dataPointDTO.getTemperature() != null)
                .collect(Collectors.toList());
        String tempCountText = "";
        if (!msgs.isEmpty() && (delay == 1 || delay == 5)) {
            tempCountText = String.valueOf(msgs.size());
        } else {
            tempCountText = " ";
        }

        contentStream.showText(tempCountText);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385, 603);
        // The pressure column uses the same layout as temperature, shifted to x 385, for delay 4
        // or 5.
        if (delay == 4 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.pressureInfo"));
        }
        contentStream.endText();

        if (delay == 4 || delay == 5) {
            PdfUtils.setValueColor(contentStream, pressureAlarmStatus.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxPressure + softwarePressureUnit, 385, 588, normalFont);

            PdfUtils.setValueColor(contentStream, pressureAlarmStatus.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minPressure + softwarePressureUnit, 385, 577, normalFont);

            PdfUtils.setValueColor(contentStream, pressureAlarmStatus.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), avgPressure + softwarePressureUnit, 385, 566, normalFont);
            contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
            contentStream.beginText();
            contentStream.setFont(normalFont, 8);
            contentStream.newLineAtOffset(385, 555);
            contentStream.showText(bundle.getString("pdf.alarmAt"));
            contentStream.endText();

        }

        // The first pressure limit point's time goes in the slot at x 459, y 555.
        List<LimitPointDTO> pressureAlarms = limitPoints.stream()
                .filter(alarm -> alarm.getAlarmProperty() == 1)
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(459, 555);

        if (!pressureAlarms.isEmpty()) {
            String pressureAlarmTime = DataInfoUtils.convertToDisplayTime(pressureAlarms.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));

            contentStream.showText(pressureAlarmTime);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(385, 544);
        if (delay == 4 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(459, 544);

        // Counts points with a non-null pressure, markers included.
        List<DataPointDTO> msgs2 = data.stream()
                .filter(dataPointDTO -> dataPointDTO.getHumidity() != null)
                .collect(Collectors.toList());
        String pressureCountText = "";
        if (!msgs2.isEmpty() && (delay == 4 || delay == 5)) {
            pressureCountText = String.valueOf(msgs2.size());
        } else {
            pressureCountText = " ";
        }

        contentStream.showText(pressureCountText);
        contentStream.endText();


        // Alarm-zone table: rows H3, H2, H1, ideal, L1, L2 and L3 from y 470 down to 410 in
        // 10-point steps, with columns for limit, delay, type, total time, violations and status.
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49, 486);
        contentStream.showText(bundle.getString("pdf.alarmZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 470);
        contentStream.showText("H3" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 460);
        contentStream.showText("H2" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 450);
        contentStream.showText("H1" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 440);
        contentStream.showText(bundle.getString("pdf.idealRegion"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 430);
        contentStream.showText("L1" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 420);
        contentStream.showText("L2" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 410);
        contentStream.showText("L3" + ":");
        contentStream.endText();

        // The zone thresholds use the software temperature unit but the device pressure code. The
        // chart unit labels below use the software units.
        boolean needFahrenheitIn = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        // 1 for a °F software setting, 0 otherwise; the threshold column uses it with the device
        // pressure code.
        int tempUnit_ = needFahrenheitIn ? 1 : 0;
        int pressureUnit_ = deviceInfoDTO.getPressureUnit();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123, 486);
        contentStream.showText(bundle.getString("pdf.alarmLimit"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 470);
        // Each zone row looks up its own alarm by the given zone name.
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H3", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 460);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H2", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 450);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H1", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 430);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L1", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 420);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L2", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 410);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L3", tempUnit_, pressureUnit_);
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197, 486);
        contentStream.showText(bundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 470);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 460);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 450);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 430);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 420);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 410);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271, 486);
        contentStream.showText(bundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 470);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 460);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 450);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 430);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 420);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 410);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345, 486);
        contentStream.showText(bundle.getString("pdf.totalTime"));
        contentStream.endText();

        // High-zone totals print in red, the ideal row in black, and low-zone totals in red again.
        contentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);

        String h3Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "H3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 470);
        contentStream.showText(h3Result);
        contentStream.endText();

        String h2Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "H2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 460);
        contentStream.showText(h2Result);
        contentStream.endText();

        String h1Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "H1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 450);
        contentStream.showText(h1Result);
        contentStream.endText();

        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

        // Time spent in the ideal zone, computed over all points.
        String ideal = PdfUtils.calculateNonExceedingTime(collectInterval, secondInterval, limitPoints, data.size(), data, alarmPoints);

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 440);
        contentStream.showText(ideal);
        contentStream.endText();

        contentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);

        String l1Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "L1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 430);
        contentStream.showText(l1Result);
        contentStream.endText();

        String l2Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "L2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 420);
        contentStream.showText(l2Result);
        contentStream.endText();

        String l3Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "L3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 410);
        contentStream.showText(l3Result);
        contentStream.endText();

        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

        // Russian text is wider, so the violations and status columns move left: 420 instead of
        // 427 and 476 instead of 501.
        boolean isRussian = "ru".equals(bundle.getLocale().getLanguage());
        
        int adjustedViolationX = isRussian ? 420 : 427;
        int adjustedStatusHeaderX = isRussian ? 476 : 501;
        int adjustedStatusX = isRussian ? 476 : 501;

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 486);
        contentStream.showText(bundle.getString("pdf.violations"));
        contentStream.endText();

        contentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);

        // An empty Optional writes an empty string. The lambdas wrap IOException in
        // RuntimeException because ifPresentOrElse cannot throw checked exceptions.
        Optional<Integer> h3Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "H3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 470);
        h3Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> h2Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "H2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 460);
        h2Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> h1Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "H1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 450);
        h1Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();


        Optional<Integer> l1Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "L1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 430);
        l1Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> l2Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "L2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 420);
        l2Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> l3Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "L3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 410);
        l3Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

        // Status column header at the adjusted x position.
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(adjustedStatusHeaderX, 486);
        contentStream.showText(bundle.getString("pdf.status"));
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 470);
        // Status for each zone comes from the kPa and Celsius thresholds and the limit points.
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 460);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 450);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 430);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 420);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 410);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "L3");
        contentStream.endText();


        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);


        contentStream.beginText();
        contentStream.setFont(normalFont, 10);
        contentStream.newLineAtOffset(30, 363);

        // The chart unit labels use the software temperature and pressure units, as the plotted
        // data does. A pressure unit other than psi or bar is labelled kPa.
        if (tempUnit_ == 0) {
            contentStream.showText("[°C]");
        } else {
            contentStream.showText("[°F]");
        }


        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 10);
        contentStream.newLineAtOffset(530, 363);

        // The pressure unit label recognises psi and bar without regard to case; anything else is
        // labelled kPa.
        if ("psi".equalsIgnoreCase(softwarePressureUnit)) {
            contentStream.showText("[psi]");
        } else if ("bar".equalsIgnoreCase(softwarePressureUnit)) {
            contentStream.showText("[bar]");
        } else {
            contentStream.showText("[kPa]");
        }
        contentStream.endText();

        // Legend row at y 369: a 12-point line sample and a label for each channel, with x
        // positions per language.
        int tempLineX = isRussian ? 99 : 87;
        int pressureLineX = isRussian ? 347 : 382;
        int tempLabelX = isRussian ? 58 : 58;
        int pressureLabelX = isRussian ? 305 : 353;

        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(tempLineX, 369);
        contentStream.lineTo(tempLineX + 12, 369);
        contentStream.stroke();

        // Normal pressure uses a light blue close to the on-screen chart's normal pressure colour.
        contentStream.setStrokingColor(0.0f, 0.635f, 0.91f);
        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(pressureLineX, 369);
        contentStream.lineTo(pressureLineX + 12, 369);
        contentStream.stroke();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(tempLabelX, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(pressureLabelX, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();


        tempLineX = isRussian ? 182 : 134;
        pressureLineX = isRussian ? 431 : 429;
        tempLabelX = isRussian ? 115 : 110;
        pressureLabelX = isRussian ? 362 : 405;

        // Alarm samples: red for temperature, blue for pressure, matching the screen chart's
        // over-limit colours.
        contentStream.setStrokingColor(1.0f, 0.0f, 0.0f);
        contentStream.moveTo(tempLineX, 369);
        contentStream.lineTo(tempLineX + 12, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(0.0f, 0.0f, 1.0f);
        contentStream.moveTo(pressureLineX, 369);
        contentStream.lineTo(pressureLineX + 12, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(tempLabelX, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(pressureLabelX, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();


        tempLineX = isRussian ? 261 : 209;
        pressureLineX = isRussian ? 506 : 504;
        tempLabelX = isRussian ? 197 : 162;
        pressureLabelX = isRussian ? 445 : 457;

        // Error and pause samples are dashed yellow for both channels.
        contentStream.setStrokingColor(1.0f, 1.0f, 0.0f);
        contentStream.setLineDashPattern(new float[]{ 2, 2 }, 0);
        contentStream.moveTo(tempLineX, 369);
        contentStream.lineTo(tempLineX + 12, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(1.0f, 1.0f, 0.0f);
        contentStream.setLineDashPattern(new float[]{ 2, 2 }, 0);
        contentStream.moveTo(pressureLineX, 369);
        contentStream.lineTo(pressureLineX + 12, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(tempLabelX, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(pressureLabelX, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();


        // Chart frame from x 58 to 518 and y 97 to 353.
        float startX = 58;
        float startY = 97;
        float width = 460;
        float height = 256;


        contentStream.setStrokingColor(0.0f, 0.0f, 0.0f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(startX, startY +  height);
        contentStream.lineTo(startX + width, startY +  height);
        contentStream.lineTo(startX + width, startY);
        contentStream.lineTo(startX, startY);
        contentStream.closePath();
        contentStream.stroke();

        // Dotted grid: 11 horizontal lines from y 105 to 345 every 24 points, and 19 vertical
        // lines from x 81 to 495 every 23 points.
        contentStream.setLineWidth(0.1f);
        contentStream.setLineDashPattern(new float[]{ 1, 3 }, 0);

        for (int k = 0; k < 19; k++) {
            if (k < 11) {
                contentStream.moveTo(startX, startY + 8 + k * 24);
                contentStream.lineTo(startX + width, startY + 8 + k * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(startX + 23 + k * 23, startY + height);
            contentStream.lineTo(startX + 23 + k * 23, startY);
            contentStream.stroke();
        }

        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        // Solid footer rule across the page at y 42.
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();

        int displayTempUnit = deviceInfoDTO.getTemperatureUnit();
        String displayTempUnitStr = SettingsManager.getInstance().getEffectiveTempUnit();
        PressureUnit displayPressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        if (displayPressureUnit == null) {
            displayPressureUnit = PressureUnit.KPA;
        }
        final PressureUnit finalDisplayPressureUnit = displayPressureUnit;

        List<DataPointDTO> mapData;
        // For delay 4 or 5, temperatures go to the software unit and pressures from kPa to the
        // display unit. Delay 1 converts temperatures only, and any other delay passes the raw
        // data through.
        if (delay == 4 || delay == 5) {
            mapData = data.stream()
                    .map(dto -> {
                        DataPointDTO converted = new DataPointDTO();
                        converted.setDataNum(dto.getDataNum());
                        converted.setDataTime(dto.getDataTime());
                        converted.setTemperature(dto.getTemperature() != null ?
                                BigDecimal.valueOf(DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                        dto.getTemperature().doubleValue(), displayTempUnit, displayTempUnitStr)) : null);
                        if (dto.getHumidity() != null) {
                            BigDecimal humidityValue = finalDisplayPressureUnit.convertFromKpa(dto.getHumidity());
                            converted.setHumidity(humidityValue);
                        } else {
                            converted.setHumidity(null);
                        }
                        return converted;
                    })
                    .collect(Collectors.toList());
        } else if (delay == 1) {
            mapData = data.stream()
                    .map(dto -> {
                        DataPointDTO converted = new DataPointDTO();
                        converted.setDataNum(dto.getDataNum());
                        converted.setDataTime(dto.getDataTime());
                        converted.setTemperature(dto.getTemperature() != null ?
                                BigDecimal.valueOf(DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                        dto.getTemperature().doubleValue(), displayTempUnit, displayTempUnitStr)) : null);

                        converted.setHumidity(dto.getHumidity());
                        return converted;
                    })
                    .collect(Collectors.toList());
        } else {
            mapData = data;
        }

        // Chart thresholds: temperatures converted to the software unit, pressures from the device
        // unit to the display unit, so they match mapData.
        List<AlarmPointDTO> alarmMapData = new ArrayList<>();
        for (AlarmPointDTO alarm : alarmPoints) {
            AlarmPointDTO converted = new AlarmPointDTO();

            converted.setAlarmStatus(alarm.getAlarmStatus());
            converted.setAlarmProperty(alarm.getAlarmProperty());
            converted.setAlarmType(alarm.getAlarmType());
            converted.setAlarmWay(alarm.getAlarmWay());
            converted.setAlarmDelay(alarm.getAlarmDelay());
            converted.setAlarmLabel(alarm.getAlarmLabel());
            converted.setAlarmFlag(alarm.getAlarmFlag());

            if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                double convertedValue = DataInfoUtils.convertAlarmThreshold(
                        alarm.getAlarmThreshold(),
                        deviceInfoDTO.getTemperatureUnit(),
                        displayTempUnitStr);
                converted.setAlarmThreshold(BigDecimal.valueOf(convertedValue));
            } else if (alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                PressureUnit devicePressureUnitForAlarm = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                BigDecimal convertedValue = devicePressureUnitForAlarm == displayPressureUnit ?
                        alarm.getAlarmThreshold() :
                        devicePressureUnitForAlarm.convertTo(alarm.getAlarmThreshold(), displayPressureUnit);
                converted.setAlarmThreshold(convertedValue);
            } else {
                converted.setAlarmThreshold(alarm.getAlarmThreshold());
            }

            alarmMapData.add(converted);
        }

        // Axes and curves come from PdfUtils; the first page's stream is then closed before the
        // table pages begin.
        PdfUtils.drawAxes(contentStream, mapData, alarmMapData, deviceInfoDTO, protocolType, normalFont);

        PdfUtils.drawTemperatureGraph(contentStream, deviceInfoDTO, mapData, alarmMapData, delay, normalFont);
        contentStream.close();

        // Data-table pages start here; each gets the device id, the creation time and a time-zone
        // note at the top.
        PDPage newPage = new PDPage(PDRectangle.A4);
        document.addPage(newPage);
        PDPageContentStream newContentStream = new PDPageContentStream(document, newPage);

        PdfUtils.writeFooter(newContentStream, normalFont);

        String deviceId = deviceInfoDTO.getDeviceSn();
        newContentStream.beginText();
        newContentStream.setFont(normalFont, 8);
        newContentStream.newLineAtOffset(29, 808);
        newContentStream.showText(bundle.getString("pdf.deviceID") + deviceId);
        newContentStream.endText();


        LocalDateTime now = LocalDateTime.now();
        // Creation time is taken once and reused on every table page and in the default file name.
        now = DateFormatManager.getInstance().convertToDisplayTime(now);

        formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        String formattedDateTime1 = now.format(formatter);

        newContentStream.beginText();
        newContentStream.setFont(normalFont, 8);
        newContentStream.newLineAtOffset(29, 798);
        newContentStream.showText(bundle.getString("pdf.fileCreatTime") + formattedDateTime1);
        newContentStream.endText();
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();

        newContentStream.beginText();
        newContentStream.setFont(normalFont, 8);
        newContentStream.newLineAtOffset(29, 788);
        // The note joins two localized parts around the effective time zone, then adds the
        // upper-cased format.
        newContentStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2") + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        newContentStream.endText();

        newContentStream.setLineWidth(0.2f);
        newContentStream.setStrokingColor(0.0f, 0.0f, 0.0f);
        // Table layout: 5 columns 108 points wide from x 28, 120 rows 6 points tall from y 760
        // down to 40, headed at y 772.
        float startX_ = 28;
        float startY_ = 760;
        float lineYSpacing = 6f;
        int n = 120;
        int m = 5;
        float columnXSpacing = 108f;

        PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 22);
        PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ - lineYSpacing * n);

        // Six vertical lines bound the five columns.
        for (int i_ = 0; i_ <= m; i_++) {
            PdfUtils.drawVerticalLine(newContentStream, startX_ + i_ * columnXSpacing, startY_ + 22, startY_ - lineYSpacing * n);
        }

        for (int i_ = 0; i_ < m; i_++) {
            float xPosition = startX_ + i_ * columnXSpacing;
            newContentStream.setFont(normalFont, 9);
            PdfUtils.writeText(newContentStream, bundle.getString("pdf.date"), xPosition + 7, startY_ + 12, normalFont);
            PdfUtils.writeText(newContentStream, bundle.getString("pdf.time"), xPosition + 41, startY_ + 12, normalFont);
            PdfUtils.writeText(newContentStream, softwareTempUnit, xPosition + 68, startY_ + 12, normalFont);

            // Placeholder 0 leaves the pressure heading blank.
            if (delay == 0) {
                PdfUtils.writeText(newContentStream, " ", xPosition + 87, startY_ + 12, normalFont);

            } else {
                // The first table page labels pressure with the software unit symbol. Overflow
                // pages name the same unit.
                PdfUtils.writeText(newContentStream, SettingsManager.getInstance().getEffectivePressureUnit(), xPosition + 87, startY_ + 12, normalFont);

            }
        }

        // Rule at y 766 separates the headings from the rows.
        PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 6);

        // Converted only here, after the statistics, limit check and chart: this list can hold the
        // same points as data.
        PressureUnit tablePressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        // pressure values of the data table are shown in the software's pressure unit
        for (DataPointDTO point : softwareConvertedData) {
            // Converted in place; unlike the CSV and TXT paths, marker values are converted too,
            // and rows are classed only by their temperature marker.
            if (point.getHumidity() != null && tablePressureUnit != null) {
                point.setHumidity(tablePressureUnit.convertFromKpa(point.getHumidity()));
            }
        }

        // data table: n rows per column, m columns per page
        int rowIndex3 = 0;
        // Position: column = (i / 120) % 5 and row = i % 120; for example, i = 250 lands in column
        // 2, row 10, at y 700.
        for (int i_ = 0; i_ < softwareConvertedData.size(); i_++) {
            DataPointDTO point1 = softwareConvertedData.get(i_);
            int columnIndex = (i_ / n) % m;
            int rowIndex2 = i_ % n;

            float xPosition = startX_ + columnIndex * columnXSpacing;
            float yPosition = startY_ - rowIndex2 * lineYSpacing;
            // A special temperature prints its marker text; the pressure column repeats it only
            // for delay 1 or 2.
            String type = PdfUtils.getSpecialValueType(point1.getTemperature());

            if (type != null) {
                LocalDateTime convertedDateTime = DataInfoUtils.convertToDisplayTime(point1.getDataTime(), timeZone);
                String formattedDate = convertedDateTime.toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                // Time is always HH:mm:ss, while the date follows the user's date-only format.
                String formattedTime = convertedDateTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

                PdfUtils.writeText(newContentStream, formattedDate, xPosition + 7, yPosition, normalFont);
                PdfUtils.writeText(newContentStream, formattedTime, xPosition + 41, yPosition, normalFont);

                PdfUtils.writeText(newContentStream, type, xPosition + 68, yPosition, normalFont);

                if (delay == 2 || delay == 1) {
                    PdfUtils.writeText(newContentStream, type, xPosition + 87, yPosition, normalFont);
                } else {
                    PdfUtils.writeText(newContentStream, "", xPosition + 87, yPosition, normalFont);
                }
            } else {
                LocalDateTime dateTime = DataInfoUtils.convertToDisplayTime(point1.getDataTime(), timeZone);
                String dateStr = dateTime.toLocalDate().format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                String timeStr = dateTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

                BigDecimal temperatureValue = point1.getTemperature();
                // Pressure is shown, and checked against alarms, only for delay 4 or 5.
                BigDecimal humidityValue = (delay == 4 || delay == 5) ?
                        point1.getHumidity() : null;
                // Table temperatures are compared with convertedDataFor, whose temperature
                // thresholds are in the software unit; pressures with alarmMapData, whose
                // pressure thresholds are in the display unit. A missing reading raises no alarm.
                boolean isAlarmTemp = temperatureValue != null && PdfUtils.checkAlarm(point1.getTemperature(), 0, convertedDataFor);
                boolean isAlarmHum = humidityValue != null && PdfUtils.checkAlarm(humidityValue, 1, alarmMapData);
                newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
                PdfUtils.writeText(newContentStream, dateStr, xPosition + 7, yPosition, normalFont);
                PdfUtils.writeText(newContentStream, timeStr, xPosition + 41, yPosition, normalFont);

                if (isAlarmTemp) {
                    newContentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);
                } else {
                    newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
                }
                // String.format uses the default locale set by applyDatePickerLocaleOnly, so the
                // decimal separator follows the UI language; a null temperature prints as "null".
                PdfUtils.writeText(newContentStream, String.format("%.1f", temperatureValue), xPosition + 68, yPosition, normalFont);

                if (delay == 4 || delay == 5) {
                    if (isAlarmHum) {
                        newContentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);
                    } else {
                        newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
                    }
                    PdfUtils.writeText(newContentStream, String.format("%.1f", humidityValue), xPosition + 87, yPosition, normalFont);

                }
            }


            // The footer rule is redrawn after every row, always at the same spot.
            newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
            newContentStream.setLineDashPattern(new float[]{}, 0);
            newContentStream.setLineWidth(0.5f);
            newContentStream.moveTo(39, 32);
            newContentStream.lineTo(544, 32);
            newContentStream.stroke();
            rowIndex3++;
            // After 600 rows (120 per column times 5 columns) a new page starts; 1,250 points fill
            // two pages and put 50 rows on a third.
            if (rowIndex3 >= n * m) {
                // The finished page's stream is closed before the next page's stream opens.
                newContentStream.close();
                PDPage newPage2 = new PDPage(PDRectangle.A4);
                document.addPage(newPage2);
                newContentStream = new PDPageContentStream(document, newPage2);

                newContentStream.setLineWidth(0.2f);
                newContentStream.setStrokingColor(0.0f, 0.0f, 0.0f);
                startY_ = 760;

                newContentStream.beginText();
                newContentStream.setFont(normalFont, 8);
                newContentStream.newLineAtOffset(29, 808);
                newContentStream.showText(bundle.getString("pdf.deviceID") + deviceId);
                newContentStream.endText();

                // Overflow pages show the same creation time as the first table page.
                String formattedDateTime2 = now.format(formatter);

                newContentStream.beginText();
                newContentStream.setFont(normalFont, 8);
                newContentStream.newLineAtOffset(29, 798);
                newContentStream.showText(bundle.getString("pdf.fileCreatTime") + formattedDateTime2);
                newContentStream.endText();

                newContentStream.beginText();
                newContentStream.setFont(normalFont, 8);
                newContentStream.newLineAtOffset(29, 788);
                newContentStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2") + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
                newContentStream.endText();

                PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 22);
                PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ - lineYSpacing * n);

                for (int j = 0; j <= m; j++) {
                    PdfUtils.drawVerticalLine(newContentStream, startX_ + j * columnXSpacing, startY_ + 22, startY_ - lineYSpacing * n);
                }

                for (int j = 0; j < m; j++) {
                    float headerX = startX_ + j * columnXSpacing;
                    newContentStream.setFont(normalFont, 9);
                    PdfUtils.writeText(newContentStream, bundle.getString("pdf.date"), headerX + 7, startY_ + 12, normalFont);
                    PdfUtils.writeText(newContentStream, bundle.getString("pdf.time"), headerX + 41, startY_ + 12, normalFont);
                    PdfUtils.writeText(newContentStream, softwareTempUnit, headerX + 68, startY_ + 12, normalFont);

                    // Overflow pages name psi or bar without regard to case and use kPa for
                    // anything else.
                    if (delay == 0) {
                        PdfUtils.writeText(newContentStream, " ", headerX + 87, startY_ + 12, normalFont);

                    } else if ("psi".equalsIgnoreCase(softwarePressureUnit)) {
                        PdfUtils.writeText(newContentStream, "psi", headerX + 87, startY_ + 12, normalFont);
                    } else if ("bar".equalsIgnoreCase(softwarePressureUnit)) {
                        PdfUtils.writeText(newContentStream, "bar", headerX + 87, startY_ + 12, normalFont);
                    } else {
                        PdfUtils.writeText(newContentStream, "kPa", headerX + 87, startY_ + 12, normalFont);
                    }
                }

                PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 6);

                PdfUtils.writeFooter(newContentStream, normalFont);

                // The counter restarts, so the next row goes to column 0, row 0 of the new page.
                rowIndex3 = 0;
            }
        }

        // Closes the last page's stream before saving.
        newContentStream.close();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // Default name is the device serial, or "chart" as a fallback, plus a timestamp.
        String deviceSK = (deviceInfoDTO != null) ? deviceInfoDTO.getDeviceSn() : null;
        if (deviceSK == null) {
            deviceSK = "chart";
        }

        String timestampStr = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        String defaultFileName = deviceSK + "_" + timestampStr + ".pdf";
        fileChooser.setInitialFileName(defaultFileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);

        if (file != null) {
            try {
                // Encryption is applied just before saving, after all pages are written; any
                // exception from protect is caught and the save still goes ahead.
                document.protect(policy);
            } catch (Exception e) {
            }
            document.save(file.getAbsolutePath());

            // The document is closed after saving, and also when the user cancels.
            document.close();

            System.out.println("PDF 创建成功，路径为: " + file.getAbsolutePath());
        } else {
            document.close();
            System.out.println("用户取消了保存操作。");
        }

    }

    /**
     * 导出数据点为 CSV 文件
     *
     * @param dataPointList 要导出的数据点列表
     */
    public void exportCSV(List<DataPointDTO> dataPointList) {
        // 创建 FileChooser
        FileChooser fileChooser = new FileChooser();
        // Asks for a file first and builds the whole report in memory only after a file is picked:
        // header, device configuration, a summary for the placeholder's channels, then one row per
        // point.
        fileChooser.setTitle("保存 CSV 文件");

        // 设置文件扩展名过滤器
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(filter);

        // 自动生成默认文件名
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String deviceSnStr = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        // Falls back to "chart" when there is no device serial.
        String prefix = deviceSnStr == null ? "chart" : deviceSnStr;

        String dateTimeInfo = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")); // 生成当前日期时间字符串
        String defaultFileName = prefix + "_" + dateTimeInfo + ".csv"; // 设置默认文件名
        fileChooser.setInitialFileName(defaultFileName);

        // 显示保存文件对话框
        Stage primaryStage = StageContext.primaryStage;
        File file = fileChooser.showSaveDialog(primaryStage);

        if (file != null) {
            StringBuilder csvContent = new StringBuilder();

            DeviceInfoDTO deviceInfoData = ConfigContext.getDeviceInfoDTO();
            // Point times are device-local; this zone converts them to display time.
            String deviceTimeZone = deviceInfoData.getTimeZone();
            ConfigContext.getDataInfoDTO();

            DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
            List<AlarmPointDTO> alarmPointList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
            // 过滤掉温度或压力为特殊值的数据点
            List<DataPointDTO> validTemperatureDataPointList = dataPointList.stream()
                    .filter(dp -> !isSpecialValue(dp.getTemperature()) && !isSpecialValue(dp.getHumidity()))
                    .collect(Collectors.toList());
            // The statistics list drops any point whose temperature or pressure is special or
            // null.
            csvContent.append("Data Report\n\n");
            // The unit label is "°F" only for that exact setting, otherwise "°C".
            String temperatureUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? "°F" : "°C";
            String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            int pressureUnitIndex;
            if ("psi".equalsIgnoreCase(pressureUnit)) {
                pressureUnitIndex = 0;
            } else if ("bar".equalsIgnoreCase(pressureUnit)) {
                pressureUnitIndex = 1;
            } else {
                pressureUnitIndex = 2;
            }

            // String.replace swaps each non-overlapping "yy", so "yy/MM/dd" becomes "yyyy/MM/dd"
            // and a pattern with "yyyy" gets eight y letters.
            DateTimeFormatter rawDateTimeFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));
            String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
            csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]"
                    , effectiveTimezone
                    , DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase())
            ).append("\n");

            // The last point gives the stop time and the data-point figure, so the list must not
            // be empty.
            DataPointDTO lastDataPoint = dataPointList.get(dataPointList.size() - 1); // 数据点最后一项
            String stopTime = DataInfoUtils.convertToDisplayTime(lastDataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
            String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(rawDateTimeFormatter);
            csvContent.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csvContent.append("\n");

            // deviceTimeZoneEnv holds the second-interval setting; 1 or 2 selects the
            // hours-minutes-seconds interval form.
            int deviceTimeZoneEnv = deviceSetDTO.getSecondInterval();
            boolean timestamp2DMode = deviceTimeZoneEnv == 1 || deviceTimeZoneEnv == 2;
            Integer collectInterval = deviceInfoData.getCollectInterval();
            String intervalStr = formatLogInterval(collectInterval, timestamp2DMode);
            csvContent.append("Device Configuration\n");
            // Each line holds two label-value pairs, in columns A and B and columns E and F,
            // separated by two empty cells.
            csvContent.append("Device:").append(",").append(deviceInfoData.getProductModel()).append(",,,").append("Firmware:").append(",").append("V 2.0").append("\n");
            csvContent.append("Device ID:").append(",").append(deviceInfoData.getDeviceSn()).append(",,,").append("Log Interval/cycle:").append(",").append(intervalStr).append("\n");
            Integer stopMode = deviceInfoData.getStopMode();
            // Unlike the PDF, device status is not used: 1 is Button, 2 Software, 4 USB, and
            // anything else Temporary.
            if (stopMode == 1) { // 按钮停止
                csvContent.append("Stop Mode:").append(",").append("Button").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) { // 软件停止
                csvContent.append("Stop Mode:").append(",").append("Software").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) { // USB 模式
                csvContent.append("Stop Mode:").append(",").append("USB").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            } else { // 默认 temporary
                csvContent.append("Stop Mode:").append(",").append("Temporary").append(",,,").append("Start Delay:").append(",").append(deviceInfoData.getStartDelay()).append("min").append("\n");
            }
            csvContent.append("\n");

            csvContent.append("Logging Summary\n");
            int placeHolder = deviceSetDTO.getPlaceholder();
            String softTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            List<DataPointDTO> convertedValidList = DataInfoUtils.convertTemperatureToSoftwareUnit(validTemperatureDataPointList, deviceInfoData.getTemperatureUnit(), softTemperatureUnit);
            List<DataPointDTO> convertedList = DataInfoUtils.convertTemperatureToSoftwareUnit(dataPointList, deviceInfoData.getTemperatureUnit(), softTemperatureUnit);
            String softwarePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            PressureUnit preUnit = PressureUnit.fromSymbol(softwarePressureUnit);
            // Pressure is stored in the humidity field in kPa and converted in place, leaving
            // marker values as they are. convertedList can share its points with
            // convertedValidList, so the statistics are taken first, in kPa, and their pressures
            // are converted below. When fromSymbol finds no match the values stay in kPa.
            DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(convertedValidList, placeHolder);
            // Marker values are skipped so they still read as Pause or Error further down.
            for (DataPointDTO dataPoint : convertedList) {
                if (dataPoint.getHumidity() != null && preUnit != null && !isSpecialValue(dataPoint.getHumidity())) {
                    BigDecimal value = preUnit.convertFromKpa(dataPoint.getHumidity());
                    dataPoint.setHumidity(value); // 将转换后的值重新赋值给 datapoint
                }
            }
            // 最大温度、最小温度、平均温度
            BigDecimal maxTemperature = stats.getMaxTemperature();
            BigDecimal minTemperature = stats.getMinTemperature();
            BigDecimal avgTemperature = stats.getAvgTemperature();
            double mkt = stats.getMkt();
            String effectivePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            PressureUnit unit = PressureUnit.fromSymbol(effectivePressureUnit);
            // 最大压力、最小压力、平均压力
            BigDecimal maxPressure = unit != null && stats.getMaxHumidity() != null ? unit.convertFromKpa(stats.getMaxHumidity()) : stats.getMaxHumidity();
            BigDecimal minPressure = unit != null && stats.getMinHumidity() != null ? unit.convertFromKpa(stats.getMinHumidity()) : stats.getMinHumidity();
            BigDecimal avgPressure = unit != null && stats.getAvgHumidity() != null ? unit.convertFromKpa(stats.getAvgHumidity()) : stats.getAvgHumidity();


            String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoData.getStartTime(), deviceTimeZone).format(rawDateTimeFormatter);
            // The data-point figure is the last point's dataNum, not the size of the list.
            String dataPointSize = String.valueOf(lastDataPoint.getDataNum());
            if (placeHolder == 1) {
                csvContent.append("Highest Temperature:").append(",").append(maxTemperature).append(temperatureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(minTemperature).append(temperatureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(avgTemperature).append(temperatureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                // Trip length is computed from the unconverted full list.
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataPointList, timestamp2DMode);
                csvContent.append("Mean Kinetic Temperature:").append(",").append(mkt).append(temperatureUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",").append("HH:MM:SS").append(",").append("Temperature").append(",").append("TemperatureStatus").append("\n");
                for (DataPointDTO dataPoint : convertedList) {
                    String dateTime = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
                    String[] split = dateTime.split(" ");
                    String datePart = split[0];
                    String timePart = split.length > 1 ? split[1] : "";
                    double temperature = dataPoint.getTemperature().doubleValue();
                    boolean speicialValue = isSpecialValue(temperature);
                    String temperatureDisplay = getValueDisplay(temperature, true);
                    String temperatureStatus = speicialValue ? "" : "Normal";
                    if (!speicialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) { // 1-使能 0-温度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double threshold = alarmThreshold.doubleValue();
                                    // Thresholds come straight from the alarm list, while the
                                    // temperatures here are in the software unit.
                                    if ((alarmPoint.getAlarmType() == 1 && temperature > threshold) || (alarmPoint.getAlarmType() == 0 && temperature < threshold)) { // 超高、超低告警
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    String line = String.format("%s,%s,%s,%s\n", datePart, timePart, temperatureDisplay, temperatureStatus);
                    csvContent.append(line);
                }
            } else if (placeHolder == 4) {
                csvContent.append("Highest Pressure:").append(",").append(maxPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(minPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(avgPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",").append("HH:MM:SS").append(",").append("Pressure").append(",").append("PressureStatus").append("\n");
                // In the pressure-only table, rows whose pressure is a marker are left out
                // entirely.
                for (DataPointDTO dataPoint : convertedList) {
                    String dateTime = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
                    String[] split = dateTime.split(" ");
                    String datePart = split[0];
                    String timePart = split.length > 1 ? split[1] : "";
                    double humidity = dataPoint.getHumidity().doubleValue();
                    boolean isHumiditySpecialValue = isSpecialValue(humidity);
                    String humidityDisplay = getValueDisplay(humidity, false);
                    String humidityStatus = isHumiditySpecialValue ? "" : "Normal";
                    if (!isHumiditySpecialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) { // 1-使能 1-湿度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold == null) {
                                    continue;
                                }
                                double threshold = alarmThreshold.doubleValue();
                                if ((alarmPoint.getAlarmType() == 1 && humidity > threshold) || (alarmPoint.getAlarmType() == 0 && humidity < threshold)) { // 超高、超低告警
                                    humidityStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                        if (!isHumiditySpecialValue) {
                            String line = String.format("%s,%s,%s,%s\n", datePart, timePart, humidityDisplay, humidityStatus);
                            csvContent.append(line);
                        }
                    }
                }
            } else {
                csvContent.append("Highest Temperature:").append(",").append(maxTemperature).append(temperatureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Temperature:").append(",").append(minTemperature).append(temperatureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Temperature:").append(",").append(avgTemperature).append(temperatureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataPointList, timestamp2DMode);
                csvContent.append("Mean Kinetic Temperature:").append(",").append(mkt).append(temperatureUnit).append(",,,")
                        .append("Trip Length:").append(",").append(formattedDuration).append("\n");
                csvContent.append("Highest Pressure:").append(",").append(maxPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime).append("\n");
                csvContent.append("Lowest Pressure:").append(",").append(minPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csvContent.append("Average Pressure:").append(",").append(avgPressure.toString()).append(effectivePressureUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointSize).append("\n");
                csvContent.append("\n");
                csvContent.append(DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase()).append(",").append("HH:MM:SS").append(",").append("Temperature").append(",").append("TemperatureStatus").append(",").append("Pressure").append(",").append("PressureStatus").append("\n");
                // Both channels are written on every row; marker cells show Pause or Error with an
                // empty status.
                for (DataPointDTO dataPoint : convertedList) {
                    String dateTime = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), deviceTimeZone).format(rawDateTimeFormatter);
                    String[] split = dateTime.split(" ");
                    String datePart = split[0];
                    String timePart = split.length > 1 ? split[1] : "";
                    double temperature = dataPoint.getTemperature().doubleValue();
                    double humidity = dataPoint.getHumidity().doubleValue();
                    boolean isTemperatureSpecialValue = isSpecialValue(temperature);
                    boolean isHumiditySpecialValue = isSpecialValue(humidity);
                    String temperatureDisplay = getValueDisplay(temperature, true);
                    String humidityDisplay = getValueDisplay(humidity, false);
                    String temperatureStatus = isTemperatureSpecialValue ? "" : "Normal";
                    String humidityStatus = isHumiditySpecialValue ? "" : "Normal";
                    if (!isTemperatureSpecialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 0) { // 1-使能 0-温度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold != null) {
                                    double threshold = alarmThreshold.doubleValue();
                                    if ((alarmPoint.getAlarmType() == 1 && temperature > threshold) || (alarmPoint.getAlarmType() == 0 && temperature < threshold)) { // 超高、超低告警
                                        temperatureStatus = "Alarm";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!isHumiditySpecialValue) {
                        for (AlarmPointDTO alarmPoint : alarmPointList) {
                            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) { // 1-使能 1-湿度
                                BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                                if (alarmThreshold == null) {
                                    continue;
                                }
                                double threshold = alarmThreshold.doubleValue();
                                if ((alarmPoint.getAlarmType() == 1 && humidity > threshold) || (alarmPoint.getAlarmType() == 0 && humidity < threshold)) { // 超高、超低告警
                                    humidityStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    String line = String.format("%s,%s,%s,%s,%s,%s\n", datePart, timePart, temperatureDisplay, temperatureStatus, humidityDisplay, humidityStatus);
                    csvContent.append(line);
                }
            }
            // 写入 CSV 文件，确保使用 UTF-8 编码并添加 BOM
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                // 添加 BOM 以确保 Excel 正确识别编码
                writer.write('\uFEFF');
                // The writer uses explicit UTF-8; a write failure is only printed to the console.
                writer.write(csvContent.toString());
                System.out.println("CSV file created successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LoggingUtils.info("用户取消了保存操作。");
        }
    }

    /**
     * 导出数据点为 TXT 文件
     *
     * @param dataPointList 要导出的数据点列表
     */
    public void exportTXT(List<DataPointDTO> dataPointList) {
        // 创建 FileChooser
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");

        // 设置文件扩展名过滤器
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt");
        fileChooser.getExtensionFilters().add(filter);

        // 自动生成默认文件名
        String dateTimeInfo = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")); // 生成当前日期时间字符串
        // The default name is the device serial, or "chart", plus a display-time timestamp.
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String deviceSnStr = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String prefix = deviceSnStr == null ? "chart" : deviceSnStr;
        String defaultFileName = prefix + "_" + dateTimeInfo + ".txt"; // 设置默认文件名
        fileChooser.setInitialFileName(defaultFileName);

        // 显示保存文件对话框
        Stage primaryStage = StageContext.primaryStage;
        File file = fileChooser.showSaveDialog(primaryStage);

        if (file != null) {
            // 使用用户选择的文件路径
            File defaultFile = file; // 保存的文件

            // FileWriter uses the platform default charset, unlike the CSV export's explicit
            // UTF-8.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(defaultFile))) {
                // 生成 TXT 内容
                String txtContent = generateTxtReport(dataPointList);
                // 写入 TXT 文件
                writer.write(txtContent);
            } catch (IOException e) {
                // 写入失败时忽略
            }

        } else {
            System.out.println("用户取消了保存操作。");
        }
    }
    /**
     * 生成TXT格式报表
     */
    private String generateTxtReport(List<DataPointDTO> dataList) {
        // Builds the text from ConfigContext's device, settings and alarms, the same sections as
        // the CSV export but as labelled lines and fixed-width columns.
        StringBuilder content = new StringBuilder();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String deviceTimeZone = deviceInfo.getTimeZone();

        ConfigContext.getDataInfoDTO();
        DeviceSetDTO deviceSet = ConfigContext.getDeviceSetDTO();

        List<AlarmPointDTO> alarmPointDTOList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

        // Only points with both channels present and non-special count toward the statistics.
        List<DataPointDTO> filteredList = dataList.stream()
                .filter(data -> !isSpecialValue(data.getTemperature()) && !isSpecialValue(data.getHumidity()))
                .collect(Collectors.toList());

        content.append("Data Report\n\n");

        // 保存当前单位（用于取值）
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
        int unitPressureCode;
        // 报表记录的压力单位
        PressureUnit currentPressureUnit = PressureUnit.fromSymbol(pressureUnit);
        if ("psi".equalsIgnoreCase(pressureUnit)) {
            unitPressureCode = 0;
        } else if ("bar".equalsIgnoreCase(pressureUnit)) {
            unitPressureCode = 1;
        } else {
            unitPressureCode = 2;
        }
        // 温度符号：华氏度以外一律按摄氏度
        String tempSign = "°F".equals(tempUnit) ? "°F" : "°C";

        // 格式化：yy替换为yyyy用于报表显示
        String rawFormat = DateFormatManager.getInstance().getFormatString();
        // Same year widening as the CSV export: each "yy" becomes "yyyy".
        String reportDateFormat = rawFormat.replace("yy", "yyyy");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(reportDateFormat);

        // 时区说明文本
        String timeZoneText = String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                DateFormatManager.getInstance().getEffectiveTimezone(),
                rawFormat.replace("yy", "yyyy").toUpperCase());
        content.append(timeZoneText).append("\n");
        // ========== 文件创建时间（用户时间格式）==========
        DataPointDTO lastData = dataList.get(dataList.size() - 1);

        // 跟随用户时间格式
        String stopTime = DataInfoUtils.convertToDisplayTime(
                lastData.getDataTime(), deviceTimeZone).format(dateTimeFormatter);
        // Creation and stop times use the widened full pattern.
        String fileCreatedTime = DateFormatManager.getInstance()
                .convertToDisplayTime(LocalDateTime.now())
                .format(dateTimeFormatter);
        content.append("File Created Time: ").append(fileCreatedTime).append("\n\n");
        // =====================================================

        // Device Configuration部分
        int secondInterval = deviceSet.getSecondInterval();
        // Second-interval values 1 and 2 switch the interval to hours, minutes and seconds.
        boolean isSecondInterval = (secondInterval == 1 || secondInterval == 2);
        String formattedInterval = formatLogInterval(deviceInfo.getCollectInterval(), isSecondInterval);
        content.append("Device Configuration\n");
        content.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        content.append("Firmware: ").append("V 2.0").append("\n");
        content.append("Device ID: ").append(deviceInfo.getDeviceSn()).append("\n");
        content.append("Log Interval/cycle: ").append(formattedInterval).append("\n");

        int stopMode = deviceInfo.getStopMode();
        // Stop mode 3 and any unknown value are reported as Temporary.
        switch (stopMode) {
            case 1 -> content.append("Stop Mode: Button\n");
            case 2 -> content.append("Stop Mode: Software\n");
            case 4 -> content.append("Stop Mode: USB\n");
            default -> content.append("Stop Mode: Temporary\n"); // 3 和其他值
        }

        content.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");

        // Logging Summary部分
        content.append("Logging Summary\n");

        int placeholderValue = deviceSet.getPlaceholder();
        // ===================== 统一数据单位（以全局单位为准）=====================
        // 1. 获取全局设置的温度单位
        String globalTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 2. 转换统计用的温度数据（filteredList→全局单位）
        List<DataPointDTO> convertedFilteredList = DataInfoUtils.convertTemperatureToSoftwareUnit(
                filteredList, deviceInfo.getTemperatureUnit(), globalTempUnit
        );

        // 3. 转换表格展示的温度数据（dataList→全局单位）
        List<DataPointDTO> convertedDataList = DataInfoUtils.convertTemperatureToSoftwareUnit(
                dataList, deviceInfo.getTemperatureUnit(), globalTempUnit
        );
        // 统计转换后的列表
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(convertedFilteredList, placeholderValue);
        // 4. 转换压力为当前单位（原始kPa→当前单位）
        for (DataPointDTO dataPoint : convertedDataList) {
            // Pressures become the current unit in place, except markers, which keep their kPa
            // values.
            if (dataPoint.getHumidity() != null && currentPressureUnit != null && !isSpecialValue(dataPoint.getHumidity())) {
                BigDecimal convertedPressure = currentPressureUnit.convertFromKpa(dataPoint.getHumidity());
                dataPoint.setHumidity(convertedPressure);
            }
        }

        // 用转换后的统计结果
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity() != null ? currentPressureUnit.convertFromKpa(stats.getMaxHumidity()) : null;
        BigDecimal minHumidity = stats.getMinHumidity() != null ? currentPressureUnit.convertFromKpa(stats.getMinHumidity()) : null;
        BigDecimal avgHumidity = stats.getAvgHumidity() != null ? currentPressureUnit.convertFromKpa(stats.getAvgHumidity()) : null;

        String startTime = DataInfoUtils.convertToDisplayTime(
                deviceInfo.getStartTime(),
                deviceTimeZone
        ).format(dateTimeFormatter);
        // The data-point figure is the last point's dataNum.
        final String dataPoint = String.valueOf(lastData.getDataNum());

        // 仅温度
        if(placeholderValue == 1){
            // Temperature-only summary, followed by the table heading.
            content.append("Highest Temperature: ").append(maxTemp).append(tempSign).append("\n");
            content.append("Start Time/First Point: ").append(startTime).append("\n");
            content.append("Lowest Temperature: ").append(minTemp).append(tempSign).append("\n");
            content.append("Stop Time: ").append(stopTime).append("\n");
            content.append("Average Temperature: ").append(avgTemp).append(tempSign).append("\n");
            content.append("Data Point: ").append(dataPoint).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempSign).append("\n");

            // Data Table部分
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(),//用户时间格式
                    "HH:MM:SS", "Temperature", "TemperatureStatus"));
        }else if(placeholderValue == 4){
            // 仅压力
            content.append("Start Time/First Point: ").append(startTime).append("\n");
            // Pressure-only summary; the statistics were converted from kPa into the current unit
            // above.
            content.append("Stop Time: ").append(stopTime).append("\n");
            content.append("Data Point: ").append(dataPoint).append("\n");
            // 根据压力单位显示Highest Pressure
            content.append("Highest Pressure: ").append(maxHumidity).append(pressureUnit).append("\n");

            content.append("Lowest Pressure: ").append(minHumidity).append(pressureUnit).append("\n");

            content.append("Average Pressure: ").append(avgHumidity).append(pressureUnit).append("\n");
            content.append("\n");

            // Data Table部分 (标题为Pressure)
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(),//用户时间格式
                    "HH:MM:SS", "Pressure", "PressureStatus"));
        }
        // 其他模式：温度和压力
        else {
            // Both channels: temperature lines first, then pressure.
            content.append("Highest Temperature: ").append(maxTemp).append(tempSign).append("\n");
            content.append("Start Time/First Point: ").append(startTime).append("\n");
            content.append("Lowest Temperature: ").append(minTemp).append(tempSign).append("\n");
            content.append("Stop Time: ").append(stopTime).append("\n");
            content.append("Average Temperature: ").append(avgTemp).append(tempSign).append("\n");
            content.append("Data Point: ").append(dataPoint).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempSign).append("\n");

            // 根据压力单位显示Highest Pressure
            content.append("Highest Pressure: ").append(maxHumidity).append(pressureUnit).append("\n");
            content.append("Lowest Pressure: ").append(minHumidity).append(pressureUnit).append("\n");
            content.append("Average Pressure: ").append(avgHumidity).append(pressureUnit).append("\n");
            content.append("\n");

            // Data Table部分
            content.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    DateFormatManager.getInstance().getDateOnlyFormat().replace("yy", "yyyy").toUpperCase(),//用户时间格式
                    "HH:MM:SS", "Temperature", "TemperatureStatus", "Pressure", "PressureStatus"));
        }

        // Data Table rows
        for (DataPointDTO data : convertedDataList) {
            // The split below expects the formatted time to contain a space between date and time.
            String displayTimeStr = DataInfoUtils.convertToDisplayTime(
                    data.getDataTime(),
                    deviceTimeZone
            ).format(dateTimeFormatter);

            String[] parts = displayTimeStr.split(" ");
            String date = parts[0];
            String time = parts[1];

            // Marker values are left unconverted, so a kPa marker such as 2222.2 still matches
            // here after the other pressures were converted to psi or bar.
            double temperature = data.getTemperature().doubleValue();
            double humidity = data.getHumidity().doubleValue();

            // 判断是否为特殊值
            boolean isTempSpecial = isSpecialValue(temperature);
            boolean isHumiditySpecial = isSpecialValue(humidity);

            // 获取温度值显示内容
            String tempValue = getValueDisplay(temperature, true);

            // 获取湿度值显示内容
            String humidityValue = getValueDisplay(humidity, false);

            // Status starts as Normal and turns to Alarm at the first enabled threshold crossed.
            String tempStatus = "Normal";
            String humidityStatus = "Normal";

            // 如果是特殊值，不显示状态
            if (isTempSpecial) {
                tempStatus = "";
            } else {
                // Check for alarm conditions
                for (AlarmPointDTO alarm : alarmPointDTOList) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                        // 获取当前告警点的阈值，如果没有设置则跳过
                        BigDecimal alarmThresholdDecimal = alarm.getAlarmThreshold();
                        if (alarmThresholdDecimal == null) {
                            continue; // 跳过没有设置阈值的告警
                        }
                        double alarmThreshold = alarmThresholdDecimal.doubleValue();
                        // Type 1 fires above the threshold and type 0 below, using the stored
                        // threshold values.
                        if (alarm.getAlarmType() == 1 && temperature > alarmThreshold) {
                            tempStatus = "Alarm";
                            break;
                        } else if (alarm.getAlarmType() == 0 && temperature < alarmThreshold) {
                            tempStatus = "Alarm";
                            break;
                        }
                    }
                }
            }

            if (isHumiditySpecial) {
                humidityStatus = "";
            } else {
                // Check for humidity alarm conditions
                for (AlarmPointDTO alarm : alarmPointDTOList) {
                    if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                        // 获取当前告警点的阈值，如果没有设置则跳过
                        BigDecimal alarmThresholdDecimal = alarm.getAlarmThreshold();
                        if (alarmThresholdDecimal == null) {
                            continue; // 跳过没有设置阈值的告警
                        }
                        double alarmThreshold = alarmThresholdDecimal.doubleValue();
                        if (alarm.getAlarmType() == 1 && humidity > alarmThreshold) {
                            humidityStatus = "Alarm";
                            break;
                        } else if (alarm.getAlarmType() == 0 && humidity < alarmThreshold) {
                            humidityStatus = "Alarm";
                            break;
                        }
                    }
                }
            }

            // 使用placeholderValue进行条件判断来格式化每行的内容
            if (placeholderValue == 1) {
                // 只输出温度部分
                content.append(String.format("%-16s%-18s%-24s%-24s\n",
                        date,
                        time,
                        tempValue,
                        tempStatus));
            } else if (placeholderValue == 4) {
                // 只输出压力部分
                content.append(String.format("%-16s%-18s%-36s%-20s\n",
                        date,
                        time,
                        humidityValue,
                        humidityStatus));
            } else {
                // 其他模式: 输出所有部分
                content.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n",
                        date,
                        time,
                        tempValue,
                        tempStatus,
                        humidityValue,
                        humidityStatus));
            }
        }

        return content.toString();
    }


    /**
     * 判断数值是否为特殊值（2222.2, 4031.96, 4031.9, 1111.1, 2031.9, 2031.96）
     */
    private boolean isSpecialValue(double value) {
        // Same markers and 0.1 tolerance as the BigDecimal overload, but there is no null case;
        // overloading picks this one for double arguments.
        return Math.abs(value - 2222.2) < 0.1 ||
                Math.abs(value - 4031.96) < 0.1 ||
                Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 ||
                Math.abs(value - 2031.9) < 0.1 ||
                Math.abs(value - 2031.96) < 0.1;
    }

    /**
     * 获取用于显示的值
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // Error markers apply to both channels, but 4031.96 and 4031.9 mean Pause only for
        // temperature: a pressure of 4031.9 falls through and prints as "4031.9".
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        }
        if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        }
        if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        }
        if (Math.abs(value - 1111.1) < 0.1) {
            return "Error";
        }
        if (Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        }
        if (Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        }

        // Locale.US keeps a dot as decimal separator, so values never add an extra comma inside a
        // CSV field.
        return String.format(Locale.US, "%.1f", value);
    }

    private static void drawAxes(PDPageContentStream contentStream, List<DataPointDTO> data, List<AlarmPointDTO> alarmPointDTOS, DeviceInfoDTO deviceInfo, PDFont font) throws IOException {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("数据列表不能为空");
        }

        // 计算数据范围
        // 使用isSpecialValue过滤无效数据
        double minTemp = data.stream()
                .filter(d -> !isSpecialValue(d.getTemperature())) // 过滤错误值
                .map(d -> d.getTemperature().doubleValue())
                .min(Double::compareTo).orElse(20.0);

        double maxTemp = data.stream()
                .filter(d -> !isSpecialValue(d.getTemperature())) // 过滤错误值
                .map(d -> d.getTemperature().doubleValue())
                .max(Double::compareTo).orElse(30.0);

        double minHumidity = data.stream()
                .filter(d -> !isSpecialValue(d.getHumidity())) // 过滤错误值
                .map(d -> d.getHumidity().doubleValue())
                .min(Double::compareTo).orElse(0.0);

        double maxHumidity = data.stream()
                .filter(d -> !isSpecialValue(d.getHumidity())) // 过滤错误值
                .map(d -> d.getHumidity().doubleValue())
                .max(Double::compareTo).orElse(5076.0);

        // 先筛选温度告警点（低温/高温），再计算极值
        // 筛选条件：告警状态=1（开启） + 告警属性=0（温度）
        double tempAlarmMin = Double.MAX_VALUE; // 初始最大值，找最小
        double tempAlarmMax = -Double.MAX_VALUE; // 初始最小值，找最大

        // 遍历筛选出温度告警的最大值和最小值
        for (AlarmPointDTO point : alarmPointDTOS) {
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                BigDecimal thresholdDecimal = point.getAlarmThreshold();
                if (thresholdDecimal == null) {
                    continue; // 跳过空阈值，避免NPE
                }
                double threshold = thresholdDecimal.doubleValue();

                if (threshold < tempAlarmMin) {
                    tempAlarmMin = threshold;
                }
                if (threshold > tempAlarmMax) {
                    tempAlarmMax = threshold;
                }
            }
        }

        // 湿度告警极值（同上，仅属性过滤改为=1）
        double humAlarmMin = Double.MAX_VALUE;
        double humAlarmMax = -Double.MAX_VALUE;
        for (AlarmPointDTO point : alarmPointDTOS) {
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 1) {
                BigDecimal thresholdDecimal = point.getAlarmThreshold();
                if (thresholdDecimal == null) {
                    continue;
                }
                double threshold = thresholdDecimal.doubleValue();

                if (threshold < humAlarmMin) {
                    humAlarmMin = threshold;
                }
                if (threshold > humAlarmMax) {
                    humAlarmMax = threshold;
                }
            }
        }

        // 根据告警值调整温度和湿度的最大最小值
        double adjustedMinTemp = (tempAlarmMin < minTemp) ? tempAlarmMin - 5 : minTemp - 5;
        double adjustedMaxTemp = (tempAlarmMax > maxTemp) ? tempAlarmMax + 5 : maxTemp + 5;
        double adjustedMinHumidity = (humAlarmMin < minHumidity) ? humAlarmMin - 5 : minHumidity - 5;
        double adjustedMaxHumidity = (humAlarmMax > maxHumidity) ? humAlarmMax + 5 : maxHumidity + 5;

        double tempRange = adjustedMaxTemp - adjustedMinTemp;

        // ========== 温度坐标轴 左侧 ==========
        double tempStep = tempRange / 5;
        for (int i = 0; i <= 5; i++) {
            float y = (float) (105 + i * 48);
            double tempValue = adjustedMinTemp + i * tempStep;

            // 获取当前温度单位
            int curUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;

            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(25, y - 4);

            // 数值带上对应单位，转为字符串
            if (curUnit == 0) {
                // 摄氏度：数字 + ℃ 符号
                contentStream.showText(String.format("%.1f°C", tempValue));
            } else if (curUnit == 1) {
                // 华氏度：数字 + ℉ 符号
                contentStream.showText(String.format("%.1f°F", tempValue));
            }
            contentStream.endText();
        }

        // ========== 压力坐标轴 右侧 ==========
        double humidityStep = (adjustedMaxHumidity - adjustedMinHumidity) / 5;
        for (int i = 0; i <= 5; i++) {
            float y = (float) (105 + i * 48);
            double humidityValue = adjustedMinHumidity + i * humidityStep;

            // 获取当前压力单位
            int curPressureUnit = deviceInfo.getPressureUnit();

            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(550, y - 4);

            // 数值带上对应单位，转为字符串
            if (curPressureUnit == 0) {
                contentStream.showText(String.format("%.1f psi", humidityValue));
            } else if (curPressureUnit == 1) {
                contentStream.showText(String.format("%.1f bar", humidityValue));
            } else {
                contentStream.showText(String.format("%.1f kPa", humidityValue));
            }
            contentStream.endText();
        }

        // 绘制X轴时间标签 (下方，共11个等间隔时间点)
        LocalDateTime startTime = data.get(0).getDataTime();
        LocalDateTime endTime = data.get(data.size() - 1).getDataTime();
        long totalSeconds = Duration.between(startTime, endTime).getSeconds();
        final long timeInterval = totalSeconds / (11 - 1);

        // 根据deviceInfo中的dataFormat选择日期格式
        int dataFormat = deviceInfo.getDataFormat();
        DateTimeFormatter formatter = null;
        switch (dataFormat) {
            case 0 -> formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            case 1 -> formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            default -> formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        }
        List<LocalDateTime> timePoints = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = startTime.plusSeconds(i * timeInterval);
            timePoints.add(timePoint);
        }

        for (int i = 0; i < 11; i++) {
            float x = (float) (58 + i * 43);
            LocalDateTime timePoint = timePoints.get(i);
            String dateStr = timePoint.format(formatter);
            String timeStr = timePoint.toLocalTime().toString();

            // 绘制日期
            contentStream.beginText();
            contentStream.setFont(font, 6);
            contentStream.newLineAtOffset(x, 90);
            contentStream.showText(dateStr);
            contentStream.endText();

            // 绘制时间
            contentStream.beginText();
            contentStream.setFont(font, 6);
            contentStream.newLineAtOffset(x, 80);
            contentStream.showText(timeStr);
            contentStream.endText();
        }
    }  // Device's timezone for time conversion

    /**
     * 绘制温度，湿度图形
     * @param cs  PDFBox 内容流对象，在这里绘制图形
     * @param dataPoints 图表数据点
     * @param positions  触发警报的位置
     * @param font  默认字体
     * @throws IOException  IO错误
     */
    private static void drawTemperatureGraph(PDPageContentStream cs,
                                             List<DataPointDTO> dataPoints,
                                             List<AlarmPointDTO> positions,
                                             PDFont font)
            throws IOException {

        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        int deviceMode = ConfigContext.getDeviceSetDTO().getPlaceholder();
        int temperatureUnit = deviceInfoDTO.getTemperatureUnit();
        int pressureUnit = deviceInfoDTO.getPressureUnit();

        // 数据点总数
        int numPoints = dataPoints.size();
        if (numPoints == 0) {
            throw new IllegalArgumentException("数据点列表为空，无法绘制曲线");
        }

        // 提取最小值、最大值
        double tempMin = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getTemperature()))
                .map(point -> point.getTemperature().doubleValue())
                .min(Double::compareTo)
                .orElse(20.0);

        double tempMax = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getTemperature()))
                .map(point -> point.getTemperature().doubleValue())
                .max(Double::compareTo)
                .orElse(30.0);

        double humMin = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getHumidity()))
                .map(point -> point.getHumidity().doubleValue())
                .min(Double::compareTo)
                .orElse(30.0);

        double humMax = dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getHumidity()))
                .map(point -> point.getHumidity().doubleValue())
                .max(Double::compareTo)
                .orElse(70.0);

        // 提前计算警报范围
        double tempAlarmMin = Double.POSITIVE_INFINITY;
        double tempAlarmMax = Double.NEGATIVE_INFINITY;
        double humAlarmMin = Double.POSITIVE_INFINITY;
        double humAlarmMax = Double.NEGATIVE_INFINITY;

        // 提前计算温度最大，最小警报
        for(AlarmPointDTO alarmPointDTO : positions){
            if(alarmPointDTO.getAlarmStatus() == 1) {
                if(alarmPointDTO.getAlarmProperty() == 0) {
                    BigDecimal alarmThreshold = alarmPointDTO.getAlarmThreshold();
                    if (alarmThreshold != null) {
                        double threshold = alarmThreshold.doubleValue();
                        if (threshold < tempAlarmMin) {
                            tempAlarmMin = threshold;
                        }
                        if (threshold > tempAlarmMax) {
                            tempAlarmMax = threshold;
                        }
                    }
                }
            }
        }

        // 提前计算湿度最大，最小警报
        for(AlarmPointDTO alarmPointDTO : positions){
            if(alarmPointDTO.getAlarmStatus() == 1) {
                if(alarmPointDTO.getAlarmProperty() == 1) {
                    BigDecimal alarmThreshold = alarmPointDTO.getAlarmThreshold();
                    if (alarmThreshold != null) {
                        double threshold = alarmThreshold.doubleValue();
                        if (threshold < humAlarmMin) {
                            humAlarmMin = threshold;
                        }
                        if (threshold > humAlarmMax) {
                            humAlarmMax = threshold;
                        }
                    }
                }
            }
        }
        double yMinTemp,yMaxTemp,yMinHum,yMaxHum;
        if(tempAlarmMin < tempMin){
            yMinTemp = tempAlarmMin - 5;
        }else {
            yMinTemp = tempMin - 5;
        }
        if(tempAlarmMax > tempMax){
            yMaxTemp = tempAlarmMax + 5;
        }else {
            yMaxTemp = tempMax + 5;
        }
        if(humAlarmMin < humMin){
            yMinHum = humAlarmMin - 5;
        }else {
            yMinHum = humMin - 5;
        }
        if(humAlarmMax > humMax){
            yMaxHum = humAlarmMax + 5;
        }else {
            yMaxHum = humMax + 5;
        }

        //==================== 图表坐标参数 ====================
        final double chartLeft = 58.0;   // 左侧边距
        final double chartRight = 518.0;  // 右侧边距
        final double chartBottom = 97.0;  // 底部Y坐标
        final double chartTop = 343.0;    // 顶部Y坐标
        final double chartWidth = chartRight - chartLeft;
        final double chartHeight = chartTop - chartBottom;


        if (deviceMode == 1 || deviceMode == 5) {  // 温度模式

            cs.setLineWidth(0.5f);
            cs.setStrokingColor(1f, 0f, 0f); // 红色

            // 提前计算警报阈值
            Double highThreshold = null;
            Double lowThreshold = null;

            for (AlarmPointDTO p : positions) {
                if (p.getAlarmStatus()==1 && p.getAlarmProperty()==0) {

                    double threshold = p.getAlarmThreshold().doubleValue();
                    if (p.getAlarmType()==0
                            && (highThreshold == null || threshold > highThreshold)) {

                        highThreshold = threshold;
                    } else if (p.getAlarmType()==1
                            && (lowThreshold == null || threshold < lowThreshold)) {

                        lowThreshold = threshold;
                    }
                }
            }

            // 先绘制温度曲线
            Double lastTempPointX = null;
            Double lastTempPointY = null;  // 记录上一个点的位置
            Float previousTemp = null;     // 上一个点的温度值
            for (int x = 0; x < numPoints; x++) {

                BigDecimal tempBd = dataPoints.get(x).getTemperature();
                if(tempBd != null && !isSpecialValue(tempBd)){
                    float temp = tempBd.floatValue();    // 提取温度的浮点值

                    // 计算当前点的位置
                    double px = chartLeft + ((double) x / (numPoints - 1) * chartWidth);
                    double py = chartBottom + ((temp - yMinTemp) / (yMaxTemp - yMinTemp) * chartHeight);

                    if (lastTempPointX != null && lastTempPointY != null && previousTemp != null) {
                        // 检查线段两端是否越过警报阈值
                        boolean isWithinRange = true;
                        if (highThreshold != null && (previousTemp < highThreshold || temp < highThreshold)) {
                            isWithinRange = false;
                        }
                        if (lowThreshold != null && (previousTemp > lowThreshold || temp > lowThreshold)) {
                            isWithinRange = false;
                        }

                        // 根据是否在警报范围内选择颜色
                        if (isWithinRange) {
                            cs.setStrokingColor(0f, 0f, 0f); // 安全区域为黑色
                        } else {
                            cs.setStrokingColor(1f, 0f, 0f); // 警报范围内为红色
                        }


                        // 绘制上一个点到当前点的直线
                        cs.moveTo(lastTempPointX.floatValue(), lastTempPointY.floatValue());
                        cs.lineTo((float) px, (float) py);
                        cs.stroke();
                    }

                    // 更新上一个点信息
                    lastTempPointX = px;
                    lastTempPointY = py;
                    previousTemp = temp;
                }
            }
            // 最后一段
            cs.stroke();

            // 绘制水平方向警戒线
            drawAlarmLine(cs, positions, temperatureUnit, pressureUnit,yMinTemp, yMaxTemp, chartLeft,
                    chartRight, chartBottom, chartHeight,true,font);


        }

        if (deviceMode == 4 || deviceMode == 5  ) {  // 湿度模式

            cs.setLineWidth(0.5f);
            cs.setStrokingColor(0f, 0f, 1f); // 蓝色

            // 提前计算警报阈值
            Double highThreshold = null;
            Double lowThreshold = null;

            for (AlarmPointDTO p : positions) {
                if (p.getAlarmStatus()==1 && p.getAlarmProperty()==1) {

                    double threshold = p.getAlarmThreshold().doubleValue();
                    if (p.getAlarmType()==0
                            && (highThreshold == null || threshold > highThreshold)) {

                        highThreshold = threshold;
                    } else if (p.getAlarmType()==1
                            && (lowThreshold == null || threshold < lowThreshold)) {

                        lowThreshold = threshold;
                    }
                }
            }

            // 先绘制湿度曲线
            Double lastTempPointX = null;
            Double lastTempPointY = null;  // 记录上一个点的位置
            Float previousTemp = null;     // 上一个点的湿度值
            for (int x = 0; x < numPoints; x++) {
                BigDecimal humBd = dataPoints.get(x).getHumidity();
                if(humBd != null && !isSpecialValue(humBd)){
                    float hum = humBd.floatValue();    // 提取湿度的浮点值
                    // 计算当前点的位置
                    double px = chartLeft + ((double) x / (numPoints - 1) * chartWidth);
                    double py = chartBottom + ((hum - yMinHum) / (yMaxHum - yMinHum) * chartHeight);

                    if (lastTempPointX != null && lastTempPointY != null && previousTemp != null) {
                        // 检查线段两端是否越过警报阈值
                        boolean isWithinRange = true;
                        if (highThreshold != null && (previousTemp < highThreshold || hum < highThreshold)) {
                            isWithinRange = false;
                        }
                        if (lowThreshold != null && (previousTemp > lowThreshold || hum > lowThreshold)) {
                            isWithinRange = false;
                        }

                        // 根据是否在警报范围内选择颜色
                        if (isWithinRange) {
                            cs.setStrokingColor(0f, 0.635f, 0.91f); // 安全区域为浅蓝色
                        } else {
                            cs.setStrokingColor(0f, 0f, 1f); // 警报范围内为蓝色
                        }


                        // 绘制上一个点到当前点的直线
                        cs.moveTo(lastTempPointX.floatValue(), lastTempPointY.floatValue());
                        cs.lineTo((float) px, (float) py);
                        cs.stroke();
                    }

                    // 更新上一个点信息
                    lastTempPointX = px;
                    lastTempPointY = py;
                    previousTemp = hum;
                }
            }
            // 最后一段
            cs.stroke();

            // 绘制水平方向警戒线
            drawAlarmLine(cs, positions, temperatureUnit, pressureUnit,yMinHum, yMaxHum, chartLeft,
                    chartRight, chartBottom, chartHeight,false,font);

        }
    }

    private static void drawAlarmLine(PDPageContentStream cs,
                                      List<AlarmPointDTO> positions,
                                      int temperatureUnit,
                                      int pressureUnit,
                                      double yMinHum,
                                      double yMaxHum,
                                      double chartLeft,
                                      double chartRight,
                                      double chartBottom,
                                      double chartHeight,
                                      boolean istemp,PDFont font)
            throws IOException {
        cs.setLineWidth(0.5f);

        for (AlarmPointDTO alarmPointDTO : positions) {
            if(alarmPointDTO.getAlarmStatus() == 1){
                if((istemp && alarmPointDTO.getAlarmProperty() == 0)
                || (!istemp && alarmPointDTO.getAlarmProperty() == 1)){
                    BigDecimal alarmThresholdBD = alarmPointDTO.getAlarmThreshold();
                    if (alarmThresholdBD != null) {
                        double alarmThreshold = alarmThresholdBD.doubleValue();

                        // 计算警戒线的Y坐标
                        double alarmY;
                        if(istemp){
                            alarmY = chartBottom + ((alarmThreshold - yMinHum) / (yMaxHum - yMinHum) * chartHeight);
                            // 设置警戒线颜色为红色
                            cs.setStrokingColor(1f, 0f, 0f); // 警戒线颜色为红色
                        }else {
                            alarmY = chartBottom + ((alarmThreshold - yMinHum) / (yMaxHum - yMinHum) * chartHeight);
                            cs.setStrokingColor(0f, 0f, 1f); // 警戒线颜色为蓝色
                        }

                        // 设置虚线样式
                        cs.setLineDashPattern(new float[]{2, 2}, 0); // 设置虚线样式，参数可以根据需要调整

                        // 绘制警戒线
                        cs.moveTo((float) chartLeft, (float) alarmY);
                        cs.lineTo((float) chartRight, (float) alarmY);
                        cs.stroke();

                        // 在警戒线右侧标示阈值
                        float textX = (float) chartRight + 5; // 右侧偏移
                        float textY = (float) alarmY;        // 与警戒线同高

                        cs.beginText(); // 开始文本绘制
                        cs.setFont(font, 6); // 设置字体和大小
                        cs.newLineAtOffset(textX, textY); // 设置文本位置
                        String unit="";
                        switch (pressureUnit) {
                            case 0:
                                unit = "psi";  // PSI
                                break;
                            case 1:
                                unit = "bar"; // bar
                                break;
                            case 2:
                                unit = "kPa"; // kPa
                                break;
                        }
                        String displayTemeUnit = istemp ?(temperatureUnit == 1 ? "°F" : "°C"):unit;
                        cs.showText(String.format("%.1f %s", alarmThreshold, displayTemeUnit)); // 显示阈值和单位
                        cs.endText(); // 结束文本绘制
                    }
                }
            }
        }
        // 重置虚线样式为实线
        cs.setLineDashPattern(new float[]{}, 0);
    }


    /**
     * 按照新输入时间查询数据
     */
    @FXML
    private void inquireButtonClick() {
        // Reads the graph pickers, converts them from display time to device time, and rebuilds
        // the series off the FX thread; the view model and table are left untouched.
        LocalDateTime start = startDatePicker.getDateTimeValue();
        LocalDateTime end = endDatePicker.getDateTimeValue();

        // Convert user input (display time) for database query
        String timezone = deviceTimezone != null ? deviceTimezone : null;
        // Falls back to the device zone from ConfigContext when updateDatePicker has not stored
        // one yet.
        if (timezone == null) {
            DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
            timezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        }

        if (timezone != null) {
            start = DataInfoUtils.convertFromDisplayTime(start, timezone);
            end = DataInfoUtils.convertFromDisplayTime(end, timezone);
        }

        ResourceBundle r = LanguageUtils.getResourceBundle();
        // An inverted range shows a localized warning and leaves the chart as it is.
        if (start != null && end != null && start.isAfter(end)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(r.getString("chart.alert.title.inquire"),
                    r.getString("chart.alert.content.inquire"));
            return;
        }
        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", start, end);

        // A missing end of the range is only logged; nothing is queried.
        if (start != null && end != null) {
            LoggingUtils.info("更新图表日期范围内数据.");

            final LocalDateTime queryStart = start;
            final LocalDateTime queryEnd = end;

            // 在后台线程读取数据库并排序
            new Thread(() -> {
                // The repository query runs on a new thread so the UI stays responsive; the
                // results are sorted by time before use.
                try {
                    int historyId = DeviceDataRepository.getCurrentHistoryId();
                    // 获取指定日期范围的数据点
                    List<DataPointDTO> filteredDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, queryStart, queryEnd);
                filteredDataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));
                    // Cache alarm points when loading a record for the first time
                    List<AlarmPointDTO> cachedAlarmPoints = this.cachedAlarmPoints;
                    // Alarms are fetched again only when the history id differs from the cached
                    // one.
                    if (cachedAlarmPoints == null || !Integer.valueOf(historyId).equals(cachedAlarmHistoryId)) {
                        cachedAlarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
                        this.cachedAlarmPoints = cachedAlarmPoints;
                        this.cachedAlarmHistoryId = historyId;
                    }

                    // Capture needed data outside Platform.runLater()
                    DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
                    // Device context is read on the worker thread and handed to the FX-thread
                    // block.
                    DeviceSetDTO deviceSettings = ConfigContext.getDeviceSetDTO();
                    List<AlarmPointDTO> finalCachedAlarmPoints = cachedAlarmPoints;
                    // Series and axes are changed on the FX thread, since their change events
                    // repaint the chart.
                    Platform.runLater(() -> {
                        try {
                            // An empty result returns here and leaves the previous chart
                            // unchanged.
                            if (filteredDataPoints.isEmpty()) {
                                System.out.println("No data points available.");
                                return;
                            }

                            // Pre-calculate common values
                            int deviceMode = deviceSettings.getPlaceholder();
                            String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                            String pressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
                            boolean isFahrenheit = "°F".equals(tempUnit);
                            PressureUnit pressureUnit= PressureUnit.fromSymbol(pressureUnitStr);

                            // Disable notifications for batch update
                            tempSeries.setNotify(false);
                            humSeries.setNotify(false);

                            // Clear old data

                            tempSeries.clear();
                            humSeries.clear();

                            // Use device's timezone for chart rendering, or the system default without device info
                            ZoneId zoneId = deviceInfo != null ? ZoneId.of(deviceInfo.getTimeZone()) : ZoneId.systemDefault();

                            // Batch process new data
                            for (DataPointDTO point : filteredDataPoints) {
                                // The timestamps use the same device zone as updateChartSeries, so
                                // both paths line up on the axis.
                                double timestamp = point.getDataTime().atZone(zoneId).toInstant().toEpochMilli();
                                BigDecimal temperature = point.getTemperature();
                                BigDecimal humidity = point.getHumidity();
                                // Convert humidity if needed
                                BigDecimal displayHumidity = humidity;
                                // Only real readings are converted; markers stay in kPa so they
                                // are still recognised.
                                if (humidity != null && !isSpecialValue(humidity)  && pressureUnit!=null) {
                                    displayHumidity=pressureUnit.convertFromKpa(humidity);
                                }

                                    // Handle temperature data
                                    if (deviceMode == 1 || deviceMode == 5) {
                                        // Missing or special temperatures become null Y values,
                                        // which leave gaps in the line.
                                        if (temperature != null && !isSpecialValue(temperature)) {
                                            BigDecimal displayTemp = temperature;
                                            double tempValue = displayTemp.doubleValue();
                                            if (isFahrenheit) {
                                                displayTemp = DataInfoUtils.celsiusToFahrenheit(temperature);
                                                tempValue = displayTemp.doubleValue();
                                            } else {
                                                tempValue = displayTemp.doubleValue();
                                            }
                                            tempSeries.add(timestamp, tempValue);
                                        } else {
                                            tempSeries.add(timestamp, null);
                                        }
                                    }

                                    // Handle humidity data
                                    if (deviceMode == 4 || deviceMode == 5) {
                                        // A missing or special pressure likewise adds a gap.
                                        if (humidity != null && !isSpecialValue(displayHumidity)) {
                                            if (displayHumidity != null)
                                                humSeries.add(timestamp, displayHumidity.doubleValue());

                                        } else {
                                            humSeries.add(timestamp, null);
                                        }
                                    }


                            }

                            // Re-enable notifications
                            tempSeries.setNotify(true);
                            // Re-enabling notification fires one change event for the whole batch.
                            humSeries.setNotify(true);

                            // Update all components
                            addMarkers(finalCachedAlarmPoints,deviceInfo);
                            // Y axes and renderers, then the X axis reset to the new span, then
                            // styling and crosshair. The crosshair still searches the view model,
                            // so the hover label can show points outside the queried range.
                            setupYAxis(finalCachedAlarmPoints,deviceInfo,deviceMode, isFahrenheit,pressureUnit);
                            setupXAxis(deviceInfo);
                            setupPlotAppearance();
                            setupCrosshair(deviceInfo, deviceSettings);

                            // Trigger final repaint
                            redrawCanvas();
                        } catch (Exception e) {
                            // Errors on the FX thread are logged without a dialog.
                            LoggingUtils.error("更新图表失败", e);
                        }
                    });
                } catch (Exception e) {
                    // Query errors on the worker thread are logged, and the chart stays as it was.
                    LoggingUtils.error("查询数据失败", e);
                }
            }).start();
        } else {
            LoggingUtils.warn("时间段内数据为空.");
        }
    }

    /**
     * 设置图表起始时间，结束时间的初始范围
     *
     * @param dataInfoDTO 数据点集合
     * @param deviceInfo 设备信息（提供时区）
     */
    public void updateDatePicker(DataInfoDTO dataInfoDTO, DeviceInfoDTO deviceInfo) {
        // Null check and empty check
        if (dataInfoDTO == null || dataInfoDTO.getDataPointList() == null || dataInfoDTO.getDataPointList().isEmpty()) {
            // Reset pickers to empty/default state
            startDatePicker.setValue(null);
            // Without data all four pickers are cleared and deviceTimezone keeps its previous
            // value.
            endDatePicker.setValue(null);
            startDateListPicker.setValue(null);
            endDateListPicker.setValue(null);
            return;
        }

        // List order decides first and last, and nanoseconds are dropped so the pickers hold whole
        // seconds.
        LocalDateTime firstDate = dataInfoDTO.getDataPointList().get(0).getDataTime().withNano(0);
        LocalDateTime lastDate = dataInfoDTO.getDataPointList().get(dataInfoDTO.getDataPointList().size() - 1).getDataTime().withNano(0);

        // Get timezone from passed deviceInfo parameter (not ConfigContext)
        deviceTimezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;

        // Convert to display time
        if (deviceTimezone != null) {
            // Pickers show display time; the inquiry handlers convert back using the zone stored
            // just above.
            firstDate = DataInfoUtils.convertToDisplayTime(firstDate, deviceTimezone);
            lastDate = DataInfoUtils.convertToDisplayTime(lastDate, deviceTimezone);
        }

        // The reset handlers restore this display-time range.
        initialStartDate = firstDate;
        initialEndDate = lastDate;
        startDatePicker.setRawDateTimeValue(firstDate);
        endDatePicker.setRawDateTimeValue(lastDate);

        startDateListPicker.setRawDateTimeValue(firstDate);
        endDateListPicker.setRawDateTimeValue(lastDate);

        // 获取日期格式（日期部分用于 DateTimePicker 显示）
        DateFormatManager formatManager = DateFormatManager.getInstance();
        // The date-only pattern sets the converter's plain-date format and the prompt text.
        String dateOnlyFormat = formatManager.getDateOnlyFormat();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOnlyFormat);

        // 设置格式（用户选择的日期格式）
        setDatePickerFormat(startDatePicker, formatter, dateOnlyFormat);
        // All four pickers get the same converter and prompt.
        setDatePickerFormat(endDatePicker, formatter, dateOnlyFormat);
        setDatePickerFormat(startDateListPicker, formatter, dateOnlyFormat);
        setDatePickerFormat(endDateListPicker, formatter, dateOnlyFormat);
    } // 控制是否啟用拖曳


    /**
     * 設定 DatePicker 的文本格式轉換器和提示文本
     */
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String promptText) {
        // For a DateTimePicker, toString ignores the date argument and formats the full date-time
        // value with the user's pattern. fromString parses text containing a space with the full
        // pattern and keeps the date, and text without a space with the date-only pattern.
        DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // 設定 DatePicker 的文字轉換器
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (datePicker instanceof DateTimePicker) {
                    // 如果是 DateTimePicker，則使用 LocalDateTime 的格式化
                    LocalDateTime dateTimeValue = ((DateTimePicker) datePicker).getDateTimeValue();
                    // A missing date-time value shows as empty text.
                    return dateTimeValue != null ? dateTimeValue.format(fullFormatter) : "";
                } else {
                    // 普通的 DatePicker 使用 LocalDate 格式化
                    return date != null ? date.format(formatter) : "";
                }
            }

            @Override
            public LocalDate fromString(String text) {
                // Parse failures return the picker's current value, so bad input leaves the date
                // unchanged.
                if (text != null && !text.isEmpty()) {
                    try {
                        if (text.contains(" ")) {
                            // 完整格式，解析為 LocalDateTime，再取日期
                            return LocalDateTime.parse(text, fullFormatter).toLocalDate();
                        } else {
                            // 純日期，解析為 LocalDate
                            return LocalDate.parse(text, formatter);
                        }
                    } catch (Exception e) {
                        // 如果解析失敗，返回當前值
                        return datePicker.getValue();
                    }
                }
                // Empty or null text clears the date.
                return null;
            }
        });

        // The prompt is the upper-cased pattern, so "yyyy/MM/dd" shows as "YYYY/MM/DD".
        datePicker.setPromptText(promptText.toUpperCase());
    }


    /**
     * 處理列表日期時間範圍選取事件
     * 根據使用者選取的時間範圍，篩選數據並顯示在表格上
     */
    @FXML
    private void inquireButtonListClick() {
        // Nanoseconds are dropped to match the whole-second values set by updateDatePicker; the
        // display-to-device conversion happens in filterAndDisplayData.
        LocalDateTime start = startDateListPicker.getDateTimeValue() != null
                ? startDateListPicker.getDateTimeValue().withNano(0) : null;
        LocalDateTime end = endDateListPicker.getDateTimeValue() != null
                ? endDateListPicker.getDateTimeValue().withNano(0) : null;
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();


        // An inverted range shows the same warning as the graph inquiry.
        if (start != null && end != null && start.isAfter(end)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(resourceBundle.getString("chart.alert.title.inquire"), resourceBundle.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("列表选择精确范围: 开始 = {}, 结束 = {}", start, end);
        // A missing end is only logged, which keeps null times out of filterAndDisplayData.
        if (start != null && end != null) {
            filterAndDisplayData(start, end);
        } else {
            LoggingUtils.warn("时间段非法或为空.");
        }
    }

    // ========= 共用 =========

    /**
     * 根據指定格式化日誌記錄間隔
     * 將小時、分鐘和秒轉換成 "XXHXXMXXS" 或 "XXHXXM" 格式。
     *
     * @param totalSeconds 記錄間隔（秒）
     * @param isExport     是否用於匯出（包含秒數）
     * @return 格式化後的字符串表示
     */
    public static String formatLogInterval(int totalSeconds, boolean isExport) {
        // With isExport set, the value is split as seconds: 3725 gives "01H02M05S". Otherwise it
        // is divided by 60 into hours, so it is read as minutes: 90 gives "01H30M".
        if (isExport) {
            // 匯出時：顯示格式 XXHXXMXXS
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            // 顯示時：顯示格式 XXHXXM
            int hours = totalSeconds / 60;
            int minutes = totalSeconds % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }
    }

    /**
     * 顯示警告訊息的對話框。
     *
     * @param title   警告的標題
     * @param content 警告的內容
     */
    private void showAlert(String title, String content) {
        // The default buttons are replaced by one localized OK button, and showAndWait blocks
        // until the user closes the dialog.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();

        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);

        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void exportSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }


    // ========= 圖表呈現 =========


    /**
     * 清除圖表數據
     */
    public void clearGraphData() {
        // Empties the series, view model, table and pickers, and resets the chart flag so the next
        // createChart builds everything again.
        if (tempSeries != null) {
            tempSeries.clear(); // 清除溫度數據
        }
        if (humSeries != null) {
            humSeries.clear(); // 清除濕度數據
        }
        if (chartPanel != null) {
            // 清除圖表顯示
            chartContainer.getChildren().removeIf(node -> node instanceof SwingNode);
            chartPanel = null; // 清空圖表面板引用
        }

        if (dataPointViewModel != null) {
            dataPointViewModel.clearData();
        }

        if (dataPointTable != null) {
            // The table may still be bound to the view model's list, which was emptied just above.
            dataPointTable.getItems().clear();
        }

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

        // Without this flag reset, createChart would return early and keep the old chart.
        isChartCreated = false;// 標記圖表未建立
    }


    /**
     * 配置差壓顯示（暫停、錯誤與壓力單位換算）
     */
    private TableCell createPauseErrorPressureCell(TableColumn column) {
        // Exact matching covers only 2222.2 and 1111.1; other values are converted from kPa when
        // the unit is recognised and then truncated to one decimal toward zero, so 101.37 shows
        // 101.3 and -0.05 shows 0.0.
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal value, boolean empty) {
                super.updateItem(value, empty);

                if (empty || value == null) {
                    setText(null);
                } else {

                    if (value.compareTo(BigDecimal.valueOf(2222.2)) == 0) {
                        setText("Pause");
                    } else if (value.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText("Error");
                    } else {
                        // 轉換單位、取小數點後一位, 超過的部分捨棄
                        PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
                        if (pressureUnit != null) {
                            BigDecimal convertedValue = pressureUnit.convertFromKpa(value);
                            BigDecimal truncatedValue = convertedValue.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        } else {
                            BigDecimal truncatedValue = value.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        }
                    }

                }
            }
        };
    }

    /**
     * 配置溫度顯示（暫停、錯誤與溫度單位換算）
     */
    private TableCell createTemperatureCell(TableColumn column) {
        // Marker matching is exact; other values are converted to °F when that unit is set, then
        // truncated to one decimal toward zero, so 25.67 shows 25.6.
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                } else {
                    if (value.compareTo(BigDecimal.valueOf(2222.2)) == 0
                            || value.compareTo(BigDecimal.valueOf(4031.96)) == 0
                            || value.compareTo(BigDecimal.valueOf(4031.9)) == 0) {
                        setText("Pause");

                    } else if (value.compareTo(BigDecimal.valueOf(1111.1)) == 0
                            || value.compareTo(BigDecimal.valueOf(2031.9)) == 0
                            || value.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
                        setText("Error");
                    } else {
                        // 轉換單位、取小數點後一位, 超過的部分捨棄 conditions: 摄氏度 华氏度
                        if ("°F".equals(SettingsManager.getInstance().getEffectiveTempUnit())) {
                            BigDecimal fromCelsius = DataInfoUtils.celsiusToFahrenheit(value);
                            BigDecimal truncatedValue = fromCelsius.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        } else {
                            BigDecimal truncatedValue = value.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        }
                    }
                }
            }
        };
    }


    private static ObservableValue humidityValueForColumn(TableColumn.CellDataFeatures features) {
        // Passes the raw stored pressure; the cell factory does the conversion.
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValueForColumn(TableColumn.CellDataFeatures features) {
        // Passes the raw Celsius value; the cell factory converts it to °F when needed.
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getTemperature());
    }

    private static ObservableValue humidityValueForSecondColumn(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValueForSecondColumn(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getTemperature());
    }

    /**
     * 配置資料順序 Data No. 邏輯
     */
    private static ObservableValue <String> dataNumLabelValue(
            Map<Integer, String> dataNumLabels,
            TableColumn.CellDataFeatures<DataPointDTO, String> cellData) {
        // Unmarked rows get an empty string; dataNum is read as an int key into the map built by
        // loadList.
        DataPointDTO item = cellData.getValue();
        String rawDataNum = dataNumLabels.getOrDefault(item.getDataNum().intValue(), "");
        return new SimpleStringProperty(rawDataNum);
    }

    private TableCell createListTimeCell(DateTimeFormatter formatter, TableColumn column) {
        // The formatter is captured when loadList runs; updateDateFormatDisplay swaps in a factory
        // with the new format.
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.format(formatter));
            }
        };
    }

    private static ObservableValue listDisplayTimeValue(TableColumn.CellDataFeatures features) {
        // Values are already converted to display time by getDisplayTime.
        return new SimpleObjectProperty(DataInfoUtils.getDisplayTime((DataPointDTO) features.getValue()));
    }


    /**
     * 配置資料順序 Data No. 邏輯
     */
    private static  ObservableValue <String> dataNumLabelValueBatch(
            Map<Integer, String> dataNumLabels,
            TableColumn.CellDataFeatures<DataPointDTO, String> cellData) {
        DataPointDTO item = cellData.getValue();
        // Same lookup as dataNumLabelValue, on the map built by updateListBatch.
        String rawDataNum = dataNumLabels.getOrDefault(item.getDataNum().intValue(), "");
        return new SimpleStringProperty(rawDataNum);
    }

    private TableCell createBatchTimeCell(DateTimeFormatter formatter, TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                // Same rendering as the list cells, with the formatter captured by
                // updateListBatch.
                setText(empty || item == null ? null : item.format(formatter));
            }
        };
    }

    private static ObservableValue batchDisplayTimeValue(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(DataInfoUtils.getDisplayTime((DataPointDTO) features.getValue()));
    }


    // ========= 互動行為處理 =========

    /**
     * 監聽滑鼠放開事件
     */
    private void endDragListener(MouseEvent event) {
        // NaN ends the drag, so stray drag events are ignored until the next press.
        lastMouseX = Double.NaN; // 重置 lastMouseX
        canvas.setCursor(Cursor.DEFAULT); // 恢復預設游標
        event.consume();
    }


    /**
     * 處理滑鼠拖曳事件。
     * 根據拖曳距離平移圖表的 X 軸。
     * 使用者按住滑鼠左鍵並移動滑鼠時，根據移動距離平移圖表，讓使用者可以查看過去或未來的數據。
     * 但是不允許拖曳超過數據的範圍。當使用者拖曳到數據的邊界時，圖表將不再移動。
     */
    private void handleDragMoved(MouseEvent event) {
        // Pixel movement becomes a share of the visible range. Example: a one-hour view, a
        // 900-pixel canvas and a 90-pixel drag to the right shift the view six minutes earlier,
        // clamped to the initial bounds with the width kept.
        if (!isDragEnabled) return;
        if (Double.isNaN(lastMouseX)) return;

        double deltaX = event.getX() - lastMouseX;
        lastMouseX = event.getX();

        ValueAxis xAxis = plot.getDomainAxis();
        double lowerBound = xAxis.getLowerBound();
        double upperBound = xAxis.getUpperBound();
        double range = upperBound - lowerBound;

        // A zero or inverted range gives no usable scale, so nothing moves.
        if (range <= 0) return;

        double xDelta = range * (deltaX / canvas.getWidth());

        // 計算新邊界
        double newLower = lowerBound - xDelta;
        double newUpper = upperBound - xDelta;

        // 限制：不能超過初始邊界
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }

        // 應用
        if (newLower != lowerBound || newUpper != upperBound) {
            xAxis.setRange(newLower, newUpper);
            redrawCanvas();
        }
        event.consume();
    }

    /**
     * 監聽滑鼠按下事件
     */
    private void startDragListener(MouseEvent event) {
        // The press records where the drag starts and switches to the closed-hand cursor.
        if (!isDragEnabled) return;
        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }


    /**
     * 用戶透過滑鼠滾輪與圖表互動，進行縮放或滾動。
     */
    private void handleWheelZoom(ScrollEvent event) {
        // Scrolling up shrinks the view by 10% from the right and keeps the left edge; once at the
        // minimum width it pans right instead. Scrolling down grows the right edge by 10% until
        // the data end, then grows leftward.
        if (event.getDeltaY() == 0) return;

        // === 1. 取得當前狀態 ===
        double lowerBound = xAxis.getLowerBound();
        double upperBound = xAxis.getUpperBound();
        double currentRange = upperBound - lowerBound;

        XYSeries domainSeries = tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
        // Zoom needs at least two points to measure a span.
        int itemCount = domainSeries.getItemCount();
        if (itemCount < 2) return;

        double min = domainSeries.getX(0).doubleValue();
        double max = domainSeries.getX(itemCount - 1).doubleValue();
        double dataRange = max - min;
        if (dataRange <= 0) return;

        // === 2. 動態計算最小縮放範圍 ===
        double desiredPoints = 50; // 放大到最多只剩 50 個數據點
        // The smallest view holds about 50 points' worth of time: 10,000 points over 1,000,000 ms
        // give a 5,000 ms minimum.
        double minZoomRange = dataRange * (desiredPoints / itemCount);

        double newLower = lowerBound;
        double newUpper = upperBound;

        if (event.getDeltaY() > 0) { // 向上滾動 → 放大
            // The small tolerance stops a range that sits exactly at the minimum, give or take
            // rounding, from zooming further.
            if (currentRange > minZoomRange + 1e-9) {
                // 向左縮小，保持右邊不動
                double shrinkRatio = 0.1; // 每次縮小 10%
                newUpper = upperBound - currentRange * shrinkRatio;
                if (newUpper - lowerBound < minZoomRange) {
                    newUpper = lowerBound + minZoomRange;
                }
                newLower = lowerBound;
                newUpper = Math.min(newUpper, max);
            } else {
                // 已達最大放大 → 平移（滾動顯示）
                double shiftRatio = 0.1;
                double shift = currentRange * shiftRatio;
                // Panning stops where the view's right edge meets the last data point.
                newLower = Math.min(lowerBound + shift, Math.max(min, max - currentRange));
                newUpper = newLower + currentRange;
            }
        } else { // 向下滾動 → 縮小
            double expandRatio = 0.1; // 每次放大 10%
            newUpper = Math.min(max, upperBound + currentRange * expandRatio);
            // Example with data 0 to 1000: a 200 to 400 view becomes 200 to 420. With the upper
            // edge already at 1000, the lower edge moves 10% left instead.
            if (newUpper > upperBound) {
                newLower = lowerBound;
            } else {
                newLower = Math.max(min, lowerBound - currentRange * expandRatio);
                newUpper = Math.min(max, newLower + currentRange + currentRange * expandRatio);
            }
        }

        // === 3. 最終邊界檢查 ===
        if (newUpper - newLower < minZoomRange) {
            newUpper = newLower + minZoomRange;
            if (newUpper > max) {
                newUpper = max;
                newLower = Math.max(min, newUpper - minZoomRange);
            }
        }
        newLower = Math.max(min, newLower);
        newUpper = Math.min(max, newUpper);

        // Returns without change when clamping leaves no positive width.
        if (newUpper - newLower <= 0) return;

        // === 4. 應用新範圍并重繪畫布 ===
        xAxis.setRange(newLower, newUpper);

        // 重新繪製到Canvas
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        canvas.draw();
        event.consume();
    }


    /**
     * 隱藏十字游標
     */
    private void hideCrosshair(MouseEvent event) {
        // Runs when the mouse leaves the viewer, so no stale tooltip remains.
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);

    }

    /**
     * 更新十字游標
     */
    private void updateCrosshair(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet, MouseEvent event) {
        // 滑鼠在畫布上的像素座標
        double mouseX = event.getX();
        // Pixel X is clamped to the pixels of the first and last data points, so the crosshair
        // never leaves the data. The pixel is turned into a time value, and the nearest point
        // gives the label.
        double mouseY = event.getY();

        //  XAxis 是 DateAxis
        XYSeries domainSeries = tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
        if (domainSeries.getItemCount() == 0) {
            return;
        }

        // 1. 獲取 PlotRenderingInfo、DateAxis 與資料範圍
        PlotRenderingInfo plotInfo = canvas.getRenderingInfo().getPlotInfo();
        // The data area comes from the canvas's last draw, so it matches what is on screen.
        Rectangle2D dataArea = plotInfo.getDataArea();
        DateAxis dateAxis = (DateAxis) plot.getDomainAxis();

        // 資料 X 軸值的左右邊界 (double)
        double minX = domainSeries.getX(0).doubleValue();
        double maxX = domainSeries.getX(domainSeries.getItemCount() - 1).doubleValue();

        // 2. 把資料邊界轉換成像素
        double leftPixel = dateAxis.valueToJava2D(minX, dataArea, RectangleEdge.BOTTOM);
        // Both edges are turned into pixels with the current axis range, so zoom and pan are taken
        // into account.
        double rightPixel = dateAxis.valueToJava2D(maxX, dataArea, RectangleEdge.BOTTOM);

        // 3. 將 mouseX 限制在 [leftPixel, rightPixel]
        if (mouseX < leftPixel) {
            mouseX = leftPixel;
        }
        if (mouseX > rightPixel) {
            mouseX = rightPixel;
        }

        // 4. 把滑鼠畫布座標 → Java2D 座標
        Point2D java2dPt = new Point2D.Double(mouseX, mouseY);

        // 5. 把 java2dPt.getX() → X 軸的 double 值
        double xValueAtMouse = dateAxis.java2DToValue(java2dPt.getX(), dataArea, RectangleEdge.BOTTOM);

        // 找到最近的 XY
        DataPointDTO nearest = findNearestXValue(xValueAtMouse);
        // Null occurs only when the view model is empty.
        if (nearest != null) {
            crosshairLine.setVisible(true);
            crosshairLine.setStartX(mouseX);
            crosshairLine.setEndX(mouseX);
            crosshairLine.setStartY(0);
            // The line spans the whole overlay height.
            crosshairLine.setEndY(overlayPane.getHeight());


            // 設定位置: mouseX + 10, y = -10
            // 根據label提示內容生成方法
            hoverLabel.setText(generateLabel(nearest, deviceInfo, deviceSet));

            // 強制計算 Label 的實際尺寸
            hoverLabel.applyCss(); // 應用 CSS 樣式
            // applyCss and layout are called so the label's size reflects the new text as far as
            // possible before the fit checks.
            hoverLabel.layout();   // 計算佈局
            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double padding = 5;

            // 獲取 overlayPane 的寬度
            double paneWidth = overlayPane.getWidth();

            // 預設將 Label 放在滑鼠右側
            double labelX = mouseX + 10;
            // Prefers the right of the cursor and flips left when the label would pass the pane
            // edge: pane 800, cursor 700 and label 150 give 710 + 150 + 5 > 800, so the label sits
            // at x 540.
            if (labelX + labelWidth + padding > paneWidth) {
                // 如果右側空間不足，將 Label 放在滑鼠左側
                labelX = mouseX - 10 - labelWidth;
            } else if (mouseX - 10 - labelWidth < 0) {
                // 如果左側空間也不足，放在滑鼠右側
                labelX = mouseX + 10;
            }

            // Y 軸預設位置在滑鼠上方
            double labelY = mouseY - 10;
            // Kept inside the pane vertically: clamped to the top, then to the bottom.
            if (labelY < 0) {
                // 如果上方空間不足，貼近頂部
                labelY = 0;
            }
            if (labelY + labelHeight > overlayPane.getHeight()) {
                labelY = overlayPane.getHeight() - labelHeight;
            }

            // 設置 Label 的佈局位置
            hoverLabel.setLayoutX(labelX);
            hoverLabel.setLayoutY(labelY);
            hoverLabel.setVisible(true);

        } else {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    // ========== 鎖定互動：消費事件 ==========

    private static void consumeContextMenuEvent(ContextMenuEvent event) {
        // Installed as an event filter in createChart, so no context menu opens on the chart.
        event.consume();
    }

    private static void consumeScrollEvent(ScrollEvent event) {
        // Placeholder scroll handler, replaced by setupMouseWheelZoom later in createChart.
        event.consume();
    }

    private static void consumeMouseEventFirst(MouseEvent event) {
        // These three placeholder mouse handlers only consume events until attachDragListener
        // replaces them.
        event.consume();
    }

    private static void consumeMouseEventSecond(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseEventThird(MouseEvent event) {
        event.consume();
    }

    /**
     * 配置日期格式化顯示
     */
    private TableCell createFormattedDateCell(TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            // The formatter is captured once per cell, so updateDateFormatDisplay installs a new
            // factory to change it.
            final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.format(formatter));
                }
            }
        };
    }

    // ========= 事件處理 =========

    /**
     * 監聽日期變化事件 - list view
     */
    private void onListRangeChanged(ObservableValue<? extends Boolean> obs, Boolean o, Boolean n) {
        // Passes the picker values directly, with no nanosecond trimming and no null check.
        filterAndDisplayData(startDateListPicker.getDateTimeValue(), endDateListPicker.getDateTimeValue());
    }

    /**
     * 重置列表日期時間範圍
     */
    private void onResetListClicked(ActionEvent actionEvent) {
        // Wired in initialize to the table tab's reset button.
        resetButtonListClick();
    }

    /**
     * 重置圖表日期時間範圍
     */
    private void onResetGraphClicked(ActionEvent actionEvent) {
        // Wired in initialize to the graph tab's reset button.
        resetButtonGraphClick();
    }
}
