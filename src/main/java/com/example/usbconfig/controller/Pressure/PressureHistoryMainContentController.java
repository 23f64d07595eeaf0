/*
 * Shows the stored settings and trip description of one past pressure-logging session, selected by
 * a history id, and picks an image for the device model. The view models are static and shared:
 * the static updateDeviceInfo queries DeviceDataRepository and fills them, and the label bindings
 * made in initialize display whatever they hold. The expected order is setHistoryId first, then
 * updateDeviceInfo; with an id of zero or less, updateDeviceInfo only logs a warning. Listeners
 * for language changes and date-format changes relabel the titles and reformat the start time.
 */
package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.HeaderController;
import com.example.usbconfig.controller.SidebarController;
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

/**
 * 压力历史数据
 */
@Slf4j
public class PressureHistoryMainContentController implements Initializable, LanguageUtils.LanguageListener {
    /**
     * Root view of this content area, registered in FxmlContext during initialize.
     */
    @FXML
    private BorderPane borderPane;
    /**
     * Value labels whose text is bound in initBind, so their text changes only through the view
     * models.
     */
    @FXML
    private Label deviceSn,collectInterval,startMode,reuse,temporaryReport,startTime,tripDescription,battery,deviceStatus,startDelay,pauseFunction,deviceType;
    @FXML
    private ImageView deviceStatusImageOld;
    @FXML
    private Label timeZone;
    @FXML
    private Label deviceInfoTitle, deviceSnTitle, collectIntervalTitle, startModeTitle, reuseTitle, temporaryReportTitle, tripDescriptionTitle, batteryTitle,deviceStatusTitle,startDelayTitle,pauseFunctionTitle,startTimeTitle,deviceTypeTitle, timeZoneTitle;
    /**
     * Static so the static updateDeviceInfo can read the id that setHistoryId stored; every
     * instance of this controller shares it.
     */
    private static int historyId;
    private PressureHistoryGraphController pressureHistoryGraphController;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    /**
     * Timezone from the last updateDeviceInfo run, reused by updateDateFormatDisplay so that a
     * format change converts the start time the same way without querying again.
     */
    private static String cachedDeviceTimezone;

    private static DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    private static DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();
    private static TripInfoViewModel tripInfoViewModel = new TripInfoViewModel();
    /**
     * Serves both as the default image and as a marker in updateDeviceStatusImageOldHistory
     * meaning that no model image has been chosen yet.
     */
    private final String DISCONNECT_DEVICE_IMAGE = this.getClass().getResource("/assets/image/deviceImage/disconnect.png").toExternalForm();

    private static final String DEVICE_IMAGE_IRON_TAG_300 = PressureHistoryMainContentController.class.getResource("/assets/image/deviceImage/irontag300@2x.png").toExternalForm();
    /**
     * Keys are compared by their sorted characters in matchDeviceImageByType, not by exact text.
     */
    private static final Map<String, String> TYPE_LETTER_MAP = Map.ofEntries(
            Map.entry("irontag300", DEVICE_IMAGE_IRON_TAG_300)
    );

    /**
     * 初始化方法，绑定界面显示信息
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 注册主内容视图
        FxmlContext.setPressureHistoryMainContentView(borderPane);
        // 绑定界面显示
        initBind(deviceInfoViewModel, tripInfoViewModel, deviceSetViewModel);

        pressureHistoryGraphController = FxmlContext.getPressureHistoryGraphController();
        // 注册语言监听
        LanguageUtils.addLanguageListener(this);
        // 设置界面显示
        updateLabels(LanguageUtils.getResourceBundle());
        // 注册日期格式监听
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        // 更新主nav图标
        updateSidebarIcon();

    }

    /**
     * 语言切换时更新标签
     */
    @Override
    public void onLanguageChange() {
        // Only the title labels are redone here; value texts such as the start-mode message were
        // localized when updateDeviceInfo ran and stay in that language until it runs again.
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * Called by DateFormatManager when the date pattern changes; it rebuilds only the start-time
     * text from the raw value kept in the view model.
     */
    private void updateDateFormatDisplay() {
        DateFormatManager formatManager = DateFormatManager.getInstance();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatManager.getFormatString());
        LocalDateTime startTimeRaw = deviceInfoViewModel.getStartTimeRaw();
        // With no raw start time nothing is rewritten, so the "--" that updateDeviceInfo set
        // stays.
        if (startTimeRaw != null) {
            LocalDateTime converted = DataInfoUtils.convertToDisplayTime(startTimeRaw, cachedDeviceTimezone);
            // A failed timezone conversion shows "--" rather than a partial date.
            String formattedStart = converted != null ? converted.format(formatter) : "--";
            deviceInfoViewModel.setStartTime(formattedStart);
        }
    }

