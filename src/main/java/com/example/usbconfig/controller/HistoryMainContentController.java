/*
 * Shows the stored details of one history record in a JavaFX detail pane: device ID, model,
 * logging interval, start settings, battery, status, setup time, time zone, trip fields and a
 * picture of the device. At load, initialize binds each value label to one of three static view
 * models and registers for language and date-format changes. setHistoryId stores the record ID in
 * a static field and picks the picture. The static updateDeviceInfo then reads the info, settings
 * and trip rows for that ID from DeviceDataRepository, turns codes into localized text and
 * durations, and writes them into the view models, and the bindings push them to the labels.
 * Because the ID and the view models are static, every instance of this controller shows the same
 * record.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.DataPointViewModel;
import com.example.usbconfig.viewModel.DeviceInfoViewModel;
import com.example.usbconfig.viewModel.DeviceSetViewModel;
import com.example.usbconfig.viewModel.TripInfoViewModel;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

/**
 * Acts as the FXML controller and as a language listener; record data reaches the labels only
 * through the static view models, so updateDeviceInfo can run without a reference to any
 * controller instance.
 */
@Slf4j
public class HistoryMainContentController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private BorderPane historyMainContentView;
    @FXML
    private Label deviceSn,collectInterval,startMode,reuse,temporaryReport,setupTime,tripDescription,tripCode,battery,deviceStatus,startDelay,
            timedStart,pauseFunction,deviceType;
    @FXML
    private ImageView deviceStatusImage;
    @FXML
    private Label timeZone, deviceInfoTitle, deviceSnTitle, collectIntervalTitle, startModeTitle, reuseTitle, 
            temporaryReportTitle, tripDescriptionTitle, tripCodeTitle, batteryTitle, deviceStatusTitle,
            startDelayTitle, timedStartTitle, pauseFunctionTitle, setupTimeTitle, deviceTypeTitle, timeZoneTitle;
    @FXML
    private Button reloadButton,stopRecodButton;
    /**
     * Row ID of the history record on display, shared by every instance and by the static
     * updateDeviceInfo; zero (the default) or a negative value means no record is chosen and makes
     * updateDeviceInfo return early.
     */
    private static int historyId;
    private HistoryGraphController historyGraphController;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    /**
     * Static so the static updateDeviceInfo writes to the same objects that initBind binds the
     * labels to; this one carries the model text, the next the device fields, the one after the
     * trip code and description.
     */
    private static DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    private static DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();
    private static TripInfoViewModel tripInfoViewModel = new TripInfoViewModel();
    /**
     * Picture used when no device picture is found, and also the marker that
     * updateDeviceStatusImageOldHistory compares against to tell whether a match has been made
     * yet.
     */
    private final String DISCONNECT_DEVICE_IMAGE = getClass().getResource("/assets/image/deviceImage/disconnect.png").toExternalForm();
    /**
     * Each picture URL is resolved once at class load from an absolute classpath path; getResource
     * returns null for a missing file, so a renamed image makes toExternalForm throw and stops the
     * class from initializing.
     */
    private static final String DEVICE_IMAGE_FRESH_TAG_1 = OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh Tag 1@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_TAG_1D = OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh tag 10T@2x@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_TAG_1E = OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh Tag 1E @2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_TAG_1U = OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh Tag 1U@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_TAG_10T = OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh tag 10T@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_TAG_10TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh tag 10TH@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_THERMIS_LOG_1 = OldMainContentController.class.getResource("/assets/image/deviceImage/Thermis Log 1@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_THERMIS_LOG_10T = OldMainContentController.class.getResource("/assets/image/deviceImage/Thermis Log 10T@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_THERMIS_LOG_10TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Thermis Log 10TH@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_TAG_PLUS = OldMainContentController.class.getResource("/assets/image/deviceImage/TagPlus-TH@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_KEEPER_1 = OldMainContentController.class.getResource("/assets/image/deviceImage/keeper1 @2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_IUT = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-IUT (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_FRESH_KEEPER_IUT = OldMainContentController.class.getResource("/assets/image/deviceImage/keeper-IUT (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_30 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-30 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-TH (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_60 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-60 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_90 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-90 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_200 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-200 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_IRON_TAG_1 = OldMainContentController.class.getResource("/assets/image/deviceImage/IRON TAG 1@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_IRON_TAG_100 = OldMainContentController.class.getResource("/assets/image/deviceImage/IRON TAG 100@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_IRON_TAG_200 = OldMainContentController.class.getResource("/assets/image/deviceImage/IRON TAG 200@2x.png").toExternalForm();
    /**
     * The three Atlas Pro constants point at the same file, so those models share one picture.
     */
    private static final String DEVICE_IMAGE_ATLAS_PRO_T = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_PRO_TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_PRO_IUT = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    /**
     * The two rgk pictures appear only in TYPE_LETTER_MAP, so they are reached only through the
     * deviceType match and never through the enum switch.
     */
    private static final String DEVICE_IMAGE_UDL_11 = OldMainContentController.class.getResource("/assets/image/deviceImage/rgk11@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_UDL_21 = OldMainContentController.class.getResource("/assets/image/deviceImage/rgk21@2x.png").toExternalForm();
    /**
     * Keys are device names already lowercased with spaces and symbols removed.
     * matchDeviceImageByType sorts the characters on both sides before comparing, so each key must
     * differ from every other key in its set of characters, because Map.ofEntries has no fixed
     * iteration order to choose between two that sort alike. Both Tag Plus keys share one picture.
     */
    private static final Map<String, String> TYPE_LETTER_MAP = Map.ofEntries(
            Map.entry("tagplust", DEVICE_IMAGE_TAG_PLUS),
            Map.entry("tagplusth", DEVICE_IMAGE_TAG_PLUS),
            Map.entry("freshtag1", DEVICE_IMAGE_FRESH_TAG_1),
            Map.entry("freshtag1d", DEVICE_IMAGE_FRESH_TAG_1D),
            Map.entry("freshtag1e", DEVICE_IMAGE_FRESH_TAG_1E),
            Map.entry("freshtag1u", DEVICE_IMAGE_FRESH_TAG_1U),
            Map.entry("freshtag10t", DEVICE_IMAGE_FRESH_TAG_10T),
            Map.entry("freshtag10th", DEVICE_IMAGE_FRESH_TAG_10TH),
            Map.entry("freshkeeper1", DEVICE_IMAGE_FRESH_KEEPER_1),
            Map.entry("freshkeeperiut", DEVICE_IMAGE_FRESH_KEEPER_IUT),
            Map.entry("thermislog10t", DEVICE_IMAGE_THERMIS_LOG_10T),
            Map.entry("thermislog10th", DEVICE_IMAGE_THERMIS_LOG_10TH),
            Map.entry("thermislog1", DEVICE_IMAGE_THERMIS_LOG_1),
            Map.entry("atlaslog30", DEVICE_IMAGE_ATLAS_LOG_30),
            Map.entry("atlaslog60", DEVICE_IMAGE_ATLAS_LOG_60),
            Map.entry("atlaslog90", DEVICE_IMAGE_ATLAS_LOG_90),
            Map.entry("atlaslog200", DEVICE_IMAGE_ATLAS_LOG_200),
            Map.entry("atlaslogth", DEVICE_IMAGE_ATLAS_LOG_TH),
            Map.entry("atlaslogiut", DEVICE_IMAGE_ATLAS_LOG_IUT),
            Map.entry("irontag1", DEVICE_IMAGE_IRON_TAG_1),
            Map.entry("irontag100", DEVICE_IMAGE_IRON_TAG_100),
            Map.entry("irontag200", DEVICE_IMAGE_IRON_TAG_200),
            Map.entry("atlasprot", DEVICE_IMAGE_ATLAS_PRO_T),
            Map.entry("atlasproth", DEVICE_IMAGE_ATLAS_PRO_TH),
            Map.entry("atlasproiut", DEVICE_IMAGE_ATLAS_PRO_IUT),
            Map.entry("udl11", DEVICE_IMAGE_UDL_11),
            Map.entry("udl21", DEVICE_IMAGE_UDL_21)
    );

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Publishes this pane through FxmlContext so other code can reach it.
        FxmlContext.setHistoryMainContentView(historyMainContentView);
        initBind(deviceInfoViewModel,tripInfoViewModel,deviceSetViewModel);
        historyGraphController = FxmlContext.getHistoryGraphController();
        // Registers this instance so onLanguageChange runs on each language switch.
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        // A date-format change reformats the stored start time through updateDateFormatDisplay.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
    }

    /**
     * Refreshes only the title labels; value texts such as start mode or status were resolved from
     * the bundle when updateDeviceInfo last ran and keep that language until it runs again.
     */
    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * 更新日期格式显示
     */
    private void updateDateFormatDisplay() {
        // The formatter is built from the current pattern on each call, so the newest setting
        // applies; the raw time, not the formatted text, is converted, so repeated format changes
        // never stack conversions.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        LocalDateTime startTimeRaw = deviceInfoViewModel.getStartTimeRaw();
        // The raw time is null until a record with a setup time has been loaded, and then nothing
        // is written.
        if (startTimeRaw != null) {
            // 格式化前进行时间转换
            deviceInfoViewModel.setStartTime(
                    DateFormatManager.getInstance().convertToDisplayTime(startTimeRaw).format(formatter)
            );
        }
    }

    /**
     * Sets every title label from the given bundle; a key missing from the bundle makes getString
     * throw MissingResourceException and leaves the later titles unchanged.
     */
    public void updateLabels(ResourceBundle bundle) {
        deviceInfoTitle.setText(bundle.getString("deviceInfo"));
        deviceSnTitle.setText(bundle.getString("deviceInfo.deviceID"));
        deviceTypeTitle.setText(bundle.getString("deviceInfo.deviceType"));
        collectIntervalTitle.setText(bundle.getString("deviceInfo.loggingInterval"));
        startModeTitle.setText(bundle.getString("deviceInfo.startMode"));
        reuseTitle.setText(bundle.getString("deviceInfo.reuse"));
        temporaryReportTitle.setText(bundle.getString("deviceInfo.temporaryPDF"));
        tripCodeTitle.setText(bundle.getString("deviceInfo.tripCode"));
        tripDescriptionTitle.setText(bundle.getString("deviceInfo.tripDescription"));
        batteryTitle.setText(bundle.getString("deviceInfo.battery"));
        deviceStatusTitle.setText(bundle.getString("deviceInfo.loggingStatus"));
        startDelayTitle.setText(bundle.getString("deviceInfo.startDelay"));
        timedStartTitle.setText(bundle.getString("deviceInfo.timedStart"));
        pauseFunctionTitle.setText(bundle.getString("deviceInfo.allowPause"));
        setupTimeTitle.setText(bundle.getString("deviceInfo.setupTime"));
        timeZoneTitle.setText(bundle.getString("deviceInfo.timeZone"));
    }


    /**
     * Ties each value label's text one way to a view-model property, so later setter calls on the
     * view models redraw the labels without touching the controller. The parameters shadow the
     * static fields but receive those same objects from initialize.
     */
    private void initBind(DeviceInfoViewModel deviceInfoViewModel, TripInfoViewModel tripInfoViewModel, DeviceSetViewModel deviceSetViewModel) {
        deviceSn.textProperty().bind(deviceInfoViewModel.deviceSnProperty());
        deviceType.textProperty().bind(deviceSetViewModel.productModelProperty());
        collectInterval.textProperty().bind(deviceInfoViewModel.collectIntervalProperty());
        startMode.textProperty().bind(deviceInfoViewModel.startModeProperty());
        reuse.textProperty().bind(deviceInfoViewModel.reuseProperty());
        temporaryReport.textProperty().bind(deviceInfoViewModel.temporaryReportProperty());
        setupTime.textProperty().bind(deviceInfoViewModel.configTimeProperty());
        battery.textProperty().bind(deviceInfoViewModel.batteryProperty());
        deviceStatus.textProperty().bind(deviceInfoViewModel.deviceStatusProperty());
        startDelay.textProperty().bind(deviceInfoViewModel.startDelayProperty());
        timeZone.textProperty().bind(deviceInfoViewModel.timeZoneProperty());
        pauseFunction.textProperty().bind(deviceInfoViewModel.pauseFunctionProperty());
        tripDescription.textProperty().bind(tripInfoViewModel.tripDescProperty());
        tripCode.textProperty().bind(tripInfoViewModel.tripCodeProperty());
        timedStart.textProperty().bind(deviceInfoViewModel.timedStartProperty());

        // 绑定定时启动标签和值的显示/隐藏
        timedStartTitle.visibleProperty().bind(deviceInfoViewModel.showTimedStartProperty());
        // Binding managed as well as visible makes a hidden row give up its layout space instead
        // of leaving a gap.
        timedStartTitle.managedProperty().bind(deviceInfoViewModel.showTimedStartProperty());

        timedStart.visibleProperty().bind(deviceInfoViewModel.showTimedStartProperty());
        timedStart.managedProperty().bind(deviceInfoViewModel.showTimedStartProperty());

        // 绑定启动延迟标签和值的显示/隐藏（与定时启动相反）
        startDelayTitle.visibleProperty().bind(deviceInfoViewModel.showTimedStartProperty().not());
        // Start delay uses the negated flag, so exactly one of start delay and timed start is
        // shown at any time.
        startDelayTitle.managedProperty().bind(deviceInfoViewModel.showTimedStartProperty().not());

        startDelay.visibleProperty().bind(deviceInfoViewModel.showTimedStartProperty().not());
        startDelay.managedProperty().bind(deviceInfoViewModel.showTimedStartProperty().not());
    }


    /**
     * Reads the three stored parts of the current record and writes display text into the static
     * view models. setHistoryId must have run first; the query results are dereferenced directly,
     * so each query is expected to return an object for a valid ID.
     */
    public static void updateDeviceInfo() {
        if (historyId <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load data.");
            return;
        }
        // 从 Repository 获取数据
        DeviceInfoDTO infoDTO = DeviceDataRepository.queryDeviceInfo(historyId);
        TripInfoDTO dto = DeviceDataRepository.queryTripInfo(historyId);
        DeviceSetDTO setDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);

        // The device ID and model come from the settings row, the remaining device fields from the
        // info row.
        deviceInfoViewModel.setDeviceSn(setDTO.getDeviceId());
        deviceSetViewModel.setProductModel(setDTO.getProductModel());
        //是否显示秒（0 为不显示）
        int intervalSeconds = setDTO.getSecondInterval();
        //记录间隔（秒）
        int collectIntervalSeconds = infoDTO.getCollectInterval();
        //启动延迟（秒）
        int startDelaySeconds = infoDTO.getStartDelay();
        //格式化换算
        String intervalFormatted = formatDuration(collectIntervalSeconds,intervalSeconds);
        // Example: 600 seconds with a flag of 0 gives 00H10M; 928 seconds with a nonzero flag
        // gives 00H15M28S.
        deviceInfoViewModel.setCollectInterval(intervalFormatted);
        deviceInfoViewModel.setStartMode(getStartModeMessage(infoDTO.getStartMode()));
        deviceInfoViewModel.setReuse(getReuseMessage(infoDTO.getReuse()));
        deviceInfoViewModel.setTemporaryReport(getTemporaryReportMessage(infoDTO.getTemporaryReport()));
        // Battery level is shown as its plain number, with no unit added.
        deviceInfoViewModel.setBattery(String.valueOf(infoDTO.getBatteryLevel()));
        int loggingStatusCode = infoDTO.getDeviceStatus();
        int deviceCode = setDTO.getDeviceCode();
        // The status text depends on both the logging status and the device code, because status 2
        // reads differently for special models.
        String deviceStatusMessage = getDeviceStatusMessage(loggingStatusCode, deviceCode);
        deviceInfoViewModel.setDeviceStatus(deviceStatusMessage);
        int startMode = infoDTO.getStartMode();
        // Code 8 is the same code that getStartModeMessage maps to its timing text.
        boolean isTimedStart = startMode == 8;
        // Timed start is shown only when the seconds flag is nonzero; with a flag of 0, a code-8
        // record still shows its delay as a duration.
        boolean isShowTimedStart = (intervalSeconds != 0) && isTimedStart;
        deviceInfoViewModel.setShowTimedStart(isShowTimedStart);

        if (isShowTimedStart) {
            // --- 定时启动时间计算 ---
            LocalDateTime configTime = setDTO.getConfigTime(); // 获取设备设置时间
            // The timed start is the setup time plus the delay: setup at 10:00:00 with a delay of
            // 5400 seconds gives 11:30:00 before time-zone conversion and formatting. A zero delay
            // falls back to --, like a missing setup time.
            if (configTime != null && startDelaySeconds > 0) {
                // 计算实际启动时间
                LocalDateTime timedStartTime = configTime.plusSeconds(startDelaySeconds);
                // 按当前时区和日期格式显示
                String pattern = DateFormatManager.getInstance().getFormatString();
                deviceInfoViewModel.setTimedStart(DateFormatManager.getInstance().convertToDisplayTime(timedStartTime).format(DateTimeFormatter.ofPattern(pattern)));
            } else {
                // 如果缺少必要信息（如配置时间），显示默认值
                deviceInfoViewModel.setTimedStart("--");
            }
        } else {
            // Only one of the two fields is written per call; the hidden one keeps its earlier
            // text.
            deviceInfoViewModel.setStartDelay(formatDuration(startDelaySeconds,intervalSeconds));
        }

        // The time zone is shown as the string form of the stored value, without formatting.
        deviceInfoViewModel.setTimeZone(String.valueOf(infoDTO.getTimeZone()));
        deviceInfoViewModel.setPauseFunction(getPauseFunctionMessage(infoDTO.getPauseFunction()));

        LocalDateTime startTime = setDTO.getConfigTime();
        // Kept unformatted so updateDateFormatDisplay can redo the conversion when the date format
        // changes.
        deviceInfoViewModel.setStartTimeRaw(startTime); // 存储原始时间

        if (startTime != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            // 格式化前进行时间转换
            String displayTime = DateFormatManager.getInstance().convertToDisplayTime(startTime).format(formatter);
            deviceInfoViewModel.setConfigTime(displayTime);
        } else {
            // A record with no setup time shows --.
            deviceInfoViewModel.setConfigTime("--");
        }
        // Trip description and code come straight from the trip row without translation.
        tripInfoViewModel.setTripDesc(dto.getTripDesc());
        tripInfoViewModel.setTripCode(dto.getTripCode());


    }


    /**
     * 把分钟转换成 XXH：XXM
     */
    public static String formatInterval(int totalMinutes) {
        // Example: 135 minutes gives 2 and 15, printed as 02H15M; hours are not capped, so 1500
        // minutes gives 25H00M.
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return String.format("%02dH%02dM", hours, minutes);
    }

    /**
     * 把秒转换
     *
     * @param totalSeconds 记录间隔总秒数（单位：秒）
     * @param isSecond     是否显示秒
     *                     0 - 不显示秒（例如 "00H10M"）
     *                     1 - 显示秒（例如 "00H15M28S"）
     * @return 格式化后的时间字符串
     */
    public static String formatDuration(int totalSeconds, int isSecond) {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so 01H02M05S, or 01H02M
        // with a flag of 0; hours do not wrap at 24, so 90000 seconds gives 25H00M.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60; // 余数秒数再除以60得到分钟数
        int seconds = totalSeconds % 60;          // 余数秒数即为剩余的秒数

        // 如果不需要显示秒，则通过 isSecond 为 0 来控制，输出 "00H10M"
        if (isSecond == 0) {
            return String.format("%02dH%02dM", hours, minutes);
        } else {
            // Any nonzero flag, not only 1, selects the form with seconds.
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        }
    }
    /**
     * 根据当前历史记录的设备型号更新设备图片
     */
    public void updateDeviceStatusImageOldHistory(boolean isConnected) {
        // Loads the record again by the static historyId; the info row only decides whether a
        // picture is sought, while the code and type come from the settings row.
        DeviceInfoDTO infoDTO = DeviceDataRepository.queryDeviceInfo(historyId);
        DeviceSetDTO setDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        
        // 如果设备已连接且有数据，显示适当的设备图片
        String deviceImage = DISCONNECT_DEVICE_IMAGE;
        
        // A disconnected device or a record with no info row keeps the disconnect picture.
        if (isConnected && infoDTO != null) {
            // 从设备信息中获取设备代码和类型
            Integer deviceCode = (setDTO != null) ? setDTO.getDeviceCode() : null;
            String deviceType = (setDTO != null) ? setDTO.getDeviceType() : null;
            
            // 如果是64，优先通过 deviceType 匹配设备名称
            if (deviceCode != null && deviceCode == 64 && deviceType != null && !deviceType.isBlank()) {
                String byType = matchDeviceImageByType(deviceType);
                if (byType != null) {
                    deviceImage = byType;
                }
            }
            
            // 如果按 type 的匹配未成功，则走枚举映射
            if (deviceImage.equals(DISCONNECT_DEVICE_IMAGE) && deviceCode != null) {
                // A null model from the enum lookup leaves the disconnect picture in place.
                ProductModelEnum productModel = ProductModelEnum.getProductModelByCode(deviceCode);
                if (productModel != null) {
                    switch (productModel) {
                        case FRESH_TAG_1: deviceImage = DEVICE_IMAGE_FRESH_TAG_1; break;
                        case FRESH_TAG_1D: deviceImage = DEVICE_IMAGE_FRESH_TAG_1D; break;
                        case FRESH_TAG_1E: deviceImage = DEVICE_IMAGE_FRESH_TAG_1E; break;
                        case FRESH_TAG_1U: deviceImage = DEVICE_IMAGE_FRESH_TAG_1U; break;
                        case FRESH_TAG_10T: deviceImage = DEVICE_IMAGE_FRESH_TAG_10T; break;
                        case FRESH_TAG_10TH: deviceImage = DEVICE_IMAGE_FRESH_TAG_10TH; break;
                        case THERMIS_LOG_1: deviceImage = DEVICE_IMAGE_THERMIS_LOG_1; break;
                        case THERMIS_LOG_10T: deviceImage = DEVICE_IMAGE_THERMIS_LOG_10T; break;
                        case THERMIS_LOG_10TH: deviceImage = DEVICE_IMAGE_THERMIS_LOG_10TH; break;
                        case TAG_PLUS_TH: deviceImage = DEVICE_IMAGE_TAG_PLUS; break;
                        case FRESH_KEEPER_1: deviceImage = DEVICE_IMAGE_FRESH_KEEPER_1; break;
                        case FRESH_KEEPER_IUT: deviceImage = DEVICE_IMAGE_FRESH_KEEPER_IUT; break;
                        case ATLAS_LOG_30: deviceImage = DEVICE_IMAGE_ATLAS_LOG_30; break;
                        case ATLAS_LOG_60: deviceImage = DEVICE_IMAGE_ATLAS_LOG_60; break;
                        case ATLAS_LOG_90: deviceImage = DEVICE_IMAGE_ATLAS_LOG_90; break;
                        case ATLAS_LOG_200: deviceImage = DEVICE_IMAGE_ATLAS_LOG_200; break;
                        case ATLAS_LOG_TH: deviceImage = DEVICE_IMAGE_ATLAS_LOG_TH; break;
                        case ATLAS_LOG_IUT: deviceImage = DEVICE_IMAGE_ATLAS_LOG_IUT; break;
                        case IRON_TAG_1: deviceImage = DEVICE_IMAGE_IRON_TAG_1; break;
                        case IRON_TAG_100: deviceImage = DEVICE_IMAGE_IRON_TAG_100; break;
                        case IRON_TAG_200: deviceImage = DEVICE_IMAGE_IRON_TAG_200; break;
                        case Atlas_Pro_T: deviceImage = DEVICE_IMAGE_ATLAS_PRO_T; break;
                        case Atlas_Pro_TH: deviceImage = DEVICE_IMAGE_ATLAS_PRO_TH; break;
                        case Atlas_Pro_IUT: deviceImage = DEVICE_IMAGE_ATLAS_PRO_IUT; break;
                        // Enum models with no case here show the disconnect picture.
                        default: deviceImage = DISCONNECT_DEVICE_IMAGE;
                    }
                }
            }
        }
        
        // A new Image is built from the URL on each call, so the file is loaded again every time.
        deviceStatusImage.setImage(new Image(deviceImage));
    }

    /**
     * Lowercases and strips everything but ASCII letters and digits, so "Atlas Log-TH" becomes
     * atlaslogth and can match the map key.
     */
    private String normalize(String s) {
        return s.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Sorting the characters makes the comparison ignore their order: both "udl21" and "21udl"
     * become 12dlu.
     */
    private String sortLetters(String s) {
        char[] arr = s.toCharArray();
        Arrays.sort(arr);
        return new String(arr);
    }

    // 忽略字母顺序，按字符组成匹配设备类型
    private String matchDeviceImageByType(String deviceType) {
        // A null type returns null, which the caller treats as no match.
        if (deviceType == null) return null;
        String key = sortLetters(normalize(deviceType));
        // Each key is sorted again on every pass; the first entry whose sorted characters equal
        // the sorted input wins, otherwise null is returned.
        for (Map.Entry<String, String> entry : TYPE_LETTER_MAP.entrySet()) {
            if (key.equals(sortLetters(entry.getKey()))) return entry.getValue();
        }
        return null;
    }
    /**
     * Maps start-mode codes 1, 2 and 8 to localized text and any other code to --; the switch
     * unboxes its argument, so a null code throws NullPointerException.
     */
    private static String getStartModeMessage(Integer startMode) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (startMode) {
            case 1:
                return bundle.getString("deviceInfo.content.startMode.button");
            case 2:
                return bundle.getString("deviceInfo.content.startMode.software");
            case 8:
                return bundle.getString("deviceInfo.content.startMode.timing");
            default:
                return "--";
        }
    }

    /**
     * Status 2 is handled before the switch because its text depends on the model; codes 1, 3, 4,
     * 252 and 254 then map to fixed texts and anything else to --.
     */
    private static String getDeviceStatusMessage(Integer status, Integer deviceCode) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        
        // 最高优先级：检查USB模式
        if (status == 2) {
            // 特殊型号显示 USB 记录状态，其他型号显示工作中
            if (ProductModelEnum.isSpecialModel(deviceCode)) {
                return bundle.getString("deviceInfo.content.loggingStatus.usb");
            } else {
                // Non-special models in status 2 share the working text with code 252.
                return bundle.getString("deviceInfo.content.loggingStatus.working");
            }
        }
        
        // 其他状态处理
        switch (status) {
            case 1:
                return bundle.getString("deviceInfo.content.loggingStatus.button");
            case 3:
                return bundle.getString("deviceInfo.content.loggingStatus.auto");
            case 4:
                return bundle.getString("deviceInfo.content.loggingStatus.software");
            case 252:
                return bundle.getString("deviceInfo.content.loggingStatus.working");
            case 254:
                return bundle.getString("deviceInfo.content.loggingStatus.noPower");
            default:
                return "--";
        }
    }

    /**
     * 0 and 1 map to the no and yes texts and every other value shows --; the pause and reuse
     * helpers below follow the same pattern.
     */
    private static String getTemporaryReportMessage(Integer pdf) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (pdf) {
            case 0:
                return bundle.getString("deviceInfo.content.temporaryPDF.no");
            case 1:
                return bundle.getString("deviceInfo.content.temporaryPDF.yes");
            default:
                return "--";
        }
    }

    /**
     * Same 0/1 mapping as the temporary report flag, using the allow-pause keys.
     */
    private static String getPauseFunctionMessage(Integer pause) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (pause) {
            case 0:
                return bundle.getString("deviceInfo.content.allowPause.no");
            case 1:
                return bundle.getString("deviceInfo.content.allowPause.yes");
            default:
                return "--";
        }
    }

    /**
     * Same 0/1 mapping, using the reuse keys; as in the other message helpers, a null flag throws
     * on unboxing.
     */
    private static String getReuseMessage(Integer reuse) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (reuse) {
            case 0:
                return bundle.getString("deviceInfo.content.reuse.no");
            case 1:
                return bundle.getString("deviceInfo.content.reuse.yes");
            default:
                return "--";
        }
    }
    /**
     * Stores the ID for every instance and for the static updateDeviceInfo, then redraws the
     * picture as if the device were connected; the text fields are not refreshed here, so
     * updateDeviceInfo has to be called separately.
     */
    public void setHistoryId(int historyId) {
        HistoryMainContentController.historyId = historyId;
        // 设置历史记录ID后更新设备图片
        updateDeviceStatusImageOldHistory(true);
    }


}
