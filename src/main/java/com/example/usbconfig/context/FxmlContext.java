/*
 * Loads the application's FXML screens once, when this class is first used, and keeps each loaded
 * root node and the controller its loader created in static fields, so all callers share the same
 * instances through the getters. The static block calls the init methods in a fixed order. Each
 * init method builds an FXMLLoader on a resource resolved next to Launcher, stores the loaded
 * root, then stores that loader's controller. The popup methods instead load a fresh FXML file on
 * every call, layer it over the window root above a blur overlay, and register a close action that
 * removes both layers. The public init methods can be run again to rebuild a screen, and the
 * setters overwrite any cached reference.
 */
package com.example.usbconfig.context;

import com.example.usbconfig.Launcher;
import com.example.usbconfig.controller.BatchHistoryController;
import com.example.usbconfig.controller.ComparisonSetupController;
import com.example.usbconfig.controller.ConfigController;
import com.example.usbconfig.controller.ConfirmConfigController;
import com.example.usbconfig.controller.DataCompareController;
import com.example.usbconfig.controller.GraphController;
import com.example.usbconfig.controller.GuideController;
import com.example.usbconfig.controller.HeaderController;
import com.example.usbconfig.controller.HistoryController;
import com.example.usbconfig.controller.HistoryGraphController;
import com.example.usbconfig.controller.HistoryMainContentController;
import com.example.usbconfig.controller.HistorySideContentController;
import com.example.usbconfig.controller.MainContentController;
import com.example.usbconfig.controller.OldConfigController;
import com.example.usbconfig.controller.OldGraphController;
import com.example.usbconfig.controller.OldHistoryGraphController;
import com.example.usbconfig.controller.OldHistoryMainContentController;
import com.example.usbconfig.controller.OldMainContentController;
import com.example.usbconfig.controller.OldSideContentController;
import com.example.usbconfig.controller.PasswordController;
import com.example.usbconfig.controller.PopupController;
import com.example.usbconfig.controller.Pressure.PressureConfigController;
import com.example.usbconfig.controller.Pressure.PressureGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryMainContentController;
import com.example.usbconfig.controller.Pressure.PressureHistorySideContentController;
import com.example.usbconfig.controller.Pressure.PressureMainContentController;
import com.example.usbconfig.controller.Pressure.PressureSideContentController;
import com.example.usbconfig.controller.SettingController;
import com.example.usbconfig.controller.SideContentController;
import com.example.usbconfig.controller.SidebarController;
import com.example.usbconfig.controller.SwitchButtonController;
import com.example.usbconfig.controller.WindowsController;
import com.example.usbconfig.dto.OldConfigDataDTO;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.UIUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FxmlContext {

    /**
     * Root node from WindowsView.fxml. Every popup method adds its overlay and popup wrapper to
     * this node's children.
     */
    private static StackPane windowsRoot;
    /**
     * This is not loaded from its own file: it is the node with id borderPane found inside
     * windowsRoot. It stays null if that lookup found nothing.
     */
    private static BorderPane windowsView;
    private static StackPane guideView;
    private static StackPane sideContentView;
    private static StackPane oldSideContentView;
    private static AnchorPane sidebarView;
    private static BorderPane mainContentView;
    private static BorderPane oldMainContentView;
    private static BorderPane oldHistoryMainContentView;
    private static AnchorPane headerView;
    private static StackPane configView;
    private static StackPane oldConfigView;
    private static StackPane oldGraphView;
    private static StackPane graphView;
    private static StackPane historyView;
    private static StackPane batchHistoryView;
    private static BorderPane historyMainContentView;
    private static StackPane oldHistoryGraphView;
    private static StackPane historyGraphView;
    private static StackPane historySideContentView;
    private static StackPane dataCompareView;
    /**
     * No loader in this class assigns this field. showAddComparePopup keeps its loaded root in a
     * local variable.
     */
    private static StackPane comparisonSetupView;
    private static AnchorPane switchButtonView;
    /**
     * The static block does not assign this field, and settingPopup keeps its root in a local
     * variable, so the field holds a value only after setSettingView runs.
     */
    private static StackPane settingView;

    /**
     * Each controller field below was created by the same FXMLLoader as the matching view field,
     * so the pair belongs to one loaded screen until a setter or a rerun of the init method
     * replaces one of them.
     */
    private static WindowsController windowsController;
    private static GuideController guideController;
    private static SideContentController sideContentController;
    private static OldSideContentController oldSideContentController;
    private static SidebarController sidebarController;
    private static MainContentController mainContentController;
    private static OldMainContentController oldMainContentController;
    private static OldHistoryMainContentController oldHistoryMainContentController;
    private static HeaderController headerController;
    private static ConfigController configController;
    private static OldConfigController oldConfigController;
    private static OldGraphController oldGraphController;
    private static GraphController graphController;
    private static HistoryController historyController;
    private static BatchHistoryController batchHistoryController;
    private static HistoryMainContentController historyMainContentController;
    private static OldHistoryGraphController oldHistoryGraphController;
    private static HistoryGraphController historyGraphController;
    private static HistorySideContentController historySideContentController;
    private static SwitchButtonController switchButtonController;

    /**
     * popupController, confirmConfigController, settingController and comparisonSetupController
     * are filled only through their setters. The popup methods keep their controllers in local
     * variables, and in showPopup and showConfirmationPopup those locals use the same names and
     * hide these fields. dataCompareController is the exception and is loaded at startup.
     */
    private static PopupController popupController;
    private static ConfirmConfigController confirmConfigController;
    private static SettingController settingController;
    private static DataCompareController dataCompareController;
    private static ComparisonSetupController comparisonSetupController;


    /**--------------------------------------- 압력스위치 FXML 관련 추가 Start-------------------------------- **/
    private static PressureConfigController pressureConfigController;
    /**
     * Controllers for the screens under the Pressure resource folder. All seven are loaded by the
     * static block together with their views.
     */
    private static PressureGraphController pressureGraphController;
    private static PressureHistoryGraphController pressureHistoryGraphController;
    private static PressureHistoryMainContentController pressureHistoryMainContentController;
    private static PressureMainContentController pressureMainContentController;
    private static PressureSideContentController pressureSideContentController;
    private static PressureHistorySideContentController pressureHistorySideContentController;

    /**
     * The two main-content roots must be BorderPanes and the others StackPanes. The generic result
     * of load is cast on assignment, so an FXML file with any other root type throws
     * ClassCastException.
     */
    private static StackPane pressureConfigView;
    private static StackPane pressureGraphView;
    private static StackPane pressureHistoryGraphView;
    private static BorderPane pressureHistoryMainContentView;
    private static BorderPane pressureMainContentView;
    private static StackPane pressureSideContentView;
    private static StackPane pressureHistorySideContentView;

    /**
     * Loaded from PasswordToggleField.fxml at startup, like the other cached views.
     */
    private static StackPane passwordView;
    private static PasswordController passwordController;

    /**--------------------------------------- 압력스위치 FXML 관련 추가 End-------------------------------- **/

    /**
     * 애플리케이션 시작 시 FXML 레이아웃 파일을 미리 로드하여 자원을 캐싱합니다.
     * 로드 중 오류 발생 시, 애플리케이션 실행을 중지합니다.
     */
    static {
        // The calls run one after another, in the order written, on the thread that first touches
        // this class. If a controller's initialisation calls back into FxmlContext while this
        // block runs, Java lets that same thread through. It then sees only the fields assigned by
        // earlier calls, and null for the later ones.
        try {
            // The window shell loads first, so windowsRoot and windowsView are set before any
            // other screen is built.
            initWindowsViewFxml();
            initGuideViewFxml();
            initSidebarViewFxml();
            initHeaderViewFxml();
            // The older screen set loads before the current one. In both sets the graph views load
            // before the main-content views.
            initOldGraphViewFxml();
            initOldHistoryGraphViewFxml();
            initOldMainContentViewFxml();
            initOldHistoryMainContentViewFxml();
            initOldSideContentViewFxml();
            initOldConfigViewFxml();

            initGraphViewFxml();
            initHistoryGraphViewFxml();
            initMainContentViewFxml();
            initHistoryMainContentViewFxml();
            initSideContentViewFxml();
            initConfigViewFxml();
            initHistorySideContentViewFxml();

            // The pressure screens load side content first and history side content last. Each one
            // is read from the Pressure subfolder.
            initPressureSideContentViewFxml();
            initPressureMainContentViewFxml();
            initPressureHistoryMainContentViewFxml();
            initPressureHistoryGraphViewFxml();
            initPressureConfigViewFxml();
            initPressureGraphViewFxml();
            initPressureHistorySideContentViewFxml();

            // The sequence ends with the switch button (given the language bundle), the password
            // field, history, data compare and batch history.
            initSwitchButtonViewFxml();
            initPasswordViewFxml();
            initHistoryViewFxml();
            initDataCompareViewFxml();
            initBatchHistoryViewFxml();

        } catch (Exception e) {
            // A failure in any load, checked or unchecked, skips the rest of the sequence. Because
            // this is thrown from a static initializer, the first caller sees
            // ExceptionInInitializerError and later uses of the class fail with
            // NoClassDefFoundError. The application therefore cannot go on with a partly built
            // context.
            throw new RuntimeException(e);
        }

    }

    /**
     * "WindowsView.fxml"을 로드합니다.
     * 컨트롤러와 BorderPane과 같은 주요 UI 구성 요소를 초기화하고 Getter 메서드를 사용하여 접근할 수 있게 합니다.
     */
    private static void initWindowsViewFxml() throws Exception {
        // getResource resolves a bare name relative to Launcher's package, so the FXML file must
        // sit in that package's resource folder. If the file is missing, the URL is null, load
        // fails, and the static block aborts.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("WindowsView.fxml"));
        // The root of WindowsView.fxml must be a StackPane, because the loaded result is cast to
        // the field's type here.
        windowsRoot = loader.load();
        // The controller is read only after load, because the loader creates it while loading.
        windowsController = loader.getController();
        // lookup searches windowsRoot and its descendants for id borderPane and returns the first
        // match, or null if there is none. A match of another type throws ClassCastException. No
        // separate controller is kept for this inner node.
        windowsView = (BorderPane) windowsRoot.lookup("#borderPane");
    }

    private static void initGuideViewFxml() throws Exception {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("GuideView.fxml"));
        guideView = loader.load();
        guideController = loader.getController();
    }

    /**
     * This method is public and only throws IOException, so other code can call it to rebuild the
     * main content. That replaces both mainContentView and mainContentController. References
     * fetched earlier still point at the old node and controller.
     */
    public static void initMainContentViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("MainContentView.fxml"));
        mainContentView = loader.load();
        mainContentController = loader.getController();

    }

    public static void initOldMainContentViewFxml() throws IOException {
        // One of three loaders here given LanguageUtils' resource bundle; SwitchButtonView and
        // PressureMainContentView are the others. The remaining files load without a bundle, so
        // only these three can resolve %key text. The bundle in effect now stays baked into the
        // cached nodes until this method runs again.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("OldMainContentView.fxml"),LanguageUtils.getResourceBundle());
        oldMainContentView = loader.load();
        oldMainContentController = loader.getController();
    }

    public static void initHistoryMainContentViewFxml() throws Exception {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("HistoryMainContentView.fxml"));
        historyMainContentView = loader.load();
        historyMainContentController = loader.getController();
    }

    public static void initOldHistoryMainContentViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("OldHistoryMainContentView.fxml"));
        oldHistoryMainContentView = loader.load();
        oldHistoryMainContentController = loader.getController();
    }

    /**
     * This controller is handed to every confirmation popup through getConfigController, so
     * rebuilding this view changes which controller later confirmation popups receive.
     */
    public static void initConfigViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("ConfigView.fxml"));
        configView = loader.load();
        configController = loader.getController();
    }

    /**
     * The old config controller loaded here also goes to each confirmation popup.
     */
    public static void initOldConfigViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("OldConfigView.fxml"));
        oldConfigView = loader.load();
        oldConfigController = loader.getController();
    }

    public static void initHeaderViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("HeaderView.fxml"));
        headerView = loader.load();
        headerController = loader.getController();
    }

    public static void initSidebarViewFxml() throws IOException {

        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("SidebarView.fxml"));
        sidebarView = loader.load();
        sidebarController = loader.getController();
    }

    public static void initSideContentViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("SideContentView.fxml"));
        sideContentView = loader.load();
        sideContentController = loader.getController();
    }

    public static void initOldSideContentViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("OldSideContentView.fxml"));
        oldSideContentView = loader.load();
        oldSideContentController = loader.getController();
    }

    /**
     * "OldGraphView.fxml"을 로드합니다.
     */
    public static void initOldGraphViewFxml() throws IOException {
        // showPopup hands the controller cached here to every popup it opens.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("OldGraphView.fxml"));
        oldGraphView = loader.load();
        oldGraphController = loader.getController();
    }

    /**
     * "GraphView.fxml"을 로드합니다.
     */
    public static void initGraphViewFxml() throws IOException {
        // showPopup also passes this graph controller to each popup, whatever flags it is given.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("GraphView.fxml"));
        graphView = loader.load();
        graphController = loader.getController();
    }

    public static void initHistoryViewFxml() throws Exception {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("HistoryView.fxml"));
        historyView = loader.load();
        historyController = loader.getController();
    }

    /**
     * "BatchHistoryView.fxml"을 로드합니다.
     */
    private static void initBatchHistoryViewFxml() {
        // Unlike the other loaders, this one catches IOException itself and rethrows it unchecked,
        // so it declares no checked exception. Inside the static block the outcome is the same:
        // the sequence aborts.
        try {
            FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("BatchHistoryView.fxml"));
            batchHistoryView = loader.load();
            batchHistoryController = loader.getController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * "OldHistoryGraphView.fxml"을 로드합니다.
     */
    public static void initOldHistoryGraphViewFxml() throws IOException {
        // This is the old history graph controller that showPopup passes on.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("OldHistoryGraphView.fxml"));
        oldHistoryGraphView = loader.load();
        oldHistoryGraphController = loader.getController();
    }

    /**
     *
     * "HistoryGraphView.fxml"을 로드합니다.
     */
    public static void initHistoryGraphViewFxml() throws IOException {
        // This is the history graph controller that showPopup passes on.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("HistoryGraphView.fxml"));
        historyGraphView = loader.load();
        historyGraphController = loader.getController();
    }
    public static void initHistorySideContentViewFxml() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("HistorySideContentView.fxml"));
        historySideContentView = loader.load();
        historySideContentController = loader.getController();
    }

    /**
     * "DataCompareView.fxml"을 로드합니다.
     */
    public static void initDataCompareViewFxml() throws IOException {
        // Loaded once at startup. By contrast, ComparisonSetupView.fxml is loaded fresh by
        // showAddComparePopup on every call.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("DataCompareView.fxml"));
        dataCompareView = loader.load();
        dataCompareController = loader.getController();
    }

    /**
     * 팝업 창을 표시하는 메서드
     *
     */
    public static void showPopup(boolean isHistoryPop, boolean isPressureHistoryPop) throws IOException {
        // A new Popup.fxml tree and controller are built on every call. No state from an earlier
        // popup carries over, and nothing is cached in the static fields.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Popup.fxml"));
        Parent popupRoot = loader.load();
        // This local variable hides the static popupController field, which stays as it was.
        PopupController popupController = loader.getController();

        // Six graph controllers (old, current, old history, history, pressure and pressure
        // history) are handed over whatever the flags are. They are the instances cached at
        // startup, the same ones the getters return.
        popupController.setOldGraphController(getOldGraphController());
        popupController.setGraphController(getGraphController());
        popupController.setOldHistoryGraphController(getOldHistoryGraphController());
        popupController.setHistoryGraphController(getHistoryGraphController());
        // The two flags are independent. Both may be true, and either one alone sends the call
        // into the history branch below.
        popupController.setHistoryMode(isHistoryPop);

        // Example: showPopup(false, true) sets history mode false and pressure history mode true,
        // then takes the history branch and calls updateDatePickerPopHistory. showPopup(false,
        // false) is the only combination that reads the data and device info from ConfigContext
        // for updateDatePickerPop.
        popupController.setPressureGraphController(getPressureGraphController());
        popupController.setPressureHistoryGraphController(getPressureHistoryGraphController());
        popupController.setPressureHistoryMode(isPressureHistoryPop);

        // 분기 처리 (Normal 모드와 History 모드 처리)
        if (isHistoryPop || isPressureHistoryPop) {
            // History 모드의 경우
            popupController.updateDatePickerPopHistory();
        } else {
            // Normal 모드의 경우
            popupController.updateDatePickerPop(ConfigContext.getDataInfoDTO(),
                    ConfigContext.getDeviceInfoDTO());
        }

        // 팝업 배치
        StackPane root = getWindowsRoot();
        // The overlay is built from the window root. If that root is showing in a window, this
        // change to the scene must run on the JavaFX application thread.
        StackPane overlay = UIUtils.createBlurOverlay(root);
        // Wrapping popupRoot lets the wrapper's preferred size bind to the window root. The
        // wrapper, with the popup centred inside it, then follows later window resizes.
        StackPane popupWrapper = new StackPane(popupRoot);
        popupWrapper.prefWidthProperty().bind(root.widthProperty());
        popupWrapper.prefHeightProperty().bind(root.heightProperty());
        StackPane.setAlignment(popupRoot, Pos.CENTER);
        // Order matters here: later children of a StackPane are drawn on top, so the popup sits
        // above the blur overlay. Each call adds a new pair, so a second popup stacks another
        // overlay and wrapper. Each pair stays until its controller runs the close action
        // registered next, which removes exactly those two nodes.
        root.getChildren().addAll(overlay, popupWrapper);

        // 팝업 닫기 시 원복
        popupController.setOnClose(() -> root.getChildren().removeAll(overlay, popupWrapper));
    }

    /**
     * Uses the same layering as showPopup. The confirmation popup receives the three cached config
     * controllers (current, old and pressure) and the given DTO.
     */
    public static void showConfirmationPopup(OldConfigDataDTO oldConfigDataDTO) throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("ConfirmConfigView.fxml"));
        StackPane popupRoot = loader.load();
        // This local variable hides the static confirmConfigController field, which this method
        // does not change.
        ConfirmConfigController confirmConfigController = loader.getController();
        // 필요한 컨트롤러 설정
        confirmConfigController.setConfigController(getConfigController());
        confirmConfigController.setOldConfigController(getOldConfigController());
        confirmConfigController.setPressureConfigController(getPressureConfigController());
        // The DTO is passed on as given; this method does not check it for null.
        confirmConfigController.setConfigData(oldConfigDataDTO);

        StackPane root = getWindowsRoot();
        StackPane overlay = UIUtils.createBlurOverlay(root);

        StackPane popupWrapper = new StackPane(popupRoot);
        popupWrapper.prefWidthProperty().bind(root.widthProperty());
        popupWrapper.prefHeightProperty().bind(root.heightProperty());
        StackPane.setAlignment(popupRoot, Pos.CENTER);

        // The overlay goes in first and the wrapper second, so the popup is drawn above the blur.
        // The close action registered next removes both.
        root.getChildren().addAll(overlay, popupWrapper);
        confirmConfigController.setOnClose(() -> root.getChildren().removeAll(overlay, popupWrapper));
    }


    /**
     * refreshCallback may be null. In that case no callback is set and the controller keeps
     * whatever it had before.
     */
    public static void showAddComparePopup(Runnable refreshCallback) throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("ComparisonSetupView.fxml"));
        StackPane popupRoot = loader.load();
        ComparisonSetupController controller = loader.getController();
        // loadData runs before the callback is attached, so a refresh the controller triggers
        // while loading cannot reach the caller's callback.
        controller.loadData();
        if (refreshCallback != null) {
            controller.setRefreshCallback(refreshCallback);
        }

        StackPane root = getWindowsRoot();
        StackPane overlay = UIUtils.createBlurOverlay(root);
        StackPane popupWrapper = new StackPane(popupRoot);
        popupWrapper.prefWidthProperty().bind(root.widthProperty());
        popupWrapper.prefHeightProperty().bind(root.heightProperty());
        StackPane.setAlignment(popupRoot, Pos.CENTER);

        // Same layering and close handling as the other popups: overlay below, centred popup
        // above, both removed together on close.
        root.getChildren().addAll(overlay, popupWrapper);
        controller.setOnClose(() -> root.getChildren().removeAll(overlay, popupWrapper));
    }

    /**
     * Loads SettingView.fxml fresh on each call and keeps the root and controller only in local
     * variables, so settingView and settingController are not touched. Unlike the other popups, no
     * other controllers are injected.
     */
    public static void settingPopup() throws IOException {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("SettingView.fxml"));
        StackPane popupRoot = loader.load();
        SettingController settingsController = loader.getController();

        StackPane root = getWindowsRoot();
        StackPane blurOverlay = UIUtils.createBlurOverlay(root);

        StackPane popupWrapper = new StackPane(popupRoot);
        popupWrapper.prefWidthProperty().bind(root.widthProperty());
        popupWrapper.prefHeightProperty().bind(root.heightProperty());
        StackPane.setAlignment(popupRoot, Pos.CENTER);
        // The blur overlay goes in first and the wrapper second, so the settings popup is drawn on
        // top until its close action removes both.
        root.getChildren().addAll(blurOverlay, popupWrapper);

        // 팝업 닫기 시 원복
        settingsController.setOnClose(() -> root.getChildren().removeAll(blurOverlay, popupWrapper));
    }

    /*
        SwitchButtonView.fxml 초기화
     */
    public static void initSwitchButtonViewFxml() throws IOException {
        // Loaded with the language bundle current at startup, so %key text in this view is
        // resolved once and stays until this method runs again.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("SwitchButtonView.fxml"),LanguageUtils.getResourceBundle());
        switchButtonView = loader.load();
        switchButtonController = loader.getController();
    }

    /**
     *  압력스위치 PressureHistoryMainContentView
     */
    public static void initPressureHistoryMainContentViewFxml() throws IOException {
        // The path is relative to Launcher's package, inside a Pressure subfolder. The FXML root
        // must be a BorderPane.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureHistoryMainContentView.fxml"));
        pressureHistoryMainContentView = loader.load();
        pressureHistoryMainContentController = loader.getController();
    }

    /**
     *  압력스위치 PressureMainContentView
     */
    public static void initPressureMainContentViewFxml() throws IOException {
        // The only pressure screen loaded with the language bundle.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureMainContentView.fxml"),LanguageUtils.getResourceBundle());
        pressureMainContentView = loader.load();
        pressureMainContentController = loader.getController();
    }

    /**
     *  압력스위치 PressureConfigView
     */
    public static void initPressureConfigViewFxml() throws IOException {
        // The pressure config controller loaded here is passed to each confirmation popup.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureConfigView.fxml"));
        pressureConfigView = loader.load();
        pressureConfigController = loader.getController();
    }

    /**
     *  압력스위치 PressureGraphView
     */
    public static void initPressureGraphViewFxml() throws IOException {
        // The pressure graph controller loaded here is passed to every popup opened by showPopup.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureGraphView.fxml"));
        pressureGraphView = loader.load();
        pressureGraphController = loader.getController();
    }

    /**
     *  압력스위치 PressureHistoryGraphView
     */
    public static void initPressureHistoryGraphViewFxml() throws IOException {
        // The pressure history graph controller loaded here is passed to every popup opened by
        // showPopup.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureHistoryGraphView.fxml"));
        pressureHistoryGraphView = loader.load();
        pressureHistoryGraphController = loader.getController();
    }

    /**
     *  압력스위치 PressureSideContentView
     */
    public static void initPressureSideContentViewFxml() throws IOException {
        // The first pressure screen loaded by the static block. Its root must be a StackPane.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureSideContentView.fxml"));
        pressureSideContentView = loader.load();
        pressureSideContentController = loader.getController();
    }

    /**
     *  압력스위치 PressureHistorySideContentView
     */
    public static void initPressureHistorySideContentViewFxml() throws IOException {
        // The last pressure screen loaded by the static block. Its root must be a StackPane.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("Pressure/PressureHistorySideContentView.fxml"));
        pressureHistorySideContentView = loader.load();
        pressureHistorySideContentController = loader.getController();
    }

    /**
     *  "PasswordToggleField.fxml"을 로드합니다.
     */
    public static void initPasswordViewFxml() throws IOException {
        // The root of PasswordToggleField.fxml must be a StackPane for the assignment to succeed.
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("PasswordToggleField.fxml"));
        passwordView = loader.load();
        passwordController = loader.getController();
    }


    /**
     * @return windowsRoot
     */
    public static StackPane getWindowsRoot() {
        // Holds the loaded root unless setWindowsRoot has replaced it. Each popup reads this at
        // call time, so popups opened after a replacement attach to the new root.
        return windowsRoot;
    }

    /**
     * @param windowsRoot 설정할
     */
    public static void setWindowsRoot(StackPane windowsRoot) {
        // Replacing the root does not refresh windowsView or windowsController, which still belong
        // to the root loaded at startup. If null is stored, later popup calls fail when they use
        // the root.
        FxmlContext.windowsRoot = windowsRoot;
    }

    /**
     * @return windowsView
     */
    public static BorderPane getWindowsView() {
        // Returns the node found by id when the window was loaded. The lookup is not repeated on
        // each call.
        return windowsView;
    }

    /**
     * @param windowsView 설정할
     */
    public static void setWindowsView(BorderPane windowsView) {
        // Only the reference is stored. The node is not added to windowsRoot, and the previous
        // BorderPane stays wherever it was placed.
        FxmlContext.windowsView = windowsView;
    }

    /**
     * @return guideView
     */
    public static StackPane getGuideView() {return guideView;}

    /**
     * @param guideView 설정할
     */
    public static void setGuideView(StackPane guideView) {
        // Setters like this one only swap the cached reference and leave the matching controller
        // field alone. After a call, getGuideView and getGuideController may come from different
        // loads.
        FxmlContext.guideView = guideView;
    }

    /**
     * @return sideContentView
     */
    public static StackPane getSideContentView() {return sideContentView;}

    /**
     * @param sideContentView 설정할
     */
    public static void setSideContentView(StackPane sideContentView) {
        // Changing this reference does not detach the previous node from its parent. Later callers
        // of getSideContentView get the new one.
        FxmlContext.sideContentView = sideContentView;
    }

    /**
     * @return oldSideContentView
     */
    public static StackPane getOldSideContentView() {return oldSideContentView;}

    /**
     * @param oldSideContentView 설정할
     */
    public static void setOldSideContentView(StackPane oldSideContentView) {
        FxmlContext.oldSideContentView = oldSideContentView;
    }

    /**
     * @return sidebarView
     */
    public static AnchorPane getSidebarView() {
        return sidebarView;
    }

    /**
     * @param sidebarView 설정할
     */
    public static void setSidebarView(AnchorPane sidebarView) {
        FxmlContext.sidebarView = sidebarView;
    }

    /**
     * @return mainContentView
     */
    public static BorderPane getMainContentView() {
        // Returns the instance from the latest initMainContentViewFxml call, or the value from
        // setMainContentView if that ran later.
        return mainContentView;
    }

    /**
     * @param mainContentView 설정할
     */
    public static void setMainContentView(BorderPane mainContentView) {
        // Swap this together with setMainContentController when using a separately loaded screen,
        // so the view and its controller come from the same load.
        FxmlContext.mainContentView = mainContentView;
    }

    /**
     * @return oldMainContentView
     */
    public static BorderPane getOldMainContentView() {
        return oldMainContentView;
    }

    /**
     * @param oldMainContentView 설정할
     */
    public static void setOldMainContentView(BorderPane oldMainContentView) {
        FxmlContext.oldMainContentView = oldMainContentView;
    }

    /**
     * @return oldHistoryMainContentView
     */
    public static BorderPane getOldHistoryMainContentView() {
        return oldHistoryMainContentView;
    }

    /**
     * @param oldHistoryMainContentView 설정할
     */
    public static void setOldHistoryMainContentView(BorderPane oldHistoryMainContentView) {
        FxmlContext.oldHistoryMainContentView = oldHistoryMainContentView;
    }

    /**
     * @return headerView
     */
    public static AnchorPane getHeaderView() {
        return headerView;
    }

    /**
     * @param headerView 설정할
     */
    public static void setHeaderView(AnchorPane headerView) {
        FxmlContext.headerView = headerView;
    }

    /**
     * @return configView
     */
    public static StackPane getConfigView() {
        // The same load whose controller the confirmation popup receives through
        // getConfigController.
        return configView;
    }

    /**
     * @param configView 설정할
     */
    public static void setConfigView(StackPane configView) {
        // Only the view is replaced. Confirmation popups still get whatever configController
        // holds.
        FxmlContext.configView = configView;
    }

    /**
     * @return oldConfigView
     */
    public static StackPane getOldConfigView() {
        return oldConfigView;
    }

    /**
     * @param oldConfigView 설정할
     */
    public static void setOldConfigView(StackPane oldConfigView) {
        FxmlContext.oldConfigView = oldConfigView;
    }

    /**
     * @return oldGraphView
     */
    public static StackPane getOldGraphView() {
        return oldGraphView;
    }

    /**
     * @param oldGraphView 설정할
     */
    public static void setOldGraphView(StackPane oldGraphView) {
        FxmlContext.oldGraphView = oldGraphView;
    }

    /**
     * @return graphView
     */
    public static StackPane getGraphView() {
        return graphView;
    }

    /**
     * @param graphView 설정할
     */
    public static void setGraphView(StackPane graphView) {
        FxmlContext.graphView = graphView;
    }

    /**
     * @return historyView
     */
    public static StackPane getHistoryView() {
        return historyView;
    }

    /**
     * @param historyView 설정할
     */
    public static void setHistoryView(StackPane historyView) {
        FxmlContext.historyView = historyView;
    }

    /**
     * The view and controller come from initBatchHistoryViewFxml, the last load in the static
     * block.
     */
    public static StackPane getBatchHistoryView() {
        return batchHistoryView;
    }

    public static void setBatchHistoryView(StackPane batchHistoryView) {
        FxmlContext.batchHistoryView = batchHistoryView;
    }

    public static BatchHistoryController getBatchHistoryController() {
        return batchHistoryController;
    }

    /**
     * Accepts any value, including null, without a check.
     */
    public static void setBatchHistoryController(BatchHistoryController controller) {
        FxmlContext.batchHistoryController = controller;
    }

    /**
     * @return historyMainContentView
     */
    public static BorderPane getHistoryMainContentView() {
        return historyMainContentView;
    }

    /**
     * @param historyMainContentView 설정할
     */
    public static void setHistoryMainContentView(BorderPane historyMainContentView) {
        FxmlContext.historyMainContentView = historyMainContentView;
    }

    /**
     * @return oldHistoryGraphView
     */
    public static StackPane getOldHistoryGraphView() {
        return oldHistoryGraphView;
    }

    /**
     * @param oldHistoryGraphView 설정할
     */
    public static void setOldHistoryGraphView(StackPane oldHistoryGraphView) {
        FxmlContext.oldHistoryGraphView = oldHistoryGraphView;
    }

    /**
     * @return historyGraphView
     */
    public static StackPane getHistoryGraphView() {
        return historyGraphView;
    }

    /**
     * @param historyGraphView 설정할
     */
    public static void setHistoryGraphView(StackPane historyGraphView) {
        FxmlContext.historyGraphView = historyGraphView;
    }
    /**
     * One of five cached side-content roots: current, old, history, pressure and pressure history.
     */
    public static StackPane getHistorySideContentView() {
        return historySideContentView;
    }
    public static void setHistorySideContentView(StackPane historySideContentView) {
        FxmlContext.historySideContentView = historySideContentView;
    }

    /**
     * @return switchButtonView
     */
    public static AnchorPane getSwitchButtonView() {
        // Loaded once with the language bundle current at startup. Its %key text follows a later
        // language change only after initSwitchButtonViewFxml runs again.
        return switchButtonView;
    }

    /**
     * @param switchButtonView 설정할
     */
    public static void setSwitchButtonView(AnchorPane switchButtonView) {
        FxmlContext.switchButtonView = switchButtonView;
    }

    /**
     * Returns null unless setSettingView has stored a value, because settingPopup keeps its loaded
     * view local.
     */
    public static StackPane getSettingView() {
        return settingView;
    }

    public static void setSettingView(StackPane settingView) {
        FxmlContext.settingView = settingView;
    }

    /**
     * @return windowsController
     */
    public static WindowsController getWindowsController() {
        // The controller created when WindowsView.fxml was loaded. It belongs to the windowsRoot
        // from that same load.
        return windowsController;
    }

    /**
     * @param windowsController 설정할
     */
    public static void setWindowsController(WindowsController windowsController) {
        // Replacing this reference does not rebind handlers declared in the loaded window FXML.
        // Those keep calling the controller instance the loader created.
        FxmlContext.windowsController = windowsController;
    }

    /**
     * @return guideController
     */
    public static GuideController getGuideController() {
        return guideController;
    }

    /**
     * @param guideController 설정할
     */
    public static void setGuideController(GuideController guideController) {
        FxmlContext.guideController = guideController;
    }

    /**
     * @return sideContentController
     */
    public static SideContentController getSideContentController() {
        return sideContentController;
    }

    /**
     * @param sideContentController 설정할
     */
    public static void setSideContentController(SideContentController sideContentController) {
        FxmlContext.sideContentController = sideContentController;
    }

    /**
     * @return oldSideContentController
     */
    public static OldSideContentController getOldSideContentController() {
        return oldSideContentController;
    }

    /**
     * @param oldSideContentController 설정할
     */
    public static void setOldSideContentController(OldSideContentController oldSideContentController) {
        FxmlContext.oldSideContentController = oldSideContentController;
    }

    /**
     * @return sidebarController
     */
    public static SidebarController getSidebarController() {
        return sidebarController;
    }

    /**
     * @param sidebarController 설정할
     */
    public static void setSidebarController(SidebarController sidebarController) {
        FxmlContext.sidebarController = sidebarController;
    }

    /**
     * @return mainContentController
     */
    public static MainContentController getMainContentController() {
        return mainContentController;
    }

    /**
     * @param mainContentController 설정할
     */
    public static void setMainContentController(MainContentController mainContentController) {
        FxmlContext.mainContentController = mainContentController;
    }

    /**
     * @return oldMainContentController
     */
    public static OldMainContentController getOldMainContentController() {
        return oldMainContentController;
    }

    /**
     * @param oldMainContentController 설정할
     */
    public static void setOldMainContentController(OldMainContentController oldMainContentController) {
        FxmlContext.oldMainContentController = oldMainContentController;
    }

    /**
     * @return oldHistoryMainContentController
     */
    public static OldHistoryMainContentController getOldHistoryMainContentController() {
        return oldHistoryMainContentController;
    }

    /**
     * @param oldHistoryMainContentController 설정할
     */
    public static void setOldHistoryMainContentController(OldHistoryMainContentController oldHistoryMainContentController) {
        FxmlContext.oldHistoryMainContentController = oldHistoryMainContentController;
    }

    /**
     * @return headerController
     */
    public static HeaderController getHeaderController() {
        return headerController;
    }

    /**
     * @param headerController 설정할
     */
    public static void setHeaderController(HeaderController headerController) {
        FxmlContext.headerController = headerController;
    }

    /**
     * @return configController
     */
    public static ConfigController getConfigController() {
        // showConfirmationPopup reads this on every call, so a controller stored through
        // setConfigController reaches only popups opened after the change.
        return configController;
    }

    /**
     * @param configController 설정할
     */
    public static void setConfigController(ConfigController configController) {
        FxmlContext.configController = configController;
    }

    /**
     * @return oldConfigController
     */
    public static OldConfigController getOldConfigController() {
        return oldConfigController;
    }

    /**
     * @param oldConfigController 설정할
     */
    public static void setOldConfigController(OldConfigController oldConfigController) {
        FxmlContext.oldConfigController = oldConfigController;
    }

    /**
     * @return oldGraphController
     */
    public static OldGraphController getOldGraphController() {
        // showPopup reads the old graph, graph, old history graph and history graph controllers
        // through these getters on every call.
        return oldGraphController;
    }

    /**
     * @param oldGraphController 설정할
     */
    public static void setOldGraphController(OldGraphController oldGraphController) {
        FxmlContext.oldGraphController = oldGraphController;
    }

    /**
     * @return graphController
     */
    public static GraphController getGraphController() {
        return graphController;
    }

    /**
     * @param graphController 설정할
     */
    public static void setGraphController(GraphController graphController) {
        FxmlContext.graphController = graphController;
    }

    /**
     * @return historyController
     */
    public static HistoryController getHistoryController() {
        return historyController;
    }

    /**
     * @param historyController 설정할
     */
    public static void setHistoryController(HistoryController historyController) {
        FxmlContext.historyController = historyController;
    }

    /**
     * @return historyMainContentController
     */
    public static HistoryMainContentController getHistoryMainContentController() {
        return historyMainContentController;
    }

    /**
     * @param historyMainContentController 설정할
     */
    public static void setHistoryMainContentController(HistoryMainContentController historyMainContentController) {
        FxmlContext.historyMainContentController = historyMainContentController;
    }

    /**
     * @return oldHistoryGraphController
     */
    public static OldHistoryGraphController getOldHistoryGraphController() {
        return oldHistoryGraphController;
    }

    /**
     * @param oldHistoryGraphController 설정할
     */
    public static void setOldHistoryGraphController(OldHistoryGraphController oldHistoryGraphController) {
        FxmlContext.oldHistoryGraphController = oldHistoryGraphController;
    }

    /**
     * @return historyGraphController
     */
    public static HistoryGraphController getHistoryGraphController() {
        return historyGraphController;
    }

    /**
     * @param historyGraphController 설정할
     */
    public static void setHistoryGraphController(HistoryGraphController historyGraphController) {
        FxmlContext.historyGraphController = historyGraphController;
    }

    public static HistorySideContentController getHistorySideContentController() {
        return historySideContentController;
    }

    public static void setHistorySideContentController(HistorySideContentController historySideContentController) {
        FxmlContext.historySideContentController = historySideContentController;
    }

    /**
     * @return switchButtonController
     */
    public static SwitchButtonController getSwitchButtonController() {
        return switchButtonController;
    }

    /**
     * @param switchButtonController 설정할
     */
    public static void setSwitchButtonController(SwitchButtonController switchButtonController) {
        FxmlContext.switchButtonController = switchButtonController;
    }

    /**
     * Returns only what setPopupController stored. showPopup never writes this field.
     */
    public static PopupController getPopupController() {
        return popupController;
    }

    public static void setPopupController(PopupController popupController) {
        FxmlContext.popupController = popupController;
    }

    /**
     * Returns only what setConfirmConfigController stored. showConfirmationPopup keeps its
     * controller in a local variable.
     */
    public static ConfirmConfigController getConfirmConfigController() {
        return confirmConfigController;
    }

    public static void setConfirmConfigController(ConfirmConfigController confirmConfigController) {
        FxmlContext.confirmConfigController = confirmConfigController;
    }

    /**
     * Returns only what setSettingController stored, since settingPopup keeps its controller in a
     * local variable.
     */
    public static SettingController getSettingController() {
        return settingController;
    }

    public static void setSettingController(SettingController settingController) {
        FxmlContext.settingController = settingController;
    }

    /**
     * Read by showConfirmationPopup each time a confirmation popup opens.
     */
    public static PressureConfigController getPressureConfigController() {
        return pressureConfigController;
    }

    public static void setPressureConfigController(PressureConfigController pressureConfigController) {
        FxmlContext.pressureConfigController = pressureConfigController;
    }

    /**
     * Read by showPopup on every call, together with the pressure history graph controller.
     */
    public static PressureGraphController getPressureGraphController() {
        return pressureGraphController;
    }

    public static void setPressureGraphController(PressureGraphController pressureGraphController) {
        FxmlContext.pressureGraphController = pressureGraphController;
    }

    public static PressureHistoryGraphController getPressureHistoryGraphController() {
        return pressureHistoryGraphController;
    }

    public static void setPressureHistoryGraphController(PressureHistoryGraphController pressureHistoryGraphController) {
        FxmlContext.pressureHistoryGraphController = pressureHistoryGraphController;
    }

    public static PressureHistoryMainContentController getPressureHistoryMainContentController() {
        return pressureHistoryMainContentController;
    }

    public static void setPressureHistoryMainContentController(PressureHistoryMainContentController pressureHistoryMainContentController) {
        FxmlContext.pressureHistoryMainContentController = pressureHistoryMainContentController;
    }

    public static PressureMainContentController getPressureMainContentController() {
        return pressureMainContentController;
    }

    public static void setPressureMainContentController(PressureMainContentController pressureMainContentController) {
        FxmlContext.pressureMainContentController = pressureMainContentController;
    }

    public static PressureSideContentController getPressureSideContentController() {
        return pressureSideContentController;
    }

    public static void setPressureSideContentController(PressureSideContentController pressureSideContentController) {
        FxmlContext.pressureSideContentController = pressureSideContentController;
    }

    public static PressureHistorySideContentController getPressureHistorySideContentController() {
        return pressureHistorySideContentController;
    }

    public static void setPressureHistorySideContentController(PressureHistorySideContentController pressureHistorySideContentController) {
        FxmlContext.pressureHistorySideContentController = pressureHistorySideContentController;
    }

    /**
     * The pressure views and controllers are filled by the static block. These setters replace one
     * side of a pair without changing the other.
     */
    public static StackPane getPressureConfigView() {
        return pressureConfigView;
    }

    public static void setPressureConfigView(StackPane pressureConfigView) {
        FxmlContext.pressureConfigView = pressureConfigView;
    }

    public static StackPane getPressureGraphView() {
        return pressureGraphView;
    }

    public static void setPressureGraphView(StackPane pressureGraphView) {
        FxmlContext.pressureGraphView = pressureGraphView;
    }

    public static StackPane getPressureHistoryGraphView() {
        return pressureHistoryGraphView;
    }

    public static void setPressureHistoryGraphView(StackPane pressureHistoryGraphView) {
        FxmlContext.pressureHistoryGraphView = pressureHistoryGraphView;
    }

    public static BorderPane getPressureHistoryMainContentView() {
        return pressureHistoryMainContentView;
    }

    public static void setPressureHistoryMainContentView(BorderPane pressureHistoryMainContentView) {
        FxmlContext.pressureHistoryMainContentView = pressureHistoryMainContentView;
    }

    public static BorderPane getPressureMainContentView() {
        return pressureMainContentView;
    }

    public static void setPressureMainContentView(BorderPane pressureMainContentView) {
        FxmlContext.pressureMainContentView = pressureMainContentView;
    }

    public static StackPane getPressureSideContentView() {
        return pressureSideContentView;
    }

    public static void setPressureSideContentView(StackPane pressureSideContentView) {
        FxmlContext.pressureSideContentView = pressureSideContentView;
    }

    public static StackPane getPressureHistorySideContentView() {
        return pressureHistorySideContentView;
    }

    public static void setPressureHistorySideContentView(StackPane pressureHistorySideContentView) {
        FxmlContext.pressureHistorySideContentView = pressureHistorySideContentView;
    }
    /**
     * The password toggle field is a single cached node. A JavaFX node has only one parent, so
     * adding it to a second container takes it out of the first.
     */
    public static StackPane getPasswordView() {
        return passwordView;
    }
    public static void setPasswordView(StackPane passwordView) {
        FxmlContext.passwordView = passwordView;
    }
    /**
     * The controller created with passwordView by the same loader at startup.
     */
    public static PasswordController getPasswordController() {
        return passwordController;
    }
    public static void setPasswordController(PasswordController passwordController) {
        FxmlContext.passwordController = passwordController;
    }
    /**
     * Returns the data compare root loaded at startup, unless setDataCompareView has replaced it
     * since.
     */
    public static StackPane getDataCompareView() {
        return dataCompareView;
    }

    public static void setDataCompareView(StackPane dataCompareView) {
        FxmlContext.dataCompareView = dataCompareView;
    }

    /**
     * No loader in this class assigns comparisonSetupView, and showAddComparePopup builds its own
     * copy on each call, so this returns only what setComparisonSetupView stored.
     */
    public static StackPane getComparisonSetupView() {
        return comparisonSetupView;
    }

    public static void setComparisonSetupView(StackPane comparisonSetupView) {
        FxmlContext.comparisonSetupView = comparisonSetupView;
    }

    public static DataCompareController getDataCompareController() {
        return dataCompareController;
    }

    public static void setDataCompareController(DataCompareController dataCompareController) {
        FxmlContext.dataCompareController = dataCompareController;
    }

    /**
     * Returns only what setComparisonSetupController stored. The controller used by
     * showAddComparePopup lives only inside that call.
     */
    public static ComparisonSetupController getComparisonSetupController() {
        return comparisonSetupController;
    }

    public static void setComparisonSetupController(ComparisonSetupController comparisonSetupController) {
        FxmlContext.comparisonSetupController = comparisonSetupController;
    }
}
