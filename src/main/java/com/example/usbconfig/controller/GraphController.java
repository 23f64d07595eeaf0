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
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.awt.BasicStroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import javafx.scene.Cursor;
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
import org.jfree.data.xy.XYDataItem;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.LoggingUtils;
import java.awt.Paint;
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
import java.time.LocalDate;
import java.util.Optional;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.time.Duration;
import org.apache.pdfbox.pdmodel.font.PDFont;
import com.example.usbconfig.dto.DataInfoDTO;
import java.awt.geom.Point2D;
import java.math.RoundingMode;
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
 * Serves as the FXML controller for the history view and also registers itself with LanguageUtils
 * in initialize. After that, every language switch calls onLanguageChange, which relabels controls
 * and rebuilds the date picker skins for the new locale.
 */
public class GraphController implements Initializable, LanguageUtils.LanguageListener {


    private static final double EPSILON = 0.1;
    private static final double MIN_VISIBLE_POINTS = 50;
    private static final double PAN_STEP_RATIO = 0.1;
    private static final double ZOOM_FACTOR = 0.1;



    /**
     * Created in createChart and set to null by clearGraphData. getChart and exportChartToImage
     * read it directly, so both see null before the first chart and after a clear.
     */
    private JFreeChart chart;
    /**
     * Stays null until createChart builds it from a 12-point semibold attribute map. For that
     * reason the legend and axis builders check it before applying it to the titles and axes they
     * create.
     */
    private Font chartFont;

    private final Set<Integer> convertedDataNums = new HashSet<>();

    @FXML private TableView<DataPointDTO> dataPointTable;
    @FXML private TableColumn<DataPointDTO, LocalDateTime> dataTime;
    @FXML private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML private TableColumn<DataPointDTO, BigDecimal> humidity;
    /**
     * Shows "MarkN" labels, using the dataNum-keyed map that updateListBatch builds for the
     * current page. Unmarked rows get an empty string.
     */
    @FXML private TableColumn<DataPointDTO, String> mark;
    @FXML private CheckBox markFilter;
    @FXML private ImageView exportPicture;

    // 分页支持
    private List<DataPointDTO> allData = new ArrayList<>();
    /**
     * Created in initialize with updateTableData as its page callback. setPagedData gives it the
     * whole filtered list, and for an empty list hides its container instead.
     */
    private TablePaginationHelper<DataPointDTO> paginationHelper;

    /**
     * Returns null before createChart has run and after clearGraphData.
     */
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
    /**
     * Created later on the FX thread by initSideContentTab. onLanguageChange therefore checks it
     * for null, because a language change could arrive before the tab exists.
     */
    private Tab staticInfoTab;
    @FXML private Label placeholderLabel;

    /**
     * The graph pair and the list pair receive the same values from updateDatePicker and from the
     * graph reset. Each query button reads only its own pair, so the two ranges can drift apart
     * after the user edits one of them.
     */
    @FXML DateTimePicker startDatePicker,endDatePicker,startDateListPicker,endDateListPicker;

    /**
     * Holds the readings that updateChartSeries plots and that the crosshair searches.
     * findNearestXValue binary-searches this list, so it must stay in ascending time order;
     * updateListBatch refills it in the order it is given.
     */
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    private CustomLabelOverlay labelOverlay;
    /**
     * NaN means no drag is in progress. onDragPressed records the press position, onDragged uses
     * it and moves it along, and onDragReleased resets it to NaN, so a drag that did not begin
     * with a press on the canvas pans nothing.
     */
    private double lastMouseX = Double.NaN;
    /**
     * Checked by both drag handlers before they act. clearGraphData sets it back to true.
     */
    private boolean isDragEnabled = true;
    /**
     * Start and end of the loaded data in display time, stored by updateDatePicker. Both reset
     * buttons copy these values back into the pickers.
     */
    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;
    /**
     * Device zone id stored by updateDatePicker. findNearestXValue falls back to the system zone
     * when it is null. filterAndDisplayData then compares picker values with stored times without
     * converting them.
     */
    private String deviceTimezone;

    /**
     * Runs once after FXML injection. It builds the pagination helper under the table, schedules
     * the static-info tab, subscribes to language and date-format changes, applies the current
     * labels, wires the two reset buttons, and makes the mark-filter checkbox re-run the list
     * query whenever it is toggled. The checked IOException declared by initSideContentTab is
     * rethrown as a RuntimeException, which would abort loading of the view.
     */
    @FXML
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The helper's container is added after whatever tableContainer already holds, so the
        // paging controls appear below the table inside the same VBox.
        paginationHelper = new TablePaginationHelper<>(this::updateTableData);
        tableContainer.getChildren().add(paginationHelper.getContainer());
        try {
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LanguageUtils.addLanguageListener(this);
        // Every change of the global date format calls updateDateFormatDisplay, which reformats
        // the X axis, the time column and the graph pickers.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        updateLabels(LanguageUtils.getResourceBundle());
        // 重置
        resetButtonGraph.setOnAction(actionEvent -> onResetGraphClick(actionEvent));
        resetButtonList.setOnAction(actionEvent -> onResetListClick(actionEvent));

        // 列表按钮侦听事件
        markFilter.selectedProperty().addListener((obs, oldVal, newVal) -> onDateListChanged(obs, oldVal, newVal));
        // Applies the current locale to all four pickers at start-up. This also calls
        // Locale.setDefault, which changes the JVM-wide default locale and not just this view's.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * Page callback for TablePaginationHelper. Each call replaces the table items with a new
     * observable list built from the page it receives.
     */
    private void updateTableData(List<DataPointDTO> pageData) {
        dataPointTable.setItems(FXCollections.observableArrayList(pageData));
    }

    /**
     * Reapplies DateFormatManager's current pattern to the chart's X axis, the table's time column
     * and the graph pickers. xAxis is null until setupXAxis has run, so the axis step is skipped
     * before any data has been charted. The list pickers are formatted by updateDatePicker when
     * data is loaded, not here.
     */
    private void updateDateFormatDisplay() {
        String fullFormat = DateFormatManager.getInstance().getFormatString();

        /* 折线图 X 轴 ---------------- */
        if (xAxis != null) {
            // DateAxis formats its ticks with a java.text.DateFormat, so the java.time pattern is
            // wrapped in a SimpleDateFormat. It is given DateFormatManager's effective time zone,
            // so tick labels are formatted in that zone.
            SimpleDateFormat sdf = new SimpleDateFormat(fullFormat);
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
        }

        // The new cell factory fixes its formatter when each cell is built, so the refresh at the
        // end is what makes existing rows show the new pattern.
        dataTime.setCellFactory(col -> dateFormatCellFactory(col));
        String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter displayFmt = DateTimeFormatter.ofPattern(dateOnlyFormat);
        setDatePickerFormat(startDatePicker,  displayFmt,  dateOnlyFormat);
        setDatePickerFormat(endDatePicker,    displayFmt,  dateOnlyFormat);
        dataPointTable.refresh();
    }

    /** 只改语言 / 日期格式，不动 TimeZone */
    private void applyDatePickerLocaleOnly(Locale loc) {
        // A DatePickerSkin picks up locale settings when it is built, so the default is switched
        // first and each picker's skin is then discarded and recreated under the new locale.
        Locale.setDefault(loc);
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
        refreshDatePickerSkin(startDateListPicker);
        refreshDatePickerSkin(endDateListPicker);
    }

    private void refreshDatePickerSkin(DatePicker dp) {
        dp.setSkin(null);                // 清掉旧 Skin
        dp.setSkin(new DatePickerSkin(dp)); // 重新用新 Locale 构建
    }

    @FXML private VBox tableContainer;


    /**
     * Defers creating the tab with Platform.runLater, so it is appended after the tabs declared in
     * FXML and only after initialize has returned. The bundle is read now, so the tab title stays
     * in the start-up language until onLanguageChange renames it.
     */
    private void initSideContentTab() throws IOException {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // FxmlContext.getSideContentView supplies the node shown in the tab. The same node
        // instance is placed into this TabPane when the deferred block runs.
        Platform.runLater(() -> {
            StackPane sideContentRoot = FxmlContext.getSideContentView();
            // 先创建 Tab
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(sideContentRoot);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    /**
     * Non-empty data goes to the pagination helper as one list and is split into pages there. Null
     * or empty data clears the rows currently shown and hides the paging controls. Nothing in this
     * method makes the container visible again.
     */
    public void setPagedData(List<DataPointDTO> data) {
        if (data != null && !data.isEmpty()) {
            paginationHelper.setData(data);
        } else {
            dataPointTable.getItems().clear();
            paginationHelper.getContainer().setVisible(false);
        }
    }

    /**
     * Called by LanguageUtils after each language switch. It renames the static-info tab if it
     * exists yet, relabels buttons and columns, and rebuilds the picker skins so their calendar
     * popups follow the new locale.
     */
    @Override
    public void onLanguageChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (staticInfoTab != null) {
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }
        updateLabels(LanguageUtils.getResourceBundle());
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * Reads every text from the given bundle, so a missing key throws MissingResourceException and
     * stops the labels after it from being set. Each call installs a new tooltip on the export
     * image.
     */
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
        // updatePlaceholder reads the bundle from LanguageUtils itself rather than using the
        // bundle passed to this method.
        updatePlaceholder();
        Tooltip tooltip = new Tooltip(bundle.getString("chart.button.exportImage"));
        Tooltip.install(exportPicture, tooltip);
    }

    /**
     * The chart is shown through viewer. chartPanel wraps the same chart as a Swing panel and is
     * used only for the repaint call in inquireButtonClick.
     */
    private ChartViewer viewer;
    private ChartPanel chartPanel;
    /**
     * clearGraphData resets this to false, which is the only way to let createChart build a second
     * chart.
     */
    private boolean isChartCreated = false; // 防止重复创建

    // === Crosshair/overlay fields ===
    private ChartCanvas canvas;
    /**
     * A transparent layer stacked over the viewer that holds the crosshair line and the hover
     * label. It ignores mouse input, so moves and drags reach the chart underneath.
     */
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp, yAxisHum;
    /**
     * Full X span of the plotted data in epoch milliseconds, used by onDragged to stop panning at
     * the ends of the data. initAxisBounds and setupXAxis both write these values. clearGraphData
     * sets them to NaN, which turns the clamp off until new bounds arrive.
     */
    private double initialLowerBound, initialUpperBound;

    @FXML
    private VBox chartContainer;

    /**
     * Each collection wraps exactly one series, which is why every read of them uses series index
     * 0. datasetTemp is also the dataset the chart is first created with.
     */
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    /**
     * Builds the chart, viewer, overlay and event wiring only once; later calls return at once
     * until clearGraphData resets isChartCreated. The series start empty and are filled later by
     * updateChartSeries or inquireButtonClick. Steps that need a laid-out canvas are deferred with
     * Platform.runLater: the first white paint, the axis bounds, the drag handlers and the
     * crosshair. deviceInfo is used only by the crosshair handler, which passes it on when it
     * builds hover labels.
     */
    public void createChart(DeviceInfoDTO deviceInfo) {
        if (isChartCreated) return; // 避免重复创建

        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");
        datasetTemp = new XYSeriesCollection(tempSeries);
        datasetHum = new XYSeriesCollection(humSeries);

        // Starts from a standard XY line chart on the temperature dataset. The axis titles given
        // here are temporary, because setupXAxis and setupYAxis later install new axes with
        // localized titles.
        chart = ChartFactory.createXYLineChart(
                null,
                "Time",
                "Value",
                datasetTemp
        );

        plot = chart.getXYPlot();
        // Builds a 12-point semibold font from an attribute map. It is applied here to the legend
        // and both default axes, and reapplied by the builders that create replacement axes and
        // legends.
        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.FAMILY, "微软雅黑");
        attrs.put(TextAttribute.SIZE, 12);
        attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        chartFont = Font.getFont(attrs);
        // 应用于图表所有文字元素
        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);
        chart.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundPaint(Color.WHITE);
        // Built-in domain and range panning is switched off. Panning is done only by onDragged,
        // which clamps it to the data.
        plot.setOutlinePaint(null);
        plot.setDomainPannable(false);
        plot.setRangePannable(false);
        setupPlotAppearance();
        // Replaces the default legend with the two custom legend titles. chartFont is already set
        // at this point, so they pick up the custom font.
        updateLegend(chart);

        // viewer and chartPanel both render the same JFreeChart object, so any change to chart or
        // plot shows in both.
        viewer = new ChartViewer(chart);
        chartPanel = new ChartPanel(chart);
        canvas = viewer.getCanvas();


        // Bitmap caching is switched off for the canvas, so each draw renders the chart again
        // instead of reusing a cached image.
        canvas.setCache(false);
        // These placeholder handlers consume mouse input until the deferred block calls
        // attachDragListener, which replaces them with the pan handlers.
        canvas.setOnMousePressed(e -> consumeMousePressed(e));
        canvas.setOnMouseDragged(e -> consumeMouseDragged(e));
        canvas.setOnMouseReleased(e -> consumeMouseReleased(e));

        // The scroll handler is replaced by setupMouseWheelZoom at the end of this method. The
        // context-menu filter stays for the life of the canvas and consumes every context-menu
        // request that reaches it.
        canvas.setOnScroll(e -> consumeScroll(e));
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> consumeContextMenu(e));

        overlayPane = new Pane();
        // Not picking on bounds and being mouse-transparent together let the empty parts of the
        // overlay pass every mouse event to the viewer below.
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

        // The StackPane's preferred size is bound to the container, so the chart and overlay
        // resize together with the VBox.
        StackPane stackPane = new StackPane(viewer, overlayPane);
        stackPane.prefWidthProperty().bind(chartContainer.widthProperty());
        stackPane.prefHeightProperty().bind(chartContainer.heightProperty());

        // 只清空一次，再加入新图表
        chartContainer.getChildren().clear();
        // The container was cleared on the line before, so the new StackPane becomes its only
        // child.
        chartContainer.getChildren().add(stackPane);

        // Deferred to a later turn of the FX thread. Inside it, layout() is forced first so the
        // canvas has a real width and height before it is painted white and drawn.
        Platform.runLater(() -> {
            stackPane.layout();
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            // initAxisBounds returns without changing anything if tempSeries is still empty when
            // this block runs.
            initAxisBounds();

            // Swaps the three consuming mouse handlers for the pan handlers once the canvas is
            // laid out. setupCrosshair then attaches move and exit handlers to the viewer.
            attachDragListener();
            setupCrosshair(deviceInfo);
        });

        // Runs at once rather than in the deferred block, so consumeScroll is already replaced by
        // onScrollZoom before any scroll event can arrive.
        setupMouseWheelZoom();

        isChartCreated = true;
    }

    /**
     * Installs the move and exit handlers on the viewer, replacing any earlier pair. The move
     * handler captures deviceInfo, which is why inquireButtonClick calls this again with the
     * current device info.
     */
    public void setupCrosshair(DeviceInfoDTO deviceInfo) {

        viewer.setOnMouseMoved(e -> onCrosshairMove(deviceInfo, e));

        viewer.setOnMouseExited(e -> onCrosshairExit(e));
    }


    /**
     * Builds the hover label text for one reading. Sentinels are checked before any formatting: a
     * Pause value in either channel returns "Pause", and otherwise an Error value returns "Error".
     * The device property selects the content: 1 shows temperature, 2 humidity, 3 temperature and
     * then humidity, and every other value, as well as mode 2 without humidity, shows temperature
     * only. If nothing was written, the not-data text is returned; otherwise a time line in the
     * current full format is appended.
     */
    private String generateLabel(DataPointDTO dataPoint, DeviceInfoDTO deviceInfo) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (dataPoint == null) {
            return bundle.getString("chart.label.notData");
        }
        int mode = deviceInfo.getDeviceProperty();
        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
        DateTimeFormatter fmt = getDateFormatter();
        String timeStr = DataInfoUtils.getDisplayTime(dataPoint).format(fmt);
        BigDecimal temp = dataPoint.getTemperature();
        BigDecimal hum = dataPoint.getHumidity();
        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        // Uses exact BigDecimal comparison through compareTo. Scale does not matter, so 4031.90
        // equals 4031.9, but unlike isSpecialValue there is no tolerance: 2222.25 is not treated
        // as Pause here.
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

        // Pause is checked before Error. A reading with a Pause value in one channel and an Error
        // value in the other therefore shows Pause.
        if (tempHigh || humHigh) {
            return "Pause";
        }
        if (tempLow || humLow) {
            return "Error";
        }

        StringBuilder label = new StringBuilder();
        if (mode == 1) { // 温度模式
            if (hasTemp) {
                // The value is treated as Celsius. When the effective unit is °F it is converted
                // and the Fahrenheit format key is used instead.
                double displayValue = temp.doubleValue();
                String tempFormat = "chart.label.temperatureC";
                if ("°F".equals(unit)) {
                    displayValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                    tempFormat = "chart.label.temperatureF";
                }
                // Formatting with Locale.US always gives a dot as the decimal separator, whatever
                // the UI language.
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
            // Only mode 3 adds humidity after temperature. The newline is skipped when no
            // temperature was written, so the label never starts with an empty line.
            if (hasHum) {
                if (label.length() > 0) label.append("\n");
                label.append(String.format(Locale.US, bundle.getString("chart.label.humidity"), hum.doubleValue()));
            }
        }
        // Reached when the selected channel had no value, for example mode 1 with a null
        // temperature.
        if (label.length() == 0) {
            return bundle.getString("chart.label.notData");
        }
        // The time goes last, on its own line, taken from DataInfoUtils.getDisplayTime rather than
        // from the stored dataTime.
        label.append("\n")
                .append(bundle.getString("chart.label.time"))
                .append(timeStr);
        return label.toString();
    }


    /**
     * Binary-searches dataPointViewModel's list for the reading whose epoch-millisecond time is
     * closest to targetX, relying on the list being sorted by time. Every probed midpoint is a
     * candidate. The readings just below and just above targetX are both probed before the search
     * ends, so the closest one wins. Example: readings at 0, 1000 and 2000 ms with target 1400:
     * mid 1 gives distance 400 and lo moves to 2; mid 2 gives 600, so the 1000 ms reading is
     * returned. An empty list returns null.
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
            int mid = (lo + hi) >>> 1;
            DataPointDTO dp = list.get(mid);
            // 计算横坐标（毫秒）
            String zoneId = (deviceTimezone != null) ? deviceTimezone : ZoneId.systemDefault().getId();
            // Each probe converts the LocalDateTime to epoch milliseconds in deviceTimezone, or in
            // the system zone when none is set. That zone must match the one used to build the
            // series, or the crosshair lands on a neighbouring reading.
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

    /**
     * A node keeps a single onScroll handler, so this replaces the consuming placeholder set in
     * createChart.
     */
    private void setupMouseWheelZoom() {
        canvas.setOnScroll(event -> onScrollZoom(event));
    }


    /**
     * Takes the first and last X of the temperature series as the pan limits. It applies them to
     * the domain axis only when the axis range is unusable, meaning a NaN lower bound or a lower
     * bound not below the upper. With no temperature points it returns without touching the stored
     * bounds. Positions 0 and cnt-1 give the minimum and maximum because XYSeries created with
     * only a key keeps its items sorted by X.
     */
    private void initAxisBounds() {
        int cnt = tempSeries.getItemCount();
        if (cnt < 1) return;

        double min = datasetTemp.getXValue(0, 0);
        double max = datasetTemp.getXValue(0, cnt - 1);
        initialLowerBound = min;
        initialUpperBound = max;

        ValueAxis axis = plot.getDomainAxis();
        if (Double.isNaN(axis.getLowerBound()) || axis.getLowerBound() >= axis.getUpperBound()) {
            axis.setRange(initialLowerBound, initialUpperBound);
        }
    }

    /**
     * Fills the canvas white and then asks it to draw the chart. onScrollZoom repeats the same
     * three steps inline.
     */
    private void redrawCanvas() {
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }


    /**
     * Replaces the consuming mouse handlers from createChart with the pan handlers. A node keeps
     * one handler per event type, so calling this again just installs the same three again.
     */
    public void attachDragListener() {
        canvas.setCursor(Cursor.DEFAULT);

        canvas.setOnMousePressed(event -> onDragPressed(event));

        canvas.setOnMouseDragged(event -> onDragged(event));

        canvas.setOnMouseReleased(event -> onDragReleased(event));
    }

    /**
     * Replaces all chart subtitles with two hand-built legends: temperature entries top-left and
     * humidity entries top-right. Each starts with a header item drawn as an empty rectangle in a
     * fully transparent colour, so only its text shows. Normal and alarm swatches follow, in the
     * renderers' colours: black and red for temperature, light blue and blue for humidity. Texts
     * come from the bundle current at the call, so the legend keeps its language until this runs
     * again.
     */
    void updateLegend(JFreeChart chart) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 清除现有的图例和自定义图例
        chart.setSubtitles(new ArrayList<>()); // 清空所有副标题（包括之前的图例）

