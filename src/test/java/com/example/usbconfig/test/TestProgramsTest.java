/*
 * Runs the small demo programs of this package inside the test JVM and checks what each one shows
 * or prints. show() builds each Application's first stage as launch would, and records it.
 * Controls are then found by walking the laid-out scene graph with nodes(), by CSS lookup, or by
 * reading private fields through field(), and are fired through fx. Dialogs are answered through
 * futures registered before the click that opens them, and console output is captured by stdout().
 * Every stage recorded in stages is closed after each test.
 */
package com.example.usbconfig.test;

import static com.example.usbconfig.ProgramTestSupport.answerNextDialog;
import static com.example.usbconfig.ProgramTestSupport.confirmNextDialog;
import static com.example.usbconfig.ProgramTestSupport.field;
import static com.example.usbconfig.ProgramTestSupport.fx;
import static com.example.usbconfig.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.ProgramTestSupport;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The small programs of this package, each started as its main starts it, on the running FX toolkit. */
class TestProgramsTest {

    /**
     * Stages a test opened. show() adds each program's main stage, and tests add the popup windows
     * they locate by title, so closeStages can shut them all.
     */
    private final List<Stage> stages = new ArrayList<>();

    @BeforeAll
    static void start() {
        ProgramTestSupport.start();
    }

    @AfterEach
    void closeStages() {
        // Closing them after every test keeps a window from one test out of Window.getWindows() in
        // the next, where lookups by title take the first match.
        fx(() -> stages.forEach(Stage::close));
    }

    @Test
    void testMainShowsTheBatchHistoryView() throws Exception {
        Stage stage = show(new testMain());
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The combo box is found by its id as spelled in the view. The expected items come from
        // the same resource bundle, so the check holds under whichever language LanguageUtils
        // returns.
        ComboBox<String> types = fx(() -> (ComboBox<String>) stage.getScene().lookup("#dataTypeComobox"));
        assertEquals(List.of(bundle.getString("batch.dataType.all"), bundle.getString("batch.dataType.temp"),
                bundle.getString("batch.dataType.hum"), bundle.getString("batch.dataType.pressure")),
                fx(() -> List.copyOf(types.getItems())));
    }

    @Test
    void demoAppShowsThePickedDateTime() throws Exception {
        Stage stage = show(new DemoApp());
        // The picker starts on today. After setValue the label shows the full date-time, so only
        // the prefix before the time of day, which varies per run, is compared.
        DateTimePicker picker = nodes(stage, DateTimePicker.class).get(0);
        assertEquals(LocalDate.now(), fx(() -> picker.getDateTimeValue().toLocalDate()));
        fx(() -> picker.setValue(LocalDate.of(2024, 5, 6)));
        assertTrue(nodes(stage, Label.class).stream().anyMatch(l -> l.getText().startsWith("当前选中: 2024-05-06T")));
    }

    @Test
    void alarmPointSaveBuildsSixAlarmPoints() throws Exception {
        Stage stage = show(new AlarmPointTestController());
        List<CheckBox> enables = nodes(stage, CheckBox.class);
        assertEquals(6, enables.size());
        // fire() toggles each of the six enable boxes once, and the first text field gets 12.5,
        // which must then appear as alarmThreshold in the printed points.
        fx(() -> enables.forEach(CheckBox::fire));
        fx(() -> nodes(stage, TextField.class).get(0).setText("12.5"));
        Button save = nodes(stage, Button.class).stream().filter(b -> b.getText().startsWith("Save")).findFirst().orElseThrow();
        String out = stdout(() -> fx(save::fire));
        // Counts occurrences by splitting: six matches give seven pieces. The -1 limit keeps
        // trailing empty pieces, so a match at the very end still counts.
        assertEquals(6, out.split("AlarmPointDTO\\(", -1).length - 1, out);
        assertTrue(out.contains("alarmThreshold=12.5"), out);
    }

