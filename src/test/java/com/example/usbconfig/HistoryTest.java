/*
 * Exercises the History tab's record list through its controller's private fields. Records are
 * created by attaching devices with CSV files, and their ids are read back from
 * DeviceDataRepository. Tests cover paging and the query bar (device id, recent range, alarm
 * state, date range), reset and select-all, and records read after a logger is switched to °F
 * appearing under the alarm filter. They also cover deletion by row label and by the delete
 * button, which only marks rows with del_flag 2, and CSV export of ticked rows. Helpers fill the
 * query bar and return every kept record across pages, and tick a row's check box the way a user
 * would.
 */
package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.answerFileDialog;
import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.click;
import static com.example.usbconfig.ProgramTestSupport.confirmNextDialog;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.historyRowLabel;
import static com.example.usbconfig.ProgramTestSupport.outputDir;
import static com.example.usbconfig.ProgramTestSupport.showHistoryTab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.HistoryController;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.util.sql.SQLiteUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The History tab's list: browse and query, delete, export the list (records made by reading stand-ins). */
class HistoryTest {

    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    @Test
    void browseQueryResetPageAndSelectAll() throws Exception {
        int v1 = read(ProtocolType.USB_V1, "usb-v1.csv");
        int v2 = read(ProtocolType.USB_V2, "usb-v2.csv");
        int p1 = read(ProtocolType.PRE_V1, "pre-v1.csv");
        // the USB_V1 record stands for a read ten days ago
        SQLiteUtils.executeUpdate("UPDATE history_info SET create_time = ? WHERE id = ?",
                LocalDateTime.now().minusDays(10).withNano(0), v1);
        // Adds USB_V2 records until there are more than ten, so the 10-per-page check has a full
        // first page and a non-empty second page.
        while (DeviceDataRepository.getAllHistoryInfo().size() <= 10) {
            read(ProtocolType.USB_V2, "usb-v2.csv");
        }
        showHistoryTab();
        HistoryController history = FxmlContext.getHistoryController();
        List<Integer> all = DeviceDataRepository.getAllHistoryInfo().stream().map(HistoryInfoDTO::getId).toList();
        // The first page shows at most 30 rows in the repository's newest-first order; Math.min
        // keeps subList in range when fewer records exist.
        assertEquals(all.subList(0, Math.min(30, all.size())), ids(), "newest first, one page");

        // The id text is expected to match the USB_V2 device's record and neither of the other
        // two.
        List<Integer> byId = query(history, "0002s", "all", "all", null);
        assertTrue(byId.contains(v2) && !byId.contains(v1) && !byId.contains(p1), "device id");
        // The record dated ten days back falls outside the last three days but inside oneMonth,
        // while the PRE_V1 record made today falls inside both.
        List<Integer> recent = query(history, "", "threeDay", "all", null);
        assertTrue(!recent.contains(v1) && recent.contains(p1), "last 3 days");
        assertTrue(query(history, "", "oneMonth", "all", null).contains(v1), "last 30 days");
        // each stand-in's readings pass a high alarm for more than its delay
        assertTrue(query(history, "", "all", "alarm", null).containsAll(List.of(v1, v2, p1)), "alarm");
        assertTrue(Collections.disjoint(query(history, "", "all", "noAlarm", null), List.of(v1, v2, p1)), "no alarm");
        // Start and end are the same day, ten days ago, so only the back-dated v1 falls in range
        // and v2, made today, does not; passing null elsewhere leaves the date filter empty.
        List<Integer> range = query(history, "", "all", "all", LocalDate.now().minusDays(10));
        assertTrue(range.contains(v1) && !range.contains(v2), "date range");

        // Reset must restore the first unfiltered page and clear the id field.
        fx(((Button) field(history, "resetButton"))::fire);
        assertEquals(all.subList(0, Math.min(30, all.size())), ids(), "reset");
        assertEquals("", ProgramTestSupport.text(history, "idQuery"));

        Object pages = field(history, "paginationHelper");
        ChoiceBox<Integer> pageSize = field(pages, "pageSizeChoiceBox");
        // A new page size re-pages from the first page; then page index 1 shows items 10 to 19.
        fx(() -> pageSize.setValue(10));
        assertEquals(all.subList(0, 10), ids(), "10 a page");
        javafx.scene.control.Pagination pagination = field(pages, "pagination");
        fx(() -> pagination.setCurrentPageIndex(1));
        assertEquals(all.subList(10, Math.min(20, all.size())), ids(), "second page");

        CheckBox checkAll = field(history, "checkAll");
        fx(() -> checkAll.setSelected(true));
        assertTrue(fx(() -> table().getItems().stream().allMatch(HistoryInfoDTO::isSelected)), "select all");
        // Select-all and page size are put back so later tests see the default list.
        fx(() -> checkAll.setSelected(false));
        fx(() -> pageSize.setValue(30));
    }