    /**
     * 方法用于更新标签
     * @param bundle 语言资源包，用于获取本地化字符串
     */
    public void updateLabels(ResourceBundle bundle) {
        //标题Info
        deviceInfoTitle.setText(bundle.getString("deviceInfo"));
        // 设备序列号
        deviceSnTitle.setText(bundle.getString("deviceInfo.deviceID"));
        // 设备类型
        deviceTypeTitle.setText(bundle.getString("deviceInfo.deviceType"));
        // 采集间隔
        collectIntervalTitle.setText(bundle.getString("deviceInfo.loggingInterval"));
        // 开启模式
        startModeTitle.setText(bundle.getString("deviceInfo.startMode"));
        // 是否重复使用
        reuseTitle.setText(bundle.getString("deviceInfo.reuse"));
        // 是否暂时报告
        temporaryReportTitle.setText(bundle.getString("deviceInfo.temporaryPDF"));
        // 旅行描述
        tripDescriptionTitle.setText(bundle.getString("deviceInfo.tripDescription"));
        // 电池状态
        batteryTitle.setText(bundle.getString("deviceInfo.battery"));
        // 采集状态
        deviceStatusTitle.setText(bundle.getString("deviceInfo.loggingStatus"));
        // 延迟开启
        startDelayTitle.setText(bundle.getString("deviceInfo.startDelay"));
        // 是否可以暂停
        pauseFunctionTitle.setText(bundle.getString("deviceInfo.allowPause"));
        // 开始时间
        startTimeTitle.setText(bundle.getString("deviceInfo.startTime"));
        // 设备时区
        timeZoneTitle.setText(bundle.getString("deviceInfo.timeZone"));
    }

    /**
     * 实时绑定数据，动态监听
     */
    private void initBind(DeviceInfoViewModel deviceInfoViewModel,  TripInfoViewModel tripInfoViewModel, DeviceSetViewModel deviceSetViewModel) {
        // 设备序列号
        deviceSn.textProperty().bind(deviceInfoViewModel.deviceSnProperty());
        // The product model is copied as stored, with no lookup in ProductModelEnum, unlike the
        // status image.
        deviceType.textProperty().bind(deviceInfoViewModel.productModelProperty());
        // 采集间隔
         collectInterval.textProperty().bind(deviceInfoViewModel.collectIntervalProperty());
        // 开启模式
         startMode.textProperty().bind(deviceInfoViewModel.startModeProperty());
        // 是否重复使用
         reuse.textProperty().bind(deviceInfoViewModel.reuseProperty());
        // 是否暂时报告
         temporaryReport.textProperty().bind(deviceInfoViewModel.temporaryReportProperty());
        // 开始时间
        startTime.textProperty().bind(deviceInfoViewModel.startTimeProperty());
        // 电池状态
        battery.textProperty().bind(deviceInfoViewModel.batteryProperty());
        // 采集状态
         deviceStatus.textProperty().bind(deviceInfoViewModel.deviceStatusProperty());
        // 延迟开启
         startDelay.textProperty().bind(deviceInfoViewModel.startDelayProperty());
        // 设备时区
        timeZone.textProperty().bind(deviceInfoViewModel.timeZoneProperty());
        // 是否可以暂停
         pauseFunction.textProperty().bind(deviceInfoViewModel.pauseFunctionProperty());
          //旅行描述
          tripDescription.textProperty().bind(tripInfoViewModel.tripDescProperty());
    }