        // 温度图例（第一条曲线控制）
        LegendItemCollection tempLegendItems = new LegendItemCollection();
        // Clearing the subtitles just before this also removes legends left from earlier calls, so
        // repeated calls do not stack legends.
        tempLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.temperature"), null, null, null, new Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        tempLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLACK));
        tempLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.RED));
        // A LegendTitle takes a LegendItemSource. This lambda always returns the fixed collection
        // built above, so the legend does not follow the plot's datasets.
        LegendTitle tempLegendTitle = new LegendTitle(() -> tempLegendItems);
        tempLegendTitle.setPosition(RectangleEdge.TOP);
        tempLegendTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);
        tempLegendTitle.setMargin(new RectangleInsets(0.0, 30.0, 5.0, 0.0));
        // 设置温度图例的字体
        if (chartFont != null) {
            tempLegendTitle.setItemFont(chartFont);
        }

        // 湿度图例（第二条曲线控制）
        LegendItemCollection humLegendItems = new LegendItemCollection();
        humLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.humidity"), null, null, null, new Rectangle2D.Double(), new Color(0, 0, 0, 0)));
        humLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.normal"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), new Color(0, 153, 229)));
        humLegendItems.add(new LegendItem(bundle.getString("chart.legendItem.alarm"), null, null, null, new Ellipse2D.Double(-4, -4, 8, 8), Color.BLUE));
        LegendTitle humLegendTitle = new LegendTitle(() -> humLegendItems);
        humLegendTitle.setPosition(RectangleEdge.TOP);
        humLegendTitle.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // The negative top margin moves the humidity legend up by 23 units, toward the row used by
        // the temperature legend.
        humLegendTitle.setMargin(new RectangleInsets(-23.0, 0.0, 0.0, 30.0));
        // 设置湿度图例的字体
        if (chartFont != null) {
            humLegendTitle.setItemFont(chartFont);
        }

        chart.removeLegend(); // 移除默认图例

        // 添加图例
        chart.addSubtitle(tempLegendTitle);
        // Subtitles are drawn in the order added. fireChartChanged then makes the viewer repaint
        // with the new legends.
        chart.addSubtitle(humLegendTitle);
        chart.fireChartChanged();
    }

    /**
     * Clears all range markers, then adds one dashed horizontal line for each enabled alarm.
     * Property 1 lines are red at plot index 0, with the threshold converted from the device unit
     * to the current display unit. Property 2 lines are blue and unconverted, at index 1 for
     * device types 3 and 5 and index 0 otherwise. Each label is the alarm label and the value to
     * one decimal, or just the value when the label is empty. Alarms that match neither case add
     * nothing and print a console line.
     */
    public void addMarkers(List<AlarmPointDTO> alarmList, int deviceType) {
        plot.clearRangeMarkers();
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        // Device unit code, or 0 when no device info is loaded. convertAlarmThreshold uses it with
        // currentUnit to express the stored threshold in the unit the chart is showing.
        int originalUnitCode = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

        for (AlarmPointDTO alarmAlarmPointDTO : alarmList) {
            // 处理 alarmProperty 为 1 的情况（红色标记线，针对温度数据）
            if (alarmAlarmPointDTO.getAlarmStatus() == 1 && alarmAlarmPointDTO.getAlarmProperty() == 1) {
                // Only status-1, property-1 alarms reach this branch. A null threshold is skipped
                // with a console message, not an exception.
                BigDecimal convertedAlarmInProperty1 = alarmAlarmPointDTO.getAlarmThreshold();
                if (convertedAlarmInProperty1 != null) {
                    // Example: a stored threshold and a display unit that differ from the device
                    // unit yield the converted value, which is both the marker position and the
                    // number printed in its label.
                    double originalAlarmInProperty1Celsius = DataInfoUtils.convertAlarmThreshold(convertedAlarmInProperty1, originalUnitCode, currentUnit);
                    ValueMarker alarmMarkerInProperty1Red = new ValueMarker(originalAlarmInProperty1Celsius);
                    alarmMarkerInProperty1Red.setPaint(Color.RED);
                    // A 0.5-wide stroke with a 2.5-on, 2-off dash pattern. The property 2 branch
                    // uses the same stroke.
                    alarmMarkerInProperty1Red.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2.5f, 2f}, 0.0f));
                    String labelInProperty1 = alarmAlarmPointDTO.getAlarmLabel();
                    if (labelInProperty1 != null && !labelInProperty1.isEmpty()) {
                        alarmMarkerInProperty1Red.setLabel(labelInProperty1 + "：" + String.format("%.1f", originalAlarmInProperty1Celsius));
                    } else {
                        alarmMarkerInProperty1Red.setLabel(String.format("%.1f", originalAlarmInProperty1Celsius));
                    }
                    // Temperature labels anchor top-left and humidity labels top-right, so the two
                    // kinds of label are printed at opposite ends of the plot.
                    alarmMarkerInProperty1Red.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    alarmMarkerInProperty1Red.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                    plot.addRangeMarker(0, alarmMarkerInProperty1Red, Layer.FOREGROUND); // 温度轴为第0轴
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // 处理 alarmProperty 为 2 的情况（根据 deviceType 决定目标轴）
            if (alarmAlarmPointDTO.getAlarmStatus() == 1 && alarmAlarmPointDTO.getAlarmProperty() == 2) {
                // Humidity thresholds are used as stored, with no unit conversion.
                BigDecimal originalAlarm = alarmAlarmPointDTO.getAlarmThreshold();
                if (originalAlarm != null) {
                    double alarmValue = originalAlarm.doubleValue();
                    ValueMarker alarmMarkerInProperty2Blue = new ValueMarker(alarmValue);
                    alarmMarkerInProperty2Blue.setPaint(Color.BLUE);
                    alarmMarkerInProperty2Blue.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2.5f, 2f}, 0.0f));
                    String labelInProperty2 = alarmAlarmPointDTO.getAlarmLabel();
                    if (labelInProperty2 != null && !labelInProperty2.isEmpty()) {
                        alarmMarkerInProperty2Blue.setLabel(labelInProperty2 + "：" + String.format("%.1f", alarmValue));
                    } else {
                        alarmMarkerInProperty2Blue.setLabel(String.format("%.1f", alarmValue));
                    }
                    alarmMarkerInProperty2Blue.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    alarmMarkerInProperty2Blue.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

                    // 根据 deviceType 决定目标轴索引
                    int targetAxisIndex = (deviceType == 3 || deviceType == 5) ? 1 : 0; // deviceType == 3 或 5 映射到湿度轴（1），否则映射到第0轴
                    plot.addRangeMarker(targetAxisIndex, alarmMarkerInProperty2Blue, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }
        }
    }

    /**
     * Refills both series from dataPointViewModel, then rebuilds markers, range axes, renderers
     * and the domain axis. Notifications are paused while points are added, so the chart is not
     * redrawn for each point. X is the reading time in epoch milliseconds in the device zone, or
     * the system zone if none is given. Temperature goes into tempSeries for device types 1, 3 and
     * 5, converted to °F when that unit is active. Humidity goes into humSeries for types 2 to 5.
     * Null and sentinel values are added with a null Y, which leaves a gap in the line.
     */
    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo) {
        // 禁用通知，暂停图表刷新
        tempSeries.setNotify(false);
        // Clearing right after this also happens without notifications, so listeners see only the
        // single change fired when notifications are switched back on.
        humSeries.setNotify(false);

        tempSeries.clear();
        humSeries.clear();

        int deviceType = deviceInfo.getDeviceProperty();
        // alarmList is the sorted copy used for the marker lines. setupYAxis still receives the
        // original alarmPoints, which is fine because neither the min/max it computes nor the
        // per-point alarm flags depend on order.
        List<AlarmPointDTO> alarmList = AlarmTriggerUtils.usbV2sortAlarmPoints(deviceInfo, alarmPoints);
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        boolean isFahrenheit = "°F".equals(currentUnit);

        // An empty view model leaves both series empty, but markers and axes are still rebuilt
        // below.
        if (dataPointViewModel.getDataPoints().isEmpty()) {
            System.out.println("No data points available.");
        } else {
            for (DataPointDTO dataPoint : dataPointViewModel.getDataPoints()) {
                LocalDateTime localDateTime = dataPoint.getDataTime();
                // 获取设备时区并转换为毫秒时间戳
                String zoneId = deviceInfo != null ? deviceInfo.getTimeZone() : null;
                // Falls back to the JVM's default zone id when the device reports no zone.
                if (zoneId == null) {
                    zoneId = ZoneId.systemDefault().getId(); // 默认使用系统时区
                }
                double timeInMillis = localDateTime.atZone(ZoneId.of(zoneId)).toInstant().toEpochMilli();

                // 获取原始温度值（摄氏度）和湿度
                BigDecimal originalTemp = dataPoint.getTemperature();
                BigDecimal hum = dataPoint.getHumidity();

                // 根据 deviceType 和温度单位选择数据
                if (deviceType == 1 || deviceType == 3 || deviceType == 5) {
                    // deviceType 为 1、3 或 5 时，添加温度数据到 tempSeries
                    if (isSpecialValue(originalTemp)) {
                        // isSpecialValue also returns true for null, so a missing temperature
                        // takes this branch and becomes a gap as well.
                        tempSeries.add(timeInMillis, null); // 特殊值设为空
                    } else if (originalTemp != null) {
                        // 根据当前温度单位转换温度值
                        double convertedTemp = originalTemp.doubleValue(); // 原始摄氏度
                        if (isFahrenheit) {
                            // 如果设置为华氏度，转换温度值
                            convertedTemp = DataInfoUtils.celsiusToFahrenheit(originalTemp).doubleValue();
                        }
                        tempSeries.add(new XYDataItem(timeInMillis, convertedTemp));
                    }
                }

                // Humidity values are used as stored; only temperature depends on the unit
                // setting.
                if (deviceType == 2 || deviceType == 3 || deviceType == 4 || deviceType == 5) {
                    // deviceType 为 2、3、4 或 5 时，添加湿度数据到 humSeries
                    if (isSpecialValue(hum)) {
                        humSeries.add(timeInMillis, null); // 特殊值设为空
                    } else if (hum != null) {
                        humSeries.add(new XYDataItem(timeInMillis, hum.doubleValue())); // 湿度不转换
                    }
                }
            }
        }

        // 更新完成后，重新启用通知以刷新图表
        tempSeries.setNotify(true);
        // Turning notification back on makes each series send one change event, so the chart
        // redraws once with the full data.
        humSeries.setNotify(true);

        // setupXAxis must run after the series are filled, because it takes its bounds from them.
        // The renderers built inside setupYAxis likewise compute their alarm flags from the series
        // as filled here.
        setupPlotAppearance();
        addMarkers(alarmList, deviceType);
        setupYAxis(alarmPoints, deviceType, isFahrenheit);
        setupXAxis(deviceInfo);
    }

    /**
     * Treats null, and any value within 0.1 of one of six sentinel constants, as special. The
     * tolerance matches nearby values too: 2222.25 is special and 2222.35 is not. Callers use it
     * to turn readings into gaps, to drop them from statistics, and to skip them in PDF plots and
     * axis ranges.
     */
    private static boolean isSpecialValue(BigDecimal value) {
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
     * Returns "PAUSE" for values near the first three constants, "ERROR" for values near the other
     * three, and null for null or ordinary readings. The PDF data table prints this word instead
     * of a number, and only temperature is passed in.
     */
    private static String getSpecialValueType(BigDecimal value) {
        if (value == null) {
            return null;
        }
        double doubleValue = value.doubleValue();
        if (Math.abs(doubleValue - 2222.2) < 0.1 || Math.abs(doubleValue - 4031.96) < 0.1 || Math.abs(doubleValue - 4031.9) < 0.1) {
            return "PAUSE";
        } else if (Math.abs(doubleValue - 1111.1) < 0.1 || Math.abs(doubleValue - 2031.9) < 0.1 || Math.abs(doubleValue - 2031.96) < 0.1) {
            return "ERROR";
        }
        return null;
    }

    /**
     * Copies the stored initial range back into all four pickers and rebuilds the chart with
     * alarms and device info reloaded from the repository. The series are rebuilt from
     * dataPointViewModel, and setupXAxis resets the X range to their full span, which undoes any
     * zoom or pan.
     */
    private void resetButtonGraphClick(){
        startDatePicker.setRawDateTimeValue(initialStartDate);
        endDatePicker.setRawDateTimeValue(initialEndDate);
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        int historyId = DeviceDataRepository.getCurrentHistoryId();
        updateChartSeries(DeviceDataRepository.getAlarmPoints(historyId) ,DeviceDataRepository.queryOldDeviceInfo(historyId));
    }

    /**
     * Resets only the list pickers and re-runs the list query over the initial range. The mark
     * filter keeps its state, so with the box ticked only marked readings come back.
     */
    private void resetButtonListClick() {
        startDateListPicker.setRawDateTimeValue(initialStartDate);
        endDateListPicker.setRawDateTimeValue(initialEndDate);

        filterAndDisplayData(initialStartDate, initialEndDate);
    }

    /**
     * Creates fresh temperature and humidity axes and assigns axes, datasets and renderers to plot
     * indices by device type. The temperature range runs from the lower of the data minimum and
     * the lowest enabled temperature threshold to the higher of the data maximum and the highest
     * threshold, each widened by 5. Example: data from 18 to 26 and one threshold at 30 give a
     * range of 13 to 35 with 2-unit ticks. Humidity is fixed at 0 to 100 in steps of 10. Renderers
     * are built here because they precompute alarm flags from the current series.
     */
    void setupYAxis(List<AlarmPointDTO> alarmList, int deviceType, boolean isFahrenheit) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String tempUnit = isFahrenheit ? "°F" : "°C";

        // 配置温度 Y 轴
        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature") + " (" + tempUnit + ")");
        // 获取 tempSeries 的数据范围
        double minTemp = tempSeries.getMinY();
        // XYSeries ignores null Y values when it tracks its minimum and maximum, so gaps do not
        // affect the range. Both values are NaN for an empty series.
        double maxTemp = tempSeries.getMaxY();

        // 获取原始温度单位
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int originalUnitCode = deviceInfo != null ? deviceInfo.getTemperatureUnit() : 0;

        // 初始化报警阈值的最小值和最大值
        double minAlarmThreshold = Double.POSITIVE_INFINITY;
        // The infinite starting values mean that, with no enabled temperature threshold, both
        // comparisons below fail and the range comes from the data alone.
        double maxAlarmThreshold = Double.NEGATIVE_INFINITY;
        for (AlarmPointDTO alarmAlarmPointDTO : alarmList) {
            // 仅检查 alarmStatus 为 1 且 alarmProperty 为 1 的报警点（温度报警）
            if (alarmAlarmPointDTO.getAlarmStatus() == 1 && alarmAlarmPointDTO.getAlarmProperty() == 1) {
                BigDecimal originalAlarm = alarmAlarmPointDTO.getAlarmThreshold();
                if (originalAlarm != null) {
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(originalAlarm, originalUnitCode, tempUnit);
                    minAlarmThreshold = Math.min(minAlarmThreshold, alarmValue);
                    maxAlarmThreshold = Math.max(maxAlarmThreshold, alarmValue);
                }
            }
        }

        // 设置 Y 轴范围，基于 tempSeries 数据范围和报警阈值
        double margin = 5.0; // 在最大值和最小值基础上增加的偏移量
        // Example: thresholds 2 and 8 with data from 3 to 6 give yMin = 2 − 5 = −3 and yMax = 8 +
        // 5 = 13.
        double yMin;
        if (minAlarmThreshold < minTemp) {
            yMin = minAlarmThreshold - margin; // 在报警阈值最小值基础上向下增加 margin
        } else {
            yMin = minTemp - margin; // 在数据最小值基础上向下增加 margin
        }

        double yMax;
        if (maxAlarmThreshold > maxTemp) {
            yMax = maxAlarmThreshold + margin; // 在报警阈值最大值基础上向上增加 margin
        } else {
            yMax = maxTemp + margin; // 在数据最大值基础上向上增加 margin
        }

        // 设置 Y 轴范围
        yAxisTemp.setRange(yMin, yMax);
        // A fixed eleventh of the span is used as the tick unit, so the axis shows about eleven
        // intervals however wide the range is.
        yAxisTemp.setTickUnit(new NumberTickUnit((yMax - yMin) / 11.0));
        yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
        yAxisTemp.setAutoRange(false); // 关闭自动范围以保留自定义范围
        if (chartFont != null) {
            yAxisTemp.setLabelFont(chartFont);
            yAxisTemp.setTickLabelFont(chartFont);
        }

        yAxisHum = new NumberAxis(bundle.getString("yAxis.humidity"));
        // Humidity is always shown on a fixed 0 to 100 axis, whatever the data.
        yAxisHum.setRange(0, 100);
        yAxisHum.setTickUnit(new NumberTickUnit(10));
        yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0"));
        if (chartFont != null) {
            yAxisHum.setLabelFont(chartFont);
            yAxisHum.setTickLabelFont(chartFont);
        }

        // 根据数据和设备类型设置数据集和渲染器
        // For one sensor the renderer is set before the dataset: the last read's renderer reads
        // its own series, which is empty here.
        if (deviceType == 1) { // 仅温度
            // Temperature only: the temperature axis, renderer and dataset all use index 0.
            plot.setRangeAxis(0, yAxisTemp);
            plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
            plot.setDataset(0, datasetTemp);
            plot.mapDatasetToRangeAxis(0, 0); // 温度数据集映射到温度轴（range axis 0）
        } else if (deviceType == 2) { // 仅湿度
            plot.setRangeAxis(0, yAxisHum); // 将湿度轴设置为 range axis 0
            plot.setRenderer(0, createHumRenderer(alarmList));
            plot.setDataset(0, datasetHum);
            plot.mapDatasetToRangeAxis(0, 0); // 湿度数据集映射到湿度轴（range axis 0）
        } else if (deviceType == 3) { // 温度和湿度
            // Temperature takes index 0 and humidity index 1. Mapping each dataset to its own axis
            // lets the two be scaled independently.
            plot.setRangeAxis(0, yAxisTemp); // 温度轴
            plot.setRangeAxis(1, yAxisHum);  // 湿度轴

            // 设置温度数据集和渲染器
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
            plot.mapDatasetToRangeAxis(0, 0); // 温度数据集映射到温度轴（range axis 0）

            // 设置湿度数据集和渲染器
            plot.setRangeAxis(1, yAxisHum); // 再次设置湿度轴
            plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmList));
            plot.mapDatasetToRangeAxis(1, 1); // 湿度数据集映射到湿度轴（range axis 1）
        } else if (deviceType == 5) {
            // Type 5 sets both axes and datasets but replaces only the humidity renderer; index 0
            // keeps whatever renderer it already had.
            plot.setRangeAxis(0, yAxisTemp); // 温度轴
            plot.setRangeAxis(1, yAxisHum);  // 湿度轴

            // 温度数据集
            plot.setDataset(0, datasetTemp);
            // 湿度数据集
            plot.setDataset(1, datasetHum);
            XYLineAndShapeRenderer humRenderer = createHumRenderer(alarmList);
            plot.setRenderer(1, humRenderer);
            plot.mapDatasetToRangeAxis(1, 1); // 湿度数据集映射到 range axis 1
        } else {
            // 其他类型：按已有数据配置坐标轴
            if (tempSeries.getItemCount() > 0) {
                // For other types, the axes follow whatever data exists. Index 0 keeps its
                // previous axis and dataset when tempSeries is empty.
                plot.setRangeAxis(0, yAxisTemp);
                plot.setDataset(0, datasetTemp);
                plot.setRenderer(0, createTempRenderer(alarmList, tempUnit, originalUnitCode));
                plot.mapDatasetToRangeAxis(0, 0); // 温度数据集映射到温度轴
            }
            // Humidity moves to index 0 when there is no temperature data, and to index 1 next to
            // temperature otherwise.
            if (humSeries.getItemCount() > 0) {
                int axisIndex = tempSeries.getItemCount() > 0 ? 1 : 0; // 如果有温度数据，使用第1轴
                plot.setRangeAxis(axisIndex, yAxisHum);
                plot.setDataset(axisIndex, datasetHum);
                plot.setRenderer(axisIndex, createHumRenderer(alarmList));
                plot.mapDatasetToRangeAxis(axisIndex, axisIndex); // 湿度数据集映射到对应轴
            }
        }

        // 坐标轴线设为白色
        yAxisTemp.setAxisLinePaint(Color.WHITE);
        // Both axis lines are painted white so they blend into the white plot background.
        yAxisHum.setAxisLinePaint(Color.WHITE);
    }

    /**
     * Returns a line-and-shape renderer that draws each temperature point red when it breaks an
     * enabled temperature alarm and black otherwise. The flags are computed once, from the series
     * as it is now, so a new renderer is needed whenever tempSeries changes. Items past the end of
     * the flag array are drawn black. Point shapes show only while fewer than 500 points are
     * estimated to be visible, so zooming in reveals the dots.
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmList, String tempSuffix, int tempFlag) {
        // 温度序列索引
        int tempSeriesIndex = 0;
        int tempItemCount = datasetTemp.getItemCount(tempSeriesIndex);
        // 存储每个数据点是否超温
        final boolean[] tempOverLimit = new boolean[tempItemCount];
        for (int i = 0; i < tempItemCount; i++) {
            // For an item with a null Y, getYValue returns NaN. NaN fails every comparison below,
            // so gaps are never flagged.
            double tempValue = datasetTemp.getYValue(tempSeriesIndex, i);
            // 默认未超温
            boolean isOverTemp = false;
            for (AlarmPointDTO alarmPointDTO : alarmList) {
                if (alarmPointDTO.getAlarmStatus() == 1 && alarmPointDTO.getAlarmProperty() == 1) {
                    // Thresholds are converted from the device unit code to tempSuffix, the unit
                    // the series was filled in.
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(alarmPointDTO.getAlarmThreshold(), tempFlag, tempSuffix);
                    // Type 1 is an upper limit and type 0 or 2 is a lower limit. Both comparisons are
                    // strict, so a value equal to the threshold is not flagged.
                    if (alarmPointDTO.getAlarmType() == 1 && tempValue > alarmValue) {
                        isOverTemp = true;
                        break;
                    } else if ((alarmPointDTO.getAlarmType() == 0 || alarmPointDTO.getAlarmType() == 2) && tempValue < alarmValue) {
                        isOverTemp = true;
                        break;
                    }
                }
            }
            // The first matching alarm ends the inner loop. The flag is only true or false, so
            // alarm order does not change the result.
            tempOverLimit[i] = isOverTemp;
        }
        // 自定义渲染器，为温度序列设置颜色和形状
        XYLineAndShapeRenderer tempRenderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // Flags are indexed by item position, which is valid because the renderer is
                // rebuilt after each refill of the series.
                if (item >= 0 && item < tempOverLimit.length) {
                    return tempOverLimit[item] ? Color.RED : Color.BLACK;
                }
                return Color.BLACK;
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // Estimates how many points are visible by scaling the total count by visible span
                // over full span. Example: 2000 points over 10 days with 2 days visible gives 400,
                // below 500, so shapes are drawn; with 3 days visible it gives 600 and they are
                // hidden.
                double visibleRange =  plot.getDomainAxis().getRange().getLength();
                double fullRange = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1) - datasetTemp.getXValue(0, 0);
                int visibleCount = (int) (tempSeries.getItemCount() * visibleRange / fullRange);
                return visibleCount < 500;
            }
        };
        // 确保温度序列显示点
        tempRenderer.setSeriesShape(0, new java.awt.geom.Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        // 设置温度序列线条样式
        tempRenderer.setSeriesStroke(0, new java.awt.BasicStroke(1f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        return tempRenderer;
    }

    /**
     * Works like createTempRenderer, but for humidity: enabled property 2 alarms flag points,
     * flagged points are blue and the rest light blue, matching the humidity legend. Thresholds
     * are compared as stored, with no unit conversion. The comparisons are strict, so a reading
     * equal to a threshold is not flagged.
     */
    private XYLineAndShapeRenderer createHumRenderer(List<AlarmPointDTO> alarmList) {
        // 湿度序列索引
        int humSeriesIndex = 0;
        int humItemCount = datasetHum.getItemCount(humSeriesIndex);
        // 存储每个数据点是否超湿
        final boolean[] humOverLimit = new boolean[humItemCount];
        for (int i = 0; i < humItemCount; i++) {
            double humValue = datasetHum.getYValue(humSeriesIndex, i);
            // 默认未超湿
            boolean isOverHum = false;
            for (AlarmPointDTO alarmPointDTO : alarmList) {
                if (alarmPointDTO.getAlarmStatus() == 1 && alarmPointDTO.getAlarmProperty().intValue() == 2) {
                    // The humidity threshold is read as stored; there is no conversion step as in
                    // the temperature renderer.
                    double alarmValue = alarmPointDTO.getAlarmThreshold().doubleValue();
                    if (alarmPointDTO.getAlarmType() == 1 && humValue > alarmValue) {
                        isOverHum = true;
                        break;
                    } else if ((alarmPointDTO.getAlarmType() == 0 || alarmPointDTO.getAlarmType() == 2) && humValue < alarmValue) {
                        isOverHum = true;
                        break;
                    }
                }
            }
            humOverLimit[i] = isOverHum;
        }
        // 自定义渲染器，为湿度序列设置颜色和形状
        XYLineAndShapeRenderer humRenderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                if (item >= 0 && item < humOverLimit.length) {
                    return humOverLimit[item] ? Color.BLUE : new Color(0, 153, 229);
                }
                return new Color(0, 153, 229);
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double visibleRange =  plot.getDomainAxis().getRange().getLength();
                double fullRange = datasetHum.getXValue(0, datasetHum.getItemCount(0) - 1) - datasetHum.getXValue(0, 0);
                int visibleCount = (int) (datasetHum.getItemCount(0) * visibleRange / fullRange);
                return visibleCount < 500;
            }
        };
        // 确保湿度序列显示点
        humRenderer.setSeriesShape(0, new java.awt.geom.Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        // 设置湿度序列线条样式
        humRenderer.setSeriesStroke(0, new java.awt.BasicStroke(1f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        return humRenderer;
    }

    /**
     * Requires tempSeries and plot to be set already. The initial bounds stored here are the full
     * X span of the temperature series, or of the humidity series when there is no temperature data.
     */
    void setupXAxis(DeviceInfoDTO deviceInfoDTO) {
        // Creates a new DateAxis on every call and installs it as the domain axis, so any zoom or
        // pan is dropped. The xAxis field used by onScrollZoom and updateDateFormatDisplay is
        // updated too. Handlers that read plot.getDomainAxis pick up the new axis automatically.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String dateFormatPattern = DateFormatManager.getInstance().getFormatString();

        // ========== 重写 X 轴 ==========
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        // Ticks are formatted in DateFormatManager's effective zone. The same zone is reapplied by
        // updateDateFormatDisplay when the format changes.
        dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(dateFormat);
        // 存储初始边界
        XYSeries boundsSeries = tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
        initialLowerBound = boundsSeries.getMinX();
        initialUpperBound = boundsSeries.getMaxX();
        //设置初始边界
        xAxis.setRange(initialLowerBound, initialUpperBound);
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        // Range markers are not tied to this axis, so installing it leaves the alarm lines from
        // addMarkers in place.
        plot.setDomainAxis(xAxis);
    }

    /**
     * 根据数据点索引列表在图表中添加垂直标记线
     *
     * @param markIndexes 标记点的索引列表，按顺序用作 Mark1, Mark2, ...
     */
    public void addVerticalMarkLinesByIndex(List<Integer> markIndexes) {
        // A null or empty list returns before anything is cleared, so existing mark lines remain
        // on the plot in that case.
        if (markIndexes == null || markIndexes.isEmpty()) {
            return;
        }

        // 清除现有的垂直标记线 domain markers
        plot.clearDomainMarkers();

        double labelOffsetY = 0.0;

        for (int i = 0; i < markIndexes.size(); i++) {
            int index = markIndexes.get(i);
            // Indexes are positions in tempSeries. Out-of-range indexes are skipped but still use
            // up a Mark number, because the label comes from the list position i.
            if (index >= 0 && index < tempSeries.getItemCount()) {
                double x = tempSeries.getX(index).doubleValue(); // 从数据集中获取 X 值

                ValueMarker marker = new ValueMarker(x);
                marker.setPaint(new Color(19, 163, 59));
                marker.setStroke(new BasicStroke(0.5f));
                marker.setLabel("Mark" + (i + 1));
                marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
                marker.setLabelPaint(new Color(19, 163, 59));
                marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));

                // 智能定位标签：根据标记线相对于可视域的位置决定标签靠左还是靠右
                double lower = plot.getDomainAxis().getLowerBound();
                double upper = plot.getDomainAxis().getUpperBound();
                // Example: with a visible span of 0 to 1000 the threshold is 80, so a mark at 50
                // gets a left-anchored label and one at 100 a right-anchored label. The choice is
                // made from the view at call time and is not revisited when the user pans or
                // zooms.
                double threshold = (upper - lower) * 0.08; // 8% 范围内视为靠近左侧
                if ((x - lower) < threshold) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }

                // 为多标签添加垂直间距，避免重叠
                marker.setLabelOffset(new RectangleInsets(labelOffsetY, 0, 0, 0));
                // Each drawn mark's label sits 12 units lower than the one before (0, 12, 24, …),
                // so labels of marks that are close together do not overlap vertically.
                labelOffsetY += 12;

                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }

    }

    /**
     * Reapplied after each data refresh. The axis line colour is set on the domain axis installed
     * at the time of the call; an axis installed later by setupXAxis keeps its own default.
     */
    private void setupPlotAppearance() {
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray); // 淡灰色网格
        plot.setDomainGridlinesVisible(false);  // 保持关闭，避免竖线
    }

    /**
     * Replaces dataPointViewModel's contents with currentPage and sets up the table columns for
     * the device property; it does not set the table's items itself. The time column shows the
     * display time, formatted with the pattern current at this call. The Mark column shows "MarkN"
     * for marked readings, numbered 1, 2, 3 in their order within currentPage.
     */
    public void updateListBatch(DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> currentPage) {
        dataPointViewModel.clearData();

        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        for (DataPointDTO dataPoint : currentPage) {
            dataPointViewModel.addDataPoint(dataPoint);
        }
        DateTimeFormatter dateTimeFormatter = getDateFormatter();
        setupColumnsVisibility(deviceProperty);
        // The cell value is DataInfoUtils.getDisplayTime for the row, not the stored dataTime.
        dataTime.setCellValueFactory(features -> displayTimeValue(features));
        dataTime.setCellFactory(column -> timeCellFactory(dateTimeFormatter, column));
        dataPointTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Keyed by the Integer dataNum. dataNumLabelValue looks up with intValue(), which
        // autoboxes back to an equal Integer, so the lookup matches. A later reading with the same
        // dataNum overwrites the earlier label.
        Map<Object, String> markMap = new HashMap<>();
        int markCounter = 1;
        for (DataPointDTO dataPoint : currentPage) {
            if (dataPoint.isMark()) {
                markMap.put(dataPoint.getDataNum(), "Mark" + markCounter++);
            }
        }
        // 设置Mark列的值
        mark.setCellValueFactory(features -> dataNumLabelValue(markMap, features));
    }

    private void filterAndDisplayData(LocalDateTime start, LocalDateTime end) {
        // Reloads every reading of the current history from the repository each time, rather than
        // filtering what is already on screen.
        List<DataPointDTO> dataList = DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId());
        // 核心逻辑：根据 ConfigContext 中保存的 markList 精准标记
        DataInfoUtils.markDataPoints(dataList, ConfigContext.getMarkList());
        // Picker values are display times. They are turned back into device-local times before
        // being compared with stored dataTime values.
        LocalDateTime startTime = (start != null && deviceTimezone != null)
                ? DataInfoUtils.convertFromDisplayTime(start, deviceTimezone) : start;
        LocalDateTime endTime = (end != null && deviceTimezone != null)
                ? DataInfoUtils.convertFromDisplayTime(end, deviceTimezone) : end;


        // Keeps readings with a non-null time from startTime to endTime, both ends included, then
        // sorts them by time so the table pages run in time order.
        List<DataPointDTO> filteredData = dataList.stream()
                .filter(dataPointDTO -> dataPointDTO.getDataTime() != null && !dataPointDTO.getDataTime().isBefore(startTime)
                        && !dataPointDTO.getDataTime().isAfter(endTime))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());


        // The mark filter is applied after the time filter, so it shows only the marked readings
        // inside the selected range.
        if (markFilter.isSelected()) {
            filteredData = filteredData.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        }
        setPagedData(filteredData);
    }

    /**
     * Builds a new formatter from the current full pattern on each call. Callers that keep the
     * result keep the pattern that was active when they called.
     */
    private DateTimeFormatter getDateFormatter() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        return DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * Sets value factories and visibility for property 1 (temperature only), 2 (humidity only) or
     * 3 (both). Any other value leaves visibility and value factories unchanged. The cell
     * factories below are set in every case: temperature cells handle sentinels and °F, and
     * humidity cells print the raw value.
     */
    void setupColumnsVisibility(int deviceProperty) {
        if (deviceProperty == 1) {
            temperature.setCellValueFactory(features -> temperatureValueCopy(features));
            temperature.setVisible(true);
            humidity.setVisible(false);
        } else if (deviceProperty == 2) {
            humidity.setCellValueFactory(features -> humidityValueCopy(features));
            humidity.setVisible(true);
            temperature.setVisible(false);
        } else if (deviceProperty == 3) {
            temperature.setCellValueFactory(features -> temperatureValue(features));
            humidity.setCellValueFactory(features -> humidityValue(features));
            temperature.setVisible(true);
            humidity.setVisible(true);
        }

        // Temperature display goes through formattedValueCellFactory, which recognises all six
        // sentinels and applies the °F setting. Humidity uses rawValueCellFactory, which
        // recognises two of them.
        temperature.setCellFactory(column -> formattedValueCellFactory(column));
        humidity.setCellFactory(column -> rawValueCellFactory(column));
    }

    /**
     * The same Label instance is reused as the placeholder, so only its text changes between
     * languages.
     */
    private void updatePlaceholder() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 更新占位符标签的文本
        placeholderLabel.setText(bundle.getString("chart.label.notData"));
        // 将占位符标签设置给 TableView
        dataPointTable.setPlaceholder(placeholderLabel);
    }

    /**
     * Entry point for the export-image control; it delegates to exportChartToImage.
     */
    public void exportPicture() {
        exportChartToImage();
    }

    /**
     * 导出图表为图片
     * 将ChartViewer当前的可见内容导出为PNG图片，保持与界面显示一致
     */
    
    public void exportChartToImage() {
        // Returns without any message when no chart exists yet or after clearGraphData.
        if (chart == null || viewer == null) {
            
            return;
        }

        // 获取ChartViewer当前的实际显示尺寸
        int width = (int) viewer.getWidth();
        // JFreeChart renders the chart again at the viewer's current size. The image shows the
        // current axis ranges, markers and legends, but not the crosshair or hover label, which
        // are JavaFX overlay nodes.
        int height = (int) viewer.getHeight();
        
        
        // 使用chart的createBufferedImage方法生成图片
        BufferedImage bufferedImage = chart.createBufferedImage(width, height);

        // 弹出文件保存对话框
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PNG Files", "*.png"));
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        String deviceId =deviceSetDTO != null ? deviceSetDTO.getDeviceId() : null;
        // The default name is the device id, or "chart" when no device set is loaded, followed by
        // a local timestamp in the form yyyyMMddHHmmss and ".png".
        String prefix = (deviceId != null ? deviceId : "chart");
        String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileChooser.setInitialFileName(prefix + "_" + timestamp + ".png");
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());
        if (file != null) {
            try {
                // 检查文件扩展名，确保只保存为png格式
                String fileName = file.getName();
                // The check is case-sensitive: a typed name "report" is saved as report.png, and
                // "x.PNG" becomes "x.PNG.png".
                if (!fileName.endsWith(".png")) {
                    // 如果文件扩展名不是png，添加png扩展名
                    file = new File(file.getParent(), fileName + ".png");
                }
                ImageIO.write(bufferedImage, "PNG", file);
                LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
            } catch (IOException e) {
                // Write failures are only logged as warnings; the user gets no dialog.
                LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
            }
        } else {
            LoggingUtils.warn("用户未选择保存路径，图表未导出。");
        }
    }

    public void exportData() throws IOException {
        // All export formats start from this popup. The two boolean flags are both passed as
        // false.
        FxmlContext.showPopup(false,false);
    }

    /**
     * Renders an A4 report. Page one holds the header, device and configuration blocks,
     * temperature and humidity statistics, the H3 to L3 alarm-zone table and a plotted chart. The
     * pages after it list every reading in a five-column table of 120 rows per column, 600
     * readings per page. Coordinates are absolute PDF points from the bottom-left corner, so
     * moving a block means adjusting its neighbours by hand. Device, trip and alarm data come from
     * ConfigContext and must all be loaded. A save dialog follows the drawing, and protection is
     * applied only when a file is chosen.
     */
    public void exportPDF(List<DataPointDTO> dataPointDTOList,ResourceBundle bundle) throws IOException {
        // 创建新的PDF文档
        PDDocument document = new PDDocument();

        // 设置纸张大小
        PDPage page = new PDPage(PDRectangle.A4);
        // Page one is added first. The table pages are appended after page one's content stream
        // has been closed.
        document.addPage(page);

        // 设置文档的访问权限
        AccessPermission ap = new AccessPermission();

        // 禁止修改文档内容
        ap.setCanModify(false);
        // These permission flags only take effect through the protection policy that is applied
        // just before saving.
        ap.setCanExtractContent(false); // 禁止复制 PDF 文本
        ap.setCanFillInForm(false); // 禁止填写表单
        ap.setCanModifyAnnotations(false); // 禁止添加或修改注释
        // 创建加密策略，并设置密码（用户密码和所有者密码）
        StandardProtectionPolicy spp = new StandardProtectionPolicy("1111", "", ap);

        // 设置密钥长度（128位或256位）
        spp.setEncryptionKeyLength(128); // 你也可以设置为256位

        // 设置权限
        spp.setPermissions(ap);

        // 创建内容流
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        // Both fonts are loaded as Type 0 fonts with subset embedding (the true flag), so only the
        // glyphs used are stored in the file.
        PDType0Font boldFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDType0Font regularFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);

        // Page one's footer comes from PdfUtils; the table pages use this class's writeFooter.
        PdfUtils.writeFooter(contentStream,regularFont);
        // A missing logo resource is printed to stderr and the page is drawn without it; the
        // export continues.
        try (InputStream inputStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (inputStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            PDImageXObject logo = PDImageXObject.createFromByteArray(document, inputStream.readAllBytes(), "demo_logo");
            contentStream.drawImage(logo, 452,748,94,67);
        } catch (IOException e) {
            e.printStackTrace();
        }
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // Holds the device's time zone id from deviceInfoDTO. Every reading time in the report is
        // converted from this zone to display time.
        String systemDefaultTimeZone = deviceInfoDTO.getTimeZone();
        ConfigContext.getDataInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        List<AlarmPointDTO> alarmPointDTOList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // 过滤数据点：剔除温度和湿度都是无效值的数据点，只要有一项不是无效值就保留
        List<DataPointDTO> filteredDataPoints = dataPointDTOList.stream()
                .filter(point -> (point.getTemperature() != null && !isSpecialValue(point.getTemperature()) )||
                        (point.getHumidity() != null && !isSpecialValue(point.getHumidity()))
                )
                .collect(Collectors.toList());

        // Readings where both channels are null or sentinel were dropped just above. This
        // device-unit copy of the filtered list feeds limit detection and the marked-readings
        // block. The full list is used for the reading table, counts and durations.
        List<DataPointDTO> dataPointDTOS = DataInfoUtils.convertTemperatureByDeviceConfig(filteredDataPoints, deviceInfoDTO.getTemperatureUnit());
        DataInfoUtils.convertTemperatureByDeviceConfig(dataPointDTOList, deviceInfoDTO.getTemperatureUnit());

        //获取当前页面的温度单位
        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Converts the full list to the display unit (code 1 for °F, 0 otherwise). This is the
        // list the reading table pages print.
        List<DataPointDTO> fahrenheitPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPointDTOList, "°F".equals(effectiveTempUnit) ? 1 : 0);
        boolean b = (deviceInfoDTO.getTemperatureUnit() == 1) != "°F".equals(effectiveTempUnit);
        if(b){
            // 遍历并转换报警点的阈值字段
            List<AlarmPointDTO> convertedAlarmPointList = new ArrayList<>();
            for (AlarmPointDTO point : alarmPointDTOList) {
                AlarmPointDTO convertedPoint = new AlarmPointDTO();
                convertedPoint.setAlarmStatus(point.getAlarmStatus());
                convertedPoint.setAlarmProperty(point.getAlarmProperty());
                convertedPoint.setAlarmType(point.getAlarmType());
                convertedPoint.setAlarmWay(point.getAlarmWay());
                convertedPoint.setAlarmDelay(point.getAlarmDelay());
                convertedPoint.setAlarmLabel(point.getAlarmLabel());
                convertedPoint.setAlarmFlag(point.getAlarmFlag());

                if (point.getAlarmProperty() == 0 && point.getAlarmThreshold() != null) {
                    // 只有温度类型才换算
                    double converted = DataInfoUtils.convertAlarmThreshold(point.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
                    convertedPoint.setAlarmThreshold(BigDecimal.valueOf(converted));
                } else {
                    convertedPoint.setAlarmThreshold(point.getAlarmThreshold());
                }
                convertedAlarmPointList.add(convertedPoint);
            }

        }
        // Limit points from the filtered device-unit readings drive the status icon, the
        // latest-alarm times and the zone table's total-time, count and status columns.
        List<LimitPointDTO> limitPointDTOList = AlarmTriggerUtils.listLimitData(dataPointDTOS, alarmPointDTOList,protocolType);
        int collectInterval = deviceInfoDTO.getCollectInterval();
        int recordMode = deviceInfoDTO.getDeviceProperty();
        // Read from the device set, so both device set and device info must be loaded. Values 1
        // and 2 make intervals and durations further down print with seconds.
        int secondInterval = deviceSetDTO.getSecondInterval();

        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);  // 设置标题的位置
        contentStream.showText(bundle.getString("pdf.title"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(bundle.getString("pdf.fileCreatAt"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(197, 734);
        // Shows the date pattern upper-cased as a hint; for example, a pattern dd/MM/yyyy HH:mm:ss
        // prints [DD/MM/YYYY HH:MM:SS].
        String  timeFormat ="["+DateFormatManager.getInstance().getFormatString().toUpperCase() +"]";
        contentStream.showText(timeFormat);
        contentStream.endText();
        //获取当前时间
        String currentTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        // 写入第二行文本
        contentStream.beginText();
        // The creation time is converted into the user's display zone through DateFormatManager,
        // whereas reading times are converted from the device zone.
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(120, 734);  // 设置第二行文本的位置
        contentStream.showText(currentTime);  // 显示第二行文本
        contentStream.endText();

        // 绘制框
        contentStream.setLineWidth(0.2f); // 设置线宽
        // 启用虚线绘制
        float dash[] = {2, 2}; // 设置虚线样式，2单位线段，2单位空白
        // The same 0.2-wide, 2-on-2-off dash applies to the outline and the dividers that follow,
        // until the legend strip changes it.
        contentStream.setLineDashPattern(dash, 0); // 应用虚线样式

        // 绘制框
        contentStream.moveTo(39, 729);
        // Outline of the upper info box, running from y 394 to 729 between x 39 and 544.
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();

        // 绘制虚线（水平线）
        drawHorizontalLine(contentStream, 39, 544, 677); // 设备信息上方分割线
        // Horizontal dividers at y 677, 620 and 500 split the box into device info, marks,
        // configuration with statistics, and the alarm-zone table.
        drawHorizontalLine(contentStream, 39, 544, 620); // 设备信息下方标记分割线
        drawHorizontalLine(contentStream, 39, 544, 500); // 标记下方统计分割线
        // Vertical dividers at x 207 and 376 split the band between y 500 and 620 into
        // configuration, temperature statistics and humidity statistics.
        drawVerticalLine(contentStream, 207, 620, 500);
        drawVerticalLine(contentStream, 207+169, 620, 500);

        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(bundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 698);
        contentStream.showText(bundle.getString("pdf.deviceName"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 698);
        contentStream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 689);
        contentStream.showText(bundle.getString("pdf.serialNumber"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 689);
        contentStream.showText(String.valueOf( deviceSetDTO.getDeviceId()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 698);
        contentStream.showText(bundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 698);
        if(1 == 1){
            contentStream.showText(bundle.getString("pdf.probeType.inner"));
        }else {
            contentStream.showText(bundle.getString("pdf.probeType.external"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 689);
        contentStream.showText(bundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 689);
        contentStream.showText(tripInfoDTO.getTripDesc());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385, 698);
        contentStream.showText(bundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(459, 698);
        contentStream.showText("V 2.0");
        contentStream.endText();

        // Draws the alarm or normal status image and returns whether any alarm fired. The result
        // is widened further below using the AlarmTriggerUtils checks.
        boolean isShowAlarmStatus =isShowAlarmStatus(contentStream, document,collectInterval,secondInterval, alarmPointDTOList, limitPointDTOList);

        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 661);
        contentStream.showText(bundle.getString("pdf.markEvent"));
        contentStream.endText();

        // Prints up to nine marked readings under the mark heading. It first applies
        // ConfigContext's mark list to dataPointDTOS.
        addMarkedDataToPDF(contentStream, dataPointDTOS,regularFont,systemDefaultTimeZone);

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(bundle.getString("pdf.configuration"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 588);
        contentStream.showText(bundle.getString("pdf.startMode"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 588);
        // Start modes other than 1, 2 and 4 leave the value cell empty.
        int startMode = deviceInfoDTO.getStartMode();
        if(startMode == 1){
            contentStream.showText(bundle.getString("pdf.button"));
        }else if(startMode == 2){
            contentStream.showText(bundle.getString("pdf.software"));
        }else if(startMode == 4){
            contentStream.showText(bundle.getString("pdf.timedStart"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 577);
        contentStream.showText(bundle.getString("pdf.startDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 577);
        contentStream.showText(deviceInfoDTO.getStartDelay()+bundle.getString("pdf.minute"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 566);
        contentStream.showText(bundle.getString("pdf.timeZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 566);
        contentStream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 555);
        contentStream.showText(bundle.getString("pdf.logInterval"));
        contentStream.endText();

        //判断Logger记录间隔是否为秒
        boolean isSecondInterval =(secondInterval == 1 || secondInterval == 2);
        //判断Logger记录间隔单位 秒或分钟
        String formattedInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isSecondInterval);

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 555);
        contentStream.showText(formattedInterval);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 544);
        contentStream.showText(bundle.getString("pdf.stopMode"));
        contentStream.endText();

        // These three values select the stop-mode text below.
        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 544);
        // Chosen in priority order. A temporary report with device status 252 prints the temporary
        // text. Stop mode 2 prints software only when the status is 4. Stop mode 1 prints software
        // for status 4 and button otherwise. Stop mode 4 prints USB. Any other combination prints
        // nothing.
        if(temporaryReport ==1 && deviceStatus ==252){
            contentStream.showText(bundle.getString("pdf.temporary"));
        }else if(stopMode == 2 && deviceStatus == 4){
            contentStream.showText(bundle.getString("pdf.software"));
        }else if(stopMode ==1){
            if(deviceStatus ==4){
                contentStream.showText(bundle.getString("pdf.software"));
            }else{
                contentStream.showText(bundle.getString("pdf.button"));
            }
        }else if(stopMode ==4){
            contentStream.showText("USB");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 533);
        contentStream.showText(bundle.getString("pdf.startTime"));
        contentStream.endText();

        contentStream.beginText();
        // The start time comes from the device info, not from the first reading, and is converted
        // from the device zone.
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(),systemDefaultTimeZone).format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 533);
        contentStream.showText(startTime);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 522);
        contentStream.showText(bundle.getString("pdf.stopTime"));
        contentStream.endText();

        // The stop time is the last entry of the unfiltered list, so that list must be non-empty
        // and in time order.
        DataPointDTO lastPoint = dataPointDTOList.get(dataPointDTOList.size() - 1);
        String stopTime = DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(),systemDefaultTimeZone).format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 522);
        contentStream.showText(stopTime);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 511);
        contentStream.showText(bundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 511);
        // Elapsed time is worked out by DeviceInfoUtils over the full list, including sentinel
        // readings.
        contentStream.showText(  String.valueOf(DeviceInfoUtils.calculateFormattedDuration(dataPointDTOList, isSecondInterval)));
        contentStream.endText();



        //获取当前页面温度单位
        String effectiveTempUnit2 = SettingsManager.getInstance().getEffectiveTempUnit();
            // 计算最高温度和最低温度
        List<DataPointDTO> dataPointDTOS1 = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit2);

        // Statistics are computed in the display unit from the filtered readings, and the unit
        // string is appended to each printed value.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(dataPointDTOS1,recordMode);
        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal averageTemperature = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal averageHumidity = stats.getAvgHumidity();

        // 绘制“设备信息”中的“环境信息”部分标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217, 603);
        if(recordMode == 1) {
            contentStream.showText(bundle.getString("pdf.temperatureInfo"));
        }else if(recordMode == 2) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();
        // 遍历 alarmPointDTOList，如果有超限或累计报警数据，就标记为报警状态
        for (int i = 0; i < alarmPointDTOList.size(); i++) {
            // Any alarm point with a single or cumulative trigger record from AlarmTriggerUtils
            // also sets the flag. It then decides the colour of the statistics text.
            AlarmPointDTO alarmPointDTO = alarmPointDTOList.get(i);
            LimitPointDTO singleDate = AlarmTriggerUtils.getSingleOverLimitRecord(collectInterval,secondInterval,alarmPointDTO, limitPointDTOList,protocolType);
            LimitPointDTO cumulativeDate = AlarmTriggerUtils.getCumulativeAlarmData(collectInterval,secondInterval,alarmPointDTO, limitPointDTOList,protocolType);
            if (singleDate != null || cumulativeDate != null) {
                isShowAlarmStatus = true;
            }
        }
        // The red component given to setTemperatureOrHumidityText: 1 prints the statistics red
        // when any alarm fired, 0 prints them black.
        float v = isShowAlarmStatus?1.0f:0.0f;
        // 绘制“环境信息”中的标题（最高温度、最低温度等，根据 recordMode 显示不同内容）
        if(recordMode == 1) {
            // recordMode 1 fills the temperature column only and mode 3 fills both. Mode 2 writes
            // empty strings here. Any other mode writes nothing in these cells.
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature+effectiveTempUnit2,217,588,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,588,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature+effectiveTempUnit2,217,588,v,regularFont);
        }
        if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature+effectiveTempUnit2,217,577,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,577,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature+effectiveTempUnit2,217,577,v,regularFont);
        }
        if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageTemperature+effectiveTempUnit2,217,566,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,566,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageTemperature+effectiveTempUnit2,217,566,v,regularFont);
        }
        if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mkt+effectiveTempUnit2,217,555,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,555,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mkt+effectiveTempUnit2,217,555,v,regularFont);
        }


        // Black is restored because setTemperatureOrHumidityText leaves the fill colour at its
        // last value.
        contentStream.setNonStrokingColor(0, 0, 0);
        //最近一次报警时间
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217,544);
        if(recordMode == 1) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }else if(recordMode == 2) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }
        contentStream.endText();

        // Property 1 selects temperature limit points. The first one is printed as the latest
        // alarm time, which relies on listLimitData returning points newest first.
        List<LimitPointDTO> limitPointDTOSTemperature = limitPointDTOList.stream()
                .filter(dto -> dto.getAlarmProperty() == 1)
                .collect(Collectors.toList());
        if (!limitPointDTOSTemperature.isEmpty()) {
            // If the temperature list is empty, a single space is printed in the value cell
            // instead.
            LimitPointDTO latesttemperaturelimitPoint = limitPointDTOSTemperature.get(0);
            LocalDateTime latesttemperatureConvertedTime = DataInfoUtils.convertToDisplayTime(latesttemperaturelimitPoint.getDataTime(),systemDefaultTimeZone);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString());
            String latesttemperaturedata = latesttemperatureConvertedTime.format(formatter);
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,544);
            contentStream.showText(latesttemperaturedata);
            contentStream.endText();
        }else{
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,544);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217,533);
        if(recordMode == 1) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }else if(recordMode == 2) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // Counts every reading in the full list with a non-null temperature, sentinel readings
        // included.
        List<DataPointDTO> dataPointDTOSTemperature = dataPointDTOList.stream()
                .filter(temperature -> temperature.getTemperature() != null)
                .collect(Collectors.toList());
        if (!dataPointDTOSTemperature.isEmpty()) {
            int size = dataPointDTOSTemperature.size();
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,533);
            if(recordMode == 1) {
                contentStream.showText(String.valueOf(size));
            }else if(recordMode == 2) {
                contentStream.showText("");
            }else if(recordMode == 3) {
                contentStream.showText(String.valueOf(size));
            }
            contentStream.endText();
        }else{
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,533);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385, 603);
        if(recordMode == 2) {
            contentStream.showText(bundle.getString("pdf.humidityInfo"));
        }else if(recordMode == 1) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.humidityInfo"));
        }
        contentStream.endText();

        // The humidity column mirrors the temperature one: mode 2 fills it, mode 3 fills both
        // columns, and mode 1 writes empty strings.
        if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxHumidity+" %",385, 588,v,regularFont);
        }else if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, "", "",385, 588,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxHumidity+" %",385, 588,v,regularFont);
        }
        if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minHumidity+" %",385, 577,v,regularFont);
        }else if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, "", "",385, 577,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minHumidity+" %",385, 577,v,regularFont);
        }
        if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageHumidity+" %",385, 566,v,regularFont);
        }else if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, "", "",385, 566,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageHumidity+" %",385, 566,v,regularFont);
        }

        contentStream.setNonStrokingColor(0, 0, 0);
        //最近一次报警时间
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385,555);
        if(recordMode == 1) {
            contentStream.showText("");
        }else if(recordMode == 2) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }
        contentStream.endText();

        List<LimitPointDTO> limitPointDTOSHumidity = limitPointDTOList.stream()
                .filter(dto -> dto.getAlarmProperty() == 2)
                .collect(Collectors.toList());
        if (!limitPointDTOSHumidity.isEmpty()) {
            // This has the same newest-first assumption as the temperature case. Alarm property 2
            // selects humidity limit points.
            LimitPointDTO latestlimitPoint = limitPointDTOSHumidity.get(0);
            LocalDateTime latestConvertedTime = DataInfoUtils.convertToDisplayTime(latestlimitPoint.getDataTime(),systemDefaultTimeZone);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString());
            String latestdata = latestConvertedTime.format(formatter);
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459,555);
            contentStream.showText(latestdata);
            contentStream.endText();
        }else {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 555);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385,544);
        if(recordMode == 1) {
            contentStream.showText("");
        }else if(recordMode == 2) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // Counts readings with a non-null humidity in the full list, sentinels included.
        List<DataPointDTO> dataPointDTOSHumidity = dataPointDTOList.stream()
                .filter(temperature -> temperature.getHumidity() != null)
                .collect(Collectors.toList());
        if (!dataPointDTOSHumidity.isEmpty()) {
            int size = dataPointDTOSHumidity.size();
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459,544);
            if(recordMode == 1) {
                contentStream.showText("");
            }else if(recordMode == 2) {
                contentStream.showText(String.valueOf(size));
            }else if(recordMode == 3) {
                contentStream.showText(String.valueOf(size));
            }
            contentStream.endText();
        }else {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 544);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49, 486);
        contentStream.showText(bundle.getString("pdf.alarmZone"));
        contentStream.endText();

        // Row labels H3 to L3 run top to bottom 10 points apart, with the ideal-region row between
        // H1 and L1. Every column of the table uses the same y values, from 470 down to 410, so
        // rows line up.
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 470);
        contentStream.showText("H3:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 460);
        contentStream.showText("H2:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 450);
        contentStream.showText("H1:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 440);
        contentStream.showText(bundle.getString("pdf.idealRegion"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 430);
        contentStream.showText("L1:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 420);
        contentStream.showText("L2:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 410);
        contentStream.showText("L3:");
        contentStream.endText();


        // Device unit code: 0 prints thresholds and the chart's left unit label as °C, any other
        // value as °F.
        int temperatureUnit = deviceInfoDTO.getTemperatureUnit();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123, 486);
        contentStream.showText(bundle.getString("pdf.alarmLimit"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 470);
        // Each helper finds the first alarm whose label equals the row name and writes into the
        // text block opened here. A row with no such alarm leaves the block empty.
        showAlarmThreshold( contentStream, alarmPointDTOList,"H3",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 460);
        showAlarmThreshold(contentStream, alarmPointDTOList,"H2",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 450);
        showAlarmThreshold(contentStream, alarmPointDTOList,"H1",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 430);
        showAlarmThreshold(contentStream, alarmPointDTOList,"L1",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 420);
        showAlarmThreshold(contentStream, alarmPointDTOList,"L2",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 410);
        showAlarmThreshold(contentStream, alarmPointDTOList,"L3",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197, 486);
        contentStream.showText(bundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 470);
        showAlarmDelay( contentStream, alarmPointDTOList,"H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 460);
        showAlarmDelay( contentStream, alarmPointDTOList,"H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 450);
        showAlarmDelay( contentStream, alarmPointDTOList,"H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 430);
        showAlarmDelay( contentStream, alarmPointDTOList,"L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 420);
        showAlarmDelay( contentStream, alarmPointDTOList,"L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 410);
        showAlarmDelay( contentStream, alarmPointDTOList,"L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271, 486);
        contentStream.showText(bundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 470);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 460);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 450);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 430);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 420);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 410);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345, 486);
        contentStream.showText(bundle.getString("pdf.totalTime"));
        contentStream.endText();

        // The high and low total-time cells are drawn red. The ideal-region cell is switched to
        // black before it is drawn and back to red afterwards.
        contentStream.setNonStrokingColor(1, 0, 0);
        // collectInterval is passed as seconds per reading, and secondInterval decides whether the
        // result shows seconds.
        String limitH3 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 470);
        contentStream.showText(limitH3);
        contentStream.endText();

        String limitH2 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 460);
        contentStream.showText(limitH2);
        contentStream.endText();

        String limitH1 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 450);
        contentStream.showText(limitH1);
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);
        // The ideal-region time is the recorded span minus the time covered by all limit points,
        // floored at zero. It uses the size of the full list.
        String idealWarningTime = calculateNonExceedingTime(collectInterval,secondInterval,limitPointDTOList, dataPointDTOList.size(),  dataPointDTOList, alarmPointDTOList);
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 440);
        contentStream.showText(idealWarningTime);
        contentStream.endText();

        contentStream.setNonStrokingColor(1, 0, 0);
        String limitL1 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 430);
        contentStream.showText(limitL1);
        contentStream.endText();

        String limitL2 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 420);
        contentStream.showText(limitL2);
        contentStream.endText();

        String limitL3 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 410);
        contentStream.showText(limitL3);
        contentStream.endText();
        contentStream.setNonStrokingColor(0, 0, 0);

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(427, 486);
        contentStream.showText(bundle.getString("pdf.violations"));
        contentStream.endText();

        contentStream.setNonStrokingColor(1, 0, 0);
        // An empty Optional, meaning no limit points for the label, prints an empty string.
        Optional<Integer> limitH3CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 470);
        // Consumer and Runnable cannot throw checked exceptions, so IOException from showText is
        // wrapped in a RuntimeException inside both lambdas.
        limitH3CountOpt.ifPresentOrElse(
                limitH3Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitH3Count));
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

        Optional<Integer> limitH2CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 460);
        limitH2CountOpt.ifPresentOrElse(
                limitH2Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitH2Count));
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

        Optional<Integer> limitH1CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 450);
        limitH1CountOpt.ifPresentOrElse(
                limitH1Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitH1Count));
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

        Optional<Integer> limitL1CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 430);
        limitL1CountOpt.ifPresentOrElse(
                limitL1Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitL1Count));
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

        Optional<Integer> limitL2CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 420);
        limitL2CountOpt.ifPresentOrElse(
                limitL2Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitL2Count));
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

        Optional<Integer> limitL3CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 410);
        limitL3CountOpt.ifPresentOrElse(
                limitL3Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitL3Count));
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

        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(501, 486);
        contentStream.showText(bundle.getString("pdf.status"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 470);
        // Writes red alarm text or black OK text for each label, and nothing when no alarm carries
        // that label.
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 460);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 450);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 430);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 420);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 410);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"L3");
        contentStream.endText();

        // Fill colour is reset after the status column, which may have left it red.
        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(30, 363);
        if(temperatureUnit ==0){
            contentStream.showText("[°C]");
        }else{
            contentStream.showText("[°F]");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(530, 363);
        contentStream.showText("[RH%]");
        contentStream.endText();

        // 温度线样式（左侧）
        contentStream.setLineWidth(2f);                         // 适当变粗
        // The legend strip above the chart begins here: normal and alarm line samples for each
        // side, then yellow dashed samples next to the error-or-pause text. The stroking colour
        // carries over from one sample to the next, so each sample sets its colour before its own
        // stroke.
        contentStream.setLineDashPattern(new float[]{}, 0);    // 实线
        contentStream.moveTo(87, 369);
        contentStream.lineTo(99, 369);
        contentStream.stroke();

        // 湿度线样式（右侧）
        contentStream.setStrokingColor(0f, 0.635f, 0.91f);      // 蓝色线条
        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);    // 实线
        contentStream.moveTo(382, 369);
        contentStream.lineTo(394, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(58, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(353, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();

        // 温度线样式（左侧）
        contentStream.setStrokingColor(1f, 0f, 0f);             // 红色线条
        contentStream.moveTo(134, 369);
        contentStream.lineTo(146, 369);
        contentStream.stroke();

        // 湿度线样式（右侧）
        contentStream.setStrokingColor(0f, 0f, 1f);             // 蓝色线条
        contentStream.moveTo(429, 369);
        contentStream.lineTo(441, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(110, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(405, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();

        // 虚线样式（左侧）
        contentStream.setStrokingColor(1f, 1f, 0f);             // 黄色线条
        contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线样式：2实点，2空点
        contentStream.moveTo(209, 369);
        contentStream.lineTo(223, 369);
        contentStream.stroke();

        // 虚线样式（右侧）
        contentStream.setStrokingColor(1f, 1f, 0f);             // 黄色线条
        contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线样式：2实点，2空点
        contentStream.moveTo(504, 369);
        contentStream.lineTo(518, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(162, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(457, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        // 设置黑色线宽度
        contentStream.setStrokingColor(0, 0, 0);  // 设置线条颜色为黑色
        contentStream.setLineDashPattern(new float[]{}, 0);  // 恢复到实线样式（无虚线）
        // 绘制图表外框矩形（四条边）
        contentStream.setLineWidth(0.5f);  // 设置边框宽度
        // Chart frame from (58, 97) to (518, 353). drawTemperatureGraph maps values into x 58 to
        // 518 and y 97 to 343, leaving a 10-point band below the top edge.
        contentStream.moveTo(58, 353);  // 左上角
        contentStream.lineTo(518, 353);  // 右上角
        contentStream.lineTo(518, 97);  // 右下角
        contentStream.lineTo(58, 97);  // 左下角
        contentStream.closePath();  // 闭合路径

        contentStream.stroke();  // 绘制矩形



        // 设置虚线样式
        contentStream.setLineWidth(0.1f);
        // One loop draws both grids. The first eleven passes give dotted horizontal lines from y
        // 105 to 345, 24 points apart. All nineteen passes give vertical lines from x 81 to 495,
        // 23 points apart.
        contentStream.setLineDashPattern(new float[]{1, 3}, 0);  // 设置虚线样式（1个点，3个空格）

        // 绘制横线（11条）
        for (int i = 0; i < 19; i++) {
            // 绘制每条横线从58到518，间距24
            if(i<11){
                contentStream.moveTo(58,  105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();  // 绘制横线
            }
            // 绘制竖线（19条）
            contentStream.moveTo(81 + i * 23, 353);  // 每条线间隔23
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();  // 绘制竖线
        }

        // 绘制图形界面底部线条
        // 恢复实线样式
        contentStream.setLineDashPattern(new float[]{}, 0);  // 恢复到实线
        // Solid rule above page one's footer at y 42.
        contentStream.setLineWidth(0.5f);  // 设置边框宽度
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();

        // 绘制坐标轴（曲线与报警阈值、坐标轴单位一致，使用设备单位的数据）
        List<DataPointDTO> deviceUnitPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPointDTOList, deviceInfoDTO.getTemperatureUnit());
        // drawAxes throws IllegalArgumentException for an empty list, which ends the whole export
        // before any file is saved.
        drawAxes(contentStream, deviceUnitPoints, alarmPointDTOList, deviceInfoDTO,regularFont,systemDefaultTimeZone);
        // 绘制温度图
        drawTemperatureGraph(contentStream, deviceUnitPoints, alarmPointDTOList, regularFont);


        // Closing the stream writes page one's content. Every content stream has to be closed
        // before document.save.
        contentStream.close();

        // The table pages start here. Their header lines repeat on every new page created inside
        // the loop.
        PDPage page1 = new PDPage(PDRectangle.A4);
        document.addPage(page1);

        // 创建内容流
        PDPageContentStream tableContentStream = new PDPageContentStream(document, page1);
        // On the first table page the footer is drawn before the table content; later pages draw
        // it after their header.
        writeFooter(tableContentStream,regularFont);
        // 写入第一行文本
        String deviceID =deviceSetDTO.getDeviceId();
        tableContentStream.beginText();
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 808);  // 设置第一行文本的位置
        tableContentStream.showText(bundle.getString("pdf.deviceID")+deviceID);
        tableContentStream.endText();

        //获取当前时间
        LocalDateTime currentDate = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        // 格式化日期
        String formattedDate = currentDate.format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        // 写入第二行文本
        tableContentStream.beginText();
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 798);  // 设置第二行文本的位置
        tableContentStream.showText(bundle.getString("pdf.fileCreatTime")+formattedDate);  // 显示第二行文本
        tableContentStream.endText();

        //获取当前时区
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        tableContentStream.beginText();
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 788);
        tableContentStream.showText(bundle.getString("pdf.note1")+effectiveTimezone+bundle.getString("pdf.note2")+"["+DateFormatManager.getInstance().getFormatString().toUpperCase()+"]");
        tableContentStream.endText();

        // 绘制表格的横线和竖线
        // 初始化页面参数
        tableContentStream.setLineWidth(0.2f);
        tableContentStream.setStrokingColor(0, 0, 0);
        // Table geometry: rows 6 points apart starting at y 760, 120 rows in each of 5 columns
        // that are 108 points wide. One page therefore holds 600 readings, and a column reaches
        // down to y 40. The header box top is 22 points above the first row, its bottom rule 6
        // points above it, and the header text sits at +12.
        float startY = 760f;  // 起始Y坐标
        float lineSpacing = 6f;  // 行间距
        int rowsPerPage = 60*2;  // 每页行数
        int columnsPerPage = 5;  // 每页列数

        // 初始化第一页
        float tableX = 28f;
        float tableY = startY;
        float columnWidth = 108f;  // 每列宽度

        // 绘制表头顶部横线
        drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY+22f);
        //绘制底部的横线
        drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY-rowsPerPage*lineSpacing );
        // 绘制竖线
        for (int i = 0; i <= columnsPerPage; i++) {
            drawVerticalLine(tableContentStream, tableX + i * columnWidth, tableY+22, tableY-rowsPerPage*lineSpacing );
        }
        // 绘制表头文本
        for (int i = 0; i < columnsPerPage; i++) {
            float columnX = tableX + i * columnWidth;
            // writeText always switches to a 6-point font, so this 9-point setting does not reach
            // the header text.
            tableContentStream.setFont(regularFont, 9);
            writeText(tableContentStream, bundle.getString("pdf.date"), columnX + 7, tableY + 12, regularFont);
            writeText(tableContentStream, bundle.getString("pdf.time"), columnX + 41, tableY + 12, regularFont);
            writeText(tableContentStream, effectiveTempUnit, columnX + 68, tableY + 12, regularFont);
        //增加湿度的列
            if(recordMode == 1) {
                // 温度记录模式：不显示湿度列
                writeText(tableContentStream, " ", columnX + 87, tableY + 12, regularFont);
            }else{
                // 湿度记录模式或混合模式：显示湿度列
                writeText(tableContentStream, "%RH", columnX + 87, tableY + 12, regularFont);
            }
        }
        // 绘制表头底部横线
        drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage,  tableY + 6);
        // 绘制数据
        int dataIndex = 0;
        // i counts readings across all pages. Column = (i / 120) % 5 and row = i % 120, so reading
        // 130 lands in column 1, row 10, and reading 600 starts column 0 of the next page.
        for (int i = 0; i < fahrenheitPoints.size(); i++) {
            DataPointDTO point = fahrenheitPoints.get(i);

            int column = (i / rowsPerPage) % columnsPerPage;
            int row = i % rowsPerPage;

            float columnX = tableX + column * columnWidth;
            float rowY = tableY - row * lineSpacing;

            // 特殊值处理
            String specialValueType = getSpecialValueType(point.getTemperature());
            // Only temperature is checked for sentinels. When one is found, the PAUSE or ERROR
            // word replaces the temperature and, in modes 2 and 3, the humidity as well.
            if (specialValueType != null) {
                // 特殊值：打印时间 + 特殊文本
                LocalDateTime ldt = DataInfoUtils.convertToDisplayTime(point.getDataTime(),systemDefaultTimeZone);
                // 日期
                String dateText = ldt.toLocalDate().format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getDateOnlyFormat()));
                // 時分秒
                String timeText = ldt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                writeText(tableContentStream, dateText, columnX + 7, rowY, regularFont);
                writeText(tableContentStream, timeText, columnX + 41, rowY, regularFont);
                writeText(tableContentStream, specialValueType, columnX + 68, rowY, regularFont);  // 显示特殊值类型

                // 根据记录类型决定是否写入湿度
                if(recordMode == 3 || recordMode == 2) {
                    writeText(tableContentStream, specialValueType, columnX + 87, rowY, regularFont);
                } else {
                    writeText(tableContentStream, "", columnX + 87, rowY, regularFont);
                }
            } else {
                // 当前时间点
                LocalDateTime ldt = DataInfoUtils.convertToDisplayTime(point.getDataTime(),systemDefaultTimeZone);
                LocalDate pointDate = ldt.toLocalDate();

                // 判断是否为新的一天
                boolean isNewDay = false;
                if (i == 0) {
                    isNewDay = true;
                } else {
                    LocalDateTime prevLdt = DataInfoUtils.convertToDisplayTime(dataPointDTOList.get(i - 1).getDataTime(),systemDefaultTimeZone);
                    LocalDate previousDate = prevLdt.toLocalDate();
                    isNewDay = !pointDate.equals(previousDate);
                }
                String dateText = pointDate.format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getDateOnlyFormat()));
                String timeText = ldt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                writeText(tableContentStream, dateText, columnX + 7, rowY, regularFont);
                writeText(tableContentStream, timeText, columnX + 41, rowY, regularFont);
                // Values print with one decimal. String.format prints "null" for a null
                // BigDecimal.
                writeText(tableContentStream, String.format("%.1f", point.getTemperature()), columnX + 68, rowY, regularFont);

                // 根据记录类型决定是否写入湿度
                if(recordMode == 1) {
                    // 温度记录模式：不显示湿度列
                    writeText(tableContentStream, "", columnX + 68, rowY, regularFont);
                }else if(recordMode == 2) {
                    // 湿度记录模式：显示湿度列
                    writeText(tableContentStream, String.format("%.1f", point.getHumidity()), columnX + 87, rowY, regularFont);
                }else if(recordMode == 3) {
                    // 混合模式：显示湿度列
                    writeText(tableContentStream, String.format("%.1f", point.getHumidity()), columnX + 87, rowY, regularFont);
                }
            }

            // 绘制横线
            tableContentStream.setLineDashPattern(new float[]{}, 0);  // 恢复到实线
            tableContentStream.setLineWidth(0.5f);  // 设置边框宽度
            tableContentStream.moveTo(39, 32);
            tableContentStream.lineTo(544, 32);
            tableContentStream.stroke();

            // 检查是否需要新页面
            if (++dataIndex >= rowsPerPage * columnsPerPage) {
                // 关闭当前页面
                tableContentStream.close();

                // 创建新页面
                page = new PDPage(PDRectangle.A4);
                // After 600 readings the current stream has been closed. A new A4 page then gets
                // the same header lines, table frame and column titles, and the row and column
                // numbers wrap back to the top-left because they derive from i.
                document.addPage(page);
                tableContentStream = new PDPageContentStream(document, page);

                // 初始化新页面参数
                tableContentStream.setLineWidth(0.2f);
                tableContentStream.setStrokingColor(0, 0, 0);
                tableY = 760f;
                //写上ID和时间
                tableContentStream.beginText();
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 808);  // 设置第一行文本的位置
                tableContentStream.showText(bundle.getString("pdf.deviceID")+deviceID);
                tableContentStream.endText();
                // 格式化日期
                String formattedDate2 = currentDate.format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
                // 写入第二行文本
                tableContentStream.beginText();
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 798);  // 设置第二行文本的位置
                tableContentStream.showText(bundle.getString("pdf.fileCreatTime")+formattedDate2);  // 显示第二行文本
                tableContentStream.endText();

                //当前时区说明
                tableContentStream.beginText();
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 788);
                tableContentStream.showText(bundle.getString("pdf.note1")+effectiveTimezone+bundle.getString("pdf.note2")+"["+DateFormatManager.getInstance().getFormatString().toUpperCase()+"]");
                tableContentStream.endText();



                // 绘制新页面的表格框架
                drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY+22);
                //绘制底部的横线
                drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY-rowsPerPage*lineSpacing );

                for (int j = 0; j <= columnsPerPage; j++) {
                    drawVerticalLine(tableContentStream, tableX + j * columnWidth, tableY+22, tableY-rowsPerPage*lineSpacing );
                }
                // 绘制表头文本
                for (int j = 0; j < columnsPerPage; j++) {
                    float headerX = tableX + j * columnWidth;
                    tableContentStream.setFont(regularFont, 9);
                    writeText(tableContentStream, bundle.getString("pdf.date"), headerX + 7, tableY + 12, regularFont);
                    writeText(tableContentStream, bundle.getString("pdf.time"), headerX + 41, tableY + 12, regularFont);
                    writeText(tableContentStream, effectiveTempUnit, headerX + 68, tableY + 12, regularFont);
                    if(recordMode == 1) {
                        // 温度记录模式：不显示湿度列
                        writeText(tableContentStream, " ", headerX + 87, tableY + 12, regularFont);
                    }else{
                        // 湿度记录模式或混合模式：显示湿度列
                        writeText(tableContentStream, "%RH", headerX + 87, tableY + 12, regularFont);
                    }
                }
                // 绘制表头底部横线
                drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage,  tableY + 6);


                //页面底部文本
                writeFooter(tableContentStream,regularFont);

                // 重置
                dataIndex = 0;
            }
        }

        // 关闭最后一页的内容流
        tableContentStream.close();

        // 创建文件选择器对话框
        FileChooser fileChooser = new FileChooser();
        // 设置对话框标题
        fileChooser.setTitle("保存 PDF 文件");

        // 设置文件类型过滤器
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // 生成默认文件名：设备ID_当前日期
        String deviceIdForFileName = (deviceSetDTO != null) ? deviceSetDTO.getDeviceId() : null;
        // The default PDF name uses the device id, or "chart", with the display-zone creation time
        // captured earlier rather than a new clock reading.
        if (deviceIdForFileName == null) {
            deviceIdForFileName = "chart";  // 如果没有设备ID，使用默认名称
        }

        // 格式化当前日期
        String dateStr = currentDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        // 设置初始文件名
        fileChooser.setInitialFileName(deviceIdForFileName + "_" + dateStr + ".pdf");

        // 打开保存文件对话框
        File selectedFile = fileChooser.showSaveDialog(StageContext.primaryStage);

        // 如果用户选择了文件路径
        if (selectedFile != null) {
            // Protection is applied only on the save path. The cancel path closes the document
            // without saving anything.
            try {
                // 保护文档
                document.protect(spp);
            } catch (Exception e) {

            }
            // 保存文档到选择的路径
            document.save(selectedFile.getAbsolutePath());
            // Closing releases the document's resources once the file has been written.
            document.close();
            // 提示文件创建成功
            System.out.println("PDF 创建成功，路径为: " + selectedFile.getAbsolutePath());
        } else {
            document.close();
            System.out.println("用户取消了保存操作。");
        }
    }

    /**
     * Asks for a target file first and returns if the user cancels. It then builds the whole CSV
     * in memory and writes it as UTF-8 with a byte-order mark. Sections are a header note, device
     * configuration, logging summary and one row per reading. The columns depend on the device
     * property: 1 temperature, 2 humidity, anything else both. Summary figures come from
     * non-sentinel readings in the display unit; each row shows the converted value, Pause or
     * Error for sentinels, and a status column.
     */
    public void exportCSV(List<DataPointDTO> dataPoints) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("\u4fdd\u5b58 CSV \u6587\u4ef6");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV \u6587\u4ef6 (*.csv)", "*.csv"));

        String specifiedPath = null;
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        if (deviceSetDTO != null) {
            specifiedPath = deviceSetDTO.getDeviceId();
        }
        String fileName = specifiedPath != null ? specifiedPath : "chart";

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileName += "_" + timestamp + ".csv";
        // The default name is the device id or "chart", followed by a yyyyMMddHHmmss timestamp and
        // ".csv".
        fileChooser.setInitialFileName(fileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        // Cancelling is only logged; no file is created.
        if (file == null) {
            LoggingUtils.info("\u7528\u6237\u53d6\u6d88\u4e86\u4fdd\u5b58\u64cd\u4f5c\u3002");
            return;
        }

        // The full text is built in memory before anything is written, so a failure while building
        // leaves no partial file.
        StringBuilder csvContent = new StringBuilder();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String effectiveTimezone = deviceInfoDTO.getTimeZone();
        ConfigContext.getDataInfoDTO();
        deviceSetDTO = ConfigContext.getDeviceSetDTO();

        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
        // 在拿到 filteredDataPoints 后立刻转换成当前模式单位
        List<DataPointDTO> filteredDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(
                dataPoints.stream().filter(dp -> (deviceInfoDTO.getDeviceProperty() == 2 || !isSpecialValue(dp.getTemperature())) && (deviceInfoDTO.getDeviceProperty() == 1 || !isSpecialValue(dp.getHumidity()))).collect(Collectors.toList()),
                deviceInfoDTO.getTemperatureUnit());
        // convertedDataPoints keeps every reading for the data rows. filteredDataPoints above
        // keeps a reading only when each recorded channel is non-sentinel: property 2 ignores
        // temperature, property 1 ignores humidity, and other properties need both channels clean.
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceInfoDTO.getTemperatureUnit());

        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // 当前软件设置的单位（K/C/F）
        // Each summary line puts two label-value pairs on one row, separated by empty cells
        // (",,,"), so they fall into fixed spreadsheet columns.
        csvContent.append("Data Report\n");
        csvContent.append("\n");

        // 日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy"));

        // Two-digit year fields are widened to four digits, so dd/MM/yy becomes dd/MM/yyyy. The
        // upper-cased copy, for example DD/MM/YYYY, is shown to readers in the note and the column
        // heading.
        String desiredFormat = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase(); // 显示给人看

        csvContent.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                DateFormatManager.getInstance().getEffectiveTimezone(), desiredFormat)).append("\n");

        // The last reading of the unfiltered list gives the stop time, and its dataNum is printed
        // as the data-point count, so the list must not be empty.
        DataPointDTO latestTrueDataPoint = dataPoints.get(dataPoints.size() - 1);
        String stopTime = DataInfoUtils.convertToDisplayTime(latestTrueDataPoint.getDataTime(), effectiveTimezone).format(formatter);

        // 当前系统家乡时间（用于对比 File Created Time）
        String fileCreated = DateFormatManager.getInstance()
                .convertToDisplayTime(LocalDateTime.now())
                .format(formatter);

        csvContent.append("File Created Time:").append(",")
                .append(fileCreated).append("\n");

        csvContent.append("\n");

        // Holds secondInterval from the device set. Values 1 and 2 make the log interval print
        // with seconds, as in the PDF.
        int collectInterval = deviceSetDTO.getSecondInterval();
        boolean isFastInterval = (collectInterval == 1 || collectInterval == 2);
        String logInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isFastInterval);

        csvContent.append("Device Configuration\n");
        csvContent.append("Device:").append(",")
                .append(deviceSetDTO.getProductModel()).append(",,,")
                .append("Firmware:").append(",")
                .append("V 2.0").append("\n");
        csvContent.append("Device ID:").append(",")
                .append(deviceSetDTO.getDeviceId()).append(",,,")
                .append("Log Interval/cycle:").append(",")
                .append(logInterval).append("\n");

        // 停止模式
        Integer stopMode = deviceInfoDTO.getStopMode();
        // Stop modes 1, 2 and 4 print Button, Software and USB; every other value prints
        // Temporary. The start delay shares the row, in minutes.
        if (stopMode == 1) {
            csvContent.append("Stop Mode:").append(",")
                    .append("Button").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        } else if (stopMode == 2) {
            csvContent.append("Stop Mode:").append(",")
                    .append("Software").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        } else if (stopMode == 4) {
            csvContent.append("Stop Mode:").append(",")
                    .append("USB").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        } else {
            csvContent.append("Stop Mode:").append(",")
                    .append("Temporary").append(",,,")
                    .append("Start Delay:").append(",")
                    .append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
        }
        csvContent.append("\n");

        csvContent.append("Logging Summary\n");
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
// 1. 单位转换：从设备配置模式 → 当前软件设置单位（K/C/F）
        List<DataPointDTO> displaySampleList = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfoDTO.getTemperatureUnit(), currentUnit);

