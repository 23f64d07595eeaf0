package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.DataPointViewModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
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
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;

/**
 * Controller for the chart and data-point table of "old" devices.
 */
public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private VBox chartContainer;
    private ChartViewer viewer;
    private XYPlot plot;
    private DateAxis xAxis;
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
    @FXML
    private CheckBox markFilter;
    @FXML
    private Button exportPicture;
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

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    private LocalDateTime initialStartDate;
    private LocalDateTime initialEndDate;
    private String deviceTimezone;


    private JFreeChart chart;
    private Font chartFont;


    private TablePaginationHelper<DataPointDTO> paginationHelper;


    void setupXAxis(DeviceInfoDTO deviceInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String pattern = DateFormatManager.getInstance().getFormatString();
        xAxis = new DateAxis(bundle.getString("yAxis.time"));
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // The formatter uses the effective time zone, so tick labels match the times the table
        // shows instead of the JVM default zone.
        sdf.setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
        xAxis.setDateFormatOverride(sdf);

        // 先把 X 轴的上下界设为 tempSeries 的 minX / maxX
        if (!tempSeries.isEmpty()) {
            // Series X values are epoch milliseconds, so the axis range uses the same unit; with
            // an empty series the axis keeps its automatic range.
            double minX = tempSeries.getMinX(); // 最早的时间戳，单位 ms
            double maxX = tempSeries.getMaxX(); // 最晚的时间戳
            xAxis.setRange(minX, maxX);
        }

        if (chartFont != null) {
            xAxis.setLabelFont(chartFont);
            xAxis.setTickLabelFont(chartFont);
        }
        plot.setDomainAxis(xAxis);
    }

    public void addVerticalMarkLinesByIndex(List<Integer> indexList) {
        if (indexList == null || indexList.isEmpty()) return;

        // Existing domain markers are removed only when the list is non-empty; an empty or null
        // list returns early and leaves the old markers on the plot.
        plot.clearDomainMarkers();
        int offset = 0;
        int verticalSpacing = 12;
        int SAFE_ZONE_PERCENT = 8;

        for (int i = 0; i < indexList.size(); i++) {
            int idx = indexList.get(i);
            // Indices outside the series are skipped without a marker, but they still count toward
            // i, so a skipped entry leaves a gap in the Mark numbering and the offset does not
            // advance.
            if (idx < 0 || idx >= tempSeries.getItemCount()) continue;

            double xVal = tempSeries.getX(idx).doubleValue();
            ValueMarker marker = new ValueMarker(xVal);
            marker.setPaint(new Color(19, 163, 59));
            marker.setStroke(new BasicStroke(0.5f));
            marker.setLabel("Mark" + (i + 1));
            marker.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
            marker.setLabelPaint(new Color(19, 163, 59));
            marker.setLabelBackgroundColor(new Color(0, 0, 0, 0));
            // The bounds are read from the current domain axis, so setupXAxis must have installed
            // the axis and range before this runs, or the left-edge test uses stale bounds.
            double lowerBound = plot.getDomainAxis().getLowerBound();
            double upperBound = plot.getDomainAxis().getUpperBound();

            // 计算当前点在 X 轴的位置百分比
            double chartRange = upperBound - lowerBound;
            double currentPos = xVal - lowerBound;
            // If the axis has zero width (lower equals upper), this divides by zero; NaN then
            // fails the 8% test and the label is right-anchored.
            double percent = currentPos / chartRange;

            // 如果点的位置在左侧安全区 (前 8% 的位置)
            if (percent < (SAFE_ZONE_PERCENT / 100.0)) {
                // 锚定点改左，文字也改左，让它向右长
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            } else {
                // 其他情况右对齐向左长
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            }
            // 设置标签偏移
            marker.setLabelOffset(new RectangleInsets(offset, 0.0, 0.0, 0.0));
            offset += verticalSpacing;

            plot.addDomainMarker(marker, Layer.FOREGROUND);
        }
    }


    private void setupPlotAppearance() {
        // 设置 Plot 背景
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlinePaint(Color.WHITE);
        plot.getDomainAxis().setAxisLinePaint(Color.WHITE);
        // 设置网格线
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
    }

    private static boolean isSpecialValue(BigDecimal value) {
        if (value == null) {
            return true;
        }
        double val = value.doubleValue();
        // The tolerance of 0.1 matches any value within ±0.1 of a listed constant, so for example
        // 2222.25 counts as special; null is also treated as special.
        return Math.abs(val - 2222.2) < 0.1
                || Math.abs(val - 4031.96) < 0.1
                || Math.abs(val - 4031.9) < 0.1
                || Math.abs(val - 1111.1) < 0.1
                || Math.abs(val - 2031.9) < 0.1
                || Math.abs(val - 2031.96) < 0.1;
    }

    private void resetButtonGraphClick() {
        // Graph reset restores both the graph and list pickers, but it redraws only the chart; the
        // list is refiltered only by resetButtonListClick.
        startDatePicker.setRawDateTimeValue(this.initialStartDate);
        endDatePicker.setRawDateTimeValue(this.initialEndDate);

        startDateListPicker.setRawDateTimeValue(this.initialStartDate);
        endDateListPicker.setRawDateTimeValue(this.initialEndDate);
        // 查询当前记录的数据
        int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(currentHistoryId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(currentHistoryId);
        updateChartSeries(alarmPoints,deviceInfoDTO);
    }

    private void resetButtonListClick() {
        startDateListPicker.setRawDateTimeValue(this.initialStartDate);
        endDateListPicker.setRawDateTimeValue(this.initialEndDate);
        // 触发列表重新过滤
        filterAndDisplayData(initialStartDate, initialEndDate);
    }


    public void updateListBatch(DeviceInfoDTO deviceInfo,List<DataPointDTO> dataPoints) {
        // The view model is cleared first so that repeated calls replace the data instead of
        // appending to it.
        dataPointViewModel.clearData();

        // 批量添加数据点
        for (DataPointDTO dp : dataPoints) {
            dataPointViewModel.addDataPoint(dp);
        }


        SettingsManager settings = SettingsManager.getInstance();
        // Both return values are discarded; these calls have no effect here apart from any side
        // effects inside SettingsManager.
        settings.getEffectiveTempUnit();
        settings.getEffectivePressureUnit();

        // Requires deviceInfo to be non-null; a null value would throw here.
        setupColumnsVisibility(deviceInfo.getDeviceProperty());

        DateTimeFormatter formatter = getDateFormatter();

        dataTime.setCellValueFactory(c -> _lambda$updateListBatch$20(c));
        dataTime.setCellFactory(column -> _lambda$updateListBatch$21(formatter, column));
        dataPointTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // 处理 Mark 列的显示逻辑
        Map<Object, String> dataPointNumberToMarkText = new HashMap<>();
        int markCounter = 1;
        for (DataPointDTO dp : dataPoints) {
            if (dp.isMark()) {
                // Mark numbers follow the order of dataPoints, not time order, and a repeated data
                // number keeps only the label of its last mark.
                dataPointNumberToMarkText.put(dp.getDataNum(), "Mark" + markCounter++);
            }
        }

        mark.setCellValueFactory(c -> _lambda$updateListBatch$22(dataPointNumberToMarkText, c));


    }

    /**
     * 对 List 进行过滤和排序，然后交给分页表格显示
     */
    private void filterAndDisplayData(LocalDateTime start, LocalDateTime end) {
        // 1. 获取当前记录的全量数据
        List<DataPointDTO> rawList = DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId());

        // Mark flags are applied to the freshly loaded list each time, so the mark-only filter
        // below sees the current mark list.
        DataInfoUtils.markDataPoints(rawList, ConfigContext.getMarkList());

        // 2. 转换筛选时间到设备时区
        LocalDateTime effectiveStart = (start != null && deviceTimezone != null) ?
                DataInfoUtils.convertFromDisplayTime(start, deviceTimezone) : start;
        // Display times are converted back into the device zone so they compare with stored data
        // times; with no time zone the picker values are used unchanged.
        LocalDateTime effectiveEnd = (end != null && deviceTimezone != null) ?
                DataInfoUtils.convertFromDisplayTime(end, deviceTimezone) : end;

        // 3. Java Stream 进行过滤和排序
        List<DataPointDTO> filteredList = rawList.stream()
                // 过滤：只保留在 [start, end] 之间的数据
                .filter(dp -> dp.getDataTime() != null &&
                        !dp.getDataTime().isBefore(effectiveStart) &&
                        !dp.getDataTime().isAfter(effectiveEnd))
                // 排序：按时间升序
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());

        // 应用 "只看Mark点" 过滤
        if (markFilter.isSelected()) {
            filteredList = filteredList.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        }

        // The pagination helper owns paging from here on; an empty list leaves it with no rows,
        // and the table then shows its placeholder.
        paginationHelper.setData(filteredList);

    }

    private DateTimeFormatter getDateFormatter() {
        return DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString()
        );
    }

    void setupColumnsVisibility(int deviceProperty) {
        // 0: 仅温度，1: 仅湿度，其他: 温湿度
        if (deviceProperty == 0) {
            // Only one column gets a value factory in the single-sensor cases, and the other is
            // hidden; the else branch shows both again after an earlier call may have hidden one.
            this.temperature.setCellValueFactory(c -> _lambda$setupColumnsVisibility$24(c));
            this.humidity.setVisible(false);
        } else if (deviceProperty == 1) {
            this.humidity.setCellValueFactory(c -> _lambda$setupColumnsVisibility$25(c));
            this.temperature.setVisible(false);
        } else {
            this.temperature.setCellValueFactory(c -> _lambda$setupColumnsVisibility$26(c));
            this.humidity.setCellValueFactory(c -> _lambda$setupColumnsVisibility$27(c));
            this.temperature.setVisible(true);
            this.humidity.setVisible(true);
        }

        this.temperature.setCellFactory(column -> _lambda$setupColumnsVisibility$28(column));
        this.humidity.setCellFactory(column -> _lambda$setupColumnsVisibility$29(column));
    }


    private void updatePlaceholder() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        placeholderLabel.setText(bundle.getString("chart.label.notData"));
        dataPointTable.setPlaceholder(placeholderLabel);
    }


    public void exportPicture() {
        exportChartToImage();
    }

    /**
     * 导出当前图表为图片。
     */
    public void exportChartToImage() {
        if (chart == null || viewer == null) return;

        // The image matches the viewer's current on-screen size, truncated to whole pixels; a
        // viewer not yet laid out has zero size.
        int width = (int) this.viewer.getWidth();
        int height = (int) this.viewer.getHeight();

        BufferedImage bufferedImage = this.chart.createBufferedImage(width, height);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));

        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        String deviceId = (deviceSetDTO != null) ? deviceSetDTO.getDeviceId() : null;

        String fileNamePrefix = (deviceId != null) ? deviceId : "chart";

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String fileName = fileNamePrefix + "_" + LocalDateTime.now().format(formatter) + ".png";
        fileChooser.setInitialFileName(fileName);

        File file = fileChooser.showSaveDialog(this.chartContainer.getScene().getWindow());

        if (file != null) {
            try {
                // The suffix check is case-sensitive, so a name ending in ".PNG" gets ".png" added
                // again.
                if (!file.getName().endsWith(".png")) {
                    file = new File(file.getParent(), file.getName() + ".png");
                }
                ImageIO.write(bufferedImage, "PNG", file);

                LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
            } catch (IOException e) {
                // A write failure is only logged; no message reaches the user.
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