    @Test
    void multiDeviceChartDrawsTheTickedDevices() throws Exception {
        MultiDeviceChartDemo demo = new MultiDeviceChartDemo();
        Stage stage = show(demo);
        for (CheckBox tick : nodes(stage, CheckBox.class)) {
            // Each tick box sits directly in its TableCell, whose index is the row. Ticking rows 0
            // and 2 must chart 设备1 and 设备3.
            int row = fx(() -> ((TableCell<?, ?>) tick.getParent()).getIndex());
            if (row == 0 || row == 2) {
                fx(tick::fire);
            }
        }
        fx(((Button) field(demo, "batchViewButton"))::fire);
        // The chart opens in a new window, found by its title and added to stages so it is closed
        // afterwards.
        Stage chartStage = fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "批量温湿度曲线对比".equals(s.getTitle())).findFirst().orElseThrow());
        stages.add(chartStage);
        JFreeChart chart = fx(() -> ((ChartViewer) chartStage.getScene().getRoot()).getChart());
        // Dataset 0 holds the temperature series and dataset 1 the humidity series, one per ticked
        // device. The second humidity series must have 100 points.
        TimeSeriesCollection temps = (TimeSeriesCollection) chart.getXYPlot().getDataset(0);
        TimeSeriesCollection hums = (TimeSeriesCollection) chart.getXYPlot().getDataset(1);
        assertEquals(List.of("设备1 温度", "设备3 温度"), List.of(temps.getSeriesKey(0), temps.getSeriesKey(1)));
        assertEquals(2, hums.getSeriesCount());
        assertEquals(100, hums.getSeries(1).getItemCount());
    }

    @Test
    void deviceHistoryManagerSelectsDeletesAndViews() throws Exception {
        DeviceHistoryManager manager = new DeviceHistoryManager();
        Stage stage = show(manager);
        ObservableList<DeviceData> data = field(manager, "data");
        TableView<DeviceData> table = field(manager, "tableView");
        // Column 1 of row 0 holds the device id of the first sample record.
        assertEquals("TEMP-001", fx(() -> table.getColumns().get(1).getCellData(0)));

        for (CheckBox tick : nodes(stage, CheckBox.class)) {
            // Only boxes inside table cells map to a row item. Others, such as the header box,
            // give null and are skipped.
            Object item = fx(() -> tick.getParent() instanceof TableCell<?, ?> cell ? cell.getTableRow().getItem() : null);
            if (item != null && List.of("TEMP-001", "HUMI-001").contains(((DeviceData) item).getDeviceId())) {
                fx(tick::fire);
            }
        }
        // Two of the six rows ticked is neither all nor none, so the header box must be
        // indeterminate.
        assertTrue(fx(((CheckBox) field(manager, "headerCheckBox"))::isIndeterminate));
        // Both dialog handlers are registered before the click, because the confirmation and the
        // result message open during fire. Their texts are joined, so it does not matter which one
        // carries 已删除 2 条记录.
        CompletableFuture<String> confirm = confirmNextDialog();
        CompletableFuture<String> done = confirmNextDialog();
        fx(((Button) field(manager, "deleteSelectedBtn"))::fire);
        assertTrue((confirm.get(30, TimeUnit.SECONDS) + done.get(30, TimeUnit.SECONDS)).contains("已删除 2 条记录"));
        // The four records left keep their original order.
        assertEquals(List.of("TEMP-002", "HUMI-002", "TH-001", "TH-002"),
                fx(() -> data.stream().map(DeviceData::getDeviceId).toList()));

        // The 查看 button sits one container below its cell, hence getParent twice. Row 2 after the
        // deletion is TH-001.
        Button view = nodes(stage, Button.class).stream().filter(b -> "查看".equals(b.getText())
                && fx(() -> ((TableCell<?, ?>) b.getParent().getParent()).getIndex()) == 2).findFirst().orElseThrow();
        CompletableFuture<String> details = confirmNextDialog();
        fx(view::fire);
        String text = details.get(30, TimeUnit.SECONDS);
        assertTrue(text.contains("设备ID: TH-001") && text.contains("温度最大值") && text.contains("湿度最小值"), text);
    }

    @Test
    void tablePaginationPagesFiveHundredRowsByThirty() throws Exception {
        TablePaginationDemo demo = new TablePaginationDemo();
        show(demo);
        TableView<String> table = field(demo, "tableView");
        Pagination pagination = field(demo, "pagination");
        // 500 rows at 30 per page: 16 full pages hold 480, so there are 17 pages, and the first
        // shows rows 1 to 30.
        assertEquals(17, fx(pagination::getPageCount));
        assertEquals(30, fx(() -> table.getItems().size()));
        assertEquals("第 30 条数据", fx(() -> table.getItems().get(29)));

        // Jumping to page 17 must show rows 481 to 500, which is 20 rows. waitUntil polls because
        // the page content may not be replaced within the fire call.
        fx(() -> ((TextField) field(demo, "pageInput")).setText("17"));
        fx(((Button) field(demo, "jumpButton"))::fire);
        waitUntil(() -> fx(() -> table.getItems().get(0)).equals("第 481 条数据"), 10, "the last page");
        assertEquals("第 500 条数据", fx(() -> table.getItems().get(table.getItems().size() - 1)));
        assertEquals(20, fx(() -> table.getItems().size()));
    }

    @Test
    void frozenColumnFollowsTheRightTable() throws Exception {
        Stage stage = show(new FrozenColumnDemo());
        // The root HBox holds the frozen left table first and the scrolling right table second.
        List<Node> tables = fx(() -> List.copyOf(((HBox) stage.getScene().getRoot()).getChildren()));
        TableView<?> left = (TableView<?>) tables.get(0);
        TableView<?> right = (TableView<?>) tables.get(1);
        ScrollBar leftBar = verticalBar(left);
        ScrollBar rightBar = verticalBar(right);
        // The left table's vertical bar exists but is fully transparent. It still takes values,
        // which is how it follows the right one.
        assertEquals(0.0, fx(leftBar::getOpacity));

        // Scroll position and row selection on the right are mirrored onto the left, which keeps
        // only one column.
        fx(() -> rightBar.setValue(0.5));
        assertEquals(0.5, fx(leftBar::getValue));
        fx(() -> right.getSelectionModel().select(42));
        assertEquals(42, fx(() -> left.getSelectionModel().getSelectedIndex()));
        assertEquals(1, fx(() -> left.getColumns().size()));
    }

    @Test
    void modalExampleShowsADialogWithoutIcon() throws Exception {
        Stage stage = show(new ModalExample());
        AtomicReference<Stage> shown = new AtomicReference<>();
        AtomicReference<DialogPane> pane = new AtomicReference<>();
        // The callback runs while the dialog is up. It captures the showing window whose root is a
        // DialogPane, for checks after the dialog closes, and returns whether the type is OK.
        CompletableFuture<String> answered = answerNextDialog(type -> {
            Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .findFirst().ifPresent(w -> {
                        shown.set((Stage) w);
                        pane.set((DialogPane) w.getScene().getRoot());
                    });
            return type == ButtonType.OK;
        });
        fx(nodes(stage, Button.class).get(0)::fire);
        answered.get(30, TimeUnit.SECONDS);
        // The dialog must have no graphic, a plain Label as content and an empty window title.
        assertNull(fx(pane.get()::getGraphic));
        assertEquals("这是一个自定义对话框，没有图标。", fx(() -> ((Label) pane.get().getContent()).getText()));
        assertEquals("", fx(shown.get()::getTitle));
    }

    @Test
    void progressBarDialogRunsToTheEndAndCloses() throws Exception {
        Stage stage = show(new progressBar());
        fx(nodes(stage, Button.class).get(0)::fire);
        // The loading dialog is found by its title. It must be owned by the main stage and be
        // application-modal.
        Stage dialog = fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Loading Data".equals(s.getTitle())).findFirst().orElseThrow());
        stages.add(dialog);
        assertSame(stage, fx(dialog::getOwner));
        assertEquals(Modality.APPLICATION_MODAL, fx(dialog::getModality));
        // The percentage label is taken while the dialog is open, so its final text can be read
        // after the dialog closes on its own.
        Label percent = nodes(dialog, Label.class).get(0);
        waitUntil(() -> !fx(dialog::isShowing), 30, "the loading dialog to close");
        assertEquals("100%", fx(percent::getText));
    }

    @Test
    void sqliteExamplePrintsRecord215OfTheDatabase() throws Exception {
        DeviceInfoDTO info = new DeviceInfoDTO();
        info.setDeviceSn("SQLITE-215");
        // Stores a record under 215 first, so the example has that record to print.
        DeviceDataRepository.saveOldDeviceInfo(info, 215);
        String out = stdout(() -> SQLiteExample.main(new String[0]));
        // the first record stored under 215 (this one, unless an earlier run stored another)
        assertTrue(out.contains("deviceSn=" + DeviceDataRepository.queryOldDeviceInfo(215).getDeviceSn()), out);
    }

    /** Starts the program the way {@code Application.launch} does once the toolkit runs. */
    private Stage show(Application program) {
        // start() gets a fresh Stage, as launch would pass, and the stage is recorded for closing.
        Stage stage = fx(() -> {
            Stage s = new Stage();
            program.start(s);
            return s;
        });
        stages.add(stage);
        fx(() -> null);
        return stage;
    }

    /** The nodes of a type in a stage's scene (skins and cells included, after a layout pass). */
    private static <T> List<T> nodes(Stage stage, Class<T> type) {
        // applyCss and layout come first so that skins have built their inner nodes, such as table
        // cells and scroll bars, before the walk.
        return fx(() -> {
            Parent root = stage.getScene().getRoot();
            root.applyCss();
            root.layout();
            List<T> found = new ArrayList<>();
            // pop takes from the head and addAll appends at the tail, so the walk is
            // breadth-first. get(0) on the result is therefore the matching node nearest the root.
            Deque<Node> todo = new ArrayDeque<>(List.of(root));
            while (!todo.isEmpty()) {
                Node node = todo.pop();
                if (type.isInstance(node)) {
                    found.add(type.cast(node));
                }
                if (node instanceof Parent parent) {
                    todo.addAll(parent.getChildrenUnmodifiable());
                }
            }
            return found;
        });
    }

    private static ScrollBar verticalBar(TableView<?> table) {
        // lookupAll can return both scroll bars of a table, so only the vertical one is kept. A
        // table without one throws.
        return fx(() -> table.lookupAll(".scroll-bar").stream()
                .filter(n -> n instanceof ScrollBar bar && bar.getOrientation() == javafx.geometry.Orientation.VERTICAL)
                .map(ScrollBar.class::cast).findFirst().orElseThrow());
    }

    private static String stdout(ProgramTestSupport.FxAction action) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The replacement stream autoflushes and writes UTF-8, matching the decode at the end, so
        // Chinese text survives the round trip.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
