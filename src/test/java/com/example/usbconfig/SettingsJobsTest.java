package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.click;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.openHistoryRecord;
import static com.example.usbconfig.ProgramTestSupport.readings;
import static com.example.usbconfig.ProgramTestSupport.text;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.HistoryUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.StackPane;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings dialog and the quick language button, with a logger read and a history record open. */
class SettingsJobsTest {

    /**
     * Expected Chinese texts come from this bundle, so the checks do not depend on the exact
     * translations.
     */
    private static final ResourceBundle ZH = ResourceBundle.getBundle("messages", Locale.SIMPLIFIED_CHINESE);

    /**
     * The program starts only once per run; later classes reuse the same window and stored
     * records.
     */
    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    @Test
    void settingsDialogRerendersLiveAndHistoryViewsAndKeepsTheChoice() throws Exception {
        // The USB_V1 record id is read now, before the second attach replaces the current history
        // id.
        attach(ProtocolType.USB_V1, "usb-v1.csv");
        int v1 = DeviceDataRepository.getCurrentHistoryId();
        attach(ProtocolType.PRE_V1, "pre-v1.csv");
        openHistory(v1);
        // Kept so that the finally block can restore whatever date format was in use before this
        // test.
        int formatBefore = DateFormatManager.getInstance().getFormatIndex();
        try {
            Parent dialog = openSettings();
            // The About tab is checked first; the test then returns to the basic tab, whose combo
            // boxes confirmSettings looks up.
            click(dialog.lookup("#aboutUsButton"));
            assertTrue(fx(() -> dialog.lookupAll(".label").stream()
                    .anyMatch(n -> ((Label) n).getText().startsWith("Version"))), "About tab");
            click(dialog.lookup("#basicSetButton"));
            // Chooses Chinese, °F, psi and date format index 0, then confirms and waits until the
            // dialog is gone.
            confirmSettings(dialog, "中文", "°F", "psi", 0);

            assertEquals(ZH.getString("sidebar.overview"), text(FxmlContext.getHeaderController(), "overviewTitle"));
            // live PRE_V1 page: overview, pressure axis, side panel readings converted
            assertEquals(ZH.getString("deviceInfo.deviceID"), text(FxmlContext.getPressureMainContentController(), "deviceSnTitle"));
            assertTrue(axes(FxmlContext.getPressureGraphController()).contains(ZH.getString("yAxis.pressure") + " (psi)"));
            List<double[]> pre = readings("pre-v1.csv");
            double maxT = pre.stream().mapToDouble(r -> r[0]).max().orElseThrow();
            double maxP = pre.stream().mapToDouble(r -> r[1]).max().orElseThrow();
            // °F is expected as C × 1.8 + 32, so 25.0 °C gives 77.0. The regex allows an optional
            // space before the unit.
            assertTrue(text(FxmlContext.getPressureSideContentController(), "maxT").matches(String.format("%.1f ?°F", maxT * 1.8 + 32)));
            // psi is kPa × 1.45 floored, then divided by 10, which truncates to one decimal: 101.3
            // kPa gives 146.885, floored to 146, which is 14.6 psi.
            assertTrue(text(FxmlContext.getPressureSideContentController(), "maxH").matches(String.format("%.1f ?psi", Math.floor(maxP * 1.45) / 10)));
            // open USB_V1 history record: axis, table, side panel and date format
            Object historyGraph = FxmlContext.getOldHistoryGraphController();
            // The open history record is USB_V1, so its chart shows the temperature axis in the
            // new unit.
            assertTrue(axes(historyGraph).contains(ZH.getString("yAxis.temperature") + " (°F)"));
            TableColumn<?, ?> temperature = field(historyGraph, "temperatureHistory");
            List<double[]> v1Rows = readings("usb-v1.csv");
            assertEquals(ZH.getString("chart.table.temperature"), fx(temperature::getText));
            // The cell holds a BigDecimal; the first reading must appear converted to °F within
            // 0.1.
            assertEquals(v1Rows.get(0)[0] * 1.8 + 32, ((BigDecimal) fx(() -> temperature.getCellData(0))).doubleValue(), 0.1);
            Object historySide = FxmlContext.getHistorySideContentController();
            double v1MaxT = v1Rows.stream().mapToDouble(r -> r[0]).max().orElseThrow();
            // The history side panel puts no space between the value and the unit, unlike the
            // live-panel regex above.
            assertEquals(String.format("%.1f°F", v1MaxT * 1.8 + 32), text(historySide, "maxT"));
            // With format index 0, the first point is expected in the MM/dd/yy HH:mm:ss pattern,
            // taken from the stored data points of the record.
            assertEquals(DeviceDataRepository.getFullDataPointInfo(v1).get(0).getDataTime()
                    .format(DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss")), text(historySide, "fristPoint"));

            // the choice is kept for the next start
            LanguageUtils.init();
            // LanguageUtils.init runs as it does at a start; this check and the fresh
            // SettingsManager instances below test that the choice is stored and not only held in
            // memory.
            assertEquals("zh", LanguageUtils.getCurrentLocale().getLanguage());
            assertEquals("°F", new SettingsManager().getEffectiveTempUnit());
            assertEquals("psi", new SettingsManager().getEffectivePressureUnit());
            assertEquals(0, DateFormatManager.getInstance().getFormatIndex());
        } finally {
            // Restored through a newly opened dialog even when an assertion failed, so later tests
            // see English, °C and kPa.
            confirmSettings(openSettings(), "English", "°C", "kPa", formatBefore);
        }
        // The English header title shows that the restore took effect.
        assertEquals("Overview", text(FxmlContext.getHeaderController(), "overviewTitle"));
    }

    @Test
    void languageButtonTogglesChineseInLiveAndHistoryViews() throws Exception {
        // PRE_V1 is read first and its record opened from history; USB_V2 stays on the live page.
        attach(ProtocolType.PRE_V1, "pre-v1.csv");
        int pre = DeviceDataRepository.getCurrentHistoryId();
        attach(ProtocolType.USB_V2, "usb-v2.csv");
        openHistory(pre);
        Button language = field(FxmlContext.getSwitchButtonController(), "switchLanguageButton");
        // The button is fired once before the try block; the finally block fires it again only if
        // the language is not English afterwards.
        fx(language::fire);
        try {
            assertEquals(ZH.getString("sidebar.overview"), text(FxmlContext.getHeaderController(), "overviewTitle"));
            assertEquals(ZH.getString("header.button.language"), fx(language::getText));
            assertEquals(ZH.getString("deviceInfo.deviceID"), text(FxmlContext.getMainContentController(), "deviceSnTitle"));
            // Only the language changes here, so the axis keeps °C.
            assertTrue(axes(FxmlContext.getGraphController()).contains(ZH.getString("yAxis.temperature") + " (°C)"));
            TableColumn<?, ?> temperature = field(FxmlContext.getGraphController(), "temperature");
            assertEquals(ZH.getString("chart.table.temperature"), fx(temperature::getText));
            assertEquals(ZH.getString("deviceInfo.deviceID"), text(FxmlContext.getPressureHistoryMainContentController(), "deviceSnTitle"));
            assertTrue(axes(FxmlContext.getPressureHistoryGraphController()).contains(ZH.getString("yAxis.pressure") + " (kPa)"));
            LanguageUtils.init();
            assertEquals("zh", LanguageUtils.getCurrentLocale().getLanguage());
        } finally {
            // Firing when the language is already English would switch back to Chinese, hence the
            // check.
            if (!"en".equals(LanguageUtils.getCurrentLocale().getLanguage())) {
                fx(language::fire);
            }
        }
        assertEquals("Overview", text(FxmlContext.getHeaderController(), "overviewTitle"));
    }

    /** Opens a record from the history page's table through its View link. */
    private static void openHistory(int id) throws Exception {
        openHistoryRecord(id);
        // Integer.valueOf(...).equals stays false while thirdHistoryId is null. The record counts
        // as open once that id matches and the loading overlay is hidden.
        waitUntil(() -> Integer.valueOf(id).equals(HistoryUtils.thirdHistoryId)
                && fx(() -> !((Node) field(FxmlContext.getHistoryController(), "loadingOverlay")).isVisible()), 30, "the record to open");
        // Drains the FX tasks queued while the page loaded.
        fx(() -> null);
    }

    /** Clicks the gear and gives the settings dialog, styled so that its combo boxes have the skins that fire their actions. */
    private static Parent openSettings() {
        // The gear is taken as the first label in the switch-button view that has a mouse-click
        // handler.
        click(fx(() -> FxmlContext.getSwitchButtonView().lookupAll(".label").stream()
                .filter(n -> n.getOnMouseClicked() != null).findFirst().orElseThrow()));
        StackPane root = FxmlContext.getWindowsRoot();
        return fx(() -> {
            // The dialog is taken as the last, topmost child of the window root, where opening it
            // is expected to have added it.
            Parent dialog = (Parent) root.getChildren().get(root.getChildren().size() - 1);
            dialog.applyCss();
            return dialog;
        });
    }

    @SuppressWarnings("unchecked")
    private static void confirmSettings(Parent dialog, String language, String temperature, String pressure, int dateFormat) {
        // All selections and the confirm press run in one FX task, so no other FX event can come
        // between them.
        fx(() -> {
            ((ComboBox<String>) dialog.lookup("#languageComboBox")).getSelectionModel().select(language);
            ((ComboBox<String>) dialog.lookup("#temUnitComboBox")).getSelectionModel().select(temperature);
            ((ComboBox<String>) dialog.lookup("#preUnitComboBox")).getSelectionModel().select(pressure);
            ((ComboBox<String>) dialog.lookup("#dateFormatComboBox")).getSelectionModel().select(dateFormat);
            ((Button) dialog.lookup("#confirmButton")).fire();
        });
        // The dialog counts as closed once it has no scene, meaning it has left the root.
        waitUntil(() -> fx(() -> dialog.getScene() == null), 30, "the settings dialog to close");
        fx(() -> null);
    }

    /** The axis labels of a controller's chart. */
    private static List<String> axes(Object graph) {
        return fx(() -> {
            // The chart is fetched through a public getChart method found by reflection, because
            // the controller types differ.
            XYPlot plot = ((org.jfree.chart.JFreeChart) graph.getClass().getMethod("getChart").invoke(graph)).getXYPlot();
            // The domain axis label comes first; range axes that are null are skipped.
            List<String> labels = new ArrayList<>(List.of(plot.getDomainAxis().getLabel()));
            for (int i = 0; i < plot.getRangeAxisCount(); i++) {
                if (plot.getRangeAxis(i) != null) {
                    labels.add(plot.getRangeAxis(i).getLabel());
                }
            }
            return labels;
        });
    }
}
