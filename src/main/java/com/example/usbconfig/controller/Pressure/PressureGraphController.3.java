package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.DataPointViewModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private VBox chartContainer;
    private ChartViewer viewer;
    private XYPlot plot;
    private DateAxis xAxis;
    private double initialLowerBound;
    private double initialUpperBound;
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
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

    /*----- mark筛选-----*/
    @FXML private CheckBox markFilter;

    @FXML private Button exportPicture;
    @FXML
    private Label placeholderLabel;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    private String deviceTimezone; // 设备时区

    private JFreeChart chart;
    private Font chartFont;
    private TablePaginationHelper<DataPointDTO> paginationHelper;

    /**
     * Flags are computed once per item so that painting only does an array lookup. Only active
     * alarms (status 1) with property 0 count here. Type 1 marks values above the threshold and
     * type 0 marks values below it. For example, with an upper alarm at 30.0, a reading of 30.5 is
     * flagged and 30.0 is not.
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarms, String unitName, int accuracy) {
        int count = datasetTemp.getItemCount(0);
        boolean[] overLimit = new boolean[count];
        // The cost is items × alarms. The first alarm that matches sets the flag and stops the
        // inner loop.
        for (int i = 0; i < count; i++) {
            double y = datasetTemp.getYValue(0, i);
            for (AlarmPointDTO a : alarms) {
                if (a.getAlarmStatus() == 1 && a.getAlarmProperty() == 0) {
                    // The raw threshold is scaled by the device accuracy and unit so it compares
                    // with the plotted Y values.
                    double th = DataInfoUtils.convertAlarmThreshold(a.getAlarmThreshold(), accuracy, unitName);
                    if ((a.getAlarmType() == 1 && y > th) || (a.getAlarmType() == 0 && y < th)) {
                        overLimit[i] = true; break;
                    }
                }
            }
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // The bounds check lets items outside the precomputed array fall back to the
                // normal colour instead of throwing.
                if (item >= 0 && item < overLimit.length && overLimit[item]) {
                    return Color.RED;
                }
                return Color.BLACK;
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // getDomainAxis().getRange() 返回的是显示区间的Range对象
                double axisWidth = plot.getDomainAxis().getRange().getLength();
                // This is the full time span of the data, from the first to the last item.
                double xValue = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1) -
                        datasetTemp.getXValue(0,0);
                // The visible point count is estimated as total points × visible span / full span.
                // For example, 10000 points over 10 days viewed 0.4 days wide gives 400, so
                // markers are drawn.
                int visiblePoints = (int) (tempSeries.getItemCount() * axisWidth / xValue);

                // 当可见点较少时显示形状标记
                return visiblePoints < 500;
            }
        };
        // This draws a 1.5 px dot, slightly offset so it sits near the data point.
        renderer.setSeriesShape(0, new Ellipse2D.Double(-0.5, -0.5, 1.5, 1.5));
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return renderer;
    }

    /*
     * 创建压力专用渲染器
     */
    private XYLineAndShapeRenderer createPressureRenderer(List<AlarmPointDTO> alarms, PressureUnit displayUnit, PressureUnit sourceUnit) {
        // This mirrors the temperature renderer but uses alarm property 1 and the pressure
        // dataset.
        int count = datasetHum.getItemCount(0);
        boolean[] overLimit = new boolean[count];
        for (int i = 0; i < count; i++) {
            double y = datasetHum.getYValue(0, i);
            for (AlarmPointDTO a : alarms) {
                if (a.getAlarmStatus() == 1 && a.getAlarmProperty() == 1) {
                    // The threshold is converted from the device's source unit to the display
                    // unit, so it compares with values already shown in the display unit.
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
                // In-range points use light blue and over-limit points use plain blue.
                return new Color(0,153,229);
            }

            @Override
            public boolean getItemShapeVisible(int series, int item) {
                // getDomainAxis().getRange() 返回的是显示区间的Range对象
                double axisWidth = plot.getDomainAxis().getRange().getLength();
                // This is the same visible-density estimate as the temperature renderer, computed
                // from the pressure dataset.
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
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String datePattern;
        // Format code 0 gives month-first, 1 gives day-first, and any other value gives
        // year-first.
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
        // The axis formatter uses the effective time zone, so tick labels show the same zone as
        // the table.
        sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(sdf);
        // tempSeries must already be filled, since its span becomes the initial view and the
        // reference for isAtBoundary.
        initialLowerBound = tempSeries.getMinX();
        initialUpperBound = tempSeries.getMaxX();
        xAxis.setRange(initialLowerBound, initialUpperBound);
        // 应用自定义字体
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        // Replacing the domain axis makes plot.getDomainAxis() in the renderers and marker code
        // refer to this axis.
        plot.setDomainAxis(xAxis);
    }

    /*
     * 添加垂直线
     * */
    public void addVerticalMarkLinesByIndex(List<Integer> idxList) {
        // A null or empty list returns early and leaves any existing markers on the plot.
        if (idxList == null || idxList.isEmpty()) return;

        // 先清除所有旧垂直线和标签
        plot.clearDomainMarkers();

        int labelYOffset = 0; // 每个标记的纵向偏移

        for (int i = 0; i < idxList.size(); i++) {
            int idx = idxList.get(i);
            if (idx >= 0 && idx < tempSeries.getItemCount()) {
                double xValue = tempSeries.getX(idx).doubleValue();

                ValueMarker marker = new ValueMarker(xValue);
                marker.setPaint(new Color(19, 163, 59));
                marker.setStroke(new BasicStroke(0.5f));
                // The label number follows the position in idxList, so a skipped out-of-range
                // index still uses up a number.
                marker.setLabel("Mark" + (i + 1));
                marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
                marker.setLabelPaint(new Color(19, 163, 59));
                marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));

                double startX = plot.getDomainAxis().getLowerBound();
                double endX = plot.getDomainAxis().getUpperBound();
                // This is an absolute distance from the left edge, not a ratio.
                double markRatio = (xValue - startX);

                // Labels within the first 8% of the visible range are anchored left so they stay
                // inside the plot. For example, on a range of 0–100 a mark at 5 is anchored left
                // and a mark at 50 is anchored right.
                if (markRatio < (endX - startX) * 0.08) {
                    marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                } else {
                    marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                    marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
                }

                // 每个标记标签纵向偏移
                marker.setLabelOffset(new RectangleInsets(labelYOffset, 0, 0, 0));
                // Each later label moves 12 px lower so labels on nearby lines do not overlap.
                labelYOffset += 12; // 每个标签往下偏移 12 个像素

                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }
    }

    /*
     * 设置绘图区域样式
     */
    private void setupPlotAppearance() {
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
        // This is true when either edge has reached or passed the original data span.
        return currentLower <= initialLowerBound || currentUpper >= initialUpperBound;
    }

    public void updateListBatch(DeviceSetDTO deviceSetDTO, DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints) {
        // The view model is cleared first so a new load replaces the rows instead of appending to
        // them.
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
        dataTime.setCellValueFactory(cellData -> _lambda$updateListBatch$24(cellData));
        dataTime.setCellFactory(col -> _lambda$updateListBatch$25(formatter, col));

        // 一次性绑定表格数据
        dataPointTable.setItems(dataPointViewModel.getDataPoints());

        // 为被标记的数据点生成Mark编号
        Map<Integer, String> markMap = new HashMap<>();
        // Mark numbers follow the order of dataPoints, starting at 1. The map is keyed by dataNum,
        // so a repeated dataNum keeps the later number.
        int markNumber = 1;
        for (DataPointDTO point : dataPoints) {
            if (point.isMark()) {
                markMap.put(point.getDataNum(), "Mark" + (markNumber++));
            }
        }

        // 为Mark列设置值工厂
        mark.setCellValueFactory(cell -> _lambda$updateListBatch$26(markMap, cell));

        // The mark column is kept hidden after binding.
        mark.setVisible(false);
    }

    /**
     * This is the same as updateListBatch, except that placeholder is passed in directly.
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
        dataTime.setCellValueFactory(cellData -> _lambda$loadList$27(cellData));
        dataTime.setCellFactory(col -> _lambda$loadList$28(formatter, col));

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
        mark.setCellValueFactory(cell -> _lambda$loadList$29(markMap, cell));

        mark.setVisible(false);
    }

    /**
     * 根据用户选择的时间范围过滤数据点
     */
    private void filterAndDisplayData(LocalDateTime startTime, LocalDateTime endTime) {
        // The data is reloaded from the repository for the current history, so filtering always
        // starts from the full set and not from the previous result.
        int historyId = DeviceDataRepository.getCurrentHistoryId();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int placeholder = ConfigContext.getDeviceSetDTO().getPlaceholder();
        List<DataPointDTO> allPoints = DeviceDataRepository.getFullDataPointInfo(historyId);

        List<Integer> markIndexList = ConfigContext.getMarkList();

        // 将 mark 信息写入 allPoints
        DataInfoUtils.markDataPoints(allPoints, markIndexList);

        // Times entered for display are converted into the device's time before being compared
        // with the stored data times.
        if (startTime != null && deviceTimezone != null) {
            startTime = DataInfoUtils.convertFromDisplayTime(startTime, deviceTimezone);
        }
        if (endTime != null && deviceTimezone != null) {
            endTime = DataInfoUtils.convertFromDisplayTime(endTime, deviceTimezone);
        }

        LocalDateTime finalStartTime = startTime;
        LocalDateTime finalEndTime = endTime;
        // Both ends of the range are inclusive, points without a time are dropped, and the result
        // is sorted by time, oldest first.
        List<DataPointDTO> filteredList = allPoints.stream()
                .filter(dp -> dp.getDataTime() != null
                        && !dp.getDataTime().isBefore(finalStartTime)
                        && !dp.getDataTime().isAfter(finalEndTime))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());
        // The mark filter narrows the time-filtered list, so both conditions apply.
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
        return DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
    }

    /**
     * 配置表格列的可见性
     * 根据传感器类型设置温度和湿度列的显示状态
     */
    public void setupColumnsVisibility(int placeholder) {
        // 根据传感器类型配置列显示
        if (placeholder == 1) {
            // For placeholder 1 only the temperature values are bound and the humidity column is
            // hidden.
            temperature.setCellValueFactory(cellData -> _lambda$setupColumnsVisibility$31(cellData));
            humidity.setVisible(false);
        } else if (placeholder == 4) {
            // For placeholder 4 only the humidity values are bound and the temperature column is
            // hidden.
            humidity.setCellValueFactory(cellData -> _lambda$setupColumnsVisibility$32(cellData));
            temperature.setVisible(false);
        } else {
            temperature.setCellValueFactory(cellData -> _lambda$setupColumnsVisibility$33(cellData));
            humidity.setCellValueFactory(cellData -> _lambda$setupColumnsVisibility$34(cellData));
            // Both columns are made visible again explicitly, since an earlier load may have
            // hidden one of them.
            temperature.setVisible(true);
            humidity.setVisible(true);
        }

        // 设置自定义单元格工厂
        temperature.setCellFactory(col -> _lambda$setupColumnsVisibility$35(col));
        humidity.setCellFactory(col -> _lambda$setupColumnsVisibility$36(col));
    }
    /*
     *
     * 更新占位符标签
     * */
    private void updatePlaceholder() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        placeholderLabel.setText(bundle.getString("chart.label.notData"));
        dataPointTable.setPlaceholder(placeholderLabel);
    }

    public void exportPicture() {
        exportChartToImage();
    }

    /**
     * 导出当前图表为图片
     */
    public void exportChartToImage() {
        // Export does nothing until the chart and its viewer exist.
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
        // The name falls back to "chart" when no device settings or device ID are present.
        String base = sn != null ? sn : "chart";
        // 追加时间戳（yyyyMMddHHmmss）
        java.time.format.DateTimeFormatter df = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String timestamp = java.time.LocalDateTime.now().format(df);
        String fileName = base + "_" + timestamp + ".png";
        fileChooser.setInitialFileName(fileName);

        // 显示保存对话框并获取用户选择的文件
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());
        if (file != null) {
            try {
                // 确保文件扩展名为 .png
                if (!file.getName().endsWith(".png")) {
                    file = new File(file.getParent(), file.getName() + ".png");
                }

                // 将 BufferedImage 写入文件
                ImageIO.write(bufferedImage, "PNG", file);
                LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
            } catch (IOException e) {
                // A write failure is only logged and is not rethrown to the caller.
                LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
            }
        } else {
            LoggingUtils.warn("用户未选择保存路径，图表未导出。");
        }
    }

    public void exportData() throws IOException {
        FxmlContext.showPopup(false, false);
    }
}