    /**
     * 更新设备信息
     */
    public static void updateDeviceInfo() {

        // Guards against running before setHistoryId has stored a positive id.
        if (historyId <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load data.");
            return;
        }
        // 根据历史记录ID获取设备信息
        DeviceInfoDTO oldDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        // 获取旅行信息
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(historyId);
        // The settings row is read only to decide whether the stored collect interval is in
        // minutes or seconds.
        DeviceSetDTO deviceSetInfo = DeviceDataRepository.queryDeviceSetInfoOld(historyId);

        //设置设备序列号
        deviceInfoViewModel.setDeviceSn(oldDeviceInfo.getDeviceSn());
        deviceInfoViewModel.setProductModel(oldDeviceInfo.getProductModel());
        //设置采集间隔
        if(deviceSetInfo == null || deviceSetInfo.getSecondInterval() == 0){
            // No settings row, or a secondInterval of 0, means the interval is read as minutes, so
            // 5 becomes "00H05M"; otherwise the same 5 is read as seconds and becomes "00H00M05S".
            deviceInfoViewModel.setCollectInterval(formatInterval(oldDeviceInfo.getCollectInterval()));
        }else{
            deviceInfoViewModel.setCollectInterval(formatIntervalSeconds(oldDeviceInfo.getCollectInterval()));
        }
        //设置模式
        deviceInfoViewModel.setStartMode(getStartModeMessage(oldDeviceInfo.getStartMode()));
        //设置是否重复使用
        deviceInfoViewModel.setReuse(getReuseMessage(oldDeviceInfo.getReuse()));
        //设置是否暂时报告
        deviceInfoViewModel.setTemporaryReport(getTemporaryReportMessage(oldDeviceInfo.getTemporaryReport()));
        //设置电池状态
        deviceInfoViewModel.setBattery(String.valueOf(oldDeviceInfo.getBatteryLevel()));
        //设置采集状态
        deviceInfoViewModel.setDeviceStatus(getDeviceStatusMessage(oldDeviceInfo.getDeviceStatus()));
        //设置延迟开启
        deviceInfoViewModel.setStartDelay(formatInterval(oldDeviceInfo.getStartDelay()));
        // Cached before the start time is formatted so that later date-format changes can repeat
        // the same conversion.
        String deviceTimezone = oldDeviceInfo.getTimeZone();
        cachedDeviceTimezone = deviceTimezone;
        //设置设备时区
        deviceInfoViewModel.setTimeZone(String.valueOf(deviceTimezone));
        //设置是否可以暂停
        deviceInfoViewModel.setPauseFunction(getPauseFunctionMessage(oldDeviceInfo.getPauseFunction()));
        //设置开始时间
        LocalDateTime rawStartTime = oldDeviceInfo.getStartTime();
        // The unformatted value is kept so that updateDateFormatDisplay can reformat it without
        // going back to the repository.
        deviceInfoViewModel.setStartTimeRaw(rawStartTime);
        if (rawStartTime != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            // The stored time is shifted into display time using the device timezone, then
            // formatted with the current user-selected pattern.
            LocalDateTime converted = DataInfoUtils.convertToDisplayTime(rawStartTime, deviceTimezone);
            String formattedTime = converted != null ? converted.format(formatter) : "--";
            deviceInfoViewModel.setStartTime(formattedTime);
        } else {
            deviceInfoViewModel.setStartTime("--");
        }
        //设置旅行描述
        if (tripInfo != null) {
            // A trip row that exists is shown as stored, even if its description is null or empty;
            // "--" is used only when the row is missing.
            String tripDesc = tripInfo.getTripDesc();
            tripInfoViewModel.setTripDesc(tripDesc);
        }else {
            // 如果旅行信息为空，设置默认值
            tripInfoViewModel.setTripDesc("--");
        }
    }

    /**
     * 将采集间隔的分钟数转换为小时和分钟的字符串表示。
     * 例如，总分钟数为 90，代表 1 小时 30 分钟，输出结果为 "01H30M"。
     *
     * @param totalMinutes 总分钟数，表示采集间隔的持续时间。
     * @return 小时和分钟的字符串表示，格式如 "01H30M"。
     */
    public static String formatInterval(int totalMinutes) {
        // Hours are not wrapped at 24: 1500 minutes gives 25 and 0, shown as "25H00M".
        int hours = totalMinutes / 60; // 计算小时数
        int minutes = totalMinutes % 60; // 计算剩余的分钟数
        return String.format("%02dH%02dM", hours, minutes);
    }

    /**
     * 将采集间隔的秒数转换为小时、分钟和秒的字符串表示。
     * 例如，总秒数为 3661，代表 1 小时 1 分钟 1 秒，输出结果为 "01H01M01S"。
     *
     * @param totalSeconds 总秒数，表示采集间隔的持续时间。
     * @return 小时、分钟和秒的字符串表示，格式如 "01H01M01S"。
     */
    public static String formatIntervalSeconds(int totalSeconds) {
        // For 90 seconds: 90/3600 = 0 hours, (90%3600)/60 = 1 minute, 90%60 = 30 seconds, giving
        // "00H01M30S".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
    }

    /**
     * 根据传入的状态判断，显示对应的设备状态图像。
     * @param isConnected 状态
     *
     */
    public void updateDeviceStatusImageOldHistory(boolean isConnected) {
        // Both queries use the shared historyId at call time, so this must run after the id is
        // set, as setHistoryId does.
        DeviceInfoDTO info = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO settings = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        String imageUrl = DISCONNECT_DEVICE_IMAGE;

        if (!isConnected || info == null) {
            imageUrl = DISCONNECT_DEVICE_IMAGE;
        } else {
            Integer code = info.getProductCode();
            String type = settings != null ? settings.getDeviceType() : null;

            // The loose match on the type name from the settings is tried only for product code 64
            // with a non-blank type.
            if (code != null && code == 64 && type != null && !type.isBlank()) {
                String matchedImage = matchDeviceImageByType(type);
                if (matchedImage != null) {
                    imageUrl = matchedImage;
                }
            }

            // Still holding the default image means the name match was skipped or failed, so the
            // product code decides through ProductModelEnum; any model other than IRON_TAG_300, or
            // an unknown code, keeps the default image.
            if (imageUrl.equals(DISCONNECT_DEVICE_IMAGE)) {
                if (code != null) {
                    ProductModelEnum model = ProductModelEnum.getProductModelByCode(code);
                    if (model != null) {
                        switch (model) {
                            case IRON_TAG_300 -> imageUrl = DEVICE_IMAGE_IRON_TAG_300;
                            default -> imageUrl = DISCONNECT_DEVICE_IMAGE;
                        }
                    }
                }
            }
        }
        // The chosen value is a URL string from getResource, which the Image constructor loads.
        deviceStatusImageOld.setImage(new Image(imageUrl));
    }

