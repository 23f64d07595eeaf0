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

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private VBox chartContainer;

    private ChartViewer viewer;
    private ChartCanvas canvas;
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    @FXML
    private VBox tableContainer;
    private double initialLowerBound;
    private double initialUpperBound;
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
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
     * Static, so every instance of this controller shares one history id.
     */
    private static int historyId;

    /**
     * NaN marks that no drag is in progress.
     */
    private double lastMouseX = Double.NaN;

    private boolean isDragEnabled = true;

    private  LocalDateTime initialStartDateTime;

    private  LocalDateTime initialEndDateTime;

    private static final double EPSILON = 0.1;

    private static final double MIN_VISIBLE_POINTS = 50;

    private static final double PAN_STEP_RATIO = 0.1;

    private static final double ZOOM_FACTOR = 0.1;

    private JFreeChart chart;

    private Font chartFont;

    private TablePaginationHelper<DataPointDTO> paginationHelper;

    private List<DataPointDTO> getFullDataPoints;

    private List<AlarmPointDTO> cachedAlarmPoints;
    private DeviceInfoDTO cachedDeviceInfo;
    private DeviceSetDTO cachedDeviceSet;


    public JFreeChart getChart() {
        return chart;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        try {
            initSideContentTab();
        } catch (IOException e) {
           throw new RuntimeException(e);
        }
        resetButtonGraphHistory.setOnAction(this::_lambda$initialize$0);
        resetButtonListHistory.setOnAction(this::_lambda$initialize$1);

        // Each page the helper emits replaces the table's items with a new observable list.
        paginationHelper = new TablePaginationHelper<>(
                pagedData -> dataPointTableHistory.setItems(
                        FXCollections.observableArrayList(pagedData)));

        tableContainer.getChildren().add(paginationHelper.getContainer());

        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        markFilter.selectedProperty().addListener(this::_lambda$initialize$3);

    }
    private void initSideContentTab() throws IOException {

        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // The tab is added on a later pulse of the FX thread, so staticInfoTab stays null until
        // then; onLanguageChange checks for null for that reason.
        Platform.runLater(() -> {

            StackPane historySidePane = FxmlContext.getHistorySideContentView();

            // The bundle is captured before the deferred block runs, so a language change in
            // between shows the old title until onLanguageChange sets it again.
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(historySidePane);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    private void updateDateFormatDisplay() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        // xAxis is assigned only in createChart, so a format change before the first chart skips
        // the axis and updates only the table and pickers.
        if (xAxis != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(dateFormat);
        }

        // Prefer the cached device time zone; query the repository only when none is cached
        String deviceTimeZoneId = null;

        if (this.cachedDeviceInfo != null) {
            deviceTimeZoneId = this.cachedDeviceInfo.getTimeZone();
        }

        // A historyId of zero or less is never queried, so the table cells then get a null device
        // time zone.
        if (deviceTimeZoneId == null && historyId > 0) {
            DeviceInfoDTO di = DeviceDataRepository.queryOldDeviceInfo(historyId);
            if (di != null) {
                deviceTimeZoneId = di.getTimeZone();
                // Caching the result means later format changes reuse this time zone and skip the
                // repository.
                this.cachedDeviceInfo = di;
            }
        }

        // The cell factory lambda needs an effectively final copy of the time zone id.
        final String finalDeviceTimeZoneId = deviceTimeZoneId;

        dataTimeHistory.setCellFactory(tc -> _lambda$updateDateFormatDisplay$5(finalDeviceTimeZoneId, tc));

        // Only the display format of the pickers' text fields is updated here
        String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);

        // Only the two graph pickers take the new format here; the list pickers keep their current
        // format.
        setDatePickerFormat(startDatePickerHistory, formatter, dateFormat);
        setDatePickerFormat(endDatePickerHistory, formatter, dateFormat);

        // The pickers are refreshed from data only when a data set is already loaded; a null or
        // empty list leaves them as they are.
        if (getFullDataPoints != null && !getFullDataPoints.isEmpty()) {
            updateDatePicker(getFullDataPoints);
        }

        dataPointTableHistory.refresh();
    }

    private DateTimeFormatter getDateFormatter() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        return DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * Applies the locale to the date pickers only, by rebuilding their skins.
     */
    private void applyDatePickerLocaleOnly(Locale locale) {

        // This changes the JVM-wide default locale, not just these pickers, and it happens before
        // the skins are rebuilt so the new skins pick it up.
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
        // Clearing the skin first makes setSkin below install a fresh DatePickerSkin rather than
        // keep the current one.
        datePicker.setSkin(null);
        datePicker.setSkin(new DatePickerSkin(datePicker));
    }

    @Override
    public void onLanguageChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        if (staticInfoTab != null) {
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }

        // The bundle is fetched again rather than reusing the local one; both come from the same
        // LanguageUtils call.
        updateLabels(LanguageUtils.getResourceBundle());
        // The legend update is deferred to the FX thread queue; chart may still be null here if no
        // chart has been built yet.
        Platform.runLater(() -> updateLegendHistory(chart));

        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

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
    public void createChart(List<DataPointDTO> getFullDataPoints) {

        // The device info is read once per chart build and handed to the crosshair handler, which
        // keeps this snapshot even if the cache changes later.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);

        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");

        datasetTemp = new XYSeriesCollection(tempSeries);
        datasetHum = new XYSeriesCollection(humSeries);

        // The chart is built on the temperature dataset only; datasetHum is created but not
        // attached to the plot here.
        this.chart = ChartFactory.createTimeSeriesChart(null, "Time", "Value", datasetTemp);

        this.plot = this.chart.getXYPlot();
        this.xAxis = (DateAxis) plot.getDomainAxis();

        /* Chart font */
        Map fontAttributes = new HashMap();
        fontAttributes.put(TextAttribute.FAMILY, "\u5fae\u8f6f\u96c5\u9ed1");
        fontAttributes.put(TextAttribute.SIZE, 12);
        fontAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        // If no font matches these attributes, Font.getFont falls back to a default, so the chart
        // still renders with a different face.
        chartFont = Font.getFont(fontAttributes);

        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont);
        plot.getDomainAxis().setTickLabelFont(chartFont);
        plot.getRangeAxis().setLabelFont(chartFont);
        plot.getRangeAxis().setTickLabelFont(chartFont);
        chart.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(null);
        // Built-in panning is turned off on both axes so the canvas mouse handlers below control
        // panning without competing with the plot.
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        setupPlotAppearance();
        updateLegendHistory(this.chart);

        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        // Canvas caching is disabled so each redraw shows the current chart instead of a cached
        // bitmap.
        canvas.setCache(false);
        canvas.setOnMousePressed(OldHistoryGraphController::_lambda$createChart$7);
        canvas.setOnMouseDragged(OldHistoryGraphController::_lambda$createChart$8);
        canvas.setOnMouseReleased(OldHistoryGraphController::_lambda$createChart$9);
        canvas.setOnScroll(OldHistoryGraphController::_lambda$createChart$10);
        // An event filter runs before handlers on the canvas, so it can intercept the context menu
        // request before the viewer's own handling.
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, OldHistoryGraphController::_lambda$createChart$11);

        // Transparent overlay for the crosshair and hover label
        overlayPane = new Pane();
        // With picking off on empty areas and the pane mouse-transparent, the overlay never takes
        // mouse events, and the viewer below still gets moves, drags and scrolls.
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
        // Order matters: children added later sit on top, so the overlay draws above the viewer.
        chartStack.getChildren().addAll(viewer, overlayPane);

        chartStack.prefWidthProperty().bind(chartContainer.widthProperty());
        chartStack.prefHeightProperty().bind(chartContainer.heightProperty());

        // Any previous chart stack is removed so repeated calls do not pile up viewers.
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(chartStack);

        // Lay out first, then clear and redraw the canvas before setting up the axis bounds
        javafx.application.Platform.runLater(() -> {
            // Forcing layout gives the canvas its real size before it is filled and before axis
            // bounds are read; without it the width and height could still be zero.
            chartStack.layout();

            viewer.getCanvas().getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            viewer.getCanvas().getGraphicsContext2D().fillRect(0, 0, viewer.getCanvas().getWidth(), viewer.getCanvas().getHeight());
            viewer.getCanvas().draw();

            // The axis bounds are captured only after the first draw, so the reset and zoom limits
            // use the ranges the chart actually shows.
            initAxisBounds();
            attachDragListener();
        });
        // Wheel zoom and crosshair are set up right away, before the deferred bounds setup, so
        // they can fire while the initial bounds are still unset.
        setupMouseWheelZoom();
        setupCrosshair(deviceInfoDTO, getFullDataPoints);

    }

    // Crosshair and value tooltip
    public void setupCrosshair(DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> getFullDataPoints) {
        // The handler closes over this call's point list and device info, so a later createChart
        // must install new handlers to show new data.
        viewer.setOnMouseMoved(event -> _lambda$setupCrosshair$13(getFullDataPoints, deviceInfoDTO, event));

        viewer.setOnMouseExited(this::_lambda$setupCrosshair$14);
    }

}
