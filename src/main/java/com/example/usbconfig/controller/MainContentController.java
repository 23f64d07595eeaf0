package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.SceneContext;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripCodeInfoDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.enums.ProtocolType;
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
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.hid4java.HidDevice;

/**
 * Main content view controller class responsible for displaying and managing device information interface.
 * It handles device information display, status image update, interval formatting and sidebar icon update functions.
 */
@Slf4j
public class MainContentController implements Initializable , LanguageUtils.LanguageListener {

    ConfigService configService = ConfigContext.getConfigService();
    /**
     * The main border pane layout container.
     */
    @FXML
    private BorderPane borderPane;

    /**
     * Label displaying the device serial number.
     */
    @FXML
    private Label deviceSn;

    /**
     * Label displaying the device collect interval.
     */
    @FXML
    private Label collectInterval;

    /**
     * Label displaying the start mode of the device.
     */
    @FXML
    private Label startMode;

    /**
     * Label displaying whether the device can be reused.
     */
    @FXML
    private Label reuse;

    /**
     * Label displaying temporary report information.
     */
    @FXML
    private Label temporaryReport;

    /**
     * Label displaying setup time or last configuration time.
     */
    @FXML
    private Label setupTime;

    /**
     * Label displaying trip description information.
     */
    @FXML
    private Label tripDescription;

    /**
     * Label displaying trip code information.
     */
    @FXML
    private Label tripCode;

    /**
     * Label displaying battery status information.
     */
    @FXML
    private Label battery;

    /**
     * Label displaying current device status.
     */
    @FXML
    private Label deviceStatus;

    /**
     * Label displaying the start delay of the device.
     */
    @FXML
    private Label startDelay;

    @FXML
    private Label timedStart;


    /**
     * Label displaying whether the device can pause.
     */
    @FXML
    private Label pauseFunction;

    /**
     * Label displaying device type information.
     */
    @FXML
    private Label deviceType;

    /**
     * Image displaying the device status icon.
     */
    @FXML
    private ImageView deviceStatusImage;

    /**
     * Label displaying the time zone.
     */
    @FXML
    private Label timeZone;

    /**
     * Label displaying the device information title.
     */
    @FXML
    private Label deviceInfoTitle;

    /**
     * Label displaying the SN title.
     */
    @FXML
    private Label deviceSnTitle;

    /**
     * Label displaying the collect interval title.
     */
    @FXML
    private Label collectIntervalTitle;

    /**
     * Label displaying the start mode title.
     */
    @FXML
    private Label startModeTitle;

    /**
     * Label displaying the reuse title.
     */
    @FXML
    private Label reuseTitle;

    /**
     * Label displaying the temporary report title.
     */
    @FXML
    private Label temporaryReportTitle;

    /**
     * Label displaying the trip description title.
     */
    @FXML
    private Label tripDescriptionTitle;

    /**
     * Label displaying the trip code title.
     */
    @FXML
    private Label tripCodeTitle;

    /**
     * Label displaying the battery title.
     */
    @FXML
    private Label batteryTitle;

    /**
     * Label displaying the device status title.
     */
    @FXML
    private Label deviceStatusTitle;

    /**
     * Label displaying the start delay title.
     */
    @FXML
    private Label startDelayTitle;

    @FXML
    private Label timedStartTitle;

    /**
     * Label displaying the pause function title.
     */
    @FXML
    private Label pauseFunctionTitle;

    /**
     * Label displaying the setup time title.
     */
    @FXML
    private Label setupTimeTitle;

    /**
     * Label displaying the device type title.
     */
    @FXML
    private Label deviceTypeTitle;

    /**
     * Label displaying the time zone title.
     */
    @FXML
    private Label timeZoneTitle;

    /**
     * Button used to reload the device.
     */
    @FXML
    private Button reloading;

    /**
     * Button used to stop device recording.
     */
    @FXML
    private Button stopRecoding;

    /**
     * Graph controller responsible for processing related operations on the graph.
     */
    private GraphController graphController;

    /**
     * Data point view model.
     */
    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();

    /**
     * Device Set view model.
     */
    private DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();

    /**
     * Device Info view model.
     */
    private DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();

    /**
     * Trip Info view model.
     */
    private TripInfoViewModel tripInfoViewModel = new TripInfoViewModel();

    /**
     * Default image path when device status is disconnected.
     */
    private final String DISCONNECT_DEVICE_IMAGE = this.getClass().getResource("/assets/image/deviceImage/disconnect.png").toExternalForm();