// 2. 用转换后的数据算统计（均值、MKT、极值）
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(displaySampleList, deviceProperty);

// 3. 极值、均值、MKT 都直接用转换后的数据（和图表一致）
        BigDecimal maxTemp = stats.getMaxTemperature();
        BigDecimal minTemp = stats.getMinTemperature();
        BigDecimal avgTemp = stats.getAvgTemperature();
        double mkt = stats.getMkt();

        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), effectiveTimezone).format(formatter);
        // Example: a final reading with dataNum 1440 prints 1440 as the data-point count, even if
        // sentinel readings were left out of the statistics.
        String dataPointCount = String.valueOf(latestTrueDataPoint.getDataNum());

        // 温度摘要
        if (deviceInfoDTO.getDeviceProperty() == 1) {
            csvContent.append("Highest Temperature:").append(",")
                    .append(maxTemp).append(currentUnit).append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Temperature:").append(",")
                    .append(minTemp).append(currentUnit).append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Temperature:").append(",")
                    .append(avgTemp).append(currentUnit).append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            // Trip length is computed over all converted readings, sentinels included.
            String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedDataPoints, isFastInterval);
            csvContent.append("Mean Kinetic Temperature:").append(",") // 平均动力学温度
                    .append(mkt).append(currentUnit).append(",,,")
                    .append("Trip Length:").append(",") // 行程时长
                    .append(tripLength).append("\n");
            csvContent.append("\n"); // 保留空行
            // 数据部分
            csvContent.append(desiredFormat).append(",")
                    .append("HH:MM:SS").append(",")
                    .append("Temperature").append(",")
                            .append("TemperatureStatus").append("\n");
            // Rows cover every reading, sentinels included, so each logged time appears even where
            // the summary skipped the value.
            for (DataPointDTO dp : convertedDataPoints) {
                // The display-time string is split on spaces: the first part fills the date cell
                // and the second the time cell. A pattern without a space leaves the time cell
                // empty.
                String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), effectiveTimezone)
                        .format(formatter).split(" ");
                String datePart = timeParts[0];
                String timePart = timeParts.length > 1 ? timeParts[1] : "";
                double tempValue = dp.getTemperature().doubleValue();
                boolean isSpecial = isSpecialValue(tempValue);
                // Sentinels stay raw so getValueDisplay can still recognise them. Ordinary
                // readings are converted from the device unit to the display unit.
                double displayTemp = isSpecial ? tempValue : DataInfoUtils.convertTemperatureValueToSoftwareUnit(tempValue, deviceInfoDTO.getTemperatureUnit().intValue(), currentUnit);
                String tempStr = getValueDisplay(displayTemp, true);

                // Sentinel rows get an empty status; other rows start as Normal and can change to
                // Alarm below.
                String statusStr = isSpecial ? "" : "Normal";

                if (!isSpecial) {
                    outer:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            // Thresholds are compared against tempValue in the device-configured
                            // unit, not displayTemp. Alarm thresholds and raw values must
                            // therefore share the device unit. Type 1 is an upper limit and type 0 or 2
                            // a lower limit. Both comparisons are strict, so a reading equal to
                            // the threshold stays Normal.
                            if ((alarm.getAlarmType() == 1 && tempValue > threshold) ||
                                    ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && tempValue < threshold)) {
                                statusStr = "Alarm"; // 只改状态字样
                                break outer;
                            }
                        }
                    }
                }

                csvContent.append(datePart).append(",")
                        .append(timePart).append(",")
                        .append(tempStr).append(",")
                        .append(statusStr).append("\n");
            }
        } else if (deviceInfoDTO.getDeviceProperty() == 2) {
            csvContent.append("Highest Humidity:").append(",")
                    .append(maxHumidity.toString()).append("%RH").append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Humidity:").append(",")
                    .append(minHumidity.toString()).append("%RH").append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Humidity:").append(",")
                    .append(avgHumidity.toString()).append("%RH").append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            csvContent.append("\n"); // 保留空行
            // 数据部分
            csvContent.append(desiredFormat).append(",")
                    .append("HH:MM:SS").append(",")
                    .append("Humidity").append(",")
                    .append("HumidityStatus").append("\n");
            for (DataPointDTO dp : convertedDataPoints) {
                String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), effectiveTimezone)
                        .format(formatter).split(" ");
                String datePart = timeParts[0];
                String timePart = timeParts.length > 1 ? timeParts[1] : "";
                // Humidity is printed as stored and is never unit-converted.
                double humidityValue = dp.getHumidity().doubleValue();
                boolean isSpecial = isSpecialValue(humidityValue);
                String humidityStr = getValueDisplay(humidityValue,false);

                String statusStr = isSpecial ? "" : "Normal";

                if (!isSpecial) {
                    outer:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 2) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            if ((alarm.getAlarmType() == 1 && humidityValue > threshold) ||
                                    ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && humidityValue < threshold)) {
                                statusStr = "Alarm"; // 只改状态字样
                                break outer;
                            }
                        }
                    }
                }

                csvContent.append(datePart).append(",")
                        .append(timePart).append(",")
                        .append(humidityStr).append(",")
                        .append(statusStr).append("\n");
            }
        } else {
            csvContent.append("Highest Temperature:").append(",")
                    .append(maxTemp).append(currentUnit).append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Temperature:").append(",")
                    .append(minTemp).append(currentUnit).append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Temperature:").append(",")
                    .append(avgTemp).append(currentUnit).append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            String tripLength = DeviceInfoUtils.calculateFormattedDuration(convertedDataPoints, isFastInterval);
            csvContent.append("Mean Kinetic Temperature:").append(",") // 平均动力学温度
                    .append(mkt).append(currentUnit).append(",,,")
                    .append("Trip Length:").append(",") // 行程时长
                    .append(tripLength).append("\n");
            csvContent.append("Highest Humidity:").append(",")
                    .append(maxHumidity.toString()).append("%RH").append(",,,")
                    .append("Start Time/First Point:").append(",")
                    .append(startTime).append("\n");
            csvContent.append("Lowest Humidity:").append(",")
                    .append(minHumidity.toString()).append("%RH").append(",,,")
                    .append("Stop Time:").append(",")
                    .append(stopTime).append("\n");
            csvContent.append("Average Humidity:").append(",")
                    .append(avgHumidity.toString()).append("%RH").append(",,,")
                    .append("Data Point:").append(",")
                    .append(dataPointCount).append("\n");
            csvContent.append("\n"); // 保留空行
            // 数据部分
            csvContent.append(desiredFormat).append(",")
                    .append("HH:MM:SS").append(",")
                    .append("Temperature").append(",")
                    .append("TemperatureStatus").append(",")
                    .append("Humidity").append(",")
                    .append("HumidityStatus").append("\n");
            for (DataPointDTO dp : convertedDataPoints) {
                String[] timeParts = DataInfoUtils.convertToDisplayTime(dp.getDataTime(), effectiveTimezone)
                        .format(formatter).split(" ");
                String datePart = timeParts[0];
                String timePart = timeParts.length > 1 ? timeParts[1] : "";
                // For combined devices both channels are read for every row, and each gets its own
                // sentinel check, conversion and status.
                double tempValue = dp.getTemperature().doubleValue();
                double humidityValue = dp.getHumidity().doubleValue();
                boolean tempSpecial = isSpecialValue(tempValue);
                boolean humiditySpecial = isSpecialValue(humidityValue);
                double displayTemp = tempSpecial ? tempValue : DataInfoUtils.convertTemperatureValueToSoftwareUnit(tempValue, deviceInfoDTO.getTemperatureUnit().intValue(), currentUnit);
                String tempStr = getValueDisplay(displayTemp, true);
                String humidityStr = getValueDisplay(humidityValue,false);

                // The statuses are independent, so a row can read Normal for one channel and Alarm
                // for the other.
                String tempStatusStr = tempSpecial ? "" : "Normal";
                String humidityStatusStr = humiditySpecial ? "" : "Normal";

// 温度超标检测 → 只改状态字样
                if (!tempSpecial) {
                    alarmLoop:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            if ((alarm.getAlarmType() == 1 && tempValue > threshold) ||
                                    ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && tempValue < threshold)) {
                                tempStatusStr = "Alarm";
                                break alarmLoop;
                            }
                        }
                    }
                }

