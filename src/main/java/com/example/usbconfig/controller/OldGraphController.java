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

/**
 * 显示历史数据的绘制
 */
public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private VBox chartContainer;//图表容器
    private ChartViewer viewer;
    private ChartCanvas canvas;
    private LabelOverlayFX labelOverlayFX;
    private boolean isChartCreated;
    private double lastMouseX = Double.NaN;
    private boolean isDragEnabled = true;
    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;
    private String deviceTimezone; // 设备的当前时区

    @FXML
    private VBox tableContainer;//表格容器

    private double initialLowerBound;
    private double initialUpperBound;
    private static final double EPSILON = 0.1;
    private static final double MIN_VISIBLE_POINTS = 50.0;
    private static final double PAN_STEP_RATIO = 0.1;
    private static final double ZOOM_FACTOR = 0.1;
    private JFreeChart chart; // 缓存图表实例
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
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
    private TabPane tabPane;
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
    private Tab staticInfoTab;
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

    private CustomLabelOverlay labelOverlay;

    public JFreeChart getChart() {
        return chart;
    }

    @Override
    @FXML
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // 初始化分页助手
        paginationHelper = new TablePaginationHelper<>(pageData -> {
            dataPointTable.setItems(
                    FXCollections.observableArrayList(pageData)
            );
        });
        tableContainer.getChildren().add(paginationHelper.getContainer());

        // The checked exception is rethrown unchecked so that a failed side tab stops
        // initialisation.
        try {
            initSideContentTab();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // 添加语言监听
        LanguageUtils.addLanguageListener(this);
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        updateLabels(LanguageUtils.getResourceBundle());
        resetButtonGraph.setOnAction(event -> _lambda$initialize$1(event));
        resetButtonList.setOnAction(event -> _lambda$initialize$2(event));
        markFilter.selectedProperty().addListener((obs, oldV, newV) -> _lambda$initialize$3(obs, oldV, newV));
        // Must run after the pickers are injected, since it rebuilds every picker skin.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
        // 设置基本ui
        tempSeries = new XYSeries("Temp");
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
        chartPanel  = new ChartPanel(chart);
    }

    private void updateDateFormatDisplay() {
        String dateTimeFormat = DateFormatManager.getInstance().getFormatString();

        // 更新图表轴
        if (xAxis != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
            // The axis formatter uses the effective time zone so labels match the table's time
            // column.
            dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            xAxis.setDateFormatOverride(dateFormat);
        }

        // 更新表格列格式
        dataTime.setCellFactory(column -> _lambda$updateDateFormatDisplay$4(column));

        // 更新日期选择器格式
        String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOnlyFormat);
        setDatePickerFormat(startDatePicker, formatter, dateOnlyFormat);
        setDatePickerFormat(endDatePicker, formatter, dateOnlyFormat);


        // 刷新表格显示
        dataPointTable.refresh();
    }

    /**
     * Changes the JVM-wide default locale, which affects every later default-locale format in the
     * program, not just these pickers.
     */
    private void applyDatePickerLocaleOnly(Locale locale) {
        Locale.setDefault(locale);
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
        refreshDatePickerSkin(startDateListPicker);
        refreshDatePickerSkin(endDateListPicker);
    }

    /**
     * The skin is dropped and rebuilt because an existing skin keeps the month and day names of
     * the locale it was built with.
     */
    private void refreshDatePickerSkin(DatePicker datePicker) {
        datePicker.setSkin(null);
        datePicker.setSkin(new DatePickerSkin(datePicker));
    }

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
    private TablePaginationHelper<DataPointDTO> paginationHelper;
    // 设置表格数据时调用助手类的方法
    public void setPagedData(List<DataPointDTO> allData) {
        paginationHelper.setData(allData);
    }

    //------------------------------------------------------语言编辑----------------------------------------------------
    @Override
    public void onLanguageChange() {
        // 更新标签为新语言
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 更新选项卡文本
        if (staticInfoTab != null) {
            staticInfoTab.setText(bundle.getString("chart.staticInfo"));
        }

        // 刷新表格列标题
        updateLabels(LanguageUtils.getResourceBundle());
        // Locale is applied after the labels so the rebuilt picker skins use the new language.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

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

    private XYSeries tempSeries;
    private XYSeries humSeries;
    private ChartPanel chartPanel;
    private List<AlarmPointDTO> cachedAlarmPoints; // 缓存报警点数据

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    /**
     * 创建完整图表（仅用于首次显示）
     *
     */
    public void createChart(DeviceInfoDTO deviceInfoDTO) {
        // Only the first call builds the chart; later calls return at once, so new device info
        // passed later does not reach the crosshair label.
        if (isChartCreated) {
            return;
        }

        // 初始化数据集
        tempSeries = new XYSeries("temperature");
        humSeries = new XYSeries("humidity");

        // Each series gets its own collection, but only the temperature collection is handed to
        // the chart here.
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
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.FAMILY, "微软雅黑");
        attributes.put(TextAttribute.SIZE, 12);
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        // Font.getFont falls back to a default family if the named one is not installed.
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
        plot.setRangePannable(false);
        setupPlotAppearance();
        updateLegend(chart);
        // 配置交互
        // 3. 使用 JavaFX 显示
        viewer = new ChartViewer(chart);
        canvas = viewer.getCanvas();
        // Caching is turned off on the canvas so that the replaced mouse handlers below see events
        // as the chart is redrawn.
        canvas.setCache(false); // 关闭缓存以确保事件正常

        // 4. 替换 ChartCanvas 默认的鼠标处理
        canvas.setOnMousePressed(event -> _lambda$createChart$6(event));
        canvas.setOnMouseDragged(event -> _lambda$createChart$7(event));
        canvas.setOnMouseReleased(event -> _lambda$createChart$8(event));
        canvas.setOnScroll(event -> _lambda$createChart$9(event));
        canvas.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> _lambda$createChart$10(event));
        // 创建覆盖层
        overlayPane = new Pane();
        // With pick-on-bounds off and the pane mouse-transparent, the crosshair and hover label
        // never steal events from the canvas underneath.
        overlayPane.setPickOnBounds(false); // 让未被子节点捕获的事件穿透
        overlayPane.setMouseTransparent(true); // 避免干扰 canvas 的鼠标事件