    /** Loggers set to °F on their config page and read again with Reload: their records are listed under "Alarm". */
    @Test
    void fahrenheitRecordsAreListedUnderAlarm() throws Exception {
        List<Integer> records = new ArrayList<>();
        // The header's private click handler is called by reflection to switch to the config page
        // for the attached device.
        var configTab = FxmlContext.getHeaderController().getClass().getDeclaredMethod("handleConfigIconClick");
        configTab.setAccessible(true);
        for (ProtocolType kind : ProtocolType.values()) {
            // The file name comes from the enum name, so USB_V1 reads usb-v1.csv and PRE_V1 reads
            // pre-v1.csv.
            attach(kind, kind.name().toLowerCase().replace('_', '-') + ".csv");
            fx(() -> configTab.invoke(FxmlContext.getHeaderController()));
            // Any kind other than USB_V1 and USB_V2 uses the pressure config page; all three pages
            // share the field names used below.
            Object page = kind == ProtocolType.USB_V1 ? FxmlContext.getOldConfigController()
                    : kind == ProtocolType.USB_V2 ? FxmlContext.getConfigController() : FxmlContext.getPressureConfigController();
            ComboBox<String> unit = field(page, "temperatureUnitsOld");
            fx(() -> unit.setValue("°F"));
            fx(((Button) field(page, "saveButtonOld"))::fire);
            // The next dialog is answered before confirm is pressed, so the notice that follows
            // the write is accepted; the test waits up to 30 seconds for it.
            var written = ProgramTestSupport.answerNextDialog(type -> true);
            fx(((Button) fx(() -> FxmlContext.getWindowsRoot().lookup("#confirm")))::fire);
            written.get(30, TimeUnit.SECONDS);
            Object overview = kind == ProtocolType.USB_V1 ? FxmlContext.getOldMainContentController()
                    : kind == ProtocolType.USB_V2 ? FxmlContext.getMainContentController() : FxmlContext.getPressureMainContentController();
            // Reload reads the device again and makes a new history record under the °F setting;
            // the unit check expects 1, as its message states.
            click((Node) field(overview, "reloading"));
            ProgramTestSupport.waitForRead();
            assertEquals(1, ConfigContext.getDeviceInfoDTO().getTemperatureUnit(), kind + " in °F");
            records.add(DeviceDataRepository.getCurrentHistoryId());
        }
        showHistoryTab();
        assertTrue(query(FxmlContext.getHistoryController(), "", "all", "alarm", null).containsAll(records), "alarm " + records);
    }

    @Test
    void deleteWithTheRowLabelAndWithTheDeleteButton() throws Exception {
        int first = read(ProtocolType.USB_V1, "usb-v1.csv");
        int second = read(ProtocolType.PRE_V1, "pre-v1.csv");
        showHistoryTab();

        // Confirmation is armed before the click so the delete prompt is accepted.
        var confirmed = confirmNextDialog();
        click(historyRowLabel(first, "delete-label"));
        confirmed.get(30, TimeUnit.SECONDS);
        assertFalse(ids().contains(first));

        // The delete button acts on ticked rows, so the record is ticked first.
        tick(second);
        confirmed = confirmNextDialog();
        fx(((Button) field(FxmlContext.getHistoryController(), "deleteButton"))::fire);
        confirmed.get(30, TimeUnit.SECONDS);
        assertFalse(ids().contains(second));

        // Deleted records stay in history_info with del_flag 2, and getAllHistoryInfo leaves them
        // out.
        assertEquals(2, SQLiteUtils.queryForInt("SELECT COUNT(*) FROM history_info WHERE id IN (?, ?) AND del_flag = 2", first, second));
        assertTrue(DeviceDataRepository.getAllHistoryInfo().stream().noneMatch(h -> h.getId() == first || h.getId() == second));
    }

