/*
 * Shows the information of one connected logger device in a JavaFX panel and keeps it current.
 * Labels are bound once to view-model properties, and updateDeviceInfo fills those properties from
 * the device, trip and settings DTOs, turning raw codes into translated text. Language and
 * date-format listeners registered in initialize re-run the text and time formatting when either
 * setting changes. The reload button reopens the HID device, reads settings, info, alarm and trip
 * data through ConfigService, and hands results to PageLoad on the FX thread. A background Task
 * then reads the data packets behind a progress dialog, and the device is closed in a finally
 * block.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.SceneContext;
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
import com.example.usbconfig.viewModel.DataPointViewModel;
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
import javafx.scene.layout.ColumnConstraints;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.hid4java.HidDevice;

/**
 * Controller for the device information panel; it also acts as a language listener so every
 * translated label can be rebuilt when the locale changes.
 */
@Slf4j
public class OldMainContentController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private BorderPane borderPane;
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
    @FXML
    private ImageView deviceStatusImage;
    @FXML
    private Label timeZone;
    @FXML
    private Label deviceInfoTitle;
    @FXML
    private Label deviceSnTitle;
    @FXML
    private Label collectIntervalTitle;
    @FXML
    private Label startModeTitle;
    @FXML
    private Label reuseTitle;
    @FXML
    private Label temporaryReportTitle;
    @FXML
    private Label tripDescriptionTitle;
    @FXML
    private Label batteryTitle;
    @FXML
    private Label deviceStatusTitle;
    @FXML
    private Label startDelayTitle;
    @FXML
    private Label pauseFunctionTitle;
    @FXML
    private Label startTimeTitle;
    @FXML
    private Label deviceTypeTitle;
    @FXML
    private Label timeZoneTitle;
    @FXML
    private Button reloading;
    @FXML
    private Button stopRecoding;
    @FXML
    private ColumnConstraints titleColumn;

    private OldGraphController oldGraphController;
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();
    /**
     * Only the device-info and trip-info models are bound to labels in initBind, so only their
     * setters change what the panel shows.
     */
    private DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    private DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();
    private TripInfoViewModel tripInfoViewModel = new TripInfoViewModel();
    /**
     * Taken from ConfigContext once, when the controller is constructed, and used by the stop
     * button; loadDeviceData looks the service up again on each reload instead.
     */
    private ConfigService configService = ConfigContext.getConfigService();
    private CommonResult<TripCodeInfoDTO> tripCode;


    /**
     * Shown whenever no device picture applies: at start, after clearing, after a language change,
     * and as the fallback in image selection. getResource returns null for a missing resource, so
     * the file must be on the classpath or construction throws.
     */
    private final String DISCONNECT_DEVICE_IMAGE = getClass().getResource("/assets/image/deviceImage/disconnect.png").toExternalForm();

    /**
     * Each device picture URL is resolved once when the class loads, so a missing resource makes
     * class initialization fail rather than a later lookup.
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

    // Atlas Log 系列
    private static final String DEVICE_IMAGE_ATLAS_LOG_30 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-30 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-TH (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_60 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-60 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_90 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-90 (1)@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_LOG_200 = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Log-200 (1)@2x.png").toExternalForm();

    // Iron Tag 系列
    private static final String DEVICE_IMAGE_IRON_TAG_1 = OldMainContentController.class.getResource("/assets/image/deviceImage/IRON TAG 1@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_IRON_TAG_100 = OldMainContentController.class.getResource("/assets/image/deviceImage/IRON TAG 100@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_IRON_TAG_200 = OldMainContentController.class.getResource("/assets/image/deviceImage/IRON TAG 200@2x.png").toExternalForm();

    /**
     * All three variants share one picture; they are kept as separate constants so the map below
     * and the switch in updateDeviceStatusImageOld can name each variant.
     */
    private static final String DEVICE_IMAGE_ATLAS_PRO_T   = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_PRO_TH  = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_PRO_IUT = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();


    /** 标准化后的设备类型到图片的映射（匹配时再对 key 做字符排序） */
    private static final Map<String,String> TYPE_LETTER_MAP = Map.ofEntries(
            Map.entry("tagplust",        DEVICE_IMAGE_TAG_PLUS),
            Map.entry("tagplusth",       DEVICE_IMAGE_TAG_PLUS),
            Map.entry("freshtag1",       DEVICE_IMAGE_FRESH_TAG_1),
            Map.entry("freshtag1d",      DEVICE_IMAGE_FRESH_TAG_1D),
            Map.entry("freshtag1e",      DEVICE_IMAGE_FRESH_TAG_1E),
            Map.entry("freshtag1u",      DEVICE_IMAGE_FRESH_TAG_1U),
            Map.entry("freshtag10t",     DEVICE_IMAGE_FRESH_TAG_10T),
            Map.entry("freshtag10th",    DEVICE_IMAGE_FRESH_TAG_10TH),
            Map.entry("freshkeeper1",    DEVICE_IMAGE_FRESH_KEEPER_1),
            Map.entry("freshkeeperiut",  DEVICE_IMAGE_FRESH_KEEPER_IUT),
            Map.entry("thermislog10t",   DEVICE_IMAGE_THERMIS_LOG_10T),
            Map.entry("thermislog10th",  DEVICE_IMAGE_THERMIS_LOG_10TH),
            Map.entry("thermislog1",     DEVICE_IMAGE_THERMIS_LOG_1),
            Map.entry("atlaslog30",      DEVICE_IMAGE_ATLAS_LOG_30),
            Map.entry("atlaslog60",      DEVICE_IMAGE_ATLAS_LOG_60),
            Map.entry("atlaslog90",      DEVICE_IMAGE_ATLAS_LOG_90),
            Map.entry("atlaslog200",     DEVICE_IMAGE_ATLAS_LOG_200),
            Map.entry("atlaslogth",      DEVICE_IMAGE_ATLAS_LOG_TH),
            Map.entry("atlaslogiut",     DEVICE_IMAGE_ATLAS_LOG_IUT),
            Map.entry("irontag1",        DEVICE_IMAGE_IRON_TAG_1),
            Map.entry("irontag100",      DEVICE_IMAGE_IRON_TAG_100),
            Map.entry("irontag200",      DEVICE_IMAGE_IRON_TAG_200),
            Map.entry("atlasprot",       DEVICE_IMAGE_ATLAS_PRO_T),
            Map.entry("atlasproth",      DEVICE_IMAGE_ATLAS_PRO_TH),
            Map.entry("atlasproiut",     DEVICE_IMAGE_ATLAS_PRO_IUT)
    );


    /**
     * initialize
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // Registers the root node so other parts of the program can reach this panel through
        // FxmlContext.
        FxmlContext.setOldMainContentView(borderPane);
        // Binding happens before clearDeviceData so the empty strings written there reach the
        // labels at once.
        initBind(deviceInfoViewModel,tripInfoViewModel,deviceSetViewModel);
        clearDeviceData();
        oldGraphController = FxmlContext.getOldGraphController();
        // Registering the listener before the first updateLabels call means any later locale
        // change repeats the same label and width steps done here.
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        adjustTitleColumnWidth();
        // The start time is the only date on the panel, so date-format changes only need to
        // reformat that value.
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
    }

    /**
     * onLanguageChange
     */
    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
        adjustTitleColumnWidth();
        // The three DTOs are re-read from ConfigContext because the translated texts for start
        // mode, status, reuse and similar fields are produced only in updateDeviceInfo.
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        // If any of the three is null, only the titles and column width change and the value
        // labels keep their current text.
        if (deviceInfoDTO!= null && tripInfoDTO!= null && deviceSetDTO != null) {
            updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            // After the refresh the status picture is set to the disconnected image whatever
            // device was shown before.
            deviceStatusImage.setImage(new Image(DISCONNECT_DEVICE_IMAGE));
        }
    }

    /**
     * Reformats the start time from the raw value stored by updateDeviceInfo, so no device read is
     * needed when the format changes. With no raw value stored the label is left as it is.
     */
    private void updateDateFormatDisplay() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        LocalDateTime startTimeRaw = deviceInfoViewModel.getStartTimeRaw();
        if (startTimeRaw != null) {
            DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
            // A missing DTO passes a null time zone to the converter; a null result is shown as
            // "--".
            LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(
                    startTimeRaw,
                    deviceInfoDTO != null ? deviceInfoDTO.getTimeZone() : null
            );
            deviceInfoViewModel.setStartTime(displayTime != null ? displayTime.format(formatter) : "--");
        }
    }


    /**
     * 根据当前语言设置标题列宽度，中文宽度更窄
     */
    private void adjustTitleColumnWidth() {
        // Chinese titles take a 50 wide title column and every other language 143, matching the
        // shorter translated titles.
        boolean isChinese = "zh".equals(LanguageUtils.getCurrentLocale().getLanguage());
        titleColumn.setPrefWidth(isChinese ? 50 : 143);
    }


    /**
     * 更新所有标签的多语言文本
     *
     * @param bundle 当前语言的资源包
     */
    public void updateLabels(ResourceBundle bundle) {

        // updateLabels; ResourceBundle.getString throws MissingResourceException for an absent
        // key, so every key below must exist in each language bundle.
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

        // 按钮文字翻译
        reloading.setText(bundle.getString("deviceInfo.button.reloading"));
        stopRecoding.setText(bundle.getString("deviceInfo.button.stopRecoding"));

        // Time Zone
        timeZoneTitle.setText(bundle.getString("deviceInfo.timeZone"));

    }


    /**
     * 将界面标签与 ViewModel 的属性绑定。
     * @param deviceInfoModel 设备信息 ViewModel
     * @param tripInfoModel 行程信息 ViewModel
     * @param deviceSetModel 设备设置 ViewModel
     */
    private void initBind(DeviceInfoViewModel deviceInfoModel, TripInfoViewModel tripInfoModel, DeviceSetViewModel deviceSetModel) {
        // Bindings are one-way: a bound label's setText throws, so all value changes must go
        // through the view-model setters.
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
     * 更新设备信息的 ViewModel。
     * @param deviceInfoDTO 设备信息
     * @param tripInfoDTO 行程信息
     * @param deviceSetDTO 设备设置
     */
    public void updateDeviceInfo(DeviceInfoDTO deviceInfoDTO,TripInfoDTO tripInfoDTO,DeviceSetDTO deviceSetDTO) {

        // All three arguments must be non-null, since their getters are called without checks.
        deviceInfoViewModel.setDeviceSn(deviceInfoDTO.getDeviceSn());
        deviceInfoViewModel.setProductModel(deviceInfoDTO.getProductModel());
        // The settings flag decides the unit of the stored interval: 0 treats it as minutes, so 90
        // shows "01H30M"; any other value treats it as seconds, so 90 shows "00H01M30S".
        if (deviceSetDTO.getSecondInterval() == 0) {
            // 如果没开启秒为单位显示
            deviceInfoViewModel.setCollectInterval(formatInterval(deviceInfoDTO.getCollectInterval())); // 需要format
        } else {
            deviceInfoViewModel.setCollectInterval(formatIntervalSeconds(deviceInfoDTO.getCollectInterval())); // 需要format
        }
        deviceInfoViewModel.setStartMode(getStartModeMessage(deviceInfoDTO.getStartMode()));
        deviceInfoViewModel.setReuse(getReuseMessage(deviceInfoDTO.getReuse()));
        deviceInfoViewModel.setTemporaryReport(getTemporaryReportMessage(deviceInfoDTO.getTemporaryReport()));
        // The battery level is shown as its plain number, with no unit added.
        deviceInfoViewModel.setBattery(String.valueOf(deviceInfoDTO.getBatteryLevel()));


        // The raw status code is kept to drive both the status text and the stop button.
        int intValue = deviceInfoDTO.getDeviceStatus();
        deviceInfoViewModel.setDeviceStatus(getDeviceStatusMessage(intValue));

        // 当 deviceStatus=252 或 2 时启用 stopRecoding，否则禁用
        if (intValue == 252 || intValue == 2) {
            stopRecoding.setDisable(false);
        } else {
            stopRecoding.setDisable(true);
        }

        // The start delay is always read as minutes, whatever the seconds flag says.
        deviceInfoViewModel.setStartDelay(formatInterval(deviceInfoDTO.getStartDelay()));
        deviceInfoViewModel.setTimeZone(String.valueOf(deviceInfoDTO.getTimeZone()));
        deviceInfoViewModel.setPauseFunction(getPauseFunctionMessage(deviceInfoDTO.getPauseFunction()));
        LocalDateTime startTimeRaw = deviceInfoDTO.getStartTime();
        // Stored even when null, so updateDateFormatDisplay knows whether there is a time to
        // reformat.
        deviceInfoViewModel.setStartTimeRaw(startTimeRaw);
        if (startTimeRaw != null) {
            // The pattern comes from DateFormatManager at each call, so the current user choice is
            // used.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            LocalDateTime utcDateTime = DataInfoUtils.convertToDisplayTime(
                    startTimeRaw,
                    deviceInfoDTO.getTimeZone()
            );
            // The converter may return null, in which case "--" is shown just as for a missing
            // start time.
            String formattedTime = utcDateTime != null ? utcDateTime.format(formatter) : "--";
            deviceInfoViewModel.setStartTime(formattedTime);
        } else {
            deviceInfoViewModel.setStartTime("--");
        }

        // Trip description is copied as is; a null value is passed straight to the view model.
        tripInfoViewModel.setTripDesc(tripInfoDTO.getTripDesc());

    }


    /**
     * 将时间总分钟数格式化为字符串 "XXHXXM"
     * @param totalMinutes 总分钟数
     * @return 格式化后的字符串，例如 90 -> "01H30M"
     */
    public String formatInterval(int totalMinutes) {
        // 计算小时和分钟
        int hours = totalMinutes / 60;
        // Hours are not wrapped at 24, so 1500 minutes gives "25H00M", and 6000 or more gives
        // three hour digits. Negative input keeps its sign, so -5 gives "00H-5M".
        int minutes = totalMinutes % 60;

        // 如果需要保留两位数字，使用 %02d 进行格式化
        return String.format("%02dH%02dM", hours, minutes);
    }

    /**
     * Splits a second count into hours, minutes and seconds; for 3725, hours = 1, minutes = 125 /
     * 60 = 2, seconds = 5, giving "01H02M05S".
     */
    public String formatIntervalSeconds(int totalSeconds) {
        // 计算小时、分钟和秒钟
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        // 如果需要保留两位数字，使用 %02d 进行格式化
        return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
    }



    /**
     * 更新设备状态图像
     * @param connected 设备是否已连接
     * @param deviceInfoDTO 设备信息
     * @param deviceSetDTO 设备设置
     */
    public void updateDeviceStatusImageOld(boolean connected, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO) {
        // Starts from the disconnected picture, which is kept when the device is not connected, no
        // DTO is given, or no match is found.
        String imageUrl = DISCONNECT_DEVICE_IMAGE;  // 默认断开连接图片

        if (connected && deviceInfoDTO != null) {
            // Product code and settings-side type string are the two keys used for lookup, tried
            // in that order.
            Integer pc = deviceInfoDTO.getProductCode();
            String mark = deviceSetDTO != null ? deviceSetDTO.getDeviceType() : null;

            // 1) 优先按类型匹配图片
            if (pc != null && pc == 64 && mark != null && !mark.isBlank()) {
                String byType = matchDeviceImageByType(mark);
                if (byType != null) {
                    imageUrl = byType;
                }
            }

            // 2) 如果类型没匹配到，则退回用 productCode 的旧逻辑
            if (imageUrl.equals(DISCONNECT_DEVICE_IMAGE) && pc != null) {
                // An unknown code gives a null model, which leaves the disconnected picture in
                // place.
                ProductModelEnum model = ProductModelEnum.getProductModelByCode(pc);
                if (model != null) {
                    switch (model) {
                        case FRESH_TAG_1:         imageUrl = DEVICE_IMAGE_FRESH_TAG_1;         break;
                        case FRESH_TAG_1D:        imageUrl = DEVICE_IMAGE_FRESH_TAG_1D;  break;
                        case FRESH_TAG_1E:        imageUrl = DEVICE_IMAGE_FRESH_TAG_1E;     break;
                        case FRESH_TAG_1U:        imageUrl = DEVICE_IMAGE_FRESH_TAG_1U;      break;
                        case FRESH_TAG_10T:         imageUrl = DEVICE_IMAGE_FRESH_TAG_10T;          break;
                        case FRESH_TAG_10TH:        imageUrl = DEVICE_IMAGE_FRESH_TAG_10TH;            break;
                        case THERMIS_LOG_1:         imageUrl = DEVICE_IMAGE_THERMIS_LOG_1;           break;
                        case THERMIS_LOG_10T:        imageUrl = DEVICE_IMAGE_THERMIS_LOG_10T;             break;
                        case THERMIS_LOG_10TH:       imageUrl = DEVICE_IMAGE_THERMIS_LOG_10TH;           break;
                        case TAG_PLUS_TH:       imageUrl = DEVICE_IMAGE_TAG_PLUS;         break;
                        case FRESH_KEEPER_1:       imageUrl = DEVICE_IMAGE_FRESH_KEEPER_1;          break;
                        case FRESH_KEEPER_IUT:       imageUrl = DEVICE_IMAGE_FRESH_KEEPER_IUT;    break;
                        case ATLAS_LOG_30:       imageUrl = DEVICE_IMAGE_ATLAS_LOG_30;    break;
                        case ATLAS_LOG_60:       imageUrl = DEVICE_IMAGE_ATLAS_LOG_60;    break;
                        case ATLAS_LOG_90:       imageUrl = DEVICE_IMAGE_ATLAS_LOG_90;    break;
                        case ATLAS_LOG_200:       imageUrl = DEVICE_IMAGE_ATLAS_LOG_200;    break;
                        case ATLAS_LOG_TH:       imageUrl = DEVICE_IMAGE_ATLAS_LOG_TH;    break;
                        case ATLAS_LOG_IUT:       imageUrl = DEVICE_IMAGE_ATLAS_LOG_IUT;    break;
                        case IRON_TAG_1:       imageUrl = DEVICE_IMAGE_IRON_TAG_1;    break;
                        case IRON_TAG_100:       imageUrl = DEVICE_IMAGE_IRON_TAG_100;    break;
                        case IRON_TAG_200:       imageUrl = DEVICE_IMAGE_IRON_TAG_200;    break;
                        case Atlas_Pro_T:       imageUrl = DEVICE_IMAGE_ATLAS_PRO_T;    break;
                        case Atlas_Pro_TH:       imageUrl = DEVICE_IMAGE_ATLAS_PRO_TH;    break;
                        case Atlas_Pro_IUT:       imageUrl = DEVICE_IMAGE_ATLAS_PRO_IUT;    break;
                        // Enum constants without a picture of their own also fall back to the
                        // disconnected picture.
                        default:        imageUrl = DISCONNECT_DEVICE_IMAGE;    break;
                    }
                }
            }
        }

        // A new Image is created on every call, even when the URL is unchanged.
        deviceStatusImage.setImage(new Image(imageUrl));
    }


    /** 小写 & 去除空格、短横等非字母数字 */
    private String normalize(String s) {
        // Lower-cases using the default locale, then strips every character that is not an ASCII
        // letter or digit; "Ab-C 2" becomes "abc2". A null argument throws, so callers check for
        // null first.
        return s.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    /** 对字符串中的字符排序 */
    private String sortLetters(String s) {
        // Sorting the characters makes the comparison ignore their order: "abc2" becomes "2abc",
        // as would "c2ba".
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /**
     * 直接用设备类型匹配图片（忽略空格/连字符/大小写/顺序）
     * @param mark 来自 deviceSetDTO.getDeviceType()
     * @return 对应图片 URL，或 null（未匹配到）
     */
    private String matchDeviceImageByType(String mark) {
        // Matching compares normalized, letter-sorted strings, so case, spaces, dashes and the
        // order of characters in the type string do not matter.
        if (mark == null) return null;
        String sortedMark = sortLetters(normalize(mark));
        // The map keys are already lower-case and alphanumeric, so each key only needs sorting;
        // they are re-sorted on every call in a linear scan of all entries.
        for (var entry : TYPE_LETTER_MAP.entrySet()) {
            String sortedKey = sortLetters(entry.getKey());
            if (sortedMark.equals(sortedKey)) {
                // The first entry whose sorted key equals the sorted type string wins; the scan
                // stops there.
                return entry.getValue();
            }
        }
        // No key matched; the caller then falls back to the product-code lookup.
        return null;
    }


    /**
     * Marks the overview entry as selected in both the sidebar and the header, so both show the
     * overview page as active.
     */
    public void updateSidebarIcon() {
        SidebarController sidebarController = FxmlContext.getSidebarController();

        if (sidebarController != null) {
            ImageView overview = sidebarController.getOverview();
            // 更新 `overview` 图标为选中状态
            sidebarController.updateIcons(overview, SidebarController.OVERVIEW_SELECTED_ICON, SidebarController.OVERVIEW_ICON);
        } else {
            // A missing sidebar is logged as an error, while a missing header is skipped without
            // logging.
            LoggingUtils.error("SidebarController is not initialized.");
        }
        HeaderController headerController = FxmlContext.getHeaderController();
        if (headerController != null) {
            headerController.selectOverview();
        }
    }

    /**
     * 获取启动模式对应的显示文本
     *
     * @param startMode 整数值
     * @return 对应的显示文本
     */
    private String getStartModeMessage(Integer startMode) {
        // 获取当前语言的资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // Codes 1, 2 and 4 have texts and anything else shows "--"; a null argument throws
        // NullPointerException because the switch unboxes it.
        return switch (startMode) {
            case 1 -> bundle.getString("deviceInfo.content.startMode.button");
            case 2 -> bundle.getString("deviceInfo.content.startMode.software");
            case 4 -> bundle.getString("deviceInfo.content.startMode.timing");
            default -> "--";
        };
    }

    /**
     * 获取设备状态对应的显示文本
     *
     * @param deviceStatus 整数值
     * @return 对应的显示文本
     */
    private String getDeviceStatusMessage(Integer deviceStatus) {
        // 获取当前语言的资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // Codes 2 and 252 share the working text; other codes outside the listed ones show "--". A
        // null argument throws, as the switch unboxes it.
        return switch (deviceStatus) {
            case 1 -> bundle.getString("deviceInfo.content.loggingStatus.button");
            case 2 -> bundle.getString("deviceInfo.content.loggingStatus.working");
            case 3 -> bundle.getString("deviceInfo.content.loggingStatus.auto");
            case 4 -> bundle.getString("deviceInfo.content.loggingStatus.software");
            case 252 -> bundle.getString("deviceInfo.content.loggingStatus.working");
            case 254 -> bundle.getString("deviceInfo.content.loggingStatus.noPower");
            default -> "--";
        };
    }

    /**
     * 获取临时报表启用状态对应的文本
     *
     * @param temporaryReport 整数值
     * @return 对应的显示文本
     */
    private String getTemporaryReportMessage(Integer temporaryReport) {
        // 获取当前语言的资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // Only 0 and 1 are translated; any other value shows "--".
        return switch (temporaryReport) {
            case 0 -> bundle.getString("deviceInfo.content.temporaryPDF.no");
            case 1 -> bundle.getString("deviceInfo.content.temporaryPDF.yes");
            default -> "--";
        };
    }

    /**
     * 获取暂停功能启用状态对应的文本
     *
     * @param pauseFunction 整数值
     * @return 对应的显示文本
     */
    private String getPauseFunctionMessage(Integer pauseFunction) {
        // 获取当前语言的资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Same 0 / 1 / "--" scheme as the temporary-report text.
        return switch (pauseFunction) {
            case 0 -> bundle.getString("deviceInfo.content.allowPause.no");
            case 1 -> bundle.getString("deviceInfo.content.allowPause.yes");
            default -> "--";
        };
    }

    /**
     * 获取是否可重复使用对应的文本
     *
     * @param Reuse 整数值
     * @return 对应的显示文本
     */
    private String getReuseMessage(Integer Reuse) {
        // 获取当前语言的资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Same 0 / 1 / "--" scheme; the text is looked up from the current bundle at call time, so
        // a language change needs a fresh call.
        return switch (Reuse) {
            case 0 -> bundle.getString("deviceInfo.content.reuse.no");
            case 1 -> bundle.getString("deviceInfo.content.reuse.yes");
            default -> "--";
        };
    }


    /**
     * Re-reads all device data after a reload click. Any exception in the synchronous part,
     * including a failed reconnect, is logged, and the finally block always tries to close the
     * device.
     */
    private void loadDeviceData() {
        try {
            // Opens the device if it exists and is closed; on failure this throws, so no reads are
            // attempted.
            reconnectDevice();
            createNewLogFile("reloadLog");
            ConfigContext.setStartNum(1);
            ConfigService cfgSvc = ConfigContext.getConfigService();
            ConfigContext.getProtocolType();

            // 读取设备数据
            CommonResult<DeviceSetDTO>   setRes   = cfgSvc.readDeviceSet();
            CommonResult<DeviceInfoDTO>  infoRes  = cfgSvc.readDeviceInfo();
            CommonResult                 alarmRes = cfgSvc.readAlarmInfo();
            CommonResult<TripInfoDTO>    tripRes  = cfgSvc.readTripInfo();
            List<Integer> marks = setRes.getData().getMarkList();

            // For product code 64, the displayed model is replaced by the standard name matched
            // from the settings type string, if one is found; otherwise the model read from the
            // device is kept.
            if (infoRes.getData().getProductCode() != null && infoRes.getData().getProductCode() == 64) {
                String standardModel = DeviceInfoUtils.matchStandardDeviceType(setRes.getData().getDeviceType());
                if (standardModel != null) {
                    infoRes.getData().setProductModel(standardModel);
                }
            }

            // 1) 刷新 UI（Basic Info）
            if (infoRes.isSuccess() && setRes.isSuccess()) {
                // PageLoad updates JavaFX nodes, so the calls are queued onto the FX thread.
                Platform.runLater(() -> {
                    PageLoad.updateDeviceInfoContent(setRes, infoRes, tripRes);
                    PageLoad.updateSidContent(setRes, infoRes);
                    PageLoad.updateConfigContent(setRes, infoRes, alarmRes, tripRes);
                });
            } else {
                LoggingUtils.error("Failed to reload device data: DeviceInfoDTO or TripInfoDTO not successful.");
            }

            // 2) 最后再弹 LoadingDialog 读取数据包
            Platform.runLater(() -> {
                // The dialog is owned by the main window so it stays in front of it.
                Stage primaryStage = (Stage) SceneContext.getWindowsScene().getWindow();
                LoadingDialog loadingDialog = new LoadingDialog(primaryStage, "");
                loadingDialog.show();

                // The data-packet read runs as a Task so its progress and message can drive the
                // dialog.
                Task<CommonResult<DataInfoDTO>> dataInfoTask = cfgSvc.createReadDataInfoTask();
                loadingDialog.bindProgress(dataInfoTask.progressProperty(), dataInfoTask.messageProperty());

                // Task success handlers run on the FX thread, so graph and panel updates here need
                // no further runLater.
                dataInfoTask.setOnSucceeded(e -> {
                    CommonResult<DataInfoDTO> result = dataInfoTask.getValue();
                    if (result != null && result.isSuccess()) {
                        // Data points are flagged against the mark list from the settings read
                        // before they are graphed or saved.
                        DataInfoUtils.markDataPoints(result.getData().getDataPointList(), marks);

                        PageLoad.updateGraph(setRes, infoRes, alarmRes, result);
                        PageLoad.updateSidStaticContent(setRes, infoRes, alarmRes, result);

                        // 保存设备数据
                        DataSaver.saveDeviceData(setRes, infoRes, alarmRes, result, tripRes);
                    }
                    // The dialog closes after success whether or not the result itself reports
                    // success; an unsuccessful result updates nothing and saves nothing.
                    loadingDialog.close();
                });

                // On an exception in the task, the dialog closes and the exception is logged; no
                // UI data changes.
                dataInfoTask.setOnFailed(e -> {
                    loadingDialog.close();
                    LoggingUtils.error("读取数据包失败：", (Object) dataInfoTask.getException());
                });

                // Runs the task on a new plain thread so the packet read does not block the FX
                // thread.
                new Thread(dataInfoTask).start();
            });

        } catch (Exception e) {
            LoggingUtils.error("Error loading device data", e);  // 捕获其他异常
        } finally {
            disconnectDevice();
        }
    }
    private void createNewLogFile(String logTag) {

    }

    /**
     * Closes the device only if it exists and is open; a close error is logged, not rethrown, so
     * it never replaces an earlier exception in the caller's finally block.
     */
    private void disconnectDevice() {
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
     * 检查并重新链接设备
     */
    private void reconnectDevice() {
        // A null device or one that is already open is left alone, so this is a no-op in both
        // cases.
        HidDevice device = ConfigContext.getDevice();

        if (device != null && !device.isOpen()) {
            LoggingUtils.info("Reconnecting to device...");
            try {
                // 尝试打开设备
                device.open();
                LoggingUtils.info("Device reconnected.");
            } catch (Exception e) {
                LoggingUtils.error("Failed to reconnect to device", e);
                // Rethrown as unchecked so loadDeviceData stops before reading and its catch logs
                // the failure.
                throw new RuntimeException("Device reconnection failed.", e);
            }
        }
    }

    /**
     * 清空设备数据，将所有 ViewModel 中的数据置为空
     */
    public void clearDeviceData() {
        // Empty strings are used here, not "--", so a cleared panel shows blank fields rather than
        // placeholders.
        deviceInfoViewModel.setDeviceSn("");
        deviceInfoViewModel.setProductModel("");
        deviceInfoViewModel.setCollectInterval("");
        deviceInfoViewModel.setStartMode("");
        deviceInfoViewModel.setReuse("");
        deviceInfoViewModel.setTemporaryReport("");
        deviceInfoViewModel.setBattery("");
        deviceInfoViewModel.setDeviceStatus("");
        deviceInfoViewModel.setStartDelay("");
        deviceInfoViewModel.setPauseFunction("");
        deviceInfoViewModel.setStartTime("");
        deviceInfoViewModel.setTimeZone("");


        // The trip description is cleared with the device fields, because it is shown in the same
        // panel.
        tripInfoViewModel.setTripDesc("");

        // The picture is not bound to a view model, so it is reset directly.
        deviceStatusImage.setImage(new Image(DISCONNECT_DEVICE_IMAGE));
    }



    /**
     * 读取按钮点击事件
     * @param event 鼠标事件
     */
    public void handleReloadClick(MouseEvent event) {
        // Runs the whole reload on the event thread that delivered the click.
        loadDeviceData();
    }


    /**
     * Asks for confirmation before sending the stop command to the device.
     */
    public void stopButtonClick(MouseEvent mouseEvent) {
        // 获取资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 创建确认对话框
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // Title, content and both button texts come from the current language bundle, so the
        // dialog follows the chosen locale.
        alert.setTitle(bundle.getString("stop.alert.title"));
        alert.setHeaderText(null); // 无标题栏文本
        alert.setContentText(bundle.getString("stop.alert.content"));

        // 自定义按钮
        alert.getButtonTypes().clear(); // 清除默认按钮
        ButtonType confirmButton = new ButtonType(bundle.getString("stop.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(bundle.getString("stop.alert.button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().addAll(confirmButton, cancelButton);

        // 显示对话框并处理用户选择
        Optional<ButtonType> result = alert.showAndWait();
        // showAndWait blocks until the dialog closes; only the confirm button instance sends the
        // stop command, and cancelling or closing the window does nothing.
        if (result.isPresent() && result.get() == confirmButton) {
            // 用户点击确认
            configService.readStop();
        }
    }
}
