package com.example.usbconfig.controller;

import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.viewModel.DataPointViewModel;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.StringConverter;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private VBox chartContainer;

    // JFreeChart ChartViewer
    private ChartViewer viewer;
    private ChartCanvas canvas;
    private Pane overlayPane;

    // 交叉线与悬浮标签
    private Line crosshairLine;
    private Label hoverLabel;

    private XYPlot plot;
    private DateAxis xAxis;
    private double initialLowerBound;
    private double initialUpperBound;

    // 数据集
    XYSeriesCollection datasetTemp;
    XYSeriesCollection datasetHum;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    @FXML
    private TableView<DataPointDTO> dataPointTable;
    @FXML
    DateTimePicker startDatePicker;
    @FXML
    DateTimePicker endDatePicker;

    @FXML
    DateTimePicker startDateListPicker;
    @FXML
    DateTimePicker endDateListPicker;

    // 数据模型
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    private boolean isChartCreated = false;

    private double lastMouseX = Double.NaN;

    private boolean isDragEnabled = true;

    private String deviceTimezone;

    // 图表
    private JFreeChart chart;


    /**
     * 设置DatePicker的显示与解析格式及提示文本
     * <p>
     * DateTimePicker 显示完整的日期时间，普通 DatePicker 只显示日期
     *
     * @param datePicker 日期选择器
     * @param formatter 仅日期的格式化器
     * @param promptText 提示文本
     */
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String promptText) {
        // 完整日期时间格式，与 DateTimePicker 一致
        DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // A DateTimePicker shows its full date-time value rather than the LocalDate passed
                // in, so the time part stays visible in the editor.
                if (datePicker instanceof DateTimePicker) {
                    // 使用 DateTimePicker 中选择的时间
                    LocalDateTime dateTimeValue = ((DateTimePicker) datePicker).getDateTimeValue();
                    return dateTimeValue != null ? dateTimeValue.format(fullFormatter) : "";
                }
                return date != null ? date.format(formatter) : "";
            }

            @Override
            public LocalDate fromString(String text) {
                if (text == null || text.isEmpty()) {
                    return null;
                }

                try {
                    // Text containing a space is parsed as date plus time with the full pattern,
                    // and the time is dropped. Text without a space is parsed as a date only.
                    if (text.contains(" ")) {
                        // 处理包含日期和时间的完整字符串
                        return LocalDateTime.parse(text, fullFormatter).toLocalDate();
                    } else {
                        // 处理仅包含日期的字符串
                        return LocalDate.parse(text, formatter);
                    }
                } catch (Exception e) {
                    // Unparsable text falls back to the picker's current value, so a typing error
                    // leaves the selection unchanged instead of clearing it.
                    return datePicker.getValue();
                }
            }
        });

        datePicker.setPromptText(promptText.toUpperCase());
    }
    /**
     * 查询
     */
    @FXML
    private void inquireButtonListClick() {

        LocalDateTime listStartValue = startDateListPicker.getDateTimeValue();
        LocalDateTime listEndValue = endDateListPicker.getDateTimeValue();
        // Nanoseconds are dropped so that comparing start and end works at whole-second precision.
        LocalDateTime listStartCompareTime = listStartValue != null ? listStartValue.withNano(0) : null;
        LocalDateTime endCompareTime = listEndValue != null ? listEndValue.withNano(0) : null;
        //获取当前语言资源包
        ResourceBundle messages = LanguageUtils.getResourceBundle();

        if (listStartCompareTime != null && endCompareTime != null && listStartCompareTime.isAfter(endCompareTime)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");

            showAlert(messages.getString("chart.alert.title.inquire"), messages.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("列表选择精确范围: 开始 = {}, 结束 = {}", listStartCompareTime, endCompareTime);

        // Filtering runs only when both ends are set. A range with one open end is logged and
        // ignored.
        if (listStartCompareTime != null && endCompareTime != null) {
            filterAndDisplayData(listStartCompareTime, endCompareTime);
        } else {
            LoggingUtils.warn("时间段非法或为空.");
        }
    }

    public static String formatLogInterval(int totalSeconds, boolean withSeconds) {
        if (withSeconds) {
            // For example, 3725 seconds gives "01H02M05S". Hours are not wrapped, so 90000 seconds
            // gives "25H00M00S".
            int hours = totalSeconds / 3600;
            int minutes = ((totalSeconds % 3600) / 60);
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            // Without seconds, the hour slot holds total minutes and the minute slot holds the
            // remaining seconds. For example, 3725 seconds formats as "62H05M".
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM", minutes, seconds);
        }
    }
    /**
     * 显示警告对话框
     */
    private void showAlert(String title, String content) {
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // 获取确认按钮文本
        String confirmButtonText = messages.getString("config.alert.button.confirm");
        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType okButton = new ButtonType(confirmButtonText, ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }


    /**
     * 导出成功的弹出对话框
     * 导出成功后弹出对话框提示成功
     */
    private void exportSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * 清理图表数据
     */
    public void clearGraphData(){
        // 清除 XYSeries 数据
        if (tempSeries != null) {
            tempSeries.clear();
        }
        if (humSeries != null) {
            humSeries.clear();
        }

        // 清除界面和相关引用
        chartContainer.getChildren().clear(); // 清除图表容器中的所有子节点
        viewer = null;
        canvas = null;
        overlayPane = null;
        crosshairLine = null;
        hoverLabel = null;
        chart = null; // 图表对象置空

        // 清除数据集和坐标轴
        plot = null;
        datasetTemp = null;
        datasetHum = null;
        tempSeries = null;
        humSeries = null;

        // 清空图表数据源
        if (dataPointViewModel != null) {
            dataPointViewModel.clearData();
        }

        // 清空表格数据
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

        // 重置变量状态
        initialLowerBound = Double.NaN;
        initialUpperBound = Double.NaN;
        lastMouseX = Double.NaN;
        isDragEnabled = true;
        isChartCreated = false;
    }

    /**
     * 自定义单元格工厂，渲染自定义特殊值（Pause/Error）
     * @param column 表格列
     * @return 单元格
     */
    private TableCell createPauseErrorCell(TableColumn column) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // 使用 compareTo 方法进行 BigDecimal 的比较
                    if (item.compareTo(BigDecimal.valueOf(2222.2)) == 0) {
                        setText("Pause");
                    } else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText("Error");
                    } else {
                        setText(item.toString());
                    }
                }
            }
        };
    }

    /**
     * 自定义单元格工厂，渲染特殊值（Pause/Error）并格式化温度数据
     * 温度按当前有效单位显示，截断保留一位小数
     * @param column 表格列
     * @return 单元格
     */
    private TableCell createTemperatureCell(TableColumn column) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String text;
                    // Both the raw sentinel and the other listed values are matched before any
                    // unit conversion, so they are never shown as temperatures.
                    if (item.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(4031.9)) == 0) {
                        setText("Pause");
                    } else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                            item.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
                        setText("Error");
                    } else {
                        // 获取 getEffectiveTempUnit
                        String unit = SettingsManager.getInstance().getEffectiveTempUnit();
                        if ("°F".equals(unit)) {
                            // 转换为华氏度，截断保留一位小数
                            text = DataInfoUtils.celsiusToFahrenheit(item).setScale(1, RoundingMode.DOWN).toString();
                        } else {
                            // 摄氏度，截断保留一位小数
                            text = item.setScale(1, RoundingMode.DOWN).toString();
                        }
                        setText(text);
                    }
                }
            }
        };
    }

    private static ObservableValue humidityValueForColumn(TableColumn.CellDataFeatures features) {
        DataPointDTO dto = (DataPointDTO) features.getValue();
        return new SimpleObjectProperty<>(dto.getHumidity());
    }

    private static ObservableValue temperatureValueForColumn(TableColumn.CellDataFeatures features) {
        DataPointDTO dto = (DataPointDTO) features.getValue();
        return new SimpleObjectProperty<>(dto.getTemperature());
    }

    private static ObservableValue humidityValueForColumnAlt(TableColumn.CellDataFeatures<DataPointDTO, BigDecimal> cellData) {
        return new SimpleObjectProperty<>(cellData.getValue().getHumidity());
    }

    private static ObservableValue temperatureValueForColumnAlt(TableColumn.CellDataFeatures<DataPointDTO, BigDecimal> cellData) {
        return new SimpleObjectProperty<>(cellData.getValue().getTemperature());
    }

    // 按数据编号查找对应单位
    private static ObservableValue dataNumValue(Map<Integer, String> dataUnitMap, TableColumn.CellDataFeatures cellData) {
        DataPointDTO dto = (DataPointDTO) cellData.getValue();
        // Rows whose data number has no entry in the map show an empty unit rather than failing.
        String unit = dataUnitMap.getOrDefault(dto.getDataNum().intValue(), "");
        return new SimpleStringProperty(unit);
    }

    /**
     * 自定义单元格工厂，用于格式化时间显示
     * @param formatter 时间格式化器
     * @param column 表格列
     * @return 配置了时间格式化的 TableCell
     */
    private TableCell createTimeCell(DateTimeFormatter formatter, TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime dateTime, boolean empty) {
                super.updateItem(dateTime, empty);
                if (empty || dateTime == null) {
                    setText(null);
                } else {
                    setText(dateTime.format(formatter));
                }
            }
        };
    }

    // displayTime列数值绑定
    private static ObservableValue displayTimeValue(TableColumn.CellDataFeatures<DataPointDTO, LocalDateTime> cellData) {
        DataPointDTO dto = cellData.getValue();
        return new SimpleObjectProperty<>(DataInfoUtils.getDisplayTime(dto));
    }

    /**
     * 释放拖动
     */
    private void releaseDrag(MouseEvent event) {
        lastMouseX = Double.NaN;
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }

    /**
     * 拖动画布
     */
    private void dragCanvas(MouseEvent event) {
        // 如果没有启用拖动，或者无效的 X 坐标，直接返回
        if (!isDragEnabled) return;
        // lastMouseX is NaN until startDrag records a press and again after releaseDrag, so drag
        // events without a recorded press are ignored.
        if (Double.isNaN(lastMouseX)) return;

        // 计算鼠标移动的差值
        double dx = event.getX() - lastMouseX;
        lastMouseX = event.getX();

        // 获取 X 轴的当前范围
        ValueAxis xAxis = plot.getDomainAxis();
        double currentLower = xAxis.getLowerBound();
        double currentUpper = xAxis.getUpperBound();
        double range = currentUpper - currentLower;
        if (range <= 0) return;

        // 根据鼠标拖动距离占画布宽度的比例来平移 X 轴
        double shift = range * (dx / canvas.getWidth());
        double newLower = currentLower - shift;
        double newUpper = currentUpper - shift;

        // 确保新的范围不会超出初始的左、右边界
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            // 如果新的下边界小于初始的下边界，则将下边界设置为初始下边界
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = initialLowerBound + range; // 调整上边界
            }
            // 如果新的上边界超过初始的上边界，则将上边界设置为初始上边界
            else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = initialUpperBound - range; // 调整下边界
            }
        }

        // 范围有变化时更新 X 轴并重绘
        if (newLower != currentLower || newUpper != currentUpper) {
            xAxis.setRange(newLower, newUpper);
            redrawCanvas(); // 重新绘制画布，更新显示
        }

        event.consume();
    }

    /**
     * 开始拖动
     */
    private void startDrag(MouseEvent event) {
        if (!isDragEnabled) {
            // 如果拖动禁用，不执行任何操作
            return;
        }

        // 记录按下时的鼠标X坐标
        lastMouseX = event.getX();
        // 改变光标为拖动状态
        canvas.setCursor(javafx.scene.Cursor.CLOSED_HAND);
        event.consume();
    }

    /**
     * 滚动缩放
     */
    private void zoomOnScroll(ScrollEvent event) {
        // 如果滚动的 deltaY 为 0，表示没有滚动，直接返回
        if (event.getDeltaY() == 0) {
            return;
        }

        /** 获取x轴当前范围 */
        double currentLower = xAxis.getLowerBound();
        double currentUpper = xAxis.getUpperBound();
        double currentRange = currentUpper - currentLower;

        /** 数据总点数 */
        int totalCount = tempSeries.getItemCount();
        if (totalCount < 2) {
            return; // 数据太少
        }

        /** 获取整体 x 数据范围（数据中第一个点和最后一个点的时间） */
        double overallLower = datasetTemp.getXValue(0, 0);                 // 整体数据起始时间
        double overallUpper = datasetTemp.getXValue(0, totalCount - 1);    // 整体数据结束时间
        double overallRange = overallUpper - overallLower;
        if (overallRange <= 0) {
            return; // 避免除以零或负范围
        }

        /** 定义最小可视范围（可见 50 个数据点） */
        final int MIN_VISIBLE_POINTS = 50;

        // Minimum visible width is the time span of MIN_VISIBLE_POINTS points, assuming evenly
        // spaced samples, e.g. 1000 points over 10000 s gives 50/1000*10000 = 500 s.
        double minRangePoint = overallRange * (MIN_VISIBLE_POINTS / (double) totalCount);

        double newLower, newUpper;

        // 放大
        if (event.getDeltaY() > 0) {
            // 判断当前可视范围是否已经达到最小范围
            if (currentRange > minRangePoint + 1e-9) {
                // 缩放从右侧边界而非中心进行
                double zoomOffset = currentRange * 0.1;
                newUpper = currentUpper - zoomOffset;
                newLower = currentLower;// 使用当前下边界作为起点

                // 确保新范围不会小于最小可视范围
                if (newUpper - newLower < minRangePoint) {
                    newUpper = newLower + minRangePoint;
                }

                // 确保不超过整体数据右边界
                newUpper = Math.min(newUpper, overallUpper);
            } else {// 已达到最小范围，保持范围不变并向右平移可视窗口
                double zoomOffset = currentRange * 0.1;
                // At minimum width, zooming in slides the window right by 10% of its width but
                // never past the point where its right edge would meet overallUpper. The max with
                // overallLower keeps the start inside the data when the window is wider than the
                // data.
                newLower =  Math.min(currentLower + zoomOffset, Math.max(overallLower, overallUpper - currentRange));
                newUpper = newLower + currentRange;
            }
        } else {
            // 缩小：优先向右侧扩展
            double zoomOffset = currentRange * 0.1;
            // Zooming out grows the right edge first, by 10% of the current width, capped at the
            // last data point. For example, range 1000 ending 50 before overallUpper grows only to
            // end at overallUpper.
            double expandedUpper = Math.min(overallUpper, currentUpper + zoomOffset);
            if (expandedUpper > currentUpper) {
                newLower = currentLower;
                newUpper = expandedUpper;
            } else {
                // 右侧已达整体边界，向左扩展
                newLower = Math.max(overallLower, currentLower - zoomOffset);
                newUpper = newLower + currentRange;

                // 确保不超过整体数据右边界
                double newRange = newUpper - newLower;
                newUpper = Math.min(overallUpper, newLower + newRange + newRange * 0.1);
            }
        }

        /** 最小范围限制 */
        if (newUpper - newLower < minRangePoint) {
            newUpper = newLower + minRangePoint;
            if (newUpper > overallUpper) {
                newUpper = overallUpper;
                newLower = Math.max(overallLower, newUpper - minRangePoint);
            }
        }

        /** 最大范围限制（不超过全部数据） */
        if (newLower < overallLower) newLower = overallLower;
        if (newUpper > overallUpper) newUpper = overallUpper;

        /** 设置范围 */
        if (newUpper - newLower <= 0) {
            return; // 避免无效范围
        }

        xAxis.setRange(newLower, newUpper);

        // 清空背景（防止旧图像残留）
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // 重绘
        canvas.draw();
        event.consume();
    }

    /**
     * 隐藏交叉线
     */
    private void hideCrosshair(MouseEvent event) {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }

    /**
     * 更新图表交叉线及标签位置
     */
    private void updateCrosshair( DeviceInfoDTO info, MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // 获取当前图表数据点
        XYSeries tempSeries = datasetTemp.getSeries(0);
        if (tempSeries.getItemCount() == 0) {
            return;
        }

        // 获取绘图区域
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();

        // 确保鼠标X坐标在数据范围内
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        double minX = datasetTemp.getXValue(0, 0);
        double maxX = datasetTemp.getXValue(0, tempSeries.getItemCount() - 1);

        double minPixelX = axis.valueToJava2D(minX, dataArea, RectangleEdge.BOTTOM);
        double maxPixelX = axis.valueToJava2D(maxX, dataArea, RectangleEdge.BOTTOM);

        // 限制鼠标X坐标，确保不会超出数据范围
        if (mouseX < minPixelX) {
            mouseX = minPixelX;
        }
        if (mouseX > maxPixelX) {
            mouseX = maxPixelX;
        }

        Point2D panPoint = new Point2D.Double(mouseX, mouseY);

        // 获取 X 轴的时间戳
        double xValue = axis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);

        // 根据 X 坐标查找最接近的数据点
        DataPointDTO nearestDataPoint = findNearestXValue(xValue);

        // 如果找不到数据点，则不绘制交叉线
        if (nearestDataPoint == null) {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
            return;
        }

        crosshairLine.setVisible(true);

        // 绘制垂直线
        crosshairLine.setStartX(mouseX);
        crosshairLine.setEndX(mouseX);
        crosshairLine.setStartY(0);
        crosshairLine.setEndY(overlayPane.getHeight());

        // 更新悬浮标签内容
        hoverLabel.setText(generateLabel(nearestDataPoint,info));
        // applyCss and layout run before reading the size, so the width and height reflect the new
        // text rather than the previous label.
        hoverLabel.applyCss();
        hoverLabel.layout();
        double labelWidth = hoverLabel.getWidth();
        double labelHeight = hoverLabel.getHeight();
        double labelPadding = 5; // 额外间距，防止贴边

        // 计算初始标签位置 X
        double labelX = mouseX + 10;
        double overlayWidth = overlayPane.getWidth();

        // 标签是否超出右边界？
        if (labelX + labelWidth + labelPadding > overlayWidth) {
            labelX = mouseX - 10 - labelWidth; // 放在鼠标左侧
        }
        // 标签是否超出左边界？
        else if (mouseX - 10 - labelWidth < 0) {
            labelX = mouseX + 10; // 强制右移
        }

        // 计算初始标签位置 Y
        double labelY = mouseY - 10;
        // The label is kept inside the overlay vertically, with the top edge clamped to 0 before
        // the bottom edge is checked.
        if (labelY < 0) labelY = 0;
        if (labelY + labelHeight > overlayPane.getHeight()) {
            labelY = overlayPane.getHeight() - labelHeight;
        }
        hoverLabel.setLayoutX(labelX);
        hoverLabel.setLayoutY(labelY);
        hoverLabel.setVisible(true);
    }
    /**
     * 禁止上下文菜单事件
     */
    private static void consumeContextMenu(ContextMenuEvent event) {
        event.consume();
    }
    /**
     * 滚动事件
     */
    private static void consumeScroll(ScrollEvent event) {
        event.consume();
    }
    /**
     * 鼠标事件
     */
    private static void consumeMouseEvent(MouseEvent event) {
        event.consume();
    }
    /**
     * 鼠标事件
     */
    private static void consumeSecondMouseEvent(MouseEvent event) {
        event.consume();
    }
    /**
     * 鼠标事件
     */
    private static void consumeThirdMouseEvent(MouseEvent event) {
        event.consume();
    }

    /**
     * 自定义工厂 - 创建单元格渲染器，格式化显示日期
     * @param column 表格列
     * @return 单元格
     */
    private TableCell createDateFormatCell(TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            // The formatter is fetched once per cell instance, so a format change is picked up
            // only by newly created cells.
            final DateTimeFormatter formatter = getDateFormatter();
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    // 先转换为设备当前时区时间，再格式化显示
                    LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(item, deviceTimezone);
                    setText(displayTime.format(formatter));
                }
            }
        };
    }

    /**
     * 监听器：按列表日期选择器的范围重新筛选并显示数据
     * @param observable 被观察的属性
     * @param oldValue 旧值
     * @param newValue 新值
     */
    private void onListPickersChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        filterAndDisplayData(startDateListPicker.getDateTimeValue(), endDateListPicker.getDateTimeValue());
    }

    /**
     * 重置事件处理
     */
    private void onResetListButton(ActionEvent event) {
        resetButtonListClick();
    }
    /**
     * 重置事件处理
     */
    private void onResetGraphButton(ActionEvent event) {
        resetButtonGraphClick();
    }
}
