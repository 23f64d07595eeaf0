/*
 * Shows several history records side by side: a table with one row per record and one line chart
 * in which each record adds a temperature series plus either a humidity or a pressure series.
 * setBatchData and rebuildChart turn each record's data points into epoch-millisecond series using
 * that device's cached time zone, convert units from the current settings, and store Pause/Error
 * labels for marker values; setupBatchYAxis, setupRenderer, initAxisBounds and buildCustomLegend
 * then configure the plot. Shared state includes the three datasets, the index lists that map
 * humidity and pressure series back to record positions, and the initial X bounds that limit wheel
 * zoom and drag panning. Search filters fullDataMap by date and rebuilds, and the settings
 * listeners rebuild from fullDataMap on the FX thread.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.Pressure.PressureHistoryGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryMainContentController;
import com.example.usbconfig.controller.Pressure.PressureHistorySideContentController;
import com.example.usbconfig.dto.DataCompareDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.BatchPdfExport;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.HistoryUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Serves as the FXML controller for the batch view and as a language listener. initialize
 * registers it with LanguageUtils, so onLanguageChange retranslates the combo box, tabs, buttons,
 * column headers and date pickers in place without rebuilding the chart.
 */
public class BatchHistoryController implements Initializable, LanguageUtils.LanguageListener {

    // ========================= 表格字段 =========================
    @FXML
    private TableView<HistoryInfoDTO> tableView;
    @FXML
    private TableColumn<HistoryInfoDTO, String> deviceSnColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> deviceModelColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> dataNameColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> readCountColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> recordCountColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> startTimeColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, Void> operateColumn;
    @FXML
    private VBox loadingOverlay;

    /**
     * Backs the table. setBatchData and rebuildChart clear and refill it in the same order they
     * add series, so a table row and a legend entry with the same position refer to the same
     * record.
     */
    private final ObservableList<HistoryInfoDTO> tableData = FXCollections.observableArrayList();

    // ========================= 图表字段 =========================
    @FXML
    private VBox chartContainer;

    /**
     * Created once by initChartStructure or createChart, whichever runs first under the
     * isChartCreated guard. Later rebuilds reuse the same chart, viewer and canvas and only swap
     * datasets, axes and renderers.
     */
    private JFreeChart chart;
    private ChartViewer viewer;
    private ChartCanvas canvas;

    /**
     * Mouse-transparent layer above the chart viewer, so the crosshair and hover box draw over the
     * chart while clicks, drags and scrolls still reach the canvas underneath.
     */
    private Pane overlayPane;      // 透明覆盖层
    private Line crosshairLine;    // 十字虚线
    private Label hoverLabel;      // 悬浮信息框

    private XYPlot plot;
    /**
     * yAxisTemp, yAxisHum and yAxisPre are replaced on each setupBatchYAxis call;
     * applyDataTypeFilter toggles their visibility by data type.
     */
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    private NumberAxis yAxisPre;

    // 初始X轴显示范围（用于约束缩放和拖拽）
    private double initialLowerBound = Double.NaN;
    /**
     * NaN means the full-data X range is not known yet. Wheel zoom records it on first use, and
     * drag panning and isZoomedIn treat NaN as "not zoomed", so panning stays disabled until real
     * bounds exist.
     */
    private double initialUpperBound = Double.NaN;

    // ========================= 成员变量 =========================
    private XYSeriesCollection datasetTemp = new XYSeriesCollection();
    private XYSeriesCollection datasetHum = new XYSeriesCollection();
    private XYSeriesCollection datasetPre = new XYSeriesCollection();

    /**
     * Assigned only in createChart; the batch path builds its series locally per record instead.
     */
    private XYSeries tempSeries;
    private XYSeries humSeries;
    private XYSeries preSeries;

    // 常量定义
    private static final double EPSILON = 0.1;
    /**
     * Sets the deepest wheel zoom as a share of the initial range: minViewRange = initialRange *
     * 50 / totalPoints. For example, 1000 points over 10 hours allow zooming down to about half an
     * hour.
     */
    private static final double MIN_VISIBLE_POINTS = 50.0; // 最小显示点数
    /**
     * Fraction of the visible range moved per wheel step once zoom is at its minimum; with a
     * 30-minute view one step shifts the window 3 minutes to the right.
     */
    private static final double PAN_STEP_RATIO = 0.1;      // 拖拽步长比例
    /**
     * Fraction of the visible range removed or added per wheel step; a 10-hour view shrinks by 1
     * hour when zooming in, or grows by 1 hour on each side when zooming out.
     */
    private static final double ZOOM_FACTOR = 0.1;         // 缩放因子

    /**
     * Guards initChartStructure and createChart so the chart, viewer and overlay are built only
     * once, and lets the settings listeners skip rebuilds before a chart exists.
     */
    private boolean isChartCreated = false;

    // 拖拽相关变量
    private double lastMouseX = Double.NaN;

    // 性能优化变量
    private long lastUpdateTime = 0;
    private String lastLabelText = "";

    // 自定义图例支持
    @FXML
    private FlowPane legendBox;
    /**
     * Legend visibility per record index, true meaning shown. buildCustomLegend resets every entry
     * to true, which matches the freshly created renderers whose series start visible.
     */
    private Map<Integer, Boolean> seriesVisibleMap = new HashMap<>();

    @FXML
    private ComboBox<String> dataTypeComobox;
    @FXML
    private Button exportBut;
    @FXML
    private Button searchBut;
    @FXML
    private Button resetBut;
    @FXML
    private Tab recordListTab;
    @FXML
    private Tab chartTab;

    // ========================= 日期字段 =========================
    @FXML
    private DateTimePicker startDate;
    @FXML
    private DateTimePicker endDate;

    /**
     * currentDataMap is the data currently charted (filtered by search) and is what export writes.
     * fullDataMap is the unfiltered batch and is used for reset and for rebuilds after unit or
     * date-format changes.
     */
    private Map<HistoryInfoDTO, List<DataPointDTO>> currentDataMap;
    private Map<HistoryInfoDTO, List<DataPointDTO>> fullDataMap;
    private DataCompareDTO currentCompareDTO;

    // 每条记录允许显示的数据类型索引
    // 0=温度 1=湿度 2=压力
    private Map<String, Set<Integer>> recordAllowedTypes = new HashMap<>();

    // 湿度记录在datasetHum中对应的记录索引列表（用于单独控制湿度渲染器）
    private List<Integer> humRecordIndices = new ArrayList<>();

    // PRE_V1记录在datasetPre中对应的记录索引列表（用于单独控制压力渲染器）
    private List<Integer> preRecordIndices = new ArrayList<>();

    // 特殊值标签映射：记录名称-系列类型 → 时间戳 → 标签文字
    // 用于悬浮提示显示Pause/Error
    // 格式: key = "记录名称-系列类型(0=温,1=湿,2=压)", value = Map<时间戳, 标签>
    private final Map<String, Map<Long, String>> specialPointLabels = new HashMap<>();

    // 每个设备的时区缓存，避免频繁查询
    private final Map<Integer, String> deviceTimezoneCache = new HashMap<>();

    /**
     * Fifteen base colours; getHSBColor picks one by record index modulo 15, so the legend,
     * temperature lines and humidity/pressure lines of one record share a hue.
     */
    private static final String[] PROFESSIONAL_PALETTE = {
            "#5470c6", "#91cc75", "#fac858", "#ee6666", "#73c0de",
            "#3ba272", "#fc8452", "#9a60b4", "#ea7ccc", "#2f4554",
            "#61a0a8", "#d48265", "#c23531", "#749f83", "#ca8622"
    };

    // =====================================================================
    // initialize：页面加载入口
    // =====================================================================
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // 初始化空图表结构
        Platform.runLater(this::initChartStructure);

        // 初始化表格列映射
        setTableColumns();

        // 绑定表格数据源
        tableView.setItems(tableData);

        // 初始化数据类型下拉框
        ResourceBundle languageBundle = LanguageUtils.getResourceBundle();

        // The item order (all, temperature, humidity, pressure) is the index order that
        // onSearchClick passes to applyDataTypeFilter, so indices 0–3 must stay in this order here
        // and in onLanguageChange.
        dataTypeComobox.setItems(FXCollections.observableArrayList(
                languageBundle.getString("batch.dataType.all"),
                languageBundle.getString("batch.dataType.temp"),
                languageBundle.getString("batch.dataType.hum"),
                languageBundle.getString("batch.dataType.pressure")
        ));
        dataTypeComobox.getSelectionModel().selectFirst();

        // 注册语言变化监听器
        LanguageUtils.addLanguageListener(this);

        // 初始化界面文字
        updateLabels();

        // 单位设置变化监听 → 刷新图表和表格
        SettingsManager.getInstance().addListener(() -> {
            // Rebuilds from the unfiltered fullDataMap so the new temperature or pressure unit is
            // applied to every point; runLater queues the rebuild on the FX thread.
            if (fullDataMap != null && !fullDataMap.isEmpty() && isChartCreated) {
                Platform.runLater(() -> rebuildChart(fullDataMap));
            }
        });

