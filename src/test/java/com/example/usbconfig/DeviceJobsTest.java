/*
 * Drives the running program end to end with a StandInLogger of each protocol kind, checking what
 * the user sees and what SQLite holds. ProgramTestSupport.start brings up one program shared by
 * all tests, and attach plugs a logger in through Launcher and waits until the read chain has
 * finished. The test then reads controller fields by reflection on the FX thread and queries
 * DeviceDataRepository. The program and its database persist across tests, so each check uses
 * getCurrentHistoryId, the record of the latest read, instead of fixed ids.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.click;
import static com.example.usbconfig.ProgramTestSupport.confirmNextDialog;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.readings;
import static com.example.usbconfig.ProgramTestSupport.text;
import static com.example.usbconfig.ProgramTestSupport.waitForRead;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.standin.StandInLogger;
import com.example.usbconfig.transfer.PageLoad;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.util.sql.SQLiteUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import org.jfree.chart.JFreeChart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plug in, reload, stop and unplug a logger of each kind, through the program's own read chain. */
class DeviceJobsTest {

    /**
     * Starts the shared program only on the first call in a run; later test classes find it
     * already running.
     */
    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    /**
     * Runs the same checks for the three protocol kinds, each with the controllers of its own page
     * family; the old controllers serve USB_V1 and the pressure ones serve PRE_V1.
     */
    @Test
    void pluggingInEachKindShowsItsReadingsAndStoresThem() throws Exception {
        checkPlugIn(ProtocolType.USB_V1, "usb-v1.csv", FxmlContext.getOldMainContentController(),
                FxmlContext.getOldGraphController(),
                FxmlContext.getOldSideContentController(), FxmlContext.getOldConfigController());
        checkPlugIn(ProtocolType.USB_V2, "usb-v2.csv", FxmlContext.getMainContentController(),
                FxmlContext.getGraphController(),
                FxmlContext.getSideContentController(), FxmlContext.getConfigController());
        checkPlugIn(ProtocolType.PRE_V1, "pre-v1.csv", FxmlContext.getPressureMainContentController(),
                FxmlContext.getPressureGraphController(),
                FxmlContext.getPressureSideContentController(), FxmlContext.getPressureConfigController());
    }

