/*
 * Lets the user pick an export format (PDF, CSV or TXT), a report language and a date-time range,
 * then exports the repository's data points for that range through whichever graph controller the
 * caller injected. The controller setters also set isHistoryMode, and handleConfirm reads that
 * flag to choose the history id. In history mode it uses HistoryUtils.thirdHistoryId; otherwise it
 * uses DeviceDataRepository.getCurrentHistoryId(). It converts the pickers' display times back to
 * stored time with the device time zone, queries the points and dispatches on the protocol type.
 * Before confirming, a caller should inject a controller, fill the pickers through one of the
 * updateDatePickerPop methods and supply onClose. Language and date-format changes arrive through
 * listeners registered in initialize.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.controller.Pressure.PressureGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryGraphController;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.HistoryUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PopupController implements Initializable, LanguageUtils.LanguageListener {

	@FXML
	private Label exportTitle;

	@FXML
	private Label exportSubTitle;

	@FXML
	private Label formatTitle;

	@FXML
	private Label reportLanguage;
	@FXML
	private StackPane paneTop;

	@FXML
	private javafx.scene.control.RadioButton pdfRadioButton;

	@FXML
	private javafx.scene.control.RadioButton csvRadioButton;

	@FXML
	private javafx.scene.control.RadioButton txtRadioButton;

	@FXML
	private Button confirmButton;

	@FXML
	private Button cancelButton;

	@FXML
	private Button close;

	@FXML
	private ToggleGroup exportFormatGroup;

	@FXML
	private DateTimePicker startDatePickerPopup;

	@FXML
	private DateTimePicker endDatePickerPopup;

	private OldGraphController oldGraphController;

	private GraphController graphController;

	private OldHistoryGraphController oldHistoryGraphController;

	private HistoryGraphController historyGraphController;

	private PressureGraphController pressureGraphController;

	private PressureHistoryGraphController pressureHistoryGraphController;

	/**
	 * Scene coordinates of the last mouse press on paneTop. The drag handler subtracts them so the
	 * window moves without jumping under the pointer.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * The OldGraph, Graph, OldHistoryGraph and HistoryGraph setters each overwrite this flag, so
	 * among them the one called last decides which history id handleConfirm queries.
	 */
	private boolean isHistoryMode = true; // 默认为历史模式
	private boolean isPressureHistoryMode = true; // 压力历史模式标志

	private static int historyId;

	/**
	 * Run by handleClose after a successful confirm and on cancel. While it is null, closing does
	 * nothing, so the caller must supply it to actually dismiss the window.
	 */
	private Runnable onClose;

	private static LocalDate initialStartDate = null;
	private static LocalDate initialEndDate = null;

	public boolean isHistoryMode() {
		return isHistoryMode;
	}

	public void setHistoryMode(boolean historyMode) {
		this.isHistoryMode = historyMode;
	}

	public void setPressureHistoryMode(boolean isPressureHistoryMode) {
		this.isPressureHistoryMode = isPressureHistoryMode;
	}

	public void setOldGraphController(OldGraphController oldGraphController) {
		this.oldGraphController = oldGraphController;
		this.isHistoryMode = false;// 当是普通图表控制器时，设置为非历史模式
	}

	public void setGraphController(GraphController graphController) {
		this.graphController = graphController;
		this.isHistoryMode = false;// 当是普通图表控制器时，设置为非历史模式
	}

	public void setOldHistoryGraphController(OldHistoryGraphController oldHistoryGraphController) {
		this.oldHistoryGraphController = oldHistoryGraphController;
		this.isHistoryMode = true; // 设置为历史模式
	}

	public void setHistoryGraphController(HistoryGraphController historyGraphController) {
		this.historyGraphController = historyGraphController;
		this.isHistoryMode = true; // 设置为历史模式
	}

	/**
	 * The two pressure setters leave isHistoryMode untouched, and it defaults to true. A live
	 * pressure export therefore also needs setHistoryMode(false), or handleConfirm looks up
	 * HistoryUtils.thirdHistoryId instead of the current history.
	 */
	public void setPressureGraphController(PressureGraphController pressureGraphController) {
		this.pressureGraphController = pressureGraphController;
		this.isPressureHistoryMode = false; // 设置为非压力历史模式
	}

	public void setPressureHistoryGraphController(PressureHistoryGraphController pressureHistoryGraphController) {
		this.pressureHistoryGraphController = pressureHistoryGraphController;
		this.isPressureHistoryMode = true; // 设置为压力历史模式
	}


	// 报告语言选项
	@FXML
	private javafx.scene.control.RadioButton repoLangRussian;

	@FXML
	private javafx.scene.control.RadioButton repoLangChinese;

	@FXML
	private javafx.scene.control.RadioButton repoLangEnglish;

	// 导出报告所用的语言包
	private ResourceBundle exportBundle;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// 初始化拖拽功能
		initDrag();


		// 设置同一组
		ToggleGroup formatToggleGroup = new ToggleGroup();
		// bindFormatAndLanguageControls reads these groups back through pdfRadioButton and
		// repoLangRussian. The groups must therefore be assigned before that call, or its
		// listeners would attach to other groups.
		pdfRadioButton.setToggleGroup(formatToggleGroup);
		csvRadioButton.setToggleGroup(formatToggleGroup);
		txtRadioButton.setToggleGroup(formatToggleGroup);

		ToggleGroup languageToggleGroup = new ToggleGroup();
		repoLangChinese.setToggleGroup(languageToggleGroup);
		repoLangRussian.setToggleGroup(languageToggleGroup);
		repoLangEnglish.setToggleGroup(languageToggleGroup);


		// ➕ 设置默认选中
		pdfRadioButton.setSelected(true);        // 默认选中 PDF
		// The defaults are set before the linkage listeners exist, so no listener fires for them.
		// PDF plus English leaves every option enabled.
		repoLangEnglish.setSelected(true);  // 默认选中 English

		// 在初始化方法中
		bindFormatAndLanguageControls();

		// 分配按钮行为
		confirmButton.setOnAction(event -> {
			// An action handler cannot throw a checked exception, so it is rethrown unchecked. By
			// then handleConfirm has already logged the error and re-enabled the button.
			try {
				handleConfirm();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});

		cancelButton.setOnAction(event -> {
			handleCancel();
		});

		// 根据语言变更
		ResourceBundle bundle = LanguageUtils.getResourceBundle();
		updateLabels(bundle);

		// Only later format changes reformat the pickers. initialize itself does not call
		// updateDateFormatDisplay, so the pattern converter is installed only after a change or by
		// the empty-data branch of updateDatePickerPop.
		DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

		//注册语言变更响应
		LanguageUtils.addLanguageListener(this);

		// Applied at startup so the calendar popups use the UI language from the first time they
		// open.
		applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());

	}

	/**
	 * 刷新导出弹出窗口中日期时间选择器的日期显示格式。
	 * 该方法根据日期格式管理器获取当前的日期格式
	 */
	private void updateDateFormatDisplay() {
		// 获取当前日期格式化模式
		String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
		// 根据格式化模式创建日期格式化器
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOnlyFormat);

		// 更新导出弹出窗口中开始和结束日期选择器的日期显示格式
		setDatePickerFormat(startDatePickerPopup, formatter, dateOnlyFormat);
		setDatePickerFormat(endDatePickerPopup, formatter, dateOnlyFormat);
	}

	/**
	 * 仅应用语言环境到日期选择器
	 *
	 * @param currentLocale 当前语言环境
	 */
	private void applyDatePickerLocaleOnly(Locale currentLocale) {
		// Locale.setDefault changes the default for the whole JVM, so every later default-locale
		// formatting in the application follows this language too.
		Locale.setDefault(currentLocale);

		// A DatePickerSkin reads the default locale when it is built. Replacing the skin after
		// setDefault is what makes the month and weekday names change language.
		refreshDatePickerSkin(startDatePickerPopup);
		refreshDatePickerSkin(endDatePickerPopup);
	}

	/**
	 * 刷新日期选择器的皮肤样式
	 * 该方法用于重新应用日期选择器的皮肤样式，以确保其显示效果与当前应用的语言环境保持一致。
	 *
	 * @param datePicker 待刷新皮肤的日期选择器对象
	 */
	private void refreshDatePickerSkin(DatePicker datePicker) {
		// 首先将皮肤设置为 null，以清除当前皮肤
		datePicker.setSkin(null);
		// 然后重新设置皮肤为 DatePickerSkin，这会触发使用最新国际化/本地化设置重新构建UI组件
		datePicker.setSkin(new DatePickerSkin(datePicker)); // 触发刷新（使用最新国际化设置）
	}

	/**
	 * 当语言发生变化时调用此方法更新界面标签文本
	 * 实现了LanguageListener接口的onLanguageChange方法
	 */
	@Override
	public void onLanguageChange() {
		// 更新界面中的标签文本
		updateLabels(LanguageUtils.getResourceBundle());
		// The locale is reapplied as well as the labels, so open pickers rebuild their calendars
		// in the new language.
		applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
	}

	/**
	 * 根据当前语言包更新界面上的各种标签文本
	 * 该方法负责将界面元素的文本内容与当前语言包进行绑定，实现国际化显示。
	 * 当系统语言环境发生变化时，该方法将根据新的语言包更新界面文字，
	 * 确保用户以自己熟悉的语言查看界面内容。
	 *
	 * @param bundle 当前语言包，用于获取对应的文字内容
	 */
	public void updateLabels(ResourceBundle bundle) {
		// Every key must exist in the bundle; ResourceBundle.getString throws
		// MissingResourceException for a missing key.
		exportTitle.setText(bundle.getString("report.popup.title"));
		exportSubTitle.setText(bundle.getString("report.popup.subTitle"));
		formatTitle.setText(bundle.getString("report.popup.formatTitle"));
		cancelButton.setText(bundle.getString("report.popup.button.no"));
		confirmButton.setText(bundle.getString("report.popup.button.yes"));
		reportLanguage.setText(bundle.getString("report.popup.language"));
	}

	private void bindFormatAndLanguageControls() {
		ToggleGroup formatToggleGroup = pdfRadioButton.getToggleGroup();
		ToggleGroup languageToggleGroup = repoLangRussian.getToggleGroup();

		// 联动逻辑：选择非PDF时，禁用中俄语言
		formatToggleGroup.selectedToggleProperty().addListener((obs, oldSelected, newSelected) -> {
			// Chinese and Russian reports are allowed only with PDF. Choosing CSV while Chinese is
			// selected disables both of those languages and moves the selection to English.
			if (newSelected == csvRadioButton || newSelected == txtRadioButton) {
				repoLangChinese.setDisable(true);
				repoLangRussian.setDisable(true);
				// 如果当前选中的是禁用的语言，切换回英语
				if (repoLangChinese.isSelected() || repoLangRussian.isSelected()) {
					// Selecting English here fires the language listener, which re-enables CSV and
					// TXT, so the two listeners settle without disabling the format just chosen.
					repoLangEnglish.setSelected(true);
				}
			} else {
				repoLangChinese.setDisable(false);
				repoLangRussian.setDisable(false);
			}
		});

		// 联动逻辑：选择中俄语言时，禁用CSV & TXT
		languageToggleGroup.selectedToggleProperty().addListener((obs, oldSelected, newSelected) -> {
			// This mirrors the format rule. Picking Russian while TXT is selected disables CSV and
			// TXT and moves the selection back to PDF; picking English again re-enables them.
			if (newSelected == repoLangChinese || newSelected == repoLangRussian) {
				csvRadioButton.setDisable(true);
				txtRadioButton.setDisable(true);
				// 如果当前选中的是禁用的格式，切换回PDF
				if (csvRadioButton.isSelected() || txtRadioButton.isSelected()) {
					pdfRadioButton.setSelected(true);
				}
			} else {
				csvRadioButton.setDisable(false);
				txtRadioButton.setDisable(false);
			}
		});
	}

	/**
	 * 处理导出确认按钮点击事件
	 * 该方法根据用户选择的报告语言和导出格式，导出指定时间范围内的数据图表
	 *
	 * @throws IOException 当导出过程中发生IO异常时抛出
	 */
	private void handleConfirm() throws IOException {

		// 禁用确认按钮，防止重复点击导致的重复导出操作
		confirmButton.setDisable(true);

		// The finally block re-enables the button on every path. handleClose runs only after the
		// try completes normally, so an IOException or an invalid range leaves the popup open.
		try {
			// 获取当前语言包
			ResourceBundle bundle = LanguageUtils.getResourceBundle();
			// 根据用户选择的报告语言创建相应的资源包
			if (repoLangChinese.isSelected()) {
				// 如果选择中文，则使用简体中文资源包
				exportBundle = ResourceBundle.getBundle("messages", Locale.SIMPLIFIED_CHINESE);
			} else if (repoLangRussian.isSelected()) {
				// 如果选择俄文，则使用俄文资源包
				exportBundle = ResourceBundle.getBundle("messages", Locale.forLanguageTag("ru"));
			} else {
				// 默认使用英文资源包
				exportBundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);
			}
			// 获取日期选择器的值
			LocalDateTime startDate = startDatePickerPopup.getDateTimeValue();
			// If either picker has no value, no conversion, range check or export happens, yet the
			// popup still closes below.
			LocalDateTime endDate = endDatePickerPopup.getDateTimeValue();

			// 时间转换：根据设备时区信息，将显示时间转换回原始时间
			if (startDate != null && endDate != null) {
				// A null zone means the picker values are treated as stored times unchanged.
				String timeZoneStr = null; // 无法获取到设备时区时不做转换

				if (isHistoryMode) {
					// 曲线回显模式下使用 HistoryUtils.thirdHistoryId
					DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(HistoryUtils.thirdHistoryId);
					if (deviceInfo != null && deviceInfo.getTimeZone() != null) {
						timeZoneStr = deviceInfo.getTimeZone();
					}
				} else {
					// 实时视图模式
					int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
					DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(currentHistoryId);
					if (deviceInfo != null && deviceInfo.getTimeZone() != null) {
						timeZoneStr = deviceInfo.getTimeZone();
					}
				}

				// 使用设备时区信息转换显示时间
				if (timeZoneStr != null) {
					// The pickers show times converted to display time (see updateDatePickerPop),
					// so they are converted back here to match the timestamps that the range query
					// compares.
					startDate = DataInfoUtils.convertFromDisplayTime(startDate, timeZoneStr);
					endDate = DataInfoUtils.convertFromDisplayTime(endDate, timeZoneStr);
				}
			}


			// This runs after the conversion, so start and end are compared in stored time.
			if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
				LoggingUtils.warn("开始时间不能晚于结束时间.");
				// 显示提示弹窗
				showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));
				// 重新启用确认按钮
				confirmButton.setDisable(false);
				return;
			}

			LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDate, endDate);

			if (startDate != null && endDate != null) {
				if (isHistoryMode){
					// 从数据库中根据日期区间查询
					Integer thirdHistoryId = HistoryUtils.thirdHistoryId;
					// getHistoryInfo's result is dereferenced directly. A protocol type other than
					// the three below, or a null controller for the matching type, exports
					// nothing, but the popup still closes.
					ProtocolType currentProtocolType = DeviceDataRepository.getHistoryInfo(thirdHistoryId).getProtocolType();

					// The points are fetched once for the whole range, whatever format is chosen.
					// Only PDF exports receive exportBundle; CSV and TXT exports do not.
					List<DataPointDTO> dataPoints = DeviceDataRepository.getDataPointInfoByDateRange(thirdHistoryId,startDate,endDate);

					// 检查呈现的数据
					if(currentProtocolType == ProtocolType.USB_V1) {//过往报告选择不同的导出方法
						if (oldHistoryGraphController != null) {
							// The toggle group and the PDF default mean at most one of these three
							// branches is taken.
							if (pdfRadioButton.isSelected()) {
								oldHistoryGraphController.exportPDFHistory(dataPoints, exportBundle);
							} else if (csvRadioButton.isSelected()) {
								oldHistoryGraphController.exportCSVHistory(dataPoints);
							} else if (txtRadioButton.isSelected()) {
								oldHistoryGraphController.exportTXTHistory(dataPoints);
							}
						}
					} else if (currentProtocolType == ProtocolType.USB_V2) {
						if (historyGraphController != null) {
							if (pdfRadioButton.isSelected()) {
								historyGraphController.exportPDFHistory(dataPoints, exportBundle);
							} else if (csvRadioButton.isSelected()) {
								historyGraphController.exportCSVHistory(dataPoints);
							} else if (txtRadioButton.isSelected()) {
								historyGraphController.exportTXTHistory(dataPoints);
							}
						}
					} else if (currentProtocolType == ProtocolType.PRE_V1) {
						// 压力历史数据导出
						if (pressureHistoryGraphController != null) {
							if (pdfRadioButton.isSelected()) {
								pressureHistoryGraphController.exportPDFHistory(dataPoints, exportBundle);
							} else if (csvRadioButton.isSelected()) {
								pressureHistoryGraphController.exportCSVHistory(dataPoints);
							} else if (txtRadioButton.isSelected()) {
								pressureHistoryGraphController.exportTXTHistory(dataPoints);
							}
						}
					}
				}
				else{
					// 从数据库中根据日期区间查询
					int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
					ProtocolType currentProtocolType = DeviceDataRepository.getHistoryInfo(currentHistoryId).getProtocolType();
					// Live mode queries the history the repository reports as current, using the
					// same inclusive logic as the history branch but with the live controllers'
					// export methods.
					List<DataPointDTO> dataPoints = DeviceDataRepository.getDataPointInfoByDateRange(currentHistoryId,startDate,endDate);

					// 检查呈现的数据 - 实时数据
					if(currentProtocolType == ProtocolType.USB_V1) {//实时报告选择不同的导出方法
						if (oldGraphController != null) {
							if (pdfRadioButton.isSelected()) {
								oldGraphController.exportPDF(dataPoints, exportBundle);
							} else if (csvRadioButton.isSelected()) {
								oldGraphController.exportCSV(dataPoints);
							} else if (txtRadioButton.isSelected()) {
								oldGraphController.exportTXT(dataPoints);
							}
						}
					} else if (currentProtocolType == ProtocolType.USB_V2) {
						if (graphController != null) {
							if (pdfRadioButton.isSelected()) {
								graphController.exportPDF(dataPoints, exportBundle);
							} else if (csvRadioButton.isSelected()) {
								graphController.exportCSV(dataPoints);
							} else if (txtRadioButton.isSelected()) {
								graphController.exportTXT(dataPoints);
							}
						}
					} else if (currentProtocolType == ProtocolType.PRE_V1) {
						// 压力报告选择不同的导出方法
						if (pressureGraphController != null) {
							if (pdfRadioButton.isSelected()) {
								// Live pressure PDF exports go through exportPressurePDF rather
								// than an exportPDF method.
								pressureGraphController.exportPressurePDF(dataPoints, exportBundle);
							} else if (csvRadioButton.isSelected()) {
								pressureGraphController.exportCSV(dataPoints);
							} else if (txtRadioButton.isSelected()) {
								pressureGraphController.exportTXT(dataPoints);
							}
						}
					}
				}
			}
		}catch (IOException e) {
			// The error is logged here and rethrown, so the confirm handler wraps it in a
			// RuntimeException after the finally block has re-enabled the button.
			log.error("Export failed: {}", e.getMessage());
			throw e;
		} finally {
			// 确保按钮总是被重新启用
			confirmButton.setDisable(false);
		}

		// 关闭对话框
		handleClose();
	}

	/**
	 * Fills the pickers with the first and last stored points of HistoryUtils.thirdHistoryId,
	 * shown in the device's time zone. Precondition: that history must have at least one point,
	 * because both ends are read by index without a size check.
	 */
	public void updateDatePickerPopHistory(){//根据历史数据更新日期选择器
		Integer thirdHistoryId = HistoryUtils.thirdHistoryId;
	    List<DataPointDTO> fullDataPointInfo = DeviceDataRepository.getFullDataPointInfo(thirdHistoryId);

		// 获取设备时区信息
		DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(thirdHistoryId);
		// With no device info the zone is null, and that null is passed to the conversion
		// unchanged.
		String deviceTimeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;

		LocalDateTime minDate = DataInfoUtils.convertToDisplayTime(
				fullDataPointInfo.get(0).getDataTime(), deviceTimeZone);
		LocalDateTime maxDate = DataInfoUtils.convertToDisplayTime(
				fullDataPointInfo.get(fullDataPointInfo.size() - 1).getDataTime(), deviceTimeZone);
		startDatePickerPopup.setDateTimeValue(minDate);
		endDatePickerPopup.setDateTimeValue(maxDate);
	}

	/**
	 * With points, the range runs from the first point to the last, converted to the device's
	 * display time. With null or empty data, both pickers start at today and get the current
	 * date-only pattern.
	 */
	public void updateDatePickerPop(DataInfoDTO dataInfo,DeviceInfoDTO deviceInfo) {
		if (dataInfo != null && dataInfo.getDataPointList() != null && !dataInfo.getDataPointList().isEmpty()) {
			// 获取设备时区信息
			String deviceTimeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
			
			LocalDateTime minDate = DataInfoUtils.convertToDisplayTime(
					dataInfo.getDataPointList().get(0).getDataTime(), deviceTimeZone);
			LocalDateTime maxDate = DataInfoUtils.convertToDisplayTime(
					dataInfo.getDataPointList().get(dataInfo.getDataPointList().size() - 1).getDataTime(), deviceTimeZone);
			startDatePickerPopup.setDateTimeValue(minDate);
			endDatePickerPopup.setDateTimeValue(maxDate);
		} else {
			// 如果数据为空，设置默认日期格式
			String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
			
			// 获取当前日期作为默认值
			LocalDate today = LocalDate.now();
			// setValue sets only the LocalDate of the picker, unlike setDateTimeValue in the
			// branch above.
			startDatePickerPopup.setValue(today);
			endDatePickerPopup.setValue(today);
			
			// 设置日期格式
			setDatePickerFormat(startDatePickerPopup, formatter, dateFormat);
			setDatePickerFormat(endDatePickerPopup, formatter, dateFormat);
		}
	}

	// 设置日期拾取器格式
	private static void setDatePickerFormat(DateTimePicker datePicker, DateTimeFormatter formatter, String pattern) {
		// Formatting and parsing share one formatter, so text typed in the shown pattern
		// round-trips. Empty text maps to null, and text that does not match makes LocalDate.parse
		// throw DateTimeParseException.
		datePicker.setConverter(new StringConverter<LocalDate>() {

			@Override
			public String toString(LocalDate date) {
				if (date != null) {
					return date.format(formatter);
				} else {
					return "";
				}
			}

			@Override
			public LocalDate fromString(String string) {
				if (string != null && !string.isEmpty()) {
					return LocalDate.parse(string, formatter);
				} else {
					return null;
				}
			}
		});

		// The prompt shows the raw pattern, for example dd.MM.yyyy, as a hint for typed input.
		datePicker.setPromptText(pattern);
	}
	
	/**
	 * 显示警告提示框的方法
	 *
	 * @param title   设置弹窗的标题
	 * @param content 设置弹窗的内容
	 */
	private void showAlert(String title, String content) {

		// 获取当前的资源包，用于获取本地化的字符串
		ResourceBundle bundle = LanguageUtils.getResourceBundle();

		// 创建一个警告类型的弹窗
		Alert alert = new Alert(Alert.AlertType.WARNING);

		// 创建确认按钮类型
		ButtonType confirmButtonType = new ButtonType(bundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);

		// 将确认按钮类型添加到弹窗的按钮类型列表中
		alert.getButtonTypes().setAll(confirmButtonType);

		// 设置弹窗的标题
		alert.setTitle(title);

		// 不显示标题
		alert.setHeaderText(null);

		// 设置弹窗的内容文本
		alert.setContentText(content);

		// 显示弹窗并等待用户的响应
		alert.showAndWait();
	}

	private void initDrag() {
		// Pressing records where in the scene the pointer grabbed the bar. Dragging then places
		// the stage so that point stays under the cursor. For example, a press at scene (40,10)
		// followed by a drag to screen (500,300) puts the stage at (460,290).
		paneTop.setOnMousePressed((MouseEvent event) -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});

		paneTop.setOnMouseDragged((MouseEvent event) -> {
			Stage stage = (Stage) paneTop.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
		});
	}

	/**
	 * Closing is delegated entirely to onClose, so this controller never hides its own stage.
	 */
	@FXML
	private void handleClose() {
		if (onClose != null) {
			onClose.run();
		}
	}

	@FXML
	private void handleCancel() {
		handleClose();
	}

	/**
	 * The callback should close the popup's window. Whether listeners registered in initialize are
	 * removed is up to the caller, since this controller never unregisters them.
	 */
	public void setOnClose(Runnable onClose) {
		this.onClose = onClose;
	}
}