    /**
     * Lowercases, then drops every character that is not a letter or digit, so "Iron-Tag 300"
     * becomes "irontag300".
     */
    private String normalize(String input) {
        return input.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Sorting the characters makes the comparison ignore order: "irontag300" becomes "003aginort".
     */
    private String sortLetters(String input) {
        char[] chars = input.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /**
     * 根据msgType中特定的字母匹配对应的设备图像
     * 如果没有找到对应的图像，返回null
     */
    private String matchDeviceImageByType(String msgType) {
        // Returns null both for a null type and for no match; the caller treats null as keeping
        // its current image.
        if (msgType == null) {
            return null;
        }
        String normalizedInput = normalize(msgType);
        String sortedInput = sortLetters(normalizedInput);

        // Any arrangement of a key's letters and digits matches, so "TAG-IRON 300" and
        // "IronTag300" both map to the irontag300 image.
        for (Map.Entry<String, String> entry : TYPE_LETTER_MAP.entrySet()) {
            if (sortedInput.equals(sortLetters(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 更新左侧导航栏图标
     * 将概览图标设置为选中状态
     */
    public void updateSidebarIcon() {
        // Marks the overview entry as selected in both the sidebar and the header; a missing
        // sidebar is logged as an error, a missing header is skipped without logging.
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

    // 开启模式Message
    private static String getStartModeMessage(Integer startMode) {
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // Codes are single values rather than flags, so 3 or any unlisted code shows "--".
        return switch (startMode) {
            case 1 -> messages.getString("deviceInfo.content.startMode.button");
            case 2 -> messages.getString("deviceInfo.content.startMode.software");
            case 4 -> messages.getString("deviceInfo.content.startMode.timing");
            default -> "--";
        };
    }
    // 采集状态Message
    private static String getDeviceStatusMessage(Integer deviceStatus) {
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // Several codes share one message: 2, 240 and 252 all show "working", and 4 and 0x90 both
        // show "software"; anything unlisted shows "--".
        return switch (deviceStatus) {
            case 1 -> messages.getString("deviceInfo.content.loggingStatus.button");
            case 2 -> messages.getString("deviceInfo.content.loggingStatus.working");
            case 3 -> messages.getString("deviceInfo.content.loggingStatus.auto");
            case 4, 0x90 -> messages.getString("deviceInfo.content.loggingStatus.software");
            case 252, 240 -> messages.getString("deviceInfo.content.loggingStatus.working");
            case 254 -> messages.getString("deviceInfo.content.loggingStatus.noPower");
            default -> "--";
        };
    }
    // 是否暂时报告Message
    private static String getTemporaryReportMessage(Integer temporaryReport) {
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // Only 0 and 1 are recognized; any other value, such as 2, shows "--".
        return switch (temporaryReport) {
            case 0 -> messages.getString("deviceInfo.content.temporaryPDF.no");
            case 1 -> messages.getString("deviceInfo.content.temporaryPDF.yes");
            default -> "--";
        };
    }
    // 是否可以暂停Message
    private static String getPauseFunctionMessage(Integer pauseFunction) {
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // Same 0/1 mapping as the other yes/no fields, with "--" for anything else.
        return switch (pauseFunction) {
            case 0 -> messages.getString("deviceInfo.content.allowPause.no");
            case 1 -> messages.getString("deviceInfo.content.allowPause.yes");
            default -> "--";
        };
    }
    // 是否重复使用Message
    private static String getReuseMessage(Integer reuse) {
        ResourceBundle messages = LanguageUtils.getResourceBundle();
        // Same 0/1 mapping, with "--" for any other stored value.
        return switch (reuse) {
            case 0 -> messages.getString("deviceInfo.content.reuse.no");
            case 1 -> messages.getString("deviceInfo.content.reuse.yes");
            default -> "--";
        };
    }

    /**
     * Refreshes only the status image, passing true so the image follows the stored model; the
     * text fields change only when updateDeviceInfo is called.
     */
    public void setHistoryId(int historyId) {
        PressureHistoryMainContentController.historyId = historyId;
        updateDeviceStatusImageOldHistory(true);
    }
}
