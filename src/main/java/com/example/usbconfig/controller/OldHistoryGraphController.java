/*
 * Drives the history page for one stored recording, identified by the static historyId. It plots
 * the recording's temperature and humidity readings on a JFreeChart time chart, lists them in a
 * paged table, and exports them as PNG, PDF, CSV or TXT. setHistoryId stores the full point list,
 * clears the per-record caches and schedules refreshUI. refreshUI then builds the chart,
 * configures the table, fills both, sets the date pickers and draws threshold and mark lines, in
 * that order. tempSeries and humSeries, created by createChart, are what the chart, zoom, drag and
 * crosshair code read; each data reload clears and refills them before the axes and renderers are
 * rebuilt. Date-range queries go back to the repository, the graph one on a worker thread whose
 * results are applied on the FX thread.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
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
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.SettingsManager;
import java.awt.BasicStroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.time.ZoneId;
import java.util.ArrayList;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYDataItem;
import com.example.usbconfig.util.LoggingUtils;
import java.awt.Paint;
import java.text.DecimalFormat;
import javafx.collections.ObservableList;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.stream.Collectors;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javax.imageio.ImageIO;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.PdfUtils;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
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
import javafx.scene.layout.BorderPane;
import java.awt.geom.Point2D;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private VBox chartContainer;

    /**
     * Hosts the chart. Its canvas is the node that gets the drag and wheel handlers, while the
     * viewer itself gets the mouse-move and exit events for the crosshair.
     */
    private ChartViewer viewer;
    private ChartCanvas canvas;
    /**
     * Sits above the viewer in a StackPane and holds crosshairLine and hoverLabel. It is mouse
     * transparent, so events still reach the viewer below.
     */
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    /**
     * setupYAxis and setupXAxis install new axis objects into this plot on every data load, so the
     * axis fields hold the ones most recently created.
     */
    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    @FXML
    private VBox tableContainer;
    /**
     * Data x range in epoch milliseconds, written by initAxisBounds and setupXAxis. onDragMoved
     * stops panning at these edges.
     */
    private double initialLowerBound;
    private double initialUpperBound;
    /**
     * Each collection wraps exactly one series. setupYAxis decides which plot slot shows which
     * collection, depending on the device property.
     */
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    /**
     * Series items use epoch milliseconds for x and the displayed unit for y. Special or missing
     * readings are stored as items with a null y, which the line renderer draws as a gap.
     */
    private XYSeries tempSeries;
    private XYSeries humSeries;
    private ChartPanel chartPanel;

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
    /**
     * Maps a point's data number to its label (Mark1, Mark2 and so on, in list order). The same
     * map instance is handed to the mark column's value factory, so
     * prepareAndConfigureHistoryTable refills it in place instead of replacing it.
     */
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
     * Created on a later FX pulse by initSideContentTab, so it is null for a moment after
     * initialize. onLanguageChange and updateHistoryData check for null before using it.
     */
    private Tab staticInfoTab;

    /* Date/time pickers */
    @FXML
    DateTimePicker startDatePickerHistory;

    @FXML
    DateTimePicker endDatePickerHistory;

    @FXML
    DateTimePicker startDateListPickerHistory;

    @FXML
    DateTimePicker endDateListPickerHistory;

    /**
     * Static, so every instance of this controller shares it. Most repository queries use it, and
     * several methods return early while it is zero or negative.
     */
    private static int historyId;

    /**
     * NaN means no drag is in progress. onDragPressed sets it and onDragReleased puts NaN back.
     */
    private double lastMouseX = Double.NaN;

    private boolean isDragEnabled = true;

    /**
     * Display-time start and end of the full record, set by updateDatePicker. Both reset buttons
     * put all four pickers back to these values.
     */
    private  LocalDateTime initialStartDateTime;

    private  LocalDateTime initialEndDateTime;

    private static final double EPSILON = 0.1;

    private static final double MIN_VISIBLE_POINTS = 50;

    private static final double PAN_STEP_RATIO = 0.1;

    private static final double ZOOM_FACTOR = 0.1;

    private JFreeChart chart;

    /**
     * Set in createChart. The axis and legend setup methods check it for null before applying it.
     */
    private Font chartFont;

    /**
     * Created in initialize. Its callback replaces the table items with the page it is given.
     */
    private TablePaginationHelper<DataPointDTO> paginationHelper;

    /**
     * Complete point list of the current record as passed to setHistoryId. The reset buttons and
     * the mark filter reload from it, not from the last range query.
     */
    private List<DataPointDTO> fullDataPoints;

    /**
     * Per-record caches, cleared by setHistoryId and filled on first use by loadFullDataForChart,
     * updateDateFormatDisplay and the graph query. This keeps a new record from reusing the
     * previous record's alarms, settings or time zone.
     */
    private List<AlarmPointDTO> cachedAlarmPoints;
    private DeviceInfoDTO cachedDeviceInfo;
    private DeviceSetDTO cachedDeviceSet;


    /**
     * Returns null until createChart has run.
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Runs once after FXML injection. The language listener is registered before the first
     * updateLabels call, so the first labels and later language switches share one code path. No
     * chart exists yet; createChart runs later from refreshUI.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        try {
            initSideContentTab();
        } catch (IOException e) {
           throw new RuntimeException(e);
        }
        // The reset buttons are wired here in code. Each restores all four pickers but reloads
        // only its own view.
        resetButtonGraphHistory.setOnAction(this::onResetGraphClicked);
        resetButtonListHistory.setOnAction(this::onResetListClicked);

        // The helper calls back with one page slice at a time. Each slice is copied into a new
        // observable list that replaces the table items; loadData and
        // inquireButtonListClickHistory feed the helper through setData.
        paginationHelper = new TablePaginationHelper<>(
                pagedData -> dataPointTableHistory.setItems(
                        FXCollections.observableArrayList(pagedData)));

        tableContainer.getChildren().add(paginationHelper.getContainer());

        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        // Whenever the app-wide date format changes, the axis, table and pickers are reformatted
        // through updateDateFormatDisplay.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        // Toggling the filter reloads from fullDataPoints, so a narrowed list query is replaced by
        // the full record.
        markFilter.selectedProperty().addListener(this::reloadOnChange);

    }
    /**
     * The bundle is read at call time, but the tab is built and appended on a later FX pulse
     * through Platform.runLater. It holds the shared side view node from FxmlContext, which
     * updateHistoryData re-attaches later.
     */
    private void initSideContentTab() throws IOException {

        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        Platform.runLater(() -> {

            StackPane historySidePane = FxmlContext.getHistorySideContentView();

            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(historySidePane);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    /**
     * Listener for date format changes. It reformats x-axis ticks and resolves the device time
     * zone: the cached value first, otherwise one repository query whose result is cached. It then
     * installs a new time-column cell factory that converts each time into that zone, replacing
     * the one set by configureHistoryTableColumns. Only the graph pickers get new converters here
     * directly; updateDatePicker then rewrites all four and also resets their values to the full
     * record range.
     */
    private void updateDateFormatDisplay() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        if (xAxis != null) {
            // A new SimpleDateFormat is built on each call, with the manager's effective zone for
            // tick labels. The x values themselves are epoch milliseconds computed from the device
            // zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(dateFormat);
        }

        // Prefer the cached device time zone; query the repository only when none is cached
        String deviceTimeZoneId = null;

        if (this.cachedDeviceInfo != null) {
            deviceTimeZoneId = this.cachedDeviceInfo.getTimeZone();
        }

        // Skips the query until a record has been selected. If no zone is found, the zone passed
        // on to the cells stays null.
        if (deviceTimeZoneId == null && historyId > 0) {
            DeviceInfoDTO di = DeviceDataRepository.queryOldDeviceInfo(historyId);
            if (di != null) {
                deviceTimeZoneId = di.getTimeZone();
                this.cachedDeviceInfo = di;
            }
        }

        final String finalDeviceTimeZoneId = deviceTimeZoneId;

        // The zone is captured per cell factory, so a later zone change needs another call of this
        // method.
        dataTimeHistory.setCellFactory(tc -> createDisplayTimeCell(finalDeviceTimeZoneId, tc));

        // Only the display format of the pickers' text fields is updated here
        String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);

        setDatePickerFormat(startDatePickerHistory, formatter, dateFormat);
        setDatePickerFormat(endDatePickerHistory, formatter, dateFormat);

        // updateDatePicker reads the first and last elements, so it is only called with a
        // non-empty list.
        if (fullDataPoints != null && !fullDataPoints.isEmpty()) {
            updateDatePicker(fullDataPoints);
        }

        // Makes existing cells run updateItem again with the new factory and pattern.
        dataPointTableHistory.refresh();
    }

    /**
     * Builds a formatter from the current pattern on each call. Callers that keep the result keep
     * the format of that moment.
     */
    private DateTimeFormatter getDateFormatter() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        return DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * Applies the locale to the date pickers only, by rebuilding their skins.
     */
    private void applyDatePickerLocaleOnly(Locale locale) {

        // Locale.setDefault changes the JVM-wide default. Every later formatting that relies on
        // the default locale is affected too, not only these four pickers.
        Locale.setDefault(locale);

        refreshDatePickerSkin(startDatePickerHistory);
        refreshDatePickerSkin(endDatePickerHistory);
        refreshDatePickerSkin(startDateListPickerHistory);
        refreshDatePickerSkin(endDateListPickerHistory);
    }

    /**
     * Recreates the skin of a DatePicker so it is redrawn.
     */
    private void refreshDatePickerSkin(DatePicker datePicker) {
        // Clearing the skin first disposes of the old one. The new DatePickerSkin is then built
        // after the default locale has changed.
        datePicker.setSkin(null);
        datePicker.setSkin(new DatePickerSkin(datePicker));
    }

    /**
     * Called by LanguageUtils on a language switch. The legend is rebuilt on a later pulse, and
     * updateLegendHistory returns at once if no chart exists yet.
     */
    @Override
    public void onLanguageChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        if (staticInfoTab != null) {
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }

        updateLabels(LanguageUtils.getResourceBundle());
        Platform.runLater(() -> updateLegendHistory(chart));

        // Runs after the labels; it changes the JVM default locale and then rebuilds the picker
        // skins.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * Sets every translatable control text from the bundle. ResourceBundle.getString throws
     * MissingResourceException for an absent key, which would stop the remaining labels from being
     * set.
     */
    public void updateLabels(ResourceBundle bundle){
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
        updatePlaceholderHistory();
    }

    /**
     * Builds the time series chart of the history page and places it, with a
     * crosshair overlay, in the chart container.
     */
    public void createChart(List<DataPointDTO> fullDataPoints) {

        // The device info fetched here is captured by the first crosshair handler. Later data
        // loads pass their own device object to setupCrosshair.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);

        // Fresh series replace those of any earlier record. Both are empty here;
        // loadFullDataForChart fills them after this method returns.
        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");

        datasetTemp = new XYSeriesCollection(tempSeries);
        datasetHum = new XYSeriesCollection(humSeries);

        // Only the temperature collection goes to the factory; setupYAxis attaches the humidity
        // collection to the plot. The factory's domain axis is a DateAxis, which the cast below
        // relies on.
        this.chart = ChartFactory.createTimeSeriesChart(null, "Time", "Value", datasetTemp);

        this.plot = this.chart.getXYPlot();
        this.xAxis = (DateAxis) plot.getDomainAxis();

        /* Chart font */
        Map fontAttributes = new HashMap();
        // The font is requested by family name through an attribute map. If that family is not
        // installed, AWT falls back to a default font and the chart still renders.
        fontAttributes.put(TextAttribute.FAMILY, "\u5fae\u8f6f\u96c5\u9ed1");
        fontAttributes.put(TextAttribute.SIZE, 12);
        fontAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        // Kept in chartFont so the axes and legends created later by setupYAxis, setupXAxis and
        // updateLegendHistory get the same font.
        chartFont = Font.getFont(fontAttributes);

        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);
        chart.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(null);
        // JFreeChart's own panning is off. Dragging is handled by onDragMoved, which clamps to the
        // data range.
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        // setupPlotAppearance runs again after each data load, because setupXAxis replaces the
        // domain axis and its line paint goes with it.
        setupPlotAppearance();
        updateLegendHistory(this.chart);

        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        canvas.setCache(false);
        // These consume-only handlers stop presses, drags and releases from reaching JFreeChart's
        // own mouse handling until attachDragListener replaces them. Each setOn setter keeps only
        // one handler, so the replacement discards these.
        canvas.setOnMousePressed(OldHistoryGraphController::consumeMousePressed);
        canvas.setOnMouseDragged(OldHistoryGraphController::consumeMouseDragged);
        canvas.setOnMouseReleased(OldHistoryGraphController::consumeMouseReleased);
        canvas.setOnScroll(OldHistoryGraphController::consumeChartScroll);
        // Added as a filter, so the request is consumed in the capture phase before the viewer can
        // open its context menu. Unlike the handlers above, nothing in this class replaces or
        // removes it.
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, OldHistoryGraphController::consumeContextMenu);

        // Transparent overlay for the crosshair and hover label
        overlayPane = new Pane();
        // With pickOnBounds off and mouse transparency on, mouse events fall through the overlay
        // to the viewer, whose move handler drives the crosshair.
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

        // The viewer lies below, the overlay above it
        StackPane chartStack = new StackPane();
        chartStack.getChildren().addAll(viewer, overlayPane);

        // Bound rather than set once, so the chart follows container resizes.
        chartStack.prefWidthProperty().bind(chartContainer.widthProperty());
        chartStack.prefHeightProperty().bind(chartContainer.heightProperty());

        // Removes the chart of any previous record before adding the new stack.
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(chartStack);

        // Lay out first, then clear and redraw the canvas before setting up the axis bounds
        javafx.application.Platform.runLater(() -> {
            chartStack.layout();

            viewer.getCanvas().getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            viewer.getCanvas().getGraphicsContext2D().fillRect(0, 0, viewer.getCanvas().getWidth(), viewer.getCanvas().getHeight());
            viewer.getCanvas().draw();

            // By the time this runnable executes, refreshUI has finished, including
            // loadFullDataForChart. initAxisBounds therefore sees filled series; run directly here
            // it would find them empty.
            initAxisBounds();
            // Replaces the consume-only press, drag and release handlers with the panning
            // handlers.
            attachDragListener();
        });
        // Replaces consumeChartScroll at once, so wheel zoom works before the deferred drag
        // handlers are attached.
        setupMouseWheelZoom();
        setupCrosshair(deviceInfoDTO, fullDataPoints);

    }

    // Crosshair and value tooltip
    public void setupCrosshair(DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> fullDataPoints) {
        // setOnMouseMoved keeps only the last handler, so each call replaces the previous list and
        // device; after a range query the crosshair searches the queried points. The handlers sit
        // on the viewer because the overlay passes events through.
        viewer.setOnMouseMoved(event -> updateCrosshair(fullDataPoints, deviceInfoDTO, event));

        viewer.setOnMouseExited(this::hideCrosshair);
    }





    /**
     * 生成标签文本
     *
     * @return 标签
     */
    private String generateLabel(DataPointDTO nearest, DeviceInfoDTO deviceInfoDTO) {
        // Builds the hover text. Pause values take priority over error values, and either one
        // replaces the readings and the time line. Otherwise the lines follow the device property
        // (0 temperature, 1 humidity with temperature as fallback, 2 both, anything else
        // temperature), each formatted with Locale.US so the decimal separator is a dot. A time
        // line is then appended.
        ResourceBundle resources = LanguageUtils.getResourceBundle();

        if (nearest == null) {
            return resources.getString("chart.label.notData");
        }

        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        DateTimeFormatter formatter = getDateFormatter();
        String timeZone = deviceInfoDTO.getTimeZone();
        // The stored time is converted into the device zone before formatting, matching the
        // table's zone-aware cells.
        String time = DataInfoUtils.convertToDisplayTime(nearest.getDataTime(), timeZone)
                .format(formatter);

        BigDecimal temp = nearest.getTemperature();
        BigDecimal hum = nearest.getHumidity();

        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        StringBuilder tooltipText = new StringBuilder();

        // 检查是否为特殊值
        boolean hasTempPauseValue = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.9)) == 0
        );

        // compareTo ignores scale, so 1111.10 matches 1111.1. These checks are exact, without the
        // 0.1 tolerance of isSpecialValue. The Fahrenheit-side values are checked for temperature
        // only.
        boolean hasTempErrorValue = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.96)) == 0
        );

        // Humidity is checked only against the two Celsius-side values.
        boolean hasHumPauseValue = hasHum && hum.compareTo(BigDecimal.valueOf(2222.2)) == 0;
        boolean hasHumErrorValue = hasHum && hum.compareTo(BigDecimal.valueOf(1111.1)) == 0;

        // 1. 暂停功能：当温度或湿度为暂停值时显示"Pause"
        if (hasTempPauseValue || hasHumPauseValue) {
            tooltipText.append("Pause");
        }
        // 2. 错误信息功能：当温度或湿度为错误值时显示"Error"
        else if (hasTempErrorValue || hasHumErrorValue) {
            tooltipText.append("Error");
        }
        // 3. 正常数据显示逻辑
        else {
            // Read on every hover, so a unit change shows up on the next mouse move.
            String unit = SettingsManager.getInstance().getEffectiveTempUnit();

            switch (deviceProperty) {
                case 0: // 温度设备
                    if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        // The raw value is treated as Celsius and converted for display, the same
                        // conversion updateChartSeries applies to the series.
                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    break;

                case 1: // 湿度设备
                    if (hasHum) {
                        tooltipText.append(String.format(Locale.US, resources.getString("chart.label.humidity"),
                                hum.doubleValue()));
                    } else if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    break;

                case 2: // 温湿度通用设备
                    if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    if (hasHum) {
                        // The newline separates the readings only when both exist, so a point with
                        // humidity but no temperature starts with the humidity line.
                        if (hasTemp) tooltipText.append("\n");
                        tooltipText.append(String.format(Locale.US, resources.getString("chart.label.humidity"),
                                hum.doubleValue()));
                    }
                    break;

                default: // 其他设备按温度显示
                    if (hasTemp) {
                        double tempValue = temp.doubleValue();
                        String tempFormat = "chart.label.temperatureC";

                        if ("°F".equals(unit)) {
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                            tempFormat = "chart.label.temperatureF";
                        }
                        tooltipText.append(String.format(Locale.US, resources.getString(tempFormat), tempValue));
                    }
                    break;
            }

            // 确保有内容显示
            if (tooltipText.length() == 0) {
                // Reached when the reading the device property asks for is missing. The time line
                // is then left out too.
                return resources.getString("chart.label.notData");
            }

            // Example: property 2 with both readings gives three lines: temperature, humidity,
            // then the time label followed by the formatted time.
            tooltipText.append("\n").append(resources.getString("chart.label.time")).append(time);
        }

        return tooltipText.toString();
    }

    /**
     * Binary search for the point nearest mouseX (epoch milliseconds); dataPoints must be sorted
     * by time, ascending. Each probed time is converted with the given zone exactly as the series
     * x values were. Example: points at 0, 60000 and 120000 ms with mouseX 70000. Mid 1 is 10000
     * away and moves left to 2; mid 2 is 50000 away and moves right to 1; the loop ends and the
     * 60000 point is returned.
     */
    private DataPointDTO findNearestXValue(double mouseX, List<DataPointDTO> dataPoints, String timeZone) {
        // An empty list returns null, which updateCrosshair treats as nothing to show.
        if (dataPoints.isEmpty()) return null;

        int left = 0;
        int right = dataPoints.size() - 1;
        DataPointDTO nearestPoint = null;
        double nearestDistance = Double.MAX_VALUE;

        while (left <= right) {
            int mid = (left + right) / 2;
            DataPointDTO current = dataPoints.get(mid);
            // ZoneId.of throws on a null or unknown zone id, so the device zone must be set.
            double currentX = current.getDataTime().atZone(ZoneId.of(timeZone))
                    .toInstant().toEpochMilli();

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
     * 设置鼠标滚轮实现X坐标范围调整功能
     */
    private void setupMouseWheelZoom() {
        // setOnScroll replaces the consume-only handler installed in createChart.
        canvas.setOnScroll(event -> onMouseWheelZoom(event));
    }

    /**
     * Stores the first and last x of the temperature collection as pan limits. XYSeries keeps
     * items sorted by x by default, so these are the minimum and maximum. With no temperature
     * items, the bounds from setupXAxis are left untouched.
     */
    private void initAxisBounds() {
        int count = tempSeries.getItemCount();
        if (count >= 1) {
            final double firstX = datasetTemp.getXValue(0, 0);
            final double lastX = datasetTemp.getXValue(0, count - 1);

            // 存储原始范围
            initialLowerBound = firstX;
            initialUpperBound = lastX;

            // 初始化Plot坐标轴
            ValueAxis domainAxis = plot.getDomainAxis();

            // 避免重复初始化
            if (domainAxis.getLowerBound() >= domainAxis.getUpperBound() || Double.isNaN(domainAxis.getLowerBound())) {
                // Only an empty or NaN axis range is overwritten, so a range already set by
                // setupXAxis stays.
                domainAxis.setRange(initialLowerBound, initialUpperBound);
            }

        }
    }

    // 重绘画布
    private void redrawCanvas() {
        // Paints the canvas white before ChartCanvas.draw so nothing of the previous frame shows
        // through. It is used after each drag step.
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(javafx.scene.paint.Color.WHITE);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    /**
     * 添加拖拽监听器到 ChartCanvas 上。
     *
     * <p>此方法为 {@link ChartCanvas} 设置了鼠标按下、拖动和释放事件处理器。</p>
     *
     */
    public void attachDragListener() {
        // 设置鼠标光标为默认样式
        canvas.setCursor(Cursor.DEFAULT);
        // Each setter replaces the consume-only handler from createChart.
        canvas.setOnMousePressed(event -> onDragPressed(event));
        canvas.setOnMouseDragged(event -> onDragMoved(event));
        canvas.setOnMouseReleased(event -> onDragReleased(event));
    }

    /**
     * 更新图表图例（温度图例居左，湿度图例居右）
     */
    void updateLegendHistory(JFreeChart chart) {
        // Replaces the single default legend with two: temperature on the left and humidity on the
        // right. A null chart returns at once, which covers language switches before any chart
        // exists.
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (chart == null) {
            return;
        }
        // Clears every subtitle, including both legends from an earlier call, so repeated calls do
        // not stack legends.
        chart.setSubtitles(new ArrayList<>());

        // 温度图例
        LegendItemCollection tempItems = new LegendItemCollection();
        // The first item in each group is a header: an empty rectangle in a fully transparent
        // colour, so only its text shows. The dot colours match the renderers: black and red for
        // temperature, light blue and blue for humidity.
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.temperature"), null, null, null,
                new Rectangle2D.Double(), new java.awt.Color(0, 0, 0, 0)));
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.normal"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), java.awt.Color.BLACK));
        tempItems.add(new LegendItem(resources.getString("chart.legendItem.alarm"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), java.awt.Color.RED));
        LegendTitle tempLegend = new LegendTitle(() -> tempItems);
        tempLegend.setPosition(RectangleEdge.TOP);
        tempLegend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        tempLegend.setMargin(new RectangleInsets(0, 30, 5, 0));
        if (chartFont != null) {
            tempLegend.setItemFont(chartFont);
        }

        // 湿度图例
        LegendItemCollection humItems = new LegendItemCollection();
        humItems.add(new LegendItem(resources.getString("chart.legendItem.humidity"), null, null, null,
                new Rectangle2D.Double(), new java.awt.Color(0, 0, 0, 0)));
        humItems.add(new LegendItem(resources.getString("chart.legendItem.normal"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), new java.awt.Color(0, 153, 229)));
        humItems.add(new LegendItem(resources.getString("chart.legendItem.alarm"), null, null, null,
                new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0), java.awt.Color.BLUE));
        LegendTitle humLegend = new LegendTitle(() -> humItems);
        humLegend.setPosition(RectangleEdge.TOP);
        humLegend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // 负的上边距使湿度图例与温度图例处于同一行
        humLegend.setMargin(new RectangleInsets(-23, 0, 0, 30));
        if (chartFont != null) {
            humLegend.setItemFont(chartFont);
        }

        // removeLegend drops the chart's default legend. fireChartChanged then tells listeners
        // such as the viewer to redraw.
        chart.removeLegend();
        chart.addSubtitle(tempLegend);
        chart.addSubtitle(humLegend);
        chart.fireChartChanged();
    }

    /**
     * 添加垂直标记线到指定索引处
     */
    public void addVerticalMarkLinesByIndex() {
        // Queries the record's mark list on each call. An empty or missing list returns before
        // clearDomainMarkers, so lines from an earlier call remain.
        DeviceSetDTO deviceInfoDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        List<Integer> markList = deviceInfoDTO.getMarkList();
        if (markList == null || markList.isEmpty()) {

            return;
        }

        plot.clearDomainMarkers(); // 清除已存在的垂直标记线
        int yOffset = 0;

        java.awt.Color markerColor = new java.awt.Color(19, 163, 59);

        for (int i = 0; i < markList.size(); i++) {
            int index = markList.get(i);
            // Indexes count tempSeries items. Every point of a temperature device adds exactly one
            // item, null or not, so an index equals the point's position in the loaded list. On a
            // humidity-only device tempSeries is empty and every mark is skipped. Skipped indexes
            // still advance i, so label numbers follow list position.
            if (index >= 0 && index < tempSeries.getItemCount()) {
                double xValue = tempSeries.getX(index).doubleValue();
                ValueMarker marker = new ValueMarker(xValue);
                marker.setPaint(markerColor);
                marker.setStroke(new BasicStroke(0.5f));
                marker.setLabel("Mark"+(i+1));
                marker.setLabelFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
                marker.setLabelPaint(markerColor);
                marker.setLabelBackgroundColor(new java.awt.Color(0, 0, 0, 0)); // 透明背景

                // 动态调整标签锚点
                double lowerX = plot.getDomainAxis().getLowerBound();
                // Example: axis 0 to 1000 and x 50. Since 50 is below 8 percent of 1000 (80), the
                // label is anchored top-left and extends rightward instead of being cut at the
                // left edge; later points anchor top-right. The bounds are read now, so zooming
                // afterwards does not re-anchor.
                if (xValue - lowerX < (plot.getDomainAxis().getUpperBound() - lowerX) * 0.08) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }
                // yOffset grows by 12 per drawn marker, so consecutive labels step downward: 0,
                // 12, 24 and so on.
                marker.setLabelOffset(new RectangleInsets(yOffset, 0, 0, 0)); // 设置标签的偏移量
                yOffset += 12;
                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }
    }

    /**
     * 添加警报标记线
     */
    public void addMarkers(DeviceInfoDTO Dto) {
        // 清除已存在的范围标记线
        plot.clearRangeMarkers();

        // 获取设备单位
        int rawUnit = Dto != null ? Dto.getTemperatureUnit() : 0;
        // Range markers were cleared above so old threshold lines do not remain. Thresholds are
        // converted from rawUnit (the device's stored unit, or 0 without device info) to this
        // display unit, matching the converted series values.
        String effectiveUnit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 报警点取值集合
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        // Only active alarms (status 1) draw lines: property 0 thresholds go on range axis 0 in
        // red, property 1 thresholds on axis 1 in blue and unconverted.
        for (AlarmPointDTO prop : alarmPoints) {
            // Y轴左侧范围标记
            if (prop.getAlarmStatus() == 1 && prop.getAlarmProperty() == 0) {
                BigDecimal threshold = prop.getAlarmThreshold();

                if (threshold != null) {
                    // 转换阈值单位
                    double adjustedValue = DataInfoUtils.convertAlarmThreshold(threshold, rawUnit, effectiveUnit);

                    ValueMarker marker = new ValueMarker(adjustedValue);
                    marker.setPaint(java.awt.Color.RED); // 设置红色
                    marker.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.5f, 2f}, 0.0f)); // 设置虚线样式，0.5磅宽

                    // 修改标签文本
                    String label = prop.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        // The label is the alarm label, a full-width colon, then the value as
                        // Double.toString prints it, for example 30.0.
                        marker.setLabel(label + "：" + adjustedValue);
                    } else {
                        marker.setLabel(adjustedValue + "");
                    }
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                    // Added to the foreground layer so the dashed line is drawn over the data
                    // line.
                    plot.addRangeMarker(0, marker, Layer.FOREGROUND);
                } else {
                    System.out.println("报警阈值为 null，无法添加标记线。");
                }
            } else {
                System.out.println("报警点状态无效，无法添加标记线。");
            }

            // Y轴右侧范围标记 (湿度值)
            if (prop.getAlarmStatus() == 1 && prop.getAlarmProperty() == 1) {
                BigDecimal threshold = prop.getAlarmThreshold();

                if (threshold != null) {
                    // 湿度值不需要转换单位
                    double adjustedValue = threshold.doubleValue();

                    ValueMarker marker = new ValueMarker(adjustedValue);
                    marker.setPaint(java.awt.Color.BLUE); // 设置蓝色
                    marker.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.5f, 2f}, 0.0f)); // 设置虚线样式，0.5磅宽

                    // 修改标签文本
                    String label = prop.getAlarmLabel();
                    if (label != null && !label.isEmpty()) {
                        marker.setLabel(label + "：" + adjustedValue);
                    } else {
                        marker.setLabel(adjustedValue + "");
                    }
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
     * Refills both series from dataPoints, then rebuilds axes, renderers and the crosshair. This
     * order matters: setupYAxis reads the series' min and max and sizes the renderer colour arrays
     * to the item count, and setupXAxis reads their x range. Notifications stay off while items
     * are added so the chart is not redrawn per item; turning them back on fires one change event.
     */
    public void updateChartSeries(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> dataPoints) {
        // 1. 禁用通知，避免重复重绘
        tempSeries.setNotify(false);
        humSeries.setNotify(false);

        // 2. 清空已有数据
        tempSeries.clear();
        humSeries.clear();

        // 0 is temperature only, 1 humidity only, 2 both. The branches below fill only the series
        // that the property uses.
        int deviceProperty = deviceInfoDTO.getDeviceProperty();

        // 获取有效单位
        String effectiveUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        boolean isFahrenheit = "°F".equals(effectiveUnit);

        // 3. 数据处理
        List<DataPointDTO> originalDataPoints = dataPoints; // 原始数据
        if (originalDataPoints.isEmpty()) {
            System.out.println("No data points available.");
        } else {
            for (DataPointDTO point : originalDataPoints) {
                // The stored LocalDateTime is read as a time in the device zone and turned into
                // epoch milliseconds. findNearestXValue and the range query use the same
                // conversion.
                double time = point.getDataTime().atZone(ZoneId.of(deviceInfoDTO.getTimeZone()))
                        .toInstant().toEpochMilli();

                BigDecimal temp = point.getTemperature();
                BigDecimal hum = point.getHumidity();

                // 处理温度数据
                if (deviceProperty == 0 || deviceProperty == 2) {
                    // A null reading also counts as special, so every point of a temperature
                    // device adds exactly one item and gaps sit at the right positions for
                    // index-based marks.
                    if (isSpecialValue(temp)) {
                        // 添加null值使曲线断开
                        tempSeries.add(time, null);
                    } else if (temp != null) {
                        double tempValue = temp.doubleValue();

                        // 如果需要转换为华氏度
                        if (isFahrenheit) {
                            // 使用DataInfoUtils的转换方法
                            tempValue = DataInfoUtils.celsiusToFahrenheit(temp).doubleValue();
                        }

                        tempSeries.add(new XYDataItem(time, tempValue));
                    }
                }

                // 处理湿度数据
                if (deviceProperty == 1 || deviceProperty == 2) {
                    if (isSpecialValue(hum)) {
                        // 添加null值使曲线断开
                        humSeries.add(time, null);
                    } else if (hum != null) {
                        humSeries.add(new XYDataItem(time, hum.doubleValue()));
                    }
                }
            }
        }

        // 4. 重新启用通知，触发一次重绘
        tempSeries.setNotify(true);
        humSeries.setNotify(true);
        setupYAxis(alarmPoints, deviceProperty,deviceInfoDTO);
        // setupXAxis replaces the domain axis, which resets any zoom or pan to the full data
        // range.
        setupXAxis();
        setupPlotAppearance();
        setupCrosshair(deviceInfoDTO, dataPoints);
    }

    /**
     * Returns true for null and for any value within 0.1 of the six special values, which
     * getSpecialValueType groups into pause and error. Example: 2222.25 is 0.05 from 2222.2 and
     * counts as special; 25.0 does not. The tolerance also covers the rounding of doubleValue.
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
     * Uses the same tolerance as isSpecialValue but returns PAUSE or ERROR, checking the pause
     * values first. Null input and ordinary readings give null.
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

    /**
     * Puts both picker pairs back to the full range saved by updateDatePicker and redraws the
     * chart from the full list. The table is left as it is.
     */
    private void resetButtonGraphClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);

        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadFullDataForChart(fullDataPoints);
    }
    /**
     * Does the same picker reset, then reloads the table from the full list. The chart keeps its
     * current range.
     */
    private void resetButtonListClick() {
        startDatePickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDatePickerHistory.setRawDateTimeValue(initialEndDateTime);

        startDateListPickerHistory.setRawDateTimeValue(initialStartDateTime);
        endDateListPickerHistory.setRawDateTimeValue(initialEndDateTime);
        loadData(fullDataPoints);
    }



    /**
     * Reloads the chart from a full list. Alarms, device info and device settings come from the
     * per-record caches, and only missing ones are queried; then mark lines are added and the
     * series refilled.
     */
    private void loadFullDataForChart(List<DataPointDTO> fullDataPoints) {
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
        // The device settings object must exist, because its mark list drives the vertical lines.
        List<Integer> markList = deviceSetDTOList.getMarkList();
        List<DataPointDTO> data = fullDataPoints;
        
        // An empty list returns before any chart change, so the previous plot stays visible.
        if (data.isEmpty()) {
            LoggingUtils.warn("曲线图数据为空: historyId={}", historyId);
            return;
        }

        // Marks are placed before updateChartSeries refills tempSeries, so they use the item
        // positions of the series as it stood. refreshUI calls addVerticalMarkLinesByIndex() again
        // once the series are full.
        addVerticalMarkLinesByIndex(markList);
        updateChartSeries(alarmPointDTO, deviceInfoDTO, data);
    }


    /**
     * Creates a new temperature axis on each call, labelled with the current unit. Its range is
     * widened to include every active temperature threshold and then padded by 5 units on each
     * side.
     */
    void setupYAxis(List<AlarmPointDTO> alarmPointDTO,  int chartType,DeviceInfoDTO deviceInfoDTO) {
        // 获取当前语言资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The device's stored unit, 0 without device info, from which thresholds are converted to
        // currentUnit.
        int deviceUnit = deviceInfoDTO != null ? deviceInfoDTO.getTemperatureUnit() : 0;
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // 温度轴（左侧Y轴，索引0）
        yAxisTemp = new NumberAxis(bundle.getString("yAxis.temperature") + " (" + currentUnit + ")");
        double minTemp=tempSeries.getMinY();
        double maxTemp=tempSeries.getMaxY();

        // Starting at the infinities means that, with no active threshold, the comparisons below
        // fall back to the data extremes.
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
        // Example: data from 18 to 26 with thresholds 10 and 30 gives 5 to 35. With no thresholds
        // it gives 13 to 31.
        if (minBound < minTemp) {
            minTemp=  minBound - 5;
        }else{
            minTemp=minTemp-5;
        }
        if (maxBound > maxTemp){
            maxTemp=maxBound + 5;
        }else {maxTemp=maxTemp +5;}
      yAxisTemp.setRange( minTemp,  maxTemp);
        // Always eleven tick steps across the range; 5 to 35 gives steps of about 2.73.
        yAxisTemp.setTickUnit(new NumberTickUnit((maxTemp- minTemp) / 11));
       yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0")); // 设置刻度值保留一位小数
      yAxisTemp.setAutoRange(false); // 禁用自动范围，使用固定范围
        if (chartFont != null) {
           yAxisTemp.setLabelFont(chartFont);
           yAxisTemp.setTickLabelFont(chartFont);
        }
        // 湿度轴（右侧Y轴，索引1）
        yAxisHum = new NumberAxis(bundle.getString("yAxis.humidity"));
        // Humidity always uses a fixed 0 to 100 axis, whatever the data.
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
           // Temperature only: dataset slot 0 and axis 0 both carry temperature. Each call builds
           // a new renderer, so the alarm colour array matches the current items.
           plot.setDataset(0, datasetTemp);
           plot.setRenderer(0, createTempRenderer( alarmPointDTO,  deviceInfoDTO ));
           plot.mapDatasetToRangeAxis(0, 0);
        } else if (chartType == 1){
            // 仅显示湿度：将Y轴设置为湿度轴（映射到dataset索引0）
            plot.setRangeAxis(0, yAxisHum);
            // Humidity only: the humidity collection takes slot 0, and the humidity axis becomes
            // the left axis.
            plot.setDataset(0, datasetHum);
            plot.setRenderer(0, createHumRenderer(alarmPointDTO));
            plot.mapDatasetToRangeAxis(0, 0);
        } else {
            // 同时显示：温度使用Y轴0，湿度使用Y轴1
           plot.setRangeAxis(0, yAxisTemp);
            plot.setDataset(0, datasetTemp);
            plot.setRenderer(0, createTempRenderer(alarmPointDTO, deviceInfoDTO));
            plot.mapDatasetToRangeAxis(0, 0);

            // Both: humidity goes to slot 1 on a second axis, which XYPlot places opposite the
            // primary axis when no location is set.
            plot.setRangeAxis(1, yAxisHum);
           plot.setDataset(1, datasetHum);
            plot.setRenderer(1, createHumRenderer(alarmPointDTO));
            plot.mapDatasetToRangeAxis(1, 1);
        }
        // White axis lines on the white background hide the lines while keeping the ticks and
        // labels.
        yAxisTemp.setAxisLinePaint(Color.WHITE);  // 左侧坐标轴线颜色
        yAxisHum.setAxisLinePaint(Color.WHITE);   // 右侧坐标轴线颜色
    }

    /**
     * Flags each temperature item once, when the renderer is built, as over limit if any active
     * temperature alarm is exceeded. Type 1 is an upper limit crossed by a larger value; type 0 is
     * a lower limit crossed by a smaller one. Example: an upper threshold of 30 flags 31 but not
     * 29. Null-y gap items read as NaN, and NaN comparisons are false, so gaps are not flagged.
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
                    // Thresholds are converted from the device unit to the displayed unit, because
                    // item values were converted when the series was filled.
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

        // Lines and shapes are both enabled; getItemShapeVisible below then hides shapes when too
        // many points are on screen.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {

            @Override
            public Paint getItemPaint(int series, int item) {
                // Item indexes outside the flag array get the normal colour.
                if (item >= 0 && item < overLimit.length) {
                    return overLimit[item] ? Color.RED : Color.BLACK;
                }
                return Color.BLACK;
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // Estimates the number of points on screen as itemCount times the visible share of
                // the full x span, and shows point shapes only below 500. Example: 2000 points
                // over 10 days with 2 days visible gives 400, so dots appear; 3 days gives 600, so
                // only the line is drawn.
                double visibleRange = plot.getDomainAxis().getRange().getLength();
                double totalRange = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1)
                        - datasetTemp.getXValue(0, 0);
                int visibleCount = (int) ((tempSeries.getItemCount() * visibleRange) / totalRange);
                return visibleCount < 500;
            }
        };

        // 统一设置线条和点的样式
                renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        // Round caps and joins for the 1-pixel line. The shape set above is a small circle about
        // 1.5 pixels wide.
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        return renderer;
    }
    /**
     * Uses the same scheme for humidity. Thresholds are compared as stored, with no unit
     * conversion; over-limit items are blue and the others the lighter blue also used in the
     * legend. Every active humidity alarm needs a non-null threshold here, since doubleValue is
     * called on it directly.
     */
    private   XYLineAndShapeRenderer  createHumRenderer(List<AlarmPointDTO> alarmPointDTO ) {
        int n = datasetHum.getItemCount(0);
        boolean[] overLimit = new boolean[n];

        Color myBlue= new Color(0,153,229);
        for (int i = 0; i < n; i++) {
            double yHum = datasetHum.getYValue(0, i);

            for (AlarmPointDTO alarm : alarmPointDTO) {
                if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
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
                // Same 500-point visibility rule as the temperature renderer, based on the
                // humidity collection's own span.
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


    /**
     * Builds a new time axis on each data load, using the current date format and the effective
     * time zone for tick labels, and sets its range to the full data span. The span comes from
     * tempSeries, or from humSeries when there is no temperature item, so humidity-only records
     * still get correct bounds. The bounds are also stored as pan limits, and installing the axis
     * discards any earlier zoom.
     */
    void setupXAxis() {
        // 获取当前语言资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        DeviceDataRepository.queryOldDeviceInfo(historyId);
        String currentFormat = DateFormatManager.getInstance().getFormatString();
            xAxis = new DateAxis(bundle.getString("yAxis.time"));
            SimpleDateFormat sdf = new SimpleDateFormat(currentFormat);
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
            // 简单保存边界值用于重置
            XYSeries boundsSeries = tempSeries.getItemCount() > 0 ? tempSeries : humSeries;
            initialLowerBound = boundsSeries.getMinX();
            initialUpperBound = boundsSeries.getMaxX();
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
        // Follows the same drawing rules as the no-argument version, but with a caller-supplied
        // list. Null or empty returns before existing lines are cleared.
        if (markList == null || markList.isEmpty()) return;

        plot.clearDomainMarkers();

        int labelOffsetCounter = 0;

        // Out-of-range indexes, including every index while tempSeries is still empty, are skipped
        // without using a label offset; label numbers still follow list position.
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

            // Same anchor choice as the no-argument version: a marker within the first 8 percent
            // of the visible span gets a top-left anchored label so it is not cut at the left
            // edge.
            double domainMin = plot.getDomainAxis().getLowerBound();
            double domainMax = plot.getDomainAxis().getUpperBound();
            double totalDomainRange = domainMax - domainMin;
            double currentPosition = xTime - domainMin;

            if (currentPosition < totalDomainRange * 0.08) {
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            } else {
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            }

            marker.setLabelOffset(new RectangleInsets(labelOffsetCounter, 0.0, 0.0, 0.0));
            labelOffsetCounter += 12;

            plot.addDomainMarker(marker, Layer.FOREGROUND);
        }
    }


    /**
     * Applies the plot's visual settings. It must run after setupXAxis, because the domain axis
     * line paint belongs to the axis object that setupXAxis replaces.
     */
    private void setupPlotAppearance() {
        plot.setBackgroundPaint(Color.WHITE);                     // 绘图区背景色
        plot.setOutlinePaint(Color.WHITE);
plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }


    /**
     * Queries device info and settings for deviceId, flags the marked points, numbers them, then
     * configures the columns. The observable list is a new list holding the same point objects, so
     * the isMark values read below are those on the caller's points. Example: marked points with
     * data numbers 5 and 9 map 5 to Mark1 and 9 to Mark2.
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
    }  // 缓存设备信息

    /**
     * 配置表格列
     */
    private void configureHistoryTableColumns(DeviceInfoDTO currentDeviceInfo, Map<Integer, String> markMap) {
        // 获取当前本地化资源
        ResourceBundle resources = LanguageUtils.getResourceBundle();

        // 获取用户配置的日期格式
        DateTimeFormatter dateTimeFormat = getDateFormatter();
        // 当前温度单位
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());

        // 时间列
        dataTimeHistory.setCellValueFactory(cellData -> displayTimeValue(cellData));
        // The formatter is captured now. updateDateFormatDisplay later swaps this factory for a
        // zone-aware one.
        dataTimeHistory.setCellFactory(column -> createTimeCell(dateTimeFormat, column));
        // 温度列（按所选温度单位显示）
        temperatureHistory.setCellValueFactory(cellData -> temperatureValue(isFahrenheit, cellData));
        // The Fahrenheit flag is captured when the columns are configured, so a unit switch needs
        // this method to run again. Conversion happens in the value factory; the cell factory only
        // formats.
        temperatureHistory.setCellFactory(column -> createTemperatureCell(resources, column));
        // 湿度列
        humidityHistory.setCellValueFactory(cellData -> humidityValue(cellData));
        // Humidity cells recognise only the two Celsius-side special values. Temperature cells
        // also check the Fahrenheit-side ones, because the value factory converts every non-null
        // reading, special ones included.
        humidityHistory.setCellFactory(column -> createDecimalCell(resources, column));
        // 标记列
        mark.setCellValueFactory(cellData -> mappedNameValue(markMap, cellData));
        // Unmarked points map to an empty string. The map is read on each cell update, so
        // refilling it and refreshing the table updates the labels.
        mark.setCellFactory(column -> createHistoryCell(column));
        // 根据设备属性动态调整列可见性
        if (currentDeviceInfo != null) {

            int deviceProperty = currentDeviceInfo.getDeviceProperty();

            // Property 1 hides temperature and property 0 hides humidity. 2 and any other value
            // show both columns.
            temperatureHistory.setVisible(deviceProperty != 1);
            humidityHistory.setVisible(deviceProperty != 0);

        }
        // Constrained resizing spreads column widths over the table width, so hidden columns give
        // their space to the visible ones.
        dataPointTableHistory.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Sets the placeholder label again after a language change. The table shows it whenever its
     * item list is empty.
     */
    private void updatePlaceholderHistory() {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // 更新表格占位文字
        placeholderLabelHistory.setText(resources.getString("chart.label.notData"));
        dataPointTableHistory.setPlaceholder(placeholderLabelHistory);
    }

    // ==================== 历史数据加载 ====================
    /**
     * 加载历史数据：标记数据点，按标记筛选后交给分页显示
     */
    public void loadData(List<DataPointDTO> dataPoints) {
        // Queries the record's mark list, flags the given points, optionally keeps only marked
        // ones, and hands the result to the pagination helper. A historyId of zero or less does
        // nothing.
        if (historyId <= 0) return;

        DeviceSetDTO oldDeviceInfo = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        // The flags are set on the caller's point objects, so fullDataPoints carries them
        // afterwards.
        DataInfoUtils.markDataPoints(dataPoints, oldDeviceInfo.getMarkList());
        List<DataPointDTO> dataToShow;
        if (markFilter.isSelected()) {
            dataToShow = dataPoints.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        } else dataToShow = dataPoints;
        paginationHelper.setData(dataToShow);
    }

    @FXML
    private void inquireButtonClickHistory() {
        // 获取用户选择的开始和结束时间
        LocalDateTime startDate = startDatePickerHistory.getDateTimeValue();
        LocalDateTime endDate = endDatePickerHistory.getDateTimeValue();

        // Graph query: both pickers must hold a value and the start must not be after the end. A
        // missing value returns silently; a reversed range shows a warning.
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // 验证日期逻辑
        if (startDate != null && endDate != null) {
            if (startDate.isAfter(endDate)) {
                LoggingUtils.warn("开始时间不能晚于结束时间.");
                showAlert(resources.getString("chart.alert.title.inquire"), resources.getString("chart.alert.content.inquire"));
                return;
            }
        } else {
            return;
        }

        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDate, endDate);

        // Picker values are in display time. They are converted back with the device zone so they
        // can be compared with the stored data times.
        String timezone = cachedDeviceInfo != null ? cachedDeviceInfo.getTimeZone() : null;
        if (timezone == null && historyId > 0) {
            DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            timezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        }
        LocalDateTime newStart = DataInfoUtils.convertFromDisplayTime(startDate, timezone);
        LocalDateTime newEnd = DataInfoUtils.convertFromDisplayTime(endDate, timezone);

        // 启动后台线程查询
        new Thread(() -> {
            // The query runs on a new thread so the FX thread stays responsive. Any exception is
            // only logged, and the chart keeps its previous content.
            try {
                // 从数据库查询
                List<DataPointDTO> newDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, newStart, newEnd);

                // 按时间排序
                newDataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));

                // 优先使用缓存的设备信息和报警点，没有缓存时在后台线程中查询
                final DeviceInfoDTO device;
                final List<AlarmPointDTO> alarmPoints;

                // The cache fields are read from this worker thread; when a field is empty, the
                // device or alarms are queried here instead of on the FX thread.
                if (this.cachedDeviceInfo != null) {
                    device = this.cachedDeviceInfo;
                } else {
                    device = DeviceDataRepository.queryOldDeviceInfo(historyId);
                }

                if (this.cachedAlarmPoints != null) {
                    alarmPoints = this.cachedAlarmPoints;
                } else {
                    alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
                }

                // 在UI线程中执行所有更新
                Platform.runLater(() -> {
                    // 禁用系列通知，批量更新时提升性能
                    tempSeries.setNotify(false);
                    // All series and axis changes happen inside this runnable, on the FX thread,
                    // which is also where the chart is drawn from.
                    humSeries.setNotify(false);
                    // 清空现有数据
                    tempSeries.clear();
                    humSeries.clear();

                    if (!newDataPoints.isEmpty()) {

                        int deviceProperty = device.getDeviceProperty();

                        // Uses the same epoch-millisecond conversion as updateChartSeries, so
                        // zoom, drag and the crosshair stay consistent.
                        for (DataPointDTO dp : newDataPoints) {
                            // 用时间戳作为X值
                            double xValue = dp.getDataTime().atZone(ZoneId.of(device.getTimeZone())).toInstant().toEpochMilli();
                            BigDecimal tempCelsius = dp.getTemperature();
                            BigDecimal hum = dp.getHumidity();

                            // 处理温度
                            if (deviceProperty == 0 || deviceProperty == 2) {
                                // Unlike updateChartSeries, the unit is read for each point.
                                // Special and null readings still become null-y gap items.
                                if (tempCelsius != null && !isSpecialValue(tempCelsius)) {
                                    tempSeries.add(xValue, "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit())
                                            ? DataInfoUtils.celsiusToFahrenheit(tempCelsius).doubleValue() : tempCelsius.doubleValue());
                                } else {
                                    tempSeries.add(xValue, null);
                                }
                            }

                            // 处理湿度
                            if (deviceProperty == 1 || deviceProperty == 2) {
                                if (hum != null && !isSpecialValue(hum)) {
                                    humSeries.add(xValue, hum.doubleValue());
                                } else {
                                    humSeries.add(xValue, null);
                                }
                            }
                        }
                    }

                    // 允许系列通知
                    tempSeries.setNotify(true);
                    // Turning notifications back on fires the change event. The calls that follow
                    // rebuild threshold lines, axes, renderers and the crosshair for the queried
                    // subset, and mark indexes then count positions within that subset.
                    humSeries.setNotify(true);

                    // 重新添加标记点
                    addMarkers(device);

                    // 更新Y轴（纵坐标）
                    setupYAxis(alarmPoints, device.getDeviceProperty(), device);

                    // 更新X轴（横坐标）
                    setupXAxis();

                    // 更新绘图外观
                    setupPlotAppearance();
                    // 重新应用十字准星
                    setupCrosshair(device, newDataPoints);
                    // 重新添加标记竖线
                    addVerticalMarkLinesByIndex();

                    // 强制重绘
                    if (chartPanel != null) {
                        chartPanel.repaint();
                    } else {
                        System.err.println("Warning: chartPanel is null, skipping repaint.");
                    }
                });
            } catch (Exception e) {
                LoggingUtils.error("查询曲线图数据异常", e);
            }
        }).start();
    }

    @FXML
    private void inquireButtonListClickHistory() {
        // 获取用户选择的开始和结束时间
        LocalDateTime startDate = startDateListPickerHistory.getDateTimeValue();
        LocalDateTime endDate = endDateListPickerHistory.getDateTimeValue();

        // 验证日期逻辑
        if (startDate != null && endDate != null) {
            if (startDate.isAfter(endDate)) {
                showAlert("查询失败", "开始时间不能晚于结束时间");
                return;
            }
        }

        // Unlike the graph query, this runs synchronously on the FX thread, and a missing picker
        // value does not stop it; the order check applies only when both values are set.
        DeviceInfoDTO deviceInfo = cachedDeviceInfo != null ? cachedDeviceInfo : DeviceDataRepository.queryOldDeviceInfo(historyId);
        String timezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        LocalDateTime newStart = DataInfoUtils.convertFromDisplayTime(startDate, timezone);
        LocalDateTime newEnd = DataInfoUtils.convertFromDisplayTime(endDate, timezone);

        // The result is filtered again to the inclusive range and sorted by time before marking.
        List<DataPointDTO> newDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, newStart, newEnd).stream()
                .filter(dp -> !dp.getDataTime().isBefore(newStart) && !dp.getDataTime().isAfter(newEnd))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());
        // markNumberMap is not rebuilt here. It is keyed by data number from the full record, so
        // marked rows in the subset keep their labels.
        DataInfoUtils.markDataPoints(newDataPoints, DeviceDataRepository.queryDeviceSetInfoOld(historyId).getMarkList());

        List<DataPointDTO> dataToShow;
        if (markFilter.isSelected()) {
            dataToShow = newDataPoints.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        } else dataToShow = newDataPoints;
        paginationHelper.setData(dataToShow);
    }

    /**
     * Sets all four pickers to the first and last point times, converted to display time with the
     * device zone, and stores them for the reset buttons. The list must be non-empty and ordered
     * by time, since the first and last elements are read. Converters are applied afterwards so
     * the text fields format the new values.
     */
    public void updateDatePicker(List<DataPointDTO> dataPoints) {
        DeviceInfoDTO oldDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);

        LocalDateTime newStart = dataPoints.get(0).getDataTime();
        LocalDateTime newEnd = dataPoints.get(dataPoints.size() - 1).getDataTime();

        String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateFormat);

        // Without device info the zone stays null and is passed on as null.
        String timezone = oldDeviceInfo != null ? oldDeviceInfo.getTimeZone() : null;
        LocalDateTime startUtcDate = DataInfoUtils.convertToDisplayTime(newStart, timezone);
        LocalDateTime endUtcDate = DataInfoUtils.convertToDisplayTime(newEnd, timezone);
        this.initialStartDateTime = startUtcDate;
        this.initialEndDateTime = endUtcDate;

        startDatePickerHistory.setRawDateTimeValue(startUtcDate);
        endDatePickerHistory.setRawDateTimeValue(endUtcDate);
        startDateListPickerHistory.setRawDateTimeValue(startUtcDate);
        endDateListPickerHistory.setRawDateTimeValue(endUtcDate);

        setDatePickerFormat(startDatePickerHistory, dtf, dateFormat);
        setDatePickerFormat(endDatePickerHistory, dtf, dateFormat);
        setDatePickerFormat(startDateListPickerHistory, dtf, dateFormat);
        setDatePickerFormat(endDateListPickerHistory, dtf, dateFormat);
    }

    /**
     * Installs a converter for one picker. For a DateTimePicker, toString ignores the date
     * argument and prints the picker's full date-time with the full pattern; other pickers print
     * the date with the date-only pattern. fromString parses text containing a space as a
     * date-time and keeps the date part, and other text as a date. Unparsable text keeps the
     * current value instead of clearing it. The full pattern is captured when the converter is
     * installed.
     */
    private void setDatePickerFormat(DatePicker dp, DateTimeFormatter fmtDate, String dateFormat) {
        DateTimeFormatter fmtDateTime = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        dp.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (dp instanceof DateTimePicker) {
                    LocalDateTime dateTime = ((DateTimePicker) dp).getDateTimeValue();
                    return dateTime != null ? dateTime.format(fmtDateTime) : "";
                } else return (date != null) ? date.format(fmtDate) : "";
            }

            @Override
            public LocalDate fromString(String string) {
                if (string == null || string.isEmpty()) return null;
                try {
                    if (string.contains(" "))
                        return LocalDateTime.parse(string, fmtDateTime).toLocalDate();
                    else return LocalDate.parse(string, fmtDate);
                } catch (Exception e) {
                    return dp.getValue();
                }
            }
        });
        // Example: a date-only pattern of dd/MM/yyyy gives the prompt DD/MM/YYYY.
        dp.setPromptText(dateFormat.toUpperCase());
    }

    /**
     * Shows a modal warning with one translated confirm button and blocks until it is closed. The
     * caller's title and message are shown as given.
     */
    private void showAlert(String title, String message) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // 创建警告对话框
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // 自定义确认按钮
        ButtonType okButton = new ButtonType(resources.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Export-image button entry point; delegates to exportChartToImage.
     */
    public void exportPictureHistory() {
        exportChartToImage();
    }

    /**
     * 导出图表为图片
     */
    public void exportChartToImage() {
        // Without a chart or viewer there is nothing to render, so it returns quietly.
        if (chart == null) {
            return;
        }
        if (viewer == null) {
            return;
        }

        int width = (int) viewer.getWidth();
        int height = (int) viewer.getHeight();

        // Renders the chart again through AWT at the viewer's current pixel size instead of
        // copying the canvas, so the crosshair overlay is not included.
        BufferedImage image = chart.createBufferedImage(width, height);

        // 选择保存位置
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));
        DeviceInfoDTO  oldDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceSn = null;
        if (oldDeviceInfo != null) {
            deviceSn = oldDeviceInfo.getDeviceSn();
        }
        String name = deviceSn != null ? deviceSn : "chart";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Default name: the serial number (or chart when unknown), an underscore, and a 14-digit
        // timestamp from the local clock.
        fileChooser.setInitialFileName(name + "_" + LocalDateTime.now().format(formatter) + ".png");
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());

        if (file != null) {
            try {
                // 确保文件扩展名为.png
                if (!file.getName().endsWith(".png")) {
                    // The dialog may return a name without the extension; .png is appended then.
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
     * Both data-export buttons open the same popup through FxmlContext.showPopup, with the two
     * boolean flags swapped.
     */
    public void exportDataHistory() throws IOException {
        FxmlContext.showPopup(true, false);
    }

    public void exportDataHistory1() throws IOException {
        FxmlContext.showPopup(false, true);
    }

    /**
     * 导出 PDF
     * @param list 温湿度数据
     * @throws IOException
     */
    public void exportPDFHistory(List<DataPointDTO> list, ResourceBundle resourceBundle) throws IOException {
        // Builds the whole report in memory. Page one holds the header, device and configuration
        // details, summary statistics, the alarm zone table and the curve drawn by PdfUtils; the
        // following pages list every point in a grid of 5 columns by 120 rows. Nothing is written
        // until a file is chosen, and the document is closed on both save and cancel. Coordinates
        // are PDF points from the bottom-left corner on an A4 page of about 595 by 842.
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        AccessPermission accessPermission = new AccessPermission();
        accessPermission.setCanModify(false); // 不允许修改
        accessPermission.setCanExtractContent(false); // 不允许提取内容
        accessPermission.setCanFillInForm(false); // 不允许填充表单
        accessPermission.setCanModifyAnnotations(false); // 不允许修改批注

        // Denies modification, content extraction, form filling and annotation changes, with a
        // 128-bit key. The policy is applied through document.protect only after a save path is
        // chosen.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("1111", "", accessPermission);
        policy.setEncryptionKeyLength(128); // 设置加密密钥长度为 128 位
        policy.setPermissions(accessPermission);
        // This stream writes page one. It must be closed before the table pages open their own
        // streams.
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // 加载字体
        PDFont boldFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        // Type0 fonts can show characters beyond what the standard 14 PDF fonts cover. Subset
        // embedding stores only the glyphs that are used.
        PDFont regularFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
        PdfUtils.writeFooter(contentStream, regularFont);

        // 添加图片
        try (InputStream imageStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            // A missing logo resource raises FileNotFoundException, which the catch below prints;
            // the report continues without the image.
            if (imageStream != null) {
                PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageStream.readAllBytes(), "demo_logo");
                contentStream.drawImage(pdImage, 452, 748, 94,67);
            } else {
                throw new FileNotFoundException("Image file not found");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 设备配置信息
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        // Settings, device info, trip info and alarms are all queried again for historyId rather
        // than taken from the caches.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceInfoTimeZone = deviceInfoDTO.getTimeZone();
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(historyId);
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);

        // 仅保留温湿度均有效的数据点
        List<DataPointDTO> validDataPoints = list.stream()
                .filter(point -> point.getTemperature() != null && !isSpecialValue(point.getTemperature())&&
                        point.getHumidity() != null && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList());
        // The validDataPoints list keeps only points whose temperature and humidity are both
        // present and not special. It feeds the limit analysis, mark events and statistics, while
        // the table pages and stop time use the full list.
        List<LimitPointDTO> limitData = AlarmTriggerUtils.listLimitData(validDataPoints,alarmPoints, ProtocolType.USB_V1);

        ProtocolType USB_TYPE = ConfigContext.getProtocolType();

        int collectInterval = deviceInfoDTO.getCollectInterval();
        int sensorType = deviceInfoDTO.getDeviceProperty();
        int secondInterval = deviceSetDTO.getSecondInterval();
        String unit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 转换温度数据
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(list, "°F".equals(unit) ? 1 : 0);

        // == binds tighter than !=, so this reads (device unit is 1) != (display is °F): true when
        // device and display units differ. Example: device unit 0 with a °F display gives false !=
        // true, so thresholds are copied and converted for the table's alarm colouring.
        boolean isRequirementUnitF = deviceInfoDTO.getTemperatureUnit() == 1 != "°F".equals(unit);
        List<AlarmPointDTO> convertedAlarmPoints = alarmPoints;
        if (isRequirementUnitF){
            convertedAlarmPoints = new ArrayList<AlarmPointDTO>();
            for (AlarmPointDTO item : alarmPoints){
                AlarmPointDTO point = new AlarmPointDTO();
                point.setAlarmStatus(item.getAlarmStatus());
                point.setAlarmProperty(item.getAlarmProperty());
                point.setAlarmType(item.getAlarmType());
                point.setAlarmWay(item.getAlarmWay());
                point.setAlarmDelay(item.getAlarmDelay());
                point.setAlarmLabel(item.getAlarmLabel());
                point.setAlarmFlag(item.getAlarmFlag());
                if (item.getAlarmProperty() == 0 && item.getAlarmThreshold() != null){
                    // 转换阈值
                    point.setAlarmThreshold(BigDecimal.valueOf(
                            DataInfoUtils.convertAlarmThreshold(
                                    item.getAlarmThreshold(),
                                    deviceInfoDTO.getTemperatureUnit(),
                                    unit
                            )
                    ));
                }else {
                    point.setAlarmThreshold(item.getAlarmThreshold());
                }
                convertedAlarmPoints.add(point);
            }
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);
        contentStream.showText(resourceBundle.getString("pdf.title"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(resourceBundle.getString("pdf.fileCreatAt"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(197, 734);
        // Shows the full date-time pattern in capitals next to the creation date.
        contentStream.showText("["+ DateFormatManager.getInstance().getFormatString().toUpperCase()+"]");
        contentStream.endText();

        // The creation date is the current time converted by DateFormatManager, formatted with its
        // date-only pattern.
        String text = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(120, 734);
        contentStream.showText(text);
        contentStream.endText();

        // 绘制虚线外框
        contentStream.setLineWidth(0.2f);
        // Dashed frame around the information area, x 39 to 544 and y 394 to 729. The horizontal
        // rules below split it into bands, and the two vertical rules split the middle band into
        // three columns.
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);// 设置虚线模式
        contentStream.moveTo(39, 729); // 左上角
        contentStream.lineTo(544, 729); // 右上角
        contentStream.lineTo(544, 394); // 右下角
        contentStream.lineTo(39, 394); // 左下角
        contentStream.lineTo(39, 729); // 回到左上角
        contentStream.stroke(); // 绘制线条

        //绘制外框横线
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);

        //绘制外框竖线
        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);
        PdfUtils.drawVerticalLine(contentStream, 376, 620, 500);

        //绘制设备信息
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(resourceBundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 698);
        contentStream.showText(resourceBundle.getString("pdf.deviceName"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 698);
        contentStream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 689);
        contentStream.showText(resourceBundle.getString("pdf.serialNumber"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 689);
        contentStream.showText(String.valueOf(deviceInfoDTO.getDeviceSn()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 698);
        contentStream.showText(resourceBundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 698);

        if (deviceInfoDTO.getSensorType() == 1) {
            contentStream.showText(resourceBundle.getString("pdf.probeType.inner"));
        } else {
            contentStream.showText(resourceBundle.getString("pdf.probeType.external"));
        }

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 689);
        contentStream.showText(resourceBundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 689);
        float fontSize = 8;
        float margin = 195;
        String TripDescString = tripInfo.getTripDesc();
        // Width in points is the glyph width in thousandths of an em times the font size. Example:
        // a string measuring 30000 units at size 8 is 240 points, over the 195-point limit, so it
        // is wrapped character by character. Each later line moves down 10 points through
        // newLineAtOffset, which is relative to the current line start.
        if (regularFont.getStringWidth(TripDescString) / 1000 * fontSize > margin) {
            StringBuilder line = new StringBuilder();
            float lineWidth = 0;
            boolean isFirstLine = true;
            for (int i = 0; i < TripDescString.length(); i++) {
                String c = String.valueOf(TripDescString.charAt(i));
                // 计算字符的宽度。
                float charWidth = regularFont.getStringWidth(c) / 1000 * fontSize;
                // 检查当前行的宽度加上当前字符的宽度是否超过允许的边距宽度。
                if (lineWidth + charWidth > margin && line.length() > 0) {
                    if (isFirstLine) {
                        // 第一行文本直接显示，不调整偏移量。
                        contentStream.showText(line.toString());
                        isFirstLine = false;
                    } else {
                        // 后续行调整偏移量以实现换行效果。
                        contentStream.newLineAtOffset(0, -10);
                        contentStream.showText(line.toString());
                    }
                    // 重置当前行和行宽度。
                    line = new StringBuilder();
                    lineWidth = 0;
                }
                // 将当前字符添加到当前行。
                line.append(c);
                // 更新当前行的宽度。
                lineWidth += charWidth;
            }
            // 处理最后一行，确保最后一行的文本也被绘制。
            if (line.length() > 0) {
                if (isFirstLine) {
                    contentStream.showText(line.toString());
                } else {
                    contentStream.newLineAtOffset(0, -10);
                    contentStream.showText(line.toString());
                }
            }
        } else {
            // 如果文本长度没有超过边距，则直接显示整个文本。
            contentStream.showText(TripDescString);
        }
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385, 698);
        contentStream.showText(resourceBundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(459, 698);
        // The firmware text is a fixed literal, not read from the device.
        contentStream.showText("V 2.0");
        contentStream.endText();
        PdfUtils.isShowAlarmStatus(contentStream, document, collectInterval, secondInterval, alarmPoints, limitData);
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 661);
        contentStream.showText(resourceBundle.getString("pdf.markEvent"));
        contentStream.endText();

        // 绘制标记事件
        PdfUtils.addMarkedDataToPDF(contentStream, deviceInfoDTO, validDataPoints, regularFont,
                DeviceDataRepository.queryDeviceSetInfoOld(historyId).getMarkList(), ProtocolType.USB_V1);


        // 设备配置信息
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(resourceBundle.getString("pdf.configuration"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 588);
        contentStream.showText(resourceBundle.getString("pdf.startMode"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 588);
        // Start mode values 1, 2 and 4 map to button, software and timed start; any other value
        // leaves an empty text object.
        int startMode = deviceInfoDTO.getStartMode();
        if (startMode == 0x01) {
            contentStream.showText(resourceBundle.getString("pdf.button"));
        } else if (startMode == 0x02) {
            contentStream.showText(resourceBundle.getString("pdf.software"));
        } else if (startMode == 0x04) {
            contentStream.showText(resourceBundle.getString("pdf.timedStart"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 577);
        contentStream.showText(resourceBundle.getString("pdf.startDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 577);
        contentStream.showText(deviceInfoDTO.getStartDelay() + resourceBundle.getString("pdf.minute"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 566);
        contentStream.showText(resourceBundle.getString("pdf.timeZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 566);
        contentStream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 555);
        contentStream.showText(resourceBundle.getString("pdf.logInterval"));
        contentStream.endText();

        // secondInterval 1 or 2 means the collect interval counts seconds. formatLogInterval and
        // the duration calculation both take this flag.
        boolean second = false;
        if (secondInterval == 1 || secondInterval == 2) {
            second = true;
        }
        String interval = formatLogInterval(deviceInfoDTO.getCollectInterval(), second);
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 555);
        contentStream.showText(interval);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 544);
        contentStream.showText(resourceBundle.getString("pdf.stopMode"));
        contentStream.endText();

        //设备停止

        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 544);
        // Checked in this order: a temporary report with device status 0xfc; stop mode 2, only
        // with status 0x04; stop mode 1 (software with status 0x04, button otherwise); then mode 4
        // as USB. Other combinations print nothing.
        if (temporaryReport == 1 && deviceStatus == 0xfc) {
            contentStream.showText(resourceBundle.getString("pdf.temporary"));
        } else if (stopMode == 0x02 && deviceStatus == 0x04) {
            contentStream.showText(resourceBundle.getString("pdf.software"));
        } else if (stopMode == 0x01) {
            if (deviceStatus == 0x04) {
                contentStream.showText(resourceBundle.getString("pdf.software"));
            } else {
                contentStream.showText(resourceBundle.getString("pdf.button"));
            }
        } else if (stopMode == 0x04) {
            contentStream.showText("USB");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 533);
        contentStream.showText(resourceBundle.getString("pdf.startTime"));
        contentStream.endText();

        contentStream.beginText();
        // The start time comes from device info, converted into the device zone and formatted with
        // DateFormatManager's date-only pattern.
        text = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 533);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 522);
        contentStream.showText(resourceBundle.getString("pdf.stopTime"));
        contentStream.endText();

        // The stop time is the last element of the list, which must be non-empty and ordered by
        // time.
        text = DataInfoUtils.convertToDisplayTime(list.get(list.size() - 1).getDataTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 522);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 511);
        contentStream.showText(resourceBundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 511);
        contentStream.showText(String.valueOf(DeviceInfoUtils.calculateFormattedDuration(list,second))); // 计算持续时间
        contentStream.endText();

        String unitReturn = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics use only the valid points, converted from the device unit to the displayed
        // unit, so min, max, average and MKT match the printed unit.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(DataInfoUtils.convertTemperatureToSoftwareUnit(validDataPoints,deviceInfoDTO.getTemperatureUnit(),unitReturn),sensorType);
        // 计算全局信息
        BigDecimal maxTemp = stats.getMaxTemperature(); // 最大温度
        BigDecimal minTemp = stats.getMinTemperature(); // 最小温度
        BigDecimal avgTemp = stats.getAvgTemperature(); // 平均温度
        double mktTemp = stats.getMkt();

        BigDecimal maxHumidity = stats.getMaxHumidity(); // 最大湿度
        BigDecimal minHumidity = stats.getMinHumidity(); // 最小湿度
        BigDecimal avgHumidity = stats.getAvgHumidity(); // 平均湿度

        // 报警相关信息
        Map<String, Boolean> tempAlarmColorMap = PdfUtils.checkAlarmColorStatus(alarmPoints, maxTemp.doubleValue(), minTemp.doubleValue(), mktTemp, avgTemp.doubleValue(), 0);
        // Each map holds flags under maxRed, minRed, avgRed and, when present, mktRed. Each flag
        // goes to setValueColor before its value is written.
        Map<String, Boolean> humidityAlarmColorMap = PdfUtils.checkAlarmColorStatus(alarmPoints, maxHumidity.doubleValue(), minHumidity.doubleValue(), 0.0, avgHumidity.doubleValue(), 1);

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217, 603);
        // The text object is opened even when the header is not shown, which leaves an empty
        // object for humidity-only devices.
        if (sensorType == 0 || sensorType == 2) {
            contentStream.showText(resourceBundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();

        if (sensorType == 0 || sensorType == 2) {
            String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            PdfUtils.setValueColor(contentStream, tempAlarmColorMap.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.highest"), maxTemp + currentUnit, 217, 588, regularFont);
            PdfUtils.setValueColor(contentStream, tempAlarmColorMap.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.lowest"), minTemp + currentUnit, 217, 577, regularFont);
            PdfUtils.setValueColor(contentStream, tempAlarmColorMap.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.average"), avgTemp + currentUnit, 217, 566, regularFont);
            if (tempAlarmColorMap.containsKey("mktRed")) {
                PdfUtils.setValueColor(contentStream, tempAlarmColorMap.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.mkt"), mktTemp + currentUnit, 217, 555, regularFont);
            }
            contentStream.setNonStrokingColor(0, 0, 0);

            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(217, 544);
            contentStream.showText(resourceBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        // The first temperature limit point, if any, gives the first-alarm time. Otherwise a
        // single space is written so the text object is not empty.
        List<LimitPointDTO> filteredTemp = limitData.stream()
                .filter(limitPoint -> limitPoint.getAlarmProperty() == 0)
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 544);
        if (!filteredTemp.isEmpty()) {
            text = DataInfoUtils.convertToDisplayTime(filteredTemp.get(0).getDataTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
            contentStream.showText(text);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 533);
        contentStream.showText(resourceBundle.getString("pdf.dataPoints"));
        contentStream.endText();

        // Counts points with a temperature, special readings included, unlike the statistics.
        List<DataPointDTO> filteredDataPoints = list.stream()
                .filter(dataPoint -> dataPoint.getTemperature() != null)
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 533);
        contentStream.showText(String.valueOf(filteredDataPoints.size()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385, 603);
        if (sensorType == 1 || sensorType == 2) {
            contentStream.showText(resourceBundle.getString("pdf.humidityInfo"));
        }
        contentStream.endText();

        if (sensorType == 1 || sensorType == 2) {
            PdfUtils.setValueColor(contentStream, humidityAlarmColorMap.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.highest"), maxHumidity + " %", 385, 588, regularFont);
            PdfUtils.setValueColor(contentStream, humidityAlarmColorMap.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.lowest"), minHumidity + " %", 385, 577, regularFont);
            PdfUtils.setValueColor(contentStream, humidityAlarmColorMap.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.average"), avgHumidity + " %", 385, 566, regularFont);
            contentStream.setNonStrokingColor(0, 0, 0);

            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(385, 555);
            contentStream.showText(resourceBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        List<LimitPointDTO> filteredHumidity = limitData.stream()
                .filter(limitPointDTO -> {
                    int alarmProperty = limitPointDTO.getAlarmProperty();
                    return alarmProperty == 1;
                })
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(459, 555);
        if (!filteredHumidity.isEmpty()) {
            text = DataInfoUtils.convertToDisplayTime(filteredHumidity.get(0).getDataTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
            contentStream.showText(text);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385, 544);
        if (sensorType == 0) {
            contentStream.showText("");
        } else if (sensorType == 1) {
            contentStream.showText(resourceBundle.getString("pdf.dataPoints"));
        } else if (sensorType == 2) {
            contentStream.showText(resourceBundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        List<DataPointDTO> filteredHumidityDataPoints = list.stream()
                .filter(item -> item.getHumidity() != null)
                .collect(Collectors.toList());

        if (!filteredHumidityDataPoints.isEmpty()) {
            int pointCount = filteredHumidityDataPoints.size();
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 544);
            if (sensorType == 0) {
                contentStream.showText("");
            } else if (sensorType == 1) {
                contentStream.showText(String.valueOf(pointCount));
            } else if (sensorType == 2) {
                contentStream.showText(String.valueOf(pointCount));
            }
            contentStream.endText();
        } else {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 544);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmZone"));
        contentStream.endText();

        // Zone rows from the top: H3, H2 and H1 at 470, 460 and 450, the ideal region at 440, and
        // L1, L2 and L3 at 430, 420 and 410. Every column that follows uses these same y values.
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
        contentStream.showText(resourceBundle.getString("pdf.idealRegion"));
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

        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // 1 for Fahrenheit and 0 for Celsius. It is passed to the threshold column and chooses the
        // unit label over the curve.
        int tempUnit = "°F".equals(currentUnit) ? 1 : 0;
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmLimit"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 470);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H3", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 460);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H2", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 450);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H1", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 430);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L1", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 420);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L2", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 410);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L3", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 470);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 460);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 450);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 430);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 420);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 410);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 470);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 460);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 450);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 430);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 420);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 410);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345, 486);
        contentStream.showText(resourceBundle.getString("pdf.totalTime"));
        contentStream.endText();

        // Total times for the six limit rows are drawn in red; the ideal-region row between them
        // switches back to black.
        contentStream.setNonStrokingColor(1f, 0f, 0f);

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 470);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 460);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 450);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);

        text = PdfUtils.calculateNonExceedingTime(collectInterval, secondInterval, limitData, list.size(), list,alarmPoints);
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 440);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.setNonStrokingColor(1f, 0f, 0f);

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 430);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 420);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 410);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);

        // 检查是否是俄语并设置偏移量
        boolean isRussian = "ru".equals(resourceBundle.getLocale().getLanguage());
        int violationsOffset = isRussian ? 420 : 427; // 俄语时为420，其它语言为427
        int statusOffset = isRussian ? 476 : 501; // 俄语时为476，其它语言为501

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 486);
        contentStream.showText(resourceBundle.getString("pdf.violations"));
        contentStream.endText();

        contentStream.setNonStrokingColor(1f, 0f, 0f);

        // 计算并显示各个报警的触发计数
        Optional<Integer> countOptional;

        // Each count comes as an Optional; the lambdas write the number or an empty string.
        // IOException is wrapped in RuntimeException because these functional interfaces cannot
        // throw checked exceptions.
        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 470);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 460);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 450);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 430);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 420);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 410);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);


        // 输出状态文本的代码，使用 statusOffset 来调整 X 坐标
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(statusOffset, 486); // 更新坐标以使用 statusOffset
        contentStream.showText(resourceBundle.getString("pdf.status"));
        contentStream.endText();

        // 更新状态显示的坐标
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 470);
        // PdfUtils writes the status of each zone row at the same y values as the other columns.
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 460);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 450);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints, limitData,resourceBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 430);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 420);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 410);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "L3");
        contentStream.endText();


        //温湿度曲线绘制

        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(30, 363);
        if (tempUnit == 0) {
            contentStream.showText("[°C]");
        } else {
            contentStream.showText("[°F]");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(530, 363);
        contentStream.showText("[RH%]");
        contentStream.endText();

        // Short sample lines above the curve area form its legend: normal, alarm and dashed
        // error-or-pause samples, once on the left for temperature and once on the right for
        // humidity.
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(87, 369);
        contentStream.lineTo(99, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(0f, 0.635f, 0.91f); // 设置颜色为 RGB(0, 162, 232)，归一化处理
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);

        contentStream.moveTo(382, 369);
        contentStream.lineTo(394, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(58, 366);
        contentStream.showText(resourceBundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(353, 366);
        contentStream.showText(resourceBundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.setStrokingColor(1f, 0f, 0f);
        contentStream.moveTo(134, 369);  // 给定的直线起点
        contentStream.lineTo(146, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(0f, 0f, 1f);
        contentStream.moveTo(429, 369);
        contentStream.lineTo(441, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(110, 366);
        contentStream.showText(resourceBundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(405, 366);
        contentStream.showText(resourceBundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.setStrokingColor(1f, 1f, 0f); // 设置黄色虚线的颜色
        contentStream.setLineDashPattern(new float[]{2f, 2f}, 0); // 虚线模式 2 pt 开，2 pt 关
        contentStream.moveTo(209, 369); // 虚线起点
        contentStream.lineTo(223, 369); // 虚线终点
        contentStream.stroke();

        contentStream.setStrokingColor(1f, 1f, 0f); // 黄色
        contentStream.setLineDashPattern(new float[]{2f, 2f}, 0); // 虚线模式 2 pt 开，2 pt 关
        contentStream.moveTo(504, 369); // 虚线起点
        contentStream.lineTo(518, 369); // 虚线终点
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(162, 366);
        contentStream.showText(resourceBundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(457, 366);
        contentStream.showText(resourceBundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.setStrokingColor(0f, 0f, 0f);
        contentStream.setLineDashPattern(new float[]{}, 0);

        contentStream.setLineWidth(0.5f);
        // Curve frame from x 58 to 518 and y 97 to 353.
        contentStream.moveTo(58, 353);  // 左上角 (58, 353)
        contentStream.lineTo(518, 353); // 右上角 (518, 353)
        contentStream.lineTo(518, 97);  // 右下角 (518, 97)
        contentStream.lineTo(58, 97);   // 左下角 (58, 97)
        contentStream.closePath();      // 闭合路径
        contentStream.stroke();         // 绘制线条

        contentStream.setLineWidth(0.1f); // 设置较细的线宽
        contentStream.setLineDashPattern(new float[]{1, 3}, 0); // 设置虚线模式：1 点实线，3 点空白

        // Dotted grid: 11 horizontal lines every 24 points from y 105 to 345, and 19 vertical
        // lines every 23 points from x 81 to 495.
        for (int i = 0; i < 19; i++) {
            if (i < 11) {
                contentStream.moveTo(58, 105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(81 + i * 23, 353);
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();
        }

        contentStream.setLineDashPattern(new float[]{}, 0); // 重置虚线模式（实线）
        contentStream.setLineWidth(0.5f); // 设置线宽

        // 在页面底部添加线条
        contentStream.moveTo(39, 42); // 移动到左边缘
        // Solid rule near the bottom edge of page one.
        contentStream.lineTo(544, 42); // 绘制到右边缘
        contentStream.stroke(); // 绘制线条


        String currentTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // The curve gets its own converted data and a full copy of the alarms with temperature
        // thresholds converted, whether or not the units differ, unlike convertedAlarmPoints.
        List<DataPointDTO> softwareUnitDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(list, deviceInfoDTO.getTemperatureUnit(), currentTemperatureUnit);

        List<AlarmPointDTO> softwareAlarmPoints = new ArrayList<>();
        for (AlarmPointDTO item : alarmPoints) {
            AlarmPointDTO point = new AlarmPointDTO();
            point.setAlarmStatus(item.getAlarmStatus());
            point.setAlarmProperty(item.getAlarmProperty());
            point.setAlarmType(item.getAlarmType());
            point.setAlarmWay(item.getAlarmWay());
            point.setAlarmDelay(item.getAlarmDelay());
            point.setAlarmLabel(item.getAlarmLabel());
            point.setAlarmFlag(item.getAlarmFlag());

            if (item.getAlarmProperty() == 0 && item.getAlarmThreshold() != null) {
                // 根据温度单位转换阈值
                double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                        item.getAlarmThreshold(),
                        deviceInfoDTO.getTemperatureUnit(),
                        currentTemperatureUnit
                );
                point.setAlarmThreshold(BigDecimal.valueOf(convertedThreshold));
            } else {
                // 非温度数据直接使用原始值
                point.setAlarmThreshold(item.getAlarmThreshold());
            }
            softwareAlarmPoints.add(point);
        }


        PdfUtils.drawAxes(contentStream, softwareUnitDataPoints, softwareAlarmPoints, deviceInfoDTO, USB_TYPE, regularFont);
        PdfUtils.drawTemperatureGraph(contentStream, deviceInfoDTO, softwareUnitDataPoints, softwareAlarmPoints, deviceInfoDTO.getDeviceProperty(), regularFont);

        // Page one is finished, so its stream is closed before the next page's stream is used.
        contentStream.close();
        //第二页绘制

        int dataPointsPerPage = 120; // 每页每列数据点的最大数量
        // 120 rows per column times 5 columns gives 600 points per table page.
        PDPage newPage = new PDPage(PDRectangle.A4); // 创建一个新页面
        document.addPage(newPage);
        PDPageContentStream tableContentStream = new PDPageContentStream(document, newPage);
        PdfUtils.writeFooter(tableContentStream, regularFont);
        String deviceId = deviceInfoDTO.getDeviceSn(); // 获取设备ID
        tableContentStream.beginText(); // 开始写入文本
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 808); // 设置文本的位置
        tableContentStream.showText(resourceBundle.getString("pdf.deviceID") + deviceId); // 写入设备ID
        tableContentStream.endText(); // 结束文本写入
        DateFormatManager formatManager = DateFormatManager.getInstance(); // 获取日期格式管理器实例
        LocalDateTime creatDate = formatManager.convertToDisplayTime(LocalDateTime.now()); // 转换当前时间为显示时间
        String formatedCreatDate = creatDate.format(DateTimeFormatter.ofPattern(formatManager.getDateOnlyFormat())); // 格式化创建日期
        tableContentStream.beginText(); // 开始写入文本
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 798); // 设置文本的位置
        tableContentStream.showText(resourceBundle.getString("pdf.fileCreatTime") + formatedCreatDate); // 写入文件创建时间
        tableContentStream.endText(); // 结束文本写入
        String timezone = formatManager.getEffectiveTimezone(); // 获取有效时区
        tableContentStream.beginText(); // 开始写入文本
        tableContentStream.setFont(regularFont, 8); // 设置文本大小
        tableContentStream.newLineAtOffset(29, 788); // 设置文本的位置
        String timeZoneNote = resourceBundle.getString("pdf.note1") + timezone + resourceBundle.getString("pdf.note2") + "[" + formatManager.getFormatString().toUpperCase() + "]";
        tableContentStream.showText(timeZoneNote); // 写入时区信息
        tableContentStream.endText(); // 结束文本写入

        tableContentStream.setLineWidth(0.2f); // 设置线宽
        tableContentStream.setStrokingColor(0, 0, 0); // 设置描边颜色为黑色

        float startX = 28; // 表格起始X坐标
        float startY = 760; // 表格起始Y坐标
        float cellWidth = 108; // 单元格宽度
        float rowHeight = 6; // 行高
        int rows = 120; // 行数
        int columns = 5; // 列数

        // Table frame: top rule at 782 (startY plus 22), bottom rule at 40 (760 minus 120 rows of
        // 6), and 6 vertical rules from x 28 to 568, 108 points apart.
        PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+22); // 绘制水平线
        PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY - rowHeight * rows); // 绘制水平线
        for (int i = 0; i <= columns; i++) { // 绘制垂直线
            PdfUtils.drawVerticalLine(tableContentStream, startX + i * cellWidth, startY+22, startY - rowHeight * rows); // 绘制垂直线
        }

        PdfUtils.writeTableHeader(tableContentStream, startX, startY, cellWidth, columns, unit, sensorType, ProtocolType.USB_V1, resourceBundle, regularFont); // 写入表头
        PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+6); // 绘制水平线

        int dataPointsPrinted = 0; // 已打印的数据点数量
        for (int i = 0; i < convertedDataPoints.size(); i++) {
            DataPointDTO point = convertedDataPoints.get(i); // 获取当前数据点

            // Example: i of 250 gives column 2 and row 10, so the cell starts at x 244 and y 700.
            // i of 600 gives column 0 and row 0 again, the top-left cell of the next page.
            int col = (i / rows) % columns; // 当前列
            int row = i % rows; // 当前行
            float cellX = startX + col * cellWidth; // 单元格X坐标
            float cellY = startY - row * rowHeight; // 单元格Y坐标

            // Special detection looks at the temperature only. When it matches, the type text
            // replaces the temperature and, on devices with humidity, the humidity value as well.
            String specialValueStr = PdfUtils.getSpecialValueType(point.getTemperature());
            if (specialValueStr!= null){
                tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置非描边颜色

                // Times are converted into the device zone; the date uses the date-only pattern
                // and the time a fixed HH:mm:ss.
                LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceInfoTimeZone); // 获取转换后的显示时间
                String formattedDate = displayTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())); // 格式化日期
                String formattedTime = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")); // 格式化时间

                PdfUtils.writeText(tableContentStream, formattedDate, cellX + 7, cellY, regularFont); // 写入日期
                PdfUtils.writeText(tableContentStream, formattedTime, cellX + 41, cellY, regularFont); // 写入时间
                PdfUtils.writeText(tableContentStream, specialValueStr, cellX + 68, cellY, regularFont); // 写入温度

                if (sensorType == 2 || sensorType == 1) {
                    PdfUtils.writeText(tableContentStream, specialValueStr, cellX + 87, cellY, regularFont); // 写入湿度
                }else {
                    PdfUtils.writeText(tableContentStream, "", cellX + 87, cellY, regularFont); // 写入湿度
                }
            }else{
                LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceInfoTimeZone); // 获取转换后的显示时间
                String formattedDate = displayTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())); // 格式化日期
                String formattedTime = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")); // 格式化时间
                // Alarm checks use convertedAlarmPoints because the table values were converted to
                // the displayed unit.
                boolean isTempAlarm = PdfUtils.checkAlarm(point.getTemperature(), 0, convertedAlarmPoints); // 检查温度是否报警
                boolean isHumidityAlarm = PdfUtils.checkAlarm(point.getHumidity(), 1, convertedAlarmPoints); // 检查湿度是否报警


                tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置非描边颜色

                PdfUtils.writeText(tableContentStream, formattedDate, cellX + 7, cellY, regularFont); // 写入日期
                PdfUtils.writeText(tableContentStream, formattedTime, cellX + 41, cellY, regularFont); // 写入时间
                if (isTempAlarm) tableContentStream.setNonStrokingColor(1f, 0f, 0f); // 设置颜色为红色
                else tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置颜色为黑色
                // String.format with Locale.US takes the BigDecimal directly and rounds it to one
                // decimal with a dot separator.
                PdfUtils.writeText(tableContentStream, String.format(Locale.US, "%.1f", point.getTemperature()), cellX + 68, cellY, regularFont); // 写入温度
                if (sensorType == 2 || sensorType == 1) {
                    if (isHumidityAlarm) tableContentStream.setNonStrokingColor(1f, 0f, 0f); // 设置颜色为红色
                    else tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置颜色为黑色
                    PdfUtils.writeText(tableContentStream, String.format(Locale.US, "%.1f", point.getHumidity()), cellX + 87, cellY, regularFont); // 写入湿度
                }
            }
            tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置非描边颜色

            tableContentStream.setLineDashPattern(new float[]{}, 0);  // 设置实线
            tableContentStream.setLineWidth(0.5f); // 设置线宽

            // 在底部绘制线条
            tableContentStream.moveTo(39, 32); // 移动到左边缘
            tableContentStream.lineTo(544, 32); // 绘制到右边缘
            tableContentStream.stroke(); // 绘制线条
            dataPointsPrinted++; // 更新已打印的数据点数量

            // A full page closes its stream and starts a new A4 page with the same header lines,
            // grid, table header and footer. The counter restarts, so the next 600 points go
            // there.
            if (dataPointsPrinted >= dataPointsPerPage * columns) { // 如果当前页的数据点已满
                tableContentStream.close(); // 关闭当前流
                newPage = new PDPage(PDRectangle.A4); // 创建新页面
                document.addPage(newPage); // 添加新页面到文档中

                tableContentStream = new PDPageContentStream(document, newPage); // 创建新流
                tableContentStream.setLineWidth(0.2f); // 设置线宽
                tableContentStream.setStrokingColor(0, 0, 0); // 设置描边颜色为黑色
                startY = 760; // 重置表格起始Y坐标

                tableContentStream.beginText(); // 开始写入文本
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 808); // 设置文本位置
                tableContentStream.showText(resourceBundle.getString("pdf.deviceID") + deviceId); // 写入设备ID
                tableContentStream.endText(); // 结束文本写入

                String formattedDate = creatDate.format(DateTimeFormatter.ofPattern(formatManager.getDateOnlyFormat())); // 格式化创建日期
                tableContentStream.beginText(); // 开始写入文本
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 798); // 设置文本位置
                tableContentStream.showText(resourceBundle.getString("pdf.fileCreatTime") + formattedDate); // 写入文件创建时间
                tableContentStream.endText(); // 结束文本写入

                tableContentStream.beginText(); // 开始写入文本
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 788); // 设置文本位置
                timeZoneNote = resourceBundle.getString("pdf.note1") + timezone + resourceBundle.getString("pdf.note2") + "[" + formatManager.getFormatString().toUpperCase() + "]";
                tableContentStream.showText(timeZoneNote); // 写入时区信息
                tableContentStream.endText(); // 结束文本写入

                PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+22); // 绘制水平线
                PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY - rowHeight * rows); // 绘制水平线
                for (int j = 0; j <= columns; j++) { // 绘制垂直线
                    PdfUtils.drawVerticalLine(tableContentStream, startX + j * cellWidth, startY +22, startY - rowHeight * rows); // 绘制垂直线
                }

                PdfUtils.writeTableHeader(tableContentStream, startX, startY, cellWidth, columns, unit, sensorType, ProtocolType.USB_V1, resourceBundle, regularFont); // 写入表头
                PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+6); // 绘制水平线
                PdfUtils.writeFooter(tableContentStream, regularFont);
                dataPointsPrinted = 0; // 重置已打印的数据点数量

            }
        }

        // Closes the stream of the last table page, whether or not it is full.
        tableContentStream.close(); // 关闭内容流
        // 使用 FileChooser 让用户选择保存路径
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // 设置默认的文件名
        String deviceSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        // Default file name: the serial number (or chart), plus the creation time as 14 digits.
        if (deviceSn == null) {
            deviceSn = "chart";
        }
        String formattedDate = creatDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String defaultFileName = deviceSn + "_" + formattedDate + ".pdf";
        fileChooser.setInitialFileName(defaultFileName);


        // 显示保存对话框
        File selectedFile = fileChooser.showSaveDialog(StageContext.primaryStage);

        // Protection is applied only when saving. An exception from protect is caught and ignored,
        // and the document is then saved without it. The document is closed on both paths.
        if (selectedFile != null) {
            try {
                // 应用密码保护
                document.protect(policy);
            } catch (Exception e) {
            }

            // 保存文档到用户选择的路径
            document.save(selectedFile.getAbsolutePath());
            document.close();
            System.out.println("PDF 创建成功，路径为: " + selectedFile.getAbsolutePath());
        } else {
            document.close();
            System.out.println("用户取消了保存操作。");
        }
    }
    /**
     * Asks for the target file first and builds the CSV only when one is chosen. Statistics come
     * from points whose readings are both valid, while the rows list every point, with Pause or
     * Error text for special readings. Temperatures are converted to the displayed unit, and
     * temperature thresholds are converted the same way before each row's alarm check.
     */
    public void exportCSVHistory(List<DataPointDTO> allData) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 CSV 文件");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV 文件 (*.csv)", "*.csv"));
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String timeZone = deviceInfoDTO.getTimeZone();
        String deviceSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String time = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String defaultFileName = (deviceSn != null ? deviceSn : "chart") + "_" + time + ".csv";
        fileChooser.setInitialFileName(defaultFileName);
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            StringBuilder csv = new StringBuilder();
            DeviceSetDTO oldDeviceSetInfo = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
            List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
            // A null reading counts as special, so points missing either value are left out of the
            // statistics.
            List<DataPointDTO> filterAllData = allData.stream()
                    .filter(p -> !isSpecialValue(p.getTemperature())
                            && !isSpecialValue(p.getHumidity()))
                    .collect(Collectors.toList());
            csv.append("Data Report\n");
            csv.append("\n");
            String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            List<DataPointDTO> dataPoint = DataInfoUtils.convertTemperatureToSoftwareUnit(filterAllData, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
            List<DataPointDTO> dataPointAll = DataInfoUtils.convertTemperatureToSoftwareUnit(allData, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
            String formatString = DateFormatManager.getInstance().getFormatString();
            // Widens a two-digit year to four: dd/MM/yy HH:mm:ss becomes dd/MM/yyyy HH:mm:ss.
            String csvTimePattern = formatString.replace("yy", "yyyy");
            DateTimeFormatter csvTimeFormatter = DateTimeFormatter.ofPattern(csvTimePattern);
            String timeFormatDisplay = csvTimePattern.toUpperCase();
            csv.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                    DateFormatManager.getInstance().getEffectiveTimezone(),
                    timeFormatDisplay)).append("\n");
            // The stop time is taken from the last point of the unfiltered list, which must be
            // non-empty and in time order.
            DataPointDTO dataPoint1 = allData.get(allData.size() - 1);
            String stopTime = DataInfoUtils.convertToDisplayTime(dataPoint1.getDataTime(), timeZone)
                    .format(csvTimeFormatter);
            String fileCreatedTime = DateFormatManager.getInstance()
                    .convertToDisplayTime(LocalDateTime.now())
                    .format(csvTimeFormatter);
            csv.append("File Created Time:").append(",").append(fileCreatedTime).append("\n");
            csv.append("\n");
            int secondInstance = oldDeviceSetInfo.getSecondInterval();
            // secondInterval 1 or 2 means the interval counts seconds, as in the PDF report.
            boolean isLimit = secondInstance == 1 || secondInstance == 2;
            String collectInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isLimit);
            csv.append("Device Configuration").append("\n");
            csv.append("Device:").append(",").append(deviceInfoDTO.getProductModel()).append(",,,").
                    append("Firmware:").append(",").append("V 2.0").append("\n");
            csv.append("Device ID:").append(",").append(deviceInfoDTO.getDeviceSn()).append(",,,")
                    .append("Log Interval/cycle:").append(",").append(collectInterval).append("\n");
            Integer stopMode = deviceInfoDTO.getStopMode();
            // Stop modes 1, 2 and 4 print Button, Software and USB; any other value prints
            // Temporary.
            if (stopMode == 1) {
                csv.append("Stop Mode:").append(",").append("Button").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 2) {
                csv.append("Stop Mode:").append(",").append("Software").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else if (stopMode == 4) {
                csv.append("Stop Mode:").append(",").append("USB").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            } else {
                csv.append("Stop Mode:").append(",").append("Temporary").append(",,,")
                        .append("Start Delay:").append(",").append(deviceInfoDTO.getStartDelay()).append("min").append("\n");
            }
            csv.append("\n");
            csv.append("Logging Summary\n");
            DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(dataPoint, deviceInfoDTO.getDeviceProperty());
            BigDecimal maxTemp = stats.getMaxTemperature();
            BigDecimal minTemp = stats.getMinTemperature();
            BigDecimal avgTemp = stats.getAvgTemperature();
            double mkt = stats.getMkt();
            BigDecimal maxHum = stats.getMaxHumidity();
            BigDecimal minHum = stats.getMinHumidity();
            BigDecimal avgHum = stats.getAvgHumidity();
            String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone)
                    .format(csvTimeFormatter);
            // The data point count printed is the last point's data number, not the list size.
            String dataPointNum = String.valueOf(dataPoint1.getDataNum());
            if (deviceInfoDTO.getDeviceProperty() == 0) {
                csv.append("Highest Temperature:").append(",").append(maxTemp)
                        .append(effectiveTempUnit).append(",,,").append("Start Time/First Point:")
                        .append(",").append(startTime).append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp)
                        .append(effectiveTempUnit).append(",,,").append("Stop Time:")
                        .append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp)
                        .append(effectiveTempUnit).append(",,,").append("Data Point:")
                        .append(",").append(dataPointNum).append("\n");
                String durationStr = DeviceInfoUtils.calculateFormattedDuration(allData, isLimit);
                csv.append("Mean Kinetic Temperature:").append(",").append(mkt)
                        .append(effectiveTempUnit).append(",,,").append("Trip Length:")
                        .append(",").append(durationStr).append("\n");
                csv.append("\n");
                csv.append(timeFormatDisplay).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus")
                        .append("\n");
                for (DataPointDTO point : dataPointAll) {
                    String formatted = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone)
                            .format(csvTimeFormatter);
                    // The formatted time is split at spaces into date and time columns. A pattern
                    // without a space leaves the time column empty.
                    String[] parts = formatted.split(" ");
                    String datePart = parts[0];
                    String timePart = parts.length > 1 ? parts[1] : "";
                    double temp = point.getTemperature().doubleValue();
                    // isSpecialValue(double) has no null case. A special reading prints Pause or
                    // Error with an empty status; other readings start as Normal and become Alarm
                    // at the first exceeded active threshold.
                    boolean tempSpecial = isSpecialValue(temp);
                    String tempValue = getValueDisplay(temp, true);
                    String tempStatus = tempSpecial ? "" : "Normal";
                    if (!tempSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1
                                    && alarm.getAlarmProperty() == 0) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                // Rows have been converted to the software unit, so thresholds
                                // are converted the same way before comparing.
                                double limit = DataInfoUtils.convertAlarmThreshold(thresholdBD,
                                        deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
                                // Type 1 is an upper limit exceeded by a larger value, type 0 a
                                // lower limit exceeded by a smaller one. Equality does not count
                                // as an alarm.
                                if ((alarm.getAlarmType() == 1 && temp > limit)
                                        || (alarm.getAlarmType() == 0 && temp < limit)) {
                                    tempStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    csv.append(datePart).append(",")
                            .append(timePart).append(",")
                            .append(tempValue).append(",")
                            .append(tempStatus)
                            .append("\n");
                }
            } else if (deviceInfoDTO.getDeviceProperty() == 1) {
                csv.append("Highest Humidity:").append(",").append(maxHum.toString())
                        .append("%RH").append(",,,").append("Start Time/First Point:").append(",")
                        .append(startTime).append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHum.toString())
                        .append("%RH").append(",,,").append("Stop Time:").append(",")
                        .append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHum.toString())
                        .append("%RH").append(",,,").append("Data Point:").append(",")
                        .append(dataPointNum).append("\n");
                csv.append("\n");
                csv.append(timeFormatDisplay).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus")
                        .append("\n");
                for (DataPointDTO point : dataPointAll) {
                    String formatted = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone)
                            .format(csvTimeFormatter);
                    String[] parts = formatted.split(" ");
                    String datePart = parts[0];
                    String timePart = parts.length > 1 ? parts[1] : "";
                    double hum = point.getHumidity().doubleValue();
                    boolean humSpecial = isSpecialValue(hum);
                    String humValue = getValueDisplay(hum, false);
                    String humStatus = humSpecial ? "" : "Normal";
                    if (!humSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1
                                    && alarm.getAlarmProperty() == 1) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                // Humidity thresholds are compared as stored, with no conversion.
                                double limit = thresholdBD.doubleValue();
                                if ((alarm.getAlarmType() == 1 && hum > limit)
                                        || (alarm.getAlarmType() == 0 && hum < limit)) {
                                    humStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    csv.append(datePart).append(",")
                            .append(timePart).append(",")
                            .append(humValue).append(",")
                            .append(humStatus)
                            .append("\n");

                }
            } else {
                csv.append("Highest Temperature:").append(",").append(maxTemp)
                        .append(effectiveTempUnit).append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime)
                        .append("\n");
                csv.append("Lowest Temperature:").append(",").append(minTemp)
                        .append(effectiveTempUnit).append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Temperature:").append(",").append(avgTemp)
                        .append(effectiveTempUnit).append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
                String durationStr = DeviceInfoUtils.calculateFormattedDuration(allData, isLimit);
                csv.append("Mean Kinetic Temperature:").append(",").append(mkt).append(effectiveTempUnit)
                        .append(",,,").append("Trip Length:").append(",").append(durationStr)
                        .append("\n");
                csv.append("Highest Humidity:").append(",").append(maxHum.toString())
                        .append("%RH").append(",,,")
                        .append("Start Time/First Point:").append(",").append(startTime)
                        .append("\n");
                csv.append("Lowest Humidity:").append(",").append(minHum.toString())
                        .append("%RH").append(",,,")
                        .append("Stop Time:").append(",").append(stopTime).append("\n");
                csv.append("Average Humidity:").append(",").append(avgHum.toString())
                        .append("%RH").append(",,,")
                        .append("Data Point:").append(",").append(dataPointNum).append("\n");
                csv.append("\n");
                csv.append(timeFormatDisplay).append(",")
                        .append("HH:MM:SS").append(",")
                        .append("Temperature").append(",")
                        .append("TemperatureStatus").append(",")
                        .append("Humidity").append(",")
                        .append("HumidityStatus")
                        .append("\n");
                // Combined devices write both readings per row, each with its own special check
                // and status.
                for (DataPointDTO point : dataPointAll) {
                    String formatted = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone)
                            .format(csvTimeFormatter);
                    String[] parts = formatted.split(" ");
                    String datePart = parts[0];
                    String timePart = parts.length > 1 ? parts[1] : "";
                    double temp = point.getTemperature().doubleValue();
                    double hum = point.getHumidity().doubleValue();
                    boolean tempSpecial = isSpecialValue(temp);
                    boolean humSpecial = isSpecialValue(hum);
                    String tempValue = getValueDisplay(temp, true);
                    String humValue = getValueDisplay(hum, false);
                    String tempStatus = tempSpecial ? "" : "Normal";
                    String humStatus = humSpecial ? "" : "Normal";
                    if (!tempSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                double limit = DataInfoUtils.convertAlarmThreshold(thresholdBD,
                                        deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
                                if ((alarm.getAlarmType() == 1 && temp > limit)
                                        || (alarm.getAlarmType() == 0 && temp < limit)) {
                                    tempStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }
                    if (!humSpecial) {
                        for (AlarmPointDTO alarm : alarmPoints) {
                            if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
                                BigDecimal thresholdBD = alarm.getAlarmThreshold();
                                if (thresholdBD == null) {
                                    continue;
                                }
                                double limit = thresholdBD.doubleValue();
                                if ((alarm.getAlarmType() == 1 && hum > limit)
                                        || (alarm.getAlarmType() == 0 && hum < limit)) {
                                    humStatus = "Alarm";
                                    break;
                                }
                            }
                        }
                    }

                    csv.append(datePart).append(",")
                            .append(timePart).append(",")
                            .append(tempValue).append(",")
                            .append(tempStatus).append(",")
                            .append(humValue).append(",")
                            .append(humStatus)
                            .append("\n");
                }
            }
            // Written explicitly as UTF-8, and the byte order mark goes first so spreadsheet
            // programs that look for one read the file as UTF-8.
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
                // UTF-8 byte order mark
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
     * Same flow as the CSV export, but the text comes from generateTxtReport and is written
     * through FileWriter with its default charset and no byte order mark.
     */
    public void exportTXTHistory(List<DataPointDTO> allData) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 TXT 文件");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("TXT 文件 (*.txt)", "*.txt"));
        String currentTime = DateFormatManager.getInstance()
                .convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        String defaultFileName = (deviceSn != null ? deviceSn : "chart") + "_" + currentTime + ".txt";
        fileChooser.setInitialFileName(defaultFileName);
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);
        if (file != null) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                String report = generateTxtReport(allData);
                writer.write(report);
            } catch (IOException e) {
            }
        } else {
            System.out.println("用户取消了保存操作。");
        }
    }

    // 生成TXT格式的数据报告
    private String generateTxtReport(List<DataPointDTO> fullData) {
        // Builds the plain-text report: the same header, configuration and summary values as the
        // CSV export, then one fixed-width line per point. %-Ns left-aligns and pads a field to N
        // characters, so Normal in a %-24s field is followed by 18 spaces. The summary takes the
        // stop time and data number from the last point of fullData.
        StringBuilder content = new StringBuilder();

        // 基本的设备信息
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String outputZoneId = deviceInfo.getTimeZone();
        List<AlarmPointDTO> buildInAlarmPoint  = DeviceDataRepository.getAlarmPoints(historyId);
        List<DataPointDTO> validData = fullData.stream()
                .filter(point -> !isSpecialValue(point.getTemperature())
                        && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList());

        content.append("Data Report\n\n");
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> convertedValidData = DataInfoUtils.convertTemperatureToSoftwareUnit(validData,deviceInfo.getTemperatureUnit(),tempUnit);
        List<DataPointDTO> convertedFullData = DataInfoUtils.convertTemperatureToSoftwareUnit(fullData,deviceInfo.getTemperatureUnit(),tempUnit);;
        // 日期格式
        final String formatString = DateFormatManager.getInstance().getFormatString();
        String fourDigitYearPattern = formatString.replace("yy","yyyy");
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(fourDigitYearPattern);;
        String outputFormat = fourDigitYearPattern.toUpperCase();
        // 时区显示
        String timeZoneDisplay = DateFormatManager.getInstance().getEffectiveTimezone();
        content.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                timeZoneDisplay,
                outputFormat)).append("\n");

        // 使用列表中的最后一个点
        DataPointDTO lastPoint = fullData.get(fullData.size() - 1);
        String endTimeStr = DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(),outputZoneId)
                .format(formatter);
        // 文件创建时间
        String FileCreateTimeStr =DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(formatter);
        content.append("File Created Time: ").append(FileCreateTimeStr)
                .append("\n\n");

        // 设备配置
        int timeUnit=deviceSetDTO.getSecondInterval();
        boolean isSecondsMode = timeUnit == 1 || timeUnit == 2;  // secondInterval 为 1 或 2 表示使用秒
        String formattedInterval = formatLogInterval(deviceInfo.getCollectInterval(), isSecondsMode);
        content.append("Device Configuration\n");
        content.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        content.append("Firmware: ").append("V 2.0").append("\n");
        content.append("Device ID: ").append(deviceInfo.getDeviceSn()).append("\n");
        content.append("Log Interval/cycle: ").append(formattedInterval).append("\n");
        switch (deviceInfo.getStopMode()) {
            case 1:
                content.append("Stop Mode: Button").append("\n");
                break;
            case 2:
                content.append("Stop Mode: Software").append("\n");
                break;
            case 4:
                content.append("Stop Mode: USB").append("\n");
                break;
            default:
                content.append("Stop Mode: Temporary").append("\n");
                break;
        }
        content.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");

        // 数据摘要
        content.append("Logging Summary\n");
        DeviceInfoUtils.Stats stats ;

        stats = DeviceInfoUtils.calculateStats(convertedValidData,deviceInfo.getDeviceProperty());
        BigDecimal maxT = stats.getMaxTemperature();
        BigDecimal minT = stats.getMinTemperature();
        BigDecimal avgT = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxH = stats.getMaxHumidity();
        BigDecimal minH = stats.getMinHumidity();
        BigDecimal avgH = stats.getAvgHumidity();
        // 采用设备信息的开始时间
        String startTimeStr = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(),outputZoneId)
                .format(formatter);
        // The data point count is the last point's data number, as in the CSV report.
        String dataPointCount =String.valueOf(lastPoint.getDataNum());

        //根据不同设备属性生成不同的数据
        if (deviceInfo.getDeviceProperty() == 0) {
            // 只送出温度
            content.append("Highest Temperature: ").append(maxT).append(tempUnit).append("\n");
            content.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            content.append("Lowest Temperature: ").append(minT).append(tempUnit).append("\n");
            // 采用最后一次采集数据的点
            content.append("Stop Time: ").append(endTimeStr).append("\n");
            content.append("Average Temperature: ").append(avgT).append(tempUnit).append("\n");
            content.append("Data Point: ").append(dataPointCount).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempUnit).append("\n");
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    outputFormat, "HH:MM:SS",  "Temperature", "TemperatureStatus"));
        } else if (deviceInfo.getDeviceProperty() == 1) {
            // 只送出湿度
            content.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            // 采用最后一次采集数据的点
            content.append("Stop Time: ").append(endTimeStr).append("\n");
            content.append("Data Point: ").append(dataPointCount).append("\n");
            content.append("Highest Humidity: ").append(maxH).append("%RH").append("\n");
            content.append("Lowest Humidity: ").append(minH).append("%RH").append("\n");
            content.append("Average Humidity: ").append(avgH).append("%RH").append("\n\n");
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    outputFormat, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else {
            // 同时送出温湿度
            content.append("Highest Temperature: ").append(maxT).append(tempUnit).append("\n");
            content.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            content.append("Lowest Temperature: ").append(minT).append(tempUnit).append("\n");
            // 采用最后一次采集数据的点
            content.append("Stop Time: ").append(endTimeStr).append("\n");
            content.append("Average Temperature: ").append(avgT).append(tempUnit).append("\n");
            content.append("Data Point: ").append(dataPointCount).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempUnit).append("\n");
            content.append("Highest Humidity: ").append(maxH).append("%RH").append("\n");
            content.append("Lowest Humidity: ").append(minH).append("%RH").append("\n");
            content.append("Average Humidity: ").append(avgH).append("%RH").append("\n\n");
            content.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    outputFormat, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        // 数据点详情 - 不要进行重新排序
        for (DataPointDTO point : convertedFullData) {
            // The formatted value must contain a space, because index 1 is read as the time part.
            String[] dateTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(),outputZoneId)
                    .format(formatter)
                    .split(" ");
            String date = dateTime[0];
            String time = dateTime[1];

            // Both readings are unboxed for every device type, so each point needs a non-null
            // temperature and humidity here.
            double temp = point.getTemperature().doubleValue();
            double humidity = point.getHumidity().doubleValue();

            // 检查是否是特殊值
            boolean isTempSpecial = isSpecialValue(temp);
            boolean isHumiditySpecial = isSpecialValue(humidity);

            // 获取显示值
            String tempDisplay = getValueDisplay(temp, true);
            String humidityDisplay = getValueDisplay(humidity, false);

            // 确定状态
            String tempStatus = isTempSpecial ? "" : "Normal";
            String humidityStatus = isHumiditySpecial ? "" : "Normal";

            // 检查温度是否超限（仅对非特殊温度值）
            if (!isTempSpecial) {
                // Same alarm rule as the CSV export: active temperature alarms with thresholds
                // converted to the displayed unit, and the first exceeded one marks the row.
                for (AlarmPointDTO alarmPoints : buildInAlarmPoint ) {
                    if(alarmPoints.getAlarmStatus()==1 && alarmPoints.getAlarmProperty()==0){
                        if(alarmPoints.getAlarmThreshold()!=null){
                            double  alarmThreshold = DataInfoUtils.convertAlarmThreshold(
                                    alarmPoints.getAlarmThreshold(), deviceInfo.getTemperatureUnit(), tempUnit);
                            if((alarmPoints.getAlarmType() ==1 && temp > alarmThreshold)  //超上限
                                    || (alarmPoints.getAlarmType()==0 && temp < alarmThreshold)  //超下限
                            ){
                                tempStatus = "Alarm";
                                break;
                            }
                        }}

                }
            }

            // 检查湿度是否超限（仅对非特殊湿度值）
            if (!isHumiditySpecial) {
               for (AlarmPointDTO alarmPoints : buildInAlarmPoint ) {
                    if(alarmPoints.getAlarmStatus()==1 && alarmPoints.getAlarmProperty()==1){
                        if(alarmPoints.getAlarmThreshold()!=null){
                            double  alarmThreshold = alarmPoints.getAlarmThreshold().doubleValue();
                            if((alarmPoints.getAlarmType() ==1 && humidity > alarmThreshold)  //超上限
                                    || (alarmPoints.getAlarmType()==0 && humidity < alarmThreshold)  //超下限
                            ){
                                humidityStatus = "Alarm";
                                break;
                            }
                        }}

                }
            }

            //根据不同设备属性生成不同的数据
            if (deviceInfo.getDeviceProperty() == 0) {
                // 只送出温度
                content.append(String.format("%-16s%-18s%-24s%-24s\n", date, time, tempDisplay, tempStatus));
            } else if (deviceInfo.getDeviceProperty() == 1) {
                // 只送出湿度
                content.append(String.format("%-16s%-18s%-36s%-20s\n", date, time, humidityDisplay, humidityStatus));
            } else {
                // 同时送出温湿度
                content.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n", date, time, tempDisplay, tempStatus, humidityDisplay, humidityStatus));
            }
        }

        return content.toString();
    }

    // 辅助方法：检查是否为特殊值
    private boolean isSpecialValue(double value) {

        // Double overload of the special-value check for values that are already unboxed. It has
        // no null case and uses the same 0.1 tolerance.
        return Math.abs(value - 2222.2) < 0.1 ||
                Math.abs(value - 4031.96) < 0.1 ||
                Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 ||
                Math.abs(value - 2031.9) < 0.1 ||
                Math.abs(value - 2031.96) < 0.1;
    }

    // 辅助方法：获取值的显示文本
    private String getValueDisplay(double value, boolean isTemperature) {
        // 检查特殊值并返回相应的显示
        if (Math.abs(value - 2222.2) < 0.1) {
            // Turns a reading into report text. Pause values give Pause (the two Fahrenheit-side
            // ones only for temperature), error values give Error, and anything else one decimal
            // with a dot. Example: 23.456 gives 23.5, and humidity 4031.9 is printed as a number.
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        }else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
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

    //获取单次超限的数据
    public static LimitPointDTO getSingleOverLimitRecord(Integer collectInterval, int timeUnit, AlarmPointDTO alarmPoints, List<LimitPointDTO> temperatureData, String alarmLabel) {
        // Finds the point at which one alarm's continuous violation outlasts its delay. Points are
        // matched on alarm type, property and label, then filtered to those beyond the threshold.
        // A run grows while each next point lies exactly one interval after the previous one:
        // seconds if timeUnit is 1 or 2, otherwise minutes. Once interval times run length exceeds
        // the delay, the alarm's flag is set to 1 on the passed object and that point is returned;
        // otherwise the result is null.
        LimitPointDTO result = null;
        //过滤出与告警类型、属性及标签匹配的数据
        List<LimitPointDTO> currentEarlyWarningData = temperatureData.stream().
                filter(u -> u.getAlarmType().equals(alarmPoints.getAlarmType()) && u.getAlarmProperty().equals(alarmPoints.getAlarmProperty()) && u.getAlarmLabel().equals(alarmLabel))
                .collect(Collectors.toList());
        if (currentEarlyWarningData.size() == 0)
            return result;
        // Thresholds are compared as stored, with no unit conversion.
        if (alarmPoints.getAlarmType() == 1) {
            if(alarmPoints.getAlarmProperty()==0){
                //过滤出超上限的数据
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else {
            if(alarmPoints.getAlarmProperty()==0){
                //过滤出超下限的数据
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }
        // Example: interval 5, delay 10, times 0, 5 and 10 minutes. The first pair makes the run 2
        // points, and 10 is not over 10; the second makes it 3, and 15 is over 10, so the point at
        // 10 is returned. A gap resets the run to 0.
        int continusFlag = 0;
        for(int i=0;i<currentEarlyWarningData.size()-1;i++){
            LocalDateTime dataTime1 = currentEarlyWarningData.get(i).getDataTime();
            LimitPointDTO nextPoint = currentEarlyWarningData.get(i+1);
            LocalDateTime dataTime2 = nextPoint.getDataTime();
            LocalDateTime other = null;
            if(timeUnit==1||timeUnit==2) {
                other=dataTime1.plusSeconds(collectInterval);
            }else{
                other = dataTime1.plusMinutes(collectInterval);
            }
            if (other.equals(dataTime2)) {
                if (continusFlag == 0){
                    continusFlag+=2;
                }else{
                    continusFlag+=1;
                }
            }else{
                continusFlag=0;
            }
            // Interval and delay are multiplied and compared without conversion, so the delay must
            // be in the interval's unit.
            if (collectInterval * continusFlag > alarmPoints.getAlarmDelay()) {
                alarmPoints.setAlarmFlag(1);
                result = nextPoint;
                break;
            }
        }
        return result;
    }


    //获取累计超限的数据
    public static LimitPointDTO getCumulativeAlarmData(Integer collectInterval, AlarmPointDTO alarmPoints, List<LimitPointDTO> temperatureData, String alarmLabel) {
        // Like getSingleOverLimitRecord, but counts matching points whatever their spacing. The
        // n-th violating point is returned once interval times n exceeds the delay, after the
        // alarm's flag is set to 1. Example: interval 5 and delay 12 give 5, 10 and 15, so the
        // third violating point is returned; a delay of 0 returns the first.
        LimitPointDTO result = null;

        //过滤出所有预警数据
        List<LimitPointDTO> currentEarlyWarningData = temperatureData.stream().
                filter(u -> u.getAlarmType().equals(alarmPoints.getAlarmType()) && u.getAlarmProperty().equals(alarmPoints.getAlarmProperty()) && u.getAlarmLabel().equals(alarmLabel))
                .collect(Collectors.toList());
        if (currentEarlyWarningData.size() == 0)
            return result;
        //过滤出超上限的数据
        if (alarmPoints.getAlarmType() == 1) {
            if(alarmPoints.getAlarmProperty()==0){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else {
            //过滤出超下限的数据
            if(alarmPoints.getAlarmProperty()==0){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }

        //累计超限为有一个数据就应算一个
        int countFlag = 1;  //条数
        for (LimitPointDTO limitPointDTO : currentEarlyWarningData) {
            if ((collectInterval * countFlag) > alarmPoints.getAlarmDelay()) {
                alarmPoints.setAlarmFlag(1);
                result = limitPointDTO;
                break;
            }
            countFlag++;
        }
        return result;
    }

    /**
     * In seconds mode the value is seconds: 3725 gives 01H02M05S. Otherwise the same parameter is
     * read as minutes: 90 gives 01H30M. %02d pads to two digits but does not truncate, so 100
     * hours prints as three digits.
     */
    public static String formatLogInterval(int totalSeconds, boolean isSecondsMode) {
        if (isSecondsMode) {
            // 按秒处理
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int secs = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, secs);
        } else {
            // 按分钟处理
            int hours = totalSeconds / 60;
            int minutes = totalSeconds % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }
    }

    // 设置历史记录ID并刷新界面
    public void setHistoryId( int historyId , List<DataPointDTO> fullDataPoints) {
        // Sets the static record id and the full list, and clears the per-record caches so the new
        // record's data is queried. refreshUI is deferred to the FX thread, so this can be called
        // from any thread.
        OldHistoryGraphController.historyId = historyId;
        this.fullDataPoints =fullDataPoints;
        // 新记录：清空上一条记录的报警点、设备信息和设置缓存
        cachedAlarmPoints = null;
        cachedDeviceInfo = null;
        cachedDeviceSet = null;
        Platform.runLater(this::refreshUI);
    }

    /**
     * Rebuilds everything for the current record in a fixed order. The chart comes first because
     * it creates the series the rest fills; table columns and mark numbers come before loadData
     * pages the points. Then follow the series, the pickers and reset range, the threshold lines,
     * and last the mark lines, which need the filled series. A null or empty list leaves the
     * previous view untouched.
     */
    public void refreshUI() {
        if(fullDataPoints !=null && !fullDataPoints.isEmpty()){
            //新建图表
            createChart(fullDataPoints);
            //新建table
            prepareAndConfigureHistoryTable( fullDataPoints,historyId);
            //数据加载
            loadData(fullDataPoints);
            //refresh
            loadFullDataForChart(fullDataPoints);
            //日期控件更新
            updateDatePicker(fullDataPoints);
            //更新标注信息
            DeviceInfoDTO deviceInfo= null;
            if (historyId > 0) {
                deviceInfo=DeviceDataRepository.queryOldDeviceInfo(historyId);
            }
            addMarkers(deviceInfo);
            //更新标注线
            addVerticalMarkLinesByIndex();
        }
    }

    /**
     * Places this page in the main window: the graph view becomes the centre of the history
     * content, which becomes the centre of the window.
     */
    public static void updateHistoryData() throws IOException {
        BorderPane borderPane  = FxmlContext.getWindowsView();
        BorderPane mainContent = FxmlContext.getOldHistoryMainContentView();
        StackPane graphView = FxmlContext.getOldHistoryGraphView();
        borderPane.setCenter(mainContent);
        mainContent.setCenter(graphView);
        // 历史侧栏视图与 USB_V2 历史页共用，显示本页时挂回本页的统计 Tab（先置空，TabPane 才会感知）
        Tab staticInfoTab = FxmlContext.getOldHistoryGraphController().staticInfoTab;
        if (staticInfoTab != null) {
            staticInfoTab.setContent(null);
            staticInfoTab.setContent(FxmlContext.getHistorySideContentView());
        }
    }
    // 自定义单元格工厂
    private TableCell createHistoryCell(TableColumn column) {
        // Plain text cell for the mark column. Clearing the text on empty keeps reused cells from
        // showing stale labels.
        return new TableCell<DataPointDTO, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
            }
        };
    }
	//======================영역 지정 Group3======================

	// 공통
	private static ObservableValue displayTimeValue(
			TableColumn.CellDataFeatures<DataPointDTO, ?> param) {
		// Wraps a point's display time in a new property on each request. The value is read once,
		// so a refresh is needed after it changes.
		return new SimpleObjectProperty<>(
				DataInfoUtils.getDisplayTime(param.getValue()));
	}

	// 측정 온도 값 반환
	private static ObservableValue temperatureValue(boolean isFahrenheit,
	                                                        TableColumn.CellDataFeatures<DataPointDTO, ?> param) {
		// Converts non-null temperatures to Fahrenheit when the flag is set, special readings
		// included. Null stays null, and the cell shows it blank.
		BigDecimal temp = param.getValue().getTemperature();
		if (temp != null && isFahrenheit) {
			temp = DataInfoUtils.celsiusToFahrenheit(temp);
		}
		return new SimpleObjectProperty<>(temp);
	}

	private static ObservableValue humidityValue(
			TableColumn.CellDataFeatures<DataPointDTO, ?> param) {
		return new SimpleObjectProperty<>(param.getValue().getHumidity());
	}

	private static ObservableValue<String> mappedNameValue(Map<Integer, String> map,
	                                                       TableColumn.CellDataFeatures<DataPointDTO, String> param) {
		// intValue unboxes the data number, which must not be null. Points without a mark get an
		// empty string.
		String value = map.getOrDefault(param.getValue().getDataNum().intValue(), "");
		return new SimpleStringProperty(value);
	}

	// '타임스탬프' 컬럼을 위한 셀 팩토리 (공통)
	private TableCell createTimeCell(DateTimeFormatter formatter, TableColumn column) {
		// Formats the raw LocalDateTime with the captured formatter, with no zone conversion.
		// Empty rows and null values clear the text.
		return new TableCell<DataPointDTO, LocalDateTime>() {
			@Override
			protected void updateItem(LocalDateTime item, boolean empty) {
				super.updateItem(item, empty);
				setText((empty || item == null) ? null : formatter.format(item));
			}
		};
	}

	// 일시정지/오류 값을 문자로 표시하는 숫자 셀 팩토리 (List)
	private TableCell createDecimalCell(ResourceBundle bundle, TableColumn column) {
		// Humidity cell. Exact matches of the two special values show translated pause or error
		// words; other values use toPlainString, which avoids exponent notation and keeps the
		// stored scale, so 1E+2 prints 100 and 45.50 prints 45.50.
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
					// 1. 입력받은 상태 그대로 텍스트를 설정.
					setText(item.toPlainString());
				}
			}
		};
	}

	// 섭씨/화씨 변환된 일시정지/오류 값도 문자로 표시하는 온도 셀 팩토리 (List)
	private TableCell createTemperatureCell(ResourceBundle bundle, TableColumn column) {
		// Temperature cell. It also recognises the Fahrenheit-side special values, since the value
		// factory may already have converted a special reading.
		return new TableCell<DataPointDTO, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else if (item.compareTo(new BigDecimal("2222.2")) == 0
						|| item.compareTo(new BigDecimal("4031.96")) == 0
						|| item.compareTo(new BigDecimal("4031.9")) == 0) {
					setText(bundle.getString("list.pause"));
				} else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0
						|| item.compareTo(BigDecimal.valueOf(2031.9)) == 0
						|| item.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
					setText(bundle.getString("list.error"));
				} else {
					// 1. 입력받은 상태 그대로 텍스트를 설정.
					setText(item.toPlainString());
				}
			}
		};
	}

	// 접속한 디바이스의 타임존에 맞게 포매팅할 때 사용하는 셀 팩토리
	private TableCell createDisplayTimeCell(String fmtDeviceTz, TableColumn column) {
		// Converts each time into the captured device zone before formatting.
		return new TableCell<DataPointDTO, LocalDateTime>() {
			// Read once per cell, when the cell is created. updateDateFormatDisplay installs a new
			// factory on format changes, so new cells pick up the new pattern.
			final DateTimeFormatter FMT = getDateFormatter();
			@Override
			protected void updateItem(LocalDateTime item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					setText(DataInfoUtils
							.convertToDisplayTime(item, fmtDeviceTz)
							.format(FMT));
				}
			}
		};
	}

	/**
	 * These adapters let the reset methods serve as ActionEvent handlers.
	 */
	private void onResetListClicked(ActionEvent actionEvent) {
		resetButtonListClick();
	}

	private void onResetGraphClicked(ActionEvent actionEvent) {
		resetButtonGraphClick();
	}

	//======================영역 지정 Group3 start======================
	/**
	 * 차트 영역에서 마우스 휠 스크롤 시 확대/축소를 처리합니다.
	 */
	private void onMouseWheelZoom(ScrollEvent event) {
		// Zooms the time axis while keeping its lower edge fixed. The narrowest view spans about
		// 50 points: the total span times 50 over the item count. Wheel up pulls the upper edge in
		// by a tenth of the range; at the minimum it shifts the window a tenth to the right
		// instead. Wheel down pushes the upper edge out by a tenth; at the data end it extends the
		// lower edge instead. The result is clamped to the data.
		if (event.getDeltaY() == 0) return;

		double currentLower = xAxis.getLowerBound();
		double currentUpper = xAxis.getUpperBound();
		double currentRange = currentUpper - currentLower;

		int itemCount = tempSeries.getItemCount();
		// Fewer than two temperature items stops here, so humidity-only records do not zoom; the
		// event then stays unconsumed.
		if (itemCount < 2) return;

		// 실제 전체 범위 (데이터셋의 전체 시간 범위)
		double totalDataLower = datasetTemp.getXValue(0, 0);
		double totalDataUpper = datasetTemp.getXValue(0, itemCount - 1);
		double totalRange = totalDataUpper - totalDataLower;
		if (totalRange <= 0) return;

		// 최소 보기 범위: 데이터 포인트 50개 분량
		double minZoomRange = totalRange * (50.0 / itemCount);
		// Example: data from 0 to 10000 with 1000 items gives a minimum of 500. A view of 0 to 520
		// zooms to 0 to 500, and at 0 to 500 another wheel-up moves the view to 50 to 550.
		double newLower;
		double newUpper;

		if (event.getDeltaY() > 0) { // 휠을 위로 -> 확대
			if (currentRange > minZoomRange + 1e-9) {
				double upper = currentUpper - currentRange * 0.1;
				if (upper - currentLower < minZoomRange) {
					upper = currentLower + minZoomRange;
				}
				newLower = currentLower;
				newUpper = Math.min(upper, totalDataUpper);
			} else {
				// 최소 범위에 도달하면 범위 크기를 유지한 채 오른쪽으로 이동
				newLower = Math.min(currentLower + currentRange * 0.1, Math.max(totalDataLower, totalDataUpper - currentRange));
				newUpper = newLower + currentRange;
			}
		} else { // 휠을 아래로 -> 축소
			// Example: a view of 0 to 9000 within 0 to 10000 becomes 0 to 9900. At 0 to 10000 the
			// lower edge is already at the start, and the range stays the same.
			double upper = Math.min(totalDataUpper, currentUpper + currentRange * 0.1);
			if (upper > currentUpper) {
				newLower = currentLower;
				newUpper = upper;
			} else {
				// 상한에 도달하면 하한 쪽으로 확장
				newLower = Math.max(totalDataLower, currentLower - currentRange * 0.1);
				newUpper = Math.min(totalDataUpper, newLower + currentRange + currentRange * 0.1);
			}
		}

		// 최종 범위가 minZoomRange보다 작아지지 않도록 조정
		if (newUpper - newLower < minZoomRange) {
			newUpper = newLower + minZoomRange;
			if (newUpper > totalDataUpper) {
				newUpper = totalDataUpper;
				newLower = Math.max(totalDataLower, newUpper - minZoomRange);
			}
		}
		if (newLower < totalDataLower) {
			newLower = totalDataLower;
		}
		if (newUpper > totalDataUpper) {
			newUpper = totalDataUpper;
		}
		if (newUpper - newLower <= 0) return;

		// 범위 설정 및 다시 그리기
		xAxis.setRange(newLower, newUpper);
		// The canvas is painted white before draw. The event is consumed only here; the early
		// returns above let it propagate.
		canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
		canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.draw();
		event.consume(); // 이벤트 전파 중지
	}

	/**
	 * Starts a drag: remembers the x position and shows the closed-hand cursor.
	 */
	private void onDragPressed(MouseEvent event) {
		if (!isDragEnabled) return;

		lastMouseX = event.getX();
		canvas.setCursor(javafx.scene.Cursor.CLOSED_HAND);
		event.consume();
	}

	/**
	 * Pans by the pixel movement since the last event, scaled by the visible range over the full
	 * canvas width. Dragging right moves the view to earlier times. Example: width 800, range 8000
	 * ms and a 40-pixel move shift both edges 400 ms earlier. The window keeps its width and stops
	 * at the stored data bounds.
	 */
	private void onDragMoved(MouseEvent event) {
		if (!isDragEnabled) return;

		if (Double.isNaN(lastMouseX)) return;

		double mouseDragDeltaX = event.getX() - lastMouseX;
		lastMouseX = event.getX();

		ValueAxis domainAxis = plot.getDomainAxis();
		double lower = domainAxis.getLowerBound();
		double upper = domainAxis.getUpperBound();
		double range = upper - lower;
		if (range <= 0) return;

		double axisOffset = (mouseDragDeltaX / canvas.getWidth()) * range;
		double newLower = lower - axisOffset;
		double newUpper = upper - axisOffset;

		// 초기 로드 시점에 저장된 xAxis의 DateTime 제한 경계 사용
		if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
			if (newLower < initialLowerBound) {
				newLower = initialLowerBound;
				newUpper = newLower + range;
			} else if (newUpper > initialUpperBound) {
				newUpper = initialUpperBound;
				newLower = newUpper - range;
			}
		}

		// Redraws only when a bound moved, so dragging against an edge does no drawing.
		if (newLower != lower || newUpper != upper) {
			domainAxis.setRange(newLower, newUpper);
			redrawCanvas();
		}
		event.consume();
	}

	/**
	 * Resetting to NaN makes onDragMoved ignore moves until the next press.
	 */
	private void onDragReleased(MouseEvent event) {
		lastMouseX = Double.NaN;
		canvas.setCursor(javafx.scene.Cursor.DEFAULT);
		event.consume();
	}

	/**
	 * 크로스헤어를 숨깁니다.
	 */
	private void hideCrosshair(MouseEvent event) {
		// Mouse-exit handler; hides both overlay nodes.
		crosshairLine.setVisible(false);
		hoverLabel.setVisible(false);
	}

	/**
	 * 마우스 이동 시 크로스헤어(십자선)를 업데이트하고 데이터를 표시합니다.
	 */
	private void updateCrosshair(List<DataPointDTO> dataList, DeviceInfoDTO deviceInfoDTO, MouseEvent event) {
		// 1. 마우스 좌표 가져오기
		double mouseX = event.getX();
		// Returns at once when the temperature collection is empty. The mouse x is clamped between
		// the pixel positions of the first and last temperature items, computed from the data area
		// of the last render, then converted back to a time and matched against dataList with the
		// device zone. The overlay shares the viewer's stack cell, so event and overlay
		// coordinates line up.
		double mouseY = event.getY();

		if (datasetTemp.getSeries(0).getItemCount() == 0) return;

		Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();
		DateAxis domainAxis = (DateAxis) plot.getDomainAxis();

		double minDomainValue = datasetTemp.getXValue(0, 0);
		double maxDomainValue = datasetTemp.getXValue(0,datasetTemp.getSeries(0).getItemCount() - 1);

		double minDomainJava2D = domainAxis.valueToJava2D(minDomainValue, dataArea, RectangleEdge.BOTTOM);
		double maxDomainJava2D = domainAxis.valueToJava2D(maxDomainValue, dataArea, RectangleEdge.BOTTOM);

		if (mouseX < minDomainJava2D) {
			mouseX = minDomainJava2D;
		}
		if (mouseX > maxDomainJava2D) {
			mouseX = maxDomainJava2D;
		}

		// 3. Java2D 좌표를 X축 도메인 값으로 변환
		Point2D javaPoint = new Point2D.Double(mouseX, mouseY);
		double domainValue = domainAxis.java2DToValue(javaPoint.getX(), dataArea, RectangleEdge.BOTTOM);

		// 4. 데이터 찾기 및 업데이트
		DataPointDTO nearestData = findNearestXValue(domainValue, dataList, deviceInfoDTO.getTimeZone());

		// 5. 데이터가 있으면 보여주고, 없으면 숨기기
		if (nearestData != null) {
			// 크로스헤어 위치 업데이트
			crosshairLine.setVisible(true);
			crosshairLine.setStartX(mouseX);
			crosshairLine.setEndX(mouseX);
			crosshairLine.setStartY(0);
			crosshairLine.setEndY(overlayPane.getHeight());

			// 라벨 텍스트 및 위치 업데이트
			hoverLabel.setText(generateLabel(nearestData, deviceInfoDTO));
			// applyCss and layout give the label its real size now, before placement uses its
			// width and height.
			hoverLabel.applyCss();
			hoverLabel.layout();
			// The label goes 10 pixels right of the line and flips to the left side when it would
			// overflow the overlay's right edge. Vertically it sits 10 pixels above the cursor,
			// clamped inside the overlay.
			double labelWidth = hoverLabel.getWidth();
			double labelHeight = hoverLabel.getHeight();
			double padding = 5;

			// 라벨 위치 (오른쪽에 표시)
			double layoutX = mouseX + 10;
			// 화면 밖으로 넘어가지 않도록 조정
			if (layoutX + labelWidth + padding > overlayPane.getWidth()) {
				layoutX = mouseX - 10 - labelWidth;
			} else if (mouseX - 10 - labelWidth < 0) {
				layoutX = mouseX + 10;
			}

			// 라벨 위치 (마우스 위쪽에 표시)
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

	/**
	 * Consume-only handlers. The press, drag, release and scroll ones hold until
	 * attachDragListener and setupMouseWheelZoom replace them; the context-menu one is a filter
	 * and stays.
	 */
	private static void consumeContextMenu(ContextMenuEvent e) {
		e.consume();
	}

	private static void consumeChartScroll(ScrollEvent e) {
		e.consume();
	}

	private static void consumeMousePressed(MouseEvent e) {
		e.consume();
	}

	private static void consumeMouseReleased(MouseEvent e) {
		e.consume();
	}

	private static void consumeMouseDragged(MouseEvent e) {
		e.consume();
	}
	//======================영역 지정 Group3 end========================

	//======================영역 지정 Group4 start======================
	// Boolean 속성이 바뀌면 전체 데이터를 다시 로드
	private void reloadOnChange(javafx.beans.value.ObservableValue<? extends Boolean> obs, Boolean old, Boolean neu) {
		// Ignores the old and new values and reloads the table from the full record.
		loadData(fullDataPoints);
	}
}
