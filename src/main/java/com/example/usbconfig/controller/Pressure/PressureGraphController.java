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

/**
 * PressureGraphController 控制器类，处理压力图形视图的逻辑。
 * 实现了 Initializable 接口以初始化控制器，实现了 LanguageUtils.LanguageListener 接口以监听语言变化。
 * 包含 VBox 容器、TabPane、按钮（包括导出功能）和 Label 组件，管理图表展示、数据过滤和导出功能。
 */
public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private VBox chartContainer;
    private ChartViewer viewer;
    private ChartCanvas canvas;
    private LabelOverlayFX labelOverlayFX;

    private XYPlot plot;
    private DateAxis xAxis;
    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;

    @FXML
    private VBox tableContainer;

    /**
     * Temperature and pressure live in separate collections so each can be bound to its own range
     * axis; only datasetTemp is passed to the chart factory, so datasetHum must be attached to the
     * plot separately.
     */
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    private ChartPanel chartPanel;
    private List<AlarmPointDTO> cachedAlarmPoints;

    @FXML
    private TableView<DataPointDTO> dataPointTable;
    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTime;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;
    @FXML
    private TableColumn<DataPointDTO, String> mark;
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

    @FXML
    DateTimePicker startDatePicker;
    @FXML
    DateTimePicker endDatePicker;
    @FXML
    DateTimePicker startDateListPicker;
    @FXML
    DateTimePicker endDateListPicker;

    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    private static final double EPSILON = 0.1;       // 鼠标选中阈值
    private static final double MIN_VISIBLE_POINTS = 50;
    private static final double PAN_STEP_RATIO = 0.1; // 每次拖拽平移的比例
    private static final double ZOOM_FACTOR = 0.1; // 每次滚轮缩放的范围比例
    private JFreeChart chart;
    private Font chartFont;

    private TablePaginationHelper<DataPointDTO> paginationHelper;

    /**
     * 获取当前图表实例。
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Guards createChart so a second call does not rebuild the series, viewer and overlay or
     * re-register canvas handlers; once set it is never cleared here.
     */
    private boolean isChartCreated = false; // 防止重复初始化
    private double lastMouseX = Double.NaN;
    private boolean isDragEnabled = true;

    private CustomLabelOverlay labelOverlay;
    private String deviceTimezone; // 存储设备时区

    @FXML
    private TabPane tabPane;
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
        // The pagination container is appended below the table; its callback replaces the table
        // items with a fresh list for each page, so the table never holds the full data set.
        tableContainer.getChildren().add(paginationHelper.getContainer());

        // The IOException is rethrown unchecked because initialize cannot declare it; the tab
        // itself is built later on the FX thread.
        try {
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Hiding alone would still reserve layout space, so managed is also turned off to collapse
        // the filter checkbox completely.
        markFilter.setVisible(false);
        markFilter.setManaged(false);//隐藏过滤按钮
        // 添加语言变更监听器
        LanguageUtils.addLanguageListener(this);
        // 注册日期格式变更监听器
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        // 设置初始标签
        updateLabels(LanguageUtils.getResourceBundle());
        // 绑定复位按钮操作
        resetButtonGraph.setOnAction(e -> _lambda$initialize$1(e));
        resetButtonList.setOnAction(e -> _lambda$initialize$2(e));
        markFilter.selectedProperty().addListener((obs, oldVal, newVal) -> _lambda$initialize$3(obs, oldVal, newVal));
        // Runs after the listeners are registered so the date pickers pick up the current locale
        // at startup, not only on a later language change.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * 更新日期时间格式显示。
     * 当用户更改日期格式时更新表格和 DatePicker 的显示格式。
     */
    private void updateDateFormatDisplay() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        // 更新 X 轴的日期格式
        if (xAxis != null) {
            // A fresh SimpleDateFormat is built each time because the pattern and the effective
            // time zone may both have changed; without setTimeZone the axis would format ticks in
            // the JVM default zone.
            SimpleDateFormat tooltipFormat = new SimpleDateFormat(pattern);
            tooltipFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(tooltipFormat);
        }

        // 更新表格的日期时间格式
        dataTime.setCellFactory(column -> (TableCell<DataPointDTO, LocalDateTime>) _lambda$updateDateFormatDisplay$4(column));

        // 更新 DatePicker 的显示格式
        String dateOnlyPattern = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateOnlyPattern);

        // Only the graph pickers get the new format; the list pickers keep whatever format they
        // had.
        setDatePickerFormat(startDatePicker, dateFormatter, dateOnlyPattern);
        setDatePickerFormat(endDatePicker, dateFormatter, dateOnlyPattern);

        // Cell factories only affect cells created afterwards, so the refresh forces visible rows
        // to re-render with the new pattern.
        dataPointTable.refresh();
    }

    // 只设置 Java 默认语言
    private void applyDatePickerLocaleOnly(Locale locale) {
        // This changes the JVM-wide default locale, which affects every later formatter that
        // relies on the default, not just these pickers.
        Locale.setDefault(locale); // 保证 DatePicker 用该 Locale
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
        refreshDatePickerSkin(startDateListPicker);
        refreshDatePickerSkin(endDateListPicker);
    }
    /**
     * The DatePicker popup reads the locale when its skin is built, so dropping and recreating the
     * skin is what makes a locale change visible.
     */
    private void refreshDatePickerSkin(DatePicker datePicker) {
        // 完全移除旧的皮肤再设置新的
        datePicker.setSkin(null);
        datePicker.setSkin(new javafx.scene.control.skin.DatePickerSkin(datePicker));
    }

    /**
     * Deferred with runLater so the side view is fetched and the tab appended after FXML injection
     * finishes; until it runs staticInfoTab is null, which onLanguageChange checks for.
     */
    private void initSideContentTab() throws IOException {
        // The bundle is captured now, so the tab title uses the language active at initialize time
        // even if the tab is added later.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Platform.runLater(() -> {
            StackPane sideContentView = FxmlContext.getPressureSideContentView();
            this.staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            this.staticInfoTab.setContent(sideContentView);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    /**
     * Hands the full list to the pagination helper, which pushes one page at a time into the
     * table.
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
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // Null until the deferred tab creation has run.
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
        // The humidity column displays pressure values; DTO fields named humidity carry pressure
        // in kPa throughout this class.
        humidity.setText(resources.getString("chart.table.pressure"));
        temperature.setText(resources.getString("chart.table.temperature"));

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
        // Repeated calls return early; the device info and settings from the first call stay bound
        // to the crosshair labels.
        if (isChartCreated) return;

        // 创建 dataset 和 series
        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("pressure");
        datasetTemp = new XYSeriesCollection(tempSeries);    // dataset 用于温度
        datasetHum = new XYSeriesCollection(humSeries);      // dataset 用于压力

        // 创建 XYPlot 和 JFreeChart
        chart = ChartFactory.createXYLineChart(null, "Time", "Value", datasetTemp);
        plot = chart.getXYPlot();

        // 字体设置
        Map<TextAttribute, Object> fontAttributes = new HashMap<>();
        // If this family is not installed, the platform substitutes a fallback font.
        fontAttributes.put(TextAttribute.FAMILY, "微软雅黑");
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

        // Built-in panning is turned off because dragging and wheel zoom are handled by the canvas
        // handlers set below.
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        setupPlotAppearance();
        updateLegend(chart);

        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        // Canvas caching is disabled so redraws after pan and zoom are not served from a stale
        // bitmap.
        canvas.setCache(false);

        // These press, drag and release handlers are replaced later by attachDragListener, since
        // setOnX keeps only the last handler.
        canvas.setOnMousePressed(e -> _lambda$createChart$6(e));
        canvas.setOnMouseDragged(e -> _lambda$createChart$7(e));
        canvas.setOnMouseReleased(e -> _lambda$createChart$8(e));

        // Overwritten by setupMouseWheelZoom further down for the same reason.
        canvas.setOnScroll(e -> _lambda$createChart$9(e));

        // 右键菜单事件
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> _lambda$createChart$10(event));

        // 添加十字光标覆盖层
        overlayPane = new Pane();
        // The overlay passes all mouse events through to the viewer underneath, so hover, drag and
        // scroll still reach the chart.
        overlayPane.setPickOnBounds(false);
        overlayPane.setMouseTransparent(true);

        crosshairLine = new Line();
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

        hoverLabel = new Label();
        hoverLabel.setStyle("-fx-background-color: rgba(255,255,255,0.7);" +
                "-fx-border-color: gray;" +
                "-fx-padding: 6;-fx-border-radius: 4;-fx-background-radius: 4;");
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

        // 容器布局
        StackPane chartWithOverlay = new StackPane(viewer, overlayPane);
        chartWithOverlay.prefWidthProperty().bind(chartContainer.widthProperty());
        chartWithOverlay.prefHeightProperty().bind(chartContainer.heightProperty());
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(chartWithOverlay);
        // 延迟处理
        Platform.runLater(() -> {
            chartWithOverlay.layout();
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            initAxisBounds();
            attachDragListener();
        });
        setupMouseWheelZoom();
        setupCrosshair(deviceInfo, deviceSet);

        isChartCreated = true;
    }

    // 十字光标覆盖层
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;

    public void setupCrosshair(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet) {
        // 监听鼠标移动事件
        viewer.setOnMouseMoved(event -> _lambda$setupCrosshair$12(deviceInfo, deviceSet, event));

        // 鼠标离开图表时隐藏交互组件
        viewer.setOnMouseExited(event -> _lambda$setupCrosshair$13(event));
    }

    /**
     * Returns "Pause" or "Error" before unit handling whenever either value matches a sentinel,
     * even if the display mode would show only the other value.
     */
    private String generateLabel(DataPointDTO point, DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (point == null) {
            return resources.getString("chart.label.notData");
        }

        // 显示参数（折线展示哪个，字典编号）
        int zhanshicanshu = deviceSet.getPlaceholder();

        //温度单位
        String Unit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 使用全局日期格式管理器格式化
        DateTimeFormatter formatter = getDateFormatter();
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
        switch (zhanshicanshu) {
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
                // The separator is added only when both values exist, so a single-value label has
                // no blank line.
                if (temperatureValue != null && humidityValue != null) {
                    sb.append("\n"); // 如果两个都有值，换行
                }
                appendPressure(sb, resources, deviceInfo, humidityValue);
                break;
            default:
                // 占位符值无效，返回 notData
                return resources.getString("chart.label.notData");
        }

        // Empty text means every shown value was null; then the time line is dropped and the
        // no-data text returned instead.
        if (sb.length() > 0) {
            sb.append("\n").append(resources.getString("chart.label.time")).append(time);
        }else {
            sb.append(resources.getString("chart.label.notData"));
        }
        return sb.toString();
    }

    // 判断是否为 Pause 值
    private boolean isPauseValue(BigDecimal value) {
        // Comparison uses compareTo rather than equals so scale is ignored, e.g. 2222.20 still
        // matches 2222.2.
        return value != null && (value.compareTo(BigDecimal.valueOf(2222.2)) == 0
                || value.compareTo(BigDecimal.valueOf(4031.9)) == 0
                || value.compareTo(BigDecimal.valueOf(4031.96)) == 0);
    }

    // 判断是否为 Error 值
    private boolean isErrorValue(BigDecimal value) {
        return value != null && (value.compareTo(BigDecimal.valueOf(1111.1)) == 0
                || value.compareTo(BigDecimal.valueOf(2031.9)) == 0
                || value.compareTo(BigDecimal.valueOf(2031.96)) == 0);
    }

    // 辅助方法：追加温度
    private void appendTemperature(StringBuilder sb, ResourceBundle resources, DeviceInfoDTO deviceInfo, BigDecimal temperatureValue) {
        if (temperatureValue == null) return;

        String Unit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Stored values are Celsius; conversion happens only when the effective unit is exactly
        // "°F".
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
        if (humidityValue == null) return;
        // 获取压力单位
        String Unit = SettingsManager.getInstance().getEffectivePressureUnit();
        // 将 Unit 转换为 PressureUnit 枚举
        PressureUnit pressureUnit = PressureUnit.fromSymbol(Unit);
        //转换压力单位
        BigDecimal convertedValue = humidityValue;
        // An unrecognised unit symbol leaves the value in kPa, but the resource key is still built
        // from that symbol.
        if (pressureUnit != null) {
            convertedValue = pressureUnit.convertFromKpa(humidityValue);
        }
        // 确保压力单位是小写
        Unit = Unit.toLowerCase();

        sb.append(String.format(resources.getString("chart.label.pressure." + Unit), convertedValue.doubleValue()));
    }

    /**
     * 在数据点列表中按二分查找给定时间戳（毫秒）对应的最近数据点。
     * 若数据为空返回 null。
     */
    private DataPointDTO findNearestXValue(double targetTimestamp) {
        List<DataPointDTO> allDataPoints = dataPointViewModel.getDataPoints();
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
        canvas.setOnScroll(event -> _lambda$setupMouseWheelZoom$14(event));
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
        // With no data the bounds stay 0 and the axis is left unchanged.
        if (itemCount < 1) return;

        double min = datasetTemp.getXValue(0, 0);                 // 第一个点的 X 值（时间戳）
        double max = datasetTemp.getXValue(0, itemCount - 1);     // 最后一个点的 X 值

        initialLowerBound = min;
        initialUpperBound = max;

        ValueAxis axis = plot.getDomainAxis();
        // The range is only forced when the axis has no usable range, so a zoom or pan already
        // applied is not overwritten.
        if (Double.isNaN(axis.getLowerBound()) || axis.getLowerBound() >= axis.getUpperBound()) {
            axis.setRange(initialLowerBound, initialUpperBound);
        }
    }

    /**
     * 重绘图表画布。
     */
    private void redrawCanvas() {
        // Clears to white before drawing so previous frames do not show through.
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
    }

    /**
     * 为画布添加拖动事件监听器。
     */
    public void attachDragListener() {
        // Final owner of the press, drag and release handlers; it replaces the ones set in
        // createChart.
        canvas.setCursor(Cursor.DEFAULT);

        // 鼠标按下
        canvas.setOnMousePressed(e -> _lambda$attachDragListener$15(e));

        // 鼠标拖动
        canvas.setOnMouseDragged(e -> _lambda$attachDragListener$16(e));

        // 鼠标松开
        canvas.setOnMouseReleased(e -> _lambda$attachDragListener$17(e));
    }
}
