/*
 * Shows the summary pane for a pressure logger: device, trip and settings values become localized
 * strings in view models, and the labels are bound to those view models. initialize binds the
 * labels, blanks them and subscribes to language and date-format changes, and updateDeviceInfo
 * fills them from the DTOs. The reload action reopens the HID device and reads settings, info,
 * alarm and trip results through ConfigService. It then hands the results to PageLoad on the FX
 * thread and reads the data packets in a background Task behind a loading dialog. The stop action
 * asks for confirmation before sending the stop command.
 */
package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.SceneContext;
import com.example.usbconfig.controller.HeaderController;
import com.example.usbconfig.controller.OldGraphController;
import com.example.usbconfig.controller.SidebarController;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripCodeInfoDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.service.ConfigService;
import com.example.usbconfig.transfer.PageLoad;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoadingDialog;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.sql.DataSaver;
import com.example.usbconfig.viewModel.DeviceInfoViewModel;
import com.example.usbconfig.viewModel.DeviceSetViewModel;
import com.example.usbconfig.viewModel.TripInfoViewModel;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.hid4java.HidDevice;

/**
 * Registers itself with LanguageUtils in initialize so that onLanguageChange can rebuild both the
 * captions and the value texts.
 */
@Slf4j
public class PressureMainContentController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * Stored in FxmlContext during initialize so that other code can reach this view.
     */
    @FXML
    private BorderPane borderPane;

    /**
     * Each value label is bound one-way to a view-model property in initBind, so its text must be
     * changed through the view model; calling setText on a bound label throws.
     */
    @FXML
    private Label deviceSn;
    @FXML
    private Label collectInterval;
    @FXML
    private Label startMode;
    @FXML
    private Label reuse;
    @FXML
    private Label temporaryReport;
    @FXML
    private Label startTime;
    @FXML
    private Label tripDescription;
    @FXML
    private Label battery;
    @FXML
    private Label deviceStatus;
    @FXML
    private Label startDelay;
    @FXML
    private Label pauseFunction;
    @FXML
    private Label deviceType;
    /**
     * Set to either a product picture or the disconnect picture by
     * updateDeviceStatusImagePressure, clearDeviceData and onLanguageChange.
     */
    @FXML
    private ImageView deviceStatusImagePressure;

    @FXML
    private Label timeZone;

    // 标签控件（根据 FXML 中的 fx:id）
    @FXML private Label deviceInfoTitle;
    /**
     * The caption labels are not bound; updateLabels sets their text from the current resource
     * bundle.
     */
    @FXML private Label deviceSnTitle;
    @FXML private Label collectIntervalTitle;
    @FXML private Label startModeTitle;
    @FXML private Label reuseTitle;
    @FXML private Label temporaryReportTitle;
    @FXML private Label tripDescriptionTitle;
    @FXML private Label batteryTitle;
    @FXML private Label deviceStatusTitle;
    @FXML private Label startDelayTitle;
    @FXML private Label pauseFunctionTitle;
    @FXML private Label startTimeTitle;
    @FXML private Label deviceTypeTitle;
    @FXML private Label timeZoneTitle;

    @FXML
    private Button reloading;

    /**
     * Enabled by updateDeviceInfo only while the device status is 2 or 0xFC, and disabled for
     * every other status.
     */
    @FXML
    private Button stopRecoding;

    private OldGraphController oldGraphController;

    // 初始化 ViewModel
    private DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    /**
     * Keeps both the formatted start time and the raw LocalDateTime, so updateDateFormatDisplay
     * can reformat the time without the DTO.
     */
    private DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();
    private TripInfoViewModel tripInfoViewModel = new TripInfoViewModel();

    /**
     * Read from ConfigContext once, when the controller is constructed; stopButtonClick uses this
     * field, while loadDeviceData looks the service up again.
     */
    private ConfigService configService = ConfigContext.getConfigService();

    /**
     * Holds a URL string; it also acts as the "nothing matched yet" marker in
     * updateDeviceStatusImagePressure, which compares against it with equals.
     */
    private final String DISCONNECT_DEVICE_IMAGE = getClass().getResource("/assets/image/deviceImage/disconnect.png").toExternalForm();

    // 设备图片路径
    private static final String DEVICE_IMAGE_IRON_TAG_300 = PressureMainContentController.class.getResource("/assets/image/deviceImage/irontag300@2x.png").toExternalForm();

    private CommonResult<TripCodeInfoDTO> tripCode;

    /**
     * matchDeviceImageByType sorts the letters of each key but does not normalize it, so keys must
     * already be lowercase letters and digits; keys that are anagrams of each other could not be
     * told apart.
     */
    private static final Map<String, String> TYPE_LETTER_MAP = Map.ofEntries(
            Map.entry("irontag300", DEVICE_IMAGE_IRON_TAG_300)
    );

    /**
     * Bindings are set up before clearDeviceData so that clearing through the view models reaches
     * the labels; clearDeviceData also calls updateSidebarIcon, so the sidebar is updated twice
     * here.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化视图
        FxmlContext.setPressureMainContentView(borderPane);

        // 初始化数据绑定
        initBind(deviceInfoViewModel, tripInfoViewModel, deviceSetViewModel);

        clearDeviceData(); // 初始化时清空数据

        // 初始化 OldGraphController
        oldGraphController = FxmlContext.getOldGraphController();

        // 添加语言切换监听器
        LanguageUtils.addLanguageListener(this);

        // 确保标签初始文本与语言一致
        updateLabels(LanguageUtils.getResourceBundle());

        // 监听日期格式变化
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        // 更新侧边栏图标
        updateSidebarIcon();
    }

    /**
     * The value texts are looked up in the bundle when they are set, so they are rebuilt from the
     * DTOs held in ConfigContext; if any of the three DTOs is missing, only the captions change.
     */
    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());

        // 重新获取数据并更新内容以应用新的语言内容
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();

        if (deviceInfoDTO == null || tripInfoDTO == null || deviceSetDTO == null) {
            return; // 没有数据时不更新内容
        }
        updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);

        // Reached only when all three DTOs exist; the disconnect picture is shown here instead of
        // one recomputed from the product code.
        deviceStatusImagePressure.setImage(new Image(DISCONNECT_DEVICE_IMAGE));
    }

    /**
     * Reformats from the raw time that updateDeviceInfo stored, using the zone from
     * ConfigContext's DTO, or a null zone when there is no DTO; when the raw time is null the
     * current text, such as "--", stays as it is.
     */
    private void updateDateFormatDisplay() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        LocalDateTime raw = deviceInfoViewModel.getStartTimeRaw();
        if (raw != null) {
            DeviceInfoDTO info = ConfigContext.getDeviceInfoDTO();
            LocalDateTime adjusted = DataInfoUtils.convertToDisplayTime(raw, info != null ? info.getTimeZone() : null);
            String text = adjusted != null ? adjusted.format(formatter) : "--";
            deviceInfoViewModel.setStartTime(text);
        }
    }

    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key, which stops the
     * remaining captions from updating.
     */
    public void updateLabels(ResourceBundle bundle) {
        // 更新所有静态标签的文本
        deviceInfoTitle.setText(bundle.getString("deviceInfo"));
        deviceSnTitle.setText(bundle.getString("deviceInfo.deviceID"));
        deviceTypeTitle.setText(bundle.getString("deviceInfo.deviceType"));
        collectIntervalTitle.setText(bundle.getString("deviceInfo.loggingInterval"));
        startModeTitle.setText(bundle.getString("deviceInfo.startMode"));
        reuseTitle.setText(bundle.getString("deviceInfo.reuse"));
        temporaryReportTitle.setText(bundle.getString("deviceInfo.temporaryPDF"));
        tripDescriptionTitle.setText(bundle.getString("deviceInfo.tripDescription"));
        batteryTitle.setText(bundle.getString("deviceInfo.battery"));
        deviceStatusTitle.setText(bundle.getString("deviceInfo.loggingStatus"));
        startDelayTitle.setText(bundle.getString("deviceInfo.startDelay"));
        pauseFunctionTitle.setText(bundle.getString("deviceInfo.allowPause"));
        startTimeTitle.setText(bundle.getString("deviceInfo.startTime"));
        reloading.setText(bundle.getString("deviceInfo.button.reloading"));
        stopRecoding.setText(bundle.getString("deviceInfo.button.stopRecoding"));
        timeZoneTitle.setText(bundle.getString("deviceInfo.timeZone"));
    }

    /**
     * 数据绑定初始化
     */
    private void initBind(DeviceInfoViewModel deviceInfoModel, TripInfoViewModel tripInfoModel, DeviceSetViewModel deviceSetModel) {
        // Only DeviceInfoViewModel and TripInfoViewModel properties are bound; each label shows
        // its property's value as soon as that value changes.
        deviceSn.textProperty().bind(deviceInfoModel.deviceSnProperty());
        deviceType.textProperty().bind(deviceInfoModel.productModelProperty());
        collectInterval.textProperty().bind(deviceInfoModel.collectIntervalProperty());
        startMode.textProperty().bind(deviceInfoModel.startModeProperty());
        reuse.textProperty().bind(deviceInfoModel.reuseProperty());
        temporaryReport.textProperty().bind(deviceInfoModel.temporaryReportProperty());
        startTime.textProperty().bind(deviceInfoModel.startTimeProperty());
        battery.textProperty().bind(deviceInfoModel.batteryProperty());
        deviceStatus.textProperty().bind(deviceInfoModel.deviceStatusProperty());
        startDelay.textProperty().bind(deviceInfoModel.startDelayProperty());
        timeZone.textProperty().bind(deviceInfoModel.timeZoneProperty());
        pauseFunction.textProperty().bind(deviceInfoModel.pauseFunctionProperty());
        tripDescription.textProperty().bind(tripInfoModel.tripDescProperty());
    }

    /**
     * All three DTOs must be non-null, because each one is dereferenced without a check.
     */
    public void updateDeviceInfo(DeviceInfoDTO deviceInfoDTO, TripInfoDTO tripInfoDTO, DeviceSetDTO deviceSetDTO) {
        deviceInfoViewModel.setDeviceSn(deviceInfoDTO.getDeviceSn());
        deviceInfoViewModel.setProductModel(deviceInfoDTO.getProductModel());

        // Choose the interval format based on the second interval setting
        if (deviceSetDTO.getSecondInterval() == 0) {
            // Hours and minutes when second_interval is 0
            deviceInfoViewModel.setCollectInterval(formatInterval(deviceInfoDTO.getCollectInterval()));
        } else {
            // Hours, minutes and seconds when second_interval is not 0
            deviceInfoViewModel.setCollectInterval(formatIntervalSeconds(deviceInfoDTO.getCollectInterval()));
        }

        deviceInfoViewModel.setStartMode(getStartModeMessage(deviceInfoDTO.getStartMode())); // startMode
        deviceInfoViewModel.setReuse(getReuseMessage(deviceInfoDTO.getReuse()));
        deviceInfoViewModel.setTemporaryReport(getTemporaryReportMessage(deviceInfoDTO.getTemporaryReport()));
        deviceInfoViewModel.setBattery(String.valueOf(deviceInfoDTO.getBatteryLevel()));
        int deviceStatusValue = deviceInfoDTO.getDeviceStatus();
        deviceInfoViewModel.setDeviceStatus(getDeviceStatusMessage(deviceStatusValue)); // deviceStatus
        // Status 0xF0 also displays as working but leaves the stop button disabled; only 2 and
        // 0xFC enable it.
        if (deviceStatusValue == 0xFC || deviceStatusValue == 2) {
            stopRecoding.setDisable(false); // Enable the button when status is 0xFC or 2
        } else {
            stopRecoding.setDisable(true); // Disable the button for other statuses
        }
        // The start delay is always read as minutes, whatever secondInterval is.
        deviceInfoViewModel.setStartDelay(formatInterval(deviceInfoDTO.getStartDelay()));
        deviceInfoViewModel.setTimeZone(String.valueOf(deviceInfoDTO.getTimeZone()));
        deviceInfoViewModel.setPauseFunction(getPauseFunctionMessage(deviceInfoDTO.getPauseFunction())); // pauseFunction
        // 格式化 startTime
        LocalDateTime startTime = deviceInfoDTO.getStartTime();
        // Stored even when null, so that a later date-format change leaves the "--" text alone.
        deviceInfoViewModel.setStartTimeRaw(startTime);
        if (startTime != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            LocalDateTime adjusted = DataInfoUtils.convertToDisplayTime(startTime, deviceInfoDTO.getTimeZone());
            // convertToDisplayTime can return null, in which case "--" is shown instead of a
            // formatted time.
            String formattedStartTime = adjusted != null ? adjusted.format(formatter) : "--";
            deviceInfoViewModel.setStartTime(formattedStartTime);
        } else {
            deviceInfoViewModel.setStartTime("--");
        }

        tripInfoViewModel.setTripDesc(tripInfoDTO.getTripDesc());
    }

    /**
     * %02d pads to at least two digits without truncating, so 125 becomes "02H05M" and 6000
     * becomes "100H00M".
     */
    public String formatInterval(int minutes) {
        int hours = minutes / 60;
        int remainingMinutes = minutes % 60;
        return String.format("%02dH%02dM", hours, remainingMinutes);
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 3725/3600 = 1, (3725%3600)/60 =
     * 125/60 = 2, and 3725%60 = 5, which produces "01H02M05S".
     */
    public String formatIntervalSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;
        return String.format("%02dH%02dM%02dS", hours, minutes, remainingSeconds);
    }

    /**
     * Chooses the image in two stages: for product code 0x40 with a non-blank type string, a
     * letter-insensitive match against TYPE_LETTER_MAP; if that finds nothing, a lookup of the
     * product code in ProductModelEnum. When the device is not connected, or the info is null, the
     * disconnect picture is shown.
     */
    public void updateDeviceStatusImagePressure(boolean isConnected, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO) {
        String imagePath = DISCONNECT_DEVICE_IMAGE;

        if (isConnected && deviceInfoDTO != null) {
            Integer productCode = deviceInfoDTO.getProductCode();

            String typeByCommand = deviceSetDTO != null ? deviceSetDTO.getDeviceType() : null;

            if (productCode != null && productCode == 0x40
                    && typeByCommand != null && !typeByCommand.isBlank()) {
                String matchedImage = matchDeviceImageByType(typeByCommand);
                if (matchedImage != null) imagePath = matchedImage;
            }

            // Still equal to the disconnect image means the type-string stage was skipped or found
            // no match.
            if (imagePath.equals(DISCONNECT_DEVICE_IMAGE) && productCode != null) {
                ProductModelEnum model = ProductModelEnum.getProductModelByCode(productCode);
                if (model != null) {
                    // Only IRON_TAG_300 has a picture; any other known model, and any unknown
                    // code, keeps the disconnect picture.
                    switch (model) {
                        case IRON_TAG_300:
                            imagePath = DEVICE_IMAGE_IRON_TAG_300;
                            break;
                        default:
                            imagePath = DISCONNECT_DEVICE_IMAGE;
                            break;
                    }
                }
            }
        }

        deviceStatusImagePressure.setImage(new Image(imagePath));
    }

    /**
     * Lowercases the string, then removes everything except ASCII letters and digits, so "Iron-Tag
     * 300" becomes "irontag300".
     */
    private String normalize(String s) {
        return s.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Sorting the characters makes anagrams equal: "irontag300" sorts to "003aginort".
     */
    private String sortLetters(String s) {
        char[] arr = s.toCharArray();
        Arrays.sort(arr);
        return new String(arr);
    }

    /**
     * Matches regardless of character order, case and punctuation: "Tag-Iron 300" normalizes to
     * "tagiron300" and sorts to "003aginort", the same as the sorted key "irontag300". Returns
     * null when no key matches.
     */
    private String matchDeviceImageByType(String deviceTypeStr) {
        if (deviceTypeStr == null) return null;
        String normInput = sortLetters(normalize(deviceTypeStr));
        for (Map.Entry<String, String> entry : TYPE_LETTER_MAP.entrySet()) {
            String normRule = sortLetters(entry.getKey());
            if (normInput.equals(normRule)) return entry.getValue();
        }
        return null;
    }

    /**
     * Marks the overview entry as selected in both the sidebar and the header. A missing sidebar
     * is logged; a missing header is skipped without logging.
     */
    public void updateSidebarIcon() {
        SidebarController sidebarController = FxmlContext.getSidebarController();
        if (sidebarController != null) {
            sidebarController.updateIcons(sidebarController.getOverview(), SidebarController.OVERVIEW_SELECTED_ICON, SidebarController.OVERVIEW_ICON);
        } else {
            LoggingUtils.error("SidebarController is not initialized.");
        }
        HeaderController headerController = FxmlContext.getHeaderController();
        if (headerController != null) {
            headerController.selectOverview();
        }
    }

    /**
     * Switching on a null Integer throws NullPointerException. Codes 1, 2 and 4 are mapped; any
     * other code, 3 included, shows "--".
     */
    private String getStartModeMessage(Integer code) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        return switch (code) {
            case 1 -> bundle.getString("deviceInfo.content.startMode.button");
            case 2 -> bundle.getString("deviceInfo.content.startMode.software");
            case 4 -> bundle.getString("deviceInfo.content.startMode.timing");
            default -> "--";
        };
    }

    /**
     * Several codes share a text: 2, 0xF0 and 0xFC show working, and 4 and 0x90 show software; an
     * unlisted code shows "--".
     */
    private String getDeviceStatusMessage(Integer code) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        return switch (code) {
            case 1 -> bundle.getString("deviceInfo.content.loggingStatus.button");
            case 2 -> bundle.getString("deviceInfo.content.loggingStatus.working");
            case 4, 0x90 -> bundle.getString("deviceInfo.content.loggingStatus.software");
            case 3 -> bundle.getString("deviceInfo.content.loggingStatus.auto");
            case 0xF0, 0xFC -> bundle.getString("deviceInfo.content.loggingStatus.working");
            case 0xFE -> bundle.getString("deviceInfo.content.loggingStatus.noPower");
            default -> "--";
        };
    }

    /**
     * 0 and 1 are the only mapped values; any other value shows "--".
     */
    private String getTemporaryReportMessage(Integer code) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        return switch (code) {
            case 0 -> bundle.getString("deviceInfo.content.temporaryPDF.no");
            case 1 -> bundle.getString("deviceInfo.content.temporaryPDF.yes");
            default -> "--";
        };
    }

    /**
     * Same 0/1 mapping as the other flags; any other value shows "--".
     */
    private String getPauseFunctionMessage(Integer code) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        return switch (code) {
            case 0 -> bundle.getString("deviceInfo.content.allowPause.no");
            case 1 -> bundle.getString("deviceInfo.content.allowPause.yes");
            default -> "--";
        };
    }

    /**
     * Same 0/1 mapping; any other value shows "--".
     */
    private String getReuseMessage(Integer code) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        return switch (code) {
            case 0 -> bundle.getString("deviceInfo.content.reuse.no");
            case 1 -> bundle.getString("deviceInfo.content.reuse.yes");
            default -> "--";
        };
    }

    /**
     * Runs on the caller's thread: it reopens the device, sets the start number to 1 and reads the
     * four results synchronously, then posts the UI updates and the data-packet read to the FX
     * thread. The finally block closes the device once these steps return or throw.
     */
    private void loadDeviceData() {
        try {
            reconnectDevice();
            createNewLogFile("reloadLog");
            ConfigContext.setStartNum(1);
            // 加载设备数据
            ConfigService configService = ConfigContext.getConfigService();
            ConfigContext.getProtocolType();
            CommonResult<DeviceSetDTO> deviceSetResult = configService.readDeviceSet();
            CommonResult<DeviceInfoDTO> deviceInfoResult = configService.readDeviceInfo();
            CommonResult alarmInfoResult = configService.readAlarmInfo();
            CommonResult<TripInfoDTO> tripInfoResult = configService.readTripInfo();
            // Taken before the Task is created, so that the data points can be marked with it once
            // the read finishes.
            List markList = deviceSetResult.getData().getMarkList();
            Integer productCode = deviceInfoResult.getData().getProductCode();
            // For product code 0x40 the model name is replaced by the standard type matched from
            // the settings' type string; when no match is found, the reported model is kept.
            if (productCode != null && productCode == 0x40) {
                String typeByCommand = deviceSetResult.getData().getDeviceType();
                String standardType = DeviceInfoUtils.matchStandardDeviceType(typeByCommand);
                if (standardType != null) {
                    deviceInfoResult.getData().setProductModel(standardType);
                }
            }
            // The other pages are refreshed only when both the info read and the settings read
            // succeed; the alarm and trip results are passed on without being checked.
            if (deviceInfoResult.isSuccess() && deviceSetResult.isSuccess()) {
                Platform.runLater(() -> {
                    PageLoad.updateDeviceInfoContent(deviceSetResult, deviceInfoResult, tripInfoResult);
                    PageLoad.updateSidContent(deviceSetResult, deviceInfoResult);
                    PageLoad.updateConfigContent(deviceSetResult, deviceInfoResult, alarmInfoResult, tripInfoResult);
                });
            } else {
                LoggingUtils.error("Failed to reload device data: DeviceInfoDTO or TripInfoDTO not successful.");
            }
            // Posted whether or not the page refresh above ran.
            Platform.runLater(() -> {
                Stage stage = (Stage) SceneContext.getWindowsScene().getWindow();
                LoadingDialog dialog = new LoadingDialog(stage, "");
                dialog.show();
                Task<CommonResult<DataInfoDTO>> readTask = configService.createReadDataInfoTask();
                dialog.bindProgress(readTask.progressProperty(), readTask.messageProperty());
                // Task success and failure handlers run on the FX thread, so the dialog and the
                // pages can be touched here directly.
                readTask.setOnSucceeded(event -> {
                    CommonResult<DataInfoDTO> data = readTask.getValue();
                    // If the read finishes without a successful result, the dialog closes and
                    // nothing is updated or saved.
                    if (data != null && data.isSuccess()) {
                        DataInfoUtils.markDataPoints(data.getData().getDataPointList(), markList);
                        PageLoad.updateGraph(deviceSetResult, deviceInfoResult, alarmInfoResult, data);
                        PageLoad.updateSidStaticContent(deviceSetResult, deviceInfoResult, alarmInfoResult, data);
                        DataSaver.saveDeviceData(deviceSetResult, deviceInfoResult, alarmInfoResult, data, tripInfoResult);
                    }
                    dialog.close();
                });
                readTask.setOnFailed(event -> {
                    dialog.close();
                    LoggingUtils.error("读取数据包失败：", new Object[]{readTask.getException()});
                });
                // The task runs on a new plain thread, so the data-packet read does not block the
                // FX thread.
                new Thread(readTask).start();
            });
        } catch (Exception e) {
            LoggingUtils.error("Error loading device data", e);
        } finally {
            disconnectDevice();
        }
    }

    private void createNewLogFile(String logName) {
        // 当前不做任何处理
    }

    /**
     * 断开设备连接
     */
    private void disconnectDevice() {
        // Closes the device only if it is open. A close failure is logged and not rethrown, so the
        // finally block in loadDeviceData never throws.
        HidDevice device = ConfigContext.getDevice();
        if (device != null && device.isOpen()) {
            try {
                device.close();  // 关闭设备连接
                LoggingUtils.info("Device connection closed.");
            } catch (Exception e) {
                LoggingUtils.error("Failed to close device connection", e);
            }
        }
    }

    /**
     * Does nothing when there is no device or it is already open. An open failure is logged and
     * then rethrown, which aborts loadDeviceData before any read.
     */
    private void reconnectDevice() {
        HidDevice device = ConfigContext.getDevice();
        if (device != null && !device.isOpen()) {
            LoggingUtils.info("Reconnecting to device...");
            try {
                device.open();  // 重新连接设备
                LoggingUtils.info("Device reconnected.");
            } catch (Exception e) {
                LoggingUtils.error("Failed to reconnect to device", e);
                throw new RuntimeException("Device reconnection failed.", e);
            }
        }
    }

    /**
     * Blanks every bound value through the view models and shows the disconnect picture; the raw
     * start time is not cleared.
     */
    public void clearDeviceData() {
        updateSidebarIcon();
        deviceInfoViewModel.setDeviceSn("");// deviceSn
        deviceInfoViewModel.setProductModel("");
        deviceInfoViewModel.setCollectInterval("");// collectInterval
        deviceInfoViewModel.setStartMode(""); // startMode
        deviceInfoViewModel.setReuse("");
        deviceInfoViewModel.setTemporaryReport("");
        deviceInfoViewModel.setBattery("");
        deviceInfoViewModel.setDeviceStatus("");
        deviceInfoViewModel.setStartDelay("");
        deviceInfoViewModel.setPauseFunction("");
        deviceInfoViewModel.setStartTime("");
        deviceInfoViewModel.setTimeZone("");
        tripInfoViewModel.setTripDesc("");
        deviceStatusImagePressure.setImage(new Image(DISCONNECT_DEVICE_IMAGE));
    }

    /**
     * Calls loadDeviceData directly, so all the device reads before the Task run on the event
     * thread.
     */
    public void handleReloadClick(MouseEvent mouseEvent) {
        loadDeviceData();
    }

    /**
     * Shows a confirmation dialog with localized buttons; readStop is sent only when the confirm
     * button is chosen, and closing the dialog or choosing cancel does nothing.
     */
    public void stopButtonClick(MouseEvent mouseEvent){

        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("stop.alert.title"));
        alert.setHeaderText(null);
        alert.setContentText(bundle.getString("stop.alert.content"));

// 创建自定义按钮
        ButtonType confirmButton = new ButtonType(bundle.getString("stop.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(bundle.getString("stop.alert.button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

// 清除默认按钮并添加自定义按钮
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(confirmButton, cancelButton);

// 显示弹窗并获取用户选择
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == confirmButton) {
            // 用户点击了“确认”
            configService.readStop();
        }
    }
}