        // 日期格式/时区变化监听 → 刷新图表和表格
        DateFormatManager.getInstance().addListener(() -> {
            // Rebuilding also refreshes the X-axis date format and the start-time column
            // formatter, which both read the current pattern and time zone from DateFormatManager.
            if (fullDataMap != null && !fullDataMap.isEmpty() && isChartCreated) {
                Platform.runLater(() -> rebuildChart(fullDataMap));
            }
        });
    }

    // =====================================================================
    // onLanguageChange：语言切换
    // =====================================================================
    @Override
    public void onLanguageChange() {
        // 重新加载当前语言的文本资源
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        // 记住当前选中项索引
        int selectedIndex = dataTypeComobox.getSelectionModel().getSelectedIndex();

        // 重新设置
        dataTypeComobox.setItems(FXCollections.observableArrayList(
                resourceBundle.getString("batch.dataType.all"),
                resourceBundle.getString("batch.dataType.temp"),
                resourceBundle.getString("batch.dataType.hum"),
                resourceBundle.getString("batch.dataType.pressure")
        ));

        // -1 means nothing was selected, and selecting -1 would not be a valid index, so it is
        // skipped.
        if (selectedIndex >= 0) {
            dataTypeComobox.getSelectionModel().select(selectedIndex);
        }

        updateLabels();
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    // =====================================================================
    // applyDatePickerLocaleOnly：更新 DatePicker 语言
    // =====================================================================
    private void applyDatePickerLocaleOnly(Locale locale) {
        // Changes the JVM-wide default locale, not just these pickers; the new DatePickerSkin
        // reads month and weekday names from the default locale when it is built.
        Locale.setDefault(locale);
        refreshDatePickerSkin(startDate);
        refreshDatePickerSkin(endDate);
    }

    /**
     * Dropping the old skin before setting a new one forces the calendar popup to be rebuilt in
     * the new locale; the DateTimePicker fields are passed in as DatePicker instances.
     */
    private void refreshDatePickerSkin(DatePicker picker) {
        picker.setSkin(null);                     // 清空旧皮肤
        picker.setSkin(new DatePickerSkin(picker)); // 重新绑定皮肤（语言生效）
    }

    // =====================================================================
    // updateLabels：更新所有 FX:id 控件语言
    // =====================================================================
    private void updateLabels() {
        // Tabs and buttons are null-checked and skipped if not injected, while the column headers
        // are set without checks, so the columns must be present in the FXML.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();

        if (recordListTab != null) recordListTab.setText(resourceBundle.getString("batch.tab.recordList"));
        if (chartTab != null) chartTab.setText(resourceBundle.getString("batch.tab.chart"));
        if (searchBut != null) searchBut.setText(resourceBundle.getString("compare.query"));
        if (resetBut != null) resetBut.setText(resourceBundle.getString("compare.reset"));
        if (exportBut != null) exportBut.setText(resourceBundle.getString("batch.button.export"));

        // 表头
        dataNameColumn.setText(resourceBundle.getString("compare.column.name"));
        deviceSnColumn.setText(resourceBundle.getString("compare.column.sn"));
        deviceModelColumn.setText(resourceBundle.getString("compare.column.model"));
        readCountColumn.setText(resourceBundle.getString("compare.column.readCount"));
        recordCountColumn.setText(resourceBundle.getString("compare.column.dataCount"));
        startTimeColumn.setText(resourceBundle.getString("compare.createTime"));
        operateColumn.setText(resourceBundle.getString("compare.action"));

        // 刷新表格
        tableView.refresh();
    }

    // =====================================================================
    // initChartStructure：创建图表空壳，先落到页面
    // =====================================================================
    private void initChartStructure() {
        // Returns if the chart already exists, which happens when setBatchData built it before
        // this deferred call ran.
        if (isChartCreated) return;

        // 初始化空数据集（有数据后再填充）
        datasetTemp = new XYSeriesCollection();
        datasetHum = new XYSeriesCollection();
        datasetPre = new XYSeriesCollection();

        // JFreeChart 默认自带图例，这里先不画（后面自定义）
        chart = ChartFactory.createXYLineChart(null, null, null, datasetTemp);
        chart.removeLegend();  // 禁用默认图例

        plot = chart.getXYPlot();
        xAxis = new DateAxis();

        // 根据日期格式和时区应用文字
        String formatString = DateFormatManager.getInstance().getFormatString();
        // Series X values are UTC epoch milliseconds, so the tick formatter is given the effective
        // display time zone to print ticks in that zone rather than the JVM default.
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(sdf);

        plot.setDomainAxis(xAxis);

        // 禁用轴平移，只保留手动实现的拖拽和缩放
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        setupPlotStyle();

        // 创建承载 chart 的渲染容器
        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();

        // 关闭缓存，防止拖拽 / 缩放 残影问题
        canvas.setCache(false);

        overlayPane = new Pane();
        overlayPane.setPickOnBounds(false);
        overlayPane.setMouseTransparent(true);

        crosshairLine = new Line();
        crosshairLine.setStroke(Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        hoverLabel = new Label();
        hoverLabel.setStyle(
                "-fx-background-color: rgba(255,255,255,0.7);" +
                        "-fx-border-color: gray;" +
                        "-fx-padding: 6;" +
                        "-fx-border-radius: 4;" +
                        "-fx-background-radius: 4;"
        );
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        // Order matters: the viewer sits at the bottom and the overlay on top; the StackPane
        // follows the container's size through the bound preferred width and height.
        StackPane stackPane = new StackPane(viewer, overlayPane);
        stackPane.prefWidthProperty().bind(chartContainer.widthProperty());
        stackPane.prefHeightProperty().bind(chartContainer.heightProperty());

        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(stackPane);

        // Set before the deferred layout task so a reentrant setBatchData or settings rebuild does
        // not build a second chart.
        isChartCreated = true;

        // 强制 CSS 和布局完成 + 画底色
        Platform.runLater(() -> {
            stackPane.layout();

            // 画底色
            canvas.getGraphicsContext2D().setFill(Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();

            // 重新添加监听
            initAxisBounds();
            attachDragListener();
            setupCrosshair();
        });

        // Installed right away, unlike the drag and crosshair handlers, since it only reads axis
        // bounds and datasets.
        setupMouseWheelZoom();
    }


    /**
     * Kept only so onExportClick can pass it to the PDF export along with currentDataMap.
     */
    public void setCompareDTO(DataCompareDTO dataCompareDTO) {
        this.currentCompareDTO = dataCompareDTO;
    }

    // =====================================================================
    // setBatchData：批量设置数据入口
    // =====================================================================
    public void setBatchData(Map<HistoryInfoDTO, List<DataPointDTO>> data) {
        // Null or empty input returns at once, leaving the previous table and chart on screen.
        if (data == null || data.isEmpty()) return;

        // 非 UI 线程，转到 UI 线程，保证更新方法的安全运行
        if (!Platform.isFxApplicationThread()) {
            // 先缓存所有设备的时区，再构建图表
            preloadDeviceTimezones(data);
            Platform.runLater(() -> setBatchData(data));
            return;
        }


        // Builds the chart shell now if initialize's deferred initChartStructure has not run yet,
        // since the code below needs the plot, axis and canvas.
        if (!isChartCreated) {
            initChartStructure();
        }

        // Both maps start as the same reference; a search later replaces only currentDataMap, so
        // reset and settings changes can go back to fullDataMap.
        this.currentDataMap = data;
        this.fullDataMap = data;

        tableData.clear();

        // 清空旧数据
        datasetTemp.removeAllSeries();
        datasetHum.removeAllSeries();
        datasetPre.removeAllSeries();
        recordAllowedTypes.clear();
        humRecordIndices.clear();
        preRecordIndices.clear();

        // 获取当前的温度和压力单位
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        // If no PressureUnit matches the symbol, pressureUnit is null and pressures are plotted
        // unconverted, as stored in kPa.
        PressureUnit pressureUnit = PressureUnit.fromSymbol(
                SettingsManager.getInstance().getEffectivePressureUnit()
        );

        // 清空特殊值标签，每次批量设置时重新构建
        specialPointLabels.clear();

        // Notifications are off while series are added so the chart does not redraw once per
        // series; they are turned back on after the loop.
        datasetTemp.setNotify(false);
        datasetHum.setNotify(false);
        datasetPre.setNotify(false);

        int index = 0;
        // The map's iteration order fixes each record's index, which is shared by the table row,
        // datasetTemp, the legend entry and the colour.
        for (Map.Entry<HistoryInfoDTO, List<DataPointDTO>> entry : data.entrySet()) {
            HistoryInfoDTO info = entry.getKey();
            List<DataPointDTO> points = entry.getValue();

            tableData.add(info);

            // 系列名称：优先使用记录真实名称
            String baseName = (info.getDataName() != null)
                    ? info.getDataName()
                    : "ID:" + info.getId();

            // 判断设备类型：PRE_V1为压力设备，其余为温湿度设备
            boolean usePre = (info.getProtocolType() == ProtocolType.PRE_V1);

            // 确定该记录允许显示的数据类型（根据协议/设备属性判断有效范围）
            Set<Integer> allowed = determineAllowedTypes(info);
            recordAllowedTypes.put(baseName, allowed);

            // 创建两个系列：温度、第二系列（湿度或压力）
            XYSeries tSeries = new XYSeries(baseName + "-温");
            XYSeries secondSeries = new XYSeries(
                    usePre ? baseName + "-压" : baseName + "-湿"
            );

            // A null point list still adds empty series below, so indices stay aligned with the
            // table.
            if (points != null) {
                // 获取设备时区
                String timezone = getDeviceTimezone(info.getId());
                // ZoneId.of throws for an unparseable zone id, which would stop the batch at this
                // record.
                ZoneId deviceZone = ZoneId.of(timezone);

                // 将设备时间转换为时间戳
                for (DataPointDTO p : points) {
                    // Data times are stored as local wall-clock time in the device zone; e.g.
                    // 08:00 in a UTC+8 device zone becomes the epoch milliseconds of 00:00 UTC.
                    long t = p.getDataTime()
                            .atZone(deviceZone)
                            .toInstant()
                            .toEpochMilli();

                    // When temperature is not allowed for this record, no points are added and
                    // tSeries stays empty, though it is still added to keep indices aligned.
                    if (allowed.contains(0)) {
                        if (p.getTemperature() != null && !isSpecialValue(p.getTemperature())) {
                            double temp = p.getTemperature().doubleValue();

                            if (isFahrenheit) {
                                temp = DataInfoUtils.celsiusToFahrenheit(p.getTemperature())
                                        .doubleValue();
                            }
                            tSeries.add(t, temp); // 按当前温度单位保存
                        } else {
                            // A null Y value breaks the line at this time. The label is recorded
                            // only when getValueDisplay recognises the marker, so a plain null
                            // reading gets a gap but no hover text.
                            tSeries.add(t, null); // 断开线，不画默认值
                            String label = getValueDisplay(p.getTemperature(), true);

                            if (label != null) {
                                // 记录该时间点的标签文字供悬浮提示使用
                                specialPointLabels
                                        .computeIfAbsent(baseName + "-0", k -> new HashMap<>())
                                        .put(t, label);
                            }
                        }
                    }
                    // Pressure records fill the second series with pressure; all other records
                    // fill it with humidity.
                    if (usePre) {
                        if (allowed.contains(2)) {
                            BigDecimal pressure = null;

                            // Pressure is taken from the pressure field first and from the
                            // humidity field when pressure is null.
                            if (p.getPressure() != null) {
                                pressure = p.getPressure();
                            } else if (p.getHumidity() != null) {
                                // PRE_V1的pressure可能在humidity字段中
                                pressure = p.getHumidity();
                            }
                            if (pressure != null && !isSpecialValue(pressure)) {
                                // Converts from kPa into the selected unit before plotting, so the
                                // Y axis range computed later is in that unit too.
                                if (pressureUnit != null) {
                                    pressure = pressureUnit.convertFromKpa(pressure);
                                }
                                secondSeries.add(t, pressure.doubleValue());
                            } else {
                                secondSeries.add(t, null);
                                String label = getValueDisplay(pressure, false);

                                if (label != null) {
                                    specialPointLabels
                                            .computeIfAbsent(baseName + "-2", k -> new HashMap<>())
                                            .put(t, label);
                                }
                            }
                        }
                    } else {
                        if (allowed.contains(1)) {
                            if (p.getHumidity() != null && !isSpecialValue(p.getHumidity())) {
                                secondSeries.add(t, p.getHumidity().doubleValue());
                            } else {
                                secondSeries.add(t, null);
                                String label = getValueDisplay(p.getHumidity(), false);

                                if (label != null) {
                                    specialPointLabels
                                            .computeIfAbsent(baseName + "-1", k -> new HashMap<>())
                                            .put(t, label);
                                }
                            }
                        }
                    }
                }
            }
            // Every record adds one temperature series here, which is why datasetTemp indices
            // equal record indices.
            datasetTemp.addSeries(tSeries);
            if (usePre) {
                datasetPre.addSeries(secondSeries);
                preRecordIndices.add(index);
            } else {
                datasetHum.addSeries(secondSeries);
                humRecordIndices.add(index);
            }
            index++;
        }

        // Turning notification back on fires change events so the plot picks up the new series.
        datasetTemp.setNotify(true);
        datasetHum.setNotify(true);
        datasetPre.setNotify(true);

        // Order matters: axes and renderers need the filled datasets, and initAxisBounds reads the
        // first and last X of each series to set the pan and zoom limits.
        setupBatchYAxis();
        setupRenderer();
        initAxisBounds();
        refreshXAxisFormat();
        refreshStartTimeColumnFormat();

        // 禁用JFreeChart默认图例，再构建自定义图例
        chart.removeLegend();
        buildCustomLegend();
        canvas.draw();

        // 初始化DatePicker默认值：取所有记录的最早和最新时间点
        initDateTimePickers(data);
    }

    // =====================================================================
    // determineAllowedTypes：根据协议类型/设备属性 判断记录有效数据类型
    // 规则：按设备属性决定是否显示某类数据；无记录时显示该协议的两类，查询失败时全部显示
    // 返回Set包含：0=温度，1=湿度，2=压力
    // =====================================================================
    private Set<Integer> determineAllowedTypes(HistoryInfoDTO info) {
        Set<Integer> allowed = new HashSet<>();

        ProtocolType type = info.getProtocolType();
        int id = info.getId();

        try {
            switch (type) {
                case USB_V1: {
                    DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(id);

                    // For USB_V1 the device property means 0 = temperature only, 1 = humidity
                    // only, 2 = both; any other value enables neither.
                    if (deviceInfoDTO != null) {
                        int property = deviceInfoDTO.getDeviceProperty();

                        // 0=仅温度，1=仅湿度，2=温度+湿度
                        if (property == 0 || property == 2) allowed.add(0); // 显示温度
                        if (property == 1 || property == 2) allowed.add(1); // 显示湿度
                    } else {
                        // 本地库无记录，默认两类都显示
                        allowed.addAll(Set.of(0, 1));
                    }
                    break;
                }
                case USB_V2: {
                    DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryDeviceInfo(id);

                    // For USB_V2 the property codes shift by one: 1 = temperature, 2 = humidity, 3
                    // = both.
                    if (deviceInfoDTO != null) {
                        int property = deviceInfoDTO.getDeviceProperty();
                        // 1=仅温度，2=仅湿度，3=温度+湿度
                        if (property == 1 || property == 3) allowed.add(0); // 显示温度
                        if (property == 2 || property == 3) allowed.add(1); // 显示湿度
                    } else {
                        // 本地库无记录，默认两类都显示
                        allowed.addAll(Set.of(0, 1));
                    }
                    break;
                }
                case PRE_V1: {
                    // PRE_V1查询设备设置表
                    DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(id);

                    // PRE_V1 reads the settings table's placeholder: 1 or 5 enables temperature, 4
                    // or 5 enables pressure; other values enable neither.
                    if (deviceSetDTO != null && deviceSetDTO.getPlaceholder() != null) {
                        int property = deviceSetDTO.getPlaceholder();

                        if (property == 1 || property == 5) allowed.add(0); // 显示温度
                        if (property == 4 || property == 5) allowed.add(2); // 显示压力
                    } else {
                        // 本地库无记录，默认两类都显示
                        allowed.addAll(Set.of(0, 2));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            LoggingUtils.error("查询设备属性异常", e);
            // 异常时全部显示
            allowed.addAll(Set.of(0, 1, 2));
        }
        return allowed;
    }

    // =====================================================================
    // getDeviceTimezone：查询设备时区，找不到则使用系统默认时区
    // =====================================================================
    private String getDeviceTimezone(int deviceId) {
        // 优先从缓存中获取
        String cached = deviceTimezoneCache.get(deviceId);
        if (cached != null) return cached;

        try {
            // 先查USB_V2新设备表
            DeviceInfoDTO v2Info = DeviceDataRepository.queryDeviceInfo(deviceId);

            if (v2Info != null && v2Info.getTimeZone() != null
                    && !v2Info.getTimeZone().isEmpty()) {

                deviceTimezoneCache.put(deviceId, v2Info.getTimeZone());
                return v2Info.getTimeZone();
            }
        } catch (Exception ignored) {}

        try {
            // 再查USB_V1老设备表
            DeviceInfoDTO v1Info = DeviceDataRepository.queryOldDeviceInfo(deviceId);

            if (v1Info != null && v1Info.getTimeZone() != null
                    && !v1Info.getTimeZone().isEmpty()) {

                deviceTimezoneCache.put(deviceId, v1Info.getTimeZone());
                return v1Info.getTimeZone();
            }
        } catch (Exception ignored) {}

        // 均未找到，使用系统默认时区
        String systemTimezone = ZoneId.systemDefault().getId();
        deviceTimezoneCache.put(deviceId, systemTimezone);
        return systemTimezone;
    }

    // =====================================================================
    // preloadDeviceTimezones：批量预加载所有设备时区到缓存
    // 在构建图表前调用，保证时区缓存完整
    // =====================================================================
    private void preloadDeviceTimezones(Map<HistoryInfoDTO, List<DataPointDTO>> data) {
        // Clearing first means zone changes saved since the last batch are picked up, at the cost
        // of requerying every device.
        deviceTimezoneCache.clear(); // 清空旧缓存重新加载

        for (HistoryInfoDTO info : data.keySet()) {
            // getDeviceTimezone内部会填充缓存
            getDeviceTimezone(info.getId());
        }
    }

    // =====================================================================
    // initDateTimePickers：初始化开始/结束时间选择器默认值
    // 取所有记录数据点的最早和最新时间
    // =====================================================================
    private void initDateTimePickers(Map<HistoryInfoDTO, List<DataPointDTO>> data) {
        // Returns without change if either picker is missing or there is no data.
        if (startDate == null || endDate == null || data == null || data.isEmpty()) return;

        LocalDateTime minTime = null;
        LocalDateTime maxTime = null;

        for (Map.Entry<HistoryInfoDTO, List<DataPointDTO>> entry : data.entrySet()) {
            List<DataPointDTO> points = entry.getValue();

            if (points == null || points.isEmpty()) continue;
            // Each record uses its own device zone, so points from devices in different zones are
            // compared on one display-time scale.
            String timezone = getDeviceTimezone(entry.getKey().getId());

            for (DataPointDTO p : points) {
                // 按设备时区转换为显示时间
                LocalDateTime t = DataInfoUtils.convertToDisplayTime(p.getDataTime(), timezone);
                if (t == null) continue;

                if (minTime == null || t.isBefore(minTime)) minTime = t;
                if (maxTime == null || t.isAfter(maxTime)) maxTime = t;
            }
        }

        // Each picker is only set if at least one point was found, so a batch whose records all
        // have empty lists leaves the pickers untouched.
        if (minTime != null) startDate.setRawDateTimeValue(minTime);
        if (maxTime != null) endDate.setRawDateTimeValue(maxTime);
    }

    // =====================================================================
    // buildCustomLegend：构建自定义图例区
    // 每个图例项包含：颜色块（左半温度色 + 右半湿度/压力色）+ 记录名称
    // 点击图例可切换记录显示/隐藏
    // =====================================================================
    private void buildCustomLegend() {
        // Clears both the legend nodes and the visibility map, so any earlier hide clicks are
        // forgotten; this matches the new renderers from setupRenderer, whose series start
        // visible.
        legendBox.getChildren().clear();
        seriesVisibleMap.clear();

        int seriesCount = datasetTemp.getSeriesCount();
        for (int i = 0; i < seriesCount; i++) {
            // Names come from datasetTemp because it holds exactly one series per record, in
            // record order.
            String name = datasetTemp.getSeries(i).getKey().toString();
            // 去掉系列名后缀显示
            name = name.replace("-温", "");

            seriesVisibleMap.put(i, true);
            HBox item = createLegendItem(i, name);
            legendBox.getChildren().add(item);
        }
    }

    // =====================================================================
    // createLegendItem：构建单个自定义图例项
    // 图例布局：[HBox:26×12] [Label]
    // 颜色块：左半 = 温度色，右半 = 湿度/压力色（同色系更浅）
    // =====================================================================
    private HBox createLegendItem(int index, String name) {
        // type=0是温度色(亮色)，type=1是湿度/压力色(浅色)
        java.awt.Color tempColor = getHSBColor(index, 0);
        java.awt.Color humColor = getHSBColor(index, 1);

        // The AWT colours from getHSBColor are copied channel by channel into JavaFX colours so
        // they can go into CSS strings.
        javafx.scene.paint.Color fxTemp = javafx.scene.paint.Color.rgb(
                tempColor.getRed(), tempColor.getGreen(), tempColor.getBlue());
        javafx.scene.paint.Color fxHum = javafx.scene.paint.Color.rgb(
                humColor.getRed(), humColor.getGreen(), humColor.getBlue());

        String tempRgb = toRgbString(fxTemp);
        String humRgb = toRgbString(fxHum);

        // 左半：温度色
        Region leftRegion = new Region();
        // Two 13-pixel halves make the 26-pixel bar, which is fixed by the colorBar min and max
        // width.
        leftRegion.setPrefSize(13, 12);
        leftRegion.setStyle(
                "-fx-background-color: " + tempRgb + "; " +
                        "-fx-background-radius: 3 0 0 3;"
        );

        // 右半：湿度/压力色（本系列内已体现较浅样式）
        Region rightRegion = new Region();
        rightRegion.setPrefSize(13, 12);
        rightRegion.setStyle(
                "-fx-background-color: " + humRgb + "; " +
                        "-fx-background-radius: 0 3 3 0;"
        );

        HBox colorBar = new HBox(0, leftRegion, rightRegion);
        colorBar.setMinWidth(26);
        colorBar.setMaxWidth(26);
        colorBar.setAlignment(Pos.CENTER);
        colorBar.setStyle(
                "-fx-border-color: #d0d0d0; -fx-border-width: 0.8; -fx-border-radius: 3;"
        );

        // 记录名称
        Label label = new Label(name);
        // Long names are cut to 130 pixels with "...", and the tooltip below still shows the full
        // name.
        label.setPrefWidth(130);
        label.setMaxWidth(130);
        label.setEllipsisString("...");
        label.setStyle("-fx-font-size: 11px; -fx-text-fill: #333; -fx-padding: 0 0 0 5;");

        // 鼠标悬浮显示完整名称（Tooltip）
        Tooltip tooltip = new Tooltip(name);
        label.setTooltip(tooltip);

        HBox legendItem = new HBox(5, colorBar, label);
        legendItem.setAlignment(Pos.CENTER_LEFT);
        legendItem.setPrefWidth(180);
        legendItem.setPadding(new Insets(4, 8, 4, 8));
        legendItem.setStyle(
                "-fx-background-color: #f9f9f9; -fx-background-radius: 4; -fx-cursor: hand;"
        );

        // 点击切换显示/隐藏
        legendItem.setOnMouseClicked(e -> {
            boolean visible = !seriesVisibleMap.getOrDefault(index, true);
            seriesVisibleMap.put(index, visible);
            toggleSeries(index, visible);
            legendItem.setOpacity(visible ? 1.0 : 0.4);
            // 隐藏时背景变深，显示时恢复
            legendItem.setStyle(
                    "-fx-background-color: " + (visible ? "#f9f9f9" : "#e0e0e0") + "; " +
                            "-fx-background-radius: 4;"
            );
        });

        return legendItem;
    }

    // =====================================================================
    // toRgbString：将JavaFX Color转换为rgb()字符串（兼容JavaFX CSS）
    // =====================================================================
    private String toRgbString(javafx.scene.paint.Color color) {
        // Casts truncate, e.g. a channel of 0.5 gives 127 rather than 128.
        return String.format("rgb(%d, %d, %d)",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
    }

    // =====================================================================
    // toggleSeries：切换记录系列在图表中的可见性
    // datasetIndex = 系列索引（与dataset系列顺序一致）
    // =====================================================================
    private void toggleSeries(int datasetIndex, boolean visible) {
        // 温度渲染器：系列索引直接对应
        org.jfree.chart.renderer.xy.XYItemRenderer tempRenderer = plot.getRenderer(0);
        if (tempRenderer != null && datasetIndex < datasetTemp.getSeriesCount()) {
            tempRenderer.setSeriesVisible(datasetIndex, visible);
        }

        // 湿度渲染器：需要找到 datasetIndex 在 humRecordIndices 中的位置
        org.jfree.chart.renderer.xy.XYItemRenderer humRenderer = plot.getRenderer(1);
        if (humRenderer != null) {
            // For humRecordIndices [0, 2], record 2 is series 1 in datasetHum; a record absent
            // from the list gives -1 and is skipped.
            int humIdx = humRecordIndices.indexOf(datasetIndex);
            if (humIdx >= 0) {
                humRenderer.setSeriesVisible(humIdx, visible);
            }
        }

        // 压力渲染器：需要找到 datasetIndex 在 preRecordIndices 中的位置
        org.jfree.chart.renderer.xy.XYItemRenderer preRenderer = plot.getRenderer(2);
        if (preRenderer != null) {
            int preIdx = preRecordIndices.indexOf(datasetIndex);
            if (preIdx >= 0) {
                preRenderer.setSeriesVisible(preIdx, visible);
            }
        }

        // 触发图表重绘
        chart.fireChartChanged();
    }

    // =====================================================================
    // setupBatchYAxis：按系列顺序新增多个Y轴
    // 顺序：温度 → 湿度 → 压力
    // =====================================================================
    private void setupBatchYAxis() {
        // Recreates the Y axes from scratch on every call, binding the three datasets to plot
        // slots 0–2 and adding an axis only for datasets that have series.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();

        // Removes all existing range axes so a rebuild starts with no leftover axes from the
        // previous batch.
        plot.clearRangeAxes();
        plot.setDataset(0, datasetTemp);
        plot.setDataset(1, datasetHum);
        plot.setDataset(2, datasetPre);

        // 记录当前已添加的Y轴数量，决定索引位置
        int axisIndex = 0;

        // ---------- 温度轴 ----------
        if (datasetTemp.getSeriesCount() > 0) {
            String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            yAxisTemp = new NumberAxis(resourceBundle.getString("batch.dataType.temp") + " (" + tempUnit + ")");

            // 遍历所有温度系列，确定全局Y轴范围
            double tempMin = Double.POSITIVE_INFINITY;
            double tempMax = Double.NEGATIVE_INFINITY;
            for (int j = 0; j < datasetTemp.getSeriesCount(); j++) {
                XYSeries s = datasetTemp.getSeries(j);
                if (s.getItemCount() > 0) {
                    tempMin = Math.min(tempMin, s.getMinY());
                    tempMax = Math.max(tempMax, s.getMaxY());
                }
            }

            // 给温度轴留5度上下边距，防止曲线贴边
            if (tempMin != Double.POSITIVE_INFINITY) {
                // Adds 5 units above and below; e.g. data from 18.2 to 26.7 gives an axis from
                // 13.2 to 31.7. Without any items the axis keeps auto range.
                yAxisTemp.setRange(tempMin - 5, tempMax + 5);
                yAxisTemp.setAutoRange(false);
            }

            yAxisTemp.setNumberFormatOverride(new DecimalFormat("0.0"));
            plot.setRangeAxis(axisIndex, yAxisTemp);
            // Binds dataset 0 (temperature) to this axis position, whatever its index turned out
            // to be.
            plot.mapDatasetToRangeAxis(0, axisIndex);
            plot.setRangeAxisLocation(axisIndex, AxisLocation.BOTTOM_OR_LEFT);
            axisIndex++;
        }

        // ---------- 湿度轴 ----------
        if (datasetHum.getSeriesCount() > 0) {
            yAxisHum = new NumberAxis(resourceBundle.getString("batch.dataType.hum"));
            // Humidity uses a fixed 0–105 range instead of data-driven bounds, so lines from
            // different records stay comparable.
            yAxisHum.setRange(0, 105);
            yAxisHum.setNumberFormatOverride(new DecimalFormat("0.0"));
            plot.setRangeAxis(axisIndex, yAxisHum);
            plot.mapDatasetToRangeAxis(1, axisIndex);
            plot.setRangeAxisLocation(axisIndex, AxisLocation.BOTTOM_OR_RIGHT);
            axisIndex++;
        }

        // ---------- 压力轴 ----------
        if (datasetPre.getSeriesCount() > 0) {
            String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            yAxisPre = new NumberAxis(resourceBundle.getString("batch.dataType.pressure") + "(" + pressureUnit + ")");

            // 遍历所有压力系列，确定全局Y轴范围
            double preMin = Double.POSITIVE_INFINITY;
            double preMax = Double.NEGATIVE_INFINITY;
            for (int j = 0; j < datasetPre.getSeriesCount(); j++) {
                XYSeries s = datasetPre.getSeries(j);
                if (s.getItemCount() > 0) {
                    preMin = Math.min(preMin, s.getMinY());
                    preMax = Math.max(preMax, s.getMaxY());
                }
            }
            // 给压力轴留10%上下边距（至少为1）
            if (preMin != Double.POSITIVE_INFINITY) {
                double range = preMax - preMin;
                double padding = range * 0.1;
                if (padding < 1.0) padding = 1.0;
                yAxisPre.setRange(preMin - padding, preMax + padding);
                yAxisPre.setAutoRange(false);
            }

            yAxisPre.setNumberFormatOverride(new DecimalFormat("0.0"));
            plot.setRangeAxis(axisIndex, yAxisPre);
            plot.mapDatasetToRangeAxis(2, axisIndex);
            plot.setRangeAxisLocation(axisIndex, AxisLocation.BOTTOM_OR_RIGHT);
        }

        // Paints the temperature and humidity axis lines white against the white background;
        // yAxisHum may still hold an axis from an earlier call.
        if (yAxisTemp != null) yAxisTemp.setAxisLinePaint(java.awt.Color.WHITE);
        if (yAxisHum != null) yAxisHum.setAxisLinePaint(java.awt.Color.WHITE);
    }

    /**
     * Builds three new line-only renderers (no point shapes) and replaces the old ones, which also
     * resets every series to visible.
     */
    private void setupRenderer() {
        XYLineAndShapeRenderer tempRenderer = new XYLineAndShapeRenderer(true, false);
        XYLineAndShapeRenderer humRenderer = new XYLineAndShapeRenderer(true, false);
        XYLineAndShapeRenderer preRenderer = new XYLineAndShapeRenderer(true, false);

        // ---------- 温度渲染器 ----------
        // 实线，粗细1.5
        for (int i = 0; i < datasetTemp.getSeriesCount(); i++) {
            tempRenderer.setSeriesPaint(i, getHSBColor(i, 0));
            tempRenderer.setSeriesStroke(i, new BasicStroke(1.5f));
        }

        // ---------- 湿度渲染器 ----------
        // 虚线：5px实线 + 5px空白，颜色更浅
        float[] humDash = new float[]{5f, 5f};
        for (int i = 0; i < datasetHum.getSeriesCount(); i++) {
            // 用humRecordIndices中的原始索引获取颜色
            int origIdx = (i < humRecordIndices.size()) ? humRecordIndices.get(i) : i;
            humRenderer.setSeriesPaint(i, getHSBColor(origIdx, 1));
            humRenderer.setSeriesStroke(i, new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, humDash, 0));
        }

        // ---------- 压力渲染器 ----------
        // 虚线：稀疏虚点，1.5px线，颜色更浅
        float[] preDash = new float[]{2f, 5f, 2f, 5f};
        for (int i = 0; i < datasetPre.getSeriesCount(); i++) {
            int origIdx = (i < preRecordIndices.size()) ? preRecordIndices.get(i) : i;
            preRenderer.setSeriesPaint(i, getHSBColor(origIdx, 1));
            preRenderer.setSeriesStroke(i, new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, preDash, 0));
        }

        // Renderer index matches dataset index, which collectPoints and applyDataTypeFilter rely
        // on when reading renderer i for dataset i.
        plot.setRenderer(0, tempRenderer);
        plot.setRenderer(1, humRenderer);
        plot.setRenderer(2, preRenderer);
    }

    // =====================================================================
    // getHSBColor：按固定色轮取色（第二轮做色相偏移）
    // type=0：该记录温度色；type=1：该记录湿度/压力色（同色系更浅）
    // 每15条记录颜色循环一次
    // =====================================================================
    private java.awt.Color getHSBColor(int index, int type) {
        // 从固定色轮取基础色
        java.awt.Color baseColor = java.awt.Color.decode(PROFESSIONAL_PALETTE[index % PROFESSIONAL_PALETTE.length]);
        float[] hsb = java.awt.Color.RGBtoHSB(
                baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null
        );
        float hue = hsb[0];
        float sat = hsb[1];
        float bri = hsb[2];

        // 第二轮（15条后）微调色相，与第一轮区分
        int cycle = index / PROFESSIONAL_PALETTE.length;
        if (cycle == 1) {
            hue = (hue + 0.05f) % 1.0f;
            sat *= 0.7f;
            bri = Math.min(1.0f, bri * 1.1f);
        }

        // type 0 returns the base colour; any other type gives the lighter variant with 40% of the
        // saturation and 120% of the brightness, capped at 1.0.
        if (type == 0) {
            // 温度色：正常饱和度
            return java.awt.Color.getHSBColor(hue, sat, bri);
        } else {
            // 湿度/压力色：降低饱和度~60%，提高亮度，形成更浅的同色系
            float humSat = sat * 0.4f;
            float humBri = Math.min(1.0f, bri * 1.2f);
            return java.awt.Color.getHSBColor(hue, humSat, humBri);
        }
    }

    // 特殊值（暂停/错误标记）判断
    private static boolean isSpecialValue(BigDecimal v) {
        if (v == null) return true;
        double d = v.doubleValue();
        return Math.abs(d - 2222.2) < EPSILON
                || Math.abs(d - 4031.96) < EPSILON
                || Math.abs(d - 4031.9) < EPSILON
                || Math.abs(d - 1111.1) < EPSILON
                || Math.abs(d - 2031.9) < EPSILON
                || Math.abs(d - 2031.96) < EPSILON;
    }

    // Pause/Error
    private static String getValueDisplay(BigDecimal v, boolean isTemp) {
        if (v == null) return null;
        double d = v.doubleValue();
        if (Math.abs(d - 2222.2) < EPSILON) return "Pause";
        if (isTemp && (Math.abs(d - 4031.96) < EPSILON || Math.abs(d - 4031.9) < EPSILON)) return "Pause";
        if (Math.abs(d - 1111.1) < EPSILON) return "Error";
        if (Math.abs(d - 2031.9) < EPSILON) return "Error";
        if (Math.abs(d - 2031.96) < EPSILON) return "Error";
        return null;
    }

    // =====================================================================
    // setupPlotStyle：图表背景、网格、边框样式
    // =====================================================================
    private void setupPlotStyle() {
        chart.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setOutlinePaint(null);

        // 只显示横向网格线（水平辅助线），不显示纵向
        // 网格线用浅灰色
        plot.setRangeGridlinePaint(java.awt.Color.LIGHT_GRAY);
        plot.setDomainGridlinesVisible(false);

        Font chineseFont = new Font("微软雅黑", Font.PLAIN, 12);
        if (chart.getLegend() != null) chart.getLegend().setItemFont(chineseFont);

        plot.getDomainAxis().setTickLabelFont(chineseFont);
        plot.getRangeAxis().setTickLabelFont(chineseFont);
    }

    /**
     * Wheel up zooms in by pulling the right edge left, or pans right once the minimum range is
     * reached; wheel down widens both edges. Every result is clamped to the initial range.
     */
    private void setupMouseWheelZoom() {
        canvas.setOnScroll(event -> {
            if (event.getDeltaY() == 0) return;
            if (datasetTemp == null || datasetTemp.getSeriesCount() == 0) return;

            // 初始化初始边界（第一次滚动时记录）
            if (Double.isNaN(initialLowerBound) || Double.isNaN(initialUpperBound)) {
                initialLowerBound = xAxis.getLowerBound();
                initialUpperBound = xAxis.getUpperBound();
            }

            double lower = xAxis.getLowerBound();
            double upper = xAxis.getUpperBound();
            double range = upper - lower;
            double initialRange = initialUpperBound - initialLowerBound;

            // 计算数据点总数
            int totalPoints = 0;
            for (int i = 0; i < datasetTemp.getSeriesCount(); i++) {
                XYSeries s = datasetTemp.getSeries(i);
                totalPoints = Math.max(totalPoints, s.getItemCount());
            }
            if (totalPoints < 2) return;

            // 最小显示范围（时间范围对应至少MIN_VISIBLE_POINTS个点）
            double minViewRange = initialRange * (MIN_VISIBLE_POINTS / totalPoints);

            double newLower = lower;
            double newUpper;

            // Zooming in keeps the left edge fixed and only moves the right edge.
            if (event.getDeltaY() > 0) {
                // 滚轮向上 → 放大，范围减小
                if (range > minViewRange) {
                    // 还可以继续放大：收缩右边界
                    newUpper = upper - range * ZOOM_FACTOR;
                    if (newUpper - lower < minViewRange) {
                        newUpper = lower + minViewRange;
                    }
                } else {
                    // 已达最小范围 → 保持范围向右平移
                    newLower = Math.min(lower + range * PAN_STEP_RATIO, initialUpperBound - range);
                    newUpper = newLower + range;
                }
            } else {
                // 缩回去的逻辑
                double delta = range * ZOOM_FACTOR;
                newLower = Math.max(initialLowerBound, lower - delta);
                newUpper = Math.min(initialUpperBound, upper + delta);

                // 如果一侧达到边界，另一侧加倍扩展
                if (newLower == initialLowerBound) {
                    newUpper = Math.min(initialUpperBound, upper + delta * 2);
                } else if (newUpper == initialUpperBound) {
                    newLower = Math.max(initialLowerBound, lower - delta * 2);
                }
            }

            // 应用新的范围前进行最终验证
            if (newLower < initialLowerBound) newLower = initialLowerBound;
            if (newUpper > initialUpperBound) newUpper = initialUpperBound;

            // 避免无效的小范围变化
            if (Math.abs(newLower - lower) > 1 || Math.abs(newUpper - upper) > 1) {
                xAxis.setRange(newLower, newUpper);
                redrawCanvas();
            }
            // Consumed even when nothing changed so the scroll does not reach other handlers.
            event.consume();
        });
    }

    // =====================================================================
    // createChart：创建图表空壳
    // =====================================================================
    public void createChart() {
        if (isChartCreated) return;

        // 初始化系列
        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");
        preSeries = new XYSeries("pressure");

        // 创建图表
        chart = ChartFactory.createXYLineChart(null, "Time", "Value", datasetTemp);
        plot = chart.getXYPlot();

        // 字体
        Font chineseFont = new Font("微软雅黑", Font.PLAIN, 12);

        // The four-argument createXYLineChart creates a legend, so getLegend is non-null here.
        chart.getLegend().setItemFont(chineseFont);
        plot.getDomainAxis().setLabelFont(chineseFont);
        plot.getDomainAxis().setTickLabelFont(chineseFont);
        plot.getRangeAxis().setLabelFont(chineseFont);
        plot.getRangeAxis().setTickLabelFont(chineseFont);

        chart.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setOutlinePaint(null);

        // 禁用轴平移，只保留手动实现的拖拽和缩放
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        // Y轴
        setupBatchYAxis();

        // 外观
        setupPlotAppearance();

        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        canvas.setCache(false);             // 禁用缓存防拖影

        // 屏蔽画布默认交互（防止微调）
        canvas.setOnMousePressed(e -> e.consume());
        canvas.setOnMouseDragged(e -> e.consume());
        canvas.setOnMouseReleased(e -> e.consume());
        canvas.setOnScroll(e -> e.consume());
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> e.consume());

        // Overlay 层
        overlayPane = new Pane();
        overlayPane.setPickOnBounds(false);
        overlayPane.setMouseTransparent(true);

        crosshairLine = new Line();
        crosshairLine.setStroke(Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        hoverLabel = new Label();
        hoverLabel.setStyle(
                "-fx-background-color: rgba(45, 45, 45, 0.85);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-family: 'Consolas', 'Monospace';" +
                        "-fx-padding: 8;" +
                        "-fx-background-radius: 4;"
        );

        hoverLabel.setVisible(false);
        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        // 使用 StackPane 作为中间容器，铺满 chartContainer
        StackPane stackPane = new StackPane(viewer, overlayPane);
        stackPane.prefWidthProperty().bind(chartContainer.widthProperty());
        stackPane.prefHeightProperty().bind(chartContainer.heightProperty());

        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(stackPane); // 添加 StackPane 而不是 viewer

        // 强制 CSS 和布局完成 + 画底色
        // 延迟绘制：等待布局完成后再画图，防止空白
        Platform.runLater(() -> {
            stackPane.layout(); // 强制布局

            // 画底色
            canvas.getGraphicsContext2D().setFill(Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
        });

        isChartCreated = true;
    }

    /**
     * Styles the plot used by createChart: white outline and domain axis line, gray horizontal
     * gridlines, no vertical gridlines.
     */
    private void setupPlotAppearance() {
        plot.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setOutlinePaint(java.awt.Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(java.awt.Color.WHITE);
        plot.setRangeGridlinePaint(java.awt.Color.gray);
        plot.setDomainGridlinesVisible(false);
    }

    /**
     * Returns early when the first temperature series is empty, even if later series have points.
     * XYSeries keeps items sorted by X by default, so item 0 and the last item are each series'
     * earliest and latest times.
     */
    private void initAxisBounds() {
        if (datasetTemp == null || datasetTemp.getSeriesCount() == 0) return;
        if (datasetTemp.getSeries(0).getItemCount() < 1) return;

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;

        // 遍历所有记录，找全局的 最早时间 和 最晚时间
        for (int i = 0; i < datasetTemp.getSeriesCount(); i++) {
            XYSeries series = datasetTemp.getSeries(i);
            if (series.getItemCount() > 0) {
                minX = Math.min(minX, series.getX(0).doubleValue());
                maxX = Math.max(maxX, series.getX(series.getItemCount() - 1).doubleValue());
            }
        }

        if (minX != Double.POSITIVE_INFINITY && maxX != Double.NEGATIVE_INFINITY) {
            // Sets the full span as both the visible range and the pan and zoom limits.
            if (minX < maxX) {
                initialLowerBound = minX;
                initialUpperBound = maxX;
                xAxis.setRange(initialLowerBound, initialUpperBound);
            } else {
                // 所有点同一时间：交给自动范围，初始边界在首次滚动时记录
                initialLowerBound = Double.NaN;
                initialUpperBound = Double.NaN;
                xAxis.setAutoRange(true);
            }
        }
    }

    /**
     * Fills the canvas white before drawing so no part of the previous frame remains.
     */
    private void redrawCanvas() {
        canvas.getGraphicsContext2D().setFill(Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    // =====================================================================
    // attachDragListener: 拖动 X 轴（仅在放大时）
    // - 只在图表已经被 zoom(比初始范围小) 时才允许拖动
    // - 更新 xAxis 的 range（不修改 dataset）
    // =====================================================================
    public void attachDragListener() {
        // 设置默认的鼠标形状(未放大时)
        canvas.setCursor(Cursor.DEFAULT);

        // Presses when not zoomed return without recording lastMouseX or consuming the event.
        canvas.setOnMousePressed(event -> {
            // 只有 已放大 (zoomed-in) 时才开始拖动
            if (!isZoomedIn()) {
                // 未放大，则不允许拖动，并直接返回
                return;
            }
            lastMouseX = event.getX();
            // 开始拖动 → 显示抓手
            canvas.setCursor(Cursor.CLOSED_HAND);
            event.consume(); // 拖动模式下阻止事件传播
        });

        canvas.setOnMouseDragged(event -> {
            // 再次检查，以防状态变化
            if (!isZoomedIn()) {
                return;
            }
            if (Double.isNaN(lastMouseX)) {
                // 拖动没从按下状态开始，则忽略
                return;
            }
            // Measures the move since the previous drag event, not since the press, so each event
            // shifts the view only by its own step.
            double dxPx = event.getX() - lastMouseX;
            lastMouseX = event.getX();

            double plotMinX = xAxis.getLowerBound();
            double plotMaxX = xAxis.getUpperBound();
            double visibleRange = plotMaxX - plotMinX;

            if (visibleRange <= 0) {
                return; // 范围无效
            }

            // 像素位移 转 数据位移
            double dx = visibleRange * (dxPx / canvas.getWidth());

            // 应用移动（拖动方向：鼠标向右动，数据视图向左移）
            double newMin = plotMinX - dx;
            double newMax = plotMaxX - dx;

            // 边界检查，防止拖出初始范围
            if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
                if (newMin < initialLowerBound) {
                    newMin = initialLowerBound;
                    newMax = initialLowerBound + visibleRange;
                } else if (newMax > initialUpperBound) {
                    newMax = initialUpperBound;
                    newMin = initialUpperBound - visibleRange;
                }
            }
            // 检查是否有实际移动
            if (newMin != plotMinX || newMax != plotMaxX) {
                xAxis.setRange(newMin, newMax);
                redrawCanvas(); // 重绘图表
            }
            event.consume();
        });

        // Resets lastMouseX so the next drag needs a new press, and restores the arrow cursor.
        canvas.setOnMouseReleased(event -> {
            lastMouseX = Double.NaN;
            // 拖动结束 → 恢复默认箭头
            canvas.setCursor(Cursor.DEFAULT);
            event.consume();
        });
    }

    // =====================================================================
    // 判断当前是否已经放大
    // =====================================================================
    private boolean isZoomedIn() {
        if (xAxis == null) return false;
        // 如果初始边界无效，不允许拖动
        if (Double.isNaN(initialLowerBound) || Double.isNaN(initialUpperBound)) return false;

        double currRange = xAxis.getUpperBound() - xAxis.getLowerBound();
        double initialRange = initialUpperBound - initialLowerBound;

        if (initialRange <= 0) return false;

        // 使用一个阈值，认为仅当小于初始范围 98% 时才属于已放大
        return currRange < initialRange * 0.98;
    }

    // =====================================================================
    // setupCrosshair：十字虚线和悬浮框
    // =====================================================================
    public void setupCrosshair() {
        viewer.setOnMouseMoved(event -> {
            // 性能优化: 限制刷新频率在30ms左右
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime < 30) return;
            lastUpdateTime = now;

            double mouseX = event.getX();
            double mouseY = event.getY();

            if (datasetTemp == null || datasetTemp.getSeriesCount() == 0) {
                hideOverlay();
                return;
            }

            // Uses the data area from the last render, so the hit test and the value conversion
            // match what is on screen.
            Rectangle2D plotArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();
            if (!plotArea.contains(mouseX, mouseY)) {
                hideOverlay();
                return;
            }

            // Converts the mouse X pixel into an epoch-millisecond value on the date axis.
            double xVal = xAxis.java2DToValue(mouseX, plotArea, RectangleEdge.BOTTOM);
            List<HoverPoint> hoverList = new ArrayList<>();
            // 增加容错范围: 确保辅助线一定能在数据点附近显示
            double tolerance = (xAxis.getUpperBound() - xAxis.getLowerBound()) / canvas.getWidth() * 5;

            // The type and renderer index are equal because setupRenderer put renderer i on
            // dataset i.
            collectPoints(datasetTemp, xVal, tolerance, hoverList, 0, 0); // 温度
            collectPoints(datasetHum, xVal, tolerance, hoverList, 1, 1);  // 湿度
            collectPoints(datasetPre, xVal, tolerance, hoverList, 2, 2);  // 压力

            if (!hoverList.isEmpty()) {
                // 1.更新竖虚线位置(只移动X轴坐标)
                crosshairLine.setStartX(mouseX);
                crosshairLine.setEndX(mouseX);
                crosshairLine.setStartY(plotArea.getMinY());
                crosshairLine.setEndY(plotArea.getMaxY());
                crosshairLine.setVisible(true);

                // 2.更新文字(只在内容变化时刷新)
                String newText = generateLabelText(hoverList, xVal);
                if (!newText.equals(lastLabelText)) {
                    hoverLabel.setText(newText);
                    lastLabelText = newText;
                }

                // 3.智能定位label: 保证不会被鼠标覆盖,且不超出下部边界
                updateLabelPosition(mouseX, mouseY, plotArea);
                hoverLabel.setVisible(true);
            } else {
                hoverLabel.setVisible(false);
                lastLabelText = ""; // 清空缓存
                // 即使没有数据点,也显示竖虚线
                crosshairLine.setStartX(mouseX);
                crosshairLine.setEndX(mouseX);
                crosshairLine.setVisible(true);
            }
        });

        // Hides both the line and the box when the pointer leaves the viewer.
        viewer.setOnMouseExited(e -> {
            hideOverlay();
        });
    }

    /**
     * One hover entry for one series near the mouse. When label is set, value is a dummy 0 and the
     * label is shown instead.
     */
    private static class HoverPoint {
        String baseName;   // 记录名称
        double value;      // 数值
        int type;          // 0=温度 1=湿度 2=压力
        String label;      // 特殊值标签（如Pause/Error）

        HoverPoint(String baseName, double value, int type, String label) {
            this.baseName = baseName;
            this.value = value;
            this.type = type;
            this.label = label;
        }
    }

    /**
     * Adds one HoverPoint per visible, non-empty series whose nearest item lies within tolerance
     * of xVal. Series hidden through the legend or the data-type filter are skipped.
     */
    private void collectPoints(XYSeriesCollection dataset, double xVal, double tolerance,
                               List<HoverPoint> list, int type, int rendererIndex) {
        if (dataset == null) return;
        XYItemRenderer renderer = plot.getRenderer(rendererIndex);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            // 检查该系列是否被隐藏（点击图例隐藏的系列不显示悬浮提示）
            if (renderer != null && Boolean.FALSE.equals(renderer.getSeriesVisible(i))) continue;
            XYSeries series = dataset.getSeries(i);
            if (series.getItemCount() == 0) continue;
            // 找最近点
            int idx = findNearestIndex(series, xVal);
            if (idx >= 0) {
                double x = series.getX(idx).doubleValue();
                // 只要在容错范围内就显示
                if (Math.abs(x - xVal) <= tolerance) {
                    String name = (String) series.getKey();
                    // 去掉后缀，保留记录基础名
                    name = name.replace("-温", "").replace("-湿", "")
                            .replace("-压", "").replace("-压力", "");
                    Number yVal = series.getY(idx);

                    // A null Y is a gap point; its label comes from specialPointLabels, and gaps
                    // without a label add no entry.
                    if (yVal == null) {
                        // 数据点为null（特殊值跳过），查询标签映射，显示Pause/Error
                        String label = lookupSpecialLabel(name, type, (long) x, tolerance);
                        if (label != null) {
                            // 添加带标签但数值为0的提示点
                            list.add(new HoverPoint(name, 0, type, label));
                        }
                    } else {
                        double y = yVal.doubleValue();
                        list.add(new HoverPoint(name, y, type, null));
                    }
                }
            }
        }
    }

    /**
     * 查询特殊值标签：在指定时间点附近查找标签
     *
     * @param baseName 记录名称
     * @param type     0=温度 1=湿度 2=压力
     * @param timeMs   时间戳(毫秒)
     * @param tolerance 时间容差(毫秒)
     * @return 标签文字，无则返回null
     */
    private String lookupSpecialLabel(String baseName, int type, long timeMs, double tolerance) {
        Map<Long, String> labels = specialPointLabels.get(baseName + "-" + type);
        if (labels == null) return null;

        for (Map.Entry<Long, String> entry : labels.entrySet()) {
            if (Math.abs(entry.getKey() - timeMs) <= tolerance) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Groups hover points by record name and builds one line per record under a timestamp header,
     * filtering out types the device does not report.
     */
    private String generateLabelText(List<HoverPoint> list, double xVal) {
        Map<String, ValueGroup> grouped = new LinkedHashMap<>();

        for (HoverPoint p : list) {
            // 检查该类型数据是否允许显示（设备属性控制）
            Set<Integer> allowed = recordAllowedTypes.getOrDefault(p.baseName, Set.of(0, 1, 2));
            if (!allowed.contains(p.type)) continue;

            // LinkedHashMap keeps records in first-seen order, which follows collectPoints' order:
            // temperature series first, then humidity, then pressure.
            grouped.putIfAbsent(p.baseName, new ValueGroup());
            ValueGroup vg = grouped.get(p.baseName);

            // 有标签时显示Pause/Error，无标签时显示数值
            boolean hasLabel = (p.label != null);
            // Numbers are printed with one decimal, e.g. 23.456 as "23.5"; labels such as "Pause"
            // get no unit.
            String displayValue = hasLabel ? p.label : String.format("%.1f", p.value);

            switch (p.type) {
                case 0 -> { vg.temp = displayValue; vg.tempHasLabel = hasLabel; }
                case 1 -> { vg.hum = displayValue; vg.humHasLabel = hasLabel; }
                case 2 -> { vg.pre = displayValue; vg.preHasLabel = hasLabel; }
            }
        }

        StringBuilder sb = new StringBuilder();
        // 使用DateFormatManager统一格式化：时区+格式
        java.time.format.DateTimeFormatter formatter =
                java.time.format.DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        // The header time uses the same pattern and effective zone as the X-axis ticks, so both
        // match.
        java.time.ZoneId zone = java.time.ZoneId.of(DateFormatManager.getInstance().getEffectiveTimezone());
        String timeStr = java.time.Instant.ofEpochMilli((long) xVal)
                .atZone(zone)
                .format(formatter);
        sb.append(timeStr).append("\n");

        ResourceBundle textBundle = LanguageUtils.getResourceBundle();
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        String tempName = textBundle.getString("batch.chart.temp");
        String humName = textBundle.getString("batch.chart.hum");
        String preName = textBundle.getString("batch.chart.pressure");

        for (Map.Entry<String, ValueGroup> entry : grouped.entrySet()) {
            String name = entry.getKey();
            ValueGroup vg = entry.getValue();
            // Names are left-padded to 15 characters so values line up across lines in the hover
            // box.
            sb.append(String.format("%-15s", name));

            // 温度：有标签显示标签文字，无标签显示"温度:数值+温度单位"
            if (!vg.temp.equals("--")) {
                sb.append(" ").append(tempName).append(":").append(vg.temp);
                if (!vg.tempHasLabel) sb.append(tempUnit);
            }
            // 湿度：有标签显示标签文字，无标签显示"湿度:数值%RH"
            if (!vg.hum.equals("--")) {
                sb.append(" ").append(humName).append(":").append(vg.hum);
                if (!vg.humHasLabel) sb.append("%RH");
            }
            // 压力：有标签显示标签文字，无标签显示"压力:数值+压力单位"
            if (!vg.pre.equals("--")) {
                sb.append(" ").append(preName).append(":").append(vg.pre);
                if (!vg.preHasLabel) sb.append(SettingsManager.getInstance().getEffectivePressureUnit());
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Collects the formatted temperature, humidity and pressure text for one record; a later point
     * of the same type overwrites an earlier one.
     */
    private static class ValueGroup {
        String temp = "--";
        String hum = "--";
        String pre = "--";
        boolean tempHasLabel = false; // 温度是否显示标签文字
        boolean humHasLabel = false;  // 湿度是否显示标签文字
        boolean preHasLabel = false;  // 压力是否显示标签文字
    }

    /**
     * Hides only; the line and label keep their positions and text until the next mouse move.
     */
    private void hideOverlay() {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }

    /**
     * applyCss and layout are called first so the label's width and height reflect the new text
     * before placement.
     */
    private void updateLabelPosition(double mouseX, double mouseY, Rectangle2D bounds) {
        hoverLabel.applyCss();
        hoverLabel.layout();

        double labelW = hoverLabel.getWidth();
        double labelH = hoverLabel.getHeight();

        // label 的位置默认在鼠标右下角
        double x = mouseX + 15;
        double y = mouseY + 15;

        // 处理右侧边界
        if (x + labelW > overlayPane.getWidth()) {
            x = mouseX - labelW - 15; // 往左边放
        }
        // 处理底部越界: 如果label放在下面会超出底部，则显示在鼠标上方
        if (y + labelH > overlayPane.getHeight()) {
            y = mouseY - labelH - 15; // 显示在鼠标上方
        }

        // Clamps to zero so a box flipped left or up never starts outside the overlay's top-left
        // corner.
        hoverLabel.setLayoutX(Math.max(0, x));
        hoverLabel.setLayoutY(Math.max(0, y));
    }

    /**
     * Binary search over X values sorted ascending, keeping the closest value seen along the way.
     * For X = [0, 10, 20, 30] and target 24, it checks 10 and then 20, and returns index 2. With
     * an empty series it returns 0, which is why callers skip empty series.
     */
    private int findNearestIndex(XYSeries series, double targetX) {
        int low = 0, high = series.getItemCount() - 1, bestIdx = 0;
        double minDiff = Double.MAX_VALUE;
        while (low <= high) {
            int mid = (low + high) / 2;
            double midX = series.getX(mid).doubleValue();
            double diff = Math.abs(midX - targetX);
            if (diff < minDiff) {
                minDiff = diff;
                bestIdx = mid;
            }
            if (midX < targetX) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return bestIdx;
    }

    // =====================================================================
    // setTableColumns：列初始化
    // =====================================================================
    private void setTableColumns() {
        deviceSnColumn.setCellValueFactory(new PropertyValueFactory<>("deviceSn"));
        deviceModelColumn.setCellValueFactory(new PropertyValueFactory<>("deviceType"));
        dataNameColumn.setCellValueFactory(new PropertyValueFactory<>("dataName"));
        readCountColumn.setCellValueFactory(new PropertyValueFactory<>("readNum"));
        recordCountColumn.setCellValueFactory(new PropertyValueFactory<>("dataNum"));

        // 根据日期格式和时区来设置
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        // 需要根据设备时区转换显示时间
        startTimeColumn.setCellValueFactory(features -> {
            HistoryInfoDTO info = features.getValue();
            // A cache miss here queries the database from the cell factory on the FX thread.
            String timezone = getDeviceTimezone(info.getId());
            LocalDateTime displayTime =
                    DataInfoUtils.convertToDisplayTime(info.getStartTime(), timezone);
            String text = displayTime != null ? displayTime.format(formatter) : "";
            return new SimpleStringProperty(text);
        });

        // 操作按钮列
        operateColumn.setCellFactory(column -> new TableCell<HistoryInfoDTO, Void>() {
            private final HBox hBox = new HBox(15);
            private final Label viewLabel = new Label();
            private final Label deleteLabel = new Label();

            {
                viewLabel.getStyleClass().add("view-label");
                deleteLabel.getStyleClass().add("delete-label");

                viewLabel.setOnMouseClicked(event -> {
                    // Reads the row's item when clicked rather than at creation, because cells are
                    // reused for different rows as the table scrolls.
                    HistoryInfoDTO item = getTableRow().getItem();

                    if (item != null) {
                        handleView(item);
                    }
                });

                hBox.getChildren().addAll(viewLabel);
                hBox.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
                    viewLabel.setText(resourceBundle.getString("history.button.view"));
                    deleteLabel.setText(resourceBundle.getString("history.button.delete"));
                    setGraphic(hBox);
                }
            }
        });
    }

    /**
     * 查看按钮点击事件
     */
    private void handleView(HistoryInfoDTO info) {
        if (info == null) return;

        int infoId = info.getId();
        // Stored in a static field of HistoryUtils.
        HistoryUtils.thirdHistoryId = infoId;

        // 显示loading
        if (loadingOverlay != null) loadingOverlay.setVisible(true);

        // 启动新线程加载数据
        new Thread(() -> {

            try {
                // 查询数据点信息
                List<DataPointDTO> dataList = DeviceDataRepository.getFullDataPointInfo(infoId);
                HistoryInfoDTO historyInfoDTO = DeviceDataRepository.getHistoryInfo(infoId);
                // Switches on the enum's string form; a null protocol gives "null", which matches
                // no case, so only the overlay is hidden.
                String protocolStr = String.valueOf(historyInfoDTO.getProtocolType());

                // 回到UI线程
                Platform.runLater(() -> {
                    try {
                        switch (protocolStr) {
                            case "USB_V1" -> {

                                // The page mode is set before the controllers are filled and
                                // refreshed.
                                ConfigContext.setCurrentPageMode(PageMode.OLD_HISTORY_GRAPH);

                                // 获取 USB_V1 页面控制器
                                OldHistoryGraphController oldHistoryGraphController =
                                        FxmlContext.getOldHistoryGraphController();
                                HistorySideContentController historySideContentController =
                                        FxmlContext.getHistorySideContentController();
                                OldHistoryMainContentController oldHistoryMainContentController =
                                        FxmlContext.getOldHistoryMainContentController();

                                // 设置数据
                                oldHistoryGraphController.setHistoryId(infoId, dataList);
                                historySideContentController.setHistoryId(infoId);
                                oldHistoryMainContentController.setHistoryId(infoId);

                                // 触发页面刷新
                                OldHistoryMainContentController.updateDeviceInfo();
                                OldHistoryGraphController.updateHistoryData();
                                historySideContentController.updateSideContent();
                            }

                            case "USB_V2" -> {

                                ConfigContext.setCurrentPageMode(PageMode.HISTORY_GRAPH);

                                HistoryGraphController historyGraphController =
                                        FxmlContext.getHistoryGraphController();

                                HistoryMainContentController historyMainContentController =
                                        FxmlContext.getHistoryMainContentController();

                                HistorySideContentController historySideContentController =
                                        FxmlContext.getHistorySideContentController();

                                historyGraphController.setHistoryId(infoId, dataList);
                                historyMainContentController.setHistoryId(infoId);
                                historySideContentController.setHistoryId(infoId);

                                // 更新图表数据
                                HistoryGraphController.updateHistoryData();
                            }

                            case "PRE_V1" -> {

                                ConfigContext.setCurrentPageMode(PageMode.PRESSURE_HISTORY_GRAPH);

                                PressureHistoryGraphController pressureHistoryGraphController =
                                        FxmlContext.getPressureHistoryGraphController();

                                PressureHistoryMainContentController pressureHistoryMainContentController =
                                        FxmlContext.getPressureHistoryMainContentController();

                                PressureHistorySideContentController pressureHistorySideContentController =
                                        FxmlContext.getPressureHistorySideContentController();

                                pressureHistoryGraphController.setHistoryId(infoId, dataList);
                                pressureHistoryMainContentController.setHistoryId(infoId);
                                pressureHistorySideContentController.setHistoryId(infoId);

                                PressureHistoryGraphController.updateHistoryData();
                            }
                        }

                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } finally {
                        loadingOverlay.setVisible(false);
                    }
                });

            } catch (Exception e) {
                LoggingUtils.error("加载历史详情失败", e);
                Platform.runLater(() -> loadingOverlay.setVisible(false));
            }

        }).start();
    }

    // 查询按钮事件
    @FXML
    private void onSearchClick() {
        int dataType = dataTypeComobox.getSelectionModel().getSelectedIndex();
        if (plot == null || fullDataMap == null) return;

        // 获取DateTimePicker的值，转换为LocalDateTime便于比较
        LocalDateTime localStart = (startDate != null) ? startDate.getDateTimeValue() : null;
        LocalDateTime localEnd = (endDate != null) ? endDate.getDateTimeValue() : null;

        // 拿到原始数据进行过滤
        // 过滤时需要按每个记录的设备时区，把显示时间转回原始时间进行比较
        Map<HistoryInfoDTO, List<DataPointDTO>> filtered = new LinkedHashMap<>();

        for (Map.Entry<HistoryInfoDTO, List<DataPointDTO>> entry : fullDataMap.entrySet()) {
            HistoryInfoDTO info = entry.getKey();
            List<DataPointDTO> points = entry.getValue();

            if (points == null) {
                // A record with no point list stays in the result with an empty list, so it still
                // gets a table row, a legend entry and a stable index.
                filtered.put(info, new ArrayList<>());
                continue;
            }

            // 使用记录所属设备时区，把开始/结束时间转回设备原始时区坐标
            String timezone = getDeviceTimezone(info.getId());
            // The picker values are in display time, so they are converted back into each device's
            // own zone before comparing with the stored times; both ends are inclusive, and a null
            // end leaves that side open.
            LocalDateTime compareStart = DataInfoUtils.convertFromDisplayTime(localStart, timezone);
            LocalDateTime compareEnd = DataInfoUtils.convertFromDisplayTime(localEnd, timezone);

            List<DataPointDTO> filterList = points.stream().filter(p -> {
                LocalDateTime t = p.getDataTime();
                if (t == null) return false;

                if (compareStart != null && t.isBefore(compareStart)) return false;
                return compareEnd == null || !t.isAfter(compareEnd);
            }).toList();
            filtered.put(info, filterList);
        }

        // Export writes this filtered map, so the PDF matches what the chart shows.
        currentDataMap = filtered;

        // 先加载数据进图表，再应用数据类型过滤
        rebuildChart(filtered);
        applyDataTypeFilter(dataType);
    }

    @FXML
    private void onResetClick() {
        if (fullDataMap == null) return;
        initDateTimePickers(fullDataMap);
        dataTypeComobox.getSelectionModel().selectFirst();
        currentDataMap = fullDataMap;
        rebuildChart(fullDataMap);
        applyDataTypeFilter(0);
    }

    /**
     * Rebuilds the table, series, axes, renderers and legend from the given map, the same way
     * setBatchData does. Unlike setBatchData it keeps recordAllowedTypes, does not query device
     * properties, and leaves the data maps and pickers unchanged.
     */
    private void rebuildChart(Map<HistoryInfoDTO, List<DataPointDTO>> data) {
        tableData.clear();

        datasetTemp.removeAllSeries();
        datasetHum.removeAllSeries();
        datasetPre.removeAllSeries();
        humRecordIndices.clear();
        preRecordIndices.clear();

        // 获取当前的温度和压力单位
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        PressureUnit pressureUnit = PressureUnit.fromSymbol(
                SettingsManager.getInstance().getEffectivePressureUnit()
        );

        // 清空特殊值标签，重新构建
        specialPointLabels.clear();

        // 关闭通知降低重复重绘
        datasetTemp.setNotify(false);
        datasetHum.setNotify(false);
        datasetPre.setNotify(false);

        int index = 0;
        for (Map.Entry<HistoryInfoDTO, List<DataPointDTO>> entry : data.entrySet()) {
            HistoryInfoDTO info = entry.getKey();
            List<DataPointDTO> points = entry.getValue();

            tableData.add(info);

            String baseName = (info.getDataName() != null)
                    ? info.getDataName()
                    : "ID:" + info.getId();

            boolean usePre = (info.getProtocolType() == ProtocolType.PRE_V1);

            // 重建时从recordAllowedTypes获取已计算的允许类型，不重新判断
            Set<Integer> allowed = recordAllowedTypes.getOrDefault(baseName, Set.of(0, 1, 2));
            XYSeries tSeries = new XYSeries(baseName + "-温");
            XYSeries secondSeries = new XYSeries(
                    usePre ? baseName + "-压" : baseName + "-湿"
            );

            if (points != null) {
                // 将每个时间点按设备时区转换为时间戳
                String timezone = getDeviceTimezone(info.getId());
                ZoneId deviceZone = ZoneId.of(timezone);

                for (DataPointDTO p : points) {
                    long t = p.getDataTime()
                            .atZone(deviceZone)
                            .toInstant()
                            .toEpochMilli();

                    if (allowed.contains(0)) {
                        if (p.getTemperature() != null && !isSpecialValue(p.getTemperature())) {
                            double temp = p.getTemperature().doubleValue();

                            // 根据单位设置转换温度
                            if (isFahrenheit) {
                                temp = DataInfoUtils.celsiusToFahrenheit(p.getTemperature())
                                        .doubleValue();
                            }
                            tSeries.add(t, temp);
                        } else {
                            tSeries.add(t, null);
                            String label = getValueDisplay(p.getTemperature(), true);

                            if (label != null) {
                                specialPointLabels
                                        .computeIfAbsent(baseName + "-0", k -> new HashMap<>())
                                        .put(t, label);
                            }
                        }
                    }

                    if (usePre) {
                        if (allowed.contains(2)) {
                            BigDecimal pressure = null;

                            if (p.getPressure() != null) {
                                pressure = p.getPressure();
                            } else if (p.getHumidity() != null) {
                                // PRE_V1的pressure可能在humidity字段中
                                pressure = p.getHumidity();
                            }
                            if (pressure != null && !isSpecialValue(pressure)) {
                                if (pressureUnit != null) {
                                    pressure = pressureUnit.convertFromKpa(pressure);
                                }
                                secondSeries.add(t, pressure.doubleValue());
                            } else {
                                secondSeries.add(t, null);
                                String label = getValueDisplay(pressure, false);

                                if (label != null) {
                                    specialPointLabels
                                            .computeIfAbsent(baseName + "-2", k -> new HashMap<>())
                                            .put(t, label);
                                }
                            }
                        }
                    } else {
                        if (allowed.contains(1)) {
                            if (p.getHumidity() != null && !isSpecialValue(p.getHumidity())) {
                                secondSeries.add(t, p.getHumidity().doubleValue());
                            } else {
                                secondSeries.add(t, null);
                                String label = getValueDisplay(p.getHumidity(), false);

                                if (label != null) {
                                    specialPointLabels
                                            .computeIfAbsent(baseName + "-1", k -> new HashMap<>())
                                            .put(t, label);
                                }
                            }
                        }
                    }
                }
            }
            datasetTemp.addSeries(tSeries);
            if (usePre) {
                datasetPre.addSeries(secondSeries);
                preRecordIndices.add(index);
            } else {
                datasetHum.addSeries(secondSeries);
                humRecordIndices.add(index);
            }
            index++;
        }

        // 重新开启通知
        datasetTemp.setNotify(true);
        datasetHum.setNotify(true);
        datasetPre.setNotify(true);

        setupBatchYAxis();
        setupRenderer();
        initAxisBounds();
        refreshXAxisFormat();
        refreshStartTimeColumnFormat();


        // 清除默认图例渲染；重建自定义图例
        chart.removeLegend();
        buildCustomLegend();

        canvas.draw();
    }

    /**
     * Reapplies the current pattern and zone to the axis tick labels; skipped before the chart
     * exists.
     */
    private void refreshXAxisFormat() {
        if (xAxis != null) {
            String formatString = DateFormatManager.getInstance().getFormatString();
            SimpleDateFormat sdf = new SimpleDateFormat(formatString);
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
        }
    }

    /**
     * Replaces the cell factory so rows are reformatted with the current pattern, then refreshes
     * the table to redraw the cells.
     */
    private void refreshStartTimeColumnFormat() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        startTimeColumn.setCellValueFactory(features -> {
            HistoryInfoDTO info = features.getValue();
            String timezone = getDeviceTimezone(info.getId());
            LocalDateTime displayTime =
                    DataInfoUtils.convertToDisplayTime(info.getStartTime(), timezone);
            String text = displayTime != null ? displayTime.format(formatter) : "";
            return new SimpleStringProperty(text);
        });

        tableView.refresh();
    }

    /**
     * Index follows the combo box order: 0 all, 1 temperature, 2 humidity, 3 pressure; a negative
     * index is treated as 0. Index 2, for example, shows only the humidity axis and renderer 1.
     * This overrides any hide states set through the legend.
     */
    private void applyDataTypeFilter(int index) {
        if (index < 0) index = 0;

        // 显示或隐藏 Y 轴
        if (yAxisTemp != null) {
            yAxisTemp.setVisible(index == 0 || index == 1);
        }
        if (yAxisHum != null) {
            yAxisHum.setVisible(index == 0 || index == 2);
        }
        if (yAxisPre != null) {
            yAxisPre.setVisible(index == 0 || index == 3);
        }

        // 控制三个渲染器的可见性
        for (int i = 0; i < 3; i++) {
            XYItemRenderer renderer = plot.getRenderer(i);
            if (renderer == null) continue;

            // renderer(i) 对应的数据系列索引确定显示逻辑
            boolean visible = false;
            switch (index) {
                case 0 -> visible = true;                       // 全部显示
                case 1 -> visible = (i == 0);                    // 温度渲染器显示
                case 2 -> visible = (i == 1);                    // 湿度渲染器显示
                case 3 -> visible = (i == 2);                    // 压力渲染器显示
            }

            // Reads the series count from the plot's dataset in slot i, which is the dataset that
            // renderer i draws.
            int seriesCount = (plot.getDataset(i) != null) ? plot.getDataset(i).getSeriesCount() : 0;
            for (int s = 0; s < seriesCount; s++) {
                renderer.setSeriesVisible(s, visible);
            }
        }
        // 数据本身 datasetTemp / datasetHum / datasetPre 保持全量不动
        chart.fireChartChanged();
    }

    // 导出按钮点击事件
    @FXML
    public void onExportClick(ActionEvent event) throws IOException {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        BatchPdfExport batchPdfExport = new BatchPdfExport();
        batchPdfExport.exportBatchPDF(resourceBundle, currentDataMap, currentCompareDTO);
    }
}