    /**
     * Controllers are passed as Object because the three families share no type here; every node
     * is read by field name through reflection.
     */
    private void checkPlugIn(ProtocolType kind, String csv, Object overview, Object graph, Object side, Object config) throws Exception {
        List<double[]> rows = readings(csv);
        attach(kind, csv);
        // Taken right after attach, the current history id is the record this read created.
        int historyId = DeviceDataRepository.getCurrentHistoryId();
        HistoryInfoDTO history = DeviceDataRepository.getHistoryInfo(historyId);

        // overview of this protocol's page
        assertEquals(kind, ConfigContext.getProtocolType());
        BorderPane window = FxmlContext.getWindowsView();
        // The page shown is the one whose root border pane is the window's centre, so a wrong page
        // fails here even if its labels are filled.
        assertSame(field(overview, "borderPane"), fx(window::getCenter), kind + " page in the window");
        assertEquals(history.getDeviceSn(), text(overview, "deviceSn"));
        assertFalse(text(overview, "deviceType").isBlank());
        assertFalse(text(overview, "collectInterval").isBlank());
        assertFalse(text(overview, "deviceStatus").isBlank());
        // Non-digits are stripped before comparing, so a label such as "90%" or "90 %" both give
        // "90".
        assertEquals("90", text(overview, "battery").replaceAll("\\D", ""));
        assertTrue(text(overview, "tripDescription").contains(csv));

        // graph, table and side panel
        JFreeChart chart = fx(() -> (JFreeChart) graph.getClass().getMethod("getChart").invoke(graph));
        // Every reading becomes one point in series 0 of the first dataset, not just the first
        // table page.
        assertEquals(rows.size(), fx(() -> chart.getXYPlot().getDataset(0).getItemCount(0)), kind + " chart points");
        TableView<DataPointDTO> table = field(graph, "dataPointTable");
        // The table shows at most 30 rows per page, so a file of 12 readings expects 12 and one of
        // 50 expects 30.
        assertEquals(Math.min(30, rows.size()), fx(() -> table.getItems().size()), kind + " first table page");
        // The side panel's maximum is matched as the file's highest temperature to one decimal,
        // e.g. 23.46 gives "23.5".
        double maxT = rows.stream().mapToDouble(r -> r[0]).max().orElseThrow();
        assertTrue(text(side, "maxT").contains(String.format("%.1f", maxT)), kind + " side max " + text(side, "maxT"));

        // the logger's marks reach the readings
        long marks = java.nio.file.Files.readAllLines(java.nio.file.Path.of("stubs", csv)).stream()
                .filter(l -> l.trim().endsWith(",M")).count();
        // The file's lines ending in ",M" must each arrive as one reading with isMark set.
        assertEquals(marks, ConfigContext.getDataInfoDTO().getDataPointList().stream().filter(DataPointDTO::isMark).count(),
                kind + " marked readings");

        // config page prefilled
        assertTrue(text(config, "tripDescriptionOld").contains(csv), kind + " config trip");

        // SQLite: one record with every reading, the alarm points, the trip and the limit points
        assertEquals(kind, history.getProtocolType());
        // Readings are compared in stored order, so row i of the file must be stored reading i.
        List<DataPointDTO> stored = DeviceDataRepository.getFullDataPointInfo(historyId);
        assertEquals(rows.size(), stored.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i)[0], stored.get(i).getTemperature().doubleValue(), 1e-9, kind + " reading " + i);
            // For PRE_V1 the second column is the pressure when one was stored; otherwise, as for
            // the USB kinds, it is the humidity.
            java.math.BigDecimal second = kind == ProtocolType.PRE_V1 && stored.get(i).getPressure() != null
                    ? stored.get(i).getPressure() : stored.get(i).getHumidity();
            assertEquals(rows.get(i)[1], second.doubleValue(), 1e-9, kind + " second value " + i);
        }
        assertFalse(DeviceDataRepository.getAlarmPoints(historyId).isEmpty(), kind + " alarm points");
        assertNotNull(DeviceDataRepository.queryAlarmInfo(historyId), kind + " alarm info of the record");
        // a plain query whose last parameter is an Integer: no LIMIT is made of it
        assertEquals(DeviceDataRepository.getAlarmPoints(historyId).stream().filter(p -> p.getAlarmStatus() == 1).count(),
                SQLiteUtils.executeQuery("SELECT id FROM alarm_point WHERE history_id = ? AND alarm_status = ?",
                        rs -> rs.getInt("id"), historyId, 1).size(), kind + " enabled alarm points");
        // The trip description stored with the record carries the file name, as on the overview
        // and config pages.
        assertTrue(DeviceDataRepository.queryTripInfo(historyId).getTripDesc().contains(csv));
        assertFalse(DeviceDataRepository.getFullLimitPoint(historyId).isEmpty(), kind + " limit points");
    }

    /**
     * Reloading the same logger must make a second record rather than replace the first.
     */
    @Test
    void reloadReadsTheLoggerAgain() throws Exception {
        // The returned logger is kept to check that the reload still talks to this same device.
        StandInLogger logger = attach(ProtocolType.USB_V2, "usb-v2.csv");
        int records = countRecords();
        // The reload control is bound with onMouseClicked, so a click event is fired instead of
        // calling a button's fire.
        click((Node) field(FxmlContext.getMainContentController(), "reloading"));
        waitForRead();
        assertSame(logger, ConfigContext.getDevice());
        // history_info grows by exactly one row per read.
        assertEquals(records + 1, countRecords(), "every read is kept");
        assertEquals(readings("usb-v2.csv").size(),
                DeviceDataRepository.getFullDataPointInfo(DeviceDataRepository.getCurrentHistoryId()).size());
    }

    /**
     * The stop control is on the old overview page, so a USB_V1 logger is used.
     */
    @Test
    void stopRecordingReachesTheLogger() throws Exception {
        StandInLogger logger = attach(ProtocolType.USB_V1, "usb-v1.csv");
        // Status 4 must not hold before the stop, or the final check would pass without the stop
        // reaching the logger.
        assertNotEquals(4, logger.getDeviceStatus());
        // The answerer is armed before the click because it ignores windows that already exist
        // when it starts.
        var confirmed = confirmNextDialog();
        click((Node) field(FxmlContext.getOldMainContentController(), "stopRecoding"));
        // Waits until the confirmation dialog has been answered; an unanswered dialog fails the
        // get after 30 seconds.
        confirmed.get(30, TimeUnit.SECONDS);
        assertEquals(4, logger.getDeviceStatus(), "software stop");
    }

    /**
     * Unplugging a pressure logger must clear its page and leave the header's Config tab unable to
     * open the config page.
     */
    @Test
    void unplugClearsTheOverviewAndShowsTheGuide() throws Exception {
        StandInLogger logger = attach(ProtocolType.PRE_V1, "pre-v1.csv");
        // Called from the test thread, the detach handler queues its UI work on the FX thread.
        Launcher.deviceDetached(logger);
        // Each empty fx call waits for everything queued on the FX thread before it; the second
        // lets work queued by that work finish too.
        fx(() -> null);
        fx(() -> null);
        assertFalse(ConfigContext.isDeviceStillConnected());
        assertNull(ConfigContext.getDevice());
        // An empty serial label shows the overview was cleared, not just hidden behind the guide.
        assertEquals("", text(FxmlContext.getPressureMainContentController(), "deviceSn"));
        assertSame(FxmlContext.getGuideView(), fx(FxmlContext.getWindowsView()::getCenter));

        // The header's Config handler is private, so it is made accessible and invoked on the FX
        // thread as a click would.
        var configClick = FxmlContext.getHeaderController().getClass().getDeclaredMethod("handleConfigIconClick");
        configClick.setAccessible(true);
        fx(() -> configClick.invoke(FxmlContext.getHeaderController()));
        fx(() -> null);
        // With no device the window keeps the guide and the page mode is not switched to CONFIG.
        assertSame(FxmlContext.getGuideView(), fx(FxmlContext.getWindowsView()::getCenter), "Config tab inert");
        assertNotEquals(PageMode.CONFIG, ConfigContext.getCurrentPageMode());
    }

    /**
     * Counts every stored record, not only those of this test, so callers compare before and
     * after.
     */
    private static int countRecords() {
        return SQLiteUtils.queryForInt("SELECT COUNT(*) FROM history_info");
    }
}