// 十字线
        crosshairLine = new Line();
        crosshairLine.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
        crosshairLine.setStrokeWidth(1);
        crosshairLine.setVisible(false);

// 悬浮框
        hoverLabel = new Label();
        hoverLabel.setStyle("-fx-background-color: rgba(255,255,255,0.7);" +
                "-fx-border-color: gray;" +
                "-fx-padding: 6;" +
                "-fx-border-radius: 4;" +
                "-fx-background-radius: 4;");
        hoverLabel.setVisible(false);

        overlayPane.getChildren().addAll(crosshairLine, hoverLabel);

// 把 canvas 和 overlayPane 放到一个 StackPane 里
        StackPane container = new StackPane(viewer, overlayPane);
        // The stack is bound to the container's size so the chart follows window resizes.
        container.prefWidthProperty().bind(chartContainer.widthProperty());
        container.prefHeightProperty().bind(chartContainer.heightProperty());

// 添加 container 进 chartContainer
        chartContainer.getChildren().clear();
        chartContainer.getChildren().add(container);

        // Deferred to the next pulse so that the container has been laid out and the canvas has a
        // real size before it is painted and the axis anchors are read from the series.
        Platform.runLater(() -> {
            container.layout();
            canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.draw();
            // Reads the first and last x of the temperature series as the reset range; with an
            // empty series nothing is recorded and the axis is left alone.
            initAxisBounds();	// 一次性初始化所有坐标轴锚点
            // Replaces the press, drag and release handlers set earlier in this method, because
            // setting an on-handler again overwrites the previous one.
            attachDragListener();	// 绑定拖拽事件
            setupCrosshair(deviceInfoDTO);     // 3. 绑定十字线
        });
        // Runs before the deferred block, and like the handler at scroll setup above, it
        // overwrites the earlier scroll handler on the canvas.
        setupMouseWheelZoom();// 滚轮缩放
        isChartCreated = true;
    }
    private DateAxis xAxis;

    private NumberAxis yAxisTemp;
    private NumberAxis yAxisHum;
    private Font chartFont;
    private final Set<Integer> convertedDataNums = new HashSet<>();
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    private XYPlot plot;
    public void setupCrosshair(DeviceInfoDTO deviceInfoDTO) {
        viewer.setOnMouseMoved(event -> _lambda$setupCrosshair$12(deviceInfoDTO, event));

        viewer.setOnMouseExited(event -> _lambda$setupCrosshair$13(event));
    }

    private String generateLabel(DataPointDTO dataPoint,DeviceInfoDTO deviceInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        if (dataPoint == null) {
            return bundle.getString("chart.label.notData"); // 未找到数据
        }
        // 0 shows temperature only, 1 humidity only, 2 both; any other value shows neither, giving
        // the no-data text.
        int dataType = deviceInfoDTO.getDeviceProperty(); // 0 = 只显示温度，1 = 只显示湿度，2 = 同时显示
        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // "°C" or "°F"
        DateTimeFormatter formatter = getDateFormatter();

        // Falls back to the system zone while no device time zone has been set.
        String zoneIdStr = (this.deviceTimezone != null) ? this.deviceTimezone : ZoneId.systemDefault().getId();
        String time = DataInfoUtils.convertToDisplayTime(dataPoint.getDataTime(), zoneIdStr)
                .format(formatter);

        BigDecimal temp = dataPoint.getTemperature();
        BigDecimal hum = dataPoint.getHumidity();

        boolean hasTemp = temp != null;
        boolean hasHum = hum != null;

        // Pause is checked before Error and both before any unit conversion, so these exact raw
        // values always show as the word "Pause" or "Error" and never as a number, whatever the
        // device property or temperature unit.
        boolean isTempPause = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(4031.9)) == 0);

        // compareTo is used rather than equals so that a scale difference such as 1111.10 versus
        // 1111.1 still matches.
        boolean isTempError = hasTemp && (
                temp.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                        temp.compareTo(BigDecimal.valueOf(2031.96)) == 0);

        boolean isHumPause = hasHum && (hum.compareTo(BigDecimal.valueOf(2222.2)) == 0);
        boolean isHumError = hasHum && (hum.compareTo(BigDecimal.valueOf(1111.1)) == 0);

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
                // Locale.US fixes the decimal point as "." whatever the interface language, e.g.
                // 25.5 never prints as "25,5".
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

        // Reached when the device type hides every value that is present, e.g. a humidity-only
        // device with a null humidity.
        if (sb.length() == 0) {
            return bundle.getString("chart.label.notData");
        }

        // The time line is always last and only added when at least one value was shown.
        sb.append("\n").append(bundle.getString("chart.label.time")).append(time);
        return sb.toString();
    }

    /**
     * Binary search over the view model's points by epoch millis, keeping the closest point seen
     * on the path. This finds the true nearest point only if the list is sorted by time ascending;
     * an empty list gives null.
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
            String zoneIdStr = (deviceTimezone != null) ? deviceTimezone : ZoneId.systemDefault().getId();

            // The local data time is turned into epoch millis in the device zone (or the system
            // zone when none is set), so it can be compared with the mouse position on the time
            // axis.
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
        canvas.setOnScroll(event -> _lambda$setupMouseWheelZoom$14(event)); // 直接在 ChartCanvas 上绑定
    }
    private void initAxisBounds() {
        int itemCount = tempSeries.getItemCount();
        if (itemCount < 1) return;

        double leftX = datasetTemp.getXValue(0, 0);
        double rightX = datasetTemp.getXValue(0, itemCount - 1);

        initialLowerBound = leftX;
        initialUpperBound = rightX;

        // 坐标轴范围无效时才设置
        ValueAxis xAxis = plot.getDomainAxis();
        // The range is set only when the current one is unusable, so an axis that already has a
        // valid range keeps it.
        if (Double.isNaN(xAxis.getLowerBound()) ||
                xAxis.getLowerBound() >= xAxis.getUpperBound()) {
            xAxis.setRange(initialLowerBound, initialUpperBound);
        }
    }
    /**
     * Fills white first so nothing of the previous frame shows around the redrawn chart.
     */
    private void redrawCanvas() {
        // 清除畫布（填充白色背景）
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE); // 設置填充顏色為白色
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight()); // 用白色填充畫布

        // 重新繪製圖表區域
        canvas.draw(); // 繪製圖表的所有內容（包括坐標軸和線條）
    }
    public void attachDragListener() {//主要用於拖拽頁面
        canvas.setCursor(Cursor.DEFAULT);    // 立即生效
        canvas.setOnMousePressed(event -> _lambda$attachDragListener$15(event));
        canvas.setOnMouseDragged(event -> _lambda$attachDragListener$16(event));
        canvas.setOnMouseReleased(event -> _lambda$attachDragListener$17(event));
    }
}
