package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.answerFileDialog;
import static com.example.usbconfig.ProgramTestSupport.answerNextDialog;
import static com.example.usbconfig.ProgramTestSupport.attach;
import static com.example.usbconfig.ProgramTestSupport.click;
import static com.example.usbconfig.ProgramTestSupport.confirmNextDialog;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.outputDir;
import static com.example.usbconfig.ProgramTestSupport.readings;
import static com.example.usbconfig.ProgramTestSupport.text;
import static com.example.usbconfig.ProgramTestSupport.waitForRead;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.BatchHistoryController;
import com.example.usbconfig.controller.DataCompareController;
import com.example.usbconfig.dto.DataCompareDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.standin.StandInLogger;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.util.sql.SQLiteUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Data-compare tab: create, list and search, delete, view and export comparisons of stand-in records. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataCompareTest {

    /** One record of each kind, the USB_V2 one with more readings than the chart's 50-point zoom floor. */
    private static final Map<ProtocolType, Integer> records = new LinkedHashMap<>();
    /**
     * Readings expected per record, keyed like records. LinkedHashMap keeps the attach order:
     * USB_V1, USB_V2, PRE_V1.
     */
    private static final Map<ProtocolType, Integer> points = new LinkedHashMap<>();

    @BeforeAll
    static void readLoggers() throws Exception {
        ProgramTestSupport.start();
        // The long USB_V2 record repeats the stub three times, so it holds three times the stub's
        // readings.
        Path longV2 = outputDir("compare").resolve("usb-v2-long.csv");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            lines.addAll(Files.readAllLines(Path.of("stubs", "usb-v2.csv")));
        }
        Files.write(longV2, lines);
        attach(ProtocolType.USB_V1, "usb-v1.csv");
        record(ProtocolType.USB_V1, readings("usb-v1.csv").size());
        // The long file is not a stub name, so the logger is built from its path and attached
        // directly, then waited on by hand.
        Launcher.deviceAttached(new StandInLogger(ProtocolType.USB_V2, longV2));
        waitForRead();
        // The count is taken right after the read, while getCurrentHistoryId still names this
        // record.
        record(ProtocolType.USB_V2, 3 * readings("usb-v2.csv").size());
        attach(ProtocolType.PRE_V1, "pre-v1.csv");
        record(ProtocolType.PRE_V1, readings("pre-v1.csv").size());
    }

    private static List<Integer> recordIds() {
        // Sorted, so the ids can be compared with lists whose order is not fixed.
        return records.values().stream().sorted().toList();
    }

    private static void record(ProtocolType kind, int count) {
        // The current history id is read after each attach, so each kind keys the record just
        // read.
        records.put(kind, DeviceDataRepository.getCurrentHistoryId());
        points.put(kind, count);
    }

    @Test
    void addCreatesAComparisonOfTheTickedRecords() {
        String name = createComparison();
        DataCompareController list = FxmlContext.getDataCompareController();
        // Comparison names carry System.nanoTime, so the name alone finds the one just made.
        DataCompareDTO made = fx(() -> DeviceDataRepository.getAllDataCompares().stream()
                .filter(c -> name.equals(c.getDataCompareName())).findFirst().orElseThrow());
        assertEquals(3, made.getDataCompareCount());
        // The comparison must link exactly the three records, in any order.
        assertEquals(recordIds(), DeviceDataRepository.getHistoryIdsByCompareId(made.getId()).stream().sorted().toList());
        TableView<DataCompareDTO> table = field(list, "tableView");
        assertTrue(fx(() -> table.getItems().stream().anyMatch(c -> name.equals(c.getDataCompareName()))), "list refreshed");
    }

    @Test
    void listSearchResetAndDelete() throws Exception {
        String name = createComparison();
        DataCompareController list = FxmlContext.getDataCompareController();
        TableView<DataCompareDTO> table = field(list, "tableView");
        search(list, name);
        // Names are unique, so a name search must give exactly this one row.
        assertEquals(List.of(name), fx(() -> table.getItems().stream().map(DataCompareDTO::getDataCompareName).toList()));

        DateTimePicker from = field(list, "startDatePicker");
        // A start one day ahead leaves no comparison in range, since all were created earlier.
        fx(() -> from.setDateTimeValue(LocalDateTime.now().plusDays(1)));
        fx(((Button) field(list, "searchBtn"))::fire);
        assertTrue(fx(() -> table.getItems().isEmpty()), "nothing created after tomorrow");

        fx(((Button) field(list, "resetBtn"))::fire);
        assertEquals("", text(list, "nameField"));
        int all = DeviceDataRepository.getAllDataCompares().size();
        // After reset the list shows all comparisons, at most 30 of them.
        assertEquals(Math.min(30, all), fx(() -> table.getItems().size()));

        search(list, name);
        DataCompareDTO row = fx(() -> table.getItems().get(0));
        // The delete confirmation is answered by a task set up before the link is clicked.
        var confirmed = confirmNextDialog();
        // Link 1 of the row is delete; link 0 is view.
        click(rowLinks(table, row).getChildren().get(1));
        confirmed.get(30, TimeUnit.SECONDS);
        waitUntil(() -> DeviceDataRepository.getAllDataCompares().size() == all - 1, 10, "the comparison to be deleted");
        // The row stays in the table with is_deleted set to 1, while getAllDataCompares no longer
        // counts it.
        assertEquals(1, SQLiteUtils.queryForInt("SELECT is_deleted FROM data_compare WHERE id = ?", row.getId()));
        // The list refreshes after the delete, so the test waits up to 10 seconds for the row to
        // go.
        waitUntil(() -> fx(() -> table.getItems().stream().noneMatch(c -> c.getId().equals(row.getId()))), 10, "the list to refresh");
    }

    @Test
    void viewShowsEveryRecordInOneChartAndTable() throws Exception {
        BatchHistoryController batch = view(createComparison());
        TableView<HistoryInfoDTO> table = field(batch, "tableView");
        assertEquals(recordIds(), fx(() -> table.getItems().stream().map(HistoryInfoDTO::getId).sorted().toList()));
        XYPlot plot = fx(((JFreeChart) field(batch, "chart"))::getXYPlot);
        XYSeriesCollection temp = field(batch, "datasetTemp");
        // The temperature dataset holds one series per record, so all points together give the
        // total readings.
        assertEquals(3, fx(temp::getSeriesCount), "one series per record");
        int all = points.values().stream().mapToInt(Integer::intValue).sum();
        assertEquals(all, pointCount(batch));

        // time range search, then reset
        DateTimePicker from = field(batch, "startDate");
        DateTimePicker to = field(batch, "endDate");
        // A one-hour window ending at the current end. Its count must be above zero and below the
        // total.
        fx(() -> from.setDateTimeValue(to.getDateTimeValue().minusHours(1)));
        fx(((Button) field(batch, "searchBut"))::fire);
        int inLastHour = pointCount(batch);
        assertTrue(inLastHour > 0 && inLastHour < all, "last hour only: " + inLastHour);
        fx(((Button) field(batch, "resetBut"))::fire);
        assertEquals(all, pointCount(batch));
        // the same search with "from" typed into the picker's editor
        DateTimeFormatter typed = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        fx(() -> {
            // The start is typed in the program's own date format, then committed as a user
            // leaving the editor would.
            from.getEditor().setText(to.getDateTimeValue().minusHours(1).format(typed));
            from.commitValue();
        });
        fx(((Button) field(batch, "searchBut"))::fire);
        // The typed start must select the same points as the start set directly.
        assertEquals(inLastHour, pointCount(batch), "typed start");
        fx(((Button) field(batch, "resetBut"))::fire);
        // a search window of one instant: the last reading of each record
        fx(() -> from.setDateTimeValue(to.getDateTimeValue()));
        fx(((Button) field(batch, "searchBut"))::fire);
        assertEquals(3, pointCount(batch), "one instant");
        fx(((Button) field(batch, "resetBut"))::fire);

        // data type: humidity only
        ComboBox<String> type = field(batch, "dataTypeComobox");
        // Index 2 of the data type list is taken as humidity here. Renderer 0 draws temperature
        // and renderer 1 humidity.
        fx(() -> type.getSelectionModel().select(2));
        fx(((Button) field(batch, "searchBut"))::fire);
        assertFalse(fx(() -> plot.getRenderer(0).isSeriesVisible(0)), "temperature hidden");
        assertTrue(fx(() -> plot.getRenderer(1).isSeriesVisible(0)), "humidity shown");
        fx(((Button) field(batch, "resetBut"))::fire);

        // legend toggle
        FlowPane legend = field(batch, "legendBox");
        // One legend entry per record.
        assertEquals(3, fx(() -> legend.getChildren().size()));
        // Clicking an entry hides that record's temperature series; a second click shows it again.
        click(fx(() -> legend.getChildren().get(0)));
        assertFalse(fx(() -> plot.getRenderer(0).isSeriesVisible(0)), "legend hides record 0");
        click(fx(() -> legend.getChildren().get(0)));
        assertTrue(fx(() -> plot.getRenderer(0).isSeriesVisible(0)), "legend shows record 0 again");

        // wheel zoom in, then out to the full span
        DateAxis axis = field(batch, "xAxis");
        Node canvas = field(batch, "canvas");
        // The full span is the axis length before any zoom, in milliseconds of the date axis.
        double full = fx(() -> axis.getRange().getLength());
        // A positive delta zooms in.
        scroll(canvas, 40);
        assertTrue(fx(() -> axis.getRange().getLength()) < full, "zoomed in");
        // Thirty steps out are more than enough to undo one step in. The check then expects the
        // full span within 1 ms, so zooming out stops at the data's range.
        for (int i = 0; i < 30; i++) {
            scroll(canvas, -40);
        }
        assertEquals(full, fx(() -> axis.getRange().getLength()), 1, "zoomed out");
    }

    @Test
    void viewLinkOpensEachRecordsHistoryPage() throws Exception {
        BatchHistoryController batch = view(createComparison());
        TableView<HistoryInfoDTO> table = field(batch, "tableView");
        // For each protocol: the history view expected in the centre, and the graph controller
        // whose chart holds its readings.
        Map<ProtocolType, Object[]> pages = Map.of(
                ProtocolType.USB_V1, new Object[]{FxmlContext.getOldHistoryMainContentView(), FxmlContext.getOldHistoryGraphController()},
                ProtocolType.USB_V2, new Object[]{FxmlContext.getHistoryMainContentView(), FxmlContext.getHistoryGraphController()},
                ProtocolType.PRE_V1, new Object[]{FxmlContext.getPressureHistoryMainContentView(), FxmlContext.getPressureHistoryGraphController()});
        // The rows are copied first, because clicking a link leaves this page and the live item
        // list may change.
        for (HistoryInfoDTO row : fx(() -> List.copyOf(table.getItems()))) {
            ProtocolType kind = row.getProtocolType();
            Object graph = pages.get(kind)[1];
            click(rowLinks(table, row).getChildren().get(0));
            waitUntil(() -> fx(() -> FxmlContext.getWindowsView().getCenter() == pages.get(kind)[0]), 20, kind + " history page");
            fx(() -> null);
            // getChart is called by reflection, since the three graph controllers share no type
            // here.
            XYPlot plot = fx(() -> ((JFreeChart) graph.getClass().getMethod("getChart").invoke(graph)).getXYPlot());
            // Series 0 of dataset 0 must hold every reading of that record.
            assertEquals(points.get(kind), fx(() -> plot.getDataset(0).getItemCount(0)), kind + " record's readings");
            // An alarm line is a foreground range marker on one of datasets 0 to 2.
            assertTrue(fx(() -> IntStream.range(0, 3).anyMatch(i -> plot.getRangeMarkers(i, Layer.FOREGROUND) != null)),
                    kind + " alarm lines drawn");
        }
    }

    @Test
    void exportWritesOnePdfWithChartAndTables() throws Exception {
        String name = createComparison();
        BatchHistoryController batch = view(name);
        Path pdf = outputDir("compare").resolve(name + ".pdf");
        // An older file is removed first, so that its existence below proves this export wrote it.
        Files.deleteIfExists(pdf);
        // The file dialog's answer is set up before export is fired, so the export path given is
        // the one written.
        var saved = answerFileDialog(pdf);
        fx(((Button) field(batch, "exportBut"))::fire);
        saved.get(60, TimeUnit.SECONDS);
        waitUntil(() -> Files.exists(pdf), 20, "the PDF");
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            // The PDF has exactly two pages. The chart image is looked for on the second page,
            // index 1.
            assertEquals(2, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains(name), "comparison name");
            for (ProtocolType kind : records.keySet()) {
                // Each record's serial must appear in the text, from the records the comparison
                // holds.
                assertTrue(text.contains(DeviceDataRepository.getHistoryInfo(records.get(kind)).getDeviceSn()), kind + " serial");
            }
            // An XObject on page 2 is taken as the chart image.
            assertTrue(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext(), "chart image");
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aThirtyFirstTickIsRefusedAndResetClearsTheTicks() throws Exception {
        // Records are added until at least 31 exist, one more than the 30-record limit, so a tick
        // past the limit is possible. Running last keeps these extra records out of the other
        // tests.
        while (DeviceDataRepository.getAllHistoryInfo().size() < 31) {
            attach(ProtocolType.USB_V1, "usb-v1.csv");
        }
        openTab();
        StackPane popup = openSetup();
        CheckBox all = lookup(popup, "#checkAll");
        // Tick-all selects the 30 rows of the first page.
        fx(all::fire);
        assertEquals("30", fx(() -> ((Label) popup.lookup("#selectedCount")).getText()));
        Pagination pages = lookup(popup, ".pagination");
        // The second page holds rows not yet ticked, since the first page took the first 30.
        fx(() -> pages.setCurrentPageIndex(1));
        TableView<HistoryInfoDTO> table = lookup(popup, "#tableView");
        HistoryInfoDTO first = fx(() -> table.getItems().get(0));
        CheckBox tick = (CheckBox) cell(table, first, CheckBox.class);
        // The refusal alert is answered by a task registered before the tick is fired.
        var refused = answerNextDialog(b -> true);
        fx(tick::fire);
        assertEquals(LanguageUtils.getResourceBundle().getString("compare.alert.maxRecords"), refused.get(30, TimeUnit.SECONDS));
        assertFalse(fx(tick::isSelected));
        // The refusal must leave both the box and the row's own selected flag clear.
        assertFalse(first.isSelected());
        assertEquals("30", fx(() -> ((Label) popup.lookup("#selectedCount")).getText()));
        // ticking "all" on that page is refused too, and the 30 stay ticked
        var allRefused = answerNextDialog(b -> true);
        // The box is cleared without firing it, so the next fire ticks it as a user would and
        // tries to select this page too.
        fx(() -> all.setSelected(false));
        fx(all::fire);
        assertEquals(LanguageUtils.getResourceBundle().getString("compare.alert.maxRecords"), allRefused.get(30, TimeUnit.SECONDS));
        assertEquals("30", fx(() -> ((Label) popup.lookup("#selectedCount")).getText()));

        fx(((Button) lookup(popup, "#resetBtn"))::fire);
        // Reset drops all 30 ticks and clears tick-all.
        assertEquals("0", fx(() -> ((Label) popup.lookup("#selectedCount")).getText()));
        assertFalse(fx(all::isSelected));
        fx(((Button) lookup(popup, "#closeBtn"))::fire);
        assertFalse(fx(() -> FxmlContext.getWindowsRoot().getChildren().contains(popup)), "popup closed");
    }

    // ---- the screen as a user drives it ----

    private static DataCompareController openTab() {
        Object header = FxmlContext.getHeaderController();
        fx(() -> {
            // The header's handler is private and is invoked by reflection, on the FX thread.
            var click = header.getClass().getDeclaredMethod("handleDataCompareClick");
            click.setAccessible(true);
            click.invoke(header);
        });
        // An empty fx call lets the work queued by the click finish before the centre view is
        // checked.
        fx(() -> null);
        assertSame(FxmlContext.getDataCompareView(), fx(FxmlContext.getWindowsView()::getCenter));
        return FxmlContext.getDataCompareController();
    }

    private static StackPane openSetup() {
        DataCompareController list = FxmlContext.getDataCompareController();
        // The number of root children is counted before the click, to find the nodes the popup
        // adds.
        int before = fx(() -> FxmlContext.getWindowsRoot().getChildren().size());
        fx(((Button) field(list, "addBtn"))::fire);
        // styled and laid out at once, so that the table's skin holds the tick-all box of its header
        return fx(() -> {
            // The popup's StackPane is the second node added after the count, at index before + 1.
            StackPane wrapper = (StackPane) FxmlContext.getWindowsRoot().getChildren().get(before + 1);
            wrapper.applyCss();
            wrapper.layout();
            return wrapper;
        });
    }

    /** Add, search each record's serial, tick it, name the comparison, pick a time range and confirm. */
    private static String createComparison() {
        openTab();
        // nanoTime makes each name unique across tests, so a name search finds one comparison.
        String name = "cmp-" + System.nanoTime();
        StackPane popup = openSetup();
        TableView<HistoryInfoDTO> table = lookup(popup, "#tableView");
        TextField sn = lookup(popup, "#deviceIdField");
        // The serial search narrows the table to one device, so the row can be ticked and the
        // filter checked.
        for (int id : records.values()) {
            String serial = DeviceDataRepository.getHistoryInfo(id).getDeviceSn();
            fx(() -> sn.setText(serial));
            fx(((Button) lookup(popup, "#searchBtn"))::fire);
            // The row is found by id because one serial may have several records, as the 31-record
            // test adds.
            HistoryInfoDTO row = fx(() -> table.getItems().stream().filter(h -> h.getId() == id).findFirst().orElseThrow());
            assertTrue(fx(() -> table.getItems().stream().allMatch(h -> serial.equals(h.getDeviceSn()))), "search by serial");
            fx(((CheckBox) cell(table, row, CheckBox.class))::fire);
        }
        // One tick per record gives a count of three.
        assertEquals("3", fx(() -> ((Label) popup.lookup("#selectedCount")).getText()));
        fx(() -> ((TextField) popup.lookup("#compareNameField")).setText(name));
        // The range runs from two days back to an hour ahead of now.
        fx(() -> ((DateTimePicker) popup.lookup("#startDate")).setDateTimeValue(LocalDateTime.now().minusDays(2)));
        fx(() -> ((DateTimePicker) popup.lookup("#endDate")).setDateTimeValue(LocalDateTime.now().plusHours(1)));
        fx(((Button) lookup(popup, "#yesBtn"))::fire);
        // An empty fx call lets the confirm's queued work run before the popup's closing is
        // checked.
        fx(() -> null);
        assertFalse(fx(() -> FxmlContext.getWindowsRoot().getChildren().contains(popup)), "popup closed");
        return name;
    }

    private static void search(DataCompareController list, String name) {
        // Reset first, so that a filter left from an earlier search, such as a start date, does
        // not hide the row.
        fx(((Button) field(list, "resetBtn"))::fire);
        fx(() -> ((TextField) field(list, "nameField")).setText(name));
        fx(((Button) field(list, "searchBtn"))::fire);
    }

    private static BatchHistoryController view(String name) {
        DataCompareController list = openTab();
        search(list, name);
        TableView<DataCompareDTO> table = field(list, "tableView");
        // Link 0 of the first row opens the comparison in the batch history page.
        click(rowLinks(table, fx(() -> table.getItems().get(0))).getChildren().get(0));
        waitUntil(() -> fx(() -> FxmlContext.getWindowsView().getCenter() == FxmlContext.getBatchHistoryView()), 20, "the comparison view");
        BatchHistoryController batch = FxmlContext.getBatchHistoryController();
        // The page loads its records after it shows, so the test waits until the table holds all
        // three.
        waitUntil(() -> fx(() -> ((TableView<?>) field(batch, "tableView")).getItems().size() == records.size()), 20, "the records");
        return batch;
    }

    private static int pointCount(BatchHistoryController batch) {
        XYSeriesCollection temp = field(batch, "datasetTemp");
        // The points are summed over every temperature series. A search or reset changes them, so
        // the count is read on the FX thread each time.
        return fx(() -> {
            int n = 0;
            for (int i = 0; i < temp.getSeriesCount(); i++) {
                n += temp.getSeries(i).getItemCount();
            }
            return n;
        });
    }

    private static void scroll(Node canvas, double deltaY) {
        // A synthetic scroll at (10, 10) in the canvas with no horizontal motion; deltaY decides
        // the direction.
        fx(() -> canvas.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10, false, false, false, false,
                false, false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T lookup(Parent root, String selector) {
        // The lookup runs on the FX thread. The cast is unchecked, so a wrong expected type fails
        // only where the result is used.
        return fx(() -> (T) root.lookup(selector));
    }

    /** The graphic a row's cell shows (its tick box, or its view/delete links), once the table has laid it out. */
    private static Node cell(TableView<?> table, Object item, Class<? extends Node> kind) {
        // A one-slot array lets the polling lambda hand back the graphic it found.
        Node[] found = new Node[1];
        waitUntil(() -> fx(() -> {
            // Cells exist only after layout, so the table is laid out on each try, for up to 10
            // seconds.
            table.layout();
            for (Node node : table.lookupAll(".table-cell")) {
                // The row is matched by identity with the item, and only a cell whose graphic is
                // of the asked kind counts.
                if (node instanceof TableCell<?, ?> c && c.getTableRow() != null && c.getTableRow().getItem() == item
                        && kind.isInstance(c.getGraphic())) {
                    found[0] = c.getGraphic();
                    return true;
                }
            }
            return false;
        }), 10, "the row of " + item);
        return found[0];
    }

    private static HBox rowLinks(TableView<?> table, Object item) {
        // The links cell's graphic is an HBox: child 0 is view and child 1 is delete.
        return (HBox) cell(table, item, HBox.class);
    }
}
