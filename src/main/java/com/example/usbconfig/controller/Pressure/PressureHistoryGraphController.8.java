package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    private ChartCanvas canvas;
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;
    private List<DataPointDTO> getFullDataPoints;

    private DateAxis xAxis;
    private double lastMouseX = Double.NaN;
    private boolean isDragEnabled = true;
    private double initialLowerBound;
    private double initialUpperBound;


    private void onDragMoved(MouseEvent event) {
        if (!isDragEnabled) return;
        // A drag only pans after onDragStarted has recorded a start X; until then lastMouseX is
        // NaN.
        if (Double.isNaN(lastMouseX)) { return; }

        double currentX = event.getX();
        double deltaX = currentX - lastMouseX;
        lastMouseX = currentX;

        ValueAxis axis = plot.getDomainAxis();
        double lower = axis.getLowerBound();
        double upper = axis.getUpperBound();
        double range = upper - lower;
        // An empty or inverted window cannot be panned.
        if (range <= 0) return;

        double totalWidth = canvas.getWidth();
        // Pixels map to axis units in proportion to the canvas width: dragging 100 px on an 800 px
        // canvas across a 3600-unit window shifts it by 450 units.
        double shift = range * (deltaX / totalWidth);

        // Both bounds are shifted by the same amount in the opposite direction to the drag, so the
        // window keeps its width.
        double newLower = lower - shift;
        double newUpper = upper - shift;

        // Keep the panned window inside the initially shown range
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }

        // The chart is redrawn only when a bound actually moves, so dragging against a clamped
        // edge does no work.
        if (newLower != lower || newUpper != upper) {
            axis.setRange(newLower, newUpper);
            redrawCanvas();
        }

        event.consume();
    }
    private void onDragStarted(MouseEvent event) {
        if (!isDragEnabled) return;
        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }
    private void onMouseWheel(ScrollEvent event) {
        if (event.getDeltaY() == 0) {
            return;
        }
        double start = xAxis.getLowerBound();
        double end = xAxis.getUpperBound();
        double range = end - start;
        // Zoom limits come from the first and last X of the series, so the series is expected to
        // be in ascending X order.
        int count = tempSeries.getItemCount();
        if (count < 2) return;
        double minX = datasetTemp.getXValue(0, 0);
        double maxX = datasetTemp.getXValue(0, count - 1);
        double fullRange = maxX - minX;
        if (fullRange <= 0) {
            return;
        }
        // Smallest visible window: roughly 50 data points
        double minWindowSize = fullRange * (50.0 / count);
        double newStart = start;
        double newEnd;
        boolean zoomIn = event.getDeltaY() > 0;
        if (zoomIn) {
            if (range > minWindowSize + 1e-9) {
                newEnd = end - range * 0.1;
                if (newEnd - start < minWindowSize) {
                    newEnd = start + minWindowSize;
                }
                // Zoom-in shrinks only the right edge by 10% of the window, never below
                // minWindowSize and never past the last sample's X.
                newEnd = Math.min(newEnd, maxX);
            } else {
                // Once the window is already at its minimum, zoom-in steps the same-width window
                // 10% to the right, stopping where its right edge meets maxX.
                newStart = start + range * 0.1;
                newStart = Math.min(newStart, Math.max(minX, maxX - range));
                newEnd = newStart + range;
            }
        } else {
            newEnd = Math.min(maxX, end + range * 0.1);
            // When the right edge is already at maxX, zoom-out grows the window leftwards: the
            // start moves back 10% (not before minX) and the width grows by 10%.
            if (!(newEnd > end)) {
                newStart = start - range * 0.1;
                newStart = Math.max(minX, newStart);
                newEnd = newStart + range + range * 0.1;

                newEnd = Math.min(maxX, newEnd);
            }

        }
        // Any result narrower than the minimum is widened to the right; if that passes maxX, the
        // window is pinned to the last minWindowSize of the data.
        if (newEnd - newStart < minWindowSize) {
            newEnd = newStart + minWindowSize;
            if (newEnd > maxX) {
                newStart = Math.max(minX, maxX - minWindowSize);
                newEnd = maxX;
            }
        }

        if (newStart < minX) newStart = minX;
        if (newEnd > maxX) newEnd = maxX;

        // A zero or negative width after clamping leaves the axis unchanged rather than handing
        // setRange an empty range.
        if (newEnd - newStart <= 0) {
            return;
        }
        xAxis.setRange(newStart, newEnd);
        // The canvas is painted white before draw so the previous frame does not show through.
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.draw();
        event.consume();
    }
    private static void consumeContextMenuEvent(ContextMenuEvent event) {
        event.consume();
    }

    private void hideCrosshair(MouseEvent event) {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);
    }
    private void showCrosshair(List earlyList1, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO, MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();
        XYSeries series = datasetTemp.getSeries(0);
        int count = series.getItemCount();
        if (count == 0) return;
        Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        double minX = datasetTemp.getXValue(0, 0);
        double maxX = datasetTemp.getXValue(0, count - 1);
        // The first and last data X values are converted to pixels so the crosshair cannot leave
        // the plotted data.
        double leftPixel = axis.valueToJava2D(minX, dataArea, RectangleEdge.BOTTOM);
        double rightPixel = axis.valueToJava2D(maxX, dataArea, RectangleEdge.BOTTOM);
        // Clamp the crosshair to the plotted data
        if (mouseX < leftPixel) {
            mouseX = leftPixel;
        }
        if (mouseX > rightPixel) {
            mouseX = rightPixel;
        }

        Point2D chartPoint = new Point2D.Double(mouseX, mouseY);
        double chartX = axis.java2DToValue(mouseX, dataArea, RectangleEdge.BOTTOM);
        // The pixel X is turned back into an axis value, and the nearest point is looked up in the
        // device's time zone.
        DataPointDTO bestPoint = findNearestXValue(chartX, earlyList1, deviceInfoDTO.getTimeZone());

        if (bestPoint != null) {
            crosshairLine.setVisible(true);
            double lineX = mouseX;
            crosshairLine.setStartX(lineX);
            crosshairLine.setEndX(lineX);
            crosshairLine.setStartY(0);
            crosshairLine.setEndY(overlayPane.getHeight());
            String labelText = generateLabel(bestPoint, deviceInfoDTO, deviceSetDTO);
            hoverLabel.setText(labelText);
            // CSS and layout are applied first so the width and height measured below match the
            // new text.
            hoverLabel.applyCss();
            hoverLabel.layout();
            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double labelX = lineX + 10;
            double labelY = mouseY - 10;
            // Flip the label to the left of the line when it would overflow on the right
            if (labelX + labelWidth + 5 > overlayPane.getWidth()) {
                labelX = lineX - 10 - labelWidth;
            } else if (lineX - 10 - labelWidth < 0) {
                labelX = lineX + 10;
            }
            // The label is kept inside the overlay vertically, first at the top and then at the
            // bottom.
            if (labelY < 0) {
                labelY = 0;
            }
            if (labelY + labelHeight > overlayPane.getHeight()) {
                labelY = overlayPane.getHeight() - labelHeight;
            }
            hoverLabel.setLayoutX(labelX);
            hoverLabel.setLayoutY(labelY);
            hoverLabel.setVisible(true);
        } else {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    private XYPlot plot;
    XYSeriesCollection datasetTemp;
    private XYSeries tempSeries;

    private static void consumeScrollEvent(ScrollEvent event) {
        event.consume();
    }

    private static void consumeMouseEvent(MouseEvent event) {
        event.consume();
    }
    private static void consumeMouseEventSecond(MouseEvent event) {
        event.consume();
    }
    private static void consumeMouseEventThird(MouseEvent event) {
        event.consume();
    }

    private TableCell createDateCell(String fmtDeviceTz, TableColumn date) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            private final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime dt, boolean empty) {
                super.updateItem(dt, empty);
                // Empty cells and null times show no text, so reused cells do not keep a previous
                // row's date.
                if (!empty && dt != null) {
                    LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(dt, fmtDeviceTz);
                    setText(displayTime.format(formatter));
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * Any change of the observed flag reloads the whole point list, whatever the old and new
     * values are.
     */
    private void onDataChanged(ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        loadData(getFullDataPoints);
    }

    private void onResetListClicked(ActionEvent actionEvent) {
        resetButtonListClick();
    }

    private void onResetGraphClicked(ActionEvent actionEvent) {
        resetButtonGraphClick();
    }
}