// 湿度超标检测 → 只改状态字样
                if (!humiditySpecial) {
                    alarmLoop:
                    for (AlarmPointDTO alarm : alarmPoints) {
                        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 2) {
                            BigDecimal thresholdBD = alarm.getAlarmThreshold();
                            if (thresholdBD == null) continue;
                            double threshold = thresholdBD.doubleValue();

                            if ((alarm.getAlarmType() == 1 && humidityValue > threshold) ||
                                    ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && humidityValue < threshold)) {
                                humidityStatusStr = "Alarm";
                                break alarmLoop;
                            }
                        }
                    }
                }

                csvContent.append(datePart).append(",")
                        .append(timePart).append(",")
                        .append(tempStr).append(",")
                        .append(tempStatusStr).append(",")
                        .append(humidityStr).append(",")
                        .append(humidityStatusStr).append("\n");
            }
        }
        // 写入 CSV 文件
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            // 写入 UTF-8 BOM 头
            writer.write('\ufeff');
            // The byte-order mark goes first; OutputStreamWriter encodes it as the three-byte
            // UTF-8 BOM ahead of the text.
            writer.write(csvContent.toString());
            System.out.println("CSV file created successfully!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same file-choice flow as exportCSV, then writes generateTxtReport's text through
     * FileWriter. FileWriter uses the platform default charset, not the explicit UTF-8 used for
     * the CSV.
     */
    public void exportTXT(List<DataPointDTO> dataPoints) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("\u4fdd\u5b58 TXT \u6587\u4ef6");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT \u6587\u4ef6 (*.txt)", "*.txt"));

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String specifiedPath = null;
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        if (deviceSetDTO != null) {
            specifiedPath = deviceSetDTO.getDeviceId();
        }
        String fileName = specifiedPath != null ? specifiedPath : "chart";
        fileName += "_" + timestamp + ".txt";
        fileChooser.setInitialFileName(fileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file == null) {
            System.out.println("\u7528\u6237\u53d6\u6d88\u4e86\u4fdd\u5b58\u64cd\u4f5c\u3002");
            return;
        }

        // The report string is built completely before the first write.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(generateTxtReport(dataPoints));
        } catch (IOException e) {
        }
    }

    /**
     * Builds the text report with the same sections as the CSV, as labelled lines plus fixed-width
     * columns padded with String.format. Statistics use readings filtered as in the CSV export and
     * converted to the display unit. Data rows use every reading, each converted for display and
     * given Pause, Error, Normal or Alarm text. Headers and rows depend on the device property: 1
     * temperature, 2 humidity, otherwise both.
     */
    private String generateTxtReport (List<DataPointDTO> dataPoints) {
        StringBuilder txtReport = new StringBuilder();

        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        String zoneId = deviceInfo.getTimeZone();

        ConfigContext.getDataInfoDTO();
        DeviceSetDTO deviceSet = ConfigContext.getDeviceSetDTO();
        // 获取告警点列表
        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();

        // 过滤有效数据点（不包含暂停和错误值）
        List<DataPointDTO> validDataPoints = dataPoints.stream()
                .filter(dto -> (deviceInfo.getDeviceProperty() == 2 || !isSpecialValue(dto.getTemperature())) && (deviceInfo.getDeviceProperty() == 1 || !isSpecialValue(dto.getHumidity())))
                .collect(Collectors.toList());

        // 使用设备配置的温度单位进行转换
        Integer deviceTempUnit = deviceInfo.getTemperatureUnit();
        // First converts the filtered readings by device configuration, then into the display unit
        // for the statistics only.
        validDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(validDataPoints, deviceTempUnit);

        // 使用设备配置的温度单位进行转换
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPoints, deviceTempUnit);

        // 获取当前软件温度单位设置
        String currentTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 将有效数据点的温度转换为软件温度单位，用于统计
        validDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(validDataPoints, deviceTempUnit, currentTempUnit);

        // 温度单位文本
        String sourceTempUnitText = currentTempUnit;

        // Sections follow the CSV layout, with one label and one value per line instead of paired
        // columns.
        txtReport.append("Data Report\n\n");

        // 使用有效数据点（软件温度单位）计算统计
        DeviceInfoUtils.Stats realTimeStats = DeviceInfoUtils.UsbV2calculateStats(validDataPoints, deviceInfo.getDeviceProperty());

        // 创建日期格式化器
        String datePattern = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy");
        // The "yy" to "yyyy" widening matches the CSV export, so both reports show four-digit
        // years.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(datePattern);
        String timePattern = DateFormatManager.getInstance().getFormatString().replace("yy", "yyyy").toUpperCase();

        txtReport.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s HH:MM:SS]",
                DateFormatManager.getInstance().getEffectiveTimezone(), timePattern)).append("\n");

        // 最后一个数据点的时间作为停止时间；文件创建时间为当前时间
        DataPointDTO latest = dataPoints.get(dataPoints.size() - 1);
        // The stop time is the last reading's time converted from the device zone; the file
        // creation time uses DateFormatManager's own conversion.
        String stopTimeFormatted = DataInfoUtils.convertToDisplayTime(latest.getDataTime(), zoneId).format(dateFormatter);
        String fileCreatedTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(dateFormatter);
        txtReport.append("File Created Time: ").append(fileCreatedTime).append("\n\n");

        
        // 设备配置部分
        int secondInterval = deviceSet.getSecondInterval();
        // secondInterval 1 or 2 prints the log interval with seconds, as in the other exports.
        boolean isShortInterval = secondInterval == 1 || secondInterval == 2; // 秒间隔模式
        String formattedInterval = formatLogInterval(deviceInfo.getCollectInterval(), isShortInterval);
        
        txtReport.append("Device Configuration\n");
        txtReport.append("Device: ").append(deviceSet.getProductModel()).append("\n");
        String firmwareVersion = "V 2.0";
        txtReport.append("Firmware: ").append(firmwareVersion).append("\n");
        String deviceId = deviceSet.getDeviceId();
        txtReport.append("Device ID: ").append(deviceId).append("\n");
        txtReport.append("Log Interval/cycle: ").append(formattedInterval).append("\n");
        
        // Same mapping as the CSV: 1 Button, 2 Software, 4 USB, anything else Temporary.
        switch (deviceInfo.getStopMode()) {
            case 1:
                txtReport.append("Stop Mode: ").append("Button").append("\n");                        
                break;
            case 2:
                txtReport.append("Stop Mode: ").append("Software").append("\n");  
                break;
            case 4:
                txtReport.append("Stop Mode: ").append("USB").append("\n");  
                break;
            default:
                txtReport.append("Stop Mode: ").append("Temporary").append("\n");  
                break;
        }
        txtReport.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");
        
        txtReport.append("Logging Summary\n");
        // 温度相关统计
        BigDecimal maxTemp = realTimeStats.getMaxTemperature();
        BigDecimal minTemp = realTimeStats.getMinTemperature();
        BigDecimal avgTemp = realTimeStats.getAvgTemperature();
        double mkt = realTimeStats.getMkt();
        
        // 湿度相关统计
        BigDecimal maxHumidity = realTimeStats.getMaxHumidity();
        BigDecimal minHumidity = realTimeStats.getMinHumidity();
        BigDecimal avgHumidity = realTimeStats.getAvgHumidity();
        
        String formattedStartTime2 = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(), zoneId).format(dateFormatter);
        // As in the CSV, the last reading's dataNum is printed as the data-point count.
        String dataPointNum = String.valueOf(latest.getDataNum());

        // 根据设备属性输出不同的统计信息
        if (deviceInfo.getDeviceProperty() == 1) {
            // 设备属性为1：输出温度相关统计
            txtReport.append("Highest Temperature: ").append(maxTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Start Time/First Point: ").append(formattedStartTime2).append("\n");
            txtReport.append("Lowest Temperature: ").append(minTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Stop Time: ").append(stopTimeFormatted).append("\n");
            txtReport.append("Average Temperature: ").append(avgTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Mean Kinetic Temperature: ").append(mkt).append(sourceTempUnitText).append("\n");
            
            // 数据表头（仅温度）
            txtReport.append(String.format("%-12s%-10s%-12s%-20s\n", 
                    timePattern, "HH:MM:SS", "Temperature", "TemperatureStatus"));
        } else if (deviceInfo.getDeviceProperty() == 2) {
            // 设备属性为2：输出湿度相关统计
            txtReport.append("Start Time/First Point: ").append(formattedStartTime2).append("\n");
            txtReport.append("Stop Time: ").append(stopTimeFormatted).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Highest Humidity: ").append(maxHumidity).append("%RH\n");
            txtReport.append("Lowest Humidity: ").append(minHumidity).append("%RH\n");
            txtReport.append("Average Humidity: ").append(avgHumidity).append("%RH\n\n");
            
            // 数据表头（仅湿度）
            txtReport.append(String.format("%-12s%-10s%-12s%-20s\n", 
                    timePattern, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else {
            // 其他设备属性：输出温度和湿度统计
            txtReport.append("Highest Temperature: ").append(maxTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Start Time/First Point: ").append(formattedStartTime2).append("\n");
            txtReport.append("Lowest Temperature: ").append(minTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Stop Time: ").append(stopTimeFormatted).append("\n");
            txtReport.append("Average Temperature: ").append(avgTemp).append(sourceTempUnitText).append("\n");
            txtReport.append("Data Point: ").append(dataPointNum).append("\n");
            txtReport.append("Mean Kinetic Temperature: ").append(mkt).append(sourceTempUnitText).append("\n");
            txtReport.append("Highest Humidity: ").append(maxHumidity).append("%RH\n");
            txtReport.append("Lowest Humidity: ").append(minHumidity).append("%RH\n");
            txtReport.append("Average Humidity: ").append(avgHumidity).append("%RH\n\n");
            
            // 数据表头（温度和湿度）
            txtReport.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n", 
                    timePattern, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        // 使用时间格式化器
        for (DataPointDTO point : convertedDataPoints) {
            // 按设备时区转换后拆分日期/时间
            String dateTimePart = DataInfoUtils.convertToDisplayTime(point.getDataTime(), zoneId).format(dateFormatter);
            // The display string is split on spaces; index 1 is read without a length check, so
            // the pattern must have a space between date and time.
            String[] dateTimeSplit = dateTimePart.split(" ");
            String datePart = dateTimeSplit[0];
            String timePart = dateTimeSplit[1];
            
            // 获取温度和湿度值
            double temperatureValue = point.getTemperature() != null ? point.getTemperature().doubleValue() : Double.NaN;
            double humidityValue = point.getHumidity() != null ? point.getHumidity().doubleValue() : Double.NaN;
            
            // 检查异常值
            boolean isTempError = point.getTemperature() == null || isSpecialValue(temperatureValue);
            boolean isHumidityError = isSpecialValue(humidityValue);
            
            // 非异常值时转换到软件温度单位
            double convertedTempValue = isTempError ? temperatureValue : 
                    DataInfoUtils.convertTemperatureValueToSoftwareUnit(temperatureValue, deviceInfo.getTemperatureUnit(), currentTempUnit);
            
            // 处理温度值显示
            String tempValueStr = getValueDisplay(convertedTempValue, true);
            
            // 处理湿度值显示
            String humidityValueStr = getValueDisplay(humidityValue, false);
        
            // 处理温度状态（异常值为空，Alarm优先于Normal）
            String temperatureStatus = "";
            // A null temperature counts as an error, so its status is empty and its value,
            // formatted from NaN by getValueDisplay, prints as NaN.
            if (isTempError) {
                // 温度异常显示为空
                temperatureStatus = "";
            } else {
                // 默认显示Normal
                temperatureStatus = "Normal";
                // 检查是否有报警
                for (AlarmPointDTO alarmPoint : alarmPoints) {
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) { // 温度报警
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        if (alarmThreshold != null) {
                            double alarmTempValue = alarmThreshold.doubleValue();
                            // 检查是否触发报警
                            if ((alarmPoint.getAlarmType() == 1 && temperatureValue > alarmTempValue) ||
                                ((alarmPoint.getAlarmType() == 0 || alarmPoint.getAlarmType() == 2) && temperatureValue < alarmTempValue)) {
                                temperatureStatus = "Alarm";
                                break; // 找到第一个触发的报警就退出循环
                            }
                        }
                    }
                }
            }

            // 处理湿度状态（异常值为空，Alarm优先于Normal）
            String humidityStatus = "";
            if (isHumidityError) {
                // 湿度异常显示为空
                humidityStatus = "";
            } else {
                // 默认显示Normal
                humidityStatus = "Normal";
                // 检查是否有报警
                for (AlarmPointDTO alarmPoint : alarmPoints) {
                    if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 2) { // 湿度报警
                        BigDecimal alarmThreshold = alarmPoint.getAlarmThreshold();
                        if (alarmThreshold != null) {
                            double alarmHumidityValue = alarmThreshold.doubleValue();
                            // 检查是否触发报警
                            if ((alarmPoint.getAlarmType() == 1 && humidityValue > alarmHumidityValue) ||
                                ((alarmPoint.getAlarmType() == 0 || alarmPoint.getAlarmType() == 2) && humidityValue < alarmHumidityValue)) {
                                humidityStatus = "Alarm";
                                break; // 找到第一个触发的报警就退出循环
                            }
                        }
                    }
                }
            }

            // 根据设备属性输出数据
            if (deviceInfo.getDeviceProperty() == 1) {
                // 仅输出温度数据
                txtReport.append(String.format("%-16s%-18s%-24s%-24s\n", 
                        datePart, timePart, tempValueStr, temperatureStatus));
            } else if (deviceInfo.getDeviceProperty() == 2) {
                // 仅输出湿度数据
                txtReport.append(String.format("%-16s%-18s%-36s%-20s\n", 
                        datePart, timePart, humidityValueStr, humidityStatus));
            } else {
                // 输出温度和湿度数据
                txtReport.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n", 
                        datePart, timePart, tempValueStr, temperatureStatus, humidityValueStr, humidityStatus));
            }
        }      

        return txtReport.toString();
    }

    /**
     * 判断是否为特殊值（暂停或错误值）
     */
    private boolean isSpecialValue(double value) {
        // Primitive overload with the same six sentinels and the same 0.1 tolerance as the
        // BigDecimal version, but with no null case. A NaN input matches nothing and returns
        // false.
        return Math.abs(value - 2222.2) < 0.1 || Math.abs(value - 4031.96) < 0.1 || Math.abs(value - 4031.9) < 0.1||
               Math.abs(value - 1111.1) < 0.1 || Math.abs(value - 2031.9) < 0.1 || Math.abs(value - 2031.96) < 0.1;
    }
    
    /**
     * 获取特殊值的显示文本
     * @param value 原始值
     * @param isTemperature 是否为温度值
     * @return 显示文本
     */
    private String getValueDisplay(double value, boolean isTemperature) {
        // Maps sentinels to Pause or Error and formats anything else to one decimal in Locale.US.
        // The two Pause sentinels near 4031.9 are recognised only when isTemperature is true, so a
        // humidity value there prints as a number; the other four sentinels apply to both
        // channels.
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
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * 绘制水平线
     */
    private static void drawHorizontalLine(PDPageContentStream contentStream, float startX, float endX, float y) throws IOException {
        // Each call strokes its own path right away, using the stream's line width, colour and
        // dash pattern at that moment.
        contentStream.moveTo(startX, y);
        contentStream.lineTo(endX, y);
        contentStream.stroke();
    }

    /**
     * 绘制垂直线
     */
    private static void drawVerticalLine(PDPageContentStream contentStream, float x, float startY, float endY) throws IOException {
        // Like drawHorizontalLine, this strokes immediately with the stream's current style.
        contentStream.moveTo(x, startY);
        contentStream.lineTo(x, endY);
        contentStream.stroke();
    }

    /**
     * 绘制坐标轴（Y轴：左侧为温度，右侧为湿度；X轴：时间）
     * 温度坐标范围为数据与温度告警阈值中的最小值-5到最大值+5；右侧湿度固定0-100%
     */
    private static void drawAxes(PDPageContentStream contentStream, 
                                   List<DataPointDTO> dataPoints, 
                                   List<AlarmPointDTO> alarmPoints,
                                   DeviceInfoDTO deviceInfo,
                                   PDFont font,
                                   String zoneId) throws IOException {
        // Empty or null data is rejected with IllegalArgumentException, which propagates out of
        // exportPDF.
        if (dataPoints == null || dataPoints.isEmpty()) {
            throw new IllegalArgumentException("数据列表不能为空");
        }

        double tempAxisMin;
        double tempAxisMax;
        {
            // The data range skips null and sentinel temperatures, falling back to 20 and 30 when
            // no value is left.
            double minData = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()))
                .map(dto -> dto.getTemperature().doubleValue())
                .min(Double::compareTo).orElse(20.0);
            double maxData = dataPoints.stream()
                .filter(dto -> !isSpecialValue(dto.getTemperature()))
                .map(dto -> dto.getTemperature().doubleValue())
                .max(Double::compareTo).orElse(30.0);
            double alarmMin = Double.MAX_VALUE;
            double alarmMax = -Double.MAX_VALUE;
            for (AlarmPointDTO ap : alarmPoints) {
                if (ap.getAlarmStatus() == 1 && ap.getAlarmProperty() == 1 && ap.getAlarmThreshold() != null) {
                    double th = ap.getAlarmThreshold().doubleValue();
                    if (th < alarmMin) alarmMin = th;
                    if (th > alarmMax) alarmMax = th;
                }
            }
            // Example: data from 18 to 26 with thresholds 15 and 30 gives an axis from 10 to 35,
            // labelled in five steps of 5.
            double base = (alarmMin < minData) ? alarmMin : minData;
            double topBase = (alarmMax > maxData) ? alarmMax : maxData;
            tempAxisMin = base - 5.0;
            tempAxisMax = topBase + 5.0;
        }
        int tickCountY = 5;
        // Six labels are drawn 48 points apart, from y 105 to 345, so each one sits on every
        // second horizontal grid line, which are 24 points apart.
        double yStep = (tempAxisMax - tempAxisMin) / tickCountY;
        double humMin = 0.0;
        double humMax = 100.0;
        double hStep = (humMax - humMin) / tickCountY; // 0,20,40,60,80,100
        
        for (int i = 0; i <= tickCountY; i++) {
            float yPos = 105 + i * 48;
            // 左侧温度刻度
            double tVal = tempAxisMin + i * yStep;
            // Unit codes other than 0 and 1 leave the temperature label text empty.
            int tempUnit = deviceInfo.getTemperatureUnit();
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(25, yPos - 4);
            if (tempUnit == 0) contentStream.showText(String.format("%.1f°C", tVal));
            else if (tempUnit == 1) contentStream.showText(String.format("%.1f°F", tVal));
            contentStream.endText();

            // 右侧湿度刻度
            double hVal = humMin + i * hStep;
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(550, yPos - 4);
            contentStream.showText(String.format("%.0f%%", hVal));
            contentStream.endText();
        }

        LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(dataPoints.get(0).getDataTime(), zoneId);
        LocalDateTime endTime = DataInfoUtils.convertToDisplayTime(dataPoints.get(dataPoints.size() - 1).getDataTime(), zoneId);
        // The span between the first and last reading is split into ten whole-second steps.
        // Integer division drops the remainder, so the last label can fall slightly before the
        // final reading: 1005 seconds gives 100-second steps and a last label at 1000 s.
        long intervalSeconds = Duration.between(startTime, endTime).getSeconds() / 10;
        
        int dataFormat = deviceInfo.getDataFormat();
        DateTimeFormatter dateFormatter;
        
        // dataFormat 0 is month first, 1 is day first and anything else year first. This date
        // layout does not follow DateFormatManager's pattern.
        if (dataFormat == 0) {
            dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        } else if (dataFormat == 1) {
            dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        } else {
            dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        }

        List<LocalDateTime> timePoints = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = startTime.plusSeconds(i * intervalSeconds);
            timePoints.add(timePoint);
        }

        for (int i = 0; i < 11; i++) {
            LocalDateTime timePoint = timePoints.get(i);
            String dateStr = timePoint.format(dateFormatter);
            // LocalTime.toString leaves out zero seconds, so labels read HH:mm or HH:mm:ss
            // depending on the time.
            String timeStr = timePoint.toLocalTime().toString();
            
            // 绘制日期（上方）
            contentStream.beginText();
            contentStream.setFont(font, 6);
            // Eleven label positions, 43 points apart, starting at x 58 and ending at 488.
            float xPosDate = 58 + i * 43;
            contentStream.newLineAtOffset(xPosDate, 90);
            contentStream.showText(dateStr);
            contentStream.endText();
            
            // 绘制时间（下方）
            contentStream.beginText();
            contentStream.setFont(font, 6);
            float xPosTime = 58 + i * 43;
            contentStream.newLineAtOffset(xPosTime, 80);
            contentStream.showText(timeStr);
            contentStream.endText();
        }
    }

    /**
     * 绘制温度曲线并叠加湿度曲线，湿度按0-100独立缩放
     */
    private static void drawTemperatureGraph(PDPageContentStream contentStream, List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints,
                                             PDFont font) throws IOException {
        // Reads the device property and unit from ConfigContext rather than from arguments, so the
        // context must still be loaded while the PDF is drawn.
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int deviceProperty = deviceInfo.getDeviceProperty(); // 读取设备属性：1=仅温度，2=仅湿度，3=温湿度
        int temperatureUnit = deviceInfo.getTemperatureUnit();
        int pointCount = dataPoints.size();

        // 数据校验
        if (pointCount == 0) {
            // An empty list is rejected before any drawing happens, which also keeps the x spacing
            // below from dividing by zero when pointCount is zero.
            throw new IllegalArgumentException("数据点列表为空，无法绘制曲线");
        }

        // 温度y轴范围
        double tempMin = dataPoints.stream()
                .map(DataPointDTO::getTemperature)
                .filter(t -> t != null && !isSpecialValue(t))
                .mapToDouble(BigDecimal::doubleValue)
                .min().orElse(20.0);
        double tempMax = dataPoints.stream()
                .map(DataPointDTO::getTemperature)
                .filter(t -> t != null && !isSpecialValue(t))
                .mapToDouble(BigDecimal::doubleValue)
                .max().orElse(30.0);
        // 湿度y轴范围
        double humMin = dataPoints.stream()
                .map(DataPointDTO::getHumidity)
                .filter(h -> h != null && !isSpecialValue(h))
                .mapToDouble(BigDecimal::doubleValue)
                .min().orElse(30.0);
        double humMax = dataPoints.stream()
                .map(DataPointDTO::getHumidity)
                .filter(h -> h != null && !isSpecialValue(h))
                .mapToDouble(BigDecimal::doubleValue)
                .max().orElse(70.0);

// 找出报警点的有效温度范围
        double alarmTempMin = Double.MAX_VALUE;
        double alarmTempMax = -Double.MAX_VALUE;

// 遍历所有报警点，找出有效的温度范围
        for (AlarmPointDTO alarm : alarmPoints) {
            int alarmProperty = alarm.getAlarmProperty();
            // Thresholds with property 1 or 3 widen the temperature scale by 5 on whichever side
            // they exceed the data. Example: data from 18 to 26 and a threshold at 30 give a scale
            // of 13 to 35.
            if (alarm.getAlarmStatus() == 1 && (alarmProperty == 1 || alarmProperty == 3)) {
                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double alarmValue = threshold.doubleValue();
                    // 更新最小值
                    if (alarmValue < alarmTempMin) {
                        alarmTempMin = alarmValue;
                    }
                    // 更新最大值
                    if (alarmValue > alarmTempMax) {
                        alarmTempMax = alarmValue;
                    }
                }
            }
        }

// 报警值超出数据范围时扩展y轴范围，并留出5的缓冲
        if (alarmTempMin != Double.MAX_VALUE && alarmTempMin < tempMin) {
            tempMin = alarmTempMin - 5.0; // 给一些缓冲空间
        } else {
            tempMin = tempMin - 5.0;
        }
        if (alarmTempMax != -Double.MAX_VALUE && alarmTempMax > tempMax) {
            tempMax = alarmTempMax + 5.0; // 给一些缓冲空间
        } else {
            tempMax = tempMax + 5.0;
        }
        // 图形区域参数
        double x0 = 58, x1 = x0 + 460;
        // Plot area runs from x 58 to 518 and y 97 to 343, 460 by 246 points, inside the frame
        // drawn by exportPDF.
        double y0 = 343, y1 = y0 - 246; // y1 = y0 - 246 = 97 ，y0=343
        double graphWidth = x1 - x0;
        double graphHeight = y0 - y1;

        // 仅当设备属性为温度(1)或温湿度(3)时绘制温度曲线
        if (deviceProperty == 1 || deviceProperty == 3) {
            contentStream.setLineWidth(0.5f);
            contentStream.setStrokingColor(1.0f, 0.0f, 0.0f); // 设置为红色
            // 取温度报警的下限（类型0、2中的最大值）和上限（类型1中的最小值）
            Double tempLowLimit = null;
            // The narrowest allowed band is used: the largest lower-limit threshold and the
            // smallest upper-limit threshold among enabled alarms.
            Double tempHighLimit = null;
            for (AlarmPointDTO alarm : alarmPoints) {
                int alarmProperty = alarm.getAlarmProperty();
                if (alarm.getAlarmStatus() == 1 && (alarmProperty == 1 || alarmProperty == 3)) {
                    double alarmValue = alarm.getAlarmThreshold().doubleValue();
                    if (alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) {
                        // Low limit is the largest type-0 or type-2 threshold and high limit the smallest
                        // type-1 threshold, giving the narrowest allowed band when several alarms
                        // are enabled.
                        if (tempLowLimit == null || alarmValue > tempLowLimit) {
                            tempLowLimit = alarmValue;
                        }
                    } else if (alarm.getAlarmType() == 1) {
                        if (tempHighLimit == null || alarmValue < tempHighLimit) {
                            tempHighLimit = alarmValue;
                        }
                    }
                }
            }
            // Draw the temperature curve
            Double lastX = null, lastY = null;
            // Only lastX, lastY and lastTemp carry state between iterations, so each segment joins
            // the previous drawable reading to the current one.
            Float lastTemp = null;
            for (int i = 0; i < pointCount; i++) {
                BigDecimal tempVal = dataPoints.get(i).getTemperature();
                // Skipped readings do not reset the previous point, so the line bridges straight
                // over sentinel gaps from the last valid reading.
                if (tempVal == null || isSpecialValue(tempVal)) {
                    continue;
                }
                float temp = tempVal.floatValue();
                // x is spaced by reading index, not time, so gaps in logging do not appear along
                // the axis. With 101 readings each step is 460 / 100 = 4.6 points.
                double x = x0 + (double) i / (pointCount - 1) * graphWidth;
                // Example: with a scale of 13 to 35, a reading of 24 maps to 97 + (11 / 22) × 246
                // = 220.
                double y = y1 + ((temp - tempMin) / (tempMax - tempMin)) * graphHeight;
                if (lastX != null && lastY != null && lastTemp != null) {
                    // A segment is red when either endpoint is below the low limit or above the
                    // high limit, and black otherwise. With no limits set, every segment is black.
                    boolean isWithinLimits = true;

                    // Check if the segment falls below the low limit
                    if (tempLowLimit != null) {
                        if (lastTemp < tempLowLimit || temp < tempLowLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // Check if the segment exceeds the high limit
                    if (tempHighLimit != null) {
                        if (lastTemp > tempHighLimit || temp > tempHighLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // Set line color based on whether the point is within limits
                    if (isWithinLimits) {
                        contentStream.setStrokingColor(0.0f, 0.0f, 0.0f); // Black line for within limits
                    } else {
                        contentStream.setStrokingColor(1.0f, 0.0f, 0.0f); // Red line for exceeding limits
                    }

                    // Draw the line
                    contentStream.moveTo((float) (double) lastX, (float) (double) lastY);
                    contentStream.lineTo((float) x, (float) y);
                    contentStream.stroke();
                }

                lastX = x;
                lastY = y;
                lastTemp = temp;
            }
            contentStream.stroke();

            // Draw the alarm lines
            drawAlarmLine(contentStream, alarmPoints, temperatureUnit, tempMin, tempMax, x0, x1, y1, graphHeight, true, font);
        }

        // 仅当设备属性为湿度(2)或温湿度(3)时绘制湿度曲线
        if (deviceProperty == 2 || deviceProperty == 3) {
            // The humidity curve uses the same gap and segment rules as the temperature curve, but
            // against humidity limits from property 2 or 3 alarms.
            contentStream.setLineWidth(0.5f);
            contentStream.setStrokingColor(0.0f, 0.0f, 1.0f); // 设置为蓝色

            // 获取低限（类型0、2）和高限（类型1）
            Double humidityLowLimit = null;
            Double humidityHighLimit = null;
            for (AlarmPointDTO alarm : alarmPoints) {
                int alarmProperty = alarm.getAlarmProperty();
                if (alarm.getAlarmStatus() == 1 && (alarmProperty == 2 || alarmProperty == 3)) {
                    double alarmValue = alarm.getAlarmThreshold().doubleValue();
                    if (alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) {
                        if (humidityLowLimit == null || alarmValue > humidityLowLimit) {
                            humidityLowLimit = alarmValue;
                        }
                    } else if (alarm.getAlarmType() == 1) {
                        if (humidityHighLimit == null || alarmValue < humidityHighLimit) {
                            humidityHighLimit = alarmValue;
                        }
                    }
                }
            }

            // 绘制湿度曲线
            Double lastX = null, lastY = null;
            Float lastHumidity = null;
            for (int i = 0; i < pointCount; i++) {
                BigDecimal humidVal = dataPoints.get(i).getHumidity();
                if (humidVal == null || isSpecialValue(humidVal)) {
                    continue;
                }
                float humidity = humidVal.floatValue();
                double x = x0 + (double) i / (pointCount - 1) * graphWidth;
                // Humidity always maps onto a fixed 0 to 100 scale: a reading of 50 lands at 97 +
                // 0.5 × 246 = 220.
                double y = y1 + ((humidity - 0.0f) / 100.0f) * graphHeight;

                if (lastX != null && lastY != null && lastHumidity != null) {
                    boolean isWithinLimits = true;

                    // 检查当前线段是否低于低限
                    if (humidityLowLimit != null) {
                        if (lastHumidity < humidityLowLimit || humidity < humidityLowLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // 检查当前线段是否超过高限
                    if (humidityHighLimit != null) {
                        if (lastHumidity > humidityHighLimit || humidity > humidityHighLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // 根据是否在限值范围内设置颜色
                    if (isWithinLimits) {
                        contentStream.setStrokingColor(0.0f, 0.635f, 0.91f); // 亮蓝色
                    } else {
                        contentStream.setStrokingColor(0.0f, 0.0f, 1.0f); // 深蓝色
                    }

                    contentStream.moveTo((float) (double) lastX, (float) (double) lastY);
                    contentStream.lineTo((float) x, (float) y);
                    contentStream.stroke();
                }

                lastX = x;
                lastY = y;
                lastHumidity = humidity;
            }
            contentStream.stroke();

            // 绘制湿度报警线
            drawAlarmLine(contentStream, alarmPoints, temperatureUnit, 0.0, 100.0, x0, x1, y1, graphHeight, false, font);
        }
    }
    /**
     * Draws a dashed horizontal line across the plot for each enabled alarm of the requested kind
     * (property 1 for temperature, 2 for humidity) and prints its value and unit 5 points to the
     * right of the frame. Temperature values map onto the given scale and humidity onto 0 to 100.
     * Example: a humidity threshold of 75 sits at 97 + 0.75 × 246 = 281.5. The dash pattern is
     * cleared at the end, but the stroking colour stays at the last alarm's colour.
     */
    private static void drawAlarmLine(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints,
                                      int temperatureUnit, double yAxisMin, double yAxisMax,
                                      double x0, double x1, double y1, double graphHeight,
                                      boolean isTemperature, PDFont font) throws IOException {
        contentStream.setLineWidth(0.5f);

        // 温度报警线与湿度报警线使用不同的颜色
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() == 1 && // 只处理启用的报警点
                    alarm.getAlarmProperty() == (isTemperature ? 1 : 2)) { // 1为温度，2为湿度

                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double alarmValue = threshold.doubleValue();
                    double y;

                    if (isTemperature) {
                        // 温度y坐标计算
                        y = y1 + ((alarmValue - yAxisMin) / (yAxisMax - yAxisMin)) * graphHeight;
                        // 温度报警线用红色虚线
                        contentStream.setStrokingColor(1.0f, 0.0f, 0.0f);
                    } else {
                        // 湿度y坐标计算（固定0-100范围）
                        y = y1 + ((alarmValue - 0.0) / 100.0) * graphHeight;
                        // 湿度报警线用蓝色虚线
                        contentStream.setStrokingColor(0.0f, 0.0f, 1.0f);
                    }

                    // 设置虚线样式
                    contentStream.setLineDashPattern(new float[]{2, 2}, 0);
                    // The line spans the plot width from x0 to x1, at the same height the curve
                    // would have for the threshold value.
                    contentStream.moveTo((float) x0, (float) y);
                    contentStream.lineTo((float) x1, (float) y);
                    contentStream.stroke();

                    // 添加报警值标签
                    float labelX = (float) x1 + 5f;
                    contentStream.beginText();
                    contentStream.setFont(font, 6);
                    contentStream.newLineAtOffset(labelX, (float) y);

                    String unit;
                    if (isTemperature) {
                        unit = temperatureUnit == 1 ? "°F" : "°C";
                    } else {
                        unit = "%";
                    }

                    contentStream.showText(String.format("%.1f %s", alarmValue, unit));
                    contentStream.endText();
                }
            }
        }

        // 恢复实线样式
        contentStream.setLineDashPattern(new float[]{}, 0);
    }

    /**
     * Applies ConfigContext's marks to the list, then prints the first nine marked readings in
     * three columns at x 49, 217 and 385, starting at y 646 and stepping down 11 points. Times use
     * a fixed dd/MM/yy HH:mm:ss layout rather than the user's pattern. Each line shows temperature
     * and humidity to one decimal, with the unit label taken from the device unit.
     */
    public void addMarkedDataToPDF(PDPageContentStream stream, List<DataPointDTO> dataPoints, PDFont largeFont, String timeZone) throws IOException {
        // 首先进行数据标记
        DataInfoUtils.markDataPoints(dataPoints, ConfigContext.getMarkList());

        // 获取带有标记的数据并限制为9条(3列 x 3行)
        List<DataPointDTO> markedData = dataPoints.stream()
                .filter(DataPointDTO::isMark)
                .limit(9)  // 限制为9条
                .collect(Collectors.toList());

        // With no marked readings nothing is written, and the area under the mark heading stays
        // blank.
        if (markedData.isEmpty()) {
            return; // 如果没有标记数据，直接返回
        }

        // 列位置
        float margin = 11f;      // 边距
        float leftMargin = 49f;
        float col1X = leftMargin;
        float col2X = col1X + 168f;
        float col3X = col2X + 168f;
        float startY = 646f;
        float lineHeight = 11f;

        // 计算每列最大显示条数
        int maxItemsPerColumn = 3;

        // 绘制标记数据，根据序号分配到不同列
        for (int i = 0; i < markedData.size(); i++) {
            DataPointDTO point = markedData.get(i);
            int markNum = i + 1; // 序号从1开始

            // 按给定时区转换时间
            LocalDateTime localDateTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone);
            // This fixed layout does not follow DateFormatManager, unlike the other times in the
            // report.
            String formattedTime = localDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss"));

            // 格式化显示内容（温度单位与传入数据的设备单位一致）
            DeviceInfoDTO markDeviceInfo = ConfigContext.getDeviceInfoDTO();
            // The unit label follows the device unit code, matching the device-unit readings that
            // exportPDF passes in.
            String tempUnitLabel = markDeviceInfo != null && markDeviceInfo.getTemperatureUnit() == 1 ? "°F" : "°C";
            String markText = String.format("%d: %s %.1f%s %.1f%%",
                    markNum,
                    formattedTime,
                    point.getTemperature(),
                    tempUnitLabel,
                    point.getHumidity());

            // 根据标记编号分配到不同列
            float currentX;
            float currentY;

            // Example: the fifth marked reading (i = 4) goes to the second column, second row, at
            // y = 646 − 11 = 635.
            if (i < maxItemsPerColumn) {
                // 第一列
                currentX = col1X;
                currentY = startY - (i * lineHeight);
            } else if (i < maxItemsPerColumn * 2) {
                // 第二列
                currentX = col2X;
                currentY = startY - ((i - maxItemsPerColumn) * lineHeight);
            } else {
                // 第三列
                currentX = col3X;
                currentY = startY - ((i - maxItemsPerColumn * 2) * lineHeight);
            }

            stream.beginText();
            stream.setFont(largeFont, 8);
            stream.newLineAtOffset(currentX, currentY);
            stream.showText(markText);
            stream.endText();
        }
    }

    /**
     * 显示报警阈值
     *
     * @param contentStream 内容流
     * @param alarmPoints   报警点列表
     * @param label         报警标签
     * @param temperatureUnit 温度单位
     * @throws IOException 写入PDF时可能发生的IO异常
     */
    private void showAlarmThreshold(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, String label, int temperatureUnit) throws IOException {
        // Writes into a text block opened by the caller. Property 1 thresholds get the device unit
        // symbol and every other property gets %. The BigDecimal prints with its own scale, so 8.0
        // prints as "8.0 °C".
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();

        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            // alarm_property 为 1（温度）时附加温度单位，否则附加 %
            String threshold = null;
            if (alarm.getAlarmProperty() == 1) {
                String unit = temperatureUnit == 0 ? "°C" : "°F";
                threshold = alarm.getAlarmThreshold() + " " + unit;
            } else {
                threshold = alarm.getAlarmThreshold() + " " + "%";
            }
            if (threshold != null) {
                contentStream.showText(threshold);
            }
        }
    }

    /**
     * 显示报警延时
     *
     * @param contentStream 内容流
     * @param alarmPoints   报警点列表
     * @param label         报警标签
     * @throws IOException 写入PDF时可能发生的IO异常
     */
    private void showAlarmDelay(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, String label) throws IOException {
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();

        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            String delay = null;
            // The delay is printed as stored, followed by " min".
            delay = alarm.getAlarmDelay() + " " + "min";

            if (delay != null) {
                contentStream.showText(delay);
            }
        }
    }

    /**
     * 显示报警类型
     *
     * @param contentStream 内容流
     * @param alarmPoints   报警点列表
     * @param rb            国际化资源包
     * @param label         报警标签
     * @throws IOException 写入PDF时可能发生的IO异常
     */
    private void showAlarmType(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, ResourceBundle rb, String label) throws IOException {
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();

        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            String delay = null;
            // Alarm way 1 prints the single-alarm text; any other way prints the cumulative text.
            if (alarm.getAlarmWay() == 1) {
                delay = rb.getString("pdf.single");
            } else {
                delay = rb.getString("pdf.cumulative");
            }

            if (delay != null) {
                contentStream.showText(delay);
            }
        }
    }

    // 计算超出报警的时间
    private String calculateLimit(int samplingRate, int outputStatus, List<LimitPointDTO> limitPoints, List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints, String label) {
        // 1. Filter limitPoints to only include points with the specific label
        List<LimitPointDTO> specificPoints = limitPoints.stream()
                .filter(limitPoint -> {
                    String alarmLabel = limitPoint.getAlarmLabel();
                    return alarmLabel != null && alarmLabel.equals(label);
                })
                .collect(Collectors.toList());

        // With no limit points for the label, a single space is returned. Otherwise the time is
        // the number of limit points with that label multiplied by samplingRate seconds, minus one
        // interval when the first reading already breaks any enabled alarm. Example: 7 points at
        // 600 s with a clean first reading give 4200 s, printed as 00D01H10M00S when outputStatus
        // is 1 or 2 and 00D01H10M otherwise.
        if (specificPoints.isEmpty()) {
            return " ";
        }

        List<DataPointDTO> processedData = dataPoints;
        boolean triggered = false;

        // Only the first reading of the full list is tested, against every enabled alarm whatever
        // its label. A null value becomes NaN and never triggers.
        DataPointDTO firstDataPoint = processedData.get(0);

        // 过滤出有阈值并且 alarm_status = 1 的 AlarmPointDTO
        List<AlarmPointDTO> relevantAlarms = alarmPoints.stream()
                .filter(alarm -> alarm.getAlarmThreshold() != null && alarm.getAlarmStatus() != null && alarm.getAlarmStatus() == 1)
                .collect(Collectors.toList());
        // 遍历过滤后的 alarmPoints 进行比较
        for (AlarmPointDTO alarm : relevantAlarms) {
            double alarmThreshold = alarm.getAlarmThreshold().doubleValue(); // 获取报警阈值

            // 处理温度报警（alarm_property = 1）
            if (alarm.getAlarmProperty() == 1) {
                double firstEntityTemperature = firstDataPoint.getTemperature() != null ? firstDataPoint.getTemperature().doubleValue() : Double.NaN;

                if ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && firstEntityTemperature < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityTemperature > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }
            // 处理湿度报警（alarm_property = 2）
            else if (alarm.getAlarmProperty() == 2) {
                double firstEntityHumidity = firstDataPoint.getHumidity() != null ? firstDataPoint.getHumidity().doubleValue() : Double.NaN;

                if ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && firstEntityHumidity < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityHumidity > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }

            // 如果报警条件满足
            if (triggered) {
                break;
            }
        }
        // 3. Calculate the period based on the number of data points
        int pointCount = specificPoints.size();
        int totalSeconds = 0;

        // Both branches compute the same total. They differ only in whether the seconds part is
        // printed.
        if (outputStatus == 1 || outputStatus == 2) {
            // Calculate total seconds
            if (triggered) {
                totalSeconds = (pointCount - 1) * samplingRate;
            } else {
                totalSeconds = pointCount * samplingRate;
            }
            // Calculate days, hours, minutes, and seconds from total seconds
            int days = totalSeconds / (24 * 3600);
            int hours = (totalSeconds % (24 * 3600)) / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            // Format the result to "00D00H00M00S"
            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            // USB_V2 的间隔总以秒计，分钟模式只是不显示秒
            if (triggered) {
                totalSeconds = (pointCount - 1) * samplingRate;
            } else {
                totalSeconds = pointCount * samplingRate;
            }

            // Calculate days, hours and minutes from total seconds
            int days = totalSeconds / (24 * 3600);
            int hours = (totalSeconds % (24 * 3600)) / 3600;
            int minutes = (totalSeconds % 3600) / 60;

            // Format the result to "00D00H00M"
            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }
    }

    /**
     * Time spent within limits: the recorded span of dataSize − 1 intervals minus the time covered
     * by limit points of every label, floored at zero. The same first-reading test as
     * calculateLimit removes one interval from the limit time when the first reading is already
     * out of range. Example: 145 readings at 600 s span 86400 s; 20 limit points with a clean
     * first reading leave 86400 − 12000 = 74400 s, printed 00D20H40M00S. Unlike calculateLimit,
     * any non-zero outputStatus adds the seconds part.
     */
    private String calculateNonExceedingTime(int samplingRate, int outputStatus,
                                             List<LimitPointDTO> limitPoints, int dataSize,List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints) {
        // 默认返回值
        String defaultTime = "00D00H00M";

        // With one reading or none the duration is zero, printed with a seconds part unless
        // outputStatus is 0.
        if (dataSize <= 1 || dataPoints == null || dataPoints.isEmpty()) {
            return defaultTime + (outputStatus == 0 ? "" : "00S");
        }

        List<DataPointDTO> processedData = dataPoints;
        boolean triggered = false;

        DataPointDTO dataPoint = processedData.get(0);

        // 过滤出有阈值并且 alarm_status = 1 的 AlarmPointDTO
        List<AlarmPointDTO> relevantAlarms = alarmPoints.stream()
                .filter(alarm -> alarm.getAlarmThreshold() != null && alarm.getAlarmStatus() != null && alarm.getAlarmStatus() == 1)
                .collect(Collectors.toList());
        // 遍历过滤后的 alarmPoints 进行比较
        for (AlarmPointDTO alarm : relevantAlarms) {
            double alarmThreshold = alarm.getAlarmThreshold().doubleValue(); // 获取报警阈值

            // 处理温度报警（alarm_property = 1）
            if (alarm.getAlarmProperty() == 1) {
                double firstEntityTemperature = dataPoint.getTemperature() != null ? dataPoint.getTemperature().doubleValue() : Double.NaN;

                if ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && firstEntityTemperature < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityTemperature > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }
            // 处理湿度报警（alarm_property = 2）
            else if (alarm.getAlarmProperty() == 2) {
                double firstEntityHumidity = dataPoint.getHumidity() != null ? dataPoint.getHumidity().doubleValue() : Double.NaN;

                if ((alarm.getAlarmType() == 0 || alarm.getAlarmType() == 2) && firstEntityHumidity < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityHumidity > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }

            // 如果报警条件满足
            if (triggered) {
                break;
            }
        }

        // Integer arithmetic in seconds. The subtraction below is floored at zero, so more limit
        // points than intervals cannot give a negative time.
        int recordPeriod = (dataSize - 1) * samplingRate;
        int limitPeriod = limitPoints.size();
        if (triggered) {
            if (limitPeriod > 0) {
                limitPeriod -= 1; // 减去 1（即报警触发点）
            }

            limitPeriod *= samplingRate;
        } else {
            limitPeriod *= samplingRate;
        }
        // Example: a span of 3000 s and a limit time of 3600 s would give −600, which is printed
        // as zero.
        int notTime = recordPeriod - limitPeriod;
        // 结果为负时置为0
        if (notTime < 0) {
            notTime = 0;
        }
        // 根据outputStatus的值计算具体时间
        if (outputStatus != 0) {
            int days = notTime / (24 * 3600);
            int hours = (notTime % (24 * 3600)) / 3600;
            int minutes = (notTime % 3600) / 60;
            int seconds = notTime % 60;
            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            int days = notTime / (24 * 3600);
            int hours = (notTime % (24 * 3600)) / 3600;
            int minutes = (notTime % 3600) / 60;

            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }
    } // 设备时区

    /**
     * 计算连续超限的次数
     *
     * @param limitPoints 超限记录
     * @param alarmPoints 超限设定
     * @param interval    记录间隔
     * @param timeUnit    时间单位
     * @param type        设定类型
     * @return 连续超限次数的Optional包装，如果没有超限记录则返回Optional.empty()
     */
    private Optional<Integer> calculateLimitCountContinuous(List<LimitPointDTO> limitPoints, List<AlarmPointDTO> alarmPoints, int interval, int timeUnit, String type) {
        // 仅过滤出与指定 {type} 相关的超限记录
        List<LimitPointDTO> typePoints = limitPoints
                .stream()
                .filter(point -> point.getAlarmLabel() != null && point.getAlarmLabel().equals(type))
                .collect(Collectors.toList());

        // 如果没有相关记录，返回空 Optional
        if (typePoints.isEmpty()) {
            return Optional.empty();
        }

        // 按 dataTime 排序，以确保记录按时间顺序排列
        typePoints.sort(Comparator.comparing(LimitPointDTO::getDataTime));

        // Counts alarm episodes. The first alarming point starts one, and each later alarming
        // point that does not follow the previous point by exactly interval seconds starts
        // another. Example: with interval 60 and points at 0, 60, 120, 300 and 360 s all alarming,
        // the count is 2.
        int continuousLimitCount = 0;

        // 遍历超限记录，计算连续超限次数
        for (int i = 0; i < typePoints.size(); i++) {
            // The points were sorted by dataTime just above, in a new list from collect, so the
            // caller's limitPoints keep their order.
            LimitPointDTO currentPoint = typePoints.get(i);
            // 校验当前超限点是否触警
            boolean isAlarm = isDataAlarm(currentPoint, alarmPoints, type);
            // 如果是第一个记录，并且触发警报，则初始化连续次超限数
            if (i == 0 && isAlarm) {
                continuousLimitCount++;
            } else if (i > 0 && isAlarm) {
                LocalDateTime previousTime = typePoints.get(i - 1).getDataTime();

                // 确定前后两个超限记录的时间差（USB_V2 的间隔总以秒计）
                LocalDateTime expectedTime = previousTime.plusSeconds(interval);

                // 如果当前时间与预期时间不一致，则累加连续超限次数
                if (!(expectedTime.equals(currentPoint.getDataTime()))) {
                    continuousLimitCount++;
                }
            }
        }

        // 返回最终的连续超限次数
        return Optional.of(continuousLimitCount);
    }

    /**
     * 判断当前记录是否触发警告.
     *
     * @param limitPointDTO 传入的超限点
     * @return 如果触发警告，则返回true; 否则，返回false.
     */
    private boolean isDataAlarm(LimitPointDTO limitPointDTO, List<AlarmPointDTO> alarmPoints, String type) {
        // 查找对应的报警配置
        Optional<AlarmPointDTO> matchingAlarm = alarmPoints.stream()
                .filter(point -> type.equals(point.getAlarmLabel()))
                .findFirst();

        // Uses the first alarm whose label equals type. With no such alarm, the point never counts
        // as alarming.
        if (!matchingAlarm.isPresent()) {
            return false;
        }

        AlarmPointDTO alarmPointDTO = matchingAlarm.get();
        Integer alarmType = alarmPointDTO.getAlarmType();
        Integer alarmProperty = alarmPointDTO.getAlarmProperty();
        // AlarmTriggerUtils.isTemperatureProperty picks the channel, so exactly one of the two
        // checks below applies to a given alarm.
        double alarmThreshold = alarmPointDTO.getAlarmThreshold().doubleValue();

        BigDecimal temperature = limitPointDTO.getTemperature();
        BigDecimal humidity = limitPointDTO.getHumidity();

        // 检查温度报警
        if (AlarmTriggerUtils.isTemperatureProperty(alarmProperty, ConfigContext.getProtocolType()) && temperature != null) {
            double temp = temperature.doubleValue();
            // alarmType 0 or 2 is a low limit and 1 is a high limit. The comparisons are strict, so a
            // value exactly equal to the threshold does not alarm. Any other alarmType never
            // alarms.
            if (((alarmType == 0 || alarmType == 2) && temp < alarmThreshold) || (alarmType == 1 && temp > alarmThreshold)) {
                return true; // 温度报警触发
            }
        }

        // 检查湿度报警
        if (!AlarmTriggerUtils.isTemperatureProperty(alarmProperty, ConfigContext.getProtocolType()) && humidity != null) {
            double hum = humidity.doubleValue();
            if (((alarmType == 0 || alarmType == 2) && hum < alarmThreshold) || (alarmType == 1 && hum > alarmThreshold)) {
                return true; // 湿度报警触发
            }
        }

        return false; // 未触发报警
    }

    /**
     * 显示警报状态
     *
     * @param contentStream PDF 内容流
     * @param limitCount    记录间隔
     * @throws IOException 如果写入过程中发生错误
     */
    private void showAlarmStatus(PDPageContentStream contentStream, int limitCount, int timeUnit, List<AlarmPointDTO> checkResult, List<LimitPointDTO> limitPointInfo, ResourceBundle bundle, String type) throws IOException {
        // 查找对应的报警配置
        Optional<AlarmPointDTO> matchingAlarm = checkResult.stream()
                .filter(point -> type.equals(point.getAlarmLabel()))
                .findFirst();

        // No alarm with this label leaves the cell empty. Otherwise the status is alarm when the
        // check matching the alarm way finds a record: way 1 uses the consecutive check and way 2
        // the cumulative check, both from this class.
        if (matchingAlarm.isPresent()) {
            AlarmPointDTO alarmPoint = matchingAlarm.get();

            // limitCount is the log interval in seconds passed down from exportPDF.
            LimitPointDTO singleOverLimitRecord = getSingleOverLimitRecord(limitCount, timeUnit, alarmPoint, limitPointInfo, type); // 单次超限的状态
            LimitPointDTO cumulativeAlarm = getCumulativeAlarmData(limitCount, alarmPoint, limitPointInfo, type); // 累计超限的状态
            int alarmWay = alarmPoint.getAlarmWay();
            if (alarmWay == 1 && singleOverLimitRecord != null
                    || alarmWay == 2 && cumulativeAlarm != null) {
                // 红色文本显示警报信息
                contentStream.setNonStrokingColor(1f, 0f, 0f);
                contentStream.showText(bundle.getString("pdf.alarm")); // 顯示警報狀態
            } else {
                // 设置为黑色文本，显示正常状态
                contentStream.setNonStrokingColor(0f, 0f, 0f);
                contentStream.showText(bundle.getString("pdf.ok")); // 顯示正常狀態
            }
        }
    }

    /**
     * 显示警报状态标识.
     *
     * @param contentStream PDF内容流
     * @param pdfDocument   PDF文档
     * @param limitCount    记录间隔
     * @param checkResult   触发记录
     * @param limitPointInfo 超限信息
     * @return boolean 是否有超限数据
     * @throws IOException 写入错误
     */
    private boolean isShowAlarmStatus(PDPageContentStream contentStream, PDDocument pdfDocument, int limitCount, int timeUnit, List<AlarmPointDTO> checkResult, List<LimitPointDTO> limitPointInfo) throws IOException {
        // 找到第一个触发报警的配置即停止
        boolean isAlarm = checkResult.stream().anyMatch(alarmPoint -> {
            // Both checks can set alarmFlag to 1 on the alarm point they examine, so this scan
            // changes the shared alarm list as a side effect. anyMatch stops at the first alarm
            // that fires.
            LimitPointDTO singleOverLimitRecord = getSingleOverLimitRecord(limitCount, timeUnit, alarmPoint, limitPointInfo, alarmPoint.getAlarmLabel()); // 单次超限的状态
            LimitPointDTO cumulativeAlarm = getCumulativeAlarmData(limitCount, alarmPoint, limitPointInfo, alarmPoint.getAlarmLabel()); // 累计超限的状态
            return alarmPoint.getAlarmWay() == 1 && singleOverLimitRecord != null
                    || alarmPoint.getAlarmWay() == 2 && cumulativeAlarm != null;
        });

        // 根据逻辑选择图片资源路径
        String imagePath = isAlarm
                ? "/assets/image/pdf/pdf_alarm.png"
                : "/assets/image/pdf/pdf_normal.png";

        // The chosen status image is drawn 40 by 40 points at (490, 682). A missing resource is
        // printed to stderr and the method still returns the computed flag.
        try (InputStream inputStream = this.getClass().getResourceAsStream(imagePath)) {
            if (inputStream == null) {
                throw new FileNotFoundException("Image file not found: " + imagePath);
            }
            // 从 InputStream 创建 PDImageXObject
            PDImageXObject image = PDImageXObject.createFromByteArray(pdfDocument, inputStream.readAllBytes(), "status_image");
            // 将图片绘制到 PDF 页面上
            contentStream.drawImage(image, 490, 682, 40, 40); // 设置位置和尺寸
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isAlarm;
    }

    /**
     * 设置温度和湿度信息
     *
     * @param contentStream PDF 内容流
     * @param tempInfo      温度信息
     * @param humInfo       湿度信息
     * @param startX        起始X位置
     * @param startY        起始Y位置
     * @param red           文本颜色的红色分量
     * @param fontBold      字体
     * @throws IOException 如果写入过程中发生错误
     */
    private void setTemperatureOrHumidityText(PDPageContentStream contentStream, String tempInfo, String humInfo, float startX, float startY, float red, PDFont fontBold) throws IOException {
        // Only the red component varies, so text is red or black. The colour stays in effect after
        // the method returns, which is why exportPDF resets it to black afterwards.
        contentStream.setNonStrokingColor(red, 0f, 0f);
        contentStream.beginText();
        contentStream.setFont(fontBold, 8f);
        contentStream.newLineAtOffset(startX, startY);
        contentStream.showText(tempInfo);
        contentStream.endText();

        // The first string is drawn at startX and the second 74 points to the right; exportPDF
        // passes a statistic's label and its value.
        startX += 74; // X 位置向右偏移74
        contentStream.beginText();
        contentStream.setFont(fontBold, 8f);
        contentStream.newLineAtOffset(startX, startY);
        contentStream.showText(humInfo);
        contentStream.endText();
    }

    /**
     * 返回单次超限触发报警的记录
     *
     * @param limitCount     记录间隔
     * @param timeUnit       时间单位
     * @param alarmPoint    报警点对象
     * @param limitPointInfo 超限点信息
     * @param type           报警类型
     * @return 返回包含报警点的LimitPointDTO，如果没有触发报警则返回null
     */
    public static LimitPointDTO getSingleOverLimitRecord(Integer limitCount, int timeUnit, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitPointInfo, String type) {
        // 按照报警类型、报警阈值、属性筛选第一阶段的结果
        List<LimitPointDTO> typeDataList = limitPointInfo.stream()
                .filter(dto -> dto.getAlarmType().equals(alarmPoint.getAlarmType())
                        && dto.getAlarmProperty().equals(alarmPoint.getAlarmProperty())
                        && dto.getAlarmLabel().equals(type))
                .collect(Collectors.toList());

        // 如果没有符合条件的记录，返回null
        if (typeDataList.size() == 0) {
            // Limit points must match the alarm's type and property and carry the given label.
            // With none, the alarm cannot fire.
            return null;
        }

        // 根据报警类型和属性进一步筛选
        if (alarmPoint.getAlarmType() == 1) { // 高限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else { // 低限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }

        // 计算连续超限次数
        int continuousLimitCount = 0;
        // Walks consecutive pairs. A pair exactly limitCount seconds apart sets the run to 2, and
        // each further one adds 1; any gap resets it to 0. The alarm fires once limitCount × run
        // exceeds the delay in seconds, returning the later point of the pair. Example: interval
        // 300 with a 10-minute delay (600 s): points at 0, 300 and 600 give a run of 2 (600, not
        // above 600), then 3 (900), so the point at 600 s is returned.
        for (int i = 0; i < typeDataList.size() - 1; i++) {
            LocalDateTime currentTime = typeDataList.get(i).getDataTime();
            LimitPointDTO nextLimitPointDTO = typeDataList.get(i + 1);
            LocalDateTime nextTime = nextLimitPointDTO.getDataTime();

            // 计算下一个时间（USB_V2 的间隔总以秒计）
            LocalDateTime expectedNextTime = currentTime.plusSeconds(limitCount);

            // 判断是否连续超限
            if (expectedNextTime.equals(nextTime)) {
                continuousLimitCount = continuousLimitCount == 0 ? 2 : continuousLimitCount + 1;
            } else {
                continuousLimitCount = 0;
            }

            // 检查是否达到报警条件（间隔以秒计，延时以分钟计）
            if (limitCount * continuousLimitCount > alarmPoint.getAlarmDelay() * 60) {
                // Sets the flag on the caller's alarm point as well as returning the record.
                alarmPoint.setAlarmFlag(1); // 触发报警
                // 返回第一个满足条件的数据
                return nextLimitPointDTO;
            }
        }

        // 如果循环结束没有触发报警，返回null
        return null;
    }

    /**
     * 返回累计超限触发报警的记录
     *
     * @param limitCount     记录间隔
     * @param alarmPoint    报警点对象
     * @param limitPointInfo 超限点信息
     * @param type           报警类型
     * @return 触发报警的LimitPointDTO，如果没有触发报警则返回null
     */
    public static LimitPointDTO getCumulativeAlarmData(Integer limitCount, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitPointInfo, String type) {
        // 按照报警类型、报警阈值、属性筛选第一阶段的结果
        List<LimitPointDTO> typeDataList = limitPointInfo.stream()
                .filter(dto -> dto.getAlarmType().equals(alarmPoint.getAlarmType())
                        && dto.getAlarmProperty().equals(alarmPoint.getAlarmProperty())
                        && dto.getAlarmLabel().equals(type))
                .collect(Collectors.toList());

        // 如果没有符合条件的记录，返回null
        if (typeDataList.size() == 0) {
            // Same first-stage filter as getSingleOverLimitRecord: type, property and label must
            // all match.
            return null;
        }

        // 根据报警类型和属性进一步筛选数据
        if (alarmPoint.getAlarmType() == 1) { // 高限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else { // 低限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }

        // The count starts at 1, so the first matching point already counts as one interval. With
        // an interval of 600 s and a delay of 25 min (1500 s), the totals are 600, 1200 and 1800,
        // so the third point is returned. Gaps between points are ignored.
        int cumulativeLimitCount = 1;
        // 检查累计超限次数
        for (LimitPointDTO alarmLimitDTO : typeDataList) {
            // Strictly greater than: a running total equal to the delay in seconds does not yet
            // fire.
            if (limitCount * cumulativeLimitCount > alarmPoint.getAlarmDelay() * 60) {
                alarmPoint.setAlarmFlag(1); // 触发报警
                return alarmLimitDTO; // 返回第一个满足条件的数据
            }
            cumulativeLimitCount++;
        }
        return null; // 如果循环结束没有触发报警，返回null
    }

    /**
     * 写入一行文本到 PDF 页面
     *
     * @param pdStreamBas PDF 页面内容流
     * @param val         文本内容
     * @param width       文本X位置
     * @param y           文本Y位置
     * @param normal      字体
     */
    private void writeText(PDPageContentStream pdStreamBas, String val, float width, float y, PDFont normal) throws IOException {
        // Always switches to a 6-point font with −0.5 character spacing, overriding any font the
        // caller set. The spacing stays in the stream's text state after endText.
        pdStreamBas.beginText();
        pdStreamBas.setCharacterSpacing(-0.5f);
        pdStreamBas.newLineAtOffset(width, y);
        pdStreamBas.setFont(normal, 6.0f);
        pdStreamBas.showText(val);
        pdStreamBas.endText();
    }

    /**
     * 写入页脚
     *
     * @param pdStreamBas PDF 页面内容流
     * @param normal      字体
     */
    private void writeFooter(PDPageContentStream pdStreamBas, PDFont normal) throws IOException {
        // Draws the footer text at (39, 22) in 7-point type on each table page.
        pdStreamBas.beginText();
        pdStreamBas.setFont(normal, 7);
        pdStreamBas.newLineAtOffset(39, 22f);
        pdStreamBas.showText("www.datalogger.example");
        pdStreamBas.endText();
    }

    /**
     * 查询按钮事件
     */
    @FXML
    private void inquireButtonClick() {
        // Re-queries the repository for the graph pickers' range and rebuilds both series directly
        // from that result. Picker values are display times and are converted to device time when
        // the device has a zone. The start-after-end check runs after the query, and a null start
        // or end only logs a warning.
        LocalDateTime startDateTime = startDatePicker.getDateTimeValue();
        LocalDateTime endDateTime = endDatePicker.getDateTimeValue();

        // 获取当前设备历史数据的 ID 和报警点信息
        int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
        List<AlarmPointDTO> alarms = DeviceDataRepository.getAlarmPoints(currentHistoryId);

        // 获取设备信息和时区
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String timeZoneId = deviceInfoDTO.getTimeZone();
        // Zone used to turn device times into epoch milliseconds for X values; it must match the
        // zone used by updateChartSeries and findNearestXValue.
        ZoneId deviceZone = (timeZoneId != null) ? ZoneId.of(timeZoneId) : ZoneId.systemDefault();

        // 转换时间为设备时区的时间
        LocalDateTime startDateTime_device = (timeZoneId != null)
                ? DataInfoUtils.convertFromDisplayTime(startDateTime, timeZoneId)
                : startDateTime;

        LocalDateTime endDateTime_device = (timeZoneId != null)
                ? DataInfoUtils.convertFromDisplayTime(endDateTime, timeZoneId)
                : endDateTime;

        // 根据设备时区的时间查询数据
        List<DataPointDTO> dataPointInfo = DeviceDataRepository.getDataPointInfoByDateRange(currentHistoryId, startDateTime_device, endDateTime_device);
        // The warning dialog below takes its title and text from this bundle.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 检查时间范围的合法性
        if (startDateTime != null && endDateTime != null && startDateTime.isAfter(endDateTime)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));
            return;
        }

        // 输出选择的日期范围到日志
        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDateTime, endDateTime);

        // 更新图表显示范围内的数据
        if (startDateTime != null && endDateTime != null) {
            LoggingUtils.info("更新图表日期范围内数据.");
            // Both series are cleared and refilled from the new query. The filter below keeps
            // readings from the start up to one day past the end, so readings up to 24 hours after
            // the picked end time stay if the repository returned them.
            tempSeries.clear();
            humSeries.clear();

            // 过滤出在起止日期范围内的数据并排序
            List<DataPointDTO> filteredData = dataPointInfo.stream()
                    .filter(dataPointDTO -> !dataPointDTO.getDataTime().isBefore(startDateTime_device) && !dataPointDTO.getDataTime().isAfter(endDateTime_device.plusDays(1))) // 包含结束日期
                    .sorted(Comparator.comparing(DataPointDTO::getDataTime)) // 按时间排序
                    .collect(Collectors.toList());

            // 获取设备属性和温度单位
            int deviceProperty = deviceInfoDTO.getDeviceProperty();
            // The unit setting is read once, so every temperature in this refresh uses the same
            // unit.
            boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());

            // 检查是否有可用的数据点
            if (filteredData.isEmpty()) {
                System.out.println("No data points available.");
            } else {
                // 遍历过滤后的数据点并更新图表
                for (DataPointDTO dataPoint : filteredData) {
                    // Device times become epoch milliseconds in the device zone, or the system
                    // zone when the device has none.
                    double timeInMillis = dataPoint.getDataTime().atZone(deviceZone).toInstant().toEpochMilli();
                    BigDecimal temperature = dataPoint.getTemperature();
                    BigDecimal humidity = dataPoint.getHumidity();

                    // 处理温度数据
                    if (deviceProperty == 1 || deviceProperty == 3) {
                        // Only property 1 or 3 fills temperature, and only 2 or 3 fills humidity.
                        // Null and sentinel values become null Y gaps.
                        if (temperature != null && !isSpecialValue(temperature)) {
                            double tempValue = temperature.doubleValue();
                            if (isFahrenheit) {
                                tempValue = DataInfoUtils.celsiusToFahrenheit(temperature).doubleValue(); // 转换为华氏度
                            }
                            tempSeries.add(timeInMillis, tempValue);
                        } else {
                            tempSeries.add(timeInMillis, null);
                        }
                    }

                    // 处理湿度数据
                    if (deviceProperty == 2 || deviceProperty == 3) {
                        if (humidity != null && !isSpecialValue(humidity)) {
                            humSeries.add(timeInMillis, humidity.doubleValue());
                        } else {
                            humSeries.add(timeInMillis, null);
                        }
                    }
                }
            }

            // 添加标记并设置图表的坐标轴和外观
            addMarkers(alarms, deviceProperty);
            // Markers, axes and renderers are rebuilt because the renderers' alarm flags and the
            // axis bounds depend on the new series. The crosshair is re-attached with the current
            // device info.
            setupYAxis(alarms, deviceProperty, isFahrenheit);
            setupXAxis(deviceInfoDTO);
            setupPlotAppearance();
            setupCrosshair(deviceInfoDTO); // 使用最新的数据源更新十字标记
            // Repaints the Swing panel that shares the chart.
            chartPanel.repaint(); // 刷新图表
        } else {
            LoggingUtils.warn("时间段内数据为空.");
        }
    }


    /**
     * 更新日期选择器的日期范围
     *
     * @param dataInfo 数据信息对象
     */
    public void updateDatePicker(DataInfoDTO dataInfo, DeviceInfoDTO deviceInfoDTO) {
        // 检查传入的数据信息是否有效
        if (dataInfo != null && dataInfo.getDataPointList() != null && !dataInfo.getDataPointList().isEmpty()) {

            // 从数据点列表中获取设备原始时区的开始和结束时间，并去除纳秒
            LocalDateTime startDateTimeOriginal = dataInfo.getDataPointList().get(0).getDataTime().withNano(0);
            // First and last readings give the range, so the list must be in time order.
            // withNano(0) drops the sub-second part.
            LocalDateTime endDateTimeOriginal = dataInfo.getDataPointList().get(dataInfo.getDataPointList().size() - 1).getDataTime().withNano(0);

            // 获取设备的时区
            deviceTimezone = (deviceInfoDTO != null) ? deviceInfoDTO.getTimeZone() : null;

            // 如果需要转换到本地时区
            if (deviceTimezone != null) {
                // deviceTimezone was stored just above for findNearestXValue and
                // filterAndDisplayData, so this method must run before those are used with new
                // data.
                startDateTimeOriginal = DataInfoUtils.convertToDisplayTime(startDateTimeOriginal, deviceTimezone);
                endDateTimeOriginal = DataInfoUtils.convertToDisplayTime(endDateTimeOriginal, deviceTimezone);
            }

            // 获取当前日期格式
            String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);

            // 保存初始日期范围
            initialStartDate = startDateTimeOriginal;
            // These become the values that both reset buttons restore.
            initialEndDate = endDateTimeOriginal;

            // 设置 DateTimePicker 的值
            startDatePicker.setRawDateTimeValue(startDateTimeOriginal);
            // setRawDateTimeValue stores full date-times in all four pickers; the graph and list
            // pairs start from the same range.
            endDatePicker.setRawDateTimeValue(endDateTimeOriginal);
            startDateListPicker.setRawDateTimeValue(startDateTimeOriginal);
            endDateListPicker.setRawDateTimeValue(endDateTimeOriginal);

            // 设置日期选择器的显示格式
            setDatePickerFormat(startDatePicker, formatter, dateFormat);
            setDatePickerFormat(endDatePicker, formatter, dateFormat);
            setDatePickerFormat(startDateListPicker, formatter, dateFormat);
            setDatePickerFormat(endDateListPicker, formatter, dateFormat);
        } else {
            // 数据为空时清空日期选择器
            startDatePicker.setValue(null);
            // With no data every picker is cleared, but initialStartDate and initialEndDate keep
            // their previous values.
            endDatePicker.setValue(null);
            startDateListPicker.setValue(null);
            endDateListPicker.setValue(null);
        }
    }

    //修改datepicker的时间显示格式
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String promptText) {
        // 全局格式化器（包含日期和时间）
        final DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString()
        );

        // The converter shows the picker's stored date-time for DateTimePicker instances, ignoring
        // the LocalDate argument, and the date-only format for plain pickers. Parsing accepts
        // either form by checking for a space. Text that cannot be parsed keeps the picker's
        // current value instead of throwing.
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // 如果是 DateTimePicker，直接获取内部存储的 LocalDateTime
                if (datePicker instanceof DateTimePicker) {
                    LocalDateTime dateTime = ((DateTimePicker) datePicker).getDateTimeValue();
                    return dateTime != null ? dateTime.format(fullFormatter) : "";
                }

                // 普通日期选择器的处理
                return date != null ? date.format(formatter) : "";
            }

            @Override
            public LocalDate fromString(String string) {
                // Empty input clears the value instead of keeping the old one.
                if (string == null || string.isEmpty()) return null;
                try {

                    // Example: "01/02/2024 10:00:00" is parsed with the full pattern and only the
                    // date is kept, while "01/02/2024" is parsed with the date-only pattern.
                    if (string.contains(" ")) {
                        return LocalDateTime.parse(string, fullFormatter).toLocalDate();
                    } else {
                        return LocalDate.parse(string, formatter);
                    }
                } catch (Exception e) {
                    return datePicker.getValue();
                }
            }
        });

        // The prompt shows the given pattern upper-cased, for example DD/MM/YYYY.
        datePicker.setPromptText(promptText.toUpperCase());
    }


    /**
     * Checks the list pickers' range and re-runs filterAndDisplayData. A start after the end shows
     * a warning dialog and stops; a null bound only logs.
     */
    @FXML
    private void inquireButtonListClick() {
        // 获取开始时间和结束时间
        LocalDateTime startDate = startDateListPicker.getDateTimeValue();
        LocalDateTime endDate = endDateListPicker.getDateTimeValue();
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 校验时间逻辑
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));

            return;
        }
        LoggingUtils.info("选择时间范围: 开始 = {}, 结束 = {}", startDate, endDate);
        // 验证日期范围
        if (startDate != null && endDate != null) {
            // 重用时间段查询的过滤逻辑
            filterAndDisplayData(startDate, endDate);
        } else {
            LoggingUtils.warn("时间段内数据为空.");
        }
    }

    //格式化记录间隔
    public static String formatLogInterval(int totalSeconds, boolean isCmdMode) {
        // The input is seconds: 3725 gives "01H02M05S" in cmd mode and "01H02M" otherwise.
        if (isCmdMode) {
            // cmd mode 时输出时分秒
            int hours = totalSeconds / 3600;
            // Hours are not folded into days, so 90000 seconds prints as 25H00M.
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            // 非 cmd mode 时输出时分（USB_V2 的间隔总以秒计）
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            return String.format("%02dH%02dM", hours, minutes);
        }
    }

    /**
     * Replaces the default buttons with a single localised confirm button and blocks until the
     * dialog is closed.
     */
    private void showAlert(String title, String message) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType confirmButton = new ButtonType(resources.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(confirmButton); // 设置按钮
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    //导出弹窗
    private void exportSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    //清除图表、表格数据并重置状态
    public void clearGraphData() {
        // 清除数据序列
        if (tempSeries != null) {
            // Tears the chart down so the next createChart builds a new one: series cleared, chart
            // objects and overlay nodes dropped, the table and pickers emptied, and drag state
            // reset. createChart must run again before updateChartSeries, inquireButtonClick or
            // addMarkers are used.
            tempSeries.clear();
        }
        if (humSeries != null) {
            humSeries.clear();
        }

        // Removing the StackPane detaches the viewer and overlay from the scene before the fields
        // pointing to them are cleared.
        chartContainer.getChildren().clear(); // 清除 UI 容器
        viewer = null;
        canvas = null;
        overlayPane = null;
        crosshairLine = null;
        hoverLabel = null;
        chart = null;
        plot = null;
        datasetTemp = null;
        datasetHum = null;
        tempSeries = null;
        humSeries = null;

        if(dataPointViewModel != null){
            dataPointViewModel.clearData();
        }
        // 清除时间范围表格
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


        // 重置状态变量
        initialLowerBound = Double.NaN;
        // NaN bounds turn off the pan clamp in onDragged until new bounds are stored.
        initialUpperBound = Double.NaN;
        lastMouseX = Double.NaN;
        isDragEnabled = true;
        isChartCreated = false;
    }

    /**
     * Used for humidity. Only the two base sentinels are replaced with Pause and Error, by exact
     * comparison. Any other value, including the temperature-only sentinels, prints with its own
     * BigDecimal scale.
     */
    private TableCell rawValueCellFactory(TableColumn<DataPointDTO, BigDecimal> valueTableColumn) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal bigDecimal, boolean empty) {
                super.updateItem(bigDecimal, empty);
                if (empty || bigDecimal == null) {
                    setText(null);
                } else {
                    if (bigDecimal.compareTo(BigDecimal.valueOf(2222.2)) == 0) {
                        setText("Pause"); // 数据为2222.2时显示"Pause"
                    } else if (bigDecimal.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText("Error"); // 数据为1111.1时显示"Error"
                    } else {
                        setText(bigDecimal.toString()); // 否则显示实际数值
                    }
                }
            }
        };
    }

    /**
     * Used for temperature. All six sentinels are replaced with Pause or Error by exact
     * comparison. Other values show two decimals, half-up, so 25 shows as 25.00; in °F mode the
     * value is converted first.
     */
    private TableCell formattedValueCellFactory(TableColumn<DataPointDTO, BigDecimal> valueTableColumn) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal bigDecimal, boolean empty) {
                super.updateItem(bigDecimal, empty);
                if (empty || bigDecimal == null) {
                    setText(null);
                }
                else if (bigDecimal.compareTo(BigDecimal.valueOf(2222.2)) == 0
                        || bigDecimal.compareTo(BigDecimal.valueOf(4031.9600)) == 0
                        || bigDecimal.compareTo(BigDecimal.valueOf(4031.90)) == 0) {
                    setText("Pause"); // 暂停标记值时显示"Pause"
                }
                else if (bigDecimal.compareTo(BigDecimal.valueOf(1111.1)) == 0
                        ||bigDecimal.compareTo(BigDecimal.valueOf(2031.90)) == 0
                        || bigDecimal.compareTo(BigDecimal.valueOf(2031.9600)) == 0) {
                    setText("Error"); // 错误标记值时显示"Error"
                }
                else {
                    if("°F".equals(SettingsManager.getInstance().getEffectiveTempUnit())){
                        setText(DataInfoUtils.celsiusToFahrenheit(bigDecimal)
                                .setScale(2, RoundingMode.HALF_UP)
                                .toString()); // 华氏度显示
                    }else{
                        setText(bigDecimal.setScale(2, RoundingMode.HALF_UP).toString());
                    }
                }
            }
        };
    }


    /**
     * Each value factory wraps the getter's result in a new property, so a cell does not update if
     * the DTO changes later. The Copy variants behave the same.
     */
    private static ObservableValue humidityValue(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValue(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getTemperature());
    }

    private static ObservableValue humidityValueCopy(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValueCopy(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getTemperature());
    }

    /**
     * Looks up the mark label by dataNum and returns an empty string for unmarked readings.
     */
    private static ObservableValue dataNumLabelValue(Map map, TableColumn.CellDataFeatures cellDataFeatures) {
        Integer dataNum = ((DataPointDTO) cellDataFeatures.getValue()).getDataNum();
        String label = (String) map.getOrDefault(dataNum.intValue(), "");
        return new SimpleStringProperty(label);
    }

    /**
     * The formatter is fixed when updateListBatch runs. updateDateFormatDisplay later installs
     * dateFormatCellFactory to follow format changes.
     */
    private TableCell timeCellFactory(DateTimeFormatter dateTimeFormatter, TableColumn<DataPointDTO, LocalDateTime> dateTimeTableColumn) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime localDateTime, boolean empty) {
                super.updateItem(localDateTime, empty);
                setText(empty || localDateTime == null ? null : localDateTime.format(dateTimeFormatter));
            }
        };
    }

    /**
     * Supplies DataInfoUtils.getDisplayTime for each row, so the column shows display time rather
     * than the stored dataTime.
     */
    private static ObservableValue displayTimeValue(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(DataInfoUtils.getDisplayTime((DataPointDTO) cellDataFeatures.getValue()));
    }

    /**
     * 处理鼠标释放事件
     */
    private void onDragReleased(MouseEvent event) {
        // Resetting lastMouseX ends the drag, so dragged events without a new press are ignored.
        lastMouseX = Double.NaN;
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }

    /**
     * 处理鼠标拖拽事件
     */
    private void onDragged(MouseEvent event) {
        if (!isDragEnabled) return;  // 检查拖拽是否启用

        // NaN means no press was recorded on the canvas, so nothing is panned.
        if (Double.isNaN(lastMouseX)) return;
        double currentX = event.getX();
        double deltaX = currentX - lastMouseX;
        lastMouseX = currentX;

        ValueAxis xAxis = plot.getDomainAxis();
        double oldLower = xAxis.getLowerBound();
        double oldUpper = xAxis.getUpperBound();
        double range = oldUpper - oldLower;
        if (range <= 0) return;

        // Converts pixel movement into axis units using the canvas width. Example: on a 1000-pixel
        // canvas showing 10 hours, a 100-pixel drag to the right moves the range 1 hour earlier.
        double deltaRangeX = range * (deltaX / canvas.getWidth());
        double newLower = oldLower - deltaRangeX;
        double newUpper = oldUpper - deltaRangeX;


        // 防止 X 轴范围超出初始范围
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            // Clamping keeps the span unchanged and stops it against the initial bounds; only one
            // side is corrected per event.
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }

        // 仅在范围有变化时更新
        if (newLower != oldLower || newUpper != oldUpper) {
            // The axis changes only when the range actually moved, so a drag against a bound does
            // not trigger redraws.
            xAxis.setRange(newLower, newUpper);
            redrawCanvas();
        }
        event.consume();
    }

    /**
     * 处理鼠标按下事件
     */
    private void onDragPressed(MouseEvent event) {
        if (!isDragEnabled) return;  // 检查拖拽是否启用

        // The closed-hand cursor stays until onDragReleased sets the default back.
        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }

    /**
     * 处理鼠标滚轮事件
     */
    private void onScrollZoom(ScrollEvent event) {

        // Wheel-up narrows the visible range by 10% from its right end, but never below the span
        // of about 50 readings; at that minimum it pans right by 10% instead. Wheel-down widens by
        // 10% to the right, or to the left when the right edge already touches the data. Results
        // are clamped to the first and last temperature X values. Nothing happens with fewer than
        // two temperature points.
        double deltaY = event.getDeltaY();

        // 执行缩放计算（先不考虑边界）
        double oldLower = xAxis.getLowerBound();
        double oldUpper = xAxis.getUpperBound();
        double currentRange = oldUpper - oldLower;


        if (deltaY == 0) return;

        // 数据边界计算
        int pointCount = tempSeries.getItemCount();
        // Bounds come from the temperature series only, so zooming needs at least two temperature
        // readings.
        if (pointCount < 2) return;
        double dataMinX = datasetTemp.getXValue(0, 0);
        double dataMaxX = datasetTemp.getXValue(0, pointCount - 1);
        double totalDataRange = dataMaxX - dataMinX;
        if (totalDataRange <= 0) return;


        // ========== 缩放逻辑（带最小间距控制） ==========
        double newLower = oldLower;
        double newUpper = oldUpper;
        // Example: 1000 readings across 100 hours give a minimum span of 100 × 50 / 1000 = 5
        // hours.
        double minMilliInterval = 50; // 最少显示的数据点数
        // 按平均点间距换算为最小显示范围
        double minRange = totalDataRange * (minMilliInterval / pointCount);
        if (deltaY > 0) {
            // 放大操作
            if (currentRange > minRange + 1e-9) {
                newLower = oldLower;
                newUpper = oldUpper - currentRange * 0.1;
                // 确保缩放后范围不小于minRange
                if (newUpper - newLower < minRange) {
                    newUpper = newLower + minRange;
                }
                // 确保newUpper不大于dataMaxX
                newUpper = Math.min(newUpper, dataMaxX);
            } else {
                // 当前范围已经很小，平移视图而不是继续缩小
                double shiftAmount = currentRange * 0.1;
                // Panning keeps the span fixed and cannot move the left edge past dataMaxX −
                // currentRange.
                newLower = Math.min(oldLower + shiftAmount, Math.max(dataMinX, dataMaxX - currentRange));
                newUpper = newLower + currentRange;
            }
        } else {
            // 缩小（向右+向左扩展）
            double newUpperCandidate = Math.min(dataMaxX, oldUpper + currentRange * 0.1);
            // Widening goes right first, as long as there is data beyond the current right edge.
            if (newUpperCandidate > oldUpper) {
                newLower = oldLower;
                newUpper = newUpperCandidate;
            } else {
                // 无法向右扩展，则向左扩展
                newLower = Math.max(dataMinX, oldLower - currentRange * 0.1);
                // Widening to the left moves the left edge out by 10% and lets the right edge grow
                // up to dataMaxX.
                newUpper = Math.min(dataMaxX, newLower + currentRange + currentRange * 0.1);
            }
        }

        // 强制最小间距
        if (newUpper - newLower < minRange) {
            newUpper = newLower + minRange;
            // 再次检查是否超出右边界
            if (newUpper > dataMaxX) {
                newUpper = dataMaxX;
                newLower = Math.max(dataMinX, newUpper - minRange);
            }
        }

        // ========== 应用缩放 ==========
        // 最终安全裁剪
        newLower = Math.max(newLower, dataMinX);
        newUpper = Math.min(newUpper, dataMaxX);
        // A zero or negative span after clipping leaves the axis untouched.
        if (newUpper - newLower <= 0) return;

        xAxis.setRange(newLower, newUpper);
        // 清除画布并重绘
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
        event.consume();

    }

    //虚线随着鼠标的离开而消失
    private void onCrosshairExit(MouseEvent event) {
        // Hides both overlay nodes when the pointer leaves the viewer.
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }

    /**
     * 设置鼠标移动虚线
     */
    private void onCrosshairMove(DeviceInfoDTO deviceInfoDTO, MouseEvent event) {

        // Snaps the crosshair to the reading nearest the pointer and shows its label beside it.
        // The pointer X is clamped to the pixel positions of the first and last temperature
        // points, turned into a time through the domain axis and the data area from the last
        // render, and matched with findNearestXValue. The label goes 10 pixels right of and above
        // the pointer, flips left when it would cross the right edge, and is kept inside the
        // overlay vertically.
        double mouseX = event.getX();
        double mouseY = event.getY();
        // Returns without changing anything when the temperature series is empty, so a chart
        // without temperature data never shows the crosshair.
        if (datasetTemp.getSeries(0).getItemCount() == 0) return;

        // 动态计算数据范围
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();

        // The data area from the last render keeps the pixel mapping in step with the current
        // chart size and axis range.
        DateAxis dateAxis = (DateAxis) plot.getDomainAxis();

        double dataMinX = datasetTemp.getXValue(0, 0);
        double dataMaxX = datasetTemp.getXValue(0, datasetTemp.getSeries(0).getItemCount() - 1);
        // Pixel positions of the first and last temperature points bound the crosshair, so it
        // cannot be placed outside the plotted data.
        double dataLeftPx = dateAxis.valueToJava2D(dataMinX, dataArea, RectangleEdge.BOTTOM);
        double dataRightPx = dateAxis.valueToJava2D(dataMaxX, dataArea, RectangleEdge.BOTTOM);

        // 限制鼠标在有效绘图区内
        if (mouseX < dataLeftPx) mouseX = dataLeftPx;
        if (mouseX > dataRightPx) mouseX = dataRightPx;

        Point2D mousePoint = new Point2D.Double(mouseX, mouseY);

        // The clamped pixel position is converted back into an epoch-millisecond time for the
        // nearest-reading search.
        double dataX = dateAxis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);
        DataPointDTO nearestPoint = findNearestXValue(dataX);
        if (nearestPoint != null) {
            crosshairLine.setVisible(true);

            // 1) 画竖线 => 从 y=0 到 y=overlayPane.getHeight()
            crosshairLine.setStartX(mouseX);
            crosshairLine.setEndX(mouseX);
            crosshairLine.setStartY(0);
            crosshairLine.setEndY(overlayPane.getHeight());


            // 更新标签内容
            hoverLabel.setText(generateLabel(nearestPoint, deviceInfoDTO));
            // 触发布局
            hoverLabel.applyCss();
            // Applying CSS and laying out now makes the label size itself for the new text, so the
            // width and height read next are current.
            hoverLabel.layout();

            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double margin = 5;

            //标签默认放在鼠标右上方
            double labelX = mouseX + 10;
            double labelY = mouseY - 10;

            // 防止标签超出右边界
            if ((mouseX + 10 + labelWidth + margin) > overlayPane.getWidth()) {
                // Flipping to the left of the pointer keeps the label inside the overlay's right
                // edge.
                labelX = mouseX - 10 - labelWidth; // 移动到鼠标左侧
            }
            // 防止超出左边界
            else if ((mouseX - 10 - labelWidth) < 0) {
                labelX = mouseX + 10; // 保持默认位置
            }
            // 防止超出上下边界
            if (labelY < 0) labelY = 0;
            // Keeps the label's bottom edge inside the overlay when the pointer is near the
            // bottom.
            if (labelY + labelHeight > overlayPane.getHeight()) {
                labelY = overlayPane.getHeight() - labelHeight;
            }

            hoverLabel.setLayoutX(labelX);
            hoverLabel.setLayoutY(labelY);

            hoverLabel.setVisible(true);

        } else {
            // 如果找不到最近的点，就隐藏
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    /**
     * Placeholder handlers from createChart. Consuming the event stops it from bubbling on to
     * parent nodes.
     */
    private static void consumeContextMenu(ContextMenuEvent event) {
        event.consume();
    }


    private static void consumeScroll(ScrollEvent event) {
        event.consume();
    }

    private static void consumeMousePressed(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseDragged(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseReleased(MouseEvent event) {
        event.consume();
    }

    /**
     * Each cell builds its formatter once, when it is created, so a format change reaches only
     * cells created afterwards. updateDateFormatDisplay installs a new factory and refreshes the
     * table for that reason.
     */
    private TableCell dateFormatCellFactory(TableColumn<DataPointDTO, LocalDateTime> localDateTimeColumn) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            // 缓存日期格式化器
            final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime time, boolean empty) {
                super.updateItem(time, empty);
                if (empty || time == null) {
                    setText(null);
                } else {
                    setText(time.format(formatter));
                }
            }
        };
    }


    /**
     * 日期选择框值变化处理
     */
    private void onDateListChanged(ObservableValue observableValue, Boolean aBoolean, Boolean t1) {
        // Registered on the mark-filter checkbox in initialize. The arguments are ignored, and the
        // list is filtered again with the list pickers' current values.
        filterAndDisplayData(startDateListPicker.getDateTimeValue(), endDateListPicker.getDateTimeValue());
    }


    /**
     * 处理列表重置按钮的点击事件
     */
    private void onResetListClick(ActionEvent actionEvent) {
        // Adapters from button ActionEvents to the reset methods; the event object is not used.
        resetButtonListClick();
    }

    /**
     * 处理图表重置按钮的点击事件
     */
    private void onResetGraphClick(ActionEvent actionEvent) {
        resetButtonGraphClick();
    }
}
