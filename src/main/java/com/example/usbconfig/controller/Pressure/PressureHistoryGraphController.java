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

public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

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

    private static Tab staticInfoTab;

    @FXML
    DateTimePicker startDatePickerHistory;
    @FXML
    DateTimePicker endDatePickerHistory;
    @FXML
    DateTimePicker startDateListPickerHistory;
    @FXML
    DateTimePicker endDateListPickerHistory;

    private static int historyId;

    private double lastMouseX = Double.NaN;

    private boolean isDragEnabled = true;

    private LocalDateTime initialStartDateTime;
    private LocalDateTime initialEndDateTime;

    /**
     * This is the X tolerance used when treating two points as the same position, 0.1 in axis
     * units.
     */
    private static final double EPSILON = 1e-1; // 用于去重的X轴误差
    /**
     * Zooming in stops once about 50 ticks remain visible.
     */
    private static final double MIN_VISIBLE_POINTS = 50.0; // “只剩50个刻度”时停止缩放的阈值

    /**
     * Each pan step moves the view by 10% of the visible range.
     */
    private static final double PAN_STEP_RATIO = 0.1;

    /**
     * Each zoom step changes the visible range by 10%.
     */
    private static final double ZOOM_FACTOR = 0.10;

    public JFreeChart getChart(){
        return this.chart;
    }

    private JFreeChart chart;

    private Font chartFont;

    private TablePaginationHelper<DataPointDTO> paginationHelper;

    private List<DataPointDTO> getFullDataPoints;

    private List<AlarmPointDTO> cachedAlarmPoints;

    private DeviceInfoDTO cachedDeviceInfo;

    private DeviceSetDTO cachedDeviceSet;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化隐藏checkbox
        this.markFilter.setVisible(false);
        this.markFilter.setManaged(false);
        try {
            // 初始化侧边内容tab
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.resetButtonGraphHistory.setOnAction(event -> {
            _lambda$initialize$0(event);
        });
        this.resetButtonListHistory.setOnAction(event -> {
            _lambda$initialize$1(event);
        });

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
        markFilter.selectedProperty().addListener((obs, old, val) -> _lambda$initialize$3(obs, old, val));
    }

    /**
     * 在界面就绪后添加静态信息Tab
     * @throws IOException
     */
    private void initSideContentTab() throws IOException {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 初始静态页面Tab
        Platform.runLater(() ->{
            StackPane pressureHistorySideContentView = FxmlContext.getPressureHistorySideContentView();
            staticInfoTab = new Tab(bundle.getString("chart.staticInfo"));
            staticInfoTab.setContent(pressureHistorySideContentView);
            tabPane.getTabs().add(staticInfoTab);
        });
    }

    // 按当前时间格式刷新坐标轴、表格和日期选择器
    private void updateDateFormatDisplay() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        if (xAxis != null) {
            // Each call builds a fresh SimpleDateFormat with the current pattern and the effective
            // zone. The axis then follows the latest format and zone settings.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(sdf);
        }
        // 更新表格时间列格式
        String timeZone = null;
        if (this.cachedDeviceInfo != null) {
            timeZone = this.cachedDeviceInfo.getTimeZone();
        }
        // Only a positive historyId is looked up in the database. A found result is cached, so
        // later format changes skip the query.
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
        // capture it. Each rebuilt cell then formats with this zone until the next format change.
        dataTimeHistory.setCellFactory(column -> _lambda$updateDateFormatDisplay$5(finalTimeZone, column));

        // 更新日期选择器的格式显示
        String dateOnlyPattern = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter dateOnlyFormatter = DateTimeFormatter.ofPattern(dateOnlyPattern);

        // 更新日期选择器的显示格式
        setDatePickerFormat(startDatePickerHistory, dateOnlyFormatter, dateOnlyPattern);
        setDatePickerFormat(endDatePickerHistory, dateOnlyFormatter, dateOnlyPattern);

        // The date pickers are reformatted only when data has been loaded. An empty or null list
        // leaves them untouched.
        if (this.getFullDataPoints != null && !this.getFullDataPoints.isEmpty()) {
            updateDatePicker(this.getFullDataPoints);
        }

        // 更新表格格式
        dataPointTableHistory.refresh();
    }


    private DateTimeFormatter getDateFormatter() {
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

    /**
     * Rebuilding the skin is the step that lets an already shown picker pick up a new locale.
     */
    private void refreshDatePickerSkin(DatePicker picker) {
        // Clearing the skin first forces the picker to drop its old popup. The new DatePickerSkin
        // then reads the default locale set just before.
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

        // The legend is rebuilt on a later pulse, after the labels are updated. this.chart may
        // still be null if no chart has been created yet.
        Platform.runLater(() -> {
            updateLegendHistory(this.chart);
        });

        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    /**
     * Every text here comes from the bundle passed in. A missing key makes getString throw, and
     * that stops the update part way.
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
        // The humidity column is relabelled with the pressure key, matching the pressure series
        // created in createChart.
        this.humidityHistory.setText(bundle.getString("chart.table.pressure"));
        updatePlaceholderHistory();
    }


    public void  createChart(List<DataPointDTO> dataPointsDTO){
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

        // A raw Map is used because Font.getFont accepts a map of TextAttribute keys. Size 12 and
        // semibold weight apply to the legend and to both axes.
        java.util.Map attributes = new java.util.HashMap();
        attributes.put(TextAttribute.FAMILY, "微软雅黑"); // 字体
        attributes.put(TextAttribute.SIZE, 12); // 字号
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD); // 半粗体
        chartFont = Font.getFont(attributes);
        chart.getLegend().setItemFont(chartFont);
        plot.getDomainAxis().setLabelFont(chartFont); // 设置X轴标签字体
        plot.getDomainAxis().setTickLabelFont(chartFont); // 设置X轴刻度标签字体

        plot.getRangeAxis().setLabelFont(chartFont); // 设置Y轴标签字体
        plot.getRangeAxis().setTickLabelFont(chartFont); // 设置Y轴刻度标签字体

        chart.setBackgroundPaint(java.awt.Color.WHITE);
        plot.setBackgroundPaint(java.awt.Color.WHITE);
        // Panning is turned off in JFreeChart itself. Drag and scroll are handled by the canvas
        // handlers registered below, so the two don't both move the axes.
        plot.setOutlinePaint(null); // 去掉 JFreeChart Plot 框线
        plot.setDomainPannable(false);
        plot.setRangePannable(false);

        setupPlotAppearance();

        // 设置图例Legend
        updateLegendHistory(chart);

        this.viewer  = new ChartViewer(chart);

        this.canvas = viewer.getCanvas();  // 获取内部 canvas（ChartCanvas）
        // Caching is disabled so the canvas redraws immediately when the axes change during drag
        // and zoom.
        canvas.setCache(false);

        canvas.setOnMousePressed(e -> _lambda$createChart$7(e));
        canvas.setOnMouseDragged(e -> _lambda$createChart$8(e));
        canvas.setOnMouseReleased(e -> _lambda$createChart$9(e));
        canvas.setOnScroll(e -> _lambda$createChart$10(e));
        // The context menu request is caught with an event filter, so the canvas handler sees it
        // before the viewer's own handling.
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> _lambda$createChart$11(e));

        // 创建覆盖层
        this.overlayPane = new Pane();
        // Both settings are needed together. Without them the overlay would take clicks and mouse
        // events away from the canvas, breaking drag, zoom and the crosshair.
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

        // Clearing first ensures that repeated createChart calls leave only one chart wrapper in
        // the container.
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(wrapper);

        // Bounds and the drag listener are set up after one layout pass, when the canvas has a
        // real width and height. Before that the canvas size can be zero, and the white fill would
        // cover nothing.
        Platform.runLater(() -> {
            wrapper.layout(); // 确保尺寸就绪
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            initAxisBounds();
            attachDragListener();
        });

        setupMouseWheelZoom();

        // The crosshair captures this call's data list and device objects. A later createChart
        // call replaces the handlers with new ones.
        setupCrosshair(deviceInfoDTO, deviceSetDTO, dataPointsDTO);
    }

    /**
     * The handlers are attached to the viewer rather than the canvas, so moving or leaving the
     * whole chart area updates the overlay.
     */
    public void setupCrosshair(DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO, List<DataPointDTO> dataPoints) {
        viewer.setOnMouseMoved(e -> _lambda$setupCrosshair$13(dataPoints, deviceInfoDTO, deviceSetDTO, e));
        viewer.setOnMouseExited(e -> _lambda$setupCrosshair$14(e));
    }

    private String generateLabel(DataPointDTO dmo, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO){
        // 获取国际化资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 检查空数据
        if (dmo == null) {
            return bundle.getString("chart.label.notData");
        }

        // deviceSetDTO and deviceInfoDTO are read without null checks. Callers must pass the
        // objects queried for the current historyId.
        int placeholder = deviceSetDTO.getPlaceholder();

        String timeZone = deviceInfoDTO.getTimeZone();

        LocalDateTime actualTime = DataInfoUtils.convertToDisplayTime(dmo.getDataTime(), timeZone);
        DateTimeFormatter formatter = getDateFormatter();
        String formattedTime = (actualTime != null) ? actualTime.format(formatter) : "--";


        // 提取原始数据
        BigDecimal rawTemp = dmo.getTemperature();
        BigDecimal rawHum  = dmo.getHumidity();

        // Pause and error readings are checked on the raw stored values, before any unit
        // conversion. A converted temperature or pressure would no longer match these fixed
        // markers. If either channel carries a marker, the whole label becomes that word, and the
        // time line is dropped.
        if (isPauseValue(rawTemp) || isPauseValue(rawHum)) {
            return "Pause";
        }
        if (isErrorValue(rawTemp) || isErrorValue(rawHum)) {
            return "Error";
        }

        // 获取单位配置
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // "℃" or "°F"
        String pressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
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
        if (val == null) return false;
        // compareTo is used instead of equals so that scale is ignored. A stored 2222.20 still
        // matches 2222.2, which equals would reject.
        return val.compareTo(BigDecimal.valueOf(2222.2)) == 0
                || val.compareTo(BigDecimal.valueOf(4031.9)) == 0
                || val.compareTo(BigDecimal.valueOf(4031.96)) == 0;
    }

    /**
     * 校验是否为错误值
     */
    private boolean isErrorValue(BigDecimal val) {
        if (val == null) return false;
        // compareTo is used for the same reason as in isPauseValue: a reading with extra trailing
        // zeros must still match. The pause check runs first, so a value matching both lists is
        // reported as "Pause".
        return val.compareTo(BigDecimal.valueOf(1111.1)) == 0
                || val.compareTo(BigDecimal.valueOf(2031.9)) == 0
                || val.compareTo(BigDecimal.valueOf(2031.96)) == 0;
    }

    /**
     * A null temperature is skipped, so the caller's separator check decides the layout. The
     * bundle pattern receives the value as a double.
     */
    private void appendTemperature(StringBuilder sb, ResourceBundle bundle, boolean isF, BigDecimal temp) {
        if (temp == null) return;

        if (isF) {
            String format = bundle.getString("chart.label.temperatureF");
            sb.append(String.format(format, temp.doubleValue()));
        } else {
            String format = bundle.getString("chart.label.temperatureC");
            sb.append(String.format(format, temp.doubleValue()));
        }
    }

    /**
     * A null reading writes nothing. Units other than PSI, BAR and KPA fall back to the generic
     * pressure pattern.
     */
    private void appendPressure(StringBuilder sb, ResourceBundle bundle, PressureUnit unit, BigDecimal press) {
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

            default:
                // 兜底
                sb.append(String.format(bundle.getString("chart.label.pressure.unknown"), press.doubleValue()));
                break;
        }
    }



}
