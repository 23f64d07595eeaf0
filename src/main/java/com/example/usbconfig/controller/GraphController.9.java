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
import java.awt.Color;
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

public class GraphController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private VBox chartContainer; // 绑定 FXML 容器

    private ChartViewer viewer;

    private ChartCanvas canvas;
    private Pane overlayPane; // 添加绘制虚线和标签的面板
    private Line crosshairLine; // 虚线
    private Label hoverLabel;   // 显示时间和数值的标签

    private XYPlot plot;
    private DateAxis xAxis; // 保存X轴引用
    private double initialLowerBound;   // 初始X轴下界
    private double initialUpperBound;   // 初始X轴上界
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

    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();


    private boolean isChartCreated = false;
    private double lastMouseX = Double.NaN; // 记录鼠标拖拽的最后位置
    private boolean isDragEnabled = true; // 控制拖拽功能是否启用

    private JFreeChart chart;

    //修改datepicker的时间显示格式
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String promptText) {
        // 全局格式化器（包含日期和时间）
        final DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString()
        );

        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // 如果是 DateTimePicker，直接获取内部存储的 LocalDateTime
                if (datePicker instanceof DateTimePicker) {
                    LocalDateTime dateTime = ((DateTimePicker) datePicker).getDateTimeValue();
                    // For a DateTimePicker the stored date-time is shown and the LocalDate
                    // argument is ignored.
                    return dateTime != null ? dateTime.format(fullFormatter) : "";
                }

                // 普通日期选择器的处理
                return date != null ? date.format(formatter) : "";
            }

            @Override
            public LocalDate fromString(String string) {
                // A null or empty entry clears the value instead of being treated as a parse
                // failure.
                if (string == null || string.isEmpty()) return null;
                try {

                    // A space marks text in the full date-time pattern from DateFormatManager;
                    // text without one is read with the date-only formatter.
                    if (string.contains(" ")) {
                        return LocalDateTime.parse(string, fullFormatter).toLocalDate();
                    } else {
                        return LocalDate.parse(string, formatter);
                    }
                } catch (Exception e) {
                    // Unparseable text keeps the current value rather than clearing it.
                    return datePicker.getValue();
                }
            }
        });

        // The prompt text is always shown in upper case.
        datePicker.setPromptText(promptText.toUpperCase());
    }


    @FXML
    private void inquireButtonListClick() {
        // 获取开始时间和结束时间
        LocalDateTime startDate = startDateListPicker.getDateTimeValue();
        LocalDateTime endDate = endDateListPicker.getDateTimeValue();
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 校验时间逻辑
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));

            return;
        }
        LoggingUtils.info("选择时间范围: 开始 = {}, 结束 = {}", startDate, endDate);
        // 验证日期范围
        if (startDate != null && endDate != null) {
            // 重用时间段查询的过滤逻辑
            filterAndDisplayData(startDate, endDate);
        } else {
            LoggingUtils.warn("时间段内数据为空.");
        }
    }

    //格式化记录间隔
    public static String formatLogInterval(int totalSeconds, boolean isCmdMode) {
        // In cmd mode the input is seconds, e.g. 3725 gives "01H02M05S".
        if (isCmdMode) {
            // cmd mode 时输出时分秒
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            // 非 cmd mode 时输出时分
            int hours = totalSeconds / 60;
            int minutes = totalSeconds % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }
    }

    private void showAlert(String title, String message) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType confirmButton = new ButtonType(resources.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(confirmButton); // 设置按钮
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    //导出弹窗
    private void exportSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    //清除图表、表格数据并重置状态
    public void clearGraphData() {
        // 清除数据序列
        if (tempSeries != null) {
            tempSeries.clear();
        }
        if (humSeries != null) {
            humSeries.clear();
        }

        // The chart nodes are removed and every chart reference set to null, so the next load must
        // rebuild the chart before any mouse handler runs.
        chartContainer.getChildren().clear(); // 清除 UI 容器
        viewer = null;
        canvas = null;
        overlayPane = null;
        crosshairLine = null;
        hoverLabel = null;
        chart = null;
        plot = null;
        datasetTemp = null;
        datasetHum = null;
        tempSeries = null;
        humSeries = null;

        if(dataPointViewModel != null){
            dataPointViewModel.clearData();
        }
        // 清除时间范围表格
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


        // 重置状态变量
        initialLowerBound = Double.NaN;
        initialUpperBound = Double.NaN;
        lastMouseX = Double.NaN;
        isDragEnabled = true;
        // Marks the chart as not created so it will be rebuilt.
        isChartCreated = false;
    }

    private TableCell rawValueCellFactory(TableColumn<DataPointDTO, BigDecimal> valueTableColumn) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal bigDecimal, boolean empty) {
                super.updateItem(bigDecimal, empty);
                if (empty || bigDecimal == null) {
                    setText(null);
                } else {
                    // compareTo ignores scale, so 2222.20 and 2222.2 both match and show as text
                    // instead of a number.
                    if (bigDecimal.compareTo(BigDecimal.valueOf(2222.2)) == 0) {
                        setText("Pause"); // 数据为2222.2时显示"Pause"
                    } else if (bigDecimal.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText("Error"); // 数据为1111.1时显示"Error"
                    } else {
                        setText(bigDecimal.toString()); // 否则显示实际数值
                    }
                }
            }
        };
    }

    private TableCell formattedValueCellFactory(TableColumn<DataPointDTO, BigDecimal> valueTableColumn) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal bigDecimal, boolean empty) {
                super.updateItem(bigDecimal, empty);
                if (empty || bigDecimal == null) {
                    setText(null);
                }
                else if (bigDecimal.compareTo(BigDecimal.valueOf(2222.2)) == 0
                        || bigDecimal.compareTo(BigDecimal.valueOf(4031.9600)) == 0
                        || bigDecimal.compareTo(BigDecimal.valueOf(4031.90)) == 0) {
                    setText("Pause"); // 暂停标记值时显示"Pause"
                }
                else if (bigDecimal.compareTo(BigDecimal.valueOf(1111.1)) == 0
                        ||bigDecimal.compareTo(BigDecimal.valueOf(2031.90)) == 0
                        || bigDecimal.compareTo(BigDecimal.valueOf(2031.9600)) == 0) {
                    setText("Error"); // 错误标记值时显示"Error"
                }
                else {
                    // The unit is read from settings each time a cell updates, so a unit change
                    // shows once cells are refreshed.
                    if("°F".equals(SettingsManager.getInstance().getEffectiveTempUnit())){
                        // Converted and plain values are both rounded half-up to 2 decimals, e.g.
                        // 21.345 becomes 21.35.
                        setText(DataInfoUtils.celsiusToFahrenheit(bigDecimal)
                                .setScale(2, RoundingMode.HALF_UP)
                                .toString()); // 华氏度显示
                    }else{
                        setText(bigDecimal.setScale(2, RoundingMode.HALF_UP).toString());
                    }
                }
            }
        };
    }


    private static ObservableValue humidityValue(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValue(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getTemperature());
    }

    private static ObservableValue humidityValueCopy(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValueCopy(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(((DataPointDTO) cellDataFeatures.getValue()).getTemperature());
    }

    private static ObservableValue dataNumLabelValue(Map map, TableColumn.CellDataFeatures cellDataFeatures) {
        Integer dataNum = ((DataPointDTO) cellDataFeatures.getValue()).getDataNum();
        // A data number with no entry in the map shows an empty label; a null data number fails on
        // unboxing.
        String label = (String) map.getOrDefault(dataNum.intValue(), "");
        return new SimpleStringProperty(label);
    }

    private TableCell timeCellFactory(DateTimeFormatter dateTimeFormatter, TableColumn<DataPointDTO, LocalDateTime> dateTimeTableColumn) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime localDateTime, boolean empty) {
                super.updateItem(localDateTime, empty);
                setText(empty || localDateTime == null ? null : localDateTime.format(dateTimeFormatter));
            }
        };
    }

    private static ObservableValue displayTimeValue(TableColumn.CellDataFeatures cellDataFeatures) {
        return new SimpleObjectProperty<>(DataInfoUtils.getDisplayTime((DataPointDTO) cellDataFeatures.getValue()));
    }

    /**
     * 处理鼠标释放事件
     */
    private void onDragReleased(MouseEvent event) {
        // Resetting to NaN makes onDragged ignore moves until the next press sets a start point.
        lastMouseX = Double.NaN;
        canvas.setCursor(Cursor.DEFAULT);
        event.consume();
    }

    /**
     * 处理鼠标拖拽事件
     */
    private void onDragged(MouseEvent event) {
        if (!isDragEnabled) return;  // 检查拖拽是否启用

        // A NaN lastMouseX means no press started this drag, for example when dragging was
        // disabled at press time, so the move is ignored.
        if (Double.isNaN(lastMouseX)) return;
        double currentX = event.getX();
        double deltaX = currentX - lastMouseX;
        lastMouseX = currentX;

        ValueAxis xAxis = plot.getDomainAxis();
        double oldLower = xAxis.getLowerBound();
        double oldUpper = xAxis.getUpperBound();
        double range = oldUpper - oldLower;
        if (range <= 0) return;

        // Pixel movement is converted to axis units by the share of canvas width moved, e.g. 60 px
        // of a 600 px canvas over a 1 h range shifts the axis 6 min.
        double deltaRangeX = range * (deltaX / canvas.getWidth());
        // Both bounds move by the same amount, so panning never changes the zoom level.
        double newLower = oldLower - deltaRangeX;
        double newUpper = oldUpper - deltaRangeX;


        // 防止 X 轴范围超出初始范围
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            // When clamped, the other bound is recomputed from range so the visible width stays
            // the same.
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }

        // 仅在范围有变化时更新
        if (newLower != oldLower || newUpper != oldUpper) {
            xAxis.setRange(newLower, newUpper);
            redrawCanvas();
        }
        event.consume();
    }

    /**
     * 处理鼠标按下事件
     */
    private void onDragPressed(MouseEvent event) {
        if (!isDragEnabled) return;  // 检查拖拽是否启用

        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }

    /**
     * 处理鼠标滚轮事件
     */
    private void onScrollZoom(ScrollEvent event) {

        double deltaY = event.getDeltaY();

        // 执行缩放计算（先不考虑边界）
        double oldLower = xAxis.getLowerBound();
        double oldUpper = xAxis.getUpperBound();
        double currentRange = oldUpper - oldLower;


        // Scrolling with no vertical delta leaves the range untouched and does not consume the
        // event.
        if (deltaY == 0) return;

        // 数据边界计算
        int pointCount = tempSeries.getItemCount();
        // The bounds come from the first and last items of the temperature series, so it must be
        // kept sorted by X; fewer than two points gives no span to zoom within.
        if (pointCount < 2) return;
        double dataMinX = datasetTemp.getXValue(0, 0);
        double dataMaxX = datasetTemp.getXValue(0, pointCount - 1);
        double totalDataRange = dataMaxX - dataMinX;
        if (totalDataRange <= 0) return;


        // ========== 缩放逻辑（带最小间距控制） ==========
        double newLower = oldLower;
        double newUpper = oldUpper;
        // Despite its name this is a point count, not a millisecond value; it only enters minRange
        // as a ratio to pointCount.
        double minMilliInterval = 50; // 最少显示的数据点数
        // 按平均点间距换算为最小显示范围
        double minRange = totalDataRange * (minMilliInterval / pointCount);
        if (deltaY > 0) {
            // 放大操作
            if (currentRange > minRange + 1e-9) {
                newLower = oldLower;
                // Zooming in trims 10% off the right end only, so the left edge stays anchored at
                // oldLower.
                newUpper = oldUpper - currentRange * 0.1;
                // 确保缩放后范围不小于minRange
                if (newUpper - newLower < minRange) {
                    newUpper = newLower + minRange;
                }
                // 确保newUpper不大于dataMaxX
                newUpper = Math.min(newUpper, dataMaxX);
            } else {
                // 当前范围已经很小，平移视图而不是继续缩小
                double shiftAmount = currentRange * 0.1;
                // Once at minimum span, scrolling in shifts the window 10% to the right, but never
                // past the point where its right edge would reach dataMaxX.
                newLower = Math.min(oldLower + shiftAmount, Math.max(dataMinX, dataMaxX - currentRange));
                newUpper = newLower + currentRange;
            }
        } else {
            // 缩小（向右+向左扩展）
            double newUpperCandidate = Math.min(dataMaxX, oldUpper + currentRange * 0.1);
            if (newUpperCandidate > oldUpper) {
                newLower = oldLower;
                newUpper = newUpperCandidate;
            } else {
                // 无法向右扩展，则向左扩展
                newLower = Math.max(dataMinX, oldLower - currentRange * 0.1);
                newUpper = Math.min(dataMaxX, newLower + currentRange + currentRange * 0.1);
            }
        }

        // 强制最小间距
        if (newUpper - newLower < minRange) {
            newUpper = newLower + minRange;
            // 再次检查是否超出右边界
            if (newUpper > dataMaxX) {
                newUpper = dataMaxX;
                newLower = Math.max(dataMinX, newUpper - minRange);
            }
        }

        // ========== 应用缩放 ==========
        // 最终安全裁剪
        newLower = Math.max(newLower, dataMinX);
        newUpper = Math.min(newUpper, dataMaxX);
        if (newUpper - newLower <= 0) return;

        xAxis.setRange(newLower, newUpper);
        // 清除画布并重绘
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
        event.consume();

    }

    //虚线随着鼠标的离开而消失
    private void onCrosshairExit(MouseEvent event) {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }

    /**
     * 设置鼠标移动虚线
     */
    private void onCrosshairMove(DeviceInfoDTO deviceInfoDTO, MouseEvent event) {

        double mouseX = event.getX();
        double mouseY = event.getY();
        // With an empty series there is no first or last X to clamp to, so nothing is drawn.
        if (datasetTemp.getSeries(0).getItemCount() == 0) return;

        // 动态计算数据范围
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();

        DateAxis dateAxis = (DateAxis) plot.getDomainAxis();

        double dataMinX = datasetTemp.getXValue(0, 0);
        double dataMaxX = datasetTemp.getXValue(0, datasetTemp.getSeries(0).getItemCount() - 1);
        double dataLeftPx = dateAxis.valueToJava2D(dataMinX, dataArea, RectangleEdge.BOTTOM);
        double dataRightPx = dateAxis.valueToJava2D(dataMaxX, dataArea, RectangleEdge.BOTTOM);

        // 限制鼠标在有效绘图区内
        if (mouseX < dataLeftPx) mouseX = dataLeftPx;
        if (mouseX > dataRightPx) mouseX = dataRightPx;

        Point2D mousePoint = new Point2D.Double(mouseX, mouseY);

        double dataX = dateAxis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);
        DataPointDTO nearestPoint = findNearestXValue(dataX);
        if (nearestPoint != null) {
            crosshairLine.setVisible(true);

            // 1) 画竖线 => 从 y=0 到 y=overlayPane.getHeight()
            crosshairLine.setStartX(mouseX);
            crosshairLine.setEndX(mouseX);
            crosshairLine.setStartY(0);
            crosshairLine.setEndY(overlayPane.getHeight());


            // 更新标签内容
            hoverLabel.setText(generateLabel(nearestPoint, deviceInfoDTO));
            // 触发布局
            hoverLabel.applyCss();
            hoverLabel.layout();

            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double margin = 5;

            //标签默认放在鼠标右上方
            double labelX = mouseX + 10;
            double labelY = mouseY - 10;

            // 防止标签超出右边界
            if ((mouseX + 10 + labelWidth + margin) > overlayPane.getWidth()) {
                labelX = mouseX - 10 - labelWidth; // 移动到鼠标左侧
            }
            // 防止超出左边界
            else if ((mouseX - 10 - labelWidth) < 0) {
                labelX = mouseX + 10; // 保持默认位置
            }
            // 防止超出上下边界
            if (labelY < 0) labelY = 0;
            if (labelY + labelHeight > overlayPane.getHeight()) {
                labelY = overlayPane.getHeight() - labelHeight;
            }

            hoverLabel.setLayoutX(labelX);
            hoverLabel.setLayoutY(labelY);

            hoverLabel.setVisible(true);

        } else {
            // 如果找不到最近的点，就隐藏
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    private static void consumeContextMenu(ContextMenuEvent event) {
        event.consume();
    }


    private static void consumeScroll(ScrollEvent event) {
        event.consume();
    }

    private static void consumeMousePressed(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseDragged(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseReleased(MouseEvent event) {
        event.consume();
    }

    private TableCell dateFormatCellFactory(TableColumn<DataPointDTO, LocalDateTime> localDateTimeColumn) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            // 缓存日期格式化器
            final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime time, boolean empty) {
                super.updateItem(time, empty);
                if (empty || time == null) {
                    setText(null);
                } else {
                    setText(time.format(formatter));
                }
            }
        };
    }


    /**
     * 日期选择框值变化处理
     */
    private void onDateListChanged(ObservableValue observableValue, Boolean aBoolean, Boolean t1) {
        // Either value may be null here; filterAndDisplayData receives them unchecked, without the
        // ordering check of the inquire button.
        filterAndDisplayData(startDateListPicker.getDateTimeValue(), endDateListPicker.getDateTimeValue());
    }


    /**
     * 处理列表重置按钮的点击事件
     */
    private void onResetListClick(ActionEvent actionEvent) {
        resetButtonListClick();
    }

    /**
     * 处理图表重置按钮的点击事件
     */
    private void onResetGraphClick(ActionEvent actionEvent) {
        resetButtonGraphClick();
    }

}