    @Test
    void exportTheTickedRowsAsCsv() throws Exception {
        int v1 = read(ProtocolType.USB_V1, "usb-v1.csv");
        int p1 = read(ProtocolType.PRE_V1, "pre-v1.csv");
        showHistoryTab();
        tick(v1);
        tick(p1);
        Path file = outputDir("history-list").resolve("records.csv");
        Files.deleteIfExists(file);
        var saved = answerFileDialog(file);
        var done = ProgramTestSupport.answerNextDialog(button -> true);
        // The handler is called directly, with null as its event.
        fx(() -> FxmlContext.getHistoryController().onExportExcelClicked(null));
        saved.get(60, TimeUnit.SECONDS);
        done.get(60, TimeUnit.SECONDS);

        List<String> lines = Files.readAllLines(file);
        assertEquals(3, lines.size(), "header and two rows: " + lines);
        for (int id : List.of(p1, v1)) {
            HistoryInfoDTO record = DeviceDataRepository.getHistoryInfo(id);
            String row = lines.get(id == p1 ? 1 : 2);
            assertTrue(row.startsWith(record.getDeviceSn() + "," + record.getDeviceType() + "," + record.getDataName() + ","), row);
            assertTrue(row.contains("," + record.getDataNum() + "," + record.getTemMax() + "," + record.getTemMin() + ","), row);
        }
    }

    /**
     * Attaches a device and returns the id of the history record that reading produced.
     */
    private static int read(ProtocolType kind, String csv) throws Exception {
        attach(kind, csv);
        return DeviceDataRepository.getCurrentHistoryId();
    }

    private static TableView<HistoryInfoDTO> table() {
        return field(FxmlContext.getHistoryController(), "tableView");
    }

    private static List<Integer> ids() {
        return fx(() -> table().getItems().stream().map(HistoryInfoDTO::getId).toList());
    }

    /** Sets the query bar, presses the query button and gives every record kept (all pages). */
    private static List<Integer> query(HistoryController history, String id, String recent, String alarm, LocalDate day) {
        TextField idQuery = field(history, "idQuery");
        ChoiceBox<String> recentQuery = field(history, "recentQuery");
        ChoiceBox<String> alarmQuery = field(history, "alarmStatusQuery");
        DatePicker start = field(history, "dateStartQuery");
        DatePicker end = field(history, "dateEndQuery");
        Button queryButton = field(history, "queryButton");
        // All query controls are set and the button fired in one FX task, so the query sees every
        // value at once.
        fx(() -> {
            idQuery.setText(id);
            recentQuery.setValue(recent);
            alarmQuery.setValue(alarm);
            start.setValue(day);
            end.setValue(day);
            queryButton.fire();
        });
        // The kept records are read from the controller's allData list on the FX thread, not from
        // the visible page.
        List<HistoryInfoDTO> kept = field(history, "allData");
        return fx(() -> kept.stream().map(HistoryInfoDTO::getId).toList());
    }

    /** The user's tick in the row's check box. */
    private static void tick(int id) {
        fx(() -> {
            // CSS and layout are applied first so the cells and their check boxes exist;
            // orElseThrow fails if the row is not on the shown page.
            table().applyCss();
            table().layout();
            table().lookupAll(".check-box").stream()
                    .filter(n -> n.getParent() instanceof javafx.scene.control.TableCell<?, ?> cell && cell.getTableRow() != null
                            && cell.getTableRow().getItem() instanceof HistoryInfoDTO h && h.getId() == id)
                    .map(CheckBox.class::cast).findFirst().orElseThrow().fire();
        });
    }
}
