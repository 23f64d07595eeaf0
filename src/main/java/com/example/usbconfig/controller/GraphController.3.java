package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.DataPointViewModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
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

public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    // 确保fx:id与FXML一致
    @FXML
    private VBox chartContainer;
    // JFreeChart 相关
    private ChartViewer viewer;
    private XYPlot plot;
    private DateAxis xAxis;
    private double initialLowerBound;
    private double initialUpperBound;
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    // TableView 列与数据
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
    private ImageView exportPicture;
    @FXML
    private Label placeholderLabel;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    // 设备时区，用于转换展示时间
    private String deviceTimezone;
    // JFreeChart相关属性
    private JFreeChart chart;
    private Font chartFont;

    /**
     * Builds the temperature renderer. Over-limit flags are computed once per item, so the series
     * must already be filled and must not change afterwards, or the flag indexes no longer match
     * the items.
     */
    private XYLineAndShapeRenderer createTempRenderer(List<AlarmPointDTO> alarmList, String tempSuffix, int tempFlag) {
        // 温度序列索引
        int tempSeriesIndex = 0;
        int tempItemCount = datasetTemp.getItemCount(tempSeriesIndex);
        // 存储每个数据点是否超温
        final boolean[] tempOverLimit = new boolean[tempItemCount];
        for (int i = 0; i < tempItemCount; i++) {
            double tempValue = datasetTemp.getYValue(tempSeriesIndex, i);
            // 默认未超温
            boolean isOverTemp = false;
            for (AlarmPointDTO alarmPointDTO : alarmList) {
                // Only alarms that are enabled (status 1) and are temperature alarms (property 1)
                // count. The first matching alarm decides the flag.
                if (alarmPointDTO.getAlarmStatus() == 1 && alarmPointDTO.getAlarmProperty() == 1) {
                    // The threshold is converted with the same flag and suffix as the plotted
                    // values, so the comparison is made in the displayed unit.
                    double alarmValue = DataInfoUtils.convertAlarmThreshold(alarmPointDTO.getAlarmThreshold(), tempFlag, tempSuffix);
                    // Type 1 is an upper limit and type 0 is a lower limit. Both comparisons are
                    // strict, so a value equal to the threshold is not flagged.
                    if (alarmPointDTO.getAlarmType() == 1 && tempValue > alarmValue) {
                        isOverTemp = true;
                        break;
                    } else if (alarmPointDTO.getAlarmType() == 0 && tempValue < alarmValue) {
                        isOverTemp = true;
                        break;
                    }
                }
            }
            tempOverLimit[i] = isOverTemp;
        }
        // 自定义渲染器，为温度序列设置颜色和形状
        XYLineAndShapeRenderer tempRenderer = new XYLineAndShapeRenderer(true, true) {
            @Override
            public Paint getItemPaint(int series, int item) {
                // Items outside the precomputed array fall back to the normal colour instead of
                // throwing.
                if (item >= 0 && item < tempOverLimit.length) {
                    return tempOverLimit[item] ? Color.RED : Color.BLACK;
                }
                return Color.BLACK;
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double visibleRange =  plot.getDomainAxis().getRange().getLength();
                // Shapes are hidden once the estimated number of points in the visible X range
                // reaches 500. The estimate assumes evenly spaced samples. For example, 2000
                // points over a 10-hour span zoomed to 2 hours gives 400, so shapes are drawn. If
                // the series has a single point, fullRange is 0 and the result becomes Infinity or
                // NaN, which casts to an int that never passes the check.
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
     * Builds the humidity renderer. It uses the same rules as temperature, but takes property 2
     * alarms and applies the threshold without unit conversion.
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
                    double alarmValue = alarmPointDTO.getAlarmThreshold().doubleValue();
                    if (alarmPointDTO.getAlarmType() == 1 && humValue > alarmValue) {
                        isOverHum = true;
                        break;
                    } else if (alarmPointDTO.getAlarmType() == 0 && humValue < alarmValue) {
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
                    // Over-limit humidity points are drawn in dark blue, and normal points in the
                    // lighter series blue.
                    return humOverLimit[item] ? Color.BLUE : new Color(0, 153, 229);
                }
                return new Color(0, 153, 229);
            }
            @Override
            public boolean getItemShapeVisible(int series, int item) {
                double visibleRange =  plot.getDomainAxis().getRange().getLength();
                // Uses the same 500-point visibility estimate as temperature, but reads the
                // humidity dataset directly.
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
     * X span of the temperature series.
     */
    void setupXAxis(DeviceInfoDTO deviceInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String leve = DateFormatManager.getInstance().getFormatString();

        // ========== 重写 X 轴 ==========
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(leve);
        // Tick labels are formatted in the effective display time zone, not in the JVM default
        // zone.
        dateFormat.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(dateFormat);
        // 存储初始边界
        initialLowerBound = tempSeries.getMinX();
        initialUpperBound = tempSeries.getMaxX();
        //设置初始边界
        xAxis.setRange(initialLowerBound, initialUpperBound);
        // The font is applied only when one has been set, so the axis otherwise keeps the
        // JFreeChart defaults.
        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        plot.setDomainAxis(xAxis);
    }

    /**
     * 根据数据点索引列表在图表中添加垂直标记线
     *
     * @param markIndexes 标记点的索引列表，按顺序用作 Mark1, Mark2, ...
     */
    public void addVerticalMarkLinesByIndex(List<Integer> markIndexes) {
        // A null or empty list returns early and leaves any existing markers on the plot.
        if (markIndexes == null || markIndexes.isEmpty()) {
            return;
        }

        // 清除现有的垂直标记线 domain markers
        plot.clearDomainMarkers();

        double labelOffsetY = 0.0;

        // Labels are numbered by position in the list, so an index that is skipped still uses up
        // its number.
        for (int i = 0; i < markIndexes.size(); i++) {
            int index = markIndexes.get(i);
            // Indexes outside the temperature series are ignored without any notice.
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
                // A marker within 8% of the left edge gets a left-anchored label so the text stays
                // inside the plot. For example, on a 0–1000 range, x=50 is within the threshold of
                // 80.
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
                // Each following label moves 12 units further down, so stacked labels do not
                // overlap.
                labelOffsetY += 12;

                plot.addDomainMarker(marker, Layer.FOREGROUND);
            }
        }

    }

    private void setupPlotAppearance() {
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.gray); // 淡灰色网格
        plot.setDomainGridlinesVisible(false);  // 保持关闭，避免竖线
    }

    public void updateListBatch(DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> currentPage) {
        // The previous page is cleared before the new points are added, so the table only ever
        // shows the current page.
        dataPointViewModel.clearData();

        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        for (DataPointDTO dataPoint : currentPage) {
            dataPointViewModel.addDataPoint(dataPoint);
        }
        DateTimeFormatter dateTimeFormatter = getDateFormatter();
        setupColumnsVisibility(deviceProperty);
        dataTime.setCellValueFactory(features -> _lambda$updateListBatch$19(features));
        dataTime.setCellFactory(column -> _lambda$updateListBatch$20(dateTimeFormatter, column));
        dataPointTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Mark numbers follow the order of the current page and are keyed by data number. The same
        // number shown on another page may be numbered differently.
        Map<Object, String> markMap = new HashMap<>();
        int markCounter = 1;
        for (DataPointDTO dataPoint : currentPage) {
            if (dataPoint.isMark()) {
                // If two marked points share a data number, the later one overwrites the label,
                // although the counter still advances.
                markMap.put(dataPoint.getDataNum(), "Mark" + markCounter++);
            }
        }
        // 设置Mark列的值
        mark.setCellValueFactory(features -> _lambda$updateListBatch$21(markMap, features));
    }

    private void filterAndDisplayData(LocalDateTime start, LocalDateTime end) {
        // Reloads the full history on every call, then applies the saved marks before filtering,
        // so the mark filter sees current state.
        List<DataPointDTO> dataList = DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId());
        // 核心逻辑：根据 ConfigContext 中保存的 markList 精准标记
        DataInfoUtils.markDataPoints(dataList, ConfigContext.getMarkList());
        // Display-time bounds are converted back into device time before comparing. With no device
        // timezone, the bounds are used as given.
        LocalDateTime startTime = (start != null && deviceTimezone != null)
                ? DataInfoUtils.convertFromDisplayTime(start, deviceTimezone) : start;
        LocalDateTime endTime = (end != null && deviceTimezone != null)
                ? DataInfoUtils.convertFromDisplayTime(end, deviceTimezone) : end;


        // Points without a time are dropped. Both bounds are inclusive. A null start or end would
        // throw during comparison.
        List<DataPointDTO> filteredData = dataList.stream()
                .filter(dataPointDTO -> dataPointDTO.getDataTime() != null && !dataPointDTO.getDataTime().isBefore(startTime)
                        && !dataPointDTO.getDataTime().isAfter(endTime))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());


        // The mark filter runs after the time filter, so only marked points inside the range
        // remain.
        if (markFilter.isSelected()) {
            filteredData = filteredData.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        }
        setPagedData(filteredData);
    }

    private DateTimeFormatter getDateFormatter() {
        String pattern = DateFormatManager.getInstance().getFormatString();
        return DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * Property 1 shows temperature only, 2 shows humidity only, and 3 shows both. Any other value
     * leaves the current visibility and value factories unchanged.
     */
    void setupColumnsVisibility(int deviceProperty) {
        if (deviceProperty == 1) {
            temperature.setCellValueFactory(features -> _lambda$setupColumnsVisibility$23(features));
            humidity.setVisible(false);
        } else if (deviceProperty == 2) {
            humidity.setCellValueFactory(features -> _lambda$setupColumnsVisibility$24(features));
            temperature.setVisible(false);
        } else if (deviceProperty == 3) {
            temperature.setCellValueFactory(features -> _lambda$setupColumnsVisibility$25(features));
            humidity.setCellValueFactory(features -> _lambda$setupColumnsVisibility$26(features));
            temperature.setVisible(true);
            humidity.setVisible(true);
        }

        temperature.setCellFactory(column -> _lambda$setupColumnsVisibility$27(column));
        humidity.setCellFactory(column -> _lambda$setupColumnsVisibility$28(column));
    }

    private void updatePlaceholder() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 更新占位符标签的文本
        placeholderLabel.setText(bundle.getString("chart.label.notData"));
        // 将占位符标签设置给 TableView
        dataPointTable.setPlaceholder(placeholderLabel);
    }

    public void exportPicture() {
        exportChartToImage();
    }

    /**
     * 导出图表为图片
     * 将ChartViewer当前的可见内容导出为PNG图片，保持与界面显示一致
     */
    
    public void exportChartToImage() {
        // Export does nothing until the chart and viewer have been created.
        if (chart == null || viewer == null) {
            
            return;
        }

        // 获取ChartViewer当前的实际显示尺寸
        int width = (int) viewer.getWidth();
        int height = (int) viewer.getHeight();
        
        
        // 使用chart的createBufferedImage方法生成图片
        BufferedImage bufferedImage = chart.createBufferedImage(width, height);

        // 弹出文件保存对话框
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PNG Files", "*.png"));
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        String deviceId =deviceSetDTO != null ? deviceSetDTO.getDeviceId() : null;
        // The file name falls back to "chart" when there is no device setting or device id.
        String prefix = (deviceId != null ? deviceId : "chart");
        String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileChooser.setInitialFileName(prefix + "_" + timestamp + ".png");
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());
        if (file != null) {
            try {
                // 检查文件扩展名，确保只保存为png格式
                String fileName = file.getName();
                // The check is case-sensitive, so a name ending in ".PNG" gets a second ".png"
                // added.
                if (!fileName.endsWith(".png")) {
                    // 如果文件扩展名不是png，添加png扩展名
                    file = new File(file.getParent(), fileName + ".png");
                }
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
        FxmlContext.showPopup(false,false);
    }
}