    private static final String DEVICE_IMAGE_FRESH_TAG_1 =  OldMainContentController.class.getResource("/assets/image/deviceImage/Fresh Tag 1@2x.png").toExternalForm();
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
    private static final String DEVICE_IMAGE_ATLAS_PRO_TH = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_ATLAS_PRO_IUT = OldMainContentController.class.getResource("/assets/image/deviceImage/Atlas Pro@2x.png").toExternalForm();
    /**
     * New product model images.
     */
    private static final String DEVICE_IMAGE_UDL_11 = OldMainContentController.class.getResource("/assets/image/deviceImage/rgk11@2x.png").toExternalForm();
    private static final String DEVICE_IMAGE_UDL_21 = OldMainContentController.class.getResource("/assets/image/deviceImage/rgk21@2x.png").toExternalForm();


    /**
     * Mapping of device types to image URLs.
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

    /**
     * Initialization method to initialize the FXML view and configure the UI components.
     *
     * @param location       The location used to resolve relative paths for the root object, or null if unknown.
     * @param resourceBundle The resources used to localize the root object, or null if not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        // This registers the view before binding and clearing, so the shared context holds it by
        // the time the other controllers look it up.
        FxmlContext.setMainContentView(borderPane);
        initBind(deviceInfoViewModel, tripInfoViewModel, deviceSetViewModel);
        // Must run after initBind: the labels are bound to the view-model properties, so clearing
        // the view model blanks them.
        clearDeviceData(); // Clear all device information.
        graphController = FxmlContext.getGraphController();
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        updateSidebarIcon(); // Select the overview entry in the sidebar and header.

        // === Timed start controls ===
        // Initially hidden; removed from layout until needed to avoid fixed blank space
        timedStartTitle.setVisible(false);
        timedStartTitle.setManaged(false);
        timedStart.setVisible(false);
        timedStart.setManaged(false);
    }

    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());

        DeviceInfoDTO deviceInfoDto = ConfigContext.getDeviceInfoDTO();
        TripCodeInfoDTO tripInfoDto = ConfigContext.getTripCodeInfoDTO();
        TripInfoDTO tripInfo = ConfigContext.getTripInfoDTO();
        DeviceSetDTO deviceSetDto = ConfigContext.getDeviceSetDTO();
        // Nothing is refreshed until all four DTOs exist, meaning before the first device read
        // only the titles are translated.
        if (deviceInfoDto == null || tripInfo == null || tripInfoDto == null || deviceSetDto == null) {
            return;
        }
        updateDeviceInfo(deviceInfoDto, tripInfo, deviceSetDto);
        // Reset the status image
        deviceStatusImage.setImage(new Image(DISCONNECT_DEVICE_IMAGE));
    }

    /**
     * Update date format display when date format changes.
     */
    private void updateDateFormatDisplay() {
        // Registered as a DateFormatManager listener in initialize, so it runs on every format
        // change.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        LocalDateTime originalDateTime = deviceInfoViewModel.getStartTimeRaw();
        if (originalDateTime != null) {
            DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
            // Convert to display time using device timezone, then format
            LocalDateTime displayDateTime = DataInfoUtils.convertToDisplayTime(
                    originalDateTime,
                    deviceInfo != null ? deviceInfo.getTimeZone() : null
            );
            // This reformats the stored raw time using the device's own time zone, whereas
            // updateDeviceInfo formats it through DateFormatManager.convertToDisplayTime. The
            // value set here goes to startTime, which no label in this class binds to.
            deviceInfoViewModel.setStartTime(displayDateTime != null ? displayDateTime.format(formatter) : "--");
        }
    }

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
        reloading.setText(bundle.getString("deviceInfo.button.reloading"));
        stopRecoding.setText(bundle.getString("deviceInfo.button.stopRecoding"));
        timeZoneTitle.setText(bundle.getString("deviceInfo.timeZone"));
    }

    /**
     * Initializes data binding for JavaFX labels in the user interface.
     * <p>
     * This method binds the view model properties of deviceInfoViewModel and tripInfoViewModel to their respective UI components,
     * enabling automatic UI updates whenever the view model properties change.
     *
     * @param deviceInfoViewModel The view model containing device information properties.
     * @param tripInfoViewModel   The view model containing trip information properties.
     * @param deviceSetViewModel  The view model containing device setting information properties.
     */
    private void initBind(DeviceInfoViewModel deviceInfoViewModel, TripInfoViewModel tripInfoViewModel, DeviceSetViewModel deviceSetViewModel) {
        // Bind the view model properties to their corresponding UI labels to enable auto-updating the UI
        // when the properties change.
        this.deviceSn.textProperty().bind(deviceInfoViewModel.deviceSnProperty());
        this.deviceType.textProperty().bind(deviceInfoViewModel.productModelProperty());
        this.collectInterval.textProperty().bind(deviceInfoViewModel.collectIntervalProperty());
        this.startMode.textProperty().bind(deviceInfoViewModel.startModeProperty());
        this.reuse.textProperty().bind(deviceInfoViewModel.reuseProperty());
        this.temporaryReport.textProperty().bind(deviceInfoViewModel.temporaryReportProperty());
        this.setupTime.textProperty().bind(deviceInfoViewModel.configTimeProperty());
        this.battery.textProperty().bind(deviceInfoViewModel.batteryProperty());
        this.deviceStatus.textProperty().bind(deviceInfoViewModel.deviceStatusProperty());
        this.startDelay.textProperty().bind(deviceInfoViewModel.startDelayProperty());
        this.timeZone.textProperty().bind(deviceInfoViewModel.timeZoneProperty());
        this.pauseFunction.textProperty().bind(deviceInfoViewModel.pauseFunctionProperty());
        this.tripDescription.textProperty().bind(tripInfoViewModel.tripDescProperty());
        this.tripCode.textProperty().bind(tripInfoViewModel.tripCodeProperty());
        this.timedStart.textProperty().bind(deviceInfoViewModel.timedStartProperty());
    }

    /**
     * Update device information display
     */
    public void updateDeviceInfo(DeviceInfoDTO dataPointDto, TripInfoDTO tripInfoDTO, DeviceSetDTO deviceSetDTO) {

        this.deviceInfoViewModel.setDeviceSn(deviceSetDTO.getDeviceId());
        this.deviceInfoViewModel.setProductModel(deviceSetDTO.getProductModel());
        Integer secondInterval = deviceSetDTO.getSecondInterval();
        Integer newCollectInterval = dataPointDto.getCollectInterval();

        this.deviceInfoViewModel.setCollectInterval(formatDuration(newCollectInterval, secondInterval));

        this.deviceInfoViewModel.setStartMode(getStartModeMessage(dataPointDto.getStartMode()));

        this.deviceInfoViewModel.setReuse(getReuseMessage(dataPointDto.getReuse()));

        this.deviceInfoViewModel.setTemporaryReport(getTemporaryReportMessage(dataPointDto.getTemporaryReport()));

        this.deviceInfoViewModel.setBattery(String.valueOf(dataPointDto.getBatteryLevel()));

        Integer deviceStatusResult = dataPointDto.getDeviceStatus();

        Integer type = deviceSetDTO.getDeviceCode();

        this.deviceInfoViewModel.setDeviceStatus(getDeviceStatusMessage(deviceStatusResult, type));
        // The stop-recording button is enabled only for status 0xFC, the value
        // getDeviceStatusMessage reports as recording. A null status would throw when it is
        // unboxed here.
        if (deviceStatusResult == 0xFC) {
            this.stopRecoding.setDisable(false);
        } else {
            this.stopRecoding.setDisable(true);
        }

        // Decide mode by startMode value:
        boolean timedMode;
        // A start mode of 8 is the value getStartModeMessage shows as timing start. This flag only
        // takes effect in the branch where secondInterval is non-zero.
        timedMode = (dataPointDto.getStartMode() == 8);
        // === Mode decision & visibility toggle for Start Delay vs Timed Start ===
        if (secondInterval == 0) {
            // startDelay mode
            startDelayTitle.setVisible(true);
            startDelayTitle.setManaged(true);
            startDelay.setVisible(true);
            startDelay.setManaged(true);

            timedStartTitle.setVisible(false);
            timedStartTitle.setManaged(false);
            timedStart.setVisible(false);
            timedStart.setManaged(false);

            // display start delay converted to minutes -> format "xxHxxM"
            Integer startDelayRawS = dataPointDto.getStartDelay();
            // The delay is passed in minutes, so formatInterval's argument is minutes despite its
            // name. Example: 5400 s becomes 90, which shows as "01H30M". Integer division drops
            // leftover seconds, so 59 s shows as "00H00M".
            this.deviceInfoViewModel.setStartDelay(formatInterval(startDelayRawS / 60));
        } else {
            // timedStart mode (temporal control) or direct duration display
            startDelayTitle.setVisible(false);
            startDelayTitle.setManaged(false);
            startDelay.setVisible(false);
            startDelay.setManaged(false);

            timedStartTitle.setVisible(true);
            timedStartTitle.setManaged(true);
            timedStart.setVisible(true);
            timedStart.setManaged(true);

            // Timed start: only relevant when a startDelaySeconds > 0 and timedMode is active
            if (timedMode && dataPointDto.getStartDelay() > 0L) {
                LocalDateTime baseConfigTime = deviceSetDTO.getConfigTime(); // configured time
                if (baseConfigTime != null) {
                    LocalDateTime displayTime = baseConfigTime.plusSeconds(dataPointDto.getStartDelay());
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
                    this.deviceInfoViewModel.setTimedStart(DateFormatManager.getInstance().convertToDisplayTime(displayTime).format(formatter));
                } else {
                    // With no config time there is no base to add the delay to, so a placeholder
                    // is shown.
                    this.deviceInfoViewModel.setTimedStart("--"); // fallback if configTime missing
                }
            } else {
                // If not in timed mode, or startDelay == 0, display start delay as normal duration
                int startDelayRaw = dataPointDto.getStartDelay();
                // Here secondInterval is non-zero, so the duration always includes seconds. For
                // example, 3725 s shows as "01H02M05S".
                this.deviceInfoViewModel.setTimedStart(formatDuration(startDelayRaw, secondInterval));
            }
        }

        this.deviceInfoViewModel.setTimeZone(String.valueOf(dataPointDto.getTimeZone()));

        this.deviceInfoViewModel.setPauseFunction(getPauseFunctionMessage(dataPointDto.getPauseFunction()));

        LocalDateTime configTime = deviceSetDTO.getConfigTime();
        // The unformatted time is kept so updateDateFormatDisplay can re-render it when the date
        // format changes, without re-reading the device.
        this.deviceInfoViewModel.setStartTimeRaw(configTime); // Store original for format update when the date format changes

        if (configTime != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            String formattedTime = DateFormatManager.getInstance().convertToDisplayTime(configTime).format(formatter);
            this.deviceInfoViewModel.setConfigTime(formattedTime);
        } else {
            this.deviceInfoViewModel.setConfigTime("--");
        }
        this.tripInfoViewModel.setTripDesc(tripInfoDTO.getTripDesc());
        this.tripInfoViewModel.setTripCode(tripInfoDTO.getTripCode());
    }


    /**
     * Splits whole minutes into hours and minutes. For example, 125 gives "02H05M". The hour field
     * widens past two digits once the value reaches 6000.
     */
    public String formatInterval(int totalSeconds) {
        int hours = totalSeconds / 60;     // Calculate the hours
        int minutes = totalSeconds % 60;   // Calculate the minutes
        return String.format("%02dH%02dM", hours, minutes);
    }

    /**
     * Formats the collect interval and start delay intelligently.
     * If secondInterval == 0, return hours and minutes only.
     * Otherwise, return hours, minutes and seconds.
     */
    public String formatDuration(int totalSeconds, int secondInterval) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        if (secondInterval == 0) {
            // Hours and minutes only
            return String.format("%02dH%02dM", hours, minutes);
        } else {
            // Hours, minutes and seconds
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        }
    }


    /**
     * Update device status image
     */
    public void updateDeviceStatusImage(boolean isDeviceInfoEmpty, DeviceInfoDTO dataPointDto, DeviceSetDTO deviceSetDTO) {
        String imageUrl = DISCONNECT_DEVICE_IMAGE;// Default disconnected state
        // Only a true flag with device info present picks a model image; every other case shows
        // the disconnected image.
        if (isDeviceInfoEmpty) {
            if (dataPointDto != null) {
                Integer deviceCode = deviceSetDTO != null ? deviceSetDTO.getDeviceCode() : null;  // Use deviceCode from DeviceSetDTO
                String deviceTypeRaw = deviceSetDTO != null ? deviceSetDTO.getDeviceType() : null;

                // Type-name matching is tried only for product code 64; other codes go straight to
                // the ProductModelEnum lookup below.
                if (deviceCode != null && deviceCode == 64 && deviceTypeRaw != null && !deviceTypeRaw.isBlank()) {
                    String matchedFromType = matchDeviceImageByType(deviceTypeRaw);
                    if (matchedFromType != null) {
                        imageUrl = matchedFromType;
                    }
                }
                // Still holding the default means the type-name match was skipped or found
                // nothing, so the device code decides the image instead.
                if (imageUrl.equals(DISCONNECT_DEVICE_IMAGE)) {
                    if (deviceCode != null) {
                        ProductModelEnum model = ProductModelEnum.getProductModelByCode(deviceCode);
                        if (model != null) {
                            switch (model) {
                                case FRESH_TAG_1:
                                    imageUrl = DEVICE_IMAGE_FRESH_TAG_1;
                                    break;
                                case FRESH_TAG_1D:
                                    imageUrl = DEVICE_IMAGE_FRESH_TAG_1D;
                                    break;
                                case FRESH_TAG_1E:
                                    imageUrl = DEVICE_IMAGE_FRESH_TAG_1E;
                                    break;
                                case FRESH_TAG_1U:
                                    imageUrl = DEVICE_IMAGE_FRESH_TAG_1U;
                                    break;
                                case FRESH_TAG_10T:
                                    imageUrl = DEVICE_IMAGE_FRESH_TAG_10T;
                                    break;
                                case FRESH_TAG_10TH:
                                    imageUrl = DEVICE_IMAGE_FRESH_TAG_10TH;
                                    break;
                                case THERMIS_LOG_1:
                                    imageUrl = DEVICE_IMAGE_THERMIS_LOG_1;
                                    break;
                                case THERMIS_LOG_10T:
                                    imageUrl = DEVICE_IMAGE_THERMIS_LOG_10T;
                                    break;
                                case THERMIS_LOG_10TH:
                                    imageUrl = DEVICE_IMAGE_THERMIS_LOG_10TH;
                                    break;
                                case TAG_PLUS_TH:
                                    imageUrl = DEVICE_IMAGE_TAG_PLUS;
                                    break;
                                case FRESH_KEEPER_1:
                                    imageUrl = DEVICE_IMAGE_FRESH_KEEPER_1;
                                    break;
                                case FRESH_KEEPER_IUT:
                                    imageUrl = DEVICE_IMAGE_FRESH_KEEPER_IUT;
                                    break;
                                case ATLAS_LOG_30:
                                    imageUrl = DEVICE_IMAGE_ATLAS_LOG_30;
                                    break;
                                case ATLAS_LOG_60:
                                    imageUrl = DEVICE_IMAGE_ATLAS_LOG_60;
                                    break;
                                case ATLAS_LOG_90:
                                    imageUrl = DEVICE_IMAGE_ATLAS_LOG_90;
                                    break;
                                case ATLAS_LOG_200:
                                    imageUrl = DEVICE_IMAGE_ATLAS_LOG_200;
                                    break;
                                case ATLAS_LOG_TH:
                                    imageUrl = DEVICE_IMAGE_ATLAS_LOG_TH;
                                    break;
                                case ATLAS_LOG_IUT:
                                    imageUrl = DEVICE_IMAGE_ATLAS_LOG_IUT;
                                    break;
                                case Atlas_Pro_T:
                                    imageUrl = DEVICE_IMAGE_ATLAS_PRO_T;
                                    break;
                                case Atlas_Pro_TH:
                                    imageUrl = DEVICE_IMAGE_ATLAS_PRO_TH;
                                    break;
                                case Atlas_Pro_IUT:
                                    imageUrl = DEVICE_IMAGE_ATLAS_PRO_IUT;
                                    break;
                                case IRON_TAG_1:
                                    imageUrl = DEVICE_IMAGE_IRON_TAG_1;
                                    break;
                                case IRON_TAG_100:
                                    imageUrl = DEVICE_IMAGE_IRON_TAG_100;
                                    break;
                                case IRON_TAG_200:
                                    imageUrl = DEVICE_IMAGE_IRON_TAG_200;
                                    break;
                                // Models without an image of their own fall back to the
                                // disconnected image, the same as an unknown code.
                                default:
                                    imageUrl = DISCONNECT_DEVICE_IMAGE;
                                    break;
                            }
                        }
                    }
                }
            }
        }
            // Set the device status image based on the represents image URL
            this.deviceStatusImage.setImage(new Image(imageUrl));
        }
    /**
     * Normalize device type string to lowercase letters and digits only, removing any other characters to avoid invisible chars like NBSP, etc.
     */
    private String normalize(String s) {
        // Lowercasing happens before the filter, so the A-Z range never matches anything; each
        // non-alphanumeric character is removed. For example, "Fresh Tag 1" becomes "freshtag1".
        return s.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Sort letters in alphabetical order to generate canonical form for set-based matching,
     * ignoring letter order differences.
     */
    private String sortLetters(String s) {
        // Digits sort before letters, so "freshtag1" sorts to "1aefghrst".
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /**
     * Find device image URL by matching device type string using set-based letter comparison.
     */
    private String matchDeviceImageByType(String deviceTypeRaw) {
        // Returns null both for null input and when no key matches; the caller then keeps its
        // current image.
        if (deviceTypeRaw == null) return null;

        String cleaned = normalize(deviceTypeRaw);
        String canonical = sortLetters(cleaned);

        for (Map.Entry<String, String> entry : TYPE_LETTER_MAP.entrySet()) {
            // The canonical form is rebuilt for every key on each call, so the keys can stay
            // readable. Keys must stay lowercase letters and digits, or they can never equal a
            // normalized input.
            String keyCanonical = sortLetters(entry.getKey()); // key already lowercase alphanumeric
            // Matching compares sorted characters, so any anagram of a key matches it. With
            // "freshtag1" and "thermislog1" in the map, two keys that are anagrams of each other
            // would make the result depend on map iteration order, which Map.ofEntries leaves
            // unspecified.
            if (canonical.equals(keyCanonical)) {
                return entry.getValue();
            }
        }

        return null; // Not found
    }


    /**
     * Update sidebar icons, specifically selecting "Overview" label
     */
    public void updateSidebarIcon() {
        SidebarController sidebarController = FxmlContext.getSidebarController();
        if (sidebarController != null) {
            // With no sidebar controller this logs an error and continues, so the header can still
            // be updated.
            sidebarController.updateIcons(sidebarController.getOverview(), SidebarController.OVERVIEW_SELECTED_ICON, SidebarController.OVERVIEW_ICON);
        } else {
            LoggingUtils.error("SidebarController is not initialized.");
        }
        HeaderController headerController = FxmlContext.getHeaderController();
        if(headerController != null){
            headerController.selectOverview();
        }
    }


    /**
     * Get the description information of the start mode
     *
     * @param startModeType Returns the corresponding description based on the type of start mode
     * @return Corresponding description information
     */
    private String getStartModeMessage(Integer startModeType) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Switching on an Integer unboxes it, so a null start mode throws NullPointerException
        // rather than showing "--". The same holds for the other message helpers below.
        switch (startModeType) {
            case 1:
                return bundle.getString("deviceInfo.content.startMode.button");
            case 2:
                return bundle.getString("deviceInfo.content.startMode.software");
            case 8:
                return bundle.getString("deviceInfo.content.startMode.timing");
            default:
                return ("--");
        }
    }

    /**
     * Get the status information of the device
     *
     * @param loggingStatus Corresponding description information is returned according to the type of device status
     * @return corresponding device status information
     */
    private String getDeviceStatusMessage(Integer loggingStatus, Integer type) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Status 0x02 shows as the USB state for special models and as working otherwise; the
        // switch below cannot tell those apart, so 0x02 is handled first.
        if (loggingStatus == 0x02) {
            if (ProductModelEnum.isSpecialModel(type)) {
                return bundle.getString("deviceInfo.content.loggingStatus.usb");
            }
            return bundle.getString("deviceInfo.content.loggingStatus.working");
        }

        switch (loggingStatus) {
            case 0x01:  // button
                return bundle.getString("deviceInfo.content.loggingStatus.button");
            case 0x03:  // auto
                return bundle.getString("deviceInfo.content.loggingStatus.auto");
            case 0x04:  // software
                return bundle.getString("deviceInfo.content.loggingStatus.software");
            case 0xFC:  // recording
                return bundle.getString("deviceInfo.content.loggingStatus.working");
            case 0xFE:  // nobattery
                return bundle.getString("deviceInfo.content.loggingStatus.noPower");
            default:
                return ("--");
        }
    }

    /**
     * Get the temporary report information of the device
     *
     * @param temporaryReportType Corresponding description information is returned according to the type of temporary report
     * @return Corresponding temporary report information
     */
    private String getTemporaryReportMessage(Integer temporaryReportType) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (temporaryReportType) {
            case 0:
                return bundle.getString("deviceInfo.content.temporaryPDF.no");
            case 1:
                return bundle.getString("deviceInfo.content.temporaryPDF.yes");
            default:
                return ("--");
        }
    }

    /**
     * Retrieve the pause function information of the device
     *
     * @param pauseFunctionType Returns corresponding description information based on the type of pause function status
     * @return Corresponding pause function status information
     */
    private String getPauseFunctionMessage(Integer pauseFunctionType) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (pauseFunctionType) {
            case 0:
                return bundle.getString("deviceInfo.content.allowPause.no");
            case 1:
                return bundle.getString("deviceInfo.content.allowPause.yes");
            default:
                return ("--");
        }
    }

    /**
     * Retrieve the device reuse information
     *
     * @param reuseType Returns corresponding description information based on the type of reuse status
     * @return corresponding device reuse status information
     */
    private String getReuseMessage(Integer reuseType) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (reuseType) {
            case 0:
                return bundle.getString("deviceInfo.content.reuse.no");
            case 1:
                return bundle.getString("deviceInfo.content.reuse.yes");
            default:
                return ("--");
        }
    }

    /**
     * Calls the reading method of ConfigService to read device data and update the UI
     */
    public void loadDeviceData() {
        try {
            // Reopen the device connection if it was closed
            reconnectDevice();

            // Create a new log file
            createNewLogFile("reloadLog");

            // Reset the pointer back to the start to read the whole log file
            ConfigContext.setStartNum(1);

            // Read and update device configurations
            CommonResult<DeviceSetDTO> deviceSetResult = configService.readDeviceSet();
            // The protocol type is read right after readDeviceSet, before the other reads. Only
            // USB_V2 devices also read probe info.
            ProtocolType currentType = ConfigContext.getProtocolType();
            CommonResult<DeviceInfoDTO> deviceInfoResult = configService.readDeviceInfo();
            CommonResult<AlarmInfoDTO> alarmResult = configService.readAlarmInfo();
            CommonResult<TripInfoDTO> tripResult = configService.readTripInfo();
            switch (currentType) {
                case USB_V2: {
                    configService.readProbeInfo();
                    break;
                }
                default: {
                }
            }
            // For product code 64, the displayed model is replaced with the standard name matched
            // from the device-type string. If nothing matches, the reported model is kept.
            if (deviceInfoResult.getData().getProductCode() != null && deviceInfoResult.getData().getProductCode() == 64) {
                String matchedType = DeviceInfoUtils.matchStandardDeviceType(deviceSetResult.getData().getDeviceType());
                if (matchedType != null) {
                    deviceInfoResult.getData().setProductModel(matchedType);
                }
            }
            // USB_V2 reports its marks in the device info, the other protocols in the device set
            List<Integer> markList = currentType == ProtocolType.USB_V2 ? deviceInfoResult.getData().getMarkList() : deviceSetResult.getData().getMarkList();
            ConfigContext.setMarkList(markList);
            // When the software password length is 0xFF, update the pages and read the log data with a loading dialog
            if (alarmResult.getData().getSoftwarePasswordLength() == 0xFF) {
                // UI updates are queued on the FX thread. This runnable is queued before the
                // dialog runnable, so the pages are filled before the data load starts.
                Platform.runLater(() -> {
                    // Update the display and existed device class variables
                    PageLoad.updateDeviceStatusImage(true, deviceInfoResult.getData(), deviceSetResult.getData());
                    HeaderController headerController = FxmlContext.getHeaderController();
                    if (headerController != null) {
                        headerController.selectOverview();
                    }
                    PageLoad.initLoad();
                    PageLoad.updateDeviceInfoContent(deviceSetResult, deviceInfoResult, tripResult);
                    PageLoad.updateSidContent(deviceSetResult, deviceInfoResult);
                    PageLoad.updateConfigContent(deviceSetResult, deviceInfoResult, alarmResult, tripResult);
                });
                Platform.runLater(() -> {
                    Stage currentStage = (Stage) SceneContext.getWindowsScene().getWindow();

                    LoadingDialog loadingDialog = new LoadingDialog(currentStage, "");
                    loadingDialog.show();

                    // Create and bind Tasks
                    Task<CommonResult<DataInfoDTO>> dataTask = new ConfigService().createReadDataInfoTask();
                    loadingDialog.bindProgress(dataTask.progressProperty(), dataTask.messageProperty());

                    // Set up the callback for the task
                    dataTask.setOnSucceeded(e -> {
                        CommonResult<DataInfoDTO> dataResult = dataTask.getValue();
                        // A failed or null result closes the dialog without updating the graph or
                        // saving, and nothing is logged for it.
                        if (dataResult != null && dataResult.isSuccess()) {
                            DataInfoUtils.markDataPoints(dataResult.getData().getDataPointList(), markList);
                            PageLoad.updateGraph(deviceSetResult, deviceInfoResult, alarmResult, dataResult);
                            PageLoad.updateSidStaticContent(deviceSetResult, deviceInfoResult, alarmResult, dataResult);
                            DataSaver.saveDeviceData(deviceSetResult, deviceInfoResult, alarmResult, dataResult, tripResult);
                        }
                        loadingDialog.close();
                    });

                    dataTask.setOnFailed(e -> {
                        loadingDialog.close();
                        LoggingUtils.error(true, "Failed to read the packet:", dataTask.getException());
                    });

                    // Start the task in background
                    new Thread(dataTask).start();

                });
            }

        } catch (Exception e) {
            LoggingUtils.error(true, "Error while reading device data", e);
            e.printStackTrace();
        }
    }

    private void createNewLogFile(String logTag) {
    }

    private void disconnectDevice() {
        // Get the current device and ensure it's not null
        HidDevice device = ConfigContext.getDevice();
        // Closes only an open device, and a close failure is logged, not rethrown.
        if (device != null && device.isOpen()) {
            try {
                device.close();
                LoggingUtils.info("Device connection closed.");
            } catch (Exception e) {
                LoggingUtils.error("Failed to close device connection", e);
            }
        }
    }

    private void reconnectDevice() {
        // Get the current device and ensure it's not null
        HidDevice device = ConfigContext.getDevice();
        // Opens only a device that exists and is closed; a null device is skipped silently.
        if (device != null && !device.isOpen()) {
            LoggingUtils.info("Reconnecting to device...");

            try {
                device.open();
                LoggingUtils.info("Device reconnected.");
            } catch (Exception e) {
                LoggingUtils.error("Failed to reconnect to device", e);
                throw new RuntimeException("Device reconnection failed.", e);
            }
        }
    }

    /**
     * Clears the displayed device information
     */
    public void clearDeviceData() {
        // Clearing also re-selects the overview entry, so the sidebar and header stay in step with
        // the emptied view.
        updateSidebarIcon();
        // Clear device information
        this.deviceInfoViewModel.setDeviceSn("");
        this.deviceInfoViewModel.setProductModel("");
        this.deviceInfoViewModel.setCollectInterval("");
        this.deviceInfoViewModel.setStartMode("");
        this.deviceInfoViewModel.setReuse("");
        this.deviceInfoViewModel.setTemporaryReport("");
        this.deviceInfoViewModel.setBattery("");
        this.deviceInfoViewModel.setDeviceStatus("");
        this.deviceInfoViewModel.setStartDelay("");
        this.deviceInfoViewModel.setPauseFunction("");
        this.deviceInfoViewModel.setConfigTime("");
        this.deviceInfoViewModel.setTimeZone("");
        this.deviceInfoViewModel.setTimedStart("");
        // Clear trip info
        this.tripInfoViewModel.setTripDesc("");
        //Clear deviceStatusImage
        this.deviceStatusImage.setImage(new Image(DISCONNECT_DEVICE_IMAGE));
    }

    /**
     * Event handler for clicking the Reload button.
     *
     * @param event The mouse event triggered by clicking the button.
     */
    public void handleReloadClick(MouseEvent event) {
        loadDeviceData(); // Reload device data when the user clicks the reload button.
    }

    public void stopButtonClick(MouseEvent mouseEvent) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // Create custom alert
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("stop.alert.title"));
        alert.setHeaderText(null);
        alert.setContentText(bundle.getString("stop.alert.content"));

        // Clear default button types and add custom ones
        alert.getButtonTypes().clear();
        ButtonType confirmButton = new ButtonType(bundle.getString("stop.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(bundle.getString("stop.alert.button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().addAll(confirmButton, cancelButton);

        // Show alert and get user's choice
        Optional<ButtonType> result = alert.showAndWait();

        // Handle the user's choice
        if (result.isPresent() && result.get() == confirmButton) {
            // User clicked Confirm - send the stop command
            configService.readStop();
        }
        // If user clicked Cancel or closed the dialog, do nothing
    }
}
