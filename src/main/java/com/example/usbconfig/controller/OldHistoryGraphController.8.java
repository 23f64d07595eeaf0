package com.example.usbconfig.controller;

import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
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

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

	//======================영역 지정 Group3======================
	private ChartCanvas canvas; // 그래프 캔버스
	private Pane overlayPane; // 오버레이 패널 (크로스헤어/라벨 표시용)
	private Line crosshairLine; // 크로스헤어 (수직선) 위치 고정하는 변수
	private Label hoverLabel; // 호버링 시 표시되는 라벨
	private XYPlot plot; // X-Y 플롯 객체
	private DateAxis xAxis; // X축 (날짜/시간) 객체
	private double initialLowerBound; // 드래그 이동 제한용 초기 X축 하한값
	private double initialUpperBound; // 드래그 이동 제한용 초기 X축 상한값

	// 데이터 시리즈
	XYSeriesCollection datasetTemp;
	private XYSeries tempSeries;

	private double lastMouseX = Double.NaN;
	private boolean isDragEnabled = true; // 드래그 상태

	// 컨트롤러가 가지고 있는 전체 데이터
	private List<DataPointDTO> getFullDataPoints;
	//======================영역 지정 Group3======================

	// 공통
	private static ObservableValue<Object> displayTimeValue(
			TableColumn.CellDataFeatures<DataPointDTO, Object> param) {
		return new SimpleObjectProperty<>(
				DataInfoUtils.getDisplayTime(param.getValue()));
	}

	// 측정 온도 값 반환
	private static ObservableValue<Object> temperatureValue(boolean isFahrenheit,
	                                                        TableColumn.CellDataFeatures<DataPointDTO, Object> param) {
		BigDecimal temp = param.getValue().getTemperature();
		// Null temperatures stay null rather than being converted.
		if (temp != null && isFahrenheit) {
			temp = DataInfoUtils.celsiusToFahrenheit(temp);
		}
		return new SimpleObjectProperty<>(temp);
	}

	private static ObservableValue<Object> humidityValue(
			TableColumn.CellDataFeatures<DataPointDTO, Object> param) {
		return new SimpleObjectProperty<>(param.getValue().getHumidity());
	}

	private static ObservableValue<String> mappedNameValue(Map<Integer, String> map,
	                                                       TableColumn.CellDataFeatures<DataPointDTO, String> param) {
		// Rows whose number has no entry in the map show an empty string.
		String value = map.getOrDefault(param.getValue().getDataNum().intValue(), "");
		return new SimpleStringProperty(value);
	}

	// '타임스탬프' 컬럼을 위한 셀 팩토리 (공통)
	private TableCell createTimeCell(DateTimeFormatter formatter, TableColumn column) {
		return new TableCell<DataPointDTO, LocalDateTime>() {
			@Override
			protected void updateItem(LocalDateTime item, boolean empty) {
				super.updateItem(item, empty);
				setText((empty || item == null) ? null : formatter.format(item));
			}
		};
	}

	// 일시정지/오류 값을 문자로 표시하는 숫자 셀 팩토리 (List)
	private TableCell createDecimalCell(ResourceBundle bundle, TableColumn column) {
		return new TableCell<DataPointDTO, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else if (item.compareTo(new BigDecimal("2222.2")) == 0) {
					setText(bundle.getString("list.pause"));
				} else if (item.compareTo(new BigDecimal("1111.1")) == 0) {
					setText(bundle.getString("list.error"));
				} else {
					// 1. 입력받은 상태 그대로 텍스트를 설정.
					setText(item.toPlainString());
				}
			}
		};
	}

	// 섭씨/화씨 변환된 일시정지/오류 값도 문자로 표시하는 온도 셀 팩토리 (List)
	private TableCell createTemperatureCell(ResourceBundle bundle, TableColumn column) {
		return new TableCell<DataPointDTO, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else if (item.compareTo(new BigDecimal("2222.2")) == 0
						|| item.compareTo(new BigDecimal("4031.96")) == 0
						|| item.compareTo(new BigDecimal("4031.9")) == 0) {
					setText(bundle.getString("list.pause"));
				} else if (item.compareTo(BigDecimal.valueOf(1111.1)) == 0
						|| item.compareTo(BigDecimal.valueOf(2031.9)) == 0
						|| item.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
					setText(bundle.getString("list.error"));
				} else {
					// 1. 입력받은 상태 그대로 텍스트를 설정.
					setText(item.toPlainString());
				}
			}
		};
	}

	// 접속한 디바이스의 타임존에 맞게 포매팅할 때 사용하는 셀 팩토리
	private TableCell createDisplayTimeCell(String fmtDeviceTz, TableColumn column) {
		return new TableCell<DataPointDTO, LocalDateTime>() {
			// One formatter per cell, created when the cell is built and reused on every update.
			final DateTimeFormatter FMT = getDateFormatter();
			@Override
			protected void updateItem(LocalDateTime item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					setText(DataInfoUtils
							.convertToDisplayTime(item, fmtDeviceTz)
							.format(FMT));
				}
			}
		};
	}

	private void onResetListClicked(ActionEvent actionEvent) {
		resetButtonListClick();
	}

	private void onResetGraphClicked(ActionEvent actionEvent) {
		resetButtonGraphClick();
	}

	//======================영역 지정 Group3 start======================
	/**
	 * 차트 영역에서 마우스 휠 스크롤 시 확대/축소를 처리합니다.
	 */
	private void onMouseWheelZoom(ScrollEvent event) {
		if (event.getDeltaY() == 0) return;

		double currentLower = xAxis.getLowerBound();
		double currentUpper = xAxis.getUpperBound();
		double currentRange = currentUpper - currentLower;

		int itemCount = tempSeries.getItemCount();
		// At least two samples are needed for a non-zero span; the first and last X values are
		// read as the data bounds, which assumes the series is sorted by time.
		if (itemCount < 2) return;

		// 실제 전체 범위 (데이터셋의 전체 시간 범위)
		double totalDataLower = datasetTemp.getXValue(0, 0);
		double totalDataUpper = datasetTemp.getXValue(0, itemCount - 1);
		double totalRange = totalDataUpper - totalDataLower;
		if (totalRange <= 0) return;

		// 최소 보기 범위: 데이터 포인트 50개 분량
		double minZoomRange = totalRange * (50.0 / itemCount);
		double newLower;
		double newUpper;

		if (event.getDeltaY() > 0) { // 휠을 위로 -> 확대
			// The 1e-9 tolerance keeps floating-point rounding at the minimum width from counting
			// as room to zoom further.
			if (currentRange > minZoomRange + 1e-9) {
				double upper = currentUpper - currentRange * 0.1;
				if (upper - currentLower < minZoomRange) {
					upper = currentLower + minZoomRange;
				}
				newLower = currentLower;
				newUpper = Math.min(upper, totalDataUpper);
			} else {
				// 최소 범위에 도달하면 범위 크기를 유지한 채 오른쪽으로 이동
				newLower = Math.min(currentLower + currentRange * 0.1, Math.max(totalDataLower, totalDataUpper - currentRange));
				newUpper = newLower + currentRange;
			}
		} else { // 휠을 아래로 -> 축소
			// Zoom-out first widens to the right by 10% of the window; only when the last sample
			// is already reached does it grow on the left instead.
			double upper = Math.min(totalDataUpper, currentUpper + currentRange * 0.1);
			if (upper > currentUpper) {
				newLower = currentLower;
				newUpper = upper;
			} else {
				// 상한에 도달하면 하한 쪽으로 확장
				newLower = Math.max(totalDataLower, currentLower - currentRange * 0.1);
				newUpper = Math.min(totalDataUpper, newLower + currentRange + currentRange * 0.1);
			}
		}

		// 최종 범위가 minZoomRange보다 작아지지 않도록 조정
		if (newUpper - newLower < minZoomRange) {
			newUpper = newLower + minZoomRange;
			if (newUpper > totalDataUpper) {
				newUpper = totalDataUpper;
				newLower = Math.max(totalDataLower, newUpper - minZoomRange);
			}
		}
		// Final clamp to the data span; it may shrink the window below the minimum width when the
		// data is shorter than that.
		if (newLower < totalDataLower) {
			newLower = totalDataLower;
		}
		if (newUpper > totalDataUpper) {
			newUpper = totalDataUpper;
		}
		// A zero or negative window would be rejected by the axis, so the wheel event is left
		// unchanged and unconsumed.
		if (newUpper - newLower <= 0) return;

		// 범위 설정 및 다시 그리기
		xAxis.setRange(newLower, newUpper);
		// The canvas is cleared to white before redrawing so the previous frame does not show
		// through.
		canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
		canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.draw();
		event.consume(); // 이벤트 전파 중지
	}

	private void onDragPressed(MouseEvent event) {
		if (!isDragEnabled) return;

		lastMouseX = event.getX();
		canvas.setCursor(javafx.scene.Cursor.CLOSED_HAND);
		event.consume();
	}

	private void onDragMoved(MouseEvent event) {
		if (!isDragEnabled) return;

		// NaN means no press was recorded, so a move without an earlier press is ignored.
		if (Double.isNaN(lastMouseX)) return;

		double mouseDragDeltaX = event.getX() - lastMouseX;
		lastMouseX = event.getX();

		ValueAxis domainAxis = plot.getDomainAxis();
		double lower = domainAxis.getLowerBound();
		double upper = domainAxis.getUpperBound();
		double range = upper - lower;
		if (range <= 0) return;

		// Pixel delta is turned into axis units by the window's share per pixel: a 100 px drag on
		// an 800 px canvas showing 80 s moves 10 s. Dragging right shows earlier data, hence the
		// subtraction.
		double axisOffset = (mouseDragDeltaX / canvas.getWidth()) * range;
		double newLower = lower - axisOffset;
		double newUpper = upper - axisOffset;

		// 초기 로드 시점에 저장된 xAxis의 DateTime 제한 경계 사용
		if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
			if (newLower < initialLowerBound) {
				newLower = initialLowerBound;
				newUpper = newLower + range;
			} else if (newUpper > initialUpperBound) {
				newUpper = initialUpperBound;
				newLower = newUpper - range;
			}
		}

		// Redraws only on a real move, so drags pinned at a limit do not repaint.
		if (newLower != lower || newUpper != upper) {
			domainAxis.setRange(newLower, newUpper);
			redrawCanvas();
		}
		event.consume();
	}

	private void onDragReleased(MouseEvent event) {
		// Reset to NaN so moves after release are ignored until the next press.
		lastMouseX = Double.NaN;
		canvas.setCursor(javafx.scene.Cursor.DEFAULT);
		event.consume();
	}

	/**
	 * 크로스헤어를 숨깁니다.
	 */
	private void hideCrosshair(MouseEvent event) {
		crosshairLine.setVisible(false);
		hoverLabel.setVisible(false);
	}

	/**
	 * 마우스 이동 시 크로스헤어(십자선)를 업데이트하고 데이터를 표시합니다.
	 */
	private void updateCrosshair(List<DataPointDTO> dataList, DeviceInfoDTO deviceInfoDTO, MouseEvent event) {
		// 1. 마우스 좌표 가져오기
		double mouseX = event.getX();
		double mouseY = event.getY();

		// With no samples, the first and last X values below would not exist.
		if (datasetTemp.getSeries(0).getItemCount() == 0) return;

		Rectangle2D dataArea = canvas.getRenderingInfo().getPlotInfo().getDataArea();
		DateAxis domainAxis = (DateAxis) plot.getDomainAxis();

		double minDomainValue = datasetTemp.getXValue(0, 0);
		double maxDomainValue = datasetTemp.getXValue(0,datasetTemp.getSeries(0).getItemCount() - 1);

		double minDomainJava2D = domainAxis.valueToJava2D(minDomainValue, dataArea, RectangleEdge.BOTTOM);
		double maxDomainJava2D = domainAxis.valueToJava2D(maxDomainValue, dataArea, RectangleEdge.BOTTOM);

		// The mouse X is pinned to the pixel range of the first and last sample, so the line and
		// label never sit outside the data.
		if (mouseX < minDomainJava2D) {
			mouseX = minDomainJava2D;
		}
		if (mouseX > maxDomainJava2D) {
			mouseX = maxDomainJava2D;
		}

		// 3. Java2D 좌표를 X축 도메인 값으로 변환
		Point2D javaPoint = new Point2D.Double(mouseX, mouseY);
		double domainValue = domainAxis.java2DToValue(javaPoint.getX(), dataArea, RectangleEdge.BOTTOM);

		// 4. 데이터 찾기 및 업데이트
		DataPointDTO nearestData = findNearestXValue(domainValue, dataList, deviceInfoDTO.getTimeZone());

		// 5. 데이터가 있으면 보여주고, 없으면 숨기기
		if (nearestData != null) {
			// 크로스헤어 위치 업데이트
			crosshairLine.setVisible(true);
			crosshairLine.setStartX(mouseX);
			crosshairLine.setEndX(mouseX);
			crosshairLine.setStartY(0);
			crosshairLine.setEndY(overlayPane.getHeight());

			// 라벨 텍스트 및 위치 업데이트
			hoverLabel.setText(generateLabel(nearestData, deviceInfoDTO));
			// CSS and layout are applied right away so the width and height read below match the
			// new text and not the previous one.
			hoverLabel.applyCss();
			hoverLabel.layout();
			double labelWidth = hoverLabel.getWidth();
			double labelHeight = hoverLabel.getHeight();
			double padding = 5;

			// 라벨 위치 (오른쪽에 표시)
			double layoutX = mouseX + 10;
			// 화면 밖으로 넘어가지 않도록 조정
			if (layoutX + labelWidth + padding > overlayPane.getWidth()) {
				layoutX = mouseX - 10 - labelWidth;
			} else if (mouseX - 10 - labelWidth < 0) {
				layoutX = mouseX + 10;
			}

			// 라벨 위치 (마우스 위쪽에 표시)
			double layoutY = mouseY - 10;
			// Keeps the label vertically inside the overlay; when the label is taller than the
			// overlay the lower clamp wins and the top may be cut off.
			if (layoutY < 0) {
				layoutY = 0;
			}
			if (layoutY + labelHeight > overlayPane.getHeight()) {
				layoutY = overlayPane.getHeight() - labelHeight;
			}

			hoverLabel.setLayoutX(layoutX);
			hoverLabel.setLayoutY(layoutY);
			hoverLabel.setVisible(true);
		} else {
			crosshairLine.setVisible(false);
			hoverLabel.setVisible(false);
		}
	}

	private static void consumeContextMenu(ContextMenuEvent e) {
		e.consume();
	}

	private static void consumeChartScroll(ScrollEvent e) {
		e.consume();
	}

	private static void consumeMousePressed(MouseEvent e) {
		e.consume();
	}

	private static void consumeMouseReleased(MouseEvent e) {
		e.consume();
	}

	private static void consumeMouseDragged(MouseEvent e) {
		e.consume();
	}
	//======================영역 지정 Group3 end========================

	//======================영역 지정 Group4 start======================
	// Boolean 속성이 바뀌면 전체 데이터를 다시 로드
	private void reloadOnChange(javafx.beans.value.ObservableValue<? extends Boolean> obs, Boolean old, Boolean neu) {
		// Any change of the watched flag reloads from the full data list, not from the current
		// view.
		loadData(getFullDataPoints);
	}
	//======================영역 지정 Group4 end========================

}
