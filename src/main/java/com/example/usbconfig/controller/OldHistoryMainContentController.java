/*
 * Shows one stored history record's device details in a JavaFX pane. Labels are bound once to
 * three view models held in static fields, and the static updateDeviceInfo method fills those
 * models from repository rows for the static historyId, so the labels change through binding
 * alone. setHistoryId must run before updateDeviceInfo, which otherwise logs a warning and leaves
 * the labels as they were. setHistoryId also picks the device picture: first by matching the
 * stored device type text against a letter-sorted key table for product code 64, then by the
 * product model enum, and otherwise a disconnected picture. Title labels follow language changes,
 * and the start time is re-rendered on date-format changes from the kept raw time and the cached
 * device time zone.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.util.DataInfoUtils;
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
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OldHistoryMainContentController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private BorderPane historyMainContentView;

    /**
     * Value labels; initBind binds the text of each of them, so calling setText on one directly
     * would throw while the binding is in place.
     */
    @FXML
    private Label deviceSn, collectInterval, startMode, reuse, temporaryReport,
            startTime, tripDescription, battery, deviceStatus, startDelay, pauseFunction, deviceType;
    @FXML
    private ImageView deviceStatusImage;

    /**
     * Title labels get their text from the resource bundle in updateLabels; timeZone is the one
     * value label in this group and is bound in initBind instead.
     */
    @FXML
    private Label timeZone, deviceInfoTitle, deviceSnTitle, collectIntervalTitle, startModeTitle, reuseTitle, temporaryReportTitle,
            tripDescriptionTitle, batteryTitle, deviceStatusTitle, startDelayTitle, pauseFunctionTitle, startTimeTitle, deviceTypeTitle, timeZoneTitle;

    /** The History id. */
    private static int historyId;
    /**
     * Looked up from the shared context during initialize, so it is null before that runs.
     */
    private OldHistoryGraphController oldHistoryGraphController;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    /**
     * Time zone of the last record loaded by updateDeviceInfo; updateDateFormatDisplay reuses it
     * so that a format change converts the same raw start time with the same zone.
     */
    private static String cachedDeviceTimezone;
    /**
     * The view models are static so the static updateDeviceInfo can write to them without an
     * instance; the labels of every instance that ran initBind observe these same objects.
     */
    private static DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    private static DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();
    private static TripInfoViewModel tripInfoViewModel = new TripInfoViewModel();

    /**
     * Absolute resource paths resolve from the classpath root, so the class used for the lookup
     * does not change the result; a missing file makes getResource return null and toExternalForm
     * throw, failing construction here or class initialization for the static constants below.
     */
    private final String DISCONNECT_DEVICE_IMAGE = getClass().getResource("/assets/image/deviceImage/disconnect.png").toExternalForm();

    /**
     * External-form URL strings, ready to hand to the Image constructor in
     * updateDeviceStatusImageOldHistory.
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
    private static final String DEVICE_IMAGE_ATLAS_PRO_T = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    /**
     * The three variants of this model share one picture file.
     */
    private static final String DEVICE_IMAGE_ATLAS_PRO_TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_PRO_IUT = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_UDL_11 = OldMainContentController.class.getResource("/assets/image/deviceImage/rgk11@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_UDL_21 = OldMainContentController.class.getResource("/assets/image/deviceImage/rgk21@2x.png").toExternalForm();

    /**
     * Keys hold only lowercase letters and digits, the same shape normalize produces;
     * matchDeviceImageByType compares them after sorting their characters, so keys must stay
     * distinct once sorted, because Map.ofEntries gives no defined iteration order to decide
     * between two equal sorted keys. Several keys may map to one picture.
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
            Map.entry("atlasproiut", DEVICE_IMAGE_ATLAS_PRO_IUT)
    );

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // Publishes the root pane so other controllers can reach this view through the shared
        // context.
        FxmlContext.setOldHistoryMainContentView(historyMainContentView);
        initBind(deviceInfoViewModel, tripInfoViewModel, deviceSetViewModel);
        oldHistoryGraphController = FxmlContext.getOldHistoryGraphController();
        // Registering makes onLanguageChange run on each later switch; the direct updateLabels
        // call covers the language already active.
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        // Only the start time carries a date, so a format change re-renders just that value.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        updateSidebarIcon();
    }

    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * Re-formats the start time from the raw LocalDateTime kept in the view model, so no database
     * query is needed; before any record is loaded the raw value is null and nothing changes.
     */
    private void updateDateFormatDisplay() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        LocalDateTime startTimeRaw = deviceInfoViewModel.getStartTimeRaw();
        if (startTimeRaw != null) {
            LocalDateTime time = DataInfoUtils.convertToDisplayTime(startTimeRaw, cachedDeviceTimezone);
            // A conversion that yields null shows the placeholder --, the same as updateDeviceInfo
            // does.
            deviceInfoViewModel.setStartTime(time != null ? time.format(formatter) : "--");
        }
    }

    /**
     * Update UI with the current language.
     * @param bundle The current ResourceBundle.
     */
    public void updateLabels(ResourceBundle bundle) {
        // Each key must exist in the bundle, or getString throws MissingResourceException and the
        // remaining titles are not set.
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
        timeZoneTitle.setText(bundle.getString("deviceInfo.timeZone"));
    }

    /**
     * One-way bindings: later changes to the view model properties reach the labels with no
     * further calls, including changes made from static code.
     */
    private void initBind(DeviceInfoViewModel deviceInfoModel, TripInfoViewModel tripInfoModel, DeviceSetViewModel deviceSetModel) {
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
     * Load historical data from the database and update the view models.
     */
    public static void updateDeviceInfo() {
        // historyId starts at 0 and only setHistoryId changes it, so this guard fires when no
        // record has been chosen yet.
        if (historyId <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load data.");
            return;
        }
        
        // Fetch data from the DeviceDataRepository
        DeviceInfoDTO deviceInfoDto = DeviceDataRepository.queryOldDeviceInfo(historyId);
        // May be null; the trip description then falls back to -- below.
        TripInfoDTO tripInfoDto = DeviceDataRepository.queryTripInfo(historyId);
        // May be null; the interval branch below treats a missing settings row like a zero
        // secondInterval.
        final DeviceSetDTO deviceSetDto = DeviceDataRepository.queryDeviceSetInfoOld(historyId);

        // Update ViewModels (which will update the Labels via binding)
        deviceInfoViewModel.setDeviceSn(deviceInfoDto.getDeviceSn());
        // deviceInfoDto is read without a null check, so the query must return a row for any id
        // that passes the guard above.
        deviceInfoViewModel.setProductModel(deviceInfoDto.getProductModel());
        // A settings row with a nonzero secondInterval means the stored interval counts seconds,
        // so 90 becomes 00H01M30S; otherwise it counts minutes, so 90 becomes 01H30M.
        if(deviceSetDto == null || deviceSetDto.getSecondInterval() == 0){
            deviceInfoViewModel.setCollectInterval(formatInterval(deviceInfoDto.getCollectInterval()));
        }else{
            deviceInfoViewModel.setCollectInterval(formatIntervalSeconds(deviceInfoDto.getCollectInterval()));
        }
        // The message helpers switch on boxed Integers, so each of these DTO values must be
        // non-null; a switch on a null Integer throws NullPointerException.
        deviceInfoViewModel.setStartMode(getStartModeMessage(deviceInfoDto.getStartMode()));
        deviceInfoViewModel.setReuse(getReuseMessage(deviceInfoDto.getReuse()));
        deviceInfoViewModel.setTemporaryReport(getTemporaryReportMessage(deviceInfoDto.getTemporaryReport()));
        // The level is shown as its plain number with no unit or scaling.
        deviceInfoViewModel.setBattery(String.valueOf(deviceInfoDto.getBatteryLevel()));
        deviceInfoViewModel.setDeviceStatus(getDeviceStatusMessage(deviceInfoDto.getDeviceStatus()));
        // Start delay is always read as minutes, whatever secondInterval says.
        deviceInfoViewModel.setStartDelay(formatInterval(deviceInfoDto.getStartDelay()));

        // Cache the device timezone for date format updates
        String timeZone = deviceInfoDto.getTimeZone();
        // Kept for updateDateFormatDisplay, which has no DTO to read the zone from.
        cachedDeviceTimezone = timeZone;
        // String.valueOf turns a null zone into the text null instead of throwing.
        deviceInfoViewModel.setTimeZone(String.valueOf(timeZone));

        deviceInfoViewModel.setPauseFunction(getPauseFunctionMessage(deviceInfoDto.getPauseFunction()));

        LocalDateTime startTime = deviceInfoDto.getStartTime();
        // Stored even when null, so updateDateFormatDisplay skips re-formatting for a record
        // without a start time.
        deviceInfoViewModel.setStartTimeRaw(startTime);
        if (startTime != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            // Converts the stored time for display using this record's zone, the same call
            // updateDateFormatDisplay makes later.
            LocalDateTime time = DataInfoUtils.convertToDisplayTime(startTime, timeZone);
            String formattedStartTime = time != null ? time.format(formatter) : "--";
            deviceInfoViewModel.setStartTime(formattedStartTime);
        } else {
            deviceInfoViewModel.setStartTime("--");
        }
        
        // A missing trip row shows the placeholder instead of keeping the previous record's
        // description.
        if (tripInfoDto != null) {
            String tripDesc = tripInfoDto.getTripDesc();
            tripInfoViewModel.setTripDesc(tripDesc);
        } else {
            tripInfoViewModel.setTripDesc("--");
        }
    }

    /**
     * 将总分钟数转换为 00H00M 格式
     * @param totalMinutes 总分钟数
     * @return 格式化后的 00H00M 字符串
     */
    public static String formatInterval(int totalMinutes) {
        // Example: 135 gives 2 hours and 15 minutes, so 02H15M; 6000 gives 100H00M, since %02d
        // pads short values but never cuts long ones.
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return String.format("%02dH%02dM", hours, minutes); // 使用02d确保两位数输出，前面补0
    }

    /**
     * 将总秒数转换为 00H00M00S 格式
     * @param totalSeconds 总秒数
     * @return 格式化后的 00H00M00S 字符串
     */
    public static String formatIntervalSeconds(int totalSeconds) {
        // Example: 3725 gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 125 / 60 = 2 minutes and
        // 3725 % 60 = 5 seconds, so 01H02M05S.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
    }

    /**
     * Updates the device status image in the device details view based on the device's
     * connection status and type. Uses database queries for status information.
     *
     * @param isConnected true if the device is connected, false otherwise.
     */
    public void updateDeviceStatusImageOldHistory(boolean isConnected) {
        // Queries the repository on each call rather than reading the view models, so it works
        // even before updateDeviceInfo has run for this id.
        DeviceInfoDTO deviceInfoDto = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO deviceSetDto = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        // The disconnected picture is the starting value, and the checks below replace it only on
        // a match.
        String imagePath = DISCONNECT_DEVICE_IMAGE;
        if (isConnected && deviceInfoDto != null) {
            Integer productCode = deviceInfoDto.getProductCode();
            // Without a settings row there is no device type, so the type match is skipped.
            String deviceType = deviceSetDto != null ? deviceSetDto.getDeviceType() : null;
            // prioritize matching by deviceType for product code 64
            if (productCode != null && productCode == 64 && deviceType != null && !deviceType.isBlank()) {
                // Example: a device type of Atlas-Log TH normalizes to atlaslogth and matches that
                // key after sorting; a null result leaves the default so the enum lookup below
                // runs.
                String matched = matchDeviceImageByType(deviceType);
                if (matched != null) {
                    imagePath = matched;
                }
            }
            // Still holding the default means the type match was skipped or found nothing, and the
            // product code then picks the picture through the enum.
            if (imagePath.equals(DISCONNECT_DEVICE_IMAGE)) {
                if (productCode != null) {
                    ProductModelEnum productModel = ProductModelEnum.getProductModelByCode(productCode);
                    // A null model keeps the disconnected picture even though the device counts as
                    // connected.
                    if (productModel != null) {
                        switch (productModel) {
                            case FRESH_TAG_1: imagePath = DEVICE_IMAGE_FRESH_TAG_1; break;
                            case FRESH_TAG_1D: imagePath = DEVICE_IMAGE_FRESH_TAG_1D; break;
                            case FRESH_TAG_1E: imagePath = DEVICE_IMAGE_FRESH_TAG_1E; break;
                            case FRESH_TAG_1U: imagePath = DEVICE_IMAGE_FRESH_TAG_1U; break;
                            case FRESH_TAG_10T: imagePath = DEVICE_IMAGE_FRESH_TAG_10T; break;
                            case FRESH_TAG_10TH: imagePath = DEVICE_IMAGE_FRESH_TAG_10TH; break;
                            case THERMIS_LOG_1: imagePath = DEVICE_IMAGE_THERMIS_LOG_1; break;
                            case THERMIS_LOG_10T: imagePath = DEVICE_IMAGE_THERMIS_LOG_10T; break;
                            case THERMIS_LOG_10TH: imagePath = DEVICE_IMAGE_THERMIS_LOG_10TH; break;
                            case TAG_PLUS_TH: imagePath = DEVICE_IMAGE_TAG_PLUS; break;
                            case FRESH_KEEPER_1: imagePath = DEVICE_IMAGE_FRESH_KEEPER_1; break;
                            case FRESH_KEEPER_IUT: imagePath = DEVICE_IMAGE_FRESH_KEEPER_IUT; break;
                            case ATLAS_LOG_30: imagePath = DEVICE_IMAGE_ATLAS_LOG_30; break;
                            case ATLAS_LOG_60: imagePath = DEVICE_IMAGE_ATLAS_LOG_60; break;
                            case ATLAS_LOG_90: imagePath = DEVICE_IMAGE_ATLAS_LOG_90; break;
                            case ATLAS_LOG_200: imagePath = DEVICE_IMAGE_ATLAS_LOG_200; break;
                            case ATLAS_LOG_TH: imagePath = DEVICE_IMAGE_ATLAS_LOG_TH; break;
                            case ATLAS_LOG_IUT: imagePath = DEVICE_IMAGE_ATLAS_LOG_IUT; break;
                            case IRON_TAG_1: imagePath = DEVICE_IMAGE_IRON_TAG_1; break;
                            case IRON_TAG_100: imagePath = DEVICE_IMAGE_IRON_TAG_100; break;
                            case IRON_TAG_200: imagePath = DEVICE_IMAGE_IRON_TAG_200; break;
                            case Atlas_Pro_T: imagePath = DEVICE_IMAGE_ATLAS_PRO_T; break;
                            case Atlas_Pro_TH: imagePath = DEVICE_IMAGE_ATLAS_PRO_TH; break;
                            case Atlas_Pro_IUT: imagePath = DEVICE_IMAGE_ATLAS_PRO_IUT; break;
                            // Models with no case here also show the disconnected picture while
                            // connected.
                            default:
                                imagePath = DISCONNECT_DEVICE_IMAGE;
                                break;
                        }
                    }
                }
            }
        } else {
            // Reached when the caller reports no connection or the record has no device row.
            imagePath = DISCONNECT_DEVICE_IMAGE;
        }
        // The single-argument Image constructor loads the picture from the URL string before
        // returning.
        deviceStatusImage.setImage(new Image(imagePath));
    }
    
    // 辅助方法：将字符串规范化（只保留小写字母和数字）
    private String normalize(String s) {
        // Lowercases and then strips every character that is not an ASCII letter or digit;
        // example: Atlas Log-30 becomes atlaslog30.
        return s.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    // 辅助方法：对字符串中的字符排序
    private String sortLetters(String s) {
        // Sorting makes the comparison ignore character order: atlaslog30 and log30atlas both sort
        // to the same string.
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    // 按 deviceType 匹配图片（忽略字符顺序、大小写和符号）
    private String matchDeviceImageByType(String deviceType) {
        if (deviceType == null) return null;
        // The input key is built once, but each of the 25 map keys is sorted again on every call.
        String key = sortLetters(normalize(deviceType));
        for (Map.Entry<String, String> entry : TYPE_LETTER_MAP.entrySet()) {
            if (key.equals(sortLetters(entry.getKey()))) {
                return entry.getValue();
            }
        }
        // Null tells the caller to fall back to the product code lookup.
        return null;
    }

    /**
     * Updates the sidebar icons to reflect the currently selected page.
     * <p>
     * This method sets the overview icon as selected in the sidebar.
     * If the {@code SidebarController} is not initialized, an error will be logged.
     * </p>
     */
    public void updateSidebarIcon() {
        // Marks the overview entry as selected, since this pane is shown under it.
        SidebarController sidebarController = FxmlContext.getSidebarController();
        if (sidebarController != null) {
            sidebarController.updateIcons(sidebarController.getOverview(),
                    SidebarController.OVERVIEW_SELECTED_ICON,
                    SidebarController.OVERVIEW_ICON);
        } else {
            // Only logged; the header update below still runs.
            LoggingUtils.error("SidebarController is not initialized.");
        }
        HeaderController headerController = FxmlContext.getHeaderController();
        // A missing header controller is skipped without logging.
        if (headerController != null) {
            headerController.selectOverview();
        }
    }

    /**
     * Known modes are 1, 2 and 4; anything else shows --. The text comes from the bundle active at
     * call time, and onLanguageChange updates only the titles, so these values stay in the old
     * language until updateDeviceInfo runs again.
     */
    private static String getStartModeMessage(Integer startMode) {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        return switch (startMode) {
            case 1 -> resourceBundle.getString("deviceInfo.content.startMode.button");
            case 2 -> resourceBundle.getString("deviceInfo.content.startMode.software");
            case 4 -> resourceBundle.getString("deviceInfo.content.startMode.timing");
            default -> "--";
        };
    }
    /**
     * Codes 2 and 252 both show the working text; unknown codes show --.
     */
    private static String getDeviceStatusMessage(Integer deviceStatus) {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        return switch (deviceStatus) {
            case 1 -> resourceBundle.getString("deviceInfo.content.loggingStatus.button");
            case 2 -> resourceBundle.getString("deviceInfo.content.loggingStatus.working");
            case 3 -> resourceBundle.getString("deviceInfo.content.loggingStatus.auto");
            case 4 -> resourceBundle.getString("deviceInfo.content.loggingStatus.software");
            case 252 -> resourceBundle.getString("deviceInfo.content.loggingStatus.working");
            case 254 -> resourceBundle.getString("deviceInfo.content.loggingStatus.noPower");
            default -> "--";
        };
    }
    /**
     * Only 0 and 1 have text; other values show --.
     */
    private static String getTemporaryReportMessage(Integer temporaryReport) {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        return switch (temporaryReport) {
            case 0 -> resourceBundle.getString("deviceInfo.content.temporaryPDF.no");
            case 1 -> resourceBundle.getString("deviceInfo.content.temporaryPDF.yes");
            default -> "--";
        };
    }
    /**
     * Only 0 and 1 have text; other values show --.
     */
    private static String getPauseFunctionMessage(Integer pauseFunction) {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        return switch (pauseFunction) {
            case 0 -> resourceBundle.getString("deviceInfo.content.allowPause.no");
            case 1 -> resourceBundle.getString("deviceInfo.content.allowPause.yes");
            default -> "--";
        };
    }
    /**
     * Only 0 and 1 have text; other values show --.
     */
    private static String getReuseMessage(Integer reuse) {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        return switch (reuse) {
            case 0 -> resourceBundle.getString("deviceInfo.content.reuse.no");
            case 1 -> resourceBundle.getString("deviceInfo.content.reuse.yes");
            default -> "--";
        };
    }

    /**
     * Sets the history ID and refreshes the device image.
     *
     * @param historyId The ID of the history record to display.
     */
    public void setHistoryId(int historyId) {
        // Writes the static field, so the new id is seen by updateDeviceInfo and by every
        // instance.
        OldHistoryMainContentController.historyId = historyId;
        // Always passes true, so the picture comes from the stored record alone and not from any
        // live connection state.
        updateDeviceStatusImageOldHistory(true);
    }

}
